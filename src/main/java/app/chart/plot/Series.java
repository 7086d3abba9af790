package app.chart.plot;

import app.chart.model.LabelData;

public class Series extends LabelData {

    public Series(String name, java.awt.Color color) {
        super(name, color);
    }
}
