/*
 * Renders category charts, colour grids, scaled point series and translucent overlays into 400 by
 * 300 images and checks pixel colours at points given by the chart's own valueToX and valueToY, so
 * the checks follow the layout rather than fixed pixels. The helpers hide grids and tick marks so
 * only series ink lands in the plot. They also build category series coloured red for the line and
 * blue for the area, and assemble a category chart over a to d with a GlyphRenderer. Painting,
 * counting and colour reading come from ChartsWithoutAxesTest. Several tests repaint the same
 * chart after changing a setting, so earlier state carries over.
 */
package app.chart.render;

import static app.chart.render.ChartsWithoutAxesTest.count;
import static app.chart.render.ChartsWithoutAxesTest.paint;
import static app.chart.render.ChartsWithoutAxesTest.rgb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.GridSeriesData;
import app.ScaledSeriesData;
import app.chart.OverlaySeries;
import app.chart.core.RenderContext;
import app.chart.core.SeriesType;
import app.chart.core.config.ChartConfig;
import app.chart.core.config.stroke.StrokeKind;
import app.chart.model.OverlayStyle;
import app.render.SquareMarker;
import app.style.PaintStyle;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CategoryAndShapeChartsTest {

    static final List<String> CATEGORIES = Arrays.asList("a", "b", "c", "d");
    /**
     * Pure red, green and blue each light one channel, so an exact masked RGB value tells which
     * series part drew a pixel.
     */
    static final Color LINE = new Color(0xff0000);
    static final Color MARK = new Color(0x00ff00);
    static final Color AREA = new Color(0x0000ff);

    /**
     * Grids and tick marks are turned off so that any coloured pixel in the plot is series ink,
     * and max becomes the top of the y axis.
     */
    static <ST extends PaintStyle, S extends app.chart.model.LabelData> PlotContext<ST, S> chart(ST style, double max) {
        style.setRangeGridVisible(false);
        style.setDomainGridVisible(false);
        style.setTickMarksVisible(false);
        PlotContext<ST, S> chart = new PlotContext<>(400, 300, style);
        chart.setYAxis(0, 0, max);
        return chart;
    }

    /**
     * The series is named "s" plus its type, with its line red and its area fill blue.
     */
    static RenderContext series(SeriesType type, Number... values) {
        RenderContext series = new RenderContext("s" + type, LINE, CATEGORIES, values);
        series.setLineColor(LINE);
        series.setSeriesType(type);
        series.setAreaColor(AREA);
        return series;
    }

    /**
     * Looks for the colour in a 3 by 3 box around the truncated point, so ink that lands a pixel
     * off still counts; x 100.7 gives columns 99 to 101.
     */
    static boolean near(BufferedImage image, double x, double y, Color color) {
        return count(image, new Rectangle2D.Double((int) x - 1, (int) y - 1, 3, 3), color) > 0;
    }

    /**
     * The 0.5 puts the point in the middle of the category's cell, so category 1 maps to domain
     * value 1.5.
     */
    static double x(PlotContext<?, ?> chart, int category) {
        return chart.valueToX((byte) 0, 0, 0, category + 0.5);
    }

    static double y(PlotContext<?, ?> chart, double value) {
        return chart.valueToY(0, 0, (short) 0, value);
    }

    /**
     * Series are added before setXAxis and setPlot, and every chart built here shares the a to d
     * categories and a y axis topped at 100.
     */
    static PlotContext<ChartConfig, RenderContext> category(ChartConfig style, RenderContext... series) {
        PlotContext<ChartConfig, RenderContext> chart = chart(style, 100);
        for (RenderContext s : series) {
            chart.add(s);
        }
        chart.setXAxis(CATEGORIES);
        chart.setPlot(new GlyphRenderer<>(chart));
        return chart;
    }

    @Test
    public void lineAndAreaSeriesDrawLinesFillsMarkersAndErrorBars() {
        RenderContext line = series(SeriesType.Line, 20, 40, 60, 80);
        line.setMarker(new SquareMarker());
        line.setLineColor(LINE);
        line.setErrorBars(10, 10, 10, 10);
        RenderContext area = series(SeriesType.Area, 10, 10, 10, 10);
        area.setLineColor(new Color(0x010101));
        PlotContext<ChartConfig, RenderContext> chart = category(new ChartConfig(), line, area);
        BufferedImage image = paint(chart);
        // the line halfway between two points, the error bar above a point, the area under its line
        assertTrue(near(image, (x(chart, 0) + x(chart, 1)) / 2, y(chart, 30), LINE));
        assertTrue(near(image, x(chart, 1), y(chart, 48), LINE));
        // At b's value of 40 the pixel is exactly red, so the line passes through its points.
        assertEquals(0xff0000, rgb(image, x(chart, 1), y(chart, 40)));
        // Below the area's value of 10 the plot is filled blue, and at 15 it is not, so the fill
        // stops at the series line.
        assertEquals(0x0000ff, rgb(image, x(chart, 2), y(chart, 5)));
        assertNotEquals(0x0000ff, rgb(image, x(chart, 2), y(chart, 15)));
        // The area's outline keeps its own colour 0x010101 along its flat top between b and c.
        assertEquals(0x010101, rgb(image, (x(chart, 1) + x(chart, 2)) / 2, y(chart, 10)));

        // The same chart is repainted with the line's stroke set to NONE, and the segment between
        // a and b is then gone.
        line.setStroke(StrokeKind.NONE);
        image = paint(chart);
        assertTrue(!near(image, (x(chart, 0) + x(chart, 1)) / 2, y(chart, 30), LINE));
    }

    @Test
    public void nullValueLeavesAGapAndKeepsLaterPointsOnTheirCategory() {
        // The null at b still takes category b, so c's point stays on c instead of shifting left.
        RenderContext line = series(SeriesType.Line, 20, null, 60, 80);
        line.setErrorBars(2, 30, 10, 10);
        ChartConfig style = new ChartConfig();
        style.setShowLabels(true);
        PlotContext<ChartConfig, RenderContext> chart = category(style, line);
        BufferedImage image = paint(chart);
        // Halfway from a (20) to c (60) the line would cross 40 at b; no red there shows the null
        // breaks the line instead of joining across it.
        assertNotEquals(0xff0000, rgb(image, x(chart, 1), y(chart, 40)));
        assertTrue(near(image, (x(chart, 2) + x(chart, 3)) / 2, y(chart, 70), LINE));
        // c's error bar is its own (10), not b's (30)
        assertTrue(near(image, x(chart, 2), y(chart, 68), LINE));
        // With b's bar of 30 the bar would reach 60 + 30 = 90, which passes 80; with its own 10 it
        // stops at 70.
        assertTrue(!near(image, x(chart, 2), y(chart, 80), LINE));
        // Calling draw directly fills labelPainter.labels; c sits at index 1, so the null point
        // made no label.
        chart.getPlot().draw((short) 1, 1, image.createGraphics(), (char) 0x8001);
        assertEquals("a, 20", chart.labelPainter.labels.get(0).text);
        assertEquals("c, 60", chart.labelPainter.labels.get(1).text);

        // on a log axis a label shows the value, not its logarithm
        style.setLogY(true);
        chart.setYAxis(0, 1, 100);
        paint(chart);
        // Old labels are cleared so index 0 holds a label from this draw.
        chart.labelPainter.labels.clear();
        chart.getPlot().draw((short) 1, 1, image.createGraphics(), (char) 0x8001);
        assertEquals("a, 20", chart.labelPainter.labels.get(0).text);
        style.setLogY(false);
        chart.setYAxis(0, 0, 100);

        // an area before a gap is filled in its own colour
        RenderContext area = series(SeriesType.Area, 50, 50, null, 50);
        area.setMarker(new SquareMarker());
        // With only the area series left, blue below its 50 between a and b comes from its own
        // fill, before the null at c.
        chart.items().clear();
        chart.add(area);
        image = paint(chart);
        assertEquals(0x0000ff, rgb(image, (x(chart, 0) + x(chart, 1)) / 2, y(chart, 20)));
    }

    @Test
    public void barAndStickChartsDrawABarOrStickPerSeriesAndCategory() {
        ChartConfig style = new ChartConfig();
        // The first series is built as Line yet draws a bar, so the style's Bar type takes
        // precedence over the series' own type.
        style.setSeriesType(SeriesType.Bar);
        RenderContext first = series(SeriesType.Line, 50, null, 50, 50);
        RenderContext second = new RenderContext("second", MARK, CATEGORIES, 80, 80, 80, 80);
        PlotContext<ChartConfig, RenderContext> chart = category(style, first, second);
        BufferedImage image = paint(chart);
        // One cell per category is a quarter of the plot width; a fifth of a cell left or right of
        // the centre falls inside the first or second bar.
        double cell = chart.getLayout().getPlotBounds().getWidth() / 4;
        // two bars side by side in each cell, the first's left of the centre, up to its value
        assertEquals(0xff0000, rgb(image, x(chart, 0) - cell / 5, y(chart, 40)));
        assertNotEquals(0xff0000, rgb(image, x(chart, 0) - cell / 5, y(chart, 60)));
        assertEquals(0x00ff00, rgb(image, x(chart, 0) + cell / 5, y(chart, 70)));
        // The null at b leaves no bar in b's cell.
        assertNotEquals(0xff0000, rgb(image, x(chart, 1) - cell / 5, y(chart, 40)));

        style.setSeriesType(SeriesType.Stick);
        image = paint(chart);
        assertEquals(0xff0000, rgb(image, x(chart, 0) - cell / 5, y(chart, 40)));
        // A stick is narrower than a bar: three pixels left of a red point the colour is gone.
        assertNotEquals(0xff0000, rgb(image, x(chart, 0) - cell / 5 - 3, y(chart, 40)));
    }

    @Test
    public void gridColoursEachCellByItsValue() {
        PlotContext<PaintStyle, GridSeriesData> chart = chart(new PaintStyle(), 2);
        chart.add(new GridSeriesData("g", LINE, new double[][] { { 0, 1 }, { 1, 2 } }));
        chart.setXAxis(0, 2);
        chart.setPlot(new GridShapeRenderer<>(chart));
        BufferedImage image = paint(chart);
        // Both axes run from 0 to 2, so 0.5 and 1.5 hit cell centres; value 0 is white, 1 is
        // 0xff8080 and 2 is 0xff0000, which moves from white toward the series colour as the value
        // nears the axis top.
        assertEquals(0xffffff, rgb(image, chart.valueToX((byte) 0, 0, 0, 0.5), y(chart, 0.5)));
        assertEquals(0xff8080, rgb(image, chart.valueToX((byte) 0, 0, 0, 1.5), y(chart, 0.5)));
        assertEquals(0xff0000, rgb(image, chart.valueToX((byte) 0, 0, 0, 1.5), y(chart, 1.5)));
    }

    @Test
    public void scaledPointsAreJoinedOnTheAxes() {
        PlotContext<PaintStyle, ScaledSeriesData> chart = chart(new PaintStyle(), 100);
        ScaledSeriesData series = new ScaledSeriesData("s", LINE, new double[] { 0, 50, 100 },
                new double[] { 0, 100, 0 });
        series.setLineColor(LINE);
        chart.add(series);
        chart.setXAxis(0, 100);
        chart.setPlot(new ScaledShapeRenderer<>(chart));
        BufferedImage image = paint(chart);
        // Points (0, 0), (50, 100) and (100, 0) form a peak, and the segment midpoints (25, 50)
        // and (75, 50) must be red.
        assertTrue(near(image, chart.valueToX((byte) 0, 0, 0, 25), y(chart, 50), LINE));
        assertTrue(near(image, chart.valueToX((byte) 0, 0, 0, 75), y(chart, 50), LINE));
        // A 10 pixel box from x 45 downward from value 40 lies well below the peak, so no red
        // there means the points are joined by lines, not filled underneath.
        assertEquals(0, count(image, new Rectangle2D.Double(chart.valueToX((byte) 0, 0, 0, 45), y(chart, 40), 10, 10),
                LINE));
    }

    @Test
    public void overlayLaysTranslucentShapesOverThePlot() {
        OverlayStyle style = new OverlayStyle();
        style.setOpacity(0.5f);
        style.setFillColor(Color.WHITE);
        PlotContext<OverlayStyle, OverlaySeries> chart = chart(style, 100);
        chart.add(new OverlaySeries("o", AREA, new double[] { 0, 100 }, new double[] { 50, 50 }));
        chart.setXAxis(0, 100);
        chart.setPlot(new OverlayRenderer<>(chart));
        BufferedImage image = paint(chart);
        double x = chart.valueToX((byte) 0, 0, 0, 50);
        int under = rgb(image, x, y(chart, 25));
        // Half-opacity white over the blue shape gives blue 255 and red near 127.5; the tolerance
        // of 1 absorbs the rounding.
        assertTrue(Math.abs((under & 0xff) - 255) <= 1 && Math.abs((under >> 16) - 128) <= 1);
        assertEquals(0xffffff, rgb(image, x, y(chart, 75)));
    }
}
