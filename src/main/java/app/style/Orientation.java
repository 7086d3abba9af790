/*
 * The two ways the legend lines up items; CellStyle starts at Vertical.
 */
package app.style;

public enum Orientation {
    Vertical,
    Horizontal;
}
