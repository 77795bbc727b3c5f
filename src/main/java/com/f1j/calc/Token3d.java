/*
 * Extends Token with an ExternSheet naming the book and sheet span a reference points to. That
 * sheet is folded into equality, hashing and formula flags. copyExternSheet rewrites it when a
 * formula is copied across books or calc engines. unparse renders the book and sheet prefix ending
 * in '!' and then calls the subclass's isError or unparseLastPart for the rest. write emits the
 * sheet data in one of two binary layouts chosen by ptr.m_bBiff8.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CopyInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.WeightTable;

import java.io.File;

public abstract class Token3d extends Token {
    /**
     * Dereferenced by hashCode, setUsed, isHit, unparse and write, so it must be non-null before
     * they run. equals compares it by identity.
     */
    public ExternSheet m_externSheet;

    public int getFormulaFlags() {
        // Adds 262144 on top of whatever flags Token sets.
        return super.getFormulaFlags() | 262144;
    }

    public boolean equals(Token token) {
        if (!super.equals(token)) {
            return false;
        } else {
            // super.equals already required the same runtime class, so this cast cannot fail.
            // ExternSheets match only when they are the same object.
            Token3d token3d = (Token3d)token;
            return this.m_externSheet == token3d.m_externSheet;
        }
    }

    public void hashCode(Formula formula) {
        super.hashCode(formula);
        formula.addHash(this.m_externSheet.hashCode());
    }

    /**
     * Marks the shared ExternSheet as used; isHit reads back that sheet's m_bHit.
     */
    public void setUsed() {
        this.m_externSheet.setUsedIndexFlag();
    }

    public boolean isHit() {
        return this.m_externSheet.m_bHit;
    }

    public Token3d(ExternSheet externSheet, short token, int attributes) {
        super(token, attributes);
        this.m_externSheet = externSheet;
    }

    protected abstract boolean isError();

    protected abstract void unparseLastPart(Unparser unparser);

    /**
     * Returns the existing ExternSheet unless the copy is between books or is the same-sheet
     * local-name case. Between calc engines, it builds a SupBook and ExternSheet in the
     * destination engine. Within one engine, it may register the destination book as a dependant
     * and then keeps the same object.
     */
    public ExternSheet copyExternSheet(CopyInfo info) {
        SupBook supBook = this.m_externSheet.m_supBook;
        // Local name copied between sheets that refers only to its own source sheet
        boolean sameSheetLocal = info.isLocalName() && info.isCopyBetweenSheets() && supBook.m_book == info.getSrcBook() && this.m_externSheet.m_iSupSheet1 == this.m_externSheet.m_iSupSheet2 && this.m_externSheet.m_iSupSheet1 == info.getSrcSheet().getSheetNumber();
        if (sameSheetLocal || info.isCopyBetweenBooks()) {
            int sheet1;
            int sheet2;
            if (info.isCopyBetweenCalcEngines()) {
                CalcEngine srcEngine = (CalcEngine)info.getSrcBook().getCalcEngine();
                assert srcEngine == supBook.m_calcEngine;
                CalcEngine dstEngine = (CalcEngine)info.getDstBook().getCalcEngine();
                String bookName = sameSheetLocal ? "" : supBook.getName();
                // In the same-sheet case both indexes become the destination sheet number;
                // otherwise the source indexes are kept for remapping below.
                sheet1 = sameSheetLocal ? info.getDstSheet().getSheetNumber() : this.m_externSheet.m_iSupSheet1;
                sheet2 = sameSheetLocal ? sheet1 : this.m_externSheet.m_iSupSheet2;
                BookImpl dstBookImpl;
                // When the reference points at the book being copied, the copy target itself is
                // used. Otherwise the book is looked up by name in the destination cache, and the
                // null check below allows that lookup to find nothing.
                if (sameSheetLocal || info.isCopyEntireBook() && supBook.m_book == info.getSrcBook()) {
                    dstBookImpl = info.getDstBook();
                } else {
                    dstBookImpl = dstEngine.m_cache.findBook(bookName);
                }

                SupBook dstSupBook = dstEngine.makeSupBook(dstBookImpl, supBook.m_bRefersToAddin, bookName, info.getDstBook());
                // An empty destination SupBook is filled from the live book when one exists and
                // recalculates. Otherwise it copies the source SupBook's sheet list.
                if (dstSupBook.getSupSheetCount() == 0) {
                    if (dstBookImpl != null && !dstBookImpl.m_bNeverRecalc) {
                        dstSupBook.update(info.getDstBook().getGroup());
                    } else {
                        dstSupBook.m_supSheets.copy(supBook.m_supSheets, info);
                    }
                }

                // Unless a whole book is copied onto itself, each non-negative index is remapped
                // by sheet name. Example: source index 2 named Data becomes whatever index Data
                // has in dstSupBook.
                if (!info.isCopyEntireBook() || dstBookImpl != info.getDstBook()) {
                    if (sheet1 >= 0) {
                        sheet1 = dstSupBook.findSheetIndex(supBook.getSupSheet(sheet1).m_sheetName);
                    }

                    if (sheet2 >= 0) {
                        sheet2 = dstSupBook.findSheetIndex(supBook.getSupSheet(sheet2).m_sheetName);
                    }
                }

                ExternSheet externSheet = dstEngine.makeExternSheet(dstSupBook, sheet1, sheet2);
                return externSheet;
            } else {
                // Same engine: if the destination recalculates, has a different related-book set,
                // and addDependantBook returns true, its SupBooks are invalidated.
                if (!info.getDstBook().m_bNeverRecalc && info.getSrcBook().m_relatedBooks != info.getDstBook().m_relatedBooks && this.m_externSheet.m_supBook.addDependantBook(info.getDstBook())) {
                    info.getDstBook().invalidateSupBooks();
                }

                return this.m_externSheet;
            }
        } else {
            return this.m_externSheet;
        }
    }

    public void unparse(Unparser unparser) {
        BookImpl book = unparser.m_book;
        ExternSheet externSheet = this.m_externSheet;
        String bookName = null;
        String sheetName1 = null;
        String sheetName2 = null;
        short supSheet1 = externSheet.m_iSupSheet1;
        short supSheet2 = externSheet.m_iSupSheet2;
        SupBook supBook = externSheet.m_supBook;
        // An index of −1 on either side skips the prefix entirely and prints an error token
        // instead.
        if (supSheet1 != -1 && supSheet2 != -1) {

            // For the unparser's own book, names come from its live sheets. A negative index other
            // than −1 uses the book's real name as the first sheet name, and a second name is set
            // only when the span covers more than one sheet.
            if (supBook.m_book == book) {
                if (supSheet1 >= 0) {
                    sheetName1 = book.getSheet(supSheet1).getName();
                    if (supSheet2 > supSheet1) {
                        sheetName2 = book.getSheet(supSheet2).getName();
                    } else {
                        assert supSheet2 == supSheet1;
                    }
                } else {
                    sheetName1 = book.getRealName();
                }
            } else {
                // For an external book, sheet names come from the SupBook. A negative index leaves
                // both null, so only the book name is printed.
                bookName = supBook.getName();
                if (supSheet1 >= 0) {
                    sheetName1 = supBook.getSupSheet(supSheet1).m_sheetName;
                    if (supSheet2 > supSheet1) {
                        sheetName2 = supBook.getSupSheet(supSheet2).m_sheetName;
                    } else {
                        assert supSheet2 == supSheet1;
                    }
                }
            }

            // The prefix opens a new buffer slot, and m_iBuf then points at it, so the error token
            // or the subclass's part is appended to that same slot.
            this.unparse(unparser, bookName, sheetName1, sheetName2);
            if (this.isError()) {
                unparser.m_bufs[unparser.m_iBuf].append(com.f1j.util.Value.getValueErrorToken((short)4, book.getGroup(), unparser.m_bli.m_lcidUI));
            } else {
                this.unparseLastPart(unparser);
            }

        } else {
            // This branch writes no prefix, so it advances m_iBuf itself before appending the
            // error token.
            unparser.m_bufs[++unparser.m_iBuf].append(com.f1j.util.Value.getValueErrorToken((short)4, book.getGroup(), unparser.m_bli.m_lcidUI));
        }
    }

    protected void unparse(Unparser unparser, String bookName, String sheetName1, String sheetName2) {
        // With a book locator, the book is shown as a bracketed index from the locator instead of
        // its name.
        boolean useLocator = unparser.m_bookLocator != null;
        CharBuffer buffer = unparser.m_bufs[++unparser.m_iBuf];
        WeightTable weightTable = WeightTable.getWeightTable(unparser.m_calcEngine.m_group, unparser.m_bli.m_lcidFormat);
        // && binds tighter than ||, so the locator only suppresses the book-name quote test; sheet
        // names are always checked. One pair of quotes wraps the whole prefix.
        boolean quoted = !useLocator && weightTable.needsQuotes(bookName) || weightTable.needsQuotes(sheetName1, true) || weightTable.needsQuotes(sheetName2, true);
        if (quoted) {
            buffer.append('\'');
        }

        if (bookName != null) {
            if (useLocator) {
                buffer.append('[');
                buffer.append(unparser.m_bookLocator.getBookIndex(bookName, unparser.m_book));
                buffer.append(']');
            } else if (sheetName1 != null) {
                // Directory part stays outside the brackets
                int separatorIndex = bookName.lastIndexOf(File.separator);
                if (separatorIndex != -1) {
                    buffer.concat3dPart(weightTable, bookName.substring(0, separatorIndex + 1), quoted);
                    bookName = bookName.substring(separatorIndex + 1);
                }

                buffer.append('[');
                buffer.concat3dPart(weightTable, bookName, quoted);
                buffer.append(']');
            } else {
                buffer.concat3dPart(weightTable, bookName, quoted);
            }
        }

        if (sheetName1 != null) {
            buffer.concat3dPart(weightTable, sheetName1, quoted);
            if (sheetName2 != null) {
                buffer.append(':');
                buffer.concat3dPart(weightTable, sheetName2, quoted);
            }
        }

        if (quoted) {
            buffer.append('\'');
        }

        buffer.append('!');
    }

    /**
     * In the BIFF8 layout, only the ExternSheet's legacy index follows the operand token.
     */
    public void write(PostfixPtr ptr) {
        ptr.putOperandToken(this.getToken());
        ExternSheet externSheet = this.m_externSheet;
        if (ptr.m_bBiff8) {
            assert externSheet.isLegacyNewIndexDefined();

            ptr.putShort(externSheet.getLegacyNewIndex());
        } else {
            SupBook supBook = externSheet.m_supBook;
            int sheet1 = externSheet.m_iSupSheet1;
            int sheet2 = externSheet.m_iSupSheet2;
            int size;
            // Same book: with both sheets in range, the first word is −(legacy index of sheet1)−1,
            // so legacy index 3 gives −4. Out-of-range sheets write −1 for the index and both
            // sheets. Then come putZeros(6), a word 1, and the raw sheet1 and sheet2 indexes.
            if (supBook.m_book == ptr.m_book) {
                size = supBook.m_supSheets.getSize();
                int index;
                if (sheet1 >= 0 && sheet1 < size && sheet2 >= 0 && sheet2 < size) {
                    assert supBook.getSupSheet(sheet1).isLegacyNewIndexDefined() && supBook.getSupSheet(sheet2).isLegacyNewIndexDefined();

                    index = -supBook.getSupSheet(sheet1).getLegacyNewIndex() - 1;
                } else {
                    assert supBook.m_calcEngine.m_bNeedMissingSheetEXTERNSHEET;

                    index = -1;
                    sheet1 = -1;
                    sheet2 = -1;
                }

                ptr.putWord(index);
                ptr.putZeros(6);
                ptr.putWord(1);
                ptr.putWord(sheet1);
                ptr.putWord(sheet2);
            } else {
                // External book: sheet indexes become legacy index + 1. The pair (−2, −2) is kept
                // as is, and any other negative pair becomes −1, −1. Then sheet1, putZeros(10) and
                // sheet2 follow.
                if (sheet1 >= 0 && sheet2 >= 0) {
                    assert supBook.getSupSheet(sheet1).isLegacyNewIndexDefined();

                    assert supBook.getSupSheet(sheet2).isLegacyNewIndexDefined();

                    sheet1 = supBook.getSupSheet(sheet1).getLegacyNewIndex() + 1;
                    sheet2 = supBook.getSupSheet(sheet2).getLegacyNewIndex() + 1;
                } else if (sheet1 != -2 || sheet2 != -2) {
                    sheet1 = -1;
                    sheet2 = -1;
                }

                ptr.putWord(sheet1);
                ptr.putZeros(10);
                ptr.putWord(sheet2);
            }
        }

    }
}
