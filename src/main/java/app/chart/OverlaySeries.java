/*
 * Differs from ScaledSeriesData only by its type; the constructor passes every argument up
 * unchanged.
 */
package app.chart;

import app.ScaledSeriesData;

import java.awt.Color;

/**
 * A series of an overlay chart: (x, y) points, whose shape down to the plot's bottom is laid over the plot.
 */
public class OverlaySeries extends ScaledSeriesData {

    public OverlaySeries(String name, Color color, double[] xValues, double[] yValues) {
        super(name, color, xValues, yValues);
    }
}
