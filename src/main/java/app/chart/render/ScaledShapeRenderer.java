/*
 * Shape renderer for scaled series that keeps the guide painter from ShapeRenderer and sets a
 * scaled detail renderer after the parent constructor runs.
 */
package app.chart.render;

import app.style.PaintStyle;
import app.ScaledSeriesData;

public class ScaledShapeRenderer<ST extends PaintStyle, S extends ScaledSeriesData>
        extends ShapeRenderer<ST,S> {
    public ScaledShapeRenderer(PlotContext<ST,S> context) {
        super(context);
        detailRenderer = new ScaledDetailRenderer<>(context);
    }
}
