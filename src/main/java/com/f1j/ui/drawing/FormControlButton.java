/*
 * Declares a form button control whose text label can be read and set, and whose font is applied
 * with a palette source and drawing client.
 */
package com.f1j.ui.drawing;

import com.f1j.drawing.DrawingClient;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.color.PaletteSource;

public interface FormControlButton extends FormControl
{
   public void setText(final String text);

   public String getText();

   public void setFont(final Font font,
                       final PaletteSource p,
                       final DrawingClient client);
}
