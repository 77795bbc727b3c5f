/*
 * Keeps a rectangular cell area tied to one sheet and holds it in that sheet's anchor R-tree while
 * it is on the sheet. Every method that changes the bounds follows the same order. It records
 * whether the anchor is on the sheet, takes it out of the tree, changes the corners and puts it
 * back only if it was there before. m_isReadOnly is cleared only while that runs. Fragmenting
 * swaps the anchor for pieces built by onFragment, and finishFragment gathers them back through
 * onUnfragment. Flag bits mostly switch behaviours off, so a zero flag word turns every kNo...
 * behaviour on and leaves fragmenting off.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.RTree;
import com.f1j.util.Const;
import com.f1j.util.Mutable;

public class AreaAnchor extends TArea implements Anchor {
  /**
   * Bits for m_iFlags. Setting a kNo... bit makes the matching query below return false.
   * kFragmentsOnPartialChange is the only bit that switches a behaviour on.
   */
  public final static int kNoMoveWithCells = 0x0001;
  public final static int kNoSizeWithCells = 0x0002;
  public final static int kNoSizeWithPrepend = 0x0004;
  public final static int kNoSizeWithAppend = 0x0008;
  public final static int kNoPrependsByDefault = 0x0010;
  public final static int kNoAppendsByDefault = 0x0020;
  public final static int kNoCopiesWithCells = 0x0040;
  public final static int kNoDiesWithCells = 0x0080;
  public final static int kFragmentsOnPartialChange = 0x0100;
  /**
   * Owning sheet. Its m_anchors tree is where this anchor is inserted and removed.
   */
  private final SheetImpl m_sheet;
  /**
   * Null when a constructor without a type is used. It is returned both as the R-tree item type
   * and as the anchor type.
   */
  private final Anchor.EAnchorType m_eType;
  private final int m_iFlags;
  /**
   * Cleared only inside a bounds mutator's try block. The finally block sets it back even if the
   * change throws.
   */
  private transient boolean m_isReadOnly;
  /**
   * Makes a nested deleteAnchor on this same anchor return at once while a delete is already
   * running.
   */
  private transient boolean m_isDeleting;
  /**
   * Next anchor in a singly linked hit list. clearHits walks this list and unlinks it.
   */
  private transient Anchor m_nextHit;
  /**
   * Pieces built by onFragment. It is only set between startFragment and finishFragment and is
   * null again afterwards.
   */
  private transient TArea.Array m_fragmentedAnchors;
  /**
   * Set by startFragment and by a delete without notify. Cleared by insertAnchor and by an undo
   * rollback that restores an on-sheet state.
   */
  private transient boolean m_isDead;
  /**
   * Mirrors membership in m_sheet.m_anchors. Outside undo copying, only rtOnAdd and rtOnRemove
   * change it.
   */
  private boolean m_isOnSheet;

  /**
   * Copy constructor used by newInstance. It maps the sheet through cpInfo and keeps the type and
   * flags. The transient fields take Java defaults, so m_isReadOnly starts false here, unlike in
   * the other constructors.
   */
  protected AreaAnchor(AreaAnchor source, com.f1j.util.CopyInfo cpInfo) {
    super(source, cpInfo);
    m_sheet = Helpers.getDstCopy(source.m_sheet, cpInfo);
    m_eType = source.m_eType;
    m_iFlags = source.m_iFlags;
  }

  public AreaAnchor(SheetImpl sheet, TAreaConst area, Anchor.EAnchorType eType, int iFlags) {
    this(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), eType, iFlags);
  }

  /**
   * Main constructor. The anchor starts read-only and off the sheet, so it only enters the tree
   * after insertAnchor.
   */
  public AreaAnchor(SheetImpl sheet, int row1, int col1, int row2, int col2, Anchor.EAnchorType eType, int iFlags) {
    super(row1, col1, row2, col2);
    assert sheet != null;
    m_sheet = sheet;
    m_eType = eType;
    m_iFlags = iFlags;
    m_isReadOnly = true;
    m_isOnSheet = false;
    m_isDeleting = false;
  }

  public AreaAnchor(SheetImpl sheet, TAreaConst area, int iFlags) {
    this(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), iFlags);
  }

  public AreaAnchor(SheetImpl sheet, int row1, int col1, int row2, int col2, int iFlags) {
    this(sheet, row1, col1, row2, col2, (Anchor.EAnchorType)null, iFlags);
  }

  /**
   * Starts at the single cell (0,0) until init or set gives the real bounds.
   */
  public AreaAnchor(SheetImpl sheet, int iFlags) {
    this(sheet, 0, 0, 0, 0 , iFlags);
  }

  public AreaAnchor(SheetImpl sheet, Anchor.EAnchorType eType, int iFlags) {
    this(sheet, 0, 0, 0, 0 , eType, iFlags);
  }
  
  /**
   * Only undo copies take over the source's on-sheet state. On an undo rollback, an anchor
   * restored as on-sheet is revived by clearing m_isDead.
   */
  public void copy(Const source, com.f1j.util.CopyInfo cpInfo) {
    super.copy(source, cpInfo);
    AreaAnchor anchorSource = (AreaAnchor)source;

    if (cpInfo.isUndo()) {
      m_isOnSheet = anchorSource.m_isOnSheet;
      if (cpInfo.isUndoRollback() && m_isOnSheet) {
        m_isDead = false;
      }
    } 
  }

  /**
   * The tree consistency check runs only through the assert statement. With assertions disabled
   * the block is skipped and true is returned.
   */
  public boolean assertValid() {
    final IndirectValue result = new IndirectValue(Boolean.valueOf(true));
    assert new Debug.AssertBlock() {
      protected void run() {
        result.set(
        		Boolean.valueOf(((Boolean)result.get()).booleanValue() && AreaAnchor.this.m_sheet.m_anchors.assertContains(AreaAnchor.this, AreaAnchor.this.m_isOnSheet)));
      }
    }
    .result();
    return ((Boolean)result.get()).booleanValue();
  }

  protected SheetImpl getSheet() {
    return m_sheet;
  }

  protected int getFlags() {
    return m_iFlags;
  }

  public RTree.Item.EType rtGetType() {
    return m_eType;
  }

  public EAnchorType getType() {
    return m_eType;
  }

  /**
   * Takes the anchor out of the tree before the corners change, so the tree never holds it under
   * old coordinates. It is reinserted only if it was on the sheet.
   */
  public void init(TArea area) {
    m_isReadOnly = false;
    try {
      // Kept in a local because removal from the tree goes through rtOnRemove, which clears
      // m_isOnSheet before the reinsert test.
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet) {
        deleteAnchor(m_sheet, true);
      }
      super.copy(area);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    } finally {
      m_isReadOnly = true;
    }
  }

  /**
   * Plain area copies go through init so that tree membership stays consistent.
   */
  public void copy(TArea source) {
    init(source);
  }

  public Mutable newInstance(com.f1j.util.CopyInfo cpInfo) {
    return new AreaAnchor(this, cpInfo);
  }

  /**
   * Must not be used during an undo rollback, as the assertion states.
   */
  public Anchor getClonedAnchor(com.f1j.util.CopyInfo cpInfo) {
    assert (!cpInfo.isUndoRollback());
    return (Anchor)clone(cpInfo);
  }

  /**
   * The clone is moved with offset, which reinserts it only if the clone itself is on a sheet.
   */
  public Anchor cloneAtOffset(com.f1j.util.CopyInfo cpInfo, int rowOffset, int colOffset) {
    Anchor anchor = (Anchor)clone(cpInfo);
    anchor.offset(rowOffset, colOffset);
    return anchor;
  }

  public CellDecoration getCellDecoration() {
    return null;
  }

  public Anchor replicate(CellAxis fillAxis, boolean fillReverse) {
    assert false; return null;
  }

  /**
   * Empty hooks. onChanged runs after a notifying insert and onDie before a silent delete.
   */
  protected void onChanged() {
  }

  protected void onDie() {
  }

  protected AreaAnchor.Array onFragment(int newRow1, int newCol1, int newRow2, int newCol2) {
    return null;
  }

  protected Anchor onUnfragment() {
    return null;
  }

  public boolean isOnSheet() {
    return m_isOnSheet;
  }

  public boolean isDead() {
    return m_isDead;
  }

  /**
   * Only the sheet's own anchor tree counts. Adding to any other tree leaves the flag as it was.
   */
  public void rtOnAdd(RTree rt) {
    super.rtOnAdd(rt);
    if (rt == m_sheet.m_anchors) {
      assert (!m_isOnSheet);
      m_isOnSheet = true;
    }
  }

  public void rtOnRemove(RTree rt) {
    super.rtOnRemove(rt);
    if (rt == m_sheet.m_anchors) {
      assert m_isOnSheet;
      m_isOnSheet = false;
    }
  }

  public boolean isReadOnly() {
    return m_isReadOnly;
  }

  /**
   * Reuses rng when one is given, so callers can avoid an allocation. A null rng gives a new TArea
   * copy of this area.
   */
  public TArea getRange(TArea rng) {
    if (rng == null) {
      return new TArea(this);
    }
    rng.copy(this);
    return rng;
  }

  public void offset(int deltaRow, int deltaCol)
  {
    assert assertValid();

    m_isReadOnly = false;
    try {
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet) {
        deleteAnchor(m_sheet, true);
      }
      super.add(deltaRow, deltaCol);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    }
    finally {
      m_isReadOnly = true;
    }
  }

  /**
   * Moves only the bottom-right corner. For example, (2,3)-(4,5) with addSize(1,2) becomes
   * (2,3)-(5,7).
   */
  public void addSize(int rowDelta, int colDelta) {
    assert assertValid();

    m_isReadOnly = false;
    try {
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet) {
        deleteAnchor(m_sheet, true);
      }
      setRow2(getRow2() + rowDelta);
      setCol2(getCol2() + colDelta);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    }
    finally {
      m_isReadOnly = true;
    }
  }

  /**
   * Each crop method overwrites one edge with the given value and does not compare it with the
   * other edges.
   */
  public void cropTop(int row) {
    assert assertValid();

    m_isReadOnly = false;
    try {
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet) {
        deleteAnchor(m_sheet, true);
      }
      setRow1(row);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    }
    finally {
      m_isReadOnly = true;
    }
  }

  public void cropLeft(int col) {
    assert assertValid();

    m_isReadOnly = false;
    try {
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet) {
        deleteAnchor(m_sheet, true);
      }
      setCol1(col);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    }
    finally {
      m_isReadOnly = true;
    }
  }

  public void cropBottom(int row) {
    assert assertValid();

    m_isReadOnly = false;
    try {
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet) {
        deleteAnchor(m_sheet, true);
      }
      setRow2(row);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    }
    finally {
      m_isReadOnly = true;
    }
  }

  public void cropRight(int col) {
    assert assertValid();

    m_isReadOnly = false;
    try {
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet) {
        deleteAnchor(m_sheet, true);
      }
      setCol2(col);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    }
    finally {
      m_isReadOnly = true;
    }
  }

  public void set(int row1, int col1, int row2, int col2) {
    assert assertValid();

    m_isReadOnly = false;
    try {
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet)
        deleteAnchor(m_sheet, true);
      super.set(row1, col1, row2, col2);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    }
    finally {
      m_isReadOnly = true;
    }
  }

  public void set(int row, int col) {
    set(row, col, row, col);
  }

  public void union(TAreaConst source) {
    assert assertValid();

    m_isReadOnly = false;
    try {
      boolean isOnSheet = m_isOnSheet;
      if (m_isOnSheet) {
        deleteAnchor(m_sheet, true);
      }
      super.union(source);
      if (isOnSheet)
        insertAnchor(m_sheet, true);
    }
    finally {
      m_isReadOnly = true;
    }
  }

  /**
   * Takes the anchor off the sheet and marks it dead, so later deleteAnchor calls return early.
   * Each piece from onFragment is inserted only if the original had been on the sheet.
   */
  public final void startFragment(int newRow1, int newCol1, int newRow2, int newCol2) {
    assert assertValid();

    boolean isOnSheet = m_isOnSheet;
    if (m_isOnSheet) {
      deleteAnchor(m_sheet, true);
    }
    // Set before onFragment runs, so the subclass builds pieces from an already dead original.
    m_isDead = true;
    m_fragmentedAnchors = onFragment(newRow1, newCol1, newRow2, newCol2);
    if (isOnSheet) {
      int count = m_fragmentedAnchors.getSize();
      while (count-- > 0)
        ((Anchor)m_fragmentedAnchors.get(count)).insertAnchor(m_sheet, true);
    }
  }

  /**
   * Must follow startFragment, with the original still off the sheet. It removes each piece that
   * is on the sheet. It then collects the distinct, non-null onUnfragment results of live pieces
   * and inserts those that are off the sheet.
   */
  public void finishFragment()
  {
    assert (!m_isOnSheet);

    boolean removedAny = false;

    int count = m_fragmentedAnchors.getSize();
    while (count-- > 0) {
      AreaAnchor fragment = (AreaAnchor)m_fragmentedAnchors.get(count);
      if (fragment.m_isOnSheet) {
        fragment.deleteAnchor(m_sheet, true);
        removedAny = true;
      }
    }

    AreaAnchor.Array unfragmentedAnchors = new AreaAnchor.Array();
    for (count = m_fragmentedAnchors.getSize(); count-- > 0; ) {
      AreaAnchor fragment = (AreaAnchor)m_fragmentedAnchors.get(count);
      if (fragment.m_isDead)
      {
        continue;
      }
      Anchor result = fragment.onUnfragment();
      if (result == null) {
        continue;
      }
      // Several pieces can unfragment to the same anchor, and find keeps it from being listed
      // twice.
      if (unfragmentedAnchors.find(result) != -1) {
        continue;
      }
      unfragmentedAnchors.add(result);
    }

    // Reinsertion happens only if some piece had been on the sheet, so a group that was entirely
    // off the sheet stays off.
    if (removedAny) {
      for (count = unfragmentedAnchors.getSize(); count-- > 0; ) {
        AreaAnchor unfragmentedAnchor = (AreaAnchor)unfragmentedAnchors.get(count);
        if (unfragmentedAnchor.m_isOnSheet) {
          continue;
        }
        unfragmentedAnchor.insertAnchor(m_sheet, true);
      }
    }

    // Drops the pieces, returning the anchor to its unfragmented state.
    m_fragmentedAnchors = null;
  }

  public boolean prepareForFixup(boolean undo, boolean allowRelDel, int row, int col)
  {
    return false;
  }

  public void fixup(boolean undo, boolean forceRelDel, int row, int col) {
  }

  /**
   * The flag queries ignore their arguments. For example, m_iFlags 0x0003 makes movesWithCells and
   * sizesWithCells false, fragmentOnPartialChange false, and the rest true.
   */
  public boolean movesWithCells() {
    return (m_iFlags & 0x1) == 0;
  }

  public boolean sizesWithCells(boolean copy) {
    return (m_iFlags & 0x2) == 0;
  }

  public boolean sizesWithPrepend(boolean copy) {
    return (m_iFlags & 0x4) == 0;
  }

  public boolean sizesWithAppend(boolean copy) {
    return (m_iFlags & 0x8) == 0;
  }

  public boolean prependsByDefault(boolean copy) {
    return (m_iFlags & 0x10) == 0;
  }

  public boolean appendsByDefault(boolean copy) {
    return (m_iFlags & 0x20) == 0;
  }

  public boolean copiesWithCells(short copy) {
    return (m_iFlags & 0x40) == 0;
  }

  public boolean floatsOverCells() {
    return false;
  }

  public boolean diesWithCells(short uv) {
    return (m_iFlags & 0x80) == 0;
  }

  public boolean fragmentOnPartialChange() {
    return (m_iFlags & 0x100) != 0;
  }

  public boolean replicatesWithCells(CellAxis fillAxis) {
    return false;
  }

  public boolean isProtected() {
    return false;
  }

  /**
   * The check hooks accept every change here. A subclass can refuse one by throwing
   * DataConflictException.
   */
  public void checkMove(Anchor.Params params) throws DataConflictException {
  }

  public void checkSize(Anchor.Params params) throws DataConflictException {
  }

  public void checkCopy(Anchor.Params params) throws DataConflictException {
  }

  public void checkCut(Anchor.Params params) throws DataConflictException {
  }

  public void checkDie(Anchor.Params params) throws DataConflictException {
  }

  public void checkPartialChange(Anchor.Params params) throws DataConflictException {
  }

  public void checkShear(Anchor.Params params) throws DataConflictException {
  }

  public void checkEditCut(Anchor.Params params) throws DataConflictException {
  }

  public void checkEditCopy(Anchor.Params params) throws DataConflictException {
  }

  public void checkReplicate(Anchor.Params params) throws DataConflictException {
  }

  /**
   * Reads each link before cutting it, so the walk can carry on after unlinking.
   */
  public final void clearHits() {
    Anchor nextAnchor;
    for (Anchor anchor = m_nextHit; anchor != null; anchor = nextAnchor) {
      nextAnchor = anchor.getNextHit();
      anchor.setNextHit(null);
    }
    m_nextHit = null;
  }

  /**
   * A non-null link may only be set on an anchor that has no link yet. Clearing to null is always
   * allowed.
   */
  public void setNextHit(Anchor nextHit) {
    assert ((nextHit == null) || (m_nextHit == null));
    m_nextHit = nextHit;
  }

  public Anchor getNextHit() {
    return m_nextHit;
  }

  /**
   * Clears m_isDead, so inserting revives a fragmented or silently deleted anchor.
   */
  public void insertAnchor(SheetImpl sheet, boolean notify) {
    assert (!m_isOnSheet);

    m_isDead = false;
    insertAnchorDirect(sheet);
    if (notify)
      onChanged();
  }

  /**
   * Needs the book lock. Dead anchors and nested calls return without doing anything. A silent
   * delete runs onDie and marks the anchor dead, so further deletes are skipped until it is
   * reinserted.
   */
  public void deleteAnchor(SheetImpl sheet, boolean notify) {
    assert (sheet.getBook().hasLock());

    assert (m_isOnSheet || isDead());

    if (isDead() || m_isDeleting) {
      return;
    }

    m_isDeleting = true;
    try {
      if (!notify) {
        onDie();
        m_isDead = true;
      }
      deleteAnchorDirect(sheet);
    }
    finally {
      m_isDeleting = false;
    }
  }

  public void insertAnchorDirect(SheetImpl sheet) {
    sheet.m_anchors.insert(this);
  }

  public void deleteAnchorDirect(SheetImpl sheet) {
    m_sheet.m_anchors.delete(this);
  }
}
