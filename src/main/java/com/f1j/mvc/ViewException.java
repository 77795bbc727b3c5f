/*
 * Signals an invalid view state whose kind is an EType, such as ePaneNotVisible, defined against
 * the package's Resources class.
 */
package com.f1j.mvc;

import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

public class ViewException extends InvalidStateException {

  public ViewException(F1Exception.EType type) {
    super(type);
  }

  public static final F1Exception.EType ePaneNotVisible       =new F1Exception.EType(Resources.class, 1073741824, (short) 85);
}
