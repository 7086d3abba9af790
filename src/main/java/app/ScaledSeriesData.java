package app;

import app.chart.model.LabelData;

public class ScaledSeriesData extends LabelData {

    public ScaledSeriesData(String name, java.awt.Color color) {
        super(name, color);
    }
}
