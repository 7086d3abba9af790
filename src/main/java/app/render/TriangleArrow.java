/*
 * Draws a filled triangular marker and sends draw failures, plus several helper calls, through
 * method-handle call sites that are linked lazily on first use. draw builds a three-point path
 * from the position and size and fills it. A runtime failure during drawing goes through wrapFirst
 * and then wrapSecond, and each of these resolves its own CallLinkage cell. The constants and
 * names arrays form one shared table: cacheIndex decodes a slot's text once, then cls, fld and mtd
 * replace that text with the resolved Class, Field or Method. bst and bstr build a mutable call
 * site whose first invocation creates a direct handle with mkmh and then retargets the site to it.
 */
package app.render;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TriangleArrow extends Marker {
    /**
     * Twelve slots shared by cacheIndex, cls, fld and mtd. A slot starts as a String, except slots
     * 3 and 4, which start as Class objects. After its first lookup, a string slot is overwritten
     * with the resolved reflective object.
     */
    private static final Object[] constants = new Object[12];
    /**
     * Decoded text for each slot. cacheIndex fills an entry once, and a non-null entry tells it
     * the slot is already decoded.
     */
    private static final String[] names = new String[12];

    static {
        // Runs before any lookup, because cacheIndex reads both arrays.
        initConstants();
    }

    @Override
    public void draw(Graphics2D g, double x, double y, int size, short keyHigh, char keyMid, int keyLow) {
        // keyHigh fills bits 48-63 and keyMid fills bits 32-47. keyLow is shifted left 32 and then
        // logically right 32, so only its low 32 bits survive and a negative int cannot
        // sign-extend over the upper bits. For example, keyLow = -1 contributes 0xFFFFFFFFL, not
        // -1L.
        long key = ((long) keyHigh << 48) | (((long) keyMid << 48) >>> 16) | (((long) keyLow << 32) >>> 32);
        g.setStroke(stroke);
        boolean flagged = false; // the linked flag's normal value
        // Dividing by 2.0 keeps the half-size fractional, so size 5 gives r = 2.5, not 2.
        double r = size / 2.0;

        Path2D.Double p = new Path2D.Double();
        // Every y is shifted down by 1.0. With x = y = 0 and size 10, the corners are (-5,-4),
        // (0,6) and (5,-4): a flat top edge one size wide with the apex below its centre.
        p.moveTo(x - r, 1.0 + y - r);
        try {
            p.lineTo(x, 1.0 + y - r + size);
            p.lineTo(x - r + size, 1.0 + y - r);
            p.closePath();
            g.fill(p);
        } catch (RuntimeException rt) {
            try {
                // The exception returned by wrapFirst is thrown inside this inner try, so the
                // catch below also receives it. wrapSecond therefore sees either that returned
                // exception or whatever wrapFirst itself threw.
                throw wrapFirst(rt, -1681477252658965814L, key);
            } catch (RuntimeException t2) {
                // The caller receives whatever exception wrapSecond returns, not the original one.
                throw wrapSecond(t2, -1681477252658965814L, key);
            }
        }
    }

    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }

    // Decodes the cached string at the slot selected by the key, once.
    private static int cacheIndex(long key, long appKey) {
        // appKey is placed in both the low bits and bits 48 and up before the XOR. When appKey is
        // 0, as in the nested lookups made by cls, fld and mtd, mixed equals key.
        long mixed = key ^ ((appKey << 48) | appKey);
        // The top 18 bits pick the slot. The key must make this value smaller than 12, or the
        // array access throws.
        int idx = (int) (mixed >>> 46);
        // A decoded slot returns at once, so each slot's text is decoded at most once.
        if (names[idx] != null) {
            return idx;
        }
        // A slot holding a resolved Class, Field or Method has nothing to decode.
        if (!(constants[idx] instanceof String)) {
            return idx;
        }
        int base;
        // Bits 42-47 of mixed, a value from 0 to 63, pick the base offset from this fixed table,
        // and 63 falls to the default.
        switch ((int) ((mixed >>> 42) & 63L)) {
            case 0: base = 59; break;
            case 1: base = 46; break;
            case 2: base = 24; break;
            case 3: base = 21; break;
            case 4: base = 7; break;
            case 5: base = 35; break;
            case 6: base = 45; break;
            case 7: base = 32; break;
            case 8: base = 48; break;
            case 9: base = 12; break;
            case 10: base = 30; break;
            case 11: base = 28; break;
            case 12: base = 17; break;
            case 13: base = 33; break;
            case 14: base = 34; break;
            case 15: base = 37; break;
            case 16: base = 40; break;
            case 17: base = 47; break;
            case 18: base = 27; break;
            case 19: base = 10; break;
            case 20: base = 53; break;
            case 21: base = 11; break;
            case 22: base = 63; break;
            case 23: base = 15; break;
            case 24: base = 36; break;
            case 25: base = 41; break;
            case 26: base = 22; break;
            case 27: base = 44; break;
            case 28: base = 4; break;
            case 29: base = 6; break;
            case 30: base = 2; break;
            case 31: base = 9; break;
            case 32: base = 56; break;
            case 33: base = 51; break;
            case 34: base = 55; break;
            case 35: base = 25; break;
            case 36: base = 52; break;
            case 37: base = 3; break;
            case 38: base = 18; break;
            case 39: base = 29; break;
            case 40: base = 50; break;
            case 41: base = 1; break;
            case 42: base = 5; break;
            case 43: base = 13; break;
            case 44: base = 20; break;
            case 45: base = 38; break;
            case 46: base = 43; break;
            case 47: base = 54; break;
            case 48: base = 0; break;
            case 49: base = 19; break;
            case 50: base = 58; break;
            case 51: base = 14; break;
            case 52: base = 39; break;
            case 53: base = 60; break;
            case 54: base = 23; break;
            case 55: base = 49; break;
            case 56: base = 61; break;
            case 57: base = 31; break;
            case 58: base = 57; break;
            case 59: base = 62; break;
            case 60: base = 16; break;
            case 61: base = 8; break;
            case 62: base = 42; break;
            default: base = 26; break;
        }
        int[] deltas = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit groups cover bits 0-41, with the highest group first. Each group has base
            // subtracted and is wrapped into 0..127. For example, group 10 with base 59 gives -49
            // + 128 = 79.
            int d = (int) ((mixed >>> (7 * (5 - i))) & 127L) - base;
            if (d < 0) {
                d += 128;
            }
            deltas[i] = d;
        }
        // Each character is XORed with the deltas in turn, cycling every six characters. Decoding
        // stops at the first zero delta and leaves the remaining characters as they are.
        char[] chars = ((String) constants[idx]).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int d = deltas[i % deltas.length];
            if (d == 0) {
                break;
            }
            chars[i] ^= d;
        }
        // Only names is updated here. The constants slot keeps its String so that cls, fld or mtd
        // can detect it and resolve it.
        names[idx] = new String(chars);
        return idx;
    }

   /**
    * Fills ten slots with text and slots 3 and 4 with the primitive boolean and void classes.
    * Those two slots also get their names in advance, so cacheIndex returns them without decoding
    * and cls returns the stored Class.
    */
   private static void initConstants() {
      constants[0] = "";
      constants[1] = "";
      constants[2] = "";
      constants[3] = Boolean.TYPE;
      names[3] = "java/lang/Boolean";
      constants[4] = Void.TYPE;
      names[4] = "java/lang/Void";
      constants[5] = "";
      constants[6] = "";
      constants[7] = "";
      constants[8] = "";
      constants[9] = "";
      constants[10] = "";
      constants[11] = "";
   }


    /**
     * The key must select a slot holding a class name or a Class. The first call loads the class
     * by its decoded name and caches it, and later calls return the cached Class.
     */
    private static Class cls(long key, long appKey) {
        Class clazz = null;
        int idx = cacheIndex(key, appKey);
        Object cached = constants[idx];
        try {
            if (cached instanceof String) {
                clazz = Class.forName(names[idx]);
                constants[idx] = clazz;
                return clazz;
            } 
        } catch (Exception ex) {
            // Only the text of the loading failure is kept, not the exception object as a cause.
            RuntimeException re = new RuntimeException(ex.toString());
            throw re;
        }
        clazz = (Class)cached;
        return clazz;
    }

    /**
     * Looks only at fields declared by cl itself and requires the same name and the exact same
     * type object. It returns the first match in reflection order, or null if none matches.
     */
    private static Field findf(Class cl, String name, Class type) {
        Field[] fds = cl.getDeclaredFields();
        for (int i = 0; i < fds.length; i++) {
            if (fds[i].getName().equals(name) && fds[i].getType() == type) {
                return fds[i];
            }
        }

        return null;
    }

    /**
     * Searches depth-first: cl itself first, then each superinterface and its own superinterfaces,
     * in declaration order.
     */
    private static Field findf2(Class cl, String name, Class type) {
        Field f = findf(cl, name, type);
        if (f != null) {
            return f;
        }
        Class[] ifs = cl.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; i++) {
                f = findf2(ifs[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }

        return null;
    }

    private static Field fld(long key, long appKey) {
        int idx = cacheIndex(key, appKey);
        Object cached = constants[idx];
        if (cached instanceof String) {
            String spec = names[idx];
            // The spec has three parts separated by character code 8: the owner class key in base
            // 36, the field name, and the field type key in base 36. For a spec of the form
            // "a1\bcount\bz9", s0 is 2, s1 is 8, and the field name is "count".
            int s0 = spec.indexOf(8);
            int s1 = spec.indexOf(8, s0 + 1);
            String fieldSpec = spec.substring(s0 + 1, s1);
            Class<?> clazz2 = cls(Long.parseLong(spec.substring(0, s0), 36), 0L);
            Class<?> clazz = cls(Long.parseLong(spec.substring(s1 + 1), 36), 0L);
            Class<?> cl = clazz2;
            // At each level, the class's own fields are checked first, then its interfaces, then
            // the search moves up to the superclass. It stops after checking java.lang.Object.
            while (true) {
                Field f3 = findf(cl, fieldSpec, clazz);
                if (f3 != null) {
                    constants[idx] = f3;
                    return f3;
                }
                Class[] ifs = cl.getInterfaces();
                if (ifs != null) {
                    for (int j = 0; j < ifs.length; j++) {
                        Field f = findf2(ifs[j], fieldSpec, clazz);
                        if (f != null) {
                            constants[idx] = f;
                            return f;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                cl = cl.getSuperclass();
                // When there is no superclass, as for an interface, the search continues from the
                // class resolved for a fixed key.
                if (cl == null) {
                    cl = cls(538723141891508L, 0L);
                }
            }
            // When no field matches, the message names the owner, the type and the field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(clazz2.getName()).append(' ').append(clazz.getName()).append(' ').append(fieldSpec);
            RuntimeException rt = new RuntimeException(sb.toString());
            throw rt;
        } 
        return (Field)cached;
    }

    /**
     * Requires the same name, the identical return type, the same parameter count and the
     * identical type for each parameter. It returns the first such declared method, or null.
     */
    private static Method findm(Class cl, String name, Class rttype, int nparams, Class[] ptypes) {
        Method[] mds = cl.getDeclaredMethods();
        for (int i = 0; i < mds.length; i++) {
            if (mds[i].getName().equals(name) && mds[i].getReturnType() == rttype) {
                Class[] pts = mds[i].getParameterTypes();
                if (pts.length == nparams) {
                    boolean matched = true;
                    for (int j = 0; j < nparams; j++) {
                        if (pts[j] != ptypes[j]) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched == true) {
                        return mds[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches cl, then its superinterfaces depth-first in declaration order, just as findf2 does
     * for fields.
     */
    private static Method findm2(Class cl, String name, Class rttype, int nparams, Class[] ptypes) {
        Method m = findm(cl, name, rttype, nparams, ptypes);
        if (m != null) {
            return m;
        }
        Class[] ifs = cl.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; i++) {
                m = findm2(ifs[i], name, rttype, nparams, ptypes);
                if (m != null) {
                    return m;
                }
            }
        }

        return null;
    }

    private static Method mtd(long key, long appKey) {
        int idx = cacheIndex(key, appKey);
        Object cached = constants[idx];
        if (cached instanceof String) {
            String spec = names[idx];
            // After the owner key and the method name, the spec lists one base-36 class key per
            // parameter and then the return type key, each followed by a character code 8.
            int s0 = spec.indexOf(8);
            int s1 = spec.indexOf(8, s0 + 1);
            String mSpec = spec.substring(s0 + 1, s1);
            Class cl2 = cls(Long.parseLong(spec.substring(0, s0), 36), 0L);
            int p0 = s1;
            int np = -1;
            // The loop runs once more than the number of separators after s1, which gives one
            // count per type key. For example, with one parameter key and one return key, each
            // followed by a separator, np is 2 and nparms is 1. The last key also needs its
            // separator, otherwise indexOf returns -1 and substring fails.
            do {
                np++;
            } while ((p0 = spec.indexOf(8, p0 + 1)) > 0);
            int nparms = np - 1;
            Class[] ptypes = new Class[nparms];
            Class rttype = null;
            p0 = s1 + 1;
            for (int i = 0; i < np; i++) {
                s1 = spec.indexOf(8, p0);
                // rttype is overwritten on every pass, so after the loop it holds the last key's
                // class, the return type.
                rttype = cls(Long.parseLong(spec.substring(p0, s1), 36), 0L);
                if (i < nparms) {
                    ptypes[i] = rttype;
                }
                p0 = s1 + 1;
            }

            Class cl = cl2;
            // The first pass checks methods declared by the class and each of its superclasses.
            while (true) {
                Method mm = findm(cl, mSpec, rttype, nparms, ptypes);
                if (mm != null) {
                    constants[idx] = mm;
                    return mm;
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                cl = cl.getSuperclass();
                if (cl == null) {
                    // When getSuperclass returns null, this only resolves and caches the fixed-key
                    // class, then ends the first pass.
                    cls(538723141891508L, 0L);
                    break;
                }
            }

            // The second pass walks the same chain again but searches the interfaces of each
            // class.
            cl = cl2;
            while (true) {
                Class[] ifs = cl.getInterfaces();
                if (ifs != null) {
                    for (int j = 0; j < ifs.length; j++) {
                        Method mm = findm2(ifs[j], mSpec, rttype, nparms, ptypes);
                        if (mm != null) {
                            constants[idx] = mm;
                            return mm;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                cl = cl.getSuperclass();
                if (cl == null) {
                    cl = cls(538723141891508L, 0L);
                }
            }

            StringBuffer sb = new StringBuffer();
            // When no method matches, the message lists the owner, return type, name and parameter
            // type names.
            sb.append("NoSuchMethodException in ").append(cl2.getName()).append(' ').append(rttype.getName()).append(' ').append(mSpec).append('(');
            for (int i = 0; i < nparms;) {
                sb.append(ptypes[i].getName());
                if (++i < nparms) {
                    sb.append("");
                }
            }
            sb.append(')');

            RuntimeException rt = new RuntimeException(sb.toString());
            throw rt;
        }
        
        return (Method)cached;
    }

    private static MethodHandle mkmh(MethodHandles.Lookup caller, MutableCallSite mcs, String name, MethodType type, long key, long appKey) {

        MethodHandle mh = null;
        char rcd = name.charAt(0);
        Field f = null;
        Method m = null;
        String fmName = null;
        Class fmType = null;
        String mName = null;
        try {

            if (rcd != 's' && rcd != 'N' && rcd != 'J' && rcd != '\u00d1') {
                m = mtd(key, appKey);

                Class cl = m.getDeclaringClass();
                mName = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (rcd == 'G') {
                    mh = caller.findVirtual(cl, mName, mt);
                } else if (rcd == '$') {
                    mh = caller.findStatic(cl, mName, mt);
                } else {
                    mh = caller.findSpecial(cl, mName, mt, cl);
                }
            } else {
                f = fld(key, appKey);

                Class cl = f.getDeclaringClass();
                fmName = f.getName();
                fmType = f.getType();

                if (rcd == 's') {
                    mh = caller.findGetter(cl, fmName, fmType);
                } else if (rcd == 'N') {
                    mh = caller.findSetter(cl, fmName, fmType);
                } else if (rcd == 'J') {
                    mh = caller.findStaticGetter(cl, fmName, fmType);
                } else {
                    mh = caller.findStaticSetter(cl, fmName, fmType);
                }
            }
            // The call-site type ends with the two long keys. These are inserted after the
            // handle's own parameters as ignored arguments, so the handle's parameter list matches
            // the call site.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 2, long.class, long.class);
            return mh;
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            // The message holds the failure's class name, the member if one was resolved, and the
            // failure's text.
            sb.append(ex.getClass().getName()).append("").append((fmName !=null)? f.toString() : (mName !=null)? m.toString() : " null ").append("");
            sb.append(ex.toString());

            RuntimeException rt = new RuntimeException(sb.toString());
            throw rt;
        }
    }

    /**
     * Runs on the first call through a site built by bst. args holds every call argument, and its
     * last two entries are the boxed key and appKey.
     */
    private static Object bstr(MethodHandles.Lookup caller, MutableCallSite mcs, String name, MethodType type, Object[] args) {
        int l = args.length;
        long key = (Long)args[l - 2];
        MethodHandle mh = mkmh(caller, mcs, name, type, key, (long)args[l - 1]);
        // Retargets the site, so later calls go straight to the resolved member.
        // explicitCastArguments adapts the handle to the site's exact type.
        mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
        try {
            // This first call is made here by spreading all l arguments back into positional form.
            mh = mh.asSpreader(Object[].class, l);
            Object result = mh.invoke(args);
            return result;
        } catch (Throwable t) {

            // The original throwable is propagated unchanged, checked ones included.
            throw rethrow(t);
        }
    }

    /**
     * The site's first target is the invoker handle with caller, site, name and type bound in
     * front. The call's own arguments are collected into an Object[], so the first invocation
     * lands in bstr.
     */
    private static CallSite bst(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite result = new MutableCallSite(type);
        try {
            MethodHandle mh = MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, result, name, type);
            result.setTarget(MethodHandles.explicitCastArguments(mh, type));
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append("").append(name).append("").append(type.toString());
            throw new RuntimeException(sb.toString(), ex);
        }
        return result;
    }

    /**
     * The unchecked cast lets any throwable, checked or not, leave without being declared. The
     * RuntimeException return type lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Shares its pattern with computeOffsets, wrapFirst, wrapSecond and applyStep. On first use it
     * links a call site through bootstrapHandle and stores the site or the LinkageError in its own
     * cell, then invokes the current target with invokeExact. The cast must match boof exactly.
     */
    private static boolean isFlagSet(long a, long b) {
        CallLinkage cbi = CallLinkage.cells.get(0);
        if (cbi == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boof());
                // If two threads race, keep stores only the first result, and both threads then
                // use that stored result.
                cbi = CallLinkage.keep(0, cs, null);
            } catch (LinkageError er) {
                cbi = CallLinkage.keep(0, null, er);
            }
        }
        try {
            boolean result = (boolean)((CallSite)cbi.get()).getTarget().invokeExact(a, b);
            return result;
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }

    }

    /**
     * Cell 1 caches a handle to a static method of this class with the bootstrap type. A
     * reflective failure is turned into a LinkageError and stored, so every later call throws that
     * same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cb = CallLinkage.cells.get(1);
        if (cb == null) {
            try {
                MethodHandle smh = MethodHandles.lookup().findStatic(TriangleArrow.class, "", bootstrapType());
                cb = CallLinkage.keep(1, smh, null);
            } catch (ReflectiveOperationException ne) {
                cb = CallLinkage.keep(1, null, CallLinkage.failure(ne));
            } catch (LinkageError er) {
                cb = CallLinkage.keep(1, null, er);
            }
        }
        return (MethodHandle)cb.get();
    }

    /**
     * Lookup, String and MethodType returning CallSite, which is the same parameter list as bst.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, ptypes);
    }

    /**
     * (long, long) returning boolean, which must equal the cast used by isFlagSet's invokeExact.
     */
    private static MethodType boof() {
        Class<?>[] ptypes = { long.class, long.class };
        return MethodType.methodType(boolean.class, ptypes);
    }

    /**
     * Same pattern as isFlagSet, using cell 2 and a type returning int[].
     */
    private static int[] computeOffsets(long a, long b) {
        CallLinkage cbi = CallLinkage.cells.get(2);
        if (cbi == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", off());
                cbi = CallLinkage.keep(2, cs, null);
            } catch (LinkageError er) {
                cbi = CallLinkage.keep(2, null, er);
            }
        }
        try {
            int[] result = (int[])((CallSite)cbi.get()).getTarget().invokeExact(a, b);
            return result;
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }

    }

    private static MethodType off() {
        Class<?>[] ptypes = { long.class, long.class };
        return MethodType.methodType(int[].class, ptypes);
    }

    /**
     * Same pattern using cell 3 and the type from wfo.
     */
    private static RuntimeException wrapFirst(RuntimeException a, long b, long c) {
        CallLinkage cbi = CallLinkage.cells.get(3);
        if (cbi == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wfo());
                cbi = CallLinkage.keep(3, cs, null);
            } catch (LinkageError er) {
                cbi = CallLinkage.keep(3, null, er);
            }
        }
        try {
            RuntimeException result = (RuntimeException)((CallSite)cbi.get()).getTarget().invokeExact(a, b, c);
            return result;
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }

    }

    /**
     * Shared by wrapFirst and wrapSecond. Each still links its own site in a separate cell.
     */
    private static MethodType wfo() {
        Class<?>[] ptypes = { RuntimeException.class, long.class, long.class };
        return MethodType.methodType(RuntimeException.class, ptypes);
    }

    /**
     * Same pattern as wrapFirst but in cell 4, so its call site is linked independently.
     */
    private static RuntimeException wrapSecond(RuntimeException a, long b, long c) {
        CallLinkage cbi = CallLinkage.cells.get(4);
        if (cbi == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wfo());
                cbi = CallLinkage.keep(4, cs, null);
            } catch (LinkageError er) {
                cbi = CallLinkage.keep(4, null, er);
            }
        }
        try {
            RuntimeException result = (RuntimeException)((CallSite)cbi.get()).getTarget().invokeExact(a, b, c);
            return result;
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }

    }

    /**
     * Cell 5. The target returns void, so invokeExact is called as a plain statement.
     */
    private static void applyStep(boolean a, long b, long c) {
        CallLinkage cbi = CallLinkage.cells.get(5);
        if (cbi == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lof());
                cbi = CallLinkage.keep(5, cs, null);
            } catch (LinkageError er) {
                cbi = CallLinkage.keep(5, null, er);
            }
        }
        try {
            ((CallSite)cbi.get()).getTarget().invokeExact(a, b, c);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }

    }

    private static MethodType lof() {
        Class<?>[] ptypes = { boolean.class, long.class, long.class };
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 6 caches the handle that bst installs as a site's first target. Its type must match
     * bstr's parameters.
     */
    private static MethodHandle invokerHandle() {
        CallLinkage cb = CallLinkage.cells.get(6);
        if (cb == null) {
            try {
                MethodHandle smh = MethodHandles.lookup().findStatic(TriangleArrow.class, "", invokerType());
                cb = CallLinkage.keep(6, smh, null);
            } catch (ReflectiveOperationException ne) {
                cb = CallLinkage.keep(6, null, CallLinkage.failure(ne));
            } catch (LinkageError er) {
                cb = CallLinkage.keep(6, null, er);
            }
        }
        return (MethodHandle)cb.get();
    }

    private static MethodType invokerType() {
        Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Holds the one-time linking results, one per cell index 0 to 6 as the methods above use them.
     * Each cell keeps either a value or the LinkageError raised while producing it.
     */
    final private static class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means only the first value stored for an index is kept. The
            // method returns whichever value is stored.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a link that failed once keeps failing
         * in the same way without a new attempt.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type. It then checks that the result is a
         * CallSite whose target type equals args[2], the requested type. Errors pass through as
         * they are, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {

            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite)result;
                if (site.getTarget().type().equals(args[2]) == false) {
                        throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error er) {
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. The
         * bootstrap's result is passed through an identity handle typed by args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class)args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error er) {
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise the result is IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError, with the original
         * cause, or the exception itself, as its cause.
         */
        static LinkageError failure(ReflectiveOperationException rln) {
            if (rln.getCause() instanceof LinkageError)
                return (LinkageError)rln.getCause();
            LinkageError le = new IncompatibleClassChangeError(rln.getMessage());
            if (rln instanceof IllegalAccessException)
                le = new IllegalAccessError(rln.getMessage());
            if (rln instanceof NoSuchMethodException)
                le = new NoSuchMethodError(rln.getMessage());
            if (rln instanceof NoSuchFieldException)
                le = new NoSuchFieldError(rln.getMessage());
            le.initCause(rln.getCause() == null ? rln : rln.getCause());
            return le;
        }

        /**
         * Works like rethrow: it throws t unchanged while letting callers write "throw pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }

    }
}
