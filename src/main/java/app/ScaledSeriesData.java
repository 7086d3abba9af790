/*
 * Holds a scaled chart's series: a name and colour from LabelData and two arrays of coordinates,
 * stored as passed.
 */
package app;

import app.chart.model.LabelData;

import java.awt.Color;

/**
 * A series of a scaled chart: (x, y) points, joined in their order.
 */
public class ScaledSeriesData extends LabelData {

    /**
     * Read together with yValues by index: point i is (xValues[i], yValues[i]), so both arrays
     * need the same length.
     */
    private final double[] xValues;
    private final double[] yValues;

    public ScaledSeriesData(String name, Color color, double[] xValues, double[] yValues) {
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
