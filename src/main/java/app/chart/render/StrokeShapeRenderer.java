/*
 * Fills a rectangle taken from the plot's bounds with the style's fill color and, when the outline
 * is visible, draws its border in the outline color. The three key parts given to draw are packed
 * into one long, XORed with a constant and split again to look up the bounds. Runtime exceptions
 * raised while drawing are passed through lazily linked call sites whose targets are found by
 * reflection: decodeIndex decrypts a slot of the name table, resolveClass, resolveField and
 * resolveMethod turn it into a member, and resolveHandle builds the handle that relinks the site.
 * Resolved members and linkage outcomes are kept in static arrays, so each slot or cell is worked
 * out once.
 */
package app.chart.render;

import app.style.CellStyle;
import app.chart.data.CellData;

import java.awt.Graphics2D;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The constructor caches the context's style, and draw reads the fill color, the outline color and
 * the outline visibility from that cached style on every call.
 */
public class StrokeShapeRenderer<ST extends CellStyle,S extends CellData> extends AbstractShapeRenderer<ST,S> {
  private final ST style;

  StrokeShapeRenderer(PlotContext<ST,S> context) {
    super(context);
    style = context.getStyle();
  }

  /**
   * keyHigh goes to bits 48 to 63, all 32 bits of keyMid to bits 16 to 47, and keyLow to bits 0 to
   * 15; keyHigh 1, keyMid 2 and keyLow 3 pack to 0x0001000000020003.
   */
  @Override
  public void draw(short keyHigh,int keyMid, Graphics2D g,char keyLow) {
    // the three arguments form one packed key; the bounds get it re-keyed
    long packed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
    long boundsKey = packed ^ 0x2fdcb26c1f7dL;
    // The split takes bits 32 to 63 as the high part, bits 16 to 31 as the middle part and bits 0
    // to 15 as the low part, so the upper half of keyMid lands in the high int.
    Rectangle2D bound = bounds((int) (boundsKey >>> 32), (int) (boundsKey << 32 >>> 48), (char) (boundsKey << 48 >>> 48));
    int[] flags = null; // the linked flag's normal value
    Shape shape = new Rectangle2D.Double(bound.getX(),bound.getY(), bound.getWidth(), bound.getHeight());
    g.setColor(style.getFillColor());
    // With no exception, the block returns after the fill when the outline is hidden, or sets the
    // outline color and breaks out to draw the border; every exception path falls through to the
    // throw after the inner block.
    outline: {
      RuntimeException failure;
      rethrow: {
        try {
          g.fill(shape);
          if(flags != null) {
            break outline;
          }
          if(!style.isOutlineVisible()) {
            return;
          }
        } catch (RuntimeException ex) {
          try {
            // The exception that unwrapCall returns is thrown and caught at once, so its result
            // and any runtime exception it raises itself both become the failure.
            throw unwrapCall(ex, -6241080124052634879L, packed);
          } catch (RuntimeException ex2) {
            failure = ex2;
            break rethrow;
          }
        }
        try {
          g.setColor(style.getOutlineColor());
          break outline;
        } catch (RuntimeException ex) {
          failure = ex;
        }
      }
      // Failures from the fill or the visibility check, after unwrapCall, and failures from
      // setting the outline color all end here with the same constant and packed key.
      throw throwCall(failure, -6241080124052634879L, packed);
    }
    g.draw(shape);
  }

  /**
   * A String in a slot marks it as unresolved, and the resolvers read it as the encrypted text of
   * that slot's name.
   */
  private static void initCache() {
    resolvedCache[0] = "";
    resolvedCache[1] = "";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
    resolvedCache[5] = "";
    resolvedCache[6] = "";
  }

  /**
   * Each slot keeps its String placeholder until a resolver replaces it with the Class, Field or
   * Method it found, which is then returned on later calls.
   */
  private static final Object[] resolvedCache = new Object[7];

  /**
   * A non-null entry tells decodeIndex that the slot is already decrypted.
   */
  private static final String[] resolvedNames = new String[7];

  static {
    // Static initializers run in text order, so this block must stay after both array fields;
    // placed above them, it would write into a null array.
    initCache();
  }

  /**
   * Stores the outcome of one lazy linkage step, either a value or the LinkageError it failed
   * with, so a failure is rethrown on each later use instead of being retried.
   */
  private static final class CallSiteLinkage {
    /**
     * Cell 0 holds the decodeKey site, cell 1 the handle found with bootstrapType, cell 2 the
     * unwrapCall site, cell 3 the throwCall site and cell 4 the handle found with
     * bootstrapInvokeType.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first store into an empty cell wins; a thread that loses the race gets the winner's
     * record back, so all callers share one outcome per cell.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if(error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The WrongMethodTypeException or ClassCastException thrown when the result is not a CallSite
     * of type args[2] is caught below and wrapped, so callers always see a BootstrapMethodError,
     * which they can store as a LinkageError.
     */
    static Object createSite(final MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (site instanceof CallSite) {
          if (!((CallSite) site).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The bootstrap must take a Lookup first and at least two parameters; its result goes through
     * an identity handle of the class in args[2], which casts it to that class or fails.
     */
    static Object createConstant(final MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned unchanged; otherwise the error type follows the exception
     * type, with IncompatibleClassChangeError as the default, and its cause is set to the original
     * cause or, if there is none, to the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if(ex.getCause() instanceof LinkageError) {
        return (LinkageError)ex.getCause();
      }
      LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
      if(ex instanceof IllegalAccessException) {
        le = new IllegalAccessError(ex.getMessage());
      }
      if(ex instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(ex.getMessage());
      }
      if(ex instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(ex.getMessage());
      }
      le.initCause(ex.getCause() == null ? ex : ex.getCause());
      return le;
    }

    /**
     * T is erased, so the cast does nothing at run time and even checked throwables leave without
     * a throws clause; the return type only lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Decrypts the slot's name on first use, loads that class with Class.forName and caches it in
   * the slot; any failure is rethrown carrying only its text, with no cause attached.
   */
  private static Class resolveClass(long encoded, long seed) {
    Class result = null;
    RuntimeException thrown = null;
  
    int id = decodeIndex(encoded, seed);
    Object cached = resolvedCache[id];
    String name;
    try {
      if(cached instanceof String) {
        name = resolvedNames[id];
        result = Class.forName(name);
        resolvedCache[id] = result;
        return result;
      }
    }
    catch(Exception ex) {
      thrown = new RuntimeException(ex.toString());
    }
  
    if(thrown != null) {
      throw thrown;
    }
    return (Class)cached;
  }

  /**
   * Matches only fields declared by clazz itself, with an equal name and exactly the same type.
   */
  private static Field findDeclaredField(Class clazz, String fieldName, Class type) {
    Field[] fields = clazz.getDeclaredFields();
    for(int index = 0;index < fields.length;index++) {
      if(fields[index].getName().equals(fieldName) &&	
        fields[index].getType() == type) {
        return fields[index];
      }
    }
    return null;
  }

  private static Field findField(Class clazz, String fieldName, Class type) {
    Field entry = findDeclaredField(clazz, fieldName, type);
    if(entry != null) {
      return entry;
    }
  
    // check the interfaces
    Class[] interfaces = clazz.getInterfaces();
    if(interfaces != null) {
      for(int index = 0;index < interfaces.length;index++) {
        entry = findField(interfaces[index], fieldName, type);
        if(entry != null) {
          return entry;
        }
      }
    }
    return null;
  }

  private static Field resolveField(long encoded, long seed) {
    RuntimeException thrown = null;
  
    int id = decodeIndex(encoded, seed);
    Object cached = resolvedCache[id];
    if(cached instanceof String) {
      String name = resolvedNames[id];
      // The entry has three parts split by the character with code 8: a base-36 key of the owner
      // class, the field name, and a base-36 key of the field type; a key part "1z", for example,
      // parses to 1 times 36 plus 35, which is 71.
      int index = name.indexOf(8);
      Class start = resolveClass(Long.parseLong(name.substring(0, index),36),0L);
  
      int next = index + 1;
      index = name.indexOf(8,next);
      String fieldName = name.substring(next,index);
  
      next = index + 1;
      Class type = resolveClass(Long.parseLong(name.substring(next),36),0L);
  
      Class clazz = start;
      // Walks up from the owner class, checking declared fields and then the interfaces at each
      // level, and stops once java.lang.Object has been checked.
      while(true) {
        Field result = findDeclaredField(clazz, fieldName, type);
        if(result != null) {
          resolvedCache[id] = result;
          return result;
        }
        Class[] interfaces = clazz.getInterfaces();
        if(interfaces != null) {
          for(int index2 = 0;index2 < interfaces.length;index2++) {
            result = findField(interfaces[index2], fieldName, type);
            if(result != null) {
              resolvedCache[id] = result;
              return result;
            }
          }
        }
        String cname = clazz.getName();
        if(cname.equals("java.lang.Object")) {
          break;
        }
        clazz = clazz.getSuperclass();
        // A null superclass, as for an interface, makes the walk go on from the class that a fixed
        // key resolves to.
        if(clazz == null) {
          clazz = resolveClass(329750818426464L,0L);
        }
      }
  
      StringBuffer b = new StringBuffer();
      b.append("NoSuchFieldException in ").append(start.getName()).append(' ').append(type.getName());
      b.append(' ').append(fieldName);
      thrown = new RuntimeException(b.toString());
    }
  
    if(thrown != null) {
      throw thrown;
    }
  
    return (Field)cached;
  }

  /**
   * A method matches when clazz itself declares it with the same name, the identical return type
   * and exactly count parameters whose types are identical, in order, to those in mtypes.
   */
  private static Method findDeclaredMethod(Class clazz, String mname, Class rettype, int count, Class[] mtypes) {
    Method[] methods = clazz.getDeclaredMethods();
  
    for (int methodCount = 0; methodCount < methods.length; methodCount++) {
      if (methods[methodCount].getName().equals(mname)) {
        if (!(methods[methodCount].getReturnType() == rettype)) {
          continue;
        }
        Class[] parameterTypes = methods[methodCount].getParameterTypes();
        if (!(parameterTypes.length == count)) {
          continue;
        }
        int index = 0;
        while(true) {
          if(index >= count) {
            return methods[methodCount];
          }
          if(parameterTypes[index] != mtypes[index]) {
            break;
          }
          ++index;
        }
      }
    }
  
    return null;
  }

  private static Method findMethod(Class clazz, String mname, Class rettype, int count, Class[] mtypes) {
    Method entry = findDeclaredMethod(clazz, mname, rettype, count, mtypes);
    if(entry != null) {
      return entry;
    }
  
    // check the interfaces
    Class[] interfaces = clazz.getInterfaces();
    if(interfaces != null) {
      for(int index = 0;index < interfaces.length;index++) {
        entry = findMethod(interfaces[index], mname, rettype, count, mtypes);
        if(entry != null) {
          return entry;
        }
      }
    }
    return null;
  }

  private static Method resolveMethod(long encoded, long seed) {
    RuntimeException thrown = null;
  
    int id = decodeIndex(encoded, seed);
    Object cached = resolvedCache[id];
    if(cached instanceof String) {
      String name = resolvedNames[id];
      int count = 0;
      int index = name.indexOf(8);
      int next = index + 1;
      Class start = resolveClass(Long.parseLong(name.substring(0, index),36),0L);
  
      index = name.indexOf(8,next);
      String mname = name.substring(next,index);
  
      // one type per separator after the name; the last one is the return type
      int result = index;
      // Counts the separators after the one that ends the name, so every type key must end with a
      // separator; for owner, name, A, B and V, each followed by one, search is 3 and count is 2,
      // which gives parameters A and B and return type V.
      int search = -1;
      do {
        search++;
        result++;
      } while((result = name.indexOf(8,result)) > -1);
  
      count = search - 1;
      Class[] mtypes = new Class[count];
      Class rettype = null;
  
      next = index + 1;
      for(int token = 0;token < search;token++) {
        index = name.indexOf(8,next);
        Class mtype = resolveClass(Long.parseLong(name.substring(next,index),36),0L);
        if(token < count) {
          mtypes[token] = mtype;
        }
        rettype = mtype;
        next = index + 1;
      }
  
      final Class startClass = start;
      Class clazz = startClass;
      // The first pass checks only declared methods along the superclass chain.
      while(true) {
        Method entry = findDeclaredMethod(clazz, mname, rettype, count, mtypes);
        if(entry != null) {
          resolvedCache[id] = entry;
          return entry;
        }
        String cname = clazz.getName();
        if(cname.equals("java.lang.Object")) {
          break;
        }
        clazz = clazz.getSuperclass();
        if(clazz == null) {
          resolveClass(329750818426464L,0L);
          break;
        }
      }
  
      final Class startInterface = start;
      clazz = startInterface;
      // The second pass searches the interfaces of each class on the same chain, so a method
      // declared in a superclass wins over one found in an interface.
      while(true) {
        Class[] interfaces = clazz.getInterfaces();
        if(interfaces != null) {
          for(int index3 = 0;index3 < interfaces.length;index3++) {
            Method entry = findMethod(interfaces[index3], mname, rettype, count, mtypes);
            if(entry != null) {
              resolvedCache[id] = entry;
              return entry;
            }
          }
        }
        String cname = clazz.getName();
        if(cname.equals("java.lang.Object")) {
          break;
        }
        clazz = clazz.getSuperclass();
        if(clazz == null) {
          clazz = resolveClass(329750818426464L,0L);
        }
      }
      StringBuffer b = new StringBuffer();
      b.append("NoSuchMethodException in ").append(start.getName()).append(' ').append(rettype.getName());
      b.append(' ').append(mname).append('(');
  
      int index2 = 0;
      while(index2 < count) {
        b.append(mtypes[index2].getName());
        if(++index2 < count) {
          b.append("");
        }
      }
  
      b.append(')');
      thrown = new RuntimeException(b.toString());
    }
  
    if(thrown != null) {
      throw thrown;
    }
  
    return (Method)cached;
  }

  /**
   * Lazily links cell 0 to a site of type (long, long) to int[] and calls its target; a stored
   * linkage failure is rethrown, and anything the target throws leaves unchanged through pass.
   */
  private static int[] decodeKey(long p0,long p1) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeKeyType()), null);
      } catch (LinkageError ex) {
        linkage = CallSiteLinkage.keep(0, null, ex);
      }
    }
    try {
      return (int[]) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Receives the call's own arguments in params, and the last two of them must be longs: these
   * pick and decrypt the member to link.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite csite, String encoded, MethodType mtype, Object[] params) {
    try {
      int encodedLen = params.length - 2;
      long a = (long) params[encodedLen];
      long b = (long) params[(encodedLen + 1)];

      MethodHandle mhandle = resolveHandle(caller, csite, encoded, mtype, a, b);

      // Relinks the site to the resolved handle, cast to the site's type, so later calls reach the
      // member directly.
      csite.setTarget(MethodHandles.explicitCastArguments(mhandle, mtype));

      // The current call still runs, with params spread over the resolved handle, which ignores
      // the two trailing longs.
      return mhandle.asSpreader(Object[].class, params.length).invoke(params);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Reflective failures are turned into LinkageErrors by failure, stored in cell 4 and rethrown on
   * every later call.
   */
  private static MethodHandle bootstrapInvokeHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
    if(linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(StrokeShapeRenderer.class,"",bootstrapInvokeType()),null);
      }	catch (ReflectiveOperationException ex) {
        linkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = CallSiteLinkage.keep(4, null, ex);
      }
    }
    return (MethodHandle)linkage.get();

  }

  /**
   * Uses the same type as unwrapCall but its own cell, so the two sites link and relink
   * independently.
   */
  private static RuntimeException throwCall(RuntimeException p0,long p1,long p2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
      } catch (LinkageError ex) {
        linkage = CallSiteLinkage.keep(3, null, ex);
      }
    }
    try {
      return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1, p2);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  // Decrypts the name table entry picked by the key on first use and returns its slot.
  private static int decodeIndex(long encoded, long seed) {
    // Both the seed and its low 16 bits, shifted to the top, are XORed into the key before any of
    // its bits are read.
    encoded ^= seed << 48 | seed;
    // Bits 46 to 63 give the slot index, which must be below seven; bits 42 to 47 choose the
    // offset in the switch, and bits 0 to 41 form six 7-bit key groups.
    int code = (int)(encoded >>> 46);
    if(resolvedNames[code] != null) {
      return code;
    }
    Object thunk = resolvedCache[code];
    if(!(thunk instanceof String)) {
      return code;
    }

    int keysize = 6;
    int shift;
    switch((int)(encoded >>> 42 & 63)) {
      case 0: {
        shift = 56;
      }
      break;
      case 1: {
        shift = 27;
      }
      break;
      case 2: {
        shift = 29;
      }
      break;
      case 3: {
        shift = 15;
      }
      break;
      case 4: {
        shift = 51;
      }
      break;
      case 5: {
        shift = 57;
      }
      break;
      case 6: {
        shift = 45;
      }
      break;
      case 7: {
        shift = 19;
      }
      break;
      case 8: {
        shift = 25;
      }
      break;
      case 9: {
        shift = 54;
      }
      break;
      case 10: {
        shift = 18;
      }
      break;
      case 11: {
        shift = 8;
      }
      break;
      case 12: {
        shift = 35;
      }
      break;
      case 13: {
        shift = 2;
      }
      break;
      case 14: {
        shift = 33;
      }
      break;
      case 15: {
        shift = 5;
      }
      break;
      case 16: {
        shift = 55;
      }
      break;
      case 17: {
        shift = 6;
      }
      break;
      case 18: {
        shift = 61;
      }
      break;
      case 19: {
        shift = 48;
      }
      break;
      case 20: {
        shift = 3;
      }
      break;
      case 21: {
        shift = 9;
      }
      break;
      case 22: {
        shift = 12;
      }
      break;
      case 23: {
        shift = 30;
      }
      break;
      case 24: {
        shift = 50;
      }
      break;
      case 25: {
        shift = 0;
      }
      break;
      case 26: {
        shift = 16;
      }
      break;
      case 27: {
        shift = 58;
      }
      break;
      case 28: {
        shift = 38;
      }
      break;
      case 29: {
        shift = 36;
      }
      break;
      case 30: {
        shift = 11;
      }
      break;
      case 31: {
        shift = 53;
      }
      break;
      case 32: {
        shift = 20;
      }
      break;
      case 33: {
        shift = 28;
      }
      break;
      case 34: {
        shift = 59;
      }
      break;
      case 35: {
        shift = 1;
      }
      break;
      case 36: {
        shift = 44;
      }
      break;
      case 37: {
        shift = 49;
      }
      break;
      case 38: {
        shift = 26;
      }
      break;
      case 39: {
        shift = 40;
      }
      break;
      case 40: {
        shift = 10;
      }
      break;
      case 41: {
        shift = 24;
      }
      break;
      case 42: {
        shift = 46;
      }
      break;
      case 43: {
        shift = 37;
      }
      break;
      case 44: {
        shift = 21;
      }
      break;
      case 45: {
        shift = 14;
      }
      break;
      case 46: {
        shift = 32;
      }
      break;
      case 47: {
        shift = 52;
      }
      break;
      case 48: {
        shift = 62;
      }
      break;
      case 49: {
        shift = 4;
      }
      break;
      case 50: {
        shift = 22;
      }
      break;
      case 51: {
        shift = 31;
      }
      break;
      case 52: {
        shift = 39;
      }
      break;
      case 53: {
        shift = 63;
      }
      break;
      case 54: {
        shift = 47;
      }
      break;
      case 55: {
        shift = 43;
      }
      break;
      case 56: {
        shift = 13;
      }
      break;
      case 57: {
        shift = 7;
      }
      break;
      case 58: {
        shift = 41;
      }
      break;
      case 59: {
        shift = 42;
      }
      break;
      case 60: {
        shift = 34;
      }
      break;
      case 61: {
        shift = 17;
      }
      break;
      case 62: {
        shift = 23;
      }
      break;
      default: {
        shift = 60;
      }
      break;
    }

    int offset = shift;

    // Each key is one 7-bit group, from bits 35 to 41 for the first down to bits 0 to 6 for the
    // sixth, minus the offset and wrapped into 0 to 127; a group of 10 with an offset of 15 gives
    // 10 minus 15 plus 128, which is 123.
    int[] keys = new int[keysize];
    for(int index = 0;index < keysize;index++) {
      int m = 7 * (keysize - 1 - index);
      int val = (int)(encoded >>> m & 127) - offset;

      if(val < 0) {
          val = 128 + val;
      }
      keys[index] = val;
    }

    char[] encrypted = ((String)thunk).toCharArray();
    for(int index = 0;index < encrypted.length;index++) {
      int key = keys[index % keys.length];
      // A zero key stops the loop and leaves that character and all later ones unchanged;
      // otherwise the characters are XORed with the six keys in turn.
      if(key == 0) {
        break;
      }
      encrypted[index] = (char)(encrypted[index] ^ key);
    }
    resolvedNames[code] = new String(encrypted);
    return code;
  }

  /**
   * The first character of encoded chooses the handle: '$' getter, 'v' setter, 'Õ' static getter
   * and 'À' static setter for the resolved field; otherwise a method is resolved, giving a virtual
   * handle for 'O', a static one for 'ã' and a special one with the declaring class as caller for
   * any other character.
   */
  private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, MutableCallSite csite, String encoded, MethodType mtype, long a, long b) {
    MethodHandle result = null;
    RuntimeException thrown = null;

    char code = encoded.charAt(0);
    Class clazz = null;
    Field field = null;
    Method mref = null;

    try {
      if (code == '$' || code == 'v' ||
          code == 'Õ' || code == 'À') {
        field = resolveField(a, b);
        clazz = field.getDeclaringClass();
        String name = field.getName();
        Class type = field.getType();

        if(code == '$') {
          result = caller.findGetter(clazz, name, type);
        }
        else if(code == 'v') {
          result = caller.findSetter(clazz, name, type);
        }
        else if(code == 'Õ') {
          result = caller.findStaticGetter(clazz, name, type);
        }
        else {
          result = caller.findStaticSetter(clazz, name, type);
        }
      }
      else {
        mref = resolveMethod(a,b);
        clazz = mref.getDeclaringClass();
        String mname = mref.getName();
        Class rettype = mref.getReturnType();
        Class[] mtypes = mref.getParameterTypes();
        MethodType mt = MethodType.methodType(rettype,mtypes);

        if(code == 'O') {
          result = caller.findVirtual(clazz, mname, mt);
        }
        else if(code == 'ã') {
          result = caller.findStatic(clazz, mname, mt);
        }
        else {
          result = caller.findSpecial(clazz, mname, mt, clazz);
        }
      }
      // Adds two ignored long parameters where the site's trailing key pair sits, so the handle
      // takes the same arguments as the site.
      result = MethodHandles.dropArguments(result, mtype.parameterCount()-2, long.class, long.class);
    }
    catch(Exception ex) {
      // The message names the exception class, the field or method reached, or " null " if none
      // was, and the exception text; no cause is attached.
      StringBuilder b2 = new StringBuilder();
      b2.append(ex.getClass().getName()).append("");
      if(field != null) {
        b2.append(field.toString());
      }
      else {
        if(mref != null) {
          b2.append(mref.toString());
        }
        else {
          b2.append(" null ");
        }
      }
      b2.append("");
      b2.append(ex.toString());
      thrown = new RuntimeException(b2.toString());
    }

    if(thrown != null) {
      throw thrown;
    }

    return result;
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  /**
   * The call sites in cells 0, 2 and 3 all use this handle as their bootstrap.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if(linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StrokeShapeRenderer.class,"",bootstrapType()),null);
      }	catch (ReflectiveOperationException ex) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = CallSiteLinkage.keep(1, null, ex);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType decodeKeyType() {
    return MethodType.methodType(int[].class, long.class, long.class);
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T) e;
  }

  private static MethodType throwType() {
    return MethodType.methodType(RuntimeException.class,RuntimeException.class,long.class,long.class);
  }

  private static MethodType bootstrapInvokeType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
  }

  /**
   * The site's first target is the cell 4 handle with lookup, site, name and type bound and every
   * call argument collected into an Object array, the shape bootstrapInvoke takes; a failure is
   * rethrown with the name and type in its message.
   */
  private static CallSite bootstrap(MethodHandles.Lookup caller, String encoded, MethodType mtype) {
    MutableCallSite csite = new MutableCallSite(mtype);
    try {
      MethodHandle mhandle = bootstrapInvokeHandle();
      mhandle = mhandle.asCollector(Object[].class,mtype.parameterCount());
      mhandle = MethodHandles.insertArguments(mhandle, 0, caller,csite,encoded,mtype);
      csite.setTarget(MethodHandles.explicitCastArguments(mhandle, mtype));
    }
    catch(Exception ex) {
      StringBuilder buf = new StringBuilder();
      buf.append("").append("").append(encoded).append("").append(mtype.toString());
  
      throw new RuntimeException(buf.toString(),ex);
    }
  
    return csite;
  }

  private static RuntimeException unwrap(RuntimeException e) {
    return e;
  }

  /**
   * Lazily links cell 2 to a site of throwType; draw throws whatever exception its target returns.
   */
  private static RuntimeException unwrapCall(RuntimeException p0,long p1,long p2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", throwType()), null);
      } catch (LinkageError ex) {
        linkage = CallSiteLinkage.keep(2, null, ex);
      }
    }
    try {
      return (RuntimeException) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1, p2);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
}
