package app.chart.plot.model;

import app.style.PaintStyle;

/**
 * The style of a bubble chart.
 */
public class PlotModel extends PaintStyle {

    private double scale = 1.0;

    /** The share of the plot that the points take, centred. */
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /** Whether the points carry labels. */
    public boolean isClipped() {
        return isShowLabels();
    }
}
