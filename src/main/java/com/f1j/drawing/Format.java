/*
 * Public view of a drawing format: palette, owning group, and fill, line, placement, picture and
 * textbox sub-formats.
 */
package com.f1j.drawing;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.util.Group;

public interface Format
{
  PaletteImpl   getPalette();

  FillFormat     fill();
  LineFormat     line();
  PlacementFormat    placement();
  PictureFormat  picture();
  TextboxFormat  textbox();
  Group          getGroup();
}
