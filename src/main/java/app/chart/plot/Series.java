/*
 * Holds a bubble chart's series: parallel x, y and size arrays from which point i is drawn as a
 * circle at (x[i], y[i]) with diameter sizes[i], plus optional labels. All arrays are stored as
 * passed.
 */
package app.chart.plot;

import app.chart.model.LabelData;

import java.awt.Color;

/**
 * A series of a bubble chart: a circle of a size at each (x, y); a NaN y leaves its point out.
 */
public class Series extends LabelData {

    private final double[] xValues;
    private final double[] yValues;
    private final double[] sizes;
    /**
     * Null by default, so each point is labelled with its x and y until setLabels gives texts, one
     * per point.
     */
    private String[] labels;

    /**
     * @param sizes the circles' diameters in pixels; without them no point is drawn
     */
    public Series(String name, Color color, double[] xValues, double[] yValues, double[] sizes) {
        // The three arrays share indexes, so they need equal lengths; e.g. North's second point is
        // (25, 45) at 34 pixels.
        super(name, color);
        this.xValues = xValues;
        this.yValues = yValues;
        this.sizes = sizes;
    }

    public double[] getXValues() {
        return xValues;
    }

    public double[] getYValues() {
        return yValues;
    }

    public double[] getSizes() {
        return sizes;
    }

    /** The points' labels; null labels each point with its x and y. */
    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }
}
