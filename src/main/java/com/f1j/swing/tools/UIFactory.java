package com.f1j.swing.tools;

import com.f1j.mvc.Controller;
import com.f1j.mvc.UndoAdapter;
import com.f1j.mvc.UndoableEdit;
import com.f1j.swing.common.Panel;
import com.f1j.ui.mvc.UIListener;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Base of the UI factories of a panel: a factory listens to the UI events of the panel's views,
 * shows the popup menus and dialogs they call for, and handles the commands of those menus. The
 * undoable edits it makes go to the undo adapter of the panel's controller.
 */
public abstract class UIFactory implements UIListener, CommandListener, PopupMenuListener
{
	/** The panel the factory works for. */
	protected final Panel m_jPanel;
	/** The resources of the factory's menus, dialogs and undo names. */
	protected final RscBase m_rscImpl;
	/** Whether the panel is edited in the designer. */
	protected boolean m_isDesign;
	/** The tracker of the dialogs of the panel's frame, or null. */
	private DialogTracker m_dlgTracker;

	protected UIFactory(Panel jPanel, RscBase rscImpl)
	{
		m_jPanel = jPanel;
		m_rscImpl = rscImpl;
	}

	public void setIsDesign(boolean bDesign)
	{
		m_isDesign = bDesign;
	}

	/**
	 * The tracker of the frame's dialogs, through which this factory shows its own.
	 */
	public void setDlgTracker(DialogTracker tracker)
	{
		m_dlgTracker = tracker;
	}

	/**
	 * The factory is no longer used by its panel.
	 */
	public void destroy()
	{
	}

	public Group getGroup()
	{
		return m_jPanel.getAdapter().getGroup();
	}

	public void getLock()
	{
		m_jPanel.getLock();
	}

	public void releaseLock()
	{
		m_jPanel.releaseLock();
	}

	// undo

	private Controller getController()
	{
		return m_jPanel.getAdapter().getController();
	}

	private UndoAdapter getUndoAdapter()
	{
		return getController().getUndoAdapter();
	}

	protected boolean wantsUndoableEdit()
	{
		return getController().wantsUndoableEdit();
	}

	protected void fireUndoableEdit(UndoableEdit edit)
	{
		getController().fireUndoableEdit(edit);
	}

	protected void clearUndoableEdits()
	{
		getController().clearUndoableEdits();
	}

	/**
	 * Runs an edit of the factory and reports its undo to the panel's undo adapter.
	 */
	public abstract class UndoableEditWrapper extends UndoableEdit.Wrapper
	{
		public UndoableEditWrapper(UndoableEdit edit)
		{
			super(getUndoAdapter(), edit);
		}
	}

	// user interface

	/**
	 * Shows the popup menu of the menu resource at x, y of the panel; its commands come back to
	 * this factory.
	 */
	protected void doPopupMenu(int nIDLayout, int nIDText, int x, int y)
	{
		JPopupMenu menu = new MenuResourceManager(getGroup(), m_rscImpl).createPopupMenu(this, nIDLayout, nIDText);
		if (menu != null)
		{
			// Added after the menu's own listener, so this one is told first and the state is
			// refreshed before the menu updates its items from it.
			menu.addPopupMenuListener(this);
			menu.show(m_jPanel, x, y);
		}
	}

	// PopupMenuListener

	/**
	 * Refreshes the state the commands of the menu are updated from.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		getLock();
		try
		{
			updateCommandUIInfo();
		}
		catch (Throwable t)
		{
			// Errors are logged only when assertions are enabled, and otherwise dropped.
			assert com.f1j.util.Debug.logException(t);
		}
		finally
		{
			releaseLock();
		}
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
	}

	public void popupMenuCanceled(PopupMenuEvent e)
	{
	}

	protected void showDialog(Dialog dialog)
	{
		if (m_dlgTracker != null)
			m_dlgTracker.showDialog(dialog);
		else
			dialog.setVisible(true);
	}

	/**
	 * Shows the error in a message box of the panel's view.
	 */
	protected void showError(Throwable t)
	{
		m_jPanel.getAdapter().getView().showError(t);
	}

	/**
	 * Shows the message in a message box, with the panel's lock given up while it is open.
	 */
	protected void showMessage(String msg)
	{
		Group group = getGroup();
		int lockCount = group.unwindLock();
		try
		{
			OptionPane.showMessageDialog(m_jPanel, msg, group.getApplicationName(), JOptionPane.INFORMATION_MESSAGE);
		}
		finally
		{
			group.rewindLock(lockCount);
		}
	}

	/**
	 * Caches the selection state that updateCommandUI reads; a factory with no such state does
	 * nothing.
	 */
	public void updateCommandUIInfo() throws Throwable
	{
	}

	/**
	 * Asks OK or Cancel in a message box, with the panel's lock given up while it is open.
	 * @return JOptionPane.OK_OPTION for OK
	 */
	protected int showConfirm(String msg)
	{
		Group group = getGroup();
		int lockCount = group.unwindLock();
		try
		{
			return OptionPane.showConfirmDialog(m_jPanel, msg, group.getApplicationName(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		}
		finally
		{
			group.rewindLock(lockCount);
		}
	}

	// CommandListener: a factory handles no command unless it says so

	public boolean updateCommandUI(CommandUI commandUI, Component comp)
	{
		return false;
	}

	public void beforeUpdateCommandUI(int nID)
	{
	}

	public void afterUpdateCommandUI(int nID)
	{
	}

	public int getCommandListCount(int nID)
	{
		return 0;
	}

	public boolean onCommand(int nID, int nIndex, Component comp)
	{
		return false;
	}

	public RscAccelerator getDynamicAccelerators()
	{
		return null;
	}
}
