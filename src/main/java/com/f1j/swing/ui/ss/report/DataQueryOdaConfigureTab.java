/*
 * Shows an ODA data source's settings in one of two views: editable property rows, or a read-only
 * description. The design model's showEditProperties() decides which view is used.
 * createCustomControl builds a card panel that holds both views, init() switches to the matching
 * card, and afterInitLayout() fills it through update(). The configure button runs the model's
 * builder, refreshes the dialog's parameter tab when the builder reports a change, and then
 * refills this tab. set() rebuilds the model's properties from the panel rows before the base
 * set() runs.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.EPropertyEditorType;
import com.f1j.swing.tools.PropertiesPanel;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.RscDialog;
import com.f1j.util.StringHelpers;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DataQueryOdaConfigureTab extends DataQueryOdaTab
{
	private static final String PROP_PANEL 		    = "PropPanel";
	private static final String CONFIG_TEXT  	    = "ConfigText";
	private PropertiesPanel m_pnlProperties = null;
	private JButton m_configureButton = null;
	private JPanel m_cardPanel;
	private CardLayout m_cardLayout;
	private ScrollText m_configText;

	public DataQueryOdaConfigureTab(DataQueryOdaDlg dlg)
	{
		super(dlg,1073741938);
		// The properties panel is created here so it already exists when createCardPanel places it
		// on a card.
		m_pnlProperties = new PropertiesPanel(getJBook(),
									DialogResourceManager.tokenize(getImplString(1073742109)));
		m_configText = new ScrollText(10, 40);
		m_configText.setEditable(false);																  
	}

	@Override
    public JComponent createCustomControl(RscDialog dlg)
	{
		switch (dlg.m_nID)
		{
		case 1073873041:
			return createCardPanel();
		default:
			return super.createCustomControl(dlg);
		}
	}

	@Override
    public void init() throws Throwable
	{
		if (getDesignModel().showEditProperties()) {
			// This relies on createCardPanel having run first, because it assigns m_cardLayout and
			// m_cardPanel.
			m_cardLayout.show(m_cardPanel, PROP_PANEL);				
		} else {
			m_cardLayout.show(m_cardPanel, CONFIG_TEXT);						
		}
	}

	@Override
    protected void initLayout()
	{
		super.initLayout();
		// The button is looked up after the base layout has created it, and actionPerformed
		// matches event sources against this reference.
		m_configureButton = getJButton(1073873042);
	}

	@Override
    protected void afterInitLayout()
	{
		super.afterInitLayout();
		update();
	}
	
	@Override
    public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_configureButton)
		{
			try
			{
				invokeBuilder();
			}
			catch (Exception x)
			{
				showError(x);
			}
		}
		// The base handler still receives every event, configure button clicks included.
		super.actionPerformed(e);
	}
	
	
	private void update()
	{
		if (getDesignModel().showEditProperties()) {
			updateProps();
		} else {
			updateConfig();					
		}
	}
	
	private void updateProps()
	{
	    m_pnlProperties.clear();
		Properties p = getDesignModel().getProperties();
		Set<Object> keys = p.keySet();
		
		for (Object o : keys)
		{
			String sKey = o.toString();

			// UseServerAuthId never becomes a row, and set() writes back only the rows. So this
			// key, in any case, is left out of the Properties that set() passes to setProperties.
			if (!StringHelpers.equalsIgnoreCase(sKey, "UseServerAuthId"))
			    m_pnlProperties.addItem(sKey, getEditorType(sKey), p.getProperty(sKey), null);
		}		
	}

	private void updateConfig()
	{
		String description = getDesignModel().getDescription();
		// An empty description is treated like null: the placeholder resource text is shown and
		// the text area is disabled.
		if (description != null && description.length() > 0) {
			m_configText.setText(description);
			m_configText.setEnabled(true);			
		} else {
			m_configText.setText(getResources().getString(1073741939));
			m_configText.setEnabled(false);						
		}		
	}
	
	
	@Override
    public void set() throws Throwable
	{
		if (getDesignModel().showEditProperties()) {
			int c = m_pnlProperties.getPropertyCount();
	
			// A fresh Properties is built only from the panel rows and replaces the model's
			// properties wholesale.
			Properties props = new Properties();
			for (int i = 0; i < c; i++)
				props.put(getPropertyName(i), getPropertyValue(i));
		
			getDesignModel().setProperties(props);			
		}
		super.set();
	}
	
	private String getPropertyName(int row)
	{
		return m_pnlProperties.getItemNode(row);
	}
	
	private String getPropertyValue(int row)
	{
		String s = m_pnlProperties.getItemText(row);
		// A null cell text becomes "", because Properties, as a Hashtable, throws on a null value.
		return s != null ? s : "";
	}

	private static EPropertyEditorType getEditorType(String key)
	{
		//TODO we need to handle a password entry better.
		return key.equals("Password") ? EPropertyEditorType.EPassword : EPropertyEditorType.ETextFieldString;	
	}
	
	private JPanel createCardPanel()  
	{
		// The cards are registered under PROP_PANEL and CONFIG_TEXT, the names that init() passes
		// to show().
		m_cardLayout = new CardLayout();
		m_cardPanel = new JPanel(m_cardLayout);
		JPanel propPanel = new JPanel();
		
		propPanel.setLayout(new BorderLayout());
		propPanel.add(m_pnlProperties,BorderLayout.CENTER);
		m_cardPanel.add(propPanel,PROP_PANEL);
		
		JPanel configPanel = new JPanel();
		configPanel.setLayout(new BorderLayout());
		configPanel.add(m_configText,BorderLayout.CENTER);
		m_cardPanel.add(m_configText, CONFIG_TEXT);     
	
		m_cardPanel.setVisible(true);
		return m_cardPanel;
	}

	private void invokeBuilder() throws Exception
	{
		//invoke the builder; if it reports a change the parameter list
		//is refreshed as well. This tab is refreshed in any case.
		if (getDesignModel().invokeBuilder())
		{
			((DataQueryOdaDlg)getDialog()).updateParameters();
		}
		update();
	}

}
