package com.f1j.swing.designer;

import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.Container;

/**
 * Base class for the option tabs of the designer's tab dialog.
 */
public abstract class Tab extends com.f1j.swing.tools.Tab {
    /**
     * Field initializers run after the super constructor, so getDialog() already has a value here.
     * A dialog that is not a TabDialog fails this cast.
     */
    private final TabDialog m_tabDialog = (TabDialog) getDialog();

    /**
     * Constructs a new tab for the specified container.
     */
    public Tab(Container container) {
        super(container, Resources.lockAndGetResources(container.getGroup()));
    }

    /**
     * Constructs a new tab for the specified tab dialog and tab titleId/textId resources.
     */
    public Tab(TabDialog dialog, int titleId, int textId) {
        // The TabDialog itself serves as the Container for the base constructor.
        this(dialog);
        setResources(titleId, textId);
    }

    /**
     * Constructs a new tab for the specified tab dialog and tab resource.
     */
    public Tab(TabDialog dialog, int id) {
        // One resource id is used for both title and text.
        this(dialog, id, id);
    }

    /**
     * Returns the designer window containing this tab
     */
    protected DesignFrame getDesigner() {
        return m_tabDialog.getDesigner();
    }

    // override this in subclasses
    public void set() throws Throwable {}

    protected void windowClosed() {
        super.windowClosed();
    }
}
