package com.f1j.ss;

import com.f1j.ss.styles.Format;
import com.f1j.util.Const;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.LightweightLinkedList;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * This is a linked list of items that cover rows (or columns) 0..m_nLastRC with no gaps. setInfo
 * merges neighbours that compare equal.
 */
public class RCInfoList extends Obj implements Constants, Cloneable
{
	final boolean m_bIsCols;	// if false then we're rows
	RCInfoItem m_firstItem;
	int m_nLastRC; // inclusive

	boolean m_bAuto; // True for auto-size
	boolean m_bSummaryBeforeDetail;
	int m_nDefSize; // default size
	short m_nHdrSize; // header size
	byte m_nMaxOutlineLevel;

	final SheetImpl m_sheet;

	/**
	 * This is the cursor that getInfo walks from. Any call that merges or deletes items may move
	 * it.
	 */
	RCInfoItem m_curItem;			// current item for optimizing get

	// results of calcRCFromLPosPixels
	int m_nRCFromLPos_RC;
	int m_nRCFromLPos_Offset;

	public void clear()
	{
		m_curItem = null;
		m_firstItem = null;
	}

	//----------------------- Construction ----------------------------------
	RCInfoList(SheetImpl sheet, boolean isCols)
	{
		m_sheet = sheet;
		m_bIsCols = isCols;
	}

	protected RCInfoList(RCInfoList orig, com.f1j.util.CopyInfo ci)
	{
		super(orig, ci);

		m_bIsCols = orig.m_bIsCols;

		// A null ci keeps the same sheet.
		if (ci == null)
			m_sheet = orig.m_sheet;
		else
			m_sheet = (SheetImpl) orig.m_sheet.getDstCopy(ci);
	}

	public Mutable newInstance(com.f1j.util.CopyInfo ci)
	{
		return new RCInfoList(this, ci);
	}

	public void copy(Const from, com.f1j.util.CopyInfo ci)
	{
		RCInfoList rcinfo = (RCInfoList) from;

		m_firstItem = (RCInfoItem) LightweightLinkedList.clone(rcinfo.m_firstItem, ci);
		m_nLastRC = rcinfo.m_nLastRC;
		m_bAuto = rcinfo.m_bAuto;
		m_bSummaryBeforeDetail = rcinfo.m_bSummaryBeforeDetail;
		m_nDefSize = rcinfo.m_nDefSize;
		m_nHdrSize = rcinfo.m_nHdrSize;
		m_nMaxOutlineLevel = rcinfo.m_nMaxOutlineLevel;

		// m_curItem is reset because it still refers to nothing in the cloned chain. update() then
		// renumbers the first rows.
		super.copy(from, ci);

		// now fix up the current item
		m_curItem = m_firstItem;
		update();
	}

	//----------------------- Movement ----------------------------------
	// move nCount rows (columns) from nSrcRC to nDstRC, resetting the vacated ones to defaults
	void move(int nDstRC, int nSrcRC, int nCount)
	{
		int nSrcLastRC = nSrcRC + nCount - 1;
		int nDstLastRC = nDstRC + nCount - 1;

		if (nDstLastRC > m_nLastRC)
			nDstLastRC = m_nLastRC;

		copyInfo(nDstRC, nDstLastRC - nDstRC + 1, nSrcRC, nSrcLastRC - nSrcRC + 1, this, false, null);

		// work out the part of the source that wasn't overwritten
		if (nDstRC < nSrcRC)
		{
			// Only the source rows outside the destination are reset. For example, move(4, 2, 3)
			// copies 2..4 to 4..6 and resets 2..3.
			if (nSrcRC <= nDstLastRC)
				nSrcRC = nDstLastRC + 1;
		}
		else if (nSrcLastRC >= nDstRC)
			nSrcLastRC = nDstRC - 1;

		if (nSrcLastRC > m_nLastRC)
			nSrcLastRC = m_nLastRC;

		if (nSrcRC <= nSrcLastRC)
			setInfo(nSrcRC, nSrcLastRC, new RCInfoItem(0, getDefSize(), m_bAuto, m_sheet.m_book.getDefaultFormat()));

		update();
	}

	// insert item after curItem, splitting curItem at nLastRC
	void insertAfter(RCInfoItem curItem, int nLastRC, RCInfoItem item)
	{
		// fix up item that's after the new items
		item.m_nLastRC = curItem.m_nLastRC;
		// The new item takes the tail nLastRC+1..old last of curItem, so the rows stay contiguous.
		item.m_nFirstRC = nLastRC + 1;

		// fix up curItem
		curItem.m_nLastRC = nLastRC;

		if(null != (item.m_next = curItem.m_next))
			item.m_next.m_prev = item;

		curItem.m_next = item;
		item.m_prev = curItem;
	}

	/**
	 * The previous item takes over the removed range. When the head is removed, the next item
	 * becomes the head and starts at 0. Because the gap is closed, prev and next may now be equal,
	 * so they are merged.
	 */
	void delete(RCInfoItem item)
	{
		RCInfoItem prev = item.m_prev;
		RCInfoItem next = item.m_next;

		if(item == m_curItem)
			m_curItem = (prev != null) ? prev : next;

		if (next != null)
		{
			next.m_prev = prev;

			if (prev == null)
				next.m_nFirstRC = 0;
		}

		if (prev != null)
		{
			prev.m_nLastRC = item.m_nLastRC;
			prev.m_next = next;

			// we've removed 'item', so now combine prev and next if they are the same
			if (next != null && prev.compare(next) == 0)
				delete(next);
		}
		else
			m_firstItem = next;
	}

	void setInfo(int nFirstRC, int nLastRC,
		boolean bDefSize, boolean bAuto, int nSize, Format format,
		int nOutlineLevel, boolean bCollapsed, boolean bHidden)
	{
		setInfo(nFirstRC, nLastRC, bDefSize, bAuto, nSize,
			format, nOutlineLevel, bCollapsed, bHidden, true);
	}
	
	// Set the size, outline level etc for a range of rows (e.g. when inserting rows).
	// Tries to combine multiple items for efficiency when inserting lots of rows.
	void setInfo(int nFirstRC, int nLastRC, boolean bDefSize, boolean bAuto,
		int nSize, Format format, int nOutlineLevel, boolean bCollapsed,
		boolean bHidden, boolean updateDefault)
	{
		// if they want to set the size to default then we reset the default to the new size
		if(updateDefault)
		{
			// Setting every row counts as setting the default size.
			if (nFirstRC == 0 && nLastRC == m_nLastRC)
				bDefSize = true;
			
			if (bDefSize)
				setDefSize(nSize, bAuto);		
		}

		boolean bCheckVis = false;
		while (nFirstRC <= nLastRC)
		{
			RCInfoItem curItem = getInfo(nFirstRC);

			int x = curItem.getLastRC();
			if (x > nLastRC)
				x = nLastRC;

			if ((curItem.m_bAuto != bAuto) ||
				(nSize >= 0 && curItem.m_nSize != nSize) ||
				curItem.m_format != format ||
				(curItem.m_bDefSize != bDefSize) ||
				(curItem.m_nOutlineLevel != nOutlineLevel) ||
				(curItem.m_bCollapsed != bCollapsed) ||
				(curItem.m_bHidden != bHidden))
			{
				// Visibility is reported when the hidden flag changes or a zero size hides or
				// shows the row. A change to auto size alone is not reported.
				if ((curItem.m_bHidden != bHidden) ||
					// don't say that zero height rows and columns changed
					// simply because they changed auto size since they will remain hidden
					(!bHidden && nSize >= 0 && (curItem.m_nSize == 0) != (nSize == 0)))
					bCheckVis = true;

				// The item is split into up to three parts: the rows before nFirstRC, the rows
				// being changed, and the rows after x. Only the middle part gets the new
				// attributes.
				RCInfoItem first = null;
				RCInfoItem endIt = null;

				// update curItem to have this attributes
				if (curItem.getFirstRC() < nFirstRC)
				{
					// change first
					first = (RCInfoItem)curItem.clone();
				}

				if (curItem.getLastRC() > x)
				{
					// change last
					endIt = (RCInfoItem)curItem.clone();
				}

				if (first != null)
				{
					insertAfter(curItem, nFirstRC - 1, first);
					curItem = first;
				}

				if (endIt != null)
					insertAfter(curItem, x, endIt);

				curItem.setSize(nSize, bDefSize, bAuto);
				curItem.m_format = format;
				curItem.m_nOutlineLevel = (byte) nOutlineLevel;
				curItem.m_bCollapsed = bCollapsed;
				curItem.m_bHidden = bHidden;

				// combine with previous and with next
				// be careful as curItem could change
				if (curItem.m_prev != null && curItem.m_prev.compare(curItem) == 0)
				{
					// Merging with the previous item deletes curItem itself, so the cursor moves
					// to the survivor first.
					curItem = curItem.m_prev;
					delete(curItem.m_next);
				}

				if (curItem.m_next != null && curItem.m_next.compare(curItem) == 0)
					delete(curItem.m_next);
			}

			nFirstRC = x + 1;
		}

		if (bCheckVis)
			m_sheet.rcVisibilityChanged();
	}

	void setInfo(int nFirstRC, int nLastRC, RCInfoItem item)
	{
		setInfo(nFirstRC, nLastRC, item.m_bDefSize, item.m_bAuto,
			item.m_nSize, item.m_format, item.m_nOutlineLevel, item.m_bCollapsed,
			item.m_bHidden);
	}

	// just copy information from one to the other
	void copyInfo(int nRC, int nSrcRC)
	{
		RCInfoItem srcItem = getInfo(nSrcRC);
		setInfo(nRC, nRC, srcItem);
	}

	// copy from some other list (or this one)
	// it copies nSrcChunk items from nSrcRC repeatedly into nChunk items from nRC
/**
 * @param nRC index to copy into
 * @param nChunk number of items to change
 * @param nSrcRC index in src to copy from
 * @param nSrcChunk number of items in src to repeat
 * @param src list to copy from
 * @param bClearHidden if true the copied items are not hidden
 * @param ci copy info
 */
	void copyInfo(int nRC, int nChunk, int nSrcRC, int nSrcChunk, RCInfoList src,
		boolean bClearHidden, CopyInfo ci)
	{
		RCInfoList tmp = null;
		int nTmpFirstRC = nSrcRC;

		int nRepeats = 0;

		// When the source is this list and the two ranges overlap, writing the destination would
		// change source rows that have not been read yet. The source is therefore read from a
		// snapshot copy.
		if (src == this && (nRC <= nSrcRC && nRC+nChunk-1 >= nSrcRC || nSrcRC <= nRC && nSrcRC+nSrcChunk-1 >= nRC))
		{
			// we need to clone the source - it is same as this and overlaps
			tmp = new RCInfoList(m_sheet, m_bIsCols);
			tmp.init(m_nLastRC, m_nDefSize, m_nHdrSize, false);
			tmp.copy(src, ci);
			src = tmp;
		}

		// go through the chunk to be changed repeating the source chunk as often as necessary
		while (nChunk > 0)
		{
			// find biggest we can do at a time

			/*
			 * If nChunk > nSrcChunk, we want the patterns to repeat which
			 * it cannot do with a longer chunk size.  Consequently, the
			 * chunk size is nSrcChunk.
			 */
			nChunk -= nRepeats; // compensate

			// The source pattern repeats in passes of at most nSrcChunk rows. For example, nChunk
			// 5 and nSrcChunk 2 give passes of 2, 2 and 1, and each pass restarts at nSrcRC. A
			// single-row source is applied to the whole chunk in one pass.
			nRepeats = nChunk;
			if (nRepeats > nSrcChunk && nSrcChunk > 1)
				nRepeats = nSrcChunk;

			nChunk -= nRepeats; // subtract amount to change now

			// nRepeats times we need to change nSrcChunk
			while (nRepeats > 0)
			{
				int nThisSrcChunk = nRepeats; // amount we can change here

				/* if the amount is bigger than the current segment we are writing, make
				 * the amount of data changed equal to the amount left in the segment,
				 * currently at the destination row. */
				RCInfoItem item = getInfo(nRC);
				// A write never crosses the end of the destination segment, so each setInfo call
				// sees one existing item.
				if (item.getLastRC() - nRC + 1 < nThisSrcChunk)
					nThisSrcChunk = item.getLastRC() - nRC + 1;

				// Source rows past this list's m_nLastRC come out as a default-sized, non-auto
				// item that keeps the destination format.
				RCInfoItem srcItem = new RCInfoItem(0, m_nDefSize, false, item.m_format);

				if (nTmpFirstRC <= m_nLastRC)
				{
					//	copy the current source item that nTmpFirstRC is pointing at
					srcItem.copy(src.getInfo(nTmpFirstRC), ci);

					/* if the amount is bigger than the current source segment, make
					 * the amount of data changed equal to the amount left in the
					 * source segment. */
					if (srcItem.getLastRC() - nTmpFirstRC + 1 < nThisSrcChunk && nSrcChunk > 1)
					{
						// This is limited to the end of the source segment only when a pattern is
						// repeating. A one-row source keeps the destination-limited length.
						nThisSrcChunk = srcItem.getLastRC() - nTmpFirstRC + 1;

					}
				}

				if (bClearHidden)
					srcItem.m_bHidden = false;

				// now copy the item
				setInfo(nRC, nRC+nThisSrcChunk-1, srcItem);

				nRC += nThisSrcChunk;
				nTmpFirstRC += nThisSrcChunk;
				nRepeats -= nThisSrcChunk;
			}

			nTmpFirstRC = nSrcRC;	// repeat the source back on the beginning
		}

		update();
	}

	void setSize(int nFirstRC, int nLastRC, int nSize, boolean bDefSize, boolean bAuto)
	{
		// if they want to set the size to default then we reset the default to the new size
		if (nFirstRC == 0 && nLastRC == m_nLastRC)
			bDefSize = true;

		if (bDefSize)
			setDefSize(nSize, bAuto);

		while (nFirstRC <= nLastRC)
		{
			RCInfoItem curItem = getInfo(nFirstRC);
			int x = curItem.getLastRC();

			if (x > nLastRC)
				x = nLastRC;

			RCInfoItem temp = (RCInfoItem) curItem.clone();
			
			temp.setSize(nSize, bDefSize, bAuto);
			setInfo(nFirstRC, x, temp);
			nFirstRC = x + 1;
		}

		update();
	}

	void setOutlineLevel(int nFirstRC, int nLastRC, int nLevel, boolean bRelative) throws F1Exception
	{
		boolean bUpdate = false;
		while (nFirstRC <= nLastRC)
		{
			RCInfoItem item = getInfo(nFirstRC);
			int x = item.getLastRC();

			if (x > nLastRC)
				x = nLastRC;

			int newLevel;
			if (bRelative)
				newLevel = item.m_nOutlineLevel + nLevel;
			else
				newLevel = nLevel;

			// Outline levels are clamped to 0..7. For example, a relative +3 on level 6 gives 7.
			if (newLevel < 0)
				newLevel = 0;
			else if (newLevel > 7)
				newLevel = 7;

			if (newLevel != item.m_nOutlineLevel)
			{
				RCInfoItem temp = (RCInfoItem) item.clone();
				temp.m_nOutlineLevel = (byte) newLevel;
				setInfo(nFirstRC, x, temp);
				// now item is invalid
				bUpdate = true;
			}

			nFirstRC = x + 1;
		}

		if (bUpdate)
			update();
	}

	void setHidden(int nFirstRC, int nLastRC, boolean bHidden) throws F1Exception
	{
		boolean bUpdate = false;
		while (nFirstRC <= nLastRC)
		{
			RCInfoItem item = getInfo(nFirstRC);
			int x = item.getLastRC();

			if (x > nLastRC)
				x = nLastRC;

			if (item.m_bHidden != bHidden ||
				(!bHidden && item.m_nSize == 0))
			{
				bUpdate = true;
				RCInfoItem temp = (RCInfoItem) item.clone();
				temp.m_bHidden = bHidden;
				// Unhiding a zero-size row would leave it invisible, so it goes back to the
				// default size.
				if (!bHidden && temp.m_nSize == 0)
				{
					temp.m_nSize = m_nDefSize;
					temp.m_bAuto = m_bAuto;
					temp.m_bDefSize = true;
				}

				setInfo(nFirstRC, x, temp);
			}

			nFirstRC = x + 1;
		}

		update();

		if (bUpdate)
			m_sheet.rcVisibilityChanged();
	}

	void setFormat(int nFirstRC, int nLastRC, Format format)
	{
		while (nFirstRC <= nLastRC)
		{
			RCInfoItem item = getInfo(nFirstRC);
			int x = item.getLastRC();

			if (x > nLastRC)
				x = nLastRC;

			if (item.m_format != format)
			{
				RCInfoItem temp = (RCInfoItem) item.clone();
				temp.m_format = format;
				setInfo(nFirstRC, x, temp);
			}

			nFirstRC = x + 1;
		}
	}

	// called to set default - we resize defaults
	void setDefSize(int nSize, boolean bAuto)
	{
		boolean bOldAuto = m_bAuto;
		int nOldSize = m_nDefSize;

		// Auto takes the sheet default. A negative nSize keeps the current default.
		if (bAuto)
			m_nDefSize = m_bIsCols ? m_sheet.getDefaultColWidth() : m_sheet.getDefaultRowHeight();
		else if (nSize >= 0)
			// don't make the new size -1
			m_nDefSize = nSize;
		m_bAuto = bAuto;

		if (bOldAuto != m_bAuto || nOldSize != m_nDefSize)
			update(); // fix up all sizes
	}

	// similar to above but a given size is used even when auto
	void setDefSizeAlways(int nSize, boolean bAuto)
	{
		boolean bOldAuto = m_bAuto;
		int nOldSize = m_nDefSize;

		// In this variant an explicit size wins even when auto. The sheet default is used only for
		// a negative size.
		if (nSize < 0)
		{
			if (bAuto)
				m_nDefSize = m_bIsCols ? m_sheet.getDefaultColWidth() : m_sheet.getDefaultRowHeight();
		}
		else
			// don't make the new size -1
			m_nDefSize = nSize;
		m_bAuto = bAuto;

		if (bOldAuto != m_bAuto || nOldSize != m_nDefSize)
			update(); // fix up all sizes
	}

	void update()
	{
		boolean bCollapsed = false;

		m_nMaxOutlineLevel = 0;
		m_curItem = m_firstItem;
		// This needs a non-empty list. It fails after clear() until init() or copy() rebuilds the
		// chain.
		m_curItem.m_nFirstRC = 0;
		
		int nLast = 0;

		RCInfoItem item = m_firstItem;
		do
		{
			assert nLast <= item.m_nLastRC;

			// The ranges are renumbered so they touch each other from 0 upward. In the next test,
			// m_bAuto is always copied onto a default-sized item, but its size is replaced only
			// when the list is not auto.
			item.m_nFirstRC = nLast;

			// default sized items follow the list's default size
			if (item.m_bDefSize && !(item.m_bAuto = m_bAuto))
				item.m_nSize = m_nDefSize;

			nLast = item.m_nLastRC + 1;

			if (item.m_nOutlineLevel > m_nMaxOutlineLevel)
				m_nMaxOutlineLevel = item.m_nOutlineLevel;

			bCollapsed = bCollapsed || item.m_bCollapsed;
		}
		while((item = item.m_next) != null);
	
		if (bCollapsed)
		{
			item = m_firstItem;
			do
			{
				if (item.m_bCollapsed)
				{
					int nRC = item.m_nFirstRC;
					// A collapsed flag is only kept where shouldBeCollapsed agrees. Otherwise it
					// is cleared through setInfo, which may merge items, so the item is looked up
					// again.
					if (!shouldBeCollapsed(nRC))
					{
						// it's collapsed, but didn't start collapsed - remove collapsed from list
						setInfo(nRC, nRC, item.m_bDefSize, item.m_bAuto, 
							item.m_nSize, item.m_format, item.m_nOutlineLevel,
							false, item.m_bHidden);
						// get new item
						item = getInfo(nRC);
						assert item.m_bCollapsed == false;
					}
				}

				item = item.m_next;
			}
			while (item != null);
		}
	}

	public final RCInfoItem getInfo(int nRC)
	{
		assert m_curItem != null;
		assert nRC >= 0 && nRC <= m_nLastRC;

		if (nRC < m_curItem.getFirstRC())
		{
			do
			{
				assert m_curItem.m_prev != null;

				// lets step back
				m_curItem = m_curItem.m_prev;
			}
			while (nRC < m_curItem.getFirstRC());
		}
		else if (nRC > m_curItem.getLastRC())
		{
			do
			{
				// report where this error comes from
				assert (m_curItem.m_next != null || Debug.actrace("nRC=" + nRC + " m_nLastRC=" + m_nLastRC + " curItem.getLastRC()=" + m_curItem.getLastRC()));

				// lets step up!
				assert m_curItem.m_next != null;
				m_curItem = m_curItem.m_next;
			}
			while (nRC > m_curItem.getLastRC());
		}

		return m_curItem;
	}

	int getSize(int nRC)
	{
		RCInfoItem i = getInfo(nRC);
		return i.getSize();
	}

	//---------------------------- Outlining ---------------------------------------

	void setOutlineCollapsedLevel(int nLevel) throws F1Exception
	{
		RCInfoItem item = m_firstItem;
		// we need to loop through and hide or unhide 
		// based upon level and get it to be automatically collapsed

		while (item != null)
		{
			if (item.m_nOutlineLevel == nLevel)
			{
				if (item.m_nOutlineLevel > 0)
					item.m_bHidden = false;

				int nRC = (m_bSummaryBeforeDetail) ? item.m_nLastRC : item.m_nFirstRC;
				// expanded group header that can be collapsed
				if (getOutlineType(nRC) == 1)
				{
					setInfo(nRC, nRC, item.m_bDefSize, item.m_bAuto, item.m_nSize,
						item.m_format, item.m_nOutlineLevel, true, item.m_bHidden);

					// get new item (above call could have caused this item to be deleted).
					item = getInfo(nRC);
				}
			}
			else
			{
				if (item.m_nOutlineLevel > 0)
					item.m_bHidden = item.m_nOutlineLevel > nLevel;

				if (item.m_nOutlineLevel < nLevel && item.m_bCollapsed)
				{
					int nRC = (m_bSummaryBeforeDetail) ? item.m_nLastRC : item.m_nFirstRC;

					setInfo(nRC, nRC, item.m_bDefSize, item.m_bAuto, item.m_nSize,
						item.m_format, item.m_nOutlineLevel, false, item.m_bHidden);

					// get new item (above call could have caused this item to be deleted).
					item = getInfo(nRC);
				}
			}

			item = item.m_next;
		}

		m_sheet.rcVisibilityChanged();
	}

	// make things collapsed or decollapsed
	// return row index of first row (column) after/before those
	// we've done
	int setCollapsed(int nRC, boolean bCollapsed) throws F1Exception
	{
		RCInfoItem item = getInfo(nRC);
		int nLevel = item.getOutlineLevel();

		int nFirstRC = item.getFirstRC();

		if (!m_bSummaryBeforeDetail)
		{
			// find first one at that level or before 
			while (nFirstRC > 0)
			{
				RCInfoItem temp = getInfo(nFirstRC - 1);
				if (temp.m_nOutlineLevel <= nLevel)
					break;

				nFirstRC = temp.getFirstRC();
			}

			// reget item
			item = getInfo(nRC);
		}

		// keep the anchors in place while rows (columns) are hidden or shown
		m_sheet.prepareAnchorsForFixup(! m_bIsCols, m_bIsCols, m_bIsCols ? 0 : nFirstRC,
			m_bIsCols ? nFirstRC : 0);

		// The anchors are fixed up in finally, so a failure while hiding still restores them.
		try
		{
			// setInfo may merge or split items, so the item is looked up again afterwards.
			setInfo(nRC, nRC, item.m_bDefSize, item.m_bAuto,
				item.m_nSize, item.m_format, item.m_nOutlineLevel, bCollapsed,
				item.m_bHidden);

			// update hidden for ones above/below
			item = getInfo(nRC);
			boolean bHidden = bCollapsed;
			do
			{
				// With summary rows after the detail, the detail rows come before the summary, so
				// the walk goes backward. It stops at a level no deeper than nLevel or at either
				// end.
				int x = (m_bSummaryBeforeDetail) ? item.getLastRC() + 1 : item.getFirstRC() - 1;
				if (x < 0 || x > m_nLastRC)
					break;

				item = getInfo(x);
				if (item.m_nOutlineLevel <= nLevel)
					break;
				else if (item.m_nOutlineLevel == nLevel + 1)
				{
					// Direct children follow bCollapsed. Deeper rows stay hidden when their
					// nearest child header is collapsed.
					item.m_bHidden = bCollapsed;
					// deeper levels stay hidden under a collapsed child
					bHidden = item.m_bCollapsed | bCollapsed;
				}
				else
					item.m_bHidden = bHidden;

				nRC = (m_bSummaryBeforeDetail) ? item.m_nLastRC : item.m_nFirstRC;
			}
			while (true);

			m_sheet.rcVisibilityChanged();
			
			return nRC;
		}
		finally
		{
			m_sheet.fixupAnchors(! m_bIsCols, m_bIsCols, m_bIsCols ? 0 : nFirstRC,
				m_bIsCols ? nFirstRC : 0);
		}
	}

	// return true if this row should be collapsed
	boolean shouldBeCollapsed(int nRC)
	{
		RCInfoItem item = getInfo(nRC);
		if (m_bSummaryBeforeDetail)
		{
			// Only the boundary row of an item can be a group header. The header counts as
			// collapsed when the adjacent deeper item is hidden.
			if (item.m_nLastRC > nRC)
				return false;

			int nLevel = item.m_nOutlineLevel;
			while ((item = item.m_next) != null)
				if (item.m_nOutlineLevel > nLevel)
				{
					if (item.m_bHidden)
						return true;
				}
				else
					return false;
		}
		else
		{
			if (item.m_nFirstRC < nRC)
				return false;

			int nLevel = item.m_nOutlineLevel;
			while ((item = item.m_prev) != null)
				if (item.m_nOutlineLevel > nLevel)
				{
					if (item.m_bHidden)
						return true;
				}
				else
					return false;
		}

		return false;
	}

	void setSummaryBeforeDetail(boolean bBefore)
	{
		m_bSummaryBeforeDetail = bBefore;

		// we need to loop through and hide or unhide 
		// based upon level and get it to be automatically collapsed

		int nRC = 0;
		while (nRC <= m_nLastRC)
		{
			RCInfoItem item = getInfo(nRC);
			boolean bCollapsed = shouldBeCollapsed(nRC);
			// The first row and the last row of each item are both checked, because either one can
			// be the header under the new orientation. nRC jumps to the last row when the first
			// row agrees.
			if (item.m_bCollapsed != bCollapsed || 
				(item.m_nLastRC > nRC && item.m_bCollapsed != (bCollapsed = shouldBeCollapsed(nRC = item.m_nLastRC))))
			{
				setInfo(nRC, nRC, item.m_bDefSize, item.m_bAuto, item.m_nSize,
					item.m_format, item.m_nOutlineLevel, bCollapsed,
					item.m_bHidden);
	
				if (nRC == m_nLastRC)
					break;
			}

			nRC++;
		}
	}

	// 2 if collapsed, 1 if it is an expanded group header, else 0
	short getOutlineType(int nRC)
	{
		RCInfoItem item = getInfo(nRC);
		if (item.m_bCollapsed)
			return 2;
		else if (m_bSummaryBeforeDetail)
		{
			// A row is an expanded header when it is the item boundary next to a deeper item. For
			// summary-before-detail that boundary is the last row; otherwise it is the first row.
			if (item.m_nLastRC <= nRC && item.m_next != null
				&& item.m_next.m_nOutlineLevel > item.m_nOutlineLevel)
				return 1;
		}
		else if (item.m_nFirstRC >= nRC && item.m_prev != null
			&& item.m_prev.m_nOutlineLevel > item.m_nOutlineLevel)
			return 1;

		return 0;
	}

	int getOutlineLevel(int nRC)
	{
		RCInfoItem item = getInfo(nRC);
		return item.m_nOutlineLevel;
	}

	//------------------------------------------------------------------------------

	// return -1 if none are visible before nRC
	int getPrevVisibleRC(int nRC)
	{
		if (nRC == 0)
			return -1;

		RCInfoItem item = getInfo(--nRC);

		while (item.isHidden())
			if ((item = item.m_prev) == null)
				return -1;

		// This returns nRC-1 if that row is visible, otherwise the last row of the nearest visible
		// item before it.
		return (nRC < item.m_nLastRC) ? nRC : item.m_nLastRC;
	}

	// return m_nLastRC + 1 if none are visible after nRC
	int getNextVisibleRC(int nRC)
	{
		if (nRC == m_nLastRC)
			return nRC + 1;

		RCInfoItem item = getInfo(++nRC);

		while (item.isHidden())
			if ((item = item.m_next) == null)
				return m_nLastRC + 1;

		// This returns nRC+1 if that row is visible, otherwise the first row of the nearest
		// visible item after it.
		return (nRC > item.m_nFirstRC) ? nRC : item.m_nFirstRC;
	}

	boolean allLocked(BookImpl book)
	{
		RCInfoItem item = m_firstItem;
		while (item != null)
		{
			if (! item.getFormat().isLocked())
				return false;

			item = item.m_next;
		}

		return true;
	}

	boolean getNext()
	{
		if (m_curItem.m_next != null)
		{
			m_curItem = m_curItem.m_next;
			return true;
		}

		return false;
	}
	RCInfoItem getCurInfo()
	{
		return m_curItem;
	}
	int getDefSize()
	{
		return m_nDefSize;
	}
	short getHeaderSize()
	{
		return m_nHdrSize;
	}
	void setHdrSize(int newHdrSize)
	{
		m_nHdrSize = (short) newHdrSize;
	}
	RCInfoItem getFirstItem()
	{
		return m_firstItem;
	}
	void getFirst()
	{
		m_curItem = m_firstItem;
	}

	// converts twips to 256ths of a character width, or back if reverse
	public long estimateColWidthConversion(long orig, boolean reverse)
	{
		// For example, with xpi 96 and m_nCharWidth 7, 1440 twips become 3511 units: 96 pixels, or
		// about 13.71 characters, times 256.
		return (reverse) ? (long) (((double) m_sheet.m_nCharWidth / 256.0) / ((double) m_sheet.m_xpi / 1440.0) * orig + 0.5) :
			// The 256 here is because our values are 256x real values
			(long) (((double) m_sheet.m_xpi / 1440.0) / ((double) m_sheet.m_nCharWidth / 256.0) * orig + 0.5);
	}

	private double getOffsetDivisor()
	{
		// Offsets within a row or column are fractions, in 1024ths for columns and 256ths for
		// rows. For example, offset 128 on a 20-pixel row is 10 pixels.
		return m_bIsCols ? 1024.0 : 256.0;
	}
	
	private double getDPI()
	{
		return (m_bIsCols) ? m_sheet.m_xpi : m_sheet.m_ypi;
	}
	
	private long sizeToPixels(long l)
	{
		// Row sizes are in twips. For example, 300 twips at 96 ypi gives 20 pixels. Column sizes
		// are twips or 256ths of a character width.
		if (m_bIsCols)
			if (m_sheet.m_book.m_bColWidthInTwips)
				return (long)((double)l / 1440.0 * m_sheet.m_xpi + 0.5);
			else
				return (long)((double)l / 256.0 * m_sheet.m_nCharWidth + 0.5);
		else
			return (long)((double)l / 1440.0 * m_sheet.m_ypi + 0.5);
	}
	
	public long getLPosPixels(int nRC, int nOffset)
	{
		long lPos = 0;

		RCInfoItem curItem = m_firstItem;
		while (curItem != null)
		{
			// Each item's size is rounded to pixels before it is multiplied by its row count.
			// calcRCFromLPosPixels uses the same rounding, so the two conversions invert each
			// other.
			long size = sizeToPixels(curItem.getSize());

			if (nRC > curItem.m_nLastRC)
			{
				lPos += size * (curItem.m_nLastRC - curItem.m_nFirstRC + 1);
				curItem = curItem.m_next;
				continue;
			}

			assert nRC >= curItem.m_nFirstRC : "Why isn't " + nRC + " >= " + curItem.m_nFirstRC + " ???";

			lPos += size * (nRC - curItem.m_nFirstRC);
			lPos += (long)((double) size * nOffset / getOffsetDivisor() + 0.5);
			break;
		}

		return lPos;
	}
	
	public long getLPosTwips(int nRC, int nOffset)
	{
		// Need to be careful if you want to optimise this method.
		// Need to make sure overflows don't happen when (row height in twips)*(row index) not yet divided by dpi > max long value
		
		long nPixelsPos = getLPosPixels(nRC, nOffset);
		
		return (long) (nPixelsPos / getDPI() * 1440.0 + 0.5);
	}

	// results are now in m_nRCFromLPos_RC and m_nRCFromLPos_Offset
	public void calcRCFromLPosPixels(long lPos)
	{
		long lLast = 0;

		RCInfoItem i = m_firstItem;
		while (i != null)
		{
			long lPixels = sizeToPixels(i.getSize());
			long lNewLast = lLast + lPixels * (i.m_nLastRC - i.m_nFirstRC + 1);

			// A position exactly on a boundary maps to the next row at offset 0, which is
			// m_nLastRC+1 after the end. A position beyond the end leaves both results unchanged.
			if (lNewLast == lPos)
			{
				// we need to go to the extreme matching next row!
				m_nRCFromLPos_RC = i.m_nLastRC + 1;
				m_nRCFromLPos_Offset = 0;
				break;
			}
			else if (lNewLast > lPos)
			{
				// we've surpassed it in this item!
				int nOffset = (int)((lPos - lLast) / lPixels);

				// A zero-size item never gets here, because its lNewLast equals lLast, so lPixels
				// is never zero in the division.
				m_nRCFromLPos_RC = i.m_nFirstRC + nOffset;
				// For example, 20-pixel rows with lPos 50 give row 2, offset (50-40)*256/20 = 128.
				m_nRCFromLPos_Offset = (short) (((double)(lPos - (lLast + lPixels * nOffset)) * getOffsetDivisor() / lPixels) + 0.5);
				
				break;
			}
			lLast = lNewLast;
			i = i.m_next;
		}
	}

	public void calcRCFromLPosTwips(long lPos)
	{
		// The position is converted to pixels first so that hit testing uses the same rounded
		// sizes as getLPosPixels.
		lPos = (long) (lPos / 1440.0 * getDPI() + 0.5);
		
		calcRCFromLPosPixels(lPos);
	}
	
	public boolean isSummaryBeforeDetail()
	{
		return m_bSummaryBeforeDetail;
	}

	// copy only things used when copying/pasting drawings
	void copySizesForDrawingClipboard(RCInfoList src)
	{
		clear();
		init(src.m_nLastRC, src.m_nDefSize, src.m_nHdrSize, src.m_bAuto);
		RCInfoItem item = src.m_firstItem;
		while (item != null)
		{
			// A default-sized item takes this list's default, which init has just copied from src.
			// Formats are not copied.
			setSize(item.m_nFirstRC, item.m_nLastRC, item.m_bDefSize ? m_nDefSize : item.m_nSize,
				item.m_bDefSize, item.m_bAuto);
			item = item.m_next;
		}
	}

	void init(int nLastRC, int nDefSize, int nHdrSize, boolean bAuto)
	{
		m_nLastRC = nLastRC;
		m_nDefSize = nDefSize;
		m_nHdrSize = (short) nHdrSize;
		m_bAuto = bAuto;

		// A single item initially covers every row with the default size and format.
		m_firstItem = new RCInfoItem(nLastRC, nDefSize, bAuto, m_sheet.m_book.getDefaultFormat());
		update(); // set up m_nFirstRC
	}

	RCInfoList other()
	{
		return (m_bIsCols) ? m_sheet.m_rowInfo : m_sheet.m_colInfo;
	}

	CellAxis getCellAxis()
	{
		return (m_bIsCols) ? CellAxis.COLUMNS : CellAxis.ROWS;
	}
}
