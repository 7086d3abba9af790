/*
 * Draws one chart text label with Java2D and records the rectangle it covers so layout code can
 * read it back through bounds. draw packs its three key arguments into one 64-bit value and XORs
 * it with constants to get sub-keys for calls into the model, style and axis range. It then takes
 * one of three paths: a rotated label for one index on the Y side, a horizontally centred title at
 * the bottom of the axis range area, or a zero-height strip when no title is drawn. The static
 * half of the class keeps a table of masked strings that decodeString unmasks, resolves classes,
 * fields and methods from those strings, and caches method-handle call sites in the shared cells
 * of the nested Linkage class. bounds returns null until draw has run once.
 */
package app.chart.render;

import app.style.PaintStyle;
import app.chart.core.style.HorizontalSide;
import app.chart.data.CellData;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Draws a text label: for the Y axis a rotated label for one index, otherwise
 * the title centred at the bottom of the title area. The area covered is kept
 * for {@link #bounds(int, int, char)}.
 */
public class TextLabelRenderer<ST extends PaintStyle, S extends CellData>
		implements ChartPart {

	/**
	 * Source of style, label text, title and the axis range used by the title path.
	 */
	private final PlotContext<ST, S> model;
	/**
	 * Chooses the path in draw: Side.Y gives the rotated per-index label, any other side the
	 * title.
	 */
	private final Side side;
	/**
	 * Supplies the tick part and the area rectangle used to place the Y-side label.
	 */
	private final AxisRange range;
	/**
	 * Passed to the label and item-colour lookups so each renderer draws its own entry.
	 */
	private final int index;
	/**
	 * Replaced by a new rectangle on every draw call and read back by bounds; null until the first
	 * draw.
	 */
	private Rectangle2D bounds;

	/**
	 * Keeps the given references as they are; nothing is drawn or measured until draw is called.
	 */
	TextLabelRenderer(PlotContext<ST, S> model, Side side, AxisRange range,
			int index) {
		this.model = model;
		this.side = side;
		this.range = range;
		this.index = index;
	}

	/**
	 * Sets label colour and font, draws at most one text shape, and always leaves a new rectangle
	 * in bounds before returning, even when nothing is drawn.
	 */
	@Override
	public void draw(short keyHigh, int keyMid, Graphics2D g2, char keyLow) {
		// keyHigh fills bits 48 to 63, the 32 bits of keyMid fill bits 16 to 47 and keyLow fills
		// bits 0 to 15; for keyHigh 1, keyMid 2 and keyLow 3 the key is 0x0001000000020003.
		long key = ((long) keyHigh) << 48 | (((long) keyMid) << 32 >>> 16)
				| ((long) keyLow) << 48 >>> 48;
		// Each sub-key is the packed key XORed with its own constant, so different callees receive
		// different key values from the same draw call.
		long itemColorKey = key ^ 0x1fe632ab024bl;
		long tickKey = key ^ 0x2fdcb26c1f7dl;
		// The split mirrors the packing in reverse: bits 32 to 63 as an int, bits 16 to 31 as the
		// middle part and bits 0 to 15 as the char part.
		int tickKeyHigh = (int) (tickKey >>> 32);
		int tickKeyMid = (int) (tickKey << 32 >>> 48);
		int tickKeyLow = (int) (tickKey << 48 >>> 48);
		long labelKey = key ^ 0x458aaacf22e2l;
		int labelKeyHigh = (int) (labelKey >>> 32);
		// Only the low 32 bits are kept here, carried in a long because getLabel takes a long for
		// this part.
		long labelKeyLow = labelKey << 32 >>> 32;
		long areaKey = key ^ 0x2fdcb26c1f7dl;
		int areaKeyHigh = (int) (areaKey >>> 32);
		int areaKeyMid = (int) (areaKey << 32 >>> 48);
		int areaKeyLow = (int) (areaKey << 48 >>> 48);
		int[] pref = null; // the linked flag's normal value
		// Resetting first means that if a later call throws, bounds holds an empty rectangle
		// instead of the one from the previous frame.
		bounds = new Rectangle2D.Double();
		// Label colour and font are the defaults; the item colour or title colour below may
		// replace the colour, but the font stays the label font on both paths.
		g2.setColor(this.model.getStyle().getLabelColor());
		g2.setFont(this.model.getStyle().getLabelFont());
		// The Y-side path ends with its own return, so a Y-side renderer never reaches the title
		// code below.
		if (pref == null && this.side == Side.Y) {
			String text;
			text = this.model.getLabel(
					labelKeyHigh, labelKeyLow, this.index);
			boolean condition = false;
			// With keyLow nonzero the text is trimmed first, so " Sales " becomes "Sales"; when
			// keyMid is positive the flag is then true only for non-blank text with coloured
			// labels switched on, and a null text with nonzero keyLow leaves it false.
			if (keyLow == '\0' || text != null) {
				String trimmed = text;
				if (keyLow != '\0')
					trimmed = text.trim();
				condition = trimmed.equalsIgnoreCase("");
				if (keyMid > 0) {
					condition = !condition
							&& this.model.getStyle()
									.isColoredLabels();
				}
			}
			if (condition) {
				// A non-null item colour for this index overrides the label colour set above.
				if (this.model.getStyle().getItemColor(itemColorKey, this.index) != null) {
					g2.setColor(this.model.getStyle().getItemColor(itemColorKey,
							this.index));
				}
				// The layout is measured in the context of the current graphics so its bounds
				// match what fill will paint.
				FontRenderContext frc = g2.getFontRenderContext();
				TextLayout layout = new TextLayout(text, this.model.getStyle().getLabelFont(),
						frc);

				Rectangle2D layoutBounds = layout.getBounds();
				// Turning the text by minus ninety degrees moves its ascent to the left of the
				// origin, so adding the layout height keeps the glyphs right of the tick part's
				// right edge on a right axis, or right of the area's left edge otherwise.
				boolean rightAxis = this.model.getStyle()
						.getAxisSide(range.getAxisId()) == HorizontalSide.Right;
				int x = (int) (rightAxis ? (range.getTickPart().bounds(tickKeyHigh,
						tickKeyMid, (char) tickKeyLow).getX()
						+ range.getTickPart().bounds(tickKeyHigh,
								tickKeyMid, (char) tickKeyLow).getWidth()
						+ layoutBounds.getHeight())
						: range.bounds(areaKeyHigh,
								areaKeyMid, (char) areaKeyLow).getX()
								+ layoutBounds.getHeight());
				// The text runs upward from y by its width, so y = (area height + text width) / 2
				// + area y centres it; an area at y 100 of height 200 with text width 60 gives y
				// 230 and a span of 170 to 230 around the centre 200.
				int y = (int) ((range.bounds(areaKeyHigh,
						areaKeyMid, (char) areaKeyLow).getHeight() + layoutBounds
						.getWidth()) / 2.0 + range.bounds(areaKeyHigh,
						areaKeyMid, (char) areaKeyLow).getY());

				// rotate the text
				AffineTransform rot = AffineTransform.getRotateInstance(
						-Math.PI / 2, 0d, 0d);
				// The rotation is about the origin, so the translation below alone decides where
				// the baseline starts.
				Shape out = layout.getOutline(rot);
				// Saving and restoring the transform keeps the translation from shifting whatever
				// the caller draws next.
				final AffineTransform bak = g2.getTransform();
				AffineTransform toDraw = new AffineTransform();
				toDraw.translate(x, y);
				g2.transform(toDraw);
				g2.fill(out);
				g2.setTransform(bak);
				// The rectangle runs from x minus the text height to x, widened by the label gap,
				// and vertically over the width of the rotated text ending at y.
				bounds = new Rectangle2D.Double(x
						- layoutBounds.getHeight(), y
						- layoutBounds.getWidth(), layoutBounds.getHeight()
						+ this.model.getStyle().getLabelGap(),
						layoutBounds.getWidth());
			} else {
				// With no label drawn, a zero-width rectangle at the area's left edge still
				// reports the area's full height.
				bounds = new Rectangle2D.Double(range.bounds(areaKeyHigh,
						areaKeyMid, (char) areaKeyLow).getX(),
						range.bounds(areaKeyHigh, areaKeyMid,
								(char) areaKeyLow).getY(), 0, range
								.bounds(areaKeyHigh,
										areaKeyMid, (char) areaKeyLow)
								.getHeight());
			}
			return;
		}
		// Title path for every side except Y; a blank or hidden title falls through to the
		// zero-height rectangle at the end.
		if (pref == null && this.model.getTitle() != null) {
			if (!this.model.getTitle().trim().equalsIgnoreCase("")) {
				if (this.model.getStyle().isTitleVisible()) {
					// The title colour replaces the label colour only when the style defines one.
					if (this.model.getStyle()
							.getTitleColor() != null)
						g2.setColor(this.model.getStyle()
								.getTitleColor());
					FontRenderContext frc2 = g2.getFontRenderContext();
					TextLayout layout2 = new TextLayout(
							this.model.getTitle(), this.model
									.getStyle().getLabelFont(), frc2);
					Rectangle2D layoutBounds2 = layout2.getBounds();
					// Centres horizontally in the model's axis range area: area x plus half the
					// spare width, so an area at x 0 of width 400 and a title 100 wide gives tx
					// 150.
					double tx = this.model.getAxisRange().bounds(areaKeyHigh,
							areaKeyMid, (char) areaKeyLow).getX()
							+ (this.model.getAxisRange().bounds(areaKeyHigh,
									areaKeyMid, (char) areaKeyLow)
									.getWidth() - layoutBounds2
									.getWidth())
							/ 2.0;
					// The top of the title sits one text height above the area's bottom edge, so
					// the text touches that edge.
					double ty = this.model.getAxisRange().bounds(areaKeyHigh,
							areaKeyMid, (char) areaKeyLow).getY()
							+ this.model.getAxisRange().bounds(areaKeyHigh,
									areaKeyMid, (char) areaKeyLow)
									.getHeight()
							- layoutBounds2.getHeight();
					Shape out2 = layout2.getOutline(null);
					final AffineTransform bak2 = g2.getTransform();
					AffineTransform toDraw2 = new AffineTransform();
					// Layout bounds start above the baseline at a negative y, so subtracting it
					// moves the baseline down until the glyph tops land on ty; with bounds y of
					// minus 12 and ty of 288 the baseline is drawn at 300.
					toDraw2.translate((float) tx,
							(float) (ty - layoutBounds2.getY()));
					g2.transform(toDraw2);
					g2.fill(out2);
					g2.setTransform(bak2);
					// For negative keyMid the title is still painted, but control falls to the
					// zero-height rectangle below instead of recording the title's area.
					if (keyMid >= 0) {
						// The recorded height includes the label gap above the title so
						// neighbouring parts keep that space.
						bounds = new Rectangle2D.Double(tx, ty
								- this.model.getStyle().getLabelGap(),
								layoutBounds2.getWidth(),
								layoutBounds2.getHeight()
										+ this.model.getStyle().getLabelGap());
						return;
					}
				}
			}
		}
		// Zero-height rectangle along the bottom edge of the axis range area, spanning its full
		// width.
		bounds = new Rectangle2D.Double(this.model.getAxisRange().bounds(areaKeyHigh,
				areaKeyMid, (char) areaKeyLow).getX(),
				this.model.getAxisRange().bounds(areaKeyHigh, areaKeyMid,
						(char) areaKeyLow).getY()
						+ this.model.getAxisRange().bounds(areaKeyHigh,
								areaKeyMid, (char) areaKeyLow)
								.getHeight(), this.model.getAxisRange()
						.bounds(areaKeyHigh,
								areaKeyMid, (char) areaKeyLow)
						.getWidth(), 0);
	}

	/**
	 * Ignores its key arguments and hands back the field itself, so the caller shares the object
	 * that the next draw call replaces.
	 */
	@Override
	public Rectangle2D bounds(int keyHigh, int keyMid, char keyLow) {
		return bounds;
	}

	/**
	 * Hands back its argument unchanged, letting a caller write throw around an expression of
	 * exception type.
	 */
	private static RuntimeException passThrough(RuntimeException e) {
		return e;
	}

	/**
	 * Combines the two keys, picks a slot from the top bits, and unless that slot is already
	 * unmasked or no longer holds a String, XORs its characters with six repeating masks and
	 * caches the result in decrypted before returning the slot index.
	 */
	private static int decodeString(long keyA, long keyB) {
		long k;
		{
			// keyB is copied into bit 48 upward and into the low bits, and the result is XORed
			// with keyA.
			k = keyB << 48 | keyB;
			k = keyA ^ k;
		}
		// The slot index is every bit from 46 up, so it must fall within the seven entries of the
		// tables below.
		int i = (int) (k >>> 46);
		if (decrypted[i] != null) return i;
		Object v = goo[i];
		if (!(v instanceof String)) return i;
		// Bits 42 to 47 choose an entry of the fixed table below, and the chosen value becomes the
		// offset subtracted from each mask.
		int r = (int) (k >>> 42 & 0x3f);
		int j;
		switch (r) {
		case 0:
			j = 17;
			break;
		case 1:
			j = 20;
			break;
		case 2:
			j = 5;
			break;
		case 3:
			j = 1;
			break;
		case 4:
			j = 44;
			break;
		case 5:
			j = 21;
			break;
		case 6:
			j = 8;
			break;
		case 7:
			j = 15;
			break;
		case 8:
			j = 2;
			break;
		case 9:
			j = 25;
			break;
		case 10:
			j = 42;
			break;
		case 11:
			j = 57;
			break;
		case 12:
			j = 41;
			break;
		case 13:
			j = 52;
			break;
		case 14:
			j = 54;
			break;
		case 15:
			j = 45;
			break;
		case 16:
			j = 14;
			break;
		case 17:
			j = 60;
			break;
		case 18:
			j = 46;
			break;
		case 19:
			j = 34;
			break;
		case 20:
			j = 26;
			break;
		case 21:
			j = 53;
			break;
		case 22:
			j = 18;
			break;
		case 23:
			j = 50;
			break;
		case 24:
			j = 39;
			break;
		case 25:
			j = 61;
			break;
		case 26:
			j = 56;
			break;
		case 27:
			j = 6;
			break;
		case 28:
			j = 63;
			break;
		case 29:
			j = 33;
			break;
		case 30:
			j = 51;
			break;
		case 31:
			j = 47;
			break;
		case 32:
			j = 10;
			break;
		case 33:
			j = 30;
			break;
		case 34:
			j = 48;
			break;
		case 35:
			j = 58;
			break;
		case 36:
			j = 43;
			break;
		case 37:
			j = 23;
			break;
		case 38:
			j = 12;
			break;
		case 39:
			j = 38;
			break;
		case 40:
			j = 27;
			break;
		case 41:
			j = 0;
			break;
		case 42:
			j = 62;
			break;
		case 43:
			j = 37;
			break;
		case 44:
			j = 35;
			break;
		case 45:
			j = 55;
			break;
		case 46:
			j = 28;
			break;
		case 47:
			j = 40;
			break;
		case 48:
			j = 29;
			break;
		case 49:
			j = 7;
			break;
		case 50:
			j = 36;
			break;
		case 51:
			j = 16;
			break;
		case 52:
			j = 19;
			break;
		case 53:
			j = 49;
			break;
		case 54:
			j = 4;
			break;
		case 55:
			j = 22;
			break;
		case 56:
			j = 24;
			break;
		case 57:
			j = 11;
			break;
		case 58:
			j = 59;
			break;
		case 59:
			j = 9;
			break;
		case 60:
			j = 31;
			break;
		case 61:
			j = 13;
			break;
		case 62:
			j = 32;
			break;
		default:
			j = 3;
			break;
		}
		r = j;
		int[] m = new int[6];
		for (int t = 0; t < 6; t++) {
			// Each mask is a 7-bit field of k taken from the top down, minus the offset and
			// wrapped into 0 to 127; a field of 5 with an offset of 17 gives 116.
			int s = (int) (k >>> 7 * (5 - t) & 0x7f) - r;
			if (s < 0) s += 128;
			m[t] = s;
		}
		char[] d = ((String) v).toCharArray();
		for (int c = 0; c < d.length; c++) {
			int e = m[c % m.length];
			// A zero mask ends the loop, so the characters from that position on are kept
			// unchanged.
			if (e == 0) break;
			d[c] ^= e;
		}
		decrypted[i] = new String(d);
		return i;
	}

	/**
	 * Each slot first holds a masked String and is replaced in place by the Class, Field or Method
	 * it resolves to, so each later lookup returns the cached object.
	 */
	private final static Object[] goo = new Object[7];

	/**
	 * Unmasked text per slot, filled the first time decodeString reaches that slot.
	 */
	private final static String[] decrypted = new String[7];

	static {
		// Runs while the class is initialised, so the table is filled before any lookup can read
		// it.
		initCache();
	}

	private static void initCache() {
		goo[0] = "";
		goo[1] = "";
		goo[2] = "";
		goo[3] = "";
		goo[4] = "";
		goo[5] = "";
		goo[6] = "";
	}

	/**
	 * Loads the class named by the unmasked text and stores it in the slot; a load failure becomes
	 * a RuntimeException carrying only the failure's text.
	 */
	private static Class resolveClass(long keyA, long keyB)
			throws RuntimeException {
		int i = decodeString(keyA, keyB);
		Object h = goo[i];
		Class result;
		try {
			if (h instanceof String) {
				result = Class.forName(decrypted[i]);
				goo[i] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		result = (Class) h;
		return result;
	}

	/**
	 * Looks only at fields declared by the class itself and needs both the exact name and the
	 * identical type object; returns null when none matches.
	 */
	private static Field findField( Class c,  String name,
			 Class type) {
		Field[] fields = c.getDeclaredFields();
		for ( Field f : fields) {
			if (f.getName().equals(name) && f.getType() == type) return f;
		}
		return null;
	}

	/**
	 * Searches the class, then each of its interfaces depth first; superclasses are not visited
	 * here.
	 */
	private static Field findFieldInHierarchy( Class c,
			 String name,  Class type) {
		Field f = findField(c, name, type);
		if (f != null) return f;
		Class[] itf = c.getInterfaces();
		if (itf != null) {
			for (int x = 0; x < itf.length; x++) {
				Field candidate = findFieldInHierarchy(itf[x], name,
						type);
				if (candidate != null) return candidate;
			}
		}
		return null;
	}

	/**
	 * The unmasked text holds three parts split by the char with code 8: the owner's key in base
	 * 36, the field name, and the field type's key in base 36; both keys are resolved with a zero
	 * second key.
	 */
	private static Field resolveField(long keyA, long keyB)
			throws RuntimeException {
		int i = decodeString(keyA, keyB);
		Object h = goo[i];
		if (h instanceof String) {
			String serial = decrypted[i];
			int p = serial.indexOf(8);
			Class c = resolveClass(Long.parseLong(
					serial.substring(0, p), 36), 0);
			int j = p + 1;
			p = serial.indexOf(8, j);
			String name = serial.substring(j, p);
			j = p + 1;
			Class type = resolveClass(Long.parseLong(
					serial.substring(j), 36), 0);
			Class x = c;
			// Each step checks the class, then its interfaces, then moves to the superclass, and
			// throws once java.lang.Object has been searched without a match.
			while (true) {
				Field f = findField(x, name, type);
				if (f != null) {
					goo[i] = f;
					return f;
				}
				Class[] itf = x.getInterfaces();
				if (itf != null) {
					for (int y = 0; y < itf.length; y++) {
						Field candidate = findFieldInHierarchy(
								itf[y], name, type);
						if (candidate != null) {
							goo[i] = candidate;
							return candidate;
						}
					}
				}
				if (x.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ")
							.append(c.getName()).append(' ')
							.append(type.getName()).append(' ')
							.append(name);
					throw new RuntimeException(buffer.toString());
				}
				x = x.getSuperclass();
				// When there is no superclass, the walk continues from the class resolved by this
				// fixed key.
				if (x == null) x = resolveClass(282119520231688l, 0);
			}
		}
		return (Field) h;
	}

	/**
	 * Matches name, identical return type, parameter count and each parameter type by identity;
	 * the labelled block skips to the next method on the first differing parameter.
	 */
	private static Method findMethod( Class c, String name,
			 Class returnType, int nparams,
			 Class[] pl) {
		Method[] methods = c.getDeclaredMethods();
		for ( Method m : methods) {
			if (m.getName().equals(name)
					&& m.getReturnType() == returnType) {
				Class[] params = m.getParameterTypes();
				if (params.length == nparams) {
					match: {
						for (int z = 0; z < nparams; z++) {
							if (params[z] != pl[z]) break match;
						}
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first interface search as for fields, applied to methods.
	 */
	private static Method findMethodInHierarchy( Class c,
			 String name,  Class returnType,
			int nparams,  Class[] pl) {
		Method m = findMethod(c, name, returnType, nparams, pl);
		if (m != null) return m;
		Class[] itf = c.getInterfaces();
		if (itf != null) {
			for (int x = 0; x < itf.length; x++) {
				Method candidate = findMethodInHierarchy(itf[x],
						name, returnType, nparams, pl);
				if (candidate != null) return candidate;
			}
		}
		return null;
	}

	/**
	 * The unmasked text holds the owner key, the method name and one base-36 key per type, with
	 * every type entry followed by the separator char 8; parameter types come first and the return
	 * type last.
	 */
	private static Method resolveMethod(long keyA, long keyB)
			throws RuntimeException {
		int i = decodeString(keyA, keyB);
		Object h = goo[i];
		if (h instanceof String) {
			String serial = decrypted[i];
			int p = serial.indexOf(8);
			Class c = resolveClass(Long.parseLong(
					serial.substring(0, p), 36), 0);
			int j = p + 1;
			p = serial.indexOf(8, j);
			String name = serial.substring(j, p);
			int nparams = -1;
			int count = p;
			// Counts the separators after the name; with three type entries the loop ends at 3 and
			// the decrement leaves 2 parameters, the last entry being the return type.
			do {
				nparams++;
				count++;
			} while ((count = serial.indexOf(8, count)) > -1);
			Class[] pl = new Class[--nparams];
			Class returnType = null;
			for (int x = 0, k = p + 1; x < nparams + 1; x++) {
				p = serial.indexOf(8, k);
				returnType = resolveClass(Long.parseLong(
						serial.substring(k, p), 36), 0);
				// Every resolved type passes through returnType, so after the loop it holds the
				// last entry and pl holds the ones before it.
				if (x < nparams) pl[x] = returnType;
				k = p + 1;
			}
			Class x = c;
			// Superclasses are searched first for a declared match; interfaces of each class in
			// the chain are searched only afterwards.
			while (true) {
				Method m = findMethod(x, name, returnType, nparams,
						pl);
				if (m != null) {
					goo[i] = m;
					return m;
				}
				if (x.getName().equals("java.lang.Object")) break;
				x = x.getSuperclass();
				if (x == null) {
					resolveClass(282119520231688l, 0);
					break;
				}
			}
			x = c;
			for (;;) {
				Class[] itf = x.getInterfaces();
				if (itf != null) {
					for (int y = 0; y < itf.length; y++) {
						Method candidate = findMethodInHierarchy(
								itf[y], name, returnType, nparams, pl);
						if (candidate != null) {
							goo[i] = candidate;
							return candidate;
						}
					}
				}
				if (x.getName().equals("java.lang.Object")) break;
				x = x.getSuperclass();
				if (x == null) x = resolveClass(282119520231688l, 0);
			}
			// Reached only when neither walk matched; the message names the owner, return type,
			// method name and parameter types.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ")
					.append(c.getName()).append(' ')
					.append(returnType.getName()).append(' ')
					.append(name).append('(');
			for (int y = 0; y < nparams; y++) {
				buffer.append(pl[y].getName());
				if (y + 1 < nparams) buffer.append("");
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) h;
	}

	/**
	 * The first char of the call-site name selects the operation: four codes for instance or
	 * static field get and set, the others for virtual, static or special method calls; the handle
	 * is looked up with the caller's lookup and its access rights.
	 */
	private static MethodHandle createHandle(
			MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, long keyA, long keyB) {
		char op = name.charAt(0);
		Field f = null;
		Method m = null;
		MethodHandle target;
		try {
			if (op == 251 || op == 192 || op == 110 || op == 89) {
				f = resolveField(keyA, keyB);
				Class declaringClass = f.getDeclaringClass();
				String fieldName = f.getName();
				Class fieldType = f.getType();
				if (op == 251) // get
					target = lookup.findGetter(declaringClass, fieldName,
							fieldType);
				else if (op == 192) // set
					target = lookup.findSetter(declaringClass, fieldName,
							fieldType);
				else if (op == 110) // static get
					target = lookup.findStaticGetter(declaringClass,
							fieldName, fieldType);
				else // static set
					target = lookup.findStaticSetter(declaringClass,
							fieldName, fieldType);
			} else {
				m = resolveMethod(keyA, keyB);
				Class declaringClass = m.getDeclaringClass();
				String methodName = m.getName();
				MethodType mt = MethodType.methodType(m.getReturnType(),
						m.getParameterTypes());
				if (op == 245) // virtual
					target = lookup.findVirtual(declaringClass, methodName,
							mt);
				else if (op == 198) // static
					target = lookup.findStatic(declaringClass, methodName, mt);
				else // special
					target = lookup.findSpecial(declaringClass, methodName,
							mt, declaringClass);
			}
			// Two trailing long parameters are added and ignored, so the handle accepts the two
			// key values that every call site passes last.
			return MethodHandles.dropArguments(target, type.parameterCount()-2, long.class, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName())
					.append("")
					.append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
					.append("")
					.append(e.toString());
					throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * First call through a site: builds the real handle from the two trailing long arguments,
	 * relinks the site so later calls go straight to it, then performs this call by spreading the
	 * collected arguments.
	 */
	private static Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup lookup,
			java.lang.invoke.MutableCallSite site, java.lang.String name,
			java.lang.invoke.MethodType type, java.lang.Object[] args) {
		try {
			MethodHandle target = createHandle(lookup, site, name,
					type, (long) args[args.length - 2], (long) args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The site starts with a target that collects all arguments into an array and passes them,
	 * after the lookup, site, name and type, to bootstrapInvoke, so linking waits until the first
	 * call.
	 */
	private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name,
			java.lang.invoke.MethodType type) {
					MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle bootstrapInvoker = bootstrapHandle1()
					.asCollector(Object[].class, type.parameterCount());
			MethodHandle inv = MethodHandles.insertArguments(bootstrapInvoker,
					0, lookup, callSite, name, type);
			callSite.setTarget(MethodHandles.explicitCastArguments(inv, type));
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append("")
					.append("")
					.append(name).append("")
					.append(type.toString());
			throw new RuntimeException(builder.toString(), e);
		}
		return callSite;
	}

	/**
	 * Casting to a type parameter lets any Throwable, checked or not, be thrown without wrapping;
	 * the declared return value is never produced.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	/**
	 * Builds the call site for cell 0 once and caches it; a LinkageError is cached too, so each
	 * later call throws the same error instead of retrying.
	 */
	private static int[] flagSite(long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(0);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(0, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType1()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact type, two longs returning int[], which is why the result
			// is cast in the same expression.
			return (int[]) ((CallSite) wrapper.get()).getTarget()
					.invokeExact(id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Finds a static method of this class with the bootstrapType0 signature and caches the handle
	 * in cell 1; a reflective failure is turned into the matching LinkageError and cached.
	 */
	private static MethodHandle bootstrapHandle0() {
		Linkage wrapper = (Linkage) Linkage.cells.get(1);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(1, MethodHandles.lookup()
						.findStatic(TextLabelRenderer.class,
								"",
								bootstrapType0()), null);
			} catch (ReflectiveOperationException error) {
				wrapper = Linkage.keep(1, null,
						Linkage.failure(error));
			} catch (LinkageError error) {
				wrapper = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) wrapper.get();
	}

	/**
	 * Lookup, name and type in, CallSite out, matching the signature of bootstrap.
	 */
	private static MethodType bootstrapType0() {
		return MethodType.methodType(
				java.lang.invoke.CallSite.class, new Class[]{
						java.lang.invoke.MethodHandles.Lookup.class,
						java.lang.String.class,
						java.lang.invoke.MethodType.class});
	}

	private static MethodType bootstrapType1() {
		return MethodType.methodType(int[].class,
				new Class[]{java.lang.Long.TYPE, java.lang.Long.TYPE});
	}

	/**
	 * Same pattern as flagSite, for a site typed RuntimeException, long, long returning
	 * RuntimeException, cached in cell 2.
	 */
	private static RuntimeException exceptionSite1(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(2);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(2, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(2, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static MethodType bootstrapType2() {
		return MethodType.methodType(
				java.lang.RuntimeException.class, new Class[]{
						java.lang.RuntimeException.class,
						java.lang.Long.TYPE,
						java.lang.Long.TYPE});
	}

	/**
	 * Each exceptionSite method owns its own cell, one above its number, so each site is linked
	 * once and independently of the others.
	 */
	private static RuntimeException exceptionSite2(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(3);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(3, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(3, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite3(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(4);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(4, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(4, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite4(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(5);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(5, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(5, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite5(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(6);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(6, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(6, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite6(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(7);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(7, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(7, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite7(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(8);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(8, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(8, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite8(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(9);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(9, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(9, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite9(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(10);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(10, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(10, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite10(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(11);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(11, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(11, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite11(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(12);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(12, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(12, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite12(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(13);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(13, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(13, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite13(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(14);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(14, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(14, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite14(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(15);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(15, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(15, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite15(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(16);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(16, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(16, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite16(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(17);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(17, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(17, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite17(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(18);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(18, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(18, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite18(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(19);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(19, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(19, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite19(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(20);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(20, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(20, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static RuntimeException exceptionSite20(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(21);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(21, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(21, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Uses cell 22, the last of the exception sites; cell 23 is left for bootstrapHandle1.
	 */
	private static RuntimeException exceptionSite21(RuntimeException thrown, long id, long key) {
		Linkage wrapper = (Linkage) Linkage.cells.get(22);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(22, Linkage
						.site(
								bootstrapHandle0(),
								MethodHandles.lookup(), "",
								bootstrapType2()),
						null);
			} catch (LinkageError error) {
				wrapper = Linkage.keep(22, null, error);
			}
		}
		try {
			return (RuntimeException) ((CallSite) wrapper.get()).getTarget().invokeExact(thrown, id, key);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Finds the static method with the bootstrapType3 signature, matching bootstrapInvoke, and
	 * caches the handle in cell 23.
	 */
	private static MethodHandle bootstrapHandle1() {
		Linkage wrapper = (Linkage) Linkage.cells.get(23);
		if (wrapper == null) {
			try {
				wrapper = Linkage.keep(23, MethodHandles.lookup()
						.findStatic(TextLabelRenderer.class,
								"",
								bootstrapType3()), null);
			} catch (ReflectiveOperationException error) {
				wrapper = Linkage.keep(23, null,
						Linkage.failure(error));
			} catch (LinkageError error) {
				wrapper = Linkage.keep(23, null, error);
			}
		}
		return (MethodHandle) wrapper.get();
	}

	private static MethodType bootstrapType3() {
		return MethodType.methodType(
				java.lang.Object.class, new Class[]{
						java.lang.invoke.MethodHandles.Lookup.class,
						java.lang.invoke.MutableCallSite.class,
						java.lang.String.class,
						java.lang.invoke.MethodType.class,
						java.lang.Object[].class});
	}

	/**
	 * Holds the outcome of linking one cell, either a value or the error that stopped it.
	 */
	private static final class Linkage {
		/**
		 * Twenty-four cells, indexes 0 to 23, one for each lazily linked accessor in the outer
		 * class.
		 */
		static final AtomicReferenceArray cells = new AtomicReferenceArray(
				24);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value,
				LinkageError error) {
			// compareAndSet stores only into an empty cell, and the cell is read back afterwards,
			// so when threads race each of them uses the first outcome stored.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return (Linkage) cells.get(cell);
		}

		Object get() {
			// A cached failure is thrown again on each access rather than retrying the link.
			if (error != null) throw error;
			return value;
		}

		/**
		 * Calls the bootstrap with lookup, name and type, and rejects a result that is not a
		 * CallSite or whose target type differs from the requested type; Errors pass through and
		 * anything else becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) made).getTarget().type()
						.equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a bootstrap that takes a Lookup first and at least two parameters, then passes
		 * its result through an identity handle for the class in arguments[2], which checks the
		 * result against that class.
		 */
		static Object constant(MethodHandle bootstrap,
				Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type()
								.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity(
						(Class<?>) arguments[2]).invoke(
						bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError; a NoSuchMethodException
		 * becomes a NoSuchMethodError whose cause is that exception, and a cause that is already a
		 * LinkageError is returned as it is.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(
					e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as the outer rethrow, for use inside the nested class.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t)
				throws T {
			throw (T) t;
		}
	}
}
