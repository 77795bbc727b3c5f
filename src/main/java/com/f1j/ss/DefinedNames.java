/*
 * Holds a book's defined names in an index array and copies sheet-scoped names between a sheet and
 * a clip sheet. All instances share one strategy whose canReuseObjects answers false.
 */
package com.f1j.ss;

import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.ObjectArray;
import com.f1j.util.SharedIndexed;

class DefinedNames extends IndexArray {
	public DefinedNames(int allocnow) {
		super(DefinedName.class, allocnow, s_arrayStrategy);
	}

	public DefinedNames() {
		super(DefinedName.class, s_arrayStrategy);
	}

	DefinedName get(int pos) {
		return (com.f1j.ss.DefinedName) getObject(pos);
	}
	
	protected Mutable sharedNewInstance(com.f1j.util.CopyInfo dstInfo) {
		return new DefinedNames();
	}

	public static class CustomArrayStrategy 
		extends SharedIndexed.ArrayStrategy
		implements IndexArray.Strategy
	{
		public CustomArrayStrategy() {
		}
	
		public ObjectArray.Strategy getInstanceCopy() {
			return new CustomArrayStrategy();
		}
	
		protected boolean canReuseObjects() {
			return false;
		}
	}    
	
	
	/**
	 * The first pass clears m_hit on every name. It deletes this sheet's names that have no match
	 * in the clip book, fixing the references to them, and gives each remaining one a clone of the
	 * matching formula. The second pass adds clones of the clip sheet's names when both sheets are
	 * in the same book, and otherwise calls getDstCopy.
	 */
	void copySheetLevelNames(SheetImpl sheet, SheetImpl clip) {
		com.f1j.ss.DefinedName dn = null;
		CopyInfo cInfo = new CopyInfo(sheet, clip);
		int i = getSize();
		// Walks backward so that delete(i, 1) shifts only entries already visited.
		while (i-- > 0) {
			dn = get(i);
			dn.m_hit = false;
			// get names only from Clip book
			if (dn.m_sheet == sheet) {
				com.f1j.ss.DefinedName original = null;
				if ((original = clip.m_book.findDefinedName(dn.getName(), clip)) == null) {
					delete(i, 1);
					sheet.m_book.getCalcEngine().fixupRefsTo(dn);
					continue;
				} else {
					CalcFormula oformula = original.getFormula();
					// A null source formula becomes a null formula here, which still draws a new
					// change count if one was set.
					dn.setFormula(oformula != null ? oformula.clone(cInfo) : null);
				}
			}
		}

		i = clip.m_book.m_definedNames.getSize();
		while (i-- > 0) {
			dn = clip.m_book.m_definedNames.get(i);
			if (dn.m_sheet == clip) {
				if (clip.getBook() == sheet.getBook()) {
					add(dn.clone(cInfo));
				} else {
					dn.getDstCopy(cInfo);
				}
			}
		}
	}
	
	private static CustomArrayStrategy s_arrayStrategy = new CustomArrayStrategy();	
}
