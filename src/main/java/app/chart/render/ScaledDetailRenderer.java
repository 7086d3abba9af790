/*
 * Draws every visible series as one connected line, scaling each (x, y) pair into the plot
 * rectangle, each series against its own y axis, in its own colour and stroke.
 */
package app.chart.render;

import app.ScaledSeriesData;
import app.style.PaintStyle;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * The content of a scaled chart: each visible series' (x, y) points scaled to the axes and joined by a line.
 */
public class ScaledDetailRenderer<ST extends PaintStyle, S extends ScaledSeriesData> extends BaseLabelRenderer<ST, S> {

    ScaledDetailRenderer(PlotContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(char keyHigh, int keyMid, Graphics2D g, short keyLow) {
        // The plot rectangle is fetched once per paint, and every point of every series is scaled
        // against it.
        Rectangle2D plot = plotBounds(keyHigh, keyMid, keyLow);
        for (S series : context.items().values()) {
            // Hidden series and series without points are skipped. The y values are read by the
            // same index as the x values, so each series needs at least as many y values as x
            // values.
            if (!series.isVisible() || series.getXValues().length == 0) {
                continue;
            }
            Path2D.Double line = new Path2D.Double();
            for (int k = 0; k < series.getXValues().length; k++) {
                double x = toX(plot, series.getXValues()[k]);
                // The y value is scaled against the axis of this series, so series on different
                // axes share the plot but not the same scale.
                double y = toY(plot, series.getAxisId(), series.getYValues()[k], plot.getHeight());
                // The first point starts the path with moveTo. Every later point adds a segment,
                // so n points give n - 1 segments.
                if (k == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            // Colour and stroke are set per series, so each series draws with its own settings and
            // none carry over from the one before.
            g.setColor(series.getLineColor());
            g.setStroke(series.getStroke());
            g.draw(line);
        }
    }
}
