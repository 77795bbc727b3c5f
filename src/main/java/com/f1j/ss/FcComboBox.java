/*
 * Implements a spreadsheet form control drawn as a drop-down combo box, split into a model, a
 * view, a controller and a mouser. The Model forwards item text, item count, selection, line and
 * width limits and recalculation to a ComboBoxHandler. Its super* methods let callers reach the
 * inherited behaviour instead. Each View links itself into the control's list when built and
 * unlinks in destroy, so recalc can invalidate every open view before the model recalculates. A
 * press picked up by the ClickerMouser marks the view as down and hands the point to the view's
 * listener, which may be null.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingImpl;
import com.f1j.drawing.FormControl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.ModelPvt;
import com.f1j.mvc.Mouser;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Locale;
import com.f1j.util.Mutable;

public class FcComboBox extends FormControlImpl implements CellDecoration
{
	///////////////////////////////////////////////////////////////////////////
	// Member data
	////

	private static final int kMaxDataPoints = 32000;

	/**
	 * Head of a singly linked list of live views, chained through View.m_next; add pushes at the
	 * front and remove unlinks.
	 */
	private FcComboBox.View m_firstView;

	///////////////////////////////////////////////////////////////////////////
	// Public methods
	////

	public FcComboBox(SheetImpl sheet, ClientAnchor anchor)
	{
		this(sheet, anchor, false);
	}

	public FcComboBox(SheetImpl sheet, ClientAnchor anchor, boolean bProtected)
	{
		// Passes form control type code 20, the same code the Stub constructor uses.
		this(sheet, anchor, (short) 20, bProtected);
	}

	FcComboBox(SheetImpl sheet, ClientAnchor anchor, short nFCType)
	{
		this(sheet, anchor, nFCType, false);
	}

	FcComboBox(SheetImpl sheet, ClientAnchor anchor, short nFCType, boolean bProtected)
	{
		this(sheet, sheet.getDrawingImpl(), anchor, nFCType, bProtected);
	}

	FcComboBox(SheetImpl ss, DrawingImpl dg, ClientAnchor anchor, short nFCType)
	{
		this(ss, dg, anchor, nFCType, false);
	}

	FcComboBox(SheetImpl ss, DrawingImpl dg, ClientAnchor anchor, short nFCType, boolean bProtected)
	{
		super(ss, dg, anchor, nFCType, bProtected);

		// Only the anchor-based path initialises properties here; the Stub and copy constructors
		// skip this call.
		initProperties();
	}

	FcComboBox(SheetImpl sheet, FormControl.Stub s)
	{
		super(sheet, s, (short) 20);
	}

	@Override
	public CellDecoration getCellDecoration()
	{
		return this;
	}

	@Override
	public String getDefaultName(int nSerial)
	{
		return "";
	}

	@Override
	public int getHeight()
	{
		// Height and width both return the sheet's default row size, so the decoration is square.
		return  m_sheet.m_rowInfo.getDefSize();
	}

	@Override
	public int getWidth()
	{
		return m_sheet.m_rowInfo.getDefSize();
	}

	@Override
	public boolean hit(int row, int col)
	{
		FcComboBox.Model model = (Model)getModel();
		if (!model.isSimple())
			return false;

		// Don't select simple comboboxes.

		ClientDataImpl cd = (ClientDataImpl)m_cd;
		// A simple box reports a hit only on the anchor's top-left cell; any other row or column
		// misses.
		ClientAnchorImpl anchor = cd.getClientAnchor();
		return row == anchor.getRow1() && col == anchor.getCol1();
	}

	@Override
	public int getMaxDataPointCountAllowed()
	{
		return kMaxDataPoints;
	}

	@Override
	public boolean isAllowSelection()
	{
		FcComboBox.Model model = (FcComboBox.Model)getModel();
		// Selection is allowed only for non-simple boxes.
		return !model.isSimple();
	}

	@Override
	public void recalc()
	{
		// Every registered view is invalidated first, then the handler recalculates through the
		// model, then the inherited form control recalculation runs.
		for (FcComboBox.View v = m_firstView; v != null; v = v.m_next)
			v.invalidate();

		FcComboBox.Model model = (FcComboBox.Model)getModel();
		model.recalc();

		// we are also a regular form control

		super.recalc();
	}

	///////////////////////////////////////////////////////////////////////////
	// Protected methods
	////

	protected FcComboBox(FcComboBox src, CopyInfo info)
	{
		super(src, info);
	}

	@Override
	protected ModelPvt createModel()
	{
		// The new model is owned by this control and placed in the workbook's group.
		FcComboBox.Model m = new FcComboBox.Model(this);
		m.setGroup(getSheet().m_book.getGroup());
		return m;
	}

	@Override
	protected Mutable sharedNewInstance(CopyInfo info)
	{
		return new FcComboBox(this, info);
	}

	///////////////////////////////////////////////////////////////////////////
	// Formula methods
	////

	@Override
	public CalcFormula getFormula(int index)
	{
		// Formula access is delegated to the model, which holds the control's formulas.
		FcComboBox.Model model = (FcComboBox.Model)getModel();
		return model.getFormula(index);
	}

	@Override
	public CalcFormulaContainer getFormulaContainer(int index)
	{
		FcComboBox.Model model = (FcComboBox.Model)getModel();
		return model.getFormulaContainer(index);
	}

	@Override
	public int getFormulaCount()
	{
		FcComboBox.Model model = (FcComboBox.Model)getModel();
		return model.getFormulaCount();
	}

	///////////////////////////////////////////////////////////////////////////
	// Private methods
	////

	private void add(FcComboBox.View v)
	{
		v.m_next = m_firstView;
		m_firstView = v;
	}

	private FcComboBox.Model getFcComboBoxModel()
	{
		assert getModel() instanceof FcComboBox.Model;
		return (FcComboBox.Model)getModel();
	}

	private void remove(FcComboBox.View v)
	{
		// Removing the head just advances m_firstView; otherwise the list is scanned for the
		// predecessor, and a view not in the list leaves it unchanged.
		if (m_firstView != v)
		{
			for (FcComboBox.View curr = m_firstView; curr != null; curr = curr.m_next)
			{
				if (curr.m_next == v)
				{
					curr.m_next = v.m_next;
					return;
				}
			}
		}
		else
		{
			m_firstView = v.m_next;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Inner classes
	////

	public class Model extends FormControlComboBoxModel
	{
		/**
		 * Does the real work for the overridden accessors. Set by the public constructor and
		 * replaced by a clone in sharedCopy; the copy constructor leaves it unset until sharedCopy
		 * runs.
		 */
		ComboBoxHandler m_handler;

		protected Model(FcComboBox.Model src, CopyInfo info)
		{
			super(src, info);
		}

		public Model(FormControlImpl fc)
		{
			super(fc);
			// The handler receives this model, which gives it access to the super* methods below.
			setHandler(new ComboBoxHandler(this));
		}

		@Override
		protected Mutable sharedNewInstance(CopyInfo info)
		{
			// The copy is built as an inner instance of the destination combo box from getDstCopy,
			// so its outer reference is the copy and not the source.
			return ((FcComboBox)FcComboBox.this.getDstCopy(info)).new Model(this, info);
		}

		@Override
		protected void sharedCopy(Const src, CopyInfo info)
		{
			// The handler is cloned with the same CopyInfo instead of being shared by reference.
			m_handler = (ComboBoxHandler)((FcComboBox.Model)src).m_handler.clone(info);
			super.sharedCopy(src, info);
		}

		@Override
		public CharBuffer getItemText(int index, boolean bFormatted)
		{
			return m_handler.getItemText(index, bFormatted);
		}

		public ColorImpl getButtonColor()
		{
			// In special-color mode the arrow uses the sheet's filter color; otherwise it uses the
			// UI control text color.
			if (getUseSpecialColor())
				return SheetImpl.getFilterColor();
			return UIColor.controlText;
		}

		public ComboBoxHandler getHandler()
		{
			return m_handler;
		}

		@Override
		public int getMaxLines()
		{
			return m_handler.getMaxLines();
		}

		@Override
		public int getMinWidth()
		{
			return m_handler.getMinWidth();
		}

		@Override
		public int getNumItems()
		{
			return m_handler.getNumItems();
		}

		@Override
		public int getSelection()
		{
			return m_handler.getSelection();
		}

		@Override
		public void recalc()
		{
			m_handler.recalc();
		}

		public void setHandler(ComboBoxHandler handler)
		{
			assert handler != null;
			m_handler = handler;
		}

		@Override
		public void setSelection(int index, boolean bNotify)
		{
			m_handler.setSelection(index, bNotify);
		}

		/**
		 * These super* methods expose the inherited FormControlComboBoxModel behaviour, bypassing
		 * the overrides in this class that forward to the handler.
		 */
		public CharBuffer superGetItemText(int index, boolean bFormatted)
		{
			return super.getItemText(index, bFormatted);
		}

		public int superGetMaxLines()
		{
			return super.getMaxLines();
		}

		public int superGetMinWidth()
		{
			return super.getMinWidth();
		}

		public int superGetNumItems()
		{
			return super.getNumItems();
		}

		public int superGetSelection()
		{
			return super.getSelection();
		}

		public void superRecalc()
		{
			super.recalc();
		}

		public void superSetSelection(int index, boolean bNotify)
		{
			super.setSelection(index, bNotify);
		}
	}

	public static class View extends com.f1j.mvc.View
	{
		///////////////////////////////////////////////////////////////////////
		// Constants
		////

		final static int kFontHeight = 160;

		/**
		 * Inset applied on each horizontal side of the text rectangle in paintText.
		 */
		public final static int kItemTextInset = 8;

		///////////////////////////////////////////////////////////////////////
		// Member data
		////

		Font m_font;
		/**
		 * Vertex buffers for the down-arrow polygon, refilled on every paint. They hold four
		 * points, the last repeating the first to close the triangle.
		 */
		int[] m_x = new int[4];
		int[] m_y = new int[4];
		/**
		 * Supplied by the spreadsheet view; it may be null, so onShow and onCancel check it.
		 */
		public ComboBoxListener m_listener;
		Rectangle m_textRect = new Rectangle();

		///////////////////////////////////////////////////////////////////////
		// Public member data
		////

		public FcComboBox m_comboBox;
		/**
		 * Pressed state: passed to paintChildButton and shifts the arrow one pixel right and down.
		 */
		public boolean m_bDown = false;
		public View m_next;
		public FormControlView m_fcv;

		///////////////////////////////////////////////////////////////////////
		// Public methods
		////

		public View(FormControlView fcv)
		{
			super(((FormControlImpl)fcv.getShape()).getModel(), fcv.m_adapter);
			m_font = new Font(fcv.m_adapter.getGroup());

			m_fcv = fcv;
			m_comboBox = (FcComboBox)m_fcv.m_fc;
			// Registering here lets FcComboBox.recalc invalidate this view; destroy must run to
			// unlink it.
			m_comboBox.add(this);

			m_listener = m_fcv.m_ssView.getComboBoxListener(this);
			m_controller = new FcComboBox.Controller(this);
			// The controller shares the spreadsheet controller's undo adapter.
			m_controller.setUndoAdapter(m_fcv.m_ssView.getController().getUndoAdapter());

			String familyName = Locale.getUIFont(getGroup().getUILocale());
			m_font.setFont(kFontHeight, familyName, false, false);
		}

		@Override
		public void destroy()
		{
			// Unlinks from the owner's view list before the base teardown.
			m_comboBox.remove(this);
			super.destroy();
		}

		public FcComboBox.Model getComboBoxModel()
		{
			return (FcComboBox.Model)getModel();
		}

		public ComboBoxListener getListener()
		{
			return(m_listener);
		}

		public Font getPaintFont()
		{
			return(m_font);
		}

		public Rect getViewRect()
		{
			return(m_fcv.getRC());
		}

		public boolean hit(int x, int y)
		{
			int fcWidth = getViewRect().getWidth();
			int fcHeight = getViewRect().getHeight();

			FcComboBox.Model model = (FcComboBox.Model)getModel();

			// A non-simple box hits anywhere in its rectangle. A simple one hits only in the
			// bottom-right button square: width 80, height 20 and button size 17 accept x in
			// 63..79 and y in 3..19.
			if (!model.isSimple())
				return (x >= 0 && y >= 0 && x < fcWidth && y < fcHeight);

			int cx = getSimpleButtonSize();
			return x >= fcWidth - cx && y >= fcHeight - cx && x < fcWidth && y < fcHeight;
		}

		public void onCancel()
		{
			// Invalidates only if the button was down; the listener is told of the cancel either
			// way.
			if (m_bDown)
			{
				m_bDown = false;
				invalidate();
			}

			if (m_listener != null)
				m_listener.onCancel();
		}

		public void onShow(int x, int y)
		{
			m_bDown = true;
			invalidate();
			// Focus is released from the spreadsheet view before the listener shows the drop-down
			// at (x, y).
			m_fcv.m_ssView.releaseFocus();

			if (m_listener != null)
				m_listener.onShow(x, y);
		}

		///////////////////////////////////////////////////////////////////////
		// Override methods
		////

		@Override
		protected Mutable sharedNewInstance(CopyInfo info)
		{
			// These views are never copied: both copy hooks throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected final void sharedCopy(Const src, CopyInfo info)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public PaletteImpl getPalette()
		{
			return(m_fcv.getPainter().m_view.getPalette());
		}

		@Override
		public void paint(DC dc, int x, int y, int width, int height)
		{
			// Worked case, non-simple without 3D shading at width 100 and height 20: gap 1, button
			// size cy 18, offset 0, so the button sits at (81, 1) with side 18. With 3D shading
			// the gap is 2 and cy is 16.
			int gap = 1;
			int cy = getViewRect().getHeight() - gap * 2;
			int offset = getOffset();

			FcComboBox.Model model = (FcComboBox.Model)getModel();

			if (!model.isSimple())
			{
				if (model.getUse3dShading())
				{
					gap = 2;
					cy = getViewRect().getHeight() - gap * 2;
					dc.paintThick3dRect(0, 0, getViewRect().getWidth(),
							getViewRect().getHeight(), false,
							UIColor.window);
				}
				else
				{
					dc.setPen(32768);
					dc.setFill(UIColor.window);
					dc.rectangle(0, 0, getViewRect().getWidth(),
							getViewRect().getHeight());
				}
				paintText(dc, x, y, width, height);
			}
			else
			{
				gap = 0;
				cy = getSimpleButtonSize();
			}

			// The offset adds 1 for simple boxes and is overridden by subclasses to move the
			// button.
			int px = getViewRect().getWidth() - gap - cy + offset;
			int py = getViewRect().getHeight() - gap - cy + offset;


			dc.paintChildButton(px, py, cy, cy, m_bDown);

			// Paint down arrow.

			int nArrow = (cy - 4) / 4 * 2 | 1;
			// For cy 18, nArrow is (14 / 4 * 2) | 1 = 7, an odd width so the tip lands on a whole
			// pixel. The arrow origin becomes px + 5 and py + (18 - 4) / 2 + 1 = py + 8.
			px = px + (cy - nArrow - 1) / 2;
			py = py + (cy - (nArrow + 1) / 2) / 2 + 1;

			if (m_bDown)
			{
				px++;
				py++;
			}

			// Starting at (86, 9) from the case above, the points are (86, 9), (90, 13), (94, 9),
			// (86, 9): a downward triangle of width nArrow + 1.
			m_x[3] = px;
			m_x[0] = px;

			m_y[3] = py;
			m_y[0] = py;

			m_x[1] = px + (nArrow + 1) / 2;
			m_y[1] = py + (nArrow + 1) / 2;

			m_x[2] = px + nArrow + 1;
			m_y[2] = py;

			ColorImpl color = model.getButtonColor();
			// Pen and fill use the same color so the outline and body match.
			dc.setPen(color.getRGBA(this));
			dc.setFill(color);
			dc.fillPolygon(m_x, m_y, 4);
			dc.polyLine(m_x, m_y, 4);

			super.paint(dc, x, y, width, height);
		}

		///////////////////////////////////////////////////////////////////////
		// Helper methods
		////

		/* This method returns a value that must be added
		 * to the origin of the cell to find the origin of
		 * a simple combobox in cell mode.
		 */
		protected int getOffset()
		{
			FcComboBox.Model model = (FcComboBox.Model)getModel();
			return model.isSimple() ? 1 : 0;
		}

		public int getMaxSimpleSize()
		{
			// Converts the default row size with 1440 per inch and rounds: 255 at 96 pixels per
			// inch gives 17.
			double defRowHeight = m_comboBox.m_sheet.m_rowInfo.getDefSize();
			double y = defRowHeight * getPainter().m_nLogPixelsY / 1440.;
            return (int)(y + .5);
		}

		public Painter getPainter()
		{
			com.f1j.ss.View view = m_fcv.m_ssView;
			int nPane = m_fcv.m_ssView.getSheetViewInfo().getActivePane();
			// Requests every flag bit of 0x7f except the bit with value 4, that is 0x7b.
			int nPainFlags = 0x7f & ~4;
			Painter painter = view.getPainter(nPane, nPainFlags);
			assert painter != null;
			return(painter);
		}

		protected int getSimpleButtonSize()
		{
			// The simple button is a square no larger than the view's width, its height or one
			// default row.
			return com.f1j.math.Math.min(getViewRect().getWidth(),
							getViewRect().getHeight(),
							getMaxSimpleSize());
		}

		void paintText(DC dc, int x, int y, int width, int height)
		{
			dc.setFont(getPaintFont());
			// Centres the text vertically: height 20 with text height 14 gives cy 3, so the
			// rectangle shrinks by 8 on each side and by 3 on top and bottom. It then moves down
			// one pixel.
			int cy = (height - dc.getTextHeight()) / 2;
			m_textRect.setBounds(x, y, width, height);
			m_textRect.grow(-kItemTextInset, -cy);
			m_textRect.y++;
			int nSelection = getComboBoxModel().getSelection();
			// Shows the formatted text of the current selection.
			CharBuffer text = getComboBoxModel().getItemText(nSelection, true);
			dc.drawText(text, m_textRect, 0L);
		}
	}

	public static class Controller extends com.f1j.mvc.Controller
	{
		FcComboBox.View m_view;
		protected ClickerMouser m_clickerMouser;

		///////////////////////////////////////////////////////////////////////
		// Public methods
		////

		public Controller(FcComboBox.View view)
		{
			super(view);
			m_view = view;
			// createClickerMouser is called from this constructor, so a subclass override such as
			// the one in FcFieldButton decides which mouser is installed.
			m_clickerMouser = createClickerMouser();
		}

		public ClickerMouser createClickerMouser()
		{
			return new ClickerMouser(this);
		}

		///////////////////////////////////////////////////////////////////////
		// Override methods
		////

		@Override
		protected boolean pickMouser(Mouser[] pap)
		{
			// The clicker mouser is used only when the base controller picks no mouser and the
			// point hits the combo box.
			boolean ret = super.pickMouser(pap);
			if (!ret && m_clickerMouser.hit())
			{
				pap[0] = m_clickerMouser;
				ret = true;
			}
			return ret;
		}

		///////////////////////////////////////////////////////////////////////
		// Protected methods
		////
		@Override
		protected final Mutable sharedNewInstance(CopyInfo info)
		{
			throw new UnsupportedOperationException();
		}
		@Override
		protected final void sharedCopy(Const src, CopyInfo info)
		{
			throw new UnsupportedOperationException();
		}
	}

	public static class ClickerMouser extends Mouser
	{
		ClickerMouser(Controller controller)
		{
			super(controller, (short) 12, false);
		}

		@Override
		public boolean move()
		{
			// Moves and releases are consumed with no action; the drop-down opens on the press.
			return true;
		}

		@Override
		public boolean up()
		{
			return true;
		}

		@Override
		public boolean down()
		{
			// Popup triggers and right clicks go to the adapter.

			if (isPopupTrigger() || getButton() == 3)
				return controller.getAdapter().userClick();

			// Any other press shows the drop-down at the mouse point.
			View v = (View)getView();
			v.onShow(getX(), getY());
			return true;
		}

		@Override
		public boolean hit()
		{
			// Popup triggers never hit, which leaves them to other mousers. Otherwise the cursor
			// is set to 0 over simple boxes and to 12 over normal ones, and View.hit decides.
			if (isPopupTrigger())
				return false;

			// Get View

			View v = (View)getView();

			// Update cursor

			setCursor(v.getComboBoxModel().isSimple() ? (short) 0 : (short) 12);

			// Check if we hit the shape in the client area.

			return v.hit(getX(), getY());
		}
	}
}
