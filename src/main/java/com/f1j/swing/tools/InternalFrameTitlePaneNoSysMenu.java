/*
 * Draws an internal-frame title bar with no system menu. installTitlePane sets up only defaults,
 * layout and buttons, and the system-menu hooks and enableActions do nothing. paintComponent fills
 * the bar with the selected or unselected title colour, then draws the title left-aligned at x=2.
 * The title is cut with "..." so it ends before the first button the frame enables.
 */
package com.f1j.swing.tools;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;

public class InternalFrameTitlePaneNoSysMenu extends BasicInternalFrameTitlePane
{
public InternalFrameTitlePaneNoSysMenu(JInternalFrame w) {
	super(w);
}

/**
 * Only defaults, layout and the buttons, which the layout places and the title stops before, are
 * installed here; no system menu is assembled.
 */
protected void installTitlePane() {
	installDefaults();
	setLayout(createLayout());
	createButtons();
}

protected void addSystemMenuItems(javax.swing.JMenu menu){
}

protected void showSystemMenu(){
}

/**
 * Paints the TitlePane
 */
public void paintComponent(Graphics g) {
	paintTitleBackground(g);
	if (frame.getTitle() != null) {
		boolean isSelected = frame.isSelected();
		Font f = g.getFont();
		g.setFont(getFont());
		if (isSelected)
			g.setColor(selectedTextColor);
		else
			g.setColor(notSelectedTextColor);

		// Center text vertically.
		FontMetrics fm = g.getFontMetrics();
		// Centres the text box vertically. For height 20, ascent 12, leading 0 and descent 4, the
		// baseline is (20+12-0-4)/2 = 14.
		int baseline = (getHeight() + fm.getAscent() - fm.getLeading() - fm
			.getDescent()) / 2;

		Rectangle rect = new Rectangle(0, 0, 0, 0);
		// The right limit comes from the first button the frame supports, checked in the order
		// iconify, maximize, close.
		if (frame.isIconifiable())
			rect = iconButton.getBounds();
		else if (frame.isMaximizable())
			rect = maxButton.getBounds();
		else if (frame.isClosable())
			rect = closeButton.getBounds();

		String title = frame.getTitle();
		// With no such button, or one at x=0, the limit becomes the frame width minus its right
		// inset.
		if (rect.x == 0)
			rect.x = frame.getWidth() - frame.getInsets().right;
		int itemWidth = rect.x;
		int baseX = 2;
		// Leaves 2 pixels on the left and 3 before the limit, so a button at x=100 allows 95
		// pixels of title.
		int titleW = itemWidth - baseX - 3;
		String clippedTitle = getTitle(frame.getTitle(), fm, titleW);
		g.drawString(clippedTitle, baseX, baseline);
		g.setFont(f);
	}
}
protected LayoutManager createLayout() {
    return new LocalTitlePaneLayout(this);
  }
    
protected void enableActions() {
}

protected javax.swing.JButton getCloseButton() {
   return closeButton;
}

protected JInternalFrame getFrame(){
  return frame;	
}	

protected javax.swing.JButton getIconButton() {
    return iconButton;
}

protected javax.swing.JButton getMaxButton(){
  return maxButton;	
} 

/**
 * Paints the background of the TitlePane
 */
protected void paintTitleBackground(Graphics g) {
  if (frame.isSelected()) {
    g.setColor(selectedTitleColor);
  } else {
    g.setColor(notSelectedTitleColor);
  }
  g.fillRect(0, 0, getWidth(), getHeight());
}

protected String getTitle(String text, FontMetrics fm, int itemWidth) {
    if (text == null || text.equals("")) {
      return "";
    }
    String clippedString = text;
    int stringWidth = SwingUtilities.computeStringWidth(fm, text);
    String dots = "...";
    // Starts from the width of "..." and adds character widths until they overflow; nChars is then
    // the number of characters that fit. With a limit of 50, dots 9 wide and 8-pixel characters,
    // the sum reaches 57 at the sixth character, so five characters plus "..." are kept.
    if (stringWidth > itemWidth) {
      int nChars = 0;
      int numDotWidth = SwingUtilities.computeStringWidth(fm, dots);
      stringWidth = numDotWidth;
      for (nChars = 0; nChars < text.length(); nChars++) {
        stringWidth += fm.charWidth(text.charAt(nChars));
        if (stringWidth > itemWidth) {
          break;
        }
      }
      clippedString = text.substring(0, nChars) + dots;
    }
    return clippedString;
  }  	
}
