/*
 * Handles a pivot field's filter drop-down: on show it either sends the view's adapter a
 * button-down UI event for the field, or cancels the drop-down when the sheet does not allow it.
 * Selection and cancel are ignored.
 */
package com.f1j.ss.pivot;

import com.f1j.impl.paint.Rect;
import com.f1j.mvc.Adapter;
import com.f1j.ss.FcComboBox;

public class ComboBoxListener implements com.f1j.ss.ComboBoxListener
{
	private final Field m_field;
	private final FcComboBox.View m_view;
	private final Rect m_rect;

	public ComboBoxListener(Field field, FcComboBox.View view)
	{
		super();
		m_field = field;
		m_view = view;
		m_rect = new Rect();
	}

	private boolean isAllowPopup()
	{
		return m_view.m_comboBox.m_sheet.isAllowed(8192);
	}

	public void onCancel()
	{
	}

	public void onSelection()
	{
	}


	public void onShow(int x, int y)
	{
		if (isAllowPopup())
		{
			m_view.m_bDown = false;
			if (m_view.m_fcv.getAdapter().wantsUIEvents())
			{
				Adapter adapter = m_view.m_fcv.getAdapter();
				if (adapter.wantsUIEvents())
				{
					Rect r = m_rect;
					// The event's rectangle spans the full width and height of the view, reusing
					// one Rect per listener.
					r.set(0, 0, m_view.m_fcv.getRC().getWidth(), m_view.m_fcv.getRC().getHeight());
					UIEvent uie = new UIEvent(m_view.m_fcv.getController(), com.f1j.ss.UIEvent.eActionLBtnDown, com.f1j.ss.UIEvent.eContextPivotRangeFilter, x, y, r);
					uie.setField(m_field);
					adapter.fireUIEvent(uie);
				}
			}
		}
		else
		{
			m_view.onCancel();
		}
	}
}
