/*
 * Adds what a series on axes needs to CellData: the Y axis group it is drawn against, a fill
 * colour that is the series colour, and a line colour and stroke that can be changed. The line
 * colour starts as the series colour darkened, so a null colour fails at construction.
 */
package app.chart.model;

import app.chart.data.CellData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * A series of a chart with axes: the Y axis group it is drawn against, and its fill, line colour and stroke.
 */
public class LabelData extends CellData {

    /**
     * Starts at 0, the group every series is drawn against until setAxisId picks another.
     */
    private int axisId;
    private Color lineColor;
    /**
     * A one-pixel solid stroke by default.
     */
    private Stroke stroke = new BasicStroke(1f);

    public LabelData(String name, Color color) {
        super(name, color);
        // darker scales each channel by 0.7 and keeps alpha: 0x1565c0, (21, 101, 192), becomes
        // (14, 70, 134).
        this.lineColor = color.darker();
    }

    /** The group id of the Y axis the series is drawn against. */
    public int getAxisId() {
        return axisId;
    }

    public void setAxisId(int axisId) {
        this.axisId = axisId;
    }

    public Color getFillColor() {
        return getColor();
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }
}
