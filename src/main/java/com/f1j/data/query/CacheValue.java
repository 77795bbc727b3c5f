/*
 * Holds one cached field value in a small nested subclass per kind (null, byte, short, int, long,
 * float, double, boolean, text, date, BigDecimal). Each subclass reports a type code and converts
 * itself to the other primitive forms, to text and to spreadsheet date numbers. Callers get
 * instances from the static createCacheValue factories and may recycle one with resetCacheValue,
 * which overwrites it in place when its type matches and otherwise builds a new value. Ordering
 * goes through compare: numbers are widened to the larger storage type, text compares as text and
 * dates as milliseconds. write sends a header byte followed by each subclass's payload.
 */
package com.f1j.data.query;

import com.obvivio.util.Writer;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.ConstImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.DateTime;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.Mutable;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

import java.math.BigDecimal;
import java.util.Date;

public abstract class CacheValue extends ConstImpl implements FieldValue, Const{

	  /**
	   * Type codes returned by getType and getDataType. Their order is relied on: isNumeric treats
	   * the range eByte..eDouble plus eDecimal as numbers, and compareNumerics picks the larger of
	   * two codes as the common type, so eDecimal (10) outranks eDouble (6), which outranks eFloat
	   * (5). write packs two codes into one byte, four bits each, so any new code must stay at or
	   * below 15.
	   */
	  public static final int eNull = 0;
		public static final int eByte = 1;
		public static final int eShort = 2;
		public static final int eInt = 3;
		public static final int eLong = 4;
		public static final int eFloat = 5;
		public static final int eDouble = 6;
		public static final int eBoolean = 7;
		public static final int eString = 8;
		public static final int eDate = 9;
		public static final int eDecimal = 10;

	@Override
    public final Mutable newInstance(CopyInfo info){throw new UnsupportedOperationException();}

    /**
     * Reads text as a spreadsheet date number for the given group. The group lock is taken first
     * and a parser is borrowed from the group; both are given back in the finally block, the
     * parser before the lock, whatever path returns. Text that stringToDateTime rejects but
     * Double.valueOf accepts yields that number. Text that neither accepts, such as "abc", yields
     * 0.
     */
    private static double toDateNumber(Group group, String fieldValue){
    	group.getLock();
    	StringParser parser = null;
    	try {
	    	parser = group.getStringParser(fieldValue);
	    	DateTime datetime = new DateTime();
	    	double number;
	    	if (datetime.stringToDateTime(group, parser, null)){
	        	datetime.dateTimeToNumber();
	    		number = datetime.m_nNumber;
	    	}else{ // not a date; fall back to a plain number, or 0
	    		try{
		    		number = Double.valueOf(fieldValue).doubleValue();
		    	}catch(NumberFormatException e){
		    		number = 0;
		    	}
	    	}
	    	return number;
    	}finally{
    		if (parser != null)
    			group.release(parser);
    		group.releaseLock();
    	}
    }

	// factory interface
	private static final CacheNull s_null = new CacheNull();
	/**
	 * Every null value shares this one CacheNull. It has no fields, so sharing it is harmless, and
	 * the reset methods build a replacement rather than write into it.
	 */
	public static CacheValue createCacheValue(){
		return s_null;
	}

	public static CacheValue createCacheValue(byte value){
		return new CacheByte(value );
	}
	
	public static CacheValue createCacheValue(short value){
		return new CacheShort(value );
	}
	
	public static CacheValue createCacheValue(int value){
		return new CacheInt( value );
	}
	
	public static CacheValue createCacheValue( long value){
		return new CacheLong( value );
	}
	
	public static CacheValue createCacheValue(float value){
		return new CacheFloat( value );
	}
	
	public static CacheValue createCacheValue(double value ){
		return new CacheDouble( value );
	}
	
	public static CacheValue createCacheValue(boolean value ){
		return new CacheBoolean( value );
	}
	
    /**
     * Shared instance for all null or empty text. The String and CharBuffer reset methods refuse
     * to write into it, so its buffer stays empty for every holder.
     */
    private static final CacheValue s_emptyString = new CacheCharBuffer(new CharBuffer(""));
    
	public static CacheValue createCacheValue( String value ){
	  if (value == null || value.length() == 0)   // if value is null or empty, use const instance
	    return s_emptyString;
	  else
	    return new CacheCharBuffer(new CharBuffer(value));
		
	}
	
	public static CacheValue createCacheValue( CharBuffer value ){
	  if (value == null || value.length() == 0)   // if value is null or empty, use const instance
	    return s_emptyString;
	  else
	    return new CacheCharBuffer(value);
	}
	
	public static CacheValue createCacheDateValue( long date ){
		return new CacheDate( date );
	}
	
	public static CacheValue createCacheValue( java.util.Date date ){
	  if (date == null)
	    return s_null;
	  else
		  return new CacheDate( date );
	}
	
	  public static CacheValue createCacheValue(DateTime date) {
	    // default to null if supplied value is null
	    if (date == null) {
	    	return s_null;
	    }
	    // The DateTime's serial number is turned into milliseconds, the unit CacheDate stores.
	    return new CacheDate(DateTime.numberToMillis(date.m_nNumber));
	  }
	  
	/**
	 * A null BigDecimal yields the shared null value rather than a decimal holding null.
	 */
	static public CacheValue createCacheValue(BigDecimal value) {
		if (value == null)
			return s_null;
		return new CacheDecimal(value);
	}

	// reset methods
	public static CacheValue resetCacheValue( CacheValue item, byte value ){
		// Each reset method reuses item only when its getType matches exactly, overwriting its
		// field and returning the same object; otherwise it returns a fresh value from the
		// matching factory. For example, resetCacheValue(intItem, 7) sets m_int to 7 on intItem,
		// while resetCacheValue(null, 7) returns a new CacheInt. Callers must keep the returned
		// reference, and anyone else holding a reused item sees the new value.
		if( item == null || item.getType() != eByte ){
			return createCacheValue( value );
		}
		else {
			((CacheByte)item).m_byte = value;
			return item;
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, short value ){
		if( item == null || item.getType() != eShort ){
			return createCacheValue( value );
		}
		else {
			((CacheShort)item).m_short = value;
			return item;
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, int value ){
		if( item == null || item.getType() != eInt ){
			return createCacheValue( value );
		}
		else {
			((CacheInt)item).m_int = value;
			return item;
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, long value ){
		if( item == null || item.getType() != eLong ){
			return createCacheValue( value );
		}
		else {
			((CacheLong)item).m_long= value;
			return item;
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, BigDecimal value ){
		// When item is already a decimal, a null value is stored as is. When item is not a
		// decimal, a null value goes to the factory and yields the shared null value.
		if( item == null || item.getType() != eDecimal ){
			return createCacheValue( value );
		}
		else {
			((CacheDecimal)item).m_decimal= value;
			return item;
		}
	}
	public static CacheValue resetCacheDateValue( CacheValue item, long value ){
		// A CacheDate's value is the m_long field inherited from CacheLong, so the field is set
		// directly as milliseconds.
		if( item == null || item.getType() != eDate ){
			return createCacheDateValue( value );
		}
		else {
			((CacheDate)item).m_long= value;
			return item;
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, float value ){
		if( item == null || item.getType() != eFloat ){
			return createCacheValue( value );
		}
		else {
			((CacheFloat)item).m_float= value;
			return item;
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, double value ){
		if( item == null || item.getType() != eDouble ){
			return createCacheValue( value );
		}
		else {
			((CacheDouble)item).m_double = value;
			return item;
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, boolean value ){
		if( item == null || item.getType() != eBoolean ){
			// CacheBoolean extends CacheByte and keeps its flag as 1 or 0 in m_byte, which is why
			// the cast to CacheByte is valid here.
			return createCacheValue( value );
		}
		else {
			((CacheByte)item).m_byte = (byte)(value?1:0);
			return item;
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, String value ){
		// The shared empty-text instance is excluded so that its buffer is never overwritten. In
		// that case, or for a non-text item, the factory maps null or empty text back to the
		// shared instance.
		if( item != null && item != s_emptyString && item.getType() == eString ){
			((CacheCharBuffer)item).m_charBuffer.init(value);
			return item;
		}
		else {
			return createCacheValue( value );
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, CharBuffer value ){
		// Reuse also requires a non-null value. The caller's buffer becomes this value's buffer by
		// assignment, so later edits to that buffer show through this value.
		if( value != null && item != null && item != s_emptyString && item.getType() == eString  ){
			((CacheCharBuffer)item).m_charBuffer = value;
			return item;
		}
		else {
			return createCacheValue( value );
		}
	}
	
	public static CacheValue resetCacheValue( CacheValue item, java.util.Date date ){
		// A null date, or an item that is not a date, goes to the factory, which maps a null date
		// to the shared null value.
		if( item != null && date != null && item.getType() == eDate  ){
			((CacheDate)item).m_long = date.getTime();
			return item;
		}
		else {
			return createCacheValue( date );
		}
	}
	
	/**
	 * One scratch buffer shared by all callers of getString(Group, double). The synchronized block
	 * below guards it.
	 */
	private static final CharBuffer m_cbToString = new CharBuffer();

	// whole numbers are printed without a fractional part; others use the group's number format
	static String getString( Group group, double value ){
		// A zero IEEE remainder by 1.0 means the value is whole. Such a value is printed by the
		// narrowest integer type whose range test it passes: 5.0 gives "5", 300.0 gives "300"
		// through Short, and 1e10 gives "10000000000" through Long. Fractions, NaN and whole
		// values outside the long range fall through to Double.toString, or to the group's number
		// formatting when a group is given.
		if( Math.IEEEremainder( value, 1.0 ) == 0.0 ){
			if( value >= -128.0 && value < 127.0 )
				return Byte.toString( (byte)(int)value );
			if( value >= -32768.0 && value < 32767.0 )
				return Short.toString( (short)(int)value );
			if( value >= -2.147483648E09 && value < 2.147483647E09 )
				return Integer.toString( (int)value );
			if( value >= -9.223372036854776E18 && value < 9.223372036854776E18 )
				return Long.toString( (long)value );
		}
		if( group == null )
			return Double.toString( value );
		String result;
		synchronized( m_cbToString ){
			m_cbToString.clear();
			// The number is formatted with the decimal separator from the group's basic locale
			// info.
			group.append( value, m_cbToString, group.getBasicLocaleInfo().m_ctDecimalSeparator );
			result = m_cbToString.toString();
		}
		return result;
	}
	
	/**
	 * Returns the data type of the field
	 * <p>
	 * @return 	data type of the field as a data type constant
	 */
	public abstract int getType();

	/**
	 * Storage type used by write and compareNumerics. It equals getType except in CacheBoolean,
	 * which reports eByte, and CacheDate, which reports eLong.
	 */
	public int getDataType () { return getType(); }

	/**
	 * Base conversion. The default getByte, getShort, getLong, getFloat, getDouble and getBoolean
	 * are all derived from it, so a subclass that only overrides getInt converts through an int.
	 */
	public abstract int getInt();

	/**
	 * Returns the value of the field as a string.  If the field is null, the
	 * string "null" is returned.
	 * @see isNull()
	 * <p>
	 * @return 	value of the field as a string
	 */
	public abstract String getString( Group group );

	/**
	 * Returns the value of the field as a byte.
	 * <p>
	 * @return 	value of the field as a byte
	 */
	public byte getByte(){ return (byte)getInt(); }

	/**
	 * Returns the value of the field as a short.
	 * <p>
	 * @return 	value of the field as a short
	 */
	public short getShort(){ return (short)getInt(); }

	/**
	 * Returns the value of the field as a long.
	 * <p>
	 * @return 	value of the field as a long
	 */
	public long getLong(){ return getInt(); }

	/**
	 * Returns the value of the field as a float.
	 * <p>
	 * @return 	value of the field as a float
	 */
	public float getFloat(){ return getInt(); }

	/**
	 * Returns the value of the field as a double.
	 * <p>
	 * @return 	value of the field as a double
	 */
	public double getDouble(){ return getInt(); }

	/**
	 * Returns the value of the field as a Boolean.  If the field is null, or
	 * is not compatible with a Boolean value, then false is returned.
	 * <p>
	 * @return 	value of the field as a Boolean
	 */
	public boolean getBoolean(){ return getInt() != 0; }

	/**
	 * Defaults to getNumber, which is getDouble. CacheDate turns its milliseconds into a
	 * spreadsheet serial number, and CacheCharBuffer parses its text with toDateNumber.
	 */
	public double getExcelDate (Group group) { return getNumber(); }

	/**
	 * Returns the value of the field as a date in milliseconds.
	 * <p>
	 * @return 	value of the field as a date
	 */
	public long getDate( Group group ){ return getLong(); }

  /**
   * Returns the value of the field as a BigDecimal.
   * <p>
   * @return value of the field as a BigDecimal
   * @see isDecimal()
   */
	public BigDecimal getDecimal () { return BigDecimal.valueOf(getDouble()); }
	
	/**
	 * Returns true if this field contains a decimal value.
   * <p>
	 * @return 	true if this field contains a decimal value
	 */
	public boolean isDecimal() { return getType() == eDecimal; }

	// Field Methods
	public final Date getJavaDate(){ return new Date( getLong()); }
	/**
	 * Fills the supplied DateTime, or a new one when null, by treating getLong as milliseconds and
	 * converting them with getExcelTime. The instance passed in is returned so that callers can
	 * reuse it.
	 */
	public final DateTime getDateTime( DateTime dateTime ){
	    if(dateTime == null)
	        dateTime = new DateTime();
	    dateTime.m_nNumber = DateTime.getExcelTime(getLong());
	   	return dateTime;
	}
	
	public final DateTime getDateTime(){
	   	return getDateTime( null );
	}

	/**
	 * Returns the value of the field as a CharBuffer instance.
	 * <p>
	 * @return 	value of the field as a CharBuffer instance
	 */
	public CharBuffer getCharBuffer( Group group, CharBuffer fieldValue){
        // Overwrites the caller's buffer with getString(group) and returns that same buffer.
        // CacheCharBuffer overrides this to avoid building a String.
        if ( fieldValue == null )
            fieldValue = new CharBuffer();
        fieldValue.init( getString(group) );
        return fieldValue;
	}
	
	public CharBuffer getCharBuffer( Group group ){
	    return getCharBuffer( group, null );
    }

	public final String getString(){
	   	return getString( null );
	}
	
	public final CharBuffer getCharBuffer(){
	    return getCharBuffer( null );
	}

	/**
	 * Returns true if this field contains a number.
	 */
	public final boolean isNumeric() { 
		int type = getType();
		// Boolean, text, date and null kinds fall outside both tests and are not numeric.
		return type >= eByte && type <= eDouble || type == eDecimal;
	}
	public final boolean isNumber() { return isNumeric(); };
    
	/**
	 * Returns true if this field contains a floating point number (a single
	 * or double precision real).
	 */
	public final boolean isFloatingPoint() { return isFloat() || isDouble(); }
    
	public final boolean isNull(){ return getType() == eNull;}
	public final boolean isByte(){ return getType() == eByte;}
	public final boolean isShort(){ return getType() == eShort;}
	public final boolean isInt(){ return getType() == eInt;}
	public final boolean isLong(){ return getType() == eLong;}
	public final boolean isFloat(){ return getType() == eFloat;}
	public final boolean isDouble(){ return getType() == eDouble;}
	public final boolean isBoolean(){ return getType() == eBoolean;}
	public final boolean isString(){ return getType() == eString;}
	public final boolean isDate(){ return getType() == eDate;}
	
	// Compare methods
	public final boolean equal(){ return getType() == eNull;}
	/**
	 * These equals overloads require the exact kind as well as the value: a CacheInt holding 5 is
	 * not equal to (long)5, and a CacheDouble holding 5.0 is not equal to 5.0f.
	 */
	public final boolean equals( byte value ){ return isByte() && getByte() == value;}
	public final boolean equals( short value){ return isShort() && getShort() == value;}
	public final boolean equals( int value){ return isInt() && getInt() == value;}
	public final boolean equals( long value){ return isLong() && getLong() == value;}
	public final boolean equals( float value){
		// Compared by bit pattern, so NaN equals NaN, while 0.0f and -0.0f differ.
		return isFloat() &&
			Float.floatToIntBits( getFloat() ) == Float.floatToIntBits( value );
	}
	public final boolean equals( double value){
		return isDouble() &&
			Double.doubleToLongBits( getDouble() ) == Double.doubleToLongBits( value );
	}
	public final boolean equals( BigDecimal value){
		// compareTo ignores scale, so a decimal holding 1.0 equals 1.00.
		return isDecimal() && getDecimal().compareTo(value) == 0;
	}
	public final boolean equals( boolean value){ return isBoolean() && getBoolean() == value;}
	public final boolean equals( String value){ return isString() && value.equals( getString( null ) );}
	/**
	 * Dates match on exact milliseconds.
	 */
	public final boolean equals( java.util.Date date){return isDate() && date.getTime() == getLong();}

	// Transport serialize and deserialize
    // Each subclass of CacheValue needs to implement its
    // own Put method to write out that data to the transport.
    protected abstract void put( Writer output ) throws Exception;
	public final void write( Writer output ) throws Exception{ 
		// Header byte: storage type in the high four bits and logical type in the low four. A
		// CacheInt writes 0x33, a CacheDate 0x49 (eLong, eDate) and a CacheBoolean 0x17 (eByte,
		// eBoolean), each followed by its put payload. CacheNull writes only the header.
		output.putByte( (byte)((getDataType() << 4) | getType()));
		put( output );
	}

	/*
		Compares two comparable values of equivalent type. For example, if
		this value is a byte and the comparison value is a BigDecimal, this
		method will behave as if both values are BigDecimals.  Returns -1,0,1
		for less-than, equal-to, and greater-than, respectively.
	*/
	protected final int compareNumerics( CacheValue cacheValue ){
		// Identity is equal. A null argument ranks below this value, and a non-numeric argument
		// (boolean, text, date) ranks above it.
		if (cacheValue == this) return 0;
		if (cacheValue.isNull ()) return 1;
		if (!cacheValue.isNumeric()) return -1;

		// Both values are read in the wider of their two storage types. For example, byte 3
		// against double 2.5 takes the eDouble case and compares 3.0 with 2.5, giving 1. Any
		// decimal operand forces the BigDecimal case. Float against long compares as float,
		// because eFloat is 5 and eLong is 4.
		switch( Math.max( getDataType(), cacheValue.getDataType() ) ){
			case eByte:
				byte b1 = getByte();
				byte b2 = cacheValue.getByte();
				if( b1 == b2 ) return 0;
				return  b1 < b2 ? -1 : 1 ;
			case eShort:
				short s1 = getShort();
				short s2 = cacheValue.getShort();
				if( s1 == s2 ) return 0;
				return s1 < s2 ? -1 : 1;
			case eInt:
				int i1 = getInt();
				int i2 = cacheValue.getInt();
				if( i1 == i2 ) return 0;
				return i1 < i2 ? -1 : 1;
			case eLong:
				long l1 = getLong();
				long l2 = cacheValue.getLong();
				if( l1 == l2 ) return 0;
				return l1 < l2 ? -1 : 1;
			case eDecimal:
				// compareTo may return any sign-bearing int, so it is folded to -1, 0 or 1 here.
				int c = getDecimal().compareTo(cacheValue.getDecimal());
				return c < 0 ? -1 : c > 0 ? 1 : 0;
			case eFloat:
				float f1 = getFloat();
				float f2 = cacheValue.getFloat();
				// NaN is neither less nor greater, so a NaN operand compares as 0 against
				// anything.
				if( f1 < f2 ) return -1;
				return f1 > f2 ? 1 : 0;
			case eDouble:
				double d1 = getDouble();
				double d2 = cacheValue.getDouble();
				if( d1 < d2 ) return -1;
				return d1 > d2 ? 1 : 0;
		}
		return 1;
	}

	// if this value is comparable with value, this method will compare and return
	// the appropriate value.
	// returns -1, 0, 1 for less than, equal to, greater than respectively
	/** @see compare(FieldValue) */
	public abstract int compare( CacheValue value );
	/**
	 * CacheValue arguments go to the subclass's typed compare. Other FieldValue kinds are matched
	 * in this order: number, text, boolean, date. Pairs that fit none of these return 1.
	 */
	public final int compare( FieldValue value ){
		if (value == this) return 0;
		if (value instanceof CacheValue)
			return compare ((CacheValue)value);
		// Any numeric argument is compared through doubles, whatever this value's own kind.
		if( value.isNumber() ){
			double d1 = getDouble();
			double d2 = value.getDouble();
			if( d1 < d2 )
			  return -1;
			return d1 > d2 ? 1 : 0;
		}
		else if( value.isString() || value.isDate() && isString() ){
		  // Both sides are read as text with no group. Text against a date is compared as text
		  // too, as it is against a cached date, since reading text as a date needs a group.
		  return getString().compareTo(value.getString() );
		}
		else if( value.isBoolean()  ){
			// false sorts before true.
			boolean b1 = getBoolean();
			boolean b2 = value.getBoolean();
			if( b1 == b2 ) return 0;
			return b1 ? 1 : -1;
		}
		else if( value.isDate() ){
			// Dates are compared as milliseconds read without a group.
			long l1 = getDate( null );
			long l2 = value.getDate( null );
			if( l1 < l2 ) return -1;
			// otherwise
			return l1 > l2 ? 1: 0;
		}
		// otherwise, the values are *not* comparable, default return value is
		// 1 ie: greater than
		return 1;
	}
	
  /** Returns a numeric value of this field.  Only call if isNumber() == true. */
  public double getNumber() { return getDouble(); }

	/**
	 * Group-aware compare. The default ignores the group, and CacheCharBuffer overrides it to use
	 * the group's string comparator.
	 */
	protected int compare( CacheValue value, Group group ){
	    return compare( value );
	}
	
	public int compare( FieldValue fieldValue, Group group ){
        // Cached values use the group-aware protected compare; other field values use
        // compare(FieldValue), which takes no group.
        return fieldValue instanceof CacheValue ? compare((CacheValue)fieldValue, group) : compare(fieldValue);
	}
	
	protected boolean equals( CacheValue cacheValue ){
		// Equality here means an ordering of 0, so values of different kinds can be equal: a
		// CacheInt holding 5 equals a CacheDouble holding 5.0, because compareNumerics compares
		// them as doubles.
		return compare( cacheValue ) == 0;
	}
	
	private boolean equals( FieldValue fieldValue ){
		return fieldValue instanceof CacheValue ? equals((CacheValue)fieldValue) :
			compare( fieldValue ) == 0;
	}

	/**
	 * Dispatch goes first to cached values, then to other field values, and otherwise falls back
	 * to the inherited equals.
	 */
	public boolean equals( Object object ){
		if( object instanceof CacheValue )
			return equals( (CacheValue)object);
		else if( object instanceof FieldValue )
			return equals( (FieldValue)object);
		else
			return super.equals( object );
	}

    protected static class CacheNull extends CacheValue{
        /**
         * compare(Const) gives 0 against any null value, -1 against any other cached value and 1
         * against a non-cached constant.
         */
        public Const clone(CopyInfo ci) { return new CacheNull ();}
        public final int compare(Const constant, CopyInfo ci) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
                return ((CacheValue)constant).isNull()? 0 : -1;
            
            return 1;
        }
        public final int getType(){ return 0; }
        public final int getInt(){ return 0; }
        public final String getString( Group group){ return "null"; }
        public int hashCode(){return 0;}
        public final int compare( CacheValue cacheValue ){
            // Null orders itself below every non-null cached value.
            return this == cacheValue || cacheValue.isNull() ? 0 : -1;
        }
        /**
         * The header byte written by write already says null, so there is no payload.
         */
        protected final void put( Writer output ) throws Exception{
        }
    }

    protected static class CacheByte extends CacheValue{
        /**
         * Also holds the 1 or 0 flag for CacheBoolean, which extends this class.
         */
        private byte m_byte;
        protected CacheByte( byte byteValue){
            m_byte = byteValue;
        }
        public Const clone(CopyInfo ci) { return new CacheByte ( m_byte );}
        /**
         * Booleans order by their stored byte, so false (0) sorts before true (1).
         */
        private int compareBooleans( CacheValue cacheItem ){
            byte b1 = getByte();
            byte b2 = cacheItem.getByte();
            if( b1 == b2 ) return 0;
            return b1 < b2 ? -1 : 1;
        }

        public int compare(Const constant, CopyInfo ci) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
                return compare((CacheValue)constant);
            return 1;
        }

        @Override
        public int hashCode(){
            return (int)m_byte;
        }

        public int getType(){ return eByte; }
        public final byte getByte(){ return m_byte; }
        public final int getInt(){ return (int)m_byte; }
        public String getString( Group group ){ return getString( group, (double)m_byte );}
        public final int compare( CacheValue cacheItem ){
            // Only a pair of booleans compares by flag. A boolean against a number goes through
            // compareNumerics using its byte storage type: true against CacheInt 1 widens to int
            // and compares 1 with 1, giving 0.
            if( isBoolean() && cacheItem.isBoolean() )
                return compareBooleans( cacheItem );
            return compareNumerics( cacheItem );
        }
        protected final void put( Writer output ) throws Exception{
            output.putByte( m_byte );
        }
    }

    protected static class CacheShort extends CacheValue{
        private short m_short;
        protected CacheShort( short shortValue){
            m_short = shortValue;
        }
        public Const clone(CopyInfo ci) { return new CacheShort ( m_short );}
        public int hashCode(){
           return (int)m_short;
        }

        public int getType(){ return eShort; }
        public final short getShort(){ return m_short; }
        public final int getInt(){ return (int)m_short; }
        public final String getString( Group group ){ return getString( group, (double)m_short );}
        public final int compare(Const constant, CopyInfo ci) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
                return compare((CacheValue)constant);
            return 1;
        }
        public final int compare( CacheValue cacheItem ){
            return compareNumerics( cacheItem );
        }
        public final void put( Writer output ) throws Exception{
            output.putShort( m_short );
        }
    }

    protected static class CacheInt extends CacheValue{
        private int m_int;
        protected CacheInt(int intValue){
            m_int = intValue;
        }
        public Const clone(CopyInfo ci) { return new CacheInt ( m_int );}

        public int hashCode(){
           return m_int;
        }

        public int getType(){ return eInt; }
        public final int getInt(){ return m_int; }
        public final String getString( Group group){ return getString( group, (double)m_int );}
        public final int compare( Const constant, CopyInfo ci ) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
                return compare((CacheValue)constant);
            
            return 1;
        }
        public final int compare( CacheValue cacheItem ){
            return compareNumerics( cacheItem );
        }
        public final void put( Writer output ) throws Exception{
            output.putInt( m_int );
        }
    }
    
    protected static class CacheLong extends CacheValue{
        /**
         * Protected so that CacheDate, which inherits it as milliseconds, and resetCacheDateValue
         * can set it directly.
         */
        protected long m_long;
        protected CacheLong( long longValue ){
          m_long = longValue;
        }
	    public Const clone(CopyInfo ci) { return new CacheLong ( m_long );}

        public int hashCode(){
           // Folds the high and low 32-bit halves together so that both affect the hash.
           return (int)(m_long ^ (m_long >>> 32));
        }

        public int getType(){ return eLong; }
        public final int getInt(){ return (int)m_long; }
        public final long getLong(){ return m_long; }
        public final float getFloat(){ return (float)m_long; }
        public double getDouble(){ return (double)m_long; }
        public String getString( Group group){ return getString( group, (double)m_long );}
        public int compare(Const constant, CopyInfo ci ) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
                return compare((CacheValue)constant);
            return 1;
        }
        public final int compare( CacheValue cacheItem ){
            // Two dates are compared as milliseconds. A date against a number falls to
            // compareNumerics: against an int it compares millis through getLong, but against a
            // double it widens to eDouble, where CacheDate's getDouble gives its spreadsheet
            // number.
            if (isDate() && cacheItem.isDate ())
                return compareDates (cacheItem);
            return compareNumerics( cacheItem );
        }
        private int compareDates( CacheValue cv ){
          long l1 = getLong ();
          long l2 = cv.getLong();
          if( l1 == l2 ) return 0;
          return l1 < l2? -1 : 1;
        }
        public final void put( Writer output ) throws Exception{
        	output.putLong( m_long );
        }
    }
    
  protected static class CacheDecimal extends CacheValue {
    private BigDecimal m_decimal;
	  protected CacheDecimal (BigDecimal decimal) {
	  	m_decimal = decimal;
	  }
	  public Const clone(CopyInfo ci) { return new CacheDecimal (m_decimal);}
	
	  public int hashCode () {
	  	return m_decimal.hashCode ();
	  }
	
	  public int getType () { return eDecimal; }
	  public int getInt () { return m_decimal.intValue (); }
	  public long getLong () { return m_decimal.longValue (); }
    /**
     * Compared with zero through compareTo, so 0.00 is false regardless of scale.
     */
    public boolean getBoolean () { return m_decimal.compareTo(new BigDecimal("0")) != 0; }
	  public float getFloat () { return m_decimal.floatValue (); }
	  public double getDouble () { return m_decimal.doubleValue (); }
	  public BigDecimal getDecimal () { return m_decimal; }
	  /**
	   * Uses BigDecimal's own text form and ignores the group.
	   */
	  public String getString (Group group) { return m_decimal.toString (); }
	  protected void put (Writer output) throws Exception { throw new UnsupportedOperationException (); }
	  public int compare (CacheValue cacheValue){ return compareNumerics( cacheValue ); }
	  public final int compare( Const constant, CopyInfo ci ) {
	  	if (constant == this)
	  		return 0;
	  	if (constant instanceof CacheValue)
	  		return compare((CacheValue)constant);
	  	return 1;
	  }
  }

    protected static class CacheFloat extends CacheValue{
        private float m_float;
        protected CacheFloat( float floatValue ){
          m_float = floatValue;
        }
        public Const clone(CopyInfo ci) { return new CacheFloat ( m_float );}


        public int hashCode(){
           return Float.floatToIntBits( m_float );
        }

        public int getType(){ return eFloat; }
        /**
         * Integer and long views round through the shared com.obvivio.util.Math helpers rather
         * than truncating.
         */
        public final int getInt(){ return com.obvivio.util.Math.roundInt(m_float); }
        public final long getLong(){ return com.obvivio.util.Math.roundLong(m_float); }
        public final float getFloat(){ return m_float; }
        public final double getDouble(){ return (double)m_float; }
        public final boolean getBoolean(){ return m_float != 0; }
        /**
         * Passing through Float.toString gives the float's short decimal form: 0.1f becomes 0.1
         * rather than 0.10000000149011612 before it is printed.
         */
        public final String getString( Group group){ return getString( group, Double.parseDouble( Float.toString( m_float ) ) ); }
        public final int compare( Const constant, CopyInfo ci) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
                return compare((CacheValue)constant);
            return 1;
        }
        public final int compare( CacheValue cacheItem ){
            return compareNumerics( cacheItem );
        }
        public final void put( Writer output ) throws Exception{
          // Sends the float's raw IEEE bits as an int.
          output.putInt( Float.floatToIntBits( m_float ) );
        }
    }

    protected static class CacheDouble extends CacheValue{
        private double m_double;
        protected CacheDouble( double doubleValue ){
          m_double = doubleValue;
        }
		public Const clone(CopyInfo ci) { return new CacheDouble ( m_double );}

        public int hashCode(){
            // Same folding of the 64-bit pattern as CacheLong, applied to the double's bits.
            long lng = Double.doubleToLongBits( m_double );
            return (int)(lng ^ (lng >>> 32));
        }

        public int getType(){ return eDouble; }
        public final int getInt(){ return com.obvivio.util.Math.roundInt(m_double); }
        public final long getLong(){ return com.obvivio.util.Math.roundLong(m_double); }
        public final float getFloat(){  return (float)m_double; }
        public final double getDouble(){ return m_double; }
        public final boolean getBoolean(){ return m_double != 0; }
        public final String getString( Group group){ return getString( group, m_double );}
        public final int compare( Const constant, CopyInfo ci ) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
                return compare((CacheValue)constant);
            return 1;
        }
        public final int compare( CacheValue cacheItem ){
            return compareNumerics( cacheItem );
        }
        public final void put( Writer output ) throws Exception{
        	output.putDouble(m_double);
        }
    }

    protected static class CacheBoolean extends CacheByte{
        protected CacheBoolean( boolean booleanValue ){
            // true is stored as 1 and false as 0 in the inherited byte, which is what getBoolean
            // reads back through getInt.
            super( (byte)(booleanValue?1:0));
        }

        public Const clone(CopyInfo ci) { return new CacheBoolean ( getBoolean() );}
        public final int getType(){ return eBoolean; }
        public final int getDataType(){ return eByte;}
        public final String getString( Group group){ return Boolean.toString( getBoolean()); }
        public final int compare( Const constant, CopyInfo ci) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
            {
                CacheValue value = (CacheValue)constant;
                // Against cached values the order is: null below a boolean, booleans by flag,
                // numbers and text below a boolean, and anything else, such as a date, above it.
                if( value.isNull() ) return 1;
                if( value.isBoolean() )
                    return compare( value );
                return value.isNumeric() || value.isString() ? 1 : -1;
            }
            return 1;
        }
    }

    protected static class CacheCharBuffer extends CacheValue{
        /**
         * The text itself, which may be a buffer handed in by a caller (see the CharBuffer factory
         * and reset).
         */
        private CharBuffer m_charBuffer;
        protected CacheCharBuffer( CharBuffer charBuffer){
            m_charBuffer = charBuffer;
        }
        /**
         * The clone gets its own CharBuffer built from this one's text, so the two do not share a
         * buffer.
         */
        public Const clone(CopyInfo ci) { return new CacheCharBuffer ( new CharBuffer(m_charBuffer) );}

        public int hashCode(){
           return m_charBuffer.hashCode();
        }

        public final int getType(){ return eString; }
        /**
         * Needs a non-null group: both the locale info here and toDateNumber call methods on it.
         */
        public final long getDate( Group group ){ return DateTime.numberToMillis(getExcelDate(group), group.getBasicLocaleInfo());}
        
        public double getExcelDate(Group group) { return toDateNumber(group, getString(group)); }
        /**
         * getInt and getLong throw NumberFormatException on text that is not a whole number, while
         * getDouble returns NaN for unparseable text.
         */
        public final int getInt(){ return Integer.parseInt( getString( null ) );}
        public final long getLong(){ return Long.parseLong( getString( null ) ); }
        public final float getFloat(){ return (float)getDouble(); }
        public final double getDouble(){
            try{
                return Double.parseDouble( getString( null ) );
            }catch( NumberFormatException e ){
                return Double.NaN;
            }
        }
        /**
         * Boolean.valueOf is true only for "true", ignoring case; any other text is false.
         */
        public final boolean getBoolean(){ return Boolean.valueOf( getString( null ) ).booleanValue(); }
        public final String getString( Group group ){ return m_charBuffer.toString(); }
        public final CharBuffer getCharBuffer( Group group ){ return m_charBuffer; }
        public final CharBuffer getCharBuffer( Group group, CharBuffer charBuffer ){
            // With no target buffer, this value's own buffer is returned, so writes to it change
            // this value.
            if( charBuffer == null ) return m_charBuffer;
            charBuffer.init( m_charBuffer );
            return charBuffer;
        }
        public final int compare( Const constant, CopyInfo ci) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
            {
                CacheValue value = (CacheValue)constant;
                if( value.isNull()) return 1;
                if( value.isString())
                    return compare((CacheValue)constant);
                // A number ranks below text, and any other non-null kind ranks above it.
                return value.isNumeric() ? 1 : -1;
            }
            return 1;
        }
        public final int compare( CacheValue cacheItem ){
            if( cacheItem == this  )
                return 0;
            // Plain String ordering by UTF-16 code units, so "10" sorts before "9" and upper case
            // before lower case.
            return getString(null).compareTo(cacheItem.getString(null));
        }
        protected final boolean equals( CacheValue cacheItem ){
            if( cacheItem == this ) return true;
            if( !cacheItem.isString() ) return false;
            // Uses fastCompare on the two buffers without building Strings.
            CharBuffer cb2 = cacheItem.getCharBuffer( null );
            // The argument's text comes from getCharBuffer(null). Only string values reach this
            // point.
            return m_charBuffer.fastCompare( 0, m_charBuffer.length(), cb2, 0, cb2.length()  ) == 0 ;
        }

        protected final int compare( CacheValue cacheValue, Group group ){
            if( cacheValue == this )
                return 0;
            // Without a group the plain text ordering applies.
            if( group == null )
                return compare( cacheValue );
            CharBuffer cb2 = cacheValue.getCharBuffer( null );
            return group.getStringComparator().compare(
                m_charBuffer.getChars(), m_charBuffer.length(),
                cb2.getChars(), cb2.length(), false );
        }
        public final void put( Writer output ) throws Exception{
        	output.putString(  m_charBuffer.toString() );
        }
    }

    protected static class CacheDate extends CacheLong{
        /**
         * Keeps the date's milliseconds in the inherited long.
         */
        protected CacheDate(java.util.Date date) {
            super(date.getTime());
        }
        public Const clone(CopyInfo ci) { return new CacheDate ( getLong() );}

        protected CacheDate( long date ){
            super( date );
        }
        public final int getType(){ return eDate; }
        public final int getDataType(){ return eLong;}
        /**
         * Converts the stored milliseconds to a spreadsheet serial number with getExcelTime.
         * getDouble returns the same, so numeric and double views of a date are serial numbers
         * while getLong stays in milliseconds.
         */
        public final double getNumber(){ return DateTime.getExcelTime(m_long); }
        public final double getDouble(){ return getNumber(); }

        /**
         * Shared formatting scratch objects. The synchronized block on m_val guards all three,
         * taken after the group lock.
         */
        private static Value m_val = new Value ();
        private static ValueFormat m_valFmt = new ValueFormat ();
        private static FormatBuffer m_cbFrm = new FormatBuffer ();
        public final String getString( Group group ){
            if( group == null )
          	    return new java.util.Date( getLong()).toLocaleString();
            group.getLock();
            StringParser parser = null;
            try{
            	double d = DateTime.getExcelTime(getLong());
            	synchronized (m_val)
            	{
		            m_val.clear ();
		        	m_valFmt.clear ();
		        	m_cbFrm.clear ();
		            m_val.setValue (d);

		            // determine appropriate format for this value: with or without a time part
                    double dn = d - (int)d;
		            // Value format 22 from the group's extended locale info is used when the
		            // number has a fractional part, and format 14 otherwise. For example, 45000.5
		            // picks 22 and 45000.0 picks 14.
		            int nFormatIdx = (dn > 0.0 ? 22 : 14);

		            parser = group.getStringParser (group.getExtendedLocaleInfo().m_valueFormats[nFormatIdx]);
		
		            // The chosen format string is parsed into m_valFmt and then applied to m_val.
		            // The parser and the group lock are released in the finally block on every
		            // path.
		            if( m_valFmt.parse( group, parser, null, Locale.getBasicLocaleInfo(group, 1610612736) )){		        	
		        	m_valFmt.format (group, m_val, m_cbFrm);
		        	return m_cbFrm.toString ();
		            }
		            else
		            {
		            	assert false; // can't format number
		            }
				}
            }finally{
                if( parser != null )
                    group.release( parser );
                group.releaseLock();
            }
			// Reached only when the format could not be parsed and assertions are off.
			return null;
        }
        public final int compare( Const constant, CopyInfo ci) {
            if (constant == this)
                return 0;
            if (constant instanceof CacheValue)
            {
                CacheValue value = (CacheValue)constant;
                // A date ranks above null, orders by milliseconds against another date, and ranks
                // above every other cached value.
                if( value.isNull() ) return 1;
                if( value.isDate() )
                    return compare( value );
                return 1;
            }
            assert false;
            return 1;
        }
    }

}
