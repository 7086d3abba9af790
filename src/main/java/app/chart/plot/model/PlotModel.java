package app.chart.plot.model;

import app.style.PaintStyle;

/**
 * The style of a bubble chart.
 */
public class PlotModel extends PaintStyle {
}
