/*
 * Records one external workbook that formulas refer to: its stored name or live BookImpl, the
 * sheet names (SupSheet) and extern names used from it, and the books that depend on it. update
 * re-resolves the book through the engine's cache and, when the book's sheet count has changed,
 * rebuilds the sheet list and renumbers every ExternSheet pointing here, using each old sheet's
 * legacy new index as the old-to-new map. Hit flags set on the book are pushed down to its sheets,
 * and isHit reads them per sheet range. RWExternalBookImpl exposes the same object through the
 * RWExternalBook interface.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.RWExternalBook;
import com.f1j.ss.RangeImpl;
import com.f1j.ss.SheetImpl;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

public class SupBook extends HitIndexObj {

	/**
	 * Name used when no live book is attached; setName and setBook store "" instead of null.
	 */
	private String m_bookName = "";

	boolean m_bRefersToAddin;
	boolean m_bTriedToLoad;
	/**
	 * Live book when resolved; when null, compare and equals match by m_bookName ignoring case
	 * instead.
	 */
	BookImpl m_book;
	/**
	 * Sheet names by position; after update with a live book whose sheet count changed, they
	 * follow the book's sheet order.
	 */
	IndexArray m_supSheets = new IndexArray(SupSheet.class);
	IndexArray m_externNames = new IndexArray(ExternName.class);
	/**
	 * Books registered through addDependantBook, each held at most once.
	 */
	Array m_dependantBooks = new Array(BookImpl.class);
	CalcEngine m_calcEngine;

	//-------------------------------------------------------------------------------------
	public Mutable newInstance( CopyInfo copyInfo ) {
		// Returns an empty SupBook on the same engine; copy fills in its contents afterwards.
		SupBook supBook = new SupBook( m_calcEngine );
		return supBook;
	}

	//-------------------------------------------------------------------------------------
	public int compare(Const obj) {
		// Reports only equal (0) or different (1), never an order. Equal needs the same add-in
		// flag, the same BookImpl instance and, when there is no book, names the group matches
		// ignoring case; then the sheet lists must match pairwise by position.
		SupBook _this = (SupBook)obj;
		if (m_bRefersToAddin != _this.m_bRefersToAddin || m_book != _this.m_book ||
				(m_book == null && !m_calcEngine.m_group.equalsIgnoreCase(m_bookName, _this.m_bookName)))
			return 1;
		int count = getSupSheetCount();
		if (count != _this.getSupSheetCount())
			return 1;
		while (count-- > 0)
			if (!getSupSheet(count).equals(_this.getSupSheet(count)))
				return 1;
		return 0;
	}

	//-------------------------------------------------------------------------------------
	public void copy(Const obj, CopyInfo copyInfo) {
		SupBook _this = (SupBook)obj;		
		// Sheets and extern names go through IndexArray.copy, while dependant books are set
		// element by element, so both SupBooks hold the same BookImpl objects. m_calcEngine is not
		// copied because newInstance already set it.
		m_supSheets.copy(_this.m_supSheets, copyInfo);
		m_externNames.copy(_this.m_externNames, copyInfo);	
		int count = _this.m_dependantBooks.getSize();
		m_dependantBooks.setSize(count, true);
		while (count-- > 0)
			m_dependantBooks.setObject(count, _this.m_dependantBooks.getObject(count));
		m_bookName = _this.m_bookName;
		m_bRefersToAddin = _this.m_bRefersToAddin;
		m_book = _this.m_book;
	}

	//-------------------------------------------------------------------------------------
	public String getName() {
		// A live book's current name wins over the stored one.
		return m_book != null ? m_book.getName() : m_bookName;
	}

	//-------------------------------------------------------------------------------------
	public void setName(String name) {
		m_bookName = (name != null) ? name : "";
	}

	//-------------------------------------------------------------------------------------
	// Receives notification that this index is not used, recursive...
	public void setUnusedIndexFlag() {
		// Marks this entry unused and passes the unused mark down to every sheet and extern name
		// it owns.
		super.setUnusedIndexFlag();
		m_supSheets.setNewIndexToUnused();
		m_externNames.setNewIndexToUnused();
	}

	//-------------------------------------------------------------------------------------
	// Construct
	// calcEngine Parent
	SupBook(CalcEngine calcEngine) {
		m_calcEngine = calcEngine;
	}

	//-------------------------------------------------------------------------------------
	// Update references
	void update(Group group) {
		// Refresh the stored name from the attached book, then drop the book if the engine's cache
		// no longer holds it, so it is looked up again by name.
		BookImpl book = m_book;
        if (book != null) {
            m_bookName = book.getName();
            // book really exist
            if (!m_calcEngine.m_cache.contains(book)) {
                book = null;
            }
        }
		if (book == null)
            book = m_calcEngine.m_cache.findBook(m_bookName);
		m_book = book;

        IndexArray supSheets = m_supSheets;
        boolean bUpdate = false;

		// Sheets and extern names are only reconciled when there is no book, the book is
		// initialized and recalculates, or the engine has a book locator; otherwise nothing
		// changes.
		if (book == null || (book.isInited() && !book.m_bNeverRecalc) || m_calcEngine.hasBookLocator()) {
			if (book != null) {
				int count = book.getSheetCount();
				// Same sheet count: sheets are renamed in place by position and no ExternSheet is
				// renumbered.
				if (getSupSheetCount() == count) {
					while (count-- > 0)
						getSupSheet(count).setSheetName(book.getSheet(count).getName());
				}
				else {
					// Different count: a fresh list gets one SupSheet per book sheet, and each old
					// SupSheet whose name matches ignoring case receives its new position as
					// legacy new index. findSheetIndex still searches the old m_supSheets here,
					// since the new list is only swapped in at the end. Example: old [A, B, C],
					// book now [C, A]: A gets 1, C gets 0, B gets none.
					m_supSheets.setNewIndexToUnused();
					supSheets = new IndexArray(SupSheet.class);
					supSheets.setSize(count, true);
					for (int i = 0; i < count; ++i) {
						String s = book.getSheet(i).getName();
						supSheets.setObject(i, new SupSheet(m_calcEngine, s));
						int index = findSheetIndex(s);
						if (index >= 0)
							getSupSheet(index).setLegacyNewIndex(i);
					}
					// Renumbering is only needed when there was an old list to map from.
					bUpdate = m_supSheets.getSize() > 0;

					// update the sheet indexes of the ExternSheets referring to this book
					count = m_calcEngine.getExternSheetCount();
					while (count-- > 0) {
						ExternSheet externSheet = m_calcEngine.getExternSheet(count);
						if (externSheet.m_supBook == this) {
							int iSheet1 = externSheet.m_iSupSheet1;
							int iSheet2 = externSheet.m_iSupSheet2;
							// Each bound is clamped to the last old sheet, then replaced by that
							// sheet's new position, or -1 when the sheet has no match. Continuing
							// the example, an ExternSheet spanning 0..2 (A..C) becomes 1..0.
							if (bUpdate) {
								if (iSheet1 >= 0) {
									if (iSheet1 >= getSupSheetCount()) {
										assert actrace("SupBook.update() iSheet1 > getSupSheetCount()");
										iSheet1 = getSupSheetCount() - 1;
									}
									SupSheet supSheet = getSupSheet(iSheet1);
									iSheet1 = supSheet.isLegacyNewIndexDefined() ? supSheet.getLegacyNewIndex() : -1;
								}
								if (iSheet2 >= 0) {
									if (iSheet2 >= getSupSheetCount()) {
										assert actrace("SupBook.update() iSheet2 > getSupSheetCount()");
										iSheet2 = getSupSheetCount() - 1;
									}
									SupSheet supSheet = getSupSheet(iSheet2);
									iSheet2 = supSheet.isLegacyNewIndexDefined() ? supSheet.getLegacyNewIndex() : -1;
								}
							}
							// A -2 in either bound makes both -2; otherwise two valid bounds are
							// put in ascending order (1..0 becomes 0..1) and any other pair, such
							// as one unmatched sheet, becomes -1..-1.
							if (iSheet1 != -2 && iSheet2 != -2) {
								if (iSheet1 >= 0 && iSheet2 >= 0) {
									if (iSheet1 > iSheet2) {
										int iTemp = iSheet1;
										iSheet1 = iSheet2;
										iSheet2 = iTemp;
									}
								}
								else {
									iSheet1 = -1;
									iSheet2 = -1;
								}
							}
							else {
								iSheet1 = -2;
								iSheet2 = -2;
							}
							externSheet.m_iSupSheet1 = (short)iSheet1;
							externSheet.m_iSupSheet2 = (short)iSheet2;
						}
					}
				}
			}
			// Extern names are updated while m_supSheets still holds the old list with its legacy
			// new indexes; the new list replaces it only afterwards. Without a book, bUpdate stays
			// false and the same list is reassigned.
			for (int i = 0; i < getExternNameCount(); ++i)
				getExternName(i).update(group, this, bUpdate);
			m_supSheets = supSheets;
		} else {
			assert actrace("SupBook.update() is skipping book because it's not initialized");
		}
	}

	//-------------------------------------------------------------------------------------
	int makeSheet(String sheetName) {
		// Returns the index of an existing sheet with that name, ignoring case, or appends a new
		// SupSheet and returns the last index.
		int index = findSheetIndex(sheetName);
		if (index < 0) {
			SupSheet supSheet = new SupSheet(m_calcEngine, sheetName);
			m_supSheets.add(supSheet);
			index = m_supSheets.getSize() - 1;
		}
		return index;
	}

	//-------------------------------------------------------------------------------------
	int findSheetIndex(String name) {
		if (name == null)
			name = "";
		// Scans from the last sheet down, so among duplicate names the highest index wins; the
		// loop ends at -1 when no name matches. A null name is matched as an empty name.
		int iSheet = m_supSheets.getSize();
		while (--iSheet >= 0 && !m_calcEngine.m_group.equalsIgnoreCase(name, getSheetName(iSheet)))
			;
		return iSheet;
	}

	//-------------------------------------------------------------------------------------
	SupSheet findSheet(String name) {
		SupSheet supSheet = null;
		int iSheet = findSheetIndex(name);
		if (iSheet >= 0)
			supSheet = getSupSheet(iSheet);
		return supSheet;
	}

	//-------------------------------------------------------------------------------------
	void fixExternRef(BookImpl book, SheetImpl sheet) {
		assert book != null && (sheet == null || sheet.m_book == book);
		int iSheet;
		m_bookName = book.getName();
		// Besides taking the book's name, the SupSheet at the sheet's number in the book is
		// renamed, so positions here must line up with the book's sheets.
		if (sheet != null) {
			iSheet = sheet.getSheetNumber();
			SupSheet supSheet = (SupSheet)m_supSheets.getObject(iSheet);
			supSheet.setSheetName(sheet.getName());
		}
	}

	//-------------------------------------------------------------------------------------
	void setBook(BookImpl book) {
		// Attaching a book clears the add-in flag; a null book or null name leaves m_bookName as
		// "".
		m_book = book;
		m_bRefersToAddin = false;
		m_bookName = book != null ? book.getName() : null;
		if (m_bookName == null)
			m_bookName = "";
	}

	//-------------------------------------------------------------------------------------
	boolean equals(BookImpl book, boolean bRefersToAddin, String bookName) {
		// Same book when the given book is this exact BookImpl; otherwise only when this entry has
		// no book, the add-in flags agree and the names match ignoring case. A null bookName never
		// matches by name.
		boolean referencesSameBook = (
				(book != null && m_book == book) ||
				(m_book == null && m_bRefersToAddin == bRefersToAddin &&
					bookName != null && m_calcEngine.m_group.equalsIgnoreCase(m_bookName, bookName)));
		return referencesSameBook;
	}

	//-------------------------------------------------------------------------------------
	ExternName makeExternName(Group group, String name, int iSheet) {
		// An existing extern name is reused only when both the name (ignoring case) and the sheet
		// index match; otherwise a new one is named with this SupBook as owner and appended.
		for (int iExtern = 0; iExtern < getExternNameCount();) {
			ExternName externName = getExternName(iExtern);
			if (m_calcEngine.m_group.equalsIgnoreCase(externName.m_name, name) && externName.m_iSheet == iSheet)
				return externName;
			else
				++iExtern;
		}
		ExternName externName = new ExternName(m_calcEngine);
		externName.setName(group, name, iSheet, false, this);
		m_externNames.add(externName);
		return externName;
	}

	//-------------------------------------------------------------------------------------
	int getExternNameCount() {
		return m_externNames.getSize();
	}

	//-------------------------------------------------------------------------------------
	String getSheetName(int iSupSheet) {
		SupSheet supSheet = (SupSheet)m_supSheets.getObject( iSupSheet);
		return supSheet.m_sheetName;

	}

	//-------------------------------------------------------------------------------------
	SupSheet getSupSheet(int iSheet) {
		return (SupSheet)m_supSheets.getObject(iSheet);
	}

	//-------------------------------------------------------------------------------------
	int getSupSheetCount() {
		return m_supSheets.getSize();
	}

	//-------------------------------------------------------------------------------------
	BookImpl getDependantBook(int iBook) {
		return (BookImpl)m_dependantBooks.getObject(iBook);
	}

	//-------------------------------------------------------------------------------------
	int getDependantBookCount() {
		return m_dependantBooks.getSize();
	}

	//-------------------------------------------------------------------------------------
	boolean addDependantBook(BookImpl book) {
		boolean bAdded = false;
		// Keeps the list free of duplicates; returns true only when the book was newly added.
		if (!m_dependantBooks.contains(book)) {
			m_dependantBooks.add(book);
			bAdded = true;
		}
		return bAdded;
	}

	//-------------------------------------------------------------------------------------
	void removeDependantBook(BookImpl book) {
		// Removes only the first occurrence and does nothing for a book not in the list.
		int iBook = m_dependantBooks.find(book);
		if (iBook >= 0)
			m_dependantBooks.delete(iBook, 1);
	}

	//-------------------------------------------------------------------------------------
	ExternName getExternName(int i) {
		ExternName externName = (ExternName)m_externNames.getObject(i);
		return externName;
	}

	//-------------------------------------------------------------------------------------
	public void setHit() {
		// A hit set, set to b, or cleared on the book is applied to each of its sheets too.
		super.setHit();
		int count = getSupSheetCount();
		while (count-- > 0)
			getSupSheet(count).setHit();
	}

	//-------------------------------------------------------------------------------------
	public boolean setHit(boolean b) {
		super.setHit(b);
		int count = getSupSheetCount();
		while (count-- > 0)
			getSupSheet(count).setHit(b);
		return b;
	}

	//-------------------------------------------------------------------------------------
	public void clearHit() {
		super.clearHit();
		int count = getSupSheetCount();
		while (count-- > 0)
			getSupSheet(count).clearHit();
	}

	//-------------------------------------------------------------------------------------
	public void setHit(boolean[] aHit) {
		assert getSupSheetCount() == aHit.length;
		// aHit holds one flag per sheet by position; the book's own flag becomes the OR of what
		// each sheet's setHit returns.
		m_bHit = false;
		for (int iSheet = getSupSheetCount(); iSheet-- > 0;)
			m_bHit |= getSupSheet(iSheet).setHit(aHit[iSheet]);
	}

	//-------------------------------------------------------------------------------------
	public void setHit(boolean b, RangeImpl rc) {
		// Each sheet is hit when b is set and rc contains the book's sheet at the same position.
		// With b false the && stops before m_book is used, which is why a missing book is allowed
		// only then.
		assert m_book != null || !b;
		m_bHit = false;
		int count = getSupSheetCount();
		while (count-- > 0)
			m_bHit |= getSupSheet(count).setHit(b && rc.contains(m_book.getSheetImpl(count)));
	}

	//-------------------------------------------------------------------------------------
	public boolean isHit(int iFrom, int iTo) {
		boolean b = false;
		// Nothing is hit unless the book flag is set; a negative bound means the whole book and
		// returns true, otherwise sheets iFrom through iTo inclusive are checked. Example: with
		// only sheet 2 hit, isHit(0, 1) is false and isHit(1, 3) is true.
		if (m_bHit) {
			if (iFrom < 0 || iTo < 0)
				b = true;
			else {
				for (int iSheet = iFrom; iSheet <= iTo; ++iSheet) {
					if (getSupSheet(iSheet).isHit()) {
						b = true;
						break;
					}
				}
			}
		}
		return b;
	}

	//-------------------------------------------------------------------------------------
	RWExternalBook getRWExternalBook(RWBase base) {
		// Wraps this SupBook in an RWExternalBook view parented by base; each call makes a new
		// view.
		return new RWExternalBookImpl(base);
	}

	//-------------------------------------------------------------------------------------
	static SupBook fromRW(RWExternalBook xlbook) {
		// The cast expects a view made by getRWExternalBook; null gives null.
		return xlbook == null ? null : ((RWExternalBookImpl)xlbook).getSupBook();
	}
	
	//-------------------------------------------------------------------------------------
	private class RWExternalBookImpl extends RWBase implements RWExternalBook {

		private RWExternalBookImpl(RWBase parent) {
			super(parent);
		}

		//-------------------------------------------------------------------------------------
		private SupBook getSupBook() {
			return SupBook.this;
		}

		//-------------------------------------------------------------------------------------
		public void setName(String name) {
			SupBook.this.setName(name);
		}

		//-------------------------------------------------------------------------------------
		public String getName() {
			return SupBook.this.getName();
		}

		//-------------------------------------------------------------------------------------
		public void addSheets(Iterable<String> sheetNames) {
			// Each name is appended and given its own position as legacy new index, so the
			// old-to-new sheet map starts as identity.
			for (String sheetName : sheetNames) {
				assert sheetName != null;
				SupSheet supSheet = new SupSheet(SupBook.this.m_calcEngine, sheetName);
				SupBook.this.m_supSheets.add(supSheet);
				supSheet.setLegacyNewIndex(SupBook.this.m_supSheets.getSize() - 1);
			}
		}

		//-------------------------------------------------------------------------------------
		public int getSheetCount() {
			return SupBook.this.getSupSheetCount();
		}

		//-------------------------------------------------------------------------------------
		public String getSheet(int iSheet) {
			return SupBook.this.getSupSheet(iSheet).m_sheetName;
		}

	}

}
