/*
 * Draws the tick labels of one axis and records the rectangle they cover, which bounds then
 * returns. draw packs its three key arguments into one 64-bit key and splits XOR-derived copies of
 * it into the extra arguments for the style and range lookups. On the y side it lays labels out as
 * a column beside the axis; on the x side as a rotated row whose bottom rests on the title's top
 * edge. The static members below turn stored strings into classes, fields and methods on first
 * use, then link them into mutable call sites and cache everything in shared static arrays.
 */
package app.chart.render;

import app.chart.model.LabelData;
import app.chart.core.style.HorizontalSide;
import app.style.PaintStyle;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance serves one side and one range. bounds only has a rectangle after draw has run.
 */
public class TickLabelRenderer<ST extends PaintStyle, S extends LabelData> implements ChartPart {

    /**
     * The context supplies the style for both sides. On the x side it also supplies the axis range
     * through getAxisRange.
     */
    private final PlotContext<ST, S> context;

    //Arguments
    private final Side side;
    /**
     * The range is read only on the y side, for its ticks, area bounds, title part and axis id.
     */
    private final AxisRange range;

    //State
    private Rectangle2D bounds;

    /**
     * The constructor only stores its arguments. All layout work waits for draw.
     */
    TickLabelRenderer(PlotContext<ST, S> context, Side side, AxisRange range) {
        this.context = context;
        this.side = side;
        this.range = range;
    }

    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D graphics, char keyLow) {
        // Layout of the key: keyHigh fills bits 48-63, the low 32 bits of keyMid fill bits 16-47,
        // and keyLow (a char, so never sign-extended) fills bits 0-15. For keyHigh 1, keyMid 2 and
        // keyLow 3, the key is 0x0001000000020003.
        final long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        // the call key is split into the extra arguments passed on to the style and range lookups
        long xColorKey = key ^ 0x310e870c6d9cL;
        // Each derived key is split the same way: its upper 32 bits become the high part, bits
        // 16-31 the middle and bits 0-15 the low part. These then become the extra arguments of
        // one lookup.
        int xColorKeyHigh = (int) (xColorKey >>> 32);
        int xColorKeyMid = (int) (xColorKey << 32 >>> 48);
        int xColorKeyLow = (int) (xColorKey << 48 >>> 48);
        long yColorKey = key ^ 0x7bfa9759dca4L;
        int yColorKeyHigh = (int) (yColorKey >>> 32);
        int yColorKeyMid = (int) (yColorKey << 32 >>> 48);
        int yColorKeyLow = (int) (yColorKey << 48 >>> 48);
        long areaKey = key ^ 0x2fdcb26c1f7dL;
        int areaKeyHigh = (int) (areaKey >>> 32);
        int areaKeyMid = (int) (areaKey << 32 >>> 48);
        int areaKeyLow = (int) (areaKey << 48 >>> 48);
        // The title key uses the same constant as the area key, so title and area lookups receive
        // identical sub-keys.
        long titleKey = key ^ 0x2fdcb26c1f7dL;
        int titleKeyHigh = (int) (titleKey >>> 32);
        int titleKeyMid = (int) (titleKey << 32 >>> 48);
        int titleKeyLow = (int) (titleKey << 48 >>> 48);
        // flags is always null here, so every flags == null test below holds and target is always
        // Side.X.
        final int[] flags = null; // the linked flag's normal value
        ST style = this.context.getStyle();
        // The font is set on the graphics once. Every TextLayout below is built from the same
        // style font, so measurement and drawing match.
        graphics.setFont(style.getFont());
        if (flags == null && this.side == Side.Y && style.isYAxisVisible()) {
            // The colour is looked up per axis id, so each y axis can have its own label colour.
            graphics.setColor(style.getYLabelColor(yColorKeyHigh, yColorKeyMid, (short) yColorKeyLow, this.range.getAxisId()));
            final boolean rightSide = style.getAxisSide(this.range.getAxisId()) == HorizontalSide.Right;
            double startX;
            // For a left-hand axis with a non-negative keyHigh, the labels start just right of the
            // axis title, at the title's x plus its width.
            if (keyHigh >= 0 && !rightSide) {
                double titleWidth = this.range.getTitlePart().bounds(titleKeyHigh, titleKeyMid, (char) titleKeyLow).getWidth();
                startX = this.range.getTitlePart().bounds(titleKeyHigh, titleKeyMid, (char) titleKeyLow).getX() + titleWidth;
            } else {
                double axisX = this.range.bounds(areaKeyHigh, areaKeyMid, (char) areaKeyLow).getX();
                // Inside this branch the y axis is visible, so the tick length and padding are
                // always added to the axis x.
                double labelX = axisX + (style.isYAxisVisible() ? style.getTickLength() + style.padding() : 0);
                if (keyHigh < 0) {
                    startX = this.range.getTitlePart().bounds(titleKeyHigh, titleKeyMid, (char) titleKeyLow).getX() + labelX;
                } else {
                    startX = labelX;
                }
            }
            // The top and height of the axis area frame the label column. Tick positions count
            // upward from its bottom edge.
            double startY = this.range.bounds(areaKeyHigh, areaKeyMid, (char) areaKeyLow).getY();
            double height = this.range.bounds(areaKeyHigh, areaKeyMid, (char) areaKeyLow).getHeight();
            double maxWidth = 0.0;
            Map<Double, TextLayout> layouts = new HashMap<>();
            int i = 0;
            while (i < this.range.getTicks().getLabels().size()) {
                String label = this.range.getTicks().getLabels().get(i);
                double yOffset = this.range.getTicks().getPositions().get(i);
                // Offsets are turned into screen y by measuring up from the bottom. With startY
                // 10, height 200 and offset 50, yPos is 160.
                double yPos = startY + height - yOffset;
                // a zero keyLow keeps the index where it is
                if (keyLow != 0) {
                    // Only non-null labels strictly inside the area are measured and kept, so
                    // ticks exactly on the top or bottom edge get no label.
                    if (label != null && yPos > startY && yPos < startY + height) {
                        FontRenderContext frc = graphics.getFontRenderContext();
                        TextLayout layout = new TextLayout(label, style.getFont(), frc);
                        Rectangle2D bounds = layout.getBounds();
                        double width = bounds.getWidth();
                        if (width > maxWidth) {
                            // The widest label sets the column width. Alignment and the recorded
                            // bounds both use it.
                            maxWidth = width;
                        }
                        // Layouts are keyed by offset, so of two labels at the same offset only
                        // the later one is kept. Iterating a HashMap gives no defined drawing
                        // order.
                        layouts.put(yOffset, layout);
                    }
                    i++;
                }
            }
            Iterator<Double> keys = layouts.keySet().iterator();
            if (keyMid <= 0) {
                // the label pass is entered again with the key iterator in place of a label, so the cast fails
                String label = (String) (Object) keys;
            } else {
                while (keys.hasNext()) {
                    Double yOffset = keys.next();
                    TextLayout layout = layouts.get(yOffset);
                    // The outline is built at the origin with its baseline at y = 0. The
                    // translation below places it.
                    Shape outline = layout.getOutline(null);
                    Rectangle2D bounds = outline.getBounds();
                    double yPos = startY + height - yOffset;
                    AffineTransform oldTransform = graphics.getTransform();
                    AffineTransform txToOrigin = new AffineTransform();
                    double width = bounds.getWidth();
                    double xPos;
                    // The style alignment is mapped to a case number. Case 1 right-aligns inside
                    // the widest label, case 2 centres, and anything else left-aligns. With
                    // maxWidth 40 and width 30, the offsets are 10, 5 and 0.
                    switch (AlignmentMap.ordinals[style.getYLabelAlignment().ordinal()]) {
                        case 1:
                            xPos = startX + maxWidth - width;
                            break;
                        case 2:
                            xPos = startX + (maxWidth - width) / 2.0;
                            break;
                        default:
                            xPos = startX;
                            break;
                    }
                    // The baseline moves down by half the outline height, so the text sits roughly
                    // centred on the tick's y.
                    txToOrigin.translate(xPos, yPos + bounds.getHeight() / 2.0);
                    graphics.transform(txToOrigin);
                    graphics.fill(outline);
                    // The saved transform is restored after each label, so translations never
                    // build up across labels or leak into later painting.
                    graphics.setTransform(oldTransform);
                }
                // The recorded bounds cover the label column: it starts at startX, is as wide as
                // the widest label, and spans the whole axis height.
                this.bounds = new Rectangle2D.Double(startX, startY, maxWidth, height);
                return;
            }
        }
        // target decides which side the x branch below serves. It is Side.X while flags is null.
        Side target = flags == null ? Side.X : Side.Y;
        if (this.side == target && style.isXAxisVisible()) {
            // The x label colour takes its own sub-keys, which are cast differently from the y
            // colour lookup.
            graphics.setColor(style.getXLabelColor(xColorKeyHigh, (short) xColorKeyMid, (short) xColorKeyLow));
            double startX = this.context.getAxisRange().bounds(areaKeyHigh, areaKeyMid, (char) areaKeyLow).getX();
            // The labels rest on the top edge of the x axis title. Their bottoms are aligned to
            // this y.
            double baseY = this.context.getAxisRange().getTitlePart().bounds(titleKeyHigh, titleKeyMid, (char) titleKeyLow).getY();
            // Axis area x and width set the horizontal range in which labels are drawn.
            double axisWidth = this.context.getAxisRange().bounds(areaKeyHigh, areaKeyMid, (char) areaKeyLow).getWidth();
            if (flags == null) {
                double maxHeight = 0.0;
                int labelHeight = 0;
                int index = 0;
                String label = null;
                double xPos = 0.0;
                boolean drawing = false;
                // first pass measures the tallest rotated label
                while (index < this.context.getAxisRange().getTicks().getLabels().size()) {
                    label = this.context.getAxisRange().getTicks().getLabels().get(index);
                    double xOffset = this.context.getAxisRange().getTicks().getPositions().get(index);
                    xPos = startX + xOffset;
                    if (keyMid < 0) {
                        // the current label goes straight to drawing
                        drawing = true;
                        break;
                    }
                    if (label != null && xPos > startX && xPos < startX + axisWidth) {
                        FontRenderContext frc = graphics.getFontRenderContext();
                        TextLayout layout = new TextLayout(label, style.getFont(), frc);
                        // AWT rotates clockwise on screen for positive angles, so the negated
                        // angle turns labels counter-clockwise by the style's degrees.
                        AffineTransform rotation = AffineTransform.getRotateInstance(-1.0
                                * Math.toRadians(style.getXLabelRotation()), 0.0, 0.0);
                        Shape outline = layout.getOutline(rotation);
                        Rectangle2D bounds = outline.getBounds2D();
                        // Heights are compared as the enclosing integer rectangle, which rounds
                        // outward, so labelHeight is a whole number of pixels at least as tall as
                        // any outline.
                        if (bounds.getBounds().height > labelHeight) {
                            labelHeight = bounds.getBounds().height;
                        }
                    }
                    index++;
                }
                // second pass draws; "position" is checked against the size while "index" selects the label
                int position = 0;
                // After a full measuring pass, index is reset so drawing starts at the first label
                // again.
                if (!drawing && keyMid > 0) {
                    index = 0;
                }
                while (true) {
                    if (!drawing) {
                        if (position >= this.context.getAxisRange().getTicks().getLabels().size()) {
                            // When every label has been handled, the bounds become a band above
                            // baseY as wide as the axis and as tall as the tallest drawn label.
                            this.bounds = new Rectangle2D.Double(startX, baseY - maxHeight, axisWidth, maxHeight);
                            return;
                        }
                        label = this.context.getAxisRange().getTicks().getLabels().get(index);
                        double xOffset = this.context.getAxisRange().getTicks().getPositions().get(index);
                        xPos = startX + xOffset;
                        if (keyHigh < 0) {
                            return;
                        }
                    }
                    drawing = false;
                    // Drawing uses the same filter as measuring: a non-null label strictly inside
                    // the axis width.
                    if (label != null && xPos > startX && xPos < startX + axisWidth) {
                        FontRenderContext frc = graphics.getFontRenderContext();
                        TextLayout layout = new TextLayout(label, style.getFont(), frc);
                        AffineTransform rotation = AffineTransform.getRotateInstance(-1.0
                                * Math.toRadians(style.getXLabelRotation()), 0.0, 0.0);
                        Shape outline = layout.getOutline(rotation);
                        Rectangle2D bounds = outline.getBounds2D();
                        int outlineHeight = bounds.getBounds().height;
                        int shift;
                        // Vertical alignment shifts shorter labels up. With labelHeight 30 and an
                        // outline 20 high, case 1 shifts by 10, case 2 by 5, and other cases by 0.
                        switch (AlignmentMap.ordinals[style.getXLabelVerticalAlignment().ordinal()]) {
                            case 1:
                                shift = labelHeight - outlineHeight;
                                break;
                            case 2:
                                shift = (labelHeight - outlineHeight) / 2;
                                break;
                            default:
                                shift = 0;
                                break;
                        }
                        AffineTransform oldTransform = graphics.getTransform();
                        AffineTransform txToOrigin = new AffineTransform();
                        double drawX;
                        // Horizontal alignment relative to the tick: case 1 ends the label at the
                        // tick, case 3 starts it there, and anything else centres it on the tick.
                        switch (AlignmentMap.ordinals[style.getXLabelAlignment().ordinal()]) {
                            case 1:
                                drawX = xPos - bounds.getWidth();
                                break;
                            case 3:
                                drawX = xPos;
                                break;
                            default:
                                drawX = xPos - bounds.getWidth() / 2.0;
                                break;
                        }
                        // rotationX corrects for the horizontal offset of the rotated outline's
                        // left edge. It is zero when the rotation is zero.
                        double rotationX = -1.0 * bounds.getX() * Math.sin(Math.toRadians(style.getXLabelRotation()));
                        // rotationY puts the outline's bottom edge shift pixels above baseY. With
                        // bounds y -20, height 25 and shift 5, the bottom at local y 5 lands at
                        // baseY - 5.
                        double rotationY = -1.0 * (bounds.getY() + bounds.getHeight() + shift);
                        txToOrigin.translate(drawX + rotationX, baseY + rotationY);
                        graphics.transform(txToOrigin);
                        graphics.fill(outline);
                        graphics.setTransform(oldTransform);
                        if (keyMid < 0) {
                            position = index;
                            continue;
                        }
                        // maxHeight tracks the unrounded heights of drawn labels only. It becomes
                        // the height of the recorded bounds.
                        if (bounds.getHeight() > maxHeight) {
                            maxHeight = bounds.getHeight();
                        }
                    }
                    index++;
                    // position follows index, so the loop's end test sees each label that has been
                    // handled.
                    position = index;
                }
            }
        }
        // Reached when this side's axis is hidden or the side does not match. The recorded bounds
        // then become an empty rectangle at the origin.
        this.bounds = new Rectangle2D.Double();
    }

    @Override
    public Rectangle2D bounds(int keyHigh, int keyMid, char keyLow) {
        // Returns the rectangle from the last draw. It is null until draw has run, because nothing
        // else assigns the field.
        return this.bounds;
    }

    /**
     * Returns its argument as is, unwrapped and unchanged.
     */
    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }

    /**
     * Links a call site taking two longs and returning an int array, caching it in Linkage cell 0.
     * Later calls reuse the cached site and skip linking.
     */
    private static int[] linkInts(long ex, long qz) {
        Linkage lazy = Linkage.cells.get(0);
        if (lazy == null) {
            try {
                // The site is built by calling the bootstrap handle with a lookup, a name and the
                // (long, long) int[] type. site rejects any result whose target type differs.
                lazy = Linkage.keep(0, Linkage.site(linkBootstrap(), MethodHandles.lookup(), "", linkIntsType()), null);
            } catch (LinkageError e) {
                // A linking failure is cached too, so every later call rethrows the same error
                // through get instead of retrying.
                lazy = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match exactly: two long arguments and an int[]
            // result, as linkIntsType declares.
            return (int[]) ((CallSite) lazy.get()).getTarget().invokeExact(ex, qz);
        } catch (Throwable t) {
            // Any throwable from the target, checked ones included, is rethrown unchanged through
            // pass.
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds a static method of this class with the linkBootstrapType shape, caching the handle or
     * the failure in cell 1.
     */
    private static MethodHandle linkBootstrap() {
        Linkage lazy = Linkage.cells.get(1);
        if (lazy == null) {
            MethodHandles.Lookup lookup_;
            try {
                lookup_ = MethodHandles.lookup();
                try {
                    lazy = Linkage.keep(1,
                        lookup_.findStatic(
                            TickLabelRenderer.class,
                            "",
                            linkBootstrapType()),
                        null);
                } catch (ReflectiveOperationException re) {
                    // A reflective exception is turned into the matching LinkageError before it is
                    // cached, so get can throw it without a checked declaration.
                    lazy = Linkage.keep(1, null, Linkage.failure(re));
                }
            } catch (LinkageError e) {
                lazy = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) lazy.get();
    }

    /**
     * The parameter list is a lookup, a name and a requested type, returning a CallSite. This is
     * the same shape as bootstrap below.
     */
    private static MethodType linkBootstrapType() {
        Class<?> org[];
        org = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, org);
    }

    /**
     * Two longs in, an int array out. linkInts must invoke with exactly this type.
     */
    private static MethodType linkIntsType() {
        Class<?> org[];
        org = new Class<?>[] {
            long.class,
            long.class
        };
        return MethodType.methodType(int[].class, org);
    }

    /**
     * Like linkBootstrap, but caches in cell 36 and looks for a method with the linkBootstrap2Type
     * shape.
     */
    private static MethodHandle linkBootstrap2() {
        Linkage lazy = Linkage.cells.get(36);
        if (lazy == null) {
            MethodHandles.Lookup lookup_;
            try {
                lookup_ = MethodHandles.lookup();
                try {
                    lazy = Linkage.keep(36,
                        lookup_.findStatic(
                            TickLabelRenderer.class,
                            "",
                            linkBootstrap2Type()),
                        null);
                } catch (ReflectiveOperationException re) {
                    lazy = Linkage.keep(36, null, Linkage.failure(re));
                }
            } catch (LinkageError e) {
                lazy = Linkage.keep(36, null, e);
            }
        }
        return (MethodHandle) lazy.get();
    }

    /**
     * The same parameter list and Object result as invokeBootstrap: lookup, mutable call site,
     * call-type string, requested type and an argument array.
     */
    private static MethodType linkBootstrap2Type() {
        Class<?> quid[];
        quid = new Class<?>[] {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, quid);
    }

    /**
     * One cached link result: either a value or the LinkageError that occurred while producing it,
     * never consulted again once stored.
     */
    private static final class Linkage {
        /**
         * Thirty-seven cells shared by all instances. The methods above use cells 0, 1 and 36.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store. Racing threads all get back that
            // same cell, so everyone agrees on one result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a cell that failed keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and accepts only a CallSite whose target type equals arguments[2], the
         * requested type. Other errors pass through as they are; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object built = bootstrap.invokeWithArguments(arguments);
                if (!(built instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) built).getTarget().type().equals(arguments[2])) {
                    return built;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                Object built;
                // The bootstrap must take at least two parameters, the first a Lookup. Anything
                // else is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                built = bootstrap.invokeWithArguments(arguments);
                // The result is passed through an identity handle for the class in arguments[2],
                // which converts it to that type or fails with an exception.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(built);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned directly. Otherwise the access, method and field cases get their own error
         * types, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            }

            LinkageError conversion = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                conversion = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                conversion = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                conversion = new NoSuchFieldError(re.getMessage());
            }

            // The new error is chained to the original cause, or to the exception itself when it
            // has none, so the stack trace keeps the reflective failure.
            conversion.initCause(re.getCause() == null ? re : re.getCause());
            return conversion;
        }

        /**
         * The unchecked generic cast lets a checked throwable leave a method that declares none.
         * The declared return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    /**
     * One slot per stored string: the XOR-restored text, filled at most once by cacheString.
     */
    private static final String[] cachedStrings = new String[7];

    /**
     * Each slot starts as a stored string and is replaced by the Class, Field or Method resolved
     * from it, so later lookups skip resolution.
     */
    private static final Object[] resolved = new Object[7];

    /**
     * Mixes key and salt, takes the slot index from the top 18 bits of the result, and on first
     * use XORs that slot's stored characters. The output goes into cachedStrings.
     */
    private static int cacheString(long key, long salt) {
        long mixed = key ^ (salt << 48 | salt);
        int index = (int) (mixed >>> 46);
        // A slot that is already restored, or whose resolved entry is no longer a string, needs no
        // work, so its index is returned as is.
        if (cachedStrings[index] != null) return index;
        Object o = resolved[index];
        if (!(o instanceof String)) {
            return index;
        }
        int shift;
        // Six bits (42-47) of the mixed value select a shift from a fixed table. Codes 0 to 62 are
        // listed; any other value uses the default.
        switch ((int) (mixed >>> 42 & 63)) {
            case 0:
                shift = 4;
                break;
            case 1:
                shift = 41;
                break;
            case 2:
                shift = 0;
                break;
            case 3:
                shift = 12;
                break;
            case 4:
                shift = 57;
                break;
            case 5:
                shift = 53;
                break;
            case 6:
                shift = 55;
                break;
            case 7:
                shift = 11;
                break;
            case 8:
                shift = 47;
                break;
            case 9:
                shift = 2;
                break;
            case 10:
                shift = 34;
                break;
            case 11:
                shift = 56;
                break;
            case 12:
                shift = 13;
                break;
            case 13:
                shift = 35;
                break;
            case 14:
                shift = 1;
                break;
            case 15:
                shift = 37;
                break;
            case 16:
                shift = 54;
                break;
            case 17:
                shift = 14;
                break;
            case 18:
                shift = 24;
                break;
            case 19:
                shift = 60;
                break;
            case 20:
                shift = 10;
                break;
            case 21:
                shift = 48;
                break;
            case 22:
                shift = 6;
                break;
            case 23:
                shift = 26;
                break;
            case 24:
                shift = 16;
                break;
            case 25:
                shift = 9;
                break;
            case 26:
                shift = 8;
                break;
            case 27:
                shift = 59;
                break;
            case 28:
                shift = 33;
                break;
            case 29:
                shift = 38;
                break;
            case 30:
                shift = 52;
                break;
            case 31:
                shift = 19;
                break;
            case 32:
                shift = 29;
                break;
            case 33:
                shift = 44;
                break;
            case 34:
                shift = 23;
                break;
            case 35:
                shift = 25;
                break;
            case 36:
                shift = 50;
                break;
            case 37:
                shift = 3;
                break;
            case 38:
                shift = 18;
                break;
            case 39:
                shift = 15;
                break;
            case 40:
                shift = 30;
                break;
            case 41:
                shift = 28;
                break;
            case 42:
                shift = 36;
                break;
            case 43:
                shift = 31;
                break;
            case 44:
                shift = 20;
                break;
            case 45:
                shift = 42;
                break;
            case 46:
                shift = 17;
                break;
            case 47:
                shift = 43;
                break;
            case 48:
                shift = 40;
                break;
            case 49:
                shift = 7;
                break;
            case 50:
                shift = 58;
                break;
            case 51:
                shift = 39;
                break;
            case 52:
                shift = 61;
                break;
            case 53:
                shift = 49;
                break;
            case 54:
                shift = 45;
                break;
            case 55:
                shift = 5;
                break;
            case 56:
                shift = 62;
                break;
            case 57:
                shift = 46;
                break;
            case 58:
                shift = 51;
                break;
            case 59:
                shift = 63;
                break;
            case 60:
                shift = 21;
                break;
            case 61:
                shift = 22;
                break;
            case 62:
                shift = 27;
                break;
            default:
                shift = 32;
                break;
        }
        int[] keyParts = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit fields are taken from the low 42 bits, high field first, and each is
            // reduced by the shift, wrapping into 0-127. A field of 5 with shift 9 gives 124.
            int j = (int) (mixed >>> 7 * (5 - i) & 127) - shift;
            if (j < 0) {
                j += 128;
            }
            keyParts[i] = j;
        }
        char[] chars = ((String) o).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int part = keyParts[i % keyParts.length];
            // A part of zero stops the loop, leaving the remaining characters unchanged. Otherwise
            // the parts repeat cyclically over the characters.
            if (part == 0)
                break;
            chars[i] ^= part;
        }
        cachedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Fills the seven slots with their stored strings. The static block runs it when the class
     * initialises, before any lookup can happen.
     */
    private static void initConstants() {
        resolved[0] = "";
        resolved[1] = "";
        resolved[2] = "";
        resolved[3] = "\t\n";
        resolved[4] = "";
        resolved[5] = "";
        resolved[6] = "";
    }

    static {
        initConstants();
    }

    /**
     * Resolves a slot to a Class through Class.forName on first use, then caches the Class in
     * place of the string.
     */
    private static Class<?> resolveClass(long key, long salt) {
        Class cl;
        int index = cacheString(key, salt);
        Object o = resolved[index];
        try {
            if (o instanceof String) {
                cl = Class.forName(cachedStrings[index]);
                resolved[index] = cl;
                return cl;
            }
        } catch (Exception e) {
            // A failed load becomes a RuntimeException carrying only the original's text, not its
            // cause.
            throw new RuntimeException(e.toString());
        }
        cl = (Class) o;
        return cl;
    }

    /**
     * Only fields declared directly on this class, with the exact name and type, match. Null means
     * none did.
     */
    private static Field findDeclaredField(Class cl, String name, Class type) {
        for (Field f : cl.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * The restored text holds a class key, a field name and a type key separated by char code 8.
     * The keys are base-36 numbers, so "a\bfoo\bb" means class key 10, field foo, type key 11.
     */
    private static Field resolveField(long key, long salt) {
        int index = cacheString(key, salt);
        Object o = resolved[index];
        if (o instanceof String) {
            String s = cachedStrings[index];
            int ix = s.indexOf(8);
            Class c = resolveClass(Long.parseLong(s.substring(0, ix), 36), 0l);
            ix++;
            int ix0 = s.indexOf(8, ix);
            String name = s.substring(ix, ix0);
            ix0++;
            Class clazz = resolveClass(Long.parseLong(s.substring(ix0), 36), 0l);
            Class z = c;
            // The search checks the class's own fields, then its interfaces recursively, then
            // moves to the superclass, until Object has been searched.
            while (true) {
                Field f = findDeclaredField(z, name, clazz);
                if (f != null) {
                    resolved[index] = f;
                    return f;
                }
                Class[] ifs = z.getInterfaces();
                if (ifs != null) {
                    for (int i = 0; i < ifs.length; i++) {
                        f = findField(ifs[i], name, clazz);
                        if (f != null) {
                            resolved[index] = f;
                            return f;
                        }
                    }
                }
                if (z.getName().equals("java.lang.Object")) {
                    break;
                }
                z = z.getSuperclass();
                // When getSuperclass gives null, the walk continues from a class resolved from a
                // fixed key.
                if (z == null)
                    z = resolveClass(292383839166949l, 0l);
            }
            StringBuffer buff = new StringBuffer();
            buff.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(clazz.getName()).append(' ').append(name);
            throw new RuntimeException(buff.toString());
        }
        return (Field) o;
    }

    /**
     * Builds the handle that replaces a call site's bootstrapping target. The first character of
     * the call-type string chooses field access or method call, and the key pair selects the
     * member.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String callTypeString, MethodType methodType, long key, long salt) {
        char callType    = callTypeString.charAt(0);
        MethodHandle mh;
        Field field      = null;
        Method method    = null;
        try {
            Class cl;
            String name;
            MethodType type;
            // Four code values mean field access. In order they pick instance getter, instance
            // setter, static getter and static setter for the resolved field.
            if (callType == 0x4b || callType == 0xd3 || callType == 0x24 || callType == 0xe8) {
                field = resolveField(key, salt);
                cl    = field.getDeclaringClass();
                name  = field.getName();
                type  = MethodType.methodType(field.getType());
                if (callType == 0x4b) {
                    mh = lookup.findGetter(cl, name, type.returnType());
                } else if (callType == 0xd3) {
                    mh = lookup.findSetter(cl, name, type.returnType());
                } else if (callType == 0x24) {
                    mh = lookup.findStaticGetter(cl, name, type.returnType());
                } else {
                    mh = lookup.findStaticSetter(cl, name, type.returnType());
                }
            } else {
                method = resolveMethod(key, salt);
                cl     = method.getDeclaringClass();
                name   = method.getName();
                type   = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // For methods, one code gives a virtual call, another a static call, and any other
                // value a special call with the declaring class as caller.
                if (callType == 0xf1) {
                    mh = lookup.findVirtual(cl, name, type);
                } else if (callType == 0xf4) {
                    mh = lookup.findStatic(cl, name, type);
                } else {
                    mh = lookup.findSpecial(cl, name, type, cl);
                }
            }
            // the two trailing key arguments of the call site are not passed on
            return MethodHandles.dropArguments(mh, methodType.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            // Failures become a RuntimeException naming the exception class, the member being
            // resolved (when it got that far) and the original message.
            StringBuilder sb  = new StringBuilder();
            sb.append(e.getClass().getName()).append("")
              .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
              .append("").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Requires an exact match on name, return type, parameter count and each parameter type, all
     * by identity. Subtypes never match.
     */
    private static Method findDeclaredMethod(Class cl, String name, Class type, int length, Class[] pars) {
        for (Method m : cl.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == type) {
                Class[] ptypes = m.getParameterTypes();
                if (ptypes.length == length) {
                    boolean f = true;
                    for (int i = 0; f && i < length; i++) {
                        if (ptypes[i] != pars[i]) {
                            f = false;
                            break;
                        }
                    }
                    if (f) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks declared fields, then every superinterface depth-first. It does not climb
     * superclasses; resolveField does that.
     */
    private static Field findField(Class cl, String name, Class type) {
        Field f = findDeclaredField(cl, name, type);
        if (f != null) {
            return f;
        }
        Class[] ifs = cl.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; i++) {
                f = findField(ifs[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Checks declared methods, then every superinterface depth-first, without climbing
     * superclasses.
     */
    private static Method findMethod(Class cl, String name, Class type, int length, Class[] pars) {
        Method method = findDeclaredMethod(cl, name, type, length, pars);
        if (method != null) {
            return method;
        }
        Class[] ifs = cl.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; i++) {
                method = findMethod(ifs[i], name, type, length, pars);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a slot to a Method. The restored text is a class key, a name, then one key per
     * parameter and a last key for the return type, each terminated by char code 8.
     */
    private static Method resolveMethod(long key, long salt) {
        int index = cacheString(key, salt);
        Object o = resolved[index];
        if (o instanceof String) {
            String s = cachedStrings[index];
            int ix = s.indexOf(8);
            Class c = resolveClass(Long.parseLong(s.substring(0, ix), 36), 0l);
            ix++;
            int ix0 = s.indexOf(8, ix);
            String name = s.substring(ix, ix0);
            int par = -1;
            int ix1 = ix0;
            // Counts the separators after the name: "C\bm\bA\bB\bR\b" gives par 3, meaning two
            // parameters A and B and return type R.
            do {
                par++;
                ix1++;
            } while ((ix1 = s.indexOf(8, ix1)) > -1);
            Class[] pars = new Class[par - 0x1];
            Class type = null;
            ix = ix0 + 1;
            // the last listed class is the return type, the ones before it the parameters
            for (int i = 0; i < par; i++) {
                int ix2 = s.indexOf(8, ix);
                type = resolveClass(Long.parseLong(s.substring(ix, ix2), 36), 0l);
                if (i < par - 1) {
                    pars[i] = type;
                }
                ix = ix2 + 1;
            }
            Class z = c;
            // Declared methods are searched up the superclass chain first. Interfaces are searched
            // only after that chain finds nothing.
            while (true) {
                Method m = findDeclaredMethod(z, name, type, par - 0x1, pars);
                if (m != null) {
                    resolved[index] = m;
                    return m;
                }
                if (z.getName().equals("java.lang.Object")) {
                    break;
                }
                z = z.getSuperclass();
                if (z == null) {
                    resolveClass(292383839166949l, 0l);
                    break;
                }
            }
            z = c;
            // Second walk: the interfaces of the class and of each superclass, each searched
            // recursively through findMethod.
            while (true) {
                Class[] ifs = z.getInterfaces();
                if (ifs != null) {
                    for (int i = 0; i < ifs.length; i++) {
                        Method m = findMethod(ifs[i], name, type, par - 0x1, pars);
                        if (m != null) {
                            resolved[index] = m;
                            return m;
                        }
                    }
                }
                if (z.getName().equals("java.lang.Object")) {
                    break;
                }
                z = z.getSuperclass();
                if (z == null) {
                    z = resolveClass(292383839166949l, 0l);
                }
            }
            // When nothing matches, the message lists the class, return type, name and parameter
            // types.
            StringBuffer buff = new StringBuffer();
            buff.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < par - 0x1) {
                buff.append(pars[i].getName());
                if (++i < par - 0x1) {
                    buff.append("");
                }
            }
            buff.append(')');
            throw new RuntimeException(buff.toString());
        }
        return (Method) o;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String callType, MethodType methodType, Object[] args) {
        try {
            int l = args.length;
            // The last two arguments of every call are the key and salt that choose the member,
            // passed as boxed Longs.
            MethodHandle mh = createHandle(lookup, callSite, callType, methodType, (Long) args[l - 0x2], (Long) args[l - 0x1]);
            // The call site is relinked to the direct handle, cast to the site's type, so only the
            // first call at each site goes through this method.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            // That first call is completed here with all its arguments, including the two trailing
            // longs, which the dropped parameters of the handle absorb.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates a mutable call site whose first target routes through invokeBootstrap, which links
     * the real member on the first call.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String callType, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle mhB  = linkBootstrap2();
            // The collector packs all of the call's arguments into one Object array, matching
            // invokeBootstrap's last parameter.
            MethodHandle mhCollector = mhB.asCollector(Object[].class, type.parameterCount());
            // Lookup, call site, call type and requested type are bound in front, so the site only
            // supplies its own call arguments.
            MethodHandle mh   = MethodHandles.insertArguments(mhCollector, 0, lookup, callSite, callType, type);
            mh                = MethodHandles.explicitCastArguments(mh, type);
            callSite.setTarget(mh);
            return callSite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append("").append(callType).append("").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Like Linkage.pass, rethrows any throwable without a checked declaration. The return type
     * only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw ((T) throwable);
    }
}
