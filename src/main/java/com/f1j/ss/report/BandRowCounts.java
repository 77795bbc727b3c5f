package com.f1j.ss.report;

import com.f1j.data.query.GroupingModelInfo;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Row counts for the bands of a grouped range, kept in one int array of 2n+3 entries for n groups.
 * The order is range header, group headers outermost to innermost, detail, group footers innermost
 * to outermost, range footer. For two groups that is [rangeHeader, hdrG0, hdrG1, detail, ftrG1,
 * ftrG0, rangeFooter].
 */
public final class BandRowCounts {
   private static final int s_minimumSize = 3;
   private static final String[] s_emptyGroups = new String[0];
   private final String[] m_groups;


   private final int[] m_array;

   // --------------------------------- Construction ------------------------------------

   public BandRowCounts(GroupingModelInfo groupingModel) {
      // Group names keep the model's iteration order, which fixes the header and footer band
      // positions.
      ArrayList groups = new ArrayList<String>(groupingModel.getGroupCount());
      Iterator groupIterator = groupingModel.iterator();
      while (groupIterator.hasNext()) {
         GroupingModelInfo.GroupInfo gi = (GroupingModelInfo.GroupInfo)groupIterator.next();
         groups.add(gi.getName());
      }
      m_groups = (String[])groups.toArray(new String[groups.size()]);
      m_array = getBandRowCountsArray(m_groups.length);
   }

   /**
    * Constructor, of public interest.
    * @param groups List of group names, in order starting with the
    * outermost group and ending with the innermost group. Each name
    * in the array must be distinct. May be null for 0 grouping.
    */
   public BandRowCounts(String[] groups) {
      // The array is kept as given, not copied, so later changes by the caller show through
      // getGroups and the name lookups.
      m_groups = groups == null ? s_emptyGroups : groups;
      m_array = getBandRowCountsArray(m_groups.length);
   }

   /**
    * Returns the raw (uncloned) int[] that contains the row counts for each band.
    */
   public int[] getBandRowCountsArray() {
      // Writing into the returned array changes this object's counts directly.
      return m_array;
   }

   public String[] getGroups() {
      return m_groups;
   }

   public int getGroupCount() {
      return m_groups.length;
   }

   public int getGroupIndex(String groupName) {
      return StringHelpers.findIndex( m_groups, groupName );
   }

   public boolean contains(String groupName) {
      return getGroupIndex( groupName ) != -1;
   }

   public int getHeaderBandIndex(String groupName) {
      int index = getGroupIndex( groupName );
      if ( index == -1 )
         return index;
      return index + 1;
   }

   public int getRangeHeaderBandIndex() {
      return 0;
   }

   public int getFooterBandIndex(String groupName) {
      int index = getGroupIndex( groupName );
      if ( index == -1 )
         return index;
      // Footers mirror headers around the detail band. With n groups the length is 2n+3, so group
      // index i maps to 2n+1-i. For n=2, group 0 maps to 5 and group 1 maps to 4.
      return m_array.length - 1 - ( index + 1 );
   }

   public int getRangeFooterBandIndex() {
      return m_array.length - 1;
   }

   public int getBandRowOffset(int bandIndex) {
      // A band with zero rows is not shown, so it has no offset. -1 is also returned for an index
      // out of range, including the -1 passed through from an unknown group name.
      if ( bandIndex < 0 || bandIndex >= m_array.length || m_array[bandIndex] == 0 )
         return -1;
      // The offset is the sum of all earlier bands' rows. For counts [0,1,1,1,2,2,0] the detail
      // band (index 3) starts at row 2.
      int rowOffset = 0;
      for ( int i = 0; i < bandIndex; ++i )
         rowOffset += m_array[i];
      return rowOffset;
   }

   /**
    * Convenience equivalent to getBandRowOffset(getHeaderBandIndex(groupName))
    */
   public int getHeaderRowOffset(String groupName) {
      return getBandRowOffset( getHeaderBandIndex( groupName ) );
   }

   public int getRangeHeaderRowOffset() {
      return getBandRowOffset( 0 );
   }

   /**
    * Convenience equivalent to getBandRowOffset(getFooterBandIndex(groupName))
    */
   public int getFooterRowOffset(String groupName) {
      return getBandRowOffset( getFooterBandIndex( groupName ) );
   }

   public int getRangeFooterRowOffset() {
      return getBandRowOffset( getRangeFooterBandIndex() );
   }

   public int getDetailRowOffset() {
      return getBandRowOffset( getDetailBandIndex() );
   }

   public int getDetailBandIndex() {
      // Index 0 is the range header and 1..n are the group headers, so the detail band sits at
      // n+1.
      return getGroupCount() + 1;
   }

   /**
    * Returns the first valid footer band index. This is the first index where
    * getRangeFooterBandIndex() >= i >= getFirstFooterIndex() will include
    * all valid  footers, including those that are invisible (no rows).
    */
   public int getFirstFooterIndex() {
      return getDetailBandIndex() + 1;
   }

   /**
    * Returns the index of the first header band that is visible, or -1 if none.
    */
   public int getFirstVisibleHeaderIndex() {
      // Covers the range header at index 0 as well as the group headers.
      for ( int i = 0, iDetailBandIndex = getDetailBandIndex(); i < iDetailBandIndex; ++i )
         if ( m_array[i] != 0 )
            return i;
      return -1;
   }

   /**
    * Returns the index of the first footer band that is visible, or -1 if none.
    */
   public int getFirstVisibleFooterIndex() {
      for ( int i = getFirstFooterIndex(); i < m_array.length; ++i )
         if ( m_array[i] != 0 )
            return i;
      return -1;
   }

   /**
    * Throws for an index out of range, including the -1 returned for an unknown group name.
    */
   public void setBandRowCount(int bandIndex, int count) throws InvalidArgumentException {
      if ( bandIndex < 0 || bandIndex >= m_array.length )
         throw new InvalidIndexException();
      m_array[bandIndex] = count;
   }

   /**
    * Convenience equivalent to setHeaderRowCount() followed by setFooterRowCount(). All other present headers
    * and footers are not touched.
    */
   public void setGroupRowCount(String groupName, int count) throws InvalidArgumentException {
      // The header is set first, so for an unknown group this throws before the footer is touched.
      setHeaderRowCount( groupName, count );
      setFooterRowCount( groupName, count );
   }

   /**
    * Convenience equivalent to setBandRowCount(getHeaderBandIndex()).
    */
   public void setHeaderRowCount(String groupName, int count) throws InvalidArgumentException {
      setBandRowCount( getHeaderBandIndex( groupName ), count );
   }

   public void setRangeHeaderRowCount(int count) throws InvalidArgumentException {
      setBandRowCount( getRangeHeaderBandIndex(), count );
   }

   /**
    * Convenience equivalent to setBandRowCount(getFooterBandIndex()).
    */
   public void setFooterRowCount(String groupName, int count) throws InvalidArgumentException {
      setBandRowCount( getFooterBandIndex( groupName ), count );
   }

   public void setRangeFooterRowCount(int count) throws InvalidArgumentException {
      setBandRowCount( getRangeFooterBandIndex(), count );
   }

   /**
    * No range check is needed because the detail index n+1 always lies inside an array of 2n+3
    * entries.
    */
   public void setDetailRowCount(int count) {
      m_array[getDetailBandIndex()] = count;
   }

   public int getBandRowCount(int bandIndex) throws InvalidArgumentException {
      if ( bandIndex < 0 || bandIndex >= m_array.length )
         throw new InvalidIndexException();
      return m_array[bandIndex];
   }

   /**
    * Convenience equivalent to getBandRowCount(getHeaderBandIndex()).
    */
   public int getHeaderRowCount(String groupName) throws InvalidArgumentException {
      return getBandRowCount( getHeaderBandIndex( groupName ) );
   }

   public int getRangeHeaderRowCount() throws InvalidArgumentException {
      return getBandRowCount( getRangeHeaderBandIndex() );
   }

   /**
    * Convenience equivalent to getBandRowCount(getFooterBandIndex()).
    */
   public int getFooterRowCount(String groupName) throws InvalidArgumentException {
      return getBandRowCount( getFooterBandIndex( groupName ) );
   }

   public int getRangeFooterRowCount() throws InvalidArgumentException {
      return getBandRowCount( getRangeFooterBandIndex() );
   }

   public int getDetailRowCount() {
      return m_array[getDetailBandIndex()];
   }

   public void setAllHeaders(int count) {
      // Sets the range header along with every group header.
      for ( int i = 0, imax = getDetailBandIndex(); i < imax; ++i )
         m_array[i] = count;
   }

   public void setAllFooters(int count) {
      // Sets every group footer and the range footer.
      for ( int i = getFirstFooterIndex(); i < m_array.length; ++i )
         m_array[i] = count;
   }

   // ----------------------------- Creation and initialization ---------------------------------------------

   /**
    * Returns a new canonical band-row-count array given the number of groups.
    */
   public static int[] getBandRowCountsArray(int nGroups) {
      // Every entry starts at 0, so no band is visible until counts are set.
      int[] counts = new int[2 * nGroups + s_minimumSize];
      return counts;
   }

   /**
    * Returns a new canonical working band-row-count array given the number of groups.
    * This differs from the canonical array in that a detail row is created.
    */
   public static int[] getCanonicalBandRowCounts(int nGroups) {
      int[] counts = getBandRowCountsArray(nGroups);
      int iDetailIndex = nGroups + 1;
      // Only the detail band gets a row; all headers and footers stay at 0.
      counts[iDetailIndex] = 1;
      return counts;
   }

   private static int _getGroupCount(int[] counts) {
      // This is the inverse of 2n+3, so a length of 7 gives 2 groups. An even length would
      // silently round down, so callers check the length first.
      return counts.length == s_minimumSize ? 0 : ( counts.length - s_minimumSize ) / 2;
   }

   /**
    * Returns the group count that corresponds to a (non-null) band-row-count array. A
    * relatively strict test is made of the count to ensure that it is at least
    * s_minimumSize elements and an odd number of elements.
    */
   public static int getGroupCount(int[] counts) throws InvalidArgumentException {
      // Only odd lengths of at least 3 can come from 2n+3.
      if ( counts == null || counts.length < s_minimumSize || ( ( counts.length & 1 ) == 0 ) ) {
         throw new InvalidArgumentException();
      }
      return _getGroupCount(counts);
   }

   public static void checkArraySize(int nGroups, int[] counts) throws InvalidArgumentException {
      if ( nGroups != getGroupCount(counts) )
         throw new InvalidArgumentException();
   }

   /**
    * Creates and returns a new BandRowCounts and applies it with the given
    * values.
    */
   public static BandRowCounts create(String[] groups, int headers, int detail, int footers) {
      BandRowCounts brc = new BandRowCounts(groups);
      brc.become(headers, detail, footers);
      return brc;
   }

   /**
    * Creates and returns a new BandRowCounts and applies it with the given
    * band counts. If the array is null then the returned object will have no headers
    * or footers and a detail row count of 'visibleRowCount'.
    */
   public static BandRowCounts create(String[] groups, int[] counts, int visibleRows) throws InvalidArgumentException {
      // Start with the appropriate creation method
      BandRowCounts brc = create(groups, 0, visibleRows, 0);
      // A null array keeps the counts from the create above: no headers or footers, and the detail
      // band holding all visible rows.
      if ( counts != null ) {
         // Slam into place the given row counts
         brc.become(counts);
         // Check that we got the expected number of rows out
         if ( brc.getVisibleRowCount() != visibleRows )
            throw new InvalidArgumentException();
      }
      return brc;
   }

   /**
    * Returns a new canonical BandRowCounts given the group names.
    */
   public static BandRowCounts createCanonical(String[] groups) {
      return create(groups, 0, 1, 0);
   }

   public static BandRowCounts createAllBandsVisible(String[] groups) {
      return create(groups, 1, 1, 1);
   }

   /**
    * Returns an object describing an "unfinished row" - no headers or footers and the
    * detail band visible.
    */
   public static BandRowCounts createRowVisible(String[] groups) {
      return create(groups, 0, 1, 0);
   }

   /**
    * Returns an object with all headers, the detail band and two-row footers visible.
    */
   public static BandRowCounts createStandardForSubtotals(String[] groups) {
      return createAllBandsVisibleWithTwoRowFooters(groups);
   }

   /**
    * Version of createAllBandsVisible that supports multi-row footers.
    */
   public static BandRowCounts createAllBandsVisibleWithTwoRowFooters(String[] groups) {
      return create(groups, 1, 1, 2);
   }

   /**
    * Copies in the given band row counts array.
    */
   public void become(int[] bandRowCounts) throws InvalidArgumentException {
      // Copying the array onto itself is skipped. Any other array must have exactly this length,
      // so the band layout stays the same.
      if ( bandRowCounts != m_array ) {
         if ( bandRowCounts == null || bandRowCounts.length != m_array.length )
            throw new InvalidArgumentException();
         System.arraycopy( bandRowCounts, 0, m_array, 0, m_array.length );
      }
   }

   /**
    * Becomes the specified type of row.
    */
   public void become(int headerRows, int detailRows, int footerRows) {
      setAllHeaders( headerRows );
      setDetailRowCount( detailRows );
      setAllFooters( footerRows );
   }

   public void becomeCanonical() {
      become( 0, 1, 0 );
   }

   /**
    * Sets every header and footer in the object to containing
    * a single row.
    */
   public void becomeAllBandsVisible() {
      become( 1, 1, 1 );
   }

   public void becomeRowVisible() {
      become( 0, 1, 0 );
   }

   /**
    * Makes the object identical to what createStandardForSubtotals would return.
    */
   public void becomeStandardForSubtotals() {
      becomeAllBandsVisibleWithTwoRowFooters();
   }

   /**
    * Version of becomeAllBandsVisible that supports multi-row footers.
    */
   public void becomeAllBandsVisibleWithTwoRowFooters() {
      become( 1, 1, 2 );
   }

   public boolean is(int[] bandRowCounts) {
      int[] myBands = getBandRowCountsArray();
      // A length mismatch means a different number of groups, so the arrays cannot match.
      if ( myBands.length != bandRowCounts.length ) return false;
      for ( int i = 0; i < bandRowCounts.length; i++ ) {
         if ( myBands[i] != bandRowCounts[i] ) {
            return false;
         }
      }
      return true;
   }

   public int getBandCount() {
      return m_array.length;
   }

   public static int getVisibleRowCount(int[] bandRowCounts) {
      int rows = 0;
      // A null array counts as no rows.
      if ( bandRowCounts != null )
         for ( int k = 0; k < bandRowCounts.length; k++ )
            rows += bandRowCounts[k];
      return rows;
   }

   public int getVisibleRowCount() {
      return getVisibleRowCount( getBandRowCountsArray() );
   }

}
