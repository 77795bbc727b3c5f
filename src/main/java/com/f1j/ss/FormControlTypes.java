/*
 * Shared EFormControl constants naming form control kinds by short code; the field-button code is
 * the largest value a short holds.
 */
package com.f1j.ss;

public interface FormControlTypes
{
    final EFormControl eControlChart       = new EFormControl((short) 5);
    final EFormControl eControlComboBox    = new EFormControl((short) 20);
    final EFormControl eControlFieldButton = new EFormControl((short) 0x7fff);
    final EFormControl eControlButton      = new EFormControl((short) 7);
    final EFormControl eControlListBox     = new EFormControl((short) 18);
}
