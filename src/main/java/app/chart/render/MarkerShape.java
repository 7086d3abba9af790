/*
 * Which symbol a legend draws for a series: a line or a box.
 */
package app.chart.render;

/**
 * The symbol of a series in a legend.
 */
public enum MarkerShape {
    Line,
    Box;
}
