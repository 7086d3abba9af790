package app;

import app.render.Marker;
import app.render.SquareMarker;
import app.render.TriangleArrow;
import app.render.TriangleMarker;
import net.runelite.api.MenuEntry;
import net.runelite.client.plugins.externals.platinum.widgets.BankInventoryEntry;
import net.runelite.client.plugins.externals.platinum.widgets.PlatinumMenuEntry;
import net.runelite.client.plugins.externals.platinum.widgets.TypeFiveEntry;
import net.runelite.client.plugins.externals.platinum.widgets.TypeFourEntry;
import net.runelite.client.plugins.externals.platinum.widgets.TypeSevenEntry;
import net.runelite.client.plugins.externals.platinum.widgets.TypeSixEntry;
import net.runelite.client.plugins.externals.platinum.widgets.TypeThreeEntry;
import net.runelite.client.plugins.externals.platinum.widgets.TypeTwoEntry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Builds the menu entries and draws the markers and charts into PNGs in the folder given as the argument.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "out");
		dir.mkdirs();

		MenuEntry[] entries = { new TypeTwoEntry(1), new TypeThreeEntry(2), new TypeFourEntry(3),
				new TypeFiveEntry(4), new TypeSixEntry(5), new TypeSevenEntry(6), new BankInventoryEntry(7),
				new PlatinumMenuEntry(8) };
		for (MenuEntry e : entries) {
			System.out.printf("%s option=%s target=%s identifier=%d opcode=%d param0=%d param1=%d%n",
					e.getClass().getSimpleName(), e.getOption(), e.getTarget(), e.getIdentifier(), e.getOpcode(),
					e.getParam0(), e.getParam1());
		}

		BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLUE);
		Marker[] markers = { new SquareMarker(), new TriangleMarker(), new TriangleArrow() };
		for (int i = 0; i < markers.length; i++) {
			markers[i].draw(g, 20 + 40 * i, 20, 24, (short) 1, (char) 1, 1);
		}
		g.dispose();
		write(image, new File(dir, "markers.png"));
	}

	private static void write(BufferedImage image, File file) throws IOException {
		ImageIO.write(image, "png", file);
		System.out.println("wrote " + file);
	}
}
