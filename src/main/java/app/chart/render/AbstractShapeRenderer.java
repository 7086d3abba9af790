package app.chart.render;

import app.style.CellStyle;
import app.chart.data.CellData;

import java.awt.geom.Rectangle2D;

public abstract class AbstractShapeRenderer<ST extends CellStyle,S extends CellData> implements ChartPart {
  final PlotContext<ST,S> context;

  AbstractShapeRenderer(PlotContext<ST,S> context) {
    this.context = context;
  }

  @Override
  public Rectangle2D bounds(int start, int size,char maxEdge) {
    // only the low 16 bits of the size are passed on
    return context.getPlot().bounds(start,size & 0xFFFF,maxEdge);
  }
}
