/*
 * Shape renderer for grid series that keeps the guide painter set by ShapeRenderer and sets a grid
 * detail renderer once the parent constructor returns.
 */
package app.chart.render;

import app.style.PaintStyle;
import app.GridSeriesData;

public class GridShapeRenderer<ST extends PaintStyle,S extends GridSeriesData>
		extends ShapeRenderer<ST,S> {
	public GridShapeRenderer(PlotContext<ST,S> context) {
		super(context);

		detailRenderer = new GridDetailRenderer<>(context);
	}
}
