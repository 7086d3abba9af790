/*
 * Paints a 400 by 300 chart with three crosshair lines attached to one view, then counts pixels of
 * the line colour. It expects a dashed vertical line at x value 30, a horizontal line along pixel
 * row 100, and nothing where the hidden line at 70 would stand.
 */
package app.chart.overlay;

import static org.junit.Assert.assertEquals;

import app.chart.core.ChartView;
import app.chart.data.CellData;
import app.chart.plot.Series;
import app.chart.plot.model.PlotModel;
import app.chart.render.AreaRenderer;
import app.chart.render.PlotContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class CrosshairLineTest {

    /**
     * Masked to 24 bits, as are the pixels read, so the alpha byte never affects the match.
     */
    private static final int LINE = new Color(114, 147, 203).getRGB() & 0xffffff;

    private static int lineDots(BufferedImage image, Rectangle2D area) {
        int n = 0;
        // Truncates the area's start to whole pixels and stops before its end, so a 1-wide area
        // covers exactly one column.
        for (int x = (int) area.getMinX(); x < area.getMaxX(); x++) {
            for (int y = (int) area.getMinY(); y < area.getMaxY(); y++) {
                n += (image.getRGB(x, y) & 0xffffff) == LINE ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void linesCrossThePlotAtAValueOrAPixel() {
        PlotContext<PlotModel, Series> chart = new PlotContext<>(400, 300, new PlotModel());
        chart.setXAxis(0, 100);
        chart.setYAxis(0, 0, 100);
        chart.setPlot(new AreaRenderer<>(chart));
        ChartView<CellData> view = new ChartView<>(chart);
        CrosshairLine atValue = new CrosshairLine(30, true, false);
        CrosshairLine atPixel = new CrosshairLine(100, false, true);
        CrosshairLine hidden = new CrosshairLine(70, true, false);
        hidden.visible = false;
        atValue.attach(view);
        atPixel.attach(view);
        hidden.attach(view);

        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        chart.paint(g);
        Rectangle2D plot = chart.getLayout().getPlotBounds();
        int x = (int) chart.valueToX((byte) 0, 0, 0, 30);
        // dashed: every other pixel down the plot, in its column only
        int dots = lineDots(image, new Rectangle2D.Double(x, plot.getY(), 1, plot.getHeight()));
        // Dashed means about half the plot's rows: a plot 200 high gives 100 dots, give or take 3.
        assertEquals(plot.getHeight() / 2, dots, 3);
        assertEquals(0, lineDots(image, new Rectangle2D.Double(x + 1, plot.getY() + 1, 10, 90)));
        assertEquals(plot.getWidth() / 2, lineDots(image, new Rectangle2D.Double(plot.getX(), 100, plot.getWidth(), 1)), 3);
        int hiddenX = (int) chart.valueToX((byte) 0, 0, 0, 70);
        // The check stops just above row 100, so the horizontal line's dots on that row cannot be
        // counted.
        assertEquals(0, lineDots(image, new Rectangle2D.Double(hiddenX, plot.getY(), 1, 100 - plot.getY())));
    }
}
