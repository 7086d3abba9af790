/*
 * Chooses a detail renderer on each draw call from the configured series type, stores it in
 * detailRenderer and then hands drawing to ShapeRenderer. Bar and Stick series get a PathIterator
 * and every other type gets a SeriesRenderer. Exceptions raised while choosing are passed through
 * call sites that are linked on first use. Linking decodes keyed strings into classes, fields and
 * methods, and the results are cached in static slots shared by all instances. LinkageCell keeps
 * each linked handle, or the error raised while linking it, so later calls reuse the first
 * outcome.
 */
package app.chart.render;

import app.chart.core.RenderContext;
import app.chart.core.SeriesType;
import app.chart.core.config.ChartConfig;

import java.awt.Graphics2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Glyph renderer. Picks a {@code PathIterator} or a {@code SeriesRenderer} for the configured series type
 * before drawing.
 */
public class GlyphRenderer <ST extends ChartConfig, S extends RenderContext> extends ShapeRenderer<ST, S>
{
    /**
     * Configuration captured from the plot at construction; draw asks it for the series type on
     * every call rather than caching the type.
     */
    private final ST style;

    /**
     * Passes the plot to ShapeRenderer first, then keeps the plot's style for the series-type
     * checks in draw.
     */
    public GlyphRenderer(PlotContext<ST, S> plot)
    {
        super(plot);
        this.style = plot.getStyle();
    }

    /**
     * Replaces detailRenderer, then delegates to super.draw with the arguments unchanged. The
     * three key parts are packed into one long for the linked error calls: keyHigh fills bits 48
     * to 63, keyMid bits 16 to 47 and keyLow bits 0 to 15, so keyHigh 1, keyMid 2 and keyLow 3
     * give 0x0001000000020003. When a selection step fails, the exception returned by the linked
     * calls is thrown and super.draw does not run.
     */
    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D g2d, char keyLow)
    {
        // the arguments are packed into one key for the linked call sites
        long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        int[] flags = null; // the linked flag's normal value
        // Labeled blocks act as branches, because breaking out of a label resumes right after its
        // block. break callSuper reaches super.draw, break usePathIterator reaches the
        // PathIterator step, break useSeriesRenderer reaches the SeriesRenderer step and break
        // checkSeries reaches the final checks.
        callSuper: {
            RuntimeException outerError;
            wrapOuter: {
                useSeriesRenderer: {
                    checkSeries: {
                        RuntimeException middleError;
                        wrapMiddle: {
                            usePathIterator: {
                                RuntimeException innerError;
                                wrapInner: {
                                    try {
                                        if (flags != null) {
                                            break checkSeries;
                                        }
                                        // Bar series jump straight to the PathIterator step and
                                        // skip the Stick test below.
                                        if (SeriesType.Bar.equals(this.style.getSeriesType())) {
                                            break usePathIterator;
                                        }
                                    } catch (RuntimeException e) {
                                        try {
                                            // The exception returned by the first linked call is
                                            // thrown and caught at once as innerError. A failure
                                            // here therefore also passes through the second and
                                            // third linked calls before it leaves draw, and each
                                            // of those calls gets the same fixed first key and the
                                            // packed key.
                                            throw $LINK_RETHROW1(e, -6241138712915289649L, key);
                                        } catch (RuntimeException wrapped) {
                                            innerError = wrapped;
                                            break wrapInner;
                                        }
                                    }
                                    try {
                                        try {
                                            if (keyLow >= '\0') {
                                                // Stick series share the PathIterator path with Bar;
                                                // every other series type goes to the SeriesRenderer
                                                // step.
                                                if (SeriesType.Stick.equals(this.style.getSeriesType())) {
                                                    break usePathIterator;
                                                }
                                                break useSeriesRenderer;
                                            }
                                            break callSuper;
                                        } catch (RuntimeException e) {
                                            // A failure in the checks above is kept as innerError;
                                            // control then falls out of wrapInner and reaches the
                                            // second linked call.
                                            innerError = e;
                                        }
                                    } catch (RuntimeException e) {
                                        middleError = e;
                                        break wrapMiddle;
                                    }
                                }
                                try {
                                    // The second linked call's result is thrown and caught as
                                    // middleError, so it still ends at the third linked call.
                                    throw $LINK_RETHROW2(innerError, -6241138712915289649L, key);
                                } catch (RuntimeException e) {
                                    middleError = e;
                                    break wrapMiddle;
                                }
                            }
                            try {
                                // A fresh PathIterator over the shared context replaces
                                // detailRenderer, then control moves to the final checks before
                                // super.draw.
                                this.detailRenderer = new PathIterator<>(this.context);
                                break checkSeries;
                            } catch (RuntimeException e) {
                                middleError = e;
                            }
                        }
                        // Every failure gathered as middleError leaves draw through the third
                        // linked call.
                        throw $LINK_RETHROW3(middleError, -6241138712915289649L, key);
                    }
                    try {
                        if (keyLow < '\0') {
                            return;
                        }
                        if (flags == null) {
                            break callSuper;
                        }
                    } catch (RuntimeException e) {
                        outerError = e;
                        break wrapOuter;
                    }
                }
                try {
                    // Series types other than Bar and Stick get a new SeriesRenderer over the same
                    // context, replacing whatever an earlier draw stored.
                    this.detailRenderer = new SeriesRenderer<>(this.context);
                    break callSuper;
                } catch (RuntimeException e) {
                    outerError = e;
                }
            }
            // Failures in the SeriesRenderer step or in the final checks leave through the fourth
            // linked call.
            throw $LINK_RETHROW4(outerError, -6241138712915289649L, key);
        }
        // Runs once detailRenderer has been replaced for this call, so the superclass draws with
        // the renderer just chosen.
        super.draw(keyHigh, keyMid, g2d, keyLow);
    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    /**
     * Seven lookup slots shared by all instances. Each slot starts as an encoded String and is
     * replaced by the Class, Field or Method it resolves to, so a slot's runtime type tells
     * whether it is resolved.
     */
    private static final Object[] cache3 = new Object[7];

    /**
     * Decoded text for each slot of cache3. $DECODE_STRING fills an entry and the resolvers read
     * it; a non-null entry means the slot is already decoded.
     */
    private static final String[] decoded = new String[7];

    static {
        // Fills cache3 while the class initializes, before any static lookup can read it.
        initCache3();
    }

    // Decodes the cached string of the slot selected by the key pair and returns the slot index.
    private static int $DECODE_STRING(long k1, long k2) {
        Object encoded;
        // The slot index is the top 18 bits of k1 XOR (k2 shifted left 48 and ORed with k2). With
        // k2 = 0 this is k1 >>> 46, so k1 = 2L << 46 selects slot 2. An index of 7 or more throws
        // ArrayIndexOutOfBoundsException.
        int idx = (int)((k1 ^ (k2 << 48 | k2)) >>>46);
        // An earlier decode is reused, so repeat calls with the same keys cost only the index
        // computation.
        if (decoded[idx] != null) {
            return idx;
        }
        encoded = cache3[idx];
        // A slot already replaced by a Class, Field or Method has no string left, so its index is
        // returned as is.
        if (!(encoded instanceof String)) {
            return idx;
        }
        char[] chars = ((String)encoded).toCharArray();
        int skey;
        // Bits 42 to 47 of the mixed key pick one of 64 offsets from this table; the chosen value
        // only shifts the six key values built in the next loop.
        switch ((int)((k1 ^ (k2 << 48 | k2)) >>> 42 & 63L)) {
            case 0:
                skey = 45;
                break;
            case 1:
                skey = 63;
                break;
            case 2:
                skey = 62;
                break;
            case 3:
                skey = 38;
                break;
            case 4:
                skey = 44;
                break;
            case 5:
                skey = 14;
                break;
            case 6:
                skey = 11;
                break;
            case 7:
                skey = 16;
                break;
            case 8:
                skey = 31;
                break;
            case 9:
                skey = 52;
                break;
            case 10:
                skey = 35;
                break;
            case 11:
                skey = 56;
                break;
            case 12:
                skey = 57;
                break;
            case 13:
                skey = 28;
                break;
            case 14:
                skey = 34;
                break;
            case 15:
                skey = 8;
                break;
            case 16:
                skey = 58;
                break;
            case 17:
                skey = 50;
                break;
            case 18:
                skey = 18;
                break;
            case 19:
                skey = 55;
                break;
            case 20:
                skey = 40;
                break;
            case 21:
                skey = 13;
                break;
            case 22:
                skey = 3;
                break;
            case 23:
                skey = 37;
                break;
            case 24:
                skey = 1;
                break;
            case 25:
                skey = 51;
                break;
            case 26:
                skey = 39;
                break;
            case 27:
                skey = 26;
                break;
            case 28:
                skey = 4;
                break;
            case 29:
                skey = 0;
                break;
            case 30:
                skey = 41;
                break;
            case 31:
                skey = 21;
                break;
            case 32:
                skey = 15;
                break;
            case 33:
                skey = 7;
                break;
            case 34:
                skey = 9;
                break;
            case 35:
                skey = 5;
                break;
            case 36:
                skey = 17;
                break;
            case 37:
                skey = 27;
                break;
            case 38:
                skey = 36;
                break;
            case 39:
                skey = 46;
                break;
            case 40:
                skey = 22;
                break;
            case 41:
                skey = 30;
                break;
            case 42:
                skey = 12;
                break;
            case 43:
                skey = 20;
                break;
            case 44:
                skey = 60;
                break;
            case 45:
                skey = 59;
                break;
            case 46:
                skey = 53;
                break;
            case 47:
                skey = 42;
                break;
            case 48:
                skey = 25;
                break;
            case 49:
                skey = 19;
                break;
            case 50:
                skey = 43;
                break;
            case 51:
                skey = 48;
                break;
            case 52:
                skey = 10;
                break;
            case 53:
                skey = 29;
                break;
            case 54:
                skey = 61;
                break;
            case 55:
                skey = 33;
                break;
            case 56:
                skey = 2;
                break;
            case 57:
                skey = 49;
                break;
            case 58:
                skey = 23;
                break;
            case 59:
                skey = 24;
                break;
            case 60:
                skey = 54;
                break;
            case 61:
                skey = 32;
                break;
            case 62:
                skey = 6;
                break;
            default:
                skey = 47;
                break;
        }
        // Six 7-bit groups are cut from the mixed key, from bits 35 to 41 down to bits 0 to 6.
        // Each group is lowered by the offset and wrapped into 0 to 127; a group of 5 with an
        // offset of 10 gives -5, which wraps to 123.
        final int[] keys = new int[6];
        for (int ii = 0;  ii < keys.length;  ii++) {
            int k = (int)((k1 ^ (k2 << 48 | k2)) >>> 7 * (5 - ii) & 127L) - skey;
            if (k < 0) {
                k += 128;
            }
            keys[ii] = k;
        }
        // Characters are XORed with the six keys in rotation. A zero key stops the loop and leaves
        // the rest of the text as stored.
        for (int i = 0;  i < chars.length;  i++) {
            int j = keys[i % keys.length];
            if (j == 0) {
                break;
            }
            chars[i] ^= j;
        }
        // The decoded text is cached per slot while cache3 keeps the stored string, which the
        // resolvers later overwrite with the resolved object.
        decoded[idx] = new String(chars);
        return idx;
    }

    /**
     * Seeds each of the seven slots with a String, so $DECODE_STRING and the resolvers treat every
     * slot as not yet resolved.
     */
    private static void initCache3() {
        cache3[0] = "";
        cache3[1] = "";
        cache3[2] = "";
        cache3[3] = "";
        cache3[4] = "";
        cache3[5] = "";
        cache3[6] = "";
    }

    /**
     * Loads the class named by the decoded text of the slot on first use with Class.forName. It
     * stores the Class in cache3 so later calls skip the load. Any loading failure becomes a
     * RuntimeException that carries only the original exception's text.
     */
    private static Class $LOAD_CLASS(long k1, long k2) {
        Object clazz;
        int id = $DECODE_STRING(k1, k2);
        clazz = cache3[id];
        try {
            if (clazz instanceof String) {
                clazz = Class.forName(decoded[id]);
                cache3[id] = clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)clazz;
    }

    /**
     * Looks only at fields declared directly on clazz, matching the name and comparing the field
     * type by identity; returns null when none matches.
     */
    private static Field $FIND_FIELD3(Class clazz, String name, Class type) {
        Field field;
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0;  i < fields.length;  i++) {
            field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches clazz and then each of its superinterfaces depth-first in declaration order,
     * returning the first match or null.
     */
    private static Field $SEARCH_INTERFACE3(Class $class, String name, Class type) {
        Field field;
        field = $FIND_FIELD3($class, name, type);
        if (field != null) {
            return field;
        }
        Class[] intf = $class.getInterfaces();
        if (intf != null) {
            for (int j = 0;  j < intf.length;  j++) {
                field = $SEARCH_INTERFACE3(intf[j], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a field from slot text with three parts separated by the character with code 8: a
     * base-36 class key, the field name and a base-36 type key. Each class key is loaded with a
     * second key of 0. The Field found is stored in cache3, so later calls return it directly.
     */
    private static Field $RESOLVE_FIELD3(long k1, long k2) {
        String s;
        int id = $DECODE_STRING(k1, k2);
        Object field = cache3[id];
        if (field instanceof String) {
            s = decoded[id];
            int end = s.indexOf(8);
            Class $class = $LOAD_CLASS(Long.parseLong(s.substring(0, end), 36), 0L);
            int start = end + 1;
            end = s.indexOf(8, start);
            String name = s.substring(start, end);
            Class type = $LOAD_CLASS(Long.parseLong(s.substring(end + 1), 36), 0L);
            Class origin = $class;
            // Checks each class from the named one upward, looking at its own fields and then at
            // its interfaces. Once java.lang.Object has been searched, it gives up with a
            // RuntimeException naming the class, the type and the field.
            do {
                field = $FIND_FIELD3($class, name, type);
                if (field != null) {
                    cache3[id] = field;
                    return (Field)field;
                }
                Class[] intf = $class.getInterfaces();
                if (intf != null) {
                    for (int i = 0;  i < intf.length;  i++) {
                        field = $SEARCH_INTERFACE3(intf[i], name, type);
                        if (field != null) {
                            cache3[id] = field;
                            return (Field)field;
                        }
                    }
                }
                if ($class.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ");
                    message.append(origin.getName());
                    message.append(' ');
                    message.append(type.getName());
                    message.append(' ');
                    message.append(name);
                    throw new RuntimeException(message.toString());
                }
                $class = $class.getSuperclass();
                // A class with no superclass other than Object, such as an interface, continues
                // the search from a class loaded by a fixed key.
                if ($class != null) continue;
                $class = $LOAD_CLASS(346424792795404L, 0L);
            } while (true);
        }
        else {
            return (Field)field;
        }
    }

    /**
     * Among the methods declared directly on clazz, matches the name, the exact return type and
     * the first argc parameter types by identity; inherited methods are not seen here.
     */
    private static Method $FIND_METHOD3(Class clazz, String name, Class type, int argc, Class[] argt) {
        Method method;
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0;  i < methods.length;  i++) {
            method = methods[i];
            if (!method.getName().equals(name) || method.getReturnType() != type) continue;
            Class[] methodArgt = method.getParameterTypes();
            if (methodArgt.length != argc) continue;
            boolean ok = true;
            for (int j = 0;  j < argc;  j++) {
                if (methodArgt[j] != argt[j]) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return method;
            }
        }
        return null;
    }

    /**
     * Runs the same depth-first walk as $SEARCH_INTERFACE3, applied to methods.
     */
    private static Method $SEARCH_INTERFACE_METHOD3(Class $class, String name, Class type, int argc, Class[] argt) {
        Method method;
        method = $FIND_METHOD3($class, name, type, argc, argt);
        if (method != null) {
            return method;
        }
        Class[] intf = $class.getInterfaces();
        if (intf != null) {
            for (int j = 0;  j < intf.length;  j++) {
                method = $SEARCH_INTERFACE_METHOD3(intf[j], name, type, argc, argt);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a method from slot text laid out as owner key, name, one base-36 key per parameter
     * and a final return-type key, with each part followed by the character with code 8. A method
     * with two parameters has three keys after the name, so argc is 3, argt holds the first two
     * classes and type is the last one.
     */
    private static Method $RESOLVE_METHOD3(long k1, long k2) {
        String s;
        Object method;
        int id = $DECODE_STRING(k1, k2);
        method = cache3[id];
        if (method instanceof String) {
            s = decoded[id];
            int end = s.indexOf(8);
            Class $class = $LOAD_CLASS(Long.parseLong(s.substring(0, end), 36), 0L);
            Class origin = $class;
            int start = end + 1;
            end = s.indexOf(8, start);
            String name = s.substring(start, end);
            int argc = 0;
            int pos = end;
            // Counts the separators after the name. Each one ends one class key, so argc is the
            // parameter count plus one for the return type.
            while ((pos = s.indexOf(8, pos + 1)) > -1) {
                ++argc;
            }
            Class[] argt = new Class[argc - 1];
            Class type = null;
            start = end + 1;
            for (int i = 0;  i < argc;  i++) {
                end = s.indexOf(8, start);
                type = $LOAD_CLASS(Long.parseLong(s.substring(start, end), 36), 0L);
                if (i < argc - 1) {
                    argt[i] = type;
                }
                start = end + 1;
            }
            $class = origin;
            // The first pass walks the superclass chain and compares only declared methods.
            // Reaching a class with no superclass ends this pass after loading the class for a
            // fixed key.
            do {
                method = $FIND_METHOD3($class, name, type, argc - 1, argt);
                if (method != null) {
                    cache3[id] = method;
                    return (Method)method;
                }
                if ($class.getName().equals("java.lang.Object")) break;
                $class = $class.getSuperclass();
                if ($class != null) continue;
                $LOAD_CLASS(346424792795404L, 0L);
                break;
            } while (true);
            $class = origin;
            // The second pass starts again at the named class and searches the interfaces of each
            // class up the chain. A method declared in the class chain is therefore found before
            // any interface method.
            do {
                Class[] intf = $class.getInterfaces();
                if (intf != null) {
                    for (int i = 0;  i < intf.length;  i++) {
                        method = $SEARCH_INTERFACE_METHOD3(intf[i], name, type, argc - 1, argt);
                        if (method != null) {
                            cache3[id] = method;
                            return (Method)method;
                        }
                    }
                }
                if ($class.getName().equals("java.lang.Object")) break;
                $class = $class.getSuperclass();
                if ($class != null) continue;
                $class = $LOAD_CLASS(346424792795404L, 0L);
            } while (true);
            // When neither pass matches, a RuntimeException is raised that names the class, return
            // type, method and parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ");
            message.append(origin.getName());
            message.append(' ');
            message.append(type.getName());
            message.append(' ');
            message.append(name);
            message.append('(');
            for (int i = 0;  i < argc - 1;  i++) {
                message.append(argt[i].getName());
                if (i + 1 >= argc - 1) continue;
                message.append("");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        else {
            return (Method)method;
        }
    }

    /**
     * The first character of encryptedName selects the kind of handle. Four characters mean field
     * access: instance getter, instance setter, static getter and static setter. Of the rest, one
     * means findVirtual, one means findStatic and any other means findSpecial with the declaring
     * class as caller. Lookup errors become a RuntimeException naming the exception class, the
     * member if it was resolved, and the message.
     */
    private static MethodHandle $MAKE_HANDLE(Lookup lookup, MutableCallSite callSite, String encryptedName, MethodType type, long k1, long k2) {
        char kind = encryptedName.charAt(0);
        Method method;
        Field field;
        field = null;
        method = null;
        try {
            Class clazz;
            MethodType methodType;
            MethodHandle handle;
            boolean field_handle = kind == 'É' || kind == 'i' || kind == 'æ' || kind == 'À';
            if (field_handle) {
                field = $RESOLVE_FIELD3(k1, k2);
                clazz = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'É') {
                    handle = lookup.findGetter(clazz, name, fieldType);
                } else if (kind == 'i') {
                    handle = lookup.findSetter(clazz, name, fieldType);
                } else if (kind == 'æ') {
                    handle = lookup.findStaticGetter(clazz, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(clazz, name, fieldType);
                }
            } else {
                method = $RESOLVE_METHOD3(k1, k2);
                clazz = method.getDeclaringClass();
                String name = method.getName();
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'ß') {
                    handle = lookup.findVirtual(clazz, name, methodType);
                } else if (kind == 'Ü') {
                    handle = lookup.findStatic(clazz, name, methodType);
                } else {
                    handle = lookup.findSpecial(clazz, name, methodType, clazz);
                }
            }
            // The site type ends with the two long keys, so two ignored long parameters are
            // inserted at that position. For a site (String, long, long) and a getter taking
            // String, the longs go in at position 1.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder fm = new StringBuilder();
            fm.append(e.getClass().getName());
            fm.append("");
            if (field != null) {
                fm.append(field.toString());
            } else if (method != null) {
                fm.append(method.toString());
            } else {
                fm.append(" null ");
            }
            fm.append("");
            fm.append(e.toString());
            throw new RuntimeException(fm.toString());
        }
    }

    /**
     * Runs on the first call through a site, where the last two arguments are the key pair. The
     * resolved handle, cast to the site's type, becomes the site's target so later calls go
     * straight to the member. This first call is completed by spreading args into the handle, and
     * any throwable is rethrown unchanged.
     */
    private static Object $CALL_SITE(Lookup lookup, MutableCallSite callSite, String encryptedName, MethodType type, Object[] args) {
        try {
            long k1 = (Long)args[args.length - 2];
            long k2 = (Long)args[args.length - 1];
            MethodHandle handle = $MAKE_HANDLE(lookup, callSite, encryptedName, type, k1, k2);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw $rethrow(e);
        }
    }

    /**
     * Creates a mutable site whose first target is the $linkBootstrap handle with lookup, site,
     * name and type bound in front and the call's own arguments collected into an Object[]. That
     * handle is cast to the site's type so it can be installed. If building it fails, a
     * RuntimeException carrying the name and type is raised.
     */
    private static CallSite $BOOTSTRAP2(Lookup lookup, String encryptedName, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.insertArguments((MethodHandle)$linkBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, callSite, encryptedName, type});
            handle = MethodHandles.explicitCastArguments(handle, type);
            callSite.setTarget(handle);
            return callSite;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("");
            message.append("");
            message.append(encryptedName);
            message.append("");
            message.append(type.toString());
            throw new RuntimeException(message.toString(), e);
        }
    }

    /**
     * Throws any Throwable without declaring it. T is inferred as an unchecked type at the call
     * and the cast is erased, so checked exceptions pass through unwrapped; the return type lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException $rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0 on first use through $bootstrap with the (long, long) to int[] type, then calls
     * it with the key pair. A LinkageError raised while linking is stored, so every later call
     * rethrows that same error.
     */
    private static int[] $DECODE_INDEXES(long k1, long k2) {
        int id = 0;
        LinkageCell linked = LinkageCell.cells.get(id);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(id, LinkageCell.site($bootstrap(), MethodHandles.lookup(), "", $decodeType()), null);
            } catch (LinkageError le) {
                linked = LinkageCell.keep(id, null, le);
            }
        }
        try {
            return (int[])((CallSite)linked.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Looks up a static method of this class with the $bootstrapType signature once and keeps it
     * in slot 1. A reflective failure is stored as the matching LinkageError from failure, so the
     * lookup is not retried.
     */
    private static MethodHandle $bootstrap() {
        int id = 1;
        LinkageCell linked = LinkageCell.cells.get(id);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(id, MethodHandles.lookup().findStatic(GlyphRenderer.class, "", $bootstrapType()), null);
            } catch (ReflectiveOperationException rfe) {
                linked = LinkageCell.keep(id, null, LinkageCell.failure(rfe));
            } catch (LinkageError le) {
                linked = LinkageCell.keep(id, null, le);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Bootstrap signature: lookup, name and requested type in, CallSite out.
     */
    private static MethodType $bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
    }

    private static MethodType $decodeType() {
        return MethodType.methodType(int[].class, new Class[]{Long.TYPE, Long.TYPE});
    }

    /**
     * Links slot 2 on first use with the (RuntimeException, long, long) to RuntimeException type.
     * It then passes the error and keys through the site's current target and returns the result;
     * the next three methods repeat this with slots 3 to 5, one per call point in draw.
     */
    private static RuntimeException $LINK_RETHROW1(RuntimeException error, long k1, long k2) {
        int id = 2;
        LinkageCell linked = LinkageCell.cells.get(id);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(id, LinkageCell.site($bootstrap(), MethodHandles.lookup(), "", $throwableType()), null);
            } catch (LinkageError le) {
                linked = LinkageCell.keep(id, null, le);
            }
        }
        try {
            return (RuntimeException)((CallSite)linked.get()).getTarget().invokeExact(error, k1, k2);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static MethodType $throwableType() {
        return MethodType.methodType(RuntimeException.class, new Class[]{RuntimeException.class, Long.TYPE, Long.TYPE});
    }

    /**
     * Slot 3 variant, which draw uses for innerError.
     */
    private static RuntimeException $LINK_RETHROW2(RuntimeException error, long k1, long k2) {
        int id = 3;
        LinkageCell linked = LinkageCell.cells.get(id);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(id, LinkageCell.site($bootstrap(), MethodHandles.lookup(), "", $throwableType()), null);
            } catch (LinkageError le) {
                linked = LinkageCell.keep(id, null, le);
            }
        }
        try {
            return (RuntimeException)((CallSite)linked.get()).getTarget().invokeExact(error, k1, k2);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 4 variant, which draw uses for middleError.
     */
    private static RuntimeException $LINK_RETHROW3(RuntimeException error, long k1, long k2) {
        int id = 4;
        LinkageCell linked = LinkageCell.cells.get(id);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(id, LinkageCell.site($bootstrap(), MethodHandles.lookup(), "", $throwableType()), null);
            } catch (LinkageError le) {
                linked = LinkageCell.keep(id, null, le);
            }
        }
        try {
            return (RuntimeException)((CallSite)linked.get()).getTarget().invokeExact(error, k1, k2);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 5 variant, which draw uses for outerError.
     */
    private static RuntimeException $LINK_RETHROW4(RuntimeException error, long k1, long k2) {
        int id = 5;
        LinkageCell linked = LinkageCell.cells.get(id);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(id, LinkageCell.site($bootstrap(), MethodHandles.lookup(), "", $throwableType()), null);
            } catch (LinkageError le) {
                linked = LinkageCell.keep(id, null, le);
            }
        }
        try {
            return (RuntimeException)((CallSite)linked.get()).getTarget().invokeExact(error, k1, k2);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Finds once, and keeps in slot 6, the static linker whose type takes lookup, site, name, type
     * and Object[] and returns Object; $BOOTSTRAP2 binds this handle as each site's first target.
     */
    private static MethodHandle $linkBootstrap() {
        int id = 6;
        LinkageCell linked = LinkageCell.cells.get(id);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(id, MethodHandles.lookup().findStatic(GlyphRenderer.class, "", $linkbootstrapType()), null);
            } catch (ReflectiveOperationException rfe) {
                linked = LinkageCell.keep(id, null, LinkageCell.failure(rfe));
            } catch (LinkageError le) {
                linked = LinkageCell.keep(id, null, le);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType $linkbootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * One cell per linkage slot, holding either the linked object or the LinkageError raised while
     * linking it.
     */
    private static final class LinkageCell {

        /**
         * Seven slots indexed by the ids 0 to 6 used above; a slot stays null until its first link
         * attempt.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(7);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a cell only if the slot is still empty and returns whatever the slot then
         * holds, so when two threads link at once both use the winning cell.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the stored linkage error on every call; otherwise returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals args[2], the
         * requested MethodType. Errors propagate unchanged; anything else, including the
         * ClassCastException and WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object ... args) {
            Object callSite;
            try {
                callSite = boot.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters starting with Lookup, calls it and
         * passes the result through an identity handle for the class in args[2], which casts it to
         * that type. Failures follow the same rules as site.
         */
        static Object constant(MethodHandle boot, Object ... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as is;
         * otherwise the checks below pick the matching error type, defaulting to
         * IncompatibleClassChangeError, with the cause attached, or rfe itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException rfe) {
            if (rfe.getCause() instanceof LinkageError) {
                return (LinkageError)rfe.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(rfe.getMessage());
            if (rfe instanceof IllegalAccessException) {
                error = new IllegalAccessError(rfe.getMessage());
            }
            if (rfe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(rfe.getMessage());
            }
            if (rfe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(rfe.getMessage());
            }
            error.initCause(rfe.getCause() == null ? rfe : rfe.getCause());
            return error;
        }

        /**
         * Performs the same unchecked rethrow as $rethrow, used after invoking a linked target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
