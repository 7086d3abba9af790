/*
 * Computes the content rectangle of a cell renderer from the plot context's width, height,
 * padding, title height and legend placement, stores it in bounds and then hands drawing to the
 * superclass. Subclasses supply defineLayout, which the constructor runs. The three draw arguments
 * are packed into one 64-bit key, and the key parts for the title and legend bounds calls are
 * derived from it. A failure while reading the context is passed through a pair of lazily created
 * call sites, each returning the exception to throw. Those sites are memoised in a shared atomic
 * array of linkage cells, and static helpers turn key pairs into classes, fields and methods that
 * become call-site targets on first use.
 */
package app.chart.render;

import app.style.CellStyle;
import app.chart.table.style.Placement;
import app.chart.data.CellData;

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
 * Base renderer that places its content area inside the plot context.
 * 
 * <p>
 * Subclasses implement {@link #defineLayout(PlotContext)}, which is called
 * by the constructor.
 * 
 */
public abstract class CellLayout<ST extends CellStyle, S extends CellData> extends LabelRenderer<ST, S> {

	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 *            the plot context
	 */
	public CellLayout(PlotContext<ST, S> context) {
		super(context);
		// Runs after the superclass constructor but before any field initialisers of a subclass,
		// so an implementation of defineLayout must not rely on its own subclass's instance fields
		// being set.
		defineLayout(context);
	}

	/**
	 * Defines the layout.
	 * 
	 * @param context
	 *            the plot context
	 */

	protected abstract void defineLayout(PlotContext<ST, S> context);
    
    /**
     * One slot per resolvable name: a slot starts as an encoded String and is replaced by the
     * resolved Class, Field or Method, so the type of the entry tells the resolvers whether work
     * is still needed.
     */
    private static final Object[] cache2 = new Object[7];
    /**
     * Decoded text for each slot of cache2, filled once by decodeName; a non-null entry means the
     * slot was already decoded.
     */
    private static final String[] names = new String[7];

    static {
        // Fills cache2 before any resolver can read it, because decodeName and the resolvers test
        // its entries with instanceof String.
        initCache2();
    }

	/**
	 * {@inheritDoc}
	 */

	@Override
	public void draw(short keyHigh, int keyMid, Graphics2D g, char keyLow) {
		
		// Packs the arguments into one long: keyHigh in bits 48 to 63, the 32 bits of keyMid in
		// bits 16 to 47, and keyLow in bits 0 to 15. The left-then-unsigned-right shifts clear the
		// sign extension of keyMid and keyLow so they cannot overwrite the higher fields.
		long key = ( (long) keyHigh << 48) | ( (long) keyMid << 32 >>> 16) | ( (long) keyLow << 48 >>> 48);
		// The masked key is split again into a 32-bit high part and two 16-bit parts, the shape
		// expected by the bounds calls on the title and the legend.
		int boundsKeyHigh = (int) ( (key ^ 0x2fdcb26c1f7dL) >>> 32);
		int boundsKeyMid = (int) ( (key ^ 0x2fdcb26c1f7dL) << 32 >>> 48);
		int boundsKeyLow = (int) ( (key ^ 0x2fdcb26c1f7dL) << 48 >>> 48);
		long indexKey = -6241079432293839456L;
		int[] flags = null; // the linked flag's normal value

		// The content area starts one padding in from the left edge and one padding below the
		// title, so a padding of 5 and a title 20 high give x = 5 and y = 25.
		double x = context.getStyle().padding();
		double y = context.title().bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight()
				+ context.getStyle().padding();

		// Exceptions are routed through the linked exception sites before being rethrown.
		double total;
		boolean legendEast;
		// Any RuntimeException from this block is passed to the first exception site. The
		// exception it returns is thrown inside the inner try, so it is always caught there and
		// passed to the second site, and the second site's result is what leaves draw. Every
		// guarded block below follows the same pattern with its own pair of sites.
		try {
			total = context.width();
			legendEast = flags != null || context.getStyle().placement() == Placement.OutsideE;
		} catch (RuntimeException e) {
			try {
				throw exceptionSite1(e, -6240925686547489656L, key);
			} catch (RuntimeException e2) {
				throw exceptionSite2(e2, -6240925686547489656L, key);
			}
		}
		// The legend width is subtracted only when the legend sits outside to the east, for
		// example a width of 400 with an 80 wide legend leaves 320.
		double w = total
				- (legendEast ? context.legend().bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getWidth() : 0.0);

		CellStyle style;
		boolean checkInset;
		try {
			// Padding is removed on both sides of the width, so 320 with a padding of 5 becomes
			// 310.
			w = w - 2 * context.getStyle().padding();
			style = context.getStyle();
			// The inset check is needed when keyLow is zero or below or the legend is placed to
			// the east. The style read here is reused below unless it is fetched again.
			checkInset = keyLow <= '\0' || flags != null || style.placement() == Placement.OutsideE;
		} catch (RuntimeException e) {
			try {
				throw exceptionSite3(e, -6240925686547489656L, key);
			} catch (RuntimeException e2) {
				throw exceptionSite4(e2, -6240925686547489656L, key);
			}
		}
		// When the check is needed and keyLow is positive, the style is read from the context
		// again, so the inset test below uses the current style rather than the copy read above.
		if (checkInset && keyLow > '\0' && flags == null) {
			try {
				style = context.getStyle();
			} catch (RuntimeException e) {
				throw exceptionSite4(e, -6240925686547489656L, key);
			}
		}

		int margin;
		// The extra margin is one padding when the style has an inset and zero otherwise. With an
		// east legend, an inset and a padding of 5, the width from the example above goes from 310
		// to 305.
		if (checkInset) {
			boolean withInset;
			try {
				withInset = style.hasInset();
			} catch (RuntimeException e) {
				try {
					throw exceptionSite5(e, -6240925686547489656L, key);
				} catch (RuntimeException e2) {
					throw exceptionSite6(e2, -6240925686547489656L, key);
				}
			}
			if (flags != null) {
				margin = withInset ? 1 : 0;
			} else if (withInset) {
				try {
					margin = context.getStyle().padding();
				} catch (RuntimeException e) {
					throw exceptionSite6(e, -6240925686547489656L, key);
				}
			} else {
				margin = 0;
			}
		} else {
			margin = 0;
		}
		w = w - margin;

		double h;
		double titleHeight;
		boolean legendSouth = false;
		try {
			h = context.height();
			titleHeight = context.title().bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight();
			// The title height is taken from the height only for a keyMid of zero or more, and
			// only then is the south placement checked. For a negative keyMid the title height is
			// subtracted below as the bottom amount instead, so both paths remove it once.
			if (keyMid >= 0) {
				h -= titleHeight;
				legendSouth = flags != null || context.getStyle().placement() == Placement.OutsideS;
			}
		} catch (RuntimeException e) {
			try {
				throw exceptionSite7(e, -6240925686547489656L, key);
			} catch (RuntimeException e2) {
				throw exceptionSite8(e2, -6240925686547489656L, key);
			}
		}
		double bottom;
		// Bottom is the title height for a negative keyMid, the legend height for a legend placed
		// outside to the south, and zero otherwise.
		if (keyMid < 0) {
			bottom = titleHeight;
		} else if (legendSouth) {
			bottom = context.legend().bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight();
		} else {
			bottom = 0.0;
		}
		// Worked example: height 300, title 20, padding 5 and no south legend give 300 - 20 - 0 -
		// 10 = 270. A 40 high south legend would leave 230.
		h = h - bottom - 2 * context.getStyle().padding();

		// The rectangle is assigned before the superclass draw is called, so that call runs with
		// the bounds just computed.
		bounds = new Rectangle2D.Double(x, y, w, h);
		super.draw(keyHigh, keyMid, g, keyLow);
	}

    /**
     * Returns its argument unchanged, which lets a caller write a throw statement around any
     * RuntimeException expression.
     */
    private static RuntimeException passThrough(RuntimeException r) {
        return r;
    }

    /**
     * Turns a key pair into a slot index and, on the first request for that slot, decodes the
     * slot's String in cache2 into names. Later calls return the index at once, as do calls for a
     * slot already resolved to a non-String object.
     */
    private static int decodeName(long key1, long key2) {
        // key2 is folded into both the top 16 bits and the low bits of key1, so key2 affects the
        // slot index as well as the decoding values.
        long key = key1 ^ (key2 << 48 | key2);
        // The slot index is taken from the top 18 bits of the combined key.
        int k = (int)(key >>> 46);
        if (names[k] != null) {
            return k;
        }
        Object n = cache2[k];
        if (!(n instanceof String)) {
            return k;
        }
        int c;
        // Six bits of the key, bits 42 to 47, select a shift value c from a fixed table of 64
        // entries.
        switch ((int)(key >>> 42 & 63)) {
            case 0: c = 51; break;
            case 1: c = 24; break;
            case 2: c = 23; break;
            case 3: c = 27; break;
            case 4: c = 62; break;
            case 5: c = 54; break;
            case 6: c = 22; break;
            case 7: c = 40; break;
            case 8: c = 48; break;
            case 9: c = 43; break;
            case 10: c = 7; break;
            case 11: c = 58; break;
            case 12: c = 25; break;
            case 13: c = 1; break;
            case 14: c = 45; break;
            case 15: c = 61; break;
            case 16: c = 5; break;
            case 17: c = 49; break;
            case 18: c = 59; break;
            case 19: c = 29; break;
            case 20: c = 30; break;
            case 21: c = 3; break;
            case 22: c = 38; break;
            case 23: c = 63; break;
            case 24: c = 14; break;
            case 25: c = 2; break;
            case 26: c = 39; break;
            case 27: c = 53; break;
            case 28: c = 16; break;
            case 29: c = 26; break;
            case 30: c = 20; break;
            case 31: c = 12; break;
            case 32: c = 37; break;
            case 33: c = 56; break;
            case 34: c = 36; break;
            case 35: c = 35; break;
            case 36: c = 31; break;
            case 37: c = 4; break;
            case 38: c = 0; break;
            case 39: c = 11; break;
            case 40: c = 46; break;
            case 41: c = 9; break;
            case 42: c = 34; break;
            case 43: c = 55; break;
            case 44: c = 8; break;
            case 45: c = 47; break;
            case 46: c = 44; break;
            case 47: c = 32; break;
            case 48: c = 21; break;
            case 49: c = 52; break;
            case 50: c = 15; break;
            case 51: c = 41; break;
            case 52: c = 28; break;
            case 53: c = 33; break;
            case 54: c = 42; break;
            case 55: c = 57; break;
            case 56: c = 50; break;
            case 57: c = 60; break;
            case 58: c = 13; break;
            case 59: c = 10; break;
            case 60: c = 18; break;
            case 61: c = 17; break;
            case 62: c = 6; break;
            default: c = 19;
        }
        // Six 7-bit groups of the key are each reduced by c, modulo 128. For example a group of 10
        // with c = 13 gives 10 - 13 + 128 = 125.
        int[] u = new int[6];
        for (int i=0; i<u.length; ++i) {
            u[i] = (int)(key >>> (7*(5-i)) & 127) - c;
            if (u[i] < 0) {
                u[i] += 128;
            }
        }
        char[] p = ((String)n).toCharArray();
        // Each character is XORed with the group at its position modulo six. Decoding stops at the
        // first zero group, so characters from that position on stay as stored.
        for (int i=0; i<p.length; ++i) {
            int x = u[i % u.length];
            if (x == 0) {
                break;
            }
            p[i] ^= x;
        }
        // Storing the result in names marks the slot as decoded, so the work is done at most once
        // per slot.
        names[k] = new String(p);
        return k;
    }

    /**
     * Puts the initial String entry into each of the seven slots of cache2. A slot only becomes a
     * Class, Field or Method once a resolver replaces it.
     */
    private static void initCache2() {
        Object[] u = cache2;
        u[0] = "";
        u[1] = "";
        u[2] = "";
        u[3] = "";
        u[4] = "";
        u[5] = "";
        u[6] = "";
    }

    /**
     * Resolves the java.lang.Class for a decoded name.
     * The result is cached in array `cache2' and returned.
     * A failing class lookup is rethrown as java.lang.RuntimeException.
     *
     * @param   key1  first specifying part of encoded argument
     * @param   key2  second specifying part of encoded argument
     *
     * @return  java.lang.Class
     */
    private static Class resolveClass2(long key1, long key2) {
        Class x;
        // Only a slot still holding its String is looked up with Class.forName. An earlier result
        // comes straight back from cache2.
        int i = decodeName(key1, key2);
        Object o = cache2[i];
        try {
            if (o instanceof String) {
                x = Class.forName(names[i]);
                cache2[i] = x;
                return x;
            }
        } catch (Exception e) {
            // The original exception is not kept as a cause; only its text reaches the
            // RuntimeException.
            throw new RuntimeException(e.toString());
        }
        x = (Class)o;
        return x;
    }

    /**
     * Finds the field declared in the given class with the given name and type.
     *
     * @param   c     class to search in
     * @param   n     name of the field
     * @param   t     type of the field
     *
     * @return  java.lang.reflect.Field or null, if not found
     */
    private static Field findField2(Class c, String n, Class t) {
        // Only fields declared directly by c are checked, and both the name and the exact type
        // must match. Inherited fields are handled by the callers walking up the hierarchy.
        for (Field f: c.getDeclaredFields()) {
            if (f.getName().equals(n) && f.getType() == t) {
                return f;
            }
        }
        return null;
    }

    /**
     * Depth-first search through c and then each of its super-interfaces in declaration order,
     * returning the first match or null.
     */
    private static Field findFieldInInterfaces(Class c, String n, Class t) {
        Field f = findField2(c, n, t);
        if (f != null) {
            return f;
        }
        Class[] ifs = c.getInterfaces();
        if (ifs != null) {
            for (int i=0; i<ifs.length; ++i) {
                f = findFieldInInterfaces(ifs[i], n, t);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * <p>
     * Resolves the java.lang.reflect.Field for a decoded name. The result is
     * cached in array `cache2' and returned.
     * </p>
     * <p>
     * The decoded name holds the class, the field name and the field type.
     * The class, its interfaces and all of its super classes are searched for
     * the field with the requested name and type.
     * </p>
     *
     * @param key1
     *            first specifying part of encoded argument
     * @param key2
     *            second specifying part of encoded argument
     *
     * @return java.lang.reflect.Field
     */
    private static Field resolveField2(long key1, long key2) {
        // The decoded text has three parts separated by the character with code 8: a base-36 key
        // for the owning class, the field name, and a base-36 key for the field type. Each key is
        // resolved through resolveClass2 with a zero second key.
        int i = decodeName(key1, key2);
        Object o = cache2[i];
        if (o instanceof String) {
            String n = names[i];
            int s1 = n.indexOf((char)8);
            Class c = resolveClass2(Long.parseLong(n.substring(0, s1), 36), 0);
            int s0 = s1 + 1;
            s1 = n.indexOf((char)8, s0);
            String fname = n.substring(s0, s1);
            s0 = s1 + 1;
            Class ftype = resolveClass2(Long.parseLong(n.substring(s0), 36), 0);
            o = c;
            Field x;
            // Each round checks the fields declared by the current class and then those of its
            // interfaces. The first match is cached in the slot before it is returned.
            do {
                x = findField2((Class)o, fname, ftype);
                if (x != null) {
                    cache2[i] = x;
                    return x;
                }
                Class[] ifs = ((Class)o).getInterfaces();
                if (ifs != null) {
                    for (int j=0; j<ifs.length; ++j) {
                        x = findFieldInInterfaces(ifs[j], fname, ftype);
                        if (x != null) {
                            cache2[i] = x;
                            return x;
                        }
                    }
                }
                // The search ends with a RuntimeException naming the class, field type and field
                // name once java.lang.Object has been checked without a match.
                if (((Class)o).getName().equals("java.lang.Object")) {
                    StringBuffer r = new StringBuffer();
                    r.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(ftype.getName()).append(' ').append(fname);
                    throw new RuntimeException(r.toString());
                }
                o = ((Class)o).getSuperclass();
                // A null superclass is replaced by the class resolved from a fixed key, so the
                // walk can keep going until it reaches java.lang.Object.
                if (o == null) {
                    o = resolveClass2(348720279197510L, 0L);
                }
            } while (true);
        } else {
            return (Field)o;
        }
    }

    /**
     * Finds the method declared in the given class with the given name,
     * return type and parameter types in declared order.
     *
     * @param   c     class to search in
     * @param   n     name of the method
     * @param   t     return type of the method
     * @param   ps    number of parameters for the method
     * @param   at    array of parameters for the method
     *
     * @return  java.lang.reflect.Method or null, if not found
     */
    private static Method findMethod2(Class c, String n, Class t, int ps, Class[] at) {
        for (Method m: c.getDeclaredMethods()) {
            if (m.getName().equals(n) && m.getReturnType() == t) {
                Class[] mt = m.getParameterTypes();
                if (mt.length == ps) {
                    boolean same = true;
                    for (int i=0; i<ps; ++i) {
                        if (mt[i] != at[i]) {
                            same = false;
                            break;
                        }
                    }
                    if (same) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class c, String n, Class t, int ps, Class[] at) {
        Method m = findMethod2(c, n, t, ps, at);
        if (m != null) {
            return m;
        }
        Class[] ifs = c.getInterfaces();
        if (ifs != null) {
            for (int i=0; i<ifs.length; ++i) {
                m = findMethodInInterfaces(ifs[i], n, t, ps, at);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * <p>
     * Resolves the java.lang.reflect.Method for a decoded name. The result is
     * cached in array `cache2' and returned.
     * </p>
     * <p>
     * The decoded name holds the class, the method name, the parameter types
     * and the return type. The class and its super classes are searched
     * first, then the interfaces of the class and of its super classes.
     * </p>
     *
     * @param key1
     *            first specifying part of encoded argument
     * @param key2
     *            second specifying part of encoded argument
     *
     * @return java.lang.reflect.Method
     */
    private static Method resolveMethod2(long key1, long key2) {
        int i = decodeName(key1, key2);
        Object o = cache2[i];
        if (o instanceof String) {
            String n = names[i];
            // The decoded text holds the class key and the method name, then one base-36 key per
            // parameter type, then the return type key. Each of these keys is followed by a
            // separator character with code 8.
            int s1 = n.indexOf((char)8);
            Class c = resolveClass2(Long.parseLong(n.substring(0, s1), 36), 0);
            int s0 = s1 + 1;
            s1 = n.indexOf((char)8, s0);
            String m = n.substring(s0, s1);
            // Counts the separators after the one ending the method name. Two parameters plus a
            // return type give l = 3, so pt gets two slots.
            int l = -1;
            int s = s1;
            do {
                ++l;
                ++s;
            } while ((s = n.indexOf((char)8, s)) > -1);
            Class rt = null;
            Class[] pt = new Class[l - 1];
            s0 = s1 + 1;
            // Each key is resolved in turn. The first l - 1 are kept as parameter types and the
            // last one remains in rt as the return type.
            for (int i0=0; i0<l; ++i0) {
                s1 = n.indexOf((char)8, s0);
                rt = resolveClass2(Long.parseLong(n.substring(s0, s1), 36), 0);
                if (i0 < pt.length) {
                    pt[i0] = rt;
                }
                s0 = s1 + 1;
            }
            o = c;
            // First pass: methods declared by the class and each superclass, matched on name,
            // exact return type and exact parameter types in order.
            do {
                Method x;
                x = findMethod2((Class)o, m, rt, l - 1, pt);
                if (x != null) {
                    cache2[i] = x;
                    return x;
                }
                if (((Class)o).getName().equals("java.lang.Object")) {
                    break;
                }
                o = ((Class)o).getSuperclass();
                if (o == null) {
                    o = resolveClass2(348720279197510L, 0L);
                    break;
                }
            } while (true);
            // Second pass: starting again from the class, the super-interfaces of every class in
            // the chain are searched recursively. The exception after this loop is reached only if
            // both passes find nothing.
            o = c;
            do {
                Class[] ifs;
                ifs = ((Class)o).getInterfaces();
                if (ifs != null) {
                    for (int j=0; j<ifs.length; ++j) {
                        Method x = findMethodInInterfaces(ifs[j], m, rt, l - 1, pt);
                        if (x != null) {
                            cache2[i] = x;
                            return x;
                        }
                    }
                }
                if (((Class)o).getName().equals("java.lang.Object")) {
                    break;
                }
                o = ((Class)o).getSuperclass();
                if (o == null) {
                    o = resolveClass2(348720279197510L, 0L);
                }
            } while (true);
            StringBuffer r = new StringBuffer();
            r.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(rt.getName()).append(' ').append(m).append('(');
            for (int i0=0; i0<l-1; ++i0) {
                r.append(pt[i0].getName());
                if (i0+1 < l-1) {
                    r.append("");
                }
            }
            r.append(')');
            throw new RuntimeException(r.toString());
        } else {
            return (Method)o;
        }
    }

    /**
     * Resolves the field or method for the encoded arguments with
     * resolveField2() or resolveMethod2() and builds a method handle for it.
     * The two trailing long arguments are dropped from the handle.
     * 
     * @param   l     lookup used to find the handle
     * @param   s     call site being linked
     * @param   n     coded string signalling the type of method handle to be constructed
     * @param   t     type of the call site
     * @param   key1  first specifying part of encoded argument
     * @param   key2  second specifying part of encoded argument
     *
     * @return  java.lang.invoke.MethodHandle
     */
    private static MethodHandle bindHandle(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t, long key1, long key2) {
        // The first character of the call-site name selects the kind of handle. Four codes mean
        // field access: getter, setter, static getter or static setter. For methods, 75 means
        // virtual, 220 means static, and any other code means a special invocation.
        char type = n.charAt(0);
        Method m = null;
        Field f = null;
        MethodHandle mh;
        try {
            if (type == 217 || type == 242 || type == 89 || type == 239) {
                f = resolveField2(key1, key2);
                Class fh = f.getDeclaringClass();
                String fn = f.getName();
                Class ft = f.getType();
                if (type == 217) {
                    mh = l.findGetter(fh, fn, ft);
                } else if (type == 242) {
                    mh = l.findSetter(fh, fn, ft);
                } else if (type == 89) {
                    mh = l.findStaticGetter(fh, fn, ft);
                } else {
                    mh = l.findStaticSetter(fh, fn, ft);
                }
            } else {
                m = resolveMethod2(key1, key2);
                Class mc = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (type == 75) {
                    mh = l.findVirtual(mc, mn, mt);
                } else if (type == 220) {
                    mh = l.findStatic(mc, mn, mt);
                } else {
                    // The declaring class is also passed as the special caller, so the lookup must
                    // have private access to that class for this to succeed.
                    mh = l.findSpecial(mc, mn, mt, mc);
                }
            }
            // Two long parameters are added at the end of the handle's parameter list and ignored,
            // so the handle accepts the two key arguments that every call site passes last.
            return MethodHandles.dropArguments(mh, t.parameterCount()-2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // Failures are reported as one RuntimeException message built from the exception
            // class, the resolved member if any, and the exception text.
            sb.append(e.getClass().getName()).append("").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append("").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Called on the first invocation through a call site.
     * Builds the method handle via bindHandle(), sets it, cast to the call
     * site type, as the new target of the call site and then invokes it with
     * the original arguments.
     */
    private static Object bootstrapInvoke2(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t, Object[] args) {
        Object result = null;
        try {
            // The last two arguments are the boxed long keys, which pick the member to bind.
            MethodHandle target = bindHandle(l, s, n, t, (Long)args[args.length-2], (Long)args[args.length-1]);
            // Relinking the site means later calls go straight to the bound member instead of
            // coming back here.
            s.setTarget(MethodHandles.explicitCastArguments(target, t));
            // The first call is still answered here: the bound handle is given every argument,
            // including the two ignored keys, spread from the array.
            result = target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t2) {
            throw rethrow(t2);
        }
        return result;
    }

    /**
     * Creates a call site whose initial target collects the arguments and
     * links the call site on first use.
     * 
     * @param   l     lookup of the caller
     * @param   n     coded string signalling the type of method handle to be constructed
     * @param   t     type of the call site
     * 
     * @return CallSite constructed with the parameters
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup l, String n, MethodType t) {
        // The site starts with a collecting fallback. It gathers the call's arguments into an
        // Object[] and passes them, together with the lookup, the site, the name and the type, to
        // the static method of this class found by invokeHandle.
        MutableCallSite s = new MutableCallSite(t);
        try {
            MethodHandle boot = invokeHandle();
            // The collector arity equals the site's parameter count, and explicitCastArguments
            // below converts between the site's own parameter types and the collected Object form.
            MethodHandle fallback = MethodHandles.insertArguments(boot.asCollector(Object[].class, t.parameterCount()), 0, l, s, n, t);
            s.setTarget(MethodHandles.explicitCastArguments(fallback, t));
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(n).append("").append(t.toString()).toString(), e);
        }
        return s;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave a method that declares none.
     * The RuntimeException return type only lets callers write it after throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 of the linkage cells holds the call site of type (long, long) returning int[]. It is
     * built on first use with the bootstrap handle, and the keys are then passed to the site's
     * current target.
     */
    private static int[] computeIndexes(long key1, long key2) {
        int src = 0;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", indexesType());
                // A LinkageError raised while building the site is stored in the cell instead of
                // the site, so every later call throws the same error without trying again.
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            return (int[]) ((CallSite) cell0.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    /**
     * Slot 1 memoises the handle of a static method of this class with the bootstrap shape
     * (Lookup, String, MethodType) returning CallSite. A failed lookup is stored as a
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        int src = 1;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(CellLayout.class, "", bootstrapType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (ReflectiveOperationException e) {
                cell0 = LinkageCell.store(src, null, LinkageCell.toError(e));
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        return (MethodHandle) cell0.get();
    }

    private static MethodType bootstrapType() {
        final Class<?> parameterArray[] = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType indexesType() {
        final Class<?> parameterArray[] = new Class<?>[] {long.class, long.class};
        return MethodType.methodType(int[].class, parameterArray);
    }

    /**
     * Each exception site owns its own cell, numbered 2 to 9, and builds its call site of type
     * (RuntimeException, long, long) returning RuntimeException only on first use. The returned
     * exception is what the caller throws.
     */
    private static RuntimeException exceptionSite1(RuntimeException r, long key1, long key2) {
        int src = 2;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            // invokeExact requires the site's type to match exactly, which createSite has already
            // checked against exceptionType.
            return (RuntimeException) ((CallSite) cell0.get()).getTarget().invokeExact(r, key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    /**
     * Shared by the eight exception sites. createSite compares each site's target type with this,
     * so changing it here changes what every site must accept.
     */
    private static MethodType exceptionType() {
        final Class<?> parameterArray[] = new Class<?>[] {RuntimeException.class, long.class, long.class};
        return MethodType.methodType(RuntimeException.class, parameterArray);
    }

    private static RuntimeException exceptionSite2(RuntimeException r, long key1, long key2) {
        int src = 3;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell0.get()).getTarget().invokeExact(r, key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    private static RuntimeException exceptionSite3(RuntimeException r, long key1, long key2) {
        int src = 4;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell0.get()).getTarget().invokeExact(r, key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    private static RuntimeException exceptionSite4(RuntimeException r, long key1, long key2) {
        int src = 5;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell0.get()).getTarget().invokeExact(r, key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    private static RuntimeException exceptionSite5(RuntimeException r, long key1, long key2) {
        int src = 6;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell0.get()).getTarget().invokeExact(r, key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    private static RuntimeException exceptionSite6(RuntimeException r, long key1, long key2) {
        int src = 7;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell0.get()).getTarget().invokeExact(r, key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    private static RuntimeException exceptionSite7(RuntimeException r, long key1, long key2) {
        int src = 8;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell0.get()).getTarget().invokeExact(r, key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    private static RuntimeException exceptionSite8(RuntimeException r, long key1, long key2) {
        int src = 9;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        try {
            return (RuntimeException) ((CallSite) cell0.get()).getTarget().invokeExact(r, key1, key2);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    /**
     * Slot 10 memoises the handle used as the first-call fallback of every site that bootstrapSite
     * creates. Its type is given by invokeType.
     */
    private static MethodHandle invokeHandle() {
        int src = 10;
        final LinkageCell linkageCell0 = LinkageCell.cells.get(src);
        LinkageCell cell0 = linkageCell0;
        if (cell0 == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(CellLayout.class, "", invokeType());
                cell0 = LinkageCell.store(src, value, null);
            } catch (ReflectiveOperationException e) {
                cell0 = LinkageCell.store(src, null, LinkageCell.toError(e));
            } catch (LinkageError e) {
                cell0 = LinkageCell.store(src, null, e);
            }
        }
        return (MethodHandle) cell0.get();
    }

    private static MethodType invokeType() {
        final Class<?> parameterArray[] = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * Write-once holder for a lazily created linkage value or for the LinkageError that stopped
     * its creation.
     */
    private static final class LinkageCell
    {
        /**
         * Eleven slots, one per lazily linked value, indexed by the src numbers 0 to 10 used
         * above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored for a slot. The method then returns whatever
         * the slot holds, so threads racing to link the same slot all use the same cell, even if
         * their own attempt differed.
         */
        static LinkageCell store(int src, Object value, LinkageError error)
        {
            cells.compareAndSet(src, null, new LinkageCell(value, error));
            return cells.get(src);
        }

        /**
         * Throws the stored error on every call rather than returning null, so a failed link fails
         * again the same way each time.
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
         * Calls the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals the requested type, which is the third argument. Other non-Error
         * throwables are wrapped in BootstrapMethodError, and Errors pass through unchanged.
         */
        static Object createSite(MethodHandle bootstrap, Object ... arguments)
        {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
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
         * Requires a bootstrap handle that takes a Lookup first and at least two parameters. The
         * value it returns is passed through an identity handle of the requested type, so a value
         * that cannot be converted to that type fails and is wrapped in BootstrapMethodError.
         */
        static Object createConstant(MethodHandle bootstrap, Object ... arguments)
        {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                Object constant = bootstrap.invokeWithArguments(arguments);
                return identity.invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, otherwise IncompatibleClassChangeError. A cause
         * that is already a LinkageError is returned as it is.
         */
        static LinkageError toError(ReflectiveOperationException r)
        {
            if (r.getCause() instanceof LinkageError)
            {
                return (LinkageError) r.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(r.getMessage());
            if (r instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(r.getMessage());
            }
            if (r instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(r.getMessage());
            }
            if (r instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(r.getMessage());
            }
            // The underlying cause, or the exception itself when there is none, becomes the cause
            // of the new error so the original failure stays visible.
            error.initCause((r.getCause() == null) ? r : r.getCause());
            return error;
		}

        /**
         * Same unchecked rethrow as the outer class, kept here so the linkage code can rethrow any
         * Throwable from invokeExact without declaring it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
        {
            throw (T) t;
        }
    }
}
