/*
 * Names which axis labels are shown: both, only X or only Y.
 */
package app.chart.model;

public enum AxisLabels {
    xAndYLabels,
    xLabels,
    yLabels;
}
