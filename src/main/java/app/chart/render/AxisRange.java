/*
 * Maps values to pixel offsets along one axis, picks its tick values and labels, and measures how
 * much room it needs beside the plot. The order is: extent to size the box, then layout, which
 * stores the box and fills the ticks, then draw, whose parts read the box and ticks. Before layout
 * the box is empty and there are no ticks. Category axes place category k at k + 0.5, log axes
 * tick at powers of ten and linear axes at multiples of a round step.
 */
package app.chart.render;

import app.chart.core.style.HorizontalSide;
import app.style.PaintStyle;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An axis of a chart: its range from min to max, linear or logarithmic, its box beside the plot, and its two
 * parts, the tick part (tick labels and marks) and the title part. A Y axis belongs to a group of series.
 */
public class AxisRange implements ChartPart {

    private final PlotContext<?, ?> context;
    private final Side side;
    private final int axisId;
    private final double min;
    private final double max;
    private final List<?> categories;
    private final CompositeLayout<?, ?> tickPart;
    private final TextLabelRenderer<?, ?> titlePart;
    /**
     * Empty until layout, so position(value) before layout works on a length of 0 and returns 0.
     */
    private Rectangle2D bounds = new Rectangle2D.Double();
    /**
     * Empty until layout fills it from tickValues.
     */
    private TickList ticks = new TickList(Collections.emptyList(), Collections.emptyList());

    @SuppressWarnings({ "rawtypes", "unchecked" })
    AxisRange(PlotContext context, Side side, int axisId, double min, double max) {
        // A numeric axis: no categories.
        this(context, side, axisId, min, max, null);
    }

    /**
     * An axis of categories: category k stands in the middle of the k-th of equal cells, at k + 0.5 on an axis
     * from 0 to the number of categories.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    AxisRange(PlotContext context, Side side, int axisId, double min, double max, List<?> categories) {
        this.categories = categories;
        this.context = context;
        this.side = side;
        this.axisId = axisId;
        this.min = min;
        this.max = max;
        // Both parts get this axis at construction and read its box and ticks later, when they
        // draw.
        this.tickPart = new CompositeLayout(context, side, this);
        this.titlePart = new TextLabelRenderer(context, side, this, axisId);
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /** The group id of a Y axis. */
    public int getAxisId() {
        return axisId;
    }

    /** The tick part: the tick labels and marks. */
    public CompositeLayout<?, ?> getTickPart() {
        return tickPart;
    }

    /** The title part. */
    public TextLabelRenderer<?, ?> getTitlePart() {
        return titlePart;
    }

    public TickList getTicks() {
        return ticks;
    }

    private PaintStyle style() {
        // The context's style must be a PaintStyle, else this cast throws ClassCastException.
        return (PaintStyle) context.getStyle();
    }

    private boolean isLog() {
        return side == Side.X ? style().isLogX() : style().isLogY();
    }

    private Format format() {
        return side == Side.X ? context.getXFormat() : context.getYFormat();
    }

    /**
     * The pixel offset of a value from the axis' low end, on an axis of the given length.
     */
    double position(double value, double length) {
        if (isLog()) {
            // Works in log10: min 1, max 1000, value 10 and length 300 give (1 - 0) / (3 - 0) *
            // 300 = 100; values at or below zero have no logarithm.
            return (Math.log10(value) - Math.log10(min)) / (Math.log10(max) - Math.log10(min)) * length;
        }
        // Linear: min 0, max 100, value 25 and length 400 give 100; min equal to max divides by
        // zero.
        return (value - min) / (max - min) * length;
    }

    double position(double value) {
        // The length is the box's width on the X axis and its height on a Y axis.
        return position(value, side == Side.X ? bounds.getWidth() : bounds.getHeight());
    }

    /**
     * The values of the ticks: powers of ten on a log axis, else multiples of a round step, about five of them.
     */
    private List<Double> tickValues() {
        List<Double> values = new ArrayList<>();
        // Also catches NaN ends, since every comparison with NaN is false.
        if (!(max > min)) {
            return values;
        }
        if (categories != null) {
            // Six months give ticks 0.5, 1.5, and so on up to 5.5, one in the middle of each cell.
            for (int k = 0; k < categories.size(); k++) {
                values.add(k + 0.5);
            }
            return values;
        }
        if (isLog()) {
            // Starts at the first whole exponent at or above min: min 2 and max 5000 give
            // exponents 1 to 3, so ticks 10, 100 and 1000.
            for (double exponent = Math.ceil(Math.log10(min)); exponent <= Math.log10(max); exponent++) {
                values.add(Math.pow(10, exponent));
            }
            return values;
        }
        double rough = (max - min) / 5;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double ratio = rough / magnitude;
        // Rounds a fifth of the range up or down to 1, 2, 5 or 10 times a power of ten: 0 to 80
        // gives rough 16, magnitude 10, ratio 1.6, step 20; 0 to 500 gives step 100; 0 to 3 gives
        // ratio about 6, step 0.5.
        double step = magnitude * (ratio < 1.5 ? 1 : ratio < 3 ? 2 : ratio < 7 ? 5 : 10);
        // Starts at the first multiple of step at or above min; the tiny tolerance keeps a tick at
        // max when floating-point error puts k * step just past it.
        for (double k = Math.ceil(min / step); k * step <= max + step * 1e-9; k++) {
            values.add(k * step);
        }
        return values;
    }

    private String label(double value) {
        // On a category axis value k + 0.5 truncates to k, so the tick at 2.5 shows the third
        // category; the format must accept whatever the categories hold.
        return format().format(categories != null ? categories.get((int) value) : value);
    }

    /**
     * Places the axis in its box and computes its ticks.
     */
    void layout(Rectangle2D box) {
        // The box is stored first, since position(value) and the parts read it after this call.
        bounds = box;
        double length = side == Side.X ? box.getWidth() : box.getHeight();
        List<String> labels = new ArrayList<>();
        List<Double> positions = new ArrayList<>();
        for (double value : tickValues()) {
            labels.add(label(value));
            positions.add(position(value, length));
        }
        ticks = new TickList(labels, positions);
    }

    /**
     * The room the axis needs beside the plot: its width for a Y axis, its height for the X axis. It is made of
     * the tick marks, the gap, the widest (or highest) tick label and the title with its gap.
     */
    double extent(FontRenderContext frc) {
        PaintStyle style = style();
        // The X axis uses the chart title and a Y axis the label of its group; a null or blank
        // title takes no room.
        String title = side == Side.X ? context.getTitle() : context.getLabel(0, 0L, axisId);
        boolean titleShown = title != null && !title.trim().isEmpty()
                && (side == Side.X ? style.isTitleVisible() : style.isColoredLabels());
        double titleExtent = titleShown
                ? new TextLayout(title, style.getLabelFont(), frc).getBounds().getHeight() + style.getLabelGap()
                : 0;
        double labels = 0;
        for (double value : tickValues()) {
            // On an axis 0 to 80 only 20, 40 and 60 are measured, as 0 and 80 lie on the ends.
            if (value <= min || value >= max) {
                // the parts draw the labels strictly inside the axis only
                continue;
            }
            TextLayout layout = new TextLayout(label(value), style.getFont(), frc);
            // An X label is measured by the height of its outline rotated by the label rotation,
            // so at 90 degrees a label's length becomes its height; a Y label by its width.
            labels = Math.max(labels, side == Side.X
                    ? layout.getOutline(AffineTransform.getRotateInstance(-Math.toRadians(style.getXLabelRotation())))
                            .getBounds2D().getHeight()
                    : layout.getBounds().getWidth());
        }
        // E.g. tick length 5, padding 4, widest label 30 and no title give 39.
        return style.getTickLength() + style.padding() + labels + titleExtent;
    }

    /**
     * Draws the axis: parts read the boxes of the parts drawn before them, so a right Y axis draws its tick part
     * first and the others their title.
     */
    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D g, char keyLow) {
        // Only a Y axis whose group stands on the right draws its tick part first.
        boolean right = side == Side.Y && style().getAxisSide(axisId) == HorizontalSide.Right;
        ChartPart first = right ? tickPart : titlePart;
        ChartPart second = right ? titlePart : tickPart;
        first.draw(keyHigh, keyMid, g, keyLow);
        second.draw(keyHigh, keyMid, g, keyLow);
    }

    @Override
    public Rectangle2D bounds(int keyHigh, int keyMid, char keyLow) {
        // The keys are ignored; the box comes from the last layout.
        return bounds;
    }
}
