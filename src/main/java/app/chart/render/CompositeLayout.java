/*
 * Combines a tick-label renderer and a tick-mark renderer for one axis side into a single chart
 * part: draw paints both, then stores one rectangle merged from their bounds, and bounds() hands
 * that rectangle back later. draw packs its three key parameters into one long, derives the keys
 * it passes to the parts' bounds calls, and picks a Y or an X layout from the side, a key test and
 * the style's axis visibility. The static members resolve classes, fields and methods from keys
 * through a per-slot cache and link them into mutable call sites through a bootstrap method. Each
 * linked piece is built lazily and kept in a shared atomic array, so a failure is stored and
 * rethrown. Exceptions raised while checking or drawing are passed through chains of these linked
 * wrappers before they are thrown.
 */
package app.chart.render;

import app.style.PaintStyle;
import app.chart.model.LabelData;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The chart part for one axis side; the side and the style held by the context decide whether draw
 * lays the two parts out vertically, horizontally or not at all.
 */
public class CompositeLayout<ST extends PaintStyle, S extends LabelData> implements ChartPart
{
    /**
     * Shared with both renderers; draw reads the style from it for axis visibility and for the
     * padding between labels and marks.
     */
    private final PlotContext<ST, S> context;
    /**
     * Fixed at construction; draw compares it with Side.Y and Side.X to choose the layout branch.
     */
    private final Side side;
    /**
     * Written only by draw and read by bounds(); it stays null until draw has run once.
     */
    private Rectangle2D bounds;

    /**
     * Built in the constructor from the same context, side and range as the tick marks, so both
     * parts describe the same axis.
     */
    private final TickLabelRenderer<ST, S> tickLabels;

    private final AxisTickRenderer<ST, S> tickMarks;

    /**
     * Package-private; both renderers are created here, so a CompositeLayout never exists without
     * its two parts.
     */
    CompositeLayout(PlotContext<ST, S> context, Side side, AxisRange range)
    {
        this.context = context;
        this.side = side;
        tickLabels = new TickLabelRenderer<>(context, side, range);
        tickMarks = new AxisTickRenderer<>(context, side, range);
    }

    /**
     * Ignores its key parameters and returns the rectangle from the most recent draw, or null
     * before the first draw; the caller gets the field's own object.
     */
    @Override
    public Rectangle2D bounds(int keyHigh, int keyMid, char keyLow)
    {
        return bounds;
    }

    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D g2, char keyLow)
    {
        // the parameters carry a key; keys derived from it are handed to both parts
        long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        // The key above holds keyHigh in bits 48–63, all 32 bits of keyMid in bits 16–47 and
        // keyLow in bits 0–15; for example 1, 2 and 3 give 0x0001_0000_0002_0003. Both derived
        // keys XOR it with the same constant, so labels and marks receive the same three values.
        long labelBoundsKey = key ^ 0x2fdcb26c1f7dL;
        // High takes the top 32 bits, mid bits 16–31 and low bits 0–15, the int, int, char shape
        // bounds() expects; for a value 0x0001_0000_0002_0003 they are 0x00010000, 0x0002 and
        // 0x0003.
        int labelBoundsHigh = (int) (labelBoundsKey >>> 32);
        int labelBoundsMid = (int) (labelBoundsKey << 32 >>> 48);
        int labelBoundsLow = (int) (labelBoundsKey << 48 >>> 48);
        long markBoundsKey = key ^ 0x2fdcb26c1f7dL;
        int markBoundsHigh = (int) (markBoundsKey >>> 32);
        int markBoundsMid = (int) (markBoundsKey << 32 >>> 48);
        int markBoundsLow = (int) (markBoundsKey << 48 >>> 48);
        int[] flags = null; // the linked flag's normal value

        // The Y layout needs Side.Y, a non-negative keyHigh and a visible Y axis; the side test
        // comes before the style call, so the style is not consulted for other sides.
        boolean yCombined;
        try
        {
            yCombined = flags == null && this.side == Side.Y && keyHigh >= 0 && context.getStyle().isYAxisVisible();
        }
        catch (RuntimeException exception)
        {
            // A RuntimeException from the style lookup goes through wrapYStyleCheck, then
            // wrapYDraw, then wrapYSection, each getting the previous result with the same
            // constant and key; what the last one returns is thrown.
            throw wrapYSection(wrapYDraw(wrapYStyleCheck(exception, -6241138237674131218L, key),
                    -6241138237674131218L, key), -6241138237674131218L, key);
        }
        if (yCombined)
        {
            try
            {
                // Labels are drawn before marks, and the bounds are read only after both draw
                // calls return.
                tickLabels.draw(keyHigh, keyMid, g2, keyLow);
                tickMarks.draw(keyHigh, keyMid, g2, keyLow);

                // on a right axis the marks stand left of the labels: the box starts at whichever comes first
                bounds = new Rectangle2D.Double(
                        Math.min(tickLabels.bounds(labelBoundsHigh, labelBoundsMid, (char) labelBoundsLow).getX(),
                                tickMarks.bounds(markBoundsHigh, markBoundsMid, (char) markBoundsLow).getX()),
                        tickLabels.bounds(labelBoundsHigh, labelBoundsMid, (char) labelBoundsLow).getY(),
                        tickLabels.bounds(labelBoundsHigh, labelBoundsMid, (char) labelBoundsLow).getWidth() +
                        context.getStyle().padding() +
                        tickMarks.bounds(markBoundsHigh, markBoundsMid, (char) markBoundsLow).getWidth(),
                        tickMarks.bounds(markBoundsHigh, markBoundsMid, (char) markBoundsLow).getHeight());
                // In the rectangle above, with labels at x=40, width 30, marks at x=30, width 8
                // and padding 4, the box starts at x=30 and is 30+4+8=42 wide; y comes from the
                // labels and height from the marks. Returning here keeps the X branch and the
                // empty fallback from overwriting it.
                return;
            }
            catch (RuntimeException exception)
            {
                // A failure while drawing or measuring skips the style-check wrapper and passes
                // only through wrapYDraw and wrapYSection.
                throw wrapYSection(wrapYDraw(exception, -6241138237674131218L, key), -6241138237674131218L, key);
            }
        }

        // The X layout needs Side.X, a keyMid strictly above zero (the Y test allows zero for
        // keyHigh) and a visible X axis.
        boolean xCombined;
        try
        {
            xCombined = flags == null && this.side == Side.X && keyMid > 0 && context.getStyle().isXAxisVisible();
        }
        catch (RuntimeException exception)
        {
            // Same three-stage wrapping as the Y check, using the X wrappers in the order style
            // check, draw, section.
            throw wrapXSection(wrapXDraw(wrapXStyleCheck(exception, -6241138237674131218L, key),
                    -6241138237674131218L, key), -6241138237674131218L, key);
        }
        if (xCombined)
        {
            try
            {
                // Drawing order matches the Y branch: labels first, then marks.
                tickLabels.draw(keyHigh, keyMid, g2, keyLow);
                tickMarks.draw(keyHigh, keyMid, g2, keyLow);

                // Horizontal stacking: x and y come from the marks, width from the labels, and
                // height adds marks, padding and labels; marks 6 high, labels 14 high and padding
                // 3 give a height of 23.
                bounds = new Rectangle2D.Double(
                        tickMarks.bounds(markBoundsHigh, markBoundsMid, (char) markBoundsLow).getX(),
                        tickMarks.bounds(markBoundsHigh, markBoundsMid, (char) markBoundsLow).getY(),
                        tickLabels.bounds(labelBoundsHigh, labelBoundsMid, (char) labelBoundsLow).getWidth(),
                        tickMarks.bounds(markBoundsHigh, markBoundsMid, (char) markBoundsLow).getHeight() +
                        context.getStyle().padding() +
                        tickLabels.bounds(labelBoundsHigh, labelBoundsMid, (char) labelBoundsLow).getHeight());
                // Returning keeps the fallback below from replacing the merged rectangle.
                return;
            }
            catch (RuntimeException exception)
            {
                // As in the Y branch, drawing failures pass only through the draw and section
                // wrappers.
                throw wrapXSection(wrapXDraw(exception, -6241138237674131218L, key), -6241138237674131218L, key);
            }
        }

        // Reached for any other side, a hidden axis or a failed key test; a zero-size rectangle at
        // the origin replaces any box from an earlier draw, so bounds() never reports stale
        // extents.
        bounds = new Rectangle2D.Double();
    }

    /**
     * Returns the label renderer created in the constructor, not a copy.
     */
    TickLabelRenderer<ST, S> getTickLabels() {
        return tickLabels;
    }

    /**
     * Seven slots; each starts as a String and is replaced by the Class, Field or Method resolved
     * from it, so the entry's runtime type tells whether the slot is resolved yet.
     */
    private static final Object[] cache = new Object[7];
    /**
     * Parallel to cache; a null entry means that slot has not been decoded yet.
     */
    private static final String[] decodedStrings = new String[7];

    static
    {
        // Runs once when the class initializes, so every slot holds a String before any resolve
        // method reads it.
        initCache();
    }

    /**
     * Returns its argument unchanged.
     */
    private static RuntimeException passThrough(RuntimeException exception)
    {
        return exception;
    }

    // decodes the cached string selected by the key, once, and returns its slot
    private static int decodeString(long seed, long index)
    {
        // The index is copied into bits 0–15 and 48–63 before XOR with the seed; with index 0
        // stage1 equals the seed. The slot is the top 18 bits, so a seed must yield a value from 0
        // to 6 or the array access fails.
        long stage1 = seed ^ (index << 48 | index);
        int i = (int) (stage1 >>> 46);
        // Returning early once a slot is decoded means later lookups reuse the stored text.
        if (decodedStrings[i] != null) return i;

        Object o = cache[i];
        // A slot already replaced by a resolved member has nothing left to decode.
        if (!(o instanceof String)) return i;

        int decoderIndex = 0;
        // Bits 42–47 of stage1 pick one of 64 table entries; the default branch covers the value
        // 63.
        switch ((int) ((stage1 >>> 42) & 63L)) {
            case 0: decoderIndex = 3; break;
            case 1: decoderIndex = 1; break;
            case 2: decoderIndex = 44; break;
            case 3: decoderIndex = 52; break;
            case 4: decoderIndex = 46; break;
            case 5: decoderIndex = 20; break;
            case 6: decoderIndex = 35; break;
            case 7: decoderIndex = 12; break;
            case 8: decoderIndex = 47; break;
            case 9: decoderIndex = 43; break;
            case 10: decoderIndex = 63; break;
            case 11: decoderIndex = 54; break;
            case 12: decoderIndex = 27; break;
            case 13: decoderIndex = 21; break;
            case 14: decoderIndex = 60; break;
            case 15: decoderIndex = 53; break;
            case 16: decoderIndex = 9; break;
            case 17: decoderIndex = 33; break;
            case 18: decoderIndex = 26; break;
            case 19: decoderIndex = 14; break;
            case 20: decoderIndex = 31; break;
            case 21: decoderIndex = 13; break;
            case 22: decoderIndex = 49; break;
            case 23: decoderIndex = 32; break;
            case 24: decoderIndex = 42; break;
            case 25: decoderIndex = 45; break;
            case 26: decoderIndex = 17; break;
            case 27: decoderIndex = 2; break;
            case 28: decoderIndex = 56; break;
            case 29: decoderIndex = 57; break;
            case 30: decoderIndex = 59; break;
            case 31: decoderIndex = 7; break;
            case 32: decoderIndex = 24; break;
            case 33: decoderIndex = 30; break;
            case 34: decoderIndex = 29; break;
            case 35: decoderIndex = 36; break;
            case 36: decoderIndex = 61; break;
            case 37: decoderIndex = 48; break;
            case 38: decoderIndex = 8; break;
            case 39: decoderIndex = 28; break;
            case 40: decoderIndex = 22; break;
            case 41: decoderIndex = 41; break;
            case 42: decoderIndex = 40; break;
            case 43: decoderIndex = 5; break;
            case 44: decoderIndex = 16; break;
            case 45: decoderIndex = 51; break;
            case 46: decoderIndex = 4; break;
            case 47: decoderIndex = 37; break;
            case 48: decoderIndex = 15; break;
            case 49: decoderIndex = 55; break;
            case 50: decoderIndex = 23; break;
            case 51: decoderIndex = 39; break;
            case 52: decoderIndex = 0; break;
            case 53: decoderIndex = 6; break;
            case 54: decoderIndex = 10; break;
            case 55: decoderIndex = 62; break;
            case 56: decoderIndex = 25; break;
            case 57: decoderIndex = 50; break;
            case 58: decoderIndex = 38; break;
            case 59: decoderIndex = 34; break;
            case 60: decoderIndex = 58; break;
            case 61: decoderIndex = 11; break;
            case 62: decoderIndex = 19; break;
            default: decoderIndex = 18; break;
        }

        // Six 7-bit fields of stage1, from bits 35–41 down to bits 0–6, are each reduced by the
        // table value modulo 128; a field of 5 with a table value of 20 gives 5−20+128=113.
        int[] shifts = new int[6];
        for (int shiftIndex = 0; shiftIndex < 6; shiftIndex++) {
            int val = (int) ((stage1 >>> (7 * (5 - shiftIndex))) & 127L);
            int shift = val - decoderIndex;
            if (shift < 0) shift += 128;
            shifts[shiftIndex] = shift;
        }

        char[] chars = ((String) o).toCharArray();
        // Each char is XORed with the shift for its position, cycling through the six; a zero
        // shift stops the loop and leaves the rest of the text as it was, and an empty string
        // yields an empty result.
        for (int charIndex = 0; charIndex < chars.length; charIndex++) {
            int k = shifts[charIndex % shifts.length];
            if (k == 0) break;
            chars[charIndex] ^= k;
        }
        // Stored so later calls for this slot return at the first check.
        decodedStrings[i] = new String(chars);

        return i;
    }

    /**
     * Puts a String into each of the seven slots, which is what marks a slot as not yet resolved.
     */
    private static void initCache()
    {
        cache[0] = "";
        cache[1] = "";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
        cache[5] = "";
        cache[6] = "";
    }

    /**
     * Decodes the slot, loads the class by name with Class.forName on first use and replaces the
     * String with the Class, so later calls return the cached Class directly. A load failure is
     * rethrown as a RuntimeException carrying only the original's text, without its cause.
     */
    private static Class resolveClass(long seed, long index)
    {
        Class ret = null;
        int i = decodeString(seed, index);
        Object entry = cache[i];
        try
        {
            if (entry instanceof String) {
		ret = Class.forName(decodedStrings[i]);
                cache[i] = ret;
		return ret;
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception.toString());
        }
	return (Class)entry;
    }

    /**
     * Matches only this class's own declared fields, by exact name and identical type; returns
     * null if none match.
     */
    private static Field findDeclaredField(Class cls, String name, Class type)
    {
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Tries the class itself, then searches its interfaces depth-first, first match winning;
     * superclasses are not visited here, which is why resolveField walks them itself.
     */
    private static Field findField(Class cls, String name, Class type)
    {
        Field ret = findDeclaredField(cls, name, type);
        if (ret != null) return ret;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces == null) return null;
        for (int i = 0; i < ifaces.length; i++)
        {
            ret = findField(ifaces[i], name, type);
            if (ret != null) return ret;
        }
        return null;
    }

    // the decoded entry holds the owner class key, the field name and the type key, split by '\b'
    private static Field resolveField(long seed, long index)
    {
        // The text has exactly three parts: an owner class key, a field name and a type key, with
        // no separator after the last, since the type key is read to the end of the string.
        int i = decodeString(seed, index);
        Object entry = cache[i];
        if (entry instanceof String)
        {
            // The keys are base-36 longs passed to resolveClass; a key text of "k1" parses as
            // 20×36+1=721.
            int s = 0;
            int e = 0;
            String str = decodedStrings[i];
            e = str.indexOf('\b', s);
            Class declaring = resolveClass(Long.parseLong(str.substring(s, e), 36), 0L);
            s = e + 1;
            e = str.indexOf('\b', s);
            String fieldName = str.substring(s, e);
            s = e + 1;
            Class fieldType = resolveClass(Long.parseLong(str.substring(s), 36), 0L);
            // Searches declared fields, then each class's interfaces, moving up the superclass
            // chain; when getSuperclass returns null the walk continues from the class resolved
            // from a fixed key.
            Class clsDeclared = declaring;
            while (true)
            {
                Field field = findDeclaredField(clsDeclared, fieldName, fieldType);
                if (field != null)
                {
                    cache[i] = field;
                    return field;
                }
                Class[] ifaces = clsDeclared.getInterfaces();
                if (ifaces != null)
                {
                    for (int ii = 0; ii < ifaces.length; ii++)
                    {
                        Field field2 = findField(ifaces[ii], fieldName, fieldType);
                        if (field2 != null)
                        {
                            cache[i] = field2;
			    return field2;
                        }
                    }
                }
                // java.lang.Object ends the walk, so the loop terminates once the chain reaches
                // it.
                String name0 = clsDeclared.getName();
                if (name0.equals("java.lang.Object")) {
                    break;
                }
                clsDeclared = clsDeclared.getSuperclass();
                if (clsDeclared == null) {
                    clsDeclared = resolveClass(329290056974619L, 0L);
                }
            }
            // Reached only when no class or interface on the walk declares a matching field; the
            // message names the owner, the field type and the field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(declaring.getName())
                .append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        // A slot already resolved returns its cached Field without decoding or searching.
        return (Field) entry;
    }

    /**
     * A method matches only on equal name, identical return type, equal parameter count and
     * identical type at each position; the first match in getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int argc, Class[] types)
    {
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name))
            {
                continue;
            }
            if (method.getReturnType() != retType)
            {
                continue;
            }
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != argc)
            {
                continue;
            }
            boolean b = true;
            int k = 0;
            // Stops at the first differing parameter type, so b ends true only when every position
            // matches.
            while (k < argc && b)
            {
                if (parameterTypes[k] != types[k]) b = false;
                else k++;
            }
            if (b) {
                return method;
            }
        }
        return null;
    }

    /**
     * Same depth-first interface search as findField, applied to methods; superclasses are left to
     * resolveMethod.
     */
    private static Method findMethod(Class cls, String name, Class returnType, int parameterCount, Class[] parameterTypes)
    {
        Method ret = findDeclaredMethod(cls, name, returnType, parameterCount, parameterTypes);
        if (ret != null) return ret;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces == null) return null;
        for (int i = 0; i < ifaces.length; i++)
        {
            ret = findMethod(ifaces[i], name, returnType, parameterCount, parameterTypes);
            if (ret != null) return ret;
        }
        return null;
    }

    // the decoded entry holds the owner class key, the method name, the parameter type keys
    // and the return type key, split by '\b'
    private static Method resolveMethod(long seed, long index)
    {
        // Every type key, the last included, must be followed by '\b': the count loop and the
        // substring calls both depend on it. For "o\bm\bp\br\b" argCount becomes 2, leaving one
        // parameter type p, while r, the last key parsed, becomes the return type.
        int i = decodeString(seed, index);
        Object entry = cache[i];
        if (entry instanceof String)
        {
            int s = 0;
            int e = 0;
            char ch = '\b';
            String str = decodedStrings[i];
            e = str.indexOf(ch, s);
            Class declaring = resolveClass(Long.parseLong(str.substring(s, e), 36), 0L);
            s = e + 1;
            e = str.indexOf(ch, s);
            String methodName = str.substring(s, e);
            // Counts the separators after the one that ends the method name; with the trailing
            // separator this equals the number of type keys, parameters plus return type.
            int argCount = -1;
            s = e;
            do
            {
                argCount++; s++;
            } while ((s = str.indexOf(ch, s)) > -1);
            Class[] argTypes = new Class[argCount - 1];
            Class retType = null;
            // indexOf from e finds e itself, so s starts just past the name's separator, at the
            // first type key.
            s = str.indexOf(ch, e) + 1;
            for (int k = 0; k < argCount; k++)
            {
                e = str.indexOf(ch, s);
                retType = resolveClass(Long.parseLong(str.substring(s, e), 36), 0L);
                s = e + 1;
                if (k < argTypes.length) argTypes[k] = retType;
            }
            // First walk: declared methods up the superclass chain; a null superclass resolves the
            // fixed-key class and ends the walk.
            Class clsDeclared = declaring;
            while (true)
            {
                Method method = findDeclaredMethod(clsDeclared, methodName, retType, argTypes.length, argTypes);
                if (method != null)
                {
                    cache[i] = method;
                    return method;
                }
                String name = clsDeclared.getName();
                if (name.equals("java.lang.Object")) break;
                clsDeclared = clsDeclared.getSuperclass();
                if (clsDeclared == null)
                {
                    resolveClass(329290056974619L, 0L);
                    break;
                }
            }
            // Second walk: the interfaces of each class in the chain, starting again from the
            // owner, so a class's own methods take precedence over interface methods.
            clsDeclared = declaring;
            while (true)
            {
                Class[] ifaces = clsDeclared.getInterfaces();
                if (ifaces != null)
                {
                    for (int ii = 0; ii < ifaces.length; ii++)
                    {
                        Method m2 = findMethod(ifaces[ii], methodName, retType, argTypes.length, argTypes);
                        if (m2 != null)
                        {
                            cache[i] = m2;
			    return m2;
                        }
                    }
                }
                String name2 = clsDeclared.getName();
                if (name2.equals("java.lang.Object")) break;
                clsDeclared = clsDeclared.getSuperclass();
                if (clsDeclared == null) clsDeclared = resolveClass(329290056974619L, 0L);
            }
            // Reached when neither walk finds a match; the message lists owner, return type, name
            // and the parameter type names.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(declaring.getName())
                .append(' ').append(retType.getName()).append(' ')
                .append(methodName).append('(');
            for (int k = 0; k < argTypes.length; k++)
            {
                sb.append(argTypes[k].getName());
                if ((k + 1) < argTypes.length) sb.append("");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // A slot already resolved returns its cached Method.
        return (Method) entry;
    }

    // the first character of the name selects the kind of member access
private static MethodHandle resolveHandle(MethodHandles.Lookup lookup2, MutableCallSite ms, String name, MethodType mt, long access1, long access2)
    {
        char tag = name.charAt(0);
        Field field = null;
        Method method = null;
        try
        {
            MethodHandle target;
	    if (tag == 222 || tag == 164 || tag == 83 || tag == 74) {
                field = resolveField(access1, access2);
                Class declaringClass = field.getDeclaringClass();
                String fname = field.getName();
                Class type = field.getType();
                if (tag == 222) target = lookup2.findGetter(declaringClass, fname, type);
                else if (tag == 164) target = lookup2.findSetter(declaringClass, fname, type);
                else if (tag == 83) target = lookup2.findStaticGetter(declaringClass, fname, type);
                else target = lookup2.findStaticSetter(declaringClass, fname, type);
            } else {
                method = resolveMethod(access1, access2);
                Class declaringClass = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mt2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == '\u00f6') target = lookup2.findVirtual(declaringClass, mname, mt2);
		else if (tag == '\u00f1') target = lookup2.findStatic(declaringClass, mname, mt2);
		else target = lookup2.findSpecial(declaringClass, mname, mt2, declaringClass);
            }
            // Inserts two ignored long parameters just before the call type's last two positions,
            // so the handle accepts the two trailing key values every call site passes.
            target = MethodHandles.dropArguments(target, mt.parameterCount() - 2, long.class, long.class);
            return target;
        }
        catch (Exception e)
        {
            // Any lookup failure becomes a RuntimeException whose message joins the exception
            // class, the member found so far and the exception text; the original is not attached
            // as cause.
            StringBuilder sb2 = new StringBuilder();
            sb2.append(e.getClass().getName())
               .append("")
               .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
               .append("")
               .append(e.toString());
            throw new RuntimeException(sb2.toString());
        }
    }

    /**
     * The last two arguments are the keys and must be boxed Longs. The resolved handle becomes the
     * call site's target, cast to the site's type, so later calls reach the member directly; this
     * first call spreads all arguments into it.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup2, MutableCallSite ms, String name, MethodType mt, Object[] args)
    {
        try
        {
            MethodHandle target = resolveHandle(lookup2, ms, name, mt,  (Long) args[args.length - 2], (Long) args[args.length - 1]);
            ms.setTarget(MethodHandles.explicitCastArguments(target, mt));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable e)
        {
            // Any Throwable, checked or not, is rethrown as it is instead of being wrapped.
            throw rethrow(e);
        }
    }

    /**
     * The site's first target is the invoker handle with lookup, site, name and type bound in
     * front and the call's own arguments collected into an Object[]; the first call therefore runs
     * linkAndInvoke, which replaces that target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup2, String name, MethodType invocationType)
    {
        MutableCallSite site = new MutableCallSite(invocationType);
        MethodHandle tempTarget;
        try
        {
            tempTarget = MethodHandles.insertArguments(
                    invokerHandle().asCollector(Object[].class, invocationType.parameterCount()),
                    0, lookup2, site, name, invocationType);
            site.setTarget(MethodHandles.explicitCastArguments(tempTarget, invocationType));
        }
        catch (Exception e)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("").append("")
              .append(name).append("")
              .append(invocationType.toString());
            // Unlike the other failure paths, the cause is kept here.
            throw new RuntimeException(sb.toString(), e);
        }
        return site;
    }

    /**
     * The cast to T is erased, so the original throwable propagates unchanged; the
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        throw (T) throwable;
    }

    /**
     * Slot 0: the call site is built on first use and stored. A LinkageError is stored too, so
     * later calls rethrow the same error instead of linking again. The target is invoked with the
     * two longs and must return int[].
     */
    private static int[] fetchFlags(long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagsType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try
        {
            return (int[]) ((CallSite) linkage.get()).getTarget().invokeExact(access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the handle every call site is built from; a reflective failure is turned into a
     * LinkageError by Linkage.failure and stored like any other.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CompositeLayout.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The shape a bootstrap method must have: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type of the slot-0 call site: two longs in, int[] out.
     */
    private static MethodType flagsType()
    {
        Class<?>[] parameters = new Class<?>[]{long.class, long.class};
        return MethodType.methodType(int[].class, parameters);
    }

    /**
     * Slot 2; linked like fetchFlags but with wrapType, and returns whatever exception the linked
     * target produces.
     */
    private static RuntimeException wrapModeCheck(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Shared by all eleven exception wrappers: an exception and two longs in, an exception out;
     * Linkage.site rejects a site whose target has any other type.
     */
    private static MethodType wrapType()
    {
        Class<?>[] parameters = new Class<?>[]{RuntimeException.class, long.class, long.class};
        return MethodType.methodType(RuntimeException.class, parameters);
    }

    /**
     * Slot 3; same lazy linking, the frame and both longs passed through unchanged.
     */
    private static RuntimeException wrapKeyCheck(RuntimeException frame, long computeAccess, long adviseAccess)
    {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(frame, computeAccess, adviseAccess);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 4; the innermost stage for a failed Y style check in draw.
     */
    private static RuntimeException wrapYStyleCheck(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 5; the middle stage for a failed Y check and the first stage for a failed Y draw.
     */
    private static RuntimeException wrapYDraw(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6; the outermost Y stage, whose result draw throws.
     */
    private static RuntimeException wrapYSection(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 7; linked and invoked like the other wrappers.
     */
    private static RuntimeException wrapFlagCheck(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 8; same lazy linking with the shared wrapper type.
     */
    private static RuntimeException wrapXModeCheck(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 9; the innermost stage for a failed X style check.
     */
    private static RuntimeException wrapXStyleCheck(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 10; the middle stage for a failed X check and the first stage for a failed X draw.
     */
    private static RuntimeException wrapXDraw(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 11; the outermost X stage, whose result draw throws.
     */
    private static RuntimeException wrapXSection(RuntimeException exception, long access1, long access2)
    {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try
        {
            return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, access1, access2);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 12 holds the handle that bootstrap binds as each new site's first target; failures are
     * stored as in bootstrapHandle.
     */
    private static MethodHandle invokerHandle()
    {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(CompositeLayout.class, "", invokerType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linkage = Linkage.keep(12, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the parameter list of linkAndInvoke: lookup, site, name, type and the collected
     * arguments.
     */
    private static MethodType invokerType()
    {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that stopped it; one instance per slot is
     * kept for the life of the class.
     */
    private static final class Linkage
    {
        /**
         * Thirteen slots, indices 0 to 12, one per lazily linked accessor above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored Linkage when threads race, and both winner and
         * loser return that same stored instance.
         */
        static Linkage keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], the
         * MethodType passed third; errors propagate as they are and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup; the result is
         * passed through identity for the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, anything else
         * to IncompatibleClassChangeError, keeping the message. The new error's cause is the
         * exception's cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException ex)
        {
            if (ex.getCause() instanceof LinkageError)
            {
                return (LinkageError) ex.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            le = (ex instanceof IllegalAccessException) ? new IllegalAccessError(ex.getMessage()) : le;
            le = (ex instanceof NoSuchMethodException) ? new NoSuchMethodError(ex.getMessage()) : le;
            le = (ex instanceof NoSuchFieldException) ? new NoSuchFieldError(ex.getMessage()) : le;
            return (LinkageError) le.initCause((ex.getCause() == null) ? ex : ex.getCause());
        }

        /**
         * Throws t unchanged, checked or not, while typed to return a RuntimeException, so callers
         * can write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }
}
