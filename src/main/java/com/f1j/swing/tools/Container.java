package com.f1j.swing.tools;

import com.f1j.swing.common.Adapter;
import com.f1j.util.Group;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog, or a panel of a dialog such as a tab, laid out from a dialog resource. Containers
 * nest: a child tells its container when it changed, and the dialog at the top shows the
 * messages and errors of all of them. Each container listens to the events of its own controls,
 * takes its values from the model in init() and gives them back in set().
 */
public interface Container extends DialogResourceContainer, DialogDataException.ToolsDialog,
	ActionListener, FocusListener, KeyListener, DocumentListener, ListSelectionListener, ChangeListener
{
	/**
	 * Sent by a child container to its container when the user changed one of its values.
	 */
	public static class Event extends EventObject
	{
		public static final long serialVersionUID = 1L;

		public Event(Container source)
		{
			super(source);
		}
	}

	public void addChild(Container child);

	public void childChangedEvent(Event e);

	/**
	 * Adds the listener to the container's own controls; removeListener takes it off again.
	 */
	public void addListener(EventListener listener);

	public void removeListener(EventListener listener);

	/**
	 * The container this one is in, or null for a dialog.
	 */
	public Container getContainer();

	public Dialog getDialog();

	public Adapter getAdapter();

	public Group getGroup();

	public void getLock();

	public void releaseLock();

	public DialogResourceManager getResourceManager();

	public boolean isResourceManager();

	public GridManager createGridManager();

	public AlignmentChooser createAlignmentChooser(Container container, int styHorAlign, int styVerAlign, int orient);

	public <T extends com.f1j.paint.FontFormat> FontChooser<T> createFontChooser(T curFormat, Container container, int orient);

	public NumberFormatChooser createNumberFormatChooser(Container parent, int numSheets, Object[] initNumFmts);

	public TitleFrame createTitleFrame(int id);

	/**
	 * Strings of the resources given to the container, and of the tools' own resources.
	 */
	public String getImplString(int id);

	public char getImplChar(int id);

	public String getToolsString(int id);

	public char getToolsChar(int id);

	/**
	 * Takes the values of the controls from the model.
	 */
	public void init() throws Throwable;

	/**
	 * Gives the values of the controls back to the model.
	 */
	public void set() throws Throwable;

	/**
	 * A text of one of the controls was changed by the user.
	 */
	public void textUpdated();

	public boolean wasCanceled();

	public double text2Double(JTextField field) throws DialogDataException;

	public int text2Int(JTextField field) throws DialogDataException;

	public short text2Short(JTextField field) throws DialogDataException;

	public DialogDataException createDialogDataException();

	public DialogDataException createDialogDataException(JComponent comp, Class cls, int id);

	public void throwDialogDataException(JComponent comp) throws DialogDataException;

	public void throwDialogDataException(JComponent comp, Class cls, int id) throws DialogDataException;

	public void handleException(Throwable t);

	public void showError(Throwable t);

	public void showMessage(String msg);

	public int showConfirm(String msg);
}
