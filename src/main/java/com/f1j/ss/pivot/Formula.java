/*
 * Keeps a parsed pivot formula together with the array of pivot names it refers to, and turns it
 * back into text through the book's calculation engine. Copies go through sharedCopy, which clones
 * the CalcFormula and maps the names to their copies. When a cache item is deleted, an Item
 * formula flags the names that point at that item, then unparses and re-parses its own text. A
 * Field formula is also bound to a cache field, and that field's cache resolves its names after
 * reading. Array holds formulas in a typed backing array.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcEngine;
import com.f1j.ss.CalcFormula;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/** holds formula */
abstract public class Formula extends SharedObj
{
    /**
     * Pivot names the formula refers to. getNameCount and getName read it directly, so it must be
     * set before they are called.
     */
    private PTName.Array m_names;
    /**
     * Parsed formula. When it is null, getFormulaText returns null instead of a buffer.
     */
    private CalcFormula m_formula;

    //========================================================================
    // Construction/Destruction
    //========================================================================
    Formula(Formula rhs, CopyInfo info)
    {
        // This constructor sets neither field itself; sharedCopy fills them from rhs.
        super(rhs, info);
    }

    Formula(CalcFormula formula, PTName.Array names)
    {
        m_formula = formula;
        m_names = names;
    }
    
    //========================================================================
    // Mutable Support
    //========================================================================
    public void sharedCopy(Const rhs, CopyInfo info)
    {
        Formula other = (Formula)rhs;
        super.sharedCopy(rhs, info);
        // A null formula stays null. Otherwise the clone uses the spreadsheet-level CopyInfo, so
        // info must be of that subtype or the cast throws ClassCastException.
        m_formula = (other.m_formula == null) ? null : other.m_formula.clone((com.f1j.ss.CopyInfo)info);
        // Names are mapped through Helpers.getDstCopy with the same info that was used for the
        // formula.
        m_names = Helpers.getDstCopy(other.m_names, info);
    }

    //========================================================================
    // Interface
    //========================================================================
    public CalcFormula getFormula()
    {
        return m_formula;
    }

    void setFormula(CalcFormula formula)
    {
        m_formula = formula;
    }

    public int getNameCount()
    {
        return m_names.getSize();
    }

    public PTName getName(int index)
    {
        return m_names.get(index);
    }

    void setNames(PTName.Array names)
    {
        m_names = names;
    }

    PTName.Array getNames()
    {
        return m_names;
    }

    //========================================================================
    // Implementation
    //========================================================================
    CharBuffer getFormulaText(NameSource nameSource, BasicLocaleInfo localeInfo)
    {
        return getFormulaText(nameSource, localeInfo, true);
    }

    CharBuffer getFormulaText(NameSource nameSource, BasicLocaleInfo localeInfo, boolean includeLeadingEqualSign)
    {
		// Builds a buffer only when a formula exists. With the flag set it starts with '=', so a
		// formula that unparses to SUM(x) yields "=SUM(x)"; without the flag it yields just
		// "SUM(x)".
		final CharBuffer text = (m_formula == null) ? null
            				: (includeLeadingEqualSign) ? new CharBuffer('=') : new CharBuffer();
        if(text != null)
        {
            BookImpl book = nameSource.getBook();
            // The name source is pointed at this formula's names before unparsing, so the engine
            // can render the name references.
            nameSource.initNames(this);
            CalcEngine engine = book.m_cache.getCalcEngine();
            text.append(engine.unparse(m_formula, book, nameSource, localeInfo));
        }
        return text;
    }

    CharBuffer getFormulaText(NameSource nameSource)
    {
        // Uses the locale of the book's group, the same locale that updateForDelete passes
        // explicitly.
        return getFormulaText(nameSource, nameSource.getBook().getGroup().getBasicLocaleInfo());
    }

    //************************************************************************
    // Nested Classes
    //************************************************************************
    
    static class Item extends Formula
    {
        Item(Item rhs, CopyInfo info)
        {
            super(rhs, info);
        }

        Item(CalcFormula formula, PTName.Array names)
        {
            super(formula, names);
        }

        //====================================================================
        // Mutable Support
        //====================================================================
        public Mutable sharedNewInstance(CopyInfo info)
        {
            return new Item(this, info);
        }

        public void sharedCopy(Const rhs, CopyInfo info)
        {
            super.sharedCopy(rhs, info);
        }

        //====================================================================
        // Interface
        //====================================================================
        void finishRead(CacheImpl cache)
        {
            // Walks the names from last to first and has each one resolve itself against the
            // cache.
            for(int nameIndex = getNameCount(); nameIndex-- > 0;)
            {
                PTName name = getNames().get(nameIndex);
                name.finishRead(cache);
            }
        }

        void updateForDelete(CacheItem item, NameSource nameSource)
        {
            assert nameSource != null;
            boolean hasItemToBeRemoved = false;

            // Matching is by identity: each name that is an item and holds exactly this CacheItem
            // object is flagged as a name error, and other names are left alone.
            for(int n=0; n<this.getNameCount(); n++)
            {
                PTName ptName = this.getName(n);
                if(ptName.isItem() && ptName.getItem()==item)
                {
                    hasItemToBeRemoved = true; // item can be found in formula
                    ptName.setNameError(true); // invalid pt-name
                }
            }

            // The formula is rebuilt only if at least one name was flagged. It is unparsed without
            // the leading '=' and parsed again with the same name source and locale, so the stored
            // CalcFormula reflects the flagged names.
            if(hasItemToBeRemoved==true)
            {
                BookImpl book = nameSource.getBook();
                BasicLocaleInfo localeInfo = book.getGroup().getBasicLocaleInfo();
                CalcEngine engine = book.getCalcEngine();
                try
                {
                    CharBuffer formula = this.
                        getFormulaText(nameSource, localeInfo, false);
                    CalcFormula calcFormula = engine.parse(formula, book, nameSource, null,
                        localeInfo);
                    this.setFormula(calcFormula);
                }
                catch (com.f1j.ss.InvalidArgumentException ex)
                {
                    // If parsing fails, the exception goes to logExceptionAndAssert and the
                    // previous formula is kept, because setFormula is not reached.
                    logExceptionAndAssert(ex);
                }
            }
        }
    }

    static class Field extends Formula
    {
        /**
         * Index stored and read through setFieldIndex and getFieldIndex; nothing else in this
         * class uses it.
         */
        private int m_fieldIndex;
        /**
         * Cache field this formula belongs to. finishRead and compare dereference it, so it must
         * be set before either runs.
         */
        private CacheField m_field;

        Field(Field rhs, CopyInfo info)
        {
            super(rhs, info);
        }

        Field(CalcField field, CalcFormula formula, PTName.Array names)
        {
            super(formula, names);
            // The CalcField is passed straight to setField, so a CalcField is a kind of
            // CacheField.
            setField(field);
        }

        //====================================================================
        // Mutable Support
        //====================================================================
        public Mutable sharedNewInstance(CopyInfo info)
        {
            return new Field(this, info);
        }

        public void sharedCopy(Const rhs, CopyInfo info)
        {
            Field other = (Field)rhs;
            super.sharedCopy(rhs, info);
            m_field = Helpers.getDstCopy(other.m_field, info);
        }

        public int compare(Const rhs, CopyInfo info)
        {
            // Orders by the base comparison first; the cache fields are compared only when that
            // comparison reports equal (0).
            int result = super.compare(rhs, info);
            if(result == 0)
            {
                Field other = (Field)rhs;
                result = m_field.compare(other.m_field, info);
            }
            return result;
        }

        //====================================================================
        // Interface
        //====================================================================
        CacheField getField()
        {
            return m_field;
        }

        void setField(CacheField field)
        {
            m_field = field;
        }

        int getFieldIndex()
        {
            return m_fieldIndex;
        }

        void setFieldIndex(int index)
        {
            m_fieldIndex = index;
        }

        //====================================================================
        // Implementation
        //====================================================================
        void finishRead()
        {
            for(int iName = 0; iName < getNameCount(); iName++)
            {
                // Each name is resolved against the cache that owns this formula's field.
                getName(iName).finishRead(m_field.getCache());
            }
        }

        CharBuffer getName()
        {
            // The text is the bound cache field's name, not the formula text.
            return getField().getName();
        }
    }

    //************************************************************************
    // Nested Classes
    //************************************************************************
    
    public static class Array extends com.f1j.util.Array
    {
        /**
         * Typed view of the base array's storage, refreshed in setObjects whenever the base class
         * replaces its objects.
         */
        private Formula[] m_formulas;
        
        //====================================================================
        // Construction/Destruction
        //====================================================================
        public Array()
        {
            super(Formula.class);
        }
        
        //====================================================================
        // Mutable Support
        //====================================================================
        public Mutable newInstance(CopyInfo info)
        {
            return new Array();
        }
        
        //====================================================================
        // com.f1j.util.Array Support
        //====================================================================
        protected void setObjects(Object[] objects)
        {
            super.setObjects(objects);
            // The base class is updated first, then the same array is kept as Formula[] so get can
            // index without a cast.
            m_formulas = (Formula[])objects;
        }

        //====================================================================
        // Interface
        //====================================================================
        Formula get(int formulaIndex)
        {
            return m_formulas[formulaIndex];
        }

        void setUsed()
        {
            for(int i = 0; i < getSize(); i++)
            {
                Formula formula = get(i);
                // Reads m_formula directly, so every stored formula must have a non-null
                // CalcFormula when setUsed runs.
                formula.m_formula.setUsed();
            }
        }
    }
}
