/*
 * Declares a drawing component whose mouse handling and 3D shading can be switched on or off.
 */
package com.f1j.ui.drawing;

import com.f1j.ui.mvc.Component;

public interface FormControl extends Component
{
   public void setAllowMouseEvents(final boolean allowMouseEvents);

   public void set3DShading(final boolean b3DShading);
}
