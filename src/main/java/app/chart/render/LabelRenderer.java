/*
 * Draws a chart part in two stages: the painter always runs first, then the detail renderer, which
 * is skipped when the context has no items. A runtime failure in that emptiness check is passed
 * through two dynamically linked call sites before it leaves draw. The rest of the class resolves
 * classes, fields and methods from encoded entries in a seven-slot cache, turns them into method
 * handles, and binds each handle to a mutable call site on its first invocation so later calls go
 * straight to the target. The nested Linkage class keeps one lazily built result per slot in an
 * atomic array, and a stored failure is thrown again on every later use.
 */
package app.chart.render;

import app.chart.data.CellData;
import app.style.CellStyle;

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

public class LabelRenderer<ST extends CellStyle, S extends CellData> implements ChartPart {

    /**
     * Supplies the item list checked in draw.
     */
    final PlotContext<ST, S> context;

    /**
     * Returned unchanged by bounds(). Nothing in this class assigns it, so it stays null until
     * other code in the package sets it.
     */
    Rectangle2D bounds;

    /**
     * Drawn first on every draw call. It must be set before draw runs or a NullPointerException
     * results.
     */
    AbstractShapeRenderer<ST, S> painter;

    /**
     * Drawn second, and only when the context holds at least one item.
     */
    BaseLabelRenderer<ST, S> detailRenderer;

    /**
     * Leaves painter and detailRenderer null; the constructor or layout hook of each subclass
     * fills them.
     */
    LabelRenderer(final PlotContext<ST, S> context) {
        this.context = context;
    }

    /**
     * Before drawing, the three keys are packed into one long: keyHigh goes to the top 16 bits,
     * keyMid to bits 16-47 and keyLow to the low 16 bits. For example, 1, 2 and 3 pack to
     * 0x0001000000020003.
     */
    @Override
    public void draw(final short keyHigh, final int keyMid, final Graphics2D graphics, final char keyLow) {
        // the linked call sites receive all three arguments packed into one long
        long packed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        int[] flags = null; // the linked flag's normal value
        // The painter runs before the emptiness check, so the base shape is drawn even when there
        // are no items.
        painter.draw(keyHigh, keyMid, graphics, keyLow);
        try {
            if (flags == null && context.items().isEmpty()) {
                return;
            }
        } catch (RuntimeException e) {
            RuntimeException linked;
            try {
                // The exception returned by the first linked site is thrown and caught at once, so
                // it becomes the input of the second site. A non-runtime throwable from the site
                // escapes draw directly.
                throw linkRethrowA(e, -6241105934104947450L, packed);
            } catch (RuntimeException e2) {
                linked = e2;
            }
            // The second site's result is what leaves draw. Both sites get the same constant key
            // and the packed long.
            throw linkRethrowB(linked, -6241105934104947450L, packed);
        }
        detailRenderer.draw(keyHigh, keyMid, graphics, keyLow);
    }

    /**
     * All three arguments are ignored.
     */
    @Override
    public Rectangle2D bounds(final int keyHigh, final int keyMid, final char keyLow) {
        return this.bounds;
    }

    /**
     * Returns its argument unchanged.
     */
    private static RuntimeException passThrough(final RuntimeException e) {
        return e;
    }

    /**
     * Each slot starts as an encoded String and is replaced by its resolved Class, Field or Method
     * on first lookup, so "instanceof String" means the slot is not yet resolved.
     */
    static private final Object[] cache = new Object[7];
    static {
        // Runs when the class initializes, so the slots are filled before any call site can
        // resolve against them.
        initCache();
    }

    /**
     * Parallel to cache: index i holds the decoded text for cache[i], or null until decodeIndex
     * has processed that slot.
     */
    private static final String[] decodedStrings = new String[7];

    // Decodes the cached string selected by the key once and returns its index.
    private static int decodeIndex(final long dict, final long key) {

        // key is ORed with itself shifted left by 48 and XORed into dict. The top 18 bits of the
        // result pick the slot, which must be below 7 or the array access throws.
        long c = dict ^ (key << 48 | key);
        int i = (int)(c >>> 46);

        String s = decodedStrings[i];
        // A slot is decoded at most once; later calls return its index straight away.
        if (s != null) return i;
        Object o = cache[i];
        // A slot that already holds a resolved member needs no decoding.
        if (!(o instanceof String)) return i;

        // Bits 42-47 of c select a shift amount from the fixed table below; the default arm covers
        // the value 63.
        int ss = (int)(c >>> 42) & 0x3f;
        switch (ss) {
            case 0:ss=32 ; break;
            case 1:ss=36 ; break;
            case 2:ss=46 ; break;
            case 3:ss=45 ; break;
            case 4:ss=9 ; break;
            case 5:ss=39 ; break;
            case 6:ss=33 ; break;
            case 7:ss=11 ; break;
            case 8:ss=47 ; break;
            case 9:ss=28 ; break;
            case 10:ss=20 ; break;
            case 11:ss=38 ; break;
            case 12:ss=49 ; break;
            case 13:ss=52 ; break;
            case 14:ss=43 ; break;
            case 15:ss=27 ; break;
            case 16:ss=59 ; break;
            case 17:ss=41 ; break;
            case 18:ss=17 ; break;
            case 19:ss=13 ; break;
            case 20:ss=24 ; break;
            case 21:ss=35 ; break;
            case 22:ss=51 ; break;
            case 23:ss=19 ; break;
            case 24:ss=29 ; break;
            case 25:ss=0 ; break;
            case 26:ss=54 ; break;
            case 27:ss=14 ; break;
            case 28:ss=5 ; break;
            case 29:ss=58 ; break;
            case 30:ss=57 ; break;
            case 31:ss=3 ; break;
            case 32:ss=10 ; break;
            case 33:ss=15 ; break;
            case 34:ss=7 ; break;
            case 35:ss=44 ; break;
            case 36:ss=25 ; break;
            case 37:ss=12 ; break;
            case 38:ss=48 ; break;
            case 39:ss=30 ; break;
            case 40:ss=31 ; break;
            case 41:ss=21 ; break;
            case 42:ss=63 ; break;
            case 43:ss=37 ; break;
            case 44:ss=1 ; break;
            case 45:ss=16 ; break;
            case 46:ss=2 ; break;
            case 47:ss=50 ; break;
            case 48:ss=55 ; break;
            case 49:ss=61 ; break;
            case 50:ss=34 ; break;
            case 51:ss=53 ; break;
            case 52:ss=8 ; break;
            case 53:ss=6 ; break;
            case 54:ss=18 ; break;
            case 55:ss=4 ; break;
            case 56:ss=22 ; break;
            case 57:ss=56 ; break;
            case 58:ss=42 ; break;
            case 59:ss=26 ; break;
            case 60:ss=62 ; break;
            case 61:ss=23 ; break;
            case 62:ss=60 ; break;
            default:ss=40 ; break;
        }
        final int bb[] = new int[6];
        for (int j = 0; j < 6; j++) {
            // Splits the low 42 bits of c into six 7-bit groups, from the most significant down,
            // and subtracts the shift from each modulo 128. For example, a group of 5 with a shift
            // of 9 gives 5 - 9 = -4, then 124.
            int p = (int) (c >>> (7 * (5 - j))) & 0x7f;
            p -= ss;
            if (p < 0) {
                p += 128;
            }
            bb[j] = p;
        }
        int p = 0;
        char[] cc = ((String) o).toCharArray();
        for (int j = 0; j < cc.length; j++) {
            p = bb[j % bb.length];
            // The XOR key cycles through the six values, and a zero value stops decoding, leaving
            // the remaining chars as they were.
            if (p == 0) break;
            cc[j] ^= p;
        }
        // Only decodedStrings changes here; cache[i] keeps its String, so the resolvers still
        // treat the slot as unresolved.
        decodedStrings[i] = new String(cc);
        return i;
    }

    /**
     * Copies seven placeholder entries into the cache slots.
     */
    private static void initCache (  ) {

        Object[] var = new Object[] { "", "", "", "", "", "", "" };
        System.arraycopy(var, 0, cache, 0, var.length);
    }

    /**
     * Loads the class named by the decoded slot with Class.forName and stores the Class in the
     * slot, so later calls return it without loading. A loading failure becomes a RuntimeException
     * that carries only the failure's text.
     */
    private static Class resolveClass(final long dict, final long key) {
        Class cls = null;
        int i = decodeIndex(dict, key);
        Object o;
        try {
            o = cache[i];
            if (o instanceof String) {
                cls = Class.forName(decodedStrings[i]);
                cache[i] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) o;
    }

    /**
     * Searches only the fields declared by cls and needs an exact match on both the name and the
     * type; the first match wins.
     */
    private static Field findField (  final Class cls, final String str, final Class cls2 ) {
        Field[] fields=cls.getDeclaredFields();
        final int n = fields.length;
        for (int i = 0; i < n; i++) {
            final Field f = fields[i];
            if (f.getName().equals(str) && f.getType() == cls2) return f;
        }
        return null;
    }

    /**
     * Checks cls itself and then its superinterfaces, depth-first and recursively. Superclasses
     * are not searched here.
     */
    private static Field findFieldInHierarchy (  final Class cls, final String str, final Class cls2 ) {

        final Field f = findField(cls, str, cls2);
        if (f != null) return f;
        // Search superinterfaces:
        final Class[] intfs = cls.getInterfaces();
        if (intfs != null) {
            for (int i = 0; i < intfs.length; i++) {
                final Field f2 = findFieldInHierarchy(intfs[i], str, cls2);
                if (f2 != null) return f2;
            }
        }
        return null;
    }

    /**
     * The decoded entry has the form "<class key>\b<field name>\b<type key>", and each key is
     * parsed in base 36 and used as a dict with key 0; for example, "1z" parses to 71. A resolved
     * Field replaces the slot's String.
     */
    private static Field resolveField(final long dict, final long key) {
        int i = decodeIndex(dict, key);

        Object o = cache[i];
        if (o instanceof String) {
            String str = decodedStrings[i];
            String str3 = "java.lang.Object";
            int j = str.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(str.substring(0, j), 36), 0L);
            int k = j + 1;
            j = str.indexOf('\b', k);
            String str2 = str.substring(k, j);
            k = j + 1;
            Class cls2 = resolveClass(Long.parseLong(str.substring(k), 36), 0L);
            Class cls1 = cls;
            // Walks from the named class upward, checking each class's declared fields and then
            // its superinterfaces before moving to the superclass.
            do {
                Field f = findField(cls1, str2, cls2);
                if (f != null) {
                    cache[i] = f;
                    return f;
                }
                // Search superinterfaces:
                Class[] intfs = cls1.getInterfaces();
                if (intfs != null) {
                    for (j = 0; j < intfs.length; j++) {
                        final Field f2 = findFieldInHierarchy(intfs[j], str2, cls2);
                        if (f2 != null) {
                            cache[i] = f2;
                            return f2;
                        }
                    }
                }
                // The walk stops once java.lang.Object itself has been checked.
                if (cls1.getName().equals(str3)) {
                    break;
                }
                cls1 = cls1.getSuperclass();
                // When there is no superclass, as for an interface, the class resolved from the
                // fixed key takes over the walk.
                if (cls1 == null) {
                    cls1 = resolveClass(324433528021146L, 0L);
                }
            } while (true);
            // Reaching this point means no match was found; the message names the class, the field
            // type and the field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ");
            sb.append(cls.getName());
            sb.append(' ');
            sb.append(cls2.getName());
            sb.append(' ');
            sb.append(str2);
            throw new RuntimeException(sb.toString());
        }

        return (Field) o;
    }

    /**
     * Matches on the declared methods of cls only. The name, the return type, the parameter count
     * and each parameter type must all be equal, compared by identity.
     */
    private static Method findMethod (  final Class cls, final String str, final Class cls2, final int n, final Class[] prmTypes ) {

        final Method[] methods = cls.getDeclaredMethods();
        final int m = methods.length;
        for (int i = 0; i < m; i++) {
            final Method m2 = methods[i];
            if (m2.getName().equals(str) && m2.getReturnType() == cls2) {
                final Class[] prmTypes2 = m2.getParameterTypes();
                final int n2 = prmTypes2.length;
                if (n2 == n) {
                    boolean match = true;
                    for (int j = 0; j < n; j++) {
                        if (prmTypes2[j] != prmTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return m2;
                }
            }
        }
        return null;
    }

    /**
     * Checks cls and then its superinterfaces recursively, depth-first; superclasses are left to
     * the caller.
     */
    private static Method findMethodInHierarchy (  final Class cls, final String str, final Class cls2, final int n, final Class[] prmTypes ) {

        final Method m = findMethod(cls, str, cls2, n, prmTypes);
        if (m != null) return m;
        // Search superinterfaces:
        final Class[] intfs = cls.getInterfaces();
        if (intfs != null) {
            for (int i = 0; i < intfs.length; i++) {
                final Method m2 = findMethodInHierarchy(intfs[i], str, cls2, n, prmTypes);
                if (m2 != null) return m2;
            }
        }
        return null;
    }

    /**
     * The decoded entry is "<class key>\b<name>\b" followed by type keys, each ending in \b, and
     * the last key is the return type. The resolved Method replaces the slot's String.
     */
    private static Method resolveMethod(final long dict, final long key) {
        int i = decodeIndex(dict, key);

        Object o = cache[i];
        if (o instanceof String) {
            String str = decodedStrings[i];
            String str3 = "java.lang.Object";
            int j = str.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(str.substring(0, j), 36), 0L);
            int k = j + 1;
            j = str.indexOf('\b', k);
            String str2 = str.substring(k, j);
            int ind1 = -1, ind2 = j;
            // Counts the \b separators after the name. For "A\bm\bP\bR\b" the count is 2, so n = 1
            // parameter (P) and R is the return type.
            do {
                ind1++;
                ind2++;
            }
            while ((ind2 = str.indexOf('\b', ind2)) > -1);
            int n = ind1 - 1;
            Class[] parameterTypes = new Class[n];
            Class returnType = null;
            j++;
            for (int i2 = 0; i2 < ind1; i2++) {
                k = str.indexOf('\b', j);
                // Every key is resolved in turn; the last one is left in returnType, and the
                // earlier ones fill parameterTypes.
                returnType = resolveClass(Long.parseLong(str.substring(j, k), 36), 0);
                if (i2 < n) {
                    parameterTypes[i2] = returnType;
                }
                j = k + 1;
            }
            Class cls1 = cls;
            Method m;
            // The first pass checks only the declared methods of the class and its superclass
            // chain.
            do {
                m = findMethod(cls1, str2, returnType, n, parameterTypes);
                if (m != null) {
                    cache[i] = m;
                    return m;
                }
                if (cls1.getName().equals(str3)) {
                    break;
                }
                cls1 = cls1.getSuperclass();
                // With no superclass, the fixed class is resolved and the first pass ends.
                if (cls1 == null) {
                    resolveClass(324433528021146L, 0L);
                    break;
                }
            } while (true);
            // Search superinterfaces:
            cls1 = cls;
            do {
                Class[] intfs = cls1.getInterfaces();
                if (intfs != null) {
                    for (j = 0; j < intfs.length; j++) {
                        final Method m2 = findMethodInHierarchy(intfs[j], str2, returnType, n, parameterTypes);
                        if (m2 != null) {
                            cache[i] = m2;
                            return m2;
                        }
                    }
                }
                if (cls1.getName().equals(str3)) {
                    break;
                }

                cls1 = cls1.getSuperclass();
                if (cls1 == null) {
                    cls1 = resolveClass(324433528021146L, 0L);
                }
            } while (true);
            {
                // The failure message lists the class, the return type, the name and the parameter
                // type names.
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ");
                sb.append(cls.getName());
                sb.append(' ');
                sb.append(returnType.getName());
                sb.append(' ');
                sb.append(str2);
                sb.append('(');
                Class clss;
                for (int i1 = 0; i1 < n; i1++) {
                    clss = parameterTypes[i1];
                    sb.append(clss.getName());
                    if (i1 + 1 < n) {
                        sb.append("");
                    }
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
        }
        return (Method) o;
    }

    /**
     * The first char of the call-site name picks the handle kind. Four chars select a field
     * getter, setter, static getter or static setter; for methods, one char selects virtual, one
     * selects static, and any other char selects findSpecial with the declaring class as caller.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long dict, final long key) {
        char opt = name.charAt(0);

        Method method = null;
        Field field = null;
        MethodHandle mh = null;
        try {
            if (opt == '\u00c9' || opt == '\u00a2' || opt == '\u00c3' || opt == '\u0075') {
                field = resolveField(dict, key);
                final Class clss = field.getDeclaringClass();
                final String name1 = field.getName();
                final Class type1 = field.getType();
                if (opt == '\u00c9') { // 'É'
                    mh = lookup.findGetter(clss, name1, type1);
                } else if (opt == '\u00a2') { // '¢'
                    mh = lookup.findSetter(clss, name1, type1);
                } else if (opt == '\u00c3') { // 'Ã'
                    mh = lookup.findStaticGetter(clss, name1, type1);
                } else {
                    mh = lookup.findStaticSetter(clss, name1, type1);
                }
            } else {
                method = resolveMethod(dict, key);
                Class clss = method.getDeclaringClass();
                final String name1 = method.getName();
                final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opt == '\u00ec') { // 'ì'
                    mh = lookup.findVirtual(clss, name1, mt);
                } else if (opt == '\u00a3') { // '£'
                    mh = lookup.findStatic(clss, name1, mt);
                } else {
                    mh = lookup.findSpecial(clss, name1, mt, clss);
                }
            }
            // Adds two ignored long parameters where the call-site type has its trailing dict and
            // key. For example, a getter (Foo)Object becomes (Foo,long,long)Object.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 2, long.class, long.class);
            return mh;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            String clss="";
            sb.append(e.getClass().getName()).append(clss);
            if (field!=null) {
                sb.append(field.toString());
            } else if (method!=null) {
                sb.append(method.toString());
            } else {
                sb.append(" null ");
            }
            sb.append(clss).append(e.toString());

            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs only on a site's first call. It reads dict and key from the last two arguments,
     * resolves the handle and retargets the site, so later calls bypass this method, and then
     * completes the current call with all the arguments spread.
     */
    private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            final long dict = (Long) args[args.length - 2];
            final long key = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(lookup, site, name, type, dict, key);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The site's first target collects every call argument into an Object[] and prepends lookup,
     * site, name and type, so the first call reaches bootstrapInvoke. explicitCastArguments adapts
     * the Object return and the boxing to the site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = invokeHandle().asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return site;
        } catch (final Exception e) {
            StringBuilder sb = new StringBuilder();
            String clss="";
            sb.append(clss).append(clss).append(name).append(clss).append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Rethrows any throwable without a checked-exception declaration; the RuntimeException return
     * type lets callers write "throw rethrow(th)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Uses slot 0. It builds the call site once through the bootstrap handle with the
     * (long,long)int[] type, and then each call invokes the site's current target exactly.
     */
    static private int[] linkDecodeIndex(long dict , long key) {
        Linkage link = Linkage.cells.get(0);
        if (link==null) {
            try {
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeIndexType()), null);
            } catch (LinkageError t) {
                link = Linkage.keep(0, null, t);
            }
        }
        try {
            return (int[]) ((CallSite) link.get()).getTarget().invokeExact(dict, key);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Uses slot 1 for a static method of this class with the bootstrap signature. A reflective
     * failure is stored as the matching LinkageError.
     */
    static private MethodHandle bootstrapHandle () {
        Linkage link = Linkage.cells.get(1);
        if (link==null){
            try {
                MethodHandles.Lookup lk=MethodHandles.lookup();
                MethodHandle handle = lk.findStatic(LabelRenderer.class, "",
                        bootstrapType());
                link = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException t) {
                link = Linkage.keep(1, null, Linkage.failure(t));
            } catch (LinkageError t) {
                link = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType () {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeIndexType () {
        return MethodType.methodType(int[].class, long.class, long.class);
    }

    /**
     * Uses slot 2. Its type matches linkRethrowB's, but it has its own slot and therefore its own
     * call site.
     */
    static private RuntimeException linkRethrowA(final RuntimeException a , final long l, final long l2) {
        Linkage link = Linkage.cells.get(2);
        if (link==null) {
            try {
                link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError t) {
                link = Linkage.keep(2, null, t);
            }
        }
        try {
            return (RuntimeException) ((CallSite) link.get()).getTarget().invokeExact(a, l, l2);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType rethrowType () {
        return MethodType.methodType(RuntimeException.class, RuntimeException.class, long.class, long.class);
    }

    /**
     * Uses slot 3, a call site separate from linkRethrowA's.
     */
    static private RuntimeException linkRethrowB(final RuntimeException a , final long l, final long l2) {
        Linkage link = Linkage.cells.get(3);
        if (link==null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError t) {
                link = Linkage.keep(3, null, t);
            }
        }
        try {
            return (RuntimeException) ((CallSite) link.get()).getTarget().invokeExact(a, l, l2);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Uses slot 4, holding the static method that every fresh call site's first target collects
     * its arguments into.
     */
    private static MethodHandle invokeHandle(){
        Linkage link = Linkage.cells.get(4);
        if (link==null){
            try {
                MethodHandles.Lookup lk=MethodHandles.lookup();
                MethodHandle handle = lk.findStatic(LabelRenderer.class, "",
                        invokeType());
                link = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException t) {
                link = Linkage.keep(4, null, Linkage.failure(t));
            } catch (LinkageError t) {
                link = Linkage.keep(4, null, t);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType invokeType () {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Holds one linked value or one linkage error for a slot.
     */
    private static final class Linkage {

       /**
        * The slots are used as follows: 0 decodeIndex site, 1 bootstrap handle, 2 and 3 rethrow
        * sites, 4 invoke handle.
        */
       private static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(5);

        final private Object value;

        final private LinkageError error;

        Linkage(Object o, LinkageError error) {
            this.value = o;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored result win. The return value is whatever occupies
         * the slot, which may have been stored by another thread.
         */
        static Linkage keep(int index, Object object, LinkageError linkageError) {
            cells.compareAndSet(index, null, new Linkage(object, linkageError));
            return cells.get(index);
        }

        /**
         * Returns the resolved value, or throws the error.
         */
        Object get() {
            // A stored error is thrown on every call, so a failed link never retries.
            if (error != null)
                throw error;
            return value;
        }


        /**
         * Executes the bootstrap method of the dynamic call site,
         * validates the results, wraps exceptions.
         *
         * @param bootstrap   a bootstrap method
         * @param arguments   bootstrap method arguments
         *                    {@code Lookup, String, MethodType, args...}
         * @return validated call site
         * @throws BootstrapMethodError wrapping any failure that is not an Error
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object descriptor;
            try {
                descriptor = bootstrap.invokeWithArguments(arguments);
                // validate the call site
                if (!(descriptor instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType, because the arguments are ordered
                // Lookup, name, type.
                if (!((CallSite) descriptor).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
            } catch (Error e) { // Pass through an Error as is
                throw e;
            } catch (Throwable t) {

                throw new BootstrapMethodError(t);
            }
            return descriptor;
        }

        /**
         * Executes the bootstrap method of the constant dynamic,
         * validates the results, wraps exceptions.
         *
         * @param bootstrap   a bootstrap method
         * @param arguments   bootstrap method arguments
         *                    {@code Lookup, String, Class, args...}
         * @return validated constant value
         * @throws BootstrapMethodError wrapping any failure that is not an Error
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {

            Object descriptor;
            try {

                // The bootstrap needs at least two parameters, the first being Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                descriptor = bootstrap.invokeWithArguments(arguments);
                // convert the value by the identity function of the requested type:
                MethodHandle id = MethodHandles.identity((Class<?>) arguments[2]);
                // Passing the result through an identity handle of the requested class casts or
                // unboxes it to that type.
                descriptor = id.invoke((Object) descriptor);
            } catch (Error e) { // Pass through an Error as is
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return descriptor;
        }

        /**
         * Sanitizes and wraps the exceptions thrown during the linkage.
         * Returns a  LinkageError of matching kind,
         * with a correctly typed cause.
         *
         * @param e an exception
         * @return sanitized Error
         */
        static LinkageError failure(final ReflectiveOperationException e) {

            // Pass through a LinkageError as is
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            // IncompatibleClassChangeError is the default; the checks below replace it by subtype.
            // The cause is e's own cause, or e itself when there is none.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause()==null? e: e.getCause());
            return result;
        }

        /**
         * This exception propagation workaround
         * allows to hide checked exceptions from the javac.
         *
         * @param t a throwable
         * @return never
         * @throws T the given throwable, unchecked
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast is erased, so t is thrown as is, whatever its checked type.
            throw (T) t;
        }

    }
}
