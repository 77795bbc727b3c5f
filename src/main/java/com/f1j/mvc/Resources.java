package com.f1j.mvc;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.UIClassGroup {
   static public final int rscPaneNotVisible                = 1073741824;
   static public final int rscNewTabIcon                    = 1073741833;

   //{{RES_BASE_BEGIN

   protected static final String s_baseRscNames[] = {
      "rscPaneNotVisible"
      ,""    // Unused
      ,""    // Unused
      ,""    // Unused
      ,""    // Unused
      ,""    // Unused
      ,""    // Unused
      ,""    // Unused
      ,""    // Unused
      ,"rscNewTabIcon"
   };
   //}}RES_BASE_END

   //{{RES_CTL_BEGIN
   protected static final String s_baseCtlNames[] = {
   };
   //}}RES_CTL_END

   private static final String m_astrData[] = {
       //{{RES_BASE_BEGIN
       "",                // rscPaneNotVisible
       "",                // Unused
       "",                // Unused
       "",                // Unused
       "",                // Unused
       "",                // Unused
       "",                // Unused
       "",                // Unused
       "",                // Unused
       "",                // rscNewTabIcon
       //}}RES_BASE_END

       //{{RES_CTL_BEGIN
       //}}RES_CTL_END
   };

   @Override
   public String getResourceData(int resourceID) {
      int index = getRscIndex(resourceID, 1073741824);

      return (index < 0) ? null : m_astrData[index];
   }

   /////////////////////////////////////////////////////////////////////////////
   // static
   /////////////////////////////////////////////////////////////////////////////


   private static int s_nObjType = RscBase.getNextObjType();
   private static LocaleObjCache s_cache = new LocaleObjCache(4);

   public Resources() {
      super(s_nObjType);
   }

   public static Resources getResources(Group gp) {
     return getResources(gp, (gp == null) ? 0 : gp.getUILocale());
   }

   public static Resources getResources(Group gp, int lcid) {
      if (lcid == 0) lcid = Locale.getDefault();
      Resources rs = null;

      LocaleObj lo = (gp==null) ? null : gp.getLocaleObj(s_nObjType, 0, lcid);

      if (lo == null) {
         // synchronize on the cache
         synchronized(s_cache) {
            lo = s_cache.get(0, lcid);

            if (lo == null) {
               // create a new resources object
               // ask for the specific object because there might be derived
               // resources in the future
               try {
                  rs = (Resources) s_uiClassGroup.createLocalizedInstance(Resources.class, lcid); 

               } catch (Throwable x) {
                  // ask for the default resources
                  rs = new Resources();
               }

               rs.m_lcidUI = lcid;
               s_cache.add(rs);
            }else{
               rs = (Resources) lo;
            }
         }

         // add it to the group
         if (gp != null) gp.addLocaleObj(rs);

      } else {
         rs = (Resources) lo;
      }

      return rs;
   }
}
