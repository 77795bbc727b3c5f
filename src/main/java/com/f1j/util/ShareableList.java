package com.f1j.util;

/**
 * Joins ShareableCollection and CopyableList, and finds an element by equality under a copy.
 */
public interface ShareableList<T extends ShareableList<T,E>, E extends Shareable<E,E,E>>
  extends ShareableCollection<T,E>,
      CopyableList<T,E> {

  /**
   * Returns the index of the first element equal to e under ci, or -1.
   */
  int indexOf(E e, CopyInfo ci);
}
