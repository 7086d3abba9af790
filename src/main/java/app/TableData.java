/*
 * Holds one column of a table chart: a name and colour from CellData and its cell texts, top to
 * bottom.
 */
package app;

import app.chart.data.CellData;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

/**
 * A column of a table chart: its name heads the column, in its colour, above its values.
 */
public class TableData extends CellData {

    private final List<String> values;

    public TableData(String name, Color color, String... values) {
        super(name, color);
        // Arrays.asList wraps the varargs array in a fixed-size list, so cells cannot be added or
        // removed later.
        this.values = Arrays.asList(values);
    }

    public List<String> getValues() {
        return values;
    }
}
