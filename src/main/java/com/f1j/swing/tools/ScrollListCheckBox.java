/*
 * Shows a scrollable column of check boxes in which one row at a time is highlighted and driven
 * from the keyboard. The outer scroll pane holds keyboard focus and passes key and focus events to
 * the inner Panel, which moves the highlight index, scrolls it into view and toggles the
 * highlighted box on space. The check boxes themselves never take focus; a left mouse press
 * highlights the row and hands focus back to the scroll pane. Clicks on any box are relayed as
 * ActionEvents to listeners registered through the outer class.
 */
package com.f1j.swing.tools;

import com.f1j.swing.common.JDKAdapter;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class ScrollListCheckBox extends JScrollPane
{
    /**
     * Lays the check boxes out one per row, padded with blank filler panels so at least
     * m_nVisibleRows rows always exist, and keeps the shared highlight state for all rows.
     */
    class Panel extends JPanel implements Scrollable, ActionListener
    {

	class Item extends JCheckBox
	{
	    /**
	     * Row position within the panel; it matches the component index because addItem inserts
	     * each box at position m_nItems, ahead of the fillers.
	     */
	    int	m_nIndex;

	    Item(int index, String text)
	    {
		super(text);
		m_nIndex = index;
		// Keeping the box unfocusable leaves focus on the scroll pane, which is where key events
		// arrive and get forwarded to the panel.
		JDKAdapter.getJDKAdapter().setFocusable(this, false);
		setMargin(new Insets(0, 0, 0, 0));
		addActionListener(Panel.this);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	    }

	    /**
	     * Only a left-button press moves the highlight; the check box still handles the event
	     * first, so the click also toggles it.
	     */
	    public void processMouseEvent(MouseEvent mEvent)
	    {
		super.processMouseEvent(mEvent);
		if (mEvent.getID() == MouseEvent.MOUSE_PRESSED
		    && JDKAdapter.getJDKAdapter().getButton(mEvent) == MouseEvent.BUTTON1)
		{
		    Panel.this.setHighlight(m_nIndex);
		    ScrollListCheckBox.this.requestFocus();
		}
	    }

	    public Insets getInsets()
	    {
		return new Insets(0, +1, 0, +1);
	    }

	    public Insets getInsets(Insets insets)
	    {
		insets.right = 0;
		insets.bottom = 0;
		insets.left = 0;
		insets.top = 0;
		return insets;
	    }

	    public void paint(Graphics g)
	    {
		// The m_nItems bound keeps the highlight styling off when there are no items and the index
		// still holds its initial 0.
		boolean bHighlight = (m_nIndex == m_nHighlight && m_nIndex < m_nItems);

		setForeground(bHighlight ? SystemColor.textHighlightText : SystemColor.windowText);
		setBackground(bHighlight ? SystemColor.textHighlight : SystemColor.window);
		setOpaque(true);

		super.paint(g);

		// dotted focus rectangle around the highlighted item
		if (bHighlight && ScrollListCheckBox.this.hasFocus() && g instanceof Graphics2D)
		{
		    Graphics2D	g2d = (Graphics2D)g;

		    // XOR drawing keeps the dotted rectangle visible over the highlight colours; the dash
		    // pattern comes from the outer class's dashes array.
		    g2d.setXORMode(new Color(0, 0, 0));
		    g2d.setColor(Color.white);
		    g2d.setStroke(
			new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, dashes, 0));
		    g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	    }
	}

	int		m_nVisibleRows, m_nItems;
	/**
	 * Index of the highlighted row; it starts at 0 even when the list is empty, so callers that
	 * repaint it depend on at least one component existing, which checkLayout guarantees while
	 * m_nVisibleRows is positive.
	 */
	int		m_nHighlight = 0;

	Vector		m_actionListeners;
	/**
	 * Row height measured from a throwaway box holding a single space, used by getRowHeight until
	 * a real item exists.
	 */
	int		m_nItemHeight = new Item(0, " ").getPreferredSize().height;

	Panel()
	{
	    // Zero rows and one column gives a single column that grows with each added component,
	    // every row sized equally.
	    setLayout(new GridLayout(0, 1, 0, 0));
	    m_nVisibleRows = 4;
	    m_actionListeners = new Vector();
	    checkLayout();
	}
 
	public void paint(Graphics g)
	{
	    setForeground(SystemColor.windowText);
	    setBackground(SystemColor.window);
	    setOpaque(true);
	    super.paint(g);
	}

	/**
	 * Arrow, page, home and end keys move the highlight within 0..m_nItems-1; page keys jump by
	 * m_nVisibleRows.
	 */
	protected void processKeyEvent(KeyEvent event)
	{
	    if (event.getID() == KeyEvent.KEY_PRESSED)
	    {
		int	nOld = m_nHighlight;

		switch (event.getKeyCode())
		{
		case KeyEvent.VK_HOME:
		    m_nHighlight = 0;
		    break;

		case KeyEvent.VK_DOWN:
		    if (m_nHighlight < m_nItems - 1)
			m_nHighlight += 1;
		    break;

		case KeyEvent.VK_UP:
		    if (m_nHighlight > 0)
			m_nHighlight -= 1;
		    break;

		case KeyEvent.VK_PAGE_DOWN:
		    // With highlight 2, 4 visible rows and 10 items this gives min(6, 9) = 6; with no
		    // items the outer max clamps the -1 to 0.
		    m_nHighlight = Math.max(0, Math.min(m_nHighlight + m_nVisibleRows, m_nItems - 1));
		    break;

		case KeyEvent.VK_PAGE_UP:
		    m_nHighlight = Math.max(m_nHighlight - m_nVisibleRows, 0);
		    break;

		case KeyEvent.VK_END:
		    m_nHighlight = Math.max(m_nItems - 1, 0);
		    break;

		// Space is always consumed, even with no items, so the scroll pane never sees it.
		case KeyEvent.VK_SPACE:
		    if (m_nHighlight < m_nItems)
			((JCheckBox)getComponent(m_nHighlight)).doClick();

		    event.consume();
		    break;
		}

		// Arrow keys are consumed only when the highlight actually moved, so at either end they
		// fall through to the scroll pane's own key handling.
		if (m_nHighlight != nOld)
		{
		    ensureIndexIsVisible(m_nHighlight);
		    getComponent(nOld).repaint();
		    getComponent(m_nHighlight).repaint();
		    event.consume();
		}
	    }
	}

	/**
	 * Repaints the highlighted row so its dotted focus rectangle appears or disappears with the
	 * outer pane's focus.
	 */
	public void processFocusEvent(FocusEvent fEvent)
	{
	    getComponent(m_nHighlight).repaint();
	}

	/**
	 * The scroll bar getters here resolve to the enclosing ScrollListCheckBox, so its bars follow
	 * the enabled state too.
	 */
	public void setEnabled(boolean enabled)
	{
	    super.setEnabled(enabled);
	    int	n = getItemCount();
	    for (int i = 0; i < n; i++)
	    {
		JCheckBox check = getItem(i);
		check.setEnabled(enabled);
	    }

	    JScrollBar bar = getHorizontalScrollBar();
	    if (bar != null)
		bar.setEnabled(enabled);
		
	    bar = getVerticalScrollBar();
	    if (bar != null)
		bar.setEnabled(enabled);
	}

	/**
	 * Repaints both the old and the new row so the highlight colours move between them.
	 */
	public void setHighlight(int nIndex)
	{
	    assert(nIndex >= 0 && nIndex < m_nItems);
	    int	nOld = m_nHighlight;
	    m_nHighlight = nIndex;
	    getComponent(nOld).repaint();
	    getComponent(m_nHighlight).repaint();
	}

	public void ensureIndexIsVisible(int index)
	{
	    Rectangle	rectVis = getVisibleRect();
	    Rectangle	rectIdx = getComponent(index).getBounds();
	    if (!rectVis.contains(rectIdx))
	    {
		// Scrolling up puts the row at the top; otherwise the row ends up as the last visible one:
		// index 7 with 4 visible rows puts row 4 at the top, showing rows 4 to 7.
		int	nFirstyy = (index <= getFirstVisibleIndex()) ? index : Math.max(0, index - m_nVisibleRows + 1);
		Point	wherepoint = getComponent(nFirstyy).getLocation();
		// getViewport is the enclosing scroll pane's viewport, whose view is this panel.
		getViewport().setViewPosition(new Point(0, wherepoint.y));
		repaint();
	    }
	}

	public void actionPerformed(ActionEvent e)
	{
	    fireActionEvent(e);
	}

	public void addActionListener(ActionListener l)
	{
	    m_actionListeners.addElement(l);
	}

	public void removeActionListener(ActionListener l)
	{
	    m_actionListeners.removeElement(l);
	}

	/**
	 * Relays each check box's ActionEvent unchanged to every registered listener, in the order
	 * they were added.
	 */
	public void fireActionEvent(ActionEvent e)
	{
	    int n = m_actionListeners.size();
	    for (int i = 0; i < n; i++)
	    {
		ActionListener l = (ActionListener)m_actionListeners.elementAt(i);
		l.actionPerformed(e);
	    }
	}

	/**
	 * Inserting at m_nItems keeps the boxes ahead of the fillers; checkLayout then drops a surplus
	 * trailing filler, e.g. 4 fillers plus a new box become box plus 3 fillers.
	 */
	public JCheckBox addItem(String str)
	{
	    JCheckBox	check = new Item(m_nItems, str);
	    super.add(check, m_nItems);
	    m_nItems++;
	    checkLayout();
	    return check;
	}

	public void checkLayout()
	{
	    Component	comp;

	    // fill up with empty panels so that at least m_nVisibleRows rows exist
	    for (; getComponentCount() < m_nVisibleRows;)
	    {
		comp = new JPanel();
		comp.setBackground(SystemColor.window);
		add(comp);
	    }

	    // Trims from the end down to max(items, visible rows), so only fillers past the last item
	    // are removed.
	    for (int n = Math.max(m_nItems, m_nVisibleRows); getComponentCount() > n;)
		remove(getComponent(n));
	}

	public Insets getInsets()
	{
	    return new Insets(0, +1, 0, +1);
	}

	public Insets getInsets(Insets insets)
	{
	    insets.right = 2;
	    insets.bottom = 2;
	    insets.left = 2;
	    insets.top = 2;
	    return insets;
	}

	/**
	 * With items present the viewport height is exactly m_nVisibleRows rows; an empty list falls
	 * back to the panel's preferred size.
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
	    Dimension	dim = getPreferredSize();

	    if (getItemCount() > 0)
		dim.height = getRowHeight() * m_nVisibleRows;

	    return dim;
	}

	/**
	 * Vertical scrolling snaps to row boundaries using the first visible row's position.
	 */
	public int getScrollableUnitIncrement(Rectangle rect, int orientation, int direction)
	{
	    if (orientation == SwingConstants.HORIZONTAL)
	    {
		Font f = getFont();
		return f != null ? f.getSize() : 1;
	    }

	    int	nFirstyy = getFirstVisibleIndex();
	    if (nFirstyy == -1 || getCellLocation(nFirstyy) == null)
		return 0;

	    Point	wherepoint = getCellLocation(nFirstyy);
	    int		nRowh = getRowHeight();

	    // Scrolling down with 20 px rows and the view top at 45 inside row 2 (which starts at 40)
	    // returns 20 - 5 = 15, bringing row 3 to the top.
	    if (direction > 0)
		return nRowh - (rect.y - wherepoint.y);

	    // Already aligned: step up one full row unless the top row is the first; not aligned:
	    // return the offset so the partial row lines up.
	    if (wherepoint.y == rect.y)
		return nFirstyy != 0 && getCellLocation(nFirstyy - 1) != null ? nRowh : 0;

	    return rect.y - wherepoint.y;
	}

	public int getScrollableBlockIncrement(Rectangle rect, int orientation, int direction)
	{
	    return orientation == SwingConstants.VERTICAL ? rect.height : rect.width;
	}

	/**
	 * Stretch to the viewport width only when it is wider than the panel wants, otherwise let the
	 * pane scroll horizontally.
	 */
	public boolean getScrollableTracksViewportWidth()
	{
	    Component comp;
	    return (comp = getParent()) instanceof JViewport
		? ((JViewport)comp).getWidth() > getPreferredSize().width
		: false;
	}

	public boolean getScrollableTracksViewportHeight()
	{
	    Component comp;
	    return (comp = getParent()) instanceof JViewport
		? ((JViewport)comp).getHeight() > getPreferredSize().height
		: false;
	}

        public JCheckBox getItem(int index) 
        { 
            return (JCheckBox)getComponent(index); 
        }

        public int getItemCount() 
        { 
            return m_nItems; 
        }

	/**
	 * Every row shares one height, so the first item's preferred height stands for all of them.
	 */
	public int getRowHeight()
	{
	    return getItemCount() > 0 ? getItem(0).getPreferredSize().height : m_nItemHeight;
	}

	public int getFirstVisibleIndex()
	{
	    return locationToIndex(getVisibleRect().getLocation());
	}

	public Point getCellLocation(int index)
	{
	    return index >= 0 && index < getItemCount() ? getItem(index).getLocation() : null;
	}

	/**
	 * Divides by the row height, so y = 45 with 20 px rows gives index 2; -1 when the height is
	 * not positive.
	 */
	public int locationToIndex(Point pt)
	{
	    int	n;
	    return (n = getRowHeight()) > 0 ? pt.y / n : -1;
	}

	public void setVisibleRows(int nRows)
	{
	    m_nVisibleRows = nRows;
	    checkLayout();
	}

	/**
	 * Applies the font to the current children, fillers included, without changing the panel's own
	 * font.
	 */
	public void setFont(Font f)
	{
	    Component comps[] = getComponents();
	    for (int i = comps.length; i-- > 0;)
		comps[i].setFont(f);
	}
    }

    /**
     * One pixel on, one pixel off: the dotted focus rectangle pattern.
     */
    static final float[]      dashes = { 1.0f, 1.0f };

    Panel m_panel;

    /**
     * The scroll bars are made unfocusable and the pane focusable so keystrokes reach this
     * component's processKeyEvent.
     */
    public ScrollListCheckBox()
    {
        setViewportView(m_panel = new Panel());
	m_panel.setFont(getFont());

	JDKAdapter.getJDKAdapter().setFocusable(getHorizontalScrollBar(), false);
	JDKAdapter.getJDKAdapter().setFocusable(getVerticalScrollBar(), false);
        JDKAdapter.getJDKAdapter().setFocusable(this, true);

	enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * The panel gets the first look at each key; anything it leaves unconsumed goes to the normal
     * scroll pane handling.
     */
    protected void processKeyEvent(KeyEvent event)
    {
	m_panel.processKeyEvent(event);
	if (!event.isConsumed())
	    super.processKeyEvent(event);
    }

    public void processFocusEvent(FocusEvent fEvent)
    {
	super.processFocusEvent(fEvent);
	m_panel.processFocusEvent(fEvent);
    }

    public void addActionListener(ActionListener l)
    {
	m_panel.addActionListener(l);
    }

    public JCheckBox addItem(String str)
    {
	return m_panel.addItem(str);
    }

    public void checkLayout()
    {
	m_panel.checkLayout();
    }

    public boolean isItemSelected(int nIndex)
    {
	return m_panel.getItem(nIndex).isSelected();
    }

    public int getItemCount()
    {
	return m_panel.getItemCount();
    }

    public int getSelectedCount()
    {
        int nSel = 0;
	for (int n = getItemCount(); n-- > 0;)
	    if (isItemSelected(n))
		nSel++;
	return nSel;
    }

    public JCheckBox getCheckBox(int nIndex)
    {
	return m_panel.getItem(nIndex);
    }

    /**
     * Matches by identity against each check box, so only an object returned from addItem or
     * getCheckBox is found.
     */
    public int findItem(Object obj)
    {
	for (int i = 0, n = getItemCount(); i < n; i++)
            if (obj == getCheckBox(i))
		return i;
	return -1;
    }

    public void removeActionListener(ActionListener l)
    {
	m_panel.removeActionListener(l);
    }

    public void setEnabled(boolean enabled)
    {
	super.setEnabled(enabled);
	m_panel.setEnabled(enabled);
    }

    public void setFont(Font f)
    {
	// m_panel stays null until the constructor assigns it, so font changes arriving before then
	// are skipped.
	if (m_panel != null)
	    m_panel.setFont(f);
    }

    public void setItemSelected(int nIndex, boolean bSelected)
    {
	m_panel.getItem(nIndex).setSelected(bSelected);
    }

    public void setVisibleRows(int visibleRows)
    {
	m_panel.setVisibleRows(visibleRows);
    }
    
    /**
     * Width is the list's preferred width plus room for a vertical scroll bar; height comes from
     * the scroll pane's own calculation.
     */
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();
        preferredSize.width = getVerticalScrollBar().getPreferredSize().width + m_panel.getPreferredSize().width;
        return preferredSize;
    }
    
}
