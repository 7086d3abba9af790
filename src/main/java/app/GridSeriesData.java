package app;

import app.chart.model.LabelData;

public class GridSeriesData extends LabelData {

    public GridSeriesData(String name, java.awt.Color color) {
        super(name, color);
    }
}
