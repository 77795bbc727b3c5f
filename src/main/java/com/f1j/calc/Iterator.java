package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.SheetImpl;

/**
 * Common state of the parser and the unparser: the book, sheet and cell a formula belongs to, its
 * first token, and the data extension sources (fields, groupings and virtual names) that are
 * looked up for that cell on first use.
 */
public class Iterator extends Base {
    public BookImpl m_book;
    public SheetImpl m_sheet;
    public Token m_token;
    public int m_iRow;
    public int m_iCol;

    CalcIdentifierSource m_fieldSource;
    CalcIdentifierSource m_groupingSource;
    CalcIdentifierSource m_virtualNameSource;
    boolean m_bLookedForFieldSource;
    boolean m_bLookedForGroupingSource;
    boolean m_bLookedForVirtualNameSource;

    /**
     * Points the iterator at a formula of a cell. A new position forgets the sources found for
     * the previous one.
     */
    public void set(BookImpl book, SheetImpl sheet, Formula formula, int iRow, int iCol) {
        m_book = book;
        m_sheet = sheet;
        m_token = formula == null ? null : formula.m_firstToken;
        m_iRow = iRow;
        m_iCol = iCol;
        m_fieldSource = m_groupingSource = m_virtualNameSource = null;
        m_bLookedForFieldSource = m_bLookedForGroupingSource = m_bLookedForVirtualNameSource = false;
    }

    public final int getRow() {
        return m_iRow;
    }

    public final int getCol() {
        return m_iCol;
    }

    public CalcIdentifierSource getFieldSource() {
        if (!m_bLookedForFieldSource) {
            m_bLookedForFieldSource = true;
            m_fieldSource = m_sheet == null ? null : m_sheet.findCalcFieldSource(m_iRow, m_iCol);
        }
        return m_fieldSource;
    }

    public CalcIdentifierSource getGroupingSource() {
        if (!m_bLookedForGroupingSource) {
            m_bLookedForGroupingSource = true;
            m_groupingSource = m_sheet == null ? null : m_sheet.findCalcGroupingSource(m_iRow, m_iCol);
        }
        return m_groupingSource;
    }

    public CalcIdentifierSource getVirtualNameSource() {
        if (!m_bLookedForVirtualNameSource) {
            m_bLookedForVirtualNameSource = true;
            m_virtualNameSource = m_sheet == null ? null : m_sheet.findCalcVirtualNameSource(m_iRow, m_iCol);
        }
        return m_virtualNameSource;
    }

    /**
     * The index of the cell's field source in the engine's source table, which is also the slot
     * of a shared identifier's m_objs for that source; -1 without a source.
     */
    public int getFieldSourceIndex() {
        CalcIdentifierSource source = getFieldSource();
        return source == null ? -1 : getCalcEngine().m_fieldSources.find(source);
    }

    public int getGroupingSourceIndex() {
        CalcIdentifierSource source = getGroupingSource();
        return source == null ? -1 : getCalcEngine().m_groupingSources.find(source);
    }

    public int getVirtualNameSourceIndex() {
        CalcIdentifierSource source = getVirtualNameSource();
        return source == null ? -1 : getCalcEngine().m_virtualNameSources.find(source);
    }

    private CalcEngine getCalcEngine() {
        return (CalcEngine) m_book.getCalcEngine();
    }
}
