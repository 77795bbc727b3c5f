/*
 * Reads one pivot-table cache, identified by its ID, from a record stream and fills a CacheImpl
 * with its header, fields, items, per-record indexes, groupings and formulas. The constructor
 * chooses the stream: the book reader itself for F1 files, or a per-cache stream inside the Excel
 * storage. read() then pulls records one at a time, calls checkField before each, and dispatches
 * on the record type until EOF. A numeric state (20 to 26) shared through getState/setState
 * decides which records are legal next. Counters for items, group items and fields track when one
 * field ends and the next begins.
 */
package com.f1j.ss.pivot;

import com.obvivio.io.Stream;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.io.Constants;
import com.f1j.io.Storage;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifRecords;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcReader;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

/**
 * Each read* handler throws a corrupt-file error when its record arrives in a state it does not
 * accept. Most handlers tie the record's values to m_field, the field being filled.
 */
class BifCacheReader extends BifReaderBase
    implements BifConstants, BifRecords, Constants {
  /**
   * Source of the formula reader and of file-type checks; for F1 files it is also the record
   * reader itself.
   */
  private BifBookReader          m_bookReader;

  /**
   * Field that the next value record is added to; it is replaced by each SxFDB and, once all
   * fields are read, by checkField.
   */
  private CacheField             m_field;
  /**
   * Starts at -1 so the first SxFDB makes it 0. After all fields are read it is reused as a cursor
   * into m_dataIndexes.
   */
  private int                    m_fieldIndex;
  /**
   * Per base field: 0 means no record index is stored in SxDDB, 1 means a byte and 2 means a
   * short.
   */
  private int[]                  m_indexes;
  /**
   * Base fields whose values follow each SxDDB record directly instead of being indexed, in file
   * order; only the first m_dataIndexesCount entries are used.
   */
  private int[]                  m_dataIndexes;

  private int                    m_dataIndexesCount;
  private PTName.Array           m_nameArray;
  private int                    m_itemIndex;
  private int                    m_groupItemIndex;
  /**
   * Cache ID; it names the Excel stream and must match the ID inside SxDB.
   */
  private int                    m_nID;	                        

  private int                    m_numIndexFields;	
  private int                    m_numRecordsExpected;    
  /**
   * -1 until SxDB sets it, so hasReadAllFields stays false before the header is read.
   */
  private int                    m_numFieldsExpected = -1;     
  private int                    m_numFieldsRead;    
  /**
   * Both expectations are -1 between fields and are set from each SxFDB; checkField resets them
   * when a field completes.
   */
  private int                    m_numItemsExpectedForField = -1;
  private int                    m_numGroupItemsExpectedForField = -1;
  
  /**
   * Reused for every SxString so that reading strings does not allocate a new buffer each time.
   */
  private MFCharBuffer            m_cb;

  BifCacheReader(BifReader reader, int nID) throws Exception {
    m_bookReader = reader.getBookReader();
      
    m_cb = new MFCharBuffer();
    m_nID = nID;

    // State 22 is the only state that SxDB, SxDBEx and item formulas accept.
    setState((short) 22);

    m_fieldIndex = -1;

    if (m_bookReader.isF1File()) 
      setReader(m_bookReader);
    else if (m_bookReader.isExcelFile()) {
      // Excel files keep each cache in its own stream under this storage. The stream is named by
      // the ID as four hex digits, so ID 10 opens stream "000A".
      Storage storage = m_bookReader.getRootStorage().
          openStorage("_SX_DB_CUR", 16);
      
      try {
        CharBuffer cb = new CharBuffer();
        cb.appendHex(m_nID, 4);
        try {
          Stream stream = storage.openStream(cb.toString(), 16);
          try {
            setReader(new com.f1j.ss.BifReader(m_bookReader, stream));
          }
          finally {
            stream.release();
          }
        } catch (Exception e) {
          com.f1j.ss.BifReader.throwCorruptFile(e);
        }
      } 
      finally {
        storage.release();
      }
    }
  }

  /**
   * True once the field-definition phase is over. The value handlers then treat their values as
   * record data instead of item lists.
   */
  private boolean hasReadAllFields()  { 
      return m_numFieldsRead == m_numFieldsExpected;
  }

  /**
   * After all fields are read, wraps the data-field cursor back to 0 once it passes the last
   * inline field. With two inline fields the cursor runs 0, 1, 2 and then wraps to 0, so values
   * alternate between the two fields record after record.
   */
  private void checkFieldIndex() {
    if (hasReadAllFields()) {
	if (m_fieldIndex >= m_dataIndexesCount)
	    m_fieldIndex = 0;
    } 
  }

  /**
   * Runs before every record. In the record-data phase it hands out the next inline field
   * round-robin, or null once the cursor has run past the end.
   */
  private void checkField() {
    if (hasReadAllFields())
	m_field = (m_fieldIndex < m_dataIndexesCount) 
	    ? getCache().getField(m_dataIndexes[m_fieldIndex++]) : null;
    else {
	// While fields are still being defined, decides whether the current field is complete. In
	// state 20 both item counts must equal what SxFDB announced. In state 23 (calculated field) a
	// single formula completes it.
	boolean b = false;

	switch (getState()) {
	  case 20:
		b = (m_groupItemIndex == m_numGroupItemsExpectedForField)
		    && (m_itemIndex == m_numItemsExpectedForField);
		break;

	  case 23:
		b = m_itemIndex == 1;
		break;

	  default:
	}

	if (b) {
	    assert m_field != null;
	    m_numItemsExpectedForField = -1;
	    m_numGroupItemsExpectedForField = -1;
	    ++m_numFieldsRead;

	    // The last field has just completed, so the inline-field cursor starts at the first entry
	    // for the record data that follows.
	    if (hasReadAllFields())
		m_fieldIndex = 0;
	}
    }
  }

  void read(CacheImpl cache) throws Exception {
    setCache(cache);

    try {
    // F1 streams begin with an extra leading record of type 2057, which is checked and skipped
    // before the loop.
    if (getReader().isF1File() ) {
	getReader().readRecord();
	if (getReader().getRecordType() != 2057)
	    com.f1j.ss.BifReader.throwCorruptFile();
     }
    for ( boolean next = true; next; ) {
	getReader().readRecord();

	checkField();

	switch (getReader().getRecordType()) {
	  case 10: // EOF
	    next = false;
	    // EOF lets the cache check the records it received against the count that SxDB declared.
	    getCache().verifyCacheValid(m_numRecordsExpected);
	    break;

	  case 198: // SxDB
	    readSxDB(m_nID);
	    break;
			
	  case 290: // SxDBEx
	    readSxDBEx();
	    break;

	  case 199: // SxFDB
	    readSxFDB();
	    break;

	    case 443: // SxFDbType
	      readSxFDbType();
	      break;

	  case 205: // SxString
	    readSxString();
	    break;

	  case 207: // SxNil
	    readSxNil();
	    break;

	  case 202: // SxBool
	    readSxBool();
	    break;

	  case 203: // SxErr
	    readSxErr();
	    break;

	  case 204: // SxInt
	    readSxInt();
	    break;

	  case 201: // SxNum
	    readSxNum();
	    break;

	  case 206: // SxDTR
	    readSxDTR();
	    break;

	  case 200: // SxDDB
	    readSxDDB();
	    break;

	  case 217: // SxISxOper
	    readSxISxOper();
	    break;

	  case 216: // SxRng
	    readSxRng();
	    break;

	  case 249: // SxFmla
	    readSxFmla();
	    break;

	  default:
	    com.f1j.ss.BifReader.throwCorruptFile();
	    break;
	}
    }

    getCache().finishRead();
    } 
	catch (Exception e) {
		assert Debug.logException(e, "Trying to read PT Cache " + m_nID + ", caught exception ");
		throw new InvalidFileException(e);
	}
	finally {
		// Only the Excel path owns a separate stream; the F1 path shares the book reader, which
		// must stay open.
		if (getReader().isExcelFile())
			getReader().releaseStream();
	}
  }


  private void readSxDB(int nID)
      throws InvalidFileException, IOException {
    // The record count is kept for preallocation in SxFDB and for the final check in read().
    getCache().setNumRecords(m_numRecordsExpected = getReader().getInt());

    if ( nID != getReader().getShort() || getState() != 22)
      com.f1j.ss.BifReader.throwCorruptFile();

    // Flag bits 0 to 5 map in order to data-saved, needs-refresh, refresh-on-load, optimized,
    // background query and can-refresh. For example, flags 0x05 sets the first and third.
    int flags = getReader().readExcelWordOrF1Int();
    getCache().setIsDataSavedWithLayout((flags & 1) != 0);
    getCache().setNeedsRefreshed((flags & 2) != 0);
    getCache().setRefreshOnLoad((flags & 4) != 0);
    getCache().setWantOptimizedCache((flags & 8) != 0);
    getCache().setWantBackgroundQuery((flags & 0x10) != 0);
    getCache().setCanRefresh((flags & 0x20) != 0);

    getCache().setRecordsPerDBBlock(getReader().getShort());
    short numBaseFields = getReader().getShort();
    getCache().setNumBaseFields(numBaseFields);
    m_numIndexFields = numBaseFields;
    // The total field count, which includes group and calculated fields, is what hasReadAllFields
    // compares against.
    getCache().setFieldsSize(m_numFieldsExpected = (int)getReader().getShort());

    getReader().getShort();

    short sourceType;
    // The source-type word is mapped to 0 to 3 (1→0, 2→1, 4→2, 0x8000→3). An unknown word falls
    // back to 0 and dumps a stack only when assertions are enabled.
    switch (getReader().getWord()) {
        case 1:
            sourceType = 0; 
            break;

        case 2:
            sourceType = 1; 
            break;

        case 4:
            sourceType = 2;
            break;

        case 0x8000:
            sourceType = 3;
            break;

        default: 
            sourceType = 0;
            assert Debug.dumpStack(); 
            break;
    }  
    getCache().setDataSourceType(sourceType);

    getCache().setLastUser(new CharBuffer(getReader().readString(getReader().getWord())));

    // Both arrays are sized by base fields only, because only base fields carry per-record data.
    m_indexes = new int[m_numIndexFields];
    m_dataIndexes = new int[m_numIndexFields];
  }

  private void readSxDBEx() throws InvalidFileException, IOException {
    if (getState() != 22 )
      com.f1j.ss.BifReader.throwCorruptFile();

    // The date is read only from the header state, and the int after it is skipped.
    getCache().setDate(getReader().getDouble());
    getReader().getInt();
  }
  

  private void readSxFDB() throws InvalidFileException, IOException {
    if (getState() != 22 && getState() != 20 && getState() != 23)
      com.f1j.ss.BifReader.throwCorruptFile();

    // Field positions are implied by order: the first SxFDB is field 0, the next is field 1, and
    // so on.
    ++m_fieldIndex;	

    int fieldFlags =getReader().readExcelWordOrF1Int();
    short groupFieldIndex = getReader().getShort();
    short baseFieldIndex = getReader().getShort();
    // Each skipped value sits just before one of the two counts that are kept.
    getReader().readExcelShortOrF1Int();
    m_numGroupItemsExpectedForField = getReader().readExcelShortOrF1Int();
    getReader().readExcelShortOrF1Int();
    m_numItemsExpectedForField = getReader().readExcelShortOrF1Int();

    boolean bCalc = (fieldFlags & 0x8000) != 0;
    m_field = getCache().makeField(bCalc);
    m_field.setDataFollowsField((fieldFlags & 1) != 0);
    m_field.setDataIsWithIndices((fieldFlags & 2) != 0);
    m_field.setHasAreaRestrictions((fieldFlags & 4) != 0);
    m_field.setHasRelatedGroupField((fieldFlags & 8) != 0);
    m_field.setIsLabelFieldGroup((fieldFlags & 0x10) != 0);
    m_field.setHasDoubleButNoDate((fieldFlags & 0x20) != 0);
    m_field.setAllDoublesAreIntegers((fieldFlags & 0x40) != 0);
    m_field.setHasString((fieldFlags & 0x80) != 0);
    // Bits 0x100 and 0x400 are inverted: clear means all items are strings or all are dates.
    m_field.setAllItemsAreStrings((fieldFlags & 0x100) == 0);
    m_field.setUseLongIndex((fieldFlags & 0x200) != 0);
    m_field.setAllItemsAreDates((fieldFlags & 0x400) == 0);
    m_field.setHasDate((fieldFlags & 0x800) != 0);
    m_field.setIsInnerTextGroup((fieldFlags & 0x1000) != 0);
    m_field.setIsCalculatedField(bCalc);

    m_field.setName(new CharBuffer(getReader().readString(getReader().getWord())));

    // Calculated fields go to state 23, label groups to 25, fields past the base count to 24, and
    // ordinary base fields to 20.
    setState( bCalc ? (short) 23 :
	      m_field.isLabelFieldGroup() ? (short) 25 :
	      m_fieldIndex >= getCache().getNumBaseFields() ?
	      (short) 24 : (short) 20
	      );
	// Base field: size items and register fields without record data

    if ( m_fieldIndex < getCache().getNumBaseFields()) {
      m_field.setItemsSize(m_numItemsExpectedForField);

      if (m_field.hasDataFollowingField()) 
	// index width per record: 1 = byte, 2 = short
  	m_indexes[m_fieldIndex] = m_field.useLongIndex() ? 2 : 1;
      else
  	m_dataIndexes[m_dataIndexesCount++] = m_fieldIndex;

      // Record storage for base fields is preallocated from the SxDB record count.
      m_field.preallocateRecords(m_numRecordsExpected);
    }

    // A group is built for every non-calculated field from its group and base field indexes and
    // the announced group-item count.
    if (!bCalc) {
	m_field.makeGroup(groupFieldIndex, 
			  getCache().getField(baseFieldIndex), 
			  m_numGroupItemsExpectedForField);
    }

    // Each field starts its counts from zero, because checkField compares them with this field's
    // expectations.
    m_itemIndex = 0;
    m_groupItemIndex = 0;
  }

  private void readSxFDbType() throws InvalidFileException, IOException {
    getReader().getShort(); // ignore
  }

  private void readSxNum() throws InvalidFileException, IOException {
    assert m_field != null;
    double value = getReader().getDouble();
    checkFieldIndex();

    // States 20 and 21 add a field item or record value, and state 24 adds a group item. State 26
    // reads the range of a numeric group.
    switch (getState()) {
	  case 20:
	  case 21:
        m_field.factory(value, hasReadAllFields());
        ++m_itemIndex;
        break;

	  case 24:
        m_field.factory(value, hasReadAllFields());
        ++m_groupItemIndex;
        break;

	  case 26:
        // Range values arrive in order: start, end, then step. After the step the field returns to
        // state 20 with m_itemIndex reset, so a sequence 1, 100, 10 sets start 1, end 100 and step
        // 10.
        switch (m_itemIndex++) {
            case 0:
                m_field.setGroupInitialValue(value);
                break;

            case 1:
                m_field.setGroupFinalValue(value);
                break;

            case 2:
                m_field.setGroupIncrement(value);
                setState((short) 20);
                m_itemIndex = 0;
                break;

            default:
                break;
        }
        break;

	  default:
        com.f1j.ss.BifReader.throwCorruptFile();
        break;
    } 
  }

  private void readSxDTR() throws InvalidFileException, IOException {
    assert m_field != null;

    // Year and month are shorts; day, hour, minute and second are single bytes.
    short year = getReader().getShort();
    short month = getReader().getShort();
    int day = getReader().get();
    int hour = getReader().get();
    int min = getReader().get();
    int sec = getReader().get();
  

    checkFieldIndex();
    switch (getState()) {
	  case 20:
	  case 21:
        m_field.factory(year, month, day, hour, min, sec, 
                      hasReadAllFields());
        ++m_itemIndex;
        break;

	  case 24:
        m_field.factory(year, month, day, hour, min, sec,
                      hasReadAllFields());

        ++m_groupItemIndex;
        break;

	  case 26:
        {
            switch (m_itemIndex++) {
                case 0:
                    m_field.setGroupInitialValue(year, month, day, hour, min, sec);
                    break;

                case 1:
                    m_field.setGroupFinalValue(year, month, day, hour, min, sec);
                    break;

                case 2:
                    // A date range may supply only start and end here; its step must come as SxNum
                    // or SxInt.
                    com.f1j.ss.BifReader.throwCorruptFile();
                    break;

                default:
                    break;
				}
        }
        break;

	  default:
		com.f1j.ss.BifReader.throwCorruptFile();
        break;
    }
  }

  private void readSxString() throws InvalidFileException, IOException {
	assert m_field != null;
    m_cb = (MFCharBuffer)getReader().readString(m_cb, getReader().getWord());
    checkFieldIndex();

    switch (getState()) {
	  case 20:
	  case 21:
        m_field.factory(m_cb, hasReadAllFields());
        ++m_itemIndex;
        break;

	  case 24:
        {
	    // For a group item in state 24, a string with no matching item in the base field is added
	    // through the three-argument factory. Otherwise it goes through the ordinary path with the
	    // record-data flag false.
	    CacheField direct = m_field.getBase();
	    if (direct != null && direct.findEquivalentItemByKey(m_cb) == null) m_field.factory(m_cb, null, 0);
	    else m_field.factory(m_cb, false);
            ++m_groupItemIndex;
        }
        break;

	  case 25:
	  {
	    // Label-group items are counted as group items, because state 25 has no plain item
	    // counter.
	    m_field.labelFactory(m_cb, -1, false);
	    ++m_groupItemIndex;
	  } break; 

	  default:
		com.f1j.ss.BifReader.throwCorruptFile();
        break;
    }
  }

  private void readSxNil() throws InvalidFileException, IOException {
	assert m_field != null;
    checkFieldIndex();
    switch (getState()) {
	  case 20:
	  case 21:
	    m_field.factory(hasReadAllFields());
	    ++m_itemIndex;
	    break;

	  case 24:
		m_field.factory(hasReadAllFields());
	    ++m_groupItemIndex;
	    break;

	  default:
		com.f1j.ss.BifReader.throwCorruptFile();
	    break;
	}
  }


  private void readSxBool() throws InvalidFileException, IOException {
    assert m_field != null;
    // Any nonzero short counts as true.
    boolean value = getReader().getShort() != 0;

    checkFieldIndex();
    switch (getState()) {
	  case 20:
	  case 21:
	    m_field.factory(value, hasReadAllFields());
	    ++m_itemIndex;
	    break;

	  case 24:
		m_field.factory(value, hasReadAllFields());
	    ++m_groupItemIndex;
	    break;

	  default:
		com.f1j.ss.BifReader.throwCorruptFile();
	    break;
	}
  }

  private void readSxErr() throws InvalidFileException, IOException {
    assert m_field != null;
    short value = getReader().getShort();

    checkFieldIndex();
    switch (getState()) {
	  case 20:
	  case 21: 
	    // The extra true argument marks the short as an error code rather than a plain number.
	    m_field.factory(value, true, hasReadAllFields());
	    ++m_itemIndex;
	    break;

	  case 24:
		m_field.factory(value, true, hasReadAllFields());
	    ++m_groupItemIndex;
	    break;

	  default:
    com.f1j.ss.BifReader.throwCorruptFile();
	    break;
	}
  }

  private void readSxInt() throws InvalidFileException, IOException {
    assert m_field != null;

    // An integer record is legal only as the step of a range, that is the third value in state 26,
    // and it ends the range the same way SxNum does.
    if ( getState() == 26 && m_itemIndex == 2 ) {
      m_field.setGroupIncrement(getReader().getShort());
      setState((short) 20);
      m_itemIndex = 0;
    } else 
      com.f1j.ss.BifReader.throwCorruptFile();	

  }

  private void readSxDDB() throws InvalidFileException, IOException {
    if (getState() != 20 && getState() != 21
	&& getState() != 23 )
      com.f1j.ss.BifReader.throwCorruptFile();

    // State 21 marks that record data has begun; later value records in this state add record
    // values.
    setState((short) 21);

    // For each indexed base field, reads a one-byte or two-byte item index, following m_indexes,
    // and appends it as this record's value. Fields without an index are skipped, because their
    // values follow as separate value records.
    for(int i = 0; i < m_numIndexFields; i++) {
	if (m_indexes[i] > 0) {
	    int itemIndex = (m_indexes[i] == 1) ? 
		getReader().get() : (int)getReader().getShort();

	    assert getCache().getField(i).getBaseItem(itemIndex) != null;
			
	    getCache().getField(i).addRecord(itemIndex);
	}
    }

    // Resets the cursor so the inline values after this record map to the inline fields from the
    // first one.
    m_fieldIndex = 0;
  }

  private void readSxRng() throws InvalidFileException, IOException {
	if (getState() != 25)
		com.f1j.ss.BifReader.throwCorruptFile();

    setState((short) 26);
    m_itemIndex = 0;

	// Only label groups use the flags: bit 0 keeps the default start, bit 1 keeps the default end,
	// and for date groups bits 2 to 4 give the date type. For example, flags 0x0D gives date type
	// 3 with a default start.
	int flags = getReader().readExcelWordOrF1Int();
	FieldGroup fg = m_field.getFieldGroup();

	if (fg != null && fg instanceof LabelFieldGroup)
	{ // label rule
		LabelFieldGroup lfg = (LabelFieldGroup) fg;
		
		lfg.setUseDefaultInitialValue((flags & 1) != 0);
		lfg.setUseDefaultFinalValue((flags & 2) != 0);

		if (lfg instanceof DateFieldGroup)
			((DateFieldGroup)lfg).setDateType((flags & 0x1c) >> 2);
	}
  } 

  private void readSxISxOper() throws InvalidFileException, IOException {
	if (getState() != 24)
		com.f1j.ss.BifReader.throwCorruptFile();

    setState((short) 20);
    // Reads one mapping entry for each item of the group's base field, so the base field must
    // already hold its items.
    int numberOfItems = m_field.getFieldGroup().getBase().getNumItems();

    int[] mapitems = new int[numberOfItems];
        
    for (int i = 0; i < numberOfItems; i++) { 
      mapitems[i] = getReader().readExcelShortOrF1Int();
    }						

    ((TextFieldGroup )m_field.getFieldGroup()).setIndexes(mapitems);
  } 

  private void readSxFmla() throws Exception {
    if (getState() != 22 && getState() != 23)
      com.f1j.ss.BifReader.throwCorruptFile();

    Formula.Item item = null;
    int nNames;
    CalcFormula formula;
    // From F1 read version 7, formulas are referenced by an int index into the calc reader. Older
    // data stores the formula length and parses the bytes inline at the current position.
    if (getReader().getF1Version() >= Bif.kF1ReadVersion7) {
      formula = readFormulaFromIndex(0);
      nNames = (int)getReader().getShort();
    } else {
      int cbFmla = (int)getReader().getShort();
      nNames = (int)getReader().getShort();
      formula = readFormula(getReader().position(), cbFmla, cbFmla, 0);
    }

    m_nameArray = new PTName.Array();

    // In state 22 the formula belongs to a calculated item. In state 23 it becomes the current
    // calculated field's formula and is registered at the next free slot.
    if (getState() == 22) 
      item = new Formula.Item(formula, m_nameArray);
    else {
      Formula.Field fmla = new Formula.Field((CalcField)m_field, formula, m_nameArray);
      getCache().setFieldFormula(fmla, getCache().getFieldFormulaCount());
      ((CalcField)m_field).setFormula(fmla);
    }
			
    // Each referenced name arrives in its own following record (type 246), which nextRecord moves
    // to before it is parsed.
    for(int i = 0; i < nNames; i++) {
      nextRecord(246);
      readSxName();
    }

    // An item formula is followed by a rule record (type 240) that carries the formula and is
    // added to the cache.
    if (getState() == 22) {
      nextRecord(240);
      Rule rule = readSxRule();
      rule.setData(item);
      getCache().addItemFormula(rule);
    }

    // In state 23 this increment makes checkField treat the calculated field as complete on the
    // next record.
    ++m_itemIndex; 
  }

  private CalcFormula readFormulaFromIndex(int flags) throws Exception {
    int     index = getReader().getInt();

    // An index of -1, or the lack of a calc reader, yields a null formula instead of an error.
    if (index == -1)
      return null;

    CalcReader calcReader = getCalcReader();

    if (calcReader == null)
      return null;

    return calcReader.getFormulaFromIndex(index, flags);
  }

  private CalcFormula readFormula(int pos, int cce, int cb, int flags) throws Exception {
    // The stored length must not be smaller than the parsed-expression length and must lie within
    // the record buffer. A length of 0 gives null.
    if (cb > 0) {
      if (cb < cce || pos + cb > getReader().limit())
        com.f1j.ss.BifReader.throwCorruptFile();

      CalcReader calcReader = getCalcReader();

      if (calcReader != null)
        return calcReader.readFormula(getReader().m_buf_seeJavaDoc, pos,
                                    cce, cb, null, 0, 0, flags);
    }
    return null;
  }

  private CalcReader getCalcReader() {
    return m_bookReader.getCalcReader();
  }
		
  private void readSxName() throws Exception {
    if (getState() != 22 && getState() != 23)
      com.f1j.ss.BifReader.throwCorruptFile();

    int flags;
    PTName name = new PTName();
    flags = getReader().readExcelWordOrF1Int();

    // Bit 1 marks a name error.
    name.setNameError((flags & 2 ) != 0);

    // In a calculated field the name refers to a field by index. In an item formula it is followed
    // by a count of SxPair records that fill in the name just added.
    if ( getState() == 23 ) {
      name.setFieldIndex(getReader().getShort());
      name.setIsItem(false);
      m_nameArray.add(name);
    }
    else {
      m_nameArray.add(name);
      int nNameRef;
       getReader().skip(4);
    nNameRef = getReader().getWord();
      for(int i = 0; i < nNameRef; i++) {
				nextRecord(248);
        readSxPair();
      }
    }
  }

  private void readSxPair() throws Exception {
    if (getState() != 22)
      com.f1j.ss.BifReader.throwCorruptFile();

    // Updates the most recently added name, so each SxPair must come after its SxName.
    assert m_nameArray.getSize() > 0;
    assert !m_nameArray.get(m_nameArray.getSize() - 1).isNameError();
    PTName name = m_nameArray.get(m_nameArray.getSize() - 1);
    name.setIsItem(true);
    name.setFieldIndex(getReader().getShort());
    name.setItemIndex(getReader().readExcelShortOrF1Int());
    getReader().skip(2);
    int flags = getReader().readExcelWordOrF1Int();
    assert (flags & 0x18) != 0x10;
    // Bit 3 selects an item index and bit 4 makes it relative. The assertion rejects the relative
    // bit without the index bit.
    name.setIsItemIndex((flags & 8 ) != 0 );
    name.setIsIndexRelative((flags & 0x10 ) != 0  );
  }

  void releaseStream() throws Exception {
    // Releases only the stream this object opened. When the reader is the book reader itself, as
    // for F1 files, nothing is released.
    if (getReader() != m_bookReader)
        getReader().releaseStream();   
  }

}
