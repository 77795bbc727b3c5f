package com.f1j.ss;

import com.f1j.mvc.Adapter;

public class FormControlButtonView
    extends FormControlView {

  public FormControlButtonView(View view, Adapter adapter) {
    super(view, adapter);
  }

  /**
   * Creates the view for the button.
   *
   * @return View
   * @param fci FormControlImpl
   */
  protected com.f1j.mvc.View createView(FormControlImpl fci) {
    // Each call builds a new button view bound to this view. fci is not used.
    return new FormControlButton.View(this);
  }
}
