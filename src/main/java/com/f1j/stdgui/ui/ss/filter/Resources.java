/*
 * Supplies per-locale instances of the advanced filter dialog's resource table: integer IDs for
 * the dialog and its controls, matching name arrays, and resource data looked up by ID.
 * getResources first asks the caller's Group for an existing instance, then a shared static cache,
 * and creates and caches a localized instance only when both miss. The lockAndGetResources
 * variants run that same lookup while holding the group's lock.
 */
package com.f1j.stdgui.ui.ss.filter;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources
   extends RscBase
   implements RscBase.UIClassGroup
{
   public static final int rscAdvancedFilterDlg = 1073741824;

   protected static final String [] s_baseRscNames = {
      "rscAdvancedFilterDlg"
   };

   public static final int ctlActionPanel = 1073872896;
   public static final int ctlFilterInPlace = 1073872897;
   public static final int ctlFilterCopyTo = 1073872898;
   public static final int ctlMidPanel = 1073872899;
   public static final int ctlListLabel = 1073872900;
   public static final int ctlCriteriaLabel = 1073872901;
   public static final int ctlCopyToLabel = 1073872902;
   public static final int ctlListEdit = 1073872903;
   public static final int ctlCriteriaEdit = 1073872904;
   public static final int ctlCopyToEdit = 1073872905;
   public static final int ctlUniqueRecords = 1073872906;
   public static final int ctlBottomPanel = 1073872907;
   public static final int ctlOK = 1073872908;
   public static final int ctlCancel = 1073872909;

   protected static final String [] s_baseCtlNames = {
      "ctlActionPanel",
      "ctlFilterInPlace",
      "ctlFilterCopyTo",
      "ctlMidPanel",
      "ctlListLabel",
      "ctlCriteriaLabel",
      "ctlCopyToLabel",
      "ctlListEdit",
      "ctlCriteriaEdit",
      "ctlCopyToEdit",
      "ctlUniqueRecords",
      "ctlBottomPanel",
      "",
      "ctlCancel"
   };

   private static final String [] s_data = {
      ""
   };

   /**
    * Turns the ID into an index relative to rscAdvancedFilterDlg through getRscIndex, and returns
    * null whenever that index is negative instead of indexing the array.
    */
   public String getResourceData (int i)
   {
      i = getRscIndex(i, rscAdvancedFilterDlg);

      return i < 0 ? null : s_data[i];
   }

   /**
    * Object-type key taken once at class load; it is passed to the base constructor and used as
    * the key when asking a Group for an existing instance.
    */
   private static int s_nObjType = getNextObjType();

   /**
    * One cache shared by all callers and looked up by UI locale; every access below is
    * synchronized on it.
    */
   private static LocaleObjCache s_cache = new LocaleObjCache(4);

   /**
    * Constructor.  Prefer getResources() instead.
    */

   public Resources ()
   {
      super(s_nObjType);
   }

   public static Resources getResources (Group group)
   {
      return getResources(group, group == null ? 0 : group.getUILocale());
   }

   /**
    * A zero locale means the default locale. The group's own copy wins; otherwise the static cache
    * is checked, and on a miss a localized instance is created, falling back to the plain
    * constructor if creation throws anything. Whether it came from the cache or was just created,
    * the instance is also registered with a non-null group, so later calls for that group find it
    * there without locking the cache.
    */
   public static Resources getResources (Group group, int lcidUI)
   {
      if (lcidUI == 0)
         lcidUI = Locale.getDefault();

      Resources resources = null;

      LocaleObj localeObj = (group == null) ? null : group.getLocaleObj(s_nObjType, 0, lcidUI);

      if (localeObj == null) {
         synchronized (s_cache) {
            localeObj = s_cache.get(0, lcidUI);
            if (localeObj == null) {
               try {
                  resources = (Resources)s_uiClassGroup.createLocalizedInstance(
                        Resources.class, lcidUI);
               } catch (Throwable e) {
                  resources = new Resources();
               }
               // Set even on the fallback instance, so it carries the locale that was asked for.
               resources.m_lcidUI = lcidUI;
               s_cache.add(resources);
            } else {
               resources = (Resources)localeObj;
            }

         }
         if (group != null) {
            group.addLocaleObj(resources);
         }
      } else {
         resources = (Resources)localeObj;
      }

      return resources;
   }

   /**
    * group must not be null, since its lock is taken before any lookup; the lock is released in
    * finally even when the lookup throws.
    */
   public static Resources lockAndGetResources (Group group)
   {
      Resources resources;

      group.getLock();

      try {

         resources = getResources(group, group.getUILocale());

      } finally {

         group.releaseLock();
      }

      return resources;
   }

   /**
    * Same as the other variant but with an explicit locale, where zero still falls back to the
    * default.
    */
   public static Resources lockAndGetResources (Group group, int lcidUI)
   {
      Resources resources;

      group.getLock();

      try {

         resources = getResources(group, lcidUI);

      } finally {

         group.releaseLock();
      }

      return resources;
   }
}
