package com.f1j.swing.tools;

import com.f1j.swing.tools.progress.ProgressNotifier;

import java.util.Collection;

/**
 * Provides an interface between the FilteredPickerDlg class and the code that
 * manages the actualy data for the FilteredPicker.
 */
public interface FilteredPickerModel
{
	/**
	 * init supplies the first load and refresh serves the refresh button. An item whose string
	 * form is empty becomes the no-selection entry.
	 */
	Collection init(ProgressNotifier n) throws Exception;
	Collection refresh(ProgressNotifier n) throws Exception;
	boolean onOK(Object selection);
	void onCancel();
	Object getSelection();
}
