/*
 * Adds axis settings to CellStyle and resolves colours per axis. A Y group's line, labels and
 * title take the colour from yColor: the group's entry in the array given to setAxisColors, or the
 * shared black axisColor when the id is past the array's end. The X axis, its labels and
 * getTickColor always take axisColor. Axis visibility, tick and line drawing, coloured titles, and
 * every label alignment except X's are fixed values, changed only by overriding. The key arguments
 * of the colour methods are not read here.
 */
package app.style;

import app.chart.core.style.HorizontalSide;
import app.model.Alignment;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

/**
 * The style of a chart with axes: the axes' ticks, labels and titles, the plot's grid and inner tick marks, and
 * the marker legend. Y axes are told apart by their group id: group 0 stands on the left, the others on the right.
 */
public class PaintStyle extends CellStyle {

    private Color axisColor = Color.BLACK;
    /**
     * Indexed by Y group id and empty by default, so every group falls back to axisColor. After
     * setAxisColors(red, blue), group 0 is red, group 1 blue, and group 2 black.
     */
    private Color[] axisColors = {};
    private Stroke stroke = new BasicStroke(1f);
    private int tickLength = 5;
    private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    private double xLabelRotation;
    private Alignment xLabelAlignment = Alignment.Centre;
    private boolean titleVisible = true;
    private boolean rangeGridVisible = true;
    private boolean domainGridVisible = true;
    private boolean tickMarksVisible = true;
    private Color gridColor = new Color(0xdddddd);
    private Stroke gridStroke = new BasicStroke(1f);
    private boolean logX;
    private boolean logY;
    private double markerSize = 10;
    private double scale = 1.0;

    /** The stroke of the axes' lines and tick marks. */
    public Stroke stroke() {
        return stroke;
    }

    /**
     * Fixed at true with no backing field; only an override can hide an axis.
     */
    public boolean isYAxisVisible() {
        return true;
    }

    public boolean isXAxisVisible() {
        return true;
    }

    public int getTickLength() {
        return tickLength;
    }

    public HorizontalSide getAxisSide(int axisId) {
        // Only id 0 maps to Left; every other id, 1 or 5 alike, maps to Right.
        return axisId == 0 ? HorizontalSide.Left : HorizontalSide.Right;
    }

    /** Whether the axes' tick marks are drawn. */
    public boolean showsTicks() {
        return true;
    }

    /** Whether the axes' lines are drawn. */
    public boolean showsLine() {
        return true;
    }

    /** The colour of a Y axis group, or null where it has none of its own. */
    public Color getItemColor(long key, int axisId) {
        // The key is not read. An id at or past the array's length gives null, and so does every
        // id while the array is still the default empty one.
        return axisId < axisColors.length ? axisColors[axisId] : null;
    }

    /** Gives the Y axis groups colours of their own, in group order, for their lines, labels and titles. */
    public void setAxisColors(Color... axisColors) {
        // Keeps the varargs array itself, not a copy; calling with no arguments empties it,
        // sending every group back to axisColor.
        this.axisColors = axisColors;
    }

    private Color yColor(int axisId) {
        Color color = getItemColor(0L, axisId);
        return color == null ? axisColor : color;
    }

    public Color verticalColor(int axisId, int keyHigh, char keyMid, char keyLow) {
        return yColor(axisId);
    }

    /**
     * The X axis line ignores both keys and the Y group colours, which is why AxesChartTest finds
     * it black beside red and blue Y axes.
     */
    public Color horizontalColor(short keyHigh, long keyLow) {
        return axisColor;
    }

    public Color getYLabelColor(int keyHigh, int keyMid, short keyLow, int axisId) {
        return yColor(axisId);
    }

    public Color getXLabelColor(int keyHigh, short keyMid, short keyLow) {
        return axisColor;
    }

    /** The font of the tick labels. */
    public Font getFont() {
        return font;
    }

    public Alignment getYLabelAlignment() {
        return Alignment.Right;
    }

    /** The X tick labels' rotation in degrees, counter-clockwise. */
    public double getXLabelRotation() {
        return xLabelRotation;
    }

    public void setXLabelRotation(double xLabelRotation) {
        this.xLabelRotation = xLabelRotation;
    }

    /** How the X tick labels stand on their tick. */
    public Alignment getXLabelAlignment() {
        return xLabelAlignment;
    }

    public void setXLabelAlignment(Alignment xLabelAlignment) {
        this.xLabelAlignment = xLabelAlignment;
    }

    /** How the X tick labels of different heights line up. */
    public Alignment getXLabelVerticalAlignment() {
        return Alignment.Left;
    }

    /** Whether the Y axes' titles are drawn, in their group's colour. */
    public boolean isColoredLabels() {
        return true;
    }

    /** Whether the X axis' title is drawn. */
    public boolean isTitleVisible() {
        return titleVisible;
    }

    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
    }

    /** The space between an axis' title and its tick labels. */
    public int getLabelGap() {
        // Not a field of its own: it returns padding(), 8 by default, so overriding padding()
        // moves the axis titles too.
        return padding();
    }

    /** Whether the plot has a grid line at each Y tick. */
    public boolean isRangeGridVisible() {
        return rangeGridVisible;
    }

    public void setRangeGridVisible(boolean rangeGridVisible) {
        this.rangeGridVisible = rangeGridVisible;
    }

    /** Whether the plot has a grid line at each X tick. */
    public boolean isDomainGridVisible() {
        return domainGridVisible;
    }

    public void setDomainGridVisible(boolean domainGridVisible) {
        this.domainGridVisible = domainGridVisible;
    }

    /** Whether the plot's edges have tick marks. */
    public boolean isTickMarksVisible() {
        return tickMarksVisible;
    }

    public void setTickMarksVisible(boolean tickMarksVisible) {
        this.tickMarksVisible = tickMarksVisible;
    }

    public Color getGridColor() {
        return gridColor;
    }

    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
    }

    public Stroke getGridStroke() {
        return gridStroke;
    }

    public Color getTickColor() {
        // Inner tick marks use axisColor even when the Y groups have colours; AxesChartTest
        // expects black marks on both the left and right edges.
        return axisColor;
    }

    public Stroke getTickStroke() {
        // Returns the same Stroke object as stroke(), so axis lines and inner tick marks share one
        // width.
        return stroke;
    }

    /** Whether the X axis is logarithmic. */
    public boolean isLogX() {
        return logX;
    }

    public void setLogX(boolean logX) {
        this.logX = logX;
    }

    /** Whether the Y axes are logarithmic. */
    public boolean isLogY() {
        return logY;
    }

    public void setLogY(boolean logY) {
        this.logY = logY;
    }

    /** The size of a series' markers. */
    public double getMarkerSize() {
        return markerSize;
    }

    /** The share of the plot that the data take, centred. */
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
