/*
 * A shape renderer that builds a new overlay detail renderer on each draw call and then delegates
 * to the superclass draw.
 */
package app.chart.render;

import app.chart.OverlaySeries;
import app.chart.model.OverlayStyle;

import java.awt.Graphics2D;

public class OverlayRenderer<ST extends OverlayStyle, S extends OverlaySeries> extends ShapeRenderer<ST, S> {

    public OverlayRenderer(PlotContext<ST, S> context) {
        super(context);
    }

    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D graphics2D, char keyLow) {
        // Created afresh on every call from the current context, replacing any detail renderer set
        // earlier.
        detailRenderer = new OverlayDetailRenderer<>(this.context);
        super.draw(keyHigh, keyMid, graphics2D, keyLow);
    }
}
