/*
 * Draws category bar or stick charts. The content is the plot scaled by the style's scale and
 * offset by AxisMath.center. It is split into equal cells, one per category, and each cell's inner
 * 80 percent is shared in equal slots by the visible series in order. Each non-null value gets a
 * bar or stick from the baseline, then an optional error bar and label, which go to the context's
 * label painter. Categories, error bars and values are walked in step and must be equally long.
 */
package app.chart.render;

import app.chart.core.RenderContext;
import app.chart.core.SeriesType;
import app.chart.core.config.ChartConfig;
import app.chart.core.config.stroke.StrokeKind;
import app.chart.core.render.AxisMath;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The content of a Bar or Stick category chart: in each category's cell, side by side, a bar (or a stick) for
 * each visible series from the plot's bottom to its value, with its error bar and label. A null value has none.
 */
public class PathIterator<ST extends ChartConfig, S extends RenderContext> extends BaseLabelRenderer<ST, S> {

    /** The share of a category's cell left free around its bars. */
    private static final double GAP = 0.2;

    PathIterator(PlotContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(char keyHigh, int keyMid, Graphics2D g, short keyLow) {
        Rectangle2D plot = plotBounds(keyHigh, keyMid, keyLow);
        ST style = context.getStyle();
        List<S> visible = new ArrayList<>();
        for (S series : context.items().values()) {
            if (series.isVisible()) {
                visible.add(series);
            }
        }
        if (visible.isEmpty()) {
            return;
        }
        // The scaled size and the offsets from AxisMath.center set the content area; the baseline
        // lies yOffset above the plot's bottom.
        double width = style.getScale() * plot.getWidth();
        double height = style.getScale() * plot.getHeight();
        double xOffset = AxisMath.center((int) plot.getWidth(), width);
        double yOffset = AxisMath.center((int) plot.getHeight(), height);
        // The category count is read from the first series, visible or not, and is used for all of
        // them.
        double cell = width / context.items().values().iterator().next().getCategories().size();
        // Example: width 400, 4 categories and 2 visible series give cell 100 and slot 100 × 0.8 /
        // 2 = 40; the second series in category 1 starts at 100 + 10 + 40 = 150 from the content's
        // left.
        double slot = cell * (1 - GAP) / visible.size();
        double base = plot.getMaxY() - yOffset;
        for (int j = 0; j < visible.size(); j++) {
            S series = visible.get(j);
            Iterator<?> categories = series.getCategories().iterator();
            Iterator<? extends Number> deltas = series.getErrorBars() == null ? null : series.getErrorBars().iterator();
            // k and the iterators advance before the null check, so categories, error bars and
            // labels stay aligned with their values.
            int k = -1;
            for (Number value : series.getYValues()) {
                k++;
                Object category = categories.next();
                Number delta = deltas == null ? null : deltas.next();
                if (value == null) {
                    continue;
                }
                double left = plot.getX() + xOffset + k * cell + cell * GAP / 2 + j * slot;
                double x = left + slot / 2;
                double y = y(plot, series, value.doubleValue(), height, yOffset);
                // A stroke of StrokeKind.NONE means no outline on bars and nothing at all for
                // sticks.
                boolean stroked = series.getStroke() != StrokeKind.NONE;
                if (style.getSeriesType() == SeriesType.Bar) {
                    // Min and abs let a value below the baseline draw downward instead of giving a
                    // negative height.
                    Rectangle2D bar = new Rectangle2D.Double(left, Math.min(y, base), slot, Math.abs(base - y));
                    g.setColor(series.getColor());
                    g.fill(bar);
                    if (stroked) {
                        g.setColor(series.getLineColor());
                        g.setStroke(series.getStroke());
                        g.draw(bar);
                    }
                } else if (stroked) {
                    g.setColor(series.getLineColor());
                    g.setStroke(series.getStroke());
                    g.draw(new Line2D.Double(x, base, x, y));
                }
                if (delta != null) {
                    // The error bar runs from value + delta to value − delta with 6-pixel caps,
                    // always in the 1-pixel default stroke; it uses the series' line colour or the
                    // style's base colour.
                    double upper = y(plot, series, value.doubleValue() + delta.doubleValue(), height, yOffset);
                    double lower = y(plot, series, value.doubleValue() - delta.doubleValue(), height, yOffset);
                    g.setColor(style.isErrorBarSeriesColored() ? series.getLineColor() : style.getBaseColor());
                    g.setStroke(defaultStroke);
                    g.draw(new Line2D.Double(x, upper, x, lower));
                    g.draw(new Line2D.Double(x - 3, upper, x + 3, upper));
                    g.draw(new Line2D.Double(x - 3, lower, x + 3, lower));
                }
                if (style.isShowLabels()) {
                    String[] labels = series.getLabels();
                    // Without labels of its own a series shows its formatted category and value,
                    // chosen by the label painter's style; with labels, a null entry shows
                    // nothing.
                    if (labels == null) {
                        context.labelPainter.drawLabel(x, y, context.getXFormat().format(category),
                                context.getYFormat().format(value));
                    } else if (labels[k] != null) {
                        context.labelPainter.drawLabel(x, y, labels[k]);
                    }
                }
            }
        }
    }

    private double y(Rectangle2D plot, S series, double value, double height, double yOffset) {
        return toY(plot, series.getAxisId(), value, height) - yOffset;
    }
}
