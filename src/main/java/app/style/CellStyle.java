/*
 * Holds the settings every chart style shares, each field starting at a value a renderer can use
 * without setup; PaintStyle and TableStyle extend it. Only some fields have setters. Padding, line
 * width, outline colour, and the label and title fonts and colours have getters alone, so they
 * keep their defaults unless a subclass overrides the getter.
 */
package app.style;

import app.chart.model.AxisLabels;
import app.chart.table.style.Placement;

import java.awt.Color;
import java.awt.Font;

/**
 * The style of every chart: spacing, legend, plot surface, title and labels, with working defaults.
 */
public class CellStyle {

    /**
     * Also read by PaintStyle.getLabelGap, so the axis title gap follows it; 8 unless padding() is
     * overridden.
     */
    private int padding = 8;
    private Placement placement = Placement.OutsideE;
    private boolean inset;
    private Orientation orientation = Orientation.Vertical;
    /**
     * Has no setter, so it stays 30 unless lineWidth() is overridden.
     */
    private int lineWidth = 30;
    /**
     * The plot defaults to a white fill with a gray border drawn; AxesChartTest checks for the
     * gray border pixel at the plot's top edge.
     */
    private Color fillColor = Color.WHITE;
    private boolean outlineVisible = true;
    private Color outlineColor = Color.GRAY;
    private AxisLabels axisLabels = AxisLabels.xAndYLabels;
    private Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private Color labelColor = Color.BLACK;
    /**
     * Null until setTitle is called, so code reading getTitle must allow for a chart with no
     * title.
     */
    private String title;
    private Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 16);
    private Color titleColor = Color.BLACK;
    /**
     * False by default, so point labels appear only after setShowLabels(true), which AxesChartTest
     * calls before reading a label's text.
     */
    private boolean showLabels;

    /** The space between the chart's parts, and around the legend's items. */
    public int padding() {
        return padding;
    }

    public Placement placement() {
        return placement;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    /** Whether the plot keeps one more padding off a legend on its east. */
    public boolean hasInset() {
        return inset;
    }

    public void setInset(boolean inset) {
        this.inset = inset;
    }

    /** How the legend lines up its items. */
    public Orientation orientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /** The length of a line symbol in the legend. */
    public int lineWidth() {
        return lineWidth;
    }

    /** The plot's background. */
    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /** Whether the plot's border is drawn. */
    public boolean isOutlineVisible() {
        return outlineVisible;
    }

    public void setOutlineVisible(boolean outlineVisible) {
        this.outlineVisible = outlineVisible;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    /** Which text a label of an (x, y) point shows. */
    public AxisLabels getAxisLabels() {
        return axisLabels;
    }

    public void setAxisLabels(AxisLabels axisLabels) {
        this.axisLabels = axisLabels;
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    /** Whether the series' values or labels are drawn on the chart. */
    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }
}
