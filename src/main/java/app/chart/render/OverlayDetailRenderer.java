/*
 * Fills each visible series as the area under its polyline. The path starts at the plot's bottom
 * under the first x, runs through every point, drops to the bottom under the last x and closes.
 * All series share the style's opacity, so later series show earlier ones through them. The
 * caller's composite is restored at the end.
 */
package app.chart.render;

import app.chart.OverlaySeries;
import app.chart.model.OverlayStyle;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * The content of an overlay chart: each visible series' shape, from its (x, y) points down to the plot's bottom,
 * laid over the plot in its colour, as opaque as the style says.
 */
public class OverlayDetailRenderer<ST extends OverlayStyle, S extends OverlaySeries> extends BaseLabelRenderer<ST, S> {

    OverlayDetailRenderer(PlotContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(char keyHigh, int keyMid, Graphics2D g, short keyLow) {
        Rectangle2D plot = plotBounds(keyHigh, keyMid, keyLow);
        Composite composite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, context.getStyle().getOpacity()));
        for (S series : context.items().values()) {
            int n = series.getXValues().length;
            // A series without points is skipped, since the path needs a first and a last x; the Y
            // values are read by the same index, so there must be at least as many as X values.
            if (!series.isVisible() || n == 0) {
                continue;
            }
            Path2D.Double shape = new Path2D.Double();
            shape.moveTo(toX(plot, series.getXValues()[0]), plot.getMaxY());
            for (int k = 0; k < n; k++) {
                shape.lineTo(toX(plot, series.getXValues()[k]),
                        toY(plot, series.getAxisId(), series.getYValues()[k], plot.getHeight()));
            }
            shape.lineTo(toX(plot, series.getXValues()[n - 1]), plot.getMaxY());
            shape.closePath();
            g.setColor(series.getColor());
            g.fill(shape);
        }
        g.setComposite(composite);
    }
}
