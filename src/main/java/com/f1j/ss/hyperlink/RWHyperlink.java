package com.f1j.ss.hyperlink;

import com.f1j.ss.TAreaConst;
import com.f1j.util.Disposable;

/**
 * The <code>RWHyperlink</code> class.
 */
public interface RWHyperlink extends Disposable
{

  /**
   * Get the bounding area of this hyperlink.
   * The <code>TAreaConst</code> that is returned by this method cannot be changed by the user.
   * 
   * @return       The bounding area as a <code>TAreaConst</code>.
   */
  public TAreaConst getBounds();


  /**
   * Get the behavior and location of this hyperlink.
   * 
   * @return   The hyperlink type.
   */
  public int getType();


  /**
   * Get the link string of this hyperlink.
   * 
   * @return   The link string.
   */
  public String getLinkString();


  /**
   * Get the tooltip text for this hyperlink.
   * 
   * @return  String
   */
  public String getToolTipString();

}
