/*
 * Lets the user pick a fill pattern and its foreground and background colors, all editing the one
 * FillFormat held by the enclosing FillEffectsDlg. createCustomControl builds the picker, name
 * label and both color pickers when the resource layout asks for them, each bound to that shared
 * format. init shows the current pattern name. Each action event refreshes the name or the pattern
 * view and then redraws the dialog's sample. set adjusts the format on commit.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.FillFormat;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

class TabPattern extends Tab {

	//controls
	PatternPicker         m_ctlPatternPicker;
	PopupColorPicker      m_ctlForegroundColorPicker;
	PopupColorPicker      m_ctlBackgroundColorPicker;
	JLabel                m_lblPatternName;

	// data objects
	FillFormat            m_fillFormat;

	TabPattern(TabDialog dlg) {
		super (dlg, 1073741838);
		// Keeps the dialog's own format reference, so changes made by the pickers reach the
		// dialog's sample directly.
		m_fillFormat = getFillEffectsDlg().m_format;
	}

    public void setModified(boolean modified) {
        super.setModified(modified);
        if (modified) {
            // Only a change enables OK; clearing the flag leaves the button as it was.
            getDialog().getOkButton().setEnabled(true);
        }
    }
    
    protected void initLayout() {
        super.initLayout();
        m_lblPatternName.setBorder(new BevelBorder(BevelBorder.LOWERED));        
        m_lblPatternName.setHorizontalAlignment(SwingConstants.CENTER);        
    }

	public void init() throws Throwable {
		String lblName = m_fillFormat.getPatternName();
		// A null name keeps the single-space placeholder text set in createCustomControl.
		if (lblName != null) {
			m_lblPatternName.setText(lblName);
		}
	}
	
	public JComponent createCustomControl(RscDialog l) {
    	switch (l.m_nID) {
          	case (1073872966): // PatternPicker
        		m_ctlPatternPicker    = new PatternPicker(m_fillFormat);
        		return m_ctlPatternPicker;            		
    	    	
          	case (1073872967): // lblPatternName
        		m_lblPatternName = new JLabel(" ");
        		return m_lblPatternName;
            	
          	case (1073872969): // ctlForegroundColorPicker
        		// The short argument picks which color of the shared format the picker edits: 0
        		// here for foreground, 1 below for background.
        		m_ctlForegroundColorPicker =  new PopupColorPicker(m_fillFormat, (short) 0);
        		return m_ctlForegroundColorPicker;
    	    	
          	case (1073872971): // ctlBackgroundColorPicker
        		m_ctlBackgroundColorPicker =  new PopupColorPicker(m_fillFormat, (short) 1);
        		return m_ctlBackgroundColorPicker;
    	    	
          	default: 
        		break;
		}
		// Ids not matched above fall through to the base tab's controls.
		return super.createCustomControl(l);
    }

	public void set() throws Throwable {
		// On commit, an auto format gets its foreground color index forced to 64.
		if (m_fillFormat.isAuto()) {
			m_fillFormat.setForeColorIndex(64);
		}
	}

    public void actionPerformed(ActionEvent evt) {
    	super.actionPerformed(evt);
	
    	// Pattern changes alter the name; events from other sources, such as the color pickers,
    	// only invalidate the pattern view so it repaints with the new colors.
    	if (evt.getSource() == m_ctlPatternPicker) {
    	   m_lblPatternName.setText(m_fillFormat.getPatternName());
    	} else {
    		m_ctlPatternPicker.getView().invalidate();
    	}
    	getFillEffectsDlg().updateSample();
    }

	private FillEffectsDlg getFillEffectsDlg() {
		return (FillEffectsDlg)getDialog();
	}	
}
