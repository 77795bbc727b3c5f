/*
 * Builds a getting-started dialog by supplying two custom controls to the resource-driven Dialog
 * base: a header image panel and a body image panel. The body panel carries an HTML link to a
 * documentation address read from resources, plus an opt-out checkbox whose state isOptOut
 * reports. Activating the link launches an external HyperlinkHelper process with the link's URL.
 */
package com.f1j.swing.designer;

import com.f1j.swing.common.RscImageFactory;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class GettingStartedDlg extends Dialog {

	private final OptOutCheckBox m_optOut = new OptOutCheckBox();
	
	GettingStartedDlg(DesignFrame frame) {

		super(frame, true, 1073741969);
	}



	@Override
	public JComponent createCustomControl(RscDialog rc) {

		// Any control id not matched here falls through to the superclass factory below.
		switch( rc.m_nID ) {

		case 1073872914:
			return new ImagePanel( RscImageFactory.getImage(rc.m_rscBase, 1073741970) );

		case 1073872915: 
			{
				ImagePanel body = new ImagePanel( RscImageFactory.getImage(rc.m_rscBase, 1073741971) );
				String documentationSite = Designer.getInstance().ensureResources().getString(1073741972);
				// The body panel has no layout manager, so the link and checkbox appear at the
				// fixed bounds set in their own constructors.
				body.add( new Hyperlink( "<a href="+documentationSite+"><font color=\"#4F70AF\">" + documentationSite + "</font></a>") );
				// The single m_optOut instance is what isOptOut reads, so the checkbox added here
				// is the one whose state is reported.
				body.add( m_optOut );
				
				return body;
			}
		}

		return super.createCustomControl(rc);
	}


	public boolean isOptOut() {
		return m_optOut.isSelected();
	}

	
	class ImagePanel extends JPanel 
	{
		final Image m_image;

		public ImagePanel( Image image ) {
			// A null layout manager means every child must position itself with setBounds.
			super(null);
			m_image = image;
			setPreferredSize( new Dimension( m_image.getWidth(null), m_image.getHeight(null)) );
		}

		//this method is called automatically when the
		//repaint() method is invoked
		public void paintComponent(Graphics g) {
			if( m_image != null )
				g.drawImage(m_image, 0, 0, this );
			else
				super.paintComponent(g);
		}
	}

	private class Hyperlink extends JEditorPane {


		private Hyperlink( String hyperlink) {
			// Transparency lets the panel's painted image show behind the link text.
			setOpaque(false);
			// A JEditorPane with HTML content fires hyperlink events only while it is not
			// editable.
			setEditable(false);
			setContentType("text/html"); //$NON-NLS-1$
			setText(hyperlink);
			addHyperlinkListener( new HyperlinkActiveListener() );
			setBounds(32, 82, 300, 20);
		}
	}

	private class OptOutCheckBox extends JCheckBox {


		private OptOutCheckBox() {
			setOpaque(false);
			setBounds(32, 133, 20, 20);
		}
	}

	private class HyperlinkActiveListener implements HyperlinkListener
	{
		//Open the link target when the hyperlink is activated
		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			// Only a click (ACTIVATED) opens the link; hover events (ENTERED, EXITED) are ignored.
			if( e.getEventType() ==  HyperlinkEvent.EventType.ACTIVATED ) {

				Runtime runTime = Runtime.getRuntime();
				if(runTime != null){

					try {
						runTime.exec("HyperlinkHelper "+e.getURL());
					}
					catch(Throwable th) {
						// A launch failure is only printed; the dialog stays open.
						th.printStackTrace();
					}
				}
			}
		}
	}
}
