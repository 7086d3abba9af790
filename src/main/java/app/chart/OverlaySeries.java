package app.chart;

import app.chart.model.LabelData;

import java.awt.Color;

/**
 * A series of an overlay chart: (x, y) points, whose shape down to the plot's bottom is laid over the plot.
 */
public class OverlaySeries extends LabelData {

    private final double[] xValues;
    private final double[] yValues;

    public OverlaySeries(String name, Color color, double[] xValues, double[] yValues) {
        super(name, color);
        this.xValues = xValues;
        this.yValues = yValues;
    }

    public double[] getXValues() {
        return xValues;
    }

    public double[] getYValues() {
        return yValues;
    }
}
