package com.f1j.swing.tools;

import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.EventListener;

import javax.swing.JComponent;

/**
 * What a DialogResourceManager needs of the dialog or panel it lays out from a dialog resource:
 * the resources, the pane the controls go in, the standard buttons, custom controls, and the
 * listener the controls report to.
 */
public interface DialogResourceContainer
{
	public RscBase getResources();

	public Group getGroup();

	/**
	 * The font of the controls laid out.
	 */
	public Font getFont();

	/**
	 * The size of a dialog unit, in pixels across and down.
	 */
	public Dimension getDlgBaseUnits();

	public void setInsets(Insets insets);

	public void setTitle(String title);

	public java.awt.Container getContentPane();

	public JComponent getOkButton();

	public JComponent getCancelButton();

	public JComponent getApplyButton();

	/**
	 * Makes the control of a custom control entry of the resource.
	 */
	public JComponent createCustomControl(RscDialog rscDialog);

	/**
	 * The listener added to every control laid out.
	 */
	public EventListener getListener();
}
