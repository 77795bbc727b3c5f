/*
 * A group of sections with a base section, an indexed list of sections and an extent.
 */
package com.f1j.ss.datarange;

import com.f1j.util.InvalidIndexException;

public interface SectionSet extends AbstractSection
{
  public Section getBase();
  public int getSectionCount();
  public Section getSection(int index) throws InvalidIndexException;
  public Section getExtent();
}
