package com.f1j.swing.designer;

import com.f1j.mvc.UndoableEdit;
import com.f1j.stdgui.designer.Resources;
import com.f1j.util.F1Exception;

import java.awt.event.WindowEvent;

/**
 * Abstract dialog base class, which makes a dialog looks like owned by
 * frame.
 */
public abstract class TabDialog extends com.f1j.swing.tools.TabDialog
{
   /**
    * Parent that created this dialog
    */
   private DesignFrame m_designFrame;

   /**
    * Create tab dialog.
    * @param designFrame       the parent designer window, never null
    * @param noModal           modal is disabled if true
    * @param titleID           dialog title
    */
   public TabDialog(DesignFrame designFrame, boolean noModal, int titleID)
   {
      // designFrame is dereferenced first, so a null parent fails here. The title text is looked
      // up by titleID in the group's resources.
      super(designFrame.m_desktop,
            null,
            DesignFrame.getGroup(),
            noModal,
            Resources.lockAndGetResources(DesignFrame.getGroup()).getString(titleID));
      m_designFrame = designFrame;
      m_designFrame.childIsActive();

      // don't give focus to the parent frame when the dialog is closed
      setParentFocusOnClose(false);
   }

   /**
    * Get parent designer
    * @return designer
    */
   protected DesignFrame getDesigner()
   {
      return m_designFrame;
   }

   /**
    * Dialog closed
    */
   public void windowClosed(WindowEvent windowEvent)
   {
      super.windowClosed(windowEvent);
      // The frame reference is dropped on close, so getDesigner() returns null afterwards and tabs
      // must not reach the designer after that point.
      m_designFrame = null;
   }

   /**
    * Creates undoable edit for OK button
    * @return               undoable edit
    */
   protected UndoableEdit createUndoableEdit() throws F1Exception
   {
      // Returning null means OK records no undo step. Subclasses override this to supply one.
      return null;// default implementation - no undo
   }
}
