package com.f1j.swing.tools;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Custom ui delegate for an internal frame whose title pane is an InternalFrameTitlePaneNoSysMenu.
 * 
 **/
public class InternalFrameNoSysUI extends BasicInternalFrameUI
{
	public InternalFrameNoSysUI(JInternalFrame b){
		super(b);
	}
	/**
	 * Swaps in a title pane without a system menu. Assigning titlePane lets the base UI manage
	 * this pane.
	 */
	protected JComponent createNorthPane(JInternalFrame w) {
	    titlePane = new InternalFrameTitlePaneNoSysMenu(w);
	    return titlePane;
	  }		
}
