package com.f1j.ss;

/**
 * Codes for form-control kinds; the factory switches on them to pick a control.
 */
public interface FormControlConstants
{
	short kControlComboBox	= 20;
	short kControlFieldButton = 0x7FFF;
	short kControlButton      = 0x7;
	short kControlListBox     = 18;
}
