/*
 * Creates form controls and reports their size limits for one control kind, which is fixed at
 * construction by a FormControlConstants code. Each method switches on that code and fetches the
 * sheet from the stored view at call time. List and combo boxes take their minimum size from their
 * own static helpers. Only list boxes have a snap size, and other kinds get zero sizes.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.FormControl;
import com.f1j.drawing.FormControlFactory;
import com.f1j.impl.paint.Point;
import com.f1j.util.Obj;

public class FormControlFactoryImpl extends Obj
	implements FormControlFactory, DrawingConstants
{
	View m_view;
	short m_eControl;
	
	FormControlFactoryImpl(View view, short eControl)
	{
		m_view = view;	
		m_eControl = eControl;
	}
	
	public FormControl createFormControl(ClientAnchor anchor)
	{
		switch(m_eControl)
		{
			case FormControlConstants.kControlListBox:
				return new FormControlListBox(getSheetImpl(), anchor);

			case FormControlConstants.kControlButton:
				return new FormControlButton(getSheetImpl(), anchor);

			case FormControlConstants.kControlComboBox:
				return new FormControlComboBox(getSheetImpl(), anchor);
			
			default:	
				// With assertions enabled an unknown code fails here; otherwise the method returns
				// null.
				assert false;
				return null;
		}
		
	}

	public void getMinimumSize(Point minimumSize)
	{
		switch(m_eControl)
		{
		case FormControlConstants.kControlListBox:
			{
				DrawingClient drawingClient = getSheetImpl().getDrawingClient();
				FormControlListBox.getMinimumSize(minimumSize, drawingClient);
				break;
			}
			
		case FormControlConstants.kControlComboBox:
			{
				DrawingClient drawingClient = getSheetImpl().getDrawingClient();
				FormControlComboBox.getMinimumSize(minimumSize, drawingClient);
				break;
			}
			
			default:
				minimumSize.set(0, 0);
				break;
		}
	}

	public void getSnapSize(Point snapSize)
	{
		switch (m_eControl)
		{
		case FormControlConstants.kControlListBox:
			{
				DrawingClient drawingClient = getSheetImpl().getDrawingClient();
				FormControlListBox.getSnapSize(snapSize, drawingClient);
				break;
			}

		// Combo boxes and buttons have no snap size, so callers receive 0,0.
		default:
			snapSize.set(0, 0);
			break;
		}
	}
	

	private SheetImpl getSheetImpl()
	{
		return m_view.getSheet();
	}


}
