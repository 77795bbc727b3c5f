package com.f1j.swing.tools;

import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.RscBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;

/**
 * A dialog of one <code>PropertiesPanel</code> over OK, Cancel and Apply. Subclasses fill the
 * rows with addItem, usually in init, and read them back by index before applying.
 */
public class PropertiesDialog extends Dialog
{
	private final PropertiesPanel m_pnlProperties;

	/**
	 * @param strHeadings the column headings as one ';'-delimited string, {"Property", "Value"}
	 * @param iconsToShow decides which edit-icons are shown, may be null
	 */
	public PropertiesDialog(Component parent, JBook book, String strTitle, String strHeadings,
							PropertiesPanel.PropertyIconsToShow iconsToShow)
	{
		super(parent, book.getAdapter(), (RscBase)null, strTitle, true) ;

		m_pnlProperties = new PropertiesPanel(book, DialogResourceManager.tokenize(strHeadings), iconsToShow) ;
	}

	/**
	* Lays out the panel over the buttons; there is no layout resource.
	*/
	protected void initLayout()
	{
		super.initLayout() ;

		javax.swing.JPanel buttons = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT)) ;
		buttons.add(getOkButton()) ;
		buttons.add(getCancelButton()) ;
		buttons.add(getApplyButton()) ;
		// The buttons report to the dialog, as the resource manager would have them do.
		((AbstractButton)getOkButton()).addActionListener(this) ;
		((AbstractButton)getCancelButton()).addActionListener(this) ;
		((AbstractButton)getApplyButton()).addActionListener(this) ;

		javax.swing.JPanel content = new javax.swing.JPanel(new BorderLayout(0, 4)) ;
		content.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7)) ;
		content.add(m_pnlProperties, BorderLayout.CENTER) ;
		content.add(buttons, BorderLayout.SOUTH) ;
		setContentPane(content) ;
		pack() ;
	}

	/**
	* Adds a row.
	* @param strName the property name
	* @param type the type of editor of the value
	* @param strValue the value, may be null
	* @param choices null or the values offered by the editor
	*/
	protected void addItem(String strName, EPropertyEditorType type, String strValue, String[] choices)
	{
		m_pnlProperties.addItem(strName, type, strValue, choices) ;
	}

	/**
	* Removes every row.
	*/
	public void clear()
	{
		m_pnlProperties.clear() ;
	}

	protected int getItemCount()
	{
		return m_pnlProperties.getPropertyCount() ;
	}

	protected String getItemName(int index)
	{
		return m_pnlProperties.getItemNode(index) ;
	}

	/**
	* @return the value of row index, as its editor shows it
	*/
	protected String getItemText(int index)
	{
		return m_pnlProperties.getItemText(index) ;
	}
}
