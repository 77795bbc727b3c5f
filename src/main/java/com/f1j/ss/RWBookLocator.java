package com.f1j.ss;

/**
 * Finds the external books that formulas being read refer to by index. A reader hands one to the
 * book through RWBook.setBookLocator.
 */
public interface RWBookLocator {

  /**
   * @param index the index a formula uses for the external book
   * @return the external book at that index
   */
  RWExternalBook findBook(int index);
}
