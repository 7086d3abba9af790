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
  public Rectangle2D bounds(int keyHigh, int keyMid,char keyLow) {
    // only the low 16 bits of the middle key part are passed on
    return context.getPlot().bounds(keyHigh,keyMid & 0xFFFF,keyLow);
  }
}
