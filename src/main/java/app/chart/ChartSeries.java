/*
 * Holds one pie slice: a name, a colour and a value kept as given.
 */
package app.chart;

import app.chart.data.CellData;

import java.awt.Color;

/**
 * A slice of a pie chart: its value, of which the slice shows the share of all values.
 */
public class ChartSeries extends CellData {

    /**
     * A share of the total, not a percentage: 40 among values summing to 100 gives 40%.
     */
    private final double value;

    public ChartSeries(String name, Color color, double value) {
        super(name, color);
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
