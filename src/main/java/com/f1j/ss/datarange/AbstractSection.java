/*
 * Declares what a data range section and a set of sections share. They can reach or create a
 * parent, be removed or deleted, report their root, leaf and deleted state, and give their span as
 * start, end and size. A new sibling section can be inserted before or after them.
 */
package com.f1j.ss.datarange;

import com.f1j.ss.AccessDeniedException;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Lockable;

public interface AbstractSection extends Lockable
{
  public void remove(boolean enforceUniqueName) throws SelectionException, DuplicateNameException;

  public Section getParent();
  public Section createParent(String parentName) throws SelectionException, com.f1j.util.InvalidNameException;
  
  public void delete() throws AccessDeniedException, com.f1j.ss.DataConflictException;

  public boolean isRoot();
  public boolean isLeaf();
  public boolean isDeleted();

  public int getSize();

  public int getStart();
  public int getEnd();

  public Section insertBefore() throws InvalidStateException;
  public Section insertAfter() throws InvalidStateException;
  
  public boolean isInRowArea();
}
