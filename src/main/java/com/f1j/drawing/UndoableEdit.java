package com.f1j.drawing;

import com.f1j.util.Mutable;

/**
 * An undoable change to the shapes of the active drawing of a view. When it is made it saves a
 * copy of the client's undoable object; undo and redo are the same toggle, which saves the current
 * state and puts the held one back, so that a second swap returns to the start.
 */
public class UndoableEdit implements com.f1j.mvc.UndoableEdit
{
    /**
     * What the edit changes: the properties of shapes, their grouping, their z order, the shapes
     * there are, or anything in the drawing.
     */
    public static final int eProperties = 0;
    public static final int eGrouping = 1;
    public static final int eOrderShapes = 2;
    public static final int eInsDelShape = 3;
    public static final int eDrawing = 4;

    private final View m_view;
    private final String m_strName;
    private final int m_eKind;
    private final UndoableObject m_object;
    /**
     * The client's side of the edit, or null when the view shows no drawing.
     */
    private final UndoClient m_undoClient;
    /**
     * The state the next swap puts back; null once the edit died.
     */
    private Mutable m_held;
    private com.f1j.mvc.UndoableEdit m_secondaryUndo;

    protected UndoableEdit(View view, String strName, int eKind)
    {
        m_view = view;
        m_strName = strName;
        m_eKind = eKind;
        m_object = view.m_client.getUndoableObject();
        DrawingImpl drawing = view.m_client.hasActiveDrawing() ? view.m_client.getActiveDrawing() : null;
        m_undoClient = drawing == null ? null : drawing.m_dgg.m_client.getUndoClient(this);
        if (m_object != null)
            m_held = (Mutable) m_object.clone(new CopyInfo(false));
    }

    private static String getName(View view, int rscId)
    {
        return Resources.getResources(view.m_client.getGroup()).getString(rscId);
    }

    public static UndoableEdit getPropertiesEdit(View view, int rscId)
    {
        return getPropertiesEdit(view, getName(view, rscId));
    }

    public static UndoableEdit getPropertiesEdit(View view, String strName)
    {
        return new UndoableEdit(view, strName, eProperties);
    }

    public static UndoableEdit getGroupingEdit(View view, String strName)
    {
        return new UndoableEdit(view, strName, eGrouping);
    }

    public static UndoableEdit getOrderShapesEdit(View view, String strName)
    {
        return new UndoableEdit(view, strName, eOrderShapes);
    }

    public static UndoableEdit getInsDelShapeEdit(View view, String strName)
    {
        return new UndoableEdit(view, strName, eInsDelShape);
    }

    public static UndoableEdit getDrawingEdit(View view, String strName)
    {
        return new UndoableEdit(view, strName, eDrawing);
    }

    public int getKind()
    {
        return m_eKind;
    }

    public View getView()
    {
        return m_view;
    }

    public UndoClient getUndoClient()
    {
        return m_undoClient;
    }

    public String getPresentationName()
    {
        return m_strName;
    }

    public void undo()
    {
        if (m_secondaryUndo != null)
            m_secondaryUndo.undo();
        swap();
    }

    public void redo()
    {
        swap();
        if (m_secondaryUndo != null)
            m_secondaryUndo.redo();
    }

    /**
     * The lock is held for the whole swap and released even if the copy throws.
     */
    private void swap()
    {
        if (m_object == null || m_held == null)
            return;
        m_view.m_client.getLock();
        try
        {
            Mutable current = (Mutable) m_object.clone(new CopyInfo(false));
            m_object.copy(m_held, new CopyInfo(true));
            m_held = current;
            m_view.m_client.updateGUILater();
        }
        finally
        {
            m_view.m_client.releaseLock();
        }
    }

    public void die()
    {
        m_held = null;
        if (m_secondaryUndo != null)
            m_secondaryUndo.die();
    }

    public void setSecondaryUndo(com.f1j.mvc.UndoableEdit secondaryUndo)
    {
        m_secondaryUndo = secondaryUndo;
    }

    public com.f1j.mvc.UndoableEdit getSecondaryUndo()
    {
        return m_secondaryUndo;
    }

    /**
     * Tells copy whether it is saving (false) or rolling back (true).
     */
    protected static class CopyInfo extends com.f1j.util.CopyInfo
    {
        private final boolean m_bRollback;

        protected CopyInfo(boolean bRollback)
        {
            m_bRollback = bRollback;
        }

        public boolean isUndoSave()
        {
            return !m_bRollback;
        }

        public boolean isUndoRollback()
        {
            return m_bRollback;
        }
    }
}
