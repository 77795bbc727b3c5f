package com.f1j.chart;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

// Resources
/**
 * The Resources class contains the resource strings of the chart package: selection tips, axis
 * and series names, and messages. It is filled by the getResources method with the strings to
 * match the current UI Locale.
 */
public class Resources extends RscBase implements RscBase.UIClassGroup
{

  // Names of each resource
  protected static final String[] s_baseRscNames =
  {
    "rsc40000000",
    "rsc40000001",
    "rsc40000002",
    "rsc40000003",
    "rsc40000004",
    "rsc40000005",
    "rsc40000006",
    "rsc40000007",
    "rsc40000008",
    "rsc40000009",
    "rsc4000000A",
    "rsc4000000B",
    "rsc4000000C",
    "rsc4000000D",
    "rsc4000000E",
    "rsc4000000F",
    "rsc40000010",
    "rsc40000011",
    "rsc40000012",
    "rsc40000013",
    "rsc40000014",
    "rsc40000015",
    "rsc40000016",
    "rsc40000017",
    "rsc40000018",
    "rsc40000019",
    "rsc4000001A",
    "rsc4000001B",
    "rsc4000001C",
    "rsc4000001D",
    "rsc4000001E",
    "rsc4000001F",
    "rsc40000020",
    "rsc40000021",
    "rsc40000022",
    "rsc40000023",
    "rsc40000024",
    "rsc40000025",
    "rsc40000026",
    "rsc40000027",
    "rsc40000028",
  };
  protected static final String[] s_baseCtlNames = { };

  // Data for each resource

  private static final String[] s_data =
  {
    /*rsc40000000*/ "",
    /*rsc40000001*/ "",
    /*rsc40000002*/ "",
    /*rsc40000003*/ "",
    /*rsc40000004*/ "",
    /*rsc40000005*/ "",
    /*rsc40000006*/ "",
    /*rsc40000007*/ "",
    /*rsc40000008*/ "",
    /*rsc40000009*/ "",
    /*rsc4000000A*/ "",
    /*rsc4000000B*/ "",
    /*rsc4000000C*/ "",
    /*rsc4000000D*/ "",
    /*rsc4000000E*/ "",
    /*rsc4000000F*/ "",
    /*rsc40000010*/ "",
    /*rsc40000011*/ "",
    /*rsc40000012*/ "",
    /*rsc40000013*/ "",
    /*rsc40000014*/ "",
    /*rsc40000015*/ "",
    /*rsc40000016*/ "",
    /*rsc40000017*/ "",
    /*rsc40000018*/ "",
    /*rsc40000019*/ "",
    /*rsc4000001A*/ "",
    /*rsc4000001B*/ "",
    /*rsc4000001C*/ "",
    /*rsc4000001D*/ "",
    /*rsc4000001E*/ "",
    /*rsc4000001F*/ "",
    /*rsc40000020*/ "",
    /*rsc40000021*/ "",
    /*rsc40000022*/ "",
    /*rsc40000023*/ "",
    /*rsc40000024*/ "",
    /*rsc40000025*/ "",
    /*rsc40000026*/ "",
    /*rsc40000027*/ "",
    /*rsc40000028*/ "",
  };
  public String getResourceData(int rscId)
  {
    int idx = getRscIndex(rscId, 0x40000000);
    return idx < 0 ? null : s_data[idx];
  }

  /**
   * The string of the id with {0} and {1} replaced by the arguments.
   */
  public String formatString(int nId, String arg1, String arg2)
  {
    return formatString(getString(nId), arg1, arg2);
  }

  /**
   * The string of the id with {0}, {1} and {2} replaced by the arguments.
   */
  public String formatString(int nId, String arg1, String arg2, String arg3)
  {
    return formatString(getString(nId), new String[] { arg1, arg2, arg3 });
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

}
