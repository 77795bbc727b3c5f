/*
 * Keeps a sheet's page breaks as a list sorted by position, each break carrying a minimum and a
 * maximum, and reports changes through the owning PrintInfo's modified flag. Every insert goes
 * through find, whose negative result encodes the insertion index, so the list stays ordered and
 * getNextBreak can stop at the first match. An empty set is held as a null list. The inner adapter
 * exposes the same data through RWPageBreaks.
 */
package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

import java.util.ArrayList;

public class PageBreaks extends com.f1j.util.Obj {
	/**
	 * Each method delegates to the enclosing instance, and addBreak passes false so its additions
	 * leave the modified flag untouched.
	 */
	private final class RWPageBreaksImpl extends com.f1j.util.RWBase implements
			RWPageBreaks {
		private RWPageBreaksImpl(com.f1j.util.RWBase base) {
			super(base);
		}

		public int getBreakCount() {
			return getNrBreaks();
		}

		public int getBreakPosition(int i) {
			return PageBreaks.this.getBreakPosition(i);
		}

		public int getBreakMinimum(int i) {
			return PageBreaks.this.getBreakMinimum(i);
		}

		public int getBreakMaximum(int i) {
			return PageBreaks.this.getBreakMaximum(i);
		}

		public void addBreak(int position, int min, int max) {
			PageBreaks.this.add(position, min, max, false);
		}
	}

	private static class Break {
		private final int m_iPos;
		private final int m_iMin;
		private final int m_iMax;

		private Break(int pos, int min, int max) {
			m_iPos = pos;
			m_iMin = min;
			m_iMax = max;
		}
	}

	public void add(int pos) {
		add(pos, 0, -1, true);
	}

	void add(int pos, int min, int max, boolean fModified) {
		Break brk;
		int idx = find(pos);
		// Break fields are final, so a changed min or max replaces the object, while an identical
		// break returns without marking anything modified.
		if (idx >= 0) {
			brk = m_lstBreaks.get(idx);
			if (brk.m_iMin == min && brk.m_iMax == max) {
				return;
			}
			m_lstBreaks.set(idx, new Break(pos, min, max));
		} else {
			// idx < 0
			if (m_lstBreaks == null)
				m_lstBreaks = new ArrayList<Break>();
			// With breaks at 5 and 10, find(7) returns -2, so the new break goes to index 1.
			m_lstBreaks.add(-idx - 1, new Break(pos, min, max));
		}
		if (fModified)
			m_printInfo.modified(true);
	}

	public void copy(Const obj0, CopyInfo cinfo) {
		copy((PageBreaks) obj0);
	}

	public void copy(PageBreaks from) {
		if (from.m_lstBreaks == null)
			m_lstBreaks = null;
		else {
			// Copies each Break in order, so the copy stays sorted and shares no list with the
			// source.
			m_lstBreaks = new ArrayList<Break>();
			for (int i = 0; i < from.m_lstBreaks.size(); i++) {
				Break brk = from.m_lstBreaks.get(i);
				m_lstBreaks.add(new Break(brk.m_iPos, brk.m_iMin, brk.m_iMax));
			}
		}
	}

	public Mutable newInstance(CopyInfo cinfo) {
		return new PageBreaks(m_printInfo);
	}

	public void clear() {
		if (m_lstBreaks != null) {
			m_lstBreaks.clear();
			m_lstBreaks = null;
			m_printInfo.modified(true);
		}
	}

	/**
	 * With breaks at 5 and 10, position 6 gives 10 and position 11 gives -1.
	 */
	public int getNextBreak(int position) {
		int cnt = getNrBreaks();
		for (int i = 0; i < cnt; i++) {
			int b = m_lstBreaks.get(i).m_iPos;
			if (b >= position)
				return b;
		}
		return -1;
	}

	public int getNrBreaks() {
		return m_lstBreaks == null ? 0 : m_lstBreaks.size();
	}

	// Returns the index of the break at position, or -(insertion index) - 1 if none.
	private int find(int position) {
		int hi = getNrBreaks();
		for (int i = 0; i < hi; i++) {
			Break brk = m_lstBreaks.get(i);
			if (brk.m_iPos == position)
				return i;
			else if ((brk.m_iPos) > position)
				return (-i) - 1;

		}
		return (-hi) - 1;
	}

	public boolean isPageBreak(int position) {
		return find(position) >= 0;
	}

	public void remove(int position) {
		int idx = find(position);
		if (idx >= 0) {
			m_lstBreaks.remove(idx);
			// An emptied list goes back to null through clear.
			if (m_lstBreaks.size() == 0)
				clear();
			m_printInfo.modified(true);
		}
	}

	PageBreaks(PrintInfo printInfo) {
		m_printInfo = printInfo;
	}

	/**
	 * ndx must lie in 0..getNrBreaks()-1.
	 */
	int getBreakPosition(int ndx) {
		return m_lstBreaks.get(ndx).m_iPos;
	}

	int getBreakMinimum(int ndx) {
		return m_lstBreaks.get(ndx).m_iMin;
	}

	int getBreakMaximum(int ndx) {
		return m_lstBreaks.get(ndx).m_iMax;
	}

	RWPageBreaks getRWPageBreaks(RWBase base) {
		return new RWPageBreaksImpl(base);
	}

	private ArrayList<Break> m_lstBreaks;
	PrintInfo m_printInfo;
}
