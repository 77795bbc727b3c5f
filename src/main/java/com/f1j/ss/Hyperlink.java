package com.f1j.ss;

import com.f1j.util.Lockable;

/**
 * A hyperlink on a range of cells of a worksheet.
 */
public interface Hyperlink extends Lockable
{
   /**
    * @return the kind of link, as one of the hyperlink type codes
    */
   int getType();

   /**
    * @return the target of the link
    */
   String getLinkString();

   /**
    * @return the text shown while the pointer rests over the link
    */
   String getToolTipString();

   /**
    * @return the cells the link covers, as text
    */
   String getRange();
}
