package com.f1j.ss;

/**
 * The list of an in-cell combo box while the windowing system shows it. The view's adapter makes
 * it when the list drops down; the combo box listener holds it until the list closes.
 */
public interface ComboBoxPopup
{
}
