/*
 * Draws scatter plots: paint maps each visible series' x and y values onto the plot bounds, with
 * optional log10 scaling per axis, draws each point as a filled and outlined circle, and labels it
 * either with its own label text or with its formatted coordinates. Runtime failures inside paint
 * go to fifteen wrapFailure helpers; each lazily links its own call site through a bootstrap
 * handle and returns the exception that paint then throws. A second group of static helpers
 * creates mutable call sites, builds their targets from a field or method named by text decoded
 * out of seven shared static cache slots, and installs that handle as the site's target.
 * LinkageCell keeps each linked item, or the LinkageError from linking it, in one slot of a shared
 * atomic array, so each slot is linked once for all instances.
 */
package app.chart.render;

import app.chart.plot.Series;
import app.chart.plot.model.PlotModel;
import app.chart.core.render.AxisMath;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * ST must supply the scale and the two log-axis flags read in paint. S supplies the per-point x,
 * y, size and label arrays, the colours, the stroke, the visibility flag and the axis id.
 */
public class ScatterRenderer<ST extends PlotModel, S extends Series> extends BaseLabelRenderer<ST, S> {

    /**
     * Holds whatever context.getStyle() returned at construction; paint reads the scale and both
     * log flags from it on every call.
     */
    private final ST model;

    ScatterRenderer(PlotContext<ST, S> context) {
        // The context goes to the superclass first. paint reaches it through the inherited context
        // field for axis ranges, series items, number formats and the label painter.
        super(context);
        this.model = context.getStyle();
    }

    /**
     * Draws the points of every visible series as circles, optionally with labels.
     */
    @Override
    public void paint(char keyHi, int keyMid, Graphics2D g, short keyLo) {
        // the three key parts form one long; a derived part selects the plot bounds
        long key = (long) keyHi << 48 | (long) keyMid << 32 >>> 16 | (long) keyLo << 48 >>> 48;
        // key holds keyHi in bits 48-63, all 32 bits of keyMid in bits 16-47 (the left shift
        // followed by an unsigned right shift drops its sign extension) and the low 16 bits of
        // keyLo in bits 0-15. For example, keyHi 1, keyMid 2 and keyLo 3 give 0x0001000000020003,
        // and keyMid -1 gives 0x0000FFFFFFFF0000 in that field. XORing with the fixed constant and
        // splitting again yields the three arguments passed to every bounds call below.
        long boundsKey = key ^ 0x1eb94eab2dfL;
        // boundsHigh takes the top 32 bits, boundsMid bits 16-31 and boundsLow bits 0-15, so
        // boundsMid and boundsLow always lie in 0..65535 and boundsLow survives the char cast
        // unchanged.
        int boundsHigh = (int) (boundsKey >>> 32);
        int boundsMid = (int) (boundsKey << 32 >>> 48);
        int boundsLow = (int) (boundsKey << 48 >>> 48);

        // The drawable width is the bounds width times the model scale. AxisMath.center receives
        // the unscaled width (truncated to int) and this scaled width to give the x origin, and
        // both values feed the x mapping of every point.
        double scaledWidth = model.getScale() * bounds(boundsHigh, boundsMid, (char) boundsLow).getWidth();

        double xorigin = AxisMath.center((int) bounds(boundsHigh, boundsMid, (char) boundsLow).getWidth(), scaledWidth);

        int[] guardValue = null; // the linked flag's normal value

        // Same derivation for the vertical axis; scaledHeight and yorigin feed the flipped y
        // mapping of each point.
        double scaledHeight = model.getScale() * bounds(boundsHigh, boundsMid, (char) boundsLow).getHeight();

        double yorigin = AxisMath.center((int) bounds(boundsHigh, boundsMid, (char) boundsLow).getHeight(), scaledHeight);

        // min and max span the x axis range shared by all series. They are replaced by their log10
        // values when the model plots x logarithmically, so they stay in the same units as the
        // converted x values.
        double min = context.getAxisRange().getMin();

        double max = context.getAxisRange().getMax();

        // guard stays null for the whole of paint, so each guard != null test below is false and
        // each guard == null test is true; the remaining comments follow that path.
        int[] guard = guardValue;
        boolean flagValue;
        labelFlag: {
            logRange: {
                try {
                    // isLogX is read first and the labels flag second, so a RuntimeException from
                    // isLogX leaves paint through wrapFailure1 before any series is touched.
                    flagValue = model.isLogX();
                    if (guard != null) {
                        break labelFlag;
                    }
                    if (!flagValue) {
                        break logRange;
                    }
                } catch (RuntimeException e) {
                    throw wrapFailure1(e, 342608181978233984L, key);
                }
                // Both bounds are converted because each point's x is converted too. With min 10
                // and max 1000 the range becomes 1 to 3, so x = 100 maps to the middle of the
                // scaled width. A zero bound gives negative infinity and a negative bound gives
                // NaN, which then spread into every xpos.
                min = Math.log10(min);
                max = Math.log10(max);
            }
            // The label switch is read through context.getStyle() at paint time, not through the
            // model field captured in the constructor.
            flagValue = context.getStyle().isShowLabels();
        }
        boolean labelled = flagValue;

        // Series come from the values of the context's items map in that map's iteration order.
        // This is also the drawing order, so later series paint over earlier ones where points
        // overlap.
        Iterator iterator = context.items().values().iterator();
        seriesLoop: while (true) {
            // flag is a reused scratch integer. Here it records whether another series exists;
            // later it holds the log-y flag, the first point index, the log-x flag and the NaN
            // test in turn. When no series remain, the inner loop is skipped and paint returns at
            // the bottom of this loop.
            int flag = iterator.hasNext() ? 1 : 0;
            nextSeries: while (flag != 0) {
                Object next = iterator.next();
                currentSeries: while (true) {
                    // The cast checks against the erased bound Series and sits outside the try
                    // below, so an element of another type fails with a plain ClassCastException.
                    S current = (S) next;
                    try {
                        if (guard == null) {
                            // Hidden series are skipped entirely: continue seriesLoop returns to
                            // the hasNext test, so none of their axis, label or point data is
                            // read.
                            if (!current.isVisible() && guard == null) {
                                continue seriesLoop;
                            }
                        }
                    } catch (RuntimeException e) {
                        try {
                            // A failure in isVisible passes through wrapFailure2. The exception
                            // that throw raises is caught once more and passed through
                            // wrapFailure3, so this path crosses two call sites before leaving
                            // paint.
                            throw wrapFailure2(e, 342608181978233984L, key);
                        } catch (RuntimeException e1) {
                            throw wrapFailure3(e1, 342608181978233984L, key);
                        }
                    }

                    // labels may be null. hasLabels records that once per series and later decides
                    // whether a point gets its own label or a coordinate annotation.
                    String[] labels = current.getLabels();

                    boolean hasLabels = labels != null;

                    // Each series is scaled against the axis chosen by its own axis id. Series on
                    // different axes therefore share the x mapping but not the y mapping.
                    double yMin = context.getAxis(current.getAxisId()).getMin();

                    double yMax = context.getAxis(current.getAxisId()).getMax();

                    RuntimeException failure;
                    rangeBlock: {
                        int[] guardCheck;
                        try {
                            // A failure reading isLogY leaves rangeBlock with failure set and ends
                            // at wrapFailure15 after the loops.
                            flag = model.isLogY() ? 1 : 0;
                            guardCheck = guard;
                        } catch (RuntimeException e) {
                            failure = e;
                            break rangeBlock;
                        }
                        // This loop body runs once per series. It converts the y bounds when flag
                        // is set, resets flag to 0 as the first point index, and runs the point
                        // loop; the only ways out are the continue statements after the point loop
                        // and the break to wrapFailure15.
                        while (true) {
                            skipReset: {
                                skipLogY: {
                                    try {
                                        if (guardCheck != null) {
                                            break skipReset;
                                        }
                                        if (flag == 0) {
                                            break skipLogY;
                                        }
                                    } catch (RuntimeException e) {
                                        failure = e;
                                        break;
                                    }
                                    // The y bounds are converted like the x bounds so they match
                                    // each point's log10 y. For example, yMin 1 and yMax 100
                                    // become 0 and 2.
                                    yMin = Math.log10(yMin);
                                    yMax = Math.log10(yMax);
                                }
                                flag = 0;
                            }
                            // j starts at 0 because flag was just reset. The y array, the sizes
                            // array and, when present, the labels array are indexed by the same j,
                            // so each needs at least as many entries as the x array for every
                            // point to be drawn.
                            int j = flag;
                            while (true) {
                                // getXValues is called again for each bound check and each element
                                // read, so the loop ends when j reaches the length of the array it
                                // returns at that moment.
                                if (j < current.getXValues().length) {
                                    double xValue = current.getXValues()[j];
                                    // flag now holds the log-x flag for this point. The x bounds
                                    // were converted once before the loop, but each x value is
                                    // converted here.
                                    flag = model.isLogX() ? 1 : 0;
                                    if (guard != null) {
                                        continue nextSeries;
                                    }
                                    int[] guardAgain;
                                    drawBlock: {
                                        guardBlock: {
                                            nextPoint: {
                                                double yValue;
                                                haveY: {
                                                    checkNaN: {
                                                        skipLogX: {
                                                            try {
                                                                guardCheck = guard;
                                                                // A zero or negative keyMid leaves the point loop
                                                                // through this break before any point is read; with
                                                                // a positive keyMid the point is processed.
                                                                if (keyMid <= 0) {
                                                                    break;
                                                                }
                                                                if (guardCheck != null) {
                                                                    break checkNaN;
                                                                }
                                                                if (flag == 0) {
                                                                    break skipLogX;
                                                                }
                                                            } catch (RuntimeException e) {
                                                                throw wrapFailure4(e, 342608181978233984L, key);
                                                            }
                                                            // log10 of a zero x gives negative infinity and of a
                                                            // negative x gives NaN, and either value flows
                                                            // straight into xpos.
                                                            xValue = Math.log10(xValue);
                                                        }
                                                        try {
                                                            // The y value at the same index is read.
                                                            // Double.isNaN is the only test, so a NaN y marks a
                                                            // missing value, while infinite y values pass on to
                                                            // the mapping.
                                                            yValue = current.getYValues()[j];
                                                            if (guard != null) {
                                                                break haveY;
                                                            }
                                                            flag = Double.isNaN(yValue) ? 1 : 0;
                                                        } catch (RuntimeException e) {
                                                            // Failures in reading the y array or in the NaN test
                                                            // pass through wrapFailure5 and leave paint.
                                                            throw wrapFailure5(e, 342608181978233984L, key);
                                                        }
                                                    }
                                                    try {
                                                        try {
                                                            // points without a y value are skipped
                                                            if (flag != 0 && guard == null) {
                                                                break nextPoint;
                                                            }
                                                        } catch (RuntimeException e) {
                                                            // A failure in the skip test passes through
                                                            // wrapFailure6. The exception that throw raises is
                                                            // then caught by the outer handler and passed
                                                            // through wrapFailure7.
                                                            throw wrapFailure6(e, 342608181978233984L, key);
                                                        }
                                                        // Reading the element at j again makes yValue
                                                        // definitely assigned when the haveY block ends.
                                                        yValue = current.getYValues()[j];
                                                    } catch (RuntimeException e) {
                                                        throw wrapFailure7(e, 342608181978233984L, key);
                                                    }
                                                }
                                                double logValue;
                                                double yPlot;
                                                // Only yPlot carries the log10 value, and with guard
                                                // null both inner branches assign log10(y) to it.
                                                // yValue keeps the raw value, which the coordinate
                                                // annotation prints. A zero or negative y turns
                                                // yPlot into negative infinity or NaN.
                                                if (model.isLogY()) {
                                                    logValue = Math.log10(yValue);
                                                    if (keyHi < '\0') {
                                                        yPlot = logValue;
                                                    } else {
                                                        yPlot = logValue;
                                                        if (guard != null) {
                                                            logValue = yValue;
                                                            yPlot = logValue;
                                                        }
                                                    }
                                                } else {
                                                    logValue = yValue;
                                                    yPlot = logValue;
                                                }

                                                // Linear mapping into the scaled width. With min 0,
                                                // max 10, scaledWidth 200 and xorigin 20, x = 5
                                                // lands at 20 + 0.5 * 200 = 120. Equal min and max
                                                // divide by zero and give NaN or infinity, which the
                                                // span check below replaces.
                                                double xpos = xorigin + (xValue - min) / (max - min) * scaledWidth;

                                                // Screen y grows downward, so the mapped value is
                                                // subtracted from the bounds height. With yMin 0,
                                                // yMax 4, scaledHeight 100, yorigin 10 and height
                                                // 120, y = 1 gives 120 - (10 + 25) = 85.
                                                double ypos = bounds(boundsHigh, boundsMid, (char) boundsLow).getHeight()
                                                        - (yorigin + (yPlot - yMin) / (yMax - yMin) * scaledHeight);

                                                double position;
                                                haveScreenX: {
                                                    double offset;
                                                    addOffset: {
                                                        int sign;
                                                        checkYStep: {
                                                            keepX: {
                                                                try {
                                                                    // A fifth of the x span is used only as a zero test.
                                                                    // When max equals min, sign is 0 and xpos becomes
                                                                    // half the bounds width, which centres every point
                                                                    // horizontally. A NaN span compares neither greater
                                                                    // nor equal, so sign is -1 and the computed xpos is
                                                                    // kept.
                                                                    double xStep = Math.abs(max - min) / 5.0;
                                                                    sign = xStep > 0.0 ? 1 : xStep == 0.0 ? 0 : -1;
                                                                    if (guard != null) {
                                                                        break checkYStep;
                                                                    }
                                                                    if (sign != 0) {
                                                                        break keepX;
                                                                    }
                                                                } catch (RuntimeException e) {
                                                                    throw wrapFailure8(e, 342608181978233984L, key);
                                                                }
                                                                xpos = bounds(boundsHigh, boundsMid, (char) boundsLow).getWidth() / 2.0;
                                                            }
                                                            try {
                                                                position = Math.abs(yMax - yMin) / 5.0;
                                                                // With a keyLo of zero or more, the y span gets the
                                                                // same zero test through position and offset.
                                                                if (keyLo < 0) {
                                                                    break haveScreenX;
                                                                }
                                                                offset = 0.0;
                                                                if (guard != null) {
                                                                    break addOffset;
                                                                }
                                                                sign = position > offset ? 1 : position == offset ? 0 : -1;
                                                            } catch (RuntimeException e) {
                                                                throw wrapFailure9(e, 342608181978233984L, key);
                                                            }
                                                        }
                                                        // A zero y span centres the point vertically at half
                                                        // the bounds height, mirroring the x case.
                                                        if (sign == 0) {
                                                            ypos = bounds(boundsHigh, boundsMid, (char) boundsLow).getHeight() / 2.0;
                                                        }
                                                        // On this path position becomes the bounds' x and
                                                        // offset becomes xpos, and their sum is the screen
                                                        // x. screenY likewise adds the bounds' y to ypos, so
                                                        // both coordinates are measured from the top-left
                                                        // corner of the plot bounds.
                                                        position = bounds(boundsHigh, boundsMid, (char) boundsLow).getX();
                                                        offset = xpos;
                                                    }
                                                    position += offset;
                                                }
                                                double screenX = position;

                                                double screenY = bounds(boundsHigh, boundsMid, (char) boundsLow).getY() + ypos;

                                                try {
                                                    if (guard != null) {
                                                        break guardBlock;
                                                    }
                                                    // A series without a sizes array draws no points at
                                                    // all, because this check skips every index. Sizes
                                                    // are per-point diameters in the same units as
                                                    // screenX and screenY.
                                                    if (current.getSizes() == null) {
                                                        break nextPoint;
                                                    }
                                                } catch (RuntimeException e) {
                                                    throw wrapFailure10(e, 342608181978233984L, key);
                                                }

                                                double size = current.getSizes()[j];

                                                // The circle is centred on the screen point. With
                                                // screenX 120, screenY 85 and size 8, its bounding
                                                // box starts at 116, 81 and is 8 by 8.
                                                Shape ellipse = new Ellipse2D.Double(screenX - size / 2.0, screenY - size / 2.0,
                                                        size, size);

                                                RuntimeException drawFailure;
                                                drawFailed: {
                                                    try {
                                                        // The fill is painted first and the outline is
                                                        // stroked over it, so the line colour stays visible
                                                        // at the edge. The line colour and the stroke set
                                                        // here remain on g after paint returns.
                                                        g.setColor(current.getFillColor());
                                                        g.fill(ellipse);
                                                        g.setColor(current.getLineColor());
                                                        g.setStroke(current.getStroke());
                                                        g.draw(ellipse);
                                                        guardAgain = guard;
                                                        if (keyHi < '\0') {
                                                            break drawBlock;
                                                        }
                                                        if (guardAgain != null) {
                                                            break guardBlock;
                                                        }
                                                        // A point is labelled only when the style enables
                                                        // labels and keyLo is positive; otherwise the loop
                                                        // moves on to the next point.
                                                        if (!labelled || keyLo <= 0) {
                                                            break nextPoint;
                                                        }
                                                    } catch (RuntimeException e) {
                                                        // A drawing failure goes through wrapFailure11. The
                                                        // exception that throw raises is caught, becomes
                                                        // drawFailure and is passed through wrapFailure14 at
                                                        // the end of drawFailed.
                                                        try {
                                                            throw wrapFailure11(e, 342608181978233984L, key);
                                                        } catch (RuntimeException inner) {
                                                            drawFailure = inner;
                                                            break drawFailed;
                                                        }
                                                    }
                                                    RuntimeException labelFailure;
                                                    labelFailed: {
                                                        noLabels: {
                                                            try {
                                                                // A series without labels skips ahead to the
                                                                // coordinate annotation after this block.
                                                                if (!hasLabels) {
                                                                    break noLabels;
                                                                }
                                                            } catch (RuntimeException e) {
                                                                drawFailure = e;
                                                                break drawFailed;
                                                            }
                                                            // The label at j is drawn only when it is not null,
                                                            // so a null entry leaves that one point unlabelled
                                                            // while the others still get their labels.
                                                            String label = labels[j];
                                                            try {
                                                                if (keyHi >= '\0' && label != null) {
                                                                    context.labelPainter.drawLabel(ellipse, screenX, screenY, 0.0, label);
                                                                }
                                                            } catch (RuntimeException e) {
                                                                throw wrapFailure12(e, 342608181978233984L, key);
                                                            }
                                                            try {
                                                                // With guard null this test always succeeds, so a
                                                                // series that has labels never reaches the
                                                                // coordinate annotation.
                                                                if (keyLo <= 0 || guard == null) {
                                                                    break nextPoint;
                                                                }
                                                            } catch (RuntimeException e) {
                                                                labelFailure = e;
                                                                break labelFailed;
                                                            }
                                                        }
                                                        // without labels the point is annotated with its coordinates
                                                        try {
                                                            // The annotation formats the raw x taken from the
                                                            // series and the raw yValue, not the log-converted
                                                            // plotting values, through the context's x and y
                                                            // formats. break nextPoint then moves on.
                                                            context.labelPainter.drawLabel(ellipse, screenX, screenY, 0.0,
                                                                    context.getXFormat().format(Double.valueOf(current.getXValues()[j])),
                                                                    context.getYFormat().format(Double.valueOf(yValue)));
                                                            break nextPoint;
                                                        } catch (RuntimeException e) {
                                                            labelFailure = e;
                                                        }
                                                    }
                                                    // Failures in the coordinate annotation or in the
                                                    // final label test arrive here and leave paint
                                                    // through wrapFailure13.
                                                    throw wrapFailure13(labelFailure, 342608181978233984L, key);
                                                }
                                                // Drawing failures, and failures in the hasLabels
                                                // test, leave paint through wrapFailure14.
                                                throw wrapFailure14(drawFailure, 342608181978233984L, key);
                                            }
                                            // Skipped points, drawn points and labelled points all
                                            // reach this increment through break nextPoint, so j
                                            // advances by exactly one for each element.
                                            j++;
                                        }
                                        guardAgain = guard;
                                    }
                                    // With guardAgain null the point loop repeats for the next
                                    // index.
                                    if (guardAgain == null) {
                                        continue;
                                    }
                                }
                                // Control lands here when the point loop ends. With a positive
                                // keyMid, next is null and continue seriesLoop moves on to the
                                // next series.
                                next = guard;
                                if (keyMid > 0) {
                                    if (next != null) {
                                        break currentSeries;
                                    }
                                    continue seriesLoop;
                                }
                                continue currentSeries;
                            }
                        }
                    }
                    // Only a failure from the isLogY read or its test arrives here.
                    throw wrapFailure15(failure, 342608181978233984L, key);
                }
                break;
            }
            // keyHi is a char, so this test is true and paint returns once the series iterator is
            // exhausted.
            if (keyHi >= '\0') {
                return;
            }
        }
    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    /**
     * Both arrays have seven slots shared by all instances. valueCache first holds a String per
     * slot and later the Class, Field or Method resolved from it; stringCache holds the decoded
     * text of the slot.
     */
    private static final Object[] valueCache = new Object[7];
    private static final String[] stringCache = new String[7];

    static { clearCache(); }

    // decodes the string of the slot selected by the key (once) and returns the slot
    private static int stringSlot(long obfuscated, long salt) {
        // The salt is placed both in bits 48 and up and in the low bits before the XOR. The top 18
        // bits of the result select the slot, so only results whose top bits give 0 to 6 can index
        // the seven-entry arrays.
        long v = obfuscated ^ ((salt << 48) | (salt));
        int slot = (int) (v >>> 46);
        // A slot that is already decoded, or whose valueCache entry has been replaced by a
        // resolved Class, Field or Method, is returned without further work, so each slot is
        // decoded at most once.
        if (stringCache[slot] != null) return slot;
        Object cached = valueCache[slot];
        if (!(cached instanceof String)) return slot;
        int seed;
        // Bits 42-47 of v pick one of 64 seeds from the table, and bits 0-41 supply the six 7-bit
        // values that form the repeating XOR key.
        switch ((int) ((v >>> 42) & 63)) {
            case 0: seed = 14; break;
            case 1: seed = 54; break;
            case 2: seed = 36; break;
            case 3: seed = 44; break;
            case 4: seed = 11; break;
            case 5: seed = 38; break;
            case 6: seed = 20; break;
            case 7: seed = 30; break;
            case 8: seed = 49; break;
            case 9: seed = 18; break;
            case 10: seed = 23; break;
            case 11: seed = 45; break;
            case 12: seed = 5; break;
            case 13: seed = 59; break;
            case 14: seed = 22; break;
            case 15: seed = 56; break;
            case 16: seed = 2; break;
            case 17: seed = 61; break;
            case 18: seed = 53; break;
            case 19: seed = 37; break;
            case 20: seed = 21; break;
            case 21: seed = 46; break;
            case 22: seed = 7; break;
            case 23: seed = 17; break;
            case 24: seed = 63; break;
            case 25: seed = 34; break;
            case 26: seed = 10; break;
            case 27: seed = 41; break;
            case 28: seed = 24; break;
            case 29: seed = 50; break;
            case 30: seed = 60; break;
            case 31: seed = 62; break;
            case 32: seed = 35; break;
            case 33: seed = 19; break;
            case 34: seed = 58; break;
            case 35: seed = 15; break;
            case 36: seed = 6; break;
            case 37: seed = 57; break;
            case 38: seed = 29; break;
            case 39: seed = 40; break;
            case 40: seed = 39; break;
            case 41: seed = 47; break;
            case 42: seed = 0; break;
            case 43: seed = 13; break;
            case 44: seed = 33; break;
            case 45: seed = 55; break;
            case 46: seed = 28; break;
            case 47: seed = 3; break;
            case 48: seed = 25; break;
            case 49: seed = 27; break;
            case 50: seed = 52; break;
            case 51: seed = 43; break;
            case 52: seed = 1; break;
            case 53: seed = 31; break;
            case 54: seed = 4; break;
            case 55: seed = 8; break;
            case 56: seed = 48; break;
            case 57: seed = 12; break;
            case 58: seed = 42; break;
            case 59: seed = 26; break;
            case 60: seed = 16; break;
            case 61: seed = 9; break;
            case 62: seed = 32; break;
            default: seed = 51; break;
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < bytes.length; i++) {
            // Byte i comes from the 7-bit group that starts at bit 7*(5-i), so byte 0 uses the
            // highest group. Subtracting the seed and adding 128 to a negative difference keeps
            // each byte in 0..127.
            int decoded = (int) ((v >>> (7 * (5 - i))) & 127) - seed;
            if (decoded < 0) decoded += 128;
            bytes[i] = (byte) decoded;
        }
        char[] result = ((String) cached).toCharArray();
        for (int i = 0; i < result.length; i++) {
            // Characters are XORed with the key bytes in turn, cycling every six characters. A
            // zero key byte stops the loop and leaves that character and all later ones unchanged.
            int key = bytes[i % bytes.length];
            if (key == 0) break;
            result[i] ^= key;
        }
        // Storing the decoded text makes the next call for this slot return at the early check.
        stringCache[slot] = new String(result);
        return slot;
    }

    /**
     * Runs once from the static initializer and puts a String in each of the seven slots, which is
     * the undecoded state that stringSlot and the resolvers test for.
     */
    private static void clearCache() {
        valueCache[0] = "";
        valueCache[1] = "";
        valueCache[2] = "";
        valueCache[3] = "";
        valueCache[4] = "";
        valueCache[5] = "";
        valueCache[6] = "";
    }

    /**
     * Decodes the slot for the key and, on first use, replaces its String with the Class returned
     * by Class.forName, so later calls for the same key return the cached Class. A lookup failure
     * becomes a RuntimeException that carries only the original exception's text.
     */
    private static Class loadClass(long encKey, long name) {
        Class cls = null;
        int i = stringSlot(encKey, name);
        Object o = valueCache[i];
        try {
            if (o instanceof String) {
                o = Class.forName(stringCache[i]);
                valueCache[i] = (Class) o;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        cls = (Class) o;
        return cls;
    }

    /**
     * Matches only fields declared directly on cls, by name and by identical type; inherited
     * fields are not searched here, and null means no match.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field [] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Searches depth-first: cls's own fields, then each implemented interface and its
     * superinterfaces in declaration order. The first match wins.
     */
    private static Field findFieldDeep(Class cls, String name, Class type) {
        Field field = findField(cls, name, type);
        if (field != null) return field;
        Class [] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                field = findFieldDeep(ifaces[i], name, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    /**
     * The decoded text holds three parts separated by backspace characters: a base-36 key for the
     * owner class, the field name, and a base-36 key for the field type. The search walks the
     * owner and its superclasses, trying each class's declared fields before its interfaces, and
     * caches the Field in the slot so later calls skip the parsing.
     */
    private static Field resolveField(long encKey, long name) {
        int i = stringSlot(encKey, name);
        Object o = valueCache[i];
        if (o instanceof String) {
            String s = stringCache[i];
            int j = s.indexOf((int) '\b');
            Class cls = loadClass(Long.parseLong(s.substring(0, j), 36), 0);
            j++;
            int k = s.indexOf((int) '\b', j);
            String name1 = s.substring(j, k);
            k++;
            Class type = loadClass(Long.parseLong(s.substring(k), 36), 0);
            Class ori = cls;
            do {
                Field field = findField(cls, name1, type);
                if (field != null) { valueCache[i] = field; return field; }
                Class [] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int j2 = 0; j2 < ifaces.length; j2++) {
                        field = findFieldDeep(ifaces[j2], name1, type);
                        if (field != null) { valueCache[i] = field; return field; }
                    }
                }
                // The walk stops after java.lang.Object has been searched. If nothing matched, the
                // exception names the owner, the type and the field name.
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) { cls = loadClass(329440997400419L, 0); }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ori.getName()).
                append(' ').append(type.getName()).append(' ').append(name1);
            throw new RuntimeException(sb.toString());
        }
        return (Field) o;
    }

    /**
     * Matches a declared method by name, by identical return type and by identical parameter types
     * in order. A method with a covariant return type therefore does not match a different
     * requested return type.
     */
    private static Method findMethod(Class cls, String name, Class ret, int n, Class [] params) {
        Method [] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            Class [] q = null;
            if (m.getName().equals(name) && m.getReturnType() == ret) {
                q = m.getParameterTypes();
                if (q.length == n) {
                    boolean b = true;
                    for (int j = 0; j < n; j++) {
                        if (q[j] != params[j]) {
                            b = false; break;
                        }
                    }
                    if (b) return m;
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first: cls's own declared methods, then each interface and its
     * superinterfaces. The first match wins.
     */
    private static Method findMethodDeep(Class cls, String name, Class ret, int n, Class [] params) {
        Method method = findMethod(cls, name, ret, n, params);
        if (method != null) return method;
        Class [] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int k = 0; k < ifaces.length; k++) {
                method = findMethodDeep(ifaces[k], name, ret, n, params);
                if (method != null) return method;
            }
        }
        return null;
    }

    /**
     * The decoded text holds the owner key and the method name, followed by type keys that each
     * end in a backspace. The last type key is the return type and the earlier ones are parameter
     * types; parts owner, name, p1, p2, r give n = 3, params [p1, p2] and ret r. The resolved
     * Method is cached in the slot.
     */
    private static Method resolveMethod(long encKey, long name) {
        int i = stringSlot(encKey, name);
        Object o = valueCache[i];
        if (o instanceof String) {
            String s = stringCache[i];
            int j = s.indexOf((int) '\b');
            Class cls = loadClass(Long.parseLong(s.substring(0, j), 36), 0);
            j++;
            int k = s.indexOf((int) '\b', j);
            String name1 = s.substring(j, k);
            int n = -1;
            int scan = k;
            // Counts the separators after the name: each one found adds a part, so n equals the
            // number of type keys.
            do {
                n++;
                scan++;
            } while ((scan = s.indexOf((int) '\b', scan)) > -1);
            Class [] params = new Class[n - 1];
            Class ret = null;
            for (int j2 = 0; j2 < n; j2++) {
                j = k + 1;
                k = s.indexOf((int) '\b', j);
                ret = loadClass(Long.parseLong(s.substring(j, k), 36), 0);
                if (j2 < params.length) params[j2] = ret;
            }
            Class ori = cls;
            // The first walk searches only the declared methods of the owner and its superclasses.
            // Only when that chain has no match does the second walk try the interfaces of each
            // class in the chain.
            do {
                Method method = findMethod(cls, name1, ret, n - 1, params);
                if (method != null) {
                    valueCache[i] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) { cls = loadClass(329440997400419L, 0); break; }
            } while (true);
            cls = ori;
            do {
                Class [] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int k2 = 0; k2 < ifaces.length; k2++) {
                        Method method = findMethodDeep(ifaces[k2], name1, ret, n - 1, params);
                        if (method != null) {
                            valueCache[i] = method;
                            return method;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) { cls = loadClass(329440997400419L, 0); }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ori.getName()).
                append(' ').append(ret.getName()).append(' ').append(name1).append('(');
            for (int i2 = 0; i2 < n - 1; i2++) {
                sb.append(params[i2].getName());
                if (i2 + 1 < n - 1) sb.append("");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) o;
    }

    /**
     * The first character of the site name selects the kind of handle. 'o' and three other marker
     * characters pick a getter or setter, instance or static, on a field found by resolveField.
     * For a method found by resolveMethod, 'F' gives a virtual handle, one other marker a static
     * handle, and any other character a special handle bound to the declaring class. All lookups
     * run with the caller's access.
     */
    private static MethodHandle buildHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long encKey, long name2) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            java.lang.invoke.MethodHandle mh = null;
            if (kind == 'o' || kind ==  (char) 0xc2 || kind == (char) 0xf4 ||
                kind == (char) 0xda) {
                field = resolveField(encKey, name2);
                Class cls = field.getDeclaringClass();
                String name3 = field.getName();
                Class type3 = field.getType();
                if (kind == 'o') {
                    mh = caller.findGetter(cls, name3, type3);
                }
                else if (kind ==  (char) 0xc2) {
                    mh = caller.findSetter(cls, name3, type3);
                }
                else if (kind == (char) 0xf4) {
                    mh = caller.findStaticGetter(cls, name3, type3);
                }
                else {
                    mh = caller.findStaticSetter(cls, name3, type3);
                }
            }
            else {
                method = resolveMethod(encKey, name2);
                Class cls = method.getDeclaringClass();
                MethodType type3 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind ==  (char) 0xc4) {
                    mh = caller.findStatic(cls, method.getName(), type3);
                }
                else if (kind == 'F') {
                    mh = caller.findVirtual(cls, method.getName(), type3);
                }
                else {
                    mh = caller.findSpecial(cls, method.getName(), type3, cls);
                }
            }
            // Two ignored long parameters are inserted at the position where the call site type's
            // two trailing keys sit, so the handle accepts the keys that each call passes.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 2, long.class, long.class);
            return mh;
        }
        catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append("")
                .append((field != null) ? field.toString() : ((method != null) ?
                method.toString() : " null ")).append("").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Creates a mutable call site whose first target gathers every call argument into an Object[]
     * and passes it, together with the caller, the site, the name and the type, to the handle from
     * lookupInvokeHandle. explicitCastArguments adapts that generic handle to the site's exact
     * type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
        try {
            java.lang.invoke.MethodHandle target = MethodHandles.insertArguments(
                lookupInvokeHandle().asCollector(Object[].class, type.parameterCount()),
                0, caller, site, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        }
        catch (Exception ex) {
            throw new RuntimeException((new StringBuilder()).append("")
                .append("").append(name).append("").
                append(type.toString()).toString(), ex);
        }
    }

    /**
     * The last two arguments are the long keys that select the member. The built handle becomes
     * the site's target, so later calls go straight to it, and the current call is completed by
     * spreading all the arguments, keys included, into the same handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller,
        MutableCallSite site, String name, MethodType type, Object[] bsmArgs){
        try {
            java.lang.invoke.MethodHandle mh = buildHandle(caller, site, name, type,
                (Long) bsmArgs[bsmArgs.length - 2], (Long) bsmArgs[bsmArgs.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, bsmArgs.length).invoke(bsmArgs);
        }
        catch(Throwable ex) {
            // Any Throwable, checked or not, propagates unchanged through sneakyThrow rather than
            // being wrapped.
            throw sneakyThrow(ex);
        }
    }

    /**
     * The cast to the type variable T is erased at run time, so t is thrown exactly as it is. The
     * RuntimeException return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static int[] lookupIntArray(long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(0);
        if (r == null) {
            try {
                r = LinkageCell.store(0, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", intArrayType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(0, null, linkageError);
            }
        }
        try {
            return (int[]) ((CallSite) r.get()).getTarget().invokeExact(encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 1 holds either the static handle with bootstrapType found on this class or the
     * LinkageError raised by the lookup. Every later call returns the same handle or throws the
     * same error.
     */
    private static java.lang.invoke.MethodHandle lookupBootstrapHandle() {
        LinkageCell r = LinkageCell.cells.get(1);
        if (r == null) {
            try {
                r = LinkageCell.store(1, MethodHandles.lookup().findStatic(ScatterRenderer.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException linkageError) {
                r = LinkageCell.store(1, null, LinkageCell.toLinkageError(linkageError));
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(1, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) r.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite is the shape that linkSite invokes with the
     * caller's lookup, a name and the wanted site type.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class });
    }

    private static java.lang.invoke.MethodType intArrayType() {
        return java.lang.invoke.MethodType.methodType(int[].class, new Class<?>[] { long.class, long.class });
    }

    /**
     * Each wrapFailure helper owns one cell, from cell 2 for wrapFailure1 to cell 16 for
     * wrapFailure15. On first use it links a call site of failureType through the bootstrap
     * handle, or stores the LinkageError. It then passes the exception and both keys to the site's
     * target and returns the result, which paint throws. A stored LinkageError is thrown again on
     * every later call.
     */
    private static RuntimeException wrapFailure1(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(2);
        if (r == null) {
            try {
                r = LinkageCell.store(2, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(2, null, linkageError);
            }
        }
        try {
            // invokeExact requires the exact failureType signature, which the argument types and
            // the RuntimeException cast here match.
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            // Whatever the target throws propagates unchanged through rethrow.
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * (RuntimeException, long, long) returning RuntimeException. linkSite rejects a site whose
     * target type differs from it in any way.
     */
    private static java.lang.invoke.MethodType failureType() {
        return java.lang.invoke.MethodType.methodType(RuntimeException.class, new Class<?>[] { RuntimeException.class, long.class, long.class });
    }

    /**
     * Cell 3; paint calls this when isVisible fails.
     */
    private static RuntimeException wrapFailure2(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(3);
        if (r == null) {
            try {
                r = LinkageCell.store(3, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(3, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 4; receives the exception raised by throwing the result of wrapFailure2.
     */
    private static RuntimeException wrapFailure3(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(4);
        if (r == null) {
            try {
                r = LinkageCell.store(4, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(4, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 5; covers the log-x read and the keyMid and guard tests at the start of each point.
     */
    private static RuntimeException wrapFailure4(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(5);
        if (r == null) {
            try {
                r = LinkageCell.store(5, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(5, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 6; covers reading the y element and the NaN test.
     */
    private static RuntimeException wrapFailure5(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(6);
        if (r == null) {
            try {
                r = LinkageCell.store(6, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(6, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 7; covers the test that skips a NaN point.
     */
    private static RuntimeException wrapFailure6(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(7);
        if (r == null) {
            try {
                r = LinkageCell.store(7, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(7, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 8; covers the second read of the y element and the exception thrown from the
     * wrapFailure6 path.
     */
    private static RuntimeException wrapFailure7(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(8);
        if (r == null) {
            try {
                r = LinkageCell.store(8, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(8, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 9; covers the zero test on the x span.
     */
    private static RuntimeException wrapFailure8(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(9);
        if (r == null) {
            try {
                r = LinkageCell.store(9, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(9, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 10; covers the zero test on the y span.
     */
    private static RuntimeException wrapFailure9(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(10);
        if (r == null) {
            try {
                r = LinkageCell.store(10, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(10, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 11; covers the check for a missing sizes array.
     */
    private static RuntimeException wrapFailure10(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(11);
        if (r == null) {
            try {
                r = LinkageCell.store(11, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(11, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 12; covers the fill, colour, stroke and outline calls on the graphics object.
     */
    private static RuntimeException wrapFailure11(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(12);
        if (r == null) {
            try {
                r = LinkageCell.store(12, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(12, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 13; covers drawing a point's own label text.
     */
    private static RuntimeException wrapFailure12(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(13);
        if (r == null) {
            try {
                r = LinkageCell.store(13, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(13, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 14; receives failures from the coordinate annotation and from the final label test.
     */
    private static RuntimeException wrapFailure13(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(14);
        if (r == null) {
            try {
                r = LinkageCell.store(14, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(14, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 15; receives drawing failures that come through wrapFailure11 and failures in the
     * hasLabels test.
     */
    private static RuntimeException wrapFailure14(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(15);
        if (r == null) {
            try {
                r = LinkageCell.store(15, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(15, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 16; receives failures from reading or testing isLogY.
     */
    private static RuntimeException wrapFailure15(RuntimeException failure, long encKey, long lvid) {
        LinkageCell r = LinkageCell.cells.get(16);
        if (r == null) {
            try {
                r = LinkageCell.store(16, LinkageCell.linkSite(lookupBootstrapHandle(),
                    MethodHandles.lookup(), "", failureType()), null);
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(16, null, linkageError);
            }
        }
        try {
            return (RuntimeException) ((CallSite) r.get()).getTarget().invokeExact(failure, encKey, lvid);
        }
        catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Cell 17 holds either the static handle with invokeType found on this class or the
     * LinkageError from the lookup. bootstrap builds the first target of every site from this
     * handle.
     */
    private static java.lang.invoke.MethodHandle lookupInvokeHandle() {
        LinkageCell r = LinkageCell.cells.get(17);
        if (r == null) {
            try {
                r = LinkageCell.store(17, MethodHandles.lookup().findStatic(ScatterRenderer.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException linkageError) {
                r = LinkageCell.store(17, null, LinkageCell.toLinkageError(linkageError));
            }
            catch (LinkageError linkageError) {
                r = LinkageCell.store(17, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) r.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object is the shape of
     * invokeBootstrap. bootstrap fixes the first four arguments with insertArguments and collects
     * the call's arguments into the array.
     */
    private static java.lang.invoke.MethodType invokeType() {
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class });
    }

    /**
     * Immutable record of one linkage outcome: either the linked value or the LinkageError raised
     * while producing it.
     */
    private static final class LinkageCell {
        /**
         * Eighteen slots, each written at most once by store: slots 1 and 17 hold the two static
         * handles, and slots 2 to 16 hold the failure call sites.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(18);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. When two threads link the same index at once,
         * the first stored cell wins and both threads get it back, and the other thread's result
         * is dropped.
         */
        static LinkageCell store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * Throwing the stored error on each call makes a failed link fail the same way every time,
         * with no retry.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap handle with the given arguments and accepts the result only if it
         * is a CallSite whose target type equals args[2], the requested MethodType. Errors pass
         * through unchanged, and any other Throwable becomes a BootstrapMethodError.
         */
        static Object linkSite(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((((CallSite) r).getTarget()).type().equals(args[2]))) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object linkConstant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                   throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts and anything else to IncompatibleClassChangeError. The new
         * error's cause is the original cause, or the exception itself when there is none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) linkageError = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(exception.getMessage());
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * The same erased cast as sneakyThrow, used by the linking helpers to pass any Throwable
         * from a call site target through unchanged.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
