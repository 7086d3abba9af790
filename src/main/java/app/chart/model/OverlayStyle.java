/*
 * Adds one setting to PaintStyle: the opacity of overlaid shapes.
 */
package app.chart.model;

import app.style.PaintStyle;

/**
 * The style of an overlay chart: how much the overlaid shapes hide of what lies under them.
 */
public class OverlayStyle extends PaintStyle {

    /**
     * At 0.4 the shapes hide 40% of what lies under them, so 60% shows through.
     */
    private float opacity = 0.4f;

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
