/*
 * Empty option table with zero rows, so every name lookup in BaseReleaseOptions fails.
 */
package com.obvivio.common.license;

public class ESSReleaseOptions extends BaseReleaseOptions
{
  

  @Override
  public int getNumOptions()
  {
    return 0;
  }
  
  @Override
  OptionTable getOption(int i)
  {
    return null;
  }

}
