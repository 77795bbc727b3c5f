package com.f1j.ss.pivot;

import com.f1j.ss.BifBookReader;
import com.f1j.util.BitReader;
import com.f1j.util.Debug;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

/**
 * Base of the pivot BIF readers: the record reader they read from, the state of the record
 * sequence, the cache and pivot range being read, and the reading of format and calculated item
 * rules (SxRule with its SxFilt and SxItm records), which both readers share.
 */
abstract class BifReaderBase extends Debug
{
    private com.f1j.ss.BifReader m_reader;
    private short m_state;
    private CacheImpl m_cache;
    private PivotRangeImpl m_pivotRange;

    BifReaderBase()
    {
    }

    BifReaderBase(BifBookReader reader)
    {
        m_reader = reader;
    }

    com.f1j.ss.BifReader getReader()
    {
        return m_reader;
    }

    void setReader(com.f1j.ss.BifReader reader)
    {
        m_reader = reader;
    }

    short getState()
    {
        return m_state;
    }

    void setState(short state)
    {
        m_state = state;
    }

    CacheImpl getCache()
    {
        return m_cache;
    }

    void setCache(CacheImpl cache)
    {
        m_cache = cache;
    }

    PivotRangeImpl getPivotRange()
    {
        return m_pivotRange;
    }

    void setPivotRange(PivotRangeImpl pivotRange)
    {
        m_pivotRange = pivotRange;
    }

    /**
     * Reads the next record, which must be of the given type; any other is a corrupt file.
     */
    void nextRecord(int id) throws InvalidFileException, IOException
    {
        if (getReader().readRecord() != id)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
    }

    /**
     * Reads an SxRule record, already current, and the SxFilt records (each with its SxItm
     * record when it lists items) that follow it. A cache-based rule belongs to the cache being
     * read and names cache fields and items; any other rule names the fields and items of the
     * pivot range being read, the data field by index 0xFFFE.
     */
    Rule readSxRule() throws Exception
    {
        com.f1j.ss.BifReader reader = getReader();

        reader.get();                       // iDim, the position of the field in its area
        int isxvd = reader.get();           // the extra field, 254 data field, 255 none
        BitReader bits = reader.readShortBits();
        int axis = bits.getUInt(4);
        int type = bits.getUInt(4);
        boolean part = bits.getBoolean();
        bits.skip(1);
        boolean dataOnly = bits.getBoolean();
        boolean labelOnly = bits.getBoolean();
        boolean grandRow = bits.getBoolean();
        boolean grandColumn = bits.getBoolean();
        boolean grandRowSav = bits.getBoolean();
        boolean cacheBased = bits.getBoolean();
        boolean grandColumnSav = bits.getBoolean();
        reader.skip(2);
        int filterCount = reader.getWord();

        Rule rule = Rule.createRule(getRuleType(type), getPivotRange(), isxvd, part,
                                    cacheBased ? getCache() : null);
        if (rule == null)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        rule.setArea(getAreaType(axis));
        rule.setNoHeader(dataOnly);
        rule.setNoData(labelOnly);
        rule.setRowGrandTotal(grandRow);
        rule.setColumnGrandTotal(grandColumn);
        rule.setGrandRwSav(grandRowSav);
        rule.setGrandColSav(grandColumnSav);

        for (int i = 0; i < filterCount; i++)
        {
            nextRecord(242);
            BitReader filterBits = reader.readShortBits();
            filterBits.getUInt(4);          // the axis of the field, known from the field itself
            boolean selected = filterBits.getBoolean();
            int field = reader.getWord();
            int applyFlags = reader.getWord();
            int itemCount = reader.getWord();

            ItemFilter filter;
            int[] indexes = new int[itemCount];
            if (itemCount > 0)
            {
                nextRecord(245);
                for (int j = 0; j < itemCount; j++)
                {
                    indexes[j] = reader.getWord();
                }
            }

            if (cacheBased)
            {
                CacheField cacheField = getCache().getField(field);
                filter = new ItemFilter(rule, cacheField, selected);
                for (int j = 0; j < itemCount; j++)
                {
                    filter.addItem(cacheField.getItem(indexes[j]));
                }
            }
            else if (field == 0xFFFE)
            {
                DataArea.DataField dataField = getPivotRange().getDataField();
                filter = new ItemFilter(rule, dataField, selected);
                for (int j = 0; j < itemCount; j++)
                {
                    filter.addItem(dataField.getSummary(indexes[j]));
                }
            }
            else
            {
                FieldImpl pivotField = getPivotRange().getField(field);
                filter = new ItemFilter(rule, pivotField, selected);
                for (int j = 0; j < itemCount; j++)
                {
                    filter.addItem(pivotField.getItem(indexes[j]));
                }
            }
            filter.setApplyFlags(applyFlags);
            rule.addFilter(filter);
        }

        return rule;
    }

    /**
     * The rule type of a type code, or eTypeNone for an unknown one.
     */
    private static Rule.RuleType getRuleType(int value)
    {
        for (Rule.RuleType type : Rule.RuleType.values())
        {
            if (type.value() == value)
            {
                return type;
            }
        }
        return Rule.RuleType.eTypeNone;
    }

    /**
     * The area type (1 row, 2 column, 3 page, 4 data) of the axis bits of a record (1, 2, 4, 8).
     */
    static int getAreaType(int axis)
    {
        switch (axis)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 4:
                return 3;
            case 8:
                return 4;
            default:
                return 0;
        }
    }
}
