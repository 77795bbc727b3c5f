package com.f1j.ss.matrix;

import com.f1j.data.query.QueryFieldDragSource;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.Mouser;
import com.f1j.ss.DropTarget;
import com.f1j.ui.mvc.UIEvent.EContext;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
//
// SectionDropTarget
//
///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

/**
* This is a class which represents the ability to drop a query field on a
* Matrix Section.
*/
public class SectionDropTarget extends DropTarget
{
    ///////////////////////////////////////////////////////////////////////////
    // private instance members
    ///////////////////////////////////////////////////////////////////////////

    /** Our Controller */
    private final Controller m_controller;

    /** MouserHelper used to locate the tab under the mouse */
    private final MouserHelper m_matrixHelper;

    /** The Tab currently drawn inverted */
    private Tab m_invertedTab;

    /** The Tab most recently located under the mouse */
    private Tab m_tab;

    /** used for calculating paint rects */
    protected final Rect m_tmpRect = new Rect();

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /**
    * Constructor for SectionDropTarget Class
    * <p>
    * @param controller Controller to fulfill drop events.
    */
    SectionDropTarget(final Controller controller)
    {
        super(controller, controller.getSSController(), (short) 38);

        m_controller = controller;
        // The helper locates the tab under the mouse for this target.
        m_matrixHelper = new MouserHelper(this, controller);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public implementations of hit, beginFocus, endFocus, move, invert and drop
    ///////////////////////////////////////////////////////////////////////////

    /**
    * Hit test specialized for matrix dropping.
    * <p>
    * @return true if this object wishes to perform a drop operation
    */
    public boolean hit()
    {
        final Object dragSource = controller.getDragSource();
        final View view = (View)m_controller.getView();

        // The cheap checks run first. calcSectionTab also updates m_tab, so it is reached only
        // when a query field drag and a selected matrix range are both present.
        return hasKnownInterface(dragSource) && view.getSelectedMatrixRange() != null && calcSectionTab();
    }

    /**
    * calcSectionTab locates the matrix tab under the mouse.
    * <p>
    * @return  true if high-lighting should occur
    */
    private boolean calcSectionTab()
    {
        m_tab = m_matrixHelper.getTab();

        // The root section's tab never accepts a drop.
        return m_tab != null && !m_tab.getSection().isRoot();
    }

    /**
    * makes the most recently located tab the inverted tab.
    */
    private void setInvertTab()
    {
        m_invertedTab = m_tab;
    }

    /**
    * The beginFocus override calculates the Tab for drawing.
    * <p>
    * @param mouser in question
    */
    public void beginFocus(Mouser mouser)
    {
        super.beginFocus(mouser);
        // The result is ignored here, so the inverted tab is whatever calcSectionTab found.
        calcSectionTab();
        setInvertTab();
        invert(true);
    }

    /**
    * override move to re-invert at the new tab.
    * <p>
    * @return true
    */
    public boolean move()
    {
        super.move();

        // Over a tab that cannot take the drop, the previous highlight is kept.
        if (calcSectionTab())
        {
            // Inverting the old tab again removes its highlight before the new tab is drawn.
            invert(false);
            setInvertTab();
            invert(true);
        }

        return true;
    }

    /**
    * override endFocus to remove the inversion.
    * <p>
    * @param mouser in question
    */
    public void endFocus(Mouser mouser)
    {
        // The highlight is removed while focus is still held.
        invert(false);
        super.endFocus(mouser);
    }

    /**
    * invert overrides default invert, to allow high-lighting of the Matrix next to the tab.
    */
    public void invert(DC dc)
    {
        // The painted rect is collapsed to a zero-width or zero-height line, so the drop shows as
        // an edge marker rather than a box.
        m_tmpRect.copy(m_invertedTab.getPaintedRect());

        // get m_tmpRect to represent the drop as a single line.
        if (m_invertedTab.getSection().isInRowArea())
        {
            // represent the tab as a line at its right edge
            m_tmpRect.left = m_tmpRect.right;
        }

        else
        {
            // we are in column area, position as a line at the bottom of the tab
            m_tmpRect.top = m_tmpRect.bottom;
        }

        getSSView().invertDropRect(m_helper.getPane(), dc, m_tmpRect);
    }

    /**
    * invert without a DC, drawing the line next to the tab rather than
    * a box deduced from the hit rect.
    */
    public void invert(boolean firstTime)
    {
        // Same line as invert(DC), drawn through the pane without a supplied DC.
        m_tmpRect.copy(m_invertedTab.getPaintedRect());

        // get m_tmpRect to represent the drop as a single line.
        if (m_invertedTab.getSection().isInRowArea())
        {
            // represent the tab as a line at its right edge
            m_tmpRect.left = m_tmpRect.right;
        }

        else
        {
            // we are in column area, position as a line at the bottom of the tab
            m_tmpRect.top = m_tmpRect.bottom;
        }

        getSSView().invertDropRect(m_helper.getPane(), m_tmpRect);
    }

    /**
    * hasKnownInterface queries the passed in object for support of 'query field drag'.
    * Callers are responsible for this method to return
    * true and also casting the reference to access the specific interface.
    * <p>
    * @param  object for adherence of interface
    * @return whether or not the supplied object is a QueryFieldDragSource
    */
    private boolean hasKnownInterface(final Object object)
    {
        return (object instanceof QueryFieldDragSource);
    }

    /**
    * Event triggered when a query field is dropped on a section tab.
    */
    public void drop()
    {
        final Object quickObj = controller.getDragSource();

        // Must be able to cast to QueryFieldDragSource
        assert (hasKnownInterface(quickObj));

        if (quickObj instanceof QueryFieldDragSource)
        {
            UIEvent ev;
            final Adapter adapter = getSSView().getAdapter();

            // Nothing happens unless the adapter asks for UI events.
            if (adapter.wantsUIEvents())
            {
                // row area or column area hit?
                final EContext context = (m_invertedTab.getSection().isInRowArea()) ? UIEvent.eContextRowArea : UIEvent.eContextColumnArea;
                final QueryFieldDragSource src = (QueryFieldDragSource)quickObj;

                ev = new UIEvent(controller, com.f1j.ss.UIEvent.eActionDrop, context, m_invertedTab.getSection().getAPI());

                // The event carries the dragged field's data set and field name.
                ev.setDataSet(src.getDataSet());
                ev.setField(src.getFieldName());

                adapter.fireUIEvent(ev);
            }
        }
    }
}
