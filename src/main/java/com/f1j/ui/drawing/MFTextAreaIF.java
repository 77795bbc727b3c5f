package com.f1j.ui.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.Rect;
import com.f1j.ui.mvc.TextArea;

/**
 * Abstraction of a text area for editing multi-formatted text.
 *
 */
public interface MFTextAreaIF extends TextArea
{
	/**
	 * MFTextArea treats a true return as a change; set uses it to decide whether to resize.
	 */
	boolean setTxt (String str, Font font);
	boolean addTxt (String str, Font font);
	boolean insertTxt (String str, int iPos, Font font);
	boolean setFnt (Font fnt, int iPos, int iLen);
	boolean setHorzAlign (int iAlign);
	String getTxt ();
	MFTextRuns getRuns ();
	int getHorzAlign ();
	/**
	 * MFTextArea returns every DC it gets here through Adapter.release.
	 */
	DC getDC ();
	void setScale (int iScale);
	/**
	 * MFTextArea passes negative values too, such as minus the font leading.
	 */
	boolean setTopMargin (int iMargin);
	int getTopMargin ();
	Rect getBorderMargin ();
	String getSelectedText ();
	Font getInputFont ();
	void setEmptyBorder ();
	void setInputFont (Font fontIn);
	void setFontName (String strName);
	void setFontSize (int iPointSize);
	void setFontBold (boolean bFlag);
	void setFontItalic (boolean bFlag);
	void setFontUnderline (boolean bFlag);
	void setFontStrikeout (boolean bFlag);
	void setFontColor (int iColor);
	char charAt (int i);
	void setVisible (boolean bVisible);
	boolean isShowing ();
	void setWantsMouseEvents (boolean bFlag);
	/**
	 * Data the view keeps with the text area, such as what is being edited.
	 */
	void setViewData (Object vd);
	Object getViewData ();
	/**
	 * The clipboard calls on the selected text; paramObj is handed on from MFTextArea.
	 */
	void cut (Object paramObj);
	void copy (Object paramObj);
	void paste (Object paramObj);
	/**
	 * The platform's own text component under the text area.
	 */
	Object getNativeTextComponent ();

}
