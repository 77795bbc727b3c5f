/*
 * Base for matrix tabbed dialogs that keeps the JBook they edit and hands it to their tabs.
 * Resources come from the given group, or from the controller's group when that is null. The book
 * reference is dropped when the window closes, so getJBook, getBookModel and getResourceString
 * serve only while it is open.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.mvc.Adapter;
import com.f1j.ss.BookModel;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.Group;

import java.awt.event.WindowEvent;

public abstract class TabDialog extends com.f1j.swing.tools.TabDialog
{
    private JBook m_jBook;

    public TabDialog(JBook jBook, Adapter controller, Group group, int nIDCancelButton, int nIDAffirmButton)
    {
        super(jBook, controller, group, true,
              Resources.lockAndGetResources(
                    (group != null)
                    ? group
                    : controller.getGroup()
              ),
              1073872929, nIDAffirmButton, nIDCancelButton);
        m_jBook = jBook;
    }

    protected JBook getJBook()
    {
        return m_jBook;
    }

    protected BookModel getBookModel()
    {
        return m_jBook;
    }

    String getResourceString(int oIndex)
    {
        return Resources.lockAndGetResources(m_jBook.getBook().getGroup()).getString(oIndex);
    }

    public void windowClosed(WindowEvent e)
    {
        super.windowClosed(e);

        m_jBook = null;
    }
}
