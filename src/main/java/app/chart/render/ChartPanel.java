/*
 * Cell layout for chart series whose defineLayout fills the inherited renderer slots, with slice
 * labels as the detail renderer and stroked shapes as the painter.
 */
package app.chart.render;

import app.chart.core.style.SeriesStyle;
import app.chart.core.SeriesData;

public class ChartPanel<ST extends SeriesStyle,S extends SeriesData>
        extends CellLayout<ST,S> {
    public ChartPanel(PlotContext<ST,S> context) {
        super(context);
    }

    @Override
    protected void defineLayout(PlotContext<ST,S> context) {
        detailRenderer = new SliceLabelRenderer<>(context);

        painter = new StrokeShapeRenderer<>(context);
    }
}
