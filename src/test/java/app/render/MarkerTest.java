/*
 * Draws each marker in red at the centre (20, 20) of a transparent 40 by 40 image and samples
 * fixed points for paint, pinning down each shape's extent and orientation without comparing whole
 * images.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MarkerTest {

	private static BufferedImage draw(Marker marker) {
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		marker.draw(g, 20, 20, 20, (short) 1, (char) 1, 1);
		g.dispose();
		return image;
	}

	private static String filled(BufferedImage image, int[][] points) {
		StringBuilder sb = new StringBuilder();
		for (int[] p : points) {
			// The image starts fully transparent, so a nonzero alpha byte means the marker painted
			// that pixel.
			sb.append((image.getRGB(p[0], p[1]) >>> 24) != 0 ? '#' : '.');
		}
		return sb.toString();
	}

	// centre, near top corners, near bottom corners, top middle, bottom middle, outside
	private static final int[][] POINTS = { { 20, 20 }, { 11, 11 }, { 28, 11 }, { 11, 28 }, { 28, 28 }, { 20, 11 },
			{ 20, 28 }, { 5, 20 }, { 35, 20 } };

	@Test
	public void squareFillsItsBox() {
		assertEquals("#######..", filled(draw(new SquareMarker()), POINTS));
	}

	@Test
	public void triangleMarkerPointsUp() {
		assertEquals("#..####..", filled(draw(new TriangleMarker()), POINTS));
	}

	@Test
	public void triangleArrowPointsDown() {
		// Both bottom corners are empty while both top corners are filled, so the arrow's point is
		// at the bottom.
		assertEquals("###..##..", filled(draw(new TriangleArrow()), POINTS));
	}
}
