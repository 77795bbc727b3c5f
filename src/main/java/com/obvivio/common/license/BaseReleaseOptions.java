/*
 * Abstract base for per-product option tables. Subclasses supply the row count and the rows; this
 * class offers two linear-scan lookups over them: from name to validity, and from int value to
 * name.
 */
package com.obvivio.common.license;

public abstract class BaseReleaseOptions
{
  
  abstract OptionTable getOption(int index);
  
  /**
   * Returns true when optionName equals the name of any row. The result depends only on
   * optionName: an empty name returns false at once, and a null name fails on length(). With zero
   * rows the loop never runs, so the result is false.
   */
  boolean GetOptionAsEnum(String optionName, int precheckmodulegroup, int  premodulegroupcuid )
  {
      // Add special checking for spread *** TODO
      boolean isValidOption = false;
      
      if (optionName.length() == 0)
      {
        return isValidOption;
      }
      
      for (int i=0; i < getNumOptions(); i++)
      {
          if (optionName.equals(getOption(i).stringvalue))
          {
              int optionEnumValue = getOption(i).enumvalue;
              isValidOption = true;
              break;
          }
      }
      
        
      return isValidOption;
  }      
      
  
  /**
   * Returns the name of the first row whose value equals optionvalue, or "ERROR" when no row
   * matches.
   */
  protected String GetOptionAsString(int optionvalue, int  modulegroupcuid  )
  {
      for (int i=0; i < getNumOptions(); i++)
      {
          if (getOption(i).enumvalue == optionvalue)
          {          
              return getOption(i).stringvalue;
          }          
      }
      
    return "ERROR";
  }
  
  
  // get number of options in the class (implementation in implementing class)
  public abstract int getNumOptions();  
  
}
