package app.chart.model;

import app.chart.data.CellData;

public class LabelData extends CellData {

    public LabelData(String name, java.awt.Color color) {
        super(name, color);
    }
}
