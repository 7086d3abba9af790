/*
 * Names the side a Y axis stands on, read by AxisRange when drawing.
 */
package app.chart.core.style;

public enum HorizontalSide {
    Left,
    Right;
}
