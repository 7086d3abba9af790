package app.chart.render;

import app.chart.OverlaySeries;
import app.chart.model.OverlayStyle;

import java.awt.Graphics2D;

public class OverlayRenderer<ST extends OverlayStyle, S extends OverlaySeries> extends ShapeRenderer<ST, S> {

    public OverlayRenderer(PlotContext<ST, S> context) {
        super(context);
    }

    @Override
    public void draw(short s, int i, Graphics2D graphics2D, char c) {
        detailRenderer = new OverlayDetailRenderer<>(this.context);
        super.draw(s, i, graphics2D, c);
    }
}
