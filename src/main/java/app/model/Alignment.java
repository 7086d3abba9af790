/*
 * Three alignments; PaintStyle right-aligns Y labels and centres X labels by default.
 */
package app.model;

public enum Alignment {
    Right,
    Centre,
    Left;
}
