package com.f1j.ss;

import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.RWFormat;
import com.f1j.util.CopyInfo;
import com.f1j.util.RWBase;

/**
 * One item of an RCInfoList: the size, format, outline level and hidden and collapsed state shared
 * by the rows (or columns) m_nFirstRC..m_nLastRC. The items are chained through m_prev and m_next.
 */
public class RCInfoItem implements Cloneable
{
	RCInfoItem m_prev;
	RCInfoItem m_next;

	int m_nFirstRC;
	int m_nLastRC; // inclusive

	int m_nSize;
	boolean m_bDefSize; // follows the list's default size
	boolean m_bAuto; // True for auto-size
	boolean m_bHidden;
	boolean m_bCollapsed;
	byte m_nOutlineLevel;
	Format m_format;

	/**
	 * A default-sized item with no outline, ending at nLastRC.
	 */
	RCInfoItem(int nLastRC, int nSize, boolean bAuto, Format format)
	{
		m_nLastRC = nLastRC;
		m_nSize = nSize;
		m_bDefSize = true;
		m_bAuto = bAuto;
		m_format = format;
	}

	/**
	 * The copy is not chained: its m_prev and m_next are null.
	 */
	public Object clone()
	{
		try
		{
			RCInfoItem item = (RCInfoItem) super.clone();
			item.m_prev = null;
			item.m_next = null;
			return item;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Takes the range and attributes of src, leaving the chaining alone. With copy info the format
	 * is mapped to its copy.
	 */
	void copy(RCInfoItem src, CopyInfo ci)
	{
		m_nFirstRC = src.m_nFirstRC;
		m_nLastRC = src.m_nLastRC;
		m_nSize = src.m_nSize;
		m_bDefSize = src.m_bDefSize;
		m_bAuto = src.m_bAuto;
		m_bHidden = src.m_bHidden;
		m_bCollapsed = src.m_bCollapsed;
		m_nOutlineLevel = src.m_nOutlineLevel;
		m_format = Helpers.getDstCopyIfCopyInfo(src.m_format, ci);
	}

	/**
	 * 0 when both items hold the same attributes, so that neighbours can be merged; 1 otherwise.
	 * The range covered is not compared.
	 */
	int compare(RCInfoItem item)
	{
		return (m_nSize == item.m_nSize
			&& m_bDefSize == item.m_bDefSize
			&& m_bAuto == item.m_bAuto
			&& m_bHidden == item.m_bHidden
			&& m_bCollapsed == item.m_bCollapsed
			&& m_nOutlineLevel == item.m_nOutlineLevel
			&& m_format == item.m_format) ? 0 : 1;
	}

	public RCInfoItem getNext()
	{
		return m_next;
	}

	public RCInfoItem getPrev()
	{
		return m_prev;
	}

	public int getFirstRC()
	{
		return m_nFirstRC;
	}

	public int getLastRC()
	{
		return m_nLastRC;
	}

	/**
	 * The displayed size: 0 for hidden rows (columns).
	 */
	public int getSize()
	{
		return m_bHidden ? 0 : m_nSize;
	}

	/**
	 * The size kept for the rows (columns), whether hidden or not.
	 */
	public int getActualSize()
	{
		return m_nSize;
	}

	void setSize(int nSize, boolean bDefSize, boolean bAuto)
	{
		// A negative size keeps the current one.
		if (nSize >= 0)
			m_nSize = nSize;
		m_bDefSize = bDefSize;
		m_bAuto = bAuto;
	}

	public boolean isDefSize()
	{
		return m_bDefSize;
	}

	public boolean isAutoSize()
	{
		return m_bAuto;
	}

	public boolean isHidden()
	{
		return m_bHidden;
	}

	void setHidden(boolean bHidden)
	{
		m_bHidden = bHidden;
	}

	public boolean isCollapsed()
	{
		return m_bCollapsed;
	}

	public void setCollapsed(boolean bCollapsed)
	{
		m_bCollapsed = bCollapsed;
	}

	public int getOutlineLevel()
	{
		return m_nOutlineLevel;
	}

	void setOutlineLevel(int nLevel)
	{
		m_nOutlineLevel = (byte) nLevel;
	}

	public Format getFormat()
	{
		return m_format;
	}

	void setFormat(Format format)
	{
		m_format = format;
	}

	/**
	 * Reader/writer view of this item. A view given for recycling is pointed at this item instead
	 * of making a new one.
	 */
	RWRCInfoItem getRWRCInfoItem(RWRCInfoItem recycle, RWBase base)
	{
		if (recycle instanceof RWRCInfoItemImpl)
		{
			((RWRCInfoItemImpl) recycle).m_item = this;
			return recycle;
		}
		return new RWRCInfoItemImpl(this, base);
	}

	private static final class RWRCInfoItemImpl extends RWBase implements RWRCInfoItem
	{
		RCInfoItem m_item;

		RWRCInfoItemImpl(RCInfoItem item, RWBase base)
		{
			super(base);
			m_item = item;
		}

		public boolean isAutoSize()
		{
			return m_item.m_bAuto;
		}

		public boolean isCollapsed()
		{
			return m_item.m_bCollapsed;
		}

		/**
		 * Moves the view on to the next item; null after the last one.
		 */
		public RWRCInfoItem getNext(RWRCInfoItem item)
		{
			if (m_item.m_next == null)
				return null;
			m_item = m_item.m_next;
			return this;
		}

		public int getFirstRC()
		{
			return m_item.m_nFirstRC;
		}

		public int getLastRC()
		{
			return m_item.m_nLastRC;
		}

		public boolean isHidden()
		{
			return m_item.m_bHidden;
		}

		public int getActualSize()
		{
			return m_item.m_nSize;
		}

		public int getOutlineLevel()
		{
			return m_item.m_nOutlineLevel;
		}

		public RWFormat getFormat()
		{
			return m_item.m_format == null ? null : m_item.m_format.getRWFormat(this);
		}

		public boolean isLast()
		{
			return m_item.m_next == null;
		}
	}
}
