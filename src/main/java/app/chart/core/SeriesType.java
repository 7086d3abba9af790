/*
 * Lists the four ways a category series is drawn; both RenderContext and ChartConfig default to
 * Line.
 */
package app.chart.core;

/**
 * How a category series is drawn: its points joined by lines, the area under them filled, a stick or a bar at each.
 */
public enum SeriesType {
    Line,
    Area,
    Stick,
    Bar;
}
