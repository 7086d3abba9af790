/*
 * Table form of the cell layout whose defineLayout sets a table detail renderer and the same
 * stroked-shape painter that ChartPanel uses.
 */
package app.chart.render;

import app.model.TableStyle;
import app.TableData;

public class TablePanel<ST extends TableStyle, S extends TableData>
        extends CellLayout<ST,S> {
    public TablePanel(PlotContext<ST,S> context) {
        super(context);
    }

    @Override
    protected void defineLayout(PlotContext<ST,S> context) {
        detailRenderer = new TableDetailRenderer<>(context);

        painter = new StrokeShapeRenderer<>(context);
    }
}
