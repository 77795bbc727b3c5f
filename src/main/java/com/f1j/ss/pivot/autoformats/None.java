package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;

/**
 * The "None" auto-format: the layout of a table without any formatting, so it adds no rules.
 */
public class None extends AbstractAutoFormat
{

/**
 * Constructor
 * @param theFormat the AutoFormat to get rules from
 */
   public None(AutoFormat theFormat) {
      super(theFormat);
   }
}
