/*
 * Paints charts without axes, namely a dial, an empty panel, a pie, a table and a legend, into RGB
 * images and checks them by pixel colour. The static helpers paint a chart into an image of its
 * own size, count pixels of one exact colour in a rectangle, and read one pixel with alpha masked
 * off; CategoryAndShapeChartsTest imports them. Checks read plot bounds back from getPlot().bounds
 * so they follow the layout, and the label tests call draw directly and inspect
 * labelPainter.labels.
 */
package app.chart.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.TableData;
import app.chart.ChartSeries;
import app.chart.core.SeriesData;
import app.chart.core.style.SeriesStyle;
import app.chart.model.AxisLabels;
import app.chart.model.ChartStyle;
import app.chart.table.style.Placement;
import app.model.TableStyle;
import app.style.Orientation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ChartsWithoutAxesTest {

    static final Color RED = new Color(0xff0000);
    static final Color GREEN = new Color(0x00ff00);
    static final Color BLUE = new Color(0x0000ff);

    /**
     * The image is the chart's own size and starts black, so any pixel the chart leaves unpainted
     * reads as 0.
     */
    static BufferedImage paint(PlotContext<?, ?> chart) {
        BufferedImage image = new BufferedImage(chart.width(), chart.height(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        chart.paint(g);
        g.dispose();
        return image;
    }

    /**
     * Only the low 24 bits are compared, so alpha is ignored; columns run from the truncated
     * minimum while below the maximum, so x 8 with width 384 covers 8 to 391.
     */
    static int count(BufferedImage image, Rectangle2D area, Color color) {
        int n = 0;
        for (int x = (int) area.getMinX(); x < area.getMaxX(); x++) {
            for (int y = (int) area.getMinY(); y < area.getMaxY(); y++) {
                if ((image.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) {
                    n++;
                }
            }
        }
        return n;
    }

    static int count(BufferedImage image, Color color) {
        return count(image, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()), color);
    }

    /**
     * The coordinates are truncated and alpha is masked off, so results compare directly with
     * 0xRRGGBB literals.
     */
    static int rgb(BufferedImage image, double x, double y) {
        return image.getRGB((int) x, (int) y) & 0xffffff;
    }

    /**
     * The three bands span 0 to 0.5, 0.5 to 0.9 and 0.9 to 1 in greys 0x010101, 0x020202 and
     * 0x030303, which no other ink uses, so counting each grey shows that band was drawn; a at 0.2
     * and b at 0.8 each add a needle.
     */
    private static PlotContext<SeriesStyle, SeriesData> dial(SeriesStyle style) {
        style.setBands(new double[] { 0, 0.5, 0.9 }, new double[] { 0.5, 0.9, 1 },
                new Color[] { new Color(0x010101), new Color(0x020202), new Color(0x030303) });
        PlotContext<SeriesStyle, SeriesData> chart = new PlotContext<>(400, 300, style);
        chart.add(new SeriesData("a", RED, 0.2));
        chart.add(new SeriesData("b", GREEN, 0.8));
        chart.setPlot(new ChartPanel<>(chart));
        return chart;
    }

    @Test
    public void dialDrawsBandsAndNeedlesOfVisibleSeries() {
        PlotContext<SeriesStyle, SeriesData> chart = dial(new SeriesStyle());
        // Hiding b must remove its green needle while the bands and a's red needle stay.
        chart.items().get("b").setVisible(false);
        BufferedImage image = paint(chart);
        Rectangle2D plot = chart.getPlot().bounds(0, 0, (char) 0);
        for (int band = 1; band <= 3; band++) {
            assertTrue("band " + band, count(image, plot, new Color(band, band, band)) > 100);
        }
        assertTrue(count(image, plot, RED) > 50);
        assertEquals(0, count(image, plot, GREEN));
    }

    @Test
    public void emptyChartDrawsTheSurfaceOnly() {
        SeriesStyle style = new SeriesStyle();
        style.setFillColor(BLUE);
        PlotContext<SeriesStyle, SeriesData> chart = new PlotContext<>(400, 300, style);
        chart.setPlot(new ChartPanel<>(chart));
        BufferedImage image = paint(chart);
        Rectangle2D plot = chart.getPlot().bounds(0, 0, (char) 0);
        // With no series the plot is the 400 by 300 chart inset by 8 on every side.
        assertEquals(new Rectangle2D.Double(8, 8, 384, 284), plot);
        // Exactly 383 by 283 = 108389 blue pixels: the fill stops one pixel short of the right and
        // bottom edges, and no other blue appears.
        assertEquals((int) ((plot.getWidth() - 1) * (plot.getHeight() - 1)), count(image, plot, BLUE));
    }

    @Test
    public void pieSlicesShareTheCircleClockwiseFromTop() {
        ChartStyle style = new ChartStyle();
        PlotContext<ChartStyle, ChartSeries> chart = new PlotContext<>(400, 300, style);
        chart.add(new ChartSeries("a", RED, 3));
        chart.add(new ChartSeries("hidden", BLUE, 5));
        chart.add(new ChartSeries("b", GREEN, 1));
        // The hidden series takes no share, so a (3) and b (1) split the circle 3 to 1 and no blue
        // appears anywhere.
        chart.items().get("hidden").setVisible(false);
        chart.setPlot(new ChartRenderer<>(chart));
        BufferedImage image = paint(chart);
        Rectangle2D plot = chart.getPlot().bounds(0, 0, (char) 0);
        double cx = plot.getCenterX();
        double cy = plot.getCenterY();
        double r = Math.min(plot.getWidth(), plot.getHeight()) / 2;
        // a takes three quarters from twelve o'clock clockwise, b the last quarter
        assertEquals(0xff0000, rgb(image, cx + r / 2, cy));
        assertEquals(0xff0000, rgb(image, cx, cy + r / 2));
        // a spans 270 degrees from twelve o'clock to nine o'clock, so this sample sits 5 pixels
        // below the horizontal to stay clear of the boundary with b.
        assertEquals(0xff0000, rgb(image, cx - r / 2, cy + 5));
        // b's quarter runs from nine to twelve o'clock, the upper left.
        assertEquals(0x00ff00, rgb(image, cx - r / 2, cy - r / 4));
        assertEquals(0, count(image, BLUE));
    }

    @Test
    public void tableDrawsAColumnPerSeriesUnderItsHeader() {
        TableStyle style = new TableStyle();
        PlotContext<TableStyle, TableData> chart = new PlotContext<>(400, 300, style);
        // Each TableData adds a column, so two values per series give three rows: a header in the
        // series colour, then two white value rows.
        chart.add(new TableData("a", RED, "1", "2"));
        chart.add(new TableData("b", GREEN, "3", "4"));
        chart.setPlot(new TablePanel<>(chart));
        BufferedImage image = paint(chart);
        Rectangle2D plot = chart.getPlot().bounds(0, 0, (char) 0);
        double cellWidth = plot.getWidth() / 2;
        double cellHeight = plot.getHeight() / 3;
        assertEquals(0xff0000, rgb(image, plot.getX() + 5, plot.getY() + 5));
        assertEquals(0x00ff00, rgb(image, plot.getX() + cellWidth + 5, plot.getY() + 5));
        assertEquals(0xffffff, rgb(image, plot.getX() + 5, plot.getY() + cellHeight + 5));
        // On the column boundary the pixel is gray, the border between the two columns.
        assertEquals(Color.GRAY.getRGB() & 0xffffff, rgb(image, plot.getX() + cellWidth, plot.getY() + 2 * cellHeight + 5));
    }

    @Test
    public void legendShowsVisibleEnabledSeriesBesideThePlot() {
        ChartStyle style = new ChartStyle();
        PlotContext<ChartStyle, ChartSeries> chart = new PlotContext<>(400, 300, style);
        chart.add(new ChartSeries("a", RED, 1));
        chart.add(new ChartSeries("b", GREEN, 1));
        chart.add(new ChartSeries("c", BLUE, 1));
        // The disabled c must be absent from the legend, while a and b each show a 20 by 20 swatch
        // of 400 pixels.
        chart.items().get("c").setEnabled(false);
        chart.setPlot(new ChartRenderer<>(chart));
        BufferedImage image = paint(chart);
        Rectangle2D plot = chart.getPlot().bounds(0, 0, (char) 0);
        // The legend region is everything right of the plot, full height.
        Rectangle2D legend = new Rectangle2D.Double(plot.getMaxX() + 1, 0, 400 - plot.getMaxX() - 1, 300);
        // east, one below the other: two squares of 20 by 20, the plot ending before them
        assertEquals(400, count(image, legend, RED));
        assertEquals(400, count(image, legend, GREEN));
        assertEquals(0, count(image, legend, BLUE));
        int redTop = 300;
        int greenTop = 300;
        for (int y = 0; y < 300; y++) {
            for (int dx = 0; dx < legend.getWidth(); dx++) {
                if (rgb(image, legend.getX() + dx, y) == 0xff0000) redTop = Math.min(redTop, y);
                if (rgb(image, legend.getX() + dx, y) == 0x00ff00) greenTop = Math.min(greenTop, y);
            }
        }
        // The swatch tops are 28 pixels apart, the 20 pixel square plus an 8 pixel gap.
        assertEquals(28, greenTop - redTop);

        // south, side by side: the plot makes room below
        style.setPlacement(Placement.OutsideS);
        style.setOrientation(Orientation.Horizontal);
        image = paint(chart);
        plot = chart.getPlot().bounds(0, 0, (char) 0);
        assertEquals(384, plot.getWidth(), 0);
        // The plot keeps its width of 384 while its height drops from 284 to 248, giving 36 pixels
        // below for the horizontal legend.
        assertEquals(300 - 36 - 16, plot.getHeight(), 0);
        Rectangle2D below = new Rectangle2D.Double(0, plot.getMaxY() + 1, 400, 300 - plot.getMaxY() - 1);
        assertEquals(400, count(image, below, RED));
        assertEquals(400, count(image, below, GREEN));
    }

    @Test
    public void labelsAreDrawnWhenTheStyleTurnsThemOn() {
        SeriesStyle style = new SeriesStyle();
        PlotContext<SeriesStyle, SeriesData> chart = dial(style);
        // Labels are off by default, so a direct draw adds none.
        chart.getPlot().draw((short) 1, 1, new BufferedImage(400, 300, 1).createGraphics(), (char) 0x8001);
        assertTrue(chart.labelPainter.labels.isEmpty());

        style.setShowLabels(true);
        // a's own label replaces its text, while b, which has none, shows its value 0.8 as 80%.
        chart.items().get("a").setLabel("low");
        chart.getPlot().draw((short) 1, 1, new BufferedImage(400, 300, 1).createGraphics(), (char) 0x8001);
        assertEquals(2, chart.labelPainter.labels.size());
        LabelPainter.Label low = chart.labelPainter.labels.get(0);
        assertEquals("low", low.text);
        assertEquals("80%", chart.labelPainter.labels.get(1).text);
        // the label's hot-spot is the needle, which reaches from the dial's centre towards the label
        Rectangle2D plot = chart.getPlot().bounds(0, 0, (char) 0);
        // The point halfway from the dial's centre to 10 pixels above the label's position must
        // fall on the needle's hot-spot.
        assertTrue(low.hotSpot.contains(plot.getCenterX() + (low.x - plot.getCenterX()) / 2,
                plot.getCenterY() + (low.y - 10 - plot.getCenterY()) / 2));

        // labels of (x, y) points show the texts the style's AxisLabels chooses
        chart.labelPainter.labels.clear();
        chart.labelPainter.drawLabel(0, 0, "x", "y");
        style.setAxisLabels(AxisLabels.yLabels);
        chart.labelPainter.drawLabel(0, 0, "x", "y");
        style.setAxisLabels(AxisLabels.xLabels);
        chart.labelPainter.drawLabel(0, 0, "x", "y");
        // By default both texts are joined by a comma and space, yLabels keeps only y, and xLabels
        // keeps only x.
        assertEquals("x, y", chart.labelPainter.labels.get(0).text);
        assertEquals("y", chart.labelPainter.labels.get(1).text);
        assertEquals("x", chart.labelPainter.labels.get(2).text);
    }
}
