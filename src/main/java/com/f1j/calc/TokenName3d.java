/*
 * A name reference token that reaches its target through an ExternSheet's SupBook: either a
 * defined name in a book or an extern name, which may be an add-in function. The constructor
 * asserts that at least one of the two is set. Where m_externName is set it wins in equality,
 * hashing, marking as used, unparsing and writing. Evaluation and look resolve the target's
 * DefinedName and sheet, then call evaluator.startFormula to descend into the name's formula.
 * Cloning remaps the reference for the copy destination, finding or creating a defined name or an
 * extern name there when needed.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.DefinedName;
import com.f1j.ss.SheetImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Indexed;

public class TokenName3d extends Token3d
{

    public DefinedName m_definedName;
    public ExternName m_externName;

    /**
     * Chooses the copy target case by case. With no destination book, both links are kept. When
     * the SupBook now points at the destination book, the name becomes a local defined name. When
     * it points elsewhere, a local defined name becomes an extern name. Otherwise the extern name
     * is rebuilt only if the SupBook changed.
     */
    public Token clone(CopyInfo ci)
    {
        // The SupBook of this extern sheet decides which of the branches below applies.
        ExternSheet es = copyExternSheet(ci);

        DefinedName dstName = null;
        ExternName dstExternName = null;

        BookImpl dstBook = ci.getDstBook();
        if (dstBook == null)
        {
            dstName = this.m_definedName;
            dstExternName = this.m_externName;
        }
        else if (es.m_supBook.m_book == dstBook) // the correct SupBook has been created if it has not been found before
        {
            if (this.m_externName == null)
            {
                dstName = TokenName.copyDefinedName(this.m_definedName, ci);
            }
            else
            {
                // An existing defined-name link that already lives in the destination book is
                // reused, with no lookup by text.
                if (this.m_definedName != null && this.m_definedName.getBook() == dstBook)
                {
                    dstName = this.m_definedName;
                }
                else
                {
                    // For a sheet-scoped extern name, the lookup key takes the sheet as a prefix.
                    // For example, name Rate on sheet index 2 named Data is looked up as
                    // Data!Rate.
                    String dnName = this.m_externName.m_name;

                    if (this.m_externName.m_iSheet >= 0)
                    {
                        String sheetName = this.m_externSheet.m_supBook.getSheetName(this.m_externName.m_iSheet);
                        dnName = sheetName + '!' + dnName;
                    }

                    dstName = dstBook.findDefinedName(dnName);
                    if (dstName == null)
                    {
                        try
                        {
                            // Creates the name with no formula, then fetches it by its text to get
                            // the object.
                            dstBook.setDefinedName(null, null, 0, 0, dnName, null, dstBook.getGroup().getBasicLocaleInfo(536870912), true);
                            dstName = dstBook.findDefinedName(dnName);
                        }
                        catch (F1Exception oops)
                        {
                            // Wrapped unchecked because clone declares no checked exceptions.
                            throw new RuntimeException(oops);
                        }
                    }
                }
            }
        }
        else if (this.m_externName == null)
        {
            String name = this.m_definedName.getName();

            // -1 marks a global name; a sheet-scoped name passes its sheet number, so the new
            // extern name keeps its scope.
            int iSheet = -1;
            if (this.m_definedName.m_sheet !=  null)
            {
                iSheet = this.m_definedName.m_sheet.getSheetNumber();
            }

            dstExternName = es.m_supBook.makeExternName(dstBook.getGroup(), name, iSheet);

        }
        else
        {

            if (es.m_supBook != this.m_externSheet.m_supBook) // needs new sup book and extern sheet
            {
                // Sheet indexes belong to a SupBook, so a sheet-scoped index is translated by
                // sheet name into the new SupBook's index; -1 passes through unchanged.
                int dstExternSheet = this.m_externName.m_iSheet;

                if (dstExternSheet != -1)
                {
                    String sheetName = this.m_externSheet.m_supBook.getSheetName(dstExternSheet);
                    dstExternSheet = es.m_supBook.findSheetIndex(sheetName);
                }
                String externName = this.m_externName.m_name;

                dstExternName = es.m_supBook.makeExternName(dstBook.getGroup(), externName, dstExternSheet);
            }
            else
            {
                dstExternName = this.m_externName;
            }
        }
        return new TokenName3d(es, dstName, dstExternName, this.getToken(), this.getAttributes());
    }

    public boolean equals(Token t)
    {

        if (!super.equals(t))
        {
            return false;
        }

        TokenName3d tn = (TokenName3d)t;
        // Extern names compare by identity, and a token with an extern name never equals one
        // without, even if both share a defined name.
        if (this.m_externName != null)
        {
            return this.m_externName == tn.m_externName;
        }
        else if (tn.m_externName != null)
        {
            return false;
        }
        return this.m_definedName == tn.m_definedName;
    }

    protected boolean isError()
    {
        return false;
    }

    public boolean isNameToken()
    {
        return true;
    }

    public void evaluate(Evaluator evaluator) throws InterruptedException
    {

        evaluator.m_calcToken = m_next;
        SupBook supBook = m_externSheet.m_supBook;
        boolean bIsExternName = (m_externName != null);
        // For an extern name, the definition and sheet come from the extern name, whose
        // m_definedName may be null.
        DefinedName dn = (bIsExternName) ? m_externName.m_definedName : m_definedName;
        int iSheet = (bIsExternName) ? m_externName.m_iSheet : m_definedName.getSheetNumber();
        if (dn == null || dn.getFormula() == null || evaluator.isBusy(dn))
        {
            // An unresolvable add-in reference yields its bound function object, or error code 3
            // when none is bound; any other unresolvable name yields error code 5. A busy name
            // takes this path, which stops recursion through names that refer to themselves.
            if (supBook.m_bRefersToAddin)
            {
                Func func = m_externName.m_addin;
                if (func != null)
                {
                    Value preIncVal = evaluator.getPreIncVal();
                    preIncVal.setValue(func);
                }
                else
                {
                    evaluator.evaluate((short) 3);
                }
            }
            else // local or external
            {
                evaluator.evaluate((short) 5);
            }
        }
        else
        {
            if (supBook.m_bRefersToAddin)
            {
                // show its name:
                Value preIncVal = evaluator.getPreIncVal();
                // A resolvable add-in name evaluates to its own text instead of descending into a
                // formula.
                preIncVal.setText(m_externName.m_name);
            }
            else // local or external
            {
                BookImpl book = supBook.m_book;
                SheetImpl sheet = evaluator.m_sheet;
                // The sheet context for the name's formula is the owning sheet for a sheet-scoped
                // name, the first sheet of the other book for a global name there, and otherwise
                // the current sheet.
                if (iSheet >= 0)
                { // local
                    sheet = book.getSheetImpl(iSheet);
                }
                else if (book != evaluator.getBook())
                { // global elsewhere
                    sheet = book.getSheetImpl(0);
                }
                assert(book == sheet.getBook());

                evaluator.startFormula(dn, sheet, isValueOperand(evaluator));
            }
        }

    }

    public int getFormulaFlags()
    {
        // An add-in function's own formula flags are OR-ed into the name flags, so the function's
        // properties carry over to the formula.
        int flags = super.getFormulaFlags() | 0x100;
        // check if there's an external function:
        if (m_externSheet.m_supBook.m_bRefersToAddin)
        {
            Func func = m_externName.m_addin;
            if (func != null)
            {
                flags |= func.getFormulaFlags();
            }
        }
        return flags;
    }

    public void hashCode(Formula f)
    {
        super.hashCode(f);
        f.addHash(((m_externName != null) ? m_externName : m_definedName).hashCode());
    }

    public void look(Evaluator evaluator)
    {
        evaluator.m_lookToken = m_next;

        SupBook supBook = m_externSheet.m_supBook;
        // Add-in references have no formula to walk, so look does nothing for them, and a missing
        // definition is skipped.
        if (!supBook.m_bRefersToAddin)
        {
            boolean bIsExternName = (m_externName != null);
            int iSheet = (bIsExternName) ? m_externName.m_iSheet : m_definedName.getSheetNumber();
            DefinedName dn = (bIsExternName) ? m_externName.m_definedName : m_definedName;

            if (dn != null)
            {
                if (dn.getFormula() == null || evaluator.isBusy(dn))
                {
                    // A name without a formula, or one already being visited, only raises the
                    // highest change count seen.
                    if(dn.getLastChangeCount() > evaluator.m_iMaxChangeCount)
                    {
                        evaluator.m_iMaxChangeCount = dn.getLastChangeCount();
                    }
                }
                else
                {

                    BookImpl book = supBook.m_book;
                    SheetImpl sheet = evaluator.m_sheet;
                    if (iSheet >= 0)
                    { // local
                        sheet = book.getSheetImpl(iSheet);
                    }
                    else if (book != evaluator.getBook())
                    { // global elsewhere
                        sheet = book.getSheetImpl(0);
                    }
                    assert(book == sheet.getBook());

                    evaluator.startFormula(dn, sheet, isValueOperand(evaluator));
                }
            }
        }
    }

    public boolean needsCopyWithinGroup(CopyInfo ci)
    {
        // Copying within a group is needed only between books, and only when the referenced
        // SupBook is the source or destination book itself, since then the reference switches
        // between local and external.
        return ci.isCopyBetweenBooks() &&
                ((m_externSheet.m_supBook.m_book == ci.getSrcBook()) || (m_externSheet.m_supBook.m_book == ci.getDstBook()));
    }

    public void setUsed()
    {
        super.setUsed();
        if (m_externName != null)
        {
            m_externName.setUsedIndexFlag();
        }
        else if (m_definedName != null)
        {
            m_definedName.setUsedIndexFlag();
        }
    }

    public TokenName3d(SupBook supBook, DefinedName definedName, ExternName externName, short token, int typ)
    {
        this(supBook.m_calcEngine.makeExternSheet(supBook, -2, -2), definedName, externName, token, typ);
    }

    public TokenName3d(ExternSheet externSheet, DefinedName dn, ExternName en, short token, int typ)
    {
        super(externSheet, token, typ);

        m_definedName = dn;
        m_externName = en;

        // Besides requiring a target, these asserts hold that a plain defined name belongs to the
        // SupBook's book and that an extern name is registered in that SupBook.
        assert(m_definedName != null || m_externName != null);
        assert(en != null || dn.getBook() == externSheet.m_supBook.m_book);
        assert(en == null || externSheet.m_supBook.m_externNames.find(en) >= 0);

    }

    protected void unparseLastPart(Unparser unparser)
    {
    }

    public void unparse(Unparser unparser)
    {
        // The buffer is taken at m_iBuf + 1 without advancing; the add-in branch advances m_iBuf
        // itself, and the name text is appended to this buffer in both branches.
        CharBuffer buf = unparser.m_bufs[unparser.m_iBuf + 1];

        boolean bIsExternName = (m_externName != null);

        if (!m_externSheet.m_supBook.m_bRefersToAddin)
        {
            int iSheet = (bIsExternName) ? m_externName.m_iSheet : m_definedName.getSheetNumber();
            String sheetName = null;
            if (iSheet >= 0)
            {
                sheetName = (bIsExternName) ? m_externSheet.m_supBook.getSheetName(iSheet) : m_definedName.getBook().getSheet(iSheet).getName();
            }
            String bookName = null;
            // A global name in the current book is prefixed with the book's real name, and a
            // sheet-scoped name in the current book gets only its sheet. Anything in another book
            // gets the SupBook's name.
            if ((sheetName == null) && (m_externSheet.m_supBook.m_book == unparser.m_book))
            { // ext ref on current btw. is possible
                bookName = unparser.m_book.getRealName();
            }
            else if ((sheetName != null) && (m_externSheet.m_supBook.m_book == unparser.m_book))
            { // sheet of the current book: no book name
            }
            else
            {
                bookName = m_externSheet.m_supBook.getName();
            }
            unparse(unparser, bookName, sheetName, null);
        }
        else
        {
            unparser.m_iBuf++; // advance to the buffer the name is appended to
        }

        buf.append((bIsExternName) ? m_externName.m_name : m_definedName.getName());

    }

    public void write(PostfixPtr ptr)
    {
        Indexed resource = (m_externName == null) ? m_definedName : m_externName;
        // Legacy indexes are zero-based but stored one-based, so a valid resource always writes at
        // least 1.
        int index = resource.getLegacyNewIndex() + 1;
        assert(index > 0);
        // The BIFF8 form writes the base 3-D operand, then the name index and a zero word. The
        // older form writes a signed SupBook index with zero padding around the name index.
        if (ptr.m_bBiff8)
        {
            super.write(ptr);
            ptr.putShort(index);
            ptr.putShort(0);
        }
        else
        {
            SupBook supBook = m_externSheet.m_supBook;
            int newIndex = supBook.getLegacyNewIndex();
            assert(supBook.isLegacyNewIndexDefined());
            if (supBook.m_book == ptr.m_book)
            { // local supBook
                // The local book is marked by a negative index. For example, SupBook index 0
                // becomes -1 when local and 1 when external.
                newIndex = -(newIndex + 1);
            }
            else
            {
                newIndex++;
            }
            ptr.putOperandToken(getToken());
            ptr.putWord(newIndex);
            ptr.putZeros(8);
            ptr.putWord(index);
            ptr.putZeros(12);
        }
    }



}
