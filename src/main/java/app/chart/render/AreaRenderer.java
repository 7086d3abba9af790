/*
 * An area renderer is a shape renderer whose detail stage is a scatter renderer built on the same
 * plot context.
 */
package app.chart.render;

import app.chart.plot.Series;
import app.chart.plot.model.PlotModel;

public class AreaRenderer<ST extends PlotModel, S extends Series> extends ShapeRenderer<ST, S> {

    public AreaRenderer(PlotContext<ST, S> context) {
        super(context);
        this.detailRenderer = new ScatterRenderer<>(context);
    }

}
