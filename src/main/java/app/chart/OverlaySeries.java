package app.chart;

import app.chart.model.LabelData;

public class OverlaySeries extends LabelData {

    public OverlaySeries(String name, java.awt.Color color) {
        super(name, color);
    }
}
