/*
 * Defines the combo-box form control on a sheet. The control turns a minimum size in twips into
 * device pixels using the drawing client's DPI, and creates a Model that holds the drop-down
 * state. The nested Controller and View reuse the list-box ones. The View builds its UI component
 * through the adapter and, during layout, pushes the model's drop-down line count to that
 * component once a max-lines change has been flagged. Copies go through the CopyInfo constructors,
 * and the model copy is bound to the copied control.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.DrawingImpl;
import com.f1j.drawing.FormControl;
import com.f1j.impl.paint.Point;
import com.f1j.mvc.ModelPvt;
import com.f1j.ss.mvc.Adapter;
import com.f1j.ss.pvt.Resources;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class FormControlComboBox extends FormControlImpl
{
	// Minimum size in twips for a combobox
	// The size is set to min dimension + 2*borderThickness
	public static int s_minimumWidth = 500;		
	/**
	 * These are public and non-final, so a change affects every later minimum-size computation.
	 */
	public static int s_minimumHeight = 305;
	
	public static int s_defaultBorderThickness = 1;
	
	/**
	 * Retrieves the minimum size for a combo box.
	 * @param minimumSize The minimum size object.
	 * @param drawingClient A drawing client object.
	 */
	public static void getMinimumSize(Point minimumSize, DrawingClient drawingClient)
	{
		double measureX = drawingClient.getXDPI();
		// Twips become pixels by scaling with DPI/1440, since an inch is 1440 twips; at 96 DPI the
		// width is round(500*96/1440 + 2) = round(35.33) = 35.
		int x = (int) Math.round(( s_minimumWidth*measureX)/1440 + (2*s_defaultBorderThickness));
		
		double measureY = drawingClient.getYDPI();
		// Height uses the same rule; at 96 DPI, round(305*96/1440 + 2) = round(22.33) = 22.
		int y = (int) Math.round(( s_minimumHeight*measureY)/1440 + (2*s_defaultBorderThickness));
		
		minimumSize.set(x, y);
	}

	protected ModelPvt createModel()
	{
		return new Model();
	}
	
	public String getDefaultName(int idx)
	{
		// Builds the default control name by formatting a resource string with the given index.
		return Resources.getResources(getGroup()).formatString(
				1073741829,
				Integer.toString(idx));
	}

	protected FormControlComboBox(FormControlComboBox src, CopyInfo ci)
	{
		super(src, ci);
	}

	protected Mutable sharedNewInstance(CopyInfo ci)
	{
					// Copy entry point: the protected copy constructor passes the source and
					// CopyInfo up to FormControlImpl.
					return new FormControlComboBox(this, ci);
		}

	public FormControlComboBox(SheetImpl sheet, ClientAnchor anchor)
	{
	this(sheet, anchor, false);
	}

	public FormControlComboBox(SheetImpl sheet, ClientAnchor anchor, boolean freeform)
	{
		this(sheet, sheet.getDrawingImpl(), anchor, freeform);
	}

	FormControlComboBox(SheetImpl sheet, DrawingImpl parent, ClientAnchor anchor, boolean freeform)
	{
		super(sheet, parent, anchor, FormControlConstants.kControlComboBox, freeform);
	}

	FormControlComboBox(SheetImpl sheet, FormControl.Stub stub)
	{
		super(sheet, stub, FormControlConstants.kControlComboBox);
	}

	public void recalc()
	{
		((Model) getModel()).recalc();
		super.recalc();
	}

	public void getMinimumSize(Point minimumSize)
	{
		getMinimumSize(minimumSize, m_dg.getClient());
	}

	public CalcFormula getFormula(int idx)
	{
		// Formula access is forwarded to the model, so valid indexes are whatever the model's
		// getFormulaCount reports.
		return ((Model) getModel()).getFormula(idx);
	}

	public int getFormulaCount()
	{
		return ((Model) getModel()).getFormulaCount();
	}
	/**
	 * Model for a combo box.
	 */
	class Model extends FormControlComboBoxModel
	{
		private Model()
		{
			super(FormControlComboBox.this);
		}

		protected Model(Model src, CopyInfo ci)
		{
			super(src, ci);
		}

		protected Mutable sharedNewInstance(CopyInfo ci)
		{
			// The copy is created as an inner instance of the destination control, so the new
			// model's enclosing control is the copy rather than this control.
			FormControlComboBox dstCnt = (FormControlComboBox) FormControlComboBox.this.getDstCopy(ci);
			return dstCnt.new Model(this, ci);
		}

		protected void sharedCopy(Const src, CopyInfo ci)
		{
			Model cm = (Model) src;
			super.sharedCopy(src, ci);
		}
	}
	/**
	 * Controller for a combo box.
	 */
	protected static class Controller extends FormControlListBox.Controller
	{
		public Controller(FormControlImpl.View view)
		{
			super(view);
		}
	}

	/**
	 * View for a combo box.
	 */
	protected static class View extends FormControlListBox.View implements FormControlComboBoxModel.ModelListener
	{
		private static final int MODIFY_NONE = 0;
		private static final int MODIFY_ALL = -1;
		private static final int MODIFY_MAX_LINES = 1;
		private com.f1j.ui.drawing.FormControlComboBox m_comboBox;

		/**
		 * Starting at MODIFY_ALL (-1, all bits set) makes the first layoutView treat every
		 * property as changed and apply the line count.
		 */
		private int m_modifiedFlags = MODIFY_ALL;

		public View(FormControlView parent)
		{
			super(parent);
		}

		protected com.f1j.ui.drawing.FormControl createFormControlComponent(FormControlView parent)
		{
			// The adapter's client must be an Adapter, or this cast throws ClassCastException.
			Adapter adapter = (Adapter) parent.m_adapter.getClient();
			// Kept because the popup check, the line-count update and the list-box component
			// accessor all read this field; it stays null until this method runs.
			m_comboBox = adapter.createFormControlComboBox();
			return m_comboBox;
		}

		protected FormControlImpl.Controller createController()
		{
			return new FormControlComboBox.Controller(this);
		}

		private FormControlComboBox.Model getFormControlComboBoxModel()
		{
			return (FormControlComboBox.Model) getModel();
		}

		protected FormControlListBoxModel getFormControlListBoxModel()
		{
			return (FormControlComboBox.Model) getModel();
		}

		public boolean alwaysTestViewCoordinatesForHit()
		{
			// Hits are tested against view coordinates only while the drop-down popup is showing.
			return m_comboBox.isPopupVisible();
		}

		protected com.f1j.ui.drawing.FormControlListBox getFormControlListBoxComponent()
		{
			return m_comboBox;
		}

		/** FormControlComboBoxModel.ModelListener interface methods. */
		public void onMaxLinesChanged()
		{
			// Only records the change; the new count reaches the component at the next layoutView.
			m_modifiedFlags |= MODIFY_MAX_LINES;
		}


		public void layoutView()
		{
			super.layoutView();

			if (m_modifiedFlags != MODIFY_NONE)
			{
				if ((m_modifiedFlags & MODIFY_MAX_LINES) != 0)
				{
					int maxLines = getFormControlComboBoxModel().getMaxLines();
					m_comboBox.setDropDownLineCount(maxLines);
				}
				// Flags are cleared after each pass, so a later layout with no new change skips
				// the update.
				m_modifiedFlags = MODIFY_NONE;
			}

		}



	}
}
