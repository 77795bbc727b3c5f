/*
 * Base for tabs hosted in a matrix TabDialog. Each constructor loads the matrix resources for the
 * container's group and keeps the owning dialog, which is cast to TabDialog and so must be one.
 * Subclasses reach the book and its model through that dialog and override the empty init and set
 * hooks.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.ss.BookModel;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Container;
import com.f1j.util.F1Exception;

public abstract class Tab extends com.f1j.swing.tools.Tab
{
    private final TabDialog m_dialog;

    public Tab(Container container)
    {
        super(container, Resources.lockAndGetResources(container.getGroup()));

        m_dialog = (TabDialog) getDialog();
    }

    public Tab(Container container, int titleResId, int hintResId)
    {
        this(container);

        setResources(titleResId, hintResId);
    }

    /**
     * Constructor.
     *
     * @param   container   The Standard GUI container object.
     * @param   resId       Resource ID of the tab title and hint.
     */
    public Tab(Container container, int resId)
    {
        this(container, resId, resId);
    }

    /**
     * Returns the manager dialog.
     *
     * @return  Manager dialog.
     */
    protected TabDialog getTabDialog()
    {
        return m_dialog;
    }

    protected JBook getJBook()
    {
        // Delegates to the dialog, so it yields null once the dialog window has closed.
        return m_dialog.getJBook();
    }

    protected BookModel getBookModel()
    {
        return m_dialog.getBookModel();
    }

    public void init() throws Throwable
    {
    }

    public void set() throws Throwable
    {
    }

    protected void windowClosed()
    {
        super.windowClosed();
    }

    /**
     * Lets tab code turn an engine error code into a thrown F1Exception.
     */
    void throwException(short errorCode) throws F1Exception
    {
        throw new F1Exception(errorCode);
    }
}
