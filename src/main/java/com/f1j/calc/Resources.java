package com.f1j.calc;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/**
 * The formula engine's strings in the user's language, such as the function names, which have
 * the ids 0x40000000 plus the function number. The table holds no strings, so the US names are
 * used.
 */
public class Resources extends RscBase implements RscBase.UIClassGroup
{
  protected static final String [] s_baseRscNames = new String []
  {
  };

  protected static final String [] s_baseCtlNames = new String []
  {
  };

  private static final String [] s_data = new String []
  {
  };

  @Override
  public String getResourceData(int rc)
  {
    int idx = this.getRscIndex(rc, 0x40000000);
    return (idx < 0 || idx >= s_data.length) ? null : s_data[idx];
  }

//------------------------------------------------------------------------------------------------

  private static int s_nObjType = getNextObjType();
  private static LocaleObjCache s_cache = new LocaleObjCache(4);

  public Resources()
  {
    super(s_nObjType);
  }

  /**
   * Get a Resources object for the specified Group and the UI Locale id registered for the Group
   */
  public static Resources getResources(Group pGroup)
  {
    return getResources(pGroup, (pGroup == null) ? 0 : pGroup.getUILocale());
  }

  /**
   * Get a Resources object for the specified Group and UI Locale id.
   * If pGroup != null the retrieved resources will also be cached on the group.
   */
  public static Resources getResources(Group pGroup, int nUILocale)
  {
    if (nUILocale == 0) nUILocale = Locale.getDefault();
    LocaleObj obj = null;
    Resources rsc = null;

    obj = (pGroup == null) ? null : pGroup.getLocaleObj(s_nObjType, 0, nUILocale);
    if (obj == null)
    {
      synchronized (s_cache)
      {
        obj = s_cache.get(0, nUILocale);
        if (obj == null)
        {
          try
          {
            rsc = (Resources)
              s_uiClassGroup.createLocalizedInstance(com.f1j.calc.Resources.class, nUILocale);
          }
          catch (Throwable ex)
          {
            rsc = new Resources();
          }
          rsc.m_lcidUI = nUILocale;
          s_cache.add(rsc);
        }
        else
        {
          rsc = (Resources)obj;
        }
      }
      if (pGroup != null) pGroup.addLocaleObj(rsc);
    }
    else
    {
      rsc = (Resources)obj;
    }
    return rsc;
  }

  /**
   * Lock the group and get a Resources object for the specified Group and UI Locale id.
   * The retrieved resources will also be cached on the group.
   */
  public static Resources lockAndGetResources(Group pGroup, int nUILocale)
  {
    Resources res = null;

    pGroup.getLock();
    try
    {
      res = getResources(pGroup, nUILocale);
    }
    finally
    {
      pGroup.releaseLock();
    }
    return res;
  }
}
