package com.f1j.ss.pivot;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/**
 * Localized resource strings used by the pivot package (names, messages and exception texts),
 * cached per UI locale. Callers name the strings by their ids, 0x40000000 and up.
 */
public class Resources extends RscBase implements RscBase.UIClassGroup {

  private static final int rscFirst = 0x40000000;

  private static final String[] s_data = new String[]{
      /* 0x40000000 */ "", /* 0x40000001 */ "", /* 0x40000002 */ "",
      /* 0x40000003 */ "", /* 0x40000004 */ "", /* 0x40000005 */ "",
      /* 0x40000006 */ "", /* 0x40000007 */ "", /* 0x40000008 */ "",
      /* 0x40000009 */ "", /* 0x4000000A */ "", /* 0x4000000B */ "",
      /* 0x4000000C */ "", /* 0x4000000D */ "", /* 0x4000000E */ "",
      /* 0x4000000F */ "", /* 0x40000010 */ "", /* 0x40000011 */ "",
      /* 0x40000012 */ "", /* 0x40000013 */ "", /* 0x40000014 */ "",
      /* 0x40000015 */ "", /* 0x40000016 */ "", /* 0x40000017 */ "",
      /* 0x40000018 */ "", /* 0x40000019 */ "", /* 0x4000001A */ "",
      /* 0x4000001B */ "", /* 0x4000001C */ "", /* 0x4000001D */ "",
      /* 0x4000001E */ "", /* 0x4000001F */ "", /* 0x40000020 */ "",
      /* 0x40000021 */ "", /* 0x40000022 */ "", /* 0x40000023 */ "",
      /* 0x40000024 */ "", /* 0x40000025 */ "", /* 0x40000026 */ "",
      /* 0x40000027 */ "", /* 0x40000028 */ "", /* 0x40000029 */ "",
      /* 0x4000002A */ "", /* 0x4000002B */ "", /* 0x4000002C */ "",
      /* 0x4000002D */ "", /* 0x4000002E */ "", /* 0x4000002F */ "",
      /* 0x40000030 */ "", /* 0x40000031 */ "", /* 0x40000032 */ "",
      /* 0x40000033 */ "", /* 0x40000034 */ "", /* 0x40000035 */ "",
      /* 0x40000036 */ "", /* 0x40000037 */ "", /* 0x40000038 */ "",
      /* 0x40000039 */ "", /* 0x4000003A */ "", /* 0x4000003B */ "",
      /* 0x4000003C */ "", /* 0x4000003D */ "", /* 0x4000003E */ "",
      /* 0x4000003F */ "", /* 0x40000040 */ "", /* 0x40000041 */ "",
      /* 0x40000042 */ "", /* 0x40000043 */ "", /* 0x40000044 */ "",
  };

  @Override
  public String getResourceData(int id) {
    int nRscIndex = getRscIndex(id, rscFirst);
    return nRscIndex < 0 || nRscIndex >= s_data.length ? null : s_data[nRscIndex];
  }

  private static int s_nObjType = RscBase.getNextObjType();
  private static LocaleObjCache s_cache = new LocaleObjCache(4);

  public Resources() {
    super (s_nObjType);
  }

  public static Resources getResources(Group grp)
  {
    return getResources(grp, grp == null ? 0 : grp.getUILocale());
  }

  // searches application-wide cache for resources with specified lcid
  // then books the resources for the local group
  public static Resources getResources(Group grp, int lcidUI) {
    if (lcidUI == 0) {
      lcidUI = Locale.getDefault();
    }
    LocaleObj lobj = null;
    Resources res;

    lobj = grp == null ? null : grp.getLocaleObj(s_nObjType, 0, lcidUI);
    if (lobj == null) {
      synchronized (s_cache) {
        lobj = s_cache.get(0, lcidUI);
        if (lobj == null) {
          try {
            res = (Resources) s_uiClassGroup.createLocalizedInstance(Resources.class, lcidUI);
          } catch (Throwable e) {
            res = new Resources();
          }
          res.m_lcidUI = lcidUI;
          s_cache.add(res);
        } else {
          res = (Resources) lobj;
        }
      }
      if (grp != null) {
        grp.addLocaleObj(res);
      }
    } else {
      res = (Resources) lobj;
    }
    return res;
  }
}
