/*
 * Base for point markers: subclasses implement draw, and may use the shared stroke one unit wide.
 */
package app.render;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

/**
 * A marker drawn at a data point.
 */
public abstract class Marker {

	protected BasicStroke stroke = new BasicStroke(1f);

	public abstract void draw(Graphics2D g, double x, double y, int size, short keyHigh, char keyMid,
			int keyLow);
}
