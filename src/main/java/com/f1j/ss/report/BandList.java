/*
 * Keeps the ordered bands of a report template: header bands from the outer range level down, one
 * row band for the innermost level, then footer bands climbing back out. Bands are built from the
 * grouping model, with row areas stacked from the top of the report range, or read back from a
 * binary record whose layout `write` mirrors. `m_rowBand` is the pivot that `visit` and `getType`
 * use to tell headers from footers. Lookups, range unions and offsets work from list order and
 * band visibility. Group insert, delete and move rebuild or reorder the list and fire a
 * report-range change on the template model.
 */
package com.f1j.ss.report;

import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.IteratorEnumerator;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifWriter;
import com.f1j.ss.Constants;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.TCell;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;
import com.f1j.util.StringHelpers;

import java.io.IOException;
import java.util.ArrayList;

public class BandList extends SharedObj {

  /**
   * Set by `sharedCopy` when the copy is neither an undo nor a whole-book copy;
   * `onRangeAnchorOffset` acts on it once and clears it, so copied bands shift only on the first
   * anchor move. Being transient, Java serialization skips it.
   */
  private transient boolean m_needsOffset;
  /**
   * Bands in layout order (headers, then the row band, then footers); `visit`, `getType`, the
   * visible-band navigation and `write` all depend on this order.
   */
  private Array m_bands;
  protected TemplateModel m_templateModel;
  /**
   * The detail band; its position in `m_bands` splits headers from footers, and `write` persists
   * its index.
   */
  private Band m_rowBand;

  protected static int[] getCanonicalBandRowCounts(int i) {
    return BandRowCounts.getCanonicalBandRowCounts(i);
  }

  /**
   * Walks visible bands from the first one through `getNextVisibleBand`, stopping as soon as a
   * band reports that the area crosses a boundary. The result is true only when such a band was
   * found before the walk ran out and returned null.
   */
  public boolean isOverAnyBoundary(TAreaConst t) {
    Band curBand = null;

    do {
      curBand = this.getNextVisibleBand(curBand);
      if (curBand == null) {
        break;
      }
    } while (!curBand.isOverAnyBoundary(t));

    if (null != curBand) {
      return true;
    }

    return false;
  }

  /**
   * Typed band array that keeps the base storage also as `Band[]`, so `get` can index without a
   * cast.
   */
  public static class Array extends com.f1j.util.Array {
    private Band[] m_bands;

    public Array() {
      super(Band.class);
    }

    public Array(int size) {
      super(Band.class, size);
    }

    public Array(int size, java.util.Iterator iterator) {
      super(Band.class, size, iterator);
    }

    /**
     * Keeps `m_bands` in step whenever the base class swaps its storage; the cast relies on that
     * storage having been made for `Band.class`.
     */
    protected void setObjects(Object[] objects) {
      super.setObjects(objects);
      this.m_bands = (Band[])objects;
    }

    protected Band get(int index) {
      return this.m_bands[index];
    }

    void addAll(java.util.Iterator iterator) {
      while (iterator.hasNext())
        this.add(iterator.next());
    }

    /**
     * Returns a new empty array, not one holding the source elements.
     */
    public Mutable newInstance(CopyInfo info) {
      return new Array();
    }
  }

  /**
   * Used by `sharedNewInstance`; the fields stay unset until `sharedCopy` fills them.
   */
  protected BandList(BandList list, CopyInfo info) {
    super(list, info);
  }

  /**
   * With `initialize` true, bands come from the grouping model using default row counts. If the
   * counts are rejected, the list is left empty and the exception is logged only when assertions
   * are on.
   */
  BandList(TemplateModel model, boolean initialize) {
    this.m_templateModel = model;
    if (initialize) {
      try {
        this.initializeBands(model.getGroupingModel(), (int[])null);
      } catch (InvalidArgumentException e) {
        this.m_bands = new Array();
        assert this.logException(e);
      }
    }
  }

  /**
   * Like the boolean form but with caller row counts, one per band in layout order; rejected
   * counts again leave an empty list.
   */
  BandList(TemplateModel model, int[] rowCounts) {
    this.m_templateModel = model;

    try {
      this.initializeBands(model.getGroupingModel(), rowCounts);
    } catch (InvalidArgumentException e) {
      this.m_bands = new Array();
      assert this.logException(e);
    }

  }

  public BandList(TemplateModel model) {
    this(model, true);
  }

  /**
   * Maps each group info, in the grouping model's order, to its name and gathers the names into a
   * String array.
   */
  private String[] getGroupNames() {
    java.util.Iterator names = Collections.collect(this.getTemplateModel().getGroupingModelInfo().iterator(),
        new Collections.Collector() {
          public Object collect(Object groupInfo) {
            return ((GroupingModelInfo.GroupInfo)groupInfo).getName();
          }
        });
    return StringHelpers.asArrayOfStrings(new IteratorEnumerator(names));
  }

  /**
   * `BandRowCounts` reconciles the group names, the requested counts (null here means defaults)
   * and the report range height into one count per band. Whatever it rejects propagates as
   * `InvalidArgumentException`.
   */
  private int[] initializeBandRowCounts(int[] rowCounts) throws InvalidArgumentException {
    int nrRows = this.getTemplateModel().getReportRange().getRange().getNrRows();
    BandRowCounts bandRowCounts = BandRowCounts.create(this.getGroupNames(), rowCounts, nrRows);
    return bandRowCounts.getBandRowCountsArray();
  }

  // Yields consecutive row areas, one per band, stacked from the top of the report range.
  private java.util.Iterator getRangeIterator(final int[] rowCounts) {
    return new java.util.Iterator() {
      final TArea m_range;
      int m_topRow;
      int m_index;

      {
        this.m_range = BandList.this.getTemplateModel().getReportRange().getRange();
        this.m_topRow = this.m_range.getRow1();
      }

      public boolean hasNext() {
        return this.m_index < rowCounts.length;
      }

      public Object next() {
        // Each call takes the next count and starts where the previous area ended, with columns
        // always spanning the report range. For example, a range starting at row 10 with counts
        // {2, 3} yields rows 10-11, then rows 12-14.
        TArea area = new TArea(this.m_topRow, this.m_range.getCol1(), this.m_topRow + rowCounts[this.m_index++] - 1, this.m_range.getCol2());
        this.m_topRow = area.getRow2() + 1;
        return area;
      }

      // Removal is not supported and silently does nothing.
      public void remove() {
      }
    };
  }

  /**
   * The band count is 2 × depth − 1. For example, a range node R with child G whose child D has no
   * children yields R, G, D, G, R: five bands with D as the row band, so five row counts are
   * consumed.
   */
  private void initializeBands(GroupingModel model, int[] rowCounts) throws InvalidArgumentException {
    int[] bandRowCounts = this.initializeBandRowCounts(rowCounts);
    java.util.Iterator rangeIterator = this.getRangeIterator(bandRowCounts);
    LevelNode node = model.getRangeNode();
    ArrayList list = new ArrayList();
    this.m_rowBand = null;

    // Walk down to the innermost level (headers), then back up (footers).
    while(node != null) {
      Band band = new Band(node, this);
      list.add(band);
      // Until the row band is found, the walk descends through first children, and the first
      // childless node becomes the row band. After that, every step climbs to the parent and adds
      // a footer, ending when the root's parent is null.
      if (this.m_rowBand == null) {
        LevelNode firstChild = node.getFirstChildNode();
        if (firstChild == null) {
          this.m_rowBand = band;
          node = node.getParentNode();
        } else {
          node = firstChild;
        }
      } else {
        node = node.getParentNode();
      }

      // Bands take consecutive areas, so together they cover the report range top to bottom with
      // no gaps.
      band.setRange((TArea)rangeIterator.next());
    }

    this.m_bands = new Array(list.size(), list.iterator());
  }

  /**
   * Reads the layout `write` produces: a leading int that is ignored, the band count, then the row
   * band's index. The index must lie in [0, bandCount). Bands pair one to one with nodes from the
   * round-trip iterator, so running out of nodes raises `IOException`.
   */
  BandList(TemplateModel model, BifBookReader reader) throws InvalidFileException, IOException {
    this.m_templateModel = model;
    this.m_rowBand = null;
    reader.getInt();
    int bandCount = reader.getInt();
    int rowBandIndex = reader.getInt();
    if (bandCount < 0 || rowBandIndex < 0 || rowBandIndex >= bandCount) {
      throw new IOException("Invalid band list record");
    }

    java.util.Iterator nodeIterator = model.getGroupingModel().getRangeNode().getRoundTripIterator();
    this.m_bands = new Array();

    for(int i = 0; i < bandCount; ++i) {
      LevelNode node = null;
      if (nodeIterator.hasNext()) {
        node = (LevelNode)nodeIterator.next();
      }

      if (node == null) {
        throw new IOException("Invalid band list record");
      }

      this.m_bands.add(new Band(node, this, reader));
    }

    // Already range-checked above, so this lookup is in bounds.
    this.m_rowBand = this.m_bands.get(rowBandIndex);
  }

  public Mutable sharedNewInstance(CopyInfo info) {
    return new BandList(this, info);
  }

  /**
   * Bands are cloned through the copy info before the template model and row band are mapped to
   * their destination copies, so `m_rowBand` points into the cloned array. `info` must be the
   * sheet-level `CopyInfo` subtype for the cast to hold.
   */
  public void sharedCopy(Const source, CopyInfo info) {
    BandList list = (BandList)source;
    this.m_bands = Helpers.clone(list.m_bands, info);
    super.sharedCopy(source, info);
    this.m_templateModel = Helpers.getDstCopy(list.m_templateModel, info);
    this.m_rowBand = Helpers.getDstCopy(list.m_rowBand, info);
    com.f1j.ss.CopyInfo ssInfo = (com.f1j.ss.CopyInfo)info;
    this.m_needsOffset = !info.isUndo() && !ssInfo.isCopyEntireBook();
  }

  public TemplateModel getTemplateModel() {
    return this.m_templateModel;
  }

  /**
   * Each band records its current range; `write` calls this before writing bands.
   */
  void cacheRanges() {
    int bandCount = this.getBandCount();
    for(int i = 0; i < bandCount; ++i) {
      this.m_bands.get(i).cacheRange();
    }

  }

  /**
   * Attaches every band, hidden ones included, passing false to each.
   */
  public void attachToSheet() {
    int bandCount = this.getBandCount();
    for(int i = 0; i < bandCount; ++i) {
      this.m_bands.get(i).attachToSheet(false);
    }

  }

  /**
   * Detaches every band, hidden ones included; `delete`, anchor offsets and group moves detach
   * before changing ranges.
   */
  public void detachFromSheet() {
    int bandCount = this.getBandCount();
    for(int i = 0; i < bandCount; ++i) {
      this.m_bands.get(i).detachFromSheet(false);
    }

  }

  /**
   * Puts back the ranges each band recorded in `cacheRanges`.
   */
  void restoreRanges() {
    int bandCount = this.getBandCount();
    for(int i = 0; i < bandCount; ++i) {
      this.m_bands.get(i).restoreRange();
    }

  }

  public int getBandCount() {
    return this.m_bands.getSize();
  }

  public Group getGroup() {
    return this.getSheet().getBook().getGroup();
  }

  protected SheetImpl getSheet() {
    return this.m_templateModel.getSheet();
  }

  /**
   * Returns the first band in list order that contains the region, hidden bands included, or null.
   */
  public Band getBandContainingRegion(Region region) {
    Band result = null;
    java.util.Iterator iterator = this.m_bands.iterator();

    while(iterator.hasNext()) {
      Band band = (Band)iterator.next();
      if (band.contains(region)) {
        result = band;
        break;
      }
    }

    return result;
  }

  /**
   * Returns the first band in list order whose range meets the cell, hidden bands included, or
   * null.
   */
  public Band getBand(int row, int col) {
    Band result = null;
    java.util.Iterator iterator = this.m_bands.iterator();

    while(iterator.hasNext()) {
      Band band = (Band)iterator.next();
      if (band.intersects(row, col)) {
        result = band;
        break;
      }
    }

    return result;
  }

  /**
   * Fills the caller's area with the union of visible band ranges. It starts from an invalid (-1,
   * -1) area, so the first visible range is copied and later ones are unioned. For example, rows
   * 5-6 and 7-9 over columns 2-4 give rows 5-9 and columns 2-4. With no visible band, the area
   * stays invalid.
   */
  public TArea getRange(TArea area) {
    area.set(-1, -1);
    java.util.Iterator iterator = this.m_bands.iterator();

    while(iterator.hasNext()) {
      Band band = (Band)iterator.next();
      if (band.isVisible()) {
        TArea range = band.getRange();
        if (area.isInvalid()) {
          area.copy(range);
          continue;
        }

        area.union(area, range);
      }
    }

    return area;
  }

  /**
   * Allocates a new area each call; the `intersects` overloads below rebuild this union every time
   * they run.
   */
  public TArea getRange() {
    return this.getRange(new TArea());
  }

  public boolean intersects(TCell cell) {
    return this.getRange().intersects(cell.getRow(), cell.getCol(), cell.getRow(), cell.getCol());
  }

  public boolean intersects(int row, int col) {
    return this.getRange().intersects(row, col, row, col);
  }

  public boolean intersects(int row1, int col1, int row2, int col2) {
    return this.getRange().intersects(row1, col1, row2, col2);
  }

  /**
   * Shifts the first visible band and every visible band after it.
   */
  void offset(int rowOffset, int colOffset) {
    this.offset(this.getFirstVisibleBand(), rowOffset, colOffset);
  }

  // Offsets the given band and every visible band after it.
  void offset(Band startBand, int rowOffset, int colOffset) {
    // A zero offset returns at once with no event. Hidden bands after the start band are skipped,
    // and the change event fires only if at least one band moved.
    if (rowOffset != 0 || colOffset != 0) {
      boolean changed = false;
      boolean started = false;

      for(int i = 0; i < this.getBandCount(); ++i) {
        Band band = this.m_bands.get(i);
        if (band == startBand) {
          started = true;
        }

        if (started && band.isVisible()) {
          band.offset(rowOffset, colOffset);
          changed = true;
        }
      }

      if (changed) {
        this.fireReportRangeChanged();
      }
    }

  }

  /**
   * Layout: a zero int (which the reading constructor skips), the band count, the row band's
   * index, then each band in list order. `cacheRanges` runs first so every band writes its current
   * range.
   */
  void write(BifWriter writer) throws Exception {
    writer.putInt(0);
    int bandCount = this.getBandCount();
    writer.putInt(bandCount);
    int rowBandIndex = this.m_bands.findEquals(this.m_rowBand);
    writer.putInt(rowBandIndex);
    this.cacheRanges();

    for(int i = 0; i < bandCount; ++i) {
      this.m_bands.get(i).write(writer);
    }

  }

  /**
   * Wraps the visitor so hidden bands are skipped; returning true for them keeps the walk going.
   */
  public void visitVisibleBands(final BandVisitor visitor) {
    this.visit(new BandVisitor() {
      public boolean onHeader(Band band) {
        return band.isVisible() ? visitor.onHeader(band) : true;
      }

      public boolean onRow(Band band) {
        return band.isVisible() ? visitor.onRow(band) : true;
      }

      public boolean onFooter(Band band) {
        return band.isVisible() ? visitor.onFooter(band) : true;
      }
    });
  }

  /**
   * Bands before `m_rowBand` go to `onHeader`, the row band to `onRow`, and all later ones to
   * `onFooter`. The walk stops at the first callback returning false. If `m_rowBand` is absent
   * from the list, every band is treated as a header.
   */
  public void visit(BandVisitor visitor) {
    java.util.Iterator iterator = this.m_bands.iterator();
    boolean pastRow = false;
    boolean proceed = true;

    while(proceed && iterator.hasNext()) {
      Band band = (Band)iterator.next();
      if (pastRow) {
        proceed = visitor.onFooter(band);
      } else if (band == this.m_rowBand) {
        proceed = visitor.onRow(band);
        pastRow = true;
      } else {
        proceed = visitor.onHeader(band);
      }
    }

  }

  /**
   * The type flips from header to footer once the scan passes the row band. For the list H1, H2,
   * R, F2, F1, H2 gives `EHeader`, R gives `EDetail` and F2 gives `EFooter`. A band not in the
   * list gets `EFooter` if the row band was passed, otherwise `EHeader`.
   */
  Band.EType getType(Band band) {
    Band.EType type = Band.EType.EHeader;
    java.util.Iterator iterator = this.m_bands.iterator();

    while(iterator.hasNext()) {
      Band current = (Band)iterator.next();
      if (current == band) {
        if (current == this.m_rowBand) {
          type = Band.EType.EDetail;
        }

        return type;
      }

      if (current == this.m_rowBand) {
        type = Band.EType.EFooter;
      }
    }

    return type;
  }

  int findBand(Band band) {
    return this.m_bands.find(band);
  }

  /**
   * Returns the first band in layout order with the given type and group name. A match makes the
   * callback return false, which ends `visit` early. The one-element array lets the inner class
   * hand back the result. A null name returns null without visiting.
   */
  Band getBand(final String groupName, final Band.EType type) {
    final Band[] answerHolder = new Band[1];
    if (groupName != null) {
      this.visit(new BandVisitor() {
        private boolean check(Band.EType bandType, Band band) {
          if (type == bandType && band.isGroupNameEqual(groupName)) {
            answerHolder[0] = band;
            return true;
          } else {
            return false;
          }
        }

        public boolean onHeader(Band band) {
          return !this.check(Band.EType.EHeader, band);
        }

        public boolean onRow(Band band) {
          return !this.check(Band.EType.EDetail, band);
        }

        public boolean onFooter(Band band) {
          return !this.check(Band.EType.EFooter, band);
        }
      });
    }

    return answerHolder[0];
  }

  /**
   * Returns the first visible band in list order, or null when none is visible.
   */
  public Band getFirstVisibleBand() {
    int bandCount = this.getBandCount();

    for(int i = 0; i < bandCount; ++i) {
      Band band = this.m_bands.get(i);
      if (band.isVisible()) {
        return band;
      }
    }

    return null;
  }

  /**
   * Scans backward from the end for the last visible band, or returns null.
   */
  public Band getLastVisibleBand() {
    int index = this.getBandCount();

    while(--index >= 0) {
      Band band = this.m_bands.get(index);
      if (band.isVisible()) {
        return band;
      }
    }

    return null;
  }

  /**
   * A null band means start from the end, so the last visible band is returned. A band at index 0,
   * or one not found, has no predecessor and gives null.
   */
  public Band getPreviousVisibleBand(Band band) {
    Band last;
    if (band == null) {
      last = this.getLastVisibleBand();
      return last;
    } else {
      int index = this.findBand(band);
      if (index >= 1) {
        for(int i = index - 1; i >= 0; --i) {
          Band previous = this.m_bands.get(i);
          if (previous.isVisible()) {
            return previous;
          }
        }
      }

      return null;
    }
  }

  /**
   * A null band returns the first visible band. Otherwise the scan looks at positions after the
   * band's index for the next visible one, and gives null if none follows.
   */
  public Band getNextVisibleBand(Band band) {
    if (band == null) {
      return this.getFirstVisibleBand();
    } else {
      int index = this.findBand(band);
      int bandCount = this.getBandCount();
      if (index < 0) {
        index = 0;
      }

      for(int i = index + 1; i < bandCount; ++i) {
        Band next = this.m_bands.get(i);
        if (next.isVisible()) {
          return next;
        }
      }

      return null;
    }
  }

  // Debug output of the band layout; runs only with assertions enabled.
  private boolean dump(final Band growBand) {
    assert (new Debug.AssertBlock() {
      protected void run() {
        int previousRow2 = -1;

        for(int i = 0; i < BandList.this.getBandCount(); ++i) {
          Band band = BandList.this.m_bands.get(i);
          TArea range = band.getRange();
          // Rows equal to the two values labelled max and max-1 print as those labels instead of
          // numbers.
          String row1 = range.getRow1() == 1073741823 ? "max" : (range.getRow1() == 1073741822 ? "max-1" : String.valueOf(range.getRow1()));
          String row2 = range.getRow2() == 1073741823 ? "max" : (range.getRow2() == 1073741822 ? "max-1" : String.valueOf(range.getRow2()));
          String line = "\t(" + row1 + "," + range.getCol1() + ")\t(" + row2 + "," + range.getCol2() + ")";
          // A star marks a band whose first row does not directly follow the previous band's last
          // row, showing a gap or overlap.
          line = line + (previousRow2 + 1 != range.getRow1() ? "*\t" : "\t");
          previousRow2 = range.getRow2();
          if (band.getGroup().isRowGroup()) {
            line = line + "Row:\t\t";
          } else if (band.isFooter()) {
            line = line + "Footer:\t\t";
          } else {
            line = line + "Header:\t\t";
          }

          line = line + band.getGroup().getName().toString();
          if (band == growBand) {
            line = line + " (grow)";
          }

          System.out.println(line);
        }

      }
    }).result();
    // Always returns true so it can run inside an assert.
    return true;
  }

  /**
   * Sets every visible band to span col1..col2 and keeps its rows; hidden bands are left as they
   * are. Returns true if any band changed.
   */
  protected boolean setAllBandWidths(int col1, int col2) {
    assert col1 > -1 && col2 > -1 && col2 <= 32767;

    boolean changed = false;
    int bandCount = this.getBandCount();

    for(int i = 0; i < bandCount; ++i) {
      Band band = this.m_bands.get(i);
      TArea range = band.getRange();
      if (band.isVisible() && (range.getCol1() != col1 || range.getCol2() != col2)) {
        band.setRange(range.getRow1(), col1, range.getRow2(), col2);
        changed = true;
      }
    }

    return changed;
  }

  /**
   * Detaches before clearing, so no band is left attached to the sheet. Clearing `m_rowBand` makes
   * `visit` treat any later bands as headers.
   */
  public void delete() {
    this.detachFromSheet();
    this.m_bands.clear();
    this.m_rowBand = null;
  }

  /**
   * One count per band in list order, hidden bands included; `setRowCounts` takes the same layout.
   */
  public int[] getRowCounts() {
    int[] rowCounts = new int[this.getBandCount()];

    for(int i = 0; i < rowCounts.length; ++i) {
      rowCounts[i] = this.m_bands.get(i).getRowCount();
    }

    return rowCounts;
  }

  /**
   * Entries missing from a short or null array become 0. For example, five bands with {2, 3} get
   * 2, 3, 0, 0, 0. A failing `setRowCount` stops the loop, leaving later bands unchanged.
   */
  public void setRowCounts(int[] rowCounts) throws F1Exception {
    for(int i = 0; i < this.getBandCount(); ++i) {
      Band band = this.m_bands.get(i);
      band.setRowCount(rowCounts != null && i < rowCounts.length ? rowCounts[i] : 0);
    }

  }

  /**
   * Applies the pending post-copy shift once: detach, offset from the first visible band,
   * reattach, clear the flag. Later calls do nothing until the next `sharedCopy` sets the flag
   * again.
   */
  public void onRangeAnchorOffset(int rowOffset, int colOffset) {
    if (this.m_needsOffset) {
      this.detachFromSheet();
      this.offset(rowOffset, colOffset);
      this.attachToSheet();
      this.m_needsOffset = false;
    }

  }

  private void fireReportRangeChanged() {
    this.getTemplateModel().fireReportRangeChanged();
  }

  // Rebuilds the band list from the group array, reusing existing bands where possible.
  void onGroupInserted(GroupingModel.Group group) {
    int bandCount = this.getBandCount();
    ArrayList list = new ArrayList(bandCount + 2);
    com.f1j.util.Array groups = this.getTemplateModel().createGroupArray();

    // Walks the group array from its last entry to its first. A row level appends its detail band;
    // every other level puts its header at the front and its footer at the end. If the array runs
    // outermost first, [A, B, row] becomes A header, B header, row, B footer, A footer.
    for(int i = groups.getSize(); --i >= 0; ) {
      LevelNode node = (LevelNode)groups.getObject(i);
      if (node.isRowGroup()) {
        list.add(this.getBand(node.getName(), Band.EType.EDetail));
      } else {
        Band header = this.getBand(node.getName(), Band.EType.EHeader);
        // An existing header or footer for the name is kept; otherwise a new band is made for the
        // level.
        list.add(0, header == null ? new Band(node, this) : header);
        Band footer = this.getBand(node.getName(), Band.EType.EFooter);
        list.add(footer == null ? new Band(node, this) : footer);
      }
    }

    this.m_bands.clear();
    this.m_bands.addAll(list.iterator());
    this.fireReportRangeChanged();
  }

  /**
   * Bands belonging to the level are hidden and dropped, and the rest keep their order. If
   * `setVisible` throws, the exception leaves before `m_bands` is cleared, so the list stays as it
   * was.
   */
  void onGroupDeleted(GroupingLevel level) throws F1Exception {
    int bandCount = this.getBandCount();
    ArrayList list = new ArrayList(bandCount - 2);

    for(int i = 0; i < bandCount; ++i) {
      Band band = this.m_bands.get(i);
      if (band.getGroup() == level) {
        band.setVisible(false);
      } else {
        list.add(band);
      }
    }

    this.m_bands.clear();
    this.m_bands.addAll(list.iterator());
    this.fireReportRangeChanged();
  }

  /**
   * For an inner move, the level goes inside and its parent is outer; otherwise the level is outer
   * and its first child is inner. Neither may be the range or row level. The moving-group flag is
   * cleared in `finally` even when the swap fails, and the change event fires afterwards.
   */
  public void onGroupMoved(GroupingLevel level, GroupingModel.Group.EPosition position) {
    final GroupingLevel outer = position.isInner() ? level.getParent() : level;
    final GroupingLevel inner = position.isInner() ? level : level.getFirstChild();

    assert !outer.isRangeGroup() && !outer.isRowGroup();

    assert !inner.isRangeGroup() && !inner.isRowGroup();

    this.m_templateModel.setIsMovingGroup(true);

    try {
      // Captures the band count, the report range and its columns once; every sheet move uses
      // those columns.
      class SwapBands implements Constants {
        private final int m_bandCount;
        private TArea m_rangeArea;
        private final int m_col1;
        private final int m_col2;
        private Band m_outerHeader;
        private Band m_innerHeader;
        private Band m_outerFooter;
        private Band m_innerFooter;
        private int m_iRowOffset;

        public SwapBands() {
          this.m_bandCount = BandList.this.getBandCount();
          this.m_rangeArea = BandList.this.getRange();
          this.m_col1 = this.m_rangeArea.getCol1();
          this.m_col2 = this.m_rangeArea.getCol2();
        }

        /**
         * Order: shift the whole report below the sheet's last row, detach, reorder the list, swap
         * header then footer rows, reattach, then shift back by the same offset. An `F1Exception`
         * at any step is logged under assertions and skips the remaining steps.
         */
        void swap() {
          try {
            this.moveToBottomOfSheet();
            BandList.this.detachFromSheet();
            this.reorderBandsInList();
            this.swapHeaders();
            this.swapFooters();
            BandList.this.attachToSheet();
            this.moveToOriginalLocationOnSheet();
          } catch (F1Exception e) {
            assert Debug.logException(e);
          }
        }

        /**
         * Puts the report range back to the cached bounds after the row moves.
         */
        private void resetReportRangeArea() {
          try {
            BandList.this.getTemplateModel().getReportRange().move(this.m_rangeArea.getRow1(), this.m_rangeArea.getCol1(), this.m_rangeArea.getRow2(), this.m_rangeArea.getCol2());
          } catch (F1Exception e) {
            assert Debug.logException(e);
          }
        }

        // Swaps the adjacent header pair and the adjacent footer pair of the two groups.
        private void reorderBandsInList() {
          boolean headersDone = false;

          for(int i = 0; i < this.m_bandCount; ++i) {
            Band band = BandList.this.m_bands.get(i);
            // The first band of either group starts the header pair and is swapped with the band
            // after it. The next match starts the footer pair, swapped the same way. `++i` skips
            // the partner just handled. This relies on the two groups' headers, and likewise their
            // footers, sitting next to each other.
            if (band.getGroup() == outer || band.getGroup() == inner) {
              int nextIndex = i + 1;
              Band nextBand = BandList.this.m_bands.get(nextIndex);
              if (!headersDone) {
                this.m_outerHeader = nextBand;
                this.m_innerHeader = band;
                BandList.this.m_bands.setObject(i, this.m_outerHeader);
                BandList.this.m_bands.setObject(nextIndex, this.m_innerHeader);
                headersDone = true;
              } else {
                this.m_outerFooter = band;
                this.m_innerFooter = nextBand;
                BandList.this.m_bands.setObject(i, this.m_innerFooter);
                BandList.this.m_bands.setObject(nextIndex, this.m_outerFooter);
              }

              ++i;
            }
          }

        }

        /**
         * Works on copies of the ranges and sets them back only after the swap; if either range is
         * invalid, nothing moves. The band that was first in the pair is passed as the upper area.
         */
        private void swapHeaders() {
          TArea innerArea = new TArea(this.m_innerHeader.getRange());
          TArea outerArea = new TArea(this.m_outerHeader.getRange());
          if (!innerArea.isInvalid() && !outerArea.isInvalid()) {
            this.swapRangesVerticallyAdjacent(innerArea, outerArea);
            this.m_outerHeader.setRange(outerArea);
            this.m_innerHeader.setRange(innerArea);
          }
        }

        /**
         * Same as the headers, with the footer that was first in the pair passed as the upper
         * area.
         */
        private void swapFooters() {
          TArea outerArea = new TArea(this.m_outerFooter.getRange());
          TArea innerArea = new TArea(this.m_innerFooter.getRange());
          if (!outerArea.isInvalid() && !innerArea.isInvalid()) {
            this.swapRangesVerticallyAdjacent(outerArea, innerArea);
            this.m_innerFooter.setRange(innerArea);
            this.m_outerFooter.setRange(outerArea);
          }
        }

        /**
         * Three moves swap the cells of two adjacent areas. With upper rows 10-11 and lower rows
         * 12-14 (nrRows 3), the first move shifts rows 10 onward down 3 (to the fixed bound minus
         * 3), putting upper at 13-14 and lower at 15-17. The second moves 15-17 up 5 to 10-12. The
         * third shifts the rest of the range up 3 to close the gap.
         */
        private void swapRangesVerticallyAdjacent(TArea upper, TArea lower) {
          int nrRows = lower.getNrRows();

          try {
            BandList.this.getSheet().move(upper.getRow1(), this.m_col1, 1073741823 - nrRows, this.m_col2, nrRows, 0, true, false, true, false, 0);
            BandList.this.getSheet().move(lower.getRow1() + nrRows, this.m_col1, lower.getRow2() + nrRows, this.m_col2, -(nrRows + upper.getNrRows()), 0, false, false, true, false, 0);
            BandList.this.getSheet().move(lower.getRow2() + nrRows + 1, this.m_col1, this.m_rangeArea.getRow2() + nrRows, this.m_col2, -nrRows, 0, false, false, true, false, 0);
          } catch (F1Exception e) {
            assert Debug.logException(e);
          }

          this.resetReportRangeArea();
          this.swapAreasVerticallyAdjacent(upper, lower);
        }

        /**
         * Updates the two areas to match the cell moves. With the example above, upper becomes
         * 10+3 = 13 to 14 and lower becomes 12−2 = 10 to 12.
         */
        private void swapAreasVerticallyAdjacent(TArea upper, TArea lower) {
          int upperRows = upper.getNrRows();
          int lowerRows = lower.getNrRows();
          upper.setRow1(upper.getRow1() + lowerRows);
          upper.setRow2(upper.getRow1() + upperRows - 1);
          lower.setRow1(lower.getRow1() - upperRows);
          lower.setRow2(lower.getRow1() + lowerRows - 1);
        }

        /**
         * The offset puts the report's first row one past the sheet's last row. For example, a
         * last row of 100 and a first row of 10 give 91, moving row 10 to 101.
         * `moveToOriginalLocationOnSheet` subtracts the same value.
         */
        private void moveToBottomOfSheet() throws F1Exception {
          TArea range = BandList.this.getRange();
          SheetImpl sheet = BandList.this.getSheet();
          this.m_iRowOffset = sheet.getLastRow() - range.getRow1() + 1;
          sheet.move(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), this.m_iRowOffset, 0, false, false, true, false, 0);
          this.updateRange();
        }

        private void moveToOriginalLocationOnSheet() throws F1Exception {
          TArea range = BandList.this.getRange();
          BandList.this.getSheet().move(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), -this.m_iRowOffset, 0, false, false, true, false, 0);
          this.updateRange();
        }

        /**
         * Refreshes the cached union of visible band ranges after each whole-report move.
         */
        private void updateRange() {
          this.m_rangeArea = BandList.this.getRange();
        }
      }
      new SwapBands().swap();
    } finally {
      this.m_templateModel.setIsMovingGroup(false);
    }

    this.fireReportRangeChanged();
  }

  /**
   * Each callback returns false to end the traversal, or true to continue.
   */
  public interface BandVisitor {
    boolean onHeader(Band band);

    boolean onRow(Band band);

    boolean onFooter(Band band);
  }

  /**
   * Sends header, row and footer callbacks to one `onBand` method.
   */
  public abstract static class SimpleBandVisitor implements BandVisitor {
    public abstract boolean onBand(Band band);

    public boolean onHeader(Band band) {
      return this.onBand(band);
    }

    public boolean onRow(Band band) {
      return this.onBand(band);
    }

    public boolean onFooter(Band band) {
      return this.onBand(band);
    }
  }

  /**
   * Returns true for every band, so only overridden callbacks can stop a traversal.
   */
  public static class BandVisitorAdapter implements BandVisitor {
    public boolean onHeader(Band band) {
      return true;
    }

    public boolean onRow(Band band) {
      return true;
    }

    public boolean onFooter(Band band) {
      return true;
    }
  }
}
