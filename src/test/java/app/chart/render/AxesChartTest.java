/*
 * Paints the same two-axis bubble chart under different styles and probes pixels to check where
 * each part lands. bubble() builds the fixture with red left and blue right Y groups. Tests read
 * tick positions and plot bounds back from the painted chart, convert values with valueToX and
 * valueToY, and compare the colours found there. Several tests change the style or series after
 * painting and paint again, expecting the chart to pick up the change.
 */
package app.chart.render;

import static app.chart.render.ChartsWithoutAxesTest.count;
import static app.chart.render.ChartsWithoutAxesTest.paint;
import static app.chart.render.ChartsWithoutAxesTest.rgb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.chart.plot.Series;
import app.chart.plot.model.PlotModel;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class AxesChartTest {

    static final Color LEFT = new Color(0xff0000);
    static final Color RIGHT = new Color(0x0000ff);
    static final Color POINTS = new Color(0x00ff00);

    /**
     * Calls setAxisColors on the given style, so the caller's style object is changed; group 0
     * spans 0 to 100 and group 1 spans 0 to 10.
     */
    static PlotContext<PlotModel, Series> bubble(PlotModel style, Series... series) {
        style.setAxisColors(LEFT, RIGHT);
        PlotContext<PlotModel, Series> chart = new PlotContext<>(400, 300, style);
        for (Series s : series) {
            chart.add(s);
        }
        chart.setXAxis(0, 100);
        chart.setYAxis(0, 0, 100);
        chart.setYAxis(1, 0, 10);
        chart.setXTitle("x");
        chart.setYTitle(0, "left");
        chart.setYTitle(1, "right");
        chart.setPlot(new AreaRenderer<>(chart));
        return chart;
    }

    static Series points(double[] x, double[] y, double[] sizes) {
        // The third array holds bubble sizes; with a null one the series draws nothing, as
        // pointsWithoutYOrWithoutSizesAreLeftOut checks.
        return new Series("p", POINTS, x, y, sizes);
    }

    @Test
    public void axesDrawTitlesLabelsTicksAndLinesOnTheirSides() {
        PlotContext<PlotModel, Series> chart = bubble(new PlotModel());
        BufferedImage image = paint(chart);
        Rectangle2D plot = chart.getLayout().getPlotBounds();
        assertEquals(Arrays.asList("0", "20", "40", "60", "80", "100"), chart.getAxis(0).getTicks().getLabels());
        // Tick positions count up from the axis' low end, so a tick's pixel row is the plot's
        // bottom minus its position.
        double tick = plot.getMaxY() - chart.getAxis(0).getTicks().getPositions().get(1);
        // Ten pixels above tick 1, a row expected to fall between marks.
        double between = plot.getMaxY() - (chart.getAxis(0).getTicks().getPositions().get(1) + 10);
        // left: line on the plot's edge, a mark at each tick, labels and the title further left
        assertTrue(count(image, new Rectangle2D.Double(plot.getX() - 1, plot.getCenterY(), 2, 1), LEFT) > 0);
        // Three pixels left of the plot lies on the outward tick mark but off the axis line, which
        // the line check covers one pixel either side of the edge.
        assertEquals(0xff0000, rgb(image, plot.getX() - 3, tick));
        assertNotEquals(0xff0000, rgb(image, plot.getX() - 3, between));
        Rectangle2D leftLabels = new Rectangle2D.Double(0, tick - 8, plot.getX() - 6, 16);
        Rectangle2D leftTitle = new Rectangle2D.Double(0, plot.getY(), 20, plot.getHeight());
        // Labels beside a tick must hold more red than a 4-row strip between ticks.
        assertTrue(count(image, leftLabels, LEFT) > count(image, new Rectangle2D.Double(0, between - 2, 20, 4), LEFT));
        assertTrue(count(image, leftTitle, LEFT) > 10);
        // right: the same, mirrored, in the right group's colour
        double rightTick = plot.getMaxY() - chart.getAxis(1).getTicks().getPositions().get(1);
        assertTrue(count(image, new Rectangle2D.Double(plot.getMaxX() - 1, plot.getCenterY(), 2, 1), RIGHT) > 0);
        assertEquals(0x0000ff, rgb(image, plot.getMaxX() + 3, rightTick));
        // The right labels are looked for from 6 pixels past the edge, beyond the tick marks.
        assertTrue(count(image, new Rectangle2D.Double(plot.getMaxX() + 6, rightTick - 8, 30, 16), RIGHT) > 10);
        // The right title must fall in the image's last 20 columns, 380 to 400.
        assertTrue(count(image, new Rectangle2D.Double(380, plot.getY(), 20, plot.getHeight()), RIGHT) > 10);
        // X: line along the plot's bottom, marks below it, labels and the title under them
        double xTick = plot.getX() + chart.getAxisRange().getTicks().getPositions().get(1);
        // The X axis stays black even though both Y groups are coloured.
        assertEquals(0x000000, rgb(image, plot.getCenterX(), plot.getMaxY()));
        assertEquals(0x000000, rgb(image, xTick, plot.getMaxY() + 3));
        assertTrue(count(image, new Rectangle2D.Double(xTick - 10, plot.getMaxY() + 6, 20, 14), Color.BLACK) > 10);
        assertTrue(count(image, new Rectangle2D.Double(plot.getCenterX() - 10, 280, 20, 20), Color.BLACK) > 5);
    }

    @Test
    public void surfaceHasBackgroundGridInnerTicksAndBorder() {
        PlotModel style = new PlotModel();
        style.setFillColor(new Color(0x101010));
        style.setGridColor(new Color(0x202020));
        PlotContext<PlotModel, Series> chart = bubble(style);
        BufferedImage image = paint(chart);
        Rectangle2D plot = chart.getLayout().getPlotBounds();
        double y = plot.getMaxY() - chart.getAxis(0).getTicks().getPositions().get(2);
        double x = plot.getX() + chart.getAxisRange().getTicks().getPositions().get(2);
        assertEquals(0x101010, rgb(image, plot.getCenterX() + 7, plot.getCenterY() + 7));
        assertEquals(0x202020, rgb(image, plot.getCenterX() + 7, y));
        assertEquals(0x202020, rgb(image, x, plot.getCenterY() + 7));
        // grid lines are solid and one pixel across, not stroked outlines
        Color grid = new Color(0x202020);
        // A 7-row strip across the grid line holds exactly one grid pixel, so the line is one
        // pixel thick.
        assertEquals(1, count(image, new Rectangle2D.Double((int) plot.getCenterX() + 7, y - 3, 1, 7), grid));
        assertEquals(1, count(image, new Rectangle2D.Double(x - 3, (int) plot.getCenterY() + 7, 7, 1), grid));
        // inner tick marks on the edges, in the tick colour, at the ticks only
        assertEquals(0x000000, rgb(image, plot.getX() + 2, y));
        assertEquals(0x000000, rgb(image, plot.getMaxX() - 2, plot.getMaxY() - chart.getAxis(1).getTicks().getPositions().get(2)));
        assertEquals(0x000000, rgb(image, x, plot.getY() + 2));
        // Seven pixels below a tick, the edge shows the fill, so inner marks stand only at ticks.
        assertEquals(0x101010, rgb(image, plot.getX() + 2, y + 7));
        // The top edge is gray, CellStyle's default outline colour.
        assertEquals(Color.GRAY.getRGB() & 0xffffff, rgb(image, plot.getCenterX() + 7, plot.getY()));

        // The style is changed after the chart was built; the next paint is expected to reflect
        // the change.
        style.setRangeGridVisible(false);
        style.setTickMarksVisible(false);
        image = paint(chart);
        assertEquals(0x101010, rgb(image, plot.getCenterX() + 7, y));
        assertEquals(0x101010, rgb(image, plot.getX() + 2, y));
    }

    @Test
    public void bubblesStandAtTheirValuesOnLinearAndLogAxes() {
        PlotModel style = new PlotModel();
        PlotContext<PlotModel, Series> chart = bubble(style,
                points(new double[] { 25, 75 }, new double[] { 50, 20 }, new double[] { 10, 10 }));
        BufferedImage image = paint(chart);
        assertEquals(0x00ff00, rgb(image, chart.valueToX((byte) 0, 0, 0, 25), chart.valueToY(0, 0, (short) 0, 50)));
        assertEquals(0x00ff00, rgb(image, chart.valueToX((byte) 0, 0, 0, 75), chart.valueToY(0, 0, (short) 0, 20)));
        assertEquals(0, count(image, new Rectangle2D.Double(chart.valueToX((byte) 0, 0, 0, 50) - 5,
                chart.valueToY(0, 0, (short) 0, 50) - 5, 10, 10), POINTS));

        style.setLogX(true);
        // The X range now starts at 1, since a logarithmic axis needs a positive low end.
        chart.setXAxis(1, 100);
        chart.items().clear();
        chart.add(points(new double[] { 10 }, new double[] { 50 }, new double[] { 10 }));
        image = paint(chart);
        Rectangle2D plot = chart.getLayout().getPlotBounds();
        assertEquals(Arrays.asList("1", "10", "100"), chart.getAxisRange().getTicks().getLabels());
        // On a log axis from 1 to 100, log10 of 10 is 1, half of log10 of 100, so x 10 stands at
        // the plot's centre column.
        assertEquals(0x00ff00, rgb(image, plot.getCenterX(), chart.valueToY(0, 0, (short) 0, 50)));

        // labels on: without texts of its own a point shows its x (not its logarithm) and y
        style.setShowLabels(true);
        paint(chart);
        // Draws once more on a fresh Graphics with fixed arguments so that labelPainter holds the
        // labels to read.
        chart.getPlot().draw((short) 1, 1, image.createGraphics(), (char) 0x8001);
        assertEquals("10, 50", chart.labelPainter.labels.get(0).text);
    }

    @Test
    public void pointsWithoutYOrWithoutSizesAreLeftOut() {
        PlotContext<PlotModel, Series> chart = bubble(new PlotModel(),
                points(new double[] { 25, 75 }, new double[] { Double.NaN, 20 }, new double[] { 10, 10 }));
        BufferedImage image = paint(chart);
        Rectangle2D plot = chart.getLayout().getPlotBounds();
        assertEquals(0, count(image, new Rectangle2D.Double(plot.getX(), plot.getY(), plot.getWidth() / 2,
                plot.getHeight()), POINTS));
        assertEquals(0x00ff00, rgb(image, chart.valueToX((byte) 0, 0, 0, 75), chart.valueToY(0, 0, (short) 0, 20)));

        chart.items().clear();
        chart.add(points(new double[] { 25, 75 }, new double[] { 50, 20 }, null));
        assertEquals(0, count(paint(chart), plot, POINTS));
    }

    @Test
    public void markerLegendShowsACirclePerVisibleEnabledSeries() {
        Series a = new Series("a", LEFT, new double[0], new double[0], null);
        Series b = new Series("b", RIGHT, new double[0], new double[0], null);
        Series c = new Series("c", POINTS, new double[0], new double[0], null);
        // Disabled c must get no circle; the last assertion checks this as no green anywhere in
        // the legend.
        c.setEnabled(false);
        PlotContext<PlotModel, Series> chart = bubble(new PlotModel(), a, b, c);
        chart.setLegend(new MarkerLegendRenderer<>(chart));
        BufferedImage image = paint(chart);
        Rectangle2D legend = chart.legend().bounds(0, 0, (char) 0);
        // 8 equals CellStyle's default padding and 10 equals PaintStyle's default marker size,
        // placing the probe in the first circle.
        double x = legend.getX() + 8 + 10;
        double y = legend.getY() + 8 + 10;
        assertEquals(0xff0000, rgb(image, x, y));
        // The second series' circle is expected 28 pixels lower, on the next row of a vertical
        // legend.
        assertEquals(0x0000ff, rgb(image, x, y + 28));
        assertNotEquals(0xff0000, rgb(image, x - 9, y - 9));
        assertEquals(0, count(image, legend, POINTS));
    }
}
