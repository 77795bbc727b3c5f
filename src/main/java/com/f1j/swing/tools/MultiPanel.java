package com.f1j.swing.tools;

import com.f1j.util.RscBase;

/**
 * A panel of controls laid out from its own dialog resource inside a dialog, tab or wizard page,
 * such as one of several panels the dialog shows in turn. Its container lays it out with its own
 * controls; the owner calls init and set.
 */
public class MultiPanel extends ContainerImpl
{
	public static final long serialVersionUID = 1L;

	public MultiPanel(Container container, RscBase rscBase, int nIDLayout, int nIDText)
	{
		super(container, rscBase);
		setResources(nIDLayout, nIDText);
	}

	public MultiPanel(Container container, RscBase rscBase, int nID)
	{
		this(container, rscBase, nID, nID);
	}
}
