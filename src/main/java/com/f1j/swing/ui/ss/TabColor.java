/*
 * Lets the user pick the sheet's back color and extra color from the book palette. The pickers are
 * built when the dialog asks for their custom controls, and init and set use them, so they must
 * exist first. init loads the color indexes from the sheet view info, and set writes them back.
 */
package com.f1j.swing.ui.ss;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.SheetViewInfo;
import com.f1j.swing.tools.ColorPicker;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

@SuppressWarnings("serial")
class TabColor extends Tab
{
	private ColorPicker m_backColor;
	private ColorPicker m_extraColor;

	TabColor( TabDialog tabDialog )
	{
		super( tabDialog, 1073741978 );
	}
	
	public JComponent createCustomControl( RscDialog rsc )
	{
		// The palette is looked up from the book on each call rather than kept, so the pickers use
		// the book's current palette.
		PaletteSource source = new PaletteSource()
		{
			public PaletteImpl getPalette()
			{
				return TabColor.this.getJBook().getBook().getPalette();
			}
		};

		switch ( rsc.m_nID )
		{
			case 1073873112:
				m_backColor = new ColorPicker( getGroup(),
						new PaletteColorPickerLayout( getGroup(), source,
								UIColor.window, UIColor.window, false ).getAPI(),
						65, 65, false );
				m_backColor.setOpaque( false );
				return m_backColor;

			case 1073873114:
				m_extraColor = new ColorPicker( getGroup(),
						new PaletteColorPickerLayout( getGroup(), source,
								UIColor.control, UIColor.control, false ).getAPI(),
						65, 67, false );
				m_extraColor.setOpaque( false );
				return m_extraColor;
		}

		return super.createCustomControl( rsc );
	}

	public void init() throws Throwable
	{
		SheetViewInfo info = getBookModel().getSheetViewInfo();

		// Throws if the pickers were not created by createCustomControl first.
		m_backColor.setColorIndex( info.getBackColor() );
		m_extraColor.setColorIndex( info.getExtraColor() );
	}

	public void set() throws Throwable
	{
		SheetViewInfo info = getBookModel().getSheetViewInfo();

		info.setBackColor( m_backColor.getColorIndex() );
		info.setExtraColor( m_extraColor.getColorIndex() );
	}
}
