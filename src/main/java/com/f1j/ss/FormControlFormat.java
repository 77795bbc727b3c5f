/*
 * Declares the public format interface for form controls. It covers input range and cell link as
 * plain or localized strings, plus drop-down line count, 3D shading and selection type, each with
 * a getter and a setter. Property keys are EProperty instances, and selection types are
 * ESelectionType values built from the list-box model's SelectionType ordinals.
 */
package com.f1j.ss;

import com.f1j.util.F1Enum;
import com.f1j.util.FormatBase;

public interface FormControlFormat extends FormatBase
{
	/**
	 * Each key is its own EProperty object, so keys are told apart by identity.
	 */
	public final static FormControlFormat.EProperty eInputRange = new FormControlFormat.EProperty();
	public final static FormControlFormat.EProperty eCellLink = new FormControlFormat.EProperty();
	public final static FormControlFormat.EProperty eDropDownLines = new FormControlFormat.EProperty();
	public final static FormControlFormat.EProperty e3DShading = new FormControlFormat.EProperty();
	public final static FormControlFormat.EProperty eSelectionType = new FormControlFormat.EProperty();

	/** enumeration */
	public final static class ESelectionType extends F1Enum {
		public ESelectionType(int e) {
			super((short)e);
		}
	}
	/**
	 * Each value wraps the ordinal of the matching SelectionType constant, so reordering that enum
	 * changes these codes.
	 */
	public final static FormControlFormat.ESelectionType
			eSelectionTypeSingle = new FormControlFormat.ESelectionType(FormControlListBoxModel.SelectionType.oneSelectedItem.ordinal());
	public final static FormControlFormat.ESelectionType
			eSelectionTypeMulti = new FormControlFormat.ESelectionType(FormControlListBoxModel.SelectionType.multipleSelectionsByClicking.ordinal());
	public final static FormControlFormat.ESelectionType eSelectionTypeExtend =
			new FormControlFormat.ESelectionType(FormControlListBoxModel.SelectionType.multipleSelectionsByControlClicking.ordinal());

	public String getInputRange();
	public String getInputRangeLocal();
	public String getCellLink();
	public String getCellLinkLocal();
	public int getNumDropDownLines();
	public boolean is3DShading();
	FormControlFormat.ESelectionType getSelectionType();

	public void setInputRange(String inputRange) throws InvalidArgumentException;
	public void setInputRangeLocal(String inputRange) throws InvalidArgumentException;
	public void setCellLink(String link) throws InvalidArgumentException;
	public void setCellLinkLocal(String link) throws InvalidArgumentException;
	/**
	 * The implementation accepts 0 to 30000 lines and throws for any other count.
	 */
	public void setNumDropDownLines(int numLines) throws InvalidArgumentException;
	public void set3DShading(boolean enable);
	public void setSelectionType(ESelectionType selectionType);

	final class EProperty extends FormatBase.EProperty
	{
		/**
		 * One counter is shared by every EProperty, so each getNextPosition call on any of them
		 * returns the next integer, starting at 0.
		 */
		private static int m_nCounter = 0;

		public int getNextPosition()	{ return m_nCounter++; }
	}

}
