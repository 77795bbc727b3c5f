package com.f1j.swing.tools;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

/**
 *	This button adds the feature that when the user hits RETURN, the button
 *	is pushed as if the mnemonic was pressed.
 *
 **/
public class JButton extends javax.swing.JButton
{
	/**
	 * Key events must be enabled, or processKeyEvent is never called and Enter would not click.
	 */
	public JButton()
	{
		// Turn on key stroke notification so when user hits RETURN, we get a notification
		// to process it as if it were the button's mnemonic.
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}
	
	public JButton(Icon icon)
	{
		super(icon);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}

	public JButton(String text)
	{
		super(text);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}

	public JButton(String text, Icon icon)
	{
		super(text, icon);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}

	// Listen for  key strokes events and act on RETURN
	protected void processKeyEvent(KeyEvent e)
	{
		// If user hits the Return key, then mimic like the button's mnemonic was pressed.
		if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			e.consume();
			doClick();
		}
		else	
			super.processKeyEvent(e);
	}

	// the standard width for this button
	int m_nStandardWidth = 50;

    // internal system dialog standard sizes
    Dimension m_standardSize;

	// allow someone to set a different standard width, but then
	// we will recompute standard sizes.
	public void setStandardWidth(int nWidth)
	{
		m_nStandardWidth = nWidth;
		// set to null so we will compute standard sizes again
		m_standardSize = null;
	}

	// compute the standard sizes for this button according to font metrics
	void checkStandardSize()
	{
		if (m_standardSize != null)
			return;

		// get the standard sizes and convert to local coordinate system.
		m_standardSize = new Dimension(m_nStandardWidth, 14);
		DlgUnits.dlusToPixels(this, m_standardSize);
		// by default the button adds 2x2 margin we want to get rid of.
		setMargin(new Insets(0, 0, 0, 0));
	}

	public Dimension getMinimumSize()
	{
		// Runs before the visibility check so the margin is set even while hidden. A hidden button
		// reports 0 by 0.
		checkStandardSize();
		if (!isVisible())
			return new Dimension(0, 0);
		// standard size has only text. if it has an icon than don't force it
		if (m_standardSize != null && getIcon() == null)
		{
			Dimension dimStandard = new Dimension(m_standardSize);
			FontMetrics fontMetrics = getFontMetrics(getFont());
			// widen to fit the text plus padding equal to the standard height
			int nButtonWidth = dimStandard.height + fontMetrics.stringWidth(getText());
			if (nButtonWidth > dimStandard.width)
				dimStandard.width = nButtonWidth;
			return dimStandard;
		}
		else
			return super.getMinimumSize();
	}
	
	public Dimension getPreferredSize(){
		// Preferred size is the minimum size, so layouts do not stretch the button.
		return getMinimumSize();
	}
	
    /**
     * If the button has no icon, it's max size depends primarily on the corresponding min size.
     */
    public Dimension getMaximumSize() {
        // Without an icon the button may widen but keeps the computed height.
        if (getIcon() == null) {
            return new Dimension(super.getMaximumSize().width, getMinimumSize().height);
        }
        else
        {
            return super.getMaximumSize();
        }
    }
}
