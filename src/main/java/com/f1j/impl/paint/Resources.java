package com.f1j.impl.paint;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

// Resources
/**
 * The Resources class contains the resource strings that need to be translated.
 * It is filled by the getResources method with the strings to match the
 * current UI Locale.
 */
public class Resources extends RscBase implements RscBase.UIClassGroup
{

  // ID of each rscId
  public static final int rscPaletteColors = 0x40000000;


  // Names of each resource
  protected static final String[] s_baseRscNames =
  {
    "rscPaletteColors",
  };
  protected static final String[] s_baseCtlNames = { };

  // Data for each resource

  private static final String[] s_data =
  {
    /*rscPaletteColors*/ 
        "", 
  };
  public String getResourceData(int rscId)
  {
    int idx = getRscIndex(rscId, 0x40000000);
    return idx < 0 ? null : s_data[idx];
  }
  // Factory

  private static int        s_nObjType = RscBase.getNextObjType();
  private static LocaleObjCache s_cache    = new LocaleObjCache(4);

  public Resources()
  {
    super(s_nObjType);
  }

  public static Resources getResources(Group parent)
  {
    return getResources(parent, parent == null ? 0 : parent.getUILocale());
  }
  public static Resources getResources(Group parent, int lcid)
  {
    if( 0 == lcid )         // use default locale if 0 passed
        lcid = Locale.getDefault();
    LocaleObj res;
    res = (parent == null ? null : parent.getLocaleObj(
            s_nObjType, 0, lcid));
    if (res == null)
    {
      synchronized (s_cache)
      {
        res = s_cache.get(0, lcid);
        if (res == null)
        {
          try {
            res = (Resources)s_uiClassGroup.createLocalizedInstance(
              Resources.class, lcid);
          } catch (Throwable t) {
            res = new Resources();
          }
          ((Resources) res).m_lcidUI = lcid;
          s_cache.add(res);
        }
      }
      if (parent != null)
        parent.addLocaleObj(res);
    }
    return (Resources )res;
  }

  public static Resources lockAndGetResources(Group parent)
  {
    parent.getLock();
    try
    {
      return getResources(parent, parent.getUILocale());
    } finally
    {
      parent.releaseLock();
    }
  }
  public static Resources lockAndGetResources(Group parent, int lcid)
  {
    parent.getLock();
    try
    {
      return getResources(parent, lcid);
    } finally
    {
      parent.releaseLock();
    }
  }

}
