package com.f1j.drawing;

/**
 * EShape constants are compared with == in ShapeRangeImpl, so each must stay a single shared
 * instance.
 */
public interface ShapeTypes {

  /**
   * Value that represents an auto shape.
   */
  final public EShape eAutoShape = new EShape((short) 1);

  /**
   * Value that represents a form control.
   */
  final public EShape eFormControl = new EShape((short) 2);

  /**
   * Value that represents a picture.
   */
  final public EShape ePicture = new EShape((short) 3);

	/**
   * Value that represents a set of shapes grouped together.
   */
  final public EShape eGroup = new EShape((short)4); 

  /**
   * Value that represents a graphic frame.
   */
  final public EShape eGraphicFrame = new EShape((short)5);
}
