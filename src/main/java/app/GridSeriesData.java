/*
 * Holds a grid chart's series: a name and colour from LabelData and a table of cell values, stored
 * as passed without copying.
 */
package app;

import app.chart.model.LabelData;

import java.awt.Color;

/**
 * A series of a grid chart: a value for each cell of a grid, row by row from the bottom. The cell of row r and
 * column c covers x from c to c + 1 and y from r to r + 1.
 */
public class GridSeriesData extends LabelData {

    /**
     * Indexed [row][column]; Example passes three rows of four, filling x 0 to 4 and y 0 to 3.
     */
    private final double[][] values;

    public GridSeriesData(String name, Color color, double[][] values) {
        super(name, color);
        this.values = values;
    }

    public double[][] getValues() {
        return values;
    }
}
