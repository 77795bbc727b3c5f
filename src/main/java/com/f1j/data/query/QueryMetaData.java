package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.SharedConst;

//  dataSource meta data.
//
//  @see QueryMetaDataImpl

public interface QueryMetaData extends SharedConst
{
// ---------------------------- Public ----------------------------

	// Interface to meta-data factory
	public interface Factory
	{
		// Factory method that returns a new QueryMetaData.
		public QueryMetaData create(QueryMetaData previous);
	}

	// Is this meta data a mapper?
	public boolean isMapper();

	// Get the array of QueryFields.
	public QueryField[] getFields();

	// Get the array of QueryGroups.
	public QueryGroup[] getGroups();

	// Get the number of fields.
	public int getFieldCount();

	// Get the name of the field at index \a index.
	public String getFieldName(int index);
	/**
	 * Get the qualified name of the field at index \a index.
	 */
	public String getQualifiedFieldName(int index);

	// Get the ODA data type of the field at index \a index.
	public int getFieldType(int index);

	// Get the SQL data type of the field at index \a index.
	public int getSQLFieldType(int index);

	// Get the SQL data size of the field at index \a index.
	public long getSQLFieldSize(int index);

	// Get the SQL data precision of the field at index \a index.
	public int getSQLFieldPrecision(int index);

	// Get the SQL data scale of the field at index \a index.
	public int getSQLFieldScale(int index);

	// Get the group of the field at index \a index.
	public int getFieldGroup(int index);

	// Find the index of the field with name \a name.
	// Returns its index or -1 if no field found.
	public int findFieldName(String name);

	// Get the number of groups.
	public int getGroupCount();

	// Get the name of the group at index \a index.
	public String getGroupName(int index);

	// Get the index of the group at index \a index.
	public int getGroupIndex(int index);

	// Is the same as the other QueryMetaData?
	public boolean isMetaDataSimilar(QueryMetaData queryMetaData);

	// Dump data to debugging string.
	public String dumpDebugData();

	// Create a clone of this object and its subcomponents.
	public Const clone(CopyInfo copyInfo);

// ---------------------------- Packages ----------------------------

	// Group is no group
	static final int kNoGroup = -1;

// ---------------------------- Type Flags ----------------------------

	static final int kTypeNumericMask = 0x000000ff; // 8 bits

	// \rf Index of field type short.
	static final int kTypeShort = 0x00000001;

	// \rf Index of field type int.
	static final int kTypeInteger = 0x00000002;

	// \rf Index of field type int.
	static final int kTypeInt = kTypeInteger;

	// \rf Index of field type long.
	static final int kTypeLong = 0x00000003;

	// \rf Index of field type float.
	static final int kTypeFloat = 0x00000010;

	// \rf Index of field type double.
	static final int kTypeDouble = 0x00000020;

	// \rf Index of field type number.
	static final int kTypeNumber = 0x000000ff;

	/**
	 * Short, int and long are the values 1 to 3, not separate bits: long shares bits with short
	 * and int, so compare numeric codes by equality after masking. kTypeNumber equals the whole
	 * mask.
	 */
	static final int kTypeBooleanMask = 0x00000300;  // 2 bits are used to specify boolean

	// Index of field type bit. Used for type matching
	static final int kTypeBoolean = 0x00000100;

	/**
	 * Bits 10 to 13 (0x3C00); text is 0x400 and long text is 0x800.
	 */
	static final int kTypeTextMask = 0x00003C00;  // 4 bits are used to specify text

	// \rf Index of field type text.
	static final int kTypeText = 0x00000400;

	// \rf Index of field type longtext/Memo.
	static final int kTypeLongText = 0x00000800;

	/**
	 * Bits 14 to 17; time stamp 0xC000 is date 0x4000 combined with time 0x8000, so a test for the
	 * date bit also matches time stamps.
	 */
	static final int kTypeDateMask = 0x0003C000;  // 4 bits are used to specify date/time

	// \rf Index of field type date.
	static final int kTypeDate = 0x00004000;

	// \rf Index of field type time.
	static final int kTypeTime = 0x00008000;

	// \rf Index of field type timestamp.
	static final int kTypeTimeStamp = 0x0000C000;

	/**
	 * Bits 18 to 23; no binary type values are defined here.
	 */
	static final int kTypeBinaryMask = 0x00FC0000;  // 6 bits are reserved for binary types

	/**
	 * Zero falls inside no mask.
	 */
	static final int kTypeNull = 0x00000000;

	/**
	 * kTypeUnknown is the sign bit, so it makes the int negative.
	 */
	static final int kTypeMiscMask = 0xFF000000;  // the 8 most significant bits

	// \rf Index of field type skip field.
	static final int kTypeSkip = 0x01000000;

	// most significant bit
	static final int kTypeUnknown = 0x80000000;
}
