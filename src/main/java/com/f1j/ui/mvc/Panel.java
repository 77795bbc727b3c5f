package com.f1j.ui.mvc;

/**
 * The platform's panel a view is shown in.
 */
public interface Panel<DC extends com.f1j.impl.paint.DC> extends Component
{
	public com.f1j.mvc.Adapter<DC> getAdapter();
}
