/*
 * Holds one needle of a dial chart: a name and fill colour from CellData, its value, an optional
 * label text and a stroke colour. The dial renderer reads them through the short accessors.
 */
package app.chart.core;

import app.chart.data.CellData;

import java.awt.Color;

/**
 * A needle of a dial chart: its value as a share of the dial (0 to 1).
 */
public class SeriesData extends CellData {

    private final double value;
    private String label;
    /**
     * Dark grey for every needle, as no setter changes it.
     */
    private Color strokeColor = Color.DARK_GRAY;

    public SeriesData(String name, Color color, double value) {
        super(name, color);
        // Not clamped, so a value outside 0 to 1 is kept as given.
        this.value = value;
    }

    public double value() {
        return value;
    }

    /** The text of the value; null shows the value itself. */
    public String label() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The name shown on the dial. */
    public String text() {
        return getName();
    }

    public Color fillColor() {
        return getColor();
    }

    public Color strokeColor() {
        return strokeColor;
    }
}
