/*
 * Supplies the drawing package's localized strings by the integer IDs declared below and hands out
 * one instance per UI locale. getResources first asks the Group for an object of this class's
 * type, then a static cache shared by all groups, and only then builds a localized instance,
 * falling back to a plain instance on any failure. A newly built instance is tagged with its
 * locale and cached, and the result is attached to the group. The lockAndGetResources variants run
 * the same lookup while holding the group's lock.
 */
package com.f1j.drawing;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.UIClassGroup {
   /**
    * IDs run consecutively from this value, which getResourceData passes to getRscIndex as the
    * base, so the order of these constants has to match s_baseRscNames and m_astrData entry for
    * entry.
    */
   static public final int rscThemeColors                   = 1073741824;
   static public final int rscStandardColors                = 1073741825;
   static public final int rscInsertAutoShape               = 1073741826;
   static public final int rscInsertControl                 = 1073741827;
   static public final int rscCut                           = 1073741828;
   static public final int rscPaste                         = 1073741829;
   static public final int rscClear                         = 1073741830;
   static public final int rscMoveObject                    = 1073741831;
   static public final int rscResizeObject                  = 1073741832;
   static public final int rscRotateObject                  = 1073741833;
   static public final int rscFormatObject                  = 1073741834;
   static public final int rscObjectNotVisible              = 1073741835;
   static public final int rscTooManyObjects                = 1073741836;
   static public final int rscNotSupportedByObject          = 1073741837;
   static public final int rscNotSupportedByShapeRange      = 1073741838;
   static public final int rscNotSupportedByGroupedShape    = 1073741839;
   static public final int rscRegroupUnavailable            = 1073741840;

   /**
    * The object-kind names continue the same consecutive sequence after the edit-operation IDs.
    */
   static public final int rscObject  = 1073741841;
   static public final int rscPicture = 1073741842;
   static public final int rscAutoShape = 1073741843;
   static public final int rscTextBox = 1073741844;

   //{{RES_BASE_BEGIN

   protected static final String s_baseRscNames[] = {
      "rscThemeColors"
      ,"rscStandardColors"
      ,"rscInsertAutoShape"
      ,"rscInsertControl"
      ,""    // Unused
      ,"rscPaste"
      ,"rscClear"
      ,"rscMoveObject"
      ,"rscResizeObject"
      ,"rscRotateObject"
      ,"rscFormatObject"
      ,"rscObjectNotVisible"
      ,"rscTooManyObjects"
      ,"rscNotSupportedByObject"
      ,"rscNotSupportedByShapeRange"
      ,"rscNotSupportedByGroupedShape"
      ,"rscRegroupUnavailable"
      ,"rscObject"
      ,"rscPicture"
      ,"rscAutoShape"
      ,"rscTextBox"
   };
   //}}RES_BASE_END

   //{{RES_CTL_BEGIN
   protected static final String s_baseCtlNames[] = {
   };
   //}}RES_CTL_END

   private static final String m_astrData[] = {
       //{{RES_BASE_BEGIN
       "",                   // rscThemeColors
       "",                // rscStandardColors
       "",                // rscInsertAutoShape
       "", // rscInsertControl
       "",                // Unused
       "",                // rscPaste
       "",                // rscClear
       "", // rscMoveObject
       "", // rscResizeObject
       "", // rscRotateObject
       "",  // rscFormatObject
       "", // rscObjectNotVisible
       "", // rscTooManyObjects
       "", // rscNotSupportedByObject
       "", // rscNotSupportedByShapeRange
       "", // rscNotSupportedByGroupedShape
       "", // rscRegroupUnavailable
       "",                            // rscObject
       "",                            // rscPicture
       "",                            // rscAutoShape
       "",                            // rscTextBox
       //}}RES_BASE_END

       //{{RES_CTL_BEGIN
       //}}RES_CTL_END
   };

   @Override
   public String getResourceData(int resourceID) {
      // Converts the ID to a position in the data table relative to the first ID; a negative
      // result yields null rather than an array access.
      int index = getRscIndex(resourceID, 1073741824);

      return (index < 0) ? null : m_astrData[index];
   }

   /////////////////////////////////////////////////////////////////////////////
   // static
   /////////////////////////////////////////////////////////////////////////////


   private static int s_nObjType = RscBase.getNextObjType();
   /**
    * Shared by every group; getResources synchronizes on this object for each check-and-add, so
    * two threads cannot both build an instance for one locale.
    */
   private static LocaleObjCache s_cache = new LocaleObjCache(4);

   public Resources() {
      // The type number registers this instance under s_nObjType, the key getResources uses when
      // asking a group for its object.
      super(s_nObjType);
   }

   public static Resources getResources(Group gp) {
     // A null group gives lcid 0, which the two-argument overload turns into the default locale.
     return getResources(gp, (gp == null) ? 0 : gp.getUILocale());
   }

   public static Resources getResources(Group gp, int lcid) {
      // Zero means no locale was chosen; Locale.getDefault() stands in so the cache and group are
      // keyed by a real locale.
      if (lcid == 0) lcid = Locale.getDefault();
      Resources rs = null;

      // The group's own copy is checked first and needs no cache lock.
      LocaleObj lo = (gp==null) ? null : gp.getLocaleObj(s_nObjType, 0, lcid);

      if (lo == null) {
         // synchronize on the cache
         synchronized(s_cache) {
            // The cache is checked again inside the lock because another thread may have added the
            // locale since the group lookup.
            lo = s_cache.get(0, lcid);

            if (lo == null) {
               // create a new resources object
               // ask for the specific object because there might be derived
               // resources in the future
               try {
                  // Any Throwable from localized creation, including a failed cast, falls through
                  // to the catch and a default instance is used instead.
                  rs = (Resources) s_uiClassGroup.createLocalizedInstance(Resources.class, lcid); 

               } catch (Throwable x) {
                  // ask for the default resources
                  rs = new Resources();
               }

               // The locale is set before the instance is cached so later lookups by lcid can
               // match it.
               rs.m_lcidUI = lcid;
               s_cache.add(rs);
            }else{
               // A cached hit is still added to the group after the lock is released, so the next
               // call from this group skips the cache.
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

   /**
    * gp must be non-null here because its lock is taken before the lookup; the finally block
    * releases the lock even when getResources throws.
    */
   public static Resources lockAndGetResources(Group gp) {
      gp.getLock();
      try {
         return getResources(gp, gp.getUILocale());
      } finally {
         gp.releaseLock();
      }
   }

   /**
    * Same as the one-argument form but with an explicit locale; lcid 0 still selects the default.
    */
   public static Resources lockAndGetResources(Group gp, int lcid) {
      gp.getLock();
      try {
         return getResources(gp, lcid);
      } finally {
         gp.releaseLock();
      }
   }
}
