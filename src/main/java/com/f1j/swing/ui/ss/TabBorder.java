/*
 * Dialog tab for editing the six border edges of a spreadsheet format: left, top, right, bottom,
 * inside horizontal and inside vertical. TabBorder keeps a working copy of each edge in parallel
 * arrays indexed 0 to 5. init() loads these from the BorderFormat, the buttons and clicks on the
 * Sample preview edit them, and set() writes them back. The Sample inner panel draws the copy
 * through a BorderPainter and maps mouse clicks onto edges. createCustomControl and initLayout
 * must build the controls before init runs, because init and updateCtrls use them without null
 * checks.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.BorderPainter;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Range;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.tools.ColorPicker2;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

class TabBorder extends Tab implements ActionListener
{

	/**
	 * Used for a cell format reached through a cell selection, so init derives the inside edges
	 * from the selected range.
	 */
	TabBorder(TabDialog tabDialog, CellFormat cellFormat)
	{
		this(tabDialog, cellFormat, true);
	}

	TabBorder(TabDialog tabDialog, CellFormat cellFormat, boolean isCellSelection)
	{
		this(tabDialog, cellFormat, null, isCellSelection);
	}

	TabBorder(TabDialog tabDialog, CellFormat cellFormat, ExtendedFormat extendedFormat)
	{
		this(tabDialog, cellFormat, extendedFormat, true);
	}

	/**
	 * Either cellFormat or extendedFormat must be non-null, because getBorderFormat is called here
	 * to read the color picker layout and would otherwise dereference null.
	 */
	private TabBorder(TabDialog tabDialog, CellFormat cellFormat,
			ExtendedFormat extendedFormat, boolean isCellSelection)
	{
		super(tabDialog, 1073741932);

		m_Sample = new Sample(this, tabDialog.getAdapter());

		m_format = cellFormat;
		m_extendedFormat = extendedFormat;
		m_isCellSelection = isCellSelection;
		m_layout = getBorderFormat().getBorderColorPickerLayout();

		// Without a CellFormat (the extended-format path) clearing to undefined is off until
		// setUndefinedAlwaysAllowed turns it on.
		m_isUndefinedAlwaysAllowed =  (cellFormat == null) ? false : cellFormat.isUndefinedAlwaysAllowed();
		return;
	}

	void setUndefinedAlwaysAllowed(boolean b)
	{
		m_isUndefinedAlwaysAllowed = b;
		return;
	}
	
	/**
	 * The other format is nulled because getBorderFormat prefers m_format, so a stale m_format
	 * would hide a newly set extended format.
	 */
	void setFormat(CellFormat cellFormat)
	{
		m_format = cellFormat; 
		m_extendedFormat = null;
		return;
	}

	void setFormat(ExtendedFormat extendedFormat)
	{
		m_format = null;
		m_extendedFormat = extendedFormat;
		return;
	}
	
	/**
	 * m_format wins when both are set; the setFormat overloads keep exactly one of them non-null.
	 */
	private BorderFormat getBorderFormat()
	{
		return m_format != null ? m_format.border() : m_extendedFormat.getBorderFormat();
	}

	protected void initLayout()
	{
		super.initLayout();
		// The Clear button is looked up here rather than in createCustomControl, so init can show
		// or hide it.
		m_btnClear = getResourceManager().getJButton(1073873038);
		return;
	}

	private JButton getButton(RscDialog rscDialog, int nID)
	{
		// Width is forced to the preferred height so each icon button is square.
		JButton b = new JButton(RscImageFactory.getImageIcon(rscDialog.m_rscBase, nID, getBackground()));
		Dimension d = b.getPreferredSize();
		d.width = d.height;
		b.setPreferredSize(d);
		return b;
	}

	/**
	 * nStyle is the edge index, so the button is also registered in m_btns at the slot matching
	 * m_styles, m_colors and m_bUndefs.
	 */
	private JToggleButton getToggleButton(RscDialog rscDialog, int nID, int nStyle)
	{
		m_btns[nStyle] = new JToggleButton(RscImageFactory.getImageIcon(rscDialog.m_rscBase, nID, getBackground()));
		Dimension d = m_btns[nStyle].getPreferredSize();
		d.width = d.height;
		m_btns[nStyle].setPreferredSize(d);
		return m_btns[nStyle];
	}

	public JComponent createCustomControl(RscDialog rscDialog)
	{
		// IDs not handled here fall through to the superclass; the Sample panel already exists
		// from the constructor and is returned as is.
		switch (rscDialog.m_nID)
		{
		case 1073873025:
			m_bscStyle = new BorderStylePicker(getGroup(), getJBook().getBook());
			return m_bscStyle;

		case 1073873032:
			m_btnCross = getButton(rscDialog, 1073741939);
			return m_btnCross;

		case 1073873031:
			m_btnOutline = getButton(rscDialog, 1073741937);
			return m_btnOutline;

		case 1073873030:
			m_btnNone = getButton(rscDialog, 1073741935);
			return m_btnNone;

		case 1073873029:
			return m_Sample;

		case 1073873027:
			m_colorPicker = new ColorPicker2(getGroup(), m_layout, m_layout.getDefaultColor(), false);
			m_colorPicker.setOpaque(false);
			return m_colorPicker;

		case 1073873033:
			return getToggleButton(rscDialog, 1073741936, 1);

		case 1073873036:
			return getToggleButton(rscDialog, 1073741941, 0);

		case 1073873037:
			return getToggleButton(rscDialog, 1073741943, 2);

		case 1073873035:
			return getToggleButton(rscDialog, 1073741940, 3);

		case 1073873034:
			return getToggleButton(rscDialog, 1073741938, 4);

		case 1073872948:
			return getToggleButton(rscDialog, 1073741942, 5);
		}
		return super.createCustomControl(rscDialog);
	}

	/**
	 * An undefined edge reads as NONE so that the working style array never holds null.
	 */
	private BorderFormat.EStyle getStyle(BorderFormat.EProperty borderProperty)
	{
		if (!getBorderFormat().isUndefined(borderProperty))
		{
			return getBorderFormat().getStyle(borderProperty);
		}
		return BorderFormat.EStyle.NONE;
	}

	/**
	 * Undefined edges are skipped, so the format keeps its current value for them, or stays
	 * undefined after undefineAll in set().
	 */
	private void set(int nIndex)
	{
		if (!m_bUndefs[nIndex])
		{
			BorderFormat.EStyle s = m_styles[nIndex];
			getBorderFormat().setStyleAndColor(getBorderProperty(nIndex), s, m_colors[nIndex]);
		}
	}

	/**
	 * Snapshots one edge from the format into the working arrays; the color is read even when the
	 * edge is undefined.
	 */
	private void set(BorderFormat.EProperty borderProperty, int nIndex)
	{
		m_bUndefs[nIndex] = getBorderFormat().isUndefined(borderProperty);
		m_styles[nIndex] = getStyle(borderProperty);
		m_colors[nIndex] = getBorderFormat().getBorderColor(borderProperty);
		return;
	}

	/**
	 * The color is left untouched; only the style and the undefined flag change.
	 */
	private void setUndefined(int nIndex)
	{
		m_bUndefs[nIndex] = true;
		m_styles[nIndex] = BorderFormat.EStyle.NONE;
		return;
	}

	public void init() throws Throwable
	{
		// Clear is shown only when undefined borders are always allowed.
		m_btnClear.setVisible(m_isUndefinedAlwaysAllowed);

		set(BorderFormat.eBorderLeft, 0);
		set(BorderFormat.eBorderTop, 1);
		set(BorderFormat.eBorderRight, 2);
		set(BorderFormat.eBorderBottom, 3);
		// For a cell selection, inside edges apply only when the first selected area spans more
		// than one row or column, and never when undefined is always allowed. Example: a selection
		// of one row and three columns gives m_bMultiRows false and m_bMultiCols true, so only the
		// vertical inside button is enabled and the cross button is disabled.
		if (m_isCellSelection)
		{
			m_bMultiRows = false;
			m_bMultiCols = false;
			if (getBookModel().getSelectedRange().getAreaCount() > 0)
			{
				if (!m_isUndefinedAlwaysAllowed)
				{
					Range range = getBookModel().getSelectedRange().getArea(0);
					m_bMultiRows = range.getRow1() != range.getRow2();
					m_bMultiCols = range.getCol1() != range.getCol2();
				}
			}
		}
		else
		{
			// For a style rather than a selection, inside edges apply when the format already uses
			// them.
			m_bMultiRows = getBorderFormat().isUsed(BorderFormat.eBorderInsideHoriz);
			m_bMultiCols = getBorderFormat().isUsed(BorderFormat.eBorderInsideVert);
		}
		m_btnCross.setEnabled(m_bMultiRows && m_bMultiCols);
		m_btns[5].setEnabled(m_bMultiCols);
		m_btns[4].setEnabled(m_bMultiRows);
		// Inside edges start as defined NONE with the layout's default color, and are loaded from
		// the format only when they apply.
		m_bUndefs[4] = false;
		m_styles[4] = BorderFormat.EStyle.NONE;
		OfficeColor c = m_layout.getDefaultColor();
		m_colors[4] = c;
		if (m_bMultiRows)
		{
			set(BorderFormat.eBorderInsideHoriz, 4);
		}
		m_bUndefs[5] = false;
		m_styles[5] = BorderFormat.EStyle.NONE;
		m_colors[5] = c;
		if (m_bMultiCols)
		{
			set(BorderFormat.eBorderInsideVert, 5);
		}

		// THIN is the fallback. Each non-NONE edge overwrites it in turn, so the highest-index
		// styled edge decides the picker's style.
		m_bscStyle.setStyle(BorderFormat.EStyle.THIN);
		for (int j = 0; j < m_styles.length; j++)
			if (m_styles[j] != BorderFormat.EStyle.NONE)
			{
				m_bscStyle.setStyle(m_styles[j]);
			}

		// The picker starts at the default color. Each edge whose stored color is a different
		// reference then re-reads its color from the format, and the last such edge wins.
		m_colorPicker.setColor(c);
		for (short i = 0; i < m_colors.length; i++)
			if (m_colors[i] != c)
			{
				m_colorPicker.setColor(getBorderFormat().getBorderColor(getBorderProperty(i)));
			}

		update();
	}

	/**
	 * Maps the working-array index to its BorderFormat property, in the same order as the k*Pos
	 * constants.
	 */
	private BorderFormat.EProperty getBorderProperty(int nIndex)
	{
		switch (nIndex)
		{
		case 0:
			return BorderFormat.eBorderLeft;

		case 1:
			return BorderFormat.eBorderTop;

		case 2:
			return BorderFormat.eBorderRight;

		case 3:
			return BorderFormat.eBorderBottom;

		case 4:
			return BorderFormat.eBorderInsideHoriz;

		case 5:
			return BorderFormat.eBorderInsideVert;
		}
		// With assertions disabled, an out-of-range index silently maps to the left edge.
		assert false : "Called getBorderProperty with an invalid index of " + nIndex;
		return BorderFormat.eBorderLeft;
	}

	private boolean isUndefined(int nIndex)
	{
		return m_bUndefs[nIndex];
	}

	private boolean hasMultiRows()
	{
		return m_bMultiRows;
	}

	private boolean hasMultiCols()
	{
		return m_bMultiCols;
	}

	public void set() throws Throwable
	{
		BorderFormat brdAttr = getBorderFormat();

		// After Clear, every edge is undefined first, so edges still marked undefined in the
		// arrays end up undefined in the format.
		if(m_isClearBorders)
		{
			brdAttr.undefineAll();
		}
		try
		{
			// The loop sits inside the try, so a failure on one edge stops the remaining edges
			// from being written.
			for (int i = 0; i < m_styles.length; i++)
			{
				set(i);
			}
		}
		catch (Throwable f1jexception)
		{
			// The logging call is inside an assert and runs only when assertions are enabled;
			// otherwise the exception is dropped.
			assert Debug.logExceptionAndAssert(f1jexception);
		}
		return;
	}

	private BorderFormat.EStyle getBorderStyle()
	{
		return m_bscStyle.getStyle();
	}

	private OfficeColor getBorderColor()
	{
		return m_colorPicker.getColor();
	}

	/**
	 * Refreshes the button states and redraws the preview; the picker-only events call just
	 * updateCtrls because the edges themselves did not change.
	 */
	private void update()
	{
		updateCtrls();
		m_Sample.repaint();
		return;
	}

	/**
	 * Clicking an edge that already has the picker's style turns it off and keeps its color;
	 * otherwise it takes the picker's style and color. Example: edge THIN with picker THIN gives
	 * NONE, while picker THICK gives THICK. Either way the edge becomes defined and the tab is
	 * marked modified.
	 */
	private void toggleStyle(int nIndex)
	{
		BorderFormat.EStyle style = getBorderStyle();
		if (m_styles[nIndex] == style)
		{
			m_styles[nIndex] = BorderFormat.EStyle.NONE;
		}
		else
		{
			m_styles[nIndex] = style;
			m_colors[nIndex] = getBorderColor();
		}
		m_bUndefs[nIndex] = false;
		update();
		setModified(true);
		return;
	}

	private BorderFormat.EStyle getStyle(int nIndex)
	{
		return m_styles[nIndex];
	}

	private OfficeColor getColor(int nIndex)
	{
		return m_colors[nIndex];
	}

	public void actionPerformed(ActionEvent actionEvent)
	{
		// None resets all six edges to defined NONE with the default color.
		if(actionEvent.getSource() == m_btnNone)
		{
			for(int i = 0; i < m_styles.length; i++)
			{
				m_styles[i] = BorderFormat.EStyle.NONE;
				m_colors[i] = m_layout.getDefaultColor();
				m_bUndefs[i] = false;
			}

			update();
		}
		else
		if(actionEvent.getSource() == m_btnOutline)
		{
			// Outline applies the picker's style and color to the four outer edges only (indices 0
			// to 3).
			for(int i = 0; i < 4; i++)
			{
				m_styles[i] = getBorderStyle();
				m_colors[i] = getBorderColor();
				m_bUndefs[i] = false;
			}

			update();
		}
		else
		if(actionEvent.getSource() == m_btnCross)
		{
			// Cross applies the picker's style and color to both inside edges, indices 4 and 5.
			m_styles[4] = getBorderStyle();
			m_colors[4] = getBorderColor();
			m_bUndefs[4] = false;
			m_styles[5] = getBorderStyle();
			m_colors[5] = getBorderColor();
			m_bUndefs[5] = false;
			update();
		}
		else
		if(actionEvent.getSource() == m_colorPicker)
		{
			updateCtrls();
		}
		else
		if(actionEvent.getSource() == m_bscStyle)
		{
			updateCtrls();
		}
		else
		if(actionEvent.getSource() == m_btnClear)
		{
			// Marks every edge undefined and records the request, so the next set() undefines the
			// whole format before writing.
			setUndefined(0);
			setUndefined(1);
			setUndefined(2);
			setUndefined(3);
			setUndefined(4);
			setUndefined(5);
			m_isClearBorders = true;
			update();
		}
		else
		{
			// Otherwise the source may be one of the six edge toggle buttons, whose position in
			// m_btns is the edge index.
			boolean bFound = false;
			for(int j = 0; j < m_btns.length; j++)
			{
				if(m_btns[j] != actionEvent.getSource())
				{
					continue;
				}

				toggleStyle(j);
				bFound = true;
				break;
			}

			// Every branch ends with exactly one call to super.actionPerformed.
			if(!bFound)
			{
				super.actionPerformed(actionEvent);
				return;
			}
		}
		super.actionPerformed(actionEvent);
		return;
	}

	/**
	 * A button shows as selected only when its edge is defined and matches both the picker's
	 * current style and color. Null or disabled buttons are left alone, so inside buttons that
	 * don't apply keep their state.
	 */
	private void setSelected(int nIndex)
	{
	    if(m_btns[nIndex] != null && m_btns[nIndex].isEnabled())
        {
		    m_btns[nIndex].setSelected(!m_bUndefs[nIndex] && getBorderStyle() == m_styles[nIndex] && getBorderColor() == m_colors[nIndex]);
        }
		return;
	}

	private void updateCtrls()
	{
		BorderFormat.EStyle style = getBorderStyle();
		OfficeColor color = getBorderColor();
		// Color has no meaning for NONE, so the picker is disabled then.
		m_colorPicker.setEnabled(style != BorderFormat.EStyle.NONE);
		boolean bUsed = false;
		for (int i = 0; i < m_btns.length; i++)
		{
			if (m_styles[i] != BorderFormat.EStyle.NONE)
			{
				bUsed = true;
			}
			setSelected(i);
		}

		// Cross is touched only when both inside edges apply, and is enabled unless both inside
		// buttons are already selected.
		if (m_bMultiCols && m_bMultiRows)
		{
			m_btnCross.setEnabled(!m_btns[4].isSelected() || !m_btns[5].isSelected());
		}
		// None is enabled only when some edge has a style other than NONE.
		m_btnNone.setEnabled(bUsed);
		// Outline is enabled unless all four outer buttons are already selected.
		m_btnOutline.setEnabled(!m_btns[0].isSelected() || !m_btns[1].isSelected() || !m_btns[2].isSelected() || !m_btns[3].isSelected());
		// The style picker receives the current color, presumably so its samples are drawn in it.
		m_bscStyle.setColor(color);
	}

	/**
	 * The three working arrays and m_btns run in parallel, indexed by the k*Pos edge constants.
	 */
	private final boolean m_bUndefs[] = new boolean[6];
	private final BorderFormat.EStyle m_styles[] = new BorderFormat.EStyle[6];
	private final OfficeColor m_colors[] = new OfficeColor[6];
    /**
     * Set by the Clear button and read by set().
     */
    private boolean m_isClearBorders = false; // clear borders
	private BorderStylePicker m_bscStyle;
	private final JToggleButton m_btns[] = new JToggleButton[6];
	private JButton m_btnNone;
	private JButton m_btnOutline;
	private JButton m_btnCross;
    private JButton m_btnClear; // button that allows clearing of border information
	/**
	 * Whether the inside horizontal and inside vertical edges apply; set in init and read by
	 * Sample for drawing and hit-testing.
	 */
	private boolean m_bMultiRows = false;
	private boolean m_bMultiCols = false;
	private final Sample m_Sample;
	private ColorPicker2 m_colorPicker;
	/**
	 * Edge indices shared by the working arrays, m_btns and getBorderProperty.
	 */
	private static final int kLeftPos = 0;
	private static final int kTopPos = 1;
	private static final int kRightPos = 2;
	private static final int kBottomPos = 3;
	private static final int kHorzPos = 4;
	private static final int kVertPos = 5;
	private CellFormat m_format;
	private ExtendedFormat m_extendedFormat;
	private final boolean m_isCellSelection;
	private final ColorPickerLayout m_layout;
	private boolean m_isUndefinedAlwaysAllowed;

	/**
	 * Preview of the working edges on a two-by-two cell grid; clicking near an edge toggles it
	 * through toggleStyle.
	 */
	private class Sample extends JPanel implements MouseListener
	{

		Sample(TabBorder tabBorder, Adapter adapter)
		{
			m_iLineWidth = -1;
			m_iLineHeight = -1;
			m_strText = null;
			m_rctLine = null;
			m_brdChooser = tabBorder;
			m_Adapter = adapter;
			m_brdPainter = new BorderPainter();
			// Three line positions per axis: left, middle and right columns, and top, middle and
			// bottom rows.
			m_brdPainter.allocBorders(3, 3);
			addMouseListener(this);
			m_strText = Resources.lockAndGetResources(adapter.getGroup()).getString(1073741933);

			return;
		}

		/**
		 * Draws the marker for an undefined edge as a filled rectangle with no outline.
		 */
		private void drawUndefRect(DC dc, int x, int y, int cx, int cy)
		{
			dc.setNullPen();
            dc.setFill(2, UIColor.lightGray, UIColor.white);
			dc.rectangle(x, y, cx, cy);
		}

		/**
		 * The band is two line-heights tall, centred vertically on y.
		 */
		private void drawHorzUndefRect(DC dc, int x, int y, int cx)
		{
			drawUndefRect(dc, x, y - m_iLineHeight, cx, m_iLineHeight * 2);
		}

		/**
		 * The band is two line-widths wide, centred horizontally on x.
		 */
		private void drawVertUndefRect(DC dc, int x, int y, int cy)
		{
			drawUndefRect(dc, x - m_iLineWidth, y, m_iLineWidth * 2, cy);
		}

		/**
		 * Centres the sample string in the box. Example: with cy 60, font height 16 and descent 4,
		 * the baseline is at y + 38 - 4 = y + 34.
		 */
		private void drawText(Graphics g, int x, int y, int cx, int cy)
		{
			if(m_strText != null)
			{
				FontMetrics fm = g.getFontMetrics();
				g.drawString(m_strText, x + (cx - fm.stringWidth(m_strText)) / 2, y + (cy + fm.getHeight()) / 2 - fm.getDescent());
			}
		}
		
		public void paint(Graphics g)
		{
			super.paint(g);
			// The adapter lock is held for the whole paint and released in finally, even if
			// drawing throws.
			m_Adapter.getLock();
    		try
    		{
                com.f1j.swing.common.DC dc = m_Adapter.getDC(this, g, m_Adapter, false);
                // Pixels per point are cached on the first paint, and the hit-test rectangles are
                // then sized from them.
                if(m_iLineWidth == -1)
                {
                	m_iLineWidth = dc.getPixelsPerPointX();
                }
                if(m_iLineHeight == -1)
                {
                	m_iLineHeight = dc.getPixelsPerPointY();
                }
                dc.setFill(UIColor.window);
                dc.setPen(64);
                Dimension dimension = getSize();
                dc.rectangle(0, 0, dimension.width, dimension.height);
                // Example at the preferred 160 by 80 with one pixel per point: nLeft 10, nTop 10,
                // nRight 149, nBottom 69, and the middle lines fall at x 79 and y 39.
                int nLeft = 10;
                int nTop = 10;
                int cx = m_iLineWidth;
                int cy = m_iLineHeight;
                int nRight = (dimension.width - 10) - cx;
                int nBottom = (dimension.height - 10) - cy;
                // Sample text is repeated once per preview cell, so its count follows which inside
                // edges apply.
                if(m_strText != null)
                {
                    cx = nRight - nLeft;
                    cy = nBottom - nTop;
                    int nHalfWidth = cx / 2;
                    int nHalfHeight = cy / 2;
                    if(m_brdChooser.hasMultiCols() && m_brdChooser.hasMultiRows())
                    {
                        drawText(g, nLeft, nTop, nHalfWidth, nHalfHeight);
                        drawText(g, nLeft + nHalfWidth, nTop, nHalfWidth, nHalfHeight);
                        drawText(g, nLeft, nTop + nHalfHeight, nHalfWidth, nHalfHeight);
                        drawText(g, nLeft + nHalfWidth, nTop + nHalfHeight, nHalfWidth, nHalfHeight);
                    } else
                    if(m_brdChooser.hasMultiCols())
                    {
                        drawText(g, nLeft, nTop, nHalfWidth, cy);
                        drawText(g, nLeft + nHalfWidth, nTop, nHalfWidth, cy);
                    } else
                    if(m_brdChooser.hasMultiRows())
                    {
                        drawText(g, nLeft, nTop, cx, nHalfHeight);
                        drawText(g, nLeft, nTop + nHalfHeight, cx, nHalfHeight);
                    } else
                    {
                        drawText(g, nLeft, nTop, cx, cy);
                    }
                }
                // Short guide ticks are drawn outside each corner of the grid, between the panel
                // edge and the border lines.
                dc.setPen(32774);
                dc.line(nLeft, m_iLineHeight, nLeft, nTop);
                dc.line(nLeft, nBottom, nLeft, dimension.height - 2 * m_iLineHeight);
                dc.line(m_iLineWidth, nTop, nLeft, nTop);
                dc.line(m_iLineWidth, nBottom, nLeft, nBottom);
                dc.line(nRight, m_iLineHeight, nRight, nTop);
                dc.line(nRight, nBottom, nRight, dimension.height - 2 * m_iLineHeight);
                dc.line(dimension.width - 2 * m_iLineWidth, nTop, nRight, nTop);
                dc.line(dimension.width - 2 * m_iLineWidth, nBottom, nRight, nBottom);
                if(m_brdChooser.hasMultiCols())
                {
                    int nMiddle = (nLeft + nRight) / 2;
                    dc.setPen(32774);
                    dc.line(nMiddle, m_iLineHeight, nMiddle, nTop);
                    dc.line(nMiddle, dimension.height - 2 * m_iLineHeight, nMiddle, nBottom);
                    if(m_brdChooser.isUndefined(5))
                    {
                        drawVertUndefRect(dc, nMiddle, nTop, nBottom - nLeft);
                    }
                }
                if(m_brdChooser.hasMultiRows())
                {
                    int nMiddle = (nTop + nBottom) / 2;
                    dc.setPen(32774);
                    dc.line(m_iLineWidth, nMiddle, nLeft, nMiddle);
                    dc.line(nRight, nMiddle, dimension.width - 2 * m_iLineWidth, nMiddle);
                    if(m_brdChooser.isUndefined(4))
                    {
                        drawHorzUndefRect(dc, nLeft, nMiddle, nRight - nLeft);
                    }
                }
                // Undefined outer edges are marked after the guides, so the markers sit over them.
                if(m_brdChooser.isUndefined(0))
                {
                    drawVertUndefRect(dc, nLeft, nTop, nBottom - nTop);
                }
                if(m_brdChooser.isUndefined(2))
                {
                    drawVertUndefRect(dc, nRight, nTop, nBottom - nTop);
                }
                if(m_brdChooser.isUndefined(1))
                {
                    drawHorzUndefRect(dc, nLeft, nTop, nRight - nLeft);
                }
                if(m_brdChooser.isUndefined(3))
                {
                    drawHorzUndefRect(dc, nLeft, nBottom, nRight - nLeft);
                }
                // The X arrays hold vertical lines: the first index is the row segment (0 or 1)
                // and the second the x position (left, inside vertical, right). Each line gets the
                // same style for both segments.
                m_brdPainter.m_borderStylesX[0][0] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(0));
                m_brdPainter.m_borderColorsX[0][0] = ColorImpl.fromAPI(m_brdChooser.getColor(0));
                m_brdPainter.m_borderStylesX[1][0] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(0));
                m_brdPainter.m_borderColorsX[1][0] = ColorImpl.fromAPI(m_brdChooser.getColor(0));
                m_brdPainter.m_borderStylesX[0][1] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(5));
                m_brdPainter.m_borderColorsX[0][1] = ColorImpl.fromAPI(m_brdChooser.getColor(5));
                m_brdPainter.m_borderStylesX[1][1] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(5));
                m_brdPainter.m_borderColorsX[1][1] = ColorImpl.fromAPI(m_brdChooser.getColor(5));
                m_brdPainter.m_borderStylesX[0][2] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(2));
                m_brdPainter.m_borderColorsX[0][2] = ColorImpl.fromAPI(m_brdChooser.getColor(2));
                m_brdPainter.m_borderStylesX[1][2] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(2));
                m_brdPainter.m_borderColorsX[1][2] = ColorImpl.fromAPI(m_brdChooser.getColor(2));
                // The Y arrays hold horizontal lines: the first index is the y position (top,
                // inside horizontal, bottom) and the second the column segment.
                m_brdPainter.m_borderStylesY[0][0] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(1));
                m_brdPainter.m_borderColorsY[0][0] = ColorImpl.fromAPI(m_brdChooser.getColor(1));
                m_brdPainter.m_borderStylesY[0][1] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(1));
                m_brdPainter.m_borderColorsY[0][1] = ColorImpl.fromAPI(m_brdChooser.getColor(1));
                m_brdPainter.m_borderStylesY[1][0] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(4));
                m_brdPainter.m_borderColorsY[1][0] = ColorImpl.fromAPI(m_brdChooser.getColor(4));
                m_brdPainter.m_borderStylesY[1][1] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(4));
                m_brdPainter.m_borderColorsY[1][1] = ColorImpl.fromAPI(m_brdChooser.getColor(4));
                m_brdPainter.m_borderStylesY[2][0] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(3));
                m_brdPainter.m_borderColorsY[2][0] = ColorImpl.fromAPI(m_brdChooser.getColor(3));
                m_brdPainter.m_borderStylesY[2][1] = BorderStyleImpl.fromAPI(m_brdChooser.getStyle(3));
                m_brdPainter.m_borderColorsY[2][1] = ColorImpl.fromAPI(m_brdChooser.getColor(3));
                m_brdPainter.m_borderPosX[0] = nLeft;
                m_brdPainter.m_borderPosX[1] = (nLeft + nRight) / 2;
                m_brdPainter.m_borderPosX[2] = nRight;
                m_brdPainter.m_borderPosY[0] = nTop;
                m_brdPainter.m_borderPosY[1] = (nTop + nBottom) / 2;
                m_brdPainter.m_borderPosY[2] = nBottom;
                // Paints the two-by-two grid described by the position and style arrays above.
                m_brdPainter.paint(dc, 0, 0, 2, 2);
                m_Adapter.release(dc);
                // The grid rectangle is captured only on the first paint, and the hit-test
                // rectangles below are derived from it.
                if(m_rctBorder == null)
                {
                    m_rctBorder = new Rectangle(nLeft, nTop, nRight - nLeft, nBottom - nTop);
                }
            }
    		finally
    		{
    			m_Adapter.releaseLock();
    		}
            return;
		}

		/**
		 * Each hit band is the line width doubled plus six pixels, centred on the edge. Example:
		 * with grid x 10 and a one-pixel line, the left band spans x 6 to 13.
		 */
		private void getLeftRect(Rectangle rct)
		{
			rct.setBounds(m_rctBorder.x - m_iLineWidth - 3, m_rctBorder.y, m_iLineWidth * 2 + 6, m_rctBorder.height);
		}

		private void getRightRect(Rectangle rct)
		{
			rct.setBounds((m_rctBorder.x + m_rctBorder.width - m_iLineWidth) - 3, m_rctBorder.y, m_iLineWidth * 2 + 6, m_rctBorder.height);
		}

		private void getTopRect(Rectangle rct)
		{
			rct.setBounds(m_rctBorder.x, m_rctBorder.y - m_iLineHeight - 3, m_rctBorder.width, m_iLineWidth * 2 + 6);
		}

		private void getBottomRect(Rectangle rct)
		{
			rct.setBounds(m_rctBorder.x, (m_rctBorder.y + m_rctBorder.height) - m_iLineHeight - 3, m_rctBorder.width, m_iLineWidth * 2 + 6);
		}

		private void getVertRect(Rectangle rct)
		{
			rct.setBounds(m_rctBorder.x + m_rctBorder.width / 2 - m_iLineWidth - 3, m_rctBorder.x, m_iLineWidth * 2 + 6, m_rctBorder.height);
		}

		private void getHorzRect(Rectangle rct)
		{
			rct.setBounds(m_rctBorder.x, m_rctBorder.y + m_rctBorder.height / 2 - m_iLineHeight - 3, m_rctBorder.width, m_iLineHeight * 2 + 6);
		}

		/**
		 * Edges are tested in the order left, right, top, bottom, then the inside edges, and the
		 * first match wins, so a corner click goes to the vertical outer edge. Inside edges are
		 * hit-tested only when they apply.
		 */
		public void mouseClicked(MouseEvent mouseEvent)
		{
			int x = mouseEvent.getX();
			int y = mouseEvent.getY();
			if(m_rctLine == null)
			{
				// The rectangle is allocated once and reused for every test and every click.
				m_rctLine = new Rectangle();
			}
			getLeftRect(m_rctLine);
			if(m_rctLine.contains(x, y))
			{
				m_brdChooser.toggleStyle(0);
				return;
			}
			getRightRect(m_rctLine);
			if(m_rctLine.contains(x, y))
			{
				m_brdChooser.toggleStyle(2);
				return;
			}
			getTopRect(m_rctLine);
			if(m_rctLine.contains(x, y))
			{
				m_brdChooser.toggleStyle(1);
				return;
			}
			getBottomRect(m_rctLine);
			if(m_rctLine.contains(x, y))
			{
				m_brdChooser.toggleStyle(3);
				return;
			}
			if(m_brdChooser.hasMultiRows())
			{
				getHorzRect(m_rctLine);
				if(m_rctLine.contains(x, y))
				{
					m_brdChooser.toggleStyle(4);
					return;
				}
			}
			if(m_brdChooser.hasMultiCols())
			{
				getVertRect(m_rctLine);
				if(m_rctLine.contains(x, y))
				{
					m_brdChooser.toggleStyle(5);
				}
			}
			return;
		}

		public void mouseEntered(MouseEvent mouseEvent)
		{
		}

		public void mouseExited(MouseEvent mouseEvent)
		{
		}

		public void mousePressed(MouseEvent mouseEvent)
		{
		}

		public void mouseReleased(MouseEvent mouseEvent)
		{
		}

		/**
		 * Fixed preferred size that the paint geometry example above is based on.
		 */
		public Dimension getPreferredSize()
		{
			return new Dimension(160, 80);
		}

		private final TabBorder m_brdChooser;
		private final Adapter m_Adapter;
		/**
		 * Grid rectangle from the first paint, used by the hit-test methods.
		 */
		private Rectangle m_rctBorder;
		private final BorderPainter m_brdPainter;
		private int m_iLineWidth;
		private int m_iLineHeight;
		private String m_strText;
		/**
		 * Scratch rectangle reused by mouseClicked.
		 */
		private Rectangle m_rctLine;
	}

}
