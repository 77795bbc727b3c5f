package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;

public class FormControlComboBoxModel extends FormControlListBoxModel
{
	/** ComboBox types */
	public final static int eComboBoxNormal = 0;
	public final static int eComboBoxEdit = 1;
	public final static int eComboBoxSimple = 2;
	public final static int eComboBoxMax = 3;

	private final static int eComboBoxFirst = eComboBoxNormal;
	/**
	 * The last accepted type is eComboBoxMax, so setType accepts 0 through 3 inclusive.
	 */
	private final static int eComboBoxLast = eComboBoxMax;

	/**
	 * Defaults to 8, the same default FormControlFormatImpl.init gives for drop-down lines.
	 */
	private int m_maxLines = 8;
	private int m_minWidth = 0;
	private int m_type = eComboBoxNormal;
	private boolean m_useSpecialColor = false;

	protected FormControlComboBoxModel(FormControlImpl control)
	{
		super(control);
	}

	protected FormControlComboBoxModel(FormControlListBoxModel src, CopyInfo ci)
	{
		super(src, ci);
	}

	/** Notify listeners that the a new max lines value has been set. */
	private final void fireMaxLinesChangedEvent()
	{
		notifyModelListeners(m_maxLinesChangedEvent);
	}

	/**
	 * Listener for combo box model changes.
	 */
	protected static interface ModelListener extends FormControlListBoxModel.ModelListener
	{
		/** Called after the value of max lines has changed. */
		public void onMaxLinesChanged();
	}


	/**
	 * ModelChangedEvent that is used to notify listeners of a maxLines change.
	 */
	private final FormControlImpl.Model.ModelChangedEvent m_maxLinesChangedEvent = new FormControlImpl.Model.ModelChangedEvent()
	{
		protected void notify(FormControlImpl.ModelListener l)
		{
			((FormControlComboBoxModel.ModelListener) l).onMaxLinesChanged();
		}
	};

	protected void sharedCopy(Const src, CopyInfo ci)
	{
		FormControlComboBoxModel cm = (FormControlComboBoxModel) src;
		m_maxLines = cm.m_maxLines;
		m_minWidth = cm.m_minWidth;
		m_type = cm.m_type;
		m_useSpecialColor = cm.m_useSpecialColor;

		super.sharedCopy(src, ci);
	}

	/** @return The ComboBox type. */
	int getType()
	{
		return m_type;
	}

	/** @return True if ComboBox uses special color. */
	boolean getUseSpecialColor()
	{
		return m_useSpecialColor;
	}

	/**
	 * Sets number of drop-down lines to be displayed.
	 * @param maxLines  The maximum number of lines to be displayed,
	 */
	void setMaxLines(int maxLines)
	{
		m_maxLines = maxLines;
		// Listeners are notified on every call, even when the value is unchanged.
		fireMaxLinesChangedEvent();
	}

	/** @return Returns number of drop-down lines. */
	int getMaxLines()
	{
		return m_maxLines;
	}

	/**
	 * Sets the minimum width.
	 * @param minWidth The new minimum width.
	 */
	void setMinWidth(int minWidth)
	{
		// No event is fired, so views are not told about a width change.
		m_minWidth = minWidth;
	}

	/** @return Returns the minimum width. */
	int getMinWidth()
	{
		return m_minWidth;
	}

	/** Sets the ComboBox type. */
	public void setType(int type)
	{ 
		assert (type >= eComboBoxFirst && type <= eComboBoxLast) : "bad combobox type, type=" + type;
		// With assertions disabled, an out-of-range type falls back to eComboBoxNormal instead of
		// failing.
		if (type < eComboBoxFirst || type > eComboBoxLast)
			type = eComboBoxNormal;
		m_type = type;
	}

	/** Sets to use special color. */
	public void setUseSpecialColor(boolean useSpecialColor)
	{
		m_useSpecialColor = useSpecialColor;
	}

	/** @return Returns true if the ComboBox is a simple one. */
	public boolean isSimple()	{ return m_type == eComboBoxSimple; }

	/** Return the maximum value for the scrollbar that goes with this item.  */
	public short getScrollbarMaxValue()
	{
		int list_box_count = getItems().size();
		// Example: 20 items with 8 lines gives a maximum of 12; 5 items with 8 lines would give
		// -3, returned as 0.
		int max = list_box_count - m_maxLines;
		if (max < 0)
			return 0;
		else
			return (short) max;
	}

	/** Returns the number of drop-down lines shown per page. */
	public short getScrollbarPage()
	{
		return (short)m_maxLines;
	}

	/** Returns the selection clamped to the scrollbar range. */
	public short getScrollbarValue()
	{
		int selection = getSelection();

		// Clamped to the scrollbar range, so a selection before the first item, or past the last
		// full page, still yields a valid position.
		if (selection < getScrollbarMinValue())
			selection = getScrollbarMinValue();

		if (selection > getScrollbarMaxValue())
			selection = getScrollbarMaxValue();

		return (short)selection;
	}

}
