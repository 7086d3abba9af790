/*
 * Holds an axis' tick labels and their pixel positions as two lists, stored and returned exactly
 * as the constructor received them, without copying.
 */
package app.chart.render;

import java.util.List;

/**
 * An axis' ticks: their labels, and their pixel offsets from the axis' low end (bottom or left).
 */
public class TickList {

    private final List<String> labels;
    private final List<Double> positions;

    TickList(List<String> labels, List<Double> positions) {
        this.labels = labels;
        this.positions = positions;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<Double> getPositions() {
        return positions;
    }
}
