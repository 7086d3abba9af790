package app.chart.render;

import app.chart.data.CellData;
import app.style.CellStyle;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chart: its size, style and series, and the parts that draw it.
 *
 * <p>
 * A chart is drawn by its plot (for instance a {@link ChartPanel}), which is set with {@link #setPlot}, then by
 * the renderers added to it, the legend, the title and the labels that the plot handed to {@link #labelPainter}.
 */
public class PlotContext<ST extends CellStyle, S extends CellData> {

    /** The key every part is drawn with: it takes the parts' correct path. */
    private static final short KEY_SHORT = 1;
    private static final int KEY_INT = 1;
    private static final char KEY_CHAR = (char) 0x8001;

    private final int width;
    private final int height;
    private final ST style;
    private final Map<String, S> items = new LinkedHashMap<>();
    private final List<ShapeRenderer2> renderers = new ArrayList<>();
    private final ChartTitle title = new ChartTitle(this);
    private final LegendBase<ST, S> legend;
    private LabelRenderer<ST, S> geometry;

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

    public ShapeRenderer2 title() {
        return title;
    }

    public ShapeRenderer2 legend() {
        return legend;
    }

    /**
     * The plot: the part that lays out the plot area and draws its surface and content.
     */
    public LabelRenderer<ST, S> getGeometry() {
        return geometry;
    }

    public void setPlot(LabelRenderer<ST, S> plot) {
        this.geometry = plot;
    }

    public void addRenderer(ShapeRenderer2 renderer) {
        renderers.add(renderer);
    }

    /**
     * Draws the chart into a graphics of its size.
     */
    public void paint(Graphics2D g) {
        geometry.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
        for (ShapeRenderer2 renderer : renderers) {
            renderer.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
        }
        labelPainter.paint(g);
        legend.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
        title.draw(KEY_SHORT, KEY_INT, g, KEY_CHAR);
    }
}
