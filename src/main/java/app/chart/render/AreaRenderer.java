package app.chart.render;

import app.chart.Series;
import app.chart.model.PlotModel;

public class AreaRenderer<ST extends PlotModel, S extends Series> extends ShapeRenderer<ST, S> {

    public AreaRenderer(PlotContext<ST, S> context) {
        super(context);
        this.detailRenderer = new ScatterRenderer<>(context);
    }

}
