package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;

/**
 * The classic layout, used when no auto-format is chosen. It adds no rules: the pivot range's
 * format factory gives the cells their classic look, and custom format rules go on top of it.
 */
public class Classic extends AbstractAutoFormat
{

/**
 * Constructor
 * @param theFormat the AutoFormat to get rules from
 */
   public Classic(AutoFormat theFormat) {
      super(theFormat);
   }
}
