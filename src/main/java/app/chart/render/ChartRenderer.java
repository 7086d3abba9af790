/*
 * A cell layout whose defineLayout hook installs a slice geometry as the detail renderer and a
 * stroke shape renderer as the painter.
 */
package app.chart.render;

import app.chart.ChartSeries;
import app.chart.model.ChartStyle;

public class ChartRenderer<ST extends ChartStyle, S extends ChartSeries>
        extends CellLayout<ST, S> {

    public ChartRenderer(PlotContext<ST, S> context) {
        super(context);
    }

    @Override
    protected void defineLayout(PlotContext<ST, S> context) {
        // Both parts are built on the context passed to the hook, so they share its style and
        // series.
        this.detailRenderer = new SliceGeometry<>(context);
        this.painter = new StrokeShapeRenderer<>(context);
    }
}
