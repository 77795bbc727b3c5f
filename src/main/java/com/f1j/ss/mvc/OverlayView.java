package com.f1j.ss.mvc;

/**
 * A view drawn over a spreadsheet view, such as the matrix range view. It shares the sheet view's
 * model and adapter and reaches the sheet view through getSSView.
 */
public abstract class OverlayView extends com.f1j.mvc.OverlayView
{
	private final com.f1j.ss.View m_ssView;

	protected OverlayView(com.f1j.ss.View view)
	{
		super(view);
		m_ssView = view;
	}

	public com.f1j.ss.View getSSView()
	{
		return m_ssView;
	}
}
