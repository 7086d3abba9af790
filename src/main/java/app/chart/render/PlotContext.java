/*
 * Holds a chart's size, style, series and parts, and runs the drawing. paint first lays out the
 * axes when an X axis is set, then draws in a fixed order: plot, Y axes, X axis, the added
 * renderers clipped to the plot, collected labels, legend and title. Later parts cover earlier
 * ones. Parts reach their shared data through this context, so a plot must be set before paint,
 * and axis charts also need an X axis and at least one Y axis.
 */
package app.chart.render;

import app.chart.core.style.HorizontalSide;
import app.chart.data.CellData;
import app.chart.table.style.Placement;
import app.style.CellStyle;
import app.style.PaintStyle;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The chart: its size, style and series, and the parts that draw it.
 *
 * <p>
 * A chart is drawn by its plot (for instance a {@link ChartPanel}), which is set with {@link #setPlot}, then by
 * the renderers added to it, the legend, the title and the labels that the plot handed to {@link #labelPainter}.
 * A chart with axes (its plot a {@link ShapeRenderer}) has an X axis and a Y axis for each group of series, set
 * with {@link #setXAxis} and {@link #setYAxis}; its axes are laid out around the plot and drawn after it.
 */
public class PlotContext<ST extends CellStyle, S extends CellData> {

    /** The key every part is drawn with: it takes the parts' correct path. */
    private static final short KEY_SHORT = 1;
    private static final int KEY_INT = 1;
    private static final char KEY_CHAR = (char) 0x8001;

    private final int width;
    private final int height;
    private final ST style;
    /**
     * Keyed by name: adding a series whose name is already present replaces it but keeps the first
     * one's position.
     */
    private final Map<String, S> items = new LinkedHashMap<>();
    private final List<ChartPart> renderers = new ArrayList<>();
    private final ChartTitle title = new ChartTitle(this);
    /**
     * A LegendRenderer from the constructor until setLegend replaces it.
     */
    private LegendBase<ST, S> legend;
    private LabelRenderer<ST, S> plot;
    private AxisRange xAxis;
    /**
     * Sorted by group id, so the first Y axis, the one getRangeAxis returns, has the lowest id.
     */
    private final Map<Integer, AxisRange> yAxes = new TreeMap<>();
    private final Map<Integer, String> yTitles = new HashMap<>();
    private String xTitle;
    private Format xFormat;
    /**
     * Y values show at most two decimals: 3.14159 as 3.14 and 2.0 as 2.
     */
    private final Format yFormat = new DecimalFormat("0.##");
    private AxisLayout layout;

    public final LabelPainter labelPainter;

    public PlotContext(int width, int height, ST style) {
        this.width = width;
        this.height = height;
        this.style = style;
        this.labelPainter = new LabelPainter(style);
        this.legend = new LegendRenderer<>(this);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public ST getStyle() {
        return style;
    }

    /**
     * The series by name, in the order they were added.
     */
    public Map<String, S> items() {
        return items;
    }

    public void add(S series) {
        items.put(series.getName(), series);
    }

    public ChartPart title() {
        return title;
    }

    public ChartPart legend() {
        return legend;
    }

    /**
     * The plot: the part that lays out the plot area and draws its surface and content.
     */
    public LabelRenderer<ST, S> getPlot() {
        return plot;
    }

    public void setPlot(LabelRenderer<ST, S> plot) {
        this.plot = plot;
    }

    public void setLegend(LegendBase<ST, S> legend) {
        this.legend = legend;
    }

    public void setXAxis(double min, double max) {
        xAxis = new AxisRange(this, Side.X, 0, min, max);
        // Numeric X labels get the same two-decimal format as the Y labels.
        xFormat = new DecimalFormat("0.##");
    }

    /**
     * Sets an X axis of categories, which are no numbers: their labels are their text.
     */
    public void setXAxis(List<?> categories) {
        // The categories span 0 to their count on the axis, one unit each.
        xAxis = new AxisRange(this, Side.X, 0, 0, categories.size(), categories);
        xFormat = new ToStringFormat();
    }

    /**
     * Sets the Y axis of a group of series: the style tells on which side it stands.
     */
    public void setYAxis(int axisId, double min, double max) {
        yAxes.put(axisId, new AxisRange(this, Side.Y, axisId, min, max));
    }

    /** The X axis. */
    public AxisRange getAxisRange() {
        return xAxis;
    }

    /** The Y axis of a group of series. */
    public AxisRange getAxis(int axisId) {
        return yAxes.get(axisId);
    }

    /** The first Y axis, whose ticks the plot's grid follows. */
    public AxisRange getRangeAxis() {
        // Throws NoSuchElementException when no Y axis has been set.
        return yAxes.values().iterator().next();
    }

    public AxisLayout getLayout() {
        return layout;
    }

    public Format getXFormat() {
        return xFormat;
    }

    public Format getYFormat() {
        return yFormat;
    }

    /** The X axis' title. */
    public String getTitle() {
        return xTitle;
    }

    public void setXTitle(String xTitle) {
        this.xTitle = xTitle;
    }

    /** The title of a group's Y axis. */
    public String getLabel(int keyHigh, long keyLow, int axisId) {
        return yTitles.get(axisId);
    }

    public void setYTitle(int axisId, String title) {
        yTitles.put(axisId, title);
    }

    /** The pixel x of an X value. */
    public double valueToX(byte keyHigh, int keyMid, int keyLow, double value) {
        return xAxis.bounds(0, 0, (char) 0).getX() + xAxis.position(value);
    }

    /** The pixel y of a value of the first Y axis. */
    public double valueToY(int keyHigh, int keyMid, short keyLow, double value) {
        // layout is set only by layoutAxes, so this needs a paint with an X axis to have run
        // first.
        return layout.getPlotBounds().getMaxY() - getRangeAxis().position(value);
    }

    /**
     * Lays out an axes chart: the plot takes the room that title, legend and axes leave, each Y axis stands
     * beside it on its side and the X axis below it.
     */
    private void layoutAxes(FontRenderContext frc) {
        int padding = style.padding();
        double titleHeight = title.bounds(KEY_INT, KEY_SHORT, KEY_CHAR).getHeight();
        Rectangle2D legendSize = legend.bounds(KEY_INT, KEY_SHORT, KEY_CHAR);
        boolean south = style.placement() == Placement.OutsideS;
        // An axis with id -1 and an empty range marks a side without an axis: it counts zero width
        // but is still laid out and kept in the layout.
        AxisRange left = new AxisRange(this, Side.Y, -1, 0, 0);
        AxisRange right = left;
        // Only the first axis found on each side, in id order, is measured and placed; the side
        // comes from the style cast to PaintStyle, so axis charts need such a style.
        for (AxisRange axis : yAxes.values()) {
            if (((PaintStyle) style).getAxisSide(axis.getAxisId()) == HorizontalSide.Right) {
                right = right.getAxisId() < 0 ? axis : right;
            } else {
                left = left.getAxisId() < 0 ? axis : left;
            }
        }
        double leftWidth = left.getAxisId() < 0 ? 0 : left.extent(frc);
        double rightWidth = right.getAxisId() < 0 ? 0 : right.extent(frc);
        double xHeight = xAxis.extent(frc);
        double x = padding + leftWidth;
        double y = titleHeight + padding;
        // The legend takes width at the right unless it is placed at OutsideS, where it takes
        // height at the bottom; 600 wide, padding 10, legend 80 and axes of 40 and 0 leave a plot
        // 460 wide starting at x 50.
        double width = this.width - (south ? 0 : legendSize.getWidth()) - 2 * padding - leftWidth - rightWidth;
        double height = this.height - titleHeight - (south ? legendSize.getHeight() : 0) - 2 * padding - xHeight;
        Rectangle2D plot = new Rectangle2D.Double(x, y, width, height);
        left.layout(new Rectangle2D.Double(padding, y, leftWidth, height));
        right.layout(new Rectangle2D.Double(plot.getMaxX(), y, rightWidth, height));
        // The X axis lies directly under the plot and is as wide as it; the Y axes share the
        // plot's top and height.
        xAxis.layout(new Rectangle2D.Double(x, plot.getMaxY(), width, xHeight));
        layout = new AxisLayout(left, right, plot);
    }

    public void addRenderer(ChartPart renderer) {
        renderers.add(renderer);
    }

    /**
     * Draws the chart into a graphics of its size.
     */
    public void paint(Graphics2D g) {
        // Layout runs on every paint, so changes in title, legend or axis sizes are picked up;
        // charts without an X axis skip it.
        if (xAxis != null) {
            layoutAxes(g.getFontRenderContext());
        }
        plot.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
        if (xAxis != null) {
            for (AxisRange axis : yAxes.values()) {
                axis.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
            }
            xAxis.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
        }
        // the added renderers draw inside the plot
        Shape clip = g.getClip();
        // The new clip is intersected with any clip already set, and the old clip is restored
        // before the labels, legend and title, so those may reach outside the plot.
        g.clip(plot.bounds(KEY_INT, KEY_SHORT, KEY_CHAR));
        for (ChartPart renderer : renderers) {
            renderer.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
        }
        g.setClip(clip);
        // Labels come after the clipped renderers and before the legend and title, so a label can
        // cover a bar but not the legend.
        labelPainter.paint(g);
        legend.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
        title.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
    }
}
