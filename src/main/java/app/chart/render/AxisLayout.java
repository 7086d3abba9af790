/*
 * Holds the outcome of laying out a chart with axes: the plot's box and the two Y axes standing
 * left and right of it.
 */
package app.chart.render;

import java.awt.geom.Rectangle2D;

/**
 * Where an axes chart's plot stands, and its Y axes on either side.
 */
public class AxisLayout {

    private final AxisRange left;
    private final AxisRange right;
    private final Rectangle2D plotBounds;

    /**
     * Package-private, so only code in app.chart.render builds a layout.
     */
    AxisLayout(AxisRange left, AxisRange right, Rectangle2D plotBounds) {
        this.left = left;
        this.right = right;
        this.plotBounds = plotBounds;
    }

    /** The Y axis on the left; an axis without ticks where there is none. */
    public AxisRange getLeft() {
        return left;
    }

    /** The Y axis on the right; an axis without ticks where there is none. */
    public AxisRange getRight() {
        return right;
    }

    public Rectangle2D getPlotBounds() {
        return plotBounds;
    }
}
