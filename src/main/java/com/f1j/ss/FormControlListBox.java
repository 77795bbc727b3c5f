/*
 * Implements the list-box control: fixes kind 18, builds an inner FormControlListBoxModel, sends
 * recalc and formula queries to that model, and works out minimum and snap sizes from the drawing
 * client's DPI. Its View copies model changes into a UI list-box component lazily: model callbacks
 * only set bits in m_modifiedFlags, and layoutView applies the matching updates, then clears the
 * bits. Its Controller listens to the component and writes selections and scrollbar state back
 * into the model while holding the controller lock. Data therefore cycles component, Controller,
 * model, flag bits, layoutView, component.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.FormControl;
import com.f1j.impl.paint.Point;
import com.f1j.mvc.ModelPvt;
import com.f1j.ss.mvc.Adapter;
import com.f1j.ui.drawing.FormControlListBoxListener;
import com.f1j.util.Const;
import com.f1j.util.Mutable;

import java.util.BitSet;

public class FormControlListBox extends FormControlImpl
{
	protected FormControlListBox(FormControlListBox flb, com.f1j.util.CopyInfo ci)
	{
		super(flb, ci);
	}

	public FormControlListBox(SheetImpl sheet, ClientAnchor clientAnchor)
	{
		this(sheet, clientAnchor, false);
	}

	public FormControlListBox(SheetImpl sheet, ClientAnchor clientAnchor, boolean layoutInCell)
	{
		this(sheet, sheet.getDrawingImpl(), clientAnchor, layoutInCell);
	}

	FormControlListBox(SheetImpl sheet, com.f1j.drawing.DrawingImpl drawing, ClientAnchor clientAnchor, boolean layoutInCell)
	{
		super(sheet, drawing, clientAnchor, (short) 18, layoutInCell);
	}

	FormControlListBox(SheetImpl sheet, FormControl.Stub fcs)
	{
		super(sheet, fcs, (short) 18);
	}

	protected ModelPvt createModel()
	{
		return new Model();
	}

	public String getDefaultName(int suffix)
	{
		// Default name is a resource string formatted with the numeric suffix.
		return com.f1j.ss.pvt.Resources.getResources(this.getGroup()).formatString(1073741830, Integer.toString(suffix));
	}

	protected Mutable sharedNewInstance(com.f1j.util.CopyInfo ci)
	{
		return new FormControlListBox(this, ci);
	}

	public void recalc()
	{
		((Model)getModel()).recalc();
		super.recalc();
	}

	public void getMinimumSize(Point point)
	{
		FormControlListBox.getMinimumSize(point, m_dg.getClient());
	}

	public void getSnapSize(Point snapSize)
	{
		FormControlListBox.getSnapSize(snapSize, m_dg.getClient());
	}

	public CalcFormula getFormula(int formulaIndex)
	{
		return ((Model)getModel()).getFormula(formulaIndex);
	}

	public int getFormulaCount()
	{
		return ((Model)getModel()).getFormulaCount();
	}

	/**
	 * Width converts s_minimumWidth from twips (1440 per inch) to pixels and adds both borders; at
	 * 96 DPI, 500*96/1440 = 33.33, plus 2 gives 35. Height fits two items.
	 */
	public static void getMinimumSize(Point minimumSize, DrawingClient client)
	{
		double xDPI = client.getXDPI();
		minimumSize.x = (int) Math.round(s_minimumWidth * xDPI / 1440 + 2 * s_defaultBorderThickness);
		minimumSize.y = getHeight(2, client);
	}

	public static void getSnapSize(Point snapSize, DrawingClient client)
	{
		// No horizontal snapping; vertical snap equals one item's height. At 96 DPI, getHeight(2)
		// = 30 and getHeight(1) = 17, so the step is 13.
		snapSize.x = 0;
		snapSize.y = getHeight(2, client) - getHeight(1, client);
	}

	/**
	 * Worked at 96 DPI: a pixel is 0.75 pt, margin rounds 3.0 to 3, and 10 pt snaps to 13 pixels
	 * or 9.75 pt; two items give (19.5+3)/0.75 = 30 pixels. The margin is rounded in points, not
	 * pixels.
	 */
	public static int getHeight(int numberOfVisibleItems, DrawingClient client)
	{
		// item height is snapped to whole pixels; the total is converted from points to pixels
		final float pixelWidthInPoints = 72.0F / client.getYDPI();
		final int margin = Math.round(4 * pixelWidthInPoints);
		float itemHeightInPoints = s_fontSize;

		final float fontSize = Math.round(itemHeightInPoints / pixelWidthInPoints) * pixelWidthInPoints;
		final float itemHeightInPixels = fontSize;

		final float pixelHeight = (numberOfVisibleItems * itemHeightInPixels + margin) / pixelWidthInPoints;
		return Math.round(pixelHeight);
	}

	/**
	 * Mutable sizing defaults shared by all list boxes: font size in points, minimum width in
	 * twips, border thickness in pixels.
	 */
	public static int s_fontSize = 10;
	public static int s_minimumWidth = 500;
	public static int s_defaultBorderThickness = 1;

	class Model extends FormControlListBoxModel
	{
		private Model()
		{
			super(FormControlListBox.this);
		}

		protected Model(Model model, com.f1j.util.CopyInfo ci)
		{
			super(model, ci);
		}

		/**
		 * The clone is built as an inner instance of the copied list box, so the new model belongs
		 * to the new control rather than the source.
		 */
		protected Mutable sharedNewInstance(com.f1j.util.CopyInfo ci)
		{
			FormControlListBox modelOwner = (FormControlListBox)getDstCopy(ci);
			return modelOwner.new Model(this, ci);
		}

		protected void sharedCopy(Const parent, com.f1j.util.CopyInfo ci)
		{
			Model other = (Model)parent;
			super.sharedCopy(parent, ci);
		}
	}

	protected static class View extends FormControlImpl.View implements FormControlListBoxModel.ModelListener
	{
		public View(FormControlView fcv)
		{
			super(fcv);
			// Runs after the base constructor has built both controller and component, so both
			// exist here.
			getFormControlListBoxComponent().addListener((Controller)m_controller);
		}

		protected FormControlImpl.Controller createController()
		{
			return new Controller(this);
		}

		/**
		 * Called from the base View constructor before this class's field initializers run;
		 * m_listBox must keep no initializer, or it would overwrite this assignment.
		 */
		protected com.f1j.ui.drawing.FormControl createFormControlComponent(FormControlView fcv)
		{
			m_listBox = ((Adapter)fcv.m_adapter.getClient()).createFormControlListBox();
			return m_listBox;
		}

		protected FormControlListBoxModel getFormControlListBoxModel()
		{
			return (Model)getModel();
		}

		protected com.f1j.ui.drawing.FormControlListBox getFormControlListBoxComponent()
		{
			return m_listBox;
		}

		public void destroy()
		{
			getFormControlListBoxComponent().removeListener((Controller)m_controller);
			super.destroy();
		}

		/**
		 * True only for Control-click multiple selection while Control is down; otherwise
		 * FormControlMouser skips hit testing whenever Control is held and Control-clicks never
		 * reach the component.
		 */
		public boolean alwaysTestViewCoordinatesForHit()
		{
			boolean b = getFormControlListBoxModel().getSelectionType() == FormControlListBoxModel.SelectionType.multipleSelectionsByControlClicking
				&& m_controller.isControlDown();
			return b;
		}

		/**
		 * Each model callback only marks what changed; layoutView does the work.
		 */
		public void onSelectionChanged()
		{
			m_modifiedFlags |= MODIFY_SELECTION;
		}

		public void onSelectionTypeChanged()
		{
			m_modifiedFlags |= MODIFY_SELECTION_TYPE;
		}

		public void onRecalc()
		{
			m_modifiedFlags |= MODIFY_RECALC;
		}

		public void onCellLinkChanged()
		{
			m_modifiedFlags |= MODIFY_CELL_LINK;
		}

		public void onRangeChanged()
		{
			m_modifiedFlags |= MODIFY_RANGE;
		}

		public void on3dShadingChanged()
		{
		    m_modifiedFlags |= MODIFY_3D_SHADING;
		}

		/**
		 * Multiple-selection types clear the component, switch it to extend mode and add each set
		 * bit; bits {1,4} add 1 then 4, and nextSetBit(5) returns -1 to stop. An empty set selects
		 * -1. Other selection types leave the component unchanged.
		 */
		private void updateSelection()
		{
			FormControlListBoxModel model = getFormControlListBoxModel();
			com.f1j.ui.drawing.FormControlListBox component = getFormControlListBoxComponent();
			switch (model.getSelectionType())
			{
				case multipleSelectionsByControlClicking:
				case multipleSelectionsByClicking:
				{
					component.clearSelection();
					component.setSelectionType(com.f1j.ui.drawing.FormControlListBox.SelectionType.extend);

					BitSet selections = model.getSelections();

					if ( selections.isEmpty() )
					{
						component.setSelectedIndex(-1);
					}
					else
					{
						int selection = -1;
						while ((selection = selections.nextSetBit(selection + 1)) > -1)
                            component.addSelectedIndex(selection);
					}
				}
				break;
				case oneSelectedItem:
				{
					component.setSelectionType(com.f1j.ui.drawing.FormControlListBox.SelectionType.single);
					component.setSelectedIndex(model.getSelection());
				}
				break;
				default:
				{
				}
				break;
			}
		}

		private void updateItems()
		{
			getFormControlListBoxComponent().setItems(getFormControlListBoxModel().getItems());
			// The selection is reapplied so the component matches the model for the new item list.
			updateSelection();
		}

		public void layoutView()
		{
			super.layoutView();
			if (m_modifiedFlags == MODIFY_NONE)
				return;

			// Items are rebuilt first because that also reapplies the selection; a selection flag
			// set alongside applies it once more.
			if ((m_modifiedFlags & MODIFY_RECALC) != MODIFY_NONE ||
				(m_modifiedFlags & MODIFY_RANGE) != MODIFY_NONE)
				updateItems();

			if ((m_modifiedFlags & MODIFY_SELECTION) != MODIFY_NONE ||
				(m_modifiedFlags & MODIFY_SELECTION_TYPE) != MODIFY_NONE ||
				(m_modifiedFlags & MODIFY_CELL_LINK) != MODIFY_NONE)
				updateSelection();

			if ((m_modifiedFlags & MODIFY_3D_SHADING) != MODIFY_NONE)
			    getFormControlListBoxComponent().set3DShading(getFormControlListBoxModel().getUse3dShading());

			// Clearing at the end keeps the next layout from repeating the work unless new
			// callbacks arrive.
			m_modifiedFlags = MODIFY_NONE;
		}

		/**
		 * Starts with every bit set so the first layoutView fully syncs the new component.
		 */
		private int m_modifiedFlags = MODIFY_ALL;
		private static final int MODIFY_NONE = 0;
		private static final int MODIFY_ALL = -1;
		private static final int MODIFY_SELECTION = 1;
		private static final int MODIFY_SELECTION_TYPE = 2;
		private static final int MODIFY_RECALC = 4;
		private static final int MODIFY_CELL_LINK = 8;
		private static final int MODIFY_RANGE = 0x10;
		private static final int MODIFY_3D_SHADING = 0x20;

		private com.f1j.ui.drawing.FormControlListBox m_listBox;
	}

	protected static class Controller extends FormControlImpl.Controller implements FormControlListBoxListener
	{
		public Controller(FormControlImpl.View view)
		{
			super(view);
		}

		public void selectionChanged(int index)
		{
			// The model is written only while the controller lock is held, and the lock is
			// released even if the model throws.
			getLock();
			try
			{
				FormControlListBoxModel model = ((View)getView()).getFormControlListBoxModel();
				model.setSelection(index, true);
			}
			finally
			{
				releaseLock();
			}
		}

		/**
		 * Replaces the whole model selection with the component's indices in order; indices must
		 * be non-null.
		 */
		public void selectionChanged(int[] indices)
		{
			getLock();
			try
			{
				assert (indices != null);
				FormControlListBoxModel model = ((View)getView()).getFormControlListBoxModel();
				model.clearSelection();
				for (int i = 0; i < indices.length; i++)
					model.addSelection(indices[i], true);
			}
			finally
			{
				releaseLock();
			}
		}

		/**
		 * Copies the component's scrollbar value, maximum and page size into the model in one
		 * locked step.
		 */
		public void scrollBarChanged()
		{
			getLock();
			try
			{
				com.f1j.ui.drawing.FormControlListBox component = ((View)getView()).getFormControlListBoxComponent();
				((View)getView()).getFormControlListBoxModel().setScrollbarValue(component.getScrollbarValue());
				((View)getView()).getFormControlListBoxModel().setScrollbarMaxValue(component.getScrollbarMaxValue());
				((View)getView()).getFormControlListBoxModel().setScrollbarPage(component.getScrollbarPageSize());
			}
			finally
			{
				releaseLock();
			}
		}
	}
}
