package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Container;
import com.f1j.util.F1Exception;

/**
 * Base class for tabs Initializes Resources group
 */

public abstract class Tab extends com.f1j.swing.tools.Tab
  {
  // Creates the tab with the resources of the container's group.
  // /param aContainer The container for the dialog
  public Tab(Container aContainer)
    {
    // dialog is mandatory on SS dialogs!
    super(aContainer, Resources.lockAndGetResources(aContainer.getGroup()));
    // Set once. getDialog() must return a TabDialog or this cast throws ClassCastException.
    m_dialog = (TabDialog)getDialog();
    }

  // Creates the tab and sets its layout and resource groups.
  // /param aContainer The container for the dialog
  // /param groupLayout The layout group for the dialog
  // /param group The resource group for the dialog
  public Tab(Container aContainer, int groupLayout, int group)
    {
    this(aContainer);
    // Replaces the resources that the chained constructor took from the container's group.
    setResources(groupLayout, group);
    }

  // Creates the tab using the same group for layout and resources.
  // /param aContainer The container for the dialog
  // /param group The resource group for the dialog
  public Tab(Container aContainer, int group)
    {
    // Layout and resources come from the same group.
    this(aContainer, group, group);
    }

  protected TabDialog getTabDialog()
    {
    return m_dialog;
    }

  protected JBook getJBook()
    {
    return m_dialog.getJBook();
    }

  protected BookModel getBookModel()
    {
    return m_dialog.getBookModel();
    }

  //------------------------------------
  // default implementation
  //------------------------------------

  public void init() throws Throwable
    {
    }

  public void set() throws Throwable
    {
    }

  //------------------------------------
  // private members
  //------------------------------------

  private final TabDialog m_dialog;

  protected void windowClosed()
    {
    super.windowClosed();
    }

  /**
   * Always throws, so callers never continue past it.
   */
  void throwException(short retcode)
    throws F1Exception
    {
    throw new F1Exception(retcode);
    }
  }
