/*
 * Draws one straight line, dashed by default, across the plot's clip rectangle: vertical or
 * horizontal, at an offset given either in pixels or in data values that the plot context turns
 * into pixels. draw packs its three key arguments into one long and derives from it the extra
 * arguments passed to valueToX and valueToY. bounds reports the clip rectangle recorded by the
 * last visible draw. Each try block in draw hands a caught RuntimeException to one of seven
 * unwrapSite methods and throws what that method returns. Those methods and the other static
 * members resolve encoded names in objectCache into classes, fields and methods, bind them as
 * method handles into mutable call sites, and keep each slot's linked result in LinkageCell.
 */
package app.chart.overlay;

import app.chart.data.CellData;
import app.chart.core.ChartView;
import app.chart.render.PlotContext;
import app.chart.render.ChartPart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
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

public class CrosshairLine implements ChartPart {
	/** Stroke for dash lines */
	private final static BasicStroke DASH_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {1.0f}, 0.0f);
	/**
	 * While false, draw returns before recording the clip or painting anything.
	 */
	protected boolean visible = true;
	/**
	 * Set by attach; draw never reads it.
	 */
	protected ChartView host;
	/**
	 * Set by attach and used by draw in value mode, so attach must run before a draw that has
	 * pixelOffset false.
	 */
	protected PlotContext context;
	/**
	 * Null until the first draw made while visible, so bounds returns null before that.
	 */
	protected Rectangle clipBounds;
	/** Line's color */
	protected Color color = new Color(114, 147, 203);
	/** Line's stroke */
	protected BasicStroke stroke = DASH_STROKE;
	/** Measure from top or left */
	protected double offset;
	/** When set the line is vertical, otherwise horizontal */
	protected boolean vertical;
	/** When set the offset is used directly as a pixel coordinate */
	protected boolean pixelOffset = false;
	/**
	 * The meaning of offset depends on pixelOffset: with it set, offset is a pixel coordinate and
	 * only truncated to int; with it clear, offset is a data value that the plot context converts.
	 */
	public CrosshairLine(double offset, boolean vertical, boolean pixelOffset) {
		this.offset = offset;
		this.vertical = vertical;
		this.pixelOffset = pixelOffset;
	}
	/**
	 * Stores the host and its plot context, then registers this line as a renderer so the context
	 * can call draw and bounds.
	 */
	public void attach(ChartView<CellData> h) {
		host = h;
		context = h.getPlotContext();
		context.addRenderer(this);
	}
	@Override
	public Rectangle2D bounds(int keyHigh, int keyMid, char keyLow) {
		return clipBounds;
	}
	@Override
	public void draw(short keyHigh, int keyMid, Graphics2D g, char keyLow) {
		// Packs keyHigh into bits 48 to 63, keyMid into bits 16 to 47 and keyLow into bits 0 to
		// 15; shifting keyMid left then right without sign drops its sign extension. For example,
		// keyHigh 1, keyMid 2 and keyLow 3 give 0x0001000000020003.
		long key = (long)keyHigh << 48 | (long)keyMid << 32 >>> 16 | (long)keyLow << 48 >>> 48;
		long xKey = key ^ 0x7de23ff09ae7l;
		// The first XORed copy is split into an 8-bit top part, a 32-bit part from bits 24 to 55
		// and a 24-bit low part, which are the extra arguments of valueToX.
		final int xHigh = (int)(xKey >>> 56);
		final int xMid = (int)(xKey << 8 >>> 32);
		final int xLow = (int)(xKey << 40 >>> 40);
		long yKey = key ^ 0x37d44ac5d0d3l;
		// The second XORed copy is split into a 32-bit top part, a 16-bit part from bits 16 to 31
		// and a 16-bit low part, which are the extra arguments of valueToY.
		final int yHigh = (int)(yKey >>> 32);
		final int yMid = (int)(yKey << 32 >>> 48);
		final int yLow = (int)(yKey << 48 >>> 48);
		final String flag = ""; // the linked name's normal value: any non-null text
		int sx;
		try {
			sx = visible ? 1 : 0;
			if(flag != null && sx == 0) {
				return;
			}
		} catch(RuntimeException e) {
			// If reading the field throws a RuntimeException, it is passed with a fixed id and the
			// packed key to a lazily linked call site, and whatever that site returns is thrown in
			// its place.
			throw unwrapSite1(e, -6241081364477540771l, key);
		}
		if(flag != null) {
			// Recorded here so bounds can return it. The Graphics2D must carry a clip, because
			// getClipBounds returns null without one and the next branch reads its coordinates.
			clipBounds = g.getClipBounds();
			sx = 0;
		}
		int ex = 0;
		int sy = 0;
		int ey = 0;
		int bVertical;
		try {
			bVertical = vertical ? 1 : 0;
		} catch(RuntimeException e) {
			throw unwrapSite2(e, -6241081364477540771l, key);
		}
		if(flag == null) {
			ex = bVertical;
		} else if(bVertical != 0) {
			sy = (int)clipBounds.getY();
			ey = (int)(clipBounds.getY() + clipBounds.getHeight());
		} else {
			// A horizontal line spans the full clip width; its y is set later.
			sx = (int)clipBounds.getX();
			ex = (int)(clipBounds.getX() + clipBounds.getWidth());
		}
		int bPixelOffset;
		try {
			bPixelOffset = pixelOffset ? 1 : 0;
		} catch(RuntimeException e) {
			// Here the exception goes through three linked sites in turn, each given the previous
			// site's result.
			throw unwrapSite5(unwrapSite4(unwrapSite3(e, -6241081364477540771l, key), -6241081364477540771l, key), -6241081364477540771l, key);
		}
		if(flag == null) {
			ey = bPixelOffset;
		} else if(bPixelOffset != 0) {
			boolean vertical;
			try {
				// In pixel mode the offset becomes the x of both ends only when keyMid is
				// non-negative and the line is vertical. Otherwise it becomes the y of both ends
				// when keyMid is non-negative, and a negative keyHigh ends the call before
				// anything is drawn.
				vertical = keyMid >= 0 && this.vertical;
			} catch(RuntimeException e) {
				throw unwrapSite5(unwrapSite4(e, -6241081364477540771l, key), -6241081364477540771l, key);
			}
			if(vertical) {
				sx = ex = (int)offset;
			} else {
				if(keyMid >= 0) {
					sy = ey = (int)offset;
				}
				try {
					if(keyHigh < 0) {
						return;
					}
				} catch(RuntimeException e) {
					throw unwrapSite6(e, -6241081364477540771l, key);
				}
			}
		} else {
			boolean vertical;
			try {
				vertical = this.vertical;
			} catch(RuntimeException e) {
				throw unwrapSite7(e, -6241081364477540771l, key);
			}
			if(vertical) {
				// In value mode the plot context converts the offset into a pixel column or row;
				// the result is truncated to int and used for both ends, so the line is exactly
				// vertical or horizontal.
				sx = ex = (int)context.valueToX((byte)xHigh, xMid, xLow, offset);
			} else {
				sy = ey = (int)context.valueToY(yHigh, yMid, (short)yLow, offset);
			}
		}
		// Stroke and color are set on the caller's Graphics2D and are not restored, so later
		// painting with the same object keeps them.
		g.setStroke(stroke);
		g.setColor(color);
		g.drawLine(sx, sy, ex, ey);
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public BasicStroke getStroke() {
		return stroke;
	}
	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;
	}
	/**
	 * Returns its argument unchanged.
	 */
	private static RuntimeException unwrap(RuntimeException exception) {
		return exception;
	}
	/**
	 * Returns the slot index for an encoded id and fills nameCache for that slot on first use. The
	 * salt is copied into both the top and the low 16 bits before the XOR, the bits above 46 give
	 * the slot, and a filled nameCache entry or a non-String objectCache entry means the slot
	 * needs no further work.
	 */
	private static int resolveName(long __id, long __salt) {
		long __value = __id ^ ((__salt << 48) | __salt);
		int __cell = (int)(__value >>> 46);
		/* Already resolved? */
		if(nameCache[__cell] != null) {
			return __cell;
		}
		Object __entry = objectCache[__cell];
		if(!(__entry instanceof String)) {
			return __cell;
		}
		int __base = 0;
		// A 6-bit selector from bits 42 to 47 picks a base subtracted from each key. Selector 63
		// has no case, so its base stays 0.
		switch((int)((__value >>> 42) & 0x3fl)) {
			case 0: {
				__base = 8;
				break;
			}
			case 1: {
				__base = 43;
				break;
			}
			case 2: {
				__base = 3;
				break;
			}
			case 3: {
				__base = 33;
				break;
			}
			case 4: {
				__base = 38;
				break;
			}
			case 5: {
				__base = 58;
				break;
			}
			case 6: {
				__base = 19;
				break;
			}
			case 7: {
				__base = 11;
				break;
			}
			case 8: {
				__base = 44;
				break;
			}
			case 9: {
				__base = 55;
				break;
			}
			case 10: {
				__base = 22;
				break;
			}
			case 11: {
				__base = 27;
				break;
			}
			case 12: {
				__base = 25;
				break;
			}
			case 13: {
				__base = 54;
				break;
			}
			case 14: {
				__base = 28;
				break;
			}
			case 15: {
				__base = 51;
				break;
			}
			case 16: {
				__base = 18;
				break;
			}
			case 17: {
				__base = 53;
				break;
			}
			case 18: {
				__base = 41;
				break;
			}
			case 19: {
				__base = 4;
				break;
			}
			case 20: {
				__base = 34;
				break;
			}
			case 21: {
				__base = 60;
				break;
			}
			case 22: {
				__base = 15;
				break;
			}
			case 23: {
				__base = 59;
				break;
			}
			case 24: {
				__base = 48;
				break;
			}
			case 25: {
				__base = 32;
				break;
			}
			case 26: {
				__base = 7;
				break;
			}
			case 27: {
				__base = 47;
				break;
			}
			case 28: {
				__base = 52;
				break;
			}
			case 29: {
				__base = 45;
				break;
			}
			case 30: {
				__base = 63;
				break;
			}
			case 31: {
				__base = 2;
				break;
			}
			case 32: {
				__base = 40;
				break;
			}
			case 33: {
				__base = 49;
				break;
			}
			case 34: {
				__base = 57;
				break;
			}
			case 35: {
				__base = 16;
				break;
			}
			case 36: {
				__base = 26;
				break;
			}
			case 37: {
				__base = 12;
				break;
			}
			case 38: {
				__base = 20;
				break;
			}
			case 39: {
				__base = 61;
				break;
			}
			case 40: {
				__base = 17;
				break;
			}
			case 41: {
				__base = 5;
				break;
			}
			case 42: {
				__base = 46;
				break;
			}
			case 43: {
				__base = 6;
				break;
			}
			case 44: {
				__base = 14;
				break;
			}
			case 45: {
				__base = 39;
				break;
			}
			case 46: {
				__base = 21;
				break;
			}
			case 47: {
				__base = 29;
				break;
			}
			case 48: {
				__base = 35;
				break;
			}
			case 49: {
				__base = 56;
				break;
			}
			case 50: {
				__base = 30;
				break;
			}
			case 51: {
				__base = 36;
				break;
			}
			case 52: {
				__base = 31;
				break;
			}
			case 53: {
				__base = 62;
				break;
			}
			case 54: {
				__base = 50;
				break;
			}
			case 55: {
				__base = 1;
				break;
			}
			case 56: {
				__base = 13;
				break;
			}
			case 57: {
				__base = 9;
				break;
			}
			case 58: {
				__base = 37;
				break;
			}
			case 59: {
				__base = 10;
				break;
			}
			case 60: {
				__base = 24;
				break;
			}
			case 61: {
				__base = 42;
				break;
			}
			case 62: {
				__base = 23;
				break;
			}
		}
		int[] __keys = new int[6];
		for(int __i = 0; __i < 6; __i++) {
			/* Decrypt and convert */
			int __b = (int)((__value >>> (7 * (5 - __i))) & 0x7fl) - __base;
			if(__b < 0) {
				__b += 128;
			}
			__keys[__i] = (int)(__b);
		}
		char[] __codes = ((String)__entry).toCharArray();
		// The keys are XORed onto the characters in turn, wrapping after six. A zero key stops the
		// loop, so that character and all after it stay as stored.
		for(int __i = 0; __i < __codes.length; __i++) {
			int __k = __keys[__i % __keys.length];
			if(__k == 0) {
				break;
			}
			__codes[__i] ^= __k;
		}
		nameCache[__cell] = new String(__codes);
		return __cell;
	}
	/**
	 * Each slot first holds an encoded String, then the Class, Field or Method it resolves to.
	 * Seven slots are shared by every resolve method.
	 */
	private static final Object[] objectCache = new Object[7];
	private static final String[] nameCache = new String[7];
	static {
		fillObjectCache();
	}
	/**
	 * Each of the seven slots starts as a String, which is the marker every resolve method treats
	 * as not yet resolved.
	 */
	private static void fillObjectCache() {
		Object[] __c = objectCache;
		__c[0] = ("");
		__c[1] = ("");
		__c[2] = ("");
		__c[3] = ("");
		__c[4] = ("");
		__c[5] = ("");
		__c[6] = ("");
	}
	/**
	 * Loads the class named by the decoded text once and replaces the String in objectCache with
	 * the Class, so later calls return the cached object. A load failure becomes a
	 * RuntimeException carrying only the original exception's text.
	 */
	private static Class resolveClass(long __id, long __salt) {
		int __cell = resolveName(__id, __salt);
		Class __domain = null;
		Object __entry = objectCache[__cell];
		try {
			if(__entry instanceof String) {
				__domain = Class.forName(nameCache[__cell]);
				objectCache[__cell] = __domain;
				return __domain;
			}
		} catch(Exception __x) {
			throw new RuntimeException(__x.toString());
		}
		__domain = (Class)__entry;
		return __domain;
	}
	/**
	 * Matches on the exact name and the exact field type; it returns null rather than throwing
	 * when nothing matches.
	 */
	private static Field findDeclaredField(Class __domain, String __name, Class __type) {
		for(Field __f : __domain.getDeclaredFields()) {
			if(__f.getName().equals(__name) && __f.getType() == __type) {
				return __f;
			}
		}
		return null;
	}
	/**
	 * Searches the given type's own fields, then each superinterface depth first, and returns the
	 * first match found.
	 */
	private static Field findField(Class __domain, String __name, Class __type) {
		/* Find in class */
		Field __f = findDeclaredField(__domain, __name, __type);
		if(__f != null) {
			/* Found */
			return __f;
		}
		/* Find if required in implementing interfaces */
		Class[] __i = __domain.getInterfaces();
		if(__i != null) {
			for(int __j = 0; __j < __i.length; __j++) {
				__f = findField(__i[__j], __name, __type);
				if(__f != null) {
					/* Found in interface */
					return __f;
				}
			}
		}
		return null;
	}
	/**
	 * Decoded text has three parts split by character 8: the owner's id in base 36, the field
	 * name, and the type's id in base 36. Both ids are resolved with salt 0.
	 */
	private static Field resolveField(long __id, long __salt) {
		int __cell = resolveName(__id, __salt);
		Class __domain = null;
		Field __field = null;
		Object __entry = objectCache[__cell];
		if(__entry instanceof String) {
			/* Resolve target */
			String __s = nameCache[__cell];
			int __p = __s.indexOf((char)8);
			__domain = resolveClass(Long.parseLong(__s.substring(0, __p), 36), 0l);
			int __np = __p + 1;
			__p = __s.indexOf((char)8, __np);
			String __name = __s.substring(__np, __p);
			__np = __p + 1;
			Class __type = resolveClass(Long.parseLong(__s.substring(__np), 36), 0l);
			Class __d = __domain;
			// The walk checks each class's own fields and then its interfaces, moving up the
			// superclass chain. It stops at java.lang.Object, and when getSuperclass gives null it
			// continues from a fixed resolved class.
			while(true) {
				Field __f = findDeclaredField(__d, __name, __type);
				if(__f != null) {
					/* Found */
					objectCache[__cell] = __f;
					return __f;
				}
				/* Find if required in implementing interfaces */
				Class[] __i = __d.getInterfaces();
				if(__i != null) {
					for(int __j = 0; __j < __i.length; __j++) {
						__f = findField(__i[__j], __name, __type);
						if(__f != null) {
							/* Found */
							objectCache[__cell] = __f;
							return __f;
						}
					}
				}
				if(__d.getName().equals("java.lang.Object")) {
					break;
				}
				__d = __d.getSuperclass();
				if(__d == null) {
					__d = resolveClass(345921222622672l, 0l);
				}
			}
			// The lookup found no field, so this reports the owner, type and name in a
			// RuntimeException message.
			StringBuffer __sb = new StringBuffer();
			__sb.append("NoSuchFieldException in ").append(__domain.getName()).append(' ').append(__type.getName()).append(' ').append(__name);
			throw new RuntimeException(__sb.toString());
		}
		__field = (Field)__entry;
		return __field;
	}
	/**
	 * A method matches only on exact name, exact return type, the same parameter count and
	 * identical parameter classes at every position.
	 */
	private static Method findDeclaredMethod(Class __domain, String __name, Class __rtype, int __ptlen, Class[] __ptypes) {
		int __j;
		for(Method __m : __domain.getDeclaredMethods()) {
			/* Check name and return type first */
			if(!__m.getName().equals(__name) || __m.getReturnType() != __rtype) {
				continue;
			}
			/* Check args */
			Class[] __oldt = __m.getParameterTypes();
			if(__oldt.length != __ptlen) {
				continue;
			}
			boolean __ok = true;
			for(__j = 0; __j < __ptlen; __j++) {
				if(__oldt[__j] != __ptypes[__j]) {
					/* Wrong type */
					__ok = false;
					break;
				}
			}
			if(!__ok) {
				continue;
			}
			/* Found */
			return __m;
		}
		return null;
	}
	/**
	 * Same search order as findField: the type's own methods first, then each superinterface
	 * recursively.
	 */
	private static Method findMethod(Class __domain, String __name, Class __rtype, int __ptlen, Class[] __ptypes) {
		/* Find in class */
		Method __m = findDeclaredMethod(__domain, __name, __rtype, __ptlen, __ptypes);
		if(__m != null) {
			/* Found */
			return __m;
		}
		/* Find if required in implementing interfaces */
		Class[] __i = __domain.getInterfaces();
		if(__i != null) {
			for(int __j = 0; __j < __i.length; __j++) {
				__m = findMethod(__i[__j], __name, __rtype, __ptlen, __ptypes);
				if(__m != null) {
					/* Found in interface */
					return __m;
				}
			}
		}
		return null;
	}
	/**
	 * Decoded text is the owner id, the method name, then type ids in base 36, each followed by
	 * character 8, with the return type last.
	 */
	private static Method resolveMethod(long __id, long __salt) {
		int __cell = resolveName(__id, __salt);
		Class __domain = null;
		Method __method = null;
		Object __entry = objectCache[__cell];
		if(__entry instanceof String) {
			/* Resolve target */
			String __s = nameCache[__cell];
			int __p = __s.indexOf((char)8);
			__domain = resolveClass(Long.parseLong(__s.substring(0, __p), 36), 0l);
			int __np = __p + 1;
			__p = __s.indexOf((char)8, __np);
			String __name = __s.substring(__np, __p);
			/* Find number of arguments */
			int __ptlen = -1;
			int __q = __p;
			// Counts the separators after the name's own separator, and the last id is the return
			// type. For example, three ids after the name leave the count at 3; after one is
			// removed for the return type, two parameter types remain.
			while(true) {
				__ptlen++;
				/* Move past the separator */
				__q++;
				__q = __s.indexOf((char)8, __q);
				if(__q <= -1) {
					break;
				}
			}
			/* Skip return type */
			__ptlen--;
			Class[] __ptypes = new Class[__ptlen];
			Class __rtype = null;
			__np = __p + 1;
			// Reads one more id than there are parameters: each goes into the parameter array, and
			// the last one, which is left in the return type variable, is the return type.
			for(int __g = 0; __g < __ptlen + 1; __g++) {
				__p = __s.indexOf((char)8, __np);
				__rtype = resolveClass(Long.parseLong(__s.substring(__np, __p), 36), 0l);
				if(__g < __ptlen) {
					__ptypes[__g] = __rtype;
				}
				__np = __p + 1;
			}
			Class __d = __domain;
			// First pass: the class and its superclasses, stopping at java.lang.Object or where
			// getSuperclass returns null.
			while(true) {
				Method __m = findDeclaredMethod(__d, __name, __rtype, __ptlen, __ptypes);
				if(__m != null) {
					/* Found */
					objectCache[__cell] = __m;
					return __m;
				}
				if(__d.getName().equals("java.lang.Object")) {
					break;
				}
				__d = __d.getSuperclass();
				if(__d == null) {
					resolveClass(345921222622672l, 0l);
					break;
				}
			}
			__d = __domain;
			// Second pass: the interfaces of each class in the same chain, searched recursively.
			while(true) {
				/* Find if required in implementing interfaces */
				Class[] __i = __d.getInterfaces();
				if(__i != null) {
					for(int __j = 0; __j < __i.length; __j++) {
						Method __m = findMethod(__i[__j], __name, __rtype, __ptlen, __ptypes);
						if(__m != null) {
							/* Found in interface */
							objectCache[__cell] = __m;
							return __m;
						}
					}
				}
				if(__d.getName().equals("java.lang.Object")) {
					break;
				}
				__d = __d.getSuperclass();
				if(__d == null) {
					__d = resolveClass(345921222622672l, 0l);
				}
			}
			StringBuffer __sb = new StringBuffer();
			__sb.append("NoSuchMethodException in ").append(__domain.getName()).append(' ').append(__rtype.getName()).append(' ').append(__name).append('(');
			for(int __j = 0; __j < __ptlen;) {
				__sb.append(__ptypes[__j].getName());
				if(++__j < __ptlen) {
					__sb.append("");
				}
			}
			__sb.append(')');
			throw new RuntimeException(__sb.toString());
		}
		__method = (Method)__entry;
		return __method;
	}
	/**
	 * The first character of the descriptor picks the handle kind. Four characters select an
	 * instance or static getter or setter on a resolved field; for a resolved method, one
	 * character selects a virtual call, one a static call, and any other a special call with the
	 * declaring class as caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup __lookup, MutableCallSite __callSite, String __descriptor, MethodType __type, long __id, long __salt) {
		char __mode = __descriptor.charAt(0);
		Field __field = null;
		Method __method = null;
		try {
			MethodHandle __mh = null;
			if(__mode == 'Û' || __mode == 'Ã' || __mode == '¥' || __mode == 'u') {
				__field = resolveField(__id, __salt);
				Class __fo = __field.getDeclaringClass();
				String __fn = __field.getName();
				Class __ft = __field.getType();
				if(__mode == 'Û') {
					__mh = __lookup.findGetter(__fo, __fn, __ft);
				} else if(__mode == 'Ã') {
					__mh = __lookup.findSetter(__fo, __fn, __ft);
				} else if(__mode == '¥') {
					__mh = __lookup.findStaticGetter(__fo, __fn, __ft);
				} else {
					__mh = __lookup.findStaticSetter(__fo, __fn, __ft);
				}
			} else {
				__method = resolveMethod(__id, __salt);
				Class __do = __method.getDeclaringClass();
				String __mn = __method.getName();
				MethodType __mt = MethodType.methodType(__method.getReturnType(), __method.getParameterTypes());
				if(__mode == 'Ë') {
					__mh = __lookup.findVirtual(__do, __mn, __mt);
				} else if(__mode == 'ù') {
					__mh = __lookup.findStatic(__do, __mn, __mt);
				} else {
					__mh = __lookup.findSpecial(__do, __mn, __mt, __do);
				}
			}
			// Adds two ignored long parameters just before the end of the call site's parameter
			// list, so the handle accepts the id and salt that every call passes last.
			int __dropCount = __type.parameterCount();
			__dropCount -= 2;
			return MethodHandles.dropArguments(__mh, __dropCount, long.class, long.class);
		} catch(Exception __e) {
			StringBuilder __sb = new StringBuilder();
			__sb.append(__e.getClass().getName()).append("");
			String  __resolvedRemainingPart = ( __field != null ? __field.toString() : ( __method != null ? __method.toString() : " null " ) );
			__sb.append(__resolvedRemainingPart);
			__sb.append("").append(__e.toString());
			throw new RuntimeException(__sb.toString());
		}
	}
	/**
	 * Runs on the first call through a site. It reads the id and salt from the last two arguments,
	 * resolves the member, installs the resolved handle as the site's new target so later calls
	 * skip this method, and then invokes it once with the current arguments.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup __lookup, MutableCallSite __callSite, String __descriptor, MethodType __type, Object[] __args) {
		try {
			int __argIndex = __args.length - 2;
			long __id = ((Long)__args[__argIndex++]).longValue();
			long __salt = ((Long)__args[__argIndex++]).longValue();
			MethodHandle __mh = resolveHandle(__lookup, __callSite, __descriptor, __type, __id, __salt);
			__callSite.setTarget(MethodHandles.explicitCastArguments(__mh, __type));
			return __mh.asSpreader(Object[].class, __args.length).invoke(__args);
		} catch(Throwable __e) {
			throw rethrowChecked(__e);
		}
	}
	/**
	 * Creates a mutable call site whose first target collects all call arguments into an array and
	 * calls the invokeBootstrap-shaped handle with the lookup, site, descriptor and type already
	 * bound.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup __lookup, String __descriptor, MethodType __type) {
		MutableCallSite __callSite = new MutableCallSite(__type);
		try {
			MethodHandle __mh = bootstrapCallHandle();
			__mh = __mh.asCollector(Object[].class, __type.parameterCount());
			__mh = MethodHandles.insertArguments(__mh, 0, __lookup, __callSite, __descriptor, __type);
			__callSite.setTarget(MethodHandles.explicitCastArguments(__mh, __type));
			return __callSite;
		} catch(Exception __e) {
			StringBuilder __sb = new StringBuilder();
			__sb.append("").append("").append(__descriptor).append("").append(__type.toString());
			throw new RuntimeException(__sb.toString(), __e);
		}
	}
	/**
	 * The cast to a type variable is erased, so any Throwable, checked or not, is thrown without
	 * being declared.
	 */
	private static <T extends Throwable> RuntimeException rethrowChecked(Throwable __e) throws T {
		throw (T)__e;
	}
	/**
	 * One slot of the linkage table holds either the linked value or the LinkageError from linking
	 * it, so a slot that failed throws the same error on every later use.
	 */
	private static final class LinkageCell {
		private LinkageCell(Object value, LinkageError failure) {
			this.value = value;
			this.failure = failure;
		}
		/**
		 * compareAndSet keeps only the first stored cell, so threads that link the same slot at
		 * the same time all get the same cell back.
		 */
		static LinkageCell keep(int cell, Object value, LinkageError failure) {
			cells.compareAndSet(cell, null, new LinkageCell(value, failure));
			return cells.get(cell);
		}
		Object get() {
			if(failure != null) {
				throw failure;
			}
			return value;
		}
		/**
		 * Calls the bootstrap handle and requires a CallSite whose target type equals args[2], the
		 * requested MethodType. Errors pass through unchanged, and any other Throwable is wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				if(!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if(!((CallSite)value).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch(Error caught) {
				throw caught;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
		 * result to the Class given as args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> requested = (Class<?>)args[2];
				return MethodHandles.identity(requested).invoke(bootstrap.invokeWithArguments(args));
			} catch(Error caught) {
				throw caught;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Turns a reflective exception into a LinkageError. A cause that is already a LinkageError
		 * is returned as is; otherwise the exception maps to IllegalAccessError,
		 * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError by default.
		 */
		static LinkageError failure(ReflectiveOperationException source) {
			if(source.getCause() instanceof LinkageError) {
				return (LinkageError)source.getCause();
			}
			LinkageError failure = new IncompatibleClassChangeError(source.getMessage());
			if(source instanceof IllegalAccessException) {
				failure = new IllegalAccessError(source.getMessage());
			}
			if(source instanceof NoSuchMethodException) {
				failure = new NoSuchMethodError(source.getMessage());
			}
			if(source instanceof NoSuchFieldException) {
				failure = new NoSuchFieldError(source.getMessage());
			}
			failure.initCause(source.getCause() == null ? source : source.getCause());
			return failure;
		}
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
		final Object value;
		final LinkageError failure;
		/**
		 * Ten slots: 0 for resolveNameSite, 1 for bootstrapHandle, 2 to 8 for unwrapSite1 through
		 * unwrapSite7, and 9 for bootstrapCallHandle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(10);
	}
	/**
	 * Links slot 0 on first use as a call site of type (long, long) to String and then calls its
	 * current target with the id and salt.
	 */
	private static String resolveNameSite(long id, long salt) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveNameType()), null);
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(0, null, failure);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact((long)id, (long)salt);
		} catch(Throwable thrown) {
			throw LinkageCell.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Finds a static method of this class with the bootstrap type once and caches either the
	 * handle or the mapped linkage failure in slot 1.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CrosshairLine.class, "", bootstrapType()), null);
			} catch(ReflectiveOperationException failure) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(1, null, failure);
			}
		}
		return (MethodHandle)cell.get();
	}
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType resolveNameType() {
		Class<?>[] parameters = new Class[]{long.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}
	/**
	 * Links slot 2 on first use to a site of type (RuntimeException, long, long) to
	 * RuntimeException and returns what its target returns. Anything thrown by the target is
	 * rethrown unchanged.
	 */
	private static RuntimeException unwrapSite1(RuntimeException exception, long ln, long ln2) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapType()), null);
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(2, null, failure);
			}
		}
		try {
			return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact((RuntimeException)exception, (long)ln, (long)ln2);
		} catch(Throwable thrown) {
			throw LinkageCell.<RuntimeException>pass(thrown);
		}
	}
	private static MethodType unwrapType() {
		Class<?>[] parameters = new Class[]{RuntimeException.class, long.class, long.class};
		return MethodType.methodType(RuntimeException.class, parameters);
	}
	/**
	 * Same as unwrapSite1 but with its own call site in slot 3, so each catch in draw is linked
	 * separately.
	 */
	private static RuntimeException unwrapSite2(RuntimeException exception, long ln, long ln2) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapType()), null);
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(3, null, failure);
			}
		}
		try {
			return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact((RuntimeException)exception, (long)ln, (long)ln2);
		} catch(Throwable thrown) {
			throw LinkageCell.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same pattern with its own call site in slot 4.
	 */
	private static RuntimeException unwrapSite3(RuntimeException exception, long ln, long ln2) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapType()), null);
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(4, null, failure);
			}
		}
		try {
			return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact((RuntimeException)exception, (long)ln, (long)ln2);
		} catch(Throwable thrown) {
			throw LinkageCell.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same pattern with its own call site in slot 5.
	 */
	private static RuntimeException unwrapSite4(RuntimeException exception, long ln, long ln2) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapType()), null);
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(5, null, failure);
			}
		}
		try {
			return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact((RuntimeException)exception, (long)ln, (long)ln2);
		} catch(Throwable thrown) {
			throw LinkageCell.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same pattern with its own call site in slot 6.
	 */
	private static RuntimeException unwrapSite5(RuntimeException exception, long ln, long ln2) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapType()), null);
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(6, null, failure);
			}
		}
		try {
			return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact((RuntimeException)exception, (long)ln, (long)ln2);
		} catch(Throwable thrown) {
			throw LinkageCell.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same pattern with its own call site in slot 7.
	 */
	private static RuntimeException unwrapSite6(RuntimeException exception, long ln, long ln2) {
		LinkageCell cell = LinkageCell.cells.get(7);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapType()), null);
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(7, null, failure);
			}
		}
		try {
			return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact((RuntimeException)exception, (long)ln, (long)ln2);
		} catch(Throwable thrown) {
			throw LinkageCell.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same pattern with its own call site in slot 8.
	 */
	private static RuntimeException unwrapSite7(RuntimeException exception, long ln, long ln2) {
		LinkageCell cell = LinkageCell.cells.get(8);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapType()), null);
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(8, null, failure);
			}
		}
		try {
			return (RuntimeException)((CallSite)cell.get()).getTarget().invokeExact((RuntimeException)exception, (long)ln, (long)ln2);
		} catch(Throwable thrown) {
			throw LinkageCell.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Caches in slot 9 a handle to a static method of this class with invokeBootstrap's type;
	 * bootstrap uses it as each new site's first target.
	 */
	private static MethodHandle bootstrapCallHandle() {
		LinkageCell cell = LinkageCell.cells.get(9);
		if(cell == null) {
			try {
				cell = LinkageCell.keep(9, MethodHandles.lookup().findStatic(CrosshairLine.class, "", invokeType()), null);
			} catch(ReflectiveOperationException failure) {
				cell = LinkageCell.keep(9, null, LinkageCell.failure(failure));
			} catch(LinkageError failure) {
				cell = LinkageCell.keep(9, null, failure);
			}
		}
		return (MethodHandle)cell.get();
	}
	/**
	 * Matches invokeBootstrap: lookup, call site, descriptor, site type and the collected
	 * arguments, returning Object.
	 */
	private static MethodType invokeType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}
}
