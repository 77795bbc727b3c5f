package com.f1j.ui.mvc;

import com.f1j.impl.paint.Rect;

import java.util.EventObject;

/**
 * An event a view reports to its UI listeners: what was done (the action), where it was done (the
 * context), the point in view pixels and the rectangle of what it was done on. Each part of the
 * product adds its own contexts by subclassing.
 */
public class UIEvent extends EventObject
{
    /**
     * What was done. Each instance is its own action, compared by identity.
     */
    public static class EAction
    {
        public EAction()
        {
        }
    }

    /**
     * Where it was done. Each instance is its own context, compared by identity.
     */
    public static class EContext
    {
        public EContext()
        {
        }
    }

    public static final EAction eActionLBtnDown = new EAction();
    public static final EAction eActionRBtnDown = new EAction();
    public static final EAction eActionRBtnUp = new EAction();
    public static final EAction eActionDblClick = new EAction();
    public static final EAction eActionDrop = new EAction();

    private final EAction m_action;
    private final EContext m_context;
    /** The object the event is about, such as the section a field was dropped on; may be null. */
    private final Object m_object;
    /** Set by the listener that handled the event; the listeners after it are not told. */
    private boolean m_bConsumed;

    /** The point of the event in view pixels; an adapter shifts it into its client's pixels. */
    public int m_x;
    public int m_y;
    /** The rectangle, in view pixels, of what the event happened on. */
    public Rect m_rcSelection;
    /** How many frames the event has passed through on its way to the client. */
    public int m_nRecursion;

    /**
     * The event of a mouser: the context is the mouser's and the point is the mouser's current one.
     */
    public UIEvent(com.f1j.mvc.Mouser source, EAction action)
    {
        this(source, action, source.getContext(), source.getX(), source.getY(), null);
    }

    public UIEvent(Object source, EAction action, EContext context, int x, int y, Rect area)
    {
        super(source);
        m_action = action;
        m_context = context;
        m_object = null;
        m_x = x;
        m_y = y;
        m_rcSelection = area != null ? area : new Rect(x, y, x, y);
    }

    /**
     * The event of a cell: row and column stand for the point, the row as y and the column as x.
     */
    public UIEvent(Object source, EAction action, EContext context, int row, int col)
    {
        this(source, action, context, col, row, null);
    }

    public UIEvent(Object source, EAction action, EContext context, Object object)
    {
        super(source);
        m_action = action;
        m_context = context;
        m_object = object;
        m_rcSelection = new Rect();
    }

    public EAction getAction()
    {
        return m_action;
    }

    public EContext getContext()
    {
        return m_context;
    }

    public Object getObject()
    {
        return m_object;
    }

    public int getX()
    {
        return m_x;
    }

    public int getY()
    {
        return m_y;
    }

    public void consume()
    {
        m_bConsumed = true;
    }

    public boolean isConsumed()
    {
        return m_bConsumed;
    }

    public boolean isActionRBtnDown()
    {
        return m_action == eActionRBtnDown;
    }

    public boolean isActionRBtnUp()
    {
        return m_action == eActionRBtnUp;
    }

    public boolean isActionDblClick()
    {
        return m_action == eActionDblClick;
    }

    public boolean isActionDrop()
    {
        return m_action == eActionDrop;
    }
}
