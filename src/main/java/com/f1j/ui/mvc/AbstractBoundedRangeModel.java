package com.f1j.ui.mvc;

import com.f1j.mvc.Adapter;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The range of a scrollbar, read from the view it scrolls. A subclass answers the value, extent,
 * minimum and maximum from the view and stores what the scrollbar sets in the view; setting a
 * value repaints the view through its adapter. The scrollbar listens for changed().
 */
public abstract class AbstractBoundedRangeModel implements BoundedRangeModel
{
	protected final Adapter m_adapter;
	private boolean m_bAdjusting;
	private final EventListenerList m_listeners = new EventListenerList();

	protected AbstractBoundedRangeModel(Adapter adapter)
	{
		m_adapter = adapter;
	}

	protected abstract void _setValue(int value);

	protected abstract void _setExtent(int extent);

	protected abstract void _setMinimum(int minimum);

	protected abstract void _setMaximum(int maximum);

	/**
	 * Whether a value is kept at most the maximum less the extent.
	 */
	protected boolean isValueLimitedByExtent()
	{
		return true;
	}

	public void setValue(int value)
	{
		setRangeProperties(value, getExtent(), getMinimum(), getMaximum(), m_bAdjusting);
	}

	public void setExtent(int extent)
	{
		setRangeProperties(getValue(), extent, getMinimum(), getMaximum(), m_bAdjusting);
	}

	public void setMinimum(int minimum)
	{
		setRangeProperties(getValue(), getExtent(), minimum, getMaximum(), m_bAdjusting);
	}

	public void setMaximum(int maximum)
	{
		setRangeProperties(getValue(), getExtent(), getMinimum(), maximum, m_bAdjusting);
	}

	public boolean getValueIsAdjusting()
	{
		return m_bAdjusting;
	}

	public void setValueIsAdjusting(boolean b)
	{
		if (m_bAdjusting != b)
		{
			m_bAdjusting = b;
			changed();
		}
	}

	/**
	 * Stores what changed in the view, the value kept between the minimum and the maximum.
	 */
	public void setRangeProperties(int value, int extent, int minimum, int maximum, boolean adjusting)
	{
		int limit = isValueLimitedByExtent() ? maximum - extent : maximum;
		value = Math.max(minimum, Math.min(value, limit));
		boolean bChanged = false;
		if (minimum != getMinimum())
		{
			_setMinimum(minimum);
			bChanged = true;
		}
		if (maximum != getMaximum())
		{
			_setMaximum(maximum);
			bChanged = true;
		}
		if (extent != getExtent())
		{
			_setExtent(extent);
			bChanged = true;
		}
		if (value != getValue())
		{
			_setValue(value);
			bChanged = true;
		}
		if (adjusting != m_bAdjusting)
		{
			m_bAdjusting = adjusting;
			bChanged = true;
		}
		if (bChanged)
		{
			m_adapter.invalidate();
			changed();
		}
	}

	public void addChangeListener(ChangeListener listener)
	{
		m_listeners.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		m_listeners.remove(ChangeListener.class, listener);
	}

	/**
	 * Tells the scrollbars that the range changed in the view.
	 */
	public void changed()
	{
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : m_listeners.getListeners(ChangeListener.class))
			listener.stateChanged(event);
	}
}
