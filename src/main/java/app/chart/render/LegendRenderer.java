/*
 * Draws a chart legend and resolves members reflectively. drawItems walks the context's items,
 * fills a square swatch in each cell's colour, draws its labels beside it, and steps down or
 * across according to the style's orientation; antialiasing is switched on for the loop and
 * restored afterwards. Failures inside the loop go through call sites built at run time. A site
 * starts with an invoker target, resolves a class, field or method named by a text decoded from a
 * static cache, then retargets itself to a handle for that member. Resolved members, decoded texts
 * and linked sites are kept in static arrays shared by all instances and threads.
 */
package app.chart.render;

import app.style.Orientation;
import app.style.CellStyle;
import app.chart.data.CellData;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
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
 * The type parameters are only passed on to LegendBase. originX, originY and context are inherited
 * fields that drawItems reads.
 */
public class LegendRenderer <ST extends CellStyle, S extends CellData> extends LegendBase<ST, S> {
    /**
     * Encoded strings, replaced by the classes, fields and methods they resolve to.
     */
    private static final Object[] resolvedCache = new Object[7];
    /**
     * Decoded strings by index.
     */
    private static final String[] decodedStrings = new String[7];

    static {
        // Runs once, when the class is initialized, so each cache slot holds a String before any
        // resolver reads it.
        initCache();
    }

    /**
     * Fills the cache with the encoded strings.
     */
    private static void initCache() {
        // A String in a slot means "not yet resolved". resolveClass, resolveField and
        // resolveMethod replace it with the loaded Class, Field or Method, and later calls return
        // that object directly.
        Object[] cache = LegendRenderer.resolvedCache;
        cache[0] = "";
        cache[1] = "";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
        cache[5] = "";
        cache[6] = "";
    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    /**
     * Resolves the class named by the decoded string.
     */
    private static Class resolveClass(long salt, long code) {
        Class clazz = null;
        // This call chooses the slot from the key pair. It also makes sure decodedStrings holds
        // the slot's decoded text before that text is read on the next lines.
        int index = decodeStringIndex(salt, code);
        Object value = resolvedCache[index];
        try {
            // Only an unresolved slot is loaded with Class.forName. The Class then replaces the
            // String, so the next call with the same keys takes the cast at the end instead.
            if (value instanceof String) {
                clazz = Class.forName(decodedStrings[index]);
                resolvedCache[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            // Any loading failure, such as ClassNotFoundException, becomes an unchecked
            // RuntimeException that carries only the original's toString text, with no chained
            // cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) value;
    }

    /**
     * Finds a field declared by the class itself.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class fieldReturnType) {
        // Matches only fields that clazz declares itself, of any visibility. The name must be
        // equal and the type identical by ==, so a field declared as a subtype or supertype of
        // fieldReturnType does not match. Returns null when nothing matches.
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0, n = fields.length; i < n; i++) {
            Field field = fields[i];
            if (field.getName().equals(fieldName) && field.getType() == fieldReturnType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Finds a field in the class or its interfaces.
     */
    private static Field findField(Class clazz, String fieldName, Class fieldReturnType) {
        // Checks the class's own fields first, then each directly implemented interface
        // recursively, depth first in getInterfaces order. Superclasses are not visited here;
        // resolveField walks that chain itself.
        Field field = findDeclaredField(clazz, fieldName, fieldReturnType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], fieldName, fieldReturnType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the field described by the decoded string.
     */
    private static Field resolveField(long salt, long code) {
        int index = decodeStringIndex(salt, code);
        Object value = resolvedCache[index];
        if (!(value instanceof String)) {
            return (Field) value;
        }
        // The decoded text has three parts split by char 8, which is '\b': the owner class key,
        // the field name and the field type key. Both keys are base-36 numbers that are fed back
        // to resolveClass as the salt, with code 0.
        String baseData = decodedStrings[index];
        int start = 0; 
        // If the splitter is missing, indexOf returns -1 and the substring call throws
        // StringIndexOutOfBoundsException.
        int end = baseData.indexOf(8, start);
        String owner = baseData.substring(start, end); 
        // Base-36 parsing reads the digits 0 to 9 and the letters a to z. For example, "z" gives
        // 35 and "10" gives 36.
        Class owner2 = resolveClass(Long.parseLong(owner, 36), 0L);
        start = end + 1;
        end = baseData.indexOf(8, start);
        String fieldName = baseData.substring(start, end); 
        start = end + 1;
        String fieldReturnTypeName = baseData.substring(start);
        Class fieldReturnType = resolveClass(Long.parseLong(fieldReturnTypeName, 36), 0L);
        Class cc = owner2;
        // Walks from the owner up the superclass chain. At each level it checks the declared
        // fields first and then the interfaces, and it caches the first match. After
        // java.lang.Object has been searched without a match, it throws a RuntimeException naming
        // the owner, the type and the field.
        while (true) {
            Field field = findDeclaredField(cc, fieldName, fieldReturnType);
            if (field != null) {
                resolvedCache[index] = field;
                return field;
            }
            Class[] interfaces = cc.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = findField(interfaces[i], fieldName, fieldReturnType);
                    if (field != null) {
                        resolvedCache[index] = field;
                        return field;
                    }
                }
            }
            if (cc.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner2.getName()).append(' ').append(fieldReturnType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            } else if ((cc = cc.getSuperclass()) == null) {
                cc = resolveClass(314040648468435L, 0L);
            }
        }
    }

    /**
     * Finds a method declared by the class itself.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class methodReturnType, int methodArgumentNum, Class[] methodArgumentClasses) {
        // A match needs the same name, an identical return type and identical parameter types in
        // order. methodArgumentClasses must hold at least methodArgumentNum entries. If several
        // methods match, the first in getDeclaredMethods order wins, and the JDK does not fix that
        // order.
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0, n = methods.length; i < n; i++) {
            Method method = methods[i];
            if (method.getName().equals(methodName) && method.getReturnType() == methodReturnType) {
                Class[] paramClasses = method.getParameterTypes();
                if (paramClasses.length == methodArgumentNum) {
                    boolean result = true;
                    // For example, a wanted list (int, String) fails here at j = 1 against a
                    // method taking (int, Object), because String != Object.
                    for (int j = 0; j < methodArgumentNum; j++) {
                        if (paramClasses[j] != methodArgumentClasses[j]) {
                            result = false;
                            break;
                        }
                    }
                    if (result) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds a method in the class or its interfaces.
     */
    private static Method findMethod(Class clazz, String methodName, Class methodReturnType, int methodArgumentNum, Class[] methodArgumentClasses) {
        // Same search order as findField: the class's own methods first, then its interfaces
        // recursively, and never its superclasses.
        Method method = findDeclaredMethod(clazz, methodName, methodReturnType, methodArgumentNum, methodArgumentClasses);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod(interfaces[i], methodName, methodReturnType, methodArgumentNum, methodArgumentClasses);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the method described by the decoded string.
     */
    private static Method resolveMethod(long salt, long code) {
        int index = decodeStringIndex(salt, code);
        Object value = resolvedCache[index];
        if (!(value instanceof String)) {
            return (Method) value;
        }
        char decodeMethodSplitter = '\b';
        // The decoded text is: owner key, method name, then one type key per parameter, then the
        // return type key. Each part ends with '\b'. The keys are base-36 class keys, as in
        // resolveField.
        String baseData = decodedStrings[index];
        int start = 0; 
        int end = baseData.indexOf(decodeMethodSplitter, start);
        String owner = baseData.substring(start, end);
        Class owner2 = resolveClass(Long.parseLong(owner, 36), 0L);
        start = end + 1;
        end = baseData.indexOf(decodeMethodSplitter, start);
        String methodName = baseData.substring(start, end);
        // Count the type entries after the name; the last one is the return type
        int countAll = -1;
        int next = end;
        do {
            countAll++;
            next++;
        } while ((next = baseData.indexOf(decodeMethodSplitter, next)) > -1);
        Class methodReturnType = null;
        Class[] classes = new Class[countAll - 1];
        start = end + 1;
        for (int i = 0; i < countAll; i++) {
            end = baseData.indexOf(decodeMethodSplitter, start);
            String className = baseData.substring(start, end);
            Class cls = resolveClass(Long.parseLong(className, 36), 0L);
            if (i < classes.length) {
                classes[i] = cls;
            } else {
                methodReturnType = cls;
            }
            start = end + 1;
        }
        // First pass: it searches the methods that each class declares, from the owner up to
        // java.lang.Object, without looking at interfaces.
        Class cc = owner2;
        while (true) {
            Method method = findDeclaredMethod(cc, methodName, methodReturnType, classes.length, classes);
            if (method != null) {
                resolvedCache[index] = method;
                return method;
            }
            if (cc.getName().equals("java.lang.Object")) {
                break;
            }
            cc = cc.getSuperclass();
            if (cc == null) {
                resolveClass(314040648468435L, 0L);
                break;
            }
        }
        // Second pass: it starts from the owner again and searches the interfaces at each level
        // recursively. For an interface owner, getSuperclass gives null and the walk moves on to
        // the class from the fixed key.
        cc = owner2;
        while (true) {
            Class[] interfaces = cc.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method method = findMethod(interfaces[i], methodName, methodReturnType, classes.length, classes);
                    if (method != null) {
                        resolvedCache[index] = method;
                        return method;
                    }
                }
            }
            if (cc.getName().equals("java.lang.Object")) {
                break;
            }
            cc = cc.getSuperclass();
            if (cc == null) {
                cc = resolveClass(314040648468435L, 0L);
            }
        }
        // Reached only when both passes fail. The message lists the owner, the return type, the
        // name and the parameter type names.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner2.getName()).append(' ')
                .append(methodReturnType.getName()).append(' ')
                .append(methodName).append('(');
        for (int i = 0; i < classes.length; i++) {
            sb.append(classes[i].getName());
            if (i + 1 < classes.length) {
                sb.append("");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Decodes the string selected by the key pair and returns its index.
     */
    private static int decodeStringIndex(long salt, long code) {
        // The index is the top 18 bits of code<<48|code XOR salt; with code 0 it comes from salt
        // alone. For example, an ord of 3L<<46 gives slot 3. Any index outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException.
        long ss = (code << 48) | code;
        long ord = ss ^ salt;
        int codeIndex = (int) (ord >>> (62 - 16));
        // Once a slot's text is decoded, it is returned at once, so each slot is decoded only
        // once.
        Object v = decodedStrings[codeIndex];
        if (v != null) {
            return codeIndex;
        }
        // A slot that already holds a resolved member needs no text, so decoding is skipped.
        v = resolvedCache[codeIndex];
        if (!(v instanceof String)) {
            return codeIndex;
        }
        // Bits 42 to 47 of ord give a value from 0 to 63, and the switch maps it to a shift. Value
        // 63 takes the default case.
        int zeroIndex = (int) ((ord >>> (62 - 20)) & 63);
        int decodeShift = 38;
        switch (zeroIndex) {
            case 0: decodeShift = 8; break;
            case 1: decodeShift = 46; break;
            case 2: decodeShift = 20; break;
            case 3: decodeShift = 60; break;
            case 4: decodeShift = 27; break;
            case 5: decodeShift = 42; break;
            case 6: decodeShift = 12; break;
            case 7: decodeShift = 58; break;
            case 8: decodeShift = 11; break;
            case 9: decodeShift = 30; break;
            case 10: decodeShift = 37; break;
            case 11: decodeShift = 36; break;
            case 12: decodeShift = 16; break;
            case 13: decodeShift = 5; break;
            case 14: decodeShift = 9; break;
            case 15: decodeShift = 23; break;
            case 16: decodeShift = 52; break;
            case 17: decodeShift = 48; break;
            case 18: decodeShift = 34; break;
            case 19: decodeShift = 18; break;
            case 20: decodeShift = 49; break;
            case 21: decodeShift = 33; break;
            case 22: decodeShift = 2; break;
            case 23: decodeShift = 62; break;
            case 24: decodeShift = 59; break;
            case 25: decodeShift = 44; break;
            case 26: decodeShift = 40; break;
            case 27: decodeShift = 19; break;
            case 28: decodeShift = 1; break;
            case 29: decodeShift = 55; break;
            case 30: decodeShift = 13; break;
            case 31: decodeShift = 29; break;
            case 32: decodeShift = 26; break;
            case 33: decodeShift = 35; break;
            case 34: decodeShift = 22; break;
            case 35: decodeShift = 0; break;
            case 36: decodeShift = 10; break;
            case 37: decodeShift = 53; break;
            case 38: decodeShift = 41; break;
            case 39: decodeShift = 4; break;
            case 40: decodeShift = 61; break;
            case 41: decodeShift = 32; break;
            case 42: decodeShift = 28; break;
            case 43: decodeShift = 57; break;
            case 44: decodeShift = 51; break;
            case 45: decodeShift = 43; break;
            case 46: decodeShift = 3; break;
            case 47: decodeShift = 17; break;
            case 48: decodeShift = 50; break;
            case 49: decodeShift = 54; break;
            case 50: decodeShift = 47; break;
            case 51: decodeShift = 14; break;
            case 52: decodeShift = 39; break;
            case 53: decodeShift = 31; break;
            case 54: decodeShift = 56; break;
            case 55: decodeShift = 21; break;
            case 56: decodeShift = 24; break;
            case 57: decodeShift = 15; break;
            case 58: decodeShift = 25; break;
            case 59: decodeShift = 45; break;
            case 60: decodeShift = 6; break;
            case 61: decodeShift = 7; break;
            case 62: decodeShift = 63; break;
            default: decodeShift = 38; break;
        }
        // Builds six key values from 7-bit groups of ord, from bits 35–41 down to bits 0–6. Each
        // value is reduced by decodeShift and wrapped into 0 to 127. For example, a group of 5
        // with shift 8 gives -3, which becomes 125.
        int[] oArr = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) (ord >>> 7 * (5 - i) & 0x7fL) - decodeShift;
            if (k < 0) {
                k += 128;
            }
            oArr[i] = k;
        }
        // XORs each char with the key values in a cycle of six. A key value of 0 stops the loop,
        // so the remaining chars stay as stored.
        char[] array = ((String) v).toCharArray();
        for (int i = 0, n = array.length; i < n; i++) {
            int d = oArr[i % oArr.length];
            if (d == 0) {
                break;
            }
            array[i] ^= d;
        }
        decodedStrings[codeIndex] = new String(array);
        return codeIndex;
    }

    /**
     * Hands the plot context to LegendBase.
     */
    public LegendRenderer(PlotContext<ST, S> context) {
        super(context);
    }

    /**
     * Draws the legend items; all five helper calls get key pieces derived from the three key
     * arguments.
     */
    @Override
    public void drawItems(final Graphics2D g2, final int keyHigh, final char keyMid, final char keyLow) {
        // Derive the keys passed to the helper methods from the packed arguments
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // Each helper's keys come from key XOR a fixed constant. The result is split into high 32,
        // middle 16 and low 16 bits, or for width and draw into high 48 and low 16 bits.
        long heightKey = key ^ 0x593601d06b6cL;
        int heightKeyHigh = (int) (heightKey >>> 32);
        int heightKeyMid = (int) (heightKey << 32 >>> 48);
        int heightKeyLow = (int) (heightKey << 48 >>> 48);
        long widthKey = key ^ 0x72ad31146869L;
        long widthKeyHigh = widthKey >>> 16;
        int widthKeyLow = (int) (widthKey << 48 >>> 48);
        long drawKey = key ^ 0x72809184ef1dL;
        long drawKeyHigh = drawKey >>> 16;
        int drawKeyLow = (int) (drawKey << 48 >>> 48);
        long layoutKey = key ^ 0x50252df70a8L;
        int layoutKeyHigh = (int) (layoutKey >>> 32);
        int layoutKeyMid = (int) (layoutKey << 32 >>> 48);
        int layoutKeyLow = (int) (layoutKey << 48 >>> 48);
        
        // The first swatch starts at the base origin, inset by one padding on both axes.
        double x = originX + context.getStyle().padding();
        double y = originY + context.getStyle().padding();
        // The hint that was active before is saved here and put back after the loop.
        Object antiAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Map<String, S> items = context.items();
        int[] flags = null; // the linked flag's normal value
        // The swatch is a 20-by-20 square, the same width that symbolWidth reports.
        int boxSize = 20;
        // Items are drawn in the iteration order of the map that items() returns.
        for (S cell : items.values()) {
            if (flags != null) {
                return;
            }
            boolean render;
            try {
                // If isVisible throws, three site calls run in turn. Each one sits in a try, so
                // whatever it returns or throws is caught and passed to the next. The last one's
                // result is then thrown.
                render = cell.isVisible();
            } catch (RuntimeException e) {
                RuntimeException first;
                try {
                    throw enabledFailureSite(e, 6726421913413936280L, key);
                } catch (RuntimeException e1) {
                    first = e1;
                }
                RuntimeException second;
                try {
                    throw enabledRewrapSite(first, 6726421913413936280L, key);
                } catch (RuntimeException e2) {
                    second = e2;
                }
                throw enabledThrowSite(second, 6726421913413936280L, key);
            }
            // A nonzero keyLow also requires isEnabled. With keyLow 0, only visibility decides
            // whether a cell is drawn.
            if (keyLow > 0) {
                if (!render) {
                    continue;
                }
                render = cell.isEnabled();
            }
            try {
                if (!render) {
                    continue;
                }
            } catch (RuntimeException e) {
                throw visibilityFailureSite(e, 6726421913413936280L, key);
            }
            // Labels are laid out first because both the height measurement and drawLabel read the
            // same map.
            Map<String, Rectangle2D> labels = layoutLabels(layoutKeyHigh, (char) layoutKeyMid, (short) layoutKeyLow, cell);
            float itemHeight = measureItemHeight(heightKeyHigh, (short) heightKeyMid, (char) heightKeyLow, labels, boxSize);
            Shape shape = new Rectangle2D.Double(x, y, boxSize, boxSize);
            g2.setColor(cell.getColor());
            g2.fill(shape);
            // Labels start one padding to the right of the swatch.
            double labelX = x + boxSize + context.getStyle().padding();
            boolean vertical;
            try {
                drawLabel(drawKeyHigh, g2, labels, boxSize, labelX, (short) drawKeyLow, y);
                // A negative keyHigh skips the advance below, so every following item is drawn at
                // the same x and y.
                if (keyHigh < 0) {
                    continue;
                }
                vertical = context.getStyle().orientation() == Orientation.Vertical;
            } catch (RuntimeException e) {
                throw drawFailureSite(e, 6726421913413936280L, key);
            }
            // Vertical layout moves y down by the item height plus padding and leaves x alone.
            // Horizontal layout moves x, for example by 50 + 4 = 54 for an item 50 wide with
            // padding 4.
            if (vertical) {
                y += itemHeight + context.getStyle().padding();
            } else {
                int symbolSize = boxSize;
                // A Line marker is measured by the style's line width instead of the 20-pixel box.
                if (cell.getShape() == MarkerShape.Line){
                    symbolSize = context.getStyle().lineWidth();
                }
                float itemWidth = measureItemWidth(labels, widthKeyHigh, symbolSize, (char) widthKeyLow);
                x += itemWidth + context.getStyle().padding();
            }
        }
        // Puts back the antialiasing hint that was saved before the loop.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasing);
    }

    /**
     * Returns 20 whatever the arguments are, matching the box size in drawItems.
     */
    @Override
    public double symbolWidth(final int keyHigh, final int keyMid, final CellData cellData, final int keyLow) {
        return 20;
    }

    /**
     * Builds the method handle for the member described by the decoded string.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long salt,
            long code) {
        // The first char of the site name selects the member kind. 'i', 'ê', 'q' and 'î' mean
        // instance getter, instance setter, static getter and static setter. For methods, 'Ç'
        // means virtual, 'Â' means static, and any other char means a special call with the
        // declaring class as caller.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'i' && kind != '\u00ea' && kind != 'q' && kind != '\u00ee') {
                method = resolveMethod(salt, code);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c7') {
                    handle = lookup.findVirtual(declaringClass, memberName, memberType);
                } else if (kind == '\u00c2') {
                    handle = lookup.findStatic(declaringClass, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, memberType, declaringClass);
                }
            } else {
                field = resolveField(salt, code);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'i') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00ea') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 'q') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // Two ignored long parameters are inserted at index parameterCount - 2. For a site
            // typed (RuntimeException, long, long)RuntimeException that is index 1, so the handle
            // accepts the trailing salt and code that the site passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append("")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append("").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Links the call site on first use and invokes the resolved member.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        // The last two arguments are always the boxed salt and code that select which member to
        // resolve.
        try {
            int i = args.length - 2;
            long salt = (Long) args[i];
            i++;
            MethodHandle handle = resolveHandle(lookup, site, name, type, salt, ((Long) args[i]).longValue());
            // Retargets the site, so later calls go straight to the member handle.
            // explicitCastArguments adapts the handle's exact types to the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has to run, so the new handle is invoked once by spreading the
            // collected Object array.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave unwrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates a call site that links itself on the first call.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The first target collects all call arguments into an Object array and prepends lookup,
        // site, name and type. The first call therefore reaches the invoker handle, typed (Lookup,
        // MutableCallSite, String, MethodType, Object[])Object.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The unchecked cast to T throws the original Throwable without wrapping. The RuntimeException
     * return type lets callers write "throw rethrow(x)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 is linked on first use. A LinkageError met while building the site is stored, so
     * every later call rethrows that same error from get.
     */
    private static int[] keysSite(long p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keysType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle. Reflective lookup failures are turned into a matching
     * LinkageError by failure and stored in the slot.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LegendRenderer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type of the slot 0 site: two longs in, an int array out.
     */
    private static MethodType keysType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(int[].class, parameters);
    }

    /**
     * Slot 2. This site and the ones in slots 3 to 6 share exceptionSiteType and differ only in
     * their slot, so each is linked separately.
     */
    private static RuntimeException enabledFailureSite(RuntimeException p0, long p1, long p2) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (RuntimeException, long, long)RuntimeException: the exception plus the two key longs that
     * linkAndInvoke reads as salt and code.
     */
    private static MethodType exceptionSiteType() {
        Class<?>[] parameters = {RuntimeException.class, long.class, long.class};
        return MethodType.methodType(RuntimeException.class, parameters);
    }

    /**
     * Slot 3, linked and invoked in the same way as slot 2.
     */
    private static RuntimeException enabledRewrapSite(RuntimeException p0, long p1, long p2) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4. Its result is what drawItems finally throws for an isVisible failure.
     */
    private static RuntimeException enabledThrowSite(RuntimeException p0, long p1, long p2) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 5. drawItems calls it when the visibility check throws.
     */
    private static RuntimeException visibilityFailureSite(RuntimeException p0, long p1, long p2) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6. drawItems calls it when drawLabel or the orientation check throws.
     */
    private static RuntimeException drawFailureSite(RuntimeException p0, long p1, long p2) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (RuntimeException) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7 holds the invoker handle that bootstrap installs as each new site's first target.
     */
    private static MethodHandle invokerHandle() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, MethodHandles.lookup().findStatic(LegendRenderer.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One immutable entry per linked slot. It holds either the linked value or the LinkageError
     * that prevented linking.
     */
    private static final class Linkage {
        /**
         * Slots: 0 keysSite, 1 bootstrap handle, 2 to 6 the exception sites, 7 invoker handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first thread to store win. A thread that loses the race gets the
         * winner's entry, so every caller sees one value or one error per slot.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed slot never tries to link again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through as they are; any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters, with a Lookup first. The result goes through
         * the identity handle of the class in arguments[2], so a value of another class fails the
         * cast and ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps access, missing-method and
         * missing-field exceptions to their Error counterparts, uses IncompatibleClassChangeError
         * for anything else, and chains the original's cause, or the original itself when it has
         * none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        /**
         * Same unchecked rethrow as rethrow, used by the slot helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
