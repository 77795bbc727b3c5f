/*
 * Serializes a pivot cache into a series of typed binary records, written either into the
 * workbook's own writer or into a separate storage stream named after the cache's position. The
 * constructor picks the target writer, and writeCache drives the rest in a fixed order: a header
 * record, the refresh-date record, the calculated-item rules, each field with its group data and
 * items, then per-record data, and a closing empty record. While each field is written, its
 * storage states are set (whether its items follow the field record and whether indexes are
 * short). writeCache reads those states right afterwards to decide how record rows are written.
 * releaseStream releases the separate writer and stream once writing is done.
 */
package com.f1j.ss.pivot;

import com.obvivio.io.Stream;
import com.obvivio.util.Debug;
import com.f1j.io.Storage;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BifRecords;
import com.f1j.ss.Cell;
import com.f1j.ss.DocumentRole;
import com.f1j.util.CharBuffer;

/**
 * Walks a CacheImpl and turns every field, item, group and formula into records through the writer
 * held by BifWriterBase.
 */
public class BifCacheWriter extends BifWriterBase implements BifConstants, BifRecords {

   /**
    * Compared by identity with getWriter() throughout to tell whether the cache is writing into
    * the book's own writer or into a separate one.
    */
   private BifBookWriter m_bookWriter;

   /**
    * Stays null when the cache shares the book writer, or when building the separate writer
    * failed.
    */
   private Stream m_stream;

   private final CacheImpl m_cache;

   /**
       * BifCacheWriter constructor
       */

   BifCacheWriter(Storage aStorage, BifBookWriter aBifWriter, CacheImpl aCache)

          throws Exception {

      // The cache is stored before the branch because the separate stream's name is taken from it.
      m_bookWriter = aBifWriter;

      m_cache      = aCache;

      // For an F1 file the cache records go straight into the workbook output and no stream is
      // created.
      if (m_bookWriter.isF1File()) {

         setWriter(m_bookWriter);
      } else {

         CharBuffer name = new CharBuffer();

         // The name is the cache's index plus one, written in hex with a width argument of 4, so
         // cache index 0 names its stream from the value 1.
         name.appendHex(m_cache.getLegacyNewIndex() + 1, 4);

         String streamName = name.toString();

         m_stream = aStorage.createStream(streamName, 18);

         // If wrapping the new stream in a writer throws, the stream is released and the field
         // cleared, so a later releaseStream will not touch it, and the error is passed on.
         try {

            setWriter(new com.f1j.ss.BifWriter(m_bookWriter, m_stream, false));
         } catch (Exception e) {

            m_stream.release();

            m_stream = null;

            throw e;
         }
      }
   }

   /*
  * Release the created stream
  */

   void releaseStream()

          throws Exception {

      // The book writer's stream belongs to the workbook, so only a separate writer created by the
      // constructor is released here.
      if (getWriter() != m_bookWriter) {

         getWriter().releaseStream();
      }

      if (m_stream != null) {

         m_stream.release();
      }
   }

   /*
  * Get source type as a bit flag instead of an enum
  */

   static int getBifSourceType(short aDataSourceType) {

      // Maps source types 0, 1, 2 and 3 to 1, 2, 4 and 32768. Any other value returns 0 and, only
      // when assertions are enabled, dumps a stack trace.
      int r = 0;

      switch (aDataSourceType) {

      case 0:

         r = 1;

         break;

      case 1:

         r = 2;

         break;

      case 2:

         r = 4;

         break;

      case 3:

         r = 32768;

         break;

      default:

         assert dumpStack();
      }

      return r;
   }

   /*
  * Write pivot cache
  */

   void writeCache()

          throws Exception {

      int baseFieldCount = m_cache.getNumBaseFields();

      int recordCount    = m_cache.getNumRecords();

      int fieldCount     = m_cache.getFieldCount();

      // Both index arrays are sized for the worst case where every base field lands in one list;
      // only the first recordIndexCount and itemIndexCount entries are used.
      int[] recordIndexFields = new int[baseFieldCount];

      int recordIndexCount    = 0;

      int[] itemIndexFields = new int[baseFieldCount];

      int itemIndexCount    = 0;

      // Indexed in step with recordIndexFields rather than by field number, so entry k describes
      // the field stored at recordIndexFields[k].
      boolean[] isLargeField = new boolean[baseFieldCount];

      /*
     * In an F1 file the cache shares the book writer, so it
     * writes its own BOF into the book.
     */

      if (getWriter() == m_bookWriter) {

         // In an F1 file this BOF opens the cache section inside the book; a separate stream gets
         // no BOF here.
         m_bookWriter.writeBOF(
            (short)32767,
            m_bookWriter.isCompressed());
      }

      /*
     * Write the pivot cache info
     */

      getWriter().start(198);

      // Header body: the record count, then the cache's 1-based index as used for the stream name.
      getWriter().putInt(recordCount);

      getWriter().putShort((short)(m_cache.getLegacyNewIndex() + 1));

      // Each cache option sets its own bit; for example, saved data plus refresh on load gives
      // 0x01 | 0x04 = 0x05.
      int cacheFlags = 0;

      if (m_cache.isDataSavedWithLayout()) {

         cacheFlags |= 0x01;
      }

      if (m_cache.needsRefreshed()) {

         cacheFlags |= 0x02;
      }

      if (m_cache.refreshOnLoad()) {

         cacheFlags |= 0x04;
      }

      if (m_cache.needToOptimize()) {

         cacheFlags |= 0x08;
      }

      if (m_cache.queryInBackground()) {

         cacheFlags |= 0x10;
      }

      if (m_cache.refreshEnabled()) {

         cacheFlags |= 0x20;
      }

      getWriter().writeExcelShortOrF1Int(cacheFlags);

      // 8192 / baseFieldCount is integer division, so ceil acts on an integer; 3 base fields give
      // 2730 - 1 = 2729. A cache with zero base fields throws ArithmeticException here.
      getWriter().putShort((short)(int)(com.f1j.math.Math.ceil(8192 / baseFieldCount) - 1.0));

      getWriter().putShort((short)baseFieldCount);

      getWriter().putShort((short)fieldCount);

      // A zero short sits between the field count and the source type.
      getWriter().putShort((short)0);

      int dsType =
         getBifSourceType(m_cache.getDataSourceType());

      // The 32768 source type is written as 1 when the writer's F1 version is older than
      // kF1WriteVersion11 or the document role is VIEW.
      if (dsType == 32768 &&
          (getWriter().getF1Version()
                < Bif.kF1WriteVersion11 ||
           m_bookWriter.getDocumentRole()
                == DocumentRole.VIEW)) {

         dsType = 1;
      }

      getWriter().putShort((short)dsType);

      // prepareString is given a limit of 255; its return value is written as the length, and
      // writeString then emits the prepared text before write() closes the record.
      getWriter().putShort((short)getWriter()

                .prepareString(

                   m_cache.getNameOfLastUser(),

                   255));

      getWriter().writeString();

      getWriter().write();

      /*
     * Write the last refresh date
     */

      getWriter().start(290);

      // The same record also carries the number of calculated-item formulas, and each rule is then
      // written as its own records.
      getWriter().putDouble(m_cache.getLastRefreshDate());

      /**
            * Write the calculated items
            */

      getWriter().putInt(m_cache.getItemFormulaCount());

      getWriter().write();

      for (int i = 0; i < m_cache.getItemFormulaCount(); ++i) {

         write(m_cache.getItemRule(i));
      }

      /**
            * Write the fields and information about the base records/items
            */

      for (int i = 0; i < fieldCount; ++i) {

         // Every field is visited, including non-base fields; resetIndexes runs before the field
         // is written.
         CacheField field = m_cache.getField(i);

         field.resetIndexes();

         // This must come before the hasDataFollowingField check below, because writing a base
         // field is what sets that state.
         write(field);

         // Only base fields take part in record rows. For example, with three base fields where
         // only field 1 stores items inline, recordIndexFields becomes {0, 2} and itemIndexFields
         // becomes {1}.
         if (i < baseFieldCount) {

            if (field.hasDataFollowingField()) {

               recordIndexFields[recordIndexCount] = i;

               isLargeField[recordIndexCount++] =
                  field.useLongIndex();
            } else {

               itemIndexFields[itemIndexCount++] = i;
            }
         }
      }

      /*
     * Write each record's items
     */

      if (m_cache.hasRecords()) {

         // j is declared here and reused by the inner loop for each record.
         for (int j, r = 0; r < recordCount; ++r) {

            // Each record gets one index record holding one index per item-array field. A field
            // with more than 256 items uses a 2-byte index, so 300 items means a short and 200 a
            // byte.
            if (recordIndexCount > 0) {

               getWriter().start(200);

               for (int i = 0; i < recordIndexCount; ++i) {

                  int field = recordIndexFields[i];

                  if (isLargeField[i] == true) {

                     getWriter().putShort(

                        (short)m_cache.getField(field)

                           .getBaseRecord(r)

                           .getLegacyNewIndex());
                  } else {

                     getWriter().put(

                        (byte)m_cache.getField(field)

                           .getBaseRecord(r)

                           .getLegacyNewIndex());
                  }
               }

               getWriter().write();
            }

            // Inline fields write the record's actual item value instead of an index.
            for (j = 0; j < itemIndexCount; ++j) {

               final int field = itemIndexFields[j];

               write(m_cache.getField(field).getBaseRecord(r));

               // The release call sits inside an assert, so it runs only when assertions are
               // enabled.
               assert new Debug.AssertBlock() {

                  @Override
                  protected void run() {

                     m_cache.getField(field).releaseItem();
                  }
               }

               .result();
            }
         }
      }

      // An empty record closes the cache's output.
      getWriter().start(10);

      getWriter().write();
   }

   /*
  * Write a cache field
  */

   private void write(CacheField aField)

          throws Exception {

      getWriter().start(199);

      /*
     * A base field either keeps a separate item array after the
     * field record or stores its items directly with the record
     * indexes, so set those states here.
     */

      if (aField.getLegacyNewIndex() < aField.getCache()

            .getNumBaseFields()) {

         // Grouped fields and fields not using the alternate storage keep an item array after the
         // field record. Other base fields store items inline with the record rows. Non-base
         // fields keep whatever state they already had.
         if (aField.isGrouped() || !aField.useAlternateBifStorage()) {

            aField.setDataFollowsField(true);

            aField.setDataIsWithIndices(false);

            // 0x0100 is 256, so a field with 257 or more items switches to 2-byte indexes.
            aField.setUseLongIndex(aField.getNumItems() > 0x0100);
         } else {

            aField.setDataFollowsField(false);

            aField.setDataIsWithIndices(true);
         }
      }

      int flags = 0;

      // Exactly one of 0x0001 and 0x0002 is set, matching the storage chosen above.
      if (aField.hasDataFollowingField()) {

         flags |= 0x0001;
      } else {

         flags |= 0x0002;
      }

      if (aField.hasAreaRestrictions()) {

         flags |= 0x0004;
      }

      if (aField.hasRelatedGroupField()) {

         flags |= 0x0008;
      }

      if (aField.isLabelFieldGroup()) {

         flags |= 0x0010;
      }

      /*
     * If this field has a field group, it will handle the
     * determination of the base/derived items types.
     */

      if (aField.isGrouped() == false || aField.getFieldGroup().isBase()) {

         // These type bits are computed only for ungrouped fields or fields whose group is the
         // base; a derived grouped field leaves them all clear.
         if (aField.hasDoubleButNoDate()) {

            flags |= 0x0020;
         }

         if (aField.allDoublesAreIntegers()) {

            flags |= 0x0040;
         }

         if (aField.hasString()) {

            flags |= 0x0080;
         }

         if (aField.allItemsAreStrings() == false) {

            flags |= 0x0100;
         }

         if (aField.useLongIndex()) {

            flags |= 0x0200;
         }

         if (aField.allItemsAreDates() == false) {

            flags |= 0x0400;
         }

         if (aField.hasDate()) {

            flags |= 0x0800;
         }
      }

      if (aField.isInnerTextGroup()) {

         flags |= 0x1000;
      }

      if (aField.isCalculatedField()) {

         flags |= 0x8000;
      }

      getWriter().writeExcelShortOrF1Int(flags);

      /*
     * Field group
     */

      if (aField.isCalculatedField()) {

         // A calculated field has no group, so its group section is filled with zeros, its own
         // index and the cache's record count.
         getWriter().putShort((short)0x0000);

         getWriter().putShort((short)aField.getLegacyNewIndex());

         getWriter().writeExcelShortOrF1Int(aField.

            getCache().getNumRecords());

         getWriter().writeExcelShortOrF1Int(0x00000000);

         getWriter().writeExcelShortOrF1Int(0x00000000);

         getWriter().writeExcelShortOrF1Int(0x00000000);

      } else {

         // Writes the related/base indexes and the four item counts into this same field record.
         write(

            aField.getFieldGroup(),

            aField.hasDataFollowingField(),

            aField);
      }

      /*
     * Field name
     */

      getWriter().putShort((short)

         getWriter().prepareString(aField.getName(), 255));

      // The field name is prepared with a 255 limit, emitted, and the field record is closed.
      getWriter().writeString();

      getWriter().write();

      /*
     * Specific data
     */

      getWriter().start(443);

      // A separate record holding one zero short follows every field record.
      getWriter().putShort((short)0x0000);

      getWriter().write();

      // Group data or a calculated field's formula goes before the field's own items.
      writeSpecificData(aField);

      /*
     * Base items
     */

      if (aField.hasDataFollowingField()) {

         // Items are written here only for fields with an item array; inline fields write theirs
         // per record in writeCache.
         for (int i = 0, len = aField.getNumItems(); i < len; ++i) {

            write(aField.getItem(i));
         }
      }

      // The text-group index map comes last, after the base items.
      writeSpecificData2(aField);
   }

   /*
  * Write field group data
  */

   private void write(
      FieldGroup aFieldGroup,
      boolean aHasDataFollowingField,
      CacheField aField)

          throws Exception {

      // With no field group, both indexes and the derived/text counts stay zero.
      short relatedFieldIdx = 0;

      short baseFieldIdx = 0;

      int numDerived  = 0;

      int numTextBase = 0;

      /*
     * If the base field has an item array, let the cache know how
     * many items it has. If it doesn't, then the cache expects
     * NULL items for the base items.
     */

      int numItems   = aHasDataFollowingField

                       ? aField.getNumItems()

                       : 0;

      // Like numItems, this is the field's item count when it has an item array and 0 otherwise.
      int numBase    = aHasDataFollowingField

                       ? aField.getNumItems()

                       : 0;

      if (aFieldGroup != null) {

         final CacheField groupField =

         aFieldGroup.getField();

         if (aFieldGroup instanceof BaseTextFieldGroup) {

            /*
                * base text field
                */

            relatedFieldIdx =

            (short)aFieldGroup.getRelated().getLegacyNewIndex();

            // For a base text group the counts come from the group's field, not from aField.
            numItems =

            groupField.hasDataFollowingField()

            ? groupField.getNumItems()

            : 0;

            numBase = numItems;
         } else if (aFieldGroup instanceof DateFieldGroup) {

            /*
                * derived date field
                */

            relatedFieldIdx =

            (short)

               (groupField.hasDate()

                ?

                (

                aFieldGroup.getRelated() == null

                ? 0

                : aFieldGroup.getRelated().getLegacyNewIndex())

                : 0);

            // A date group over real dates writes its related field and a zero base index;
            // otherwise it writes the base field's index and a zero related index.
            baseFieldIdx =

            (short)

               (groupField.hasDate()

                ? 0

                : aFieldGroup.getBase().getLegacyNewIndex());

            // The nested assignments all store the derived item count, so numItems equals
            // numDerived.
            numItems =

            (numItems =

            (numDerived = aFieldGroup.getNumDerivedItems()));

            numBase =

            groupField.hasDate()

            ? aFieldGroup.getNumBaseItems()

            : 0;
         } else if (aFieldGroup instanceof NumberFieldGroup) {

            /*
                * derived number field
                */

            relatedFieldIdx = baseFieldIdx = (short)0;

            numItems =

            (numItems =

            (numDerived = aFieldGroup.getNumDerivedItems()));

            // A number group reports its base item count as numBase and zero indexes.
            numBase = aFieldGroup.getNumBaseItems();
         } else if (aFieldGroup instanceof TextFieldGroup) {

            /*
                * derived text field
                */

            relatedFieldIdx =

            (short)

               (aFieldGroup.getRelated() == null

                ? 0

                : aFieldGroup.getRelated().getLegacyNewIndex());

            baseFieldIdx =

            (short)aFieldGroup

               .getBase().getLegacyNewIndex();

            numItems =

            (numItems =

            (numDerived = aFieldGroup.getNumDerivedItems()));

            // A derived text group reports its base items in numTextBase and leaves numBase at
            // zero.
            numTextBase = aFieldGroup.getNumBaseItems();

            numBase = 0;
         } else {

            // Any other group type keeps the counts computed before the branch and asserts.
            assert dumpStack();
         }
      }

      // These six values are written in a fixed order into the field record that is still open.
      getWriter().putShort(relatedFieldIdx);

      getWriter().putShort(baseFieldIdx);

      getWriter().writeExcelShortOrF1Int(numItems);

      getWriter().writeExcelShortOrF1Int(numDerived);

      getWriter().writeExcelShortOrF1Int(numTextBase);

      getWriter().writeExcelShortOrF1Int(numBase);
   }

   /*
  * Write specific data part 1 (items that precede the base items)
  */

   private void writeSpecificData(CacheField aField)

          throws Exception {

      // A field group takes precedence; the formula branch is reached only for ungrouped
      // calculated fields, which are cast to CalcField.
      FieldGroup group = aField.getFieldGroup();

      if (group != null) {

         writeSpecificData(group);
      } else if (aField.isCalculatedField()) {

         write(((CalcField)aField).getFormula());
      }
   }

   /*
  * Write specific data part 2 (items that follow the base items)
  */

   private void writeSpecificData2(CacheField aField)

          throws Exception {

      FieldGroup group = aField.getFieldGroup();

      if (group != null) {

         writeSpecificData2(group);
      }
   }

   private void writeSpecificData(FieldGroup aFieldGroup)

          throws Exception {

      // Only label groups write anything here; other group types add no records.
      if (aFieldGroup instanceof LabelFieldGroup) {

         final LabelFieldGroup labelGroup = (LabelFieldGroup)aFieldGroup;

         /*
              * write the derived items first
              */

         for (int i = 0, len = labelGroup.getNumDerivedItems();

                 i < len; ++i) {

            // Derived items go before the range record.
            write(labelGroup.getDerivedItem(i));
         }

         getWriter().start(216);

         int options = 0;

         if (labelGroup.useDefaultInitialValue() == true) {

            options |= 0x01;
         }

         if (labelGroup.useDefaultFinalValue() == true) {

            options |= 0x02;
         }

         if (aFieldGroup instanceof DateFieldGroup) {

            final DateFieldGroup group = (DateFieldGroup)labelGroup;

            // The range values are read first so they can be written as date records after the
            // options record closes.
            final long initialValue = group.getInitialValueAsLong();

            final long finalValue   = group.getFinalValueAsLong();

            // The date type indexes conversionBits, whose entry is merged into the option bits.
            options |= conversionBits[group.getDateType()];

            getWriter().writeExcelShortOrF1Int(options);

            getWriter().write();

            write(initialValue);

            write(finalValue);

            getWriter().start(204);

            // The increment is opened as a new record here and closed by the shared write() after
            // the branch.
            getWriter().putShort((short)(int)group.getIncrement());
         } else if (aFieldGroup instanceof NumberFieldGroup) {

            final NumberFieldGroup group =

            (NumberFieldGroup)labelGroup;

            getWriter().writeExcelShortOrF1Int(options);

            getWriter().write();

            // Initial, final and increment values each get their own double record; the last one
            // is closed by the shared write() below.
            getWriter().start(201);

            getWriter().putDouble(group.getInitialValue());

            getWriter().write();

            getWriter().start(201);

            getWriter().putDouble(group.getFinalValue());

            getWriter().write();

            getWriter().start(201);

            getWriter().putDouble(group.getIncrement());
         } else {

            assert dumpStack();
         }

         getWriter().write();
      }
   }

   private void writeSpecificData2(FieldGroup aFieldGroup)

          throws Exception {

      if (aFieldGroup instanceof TextFieldGroup) {

         TextFieldGroup field = (TextFieldGroup)aFieldGroup;

         getWriter().start(217);

         // One value is written per base item of the group's base field, read from getIndexes, so
         // that array must hold at least that many entries.
         for (int i = 0, len = field

               .getBase().getNumBaseItems(),

                 items[] = field.getIndexes(); i < len; ++i) {

            getWriter().writeExcelShortOrF1Int(items[i]);
         }

         getWriter().write();
      }

   }

   /*
  * Write one of the base (or derived) items of a field
  */

   private void write(CacheItem anItem)

          throws Exception {

      // Each item kind maps to its own record; a blank is an empty record, and a boolean is
      // written as 1 or 0.
      if (anItem instanceof CacheBlank) {

         getWriter().start(207);

         getWriter().write();
      } else if (anItem instanceof CacheBool) {

         CacheBool item = (CacheBool)anItem;

         getWriter().start(202);

         getWriter().putShort((short)(item.getValueAsBoolean() ? 1 : 0));

         getWriter().write();
      } else if (anItem instanceof CacheDateTime) {

         // Date-times have no record of their own here and go through the packed-date writer.
         write(((CacheDateTime)anItem).getValueAsDateLong());
      } else if (anItem instanceof CacheDouble) {

         CacheDouble item = (CacheDouble)anItem;

         getWriter().start(201);

         getWriter().putDouble(item.getValueAsDouble());

         getWriter().write();
      } else if (anItem instanceof CacheError) {

         CacheError item = (CacheError)anItem;

         getWriter().start(203);

         // The stored error value is converted by Cell.cvtToExcelError before it is written.
         getWriter().putShort(Cell.cvtToExcelError((short)item.getValue()));

         getWriter().write();
      } else if (anItem instanceof CacheString) {

         CacheString item = (CacheString)anItem;

         getWriter().start(205);

         getWriter().putShort((short)getWriter()

               .prepareString(item.getValue(), 255));

         getWriter().writeString();

         getWriter().write();
      } else {

         assert dumpStack();
      }
   }

   /**
    * For dateCvt 0x1122334455667788 this writes the shorts 0x1122 and 0x3344, then the bytes 0x55,
    * 0x66, 0x77 and 0x88.
    */
   private void write(long dateCvt)

          throws Exception {

      /*
     * Write a packed date/time value as two shorts followed by
     * four bytes, highest bits first.
     */

      getWriter().start(206);

      getWriter().putShort((short)((dateCvt >> 48) & 0xFFFF));

      getWriter().putShort((short)((dateCvt >> 32) & 0xFFFF));

      getWriter().put((byte)((dateCvt >> 24) & 0xFF));

      getWriter().put((byte)((dateCvt >> 16) & 0xFF));

      getWriter().put((byte)((dateCvt >> 8) & 0xFF));

      getWriter().put((byte)(dateCvt & 0xFF));

      getWriter().write();
   }

   @Override
   protected void write(Rule aRule)

          throws Exception {

      // The rule's formula item is written before the base class writes the rest of the rule.
      write(aRule.getFormulaItem());

      super.write(aRule);
   }

   /**
       * Write a formula to either the bif or F1
       */

   protected void write(Formula aFormula)

          throws Exception {

      getWriter().start(249);

      // The F1 branch writes the formula's index (-1 when there is none) and the name count; the
      // other branch writes the prepared formula's length, the name count and then the formula
      // bytes.
      if (getWriter().isF1File()) {

         /*
                * F1 expects the formula ref first.
                */

         final int formulaRef = (aFormula.getFormula() == null)

                                ? -1

                                : aFormula.getFormula().getLegacyNewIndex();

         getWriter().putInt(formulaRef);

         getWriter().putShort((short)aFormula.getNameCount());

      } else {

         /*
                * XLS expects the formula itself
                */

         getWriter().putShort(

            (short)getWriter().prepareFormula(

               aFormula.getFormula(),

               0,

               0,

               0));

         getWriter().putShort((short)aFormula.getNameCount());

         getWriter().writeFormula();
      }

      getWriter().write();

      /**
            * Formula Names
            */

      for (int i = 0; i < aFormula.getNameCount(); ++i) {

         // Each name gets its own record, whose layout depends on whether it is an error, an item
         // reference or a field reference.
         getWriter().start(246);

         PTName name = aFormula.getName(i);

         // A name error is written as option 0x02, -1 and a zero count, with no records after it.
         if (name.isNameError()) {

            /*
                   * Name error
                   */

            getWriter().writeExcelShortOrF1Int(0x02);

            getWriter().putInt(-1);

            getWriter().putShort((short)0);

            getWriter().write();
         } else if (aFormula instanceof Formula.Field == false) {

            /*
                   * CacheItem reference - declare an array of 1 item
                   */

            getWriter().writeExcelShortOrF1Int(0x00);

            getWriter().putInt(-1);

            // An item reference declares a count of 1, which the single item record below
            // supplies.
            getWriter().putShort((short)0x0001);

            getWriter().write();

            /*
                   * CacheItem
                   */

            getWriter().start(248);

            getWriter().putShort((short)name.getField().getLegacyNewIndex());

            // Writes the raw index when the name holds one, and otherwise the referenced item's
            // own index.
            getWriter().writeExcelShortOrF1Int(name.isItemIndex()

                                               ? name.getItemIndex()

                                               : name.getItem()

                                                  .getLegacyNewIndex());

            getWriter().putShort((short)0);

            int flags = 0;

            // 0x08 marks an index-based name and 0x10 a relative one; a relative index name gets
            // 0x18.
            if (name.isItemIndex()) {

               flags |= 0x08;
            }

            if (name.isIndexRelative()) {

               flags |= 0x10;
            }

            getWriter().writeExcelShortOrF1Int(flags);

            getWriter().write();
         } else {

            /*
                   * Field reference
                   */

            getWriter().writeExcelShortOrF1Int(0x00);

            // A field reference names only the field and writes -1 where an item would go, with no
            // item record after it.
            getWriter().putShort((short)name.getField().getLegacyNewIndex());

            getWriter().putShort((short)-1);

            getWriter().putShort((short)0x0000);

            getWriter().write();
         }
      }
   }
}
