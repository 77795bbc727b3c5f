/*
 * Holds a list of conditional formats together with the set of sheet areas they apply to. Each
 * area is an inner Anchor registered in the sheet's anchor index, so adding an area merges it with
 * touching anchors of the same info and removing one splits the anchors it overlaps. Anchors call
 * back into their owning info when they die, fragment, unfragment or are cloned, which keeps the
 * region and the sheet in step. The nested Array merges infos whose conditions are equal by moving
 * their areas, and the read/write wrapper exposes the same operations through
 * RWConditionalFormatInfo.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.RTree;
import com.f1j.util.Const;
import com.f1j.util.CopyableArrayList;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;

public class ConditionalFormatInfo extends Obj
{
	public final static EUnsupportedFeature eUnsupportedConditionType	= new EUnsupportedFeature(Resources.class, 1073741833);

	/**
	 * equals() inspects only slots 0 to 2, so conditions past the third are never compared.
	 */
	private final static int kMaxConditionalFormatCount = 3;

	/**
	 * Set to true when a condition whose getType() is 2 is added; it is copied along with the info
	 * and is also what hasFormulaTypes() reports.
	 */
	private boolean m_bToughRecalc;

	/**
	 * An AnchorRegion, so every area it creates is an Anchor, and removing an area also takes it
	 * off the sheet.
	 */
	private final AnchorRegion		m_region;	
	private final SheetImpl			m_sheet;
	private final CopyableArrayList<ConditionalFormat>	m_conditions;

	// This is used to avoid allocations as much as possible.
	private final transient TArea m_tmpArea;

	public static ConditionalFormatInfo create(SheetImpl sheet)
	{
		return new ConditionalFormatInfo(sheet);
	}
	
	/**
	 * Null maps to null; any other argument must be this class's own RW implementation or the cast
	 * fails.
	 */
	static ConditionalFormatInfo fromRW(final RWConditionalFormatInfo rw)
	{
		return rw == null ? null : ((ConditionalFormatInfo.RWConditionalFormatInfoImpl)rw).getImpl(); 
	}

	private ConditionalFormatInfo(SheetImpl sheet)
	{
		m_sheet = sheet;
		m_region = new AnchorRegion();
		m_conditions = new CopyableArrayList<ConditionalFormat>(); 
		m_tmpArea = new TArea();
	}

	public Mutable newInstance(com.f1j.util.CopyInfo copyInfo)
	{
		final CopyInfo ci = (CopyInfo)copyInfo;
		// Undo and cross-sheet copies create the new info on the destination sheet; any other copy
		// keeps it on this sheet.
		return create(ci.isUndo()||ci.isCopyBetweenSheets()?ci.getDstSheet():getSheet());
	}

	public void copy(Const parentT, com.f1j.util.CopyInfo ci) 
	{
		super.copy(parentT, ci);
	
		ConditionalFormatInfo that = (ConditionalFormatInfo)parentT;

		CopyInfo info = (CopyInfo)ci;

		m_bToughRecalc = that.m_bToughRecalc;
		m_conditions.copy(that.m_conditions,info);
		m_region.copy(that.m_region,ci);
	}

	public boolean equals(Const parentT)
	{
		// The other info's conditions are cloned with the book's null copy info and then compared
		// slot by slot.
		return equals( ((ConditionalFormatInfo)parentT).getConditionalFormats(m_sheet.m_book.getNullCopyInfo()) );
	}

	public boolean equals(final ConditionalFormat[] rhsConditions)
	{
		/*
		 * Two ConditionalFormatInfo objects are considered equal
		 * iff their ConditionalFormat objects are equal, compared
		 * one to one; an entry missing on one side must be empty
		 * on the other.
		 */
		for(int i=0;i<kMaxConditionalFormatCount;i++)
		{
			// Example: with three stored conditions and a two-element argument, slot 2 compares
			// against null, so the two sides are equal only if the third stored condition is
			// empty.
			final ConditionalFormat
				lc = i < rhsConditions.length ? rhsConditions[i] : null,
				rc = i < m_conditions.size() ? m_conditions.get(i) : null;

			if(lc != null && rc != null)
			{
				if(!lc.equals(rc))
				{
					return false;
				}
			}
			else 
			{
				if( (lc != null && !lc.isEmpty()) ||
					(rc != null && !rc.isEmpty()) )
				{
					return false;
				}
			}

		}
		return true;
	}

	protected final void setIsToughRecalc(boolean toughRecalc)
	{
		m_bToughRecalc = toughRecalc;
	}
	
	protected final boolean isToughRecalc()
	{
		return m_bToughRecalc;
	}

	protected final boolean hasFormulaTypes()
	{
		return isToughRecalc();
	}

	private SheetImpl getSheet()
	{
		return m_sheet;
	}

	public final int getAreaCount() 
	{
		return m_region.getAreaCount();
	}

	public final TAreaConst getAreaConst(final int index)
	{
		return m_region.getAreaConst(index);
	}

	final TArea getArea(final int index)
	{
		return m_region.getArea(index);
	}

	final TAreaConst [] getAreas()
	{
		// The new array is sized exactly to the area count, and only that many slots of the
		// backing array are copied into it.
		int isize = m_region.getAreaCount();
		TAreaConst [] areas = new TAreaConst[ isize ];
		System.arraycopy(m_region.getAreas().getObjects(),0,areas,0,isize);
		return areas;

	}

	protected final TAreaConst getBounds()
	{
		return m_region.getBounds();
	}

	final boolean intersects(
		int row1, int col1, int row2, int col2)
	{
		return m_region.intersects(row1, col1, row2, col2);
	}

	final boolean contains(final TAreaConst area)
	{
		return m_region.contains(area);
	}

	final boolean contains(int row, int col)
	{
		return m_region.contains(row,col);
	}

	public String toString()
	{
		final IndirectValue<String> result = new IndirectValue<>(super.toString());

		// The detailed text replaces super.toString() only when assertions are enabled; otherwise
		// the plain text is returned.
		assert new Debug.AssertBlock()
		{
			protected void run()
			{
				result.set(
					"ConditionalFormatInfo:\n" +
					" m_bToughRecalc" + "=" + m_bToughRecalc + "\n" +
					" bounds" + "=" + getBounds() + "\n" +
					" m_region" + "=" + m_region.toString());
			}
		}.result();

		return result.get();
	}

	void setFormulasAsUsed() 
	{
		for(int i=m_conditions.size();i-->0;)
		{
			m_conditions.get(i).setFormulasAsUsed();
		}
	}

	void hitIndexer()
	{
		for(int i=m_conditions.size();i-->0;)
		{
			m_conditions.get(i).hitIndexer();
		}
	}

	public int getConditionalFormatCount()
	{
		return m_conditions.size();
	}

	public ConditionalFormat getConditionalFormat(int index)
	{
		return m_conditions.get(index);
	}

	/**
	 * Invalid formats are dropped without notice. A clone made for this sheet is stored, and there
	 * is no duplicate check and no limit of three here.
	 */
	public void add(ConditionalFormat cf)
	{
		if(cf.isValid())
		{
			ConditionalFormat copy = cf.clone(new CopyInfo(m_sheet,cf.getSheet()));
			m_conditions.add(copy);

			if(cf.getType() == 2)
			{
				m_bToughRecalc = true;
			}
		}
	}

	protected TArea set(int row1, int col1, int row2, int col2)
	{
		TArea area = m_region.set(row1,col1,row2,col2);
		return area;
	}

	private TArea addDirect(int row1, int col1, int row2, int col2)
	{
		return m_region.add(row1,col1,row2,col2);
	}

	/**
	 * Walks the sheet's conditional-format anchors and keeps those that belong to this info and
	 * intersect the given rectangle; the iterator is released even if the walk throws.
	 */
	private Region getAnchors(int row1, int col1, int row2, int col2)
	{
		Region anchors = new AnchorRegion();

		AnchorIterator iter = new AnchorIterator();

		try 
		{
			while(iter.hasNext())
			{
				Anchor curAnchor = iter.next();
				if(curAnchor.intersects(row1,col1,row2,col2))
				{
					anchors.addDirect(curAnchor);
				}

			}
		}
		finally 
		{
			iter.release();
		}
	
		return anchors;
	}

	private void add(int row1, int col1, int row2, int col2, 
		boolean coalesce)
	{
		final Region anchors;
		// The search rectangle is grown by one cell on each side so that adjacent anchors are also
		// found. Example: adding rows 5-7 in column 2 also finds an anchor at row 8, column 2.
		if(coalesce && m_region.getAreaCount() > 0)
		{
			// Look for anchors touching the area, clamped to the sheet bounds.
			anchors = getAnchors(row1 == 0 ? 0 : row1 - 1, col1 == 0 ? 0 : col1 - 1,
				row2 == 1073741823 ? 1073741823 : row2 + 1, col2 == 32767 ? 32767 : col2 + 1);
		}
		else 
		{
			anchors = null;
		}

		// With nothing to merge, the area becomes a new anchor and is registered on the sheet.
		if(anchors == null || anchors.getAreaCount() == 0)
		{
			Anchor anchor = (Anchor)addDirect(row1,col1,row2,col2);
			anchor.insertAnchor(m_sheet, true);
		}
		else
		{
			// The old anchors are taken off the sheet first; the merged areas are then re-added
			// with coalesce false, so the add does not search and merge again.
			remove(anchors);

			anchors.add(row1, col1, row2, col2, Region.Coalesce.YES); // Reduces the scope...merge the areas.
			// Add the merged areas without coalescing again.
			add(anchors,false);
		}
	}

	protected void add(int row1, int col1, int row2, int col2)
	{
		add(row1,col1,row2,col2,true);
	}

	public void add(TAreaConst area)
	{
		add(area.getRow1(),area.getCol1(),area.getRow2(),area.getCol2());
	}

	public void remove(TAreaConst area)
	{
		remove(area,false);
	}
	
	private void add(Region areas, boolean coalesce)
	{
		for(TArea curArea : areas.getAreas())
		{
			add(curArea.getRow1(),curArea.getCol1(),curArea.getRow2(),curArea.getCol2(),coalesce);
		}
	}

	void add(Region area)
	{
		add(area,true);
	}

	/**
	 * An exact match is dropped whole. With rangedLinkRemove set it is taken off the sheet with
	 * that flag first; otherwise AnchorRegion.removeArea takes it off with false. A partial
	 * overlap removes every intersecting anchor and re-adds the pieces left after subtracting the
	 * area, without coalescing.
	 */
	protected void remove(TAreaConst area, boolean rangedLinkRemove)
	{
		Anchor equal = getEqualAnchor(area);
		if(equal != null)
		{
			if(equal.isOnSheet() && rangedLinkRemove)
			{
				equal.deleteAnchor(getSheet(), rangedLinkRemove);
			}
			m_region.removeArea(equal);
		}
		else
		{
			Region anchors = getAnchors(area.getRow1(), area.getCol1(), 
				area.getRow2(), area.getCol2());

			remove(anchors);

			anchors.subtract(area);

			add(anchors,false); // Don't coalesce.
		}
	}
	
	public void remove(int row1, int col1, int row2, int col2)
	{
		// Reuses the scratch area rather than allocating a new rectangle.
		m_tmpArea.set(row1,col1,row2,col2);
		remove(m_tmpArea);
	}
	
	private void remove(Region anchors)
	{
		// Each area goes through the rangedLinkRemove path.
		for(TAreaConst curArea : anchors.getAreas())
		{
			remove(curArea,true);
		}
	}


	public boolean isEmpty()
	{
		return getAreaCount() == 0;
	}

	/**
	 * A linear scan that returns the first anchor whose range equals the area exactly, or null if
	 * none does.
	 */
	private Anchor getEqualAnchor(TAreaConst area)
	{
		int iArea=0,iAreaCount=getAreaCount();
		Anchor curAnchor;

		for(;iArea < iAreaCount;iArea++)
		{
			curAnchor = (Anchor)getArea(iArea);
			if(curAnchor.getRangeDirect().equals(area))
			{
				return curAnchor;
			}
		}
		return null;
	}

	/**
	 * A linear scan that returns the first anchor whose range contains the area, or null if none
	 * does.
	 */
	private Anchor getContainingAnchor(TAreaConst area)
	{
		int iArea=0,iAreaCount=getAreaCount();
		Anchor curAnchor;

		for(;iArea < iAreaCount;iArea++)
		{
			curAnchor = (Anchor)getArea(iArea);
			if(curAnchor.getRangeDirect().contains(area))
			{
				return curAnchor;
			}
		}
		return null;
	}

	public CopyableArrayList<ConditionalFormat> getConditionalFormats()
	{
		return m_conditions.directClone(null);
	}

	public void setConditionalFormatsDirect(final CopyableArrayList<ConditionalFormat> conditions)
	{
		m_conditions.directCopy(conditions,null);
	}

	/**
	 * Each condition is cloned with the given copy info, so callers get independent objects.
	 */
	ConditionalFormat[] getConditionalFormats(CopyInfo ci)
	{
		int cfCount = m_conditions.size();
		ConditionalFormat[] conditionalFormats = new ConditionalFormat[cfCount];
		for(int i=0;i<cfCount;i++)
		{
			conditionalFormats[i] = (m_conditions.get(i)).clone(ci);
		}
		return conditionalFormats;
	}

	private Anchor createAnchor(int row1, int col1, int row2, int col2) 
	{
		return new Anchor(getSheet(), row1,col1,row2,col2);
	}

	private Anchor createAnchor() 
	{
		return createAnchor(0, 0, 0, 0);
	}

	RWConditionalFormatInfo getRWConditionalFormatInfo(final RWConditionalFormatInfo dst, final RWBase parent)
	{
		return RWConditionalFormatInfoImpl.newInstance(dst, this, parent);
	}

	private class AnchorRegion extends Region
	{
		protected TArea createNewArea()
		{
			// Region allocates its areas through this method, so every area in m_region is an
			// Anchor; the zero bounds are set by the caller afterwards.
			return createAnchor();
		}

		protected void removeArea(TArea area)
		{
			// Removal from the region comes first; the anchor is then deleted from the sheet only
			// if it is still registered there.
			super.removeArea(area);

			Anchor anchor = (Anchor)area;
			if(anchor.isOnSheet())
			{
				anchor.deleteAnchor(getSheet(), false);
			}
		}
	}

	private class Anchor extends AreaAnchor
	{
		private Anchor(SheetImpl sheet, int row1, int col1, int row2, int col2) 
		{
			super(sheet, row1, col1, row2, col2, com.f1j.ss.Anchor.eConditionalFormat, 
				272);
		}

		private ConditionalFormatInfo getCFI()
		{
			return ConditionalFormatInfo.this;
		}

		protected Const _clone(com.f1j.util.CopyInfo ci)
		{
			CopyInfo info = (CopyInfo)ci;
			// Outside undo and cross-sheet copies the destination is always this info's sheet.
			SheetImpl dstSheet = info.isUndo()||info.isCopyBetweenSheets()?info.getDstSheet():getCFI().getSheet();

			assert dstSheet == getCFI().getSheet();
			// A new info copied from this one is registered on the same sheet, and its anchor with
			// identical bounds is returned. A different sheet yields null.
			if(dstSheet == getCFI().getSheet())
			{
				ConditionalFormatInfo cfi = ConditionalFormatInfo.create(dstSheet);
				cfi.copy(getCFI(),ci);
				
				dstSheet.addConditionalFormatInfo(cfi);
				return cfi.set(getRow1(),getCol1(),getRow2(),getCol2());
			}
			else 
			{
				assert dumpStack();
				return null;
			}

		}

		public com.f1j.ss.Anchor cloneAtOffset(com.f1j.util.CopyInfo _ci, int tx, int ty)
		{
			CopyInfo ci = (CopyInfo)_ci;
			// On the same sheet the base class shifts the anchor. For another sheet, the range is
			// offset by tx and ty, cloned conditions are applied there, and the destination's
			// containing anchor is looked up.
			SheetImpl dstSheet = ci.isUndo()||ci.isCopyBetweenSheets()?ci.getDstSheet():getCFI().getSheet();

			if(dstSheet == getCFI().getSheet())
			{
				return super.cloneAtOffset(_ci,tx,ty);
			}
			else 
			{
				// Cloning across sheets.

				ConditionalFormatInfo.this.m_tmpArea.copy(getRangeDirect());
				ConditionalFormatInfo.this.m_tmpArea.add(tx,ty);

				TAreaConst[] ranges = { ConditionalFormatInfo.this.m_tmpArea };

				{

					ConditionalFormat[] conditions = 
						ConditionalFormatInfo.this.getConditionalFormats(ci);

					dstSheet.setConditionalFormats(conditions,ranges);
				}

				Anchor anchor = dstSheet.getConditionalFormatInfo(ConditionalFormatInfo.this.m_tmpArea).getContainingAnchor(ConditionalFormatInfo.this.m_tmpArea);
				// Take the new anchor off the destination sheet before returning it.
				anchor.deleteAnchor(dstSheet, true);
				return anchor;
			}
		}

		/**
		 * Only meaningful for undo or cross-sheet copies, where the destination sheet already
		 * holds an info with an anchor equal to this range.
		 */
		public com.f1j.ss.Anchor getClonedAnchor(com.f1j.util.CopyInfo ci)
		{
			CopyInfo info = (CopyInfo)ci;

			assert info.isCopyBetweenSheets()||info.isUndo();

			TArea curRange = getRangeDirect();

			ConditionalFormatInfo dstInfo = info.getDstSheet().getConditionalFormatInfo(curRange);

			assert dstInfo != null;

			Anchor curA = dstInfo.getEqualAnchor(curRange);

			assert curA != null;

			return curA;
		}

		public boolean copiesWithCells(short flag)
		{
			// Copies only when the base rule agrees and bit 4 of the flag is set.
			return super.copiesWithCells(flag) && (flag & 4) != 0;
		}

		public boolean diesWithCells(short flag)
		{
			// Dies only when the base rule agrees and bit 1 of the flag is set.
			return super.diesWithCells(flag) && (flag & 1) != 0;
		}

		protected void onChanged()
		{
			/*
			 *	Nothing for now.
			 */
		}

		protected void onDie()
		{
			// The anchor may already have left the region, so it is removed only if it is still
			// there.
			if(ConditionalFormatInfo.this.m_region.hasArea(this))
			{
				ConditionalFormatInfo.this.m_region.removeArea(this);
			}

			// An info left with no areas is removed from its sheet.
			if(getCFI().isEmpty())
			{
				getCFI().getSheet().removeConditionalFormat(getCFI());
			}

		}

		protected TArea.Array onFragment(int rowDelta, int colDelta, 
			int numRows, int numCols)
		{
			// The whole range is subtracted from the region, and each fragment is added back with
			// addDirect, which neither coalesces nor registers on the sheet. The new anchors are
			// returned to the caller.
			TArea.Array fragments = getRangeDirect().fragment(rowDelta,colDelta,
				numRows,numCols);

			ConditionalFormatInfo.this.m_region.subtract(getRangeDirect());

			final ConditionalFormatInfo cfi = getCFI();

			int iArea=0,iAreaCount=fragments.getSize();

			final TArea.Array newAreas = new TArea.Array();

			for(;iArea < iAreaCount;iArea++)
			{
				TAreaConst area = (TAreaConst)fragments.get(iArea);
				TArea newArea = cfi.addDirect(area.getRow1(), area.getCol1(), 
					area.getRow2(), area.getCol2());
				assert newArea != null;
				newAreas.add(newArea);
			}
			return newAreas;
		}

		protected com.f1j.ss.Anchor onUnfragment()
		{
			// The range is saved before coalescing, because coalesce may merge this anchor into
			// another; the anchor returned is whichever now contains the saved range.
			ConditionalFormatInfo.this.m_tmpArea.copy(getRangeDirect());
			ConditionalFormatInfo.this.m_region.coalesce();
			Anchor anchor = ConditionalFormatInfo.this.getContainingAnchor(ConditionalFormatInfo.this.m_tmpArea);
			assert anchor != null;
			return anchor; 
		}

	}

	/**
	 * Looks one element ahead and yields only anchors owned by this info. release() must be called
	 * when the walk ends.
	 */
	private class AnchorIterator
	{
		private final RTree.Iterator	m_iterator;
		private Anchor	m_next;

		
		private AnchorIterator()
		{
			m_iterator = m_sheet.m_anchors.getIterator(Anchor.eConditionalFormat);
			m_next = getNext();
		}

		private Anchor getNext()
		{
			while(m_iterator.next())
			{
				final Anchor curAnchor = (Anchor)m_iterator.get();
				if(curAnchor.getCFI() == ConditionalFormatInfo.this)
				{
					return curAnchor;
				}
			}
			return null;
		}

		protected boolean hasNext()
		{
			return m_next != null;
		}

		protected Anchor next()
		{
			Anchor returnMe = m_next;

			m_next = getNext();
			return returnMe;
		}

		protected void release()
		{
			m_iterator.release();
		}

	}

	public static class Array extends com.f1j.util.Array
	{
		private ConditionalFormatInfo[]	m_items;

		public Array()
		{
			super(ConditionalFormatInfo.class);
		}

		public Mutable newInstance(com.f1j.util.CopyInfo ci)
		{
			return new Array();
		}

		protected void setObjects(final Object[] objs)
		{
			super.setObjects(objs);
			m_items = (ConditionalFormatInfo[])objs;
		}

		ConditionalFormatInfo get(final int index)
		{
			return m_items[index];
		}

		/**
		 * Compares every pair of later entries with the current one. Example: for [A, B, C] where
		 * A equals C, C's areas move into A, C is deleted, and the index steps back so the next
		 * element is not skipped.
		 */
		void coalesce()
		{	
			for(int curIndex=0;curIndex < getSize();curIndex++)
			{
				ConditionalFormatInfo curCFI = get(curIndex);
				int tempIndex = curIndex+1;
				boolean dirty = false;
				for(;tempIndex < getSize();tempIndex++)
				{
					final ConditionalFormatInfo tempCFI = get(tempIndex);
					if(curCFI.equals(tempCFI))
					{
						/*
						 *	Move the areas (not the conditions) of
						 *	the temp CFI into the current CFI, then
						 *	delete the temp CFI and adjust the
						 *	iteration variable accordingly.
						 */
						Region tempRegion = new Region(tempCFI.m_region);
						// The areas are removed from the duplicate, taking its anchors off the
						// sheet, before they are added to the surviving info.
						tempCFI.remove(tempRegion);
						delete(tempIndex,1);
						tempIndex--;
						curCFI.add(tempRegion);
						dirty = true;
					}
				}

				if(dirty)
				{
					// The surviving region is coalesced only when something was merged into it.
					curCFI.m_region.coalesce();
				}
			}
		}

	}

	private static final class RWConditionalFormatInfoImpl extends RWBase implements RWConditionalFormatInfo
	{
		private ConditionalFormatInfo m_formatInfo;

		static RWConditionalFormatInfoImpl newInstance(final RWConditionalFormatInfo dst, final ConditionalFormatInfo src, final RWBase parent)
		{
			// A supplied wrapper is re-pointed at the source instead of a new one being allocated.
			return dst == null ? new RWConditionalFormatInfoImpl(src, parent) : 
				((RWConditionalFormatInfoImpl)dst).init(src);
		}

		private RWConditionalFormatInfoImpl(final ConditionalFormatInfo source, final RWBase parent)
		{
			super(parent);
			init(source);
		}

		private RWConditionalFormatInfoImpl init(final ConditionalFormatInfo source)
		{
			m_formatInfo = source;
			return this;
		}

		private ConditionalFormatInfo getImpl()
		{
			return m_formatInfo;
		}

		public RWConditionalFormat createConditionalFormat(RWConditionalFormat dst)
		{
			// The new format is not part of this info until addConditionalFormat is called with
			// it.
			ConditionalFormat cf = new ConditionalFormat(m_formatInfo.m_sheet);
			return cf.getRWConditionalFormat(dst, this);
		}

		public void addConditionalFormat(RWConditionalFormat cf)
		{
			m_formatInfo.add(((ConditionalFormat.RWConditionalFormatImpl)cf).getConditionalFormat());
		}

		public int getAreaCount()
		{
			return m_formatInfo.getAreaCount();
		}

		public TAreaConst [] getAreas()
		{
			return m_formatInfo.getAreas();
		}

		public void add(Region region)
		{
			m_formatInfo.add(region);
		}

		public RWConditionalFormat getConditionalFormat(RWConditionalFormat dst, int index)
		{
			return m_formatInfo.getConditionalFormat(index).getRWConditionalFormat(dst, this); 
		}

		public int getConditionalFormatCount()
		{
			return m_formatInfo.getConditionalFormatCount();
		}

		public int getTopRow()
		{
			// Taken from the bounding rectangle of all areas, as is the left column below.
			return m_formatInfo.getBounds().getRow1();		
		}
	
		public int getLeftColumn()
		{
			return m_formatInfo.getBounds().getCol1();		
		}

		public EUnsupportedFeature getUnsupportedTypeFeatureEnum() { return eUnsupportedConditionType; }
	}
}
