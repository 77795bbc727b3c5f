package com.f1j.ss.pivot;

import com.f1j.util.BitWriter;
import com.f1j.util.Debug;

/**
 * Base of the pivot BIF writers: the record writer they write to, and the writing of format and
 * calculated item rules (SxRule with its SxFilt and SxItm records), which BifReaderBase reads
 * back.
 */
abstract class BifWriterBase extends Debug
{
    private com.f1j.ss.BifWriter m_writer;

    BifWriterBase()
    {
    }

    BifWriterBase(com.f1j.ss.BifWriter writer)
    {
        m_writer = writer;
    }

    com.f1j.ss.BifWriter getWriter()
    {
        return m_writer;
    }

    void setWriter(com.f1j.ss.BifWriter writer)
    {
        m_writer = writer;
    }

    /**
     * Writes the rule as an SxRule record followed by an SxFilt record for each of its item
     * filters, each with an SxItm record of item indexes when it lists items. Fields are written
     * by index, the data field as 0xFFFE, and items by their indexes in their fields, so the
     * fields and items must have been indexed first. Positional filters belong to auto-formats,
     * which are built again on reading, and are not written.
     */
    protected void write(Rule rule) throws Exception
    {
        int filterCount = 0;
        for (int i = 0; i < rule.getFilterCount(); i++)
        {
            if (rule.getFilter(i).isItemFilter())
            {
                filterCount++;
            }
        }

        AbstractField extraField = rule.getExtraField();
        getWriter().start(240);
        getWriter().put((byte) getAreaPosition(extraField));
        getWriter().put((byte) getExtraFieldIndex(rule, extraField));
        BitWriter bits = new BitWriter();
        bits.putInt(getAxis(rule.getArea()), 4);
        bits.putInt(rule.getType().value(), 4);
        bits.putBoolean(false);             // partial extents are not written
        bits.skip(1);
        bits.putBoolean(rule.isNoHeader());
        bits.putBoolean(rule.isNoData());
        bits.putBoolean(rule.isRowGrandTotal());
        bits.putBoolean(rule.isColumnGrandTotal());
        bits.putBoolean(rule.isGrandRwSav());
        bits.putBoolean(rule.isCacheBased());
        bits.putBoolean(rule.isGrandColSav());
        bits.skip(1);
        getWriter().writeShortBits(bits);
        getWriter().putShort((short) 0);
        getWriter().putShort((short) filterCount);
        getWriter().write();

        for (int i = 0; i < rule.getFilterCount(); i++)
        {
            Filter f = rule.getFilter(i);
            if (!f.isItemFilter())
            {
                continue;
            }
            ItemFilter filter = (ItemFilter) f;
            AbstractField field = filter.getAbstractField();

            getWriter().start(242);
            BitWriter filterBits = new BitWriter();
            filterBits.putInt(getAxis(field), 4);
            filterBits.putBoolean(filter.isHeaderSelected());
            filterBits.skip(11);
            getWriter().writeShortBits(filterBits);
            getWriter().putShort((short) getFieldIndex(rule, field));
            getWriter().putShort((short) filter.getApplyFlags());
            getWriter().putShort((short) filter.getItemCount());
            getWriter().write();

            if (filter.getItemCount() > 0)
            {
                getWriter().start(245);
                for (int j = 0; j < filter.getItemCount(); j++)
                {
                    getWriter().putShort((short) filter.getItem(j).getLegacyNewIndex());
                }
                getWriter().write();
            }
        }
    }

    /**
     * The axis bits (1 row, 2 column, 4 page, 8 data) of an area type (1 to 4).
     */
    private static int getAxis(int areaType)
    {
        return areaType >= 1 && areaType <= 4 ? 1 << (areaType - 1) : 0;
    }

    /**
     * The axis bits of the area a field is in; cache fields are in none.
     */
    private static int getAxis(AbstractField field)
    {
        if (field instanceof DataArea.DataField)
        {
            return 8;
        }
        if (field instanceof PivotField && ((PivotField) field).getArea() != null)
        {
            return getAxis(((PivotField) field).getArea().getType());
        }
        return 0;
    }

    /**
     * The position of a pivot field in its area, or 0xFF.
     */
    private static int getAreaPosition(AbstractField field)
    {
        if (field instanceof PivotField && ((PivotField) field).getArea() != null)
        {
            return ((PivotField) field).getArea().getFieldIndex((PivotField) field) & 0xFF;
        }
        return 0xFF;
    }

    /**
     * The extra field as Rule.createRule takes it back: 254 for the data field, 255 for none, else
     * its index among the fields of the rule's container.
     */
    private static int getExtraFieldIndex(Rule rule, AbstractField extraField)
    {
        if (extraField == null)
        {
            return Rule.kSxRuleUnusedIndex;
        }
        if (extraField instanceof DataArea.DataField)
        {
            return 254;
        }
        return rule.getFieldContainer().findFieldIndex(extraField);
    }

    /**
     * A filter's field by index among the fields of the rule's container, the data field as
     * 0xFFFE.
     */
    private static int getFieldIndex(Rule rule, AbstractField field)
    {
        if (field instanceof DataArea.DataField)
        {
            return 0xFFFE;
        }
        return rule.getFieldContainer().findFieldIndex(field);
    }
}
