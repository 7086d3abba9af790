/*
 * Draws each visible series of the chart context onto a Graphics2D. Points sit in equal-width
 * category slots across the scaled plot bounds and are mapped vertically from their own axis
 * range, optionally through log10. They are then joined by segments, gathered into filled area
 * paths or dropped to the baseline as sticks, with markers, error bars and labels drawn per point.
 * paint splits its packed key into sub-keys for the bounds, fill and marker helpers. Failures are
 * routed through rethrowSite helpers, each of which links a MutableCallSite through bootstrap on
 * first use and caches it, or its linkage error, in a fixed cell of CallSiteLinkage.cells. On its
 * first call a site resolves a class, field or method from encoded text in decodedStrings and
 * resolvedCache, then retargets itself so later calls go straight to that member.
 */
package app.chart.render;

import app.chart.core.RenderContext;
import app.chart.core.SeriesType;
import app.chart.core.config.ChartConfig;
import app.render.Marker;
import app.chart.core.config.stroke.StrokeKind;
import app.chart.core.render.AxisMath;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Draws series data as line, area, and stick visuals.
 */
public class SeriesRenderer<ST extends ChartConfig, S extends RenderContext> extends BaseLabelRenderer<ST, S> {

    /**
     * Message of the exception thrown when an area series runs backwards along x; it is assigned
     * once, in the static initializer at the end of the class.
     */
    private static final String errorMessage;
    /**
     * Style reference taken from the plot context at construction; paint reads the scale, log-Y
     * flag, marker size, error-bar colouring and base colour from it.
     */
    private final ST style;
    
    /**
     * Hands the context to the base renderer and keeps the style object it returns now; the labels
     * flag in paint is instead read from the context's style at paint time.
     */
    SeriesRenderer(PlotContext<ST, S> axisContext) {
        super(axisContext);
        this.style = axisContext.getStyle();
    }

    // Line series get straight segments, area series get filled regions, and stick series get vertical bars.
    @Override
    @SuppressWarnings("unchecked")
    public void paint(final char keyHigh, final int keyMid, final Graphics2D gp, final short keyLow) {
        // The three parameters are packed into one key; the helper calls take slices of it.
        long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        // The packed key holds keyHigh in bits 48 to 63, keyMid in bits 16 to 47 and keyLow in
        // bits 0 to 15, e.g. 1, 2, 3 pack to 0x0001000000020003. Each helper gets its own sub-key:
        // the key is XORed with a fixed constant and sliced, here into the top 32 bits, bits 16 to
        // 31 and bits 0 to 15.
        long fillBits = key ^ 0x7b318245e3f1L;
        int fillKeyHigh = (int) (fillBits >>> 32);
        int fillKeyMid = (int) (fillBits << 32 >>> 48);
        int fillKeyLow = (int) (fillBits << 48 >>> 48);
        // The bounds sub-key is sliced like the fill sub-key; its low field is passed on as a
        // char, so only those 16 bits count.
        long boundsBits = key ^ 0x1eb94eab2dfL;
        int boundsKeyHigh = (int) (boundsBits >>> 32);
        int boundsKeyMid = (int) (boundsBits << 32 >>> 48);
        int boundsKeyLow = (int) (boundsBits << 48 >>> 48);
        // The marker sub-key is sliced differently: the top 16 bits, bits 32 to 47, and the whole
        // low 32 bits.
        long markerBits = key ^ 0x62a239adec68L;
        int markerKeyHigh = (int) (markerBits >>> 48);
        int markerKeyMid = (int) (markerBits << 16 >>> 48);
        int markerKeyLow = (int) (markerBits << 32 >>> 32);
        // The plot area is the bounds scaled by the style's scale factor; AxisMath.center gets the
        // unscaled and scaled size and its result shifts every point inside the bounds.
        double plotWidth = this.style.getScale() * bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getWidth();
        double xOffset = AxisMath.center((int) bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getWidth(), plotWidth);
        double plotHeight = this.style.getScale() * bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight();
        double yOffset = AxisMath.center((int) bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight(), plotHeight);
        int[] indices = null; // the linked flag's normal value
        // Read once per paint, so toggling labels takes effect on the next repaint.
        boolean labelsShown = super.context.getStyle().isShowLabels();
        Map<String, S> items = super.context.items();
        // The category count of the first series fixes the slot width for every series; an empty
        // item map makes next() throw NoSuchElementException. Example: plotWidth 600 with 12
        // categories gives xStep 50.
        int count = items.values().iterator().next().getCategories().size();
        double xStep = plotWidth / count;
        // Series are drawn in the map's iteration order, so a later series paints over an earlier
        // one where they overlap.
        Iterator<S> seriesIterator = items.values().iterator();
        // The label lets the inner loops move straight on to the next series.
        seriesLoop:
        while (seriesIterator.hasNext()) {
            Object current = seriesIterator.next();
            // A normal pass ends with continue seriesLoop at its bottom, so this loop runs once
            // per series unless it is restarted with continue seriesPass.
            seriesPass:
            while (true) {
                S series = (S) current;
                if (indices == null) {
                    try {
                        // A hidden series is skipped entirely: no segments, fill, sticks, markers,
                        // error bars or labels.
                        if (!series.isVisible()) {
                            continue seriesLoop;
                        }
                    } catch (RuntimeException e) {
                        // A runtime failure is passed with a fixed code and the packed key to a
                        // linked call site, which returns the exception to throw.
                        throw rethrowSite1(e, 342566477050954664L, key);
                    }
                }
                // Per-point labels, when the series has them, replace the formatted category and
                // value text.
                String[] labels = series.getLabels();
                boolean hasLabels = (labels != null);
                // Each series maps through the range of its own axis, so series on different axes
                // share the slot grid but not the vertical scale.
                AxisRange range = super.context.getAxis(series.getAxisId());
                double axisMin = range.getMin();
                double axisMax = range.getMax();
                try {
                    if (indices != null) {
                        axisMax = Math.log10(axisMax);
                    } else if (this.style.isLogY()) {
                        axisMin = Math.log10(axisMin);
                        axisMax = Math.log10(axisMax);
                    }
                } catch (RuntimeException e) {
                    throw rethrowSite2(e, 342566477050954664L, key);
                }

                // The -Double.MAX_VALUE sentinel means the current run has no previous point yet,
                // so no segment, area edge or backwards test uses it.
                double lastX = -Double.MAX_VALUE;
                double lastY = -Double.MAX_VALUE;
                // Categories, y values and error bars are walked in step by position; there must
                // be at least as many categories as y values or xIterator.next() throws.
                Iterator<?> xIterator = series.getCategories().iterator();
                Iterator<? extends Number> yIterator = series.getYValues().iterator();
                Iterator<? extends Number> secondaryIterator = null;
                // Error bars are optional; when present they need one entry per y value, including
                // positions whose value is null.
                Collection<? extends Number> secondary = series.getErrorBars();
                // The error-bar iterator is created only when the series has error bars.
                if (indices != null || secondary != null) {
                    secondaryIterator = secondary.iterator();
                }
                // Path of the current filled run of an area series; it stays null until the run
                // reaches its second point.
                Path2D.Double polyPath = null;

                // k counts every position, gaps included, so a null value keeps its slot on the x
                // axis and later points do not shift left.
                int k = -1;
                pointLoop:
                while (yIterator.hasNext()) {
                    k++;
                    Number raw = yIterator.next();
                    if (keyMid < 0 || indices != null) {
                        // A rejected key sends the value itself back through the series pass.
                        current = raw;
                        continue seriesPass;
                    }
                    while (keyLow <= 0) {
                        // A rejected key never leaves this loop.
                    }
                    // The category is taken before the null test so that a gap also advances along
                    // the categories.
                    Object category = xIterator.next();
                    if (raw == null) {
                        // A missing value closes the current area and starts over; its category and error bar pass.
                        if (secondaryIterator != null) {
                            secondaryIterator.next();
                        }
                        gp.setColor(series.getAreaColor());
                        // The run built so far is handed to fillArea with its last x; polyPath may
                        // be null here if the run had fewer than two points or the series is not
                        // an area.
                        fillArea(gp, polyPath, fillKeyHigh, lastX, (short) fillKeyMid, fillKeyLow,
                                bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow), yOffset);
                        // Resetting the path and both sentinels starts a fresh run, so nothing
                        // bridges the gap.
                        polyPath = null;
                        lastX = -Double.MAX_VALUE;
                        lastY = -Double.MAX_VALUE;
                        continue pointLoop;
                    }
                    double yValue = raw.doubleValue();
                    double yPlot;
                    // The point is placed by log10 of its value; a zero or negative value gives
                    // -Infinity or NaN.
                    if (this.style.isLogY()) {
                        yPlot = Math.log10(yValue);
                    } else {
                        yPlot = yValue;
                    }

                    // Screen y grows downward, so the scaled value is subtracted from the bounds
                    // height. Example: range 0 to 100, yPlot 25, plotHeight 400, yOffset 0 and
                    // height 400 give 400 - 100 = 300, a quarter of the way up.
                    double transformedHeight = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight()
                            - (yOffset + (yPlot - axisMin) / (axisMax - axisMin) * plotHeight);
                    // A zero-width range makes the division above produce NaN or infinity, so the
                    // point is pinned to half the bounds height instead.
                    if (Math.abs(axisMax - axisMin) / 5.0D == 0.0D) {
                        transformedHeight = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight() / 2.0D;
                    }
                    // x is the centre of slot k. Example: bounds x 40, xOffset 10, xStep 50 and k
                    // 2 give 40 + 10 + 100 + 25 = 175.
                    double x = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getX() + xOffset + k * xStep
                            + xStep / 2.0D;
                    // The bounds' y origin is added after the flip, turning the offset into a
                    // device coordinate.
                    double y = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getY() + transformedHeight;

                    boolean connected;
                    try {
                        // Line and Area series both draw connecting segments; the series type is
                        // read again for each point.
                        connected = SeriesType.Line.equals(series.getSeriesType());
                    } catch (RuntimeException e) {
                        throw rethrowSite7(rethrowSite6(e, 342566477050954664L, key), 342566477050954664L, key);
                    }
                    if (!connected) {
                        try {
                            connected = SeriesType.Area.equals(series.getSeriesType());
                        } catch (RuntimeException e) {
                            throw rethrowSite7(e, 342566477050954664L, key);
                        }
                    }
                    if (connected) {
                        boolean strokeless;
                        try {
                            // A stroke equal to StrokeKind.NONE suppresses only the connecting
                            // segment; area paths and markers are still produced.
                            strokeless = series.getStroke() == StrokeKind.NONE;
                        } catch (RuntimeException e) {
                            throw rethrowSite13(rethrowSite12(rethrowSite11(rethrowSite10(rethrowSite9(e,
                                    342566477050954664L, key), 342566477050954664L, key), 342566477050954664L, key),
                                    342566477050954664L, key), 342566477050954664L, key);
                        }
                        // A segment needs a previous point in the same run, so both coordinates
                        // are tested against the sentinel.
                        if (!strokeless && lastX != -Double.MAX_VALUE && lastY != -Double.MAX_VALUE) {
                            gp.setColor(series.getLineColor());
                            // Colour and stroke are set before each segment because error bars
                            // switch the shared Graphics2D to defaultStroke and their own colour
                            // between points.
                            gp.setStroke(series.getStroke());
                            Shape seg = new Line2D.Double(lastX, lastY, x, y);
                            gp.draw(seg);
                        }
                    }

                    // Area series grow polyPath point by point; the shape rises from the baseline
                    // through the points and is closed by fillArea at the end of the run or at a
                    // gap.
                    if (SeriesType.Area.equals(series.getSeriesType())) {
                        boolean backwards;
                        // For the first point of a run lastX is the sentinel, so x < lastX is
                        // false and nothing is added to the path yet.
                        if (lastX == -Double.MAX_VALUE) {
                            backwards = x < lastX;
                        } else if (keyMid <= 0) {
                            backwards = !(lastY >= -Double.MAX_VALUE);
                        } else {
                            if (lastY != -Double.MAX_VALUE) {
                                gp.setColor(series.getAreaColor());
                                // The baseline is the bottom of the plot inside the bounds: bounds
                                // y plus height minus yOffset.
                                double baseline = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getY()
                                        + bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight() - yOffset;
                                // The path starts on the second point of a run: from the previous
                                // point dropped to the baseline, up to that point, then on to the
                                // current one, so the run's left edge is vertical.
                                if (polyPath == null) {
                                    polyPath = new Path2D.Double();
                                    polyPath.moveTo(lastX, baseline);
                                    polyPath.lineTo(lastX, lastY);
                                }
                                polyPath.lineTo(x, y);
                            }
                            backwards = x < lastX;
                        }
                        // Area points must not run backwards along the x axis.
                        if (backwards) {
                            // The backwards failure carries errorMessage and, like the caught
                            // failures, goes through its own linked site before being thrown.
                            throw rethrowSite16(new RuntimeException(errorMessage), 342566477050954664L, key);
                        }
                    }

                    // Stick series draw a vertical bar from the baseline to the point; a NONE
                    // stroke draws no bar.
                    if (SeriesType.Stick.equals(series.getSeriesType())) {
                        boolean strokeless;
                        try {
                            strokeless = series.getStroke() == StrokeKind.NONE;
                        } catch (RuntimeException e) {
                            throw rethrowSite18(e, 342566477050954664L, key);
                        }
                        if (!strokeless) {
                            // yZero is the same baseline as the area fill, not the screen position
                            // of the value zero on the axis.
                            double yZero = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getY()
                                    + bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight() - yOffset;
                            gp.setColor(series.getLineColor());
                            gp.setStroke(series.getStroke());
                            Shape seg = new Line2D.Double(x, yZero, x, y);
                            gp.draw(seg);
                        }
                    }
                    // The previous point is updated only after the segment, area and stick steps,
                    // which all still need the old one.
                    lastX = x;
                    lastY = y;

                    Marker marker;
                    try {
                        // A non-null marker is fetched again after its colour is set and drawn at
                        // the point.
                        marker = series.getMarker();
                    } catch (RuntimeException e) {
                        throw rethrowSite20(rethrowSite19(e, 342566477050954664L, key), 342566477050954664L, key);
                    }
                    if (marker != null) {
                        try {
                            gp.setColor(series.getMarkerColor());
                            marker = series.getMarker();
                        } catch (RuntimeException e) {
                            throw rethrowSite20(e, 342566477050954664L, key);
                        }
                        // The marker size is truncated to int; the marker sub-key fields go in as
                        // short, char and int.
                        marker.draw(gp, x, y, (int) this.style.getMarkerSize(), (short) markerKeyHigh, (char) markerKeyMid,
                                markerKeyLow);
                    }

                    // secondaryIterator is non-null exactly when secondary is, so this block can
                    // use it directly.
                    if (secondary != null) {
                        Number delta;
                        try {
                            delta = secondaryIterator.next();
                        } catch (RuntimeException e) {
                            throw rethrowSite22(e, 342566477050954664L, key);
                        }
                        // The delta is applied above and below the value; a null error-bar entry
                        // fails here with NullPointerException.
                        double secondaryDelta = delta.doubleValue();
                        boolean seriesColored;
                        try {
                            // Error bars take the series line colour when the style asks for it,
                            // otherwise the style's base colour.
                            seriesColored = this.style.isErrorBarSeriesColored();
                        } catch (RuntimeException e) {
                            throw rethrowSite24(rethrowSite23(e, 342566477050954664L, key), 342566477050954664L, key);
                        }
                        if (seriesColored) {
                            try {
                                gp.setColor(series.getLineColor());
                            } catch (RuntimeException e) {
                                throw rethrowSite24(e, 342566477050954664L, key);
                            }
                        } else {
                            try {
                                gp.setColor(this.style.getBaseColor());
                            } catch (RuntimeException e) {
                                throw rethrowSite25(e, 342566477050954664L, key);
                            }
                        }
                        // defaultStroke comes from the base renderer and replaces the series
                        // stroke for the bars.
                        gp.setStroke(defaultStroke);

                        double upperRaw, lowerRaw;

                        // In log-Y mode the ends are log10 of value plus or minus delta, so the
                        // bar is lopsided on screen. Example: value 10 and delta 5 give about 1.18
                        // and 0.70 around 1.0; linear mode adds delta to yPlot.
                        if (this.style.isLogY()) {
                            upperRaw = Math.log10(yValue + secondaryDelta);
                        } else {
                            upperRaw = yPlot + secondaryDelta;
                        }
                        // Each end uses the same mapping as the point itself, and the bounds y is
                        // added afterwards.
                        double upper = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight()
                                - (yOffset + (upperRaw - axisMin) / (axisMax - axisMin) * plotHeight);
                        upper = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getY() + upper;

                        if (this.style.isLogY()) {
                            // When delta is at least the value, the lower end becomes -Infinity or
                            // NaN.
                            lowerRaw = Math.log10(yValue - secondaryDelta);
                        } else {
                            lowerRaw = yPlot - secondaryDelta;
                        }
                        double lower = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight()
                                - (yOffset + (lowerRaw - axisMin) / (axisMax - axisMin) * plotHeight);
                        lower = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getY() + lower;

                        // Vertical bar from the upper end to the lower end, drawn at the point's
                        // x.
                        Shape seg = new Line2D.Double(x, upper, x, lower);
                        gp.draw(seg);

                        // Caps are 6 pixels wide, from x - 3 to x + 3, at each end.
                        seg = new Line2D.Double(x - 3.0D, lower, x + 3.0D, lower);
                        gp.draw(seg);

                        seg = new Line2D.Double(x - 3.0D, upper, x + 3.0D, upper);
                        gp.draw(seg);
                    }

                    // A per-point label takes precedence; a null entry draws nothing for that
                    // point, and labels needs an entry for every position k, gaps included, or the
                    // index throws.
                    if (labelsShown) {
                        if (hasLabels) {
                            String labelString = labels[k];
                            try {
                                if (labelString != null) {
                                    super.context.labelPainter.drawLabel(x, y, labelString);
                                }
                            } catch (RuntimeException e) {
                                throw rethrowSite27(e, 342566477050954664L, key);
                            }
                        } else {
                            try {
                                // Without per-point labels the painter gets the category and the
                                // raw y value formatted by the context's x and y formats, never
                                // the log value.
                                super.context.labelPainter.drawLabel(x, y, super.context.getXFormat().format(category),
                                        super.context.getYFormat().format(Double.valueOf(yValue)));
                            } catch (RuntimeException e) {
                                throw rethrowSite28(e, 342566477050954664L, key);
                            }
                        }
                    }
                }

                // After the last point the open area run is flushed as at a gap, so a series with
                // no gaps is filled in one piece.
                gp.setColor(series.getAreaColor());
                fillArea(gp, polyPath, fillKeyHigh, lastX, (short) fillKeyMid, fillKeyLow,
                        bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow), yOffset);
                if (indices != null) {
                    return;
                }
                // Moves to the next series; this is how a normal pass leaves seriesPass.
                continue seriesLoop;
            }
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static RuntimeException relay(RuntimeException e) {
        return e;
    }

    /**
     * Seeds all seven resolvedCache slots with String placeholders, since lookupString decodes a
     * slot only while its cache entry is still a String; the resolvers later replace each with a
     * Class, Field or Method.
     */
    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = "";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
        resolvedCache[5] = "";
        resolvedCache[6] = "";
    }
    /**
     * Decodes one slot's text at most once and returns the slot index. The code is XORed with the
     * frame id, placed in both the top and bottom 16 bits; the top 18 bits then give the slot,
     * which must be below 7, bits 42 to 47 pick a seed and bits 0 to 41 hold six 7-bit groups.
     */
    private static int lookupString(long code, long frameId) {
        // With frame id 0 the code is used as is; resolveClass, resolveField and resolveMethod
        // look up their nested codes that way.
        long encoded = code ^ (frameId << 48 | frameId);
        int slot = (int) (encoded >>> 46);
        String decoded = decodedStrings[slot];
        // Already decoded: the cached text is reused.
        if (decoded != null)
            return slot;
        Object resolved = resolvedCache[slot];
        // A slot already replaced by a resolved object needs no decoding and returns at once.
        if (!(resolved instanceof String))
            return slot;
        // The 6-bit field selects one seed; the table covers every value from 0 to 63.
        int seed = switch ((int) (encoded >>> 42 & 0x3fL)) {
            case 0 -> 30;
            case 1 -> 52;
            case 2 -> 53;
            case 3 -> 11;
            case 4 -> 38;
            case 5 -> 33;
            case 6 -> 55;
            case 7 -> 59;
            case 8 -> 18;
            case 9 -> 45;
            case 10 -> 7;
            case 11 -> 34;
            case 12 -> 15;
            case 13 -> 29;
            case 14 -> 60;
            case 15 -> 3;
            case 16 -> 31;
            case 17 -> 47;
            case 18 -> 54;
            case 19 -> 62;
            case 20 -> 41;
            case 21 -> 36;
            case 22 -> 27;
            case 23 -> 5;
            case 24 -> 40;
            case 25 -> 35;
            case 26 -> 44;
            case 27 -> 14;
            case 28 -> 12;
            case 29 -> 39;
            case 30 -> 20;
            case 31 -> 0;
            case 32 -> 23;
            case 33 -> 51;
            case 34 -> 58;
            case 35 -> 1;
            case 36 -> 21;
            case 37 -> 37;
            case 38 -> 63;
            case 39 -> 24;
            case 40 -> 17;
            case 41 -> 46;
            case 42 -> 16;
            case 43 -> 56;
            case 44 -> 50;
            case 45 -> 9;
            case 46 -> 8;
            case 47 -> 28;
            case 48 -> 2;
            case 49 -> 19;
            case 50 -> 61;
            case 51 -> 42;
            case 52 -> 6;
            case 53 -> 26;
            case 54 -> 25;
            case 55 -> 10;
            case 56 -> 32;
            case 57 -> 22;
            case 58 -> 48;
            case 59 -> 43;
            case 60 -> 13;
            case 61 -> 4;
            case 62 -> 57;

            default -> 49;
        };

        // Each delta is its 7-bit group minus the seed, wrapped into 0 to 127. Example: a group of
        // 5 with a seed of 20 gives -15, wrapped to 113.
        int[] deltas = new int[6];
        for (int i = 0; i < deltas.length; i++) {
            int delta = (int) (encoded >>> 7 * (5 - i) & 0x7fL) - seed;
            if (delta < 0)
                delta = delta + 128;
            deltas[i] = delta;
        }
        char[] chars = ((String) resolved).toCharArray();
        // Characters are XORed with the deltas in turn, cycling every six; a zero delta stops the
        // loop and leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            int delta = deltas[i % deltas.length];
            if (delta == 0)
                break;
            chars[i] = ((char) (chars[i] ^ delta));
        }
        // Stored so later lookups of this slot skip decoding.
        decodedStrings[slot] = new String(chars);
        return slot;
    }
    /**
     * Resolves a slot's text as a class name with Class.forName and caches the Class in
     * resolvedCache; any failure becomes a RuntimeException carrying only the original exception's
     * text.
     */
    private static Class resolveClass(long code, long frameId) {
        int slot = lookupString(code, frameId);
        Object resolved = resolvedCache[slot];
        try {
            if (resolved instanceof String) {
                Class cls = Class.forName(decodedStrings[slot]);
                resolvedCache[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Already resolved: the cached Class is returned.
        return (Class) resolved;
    }
    /**
     * Matches only fields declared on cls itself, by equal name and identical type; inherited
     * fields are not seen here.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field[] dflds = cls.getDeclaredFields();
        for (Field dfld : dflds) {
            if (dfld.getName().equals(name) && dfld.getType() == type) {
                return dfld;
            }
        }
        return null;
    }
    /**
     * Checks cls, then its superinterfaces depth first in declaration order; null when none match.
     */
    private static Field findFieldInInterfaces(Class cls, String name, Class type) {
        Field f = findField(cls, name, type);
        if (f != null) {
            return f;
        }
        Class[] ints = cls.getInterfaces();
        if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
                f = findFieldInInterfaces(ints[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The decoded text holds three parts separated by backspace characters: a base-36 class code,
     * the field name and a base-36 type code; both codes are resolved with frame id 0.
     */
    private static Field resolveField(long encoded, long frameId) {
        int slot = lookupString(encoded, frameId);
        Object info = resolvedCache[slot];
        if (info instanceof String) {
            String text = decodedStrings[slot];

            // Both separators must be present or substring throws; a part that is not base 36
            // makes parseLong throw NumberFormatException.
            int idx = text.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(text.substring(0, idx), 36), 0L);
            idx++;
            int end = text.indexOf('\b', idx);
            String name = text.substring(idx, end);
            end++;
            Class type = resolveClass(Long.parseLong(text.substring(end), 36), 0L);

            Field fld;
            Class scls = cls;
            // For each class in the chain: its own declared fields, then its interfaces, then its
            // superclass; a search still failing at java.lang.Object throws with the class, type
            // and name.
            while (true) {
                fld = findField(scls, name, type);
                if (fld != null) {
                    // The Field replaces the text in resolvedCache, so the search runs only once
                    // per slot.
                    resolvedCache[slot] = fld;
                    return fld;
                }
                Class[] ints = scls.getInterfaces();
                if (ints != null) {
                    for (int i = 0; i < ints.length; i++) {
                        fld = findFieldInInterfaces(ints[i], name, type);
                        if (fld != null) {
                            resolvedCache[slot] = fld;
                            return fld;
                        }
                    }
                }
                if (scls.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(cls.getName()).append(' ');
                    msg.append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(msg.toString());
                }
                scls = scls.getSuperclass();
                // When there is no superclass, the walk continues from the class resolved from a
                // fixed code.
                if (scls == null) {
                    scls = resolveClass(283868247311236L, 0L);
                }
            }
        }
        return (Field) info;
    }

    /**
     * Matches a declared method by equal name, identical return type and identical parameter types
     * in order; inherited methods are not seen here.
     */
    private static Method findMethod(Class cls, String name, Class rtyp, int nprm, Class[] prms) {
        Method[] dflds = cls.getDeclaredMethods();
        for (Method dfld : dflds) {
            if (dfld.getName().equals(name) && dfld.getReturnType() == rtyp) {
                Class[] params = dfld.getParameterTypes();
                if (params.length == nprm) {
                    int p = 0;
                    // p stops at the first mismatching parameter, so p == nprm means every
                    // parameter matched; with nprm 0 any such method with no parameters matches.
                    while (p < nprm && params[p] == prms[p]) {
                        p++;
                    }
                    if (p == nprm) {
                        return dfld;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks cls, then its superinterfaces depth first in declaration order; null when none match.
     */
    private static Method findMethodInInterfaces(Class cls, String name, Class rtyp, int nprm, Class[] prms) {
        Method m = findMethod(cls, name, rtyp, nprm, prms);
        if (m != null) {
            return m;
        }
        Class[] ints = cls.getInterfaces();
        if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
                m = findMethodInInterfaces(ints[i], name, rtyp, nprm, prms);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The decoded text holds a base-36 class code and the method name, then one base-36 type code
     * per parameter and finally the return type code, each entry ended by a backspace.
     */
    private static Method resolveMethod(long encoded, long frameId) {
        int slot = lookupString(encoded, frameId);
        Object info = resolvedCache[slot];
        if (info instanceof String) {
            String text = decodedStrings[slot];

            int idx = text.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(text.substring(0, idx), 36), 0L);
            idx++;
            int nameEnd = text.indexOf('\b', idx);
            String name = text.substring(idx, nameEnd);
            // The remaining entries are the parameter types followed by the return type.
            int typeCount = -1;
            int scan = nameEnd;
            // Counts the separators after the name. Example: entries P and R, each ended by a
            // backspace, are found on two searches and the third finds none, so typeCount is 2 and
            // nprm 1.
            do {
                typeCount++;
                scan++;
            }
            while ((scan = text.indexOf('\b', scan)) > -1);
            int nprm = typeCount - 1;
            Class[] prms = new Class[nprm];
            Class rtyp = null;
            int start = nameEnd + 1;
            // Each entry is resolved into rtyp and all but the last are also stored as parameters,
            // so rtyp ends as the return type; an entry with no closing backspace makes substring
            // throw.
            for (int p = 0; p < typeCount; p++) {
                int end = text.indexOf('\b', start);
                rtyp = resolveClass(Long.parseLong(text.substring(start, end), 36), 0L);
                if (p < nprm) {
                    prms[p] = rtyp;
                }
                start = end + 1;
            }

            Method mtd;
            Class scls = cls;
            // First pass: declared methods along the superclass chain up to java.lang.Object.
            while (true) {
                mtd = findMethod(scls, name, rtyp, nprm, prms);
                if (mtd != null) {
                    resolvedCache[slot] = mtd;
                    return mtd;
                }
                if (scls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((scls = scls.getSuperclass()) == null) {
                    resolveClass(283868247311236L, 0L);
                    break;
                }

            }


            // Second pass: the interfaces of each class along the same chain, depth first.
            scls = cls;
            while (true) {
                Class[] ints;
                if ((ints = scls.getInterfaces()) != null) {
                    for (int i = 0; i < ints.length; i++) {
                        mtd = findMethodInInterfaces(ints[i], name, rtyp, nprm, prms);
                        if (mtd != null) {
                            resolvedCache[slot] = mtd;
                            return mtd;
                        }
                    }
                }
                if (scls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((scls = scls.getSuperclass()) == null) {
                    scls = resolveClass(283868247311236L, 0L);
                }

            }


            // Neither pass matched: the exception names the class, return type, method name and
            // parameter types.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(cls.getName()).append(' ');
            msg.append(rtyp.getName()).append(' ').append(name).append('(');
            for (int p = 0; p < nprm; p++) {
                msg.append(prms[p].getName());
                if ((p + 1) < nprm) {
                    msg.append("");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) info;
    }

    /**
     * Builds a handle for the resolved member by the first letter of mode: h, p, Y and B give
     * instance getter, instance setter, static getter and static setter of a field; O gives a
     * virtual method, Q a static one, and any other letter a special call with the declaring class
     * as caller. Two ignored long parameters are then added for the code and frame id that every
     * site passes last.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String mode, MethodType type, long code, long frameId) {
        char hint = mode.charAt(0);
        Field fld = null;
        Method mtd = null;
        MethodHandle handle;
        try {
            if (hint == 'h' || hint == 'p' || hint == 'Y' || hint == 'B') {
                fld = resolveField(code, frameId);
                Class cls = fld.getDeclaringClass();
                String name = fld.getName();
                Class type0 = fld.getType();
                if (hint == 'h') handle = lookup.findGetter(cls, name, type0);
                else if (hint == 'p') handle = lookup.findSetter(cls, name, type0);
                else if (hint == 'Y') handle = lookup.findStaticGetter(cls, name, type0);
                else handle = lookup.findStaticSetter(cls, name, type0);
            } else {
                mtd = resolveMethod(code, frameId);
                Class cls = mtd.getDeclaringClass();
                String name = mtd.getName();
                MethodType type0 = MethodType.methodType(mtd.getReturnType(), mtd.getParameterTypes());
                if (hint == 'O') handle = lookup.findVirtual(cls, name, type0);
                else if (hint == 'Q') handle = lookup.findStatic(cls, name, type0);
                else handle = lookup.findSpecial(cls, name, type0, cls);
            }

            // The longs go in at parameterCount - 2 of the site type, so the member's own
            // parameters, receiver included, must match the site's leading ones. Example: for a
            // (RuntimeException, long, long) site they go in at index 1.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            // Lookup or access failures become a RuntimeException naming the exception class, the
            // member when it was resolved, and the exception's text.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append("");
            if (fld != null) msg.append(fld.toString());
            else {
                msg.append(mtd != null ? mtd.toString() : " null ");
            }
            msg.append("").append(e.toString());

            throw new RuntimeException(msg.toString());
        }

        return handle;
    }

    /**
     * Runs on the first call through a site: the last two arguments select the member, the site is
     * retargeted to it so later calls skip this method, and the current call is completed by
     * spreading the collected arguments into the new handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String mode, MethodType type, Object[] args) {
        try {
            MethodHandle h0 = createHandle(lookup, site, mode, type, ((Long) args[args.length - 2]).longValue(), ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the member's exact types to the site type, e.g. its
            // return type to RuntimeException.
            site.setTarget(MethodHandles.explicitCastArguments(h0, type));
            return h0.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Any Throwable, checked or not, propagates unchanged.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Creates the site with a first target that binds lookup, site, mode and type into
     * invokeBootstrap, so the real member is linked only on the first invocation.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String mode, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {

            // asCollector gathers exactly type.parameterCount() arguments into the Object[] that
            // invokeBootstrap receives.
            MethodHandle handle = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, mode, type);


            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        } catch (Exception e) {
            // Failure to build the first target is wrapped with a message made from mode and the
            // site type.
            throw new RuntimeException(new StringBuilder().append("").append("").append(mode).append("").append(type.toString()).toString(), e);
        }
        return site;
    }

    /**
     * The cast to T is erased, so thrown propagates as it is without a throws clause for checked
     * types; the RuntimeException return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links one call site in cell 2 of CallSiteLinkage.cells with the rethrowType signature and
     * invokes it on the exception and two longs; paint passes a fixed code and its packed key. A
     * failed link caches the LinkageError, which is then rethrown on every call.
     */
    private static RuntimeException rethrowSite1(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            // invokeExact needs the exact static types, so the argument types and the
            // RuntimeException cast must match rethrowType.
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            // Throwables from the target propagate unchanged.
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Signature shared by every rethrowSite: an exception and two longs in, an exception out.
     */
    private static MethodType rethrowType() {
        return MethodType.methodType(RuntimeException.class,
                RuntimeException.class,
                long.class,
                long.class);
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 3.
     */
    private static RuntimeException rethrowSite2(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 4.
     */
    private static RuntimeException rethrowSite3(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 5.
     */
    private static RuntimeException rethrowSite4(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(5);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 6.
     */
    private static RuntimeException rethrowSite5(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(6);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(6, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 7; paint passes its result on to rethrowSite7.
     */
    private static RuntimeException rethrowSite6(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(7);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(7, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 8.
     */
    private static RuntimeException rethrowSite7(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(8);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(8, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 9.
     */
    private static RuntimeException rethrowSite8(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(9);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(9, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 10; first of the five sites chained around the
     * stroke check.
     */
    private static RuntimeException rethrowSite9(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(10);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(10, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 11.
     */
    private static RuntimeException rethrowSite10(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(11);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(11, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 12.
     */
    private static RuntimeException rethrowSite11(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(12);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(12, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 13.
     */
    private static RuntimeException rethrowSite12(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(13);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(13, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 14; last of the stroke-check chain.
     */
    private static RuntimeException rethrowSite13(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(14);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(14, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 15.
     */
    private static RuntimeException rethrowSite14(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(15);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(15, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(15, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 16.
     */
    private static RuntimeException rethrowSite15(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(16);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(16, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(16, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 17; paint uses it for the backwards area
     * failure.
     */
    private static RuntimeException rethrowSite16(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(17);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(17, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(17, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 18.
     */
    private static RuntimeException rethrowSite17(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(18);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(18, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(18, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 19.
     */
    private static RuntimeException rethrowSite18(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(19);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(19, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(19, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 20.
     */
    private static RuntimeException rethrowSite19(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(20);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(20, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(20, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 21; shared by both marker steps.
     */
    private static RuntimeException rethrowSite20(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(21);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(21, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(21, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 22.
     */
    private static RuntimeException rethrowSite21(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(22);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(22, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(22, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 23.
     */
    private static RuntimeException rethrowSite22(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(23);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(23, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(23, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 24.
     */
    private static RuntimeException rethrowSite23(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(24);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(24, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(24, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 25.
     */
    private static RuntimeException rethrowSite24(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(25);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(25, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(25, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 26.
     */
    private static RuntimeException rethrowSite25(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(26);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(26, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(26, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 27.
     */
    private static RuntimeException rethrowSite26(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(27);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(27, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(27, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 28.
     */
    private static RuntimeException rethrowSite27(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(28);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(28, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(28, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 29.
     */
    private static RuntimeException rethrowSite28(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(29);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(29, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(29, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 30.
     */
    private static RuntimeException rethrowSite29(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(30);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(30, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(30, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 31.
     */
    private static RuntimeException rethrowSite30(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(31);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(31, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(31, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 32.
     */
    private static RuntimeException rethrowSite31(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(32);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(32, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(32, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 33.
     */
    private static RuntimeException rethrowSite32(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(33);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(33, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(33, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linkage as rethrowSite1, cached in cell 34, the last rethrow cell.
     */
    private static RuntimeException rethrowSite33(RuntimeException a0, long a1, long a2) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(34);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(34, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(34, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Caches in cell 35 a handle to this class's static method with the invokeBootstrap signature;
     * reflective failures are stored as the matching LinkageError and rethrown on each later call.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(35);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(35,
                        MethodHandles.lookup().findStatic(SeriesRenderer.class, "", invokeBootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteLinkage.keep(35, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(35, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Lookup, site, mode and type are bound first; the Object[] receives the collected call
     * arguments.
     */
    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class);
    }

    /**
     * Linked like the rethrow sites, in cell 0, but with the indexType signature; returns the
     * int[] from the linked target.
     */
    private static int[] linkedIndices(long a0, long a1) {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", indexType()),
                        null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (int[]) ((CallSite) cached.get()).getTarget().
                    invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Caches in cell 1 the handle that every site uses as its bootstrap, found by the bootstrap
     * signature.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = (CallSiteLinkage.cells).get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(SeriesRenderer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches bootstrap: a lookup, a name and the site type in, a CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class);
    }

    /**
     * Two longs in, an int[] out.
     */
    private static MethodType indexType() {
        return MethodType.methodType(int[].class,
                long.class,
                long.class);
    }

    /**
     * Decoded text per slot, filled lazily by lookupString; indexes match resolvedCache.
     */
    private static final String[] decodedStrings = new String[7];

    /**
     * Per slot, the still-encoded String or, once resolved, its Class, Field or Method; its seven
     * entries bound the slots a code may select.
     */
    private static final Object[] resolvedCache = new Object[7];

    static {
        // Must run before any lookup; the two arrays are declared above this block, so static
        // initialization in textual order has created them already.
        initStrings();
        char[] tokens = "".toCharArray();
        int i = 0;
        while (i < tokens.length) {
            // The mask repeats every seven characters and is combined with 9 before the XOR.
            int mask = switch (i % 7) {
                case 0 -> 55;
                case 1 -> 114;
                case 2 -> 38;
                case 3 -> 18;
                case 4 -> 62;
                case 5 -> 12;
                default -> 126;
            };
            tokens[i] = (char) (tokens[i] ^ (9 ^ mask));
            i++;
        }
        // The only assignment of errorMessage; the text is interned.
        errorMessage = new String(tokens).intern();
    }

    /**
     * One lazily linked result per cell: a CallSite or MethodHandle, or the LinkageError from
     * trying to link it.
     */
    private static final class CallSiteLinkage {
        /**
         * 36 cells: 0 for linkedIndices, 1 for bootstrapHandle, 2 to 34 for rethrowSite1 to
         * rethrowSite33, 35 for invokeBootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(36);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored in a cell; a thread that loses the race gets
         * the winner's entry, so every caller sees the same site or error.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached linkage error is thrown on every use; linking is not retried.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose target
         * type equals args[2]; Errors pass through, other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first; its result passes
         * through an identity handle for the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise; a
         * LinkageError cause is returned as is, else the cause or the exception itself is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                result = new NoSuchFieldError(e.getMessage());
            result.initCause((e.getCause() == null) ? e : e.getCause());
            return result;
        }

        /**
         * Rethrows e unchanged, checked or not, through an erased cast; the RuntimeException
         * return type lets callers write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
