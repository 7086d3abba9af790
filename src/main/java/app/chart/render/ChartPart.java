/*
 * Contract for a chart part: draw paints it, bounds gives its rectangle; DASH_STROKE is a shared
 * dashed line, three on and three off.
 */
package app.chart.render;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface ChartPart {
  BasicStroke DASH_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL,10f,new float[]{3,3},0f);
  void draw(short keyHigh,int keyMid, Graphics2D g,char keyLow);
  Rectangle2D bounds(int keyHigh, int keyMid,char keyLow);
}
