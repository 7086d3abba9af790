/*
 * Holds one series of a category chart: its categories and parallel y values, how it is drawn, and
 * optional error bars, markers and labels. The y values, error bars and labels are read by the
 * same index as the categories, so each list needs one entry per category. Null y values are kept
 * in the list as gaps.
 */
package app.chart.core;

import app.chart.model.LabelData;
import app.render.Marker;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

/**
 * A series of a category chart: a value for each category (null leaves a gap), drawn by its type, with markers
 * and error bars if it has them.
 */
public class RenderContext extends LabelData {

    private final List<?> categories;
    private final List<? extends Number> yValues;
    /**
     * Each series starts as Line; a Bar or Stick chart style overrides it for the whole chart.
     */
    private SeriesType seriesType = SeriesType.Line;
    /**
     * Stays null, and no error bars are drawn, until setErrorBars is called.
     */
    private List<? extends Number> errorBars;
    private Color areaColor;
    private Marker marker;
    private String[] labels;

    /**
     * @param categories the categories, one for each y value
     */
    public RenderContext(String name, Color color, List<?> categories, Number... yValues) {
        super(name, color);
        this.categories = categories;
        // Arrays.asList keeps null elements, so a null y value survives as a gap at its category's
        // index.
        this.yValues = Arrays.asList(yValues);
        // The area colour keeps the series' RGB at alpha 96 of 255, about 38% opaque; it is fixed
        // here, so a later setLineColor does not change it.
        this.areaColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 96);
    }

    public List<?> getCategories() {
        return categories;
    }

    public List<? extends Number> getYValues() {
        return yValues;
    }

    public SeriesType getSeriesType() {
        return seriesType;
    }

    public void setSeriesType(SeriesType seriesType) {
        this.seriesType = seriesType;
    }

    /** The error bars' half heights, one for each y value; null draws no error bars. */
    public List<? extends Number> getErrorBars() {
        return errorBars;
    }

    public void setErrorBars(Number... errorBars) {
        // Wraps the varargs array in a fixed-size list; one half height per y value, e.g. 5 around
        // 42 spans 37 to 47.
        this.errorBars = Arrays.asList(errorBars);
    }

    /** The colour of an area, translucent by default so that the series' line shows through. */
    public Color getAreaColor() {
        return areaColor;
    }

    public void setAreaColor(Color areaColor) {
        this.areaColor = areaColor;
    }

    /** The marker at each point; null draws none. */
    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Follows the line colour, which LabelData starts at the series colour darkened, so
     * setLineColor changes the markers too.
     */
    public Color getMarkerColor() {
        return getLineColor();
    }

    /** The points' labels; null labels each point with its category and value. */
    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String... labels) {
        this.labels = labels;
    }
}
