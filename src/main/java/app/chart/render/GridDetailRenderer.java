/*
 * Paints grid series as coloured cells. For each visible series it first finds the lowest and
 * highest value over all cells. It then fills each cell with white blended toward the series'
 * colour by the cell's place in that range. Row r spans Y values r to r + 1 on the series' axis,
 * and column c spans X values c to c + 1.
 */
package app.chart.render;

import app.GridSeriesData;
import app.style.PaintStyle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The content of a grid chart: each cell of each visible series' grid, coloured from white (its lowest value) to
 * the series' colour (its highest).
 */
public class GridDetailRenderer<ST extends PaintStyle, S extends GridSeriesData> extends BaseLabelRenderer<ST, S> {

    GridDetailRenderer(PlotContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(char keyHigh, int keyMid, Graphics2D g, short keyLow) {
        Rectangle2D plot = plotBounds(keyHigh, keyMid, keyLow);
        for (S series : context.items().values()) {
            if (!series.isVisible()) {
                continue;
            }
            double[][] values = series.getValues();
            // Every cell is scanned before any is drawn, since each colour needs the whole range;
            // an empty grid leaves both bounds infinite but then draws nothing.
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (double[] row : values) {
                for (double value : row) {
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
            Color color = series.getColor();
            for (int row = 0; row < values.length; row++) {
                // Row + 1 is higher on the axis, so it gives the smaller pixel y and top lies
                // above bottom.
                double top = toY(plot, series.getAxisId(), row + 1, plot.getHeight());
                double bottom = toY(plot, series.getAxisId(), row, plot.getHeight());
                for (int column = 0; column < values[row].length; column++) {
                    // With all values equal there is no range, so every cell takes the full colour
                    // instead of dividing by zero; min 2, max 6 and value 5 give share 0.75.
                    double share = max > min ? (values[row][column] - min) / (max - min) : 1.0;
                    g.setColor(new Color(mix(color.getRed(), share), mix(color.getGreen(), share),
                            mix(color.getBlue(), share)));
                    double left = toX(plot, column);
                    g.fill(new Rectangle2D.Double(left, top, toX(plot, column + 1) - left, bottom - top));
                }
            }
        }
    }

    private static int mix(int channel, double share) {
        // A linear blend from 255 at share 0 to the channel at share 1: channel 55 with share 0.75
        // gives 255 − 150 = 105.
        return (int) Math.round(255 + (channel - 255) * share);
    }
}
