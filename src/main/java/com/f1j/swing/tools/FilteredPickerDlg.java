package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.swing.designer.Colors;
import com.f1j.swing.tools.progress.ProgressNotifier;
import com.f1j.swing.tools.progress.ProgressTask;
import com.f1j.swing.tools.progress.ProgressTaskMonitor;
import com.f1j.swing.tools.progress.ProgressTaskMonitorImpl;
import com.f1j.util.Group;
import com.f1j.util.RscDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.WindowConstants;

/**
 * Provides a modal dialog which can select from a list of strings based on the 
 * user's input. Strings are populated initially using the
 * FilteredPickerModel's init method. The resulting collection is then
 * displayed in a list. The user may type into the list to filter the strings
 * based on the maching character. Accepting the string, cancelling the dialog,
 * or just simply closing the picker does not affect the underlying actual data.
 *
 */

public class FilteredPickerDlg extends Dialog implements FilteredListListener
{
	private javax.swing.JButton m_refresh;
	private FilteredList m_filteredList;
	private final ProgressTaskMonitor m_taskMonitor;
	private final boolean m_supportsMultiSelect;
	private Color m_filteredListBorderColor;
	private FilteredPickerModel m_model;
  
  /**
	 * Constructor.
	 * 
	 * @param parent - the parent component.
	 * @param namespace - the namespace to be used for resources.
	 * @param filteredListBorderColor - the border color of the filtered list.
	 * @param title - the dialog title, or null to keep the default.
	 * @param model - the model supplying and accepting the items.
	 * @param supportsMultiSelect - whether the filtered list supports mutli-select.
	 */
	public FilteredPickerDlg(
      Component parent, Group namespace, 
			Color filteredListBorderColor, String title, 
      FilteredPickerModel model, boolean supportsMultiSelect)
	{
		// The dialog's resources come from the same namespace passed to the filtered list.
		super(parent, null, namespace, Resources.lockAndGetResources(namespace),
          true, 1073741906, 1073741906);
		m_filteredListBorderColor  = filteredListBorderColor;
		m_supportsMultiSelect = supportsMultiSelect;
		m_model = model;
		setSaveSize(true);
		setResizable(true);
		if(title != null)
			setTitle(title);
		m_taskMonitor = new ProgressTaskMonitorImpl(this, namespace, true);
		// Prevent dialog from closing if user clicks the close box. We will intercept this event
		// and instead cancel the dialog.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // The close box goes through cancelClicked so the model's onCancel runs just as it does for
    // the Cancel button.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        cancelClicked();
      }
    });
	}
	
	/**
	 * Creates the filtered list for its custom control; other controls are
	 * left to the super class.
	 */
	public JComponent createCustomControl(RscDialog rd)
	{
		// Only this control ID gets the filtered list. The dialog's listener registration makes
		// Enter, double-click and Escape drive OK and Cancel.
		if(rd.m_nID == 1073872986)
		{
			m_filteredList = new FilteredList(m_filteredListBorderColor,
                                        getGroup(), new FilteredListWildcardFilter(),
                                        getResources().getString(1073741911),
                                        m_supportsMultiSelect);
			m_filteredList.setBorder(BorderFactory.createLineBorder(Colors.borderColor()));
			m_filteredList.addFilteredListListener(this);
			return m_filteredList;
		}
		else 
			return super.createCustomControl(rd);
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Refresh runs through the progress monitor and calls the model's refresh, not init.
		if(e.getSource() == m_refresh)
      m_taskMonitor.startTask(new RefreshOrInitProgressTask(false),
                              getResources().getString(1073741907),
                              getResources().getString(1073741909));
		else
      super.actionPerformed(e);
	}

	/*
	 * (non-Javadoc)
	 * @see com.f1j.swing.tools.FilteredListListener#choiceMade(com.f1j.swing.tools.FilteredListEvent)
	 */
	public void choiceMade(FilteredListEvent e)
	{
    okClicked();
	}

	/*
	 * (non-Javadoc)
	 * @see com.f1j.swing.tools.FilteredListListener#selectionChanged(com.f1j.swing.tools.FilteredListEvent)
	 */
	public void selectionChanged(FilteredListEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.f1j.swing.tools.FilteredListListener#canceled(com.f1j.swing.tools.FilteredListEvent)
	 */
	public void canceled(FilteredListEvent e)
	{
    cancelClicked();
	}

	protected void initLayout()
	{
		super.initLayout();
    m_refresh = getJButton(1073872990);
	}

	/**
	 * Starts loading the initial items once the dialog is initialized.
	 */
	protected void afterInit()
	{
		super.afterInit();
    // Runs after initLayout, so m_refresh and the buttons exist when the task disables them.
    m_taskMonitor.startTask(new RefreshOrInitProgressTask(true),
                            getResources().getString(1073741908),
                            getResources().getString(1073741910),
                            100, 500);	
	}

  /**
   * Short-circuit: super.okClicked runs only if the model returns true. Otherwise the dialog stays
   * open.
   */
  protected boolean okClicked()
  {
    // Give the model a chance to deny the user's option to take action
    // based upon the current selection. If the model accepts the action,
    // allow the super class to handle its standard behavior. 
    return m_model.onOK(m_filteredList.getSelectedValue()) && super.okClicked();
  }

  /**
   * The model is told first and the dialog is closed afterwards.
   */
  protected void cancelClicked()
  {
    // Let the model react to the user cancellation and call the super
    // class to do its thing.
    m_model.onCancel();
    super.cancelClicked();
  }

	/**
	 * Loads the passed in collection of strings into the m_filteredList control.
	 * 
	 * @param strings
	 *            the collection of strings to load.
	 */
	private void loadFilteredList(Collection strings)
	{
		// addItems appends, so clearing first makes a refresh replace the contents.
		m_filteredList.clearItems();
		m_filteredList.addItems(strings);
	}

	/**
	 * A ProgressTask that initializes or refreshes the items of the
	 * FilteredPickerDlg from its model.
	 * 
	 */
	protected class RefreshOrInitProgressTask extends ProgressTask
	{
		private boolean m_isInit;
		private Collection m_items;

		private RefreshOrInitProgressTask(boolean init)
		{
			super();
			m_isInit = init;
		}

		/**
		 * Enables or disables all the controls on the dialog.
		 */
		private void enableControls(boolean isEnabled)
		{
			m_filteredList.setEnabled(isEnabled);
			getOkButton().setEnabled(isEnabled);
			getCancelButton().setEnabled(isEnabled);
			m_refresh.setEnabled(isEnabled);
		}

		public void updateUIBefore()
		{
      // Every control is disabled while the model loads, so no OK, Cancel or refresh can overlap
      // the task.
      enableControls(false);

		}

		public void execute(ProgressNotifier progressNotifier) throws Exception
		{
			// Runs in the progress task's execute. Any exception ends in updatedUIAfterError,
			// which re-enables the controls without loading.
			if (m_isInit)
        m_items = m_model.init(progressNotifier);
			else
        m_items = m_model.refresh(progressNotifier);
		}

		public void updatedUIAfterError(Exception exception)
		{
      enableControls(true);
		}

		public void updateUIAfterCancel()
		{
			// Cancelling the initial load cancels the whole dialog, because there is nothing to
			// pick from. Cancelling a refresh keeps the old items.
			if (m_isInit)
				cancelClicked();
			else
				enableControls(true);
		}

		public void updateUIAfterComplete()
		{
			// A null result from init or refresh throws here when addItems iterates it.
			loadFilteredList(m_items);
			enableControls(true);
		}
	}
}
