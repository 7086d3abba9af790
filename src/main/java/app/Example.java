/*
 * Runs a demo that prints eight menu entries, draws three markers into a small transparent image,
 * then builds nine charts and writes each as a PNG into the output folder. Every chart follows the
 * same order: make its style, make a PlotContext of a width, height and that style, add the
 * series, set axes and titles where it has them, and hand setPlot a renderer built on the same
 * context. Only then is write called, which paints the context into a white image. Both write
 * overloads end in the same PNG step, so markers and charts alike are saved and their paths
 * printed.
 */
package app;

import app.chart.ChartSeries;
import app.chart.OverlaySeries;
import app.chart.core.ChartView;
import app.chart.core.RenderContext;
import app.chart.core.SeriesType;
import app.chart.core.config.ChartConfig;
import app.chart.model.OverlayStyle;
import app.chart.render.GlyphRenderer;
import app.chart.render.GridShapeRenderer;
import app.chart.render.OverlayRenderer;
import app.chart.render.ScaledShapeRenderer;
import app.style.PaintStyle;
import app.chart.data.CellData;
import app.chart.overlay.CrosshairLine;
import app.chart.plot.Series;
import app.chart.plot.model.PlotModel;
import app.chart.render.AreaRenderer;
import app.chart.render.MarkerLegendRenderer;
import app.chart.core.SeriesData;
import app.chart.core.style.SeriesStyle;
import app.chart.model.ChartStyle;
import app.chart.render.ChartPanel;
import app.chart.render.ChartRenderer;
import app.chart.render.PlotContext;
import app.chart.render.TablePanel;
import app.chart.table.style.Placement;
import app.model.TableStyle;
import app.render.Marker;
import app.render.SquareMarker;
import app.render.TriangleArrow;
import app.render.TriangleMarker;
import app.style.Orientation;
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
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds the menu entries and draws the markers and charts into PNGs in the folder given as the argument.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		// The folder is the first argument, else "out" under the working directory; the boolean
		// result of mkdirs is not checked, so a folder that cannot be made only shows up when the
		// first image is written.
		File dir = new File(args.length > 0 ? args[0] : "out");
		dir.mkdirs();

		// Each entry type gets its own int, 1 to 8, passed to its constructor as it stands.
		MenuEntry[] entries = { new TypeTwoEntry(1), new TypeThreeEntry(2), new TypeFourEntry(3),
				new TypeFiveEntry(4), new TypeSixEntry(5), new TypeSevenEntry(6), new BankInventoryEntry(7),
				new PlatinumMenuEntry(8) };
		for (MenuEntry e : entries) {
			// The getters for identifier, opcode and both params go to %d, so they must return
			// integral values; %n ends each line with the platform's separator.
			System.out.printf("%s option=%s target=%s identifier=%d opcode=%d param0=%d param1=%d%n",
					e.getClass().getSimpleName(), e.getOption(), e.getTarget(), e.getIdentifier(), e.getOpcode(),
					e.getParam0(), e.getParam1());
		}

		// An ARGB image starts fully transparent, so only the markers' own pixels are painted; 120
		// by 40 leaves one 40-pixel slot for each of the three markers.
		BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLUE);
		Marker[] markers = { new SquareMarker(), new TriangleMarker(), new TriangleArrow() };
		for (int i = 0; i < markers.length; i++) {
			// The x argument steps 20, 60, 100, one per slot, at y 20 and size 24; the last three
			// arguments are passed as 1 for every marker.
			markers[i].draw(g, 20 + 40 * i, 20, 24, (short) 1, (char) 1, 1);
		}
		// The graphics are released before the image is saved, as write does for the charts.
		g.dispose();
		write(image, new File(dir, "markers.png"));

		SeriesStyle dialStyle = new SeriesStyle();
		dialStyle.setTitle("Load");
		dialStyle.setShowLabels(true);
		PlotContext<SeriesStyle, SeriesData> dial = new PlotContext<>(480, 360, dialStyle);
		// Each value is a share of the dial's sweep from 0 to 1, so 0.42 sits 42% of the way
		// round, in the first band, which runs from 0 to 0.6 by default.
		dial.add(new SeriesData("CPU", new Color(0x1565c0), 0.42));
		dial.add(new SeriesData("Memory", new Color(0x6a1b9a), 0.71));
		dial.add(new SeriesData("Disk", new Color(0x00838f), 0.93));
		// The renderer is given the same context it is set on, so it reads the series added above
		// when the context is painted.
		dial.setPlot(new ChartPanel<>(dial));
		write(dial, new File(dir, "dial.png"));

		ChartStyle pieStyle = new ChartStyle();
		pieStyle.setTitle("Sales by region");
		pieStyle.setPlacement(Placement.OutsideS);
		pieStyle.setOrientation(Orientation.Horizontal);
		PlotContext<ChartStyle, ChartSeries> pie = new PlotContext<>(480, 360, pieStyle);
		// The slice values sum to 100 (40 + 25 + 20 + 15), so each value is also its share: North
		// takes 40% of the pie.
		pie.add(new ChartSeries("North", new Color(0xe53935), 40));
		pie.add(new ChartSeries("South", new Color(0x43a047), 25));
		pie.add(new ChartSeries("East", new Color(0x1e88e5), 20));
		pie.add(new ChartSeries("West", new Color(0xfdd835), 15));
		pie.setPlot(new ChartRenderer<>(pie));
		write(pie, new File(dir, "pie.png"));

		TableStyle tableStyle = new TableStyle();
		tableStyle.setTitle("Quarterly results");
		// TableData lives in this package, so it needs no import; each one is a column, e.g. Q1
		// above 120, 80 and 45.
		PlotContext<TableStyle, TableData> table = new PlotContext<>(480, 360, tableStyle);
		table.add(new TableData("Q1", new Color(0x90caf9), "120", "80", "45"));
		table.add(new TableData("Q2", new Color(0xa5d6a7), "135", "92", "51"));
		table.add(new TableData("Q3", new Color(0xffcc80), "150", "97", "60"));
		table.setPlot(new TablePanel<>(table));
		write(table, new File(dir, "table.png"));

		PlotModel bubbleStyle = new PlotModel();
		bubbleStyle.setTitle("Cities");
		bubbleStyle.setShowLabels(true);
		bubbleStyle.setAxisColors(new Color(0x1565c0), new Color(0xc62828));
		PlotContext<PlotModel, Series> bubble = new PlotContext<>(640, 420, bubbleStyle);
		// With hasAlpha true the top byte is the alpha, 0x64 = 100 of 255, so the bubbles are
		// translucent and overlapping ones show through; x, y and sizes are read by the same
		// index, e.g. the second point is (25, 45) at 34 pixels across.
		Series north = new Series("North", new Color(0x641565c0, true), new double[] { 10, 25, 40, 70 },
				new double[] { 20, 45, 30, 80 }, new double[] { 20, 34, 16, 40 });
		north.setLabels(new String[] { "Aby", "Bro", "Cal", "Dun" });
		Series south = new Series("South", new Color(0x64c62828, true), new double[] { 15, 50, 85 },
				new double[] { 300, 150, 450 }, new double[] { 24, 30, 18 });
		// South is drawn against Y axis group 1, whose range 0 to 500 is set below and holds its y
		// values up to 450, while North stays on group 0 with 0 to 100.
		south.setAxisId(1);
		bubble.add(north);
		bubble.add(south);
		bubble.setXAxis(0, 100);
		bubble.setYAxis(0, 0, 100);
		bubble.setYAxis(1, 0, 500);
		bubble.setXTitle("Age of town (years)");
		bubble.setYTitle(0, "North: people (k)");
		bubble.setYTitle(1, "South: people (k)");
		// The legend and plot renderers both get the bubble context, so both see its two series.
		bubble.setLegend(new MarkerLegendRenderer<>(bubble));
		bubble.setPlot(new AreaRenderer<>(bubble));
		// The crosshair lines attach through a view wrapping the context; their constructor
		// arguments are passed as they stand.
		ChartView<CellData> view = new ChartView<>(bubble);
		new CrosshairLine(50, true, false).attach(view);
		new CrosshairLine(60, false, true).attach(view);
		write(bubble, new File(dir, "bubble.png"));

		// One list of months serves as every series' categories and as the X axis, where category
		// k stands at k + 0.5, so Jan is at 0.5 and Jun at 5.5.
		List<String> months = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun");
		ChartConfig lineStyle = new ChartConfig();
		lineStyle.setTitle("Rainfall");
		lineStyle.setShowLabels(true);
		PlotContext<ChartConfig, RenderContext> category = new PlotContext<>(640, 420, lineStyle);
		// A null y value leaves March out, and the labels and error bars keep one entry per month
		// to stay aligned with it.
		RenderContext rain = new RenderContext("Rain", new Color(0x1565c0), months, 42, 38, null, 55, 61, 47);
		rain.setMarker(new SquareMarker());
		rain.setErrorBars(5, 4, 0, 6, 5, 4);
		rain.setLabels("42", "38", null, "55", "61", "47");
		RenderContext snow = new RenderContext("Snow", new Color(0x2e7d32), months, 20, 25, 18, 10, 6, 3);
		// Snow fills the area under its line, in the translucent colour RenderContext derives from
		// its colour.
		snow.setSeriesType(SeriesType.Area);
		snow.setMarker(new TriangleMarker());
		RenderContext wind = new RenderContext("Wind", new Color(0xc62828), months, 12, 30, 22, 35, 15, 28);
		wind.setSeriesType(SeriesType.Stick);
		wind.setMarker(new TriangleArrow());
		category.add(rain);
		category.add(snow);
		category.add(wind);
		category.setXAxis(months);
		// The Y range 0 to 80 holds the highest point plus its error bar, 61 + 5 = 66.
		category.setYAxis(0, 0, 80);
		category.setXTitle("Month");
		category.setYTitle(0, "mm");
		category.setPlot(new GlyphRenderer<>(category));
		write(category, new File(dir, "category.png"));

		ChartConfig barStyle = new ChartConfig();
		barStyle.setTitle("Rainfall by town");
		// A Bar chart style draws every series as bars side by side, whatever type each series
		// carries.
		barStyle.setSeriesType(SeriesType.Bar);
		PlotContext<ChartConfig, RenderContext> bars = new PlotContext<>(640, 420, barStyle);
		RenderContext east = new RenderContext("East", new Color(0x1565c0), months, 42, 38, 50, 55, 61, 47);
		east.setErrorBars(5, 4, 3, 6, 5, 4);
		bars.add(east);
		// The null April value leaves that bar out; West has no error bars since setErrorBars is
		// never called for it.
		bars.add(new RenderContext("West", new Color(0xef6c00), months, 30, 45, 40, null, 52, 36));
		bars.setXAxis(months);
		bars.setYAxis(0, 0, 80);
		bars.setPlot(new GlyphRenderer<>(bars));
		write(bars, new File(dir, "bars.png"));

		PaintStyle gridStyle = new PaintStyle();
		gridStyle.setTitle("Heat");
		// Both grid line sets are turned off, so only the cells fill the plot.
		gridStyle.setRangeGridVisible(false);
		gridStyle.setDomainGridVisible(false);
		PlotContext<PaintStyle, GridSeriesData> grid = new PlotContext<>(480, 360, gridStyle);
		// Three rows of four cells, row 0 at the bottom, with value (r + 1) * (c + 1); the axes 0
		// to 4 and 0 to 3 match the cells exactly, as cell (r, c) covers x c to c + 1 and y r to r
		// + 1.
		grid.add(new GridSeriesData("Heat", new Color(0xd84315),
				new double[][] { { 1, 2, 3, 4 }, { 2, 4, 6, 8 }, { 3, 6, 9, 12 } }));
		grid.setXAxis(0, 4);
		grid.setYAxis(0, 0, 3);
		grid.setPlot(new GridShapeRenderer<>(grid));
		write(grid, new File(dir, "grid.png"));

		PaintStyle scaledStyle = new PaintStyle();
		scaledStyle.setTitle("Growth");
		PlotContext<PaintStyle, ScaledSeriesData> scaled = new PlotContext<>(480, 360, scaledStyle);
		// Linear is y = 10x and Square is y = x squared; both reach 100 at x = 10, the corner of
		// the axes set below.
		scaled.add(new ScaledSeriesData("Linear", new Color(0x1565c0), new double[] { 0, 2, 4, 6, 8, 10 },
				new double[] { 0, 20, 40, 60, 80, 100 }));
		scaled.add(new ScaledSeriesData("Square", new Color(0xc62828), new double[] { 0, 2, 4, 6, 8, 10 },
				new double[] { 0, 4, 16, 36, 64, 100 }));
		scaled.setXAxis(0, 10);
		scaled.setYAxis(0, 0, 100);
		scaled.setPlot(new ScaledShapeRenderer<>(scaled));
		write(scaled, new File(dir, "scaled.png"));

		OverlayStyle overlayStyle = new OverlayStyle();
		overlayStyle.setTitle("Ranges");
		PlotContext<OverlayStyle, OverlaySeries> overlay = new PlotContext<>(480, 360, overlayStyle);
		// Day peaks at 30 and Night at 18, both under the Y axis top of 40.
		overlay.add(new OverlaySeries("Day", new Color(0xf9a825), new double[] { 0, 3, 6, 9, 12 },
				new double[] { 10, 25, 30, 22, 12 }));
		overlay.add(new OverlaySeries("Night", new Color(0x283593), new double[] { 0, 3, 6, 9, 12 },
				new double[] { 5, 12, 18, 15, 6 }));
		overlay.setXAxis(0, 12);
		overlay.setYAxis(0, 0, 40);
		overlay.setPlot(new OverlayRenderer<>(overlay));
		write(overlay, new File(dir, "overlay.png"));
	}

	private static void write(PlotContext<?, ?> chart, File file) throws IOException {
		// An RGB image has no alpha and starts black, so it is filled white before anything is
		// drawn.
		BufferedImage image = new BufferedImage(chart.width(), chart.height(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, chart.width(), chart.height());
		// Antialiasing is set before paint so every shape and text the renderers draw is smoothed.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		chart.paint(g);
		g.dispose();
		write(image, file);
	}

	private static void write(BufferedImage image, File file) throws IOException {
		// Every image, chart or marker strip, is saved as PNG here, with its path printed after.
		ImageIO.write(image, "png", file);
		System.out.println("wrote " + file);
	}
}
