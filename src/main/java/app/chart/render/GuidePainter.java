/*
 * Paints chart guides into a Graphics2D. draw fills the plot bounds first. Then, as PaintStyle
 * flags and the signs of its packed key arguments allow, it draws horizontal range grid lines,
 * left and right tick marks, vertical domain grid lines with top and bottom ticks, and an outline.
 * Tick positions come from axes reached through the inherited context and are placed relative to
 * the bounds. Each guarded drawing step hands a RuntimeException to a linkThrow helper, which
 * builds a call site once and stores it, or its LinkageError, in a shared array of Linkage cells.
 * The static helpers resolve classes, fields and methods from descriptors that lookupSlot decodes
 * into stringCache, and they replace each constantCache slot with the resolved object.
 */
package app.chart.render;

import app.chart.data.CellData;
import app.style.PaintStyle;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The type parameters only constrain the style and data types of the context. draw reads the axes,
 * layout and bounds through the inherited context field, while the style is kept in a field of its
 * own.
 */
public class GuidePainter<ST extends PaintStyle, S extends CellData> extends AbstractShapeRenderer<ST, S> {
    /**
     * Taken from the context once, at construction. draw calls its getters on every pass, so
     * changes made inside the same style object show on the next draw.
     */
    private final ST style;
    /**
     * A stroke one unit wide, used only for the outline at the end of draw. The outline width
     * therefore does not follow the style's grid or tick strokes.
     */
    private final BasicStroke borderStroke = new BasicStroke(1f);

    /**
     * Package-private, so painters are built from inside app.chart.render. The superclass receives
     * the context before style is read from it.
     */
    GuidePainter(PlotContext<ST, S> context) {
        super(context);
        style = context.getStyle();
    }

    /**
     * Stages run in a fixed order: fill, range grid, side ticks, domain lines and ticks, then
     * outline, so later strokes paint over earlier ones. A keyLow of zero skips everything between
     * the range grid and the outline. A negative keyHigh skips the side ticks. Once the domain
     * stage has run, a negative keyMid returns before the outline.
     */
    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D g2, char keyLow) {
        // the three arguments are packed into one key; the bounds lookup takes a derived form of it
        long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        // boundsKey is key XORed with a fixed constant. The three slices below split it into the
        // same 32, 16 and 16-bit layout that key was packed in, and bounds receives those three
        // parts.
        long boundsKey = key ^ 0x2fdcb26c1f7dL;
        // The upper 32 bits. For a boundsKey of 0x0001000200030004, boundsFirst is 0x00010002.
        int boundsFirst = (int) (boundsKey >>> 32);
        // Shifting left by 32 drops the upper half, and the unsigned shift right by 48 keeps the
        // next 16 bits, which are bits 16 to 31. In the example above, boundsSecond is 3.
        int boundsSecond = (int) (boundsKey << 32 >>> 48);
        // The lowest 16 bits, passed to bounds as a char. In the example above, boundsThird is 4.
        int boundsThird = (int) (boundsKey << 48 >>> 48);
        // resolved through a linked call site; a non-null result takes the shortcut paths below
        int[] guard = null; // the linked flag's normal value
        // All later geometry is relative to this rectangle. Domain ticks use its x and width,
        // while range and side ticks use its y and height.
        Rectangle2D plotBounds = bounds(boundsFirst, boundsSecond, (char) boundsThird);
        // A new rectangle built from the four values of plotBounds. The same shape is filled first
        // and outlined last, so the outline sits on the border of the filled area.
        Shape boundsShape = new Rectangle2D.Double(plotBounds.getX(), plotBounds.getY(), plotBounds.getWidth(),
                plotBounds.getHeight());
        // A single int carries each visibility flag (1 or 0) and each edge comparison (1, 0 or -1)
        // from one labelled block to the next. The breaks test whatever value it holds at that
        // moment, so moving an assignment changes which test sees which value.
        int flag;
        guides:
        {
            axisGuides:
            {
                rangeGuides:
                {
                    rangeGrid:
                    {
                        // The fill runs before any guide, so grid lines and ticks are painted over
                        // the background instead of being hidden by it.
                        try {
                            g2.setColor(style.getFillColor());
                            g2.fill(boundsShape);
                            // A hidden range grid breaks out of rangeGrid only. The tick-mark,
                            // domain and outline stages that follow still run.
                            flag = style.isRangeGridVisible() ? 1 : 0;
                            if (guard != null) {
                                break rangeGuides;
                            }
                            if (flag == 0) {
                                break rangeGrid;
                            }
                        } catch (RuntimeException error) {
                            // draw throws the exception that linkThrow1 returns. Every catch in
                            // draw passes the same site constant plus the packed key. Because the
                            // try blocks nest, an exception thrown by an inner helper is also
                            // caught by the outer catch blocks and passed through their helpers.
                            throw linkThrow1(error, -6241106591707398134L, key);
                        }
                        // Range tick positions are offsets measured up from the bottom edge. The
                        // list is fetched again on every draw, so it follows the axis's current
                        // ticks.
                        List<Double> rangeTicks = context.getRangeAxis().getTicks().getPositions();
                        for (Double range : rangeTicks) {
                            // Flips the offset into screen coordinates, where y grows downward.
                            // With a y of 10, a height of 100 and a tick of 30, the line sits at
                            // 80, strictly between 10 and 110, so it is drawn.
                            double rangePosition = plotBounds.getY() + plotBounds.getHeight() - range;
                            skipLine:
                            {
                                try {
                                    try {
                                        try {
                                            double top = plotBounds.getY();
                                            // A three-way compare against the top edge. A position
                                            // on or above the top (flag <= 0) breaks out of
                                            // skipLine, so a tick of 100 in the example above,
                                            // landing exactly on y 10, draws nothing.
                                            flag = rangePosition > top ? 1 : rangePosition == top ? 0 : -1;
                                        } catch (RuntimeException error) {
                                            throw linkThrow2(error, -6241106591707398134L, key);
                                        }
                                        if (flag <= 0) {
                                            break skipLine;
                                        }
                                    } catch (RuntimeException error) {
                                        throw linkThrow3(error, -6241106591707398134L, key);
                                    }
                                    double bottom = plotBounds.getY() + plotBounds.getHeight();
                                    // The sign is reversed compared with the top test: -1 means
                                    // strictly above the bottom edge, and that is the only case
                                    // that draws. A tick of 0 lands on 110, gives 0 and is
                                    // skipped.
                                    flag = rangePosition < bottom ? -1 : rangePosition == bottom ? 0 : 1;
                                } catch (RuntimeException error) {
                                    throw linkThrow4(error, -6241106591707398134L, key);
                                }
                                if (flag < 0) {
                                    // Grid color and stroke are set again for each line. The
                                    // Graphics2D keeps these settings after the loop until the
                                    // next stage sets its own.
                                    g2.setColor(style.getGridColor());
                                    g2.setStroke(style.getGridStroke());
                                    // Spans the full plot width at the flipped y, from x to x plus
                                    // width.
                                    Shape gridLine = new Line2D.Double(plotBounds.getX(), rangePosition,
                                            plotBounds.getX() + plotBounds.getWidth(), rangePosition);
                                    g2.draw(gridLine);
                                }
                            }
                        }
                    }
                    // keyLow is a char, so this test passes only when keyLow is zero. Control then
                    // jumps to the outline-visibility read and skips all side ticks and domain
                    // lines.
                    if (keyLow <= 0) {
                        break axisGuides;
                    }
                    // Loaded here so that the side-tick gate in sideTickLines sees tick visibility
                    // and not the range-grid flag.
                    flag = style.isTickMarksVisible() ? 1 : 0;
                }

                domainGuides:
                {
                    domainSetup:
                    {
                        sideTicks:
                        {
                            sideTickLines:
                            {
                                try {
                                    // A negative keyHigh jumps to the gate at the try after
                                    // sideTicks. This skips both side-tick loops and the
                                    // domain-grid flag read.
                                    if (keyHigh < 0 || guard != null) {
                                        break sideTicks;
                                    }
                                    // Hidden tick marks skip both side loops, but control still
                                    // falls through to the keyMid check and the domain-grid flag
                                    // read.
                                    if (flag == 0) {
                                        break sideTickLines;
                                    }
                                } catch (RuntimeException error) {
                                    throw linkThrow5(error, -6241106591707398134L, key);
                                }
                                // Left-axis positions from the layout, flipped from the bottom
                                // edge in the same way as the range ticks.
                                List<Double> leftTicks = context.getLayout().getLeft().getTicks()
                                        .getPositions();
                                for (Double leftTick : leftTicks) {
                                    // With a y of 10, a height of 100 and a tick of 25, the mark
                                    // sits at 85.
                                    double leftPosition = plotBounds.getY() + plotBounds.getHeight() - leftTick;
                                    int leftFlag;
                                    skipLeft:
                                    {
                                        try {
                                            try {
                                                try {
                                                    double top = plotBounds.getY();
                                                    // The same strict test as for the range lines. A
                                                    // mark exactly on the top or bottom edge is not
                                                    // drawn.
                                                    leftFlag = leftPosition > top ? 1 : leftPosition == top ? 0 : -1;
                                                } catch (RuntimeException error) {
                                                    throw linkThrow6(error, -6241106591707398134L, key);
                                                }
                                                if (leftFlag <= 0) {
                                                    break skipLeft;
                                                }
                                            } catch (RuntimeException error) {
                                                throw linkThrow7(error, -6241106591707398134L, key);
                                            }
                                            double bottom = plotBounds.getY() + plotBounds.getHeight();
                                            leftFlag = leftPosition < bottom ? -1 : leftPosition == bottom ? 0 : 1;
                                        } catch (RuntimeException error) {
                                            throw linkThrow8(error, -6241106591707398134L, key);
                                        }
                                        if (leftFlag < 0) {
                                            g2.setColor(style.getTickColor());
                                            g2.setStroke(style.getTickStroke());
                                            // Runs right from the left edge by the tick length.
                                            // With an x of 20 and a length of 5, the mark spans x
                                            // 20 to 25.
                                            Shape leftArrow = new Line2D.Double(plotBounds.getX(), leftPosition,
                                                    plotBounds.getX() + style.getTickLength(), leftPosition);
                                            g2.draw(leftArrow);
                                        }
                                    }
                                }

                                // Right-axis positions from the layout, flipped in the same way as
                                // the left ones.
                                List<Double> rightTicks = context.getLayout().getRight().getTicks()
                                        .getPositions();
                                for (Double rightTick : rightTicks) {
                                    double rightPosition = plotBounds.getY() + plotBounds.getHeight() - rightTick;
                                    skipRight:
                                    {
                                        try {
                                            try {
                                                try {
                                                    double top = plotBounds.getY();
                                                    // This loop reuses flag, so after it flag holds the
                                                    // last comparison and not tick visibility. The
                                                    // keyMid check below either overwrites it or carries
                                                    // it into the domain stage.
                                                    flag = rightPosition > top ? 1 : rightPosition == top ? 0 : -1;
                                                } catch (RuntimeException error) {
                                                    throw linkThrow9(error, -6241106591707398134L, key);
                                                }
                                                if (flag <= 0) {
                                                    break skipRight;
                                                }
                                            } catch (RuntimeException error) {
                                                throw linkThrow10(error, -6241106591707398134L, key);
                                            }
                                            double bottom = plotBounds.getY() + plotBounds.getHeight();
                                            flag = rightPosition < bottom ? -1 : rightPosition == bottom ? 0 : 1;
                                        } catch (RuntimeException error) {
                                            throw linkThrow11(error, -6241106591707398134L, key);
                                        }
                                        if (flag < 0) {
                                            g2.setColor(style.getTickColor());
                                            g2.setStroke(style.getTickStroke());
                                            // Runs left from the right edge. With an x of 20, a
                                            // width of 200 and a length of 5, the mark spans 220
                                            // to 215.
                                            Shape rightArrow = new Line2D.Double(
                                                    plotBounds.getX() + plotBounds.getWidth(), rightPosition,
                                                    plotBounds.getX() + plotBounds.getWidth()
                                                            - style.getTickLength(), rightPosition);
                                            g2.draw(rightArrow);
                                        }
                                    }
                                }
                            }
                            try {
                                // A negative keyMid breaks straight to the x loop without reading
                                // domain-grid visibility. flag then holds whatever the side-tick
                                // block left in it.
                                if (keyMid < 0 || guard != null) {
                                    break domainSetup;
                                }
                                // Replaces the value left by the side loops, so the gate below
                                // tests domain-grid visibility.
                                flag = style.isDomainGridVisible() ? 1 : 0;
                            } catch (RuntimeException error) {
                                throw linkThrow12(error, -6241106591707398134L, key);
                            }
                        }
                        try {
                            try {
                                // Always true on this path, since a keyLow of zero left earlier. A
                                // visible domain grid goes straight to the x loop. Otherwise flag
                                // is reloaded with tick visibility, so ticks alone can still open
                                // the loop.
                                if (keyLow > 0) {
                                    if (flag != 0) {
                                        break domainSetup;
                                    }
                                    flag = style.isTickMarksVisible() ? 1 : 0;
                                }
                                // With keyHigh negative, break guides skips the x loop and the
                                // outline-visibility read. The outline test then sees flag as it
                                // was set just above.
                                if (keyHigh < 0 || guard != null) {
                                    break guides;
                                }
                            } catch (RuntimeException error) {
                                throw linkThrow13(error, -6241106591707398134L, key);
                            }
                            // Grid or tick marks visible: run the x loop.
                            if (flag != 0) {
                                break domainSetup;
                            }
                            // Neither the domain grid nor tick marks are visible. The whole x loop
                            // is skipped, and control reaches the keyMid return check.
                            break domainGuides;
                        } catch (RuntimeException error) {
                            throw linkThrow14(error, -6241106591707398134L, key);
                        }
                    }

                    // Domain positions are offsets from the left edge and are not flipped, unlike
                    // the vertical axes.
                    List<Double> xTicks = context.getAxisRange().getTicks().getPositions();
                    for (Double xTick : xTicks) {
                        // With an x of 20 and a tick of 50, the position is 70.
                        double xPosition = plotBounds.getX() + xTick;
                        skipTick:
                        {
                            boundsChecked:
                            {
                                try {
                                    try {
                                        try {
                                            double left = plotBounds.getX();
                                            // A three-way compare against the left edge. A
                                            // position on or left of it gives 0 or -1.
                                            flag = xPosition > left ? 1 : xPosition == left ? 0 : -1;
                                            if (keyHigh >= 0 && guard != null) {
                                                break guides;
                                            }
                                            // When keyMid is zero or negative, the right-edge test
                                            // is skipped, and gridCheck tests the left-edge result
                                            // still held in flag.
                                            if (keyMid <= 0 || guard != null) {
                                                break boundsChecked;
                                            }
                                        } catch (RuntimeException error) {
                                            throw linkThrow15(error, -6241106591707398134L, key);
                                        }
                                        // A position on or left of the left edge skips both the
                                        // grid line and the ticks for this value.
                                        if (flag <= 0) {
                                            break skipTick;
                                        }
                                    } catch (RuntimeException error) {
                                        throw linkThrow16(error, -6241106591707398134L, key);
                                    }
                                    double right = plotBounds.getX() + plotBounds.getWidth();
                                    // -1 means strictly left of x plus width. With an x of 20 and
                                    // a width of 200, a position of 220 gives 0 and is skipped at
                                    // gridCheck.
                                    flag = xPosition < right ? -1 : xPosition == right ? 0 : 1;
                                } catch (RuntimeException error) {
                                    throw linkThrow17(error, -6241106591707398134L, key);
                                }
                            }
                            gridCheck:
                            {
                                try {
                                    try {
                                        // keyLow is above zero whenever this loop is reached,
                                        // because a keyLow of zero leaves for the outline before
                                        // the domain stage.
                                        if (keyLow <= 0 || guard != null) {
                                            break gridCheck;
                                        }
                                        // flag >= 0 means on or past the right edge, so neither a
                                        // grid line nor ticks are drawn for this position.
                                        if (flag >= 0) {
                                            break skipTick;
                                        }
                                    } catch (RuntimeException error) {
                                        throw linkThrow19(error, -6241106591707398134L, key);
                                    }
                                    // Read again for each tick, because the edge comparisons
                                    // overwrote flag.
                                    flag = style.isDomainGridVisible() ? 1 : 0;
                                } catch (RuntimeException error) {
                                    throw linkThrow20(error, -6241106591707398134L, key);
                                }
                            }
                            tickCheck:
                            {
                                gridLine:
                                {
                                    try {
                                        if (guard != null) {
                                            break tickCheck;
                                        }
                                        // A hidden domain grid skips only the vertical line. The
                                        // tick-mark read below still runs.
                                        if (flag == 0) {
                                            break gridLine;
                                        }
                                    } catch (RuntimeException error) {
                                        throw linkThrow18(error, -6241106591707398134L, key);
                                    }
                                    g2.setColor(style.getGridColor());
                                    g2.setStroke(style.getGridStroke());
                                    // A full-height vertical line from the top edge to the bottom
                                    // edge at xPosition.
                                    Shape verticalLine = new Line2D.Double(xPosition, plotBounds.getY(),
                                            xPosition, plotBounds.getY() + plotBounds.getHeight());
                                    g2.draw(verticalLine);
                                }
                                // Read after the grid line is drawn, so the ticks paint over it.
                                flag = style.isTickMarksVisible() ? 1 : 0;
                            }
                            if (flag != 0) {
                                g2.setColor(style.getTickColor());
                                g2.setStroke(style.getTickStroke());
                                // The first mark hangs down from the top edge by the tick length.
                                // With a y of 10 and a length of 5, it spans y 10 to 15.
                                Shape topTick = new Line2D.Double(xPosition, plotBounds.getY(),
                                        xPosition, plotBounds.getY() + style.getTickLength());
                                g2.draw(topTick);
                                // The same variable is reused for the bottom mark, which rises
                                // from the bottom edge. With a y of 10, a height of 100 and a
                                // length of 5, it spans 110 to 105.
                                topTick = new Line2D.Double(xPosition, plotBounds.getY() + plotBounds.getHeight(),
                                        xPosition, plotBounds.getY() + plotBounds.getHeight() - style.getTickLength());
                                g2.draw(topTick);
                            }
                        }
                        if (guard != null) {
                            break;
                        }
                    }
                }
                // A negative keyMid ends draw here, so no outline is drawn after the domain stage.
                if (keyMid < 0) {
                    return;
                }
            }
            // Reached normally, and also when keyLow is zero. The outline depends only on its own
            // style flag.
            flag = style.isOutlineVisible() ? 1 : 0;
        }
        try {
            // Drawn last, over the fill and all guides, with borderStroke instead of the style's
            // strokes.
            if (flag != 0) {
                g2.setColor(style.getOutlineColor());
                g2.setStroke(borderStroke);
                g2.draw(boundsShape);
            }
        } catch (RuntimeException error) {
            throw linkThrow21(error, -6241106591707398134L, key);
        }
    }

    /**
     * Returns its argument unchanged, so a caller can write throw passThrough(e) and keep the type
     * and stack trace of e.
     */
    private static RuntimeException passThrough(RuntimeException error) {
        return error;
    }

    /**
     * Seven slots. Each holds an encoded String until a resolve method replaces it with the Class,
     * Field or Method it names.
     */
    private static final Object[] constantCache = new Object[7];
    /**
     * Decoded text for each slot, filled by lookupSlot. A non-null entry means the slot has
     * already been decoded.
     */
    private static final String[] stringCache = new String[7];

    static {
        // Runs after the two array initializers above, which come first in the source, so
        // constantCache exists when it is filled.
        initCache();
    }

    // decodes the cached descriptor of a slot in place on first use
    private static int lookupSlot(long callerKey, long mixKey) {
        // The low 16 bits of mixKey land in bits 48 to 63, and mixKey also fills the low bits. XOR
        // with callerKey then gives the bits read below. The nested resolveClass calls pass 0 for
        // mixKey, in which case key is simply callerKey.
        long key = mixKey << 48 | mixKey;
        key ^= callerKey;
        // The top 18 bits select the slot. They must name a value from 0 to 6, or the array reads
        // throw ArrayIndexOutOfBoundsException.
        int cacheIndex = (int) (key >>> 46);
        // A slot already decoded returns at once, so decoding work happens at most once per slot
        // in single-threaded use.
        if (stringCache[cacheIndex] == null) {
            Object cached = constantCache[cacheIndex];
            // A slot already replaced by a resolved Class, Field or Method is returned as it is,
            // without decoding.
            if (!(cached instanceof String)) {
                return cacheIndex;
            } else {
                // Bits 42 to 47 choose the base offset that is subtracted from each key-stream
                // group.
                int positional = (int) (key >>> 42 & 63L);
                int baseIndex;
                // Maps each 6-bit value to a base offset from 0 to 63. Value 63 falls to the
                // default case.
                switch (positional) {
                    case 0:
                        baseIndex = 47;
                        break;
                    case 1:
                        baseIndex = 11;
                        break;
                    case 2:
                        baseIndex = 40;
                        break;
                    case 3:
                        baseIndex = 18;
                        break;
                    case 4:
                        baseIndex = 31;
                        break;
                    case 5:
                        baseIndex = 4;
                        break;
                    case 6:
                        baseIndex = 60;
                        break;
                    case 7:
                        baseIndex = 41;
                        break;
                    case 8:
                        baseIndex = 59;
                        break;
                    case 9:
                        baseIndex = 21;
                        break;
                    case 10:
                        baseIndex = 34;
                        break;
                    case 11:
                        baseIndex = 2;
                        break;
                    case 12:
                        baseIndex = 3;
                        break;
                    case 13:
                        baseIndex = 24;
                        break;
                    case 14:
                        baseIndex = 16;
                        break;
                    case 15:
                        baseIndex = 63;
                        break;
                    case 16:
                        baseIndex = 42;
                        break;
                    case 17:
                        baseIndex = 1;
                        break;
                    case 18:
                        baseIndex = 37;
                        break;
                    case 19:
                        baseIndex = 29;
                        break;
                    case 20:
                        baseIndex = 51;
                        break;
                    case 21:
                        baseIndex = 61;
                        break;
                    case 22:
                        baseIndex = 56;
                        break;
                    case 23:
                        baseIndex = 19;
                        break;
                    case 24:
                        baseIndex = 27;
                        break;
                    case 25:
                        baseIndex = 17;
                        break;
                    case 26:
                        baseIndex = 35;
                        break;
                    case 27:
                        baseIndex = 28;
                        break;
                    case 28:
                        baseIndex = 26;
                        break;
                    case 29:
                        baseIndex = 36;
                        break;
                    case 30:
                        baseIndex = 54;
                        break;
                    case 31:
                        baseIndex = 58;
                        break;
                    case 32:
                        baseIndex = 7;
                        break;
                    case 33:
                        baseIndex = 15;
                        break;
                    case 34:
                        baseIndex = 6;
                        break;
                    case 35:
                        baseIndex = 49;
                        break;
                    case 36:
                        baseIndex = 25;
                        break;
                    case 37:
                        baseIndex = 62;
                        break;
                    case 38:
                        baseIndex = 39;
                        break;
                    case 39:
                        baseIndex = 45;
                        break;
                    case 40:
                        baseIndex = 33;
                        break;
                    case 41:
                        baseIndex = 0;
                        break;
                    case 42:
                        baseIndex = 23;
                        break;
                    case 43:
                        baseIndex = 46;
                        break;
                    case 44:
                        baseIndex = 22;
                        break;
                    case 45:
                        baseIndex = 43;
                        break;
                    case 46:
                        baseIndex = 13;
                        break;
                    case 47:
                        baseIndex = 5;
                        break;
                    case 48:
                        baseIndex = 57;
                        break;
                    case 49:
                        baseIndex = 48;
                        break;
                    case 50:
                        baseIndex = 9;
                        break;
                    case 51:
                        baseIndex = 55;
                        break;
                    case 52:
                        baseIndex = 14;
                        break;
                    case 53:
                        baseIndex = 53;
                        break;
                    case 54:
                        baseIndex = 50;
                        break;
                    case 55:
                        baseIndex = 10;
                        break;
                    case 56:
                        baseIndex = 44;
                        break;
                    case 57:
                        baseIndex = 32;
                        break;
                    case 58:
                        baseIndex = 30;
                        break;
                    case 59:
                        baseIndex = 20;
                        break;
                    case 60:
                        baseIndex = 8;
                        break;
                    case 61:
                        baseIndex = 12;
                        break;
                    case 62:
                        baseIndex = 52;
                        break;
                    default:
                        baseIndex = 38;
                }

                int[] keyStream = new int[6];

                for (int cycle = 0; cycle < 6; cycle++) {
                    // Takes six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, and reduces
                    // each by baseIndex modulo 128. For a group of 10 and a baseIndex of 47, 10 -
                    // 47 = -37, and adding 128 gives 91.
                    int decodingByte = (int) (key >>> 7 * (5 - cycle) & 127L) - baseIndex;
                    if (decodingByte < 0) {
                        decodingByte += 128;
                    }

                    keyStream[cycle] = decodingByte;
                }

                char[] encodedChars = ((String) cached).toCharArray();

                // Characters are XORed with the stream in a cycle of six. A zero value in the
                // stream stops decoding there, and the characters after it are left as they were.
                for (int passes = 0; passes < encodedChars.length; passes++) {
                    int mask = keyStream[passes % keyStream.length];
                    if (mask == 0) {
                        break;
                    }
                    encodedChars[passes] = (char) (encodedChars[passes] ^ mask);
                }

                // Only the decoded copy is stored. constantCache still holds the encoded String,
                // which the resolve methods use as their sign that the slot is unresolved.
                stringCache[cacheIndex] = new String(encodedChars);
                return cacheIndex;
            }
        } else {
            return cacheIndex;
        }
    }

    /**
     * Every slot starts as a String, which marks it as unresolved for lookupSlot and for the
     * resolve methods.
     */
    private static void initCache() {
        Object[] cache = constantCache;
        cache[0] = "";
        cache[1] = "";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
        cache[5] = "";
        cache[6] = "";
    }

    /**
     * Decodes the slot, then loads the named class on first use. Later calls return the cached
     * Class.
     */
    private static Class resolveClass(long callerKey, long mixKey) {
        int slot = lookupSlot(callerKey, mixKey);
        Object cached = constantCache[slot];
        Class resolved;

        try {
            if (cached instanceof String) {
                // Loaded by name through Class.forName and cached in constantCache, so later calls
                // skip both decoding and loading.
                Class loadedClass = Class.forName(stringCache[slot]);
                constantCache[slot] = loadedClass;
                return loadedClass;
            }
        } catch (Exception error) {
            // Only the message of the failure survives. The original exception is not attached as
            // a cause.
            throw new RuntimeException(error.toString());
        }

        // This cast fails with ClassCastException if the slot holds a Field or Method.
        resolved = (Class) cached;
        return resolved;
    }

    /**
     * Requires an exact name match and type identity among the class's own declared fields.
     * Inherited fields are not seen here, and null means there was no match.
     */
    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        for (Field candidate : owner.getDeclaredFields()) {
            if (candidate.getName().equals(name) && candidate.getType() == fieldType) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Searches declared fields first, then each interface depth-first in the order getInterfaces
     * returns them. Superclasses are left to the caller.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class fieldType) {
        Field match = findDeclaredField(owner, name, fieldType);
        if (match != null) {
            return match;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int ii = 0; ii < interfaces.length; ii++) {
                    Field ifaceMatch = findFieldInHierarchy(interfaces[ii], name, fieldType);
                    if (ifaceMatch != null) {
                        return ifaceMatch;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The descriptor is an owner key in base 36, a backspace, the field name, another backspace,
     * and a type key in base 36. The owner and the type are resolved through their own slots.
     */
    private static Field resolveField(long callerKey, long mixKey) {
        int slot = lookupSlot(callerKey, mixKey);
        Object cached = constantCache[slot];
        if (cached instanceof String) {
            String descriptor = stringCache[slot];
            char SEPARATOR = '\b';
            int separatorIndex = descriptor.indexOf(SEPARATOR);
            // Keys are parsed in base 36. For an owner key of "abc", that is 10*1296 + 11*36 + 12
            // = 13368, which then passes through lookupSlot as callerKey.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separatorIndex), 36), 0L);
            int nameStart = separatorIndex + 1;
            separatorIndex = descriptor.indexOf(SEPARATOR, nameStart);
            String name = descriptor.substring(nameStart, separatorIndex);
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(separatorIndex + 1), 36), 0L);
            // Walks from the owner upward. At each class it checks the class's own fields, then
            // its interfaces, so a nearer match wins over one higher up.
            Class current = owner;

            while (true) {
                Field found = findDeclaredField(current, name, fieldType);
                if (found != null) {
                    constantCache[slot] = found;
                    return found;
                } else {
                    Class[] interfaces = current.getInterfaces();
                    if (interfaces != null) {
                        for (int ii = 0; ii < interfaces.length; ii++) {
                            Field ifaceField = findFieldInHierarchy(interfaces[ii], name, fieldType);
                            if (ifaceField != null) {
                                constantCache[slot] = ifaceField;
                                return ifaceField;
                            }
                        }
                    }

                    // When getSuperclass returns null before Object is reached, as it does for an
                    // interface, the walk continues in a class resolved from a fixed key.
                    if (!current.getName().equals("java.lang.Object")) {
                        current = current.getSuperclass();
                        if (current != null) {
                            continue;
                        }

                        current = resolveClass(317371450526657L, 0L);
                        continue;
                    }

                    // Reached only after Object itself has been searched without a match. The
                    // message names the owner, the type and the field.
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
            }
        } else {
            return (Field) cached;
        }
    }

    /**
     * The name, the return type and every parameter type must match by identity. The length check
     * comes first, so the loop never reads past either array.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method candidate : owner.getDeclaredMethods()) {
            if (candidate.getName().equals(name) && candidate.getReturnType() == returnType) {
                Class[] candidateParameters = candidate.getParameterTypes();
                if (candidateParameters.length == parameterCount) {
                    boolean mismatch = false;

                    for (int index = 0; index < parameterCount; index++) {
                        if (candidateParameters[index] != parameterTypes[index]) {
                            mismatch = true;
                            break;
                        }
                    }

                    if (!mismatch) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks the class's own methods, then recurses into each interface depth-first. Superclasses
     * are left to the caller.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method match = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (match != null) {
            return match;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int ii = 0; ii < interfaces.length; ii++) {
                    Method ifaceMethod = findMethodInHierarchy(interfaces[ii], name, returnType, parameterCount, parameterTypes);
                    if (ifaceMethod != null) {
                        return ifaceMethod;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The descriptor is the owner key, the name, then each parameter type key followed by the
     * return type key, each of them ended by a backspace. Resolved methods replace the slot for
     * later calls.
     */
    private static Method resolveMethod(long callerKey, long mixKey) {
        int slot = lookupSlot(callerKey, mixKey);
        Object cached = constantCache[slot];
        if (cached instanceof String) {
            String descriptor = stringCache[slot];
            char SEPARATOR = '\b';
            int separatorIndex = descriptor.indexOf(SEPARATOR);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separatorIndex), 36), 0L);
            int nameStart = separatorIndex + 1;
            separatorIndex = descriptor.indexOf(SEPARATOR, nameStart);
            String name = descriptor.substring(nameStart, separatorIndex);
            int typeCount = -1;

            int position;
            // Counts the separators from the end of the name onward. For "o\bm\bp\br\b" the
            // separators sit at 1, 3, 5 and 7. Counting from 3 gives three, and with the start at
            // -1 typeCount becomes 2: one parameter, p, and the return type, r.
            for (position = separatorIndex; position > -1; position = descriptor.indexOf(SEPARATOR, position + 1)) {
                ++typeCount;
            }

            // the last listed type is the return type, the ones before it are the parameters
            int parameterCount = typeCount - 1;
            // A descriptor listing only a return type gives parameterCount 0 and an empty array.
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            position = separatorIndex + 1;

            // returnType takes each type in turn, so after the loop it holds the last one. The
            // earlier types also go into parameterTypes.
            for (int index = 0; index < typeCount; index++) {
                int next = descriptor.indexOf(SEPARATOR, position);
                returnType = resolveClass(Long.parseLong(descriptor.substring(position, next), 36), 0L);
                if (index < parameterCount) {
                    parameterTypes[index] = returnType;
                }

                position = next + 1;
            }

            // The first pass checks the declared methods of the owner and of each superclass up to
            // Object.
            Class current = owner;
            while (true) {
                Method found = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (found != null) {
                    constantCache[slot] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // A null superclass, as for an interface owner, ends the first pass.
                if (current == null) {
                    resolveClass(317371450526657L, 0L);
                    break;
                }
            }

            // The second pass searches the interfaces of the owner and of each superclass
            // depth-first. When getSuperclass returns null, the walk continues from the class
            // resolved from the fixed key.
            Class searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int ii = 0; ii < interfaces.length; ii++) {
                        Method ifaceMethod = findMethodInHierarchy(interfaces[ii], name, returnType, parameterCount, parameterTypes);
                        if (ifaceMethod != null) {
                            constantCache[slot] = ifaceMethod;
                            return ifaceMethod;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                searched = searched.getSuperclass();
                if (searched == null) {
                    searched = resolveClass(317371450526657L, 0L);
                }
            }

            // Reached only when both passes have failed. The message lists the owner, the return
            // type, the name and the parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for (int index = 0; index < parameterCount; index++) {
                message.append(parameterTypes[index].getName());
                if (index + 1 < parameterCount) {
                    message.append("");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method) cached;
        }
    }

    /**
     * The first character of the call-site name selects the kind of member. Codes 211, 118, 107
     * and 86 select field access, and every other code selects a method.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long callerKey, long mixKey) {
        char kind = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;

        try {
            Class subject;
            String memberName;
            Class returnType;
            // Method kinds: 89 gives a virtual handle, 244 a static handle, and any other code a
            // special handle whose caller is the declaring class.
            if (kind != 211 && kind != 118 && kind != 107 && kind != 86) {
                method = resolveMethod(callerKey, mixKey);
                subject = method.getDeclaringClass();
                memberName = method.getName();
                returnType = method.getReturnType();
                Class[] parameterTypes = method.getParameterTypes();
                MethodType methodType = MethodType.methodType(returnType, parameterTypes);
                if (kind == 89) {
                    handle = lookup.findVirtual(subject, memberName, methodType);
                } else if (kind == 244) {
                    handle = lookup.findStatic(subject, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(subject, memberName, methodType, subject);
                }
            } else {
                field = resolveField(callerKey, mixKey);
                subject = field.getDeclaringClass();
                memberName = field.getName();
                returnType = field.getType();
                // Field kinds: 211 is an instance getter, 118 an instance setter, 107 a static
                // getter, and any other field code a static setter.
                if (kind == 211) {
                    handle = lookup.findGetter(subject, memberName, returnType);
                } else if (kind == 118) {
                    handle = lookup.findSetter(subject, memberName, returnType);
                } else if (kind == 107) {
                    handle = lookup.findStaticGetter(subject, memberName, returnType);
                } else {
                    handle = lookup.findStaticSetter(subject, memberName, returnType);
                }
            }

            // Inserts two ignored long parameters two places before the end of the parameter list,
            // so the handle accepts the trailing callerKey and mixKey that every call site passes.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
            return handle;
        } catch (Exception error) {
            StringBuilder message = new StringBuilder();
            // Names the exception class, then the resolved field or method if there is one, and
            // the exception's own text. Only the text is kept, not the cause.
            message.append(error.getClass().getName()).append("").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append("").append(error.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on the first call through a site. It resolves the member, relinks the site so that
     * later calls go straight to the member, and completes this first call itself.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
        try {
            // The last two arguments are always the callerKey and mixKey that select and decode
            // the slot.
            long callerKey = (Long) arguments[arguments.length - 2];
            long mixKey = (Long) arguments[arguments.length - 1];
            MethodHandle handle = resolveHandle(lookup, callSite, name, type, callerKey, mixKey);
            // After this, the site's target is the member handle cast to the site's type, so the
            // bootstrap path is not taken again.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
            // The arguments are spread back into the handle's parameters for this one call. Its
            // result is returned through the collector set up in bootstrap.
            return spreader.invoke(arguments);
        } catch (Throwable error) {
            // Rethrows any Throwable, checked ones included, without wrapping it.
            throw sneakyThrow(error);
        }
    }

    /**
     * Creates a mutable site whose first target gathers every argument into an Object[] and calls
     * the linkHandle1 handle with lookup, site, name and type bound in front of them.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle collector = linkHandle1().asCollector(Object[].class, type.parameterCount());
            // Binds the four leading parameters of the linkType3 signature, so the remaining
            // Object[] is the only argument left open.
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, callSite, name, type});
            // Casts the gathered form back to the exact type of the site, so invokeExact callers
            // match it.
            MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception error) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), error);
        }
    }

    /**
     * Erasure turns the cast into a no-op, so a checked Throwable escapes without being declared.
     * The RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds a site of type (long, long) returning int[]. Once built, whether as a site or
     * as a stored LinkageError, it is reused on every call.
     */
    private static int[] linkIndexes(long siteKey, long key) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        try {
            return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 1 caches a static handle on GuidePainter with the bootstrap signature from linkType0. A
     * ReflectiveOperationException becomes a LinkageError through Linkage.failure and is stored,
     * so every later call rethrows that same error.
     */
    private static MethodHandle linkHandle0() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(GuidePainter.class, "", linkType0()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The signature of bootstrap: Lookup, name and MethodType, returning a CallSite.
     */
    private static MethodType linkType0() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * The call-site type used by linkIndexes.
     */
    private static MethodType linkType1() {
        Class<?>[] params = {long.class, long.class};
        return MethodType.methodType(int[].class, params);
    }

    /**
     * Cell 2 holds the site used by draw for the fill and range-grid gate. The site has type
     * linkType2, and invokeExact needs the exact types RuntimeException, long and long at the
     * call. A Throwable from the call is rethrown unchanged.
     */
    private static RuntimeException linkThrow1(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * The type of every linkThrow site: the caught exception plus two long keys, returning the
     * exception that draw throws.
     */
    private static MethodType linkType2() {
        Class<?>[] params = {RuntimeException.class, long.class, long.class};
        return MethodType.methodType(RuntimeException.class, params);
    }

    /**
     * Cell 3 holds the site for the top-edge compare of a range line.
     */
    private static RuntimeException linkThrow2(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 4 holds the site around the top-edge skip of a range line. It also receives exceptions
     * from linkThrow2.
     */
    private static RuntimeException linkThrow3(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 5 holds the site around the bottom-edge compare of a range line.
     */
    private static RuntimeException linkThrow4(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 6 holds the site for the keyHigh and tick-visibility gate in front of the side ticks.
     */
    private static RuntimeException linkThrow5(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 7 holds the site for the top-edge compare of a left tick.
     */
    private static RuntimeException linkThrow6(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 8 holds the site around the top-edge skip of a left tick.
     */
    private static RuntimeException linkThrow7(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 9 holds the site around the bottom-edge compare of a left tick.
     */
    private static RuntimeException linkThrow8(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(9, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 10 holds the site for the top-edge compare of a right tick.
     */
    private static RuntimeException linkThrow9(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(10, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 11 holds the site around the top-edge skip of a right tick.
     */
    private static RuntimeException linkThrow10(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(11, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(11, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 12 holds the site around the bottom-edge compare of a right tick.
     */
    private static RuntimeException linkThrow11(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell = Linkage.keep(12, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(12, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 13 holds the site for the keyMid check and the domain-grid flag read.
     */
    private static RuntimeException linkThrow12(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(13);
        if (cell == null) {
            try {
                cell = Linkage.keep(13, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(13, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 14 holds the site for the inner part of the gate that decides whether the x loop runs.
     */
    private static RuntimeException linkThrow13(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(14);
        if (cell == null) {
            try {
                cell = Linkage.keep(14, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(14, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 15 holds the site for the outer part of the same gate, which also receives exceptions
     * from linkThrow13.
     */
    private static RuntimeException linkThrow14(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(15);
        if (cell == null) {
            try {
                cell = Linkage.keep(15, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(15, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 16 holds the site for the left-edge compare of a domain tick.
     */
    private static RuntimeException linkThrow15(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(16);
        if (cell == null) {
            try {
                cell = Linkage.keep(16, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(16, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 17 holds the site around the left-edge skip of a domain tick.
     */
    private static RuntimeException linkThrow16(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(17);
        if (cell == null) {
            try {
                cell = Linkage.keep(17, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(17, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 18 holds the site around the right-edge compare of a domain tick.
     */
    private static RuntimeException linkThrow17(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(18);
        if (cell == null) {
            try {
                cell = Linkage.keep(18, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(18, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 19 holds the site for the grid-line gate in tickCheck.
     */
    private static RuntimeException linkThrow18(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(19);
        if (cell == null) {
            try {
                cell = Linkage.keep(19, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(19, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 20 holds the site for the right-edge skip in gridCheck.
     */
    private static RuntimeException linkThrow19(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(20);
        if (cell == null) {
            try {
                cell = Linkage.keep(20, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(20, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 21 holds the site around the domain-grid flag read in gridCheck.
     */
    private static RuntimeException linkThrow20(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(21);
        if (cell == null) {
            try {
                cell = Linkage.keep(21, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(21, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 22 holds the site for the outline drawing at the end of draw.
     */
    private static RuntimeException linkThrow21(RuntimeException cause, long siteKey, long key) {
        Linkage cell = Linkage.cells.get(22);
        if (cell == null) {
            try {
                cell = Linkage.keep(22, Linkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(22, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell.get()).getTarget().invokeExact(cause, siteKey, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 23 caches a static handle with the linkType3 signature, which bootstrap wraps as the
     * first target of every site it builds. Failures are stored in the same way as in linkHandle0.
     */
    private static MethodHandle linkHandle1() {
        Linkage cell = Linkage.cells.get(23);
        if (cell == null) {
            try {
                cell = Linkage.keep(23, MethodHandles.lookup().findStatic(GuidePainter.class, "", linkType3()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(23, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(23, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the parameters of bootstrapInvoke: lookup, site, name, type and the gathered
     * arguments.
     */
    private static MethodType linkType3() {
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * An immutable pair of a value or a LinkageError. Storing the error makes a failed link fail
     * in the same way on every later call.
     */
    private static final class Linkage {
        /**
         * Each index from 0 to 23 belongs to exactly one helper above. A new helper needs an
         * unused index, and a size above 23 if it comes after the last one.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored, so racing threads all continue with
         * that same cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error if there is one, otherwise returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the MethodType the caller expects. A site with any other target type is
         * rejected, as is a result that is not a CallSite.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                // Errors pass through as they are. Every other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters. Its result passes through an identity handle of the class given in
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError to match the exception type. The cause is set to the original cause, or
         * to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The same erasure trick as sneakyThrow. It lets the helpers above rethrow any Throwable
         * from invokeExact with its original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
