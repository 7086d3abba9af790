/*
 * Adds to PaintStyle a chart-wide series type and the colour of error bars. With
 * errorBarSeriesColored true by default, each series' error bars take its line colour, and the
 * base colour is used only once it is turned off.
 */
package app.chart.core.config;

import app.chart.core.SeriesType;
import app.style.PaintStyle;

import java.awt.Color;

/**
 * The style of a category chart: the chart's type, and the error bars' colour.
 */
public class ChartConfig extends PaintStyle {

    private SeriesType seriesType = SeriesType.Line;
    private boolean errorBarSeriesColored = true;
    /**
     * Has no setter, so error bars drawn in the base colour are always dark grey.
     */
    private Color baseColor = Color.DARK_GRAY;

    /** Bar and Stick charts draw bars or sticks side by side; the others draw each series by its own type. */
    public SeriesType getSeriesType() {
        return seriesType;
    }

    public void setSeriesType(SeriesType seriesType) {
        this.seriesType = seriesType;
    }

    /** Whether error bars take their series' line colour, rather than the base colour. */
    public boolean isErrorBarSeriesColored() {
        return errorBarSeriesColored;
    }

    public void setErrorBarSeriesColored(boolean errorBarSeriesColored) {
        this.errorBarSeriesColored = errorBarSeriesColored;
    }

    public Color getBaseColor() {
        return baseColor;
    }
}
