package com.f1j.ss.pivot;

/**
 * Supplies the pivot range, the area and the field being dragged, as a field button of a pivot
 * range or the field list does.
 */
public interface FieldDragSource {

  public PivotRange getPivotRange();

  /**
   * @return the area the field is dragged from, or null when it is in none
   */
  public Area getArea();

  public Field getField();

}
