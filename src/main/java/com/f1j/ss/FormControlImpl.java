/*
 * Connects a drawing shape on a sheet to a model, view and controller set that subclasses finish
 * through createModel, View.createFormControlComponent and View.createController. Constructors
 * record the sheet and control kind, then build the model; the copy constructor plus sharedCopy
 * rebuild these through CopyInfo. The Model stores the macro as a book defined name and keeps a
 * list of listeners; each View registers with it when built and unregisters in destroy. For mouse
 * input, Controller.pickMouser falls back to a FormControlMouser whose hit test asks the View
 * whether the pointer lies inside the component and turns the component's mouse events on or off
 * to match.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.FormControl;
import com.f1j.drawing.GroupShapeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.ModelImpl;
import com.f1j.mvc.ModelPvt;
import com.f1j.ss.report.ReportRangeImpl;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.ListenerList;
import com.f1j.util.Mutable;

import java.util.EventListener;
import java.util.EventObject;

public abstract class FormControlImpl extends FormControl implements DrawingConstants
{
	/**
	 * Copied to clones in sharedCopy; the list-box view reads shading from its model rather than
	 * this field.
	 */
	public boolean m_b3DShading = false;
	/**
	 * Set from createModel in each non-copy constructor and cloned in sharedCopy; getMacro and
	 * setMacro cast it to Model, so createModel must return a FormControlImpl.Model.
	 */
	private ModelPvt m_model;

	/**
	 * Only the sheet is mapped here; control kind, shading and model are filled in later by
	 * sharedCopy.
	 */
	protected FormControlImpl(FormControlImpl fc, com.f1j.util.CopyInfo ci)
	{
		super(fc, ci);
		m_sheet = Helpers.getDstCopy(fc.m_sheet, ci);
	}

	public FormControlImpl(SheetImpl sheet, com.f1j.drawing.DrawingImpl drawing, ClientAnchor ca, short eControl)
	{
		this(sheet, drawing, ca, eControl, false);
	}

	public FormControlImpl(SheetImpl sheet, com.f1j.drawing.DrawingImpl drawing, ClientAnchor ca, short eControl,
	boolean bLayoutInCell)
	{
		// m_sheet has to be assigned before init, because createModel builds a Model whose
		// constructor reads getSheet().m_book for its group.
		super(drawing, ca, bLayoutInCell);
		m_sheet = sheet;
		init(eControl);
	}

	public FormControlImpl(SheetImpl sheet, com.f1j.drawing.DrawingImpl drawing, GroupShapeImpl gs, short eControl)
	{
		super(drawing, gs);
		m_sheet = sheet;
		init(eControl);
	}

	public FormControlImpl(SheetImpl sheet, ClientAnchor ca, short eControl)
	{
		this(sheet, sheet.getDrawingImpl(), ca, eControl);
	}

	public FormControlImpl(SheetImpl sheet, GroupShapeImpl gs, short eControl)
	{
		this(sheet, sheet.getDrawingImpl(), gs, eControl);
	}

	/**
	 * Unlike init, this path sets no default name and only sets kind and model.
	 */
	public FormControlImpl(SheetImpl sheet, FormControl.Stub fcs, short eControl)
	{
		super(fcs);
		m_sheet = sheet;
		m_eControl = eControl;
		m_model = createModel();
	}

	protected void sharedCopy(Const c, com.f1j.util.CopyInfo ci)
	{
		super.sharedCopy(c, ci);
		FormControlImpl fc = (FormControlImpl)c;
		m_eControl = fc.m_eControl;
		m_b3DShading = fc.m_b3DShading;
		m_model = Helpers.clone(fc.m_model, ci);
	}

	public SheetImpl getSheet()
	{
		return m_sheet;
	}

	/**
	 * Defaults for a control with no formulas; FormControlListBox overrides getFormula and
	 * getFormulaCount to delegate to its model.
	 */
	public CalcFormula getFormula(int index)
	{
		return null;
	}

	public CalcFormulaContainer getFormulaContainer(int index)
	{
		return null;
	}

	public int getFormulaCount()
	{
		return 0;
	}

	public int getMaxDataPointCountAllowed()
	{
		return 0;
	}

	public boolean getPlotVisibleValuesOnly()
	{
		return false;
	}

	public CellDecoration getCellDecoration()
	{
		return null;
	}

	public boolean canHaveMacro()
	{
		return true;
	}

	public String getMacro()
	{
		// Throws ClassCastException if createModel returned something other than a
		// FormControlImpl.Model.
		return ((Model)m_model).getMacro();
	}

	public void setMacro(String s) throws F1Exception
	{
		((Model)m_model).setMacro(s);
	}

	public void recalc()
	{
	}

	void reportRangeDeleted(ReportRangeImpl rr)
	{
	}

	public void setFontsAsUsed()
	{
		if ( hasClientTextbox() )
			m_ct.setFontsAsUsed();
	}

	void rcVisibilityChanged()
	{
	}

	/**
	 * Order matters: the kind code is set before the default name and model are built from it.
	 */
	private void init(short eControl)
	{
		m_eControl = eControl;
		initDefaultName();
		m_model = createModel();
	}

	protected abstract ModelPvt createModel();

	public ModelPvt getModel()
	{
		return m_model;
	}

	public static class FormControlMouser extends com.f1j.mvc.Mouser
	{
		/**
		 * Registers this mouser for the shape context with a fixed priority value and a flag
		 * passed as false.
		 */
		FormControlMouser(Controller controller)
		{
			super(controller, (short) 12, false, com.f1j.drawing.UIEvent.eContextShape);
		}

		public boolean down()
		{
			return true;
		}

		public boolean up()
		{
			return true;
		}

		public boolean dblClk()
		{
			return true;
		}

		/**
		 * Coordinates are tested when the view insists, or when Control is not held and the button
		 * is 0 or 1; otherwise the result is false. Either way the result switches the component's
		 * mouse events, so Control-click on a default view disables them.
		 */
		public boolean hit()
		{
			boolean bHit = false;
			View view = (View)getView();

			if (view.alwaysTestViewCoordinatesForHit() ||
				( !controller.isControlDown() &&
				( ( (getButton() == 1) || getButton() == 0 ) ) ) )
			{
				int x = controller.getAdapter().getClient().getMouseX();
				int y = controller.getAdapter().getClient().getMouseY();
				bHit = view.hit(x, y);
			}

			view.setAllowMouseEvents(bHit);
			return bHit;
		}
	}

	protected static class Controller extends com.f1j.mvc.Controller
	{
		public Controller(View view)
		{
			super(view);
		}

		/**
		 * Controllers are never copied; both copy hooks throw.
		 */
		protected final Mutable sharedNewInstance(com.f1j.util.CopyInfo ci)
		{
			throw new UnsupportedOperationException();
		}

		protected final void sharedCopy(Const c, com.f1j.util.CopyInfo ci)
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * The base class gets the first choice; only when it picks nothing and the pointer hits
		 * the component is this control's mouser placed in slot 0.
		 */
		protected boolean pickMouser(com.f1j.mvc.Mouser[] amouser)
		{
			boolean bPick = super.pickMouser(amouser);

			if ( !bPick && m_formControlMouser.hit() )
			{
				amouser[0] = m_formControlMouser;
				bPick = true;
			}

			return bPick;
		}

		private final FormControlMouser m_formControlMouser = createFormControlMouser();

		public FormControlMouser createFormControlMouser()
		{
			return new FormControlMouser(this);
		}
	}

	protected abstract static class Model extends ModelImpl
	{
		private DefinedName m_macro;
		/**
		 * Dispatch is inverted: each ModelChangedEvent subclass decides which listener method to
		 * call through its own notify.
		 */
		private final ListenerList m_modelListenerList = new ListenerList()
		{
			protected void notifyListener(EventListener listener, EventObject e) throws F1Exception
			{
				((ModelChangedEvent)e).notify((ModelListener)listener);
			}
		};
		private final FormControlImpl m_fc;

		protected Model(FormControlImpl fc)
		{
			m_fc = fc;
			// Requires the control's sheet to be set already, since the group comes from that
			// sheet's book.
			setGroup(m_fc.getSheet().m_book.getGroup());
		}

		protected Model(Model model, com.f1j.util.CopyInfo ci)
		{
			super(model, ci);
			m_macro = Helpers.getDstCopy(model.m_macro, ci);
			m_fc = Helpers.getDstCopy(model.m_fc, ci);
		}

		public FormControlImpl getFormControl()
		{
			return m_fc;
		}

		public void addModelListener(ModelListener modelListener)
		{
			m_modelListenerList.addListener(modelListener);
		}

		public void removeModelListener(ModelListener modelListener)
		{
			m_modelListenerList.removeListener(modelListener);
		}

		/**
		 * Listener failures are reported via Debug.assertException and not rethrown, so one
		 * failing listener never reaches the caller.
		 */
		public void notifyModelListeners(ModelChangedEvent modelChangedEvent)
		{
			try
			{
				m_modelListenerList.notifyAll(modelChangedEvent);
			}
			catch (F1Exception e)
			{
				Debug.assertException(e);
			}
		}

		/**
		 * Reuses an existing defined name of that text; otherwise creates one on this sheet, looks
		 * it up again and marks it as a runnable procedure in function group 0. An existing name
		 * keeps its flags unchanged.
		 */
		public void setMacro(String s) throws F1Exception
		{
			SheetImpl sheet = m_fc.getSheet();
			m_macro = sheet.getBookImpl().findDefinedName(s);
			if ( m_macro == null )
			{
				sheet.getBookImpl().setDefinedName(null, sheet, 0, 0, s, null, getGroup()
				.getBasicLocaleInfo(536870912));
				m_macro = sheet.getBookImpl().findDefinedName(s);

				m_macro.m_bRun = true;
				m_macro.m_bProc = true;
				m_macro.m_nFuncGroup = 0;
			}
		}

		public String getMacro()
		{
			return m_macro == null ? null : m_macro.getName();
		}

		abstract class ModelChangedEvent extends EventObject
		{
			ModelChangedEvent()
			{
				super(Model.this);
			}

			protected abstract void notify(ModelListener modelListener);
		}
	}

	protected abstract static class View extends com.f1j.mvc.View implements ModelListener
	{
		private final FormControlView m_fcv;
		private final com.f1j.ui.drawing.FormControl m_formControlComponent;
		/**
		 * Scratch rectangle refilled by every hit call.
		 */
		private final Rectangle m_tmpRect = new Rectangle();

		/**
		 * Construction order: controller, shared undo adapter from the sheet view's controller,
		 * component, then listener registration. Component mouse events start enabled only when
		 * the shape is not selected.
		 */
		public View(FormControlView fcv)
		{
			super(((FormControlImpl)fcv.getShape()).getModel(), fcv.m_adapter);
			m_fcv = fcv;
			m_controller = createController();
			m_controller.setUndoAdapter(m_fcv.m_ssView.getController().getUndoAdapter());
			m_formControlComponent = createFormControlComponent(m_fcv);
			add(m_formControlComponent, true, -1);
			m_formControlComponent.setAllowMouseEvents(!m_fcv.isSelected());
			getFormControlModel().addModelListener(this);
		}

		protected Mutable sharedNewInstance(com.f1j.util.CopyInfo ci)
		{
			throw new UnsupportedOperationException();
		}

		protected final void sharedCopy(Const c, com.f1j.util.CopyInfo ci)
		{
			throw new UnsupportedOperationException();
		}

		private Model getFormControlModel()
		{
			assert (getModel() instanceof Model);
			return (Model)getModel();
		}

		public PaletteImpl getPalette()
		{
			return m_fcv.getPainter().m_view.getPalette();
		}

		protected PaletteSource getPaletteSource()
		{
			return m_fcv.m_ssView;
		}

		/**
		 * Tests against the component's current bounds, not the view's own.
		 */
		public boolean hit(int x, int y)
		{
			m_formControlComponent.getBounds(m_tmpRect);
			return m_tmpRect.contains(x, y);
		}

		public boolean alwaysTestViewCoordinatesForHit()
		{
			return false;
		}

		public void setAllowMouseEvents(boolean bAllow)
		{
			m_formControlComponent.setAllowMouseEvents(bAllow);
		}

		/**
		 * Keeps the view and its component on identical bounds and clip.
		 */
		public void setBoundsWithClip(int xi, int yi, int xf, int yf, int xci, int yci, int xcf, int ycf)
		{
			super.setBoundsWithClip(xi, yi, xf, yf, xci, yci, xcf, ycf);
			m_formControlComponent.setBoundsWithClip(xi, yi, xf, yf, xci, yci, xcf, ycf);
		}

		/**
		 * Unregisters from the model before removing the component, so no model event reaches a
		 * detached component.
		 */
		public void destroy()
		{
			getFormControlModel().removeModelListener(this);
			remove(m_formControlComponent, true);
			super.destroy();
		}

		protected abstract com.f1j.ui.drawing.FormControl createFormControlComponent(FormControlView fcv);

		protected abstract Controller createController();

		void onViewScaleChanged()
		{
		}
	}

	protected interface ModelListener extends EventListener
	{
	}

	public final SheetImpl m_sheet;
	/**
	 * Control kind code supplied by the subclass constructor; list boxes pass 18.
	 */
	public short m_eControl;
}
