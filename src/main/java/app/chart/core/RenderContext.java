package app.chart.core;

import app.chart.model.LabelData;

public class RenderContext extends LabelData {

    public RenderContext(String name, java.awt.Color color) {
        super(name, color);
    }
}
