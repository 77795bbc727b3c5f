package com.f1j.ui.mvc;

/**
 * A scrollbar of a view. Its range comes from a scrollbar model, or is set with setValues.
 */
public interface Scrollbar extends Component
{
	public void setScrollbarModel(AbstractBoundedRangeModel model);

	public int getValue();

	public int getMinimum();

	public int getMaximum();

	public int getVisibleAmount();

	/**
	 * Whether the user is dragging the thumb.
	 */
	public boolean getValueIsAdjusting();

	public void setValues(int value, int visible, int minimum, int maximum);

	public void setVisible(boolean b);
}
