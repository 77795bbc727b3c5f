/*
 * Supplies a shared base class and a set of static helpers used across packages: version data,
 * byte and array utilities, wildcard and character-array string comparison, reflective constructor
 * lookup, and numbered exception throwers. Instances route clone, compare and equals through
 * overloads that subclasses are expected to override, and the inner InnerAdapter forwards the same
 * calls to its enclosing ObjConst. Construction runs an assert-only check that the concrete class
 * provides a clone(CopyInfo) method. The bidirectional-text flag is a static tri-state that a
 * setter fixes and the getter otherwise reads from a system property.
 */
package com.f1j.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.Vector;

//**************************************************************************************
// Class for global constants shared between packages
public class ObjConst extends Debug implements Const {

  // timer related constants
  public static final boolean s_bTimer = false;

  // version number
  public static final int majorVersion = 14;
  public static final int minorVersion = 0;
  public static final int microVersion = 4;
  public static final int build = 119090;
  public static final boolean beta = false;

  // use background thread options
  public static final boolean useBackgroundThread = true;

  // versionString looks like: %1 14.0.4 Build 119090.
  private static final String versionString = "%1 "
    + majorVersion + "." + minorVersion + "." + microVersion
    + (beta?" Beta":"")
    + " Build "
    + build + ".\n\n"
    + "Copyright 1993-2012 Example Software Ltd.";

  public static final String emptyString = ""; // empty String object

  public static final char SLASH = '/';
  public static final char BACKSLASH = '\\';

  /**
   * Forward slash, backslash and colon all count as separators, so both Unix and Windows paths are
   * split the same way.
   */
  public static boolean isPathSeparator(final char ch) {
    return ch == SLASH || ch == BACKSLASH || ch == ':';
  }

  public ObjConst() { 
    // The validity check runs only under assert, so it costs nothing unless the JVM has assertions
    // enabled; any failure is logged rather than thrown, so construction still succeeds.
    if (Validator.needsChecked(getClass())) {
      try {
        assert assertValidImpl();
      }
      catch (Throwable e) {
        assert logException(e);
      }
    }
    // nothing more
  }

  /**
   * The source object and copy info are ignored here; the copy constructor only repeats the same
   * validation as the default constructor.
   */
  protected ObjConst(final ObjConst aSrc, final CopyInfo ci) {
    this();
  }

  protected boolean assertValidImpl() {
    assert assertValidImpl(this);
    return true;
  }

  public static boolean assertValidImpl(final Const target) {
    // Requires the target's class to provide a clone method taking one CopyInfo argument, matching
    // s_cloneArgs.
    assert Validator.assertImpl(target.getClass(), "clone", s_cloneArgs);
    return true;
  }

  private static Class[] s_cloneArgs = new Class[]{ CopyInfo.class }; 

  /**
   * The method is final and declares no checked exceptions, so a class that is not Cloneable gets
   * the CloneNotSupportedException wrapped in an unchecked UndeclaredThrowableException.
   */
  public final Object clone() {
    if (this instanceof Cloneable) {
	    return clone((CopyInfo)null);
    } else {
      throw new UndeclaredThrowableException(new CloneNotSupportedException());
    }
  }

	/**
	 * The base version always throws, so every Cloneable subclass must override this for clone()
	 * to return a result.
	 */
	public Const clone(final CopyInfo ci) {
    throw new UnsupportedOperationException();
  }

  public void dispose() {
    // nothing to do
  }

  public int compare(final Const aCompare, final CollateInfo aCI) {
    return compare (aCompare);
  }

  public int compare(final Const aCompare, final CopyInfo aCI) {
    return compare(aCompare);
  }

  /**
   * This overload and compare(Const, CopyInfo) call each other, so a subclass must override at
   * least one of them to get a result.
   */
  public int compare(final Const aCompare) {
    return compare(aCompare, (CopyInfo)null);
  }

  public boolean equals(final Const aCompare) {
    return compare(aCompare) == 0;
  }

  public boolean equals(final Const aCompare, final CopyInfo ci) {
    return compare(aCompare, ci) == 0;
  }

  public boolean isEmpty() {
    return false;
  }

  /**
   * Fills from the last index back to offset; a count of zero or less writes nothing.
   */
  public static final void memset(final byte[] to, int offset, int cnt, final byte value) {

    while (--cnt >= 0)
      to[offset+cnt] = value;
  }

  public static final void memzero(final byte[] to, int offset, int cnt) {

    while (--cnt >= 0)
      to[offset+cnt] = 0;
  }

  public static final boolean equals(final boolean[] ary1, final boolean[] ary2) {
    // Two nulls are equal, and a null is never equal to a non-null array.
    if (ary1 == null)
      return (ary2 == null);
    else if ((ary2 == null) || (ary1.length != ary2.length))
      return false;

    for (int cnt = ary1.length; --cnt >= 0; )
      if (ary1[cnt] != ary2[cnt])
        return false;

    return true;
  }
  
  public static final boolean equals(final byte[] ary1, final byte[] ary2) {
    if (ary1 == null)
      return (ary2 == null);
    else if ((ary2 == null) || (ary1.length != ary2.length))
      return false;

    for (int cnt = ary1.length; --cnt >= 0; )
      if (ary1[cnt] != ary2[cnt])
        return false;

    return true;
  }

  public static final boolean equals(final Const aObj1, final Const aObj2) {
    return (aObj1 == null ? aObj2 == null : aObj1.equals(aObj2));
  }

  public static final boolean equals(final Object aObj1, final Object aObj2) {
    // Identical references, including two nulls, short-circuit to true before equals is called.
    return (aObj1 == aObj2 ? true : (aObj1 == null || aObj2 == null ? false : aObj1.equals(aObj2)));
  }
    
  public static final boolean equals(final Object[] ary1, final Object[] ary2) {
    if (ary1 != ary2) {
      if ((ary1 == null) || (ary2 == null) || (ary1.length != ary2.length))
        return false;

      for (int cnt = ary1.length; --cnt >= 0; )
        if (!equals(ary1[cnt], ary2[cnt]))
          return false;
    }
    return true;
  }

  /**
   * Copies only min(newSize, old.length) elements, so shrinking truncates and growing leaves the
   * extra slots zero.
   */
  public static final int[] realloc(final int[] old, final int newSize) {
    final int[] nw = new int[newSize];

    System.arraycopy(old, 0, nw, 0, newSize < old.length ? newSize : old.length);
    return nw;
  }

  public static Object[] checkSize(final Class aType, Object[] aArray, final int aIndex, final int aGrowBy) {
    final int l = aArray != null ? aArray.length : 0;
    // Grows only when aIndex exceeds the current length, and then by exactly aGrowBy; the new
    // array has aType as its component type, so later typed casts still succeed.
    if (aIndex > l) {
	    final Object[] nArr = (Object[])java.lang.reflect.Array.newInstance(aType, l + aGrowBy);
	    if (l > 0) {
        System.arraycopy(aArray, 0, nArr, 0, l);
      }
	    aArray = nArr;
    }
    return aArray;
  }

  /**
   * Writes the value little-endian in two bytes: 0x1234 becomes 0x34 at i and 0x12 at i+1; higher
   * bits are dropped.
   */
  public static void putWord(final byte[] aArray, final int i, final int aValue) {
    aArray[i]   = (byte) aValue;
    aArray[i+1] = (byte)(aValue>>8);
  }
      
  public static final int getHScrollWidth() {
    return 16; 
  }

  public static final int getHScrollHeight() {
    return 16; 
  }

  public static final int getVScrollWidth() {
    return 16; 
  }

  /**
   * Two nulls are equal; a null and a non-null string are not.
   */
  public static boolean strEqual(final String o1, final String o2) {
    boolean ok = (o1 == null && o2 == null);
    if (! ok) 
      ok = (o1 != null && o1.equals(o2));
    return ok;
  }

  // recursively match strings
  public static boolean strMatch(final StringParser a1, final StringParser a2) {
    final int old1 = a1.m_nNext;
    final int old2 = a2.m_nNext;

    char c1;
    char c2;
    for (;;) {
      c1 = Character.toUpperCase(a1.getNextChar());
      c2 = Character.toUpperCase(a2.getNextChar());
      if (c1 == '?') {
        if (c2 != 0)
          continue;
      }
      else if (c1 == '*') {
        // peek at next character
        c1 = a1.getNextCharWithoutAdvance();
        // A trailing '*' matches whatever remains in a2.
        if (c1 == 0)
          return(true);
        // Tries to match the rest of the pattern at each later position of a2, recursing so that
        // nested wildcards can backtrack.
        while (! a2.atEnd()) {
          if (strMatch(a1, a2))
            return(true);
          a2.advance();
        }
      }
      else if (c1 == c2) {
        if (c1 == 0)
          return(true);
        continue;
      }
      break;
    }

    // On failure, both parsers are rewound so that a calling recursion level can retry from its
    // own position.
    a1.m_nNext = old1;
    a2.m_nNext = old2;
    return(false);
  }

  public static void deleteFile(final String aFileName) {
    final File f = new File(aFileName);
    f.delete();
  }

  public static final long getTickCount() {
    return System.currentTimeMillis();
  }


  public static int m_nTimerTicks = 0;
  public static String[] m_timerStrings;
  public static long[] m_timerTickStarts;
  public static long[] m_timerTickEnds;

  /**
   * These timer methods have empty bodies, so calls to them have no effect and the timer arrays
   * stay unset.
   */
  public static void startTimer(final String timerString) {
  }

  public static void addTimerTick(final String timerString) {
  }

  public static void dumpTimerTicks() {
  }

  /**
   * Compares up to the given lengths, not the array lengths. If a common prefix ends one string,
   * the longer string sorts higher: "ab" against "abc" returns -1. Otherwise it returns the
   * difference of the first differing chars: "abd" against "abc" returns 'd'-'c' = 1.
   */
  public static int directCompare(final char[] aStr1, final int aStr1Len, final char[] aStr2, final int aStr2Len) { 
    int i;
    for (i = 0; i != aStr1Len; i++) {
      if (i == aStr2Len) {
        return(1);
      }
      if (aStr1[i] != aStr2[i]) {
        return(aStr1[i] - aStr2[i]);
      }
    }
    if (i == aStr2Len) {
      return 0;
    }
    return -1;
  }

  public static int getMajorVersionNumber() { 
    return majorVersion;
  }

  public static int getVersionNumber() { 
    // Packs one version field per byte and keeps only the low byte of the build: 14, 0, 4 and
    // 119090&0xff = 50 give 0x0E000432.
    return ((majorVersion<<24)|(minorVersion<<16)|(microVersion<<8)|(build&0xff)); 
  }

  public static String getVersionNumberString(final String aString) {
    return RscBase.formatString(versionString, aString);
  }

  public static final Class getMapperClass(final String name) throws ClassNotFoundException {
    return ClassMapper.forName(name);
  }
  
  /**
   * Arrays of different lengths never match; otherwise each type in a must accept the type at the
   * same index in b.
   */
  public static boolean isAssignableFrom(final Class[] a, final Class[] b) {
    if (a.length!=b.length) {
      return(false);
    }
    for (int i=0; i<a.length; i++) {
      if (!a[i].isAssignableFrom(b[i])) {
        return(false);
      }
    }
    return(true);
  }

  public static boolean isAssignableFrom(final Constructor a, final Constructor b) {
    return isAssignableFrom(a.getParameterTypes(), b.getParameterTypes());
  }

  /**
   * Returns the single most specific public constructor whose parameters accept aParams, or null
   * if none fits or the choice stays ambiguous.
   */
  private static Constructor getConstructor(final Class aType, final Class[] aParams) {
    int less = 0;
    Constructor[] allCons = aType.getConstructors();
    for (int i=0; i<allCons.length; i++) {
      if (isAssignableFrom(allCons[i].getParameterTypes(), aParams))
        less++;
      else
        allCons[i] = null;
    }
    if (less == 0)
      return(null);
    if (less > 1) {
      // We're looking for the most specific constructor.
      // Go through constructor list again, comparing pairs
      // and dropping the less specific one
      for (int i=0; i<allCons.length; i++) {
        Constructor con1 = allCons[i];
        if (con1 == null)
          continue;
        for (int j=0; j<allCons.length; j++) {
          if (j == i)
            continue;
          Constructor con2 = allCons[j];
          if (con2 == null)
            continue;
          // If con1 accepts everything con2 does, con2 is the more specific one, so con1 is
          // dropped and the inner loop stops because con1 is gone.
          if (isAssignableFrom(con1, con2)) {
              // con2 more specific
            allCons[i] = null;
            less--;
            break;
          }
          else if (isAssignableFrom(con2, con1)) {
            allCons[j] = null;
            less--;
          }
        }
      }
    }
    // Two constructors that remain with neither more specific than the other count as ambiguous,
    // so null is returned.
    if (less != 1)
      return(null);
    for (int i=0; i<allCons.length; i++)
      if (allCons[i] != null)
        return(allCons[i]);
    return(null);
  }

  public static Object getInstance(Class aType, Object[] args) throws ClassNotFoundException {
    // Constructor types
    Class[] paramTypes = new Class[args.length];
    // Parameter types come from the runtime classes of the arguments, so a null argument throws
    // NullPointerException here.
    for (int i=0; i<args.length; i++) {
      // Use best guess for constructor param types
      paramTypes[i] = args[i].getClass();
    }

    Constructor constructor = null;

    try {
      // Preferred method
      constructor = aType.getConstructor(paramTypes);
      return constructor.newInstance(args);
    }
    catch (Throwable tx) {
      // Look for best constructor match (highly inefficient)
      try {
        constructor = getConstructor(aType, paramTypes);
        // When no compatible constructor exists, the original failure is rethrown and goes through
        // the same catch clauses below, so checked exceptions reach the caller wrapped in
        // UndeclaredThrowableException.
        if (constructor == null)
          throw tx;
        return constructor.newInstance(args);
      }
      catch (RuntimeException e) {
        throw e;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new UndeclaredThrowableException(t);
      }
    }
  }

  // static methods for throwing F1 exceptions
  public static void throwF1Exception(final short aNum, final Throwable a) throws F1Exception { 
    throw new F1Exception(aNum, a); 
  }
	
  public static void throwF1Exception(final short aNum) throws F1Exception { 
    throw new F1Exception(aNum); 
  }
  
  public static void throwF1BadArgument() throws InvalidArgumentException { 
    throw new InvalidArgumentException(); 
  }
    
  public static void throwF1General() throws F1Exception { 
    throwF1Exception((short)1); 
  }
    
  public static void throwF1General(final Throwable a) throws F1Exception { 
    throwF1Exception((short)1, a); 
  }
    
  public static void throwF1InvalidSelection() throws F1Exception { 
    throwF1Exception((short)35); 
  }
  
  public static void throwF1InvalidObjectType() throws F1Exception {
    throwF1Exception((short)37);
  }
  
  /**
   * The return is never reached; the boolean type lets a caller write "return
   * throwF1InvalidObjectTypeBool();" inside a method that returns boolean.
   */
  public static boolean throwF1InvalidObjectTypeBool() throws F1Exception {
    throwF1InvalidObjectType();
    return(false);
  }
  
  public static short throwF1InvalidObjectTypeInt() throws F1Exception {
    throwF1InvalidObjectType();
    return(0);
  }
  
  public static void throwF1BadFormula() throws F1Exception { 
    throwF1Exception((short)4); 
  }
  
  public static void arraycopy(final byte[] src, final int srcPos, final byte[] dest, final int destPos, final int length) { 
    System.arraycopy(src, srcPos, dest, destPos, length); 
  }
  
  public static void arraycopy(final char[] src, final int srcPos, final char[] dest, final int destPos, final int length) { 
    System.arraycopy(src, srcPos, dest, destPos, length); 
  }
  
  /**
   * When the size grows, each new slot from curSize upward gets a fresh empty Array of aType; when
   * it shrinks, setSize alone handles it.
   */
  public static void setArrayOfArrays(final Array aSrc, final Class aType, final int aSize) {
  	final int curSize = aSrc.getSize();
  	if (curSize != aSize) {
      aSrc.setSize(aSize, true);
  	  for (int i=curSize; i<aSize; i++) {
        aSrc.setObject(i, new Array(aType));
  	  }
  	}
  }
  
  // Convert a java.util.Vector of Object to an Object[] array.
  public static final Object[] toArray(final Vector aSrc) {
    return toArray(aSrc, new Object[0]);
  }
    
  /**
   * Behaves like Collection.toArray(Object[]): a destination that is too small is replaced by a
   * new one of the same component type. An element the component type cannot hold raises
   * ArrayStoreException, and a null element raises NullPointerException.
   */
  public static final Object[] toArray(final Vector aSrc, Object[] aDest) {
    if (aDest.length < aSrc.size()) {
      aDest = (Object[])java.lang.reflect.Array.newInstance(
        aDest.getClass().getComponentType(), aSrc.size());
    }
    int i=0;
    for (final Enumeration e=aSrc.elements(); e.hasMoreElements(); ) {
      final Object o = e.nextElement();
      if (!aDest.getClass().getComponentType().isAssignableFrom(o.getClass()))
        throw new ArrayStoreException();
      aDest[i++] = o;
    }
    // With a larger destination, only the slot after the last element is set to null: two elements
    // in a five-slot array fill 0 and 1, null 2, and leave 3 and 4 as they were.
    if (aDest.length > aSrc.size()) {
      aDest[i] = null;
    }
    return aDest;
  }

  // nested wrapper class
  protected abstract class InnerAdapter implements Const {

    private ObjConst getObjConst(final Const a) {
      // The argument must be an InnerAdapter, or the cast fails; it is unwrapped to its enclosing
      // object so that the outer compare and equals see two ObjConst values.
      return (a == null ? null : ((InnerAdapter)a).getObjConst());
    }

    protected abstract Object fromOuter(final Object a);

    private ObjConst getObjConst() {
      return ObjConst.this;
    }

    public Const clone(final CopyInfo ci) {
      return (Const)fromOuter(ObjConst.this.clone(ci));
    }

    public int compare(final Const aObj) {
      return ObjConst.this.compare(getObjConst(aObj));
    }

    public int compare(final Const aObj, final CollateInfo ci) {
      return ObjConst.this.compare(getObjConst(aObj), ci);
    }

    public int compare(final Const aObj, final CopyInfo ci) {
      return ObjConst.this.compare(getObjConst(aObj), ci);
    }

    public boolean equals(final Const aObj) {
      return ObjConst.this.equals(getObjConst(aObj));
    }

    public boolean equals(final Const aObj, final CopyInfo ci) {
      return ObjConst.this.equals(getObjConst(aObj), ci);
    }

    public boolean isEmpty() {
      return ObjConst.this.isEmpty();
    }

    public void dispose() {
      ObjConst.this.dispose();
    }
  }

  /**
   * -1 means the flag was never set, so the getter falls back to the system property; 1 and 0 are
   * fixed by the setter.
   */
  private static int m_iBiDirectionalText = -1;

  public static boolean isBiDirectionalText() {
    // Until the setter is called, the property is read on every call and the result is not stored;
    // the values "true", "yes" or "1" in any case enable the flag.
    if (m_iBiDirectionalText < 0) {
      try {
        final String value = System.getProperty("eSS.BiDirectionalText", null);
        return(value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("1")));
      }
      catch (AccessControlException ace) {
      }
      return(false);
    }
    return(m_iBiDirectionalText == 1);
  }

  public static void setBiDirectionalText(final boolean aValue) {
    m_iBiDirectionalText = (aValue ? 1 : 0);
  }

}
