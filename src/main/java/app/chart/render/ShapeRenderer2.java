package app.chart.render;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface ShapeRenderer2 {
  BasicStroke DASH_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL,10f,new float[]{3,3},0f);
  void draw(short key,int start, Graphics2D g,char maxEdge);
  Rectangle2D bounds(int pos, int edge,char maxEdge);
}
