/*
 * Form-control tab of a drawing-object dialog that edits a FormControlFormat: input range, cell
 * link, drop-down line count, selection type and 3-D shading. initLayout fetches the controls, and
 * enableComponents hides the drop-down and selection-type controls when the format does not use
 * those properties. init copies the format into the controls and set writes them back. Because the
 * same isUsed checks guard both init and set, an unused property is never read into or written
 * from a hidden control.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.FormControlFormat;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.tools.CheckBox;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.NumberTextField;
import com.f1j.swing.tools.TitleFrame;
import com.f1j.util.StringHelpers;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TabObjFormControl extends com.f1j.swing.ui.drawing.Tab
{
	private JTextField m_inputRange;
	private JTextField m_cellLink;
	private Label m_dropDownLinesLabel;
	private NumberTextField m_dropDownLines;
	private JRadioButton m_single;
	private JRadioButton m_multi;
	private JRadioButton m_extend;
	private CheckBox m_3DShading;
	private TitleFrame m_selectionTypeFrame;

	private FormControlFormat m_format;

	TabObjFormControl(com.f1j.swing.ui.drawing.TabDialog dialog, FormControlFormat format)
	{
		super(dialog, Resources.lockAndGetResources(dialog.getGroup()), 
				1073741999, 1073741999);
		m_format = format;
	}

	/**
	 * Shows/hides controls depending on the format properties used.
	 */
	@Override
	protected void enableComponents()
	{
		m_dropDownLines.setVisible(m_format.isUsed(FormControlFormat.eDropDownLines));
		// The label copies the field's visibility, so the two are shown or hidden together.
		m_dropDownLinesLabel.setVisible(m_dropDownLines.isVisible());
		m_selectionTypeFrame.setVisible(m_format.isUsed(FormControlFormat.eSelectionType));
	}

	@Override
	protected void initLayout()
	{
		super.initLayout();
		m_inputRange = getJTextField(1073873201);
		m_cellLink = getJTextField(1073873203);
		m_dropDownLines = getNumberTextField(1073873205);
		m_dropDownLinesLabel = getLabel(1073873204);
		m_single = getJRadioButton(1073873207);
		m_multi = getJRadioButton(1073873208);
		m_extend = getJRadioButton(1073873209);
		m_3DShading = getCheckBox(1073873210);
		m_selectionTypeFrame = getTitleFrame(1073873206);
	}

	@Override
	public void init() throws Throwable
	{
		// set in local format, user interface should be in local format
		m_inputRange.setText(m_format.getInputRangeLocal() == null ? "" : m_format.getInputRangeLocal());
		// A null cell link, like a null input range, is shown as empty text.
		m_cellLink.setText(m_format.getCellLinkLocal() == null ? "" : m_format.getCellLinkLocal());
        
		if(m_format.isUsed(FormControlFormat.eDropDownLines))
        {
			m_dropDownLines.setInt(m_format.getNumDropDownLines());
        }

		if(m_format.isUsed(FormControlFormat.eSelectionType))
		{
			// If the type matches none of the three constants, no radio button is changed and any
			// earlier selection stays.
			FormControlFormat.ESelectionType eType = m_format.getSelectionType();
			if(eType == FormControlFormat.eSelectionTypeSingle)
            {
                m_single.setSelected(true);
            }
			else if(eType == FormControlFormat.eSelectionTypeMulti)
            {
                m_multi.setSelected(true);
            }
			else if(eType == FormControlFormat.eSelectionTypeExtend)
            {
                m_extend.setSelected(true);
            }
		}
		m_3DShading.setSelected(m_format.is3DShading());
	}

	@Override
	public void set() throws Throwable
	{
        // An InvalidArgumentException is rethrown as a DialogDataException tied to the offending
        // field, and a failure on the input range stops set before the cell link or any later
        // property is written.
        try
        {
            // Text that StringHelpers.isNullOrEmpty rejects with its true flag is passed to the
            // format as null instead of as the typed string.
            m_format.setInputRange(StringHelpers.isNullOrEmpty(m_inputRange.getText(), true) ? null : m_inputRange.getText());
        }
        catch(InvalidArgumentException e)
        {
            throw new DialogDataException(m_inputRange, e);
        }
        
        try
        {
            // Same handling as the input range, with errors tied to the cell link field.
            m_format.setCellLink(StringHelpers.isNullOrEmpty(m_cellLink.getText(), true) ? null : m_cellLink.getText());
        }
        catch(InvalidArgumentException e)
        {
            throw new DialogDataException(m_cellLink, e);
        }
        
		if(m_format.isUsed(FormControlFormat.eDropDownLines))
        {
			m_format.setNumDropDownLines(m_dropDownLines.getInt());
        }

		if(m_format.isUsed(FormControlFormat.eSelectionType))
		{
			// If none of the three buttons is selected, setSelectionType is not called and the
			// format keeps its current type.
			if(m_single.isSelected())
            {
				m_format.setSelectionType(FormControlFormat.eSelectionTypeSingle);
            }
			else if(m_multi.isSelected())
            {
				m_format.setSelectionType(FormControlFormat.eSelectionTypeMulti);
            }
			else if(m_extend.isSelected())
            {
				m_format.setSelectionType(FormControlFormat.eSelectionTypeExtend);
            }
		}

		// Shading is written without an isUsed check, unlike the drop-down and selection-type
		// properties.
		m_format.set3DShading(m_3DShading.isSelected());
	}
}
