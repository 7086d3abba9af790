package app.chart.plot.model;

import app.style.PaintStyle;

public class PlotModel extends PaintStyle {
}
