/*
 * Fills an upward triangle centred on (x, y) and sends a failure during filling through a
 * reflective call-linking layer together with a key packed from draw's trailing arguments. The
 * invoke helpers each build their call site on first use and cache it, or the LinkageError raised
 * while building it, in a CallSiteLinker cell. A call site's first call goes through
 * bootstrapInvoke. That method resolves a Field or Method from the table slot chosen by the key
 * pair, binds it as a MethodHandle and relinks the call site, so later calls reach the member
 * directly. The cache and classNames tables are shared by decodeName, loadClass, resolveField and
 * resolveMethod, which replace string entries with resolved objects.
 */
package app.render;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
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
 * An upward-pointing triangular marker
 */
public class TriangleMarker extends Marker {

	/**
	 * Each slot holds either a String still to be decoded or, once resolved, a Class, Field or
	 * Method; decodeName picks the slot.
	 */
	private static final Object[] cache = new Object[13];
	/**
	 * A non-null entry means the slot's text is already decoded, either by decodeName or preset by
	 * initTables.
	 */
	private static final String[] classNames = new String[13];

	static {
		// Must run before any lookup, since decodeName reads the cache slots.
		initTables();
	}

	/**
	 * Key layout: keyHigh fills bits 48–63, keyMid bits 32–47 and keyLow bits 0–31, so keyHigh 1,
	 * keyMid 2 and keyLow 3 give 0x0001000200000003.
	 */
	@Override
	public void draw(Graphics2D g, double x, double y, int size, short keyHigh, char keyMid,
			int keyLow) {
		// the trailing arguments are packed into the key passed to the linked call sites
		long key = ((long) keyHigh) << 48 | ((long) keyMid) << 48 >>> 16
				| ((long) keyLow) << 32 >>> 32;

		// Sets the inherited stroke on g, which stays set after draw returns.
		g.setStroke(stroke);
		// Computed in floating point so odd sizes centre exactly; size 5 gives half 2.5.
		final double half = size / 2.0;

		Path2D.Double path = new Path2D.Double();
		boolean flagged = false; // the linked flag's normal value
		// The base sits at y + half - 1 and the apex at y - half - 1, one unit above the square of
		// the same size; x 10, y 10, size 4 gives a base from (8, 11) to (12, 11) and an apex at
		// (10, 7).
		path.moveTo(x - half, y - half + size - 1);
		path.lineTo(x - half + size, y - half + size - 1);
		path.lineTo(x, y - half - 1);
		path.closePath();
		// A RuntimeException from filling is passed with the key to invokeRuntime, and draw throws
		// the exception that call returns in its place.
		try {
			g.fill(path);
			if (flagged) {
				invokeVoid(new int[3], -1681421163651346707L, key);
			}
		} catch (RuntimeException re) {
			throw invokeRuntime(re, -1681240467619477502L, key);
		}
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static RuntimeException passThrough(RuntimeException re) {
		return re;
	}

	// Decodes the table entry selected by the key pair and stores the decoded text
	private static int decodeName(long g1, long g2) {
		// The slot index is bits 46 and up of i, so it must be below 13. With g2 of 0, i equals
		// g1.
		long i = g1 ^ (g2 << 48 | g2);
		int idx = (int) (i >>> 46);
		// Slots that were already decoded return at once, so each slot is decoded at most once.
		if (classNames[idx] != null)
			return idx;
		// Non-String entries, such as the preset primitive classes or resolved members, are
		// returned without decoding.
		Object val = cache[idx];
		if (!(val instanceof String))
			return idx;
		int off;
		// Bits 42–47 select a per-key offset from 0 to 63; the value 63 takes the default branch.
		switch ((int) (i >>> 42 & 63)) {
		case 0:
			off = 15;
			break;
		case 1:
			off = 63;
			break;
		case 2:
			off = 1;
			break;
		case 3:
			off = 59;
			break;
		case 4:
			off = 25;
			break;
		case 5:
			off = 4;
			break;
		case 6:
			off = 46;
			break;
		case 7:
			off = 2;
			break;
		case 8:
			off = 61;
			break;
		case 9:
			off = 17;
			break;
		case 10:
			off = 51;
			break;
		case 11:
			off = 12;
			break;
		case 12:
			off = 33;
			break;
		case 13:
			off = 7;
			break;
		case 14:
			off = 42;
			break;
		case 15:
			off = 28;
			break;
		case 16:
			off = 62;
			break;
		case 17:
			off = 49;
			break;
		case 18:
			off = 54;
			break;
		case 19:
			off = 40;
			break;
		case 20:
			off = 57;
			break;
		case 21:
			off = 37;
			break;
		case 22:
			off = 10;
			break;
		case 23:
			off = 41;
			break;
		case 24:
			off = 14;
			break;
		case 25:
			off = 23;
			break;
		case 26:
			off = 21;
			break;
		case 27:
			off = 5;
			break;
		case 28:
			off = 16;
			break;
		case 29:
			off = 30;
			break;
		case 30:
			off = 52;
			break;
		case 31:
			off = 36;
			break;
		case 32:
			off = 29;
			break;
		case 33:
			off = 55;
			break;
		case 34:
			off = 3;
			break;
		case 35:
			off = 20;
			break;
		case 36:
			off = 18;
			break;
		case 37:
			off = 60;
			break;
		case 38:
			off = 47;
			break;
		case 39:
			off = 50;
			break;
		case 40:
			off = 35;
			break;
		case 41:
			off = 45;
			break;
		case 42:
			off = 44;
			break;
		case 43:
			off = 13;
			break;
		case 44:
			off = 6;
			break;
		case 45:
			off = 19;
			break;
		case 46:
			off = 58;
			break;
		case 47:
			off = 9;
			break;
		case 48:
			off = 38;
			break;
		case 49:
			off = 31;
			break;
		case 50:
			off = 32;
			break;
		case 51:
			off = 48;
			break;
		case 52:
			off = 27;
			break;
		case 53:
			off = 8;
			break;
		case 54:
			off = 53;
			break;
		case 55:
			off = 39;
			break;
		case 56:
			off = 26;
			break;
		case 57:
			off = 22;
			break;
		case 58:
			off = 43;
			break;
		case 59:
			off = 24;
			break;
		case 60:
			off = 11;
			break;
		case 61:
			off = 56;
			break;
		case 62:
			off = 0;
			break;
		default:
			off = 34;
			break;
		}
		// Six 7-bit fields of i, from bits 35–41 down to bits 0–6, each minus off and wrapped into
		// 0–127, form the XOR pattern.
		int[] adj = new int[6];
		for (int j = 0; j < 6; j++) {
			// Example: a field value of 10 with off 15 gives -5, which wraps to 123.
			int n = (int) (i >>> 7 * (5 - j) & 127) - off;
			if (n < 0)
				n += 128;
			adj[j] = n;
		}
		char[] arr = ((String) val).toCharArray();
		for (int j = 0; j < arr.length; j++) {
			int n = adj[j % adj.length];
			// A zero entry in the pattern ends the XOR, so the remaining characters stay as
			// stored.
			if (n == 0)
				break;
			arr[j] ^= n;
		}
		// Stored by slot; the cache entry keeps its original String until loadClass or a resolver
		// replaces it.
		classNames[idx] = new String(arr);
		return idx;
	}

	/**
	 * Slots 2 and 5 are preset to the void and boolean primitive classes with their names, so
	 * loadClass returns them without calling Class.forName. The other slots hold String entries
	 * that are decoded on first use.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = "";
		cache[2] = Void.TYPE;
		classNames[2] = "java/lang/Void";
		cache[3] = "";
		cache[4] = "";
		cache[5] = Boolean.TYPE;
		classNames[5] = "java/lang/Boolean";
		cache[6] = "";
		cache[7] = "";
		cache[8] = "";
		cache[9] = "";
		cache[10] = "";
		cache[11] = "";
		cache[12] = "";
	}

	/**
	 * Decodes the slot, loads the class by its decoded name once and caches the Class over the
	 * String, so later calls return the cached object. Any load failure becomes a RuntimeException
	 * that carries only the exception's text.
	 */
	private static Class loadClass(long g1, long g2) {
		int idx = decodeName(g1, g2);
		Object val = cache[idx];
		try {
			if (val instanceof String) {
				val = Class.forName(classNames[idx]);
				cache[idx] = val;
			}
		} catch (Exception exc) {
			throw new RuntimeException(exc.toString());
		}
		return (Class) val;
	}

	/**
	 * Matches on exact name and exact field type, and only among fields declared by c itself;
	 * returns null when none matches.
	 */
	private static Field findDeclaredField(Class c, String name, Class t) {
		Field[] fs = c.getDeclaredFields();
		for (Field f : fs) {
			if (f.getName().equals(name) && f.getType() == t) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Searches c, then its superinterfaces recursively and depth first; superclasses are not
	 * searched here.
	 */
	private static Field findField(Class c, String name, Class t) {
		Field f = findDeclaredField(c, name, t);
		if (f != null)
			return f;
		Class[] interfaces;
		if ((interfaces = c.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; i++) {
				if ((f = findField(interfaces[i], name, t)) != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * The decoded text splits on char 8 into an owner class key, a field name and a type key. Each
	 * key is read in base 36 and passed to loadClass as g1 with g2 0. The search covers each
	 * class, then its interfaces, then its superclass, up to java.lang.Object. The Field found is
	 * cached in the slot, so later calls return it directly. If the chain reaches java.lang.Object
	 * with no match, a RuntimeException names the class, type and field.
	 */
	private static Field resolveField(long g1, long g2) {
		Field found = null;
		int idx = decodeName(g1, g2);
		Object val = cache[idx];
		if (val instanceof String) {
			String sin = classNames[idx];
			int off = sin.indexOf(8);
			Class cls = loadClass(Long.parseLong(sin.substring(0, off), Character.MAX_RADIX), 0);
			off++;
			int p = sin.indexOf(8, off);
			String name = sin.substring(off, p);
			Class typ = loadClass(Long.parseLong(sin.substring(p + 1), Character.MAX_RADIX), 0);
			Class owner = cls;
			do {
				if ((found = findDeclaredField(owner, name, typ)) != null) {
					cache[idx] = found;
					return found;
				}
				Class[] interfaces;
				if ((interfaces = owner.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((found = findField(interfaces[i], name, typ)) != null) {
							cache[idx] = found;
							return found;
						}
					}
				}
				if (owner.getName().equals("java.lang.Object")) {
					StringBuffer sb;
					(sb = new StringBuffer()).append("NoSuchFieldException in ").append(cls.getName()).append(' ')
							.append(typ.getName()).append(' ').append(name);
					throw new RuntimeException(sb.toString());
				}
				owner = owner.getSuperclass();
				// A null superclass, as for an interface, continues the search from the class
				// loaded by the fixed key.
				if (owner == null) {
					owner = loadClass(564189198027234L, 0);
				}
			} while (true);
		}
		return (Field) val;
	}

	/**
	 * A method matches only on name, exact return type, parameter count and each parameter type in
	 * order, among methods declared by c itself.
	 */
	private static Method findDeclaredMethod(Class c, String name, Class t, int np, Class[] p) {
		Method[] ms = c.getDeclaredMethods();
		candidates: for (Method m : ms) {
			if (m.getName().equals(name) && m.getReturnType() == t) {
				Class[] types = m.getParameterTypes();
				if (types.length == np) {
					for (int i = 0; i < np; i++)
						if (types[i] != p[i])
							continue candidates;
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Searches c, then its superinterfaces recursively, returning the first match.
	 */
	private static Method findMethod(Class c, String name, Class t, int np, Class[] p) {
		Method m = findDeclaredMethod(c, name, t, np, p);
		if (m != null) {
			return m;
		}
		Class[] interfaces;
		if ((interfaces = c.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; i++) {
				if ((m = findMethod(interfaces[i], name, t, np, p)) != null)
					return m;
			}
		}
		return null;
	}

	/**
	 * Parses the owner key and name as resolveField does. It counts the separators after the name
	 * to size the parameter array, then loads each remaining key in base 36. The search first
	 * checks methods declared along the superclass chain up to java.lang.Object, then the
	 * interfaces of each class in that chain. The Method found is cached in the slot. If no match
	 * is found, a RuntimeException describes the wanted signature.
	 */
	private static Method resolveMethod(long g1, long g2) {
		Method found = null;
		int idx = decodeName(g1, g2);
		Object val = cache[idx];
		if (val instanceof String) {
			String sin = classNames[idx];
			int off = sin.indexOf(8);
			Class cls = loadClass(Long.parseLong(sin.substring(0, off), Character.MAX_RADIX), 0);
			off++;
			int p;
			p = sin.indexOf(8, off);
			String name = sin.substring(off, p);
			int np = -1;
			int pp = p;
			do {
				++np;
				++pp;
			} while ((pp = sin.indexOf(8, pp)) > -1);
			// the last entry is the return type, the ones before it the parameter types
			Class[] params = new Class[--np];
			Class rt = null;
			p++;
			for (int i = 0; i < np + 1; i++) {
				pp = sin.indexOf(8, p);
				rt = loadClass(Long.parseLong(sin.substring(p, pp), Character.MAX_RADIX), 0);
				if (i < np) {
					params[i] = rt;
				}
				p = pp + 1;
			}
			// Superclass declarations are tried before any interface, so a class method wins over
			// an interface method with the same signature.
			Class owner = cls;
			do {
				if ((found = findDeclaredMethod(owner, name, rt, np, params)) != null) {
					cache[idx] = found;
					return found;
				}
				if (owner.getName().equals("java.lang.Object")) {
					break;
				}
				if ((owner = owner.getSuperclass()) == null) {
					loadClass(564189198027234L, 0);
					break;
				}
			} while (true);
			owner = cls;
			Class[] interfaces;
			do {
				if ((interfaces = owner.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((found = findMethod(interfaces[i], name, rt, np, params)) != null) {
							cache[idx] = found;
							return found;
						}
					}
				}
				if (owner.getName().equals("java.lang.Object")) {
					break;
				}
				if ((owner = owner.getSuperclass()) == null)
					owner = loadClass(564189198027234L, 0);
			} while (true);
			StringBuffer sb;
			(sb = new StringBuffer()).append("NoSuchMethodException in ").append(cls.getName()).append(' ')
					.append(rt.getName()).append(' ').append(name);
			sb.append('(');
			for (int i = 0; i < params.length; i++) {
				sb.append(params[i].getName());
				if (i + 1 < params.length) {
					sb.append("");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) val;
	}

	private static MethodHandle createMethodHandle(Lookup lu, MutableCallSite cs, String d, MethodType mt, long g1,
			long g2) {
		Object mh = null;
		Field f = null;
		Method m2 = null;
		try {
			char type = d.charAt(0);
			if (type == 'E' || type == '\u00e6' || type == 'L' || type == '\u00ef') {
				f = resolveField(g1, g2);
				Class c = f.getDeclaringClass();
				String name = f.getName();
				Class typ = f.getType();
				if (type == 'E') {
					mh = lu.findGetter(c, name, typ);
				} else if (type == '\u00e6') {
					mh = lu.findSetter(c, name, typ);
				} else if (type == 'L') {
					mh = lu.findStaticGetter(c, name, typ);
				} else {
					mh = lu.findStaticSetter(c, name, typ);
				}
			} else {
				m2 = resolveMethod(g1, g2);
				Class c = m2.getDeclaringClass();
				String name = m2.getName();
				MethodType typ = MethodType.methodType(m2.getReturnType(), m2.getParameterTypes());
				if (type == '\u00a3') {
					mh = lu.findVirtual(c, name, typ);
				} else if (type == '\u00df') {
					mh = lu.findStatic(c, name, typ);
				} else {
					mh = lu.findSpecial(c, name, typ, c);
				}
			}
			// Adds two ignored long parameters where the call site carries the key pair. For the
			// type (RuntimeException, long, long) the count is 3, so both longs go in at position
			// 1 and follow the member's own parameters.
			mh = MethodHandles.dropArguments((MethodHandle) mh, mt.parameterCount() - 2, long.class, long.class);
		} catch (Exception e) {
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(e.getClass().getName()).append("").append(f != null ? f.toString()
					: m2 != null ? m2.toString() : " null ").append("").append(e.toString());
			throw new RuntimeException(keyBuilder.toString());
		}
		return (MethodHandle) mh;
	}

	/**
	 * The key pair is read from the last two arguments as Long objects. The call site is relinked
	 * to the new handle, cast to its type, so later calls skip this method. The current call's
	 * arguments are then spread into the handle. Any Throwable propagates unwrapped through
	 * rethrow.
	 */
	private static Object bootstrapInvoke(Lookup lu, MutableCallSite cs, String d, MethodType mt, Object[] args) {
		try {
			int idx = args.length - 2;
			long g1 = ((Long) args[idx]).longValue();
			idx++;
			MethodHandle mh = createMethodHandle(lu, cs, d, mt, g1, ((Long) args[idx]).longValue());

			cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The initial target collects all call arguments into an Object[] and calls bootstrapInvoke
	 * with the lookup, this call site, name and type prepended, so the name becomes d there.
	 */
	private static CallSite bootstrap(Lookup lu, String name, MethodType mt) {
		MutableCallSite cs = new MutableCallSite(mt);
		try {
			MethodHandle mh = MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class,
					mt.parameterCount()), 0, new Object[] { lu, cs, name, mt });
			mh = MethodHandles.explicitCastArguments(mh, mt);
			cs.setTarget(mh);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("")
					.append(mt.toString()).toString(), e);
		}
		return (CallSite) cs;
	}

	/**
	 * The cast to T is erased, so any Throwable, checked or not, is thrown without being declared.
	 * The method never returns, and its return type only lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Cell 0 holds a call site of type (long, long)boolean. If linking failed, the stored
	 * LinkageError is thrown again on every later call.
	 */
	private static boolean invokeBoolean(final long g1, final long g2) {
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinker.store(0,
						CallSiteLinker.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", flagType()),
						(LinkageError) null);
			} catch (LinkageError el) {
				linked = CallSiteLinker.store(0, (Object) null, el);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(g1, g2);
		} catch (Throwable e) {
			throw CallSiteLinker.propagate(e);
		}
	}

	/**
	 * Cell 1 caches a handle to a static method of this class with bootstrapType. Lookup failures
	 * are converted to a LinkageError and cached too.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinker.store(1,
						MethodHandles.lookup().findStatic(TriangleMarker.class, "", bootstrapType()),
						(LinkageError) null);
			} catch (ReflectiveOperationException roe) {
				linked = CallSiteLinker.store(1, (Object) null, CallSiteLinker.toLinkageError(roe));
			} catch (LinkageError el) {
				linked = CallSiteLinker.store(1, (Object) null, el);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { Lookup.class, String.class, MethodType.class });
	}

	private static MethodType flagType() {
		return MethodType.methodType(boolean.class, new Class<?>[] { long.class, long.class });
	}

	/**
	 * Cell 2 holds a call site of type (int[], long, long)void.
	 */
	private static void invokeVoid(final int[] a, final long g1, final long g2) {
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinker.store(2,
						CallSiteLinker.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidType()),
						(LinkageError) null);
			} catch (LinkageError el) {
				linked = CallSiteLinker.store(2, (Object) null, el);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(a, g1, g2);
		} catch (Throwable e) {
			throw CallSiteLinker.propagate(e);
		}
	}

	private static MethodType voidType() {
		return MethodType.methodType(void.class, new Class<?>[] { int[].class, long.class, long.class });
	}

	/**
	 * Cell 3 holds a call site of type (RuntimeException, long, long)RuntimeException; draw throws
	 * whatever that call site returns.
	 */
	private static RuntimeException invokeRuntime(final RuntimeException re, final long g1, final long g2) {
		CallSiteLinker linked = CallSiteLinker.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinker.store(3,
						CallSiteLinker.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", runtimeType()),
						(LinkageError) null);
			} catch (LinkageError el) {
				linked = CallSiteLinker.store(3, (Object) null, el);
			}
		}
		try {
			return (RuntimeException) ((CallSite) linked.get()).getTarget().invokeExact(re, g1, g2);
		} catch (Throwable e) {
			throw CallSiteLinker.propagate(e);
		}
	}

	private static MethodType runtimeType() {
		return MethodType.methodType(RuntimeException.class,
				new Class<?>[] { RuntimeException.class, long.class, long.class });
	}

	/**
	 * Cell 4 caches a handle to a static method with handleType, which bootstrap wraps as each
	 * call site's initial target.
	 */
	private static MethodHandle invokeBootstrap() {
		CallSiteLinker linked = CallSiteLinker.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinker.store(4,
						MethodHandles.lookup().findStatic(TriangleMarker.class, "", handleType()), (LinkageError) null);
			} catch (ReflectiveOperationException roe) {
				linked = CallSiteLinker.store(4, (Object) null, CallSiteLinker.toLinkageError(roe));
			} catch (LinkageError el) {
				linked = CallSiteLinker.store(4, (Object) null, el);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType handleType() {
		return MethodType.methodType(Object.class,
				new Class<?>[] { Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it; cells 0 to 4 are used by
	 * the helpers above.
	 */
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker store(final int idx, final Object value, final LinkageError error) {
			// compareAndSet keeps only the first stored holder, and every caller reads back that
			// winner, so racing threads all use the same call site for an index.
			cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
			return cells.get(idx);
		}

		/**
		 * Throws the stored error on each call instead of retrying the link.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with the lookup, name and type, then requires a CallSite whose
		 * target type equals args[2]. Errors pass through, and other failures are wrapped in a
		 * BootstrapMethodError.
		 */
		static Object makeCallSite(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object cs = bootstrap.invokeWithArguments(args);
				if (!(cs instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) cs).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return cs;
			} catch (final Throwable t) {
				if (t instanceof Error) {
					throw (Error) t;
				}
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap that takes at least two parameters with Lookup first. The
		 * bootstrap's result goes through an identity handle of the class in args[2], so an
		 * Integer is unboxed when args[2] is int.class, and a mismatch ends in a
		 * BootstrapMethodError.
		 */
		static Object makeConstant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
					throw new BootstrapMethodError();
				}
				final MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
				final Object value = bootstrap.invokeWithArguments(args);
				return identity.invoke(value);
			} catch (final Throwable t) {
				if (t instanceof Error) {
					throw (Error) t;
				}
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Returns the cause unchanged if it is already a LinkageError. Otherwise the
		 * IllegalAccess, NoSuchMethod and NoSuchField exceptions map to their matching Error
		 * types, and any other exception becomes an IncompatibleClassChangeError. The new error's
		 * cause is the original cause, or the exception itself when it has none.
		 */
		static LinkageError toLinkageError(final ReflectiveOperationException roe) {
			if (roe.getCause() instanceof LinkageError) {
				return (LinkageError) roe.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException) {
				error = new IllegalAccessError(roe.getMessage());
			}
			if (roe instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(roe.getMessage());
			}
			if (roe instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(roe.getMessage());
			}
			error.initCause(roe.getCause() != null ? roe.getCause() : roe);
			return error;
		}

		/**
		 * Throws the given Throwable unwrapped and unchecked, as rethrow does.
		 */
		static <T extends Throwable> RuntimeException propagate(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
