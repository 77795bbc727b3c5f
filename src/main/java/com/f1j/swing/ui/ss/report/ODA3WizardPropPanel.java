/*
 * Wizard page that configures an ODA3 data source through a button, shows the resulting
 * configuration text in a read-only box, and enables the wizard's Finish button only after
 * configuration has succeeded. Button clicks go through the inner listener to the design model's
 * configureDataSource. Its result is folded into a sticky flag, and update reads that flag to
 * choose the text and the Finish state.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.swing.tools.ScrollText;
import com.f1j.util.RscBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;

public class ODA3WizardPropPanel extends DataSourceWizardPropPagePanel {

	/**
	 * Sticky flag: once any attempt reports success it stays true, so a later failed attempt (true
	 * then false) still leaves Finish enabled.
	 */
	private boolean m_isConfigured = false;
	
	private JButton m_configButton;
	private ScrollText m_configText;

	public ODA3WizardPropPanel(DataSourceWizardPropPage wizard, RscBase rscBase) {
		super(wizard, rscBase, 1073742139);
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		m_configButton = getJButton(1073873042);
		m_configButton.addActionListener(new InnerActionListener());
		
		m_configText = getScrollText(1073873179);
		m_configText.setEditable(false);
		
		// Runs only after the button and text controls exist, so the page opens with the resource
		// placeholder text and Finish disabled.
		update();
	}
	
	@Override
	public void set() throws Throwable {}
	
	/*
	 * The Finish button is enabled after the data source is configured.
	 */
	void update(){
		if(m_isConfigured){
			m_configText.setText(m_wizData.getOda3DesignModel().getConfigurationText());
			m_wizard.setFinish(true);
		} else {
			m_configText.setText(getResources().getString(1073742140));
			m_wizard.setFinish(false);
		}
	}
	
	private class InnerActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == m_configButton){
				// Configure the data source
				try {
					boolean isConfigured = m_wizData.getOda3DesignModel().configureDataSource();
					m_isConfigured = (m_isConfigured || isConfigured); // Maintain state
					update();					
				} catch (IOException e1) {
					// IOException and InterruptedException both leave the flag and display
					// unchanged and only show the error.
					showError(e1);
				} catch (InterruptedException e1) {
					showError(e1);
				}
			}
		}
		
	}

}
