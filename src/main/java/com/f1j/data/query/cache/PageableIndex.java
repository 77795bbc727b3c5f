/*
 * Builds and persists a sorted index over the rows of a pageable row cache, recording each
 * incoming row only by its arrival ordinal (0, 1, 2, ...) and ordering those ordinals by the
 * cached rows they point to. While rows arrive, onRow feeds ordinals into a compactable value set
 * whose handles compare through the shared m_rowComparator, which breaks ties by ordinal so every
 * row stays distinct. onEnd then makes one pass over that set to fill a persisted array of all
 * sorted ordinals and an array of the first ordinal of each distinct value, swapping in the plain
 * comparator for that pass so equal values compare equal. commit and read save and restore these
 * records in a VALUESET file named after the index file. next() walks the sorted rows through one
 * repositioned row viewer.
 */
package com.f1j.data.query.cache;

import com.obvivio.io.StreamContext;
import com.obvivio.util.ChunkRecord;
import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.Extent;
import com.obvivio.util.Index;
import com.obvivio.util.IndirectIndex;
import com.obvivio.util.TargetChunk;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.SortingModel;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidFileException;
import com.f1j.util.QualifiedName;
import com.f1j.util.SharedObj;
import com.f1j.util.array.IntegerTargetChunk;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

class PageableIndex extends RowCacheIndex {

   /**
    * Created after super(...) returns but before the constructor body runs, so IndexValues can
    * call the inherited getFileName() and getGroup() while it builds its records.
    */
   private final IndexValues m_indexValues= new IndexValues();
   /**
    * Not final: UniqueRowValueSet.onEnd swaps it for the plain comparator during its pass and then
    * restores it, and PrimaryRowHandle reads this field on every comparison, so the swap changes
    * how all handles order.
    */
   private PageableRowCache.RowComparator m_rowComparator;
   /**
    * Kept apart from the wrapper so findUnique can build an indirect comparator from the model's
    * plain comparator.
    */
   private final Comparator m_comparator;

   protected PageableIndex(SortingModel model, QualifiedName fileName, PageableRowCache cache) {
      super(cache, fileName, model);
      // The model's comparator is stored and wrapped in one step; the wrapper asks the cache
      // reached through m_cache for its row comparator, so the cache passed to super(...) must be
      // usable here.
      m_rowComparator= new RowComparatorImpl(m_comparator= model.getComparator());
      setRowSourceForData(m_indexValues);
      // Resets the ordinal counter to zero and clears any iterator before the first row arrives.
      m_indexValues.rewind();
   }

   private PageableRowCache getPageableRowCache() {
      return (PageableRowCache)m_cache;
   }

   protected RewindableRowSource getRewindableRowSource() { return m_indexValues; }

   public void onRow(Row row) {
      assert !isCacheFilled();
      // The row's content is not read; only its arrival position is kept, and that ordinal is what
      // gets sorted.
      m_indexValues.put(row);
   }

   /**
    * The superclass finishes first; the value set then completes, closes its temporary record and
    * builds the sorted and unique arrays. A failure in that pass is stored rather than thrown, so
    * it is rethrown here, and an IOException is wrapped as an F1Exception.
    */
   public void onEnd() throws F1Exception {
      super.onEnd();
      try {
         m_indexValues.m_factory.m_valueSet.onEnd();
         if (m_indexValues.m_factory.m_valueSet.m_uniqueValueSet.m_error != null)
            throw m_indexValues.m_factory.m_valueSet.m_uniqueValueSet.m_error;
      }
      catch (IOException e) {
         throw new F1Exception(e);
      }
   }

   public void commit() throws IOException, F1Exception {
      // Superclass data is committed before the permanent, sorted and unique records.
      super.commit();
      m_indexValues.commit();
   }

   public void read(boolean anyOpenMode) throws IOException {
      // The value set and both arrays are restored from the VALUESET records after the superclass
      // reads its own data.
      super.read(anyOpenMode);
      m_indexValues.read();
   }

   /**
    * Custom Comparator which also uses the row index as a secondary sort criteria since uniqueness
    * is not guaranteed using only the property field value.
    */
   protected class RowComparatorImpl implements PageableRowCache.RowComparator {
      /**
       * Orders by field value alone; UniqueRowValueSet.onEnd reads this field to install it during
       * its pass.
       */
      final PageableRowCache.RowComparator m_rowComparator;
      RowComparatorImpl(Comparator comparator) {
         m_rowComparator= getPageableRowCache().createRowComparator(comparator);
      }

      public int compare(int i1, int i2) {
         // Equal values fall back to ordinal order, so distinct rows never compare as 0: rows 3
         // and 7 with the same value give 3 - 7 = -4, putting row 3 first.
         int x= m_rowComparator.compare(i1, i2);
         if (x == 0)
            x= i1 - i2;
         return x;
      }

      public int compare(int index, Row row) {
         // Comparing against a probe row has no tie-break, so a lookup can report an exact match.
         return m_rowComparator.compare(index, row);
      }
   }

   /**
    * IndexValues object uses four chunk records.  m_sortedIndexes and m_uniqueIndexes store the indexes into the query cache:
    * m_sortedIndexes holds all of the sorted data rows, m_uniqueIndexes the rows with distinct values.
    */
   private class IndexValues extends SharedObj implements RewindableRowSource {

      /**
       * Serves as the index's rewindable row source. Every chunk record gets a residency limit of
       * Integer.MAX_VALUE, and all four records use chunks of 8192 entries.
       */
      private static final int kMaxResidency= Integer.MAX_VALUE;
      private static final int kTemporaryValueSetChunkSize= 8192;
      private static final int kPermanentValueSetChunkSize= 8192;
      private static final int kSortedIndexesChunkSize= 8192;
      private static final int kUniqueIndexesChunkSize= 8192;

      protected static final String kValueSet= "VALUESET";
      /**
       * Row viewer from the last successful next(); null before the first call, after rewind and
       * once the rows run out.
       */
      private Row m_currentRow;
      private Iterator m_rowIter;
      private final HandleFactory m_factory;
      /**
       * Ordinal counter for incoming rows; put hands it to the value set and then advances it, so
       * the first row is 0.
       */
      private final Index m_index= new Index();
      private final QualifiedName m_valueSetFileName;

      private IndexValues() {
         // The temporary record uses no file; the permanent, sorted and unique records all share
         // this name, derived from the index file name.
         m_valueSetFileName= QualifiedName.create(kValueSet, getFileName());
         m_factory= new HandleFactory();
         m_factory.init();
      }

      private void checkRow() throws F1Exception {
         // Reading a field with no current row raises an F1Exception instead of failing on null.
         if (m_currentRow == null)
            throw new F1Exception((short)39);
      }

      private void put(Row row) {
         // The same Index object is passed for every row; putIndex turns its current value into a
         // handle before the increment.
         m_factory.getHandle(m_index);
         m_index.increment();
      }

      private Iterator getRowIterator() {
         // Created on first use and kept until rewind() drops it, so repeated next() calls
         // continue one walk.
         if (m_rowIter == null)
            m_rowIter= iterator();
         return m_rowIter;
      }

      public Iterator iterator(FieldValue fieldValue, RowCache.ECondition condition) {
         return null;
      }

      private StreamContext getStreamContext(QualifiedName aFile) {
         // A null name yields a context with a null file, which is how the temporary record is
         // built.
         return new StreamContext(aFile == null ? null : aFile.getFile(), "");
      }

      private ChunkRecord createChunkRecord(int iSize, QualifiedName aFile) {
         // Each record's chunk is a RowHandleArray, so the records store handles as plain
         // integers.
         return new ChunkRecord(getStreamContext(aFile), m_factory.createChunk(iSize), kMaxResidency);
      }

      private void commit() throws IOException {
         m_factory.commit();
      }

      private void read() throws IOException {
         m_factory.read();
      }

      public Iterator iterator() {
         // Yields rows in sorted order, each as a row viewer positioned on that row's ordinal.
         return m_factory.getRowValueSet().getRowSetIterator();
      }

      public void rewind() {
         // With the iterator cleared, the next call to next() starts again from the first sorted
         // row.
         m_rowIter= null;
         m_currentRow= null;
         m_index.set(0);
      }

      public void close(boolean force) throws F1Exception {
         try {
            // Close failures surface as InvalidFileException. A fresh value set then replaces the
            // closed one, so loading can start again from empty.
            m_factory.m_valueSet.close();
         }
         catch (IOException e) {
            throw new InvalidFileException(e);
         }
         m_factory.reset();
         rewind();
      }

      public boolean next() throws F1Exception {
         Iterator iter= getRowIterator();
         assert iter != null : "Did you forget to call rewind after constructing?";
         boolean x;
         // Because the collector reuses one viewer, m_currentRow is the same object after each
         // step, repositioned on the next row's ordinal.
         if (x= iter.hasNext())
            m_currentRow= (Row)iter.next();
         else
            m_currentRow= null;
         return x;
      }

      public void close() throws F1Exception {
         close(false);
      }

      public FieldValue getFieldValue(int iElement) throws F1Exception {
         // Requires a prior next() that returned true.
         checkRow();
         return m_currentRow.getFieldValue(iElement);
      }

      public QueryMetaData getMetaData() {
         return PageableIndex.this.getMetaData();
      }

      public Row getRow() {
         return m_currentRow;
      }

      /**
       * Abstracts dependencies between ValueHandle and RowHandle.
       */
      private class HandleFactory {

         /**
          * Turns stored integers back into RowHandles when chunks are read.
          */
         private RowHandle.Collection m_handleCollection;
         /**
          * Replaced by reset(), so code reaches the value set through this field instead of
          * keeping its own reference.
          */
         private RowValueSet m_valueSet;

         private void init() {
            // The collection is built before the first value set; each value set also builds a
            // separate collection of its own.
            m_handleCollection= createHandleCollection();
            reset();
         }

         private void reset() {
            m_valueSet= new RowValueSet();
         }

         private RowValueSet getRowValueSet() {
            return m_valueSet;
         }

         private TargetChunk createChunk(int iSize) {
            return new RowHandleArray(iSize);
         }

         private RowHandle.Collection createHandleCollection() {
            // Each call makes a new PrimaryRowHandle in a one-element collection, so the factory
            // and each value set hold distinct handle objects.
            PrimaryRowHandle primaryHandle= new PrimaryRowHandle(getGroup());
            return new RowHandle.Collection(new RowHandle[]{primaryHandle});
         }

         /**
          * Creation of ValueHandle is done by ValueSet via put().
          */
         public ValueHandle getHandle(Index value) {
            // Adds the ordinal currently held by value to the value set and returns the handle it
            // is stored under.
            return getRowValueSet().putIndex(value);
         }

         /**
          * Creation of RowHandle from ValueHandle is done by RowHandle factory.
          */
         public RowHandle getRowHandle(Index value) {
            return m_handleCollection.getRowHandle(value);
         }

         public RowHandle getRowHandle(int value) {
            return m_handleCollection.getRowHandle(value);
         }

         private void commit() throws IOException {
            m_valueSet.commit();
         }

         private void read() throws IOException {
            m_valueSet.read();
         }

         /**
          * Integer chunk that stores each RowHandle as its integer handle and rebuilds a RowHandle
          * through the factory's collection when a slot is read.
          */
         private class RowHandleArray extends IntegerTargetChunk {
            RowHandleArray(int iSize) {
               super(iSize);
            }

            public RowHandle getRowHandle(int i) {
               return HandleFactory.this.getRowHandle(getInteger(i));
            }

            public Object get(int i) {
               return getRowHandle(i);
            }

            public void add(Object object) throws com.obvivio.util.ChunkArray.Chunk.OverflowException {
               // Only RowHandles are accepted; anything else fails the cast. An OverflowException
               // signals a full chunk.
               add(((RowHandle)object).getHandle());
            }

            public com.obvivio.util.ChunkArray.Chunk replicate() {
               // A replica is an empty array with the same capacity, not a copy of the contents.
               return new RowHandleArray(maxSize());
            }

            public void put(int i, Object object) {
               assert object instanceof RowHandle;
               put(i, ((RowHandle)object).getHandle());
            }
         }

         /**
          * An instance of ValueSet uses the same instance of RowHandle.Collection
          * to create ValueHandle instances.
          */
         private class RowValueSet implements ValueSet {

            /**
             * Used by putIndex to wrap ordinals; separate from the factory's collection.
             */
            private final RowHandle.Collection m_handles= createHandleCollection();
            private final UniqueRowValueSet m_uniqueValueSet;
            private final CompactableValueSet m_set;
            /**
             * Holds the set while rows arrive; it has no file, and onEnd closes it and sets the
             * field to null.
             */
            private ChunkRecord m_temporaryRecord= createChunkRecord(kTemporaryValueSetChunkSize, null);
            /**
             * Backed by the VALUESET file and supplies the set's compacting chunk; of the two set
             * records, only this one is committed and read back.
             */
            private final ChunkRecord m_permanentRecord= createChunkRecord(kPermanentValueSetChunkSize, m_valueSetFileName);

            RowValueSet() {
               // Field initializers run before this body, so both records already exist. The set
               // starts on the temporary record's chunk and takes a chunk from the permanent
               // record whenever it compacts.
               m_set= new CompactableValueSet(m_temporaryRecord.makePersistent()) {
                  protected com.obvivio.util.ChunkArray.Chunk getCompactingChunk(int iChunkSize) {
                     return m_permanentRecord.makePersistent();
                  }
               };
               m_uniqueValueSet= new UniqueRowValueSet();
            }

            private void close() throws IOException {
               // The temporary record is already null after onEnd, so only a load that never
               // reached onEnd closes it here.
               if (m_temporaryRecord != null)
                  m_temporaryRecord.close();
               m_permanentRecord.close();
               m_uniqueValueSet.close();
            }

            public ValueHandle putIndex(Index value) {
               assert value != null;
               // The handle's compareTo goes through m_rowComparator, so the set places the
               // ordinal by the row's field value and then by ordinal.
               RowHandle handle= m_handles.getRowHandle(value);
               ValueHandle v= put(handle);
               assert v == handle;
               return v;
            }

            private Iterator getRowSetIterator() {
              return Collections.collect(
                    iterator(),
                    new Collections.Collector() {
                       // One viewer serves every element: each collect repositions it and returns
                       // it again, so a caller must finish with one element before advancing.
                       private final RowCache.RowViewer m_row= getPageableRowCache().createRowViewer();
                       public Object collect(Object object) {
                          // getValue returns a shared Index, so its int is read at once.
                          Index v= (Index)((RowHandle)object).getValue();
                          m_row.setRowIndex(v.get());
                          return m_row;
                       }
                    });
            }

            private void commit() throws IOException {
               m_permanentRecord.commit();
               m_uniqueValueSet.commit();
            }

            private void read() throws IOException {
               // The set is rebuilt from the permanent record's chunk, then the sorted and unique
               // arrays from theirs.
               m_set.init(m_permanentRecord.read());
               m_uniqueValueSet.read();
            }

            private void onEnd() throws IOException {
               // The set finishes before its temporary record closes, since the set was started on
               // that record's chunk. Nulling the field makes a second onEnd fail on close, so
               // this runs once per load.
               m_set.onEnd();
               m_temporaryRecord.close();
               m_temporaryRecord= null;
               m_uniqueValueSet.onEnd(iterator());
            }

            public ValueHandle put(ValueHandle handle) {
               assert handle instanceof RowHandle;
               return m_set.put(handle);
            }

            public Iterator iterator() {
               return m_set.iterator();
            }

            private class UniqueRowValueSet implements ValueSet {

               /**
                * Both arrays keep their chunks in the same VALUESET file as the permanent record,
                * each through its own stream context.
                */
               private final ChunkRecord m_sortedIndexesRecord= createChunkRecord(kSortedIndexesChunkSize, m_valueSetFileName);
               private final ChunkRecord m_uniqueIndexesRecord= createChunkRecord(kUniqueIndexesChunkSize, m_valueSetFileName);
               private final ChunkArray m_sortedIndexes= new ChunkArray(m_sortedIndexesRecord.makePersistent()) {
                  public void onValue(ValueHandle value) {
                     try {
                        // Every value from the pass is appended, so this array lists all ordinals
                        // in sorted order.
                        add(value);
                     }
                     catch (com.obvivio.util.ChunkArray.Chunk.OverflowException x) {
                        // Overflow is only logged, and only when assertions are enabled, since an
                        // assert expression is not evaluated otherwise; the value is dropped
                        // either way.
                        assert Debug.logException(x);
                     }
                  }
               };

               /**
                * Both wrap the sorted array and are built when onEnd's pass ends; findUnique hands
                * them to the indirect comparator.
                */
               private IndirectIndex m_index1;
               private IndirectIndex m_index2;
               /**
                * Failure from the onEnd pass, kept so PageableIndex.onEnd can rethrow it.
                */
               private F1Exception m_error;

               private final ChunkArray m_uniqueIndexes= new ChunkArray(m_uniqueIndexesRecord.makePersistent()) {
                  private ValueHandle m_prevHandle= null;
                  private int currentIndex= 0;

                  // Adds the first value and then only values that differ from the one before, so
                  // for sorted values A, A, B, C, C it keeps the first A, B and the first C. This
                  // depends on the plain comparator being installed during the iteration. The
                  // iteration may hand the same handle on for each value, so a copy is kept.
                  public void onValue(ValueHandle value) {
                     try {
                        if (m_prevHandle != null) {
                           if (value.compareTo(m_prevHandle) != 0) {
                              add(value);
                              m_prevHandle= (ValueHandle)((RowHandle)value).clone();
                           }
                        }
                        else {
                           add(value);
                           m_prevHandle= (ValueHandle)((RowHandle)value).clone();
                        }
                        currentIndex += 1;
                     }
                     catch (com.obvivio.util.ChunkArray.Chunk.OverflowException x) {
                        assert Debug.logException(x);
                     }
                  }
               };

               private void close() throws IOException {
                  m_sortedIndexesRecord.close();
                  m_uniqueIndexesRecord.close();
               }

               private void commit() throws IOException {
                  m_sortedIndexesRecord.commit();
                  m_uniqueIndexesRecord.commit();
               }

               private void read() throws IOException {
                  m_sortedIndexes.init(m_sortedIndexesRecord.read());
                  m_uniqueIndexes.init(m_uniqueIndexesRecord.read());
               }

               private void onEnd(Iterator iter) {
                  // The handler walks the finished set for this index and passes each value to the
                  // registered listeners.
                  ValueHandle.Handler handler= new ValueHandle.Handler(PageableIndex.this, iter);

                  handler.addListener(m_sortedIndexes);

                  handler.addListener(m_uniqueIndexes);
                  assert m_rowComparator instanceof RowComparatorImpl;
                  // The cast holds only while the wrapper installed by the constructor is in
                  // place.
                  RowComparatorImpl r= (RowComparatorImpl)m_rowComparator;

                  // iterate with the plain comparator so equal values compare as equal
                  m_rowComparator= r.m_rowComparator;
                  // Without the swap, RowComparatorImpl would give rows 3 and 7 of equal value -4
                  // instead of 0, and the unique array would keep every row.
                  try {
                     handler.iterate();
                  }
                  catch (F1Exception f1Exception) {
                     // The error is stored rather than thrown; the log call runs only with
                     // assertions enabled.
                     assert Debug.logException(f1Exception);
                     m_error= f1Exception;
                  }
                  finally {
                     // The tie-breaking comparator comes back even after a failure, so later
                     // inserts and compareTo calls order by ordinal again.
                     m_rowComparator= r;
                     m_index1= new IndirectIndex(null, m_sortedIndexes);
                     m_index2= new IndirectIndex(null, m_sortedIndexes);
                  }
               }

               public ValueHandle put(ValueHandle value) {
                  // The arrays are filled only by the onEnd pass; direct inserts are refused.
                  throw new UnsupportedOperationException();
               }

               public Iterator iterator() {
                  // Walks all ordinals in sorted order, duplicates included.
                  return m_sortedIndexes.iterator();
               }

               /** binary search for the index containing the unique value *or* the nearest index if not found.  */
               private int findUnique(final FieldValue fieldValue) {
                  // Here Row is the inner single-value class, which shadows the query Row type, so
                  // the probe answers every field index with fieldValue.
                  Row testRow= new Row(fieldValue);
                  int i1= 0;
                  // Searches the unique array, one entry per distinct value, with inclusive
                  // bounds.
                  int i2= m_uniqueIndexes.size() - 1;

                  // Built from the model's plain comparator, so a probe equal to an entry compares
                  // as 0.
                  PageableRowCache.RowComparator rowComparator= getPageableRowCache().createIndirectRowComparator(m_comparator, m_index1, m_index2);
                  // The loop ends either on a match, returning the entry itself, or with i1 = i2 +
                  // 1; on a miss the negated entry at i1 + 1 is returned, so the caller tells the
                  // cases apart by sign.
                  while (i1 <= i2) {
                     // Addition binds tighter than the shift, so this is the midpoint: i1 = 0 and
                     // i2 = 4 give i = 2.
                     int i= i1 + i2 >> 1;
                     int n= (Integer)m_uniqueIndexes.get(i); // The current unique index
                     // A negative z means the entry sorts before the probe, so the search moves
                     // right; a positive one moves it left.
                     int z= rowComparator.compare(n, testRow); // Compare the value of the field of interest relative to the current value of the current row
                     if (z < 0)
                        i1= i + 1;
                     else if (z > 0)
                        i2= i - 1;
                     else
                        return n;
                  }
                 // negative if the value fell between two rows, i.e. there was no 'match'
                 return -((Integer)m_uniqueIndexes.get(i1+1)).intValue();
               }

               private class Zone {
                  /**
                   * Inclusive range of positions in the sorted array.
                   */
                  private final int m_start;
                  private final int m_end;
                  Zone(int start, int end) {
                     m_start= start;
                     m_end= end;
                  }
                  int getStart() {
                     return m_start;
                  }
                  int getEnd() {
                     return m_end;
                  }
                  int getSize() {
                     // An end of -1 means empty, and a start one past the end also gives 0:
                     // Zone(10, 9) has size 9 - 10 + 1 = 0, while Zone(0, 4) has size 5.
                     return m_end == -1
                        ? 0
                        : m_end - m_start + 1;
                  }
               }

               /**
                * Probe row holding one value for findUnique.
                */
               private class Row extends SharedObj implements com.f1j.data.query.Row {
                  private final FieldValue m_value;

                  Row(FieldValue value) {
                     m_value= value;
                  }

                  public FieldValue getFieldValue(int iElement) throws F1Exception {
                     return m_value;
                  }

                  public QueryMetaData getMetaData() {
                     return PageableIndex.this.getMetaData();
                  }

                  public com.f1j.data.query.Row getRow() {
                     return this;
                  }
               }

               /** constructs an iterator for the sortedIndexes matching the condition. */
               private Iterator iterator(final FieldValue fieldValue, final RowCache.ECondition condition) {

                  // The unique entry returned is used as a position in the sorted array.
                  int index= findUnique(fieldValue);

                  boolean notFound= false;
                  // A negative result marks a miss; its magnitude still serves as the split point.
                  if (index < 0) {
                     notFound= true;
                     index= Math.abs(index);
                  }

                  // Splits sorted positions into below, at and above the found position. With
                  // position 4 in 10 rows, below is 0..3 (4 rows), at is 4..4 (1 row) and above is
                  // 5..9 (5 rows).
                  final Zone lessThanIndex= new Zone(0, index - 1);
                  // On a miss the equal zone is empty.
                  final Zone equalsIndex= notFound ? new Zone(-1, -1) : new Zone(index, index);
                  final Zone greaterThanIndex= new Zone(index + 1, m_sortedIndexes.size() - 1);

                  // Each iterator reports a count and maps a position counted from zero onto the
                  // sorted array by adding its zone's start.
                  if (condition == RowCache.Conditions.eLessThan) {
                     return new Extent.Iterator() {
                        protected int getCount() {
                           // In the example, 4 rows at positions 0..3, with no offset because the
                           // zone starts at 0.
                           return lessThanIndex.getSize();
                        }

                        protected Object getObject(int index) {
                           return m_sortedIndexes.get(index);
                        }
                     };
                  }
                  else if (condition == RowCache.Conditions.eLessThanOrEqual) {
                     return new Extent.Iterator() {
                        protected int getCount() {
                           // Below and at together: 5 rows at positions 0..4 in the example.
                           return lessThanIndex.getSize() + equalsIndex.getSize();
                        }

                        protected Object getObject(int index) {
                           return m_sortedIndexes.get(index);
                        }
                     };
                  }
                  else if (condition == RowCache.Conditions.eEqual) {
                     return new Extent.Iterator() {
                        protected int getCount() {
                           return equalsIndex.getSize();
                        }

                        protected Object getObject(int index) {
                           // Offset by the equal zone's start, giving position 4 in the example.
                           return m_sortedIndexes.get(equalsIndex.getStart() + index);
                        }
                     };
                  }
                  else if (condition == RowCache.Conditions.eGreaterThanOrEqual) {
                     return new Extent.Iterator() {
                        // Starts at the equal zone when it holds a row, otherwise at the zone
                        // above.
                        private int m_start= equalsIndex.getSize() == 0? greaterThanIndex.getStart() : equalsIndex.getStart();

                        protected int getCount() {
                           // Count 6 in the example, covering positions 4..9.
                           return equalsIndex.getSize() + greaterThanIndex.getSize();
                        }

                        protected Object getObject(int index) {
                           return m_sortedIndexes.get(m_start + index);
                        }
                     };
                  } 
                  else if (condition == RowCache.Conditions.eGreaterThan) {
                     return new Extent.Iterator() {
                        protected int getCount() {
                           return greaterThanIndex.getSize();
                        }

                        protected Object getObject(int index) {
                           // Positions 5..9 in the example.
                           return m_sortedIndexes.get(greaterThanIndex.getStart() + index);
                        }
                     };
                  } 
                  else if (condition == RowCache.Conditions.eNotEqual) {
                     return new Extent.Iterator() {
                        private int m_firstIndex= -1;

                        protected int getCount() {
                           return lessThanIndex.getSize() + greaterThanIndex.getSize();
                        }

                        protected Object getObject(int index) {
                           // Positions below the lower zone's size map into it; the rest skip the
                           // equal zone. In the example, 0..3 map to 0..3 and 4..8 map to 5 +
                           // (index - 4), that is 5..9, for a count of 9.
                           int firstIndex= index < lessThanIndex.getSize()
                                 ? lessThanIndex.getStart()
                                 : greaterThanIndex.getStart();
                           if (m_firstIndex < firstIndex)
                              m_firstIndex= firstIndex;
                           return m_sortedIndexes.get(firstIndex + (index < lessThanIndex.getSize() ? index : index - lessThanIndex.getSize()));
                        }
                     };
                  } 
                  else {
                     // Any other condition trips the assertion, and with assertions off the caller
                     // gets null.
                     assert false : "Invalid Condition";
                  }
                  return null;
               }


               /**
                * Base for the two listener arrays: the library's chunk array, fed by the onEnd
                * pass as a ValueHandle.Listener; subclasses supply onValue.
                */
               private abstract class ChunkArray extends com.obvivio.util.ChunkArray implements ValueHandle.Listener, com.obvivio.util.Indexable {
                  ChunkArray(Chunk chunk) {
                     super(chunk);
                  }
               }
            }
         }

         /**
          * Handle whose integer is a row ordinal; comparisons go through m_rowComparator, so they
          * follow whichever comparator is installed at the time.
          */
         private class PrimaryRowHandle extends RowHandle {

            /**
             * Reused by every setValue and getValue, so callers get the same Index object back.
             */
            private final Index m_index= new Index();

            PrimaryRowHandle(Group pGroup) {
               super(pGroup);
            }

            protected int compareTo(RowHandle handle) {
               assert this != handle;
               assert getHandle() != handle.getHandle();
               // The asserts exclude comparing a handle with itself or with another handle on the
               // same ordinal; the result orders the two ordinals' rows.
               return m_rowComparator.compare(getHandle(), handle.getHandle());
            }

            protected int compareTo(Row row) {
               // Compares this handle's row against a probe row, with no ordinal tie-break.
               return m_rowComparator.compare(getHandle(), row);
            }

            public ValueHandle setValue(Object object) {
               assert object instanceof Index;
               // The ordinal is read out of the caller's Index as an int, so the caller may change
               // its Index afterward.
               int value= ((Index)object).get();
               m_index.set(value);
               return setHandle(value);
            }

            public Object getValue() {
               // Refreshed from the handle on each call, so the returned Index holds this ordinal
               // only until the next getValue on this handle.
               m_index.set(getHandle());
               return m_index;
            }
         }
      }
   }
}
