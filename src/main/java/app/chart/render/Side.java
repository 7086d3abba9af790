/*
 * Names the two chart axes, X and Y.
 */
package app.chart.render;

public enum Side {
    X,
    Y;
}
