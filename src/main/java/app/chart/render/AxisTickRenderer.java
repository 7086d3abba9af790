/*
 * Draws the tick marks and the axis line for one chart axis onto a Graphics2D and records the
 * rectangle the ticks cover, which bounds() then returns. draw() packs its short, int and char
 * arguments into one 64-bit key and splits that key into the extra arguments the style and range
 * lookups take. It then runs the Y-axis part, the X-axis part, or neither, depending on the axis
 * and on the sign of the key parts. A RuntimeException from a style or graphics call is passed
 * through a chain of throwSite methods before it is thrown. Each throwSite method links, on first
 * use, a MutableCallSite whose target is found by reflection from the shared static cache, strings
 * and Linkage.cells arrays.
 */
package app.chart.render;

import app.style.PaintStyle;
import app.chart.core.style.HorizontalSide;
import app.chart.model.LabelData;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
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
 * Keeps the last tick rectangle computed by draw. Only draw writes that state, so bounds() gives a
 * useful answer only after a draw call.
 */
public class AxisTickRenderer<ST extends PaintStyle, S extends LabelData> implements ChartPart
{
   /**
    * Supplies the style on every path. On the X path it also supplies the axis range; the range
    * field below is not used there.
    */
   private final PlotContext<ST, S> context;
   /**
    * Picks the branch in draw: the Y part runs only for Side.Y, and the X part runs for Side.X, or
    * for Side.Y when keyHigh is negative.
    */
   private final Side axis;
   /**
    * Axis range used only by the Y part, for the plot area, the tick label box, and the tick
    * positions and labels.
    */
   private final AxisRange range;

   /**
    * Null until the first draw. After each completed draw it holds either the tick rectangle or an
    * empty Rectangle2D.Double when nothing was drawn.
    */
   private Rectangle2D bounds;

   /**
    * Stores the three references as given, without null checks; a null here only fails later,
    * inside draw.
    */
   AxisTickRenderer(
           final PlotContext<ST, S> context,
           final Side axis, final AxisRange range)
   {
      this.context = context;
      this.axis = axis;
      this.range = range;
   }

   @Override
   public void draw(final short keyHigh, final int keyMid, final Graphics2D g, final char keyLow)
   {
      // keyHigh fills bits 48 to 63, keyMid bits 16 to 47, and keyLow bits 0 to 15. The shift left
      // by 32 before the unsigned shift right removes keyMid's sign extension, and the char is
      // zero-extended. For example, keyHigh 1, keyMid 2 and keyLow 3 give 0x0001000000020003.
      final long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
      // split the call key into the arguments expected by the style and range lookups
      final long frameSeed = key ^ 0x2fdcb26c1f7dL;
      final int frameKeyA = (int) (frameSeed >>> 32);
      final int frameKeyB = (int) (frameSeed << 32 >>> 48);
      final int frameKeyC = (int) (frameSeed << 48 >>> 48);
      final long colorSeed = key ^ 0x11f6e79881ddL;
      final int colorKeyA = (int) (colorSeed >>> 32);
      final int colorKeyB = (int) (colorSeed << 32 >>> 48);
      final int colorKeyC = (int) (colorSeed << 48 >>> 48);
      final long horizontalColorSeed = key ^ 0x4f1d78071bdeL;
      // The horizontal colour lookup takes the top 16 bits as a short and the low 48 bits as a
      // long, not the three-way split used above.
      final int horizontalColorKeyA = (int) (horizontalColorSeed >>> 48);
      final long horizontalColorKeyB = horizontalColorSeed << 16 >>> 16;
      // Built from the same constant as frameSeed, so the three area keys are equal to the three
      // frame keys.
      final long areaSeed = key ^ 0x2fdcb26c1f7dL;
      final int areaKeyA = (int) (areaSeed >>> 32);
      final int areaKeyB = (int) (areaSeed << 32 >>> 48);
      final int areaKeyC = (int) (areaSeed << 48 >>> 48);
      final int[] flow = null; // the linked flag's normal value
      // Passed, together with key, as the two trailing long arguments of every throwSite call in
      // this method.
      final long siteKey = -6241116385139885084L;
      // Read once and reused for each style query below. Only the Y bounds width reads the style
      // from context again.
      final ST style = context.getStyle();

      try
      {
         // The stroke is set before any drawing so that ticks and lines share it. The X part sets
         // it again just before its axis line.
         g.setStroke(style.stroke());
      } catch (RuntimeException x)
      {
         // Wrappers apply innermost first: throwSite1, then 7, 8 and 9. The exception returned by
         // the outermost call is the one thrown.
         throw throwSite9(throwSite8(throwSite7(throwSite1(x, siteKey, key), siteKey, key), siteKey, key), siteKey, key);
      }

      boolean horizontal = false;
      if (flow != null)
      {
         // on this path the axis is checked against Y before the horizontal part runs
         horizontal = axis == Side.Y;
      } else
      {
         // For a Y axis, this part either returns early or falls through to the check below, which
         // leaves horizontal false unless keyHigh was negative.
         if (axis == Side.Y)
         {
            final boolean visible;
            try
            {
               // When the Y axis is hidden, nothing is drawn. horizontal stays false, and axis is
               // Y rather than X, so bounds becomes empty and draw returns.
               visible = style.isYAxisVisible();
            } catch (RuntimeException x)
            {
               throw throwSite9(throwSite8(throwSite7(x, siteKey, key), siteKey, key), siteKey, key);
            }
            if (visible)
            {
               final int tickLength;
               try
               {
                  // The colour is picked per axis id using the colour key split. The tick length
                  // read here is used both to place the ticks and as their length.
                  g.setColor(style.verticalColor(range.getAxisId(), colorKeyA, (char) colorKeyB, (char) colorKeyC));
                  tickLength = style.getTickLength();
               } catch (RuntimeException x)
               {
                  throw throwSite9(x, siteKey, key);
               }
               final boolean rightSide;
               try
               {
                  // Only HorizontalSide.Right puts the ticks on the left of the label box. Every
                  // other value takes the else path.
                  rightSide = style.getAxisSide(range.getAxisId()) == HorizontalSide.Right;
               } catch (RuntimeException x)
               {
                  throw throwSite2(x, siteKey, key);
               }
               // area is the plot region of the range, and dimensions is the box of its tick
               // labels. Both lookups take the same three key parts.
               final Rectangle2D area = range.bounds(areaKeyA, areaKeyB, (char) areaKeyC);
               final Rectangle2D dimensions = range.getTickPart().getTickLabels().bounds(frameKeyA, frameKeyB, (char) frameKeyC);
               double tickX;
               double lineX;
               if (rightSide)
               {
                  // Right side: the ticks end a padding gap before the labels. For labels at x
                  // 100, padding 4 and tick length 5, tickX is 91. lineX is 91, or 96 when keyHigh
                  // is negative.
                  tickX = dimensions.getX() - style.padding() - tickLength;
                  lineX = tickX;
                  if (keyHigh < 0)
                  {
                     lineX = tickX + tickLength;
                  }
               } else
               {
                  // Left side: the ticks start a padding gap after the labels' right edge. For
                  // labels at x 10 with width 40 and padding 4, tickX is 54, and with tick length
                  // 5, lineX is 59.
                  tickX = dimensions.getX() + dimensions.getWidth() + style.padding();
                  lineX = tickX + tickLength;
               }
               final double y1 = area.getY();
               final boolean showTicks;
               try
               {
                  // The tick band is tick length wide and as tall as the plot area. Its top is the
                  // area top y1. Later ticks are clipped against this rectangle.
                  this.bounds = new Rectangle2D.Double(tickX, y1,
                          context.getStyle().getTickLength(),
                          range.bounds(areaKeyA, areaKeyB, (char) areaKeyC).getHeight());
                  showTicks = style.showsTicks();
               } catch (RuntimeException x)
               {
                  throw throwSite3(x, siteKey, key);
               }
               if (showTicks)
               {
                  int u = 0;
                  // The loop runs over the label count and reads positions at the same index, so
                  // positions must hold at least as many entries as labels.
                  while (u < range.getTicks().getLabels().size())
                  {
                     final double offset = range.getTicks().getPositions().get(u);
                     // Positions are measured up from the area bottom. With y1 20, height 200 and
                     // offset 50, the tick sits at y2 = 170.
                     final double y2 = y1 + area.getHeight() - offset;
                     if (keyLow > '\0')
                     {
                        final boolean above;
                        try
                        {
                           // Both comparisons are strict, so a tick exactly on the band's top or
                           // bottom edge is skipped. With a band from 20 to 220, y2 values of 20
                           // and 220 are dropped and 170 is drawn.
                           above = y2 > this.bounds.getY();
                        } catch (RuntimeException x)
                        {
                           throw throwSite6(throwSite5(throwSite4(x, siteKey, key), siteKey, key), siteKey, key);
                        }
                        final boolean inside;
                        try
                        {
                           inside = above && y2 < this.bounds.getY() + this.bounds.getHeight();
                        } catch (RuntimeException x)
                        {
                           throw throwSite6(x, siteKey, key);
                        }
                        if (inside)
                        {
                           // Each tick is a horizontal segment of tick length starting at tickX,
                           // at the tick's y position.
                           final Shape tick = new Line2D.Double(tickX, y2,
                                   tickX + tickLength, y2);
                           g.draw(tick);
                        }
                        u++;
                     }
                  }
               }

               // A negative keyHigh skips the vertical axis line and goes on to the X part as
               // well, which then replaces the Y tick bounds.
               if (keyHigh < 0)
               {
                  horizontal = true;
               } else
               {
                  if (style.showsLine())
                  {
                     // The vertical axis line spans the full area height at lineX, which is the
                     // outer end of the ticks on the left side and their inner end on the right
                     // side.
                     final Shape axisLine = new Line2D.Double(lineX, y1, lineX, y1 + area.getHeight());
                     g.draw(axisLine);
                  }
                  try
                  {
                     // A positive keyMid returns and keeps the Y tick bounds. Otherwise control
                     // reaches the check below, and because axis is Y, bounds is reset to empty.
                     if (keyMid > 0)
                     {
                        return;
                     }
                  } catch (RuntimeException x)
                  {
                     throw throwSite11(throwSite10(x, siteKey, key), siteKey, key);
                  }
               }
            }
         }
         if (!horizontal)
         {
            // Unless the Y part forced it, the X part runs only for an X axis.
            horizontal = axis == Side.X;
         }
      }

      if (!horizontal)
      {
         // No branch applied, so bounds is cleared and callers see an empty rectangle instead of a
         // stale one.
         this.bounds = new Rectangle2D.Double();
         return;
      }

      final boolean visible;
      try
      {
         // Wrapped failures pass through throwSite17, then 18, then 19.
         visible = style.isXAxisVisible();
      } catch (RuntimeException x)
      {
         throw throwSite19(throwSite18(throwSite17(x, siteKey, key), siteKey, key), siteKey, key);
      }
      int height;
      if (flow != null)
      {
         height = visible ? 1 : 0;
      } else
      {
         if (!visible)
         {
            // A hidden X axis draws nothing and leaves an empty bounds rectangle.
            this.bounds = new Rectangle2D.Double();
            return;
         }
         try
         {
            // The colour comes from the 16-bit and 48-bit horizontal key parts. The band height is
            // the tick length.
            g.setColor(style.horizontalColor((short) horizontalColorKeyA, horizontalColorKeyB));
            height = style.getTickLength();
         } catch (RuntimeException x)
         {
            throw throwSite19(x, siteKey, key);
         }
      }
      // The X part uses context.getAxisRange(), not the range field. axisX is the plot area's left
      // edge.
      final double axisX = context.getAxisRange().bounds(areaKeyA, areaKeyB, (char) areaKeyC).getX();
      // Ticks hang above the labels by the padding. For labels at y 300 and padding 4, tickBaseY
      // is 296, and with height 5 the band top is 291.
      final double tickBaseY = context.getAxisRange().getTickPart().getTickLabels().bounds(frameKeyA, frameKeyB, (char) frameKeyC).getY() - style.padding();
      boolean enabled;
      try
      {
         // The band is as wide as the plot area and as tall as one tick, with its top at tickBaseY
         // - height.
         this.bounds = new Rectangle2D.Double(axisX, tickBaseY - height,
                 context.getAxisRange().bounds(areaKeyA, areaKeyB, (char) areaKeyC).getWidth(), height);
         enabled = style.showsTicks();
      } catch (RuntimeException x)
      {
         throw throwSite12(x, siteKey, key);
      }
      // Ticks are drawn only for a positive keyMid. After them, enabled is replaced by showsLine.
      // For keyMid of zero or less, enabled keeps the showsTicks value, and that value then
      // decides the axis line below.
      if (keyMid > 0 && flow == null)
      {
         if (enabled)
         {
            for (int u = 0; u < context.getAxisRange().getTicks().getLabels().size(); u++)
            {
               final double offset = context.getAxisRange().getTicks().getPositions().get(u);
               // Tick x is the area left edge plus the offset. With axisX 60 and width 400, offset
               // 0 gives 60, which is on the edge and skipped, while offset 100 gives 160, which
               // is drawn.
               final double tickX = axisX + offset;
               final boolean after;
               try
               {
                  after = tickX > this.bounds.getX();
               } catch (RuntimeException x)
               {
                  throw throwSite15(throwSite14(throwSite13(x, siteKey, key), siteKey, key), siteKey, key);
               }
               final boolean inside;
               try
               {
                  inside = after && tickX < this.bounds.getX() + this.bounds.getWidth();
               } catch (RuntimeException x)
               {
                  throw throwSite15(x, siteKey, key);
               }
               if (inside)
               {
                  // Each tick runs vertically from tickBaseY up to the band top.
                  final Shape tick = new Line2D.Double(tickX, tickBaseY, axisX + offset, tickBaseY - height);
                  g.draw(tick);
               }
            }
         }
         enabled = style.showsLine();
      }
      try
      {
         if (enabled)
         {
            g.setStroke(style.stroke());
            // The casts truncate toward zero, so fractional coordinates move left or up by less
            // than a pixel. The line lies along the band's top edge.
            g.drawLine((int) axisX, (int) (tickBaseY - height),
                    (int) (axisX + context.getAxisRange().bounds(areaKeyA, areaKeyB, (char) areaKeyC).getWidth()),
                    (int) (tickBaseY - height));
         }
      } catch (RuntimeException x)
      {
         throw throwSite16(x, siteKey, key);
      }
      try
      {
         if (flow == null)
         {
            // Returns with the X tick bounds still in place.
            return;
         }
      } catch (RuntimeException x)
      {
         throw throwSite20(x, siteKey, key);
      }
      this.bounds = new Rectangle2D.Double();
   }

   @Override
   public Rectangle2D bounds(final int keyHigh, final int keyMid, final char keyLow)
   {
      // The arguments are ignored. This returns the rectangle from the latest draw, or null if
      // draw has not yet assigned one.
      return bounds;
   }

   private static RuntimeException unwrap(RuntimeException x) {
      // Returns its argument as it is, without wrapping.
      return x;
   }

   /**
    * One slot per encoded entry. A slot holds a String until it is resolved, then the Class, Field
    * or Method found for it.
    */
   private static final Object[] cache = new Object[7];
   /**
    * Decoded text per slot, filled once by decodeString and never cleared.
    */
   private static final String[] strings = new String[7];

   static
   {
      // Fills the cache before any resolver can read it.
      initCache();
   }

   /**
    * Mixes x0 with random repeated in its low and high 16 bits. The top 18 bits of the result
    * select the slot, so they must be below 7, or the array access throws
    * ArrayIndexOutOfBoundsException. A slot that is already decoded returns at once.
    */
   private static int decodeString(long x0, long random) {
      long h = x0 ^ (random << 48 | random);
      int i = (int) (h >>> 46);
      if (strings[i] != null) return i;
      Object o = cache[i];
      if (o instanceof String) {
         char[] chars = ((String) o).toCharArray();
         int shift = 0;
         // Bits 42 to 47 of h pick the shift through this table.
         switch ((int) ((h >>> 42) & 63)) {
         case 0: shift = 19; break;
         case 1: shift = 31; break;
         case 2: shift = 59; break;
         case 3: shift = 27; break;
         case 4: shift = 57; break;
         case 5: shift = 53; break;
         case 6: shift = 45; break;
         case 7: shift = 39; break;
         case 8: shift = 54; break;
         case 9: shift = 1; break;
         case 10: shift = 12; break;
         case 11: shift = 11; break;
         case 12: shift = 52; break;
         case 13: shift = 13; break;
         case 14: shift = 2; break;
         case 15: shift = 60; break;
         case 16: shift = 10; break;
         case 17: shift = 37; break;
         case 18: shift = 44; break;
         case 19: shift = 48; break;
         case 20: shift = 8; break;
         case 21: shift = 43; break;
         case 22: shift = 32; break;
         case 23: shift = 6; break;
         case 24: shift = 29; break;
         case 25: shift = 28; break;
         case 26: shift = 4; break;
         case 27: shift = 47; break;
         case 28: shift = 58; break;
         case 29: shift = 26; break;
         case 30: shift = 15; break;
         case 31: shift = 55; break;
         case 32: shift = 30; break;
         case 33: shift = 14; break;
         case 34: shift = 20; break;
         case 35: shift = 25; break;
         case 36: shift = 40; break;
         case 37: shift = 33; break;
         case 38: shift = 46; break;
         case 39: shift = 7; break;
         case 40: shift = 49; break;
         case 41: shift = 50; break;
         case 42: shift = 38; break;
         case 43: shift = 22; break;
         case 44: shift = 23; break;
         case 45: shift = 34; break;
         case 46: shift = 3; break;
         case 47: shift = 36; break;
         case 48: shift = 0; break;
         case 49: shift = 16; break;
         case 50: shift = 41; break;
         case 51: shift = 17; break;
         case 52: shift = 18; break;
         case 53: shift = 61; break;
         case 54: shift = 63; break;
         case 55: shift = 9; break;
         case 56: shift = 35; break;
         case 57: shift = 42; break;
         case 58: shift = 51; break;
         case 59: shift = 24; break;
         case 60: shift = 21; break;
         case 61: shift = 56; break;
         case 62: shift = 62; break;
         default: shift = 5; break;
         }
         int[] k = new int[6];
         for (int j = 0; j < 6; j++) {
            // Six 7-bit fields, taken from bit 35 down to bit 0, are each reduced by the shift,
            // wrapping modulo 128. For example, a field of 5 with shift 10 gives 5 - 10 + 128 =
            // 123.
            int m = (int) ((h >>> (7 * (5 - j))) & 127);
            int n = m - shift;
            if (n < 0) {
               n += 128;
            }
            k[j] = n;
         }
         // The six values are XORed into the characters in turn, repeating every six characters.
         // Decoding stops at the first zero value, so later characters stay unchanged.
         for (int j = 0; j < chars.length; j++) {
            int m = k[j % k.length];
            if (m == 0) {
               break;
            }
            chars[j] ^= m;
         }
         // Written only when the slot still held a String. A slot already resolved to a Class or
         // member gets no text here.
         strings[i] = new String(chars);
      }
      return i;
   }

   private static void initCache() {
      // Puts a String in each of the seven slots, which is the form the resolvers treat as not yet
      // resolved.
      Object[] values = cache;
      values[0] = "";
      values[1] = "";
      values[2] = "";
      values[3] = "";
      values[4] = "";
      values[5] = "";
      values[6] = "";
   }

   private static Class loadClass(long arg, long random) {
      // Once the slot holds a Class, later calls skip Class.forName.
      int i = decodeString(arg, random);
      Object o = cache[i];
      try {
         if (o instanceof String) {
            o = Class.forName(strings[i]);
            cache[i] = o;
         }
      } catch (Exception x) {
         // Any lookup failure becomes a RuntimeException that carries only the message text, not
         // the original exception as its cause.
         throw new RuntimeException(x.toString());
      }
      return (Class) o;
   }

   private static Field findField(Class cl, String name, Class type) {
      // Checks declared fields only. Both the name and the exact field type must match, and null
      // means no field here matched.
      Field[] d = cl.getDeclaredFields();
      for (int i = 0; i < d.length; i++) {
         Field f = d[i];
         if (f.getName().equals(name) && f.getType() == type) return f;
      }
      return null;
   }

   /**
    * Searches the class, then its superinterfaces depth-first, but not its superclasses.
    */
   private static Field findInheritedField(Class cl, String name, Class type) {
      Field f = findField(cl, name, type);
      if (f != null) return f;
      Class[] I = cl.getInterfaces();
      if (I != null) {
         for (int i = 0; i < I.length; i++) {
            f = findInheritedField(I[i], name, type);
            if (f != null) return f;
         }
      }
      return null;
   }

   /**
    * The decoded text holds a class key, a field name and a type key, separated by '\b'. Each key
    * is read in base 36, so "z" gives 35, and is loaded with a random value of 0.
    */
   private static Field resolveField(long arg, long random) {
      int i = decodeString(arg, random);
      Object o = cache[i];
      if (o instanceof String) {
         String s = strings[i];
         int j = 0, k = s.indexOf('\b');
         Class c0 = loadClass(Long.parseLong(s.substring(j, k), 36), 0L);
         k++;                          j = k; k = s.indexOf('\b', j);
         String fname = s.substring(j, k); k++;
         Class ftype = loadClass(Long.parseLong(s.substring(k), 36), 0L);
         Class c = c0;
         // Each class is searched with its interfaces, moving up the superclass chain. The search
         // fails with a message naming the class, the type and the field once java.lang.Object has
         // been checked.
         for(;;) {
            Field f = findField(c, fname, ftype);
            if (f != null) {
               cache[i] = f;
               return f;
            }
            Class[] I = c.getInterfaces();
            if (I != null) {
               for (int j0 = 0; j0 < I.length; j0++) {
                  f = findInheritedField(I[j0], fname, ftype);
                  if (f != null) {
                     cache[i] = f;
                     return f;
                  }
               }
            }
            if (c.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(c0.getName())
                 .append(' ').append(ftype.getName())
                 .append(' ').append(fname);
               throw new RuntimeException(sb.toString());
            }
            c = c.getSuperclass();
            // A null superclass, as for an interface, switches the search to the class loaded from
            // this fixed key instead of stopping.
            if (c == null) {
               c = loadClass(286721181793173L, 0L);
            }
         }
      } else {
         // The slot already holds the resolved Field.
         return (Field) cache[i];
      }
   }

   /**
    * Matches the declared method with this name and exact return type, whose parameter count and
    * each parameter type are identical to ptypes.
    */
   private static Method findMethod(Class cl, String name, Class rettype, int params, Class[] ptypes) {
      Method[] m = cl.getDeclaredMethods();
      for (int i = 0; i < m.length; i++) {
         Method mi = m[i];
         if (mi.getName().equals(name) && mi.getReturnType() == rettype) {
            Class[] p = mi.getParameterTypes();
            if (p.length == params) {
               int j = 0;
               for (; j < params; j++) {
                  if (p[j] != ptypes[j]) break;
               }
               if (j == params) return mi;
            }
         }
      }
      return null;
   }

   /**
    * Searches the class, then its superinterfaces recursively, returning the first match found
    * depth-first.
    */
   private static Method findInheritedMethod(Class cl, String name, Class rettype, int params, Class[] ptypes) {
      Method m = findMethod(cl, name, rettype, params, ptypes);
      if (m != null) return m;
      Class[] I = cl.getInterfaces();
      if (I != null) {
         for (int i = 0; i < I.length; i++) {
            m = findInheritedMethod(I[i], name, rettype, params, ptypes);
            if (m != null) return m;
         }
      }
      return null;
   }

   /**
    * The text holds a class key and a method name, followed by type keys that each end in '\b'.
    * The last type key is the return type and the ones before it are the parameters. For
    * "a\bm\bb\bc\b" there is one parameter, from b, and the return type comes from c.
    */
   private static Method resolveMethod(long arg, long random) {
      int i = decodeString(arg, random);
      Object o = cache[i];
      if (o instanceof String) {
         String s = strings[i];
         int j = 0, k = s.indexOf('\b');
         Class c0 = loadClass(Long.parseLong(s.substring(j, k), 36), 0L);
         k++;                          j = k; k = s.indexOf('\b', j);
         String mname = s.substring(j, k); k++;
         int nm = -1, off = k - 1;
         // Counts the separators after the name. Here that is 2 for the example above, so np is 1.
         do {
            nm++; off++; off = s.indexOf('\b', off);
         } while (off > -1);
         int np = nm - 1;
         Class[] p = new Class[np];
         Class rt = null;
         for(j = k, k = 0; k < nm; k++) {
            int l = s.indexOf('\b', j);
            Class pt = loadClass(Long.parseLong(s.substring(j, l), 36), 0L);
            if (k < np) p[k] = pt; else rt = pt;
            j = l + 1;
         }
         Class c = c0;
         // First pass: declared methods along the superclass chain only.
         for(;;) {
            Method  f = findMethod(c, mname, rt, np, p);
            if (f != null) {
               cache[i] = f;
               return f;
            }
            if (c.getName().equals("java.lang.Object")) {
               break;
            }
            c = c.getSuperclass();
            if (c == null) {
               loadClass(286721181793173L, 0L);
               break;
            }
         }
         c = c0;
         // Second pass: the interfaces of each class in the chain, used only when the first pass
         // found nothing.
         for(;;) {
            Class[] I = c.getInterfaces();
            if (I != null) {
               for (int j0 = 0; j0 < I.length; j0++) {
                  Method f = findInheritedMethod(I[j0], mname, rt, np, p);
                  if (f != null) {
                     cache[i] = f;
                     return f;
                  }
               }
            }
            if (c.getName().equals("java.lang.Object")) {
               break;
            }
            c = c.getSuperclass();
            if (c == null) {
               c = loadClass(286721181793173L, 0L);
            }
         }
         // No match in either pass. The message names the class, the return type, the method and
         // the parameter types.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(c0.getName())
           .append(' ').append(rt.getName())
           .append(' ').append(mname)
           .append('(');
         for(j = 0; j < np; ) {
            sb.append(p[j].getName());
            if (++j < np) {
               sb.append("");
            }
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         // The slot already holds the resolved Method.
         return (Method) cache[i];
      }
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long arg, long random) {
      // The first character of the call name picks the kind of handle. Four characters select a
      // field getter, setter, static getter or static setter, 'T' selects a virtual method, 'þ' a
      // static method, and any other character findSpecial with the declaring class as caller.
      char k = name.charAt(0);
      Field f = null;
      Method m = null;
      MethodHandle mh;
      try {
         if (k == 'Õ' || k == 'È' || k == 'Ì' || k == 'F') {
            f = resolveField(arg, random);
            Class cl = f.getDeclaringClass();
            String name2 = f.getName();
            Class T2 = f.getType();
            if (k == 'Õ') {
               mh = lookup.findGetter(cl, name2, T2);
            } else if (k == 'È') {
               mh = lookup.findSetter(cl, name2, T2);
            } else if (k == 'Ì') {
               mh = lookup.findStaticGetter(cl, name2, T2);
            } else {
               mh = lookup.findStaticSetter(cl, name2, T2);
            }
         } else {
            m = resolveMethod(arg, random);
            Class cl = m.getDeclaringClass();
            String name2 = m.getName();
            MethodType mtype = MethodType.methodType(m.getReturnType(),
                                                     m.getParameterTypes());
            if (k == 'T') {
               mh = lookup.findVirtual(cl, name2, mtype);
            } else if (k == 'þ') {
               mh = lookup.findStatic(cl, name2, mtype);
            } else {
               mh = lookup.findSpecial(cl, name2, mtype, cl);
            }
         }
         // Adds two ignored long parameters at the end. The call type carries two trailing longs
         // that the resolved member does not take, and this lets the handle accept them.
         mh = MethodHandles.dropArguments(mh, type.parameterCount() - 2, long.class, long.class);
      } catch (Exception x) {
         // Lookup failures become a RuntimeException built from the exception class, the member
         // found (if any) and the exception text.
         StringBuilder sb = new StringBuilder();
         sb.append(x.getClass().getName())
           .append("")
           .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
           .append("")
           .append(x.toString());
         throw new RuntimeException(sb.toString());
      }
      return mh;
   }

   /**
    * Runs on the first call through a site. The last two arguments are the longs used to find the
    * member.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle target
            = resolveHandle(lookup, site, name, type,
                            (Long) args[args.length - 2],
                            (Long) args[args.length - 1]);
         // Retargets the site, so later calls go straight to the resolved member. The first call
         // is still completed below by spreading args into the target.
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return target
                 .asSpreader(Object[].class, args.length)
                 .invoke(args);
      } catch (Throwable t) {
         // Any Throwable, checked ones included, propagates unwrapped.
         throw rethrow(t);
      }
   }

   /**
    * The initial target collects every argument into an Object[] and calls the invokeHandle method
    * with lookup, site, name and type bound in front. That routes the first call through
    * invokeBootstrap.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         MethodHandle target
         = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()),
                                         0, lookup, site, name, type);
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
      } catch (Exception x) {
         // A failure to build the initial target carries the name and the type in its message.
         throw new RuntimeException("" + "" + name + "" + type.toString(),
                                    x);
      }
      return site;
   }

   /**
    * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged. The return
    * type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T) x;
   }

   /**
    * One stored result per cell: either the linked value or the LinkageError raised while linking
    * it.
    */
   private static final class Linkage {
      final Object value;
      final LinkageError error;

      /**
       * Cell 0 is the decode site, cell 1 the bootstrap handle, cells 2 to 21 throwSite1 to
       * throwSite20, and cell 22 the invoke handle.
       */
      static final AtomicReferenceArray<Linkage> cells
         = new AtomicReferenceArray<Linkage>(23);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int i, Object value, LinkageError error) {
         // Only the first result stored in a cell is kept. A thread that loses the race gets the
         // winner's entry back from cells.get.
         cells.compareAndSet(i, null, new Linkage(value, error));
         return cells.get(i);
      }

      Object get() {
         // A stored failure is thrown again on every use, so a cell is resolved at most once even
         // when resolution fails.
         if (error != null) throw error;
         return value;
      }

      /**
       * args is the lookup, the name and the type. The call site's target type must equal args[2],
       * or WrongMethodTypeException is raised.
       */
      static Object site(MethodHandle bsm, Object... args) {
         try {
            Object value = bsm.invokeWithArguments(args);
            if (!(value instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return value;
         } catch (Error ee) {
            throw ee;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      static Object constant(MethodHandle bsm, Object... args) {
         try {
            // Requires at least two parameters and a Lookup first. The result is cast through
            // identity to the class in args[2].
            if (bsm.type().parameterCount() < 2 ||
                bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
         } catch (Error ee) {
            throw ee;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      static LinkageError failure(ReflectiveOperationException x0) {
         // A LinkageError cause is reused directly.
         if (x0.getCause() instanceof LinkageError) return (LinkageError)x0.getCause();
         // IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         // NoSuchMethodError and NoSuchFieldException becomes NoSuchFieldError. Any other
         // exception becomes IncompatibleClassChangeError.
         LinkageError x = new IncompatibleClassChangeError(x0.getMessage());
         if (x0 instanceof IllegalAccessException) {
            x = new IllegalAccessError(x0.getMessage());
         }
         if (x0 instanceof NoSuchMethodException) {
            x = new NoSuchMethodError(x0.getMessage());
         }
         if (x0 instanceof NoSuchFieldException) {
            x = new NoSuchFieldError(x0.getMessage());
         }
         x.initCause(x0.getCause() == null ? x0 : x0.getCause());
         return x;
      }

      /**
       * The same unchecked rethrow as rethrow, kept inside Linkage.
       */
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T) e;
      }
   }

   /**
    * Uses cell 0. Its site has the decodeType signature, and invokeExact requires two longs in and
    * an int[] out exactly.
    */
   private static int[] decodeSite(long x0, long x1) {
      Linkage l = Linkage.cells.get(0);
      if (l == null) try {
         l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
         l = Linkage.keep(0, null, t);
      }
      try {
         return (int[]) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1);
      } catch (Throwable t) {
            throw Linkage.pass(t);
      }
   }

   /**
    * Cell 1: a handle to a static method of this class with the bootstrapType signature. A lookup
    * failure is stored as a LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage l = Linkage.cells.get(1);
      if (l == null) try {
         l = Linkage.keep(1,
            MethodHandles.lookup().findStatic(AxisTickRenderer.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
         l = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError t) {
         l = Linkage.keep(1, null, t);
      }
      return (MethodHandle) l.get();
   }

   /**
    * Lookup, String and MethodType in, CallSite out, which is the shape Linkage.site invokes.
    */
   private static MethodType bootstrapType() {
         Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
         return MethodType.methodType(CallSite.class, p);
   }

   /**
    * Two longs in, an int[] out.
    */
   private static MethodType decodeType() {
         Class<?>[] p = { long.class, long.class };
         return MethodType.methodType(int[].class, p);
   }

   /**
    * Cell 2 holds this site. throwType gives the signature, and invokeExact needs the
    * RuntimeException cast and the argument types to match it exactly. In draw it wraps stroke
    * failures first.
    */
   private static RuntimeException throwSite1(RuntimeException x0, long x1, long x2) {
    Linkage l = Linkage.cells.get(2);
    if (l == null) try {
      l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
    } catch (LinkageError t) {
      l = Linkage.keep(2, null, t);
    }
    try {
      return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

   /**
    * The shared signature of every throwSite site: a RuntimeException and two longs in, a
    * RuntimeException out.
    */
   private static MethodType throwType() {
           Class<?>[] p = { RuntimeException.class, long.class, long.class };
           return MethodType.methodType(RuntimeException.class, p);
  }

   /**
    * Cell 3. It wraps failures of the Y axis side lookup.
    */
   private static RuntimeException throwSite2(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(3);
          if (l == null) try {
             l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(3, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 4. It wraps failures while building the Y tick bounds and reading showsTicks.
    */
   private static RuntimeException throwSite3(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(4);
          if (l == null) try {
             l = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(4, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 5. It is the innermost wrapper for failures in the Y tick top-edge check.
    */
   private static RuntimeException throwSite4(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(5);
          if (l == null) try {
             l = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(5, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 6. It is applied over throwSite4 in the Y top-edge chain.
    */
   private static RuntimeException throwSite5(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(6);
          if (l == null) try {
             l = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(6, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 7. It ends the Y top-edge chain, and it alone wraps the Y bottom-edge check.
    */
   private static RuntimeException throwSite6(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(7);
          if (l == null) try {
             l = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(7, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 8. It wraps first for Y visibility failures and second for stroke failures.
    */
   private static RuntimeException throwSite7(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(8);
          if (l == null) try {
             l = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(8, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 9. It is the middle wrapper in both the stroke and the Y visibility chains.
    */
   private static RuntimeException throwSite8(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(9);
          if (l == null) try {
             l = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(9, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 10. It is the outermost wrapper for stroke and Y visibility failures, and the only
    * wrapper for Y colour and tick length failures.
    */
   private static RuntimeException throwSite9(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(10);
          if (l == null) try {
             l = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(10, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 11. It wraps first around failures in the keyMid check of the Y part.
    */
   private static RuntimeException throwSite10(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(11);
          if (l == null) try {
             l = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(11, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 12. It ends the keyMid chain of the Y part.
    */
   private static RuntimeException throwSite11(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(12);
          if (l == null) try {
             l = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(12, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 13. It wraps failures while building the X tick bounds and reading showsTicks.
    */
   private static RuntimeException throwSite12(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(13);
          if (l == null) try {
             l = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(13, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 14. It is the innermost wrapper for the X tick left-edge check.
    */
   private static RuntimeException throwSite13(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(14);
          if (l == null) try {
             l = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(14, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 15. It is the middle wrapper of the X left-edge chain.
    */
   private static RuntimeException throwSite14(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(15);
          if (l == null) try {
             l = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(15, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 16. It ends the X left-edge chain, and it alone wraps the X right-edge check.
    */
   private static RuntimeException throwSite15(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(16);
          if (l == null) try {
             l = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(16, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 17. It wraps failures while drawing the X axis line.
    */
   private static RuntimeException throwSite16(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(17);
          if (l == null) try {
             l = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(17, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 18. It is the innermost wrapper for X visibility failures.
    */
   private static RuntimeException throwSite17(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(18);
          if (l == null) try {
             l = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(18, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 19. It is the middle wrapper of the X visibility chain.
    */
   private static RuntimeException throwSite18(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(19);
          if (l == null) try {
             l = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(19, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 20. It ends the X visibility chain, and it alone wraps X colour and tick length
    * failures.
    */
   private static RuntimeException throwSite19(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(20);
          if (l == null) try {
             l = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(20, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 21. It wraps failures in the final check before the X part returns.
    */
   private static RuntimeException throwSite20(RuntimeException x0, long x1, long x2) {
          Linkage l = Linkage.cells.get(21);
          if (l == null) try {
             l = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
          } catch (LinkageError t) {
             l = Linkage.keep(21, null, t);
          }
          try {
             return (RuntimeException) (((CallSite) l.get()).getTarget()).invokeExact(x0, x1, x2);
          } catch (Throwable t) {
                throw Linkage.pass(t);
          }
   }

   /**
    * Cell 22: a static method handle with the invokeType signature, the same parameter list as
    * invokeBootstrap. bootstrap binds this handle into every new site.
    */
   private static MethodHandle invokeHandle() {
         Linkage l = Linkage.cells.get(22);
         if (l == null) try {
            l = Linkage.keep(22,
               MethodHandles.lookup().findStatic(AxisTickRenderer.class, "", invokeType()), null);
         } catch (ReflectiveOperationException e) {
            l = Linkage.keep(22, null, Linkage.failure(e));
         } catch (LinkageError t) {
            l = Linkage.keep(22, null, t);
         }
         return (MethodHandle) l.get();
   }

   private static MethodType invokeType() {
      // Lookup, MutableCallSite, String, MethodType and the collected Object[] arguments,
      // returning Object.
      Class<?>[] p
         = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(Object.class, p);
   }
}
