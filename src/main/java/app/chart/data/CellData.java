/*
 * Holds what every series shares: a name and colour fixed at construction, two flags that start
 * true, and its legend symbol. Every series type in the charts extends it, directly or through
 * LabelData.
 */
package app.chart.data;

import app.chart.render.MarkerShape;

import java.awt.Color;

/**
 * A series of every chart: its name, colour and whether it is shown.
 */
public class CellData {

    private final String name;
    private final Color color;
    /**
     * Both flags start true; this class only stores them.
     */
    private boolean visible = true;
    private boolean enabled = true;

    public CellData(String name, Color color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Color getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The series' symbol in a legend. */
    public MarkerShape getShape() {
        // Box for every series unless a subclass overrides it.
        return MarkerShape.Box;
    }
}
