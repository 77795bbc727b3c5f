package com.f1j.util;

/**
 * Only joins ShareableCollection and CopyableList; it adds no members.
 */
public interface ShareableList<T extends ShareableList<T,E>, E extends Shareable<E,E,E>>
  extends ShareableCollection<T,E>,
      CopyableList<T,E> {

}
