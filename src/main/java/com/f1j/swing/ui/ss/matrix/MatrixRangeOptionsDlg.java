/*
 * Edits the matrix range's options through a single checkbox. The constructor keeps the options
 * object from getMatrixRangeDef(). initLayout must run before init, because init copies the
 * null-numbers-to-zero flag into the checkbox. set() writes the flag back onto that same object,
 * then calls applyMatrixRangeDef inside an undoable edit captioned with the dialog title.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.ss.datarange.DataRangeOptions;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

/**
 * This dialog allows the user to change DataRange options. Currently it only
 * affects "convert and store NULL numbers as zero".
 */
public class MatrixRangeOptionsDlg extends Dialog {

	private DataRangeOptions m_options;
	private JCheckBox m_cbxConvertNullNumbersToZero;

	public MatrixRangeOptionsDlg(JBook jBook) {
		super(jBook,jBook,true, 1073741920);
		m_options = getMatrixRangeDef().getOptions();
	}

    @Override
    protected void initLayout() {
    	super.initLayout();
    	m_cbxConvertNullNumbersToZero = getJCheckBox(1073872996);
    }

	@Override
    public void init() throws Throwable{
		super.init();

		m_cbxConvertNullNumbersToZero.setSelected(m_options.convertNullNumbersToZero());
	}

	@Override
    public void actionPerformed(ActionEvent evt) {
		super.actionPerformed(evt);
	}

	@Override
    public void set() throws Throwable {
		super.set();

		// The flag is changed before the undoable edit starts. Only applyMatrixRangeDef runs
		// inside the edit.
		m_options.setConvertNullNumbersToZero(m_cbxConvertNullNumbersToZero.isSelected());

		new UndoableEditWrapper(createUndoableMatrixRangeEdit(getTitle())) {			
        	@Override
			protected void doUndoableEdit() throws F1Exception{
        		applyMatrixRangeDef();
			}
		}.invoke();
	}
}
