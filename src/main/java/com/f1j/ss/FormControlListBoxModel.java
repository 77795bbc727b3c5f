package com.f1j.ss;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Value;
import com.f1j.util.enums.IntentionalOrder;

import java.util.BitSet;
import java.util.Vector;

/**
 * Model for a list box form control: item source range, optional cell link, selection bits,
 * selection type and scrollbar state. Every change is reported to ModelListener instances.
 */
public abstract class FormControlListBoxModel extends FormControlImpl.Model implements ScrollableFormControl
{
    /**
     * Each event below casts its listener to this type, so any listener added to this model must
     * implement it or notification throws ClassCastException.
     */
    protected interface ModelListener extends FormControlImpl.ModelListener
    {
        /** notifies the listener that the selected list item(s) have changed. */
        void onSelectionChanged();
        /** notifies the listener that the selection type has changed. */
        void onSelectionTypeChanged();
        /** notifies the listener that the list contents have been updated. */
        void onRecalc();
        /** notifies the listener that the cell link has changed. */
        void onCellLinkChanged();
        /** notifies the listener that the contents range has changed. */
        void onRangeChanged();
        /** notifies the listener that the 3d shading property has changed. */
        void on3dShadingChanged();
    }

    /**
     * Specifies the way multiple list selections are made.
     */
    @IntentionalOrder
    public enum SelectionType
    {
        /** A single list item belonging to a contiguous range is selected. */
        oneSelectedItem,
        /** Multiple list items belonging to a contiguous range can be selected
         * by clicking on them.
         */
        multipleSelectionsByClicking,
        /** Multiple list items belonging to a contiguous range can be selected
         * by ctrl-clicking on them.
         */
        multipleSelectionsByControlClicking

    }

    private final RangeData m_range;
    private RangeData       m_cellLink;
    /**
     * Bit i set means zero-based item i is selected. Bits may lie past the item count;
     * getSelection clamps them when it reads.
     */
    private final BitSet        m_selections;
    /**
     * One shared buffer, refilled by each getItemText call, so a returned value is only valid
     * until the next call.
     */
    private final CharBuffer    m_text = new CharBuffer();
    private SelectionType       m_selectionType = SelectionType.oneSelectedItem;

    /**
     * The events are created once and reused for every notification; each forwards to one
     * ModelListener callback.
     */
    private final ModelChangedEvent m_selectionChangedEvent = new ModelChangedEvent()
    {
        @Override
        protected void notify(FormControlImpl.ModelListener listener)
        {
            ((ModelListener) listener).onSelectionChanged();
        }
    };
    private final ModelChangedEvent m_selectionTypeChangedEvent = new ModelChangedEvent()
    {
        @Override
        protected void notify(FormControlImpl.ModelListener listener)
        {
            ((ModelListener) listener).onSelectionTypeChanged();
        }
    };
    private final ModelChangedEvent m_recalcEvent = new ModelChangedEvent()
    {
        @Override
        protected void notify(FormControlImpl.ModelListener listener)
        {
            ((ModelListener) listener).onRecalc();
        }
    };
    private final ModelChangedEvent m_cellLinkChangedEvent = new ModelChangedEvent()
    {
        @Override
        protected void notify(FormControlImpl.ModelListener listener)
        {
            ((ModelListener) listener).onCellLinkChanged();
        }
    };
    private final ModelChangedEvent m_rangeChangedEvent = new ModelChangedEvent()
    {
        @Override
        protected void notify(FormControlImpl.ModelListener listener)
        {
            ((ModelListener) listener).onRangeChanged();
        }
    };
    private final ModelChangedEvent m_3dShadingChangedEvent = new ModelChangedEvent()
    {
        @Override
        protected void notify(FormControlImpl.ModelListener listener)
        {
            ((ModelListener) listener).on3dShadingChanged();
        }
    };

    /**
     * Only value, maximum and page are stored. The other ScrollableFormControl properties are
     * fixed and their setters ignore the argument.
     */
    private short m_scrollbarValue = 0;
    private short m_scrollbarMaxValue = 0;
    private short m_scrollbarPage = 0;

    /**
     * Selection bits are cloned so the copy and the source never share them. Cell link, selection
     * type and text come from sharedCopy; scrollbar state starts at 0.
     */
    protected FormControlListBoxModel(FormControlListBoxModel source, com.f1j.util.CopyInfo cookie)
    {
        super(source, cookie);

        m_range = Helpers.newInstance(source.m_range, cookie);
        m_selections = (BitSet) source.m_selections.clone();
    }

    /**
     * Create a FormControlListBoxModel for a form control implementation.
     * @param fc The form control.
     */
    FormControlListBoxModel(FormControlImpl fc)
    {
        super(fc);

        m_range = new RangeData(fc);
        m_selections = new BitSet();
    }

    /**
     * m_range is final, so it is copied in place, while the cell link is cloned. Selections are
     * left as the constructor set them.
     */
    @Override
    protected void sharedCopy(Const source, com.f1j.util.CopyInfo cookie)
    {
        super.sharedCopy(source, cookie);

        FormControlListBoxModel src = (FormControlListBoxModel) source;

        m_range.copy(src.m_range, cookie);
        m_cellLink = Helpers.clone(src.m_cellLink, cookie);
        m_selectionType = src.m_selectionType;
        m_text.copy(src.m_text);
    }

    CalcFormula getCellLinkFormula()
    {
        return m_cellLink == null ? null : m_cellLink.getFormula();
    }

    /**
     * Returns the shared m_text. An out-of-range line or a null value gives an empty buffer rather
     * than an error.
     */
    protected CharBuffer getItemText(int line, boolean removeCRLFs)
    {
        m_text.clear();
        if (line >= 0 && line < getNumItems())
        {
            Value value = m_range.getDataPointInRows(line);
            if (value != null)
            {
                FormatBuffer sb = new FormatBuffer();
                value.getFormattedText(sb, getGroup());
                if (removeCRLFs)
                {
                    sb.removeCRLFs();
                }
                m_text.append(sb);
            }
        }
        return m_text;
    }

    /**
     * <em>Private/Internal method.</em>
     * Answers a list of items in this list box.
     */
    Vector<String> getItems()
    {
        Vector<String> items = new Vector<String>();
        int numItems = getNumItems();
        for (int i = 0; i < numItems; i++)
        {
            items.add(getItemText(i, true).toString());
        }
        return items;
    }

    protected int getNumItems()
    {
        return m_range.getDataPointCountInRows();
    }

    CalcFormula getRangeFormula()
    {
        assert m_range != null;
        return m_range.getFormula();
    }

    /**
     * Returns the zero-based index of the single selected item in this list box
     * or -1 if no item is selected.
     *
     * Note: The zero-based index is the index in the list's underlying data model.
     */
    public int getSelection()
    {
        int numItems = getNumItems();
        if (numItems == 0)
        {
            clearSelection();
            return -1;
        }
        if (m_cellLink != null &&
            m_selectionType == SelectionType.oneSelectedItem &&
            getSheet().getType(m_cellLink.getRow1(), m_cellLink.getCol1()) == 1)
        {
            // Cleared first so that stale bits cannot be reported instead of the cell link value.
            // The cast truncates: a value of 2.7 selects zero-based item 1.
            clearSelection();
            // Synchronize the item selection with the numeric value in the cell link.
            int oneBasedIndex = (int) getSheet().getNumber(m_cellLink.getRow1(), m_cellLink.getCol1());
            // A one-based index below 1 in the cell link is ignored; an index past
            // the end of the list is clamped to the last item below.
            if (oneBasedIndex - 1 >= 0)
            {
                m_selections.set(oneBasedIndex - 1, true);
            }
        }
        if (m_selections.isEmpty())
        {
            return -1;
        }
        // Only the lowest selected index is reported; any other set bits are ignored.
        int lowestIndex = m_selections.nextSetBit(0); // Zero-bound index.
        // numItems is at least 1 here, so the clamp target is never negative. Example: a cell link
        // value of 10 with 4 items sets bit 9, which is moved to 3.
        if (lowestIndex >= numItems)
        {
            // The index is past the end of the list, so change it to the last item
            // and fix up the selected flags.
            m_selections.set(lowestIndex, false);
            lowestIndex = numItems - 1;
            m_selections.set(lowestIndex, true);
        }
        return lowestIndex;
    }

    /**
     * Returns 0 when nothing is selected.
     */
    int getSelectionOneBased()
    {
        return getSelection() + 1;
    }

    /**
     * Returns the live set, not a copy. Changes made through it fire no event and never reach the
     * cell link.
     */
    public BitSet getSelections()
    {
        return m_selections;
    }

    private Sheet getSheet()
    {
        return getFormControl().getSheet();
    }

    boolean getUse3dShading()
    {
        return getFormControl().m_b3DShading;
    }

    /**
     * Invalidates both data sources so the next read recomputes them, then notifies listeners.
     */
    protected void recalc()
    {
        m_range.invalidate();
        if (m_cellLink != null) m_cellLink.invalidate();
        fireRecalcEvent();
    }

    protected void setCellLink(CalcFormula formula, boolean setValueToCellLink) throws F1Exception
    {
        setCellLink(formula, setValueToCellLink, true);
    }

    /**
     * The link object is created on first use and reused after that. getSelectionOneBased reads
     * the new link before writing, so a number already in that cell is written back (clamped).
     * With no selection, 0 is written.
     */
    protected void setCellLink(CalcFormula formula, boolean setValueToCellLink, boolean attemptCalculation) throws F1Exception
    {
        if (m_cellLink == null)
        {
            m_cellLink = new RangeData(getFormControl());
        }
        m_cellLink.setFormula(formula);
        if (attemptCalculation)
        {
            m_cellLink.recalc();
        }
        if (setValueToCellLink && m_selectionType == SelectionType.oneSelectedItem)
        {
            m_cellLink.putDataPoint(getSelectionOneBased());
        }
        fireCellLinkChangedEvent();
    }

    protected void setRange(CalcFormula formula) throws F1Exception
    {
        setRange(formula, true);
    }

    /**
     * When attemptCalculation is false the range is left uncalculated until a later recalc.
     */
    protected void setRange(CalcFormula formula, boolean attemptCalculation) throws F1Exception
    {
        m_range.setFormula(formula);
        if (attemptCalculation) m_range.recalc();
        fireRangeChangedEvent();
    }

    /**
     * Set a zero-based index for a single selected item. If <code>clamp</code>
     * is true, and index is past the end of the list, it is clamped to the last
     * element of the list.
     *
     * Note: The zero-based index is the index in the list's underlying data model.
     */
    protected void setSelection(int index, boolean clamp)
    {
        if (clamp)
        {
            int numItems = getNumItems();
            if (index >= numItems)
            {
                index = numItems - 1;
            }
        }
        clearSelection();
        if (index >= 0)
        {
            m_selections.set(index, true);
            if (m_cellLink != null && m_selectionType == SelectionType.oneSelectedItem)
            {
                try
                {
                    m_cellLink.m_bNeedsRecalc = false;
                    m_cellLink.putDataPoint(index + 1);
                }
                catch (F1Exception ex)
                {
                    m_cellLink = null; // Remove the bad cell link.
                }
            }
        }
        fireSelectionChangedEvent();
    }

    protected void clearSelection()
    {
        m_selections.clear();
    }

    /**
     * Only for the multiple-selection types. Existing bits are kept and the cell link is never
     * written. A negative index leaves the bits unchanged but still fires the event.
     */
    protected void addSelection(int index, boolean clamp)
    {
        assert getSelectionType() != SelectionType.oneSelectedItem;

        if (clamp)
        {
            int numItems = getNumItems();
            if (index >= numItems)
            {
                index = numItems - 1;
            }
        }
        if (index >= 0)
        {
            m_selections.set(index, true);
        }
        fireSelectionChangedEvent();
    }

    /**
     * @param index is 1-based. If <code>clamp</code>
     * is true, and index is past the end of the list, it is clamped to the last
     * element of the list.
     */
    protected void setSelectionOneBased(int index, boolean clamp)
    {
        setSelection(index - 1, clamp);
    }

    protected void addSelectionOneBased(int index, boolean clamp)
    {
        addSelection(index - 1, clamp);
    }

    /**
     * Set the state of the list box 3D shading.
     */
    public void setUse3dShading(boolean b3DShading)
    {
        getFormControl().m_b3DShading = b3DShading;
        fire3dShadingChangedEvent();
    }

    SelectionType getSelectionType()
    {
        return m_selectionType;
    }

    void setSelectionType(SelectionType type)
    {
        m_selectionType = type;
        fireSelectionTypeChangedEvent();
    }

    /**
     * n counts only the members that hold a formula, range first, then cell link. With no range
     * formula, n = 0 returns the cell link. This order must match getFormulaContainer and
     * getFormulaCount.
     */
    CalcFormula getFormula(int n)
    {
        int which = 0;
        if (m_range != null && m_range.isFormula() && which++ == n)
        {
            return m_range.getFormula();
        }
        if (m_cellLink != null && m_cellLink.isFormula() && which++ == n)
        {
            return m_cellLink.getFormula();
        }
        assert false;
        return null;
    }

    /**
     * Uses the same numbering as getFormula.
     */
    CalcFormulaContainer getFormulaContainer(int n)
    {
        int which = 0;
        if (m_range != null && m_range.isFormula() && which++ == n)
        {
            return m_range;
        }
        if (m_cellLink != null && m_cellLink.isFormula() && which++ == n)
        {
            return m_cellLink;
        }
        assert false;
        return null;
    }

    int getFormulaCount()
    {
        int result = 0;

        if (m_range != null && m_range.isFormula())
        {
            result++;
        }
        if (m_cellLink != null && m_cellLink.isFormula())
        {
            result++;
        }
        return result;
    }

    public short getScrollbarValue()
    {
        // Negative values are reported as 0.
        return m_scrollbarValue < 0 ? 0 : m_scrollbarValue;
    }

    public short getScrollbarMinValue()
    {
        return 0;
    }

    public short getScrollbarMaxValue()
    {
        return m_scrollbarMaxValue;
    }

    public short getScrollbarIncrement()
    {
        return 1;
    }

    public short getScrollbarPage()
    {
        return m_scrollbarPage;
    }

    public boolean getScrollbarIsHorizontal()
    {
        return false;
    }

    public short getScrollbarWidth()
    {
        return 16;
    }

    public boolean getScrollbarIsDraw()
    {
        return true;
    }

    public boolean getScrollbarIsDrawSliderOnly()
    {
        return false;
    }

    public boolean getScrollbarIsTrackElevator()
    {
        return false;
    }

    public boolean getScrollbarIsNo3D()
    {
        return false;
    }

    public void setScrollbarValue(short value)
    {
        m_scrollbarValue = value;
    }

    /**
     * Setters for fixed properties ignore their argument, so the getters keep returning their
     * constants.
     */
    public void setScrollbarMinValue(short value)
    {
        // DO Nothing
    }

    public void setScrollbarMaxValue(short value)
    {
        m_scrollbarMaxValue = value;
    }

    public void setScrollbarIncrement(short value)
    {
        // Do nothing
    }

    public void setScrollbarPage(short value)
    {
        m_scrollbarPage = value;
    }

    public void setScrollbarIsHorizontal(boolean value)
    {
        // Do nothing
    }

    public void setScrollbarWidth(short value)
    {
        // Do nothing
    }

    public void setScrollbarIsDraw(boolean value)
    {
        // Do nothing
    }

    public void setScrollbarIsDrawSliderOnly(boolean value)
    {
        // Do nothing
    }

    public void setScrollbarIsTrackElevator(boolean value)
    {
        // Do nothing
    }

    public void setScrollbarIsNo3D(boolean value)
    {
        // Do nothing
    }

    public void fireSelectionChangedEvent()
    {
        notifyModelListeners(m_selectionChangedEvent);
    }

    public void fireSelectionTypeChangedEvent()
    {
        notifyModelListeners(m_selectionTypeChangedEvent);
    }

    public void fireRecalcEvent()
    {
        notifyModelListeners(m_recalcEvent);
    }

    public void fireCellLinkChangedEvent()
    {
        notifyModelListeners(m_cellLinkChangedEvent);
    }

    public void fireRangeChangedEvent()
    {
        notifyModelListeners(m_rangeChangedEvent);
    }

    public void fire3dShadingChangedEvent()
    {
        notifyModelListeners(m_3dShadingChangedEvent);
    }
}
