/*
 * Draws a legend onto a Graphics2D in which each shown item gets a filled and outlined 20-unit
 * circle followed by its label, with items laid out downward or across. drawItems derives a
 * separate key for each helper from its three key parameters, skips items that fail the enabled or
 * visible checks, then advances the drawing position by the measured item size plus padding.
 * Exceptions raised while checking an item are handed to linkThrow helpers that call through call
 * sites bound on first use. The resolvers decode entries of a static string table once and replace
 * them with the Class, Field or Method they name. Linked results are kept in a shared
 * AtomicReferenceArray, so the first stored value is reused.
 */
package app.chart.render;

import app.style.Orientation;
import app.style.PaintStyle;
import app.chart.data.CellData;
import app.chart.model.LabelData;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Renderer für die Marker-Legende: zeichnet je Eintrag einen Kreis mit Beschriftung.
 */
public class MarkerLegendRenderer<ST extends PaintStyle, S extends LabelData> extends LegendBase<ST, S> {
    /**
     * Read from the plot context once at construction; getSymbolSize uses it for the marker size
     * of every non-Box item.
     */
    private final ST style;

    /**
     * Each slot first holds a String, and loadClass, resolveField or resolveMethod later overwrite
     * it with the resolved Class, Field or Method. That replacement is how later calls detect that
     * a slot is already resolved.
     */
    private static final Object[] cache = new Object[7];
    /**
     * Decoded text for the matching cache slot, written by decodeIndex. A non-null entry means the
     * slot has already been decoded, so it is never decoded twice.
     */
    private static final String[] names = new String[7];

    static {
        // Has to run before any resolver, because decodeIndex reads cache slots and expects them
        // to be filled.
        initNames();
    }

    public MarkerLegendRenderer(PlotContext<ST, S> plotContext) {
        super(plotContext);
        // Captured here so getSymbolSize can run without going through the context.
        style = plotContext.getStyle();
    }

    /**
     * Draws every shown item starting at the origin plus padding and restores the caller's
     * antialiasing hint at the end. With a positive keyHigh, an item also has to be visible, and
     * the position advances after each item. Otherwise only isEnabled is checked and x and y stay
     * put.
     */
    @Override
    public void drawItems(Graphics2D g2, int keyHigh, char keyMid, char keyLow) {
        // the three parameters form one key from which the keys of the called methods are derived
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // Each callee gets its own key: the combined key is XORed with a fixed constant and then
        // split to fit that callee's parameters. For a height key of 0x0000_1234_5678_9ABC, the
        // high part is 0x1234 (bits 63..32), the middle is 0x5678 (bits 31..16) and the low part
        // is 0x9ABC (bits 15..0).
        long heightKey = key ^ 0x593601d06b6cL;
        int heightKeyHigh = (int) (heightKey >>> 32);
        int heightKeyMid = (int) (heightKey << 32 >>> 48);
        int heightKeyLow = (int) (heightKey << 48 >>> 48);
        // Unlike the height key, the width key is split into bits 63..16 as a long and bits 15..0
        // as the low part.
        long widthKey = key ^ 0x72ad31146869L;
        long widthKeyHigh = widthKey >>> 16;
        int widthKeyLow = (int) (widthKey << 48 >>> 48);
        // The draw key uses the same 48-bit/16-bit split as the width key, matching drawLabel's
        // parameters.
        long drawKey = key ^ 0x72809184ef1dL;
        long drawKeyHigh = drawKey >>> 16;
        int drawKeyLow = (int) (drawKey << 48 >>> 48);
        // The layout key uses the same three-way split as the height key.
        long layoutKey = key ^ 0x50252df70a8L;
        int layoutKeyHigh = (int) (layoutKey >>> 32);
        int layoutKeyMid = (int) (layoutKey << 32 >>> 48);
        int layoutKeyLow = (int) (layoutKey << 48 >>> 48);
        int[] flags = null; // the linked flag's normal value
        // The start sits one padding inside the origin on both axes; with origin (10, 10) and
        // padding 5, the first circle's top-left corner is (15, 15).
        double x = this.originX + context.getStyle().padding();
        double y = originY + context.getStyle().padding();
        // Saved so the hint can be put back once drawing ends and the caller's Graphics2D keeps
        // its own setting.
        Object antiAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // Items are drawn in the iteration order of the values of this map, which decides their
        // order in the legend.
        Map<String, S> items = context.items();
        for (S item : items.values()) {
            if (flags != null) {
                return;
            }
            boolean shown;
            try {
                // isEnabled is the first check; an exception here does not skip the item but
                // leaves the method through the link helpers below.
                shown = item.isEnabled();
            } catch (RuntimeException e) {
                RuntimeException passed;
                try {
                    // The exception goes through three linked calls in turn, each one receiving
                    // the result of the previous one, and the third result is thrown. Every call
                    // passes the same two long keys.
                    throw linkThrow1(e, 6726442803320886650L, key);
                } catch (RuntimeException e1) {
                    passed = e1;
                }
                try {
                    throw linkThrow2(passed, 6726442803320886650L, key);
                } catch (RuntimeException e2) {
                    passed = e2;
                }
                throw linkThrow3(passed, 6726442803320886650L, key);
            }
            // With a positive keyHigh, a disabled item is skipped at once. An enabled item is then
            // judged by isVisible alone, so both checks must pass.
            if (keyHigh > 0 && flags == null) {
                if (!shown && flags == null) {
                    continue;
                }
                shown = item.isVisible();
            }
            try {
                // An item that failed its check draws nothing and does not move the position.
                if (!shown && flags == null) {
                    continue;
                }
            } catch (RuntimeException e) {
                throw linkThrow4(e, 6726442803320886650L, key);
            }
            // The labels are laid out before anything is measured, because both measureItemHeight
            // and measureItemWidth read this map.
            Map<String, Rectangle2D> labels = layoutLabels(layoutKeyHigh, (char) layoutKeyMid,
                (short) layoutKeyLow, item);
            // The height is measured against the fixed 20-unit symbol, even for Line-shaped items.
            float itemHeight = measureItemHeight(heightKeyHigh, (short) heightKeyMid,
                (char) heightKeyLow, labels, 20);
            // The circle is 20 by 20 with (x, y) as its top-left corner; it is filled first so the
            // outline is drawn over the edge of the fill.
            Shape circle = new Ellipse2D.Double(x, y, 20.0, 20.0);
            g2.setColor(item.getFillColor());
            g2.fill(circle);
            g2.setStroke(item.getStroke());
            g2.setColor(item.getLineColor());
            g2.draw(circle);
            // The label starts one padding to the right of the circle: with x = 15 and padding 5,
            // labelX = 15 + 20 + 5 = 40.
            double labelX = x + 20.0 + context.getStyle().padding();
            boolean vertical = false;
            try {
                drawLabel(drawKeyHigh, g2, labels, 20, labelX, (short) drawKeyLow, y);
                if (keyHigh > 0 && flags == null) {
                    // The orientation is read only on the positive-keyHigh path; otherwise
                    // vertical stays false.
                    vertical = context.getStyle().orientation() == Orientation.Vertical;
                }
            } catch (RuntimeException e) {
                // A failure while drawing the label or reading the style goes through one linked
                // call before being thrown.
                throw linkThrow5(e, 6726442803320886650L, key);
            }
            if (keyHigh > 0 && flags == null) {
                if (vertical) {
                    // Vertical layout moves down by the item height plus padding and keeps x, so
                    // labels stack in one column.
                    y += itemHeight + context.getStyle().padding();
                } else {
                    // Horizontal layout measures the item with a symbol width of 20, or the
                    // style's line width for Line-shaped items. With a line width of 2, the width
                    // is measured with 2 instead of 20.
                    int symbolSize = 20;
                    if (item.getShape() == MarkerShape.Line) {
                        symbolSize = context.getStyle().lineWidth();
                    }
                    float itemWidth = measureItemWidth(labels, widthKeyHigh, symbolSize, (char) widthKeyLow);
                    // x moves right by the item width plus padding, while y stays on the same row.
                    x += itemWidth + context.getStyle().padding();
                }
            }
            if (flags != null) {
                break;
            }
        }
        // Puts back the hint saved before the loop, which may be null if the caller never set one.
        g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            antiAliasing);
    }

    /**
     * Box-shaped items use the fixed 20 units that drawItems also uses for its circle; every other
     * shape takes the marker size from the style.
     */
    public double getSymbolSize(S item) {
        if (item.getShape() == MarkerShape.Box) {
            return 20;
        }
        return style.getMarkerSize();
    }

    /**
     * The three key parameters are ignored here. The cell is treated as an item, so a cell that is
     * not a LabelData fails the cast with a ClassCastException.
     */
    @Override
    public double symbolWidth(int keyHigh, int keyMid, CellData cell, int keyLow) {
        return getSymbolSize((S) cell);
    }

    // decodes the name stored at the index packed into the key, once
    private static int decodeIndex(long callSiteKey, long classKey) {
        // classKey is copied into both its low and high 16 bits before the XOR, so a classKey of 0
        // leaves callSiteKey unchanged. The table index is the top 18 bits of the result.
        long secret = callSiteKey ^ (((classKey << 48) | classKey));
        int index = (int) (secret >>> 46);
        // A slot that was already decoded returns at once, so the XOR below is applied only once
        // per slot.
        if (names[index] != null) {
            return index;
        }
        Object item = cache[index];
        // A slot that already holds a resolved object needs no decoding, and its index is returned
        // as is.
        if (item instanceof String == false) {
            return index;
        }
        // Bits 47..42 give a 6-bit value from 0 to 63, which the switch maps to another value; 63
        // falls to the default branch.
        int alphaKey = ((int) ((secret >>> 42) & 0x3F));
        switch (alphaKey) {
        case 0:
            alphaKey = 57;
            break;
        case 1:
            alphaKey = 60;
            break;
        case 2:
            alphaKey = 20;
            break;
        case 3:
            alphaKey = 22;
            break;
        case 4:
            alphaKey = 45;
            break;
        case 5:
            alphaKey = 47;
            break;
        case 6:
            alphaKey = 49;
            break;
        case 7:
            alphaKey = 46;
            break;
        case 8:
            alphaKey = 44;
            break;
        case 9:
            alphaKey = 10;
            break;
        case 10:
            alphaKey = 0;
            break;
        case 11:
            alphaKey = 58;
            break;
        case 12:
            alphaKey = 50;
            break;
        case 13:
            alphaKey = 37;
            break;
        case 14:
            alphaKey = 35;
            break;
        case 15:
            alphaKey = 19;
            break;
        case 16:
            alphaKey = 56;
            break;
        case 17:
            alphaKey = 38;
            break;
        case 18:
            alphaKey = 8;
            break;
        case 19:
            alphaKey = 7;
            break;
        case 20:
            alphaKey = 34;
            break;
        case 21:
            alphaKey = 36;
            break;
        case 22:
            alphaKey = 54;
            break;
        case 23:
            alphaKey = 15;
            break;
        case 24:
            alphaKey = 28;
            break;
        case 25:
            alphaKey = 3;
            break;
        case 26:
            alphaKey = 4;
            break;
        case 27:
            alphaKey = 26;
            break;
        case 28:
            alphaKey = 29;
            break;
        case 29:
            alphaKey = 41;
            break;
        case 30:
            alphaKey = 48;
            break;
        case 31:
            alphaKey = 11;
            break;
        case 32:
            alphaKey = 51;
            break;
        case 33:
            alphaKey = 24;
            break;
        case 34:
            alphaKey = 18;
            break;
        case 35:
            alphaKey = 25;
            break;
        case 36:
            alphaKey = 39;
            break;
        case 37:
            alphaKey = 43;
            break;
        case 38:
            alphaKey = 31;
            break;
        case 39:
            alphaKey = 5;
            break;
        case 40:
            alphaKey = 33;
            break;
        case 41:
            alphaKey = 55;
            break;
        case 42:
            alphaKey = 62;
            break;
        case 43:
            alphaKey = 52;
            break;
        case 44:
            alphaKey = 27;
            break;
        case 45:
            alphaKey = 63;
            break;
        case 46:
            alphaKey = 61;
            break;
        case 47:
            alphaKey = 40;
            break;
        case 48:
            alphaKey = 2;
            break;
        case 49:
            alphaKey = 30;
            break;
        case 50:
            alphaKey = 1;
            break;
        case 51:
            alphaKey = 21;
            break;
        case 52:
            alphaKey = 23;
            break;
        case 53:
            alphaKey = 14;
            break;
        case 54:
            alphaKey = 16;
            break;
        case 55:
            alphaKey = 17;
            break;
        case 56:
            alphaKey = 6;
            break;
        case 57:
            alphaKey = 59;
            break;
        case 58:
            alphaKey = 32;
            break;
        case 59:
            alphaKey = 12;
            break;
        case 60:
            alphaKey = 9;
            break;
        case 61:
            alphaKey = 13;
            break;
        case 62:
            alphaKey = 53;
            break;
        default:
            alphaKey = 42;
            break;
        }
        // Bits 41..0 are cut into six 7-bit groups, most significant first. The mapped value is
        // subtracted from each group, modulo 128: a group of 10 with a mapped value of 20 gives 10
        // - 20 + 128 = 118.
        int[] waveKeys = new int[6];
        for (int i = 0; i < waveKeys.length; i++) {
            int delta = ((int) ((secret >>> ((waveKeys.length - i - 1) * 7)) & 0x7F))
                - alphaKey;
            if (delta < 0) {
                delta += 128;
            }
            waveKeys[i] = delta;
        }
        char[] chars = ((String) item).toCharArray();
        // Characters are XORed with the six group keys in turn. A zero key stops the loop and
        // leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            int delta = waveKeys[i % waveKeys.length];
            if (delta == 0) {
                break;
            }
            chars[i] ^= delta;
        }
        // Only names receives the decoded text, while cache keeps the String so the resolvers can
        // still tell the slot is unresolved.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Fills all seven slots that decodeIndex reads.
     */
    private static void initNames() {
        cache[0] = "";
        cache[1] = "";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
        cache[5] = "";
        cache[6] = "";
    }

    /**
     * On first use the decoded name is loaded with Class.forName and the Class replaces the String
     * in the slot, so later calls return the cached Class. Load failures are rethrown as a
     * RuntimeException carrying only the exception's text.
     */
    private static Class loadClass(long callSiteKey, long classKey) {
        int index = decodeIndex(callSiteKey, classKey);
        Object item = cache[index];
        try {
            if (item instanceof String) {
                Class clazz = Class.forName(names[index]);
                cache[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) item;
    }

    /**
     * Matches only fields declared directly on clazz, by exact name and by identical type object,
     * and returns null if none match.
     */
    private static Field _findDeclaredField(Class clazz, String name,
        Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name)) {
                continue;
            }
            if (field.getType() != type) {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * Searches clazz and then, depth first, each of its superinterfaces, which are the places
     * where interface constants are declared.
     */
    private static Field _findField(Class clazz, String name, Class type) {
        Field field = _findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = _findField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    // descriptor: owner class key, name and field type key, separated by '\b'
    private static Field resolveField(long callSiteKey, long classKey) {
        // A slot that already holds a Field returns it directly, so a descriptor is parsed only
        // until the first successful lookup.
        int index = decodeIndex(callSiteKey, classKey);
        Object item = cache[index];
        if (!(item instanceof String)) {
            return (Field) item;
        }
        String descriptor = names[index];
        // The descriptor is split at its first two '\b' characters. The owner and type parts are
        // base-36 numbers used as keys for loadClass with a class key of 0; for example, "1z"
        // parses to 71.
        int s2 = descriptor.indexOf('\b');
        Class clazz = loadClass(Long.parseLong(
            descriptor.substring(0, s2), 36), 0x0L);
        int s3 = descriptor.indexOf('\b', s2 + 1);
        String name = descriptor.substring(s2 + 1, s3);
        Class type = loadClass(Long.parseLong(
            descriptor.substring(s3 + 1), 36), 0x0L);
        // Each class on the way up the chain is checked for a declared field first and then
        // through its interfaces. The walk stops after java.lang.Object has been checked.
        Class curr = clazz;
        while (true) {
            Field field = _findDeclaredField(curr, name, type);
            if (field != null) {
                cache[index] = field;
                return field;
            }
            Class[] interfaces = curr.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = _findField(interfaces[i], name, type);
                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }
                }
            }
            if (curr.getName().equals("java.lang.Object")) {
                break;
            }
            curr = curr.getSuperclass();
            // A class with no superclass, such as an interface, continues the walk from a class
            // loaded through a fixed key.
            if (curr == null) curr = loadClass(317627370215289L, 0x0L);
        }
        // Reached only when no class or interface on the chain declares a field with that name and
        // type.
        StringBuffer nsme = new StringBuffer();
        nsme.append("NoSuchFieldException in ");
        nsme.append(clazz.getName());
        nsme.append(' ');
        nsme.append(type.getName());
        nsme.append(' ');
        nsme.append(name);
        throw new RuntimeException(nsme.toString());
    }

    /**
     * A method has to match the name, the identical return type, the parameter count and each
     * parameter type by identity. Overloads that differ only in parameter types are therefore told
     * apart.
     */
    private static Method _findDeclaredMethod(Class clazz, String name,
        Class returnType, int argCount, Class[] argList) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getReturnType() != returnType) {
                continue;
            }
            Class[] types = method.getParameterTypes();
            if (types.length != argCount) {
                continue;
            }
            boolean b = true;
            for (int i = 0; i < argCount; i++) {
                if (types[i] == argList[i]) {
                    continue;
                }
                b = false;
                break;
            }
            if (!b) {
                continue;
            }
            return method;
        }
        return null;
    }

    /**
     * Searches clazz first, then its superinterfaces depth first, and returns the first match
     * found.
     */
    private static Method _findMethod(Class clazz, String name,
        Class returnType, int argCount, Class[] argList) {
        Method method = _findDeclaredMethod(clazz, name,
            returnType, argCount, argList);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = _findMethod(interfaces[i], name,
                    returnType, argCount, argList);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    // descriptor: owner class key, name, parameter type keys and return type key, separated by '\b'
    private static Method resolveMethod(long callSiteKey, long classKey) {
        // A resolved Method in the slot is returned directly, without parsing the descriptor
        // again.
        int index = decodeIndex(callSiteKey, classKey);
        Object item = cache[index];
        if (!(item instanceof String)) {
            return (Method) item;
        }
        String descriptor = names[index];
        int s2 = descriptor.indexOf('\b');
        Class clazz = loadClass(Long.parseLong(
            descriptor.substring(0, s2), 36), 0x0L);
        int s3 = descriptor.indexOf('\b', s2 + 1);
        String name = descriptor.substring(s2 + 1, s3);
        // Counts the '\b' characters after the one that ends the name, because each type key ends
        // with one. For "A\bB\bR\b" after the name, s = 3 and argCount = 2.
        int s = -1;
        int scan = s3;
        do {
            s++;
            scan++;
        } while ((scan = descriptor.indexOf('\b', scan)) > -1);
        int argCount = s - 1;
        Class returnType = null;
        Class[] argList = new Class[argCount];
        int start = s3 + 1;
        // All s keys are loaded in order. The first argCount become the parameter types, and
        // returnType is left holding the last one.
        for (int l = 0; l < s; l++) {
            int index2 = descriptor.indexOf('\b', start);
            returnType = loadClass(Long.parseLong(
                descriptor.substring(start, index2), 36), 0x0L);
            if (l < argCount) {
                argList[l] = returnType;
            }
            start = index2 + 1;
        }
        // The first pass checks only declared methods on the class and its superclasses, so an
        // inherited implementation is found before any interface declaration.
        Class curr = clazz;
        while (true) {
            Method method = _findDeclaredMethod(curr, name,
                returnType, argCount, argList);
            if (method != null) {
                cache[index] = method;
                return method;
            }
            if (curr.getName().equals("java.lang.Object")) {
                break;
            }
            curr = curr.getSuperclass();
            // A class with no superclass ends the first pass after loading the class behind a
            // fixed key.
            if (curr == null) {
                loadClass(317627370215289L, 0x0L);
                break;
            }
        }
        // The second pass looks through the interfaces at every level of the same chain for a
        // matching method.
        curr = clazz;
        while (true) {
            Class[] interfaces = curr.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method method = _findMethod(interfaces[i], name,
                        returnType, argCount, argList);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                }
            }
            if (curr.getName().equals("java.lang.Object")) {
                break;
            }
            curr = curr.getSuperclass();
            if (curr == null) curr = loadClass(317627370215289L, 0x0L);
        }
        // The message names the owner, return type, method name and parameter types of the method
        // that could not be found.
        StringBuffer nsme = new StringBuffer();
        nsme.append("NoSuchMethodException in ");
        nsme.append(clazz.getName());
        nsme.append(' ');
        nsme.append(returnType.getName());
        nsme.append(' ');
        nsme.append(name);
        nsme.append('(');
        for (int k = 0; k < argCount; k++) {
            nsme.append(argList[k].getName());
            if (k + 1 < argCount) {
                nsme.append("");
            }
        }
        nsme.append(')');
        throw new RuntimeException(nsme.toString());
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. get throws the
     * stored error on every use, so a failed link is not retried.
     */
    private static final class LinkCell {
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * One slot per linked item: 0 for the int-array call site, 1 for the bootstrap handle, 2
         * to 6 for linkThrow1 to linkThrow5, and 7 for the bootstrapInvoke handle.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(8);

        static LinkCell keep(int index, Object value, LinkageError error) {
            // compareAndSet from null keeps whichever cell was stored first when threads race, and
            // returning the stored cell means every caller uses that same cell.
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with the lookup, name and type. The result is accepted only
         * if it is a CallSite whose target type equals the requested MethodType in values[2].
         * Errors pass through unchanged, and any other Throwable is wrapped in a
         * BootstrapMethodError.
         */
        static Object create(MethodHandle mh, Object ... values) {
            try {
                Object value = mh.invokeWithArguments(values);
                if (value instanceof CallSite == false) throw new ClassCastException();
                if (((CallSite)value).getTarget().type().equals(values[2]) == false) throw new WrongMethodTypeException();
                return value;
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle mh, Object ... values) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)values[2]).invoke(mh.invokeWithArguments(values));
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError: an existing LinkageError
         * cause is returned as is. IllegalAccess, NoSuchMethod and NoSuchField map to their Error
         * counterparts, and anything else becomes IncompatibleClassChangeError. The cause is the
         * original cause, or else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast lets any Throwable, checked ones included, be thrown without being
         * declared. The RuntimeException return type lets callers write "throw pass(t)" so the
         * compiler sees the statement end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    // the first character of the name selects getter, setter, static access or the kind of call
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
            MutableCallSite callSite, String name, MethodType type, long callSiteKey, long classKey) {
        // The character code picks the kind of access: 214, 249, 87 and 121 resolve a field as
        // getter, setter, static getter or static setter. 108 resolves a virtual method, 164 a
        // static one, and any other code a special call with the declaring class as caller.
        char access = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            if (access == 214 || access == 249 || access == 87
                    || access == 121) {
                field = resolveField(callSiteKey, classKey);
                Class clazz = field.getDeclaringClass();
                String fieldName = field.getName();
                Class type2 = field.getType();
                if (access == 214) {
                    handle = lookup.findGetter(clazz, fieldName, type2);
                } else
                if (access == 249) {
                    handle = lookup.findSetter(clazz, fieldName, type2);
                } else
                if (access == 87) {
                    handle = lookup.findStaticGetter(clazz, fieldName, type2);
                } else {
                    handle = lookup.findStaticSetter(clazz, fieldName, type2);
                }
            } else {
                method = resolveMethod(callSiteKey, classKey);
                Class clazz = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType type2 = MethodType.methodType(
                    method.getReturnType(),
                    method.getParameterTypes());
                if (access == 108) {
                    handle = lookup.findVirtual(clazz, methodName, type2);
                } else
                if (access == 164) {
                    handle = lookup.findStatic(clazz, methodName, type2);
                } else {
                    handle = lookup.findSpecial(clazz, methodName, type2, clazz);
                }
            }
            // The resolved handle does not take the two trailing long keys that the call site
            // passes, so two ignored long parameters are added at that position. For a site type
            // (RuntimeException, long, long), they go in at index 1.
            return MethodHandles.dropArguments(handle,
                type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose text names the exception, the
            // member that was being resolved, if any, and the exception's own message.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append("");
            sb.append(field != null ? field.toString()
                : (method != null ? method.toString() : " null "));
            sb.append("");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first invocation of a call site. It reads the keys from the last two arguments
     * and resolves the target handle. The call site is then retargeted so later calls skip this
     * path, and the current call is answered by spreading args into the new handle.
     */
    private static Object bootstrapInvoke(
        MethodHandles.Lookup lookup, MutableCallSite callSite, String name,
        MethodType type, Object[] args) {
        try {
            long callSiteKey = (Long)args[args.length - 2];
            long classKey = (Long)args[args.length - 1];
            MethodHandle handle
                = resolveHandle(lookup, callSite, name, type, callSiteKey, classKey);
            // Casting to the site type is needed because setTarget rejects a handle whose type
            // differs from the call site's type.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a call site whose first target collects all arguments into an Object[] and calls
     * bootstrapInvoke with the lookup, the site itself, the name and the type already bound.
     * Linking therefore waits until the first actual call.
     */
    private static CallSite bootstrap(
        MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = bootstrapInvokeHandle().asCollector(
                Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(
                handle, 0, lookup, callSite, name, type);
            handle = MethodHandles.explicitCastArguments(handle, type);
            callSite.setTarget(handle);
        } catch (Exception e) {
            String m = "";
            m += "";
            m += name;
            m += "";
            m += type.toString();
            throw new RuntimeException(m, e);
        }
        return callSite;
    }

    /**
     * Same unchecked-cast technique as LinkCell.pass: the Throwable from resolving or invoking
     * leaves unchanged, whether checked or not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(
        Throwable t) throws T {
        throw (T)t;
    }

    private static int[] linkIntArray(long ki, long sec) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null)
        try {
            cell = LinkCell.keep(0, LinkCell.create(bootstrapHandle(), MethodHandles.lookup(),
                "", intArrayType()), null);
        } catch (LinkageError ex) {
            cell = LinkCell.keep(0, null, ex);
        }
        try {
            return (int[])((CallSite)cell.get()).getTarget().invokeExact(ki, sec);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * The handle is looked up once and cached in slot 1; a lookup failure is stored as a
     * LinkageError and thrown again on every call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null)
        try {
            cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(
                MarkerLegendRenderer.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            cell = LinkCell.keep(1, null, LinkCell.failure(ex));
        } catch (LinkageError ex) {
            cell = LinkCell.keep(1, null, ex);
        }
        return (MethodHandle)cell.get();
    }

    /**
     * The type (Lookup, String, MethodType) returning CallSite, which create invokes with exactly
     * those three values.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[] {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType intArrayType() {
        Class<?>[] args = new Class[] {
            long.class, long.class
        };
        return MethodType.methodType(int[].class, args);
    }

    /**
     * Links its call site into slot 2 on first use and then calls it. invokeExact needs the
     * argument types and the RuntimeException cast to match throwType exactly, or it throws
     * WrongMethodTypeException.
     */
    private static RuntimeException linkThrow1(RuntimeException ex, long callSiteKey, long classKey) {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null)
        try {
            cell = LinkCell.keep(2, LinkCell.create(bootstrapHandle(), MethodHandles.lookup(),
                "", throwType()), null);
        } catch (LinkageError err) {
            cell = LinkCell.keep(2, null, err);
        }
        try {
            return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact(ex, callSiteKey, classKey);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * The call site type shared by all five linkThrow helpers: an exception and two long keys in,
     * a RuntimeException out.
     */
    private static MethodType throwType() {
        Class<?>[] args = new Class[] {
            RuntimeException.class, long.class, long.class
        };
        return MethodType.methodType(RuntimeException.class, args);
    }

    /**
     * Same as linkThrow1 but bound to its own slot 3, so each helper has a separate call site and
     * a separate link result.
     */
    private static RuntimeException linkThrow2(RuntimeException ex, long callSiteKey, long classKey) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null)
        try {
            cell = LinkCell.keep(3, LinkCell.create(bootstrapHandle(), MethodHandles.lookup(),
                "", throwType()), null);
        } catch (LinkageError err) {
            cell = LinkCell.keep(3, null, err);
        }
        try {
            return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact(ex, callSiteKey, classKey);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Uses slot 4; in drawItems it is the third helper in the chain, and its result is the
     * exception that is actually thrown.
     */
    private static RuntimeException linkThrow3(RuntimeException ex, long callSiteKey, long classKey) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null)
        try {
            cell = LinkCell.keep(4, LinkCell.create(bootstrapHandle(), MethodHandles.lookup(),
                "", throwType()), null);
        } catch (LinkageError err) {
            cell = LinkCell.keep(4, null, err);
        }
        try {
            return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact(ex, callSiteKey, classKey);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Uses slot 5, for failures in the shown check of drawItems.
     */
    private static RuntimeException linkThrow4(RuntimeException ex, long callSiteKey, long classKey) {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null)
        try {
            cell = LinkCell.keep(5, LinkCell.create(bootstrapHandle(), MethodHandles.lookup(),
                "", throwType()), null);
        } catch (LinkageError err) {
            cell = LinkCell.keep(5, null, err);
        }
        try {
            return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact(ex, callSiteKey, classKey);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Uses slot 6, for failures while drawing a label or reading the orientation.
     */
    private static RuntimeException linkThrow5(RuntimeException ex, long callSiteKey, long classKey) {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null)
        try {
            cell = LinkCell.keep(6, LinkCell.create(bootstrapHandle(), MethodHandles.lookup(),
                "", throwType()), null);
        } catch (LinkageError err) {
            cell = LinkCell.keep(6, null, err);
        }
        try {
            return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact(ex, callSiteKey, classKey);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * The handle that bootstrap wraps as the first target of each call site, cached in slot 7 with
     * the same failure caching as bootstrapHandle.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null)
        try {
            cell = LinkCell.keep(7, MethodHandles.lookup().findStatic(
                MarkerLegendRenderer.class, "", bootstrapInvokeType()), null);
        } catch (ReflectiveOperationException ex) {
            cell = LinkCell.keep(7, null, LinkCell.failure(ex));
        } catch (LinkageError ex) {
            cell = LinkCell.keep(7, null, ex);
        }
        return (MethodHandle)cell.get();
    }

    /**
     * The type must match bootstrapInvoke's parameters, because bootstrap binds the first four and
     * collects the rest into the Object[].
     */
    private static MethodType bootstrapInvokeType() {
        Class<?>[] args = new Class[] {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class,
            MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, args);
    }

}
