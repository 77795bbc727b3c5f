package com.f1j.swing.ui.ss.matrix;

import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.swing.engine.ss.JBook;

import javax.swing.JTextField;

/**
 * This dialog allows the user to view properties of a DataRange. Currently
 * only the range name is shown.
 */
public class MatrixRangePropertiesDlg extends Dialog {

    private final DataRangeDef m_def;
	
	private JTextField m_txtRangeName;
	
	public MatrixRangePropertiesDlg(JBook jBook, DataRangeDef rangeDef) {
		super(jBook, jBook, true, 1073741921);
		m_def = rangeDef;
	}
	
	@Override
    protected void initLayout() {
    	super.initLayout();
    	
    	m_txtRangeName = getJTextField(1073872998);
    }

	/**
	 * Replaces the base behaviour: the name is read-only but stays enabled, so it is shown
	 * normally and can still be selected.
	 */
	@Override
    protected void enableComponents() {
		m_txtRangeName.setEditable(false);
		m_txtRangeName.setEnabled(true);
	}

	@Override
	public void init() throws Throwable {
		super.init();
		
		m_txtRangeName.setText(m_def.getOptions().getName());
	}
}
