/*
 * Fills a solid square of side size centred on (x, y) with the marker's stroke set; the three key
 * arguments are not used.
 */
package app.render;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A Square marker.
 */
public class SquareMarker extends Marker {

	@Override
	public void draw(Graphics2D g, double x, double y, int size, short keyHigh, char keyMid,
			int keyLow) {
		g.setStroke(stroke);
		final double half = size / 2.0;
		Shape shape = new Rectangle2D.Double(x - half, y - half, size, size);
		g.fill(shape);
	}
}
