/*
 * Supplies localized UI strings for the spreadsheet GUI. The strings are keyed by integer resource
 * IDs and cached per UI locale. getResources first asks the Group for an instance already attached
 * to it. Failing that, it checks a static cache shared by all groups, building and caching a new
 * instance on a miss, and then attaches the result to the group. The lockAndGetResources variants
 * wrap the same lookup in the group's lock. Each rsc and ctl ID block has a parallel name array,
 * and getResourceData reads the string table.
 */
package com.f1j.stdgui.engine.ss;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.UIClassGroup
														{
	public Resources() { super(s_nObjType); }

   // *-*-*-*-*-*-*-*-*-*-*-*-**-*-*-*-*-*-*-*-*-*-*-*-**-*-*-*-*-*-*-*-*-*-***
   // *
   // *-*-*-*-*-*-*-*-*-*-*-*-**-*-*-*-*-*-*-*-*-*-*-*-**-*-*-*-*-*-*-*-*-*-***
   public static Resources getResources(
            Group group)
   {
      // A null group has no UI locale to report, so 0 is passed, which the two-argument overload
      // replaces with the process default locale.
      return getResources(group, group == null ? 0 :
                                     group.getUILocale());
   }

   public static Resources getResources(
            Group group,
            int lcidUINew)
   {
      // Zero means "no locale chosen"; the default is substituted so both the group lookup and the
      // cache key use a real locale ID.
      if (lcidUINew == 0) lcidUINew = Locale.getDefault();
      // The group lookup is keyed by this class's object type and the UI locale; a null group
      // skips straight to the shared cache.
      Resources localeObj = (Resources) (
                  group == null ? null :
                  group.getLocaleObj(s_nObjType,
                                          0,
                                          lcidUINew));
      if (localeObj == null)
         {
         //group level resources not yet loaded or we don't have a group
         synchronized (s_cache)
            {
            Resources localeObjUI = (Resources)s_cache.get(
                  0, lcidUINew);
            if (localeObjUI == null)
               {
               try
                  {
                  // Any failure here, including errors thrown while loading a localized class, is
                  // caught and falls back to the plain instance below. A lookup therefore never
                  // fails because of a missing translation.
                  localeObjUI = (Resources) s_uiClassGroup.createLocalizedInstance(
                              Resources.class, lcidUINew);
                  }
               catch (Throwable t)
                  {
                  //this is the default (non-localized) instance
                  localeObjUI = new Resources();
                  }
               // The locale is stamped on the instance before it is cached, so later cache lookups
               // by that locale can find it, whichever branch built it.
               localeObjUI.m_lcidUI = lcidUINew;
               s_cache.add(localeObjUI);
               }
            localeObj = localeObjUI;
            }
         // Attaching the shared instance to the group lets the next call for this group and locale
         // return from the group lookup without taking the cache lock.
         if (group != null)
            group.addLocaleObj(localeObj);
         }

      return localeObj;
   }
   public static Resources lockAndGetResources(Group group)
		{
		// The group must not be null here, since getLock is called on it directly. The lock is
		// held across the whole lookup and attachment, and the finally block releases it even if
		// the lookup throws.
		group.getLock();
		try { return Resources.getResources(group, group.getUILocale()); }
		finally { group.releaseLock(); }
		}
   public static Resources lockAndGetResources(Group group, int lcidUINew)
		{
		// Same as the one-argument form, but the caller picks the locale; passing 0 still falls
		// back to the default locale inside getResources.
		group.getLock();
		try { return Resources.getResources(group, lcidUINew); }
		finally { group.releaseLock(); }
		}

   //// ResourceLoader Data ////////////////////////////////////////////////////

	/** Returns the raw resource data for the specified rid.
	  * We must return null if the rid is not found in the Resources.
	  */
   public String getResourceData(int rid)
      {
      // A negative index from the base-class lookup means the ID is not present, and null is
      // returned in that case as the contract above requires.
      int idx = getRscIndex(rid, rscCollapse);
      return (idx < 0) ? null : s_data[idx];
      }

   //// Object Type Mgmt ///////////////////////////////////////////////////////

   private static int s_nObjType = RscBase.getNextObjType();
   /**
    * Built with a size argument of 4; it holds the per-locale instances shared across all groups.
    */
   private static LocaleObjCache s_cache = new LocaleObjCache(4);

	//// Resource IDs ///////////////////////////////////////////////////////////

	public static final int rscCollapse                = 1073741824;
	/**
	 * The resource IDs run consecutively from rscCollapse, one per string.
	 */
	public static final int rscExpand                  = 1073741825;
	public static final int rscOperators               = 1073741826;
	public static final int rscCustomAutoFilterDlg     = 1073741827;
	public static final int rscTopOrBottom             = 1073741828;
	public static final int rscItemsOrPercent          = 1073741829;
	public static final int rscTopTenAutoFilterDlg     = 1073741830;
	public static final int rscBeanDisplayName         = 1073741831;
	public static final int rscBeanShortDescription    = 1073741832;
	public static final int rscCustomizerText          = 1073741833;
	public static final int rscPivotDimFilterDlg       = 1073741834;
	public static final int rscAreas                   = 1073741835;
	public static final int rscFieldListCtl            = 1073741836;
	public static final int rscFieldListDlg            = 1073741837;
	public static final int rscQueryStatusTitle        = 1073741838;
	public static final int rscQueryStatusText         = 1073741839;

	/**
	 * Parallel to the rsc IDs: entry k belongs to rscCollapse + k, as the trailing comments show.
	 * Adding an ID means adding its entry at the matching position.
	 */
	protected static final String s_baseRscNames[] = new String[] {
		"rscCollapse"                , //=1073741824
		"rscExpand"                  , //=1073741825
		"rscOperators"               , //=1073741826
		"rscCustomAutoFilterDlg"     , //=1073741827
		"rscTopOrBottom"             , //=1073741828
		"rscItemsOrPercent"          , //=1073741829
		""                           , //=1073741830
		"rscBeanDisplayName"         , //=1073741831
		"rscBeanShortDescription"    , //=1073741832
		"rscCustomizerText"          , //=1073741833
		""                           , //=1073741834
		"rscAreas"                   , //=1073741835
		"rscFieldListCtl"            , //=1073741836
		"rscFieldListDlg"            , //=1073741837
		"rscQueryStatusTitle"        , //=1073741838
		"rscQueryStatusText"         , //=1073741839
		} ;

/**
 * Control IDs form a second consecutive block starting at ctlShowLabel.
 */
public static final int ctlShowLabel             = 1073872896;
	public static final int ctlFilterTitle              = 1073872897;
	public static final int ctlFirstOperatorList        = 1073872898;
	public static final int ctlFirstOperandList         = 1073872899;
	public static final int ctlAndOrPanel               = 1073872900;
	public static final int ctlAnd                      = 1073872901;
	public static final int ctlOr                       = 1073872902;
	public static final int ctlSecondOperatorList       = 1073872903;
	public static final int ctlSecondOperandList        = 1073872904;
	public static final int ctlSingleWildcardLabel      = 1073872905;
	public static final int ctlMultiWildcardLabel       = 1073872906;
	public static final int ctlBottomRight              = 1073872907;
	public static final int ctlOK                       = 1073872908;
	public static final int ctlCancel                   = 1073872909;
	public static final int ctlShow                     = 1073872910;
	public static final int ctlTopOrBottom              = 1073872911;
	public static final int ctlNumber                   = 1073872912;
	public static final int ctlItemsOrPercent           = 1073872913;
	public static final int lstPages                    = 1073872914;
	public static final int pnlBottom                   = 1073872915;
	public static final int ctlInfo                     = 1073872916;
	public static final int ctlFields                   = 1073872917;
	public static final int ctlAdd                      = 1073872918;
	public static final int ctlArea                     = 1073872919;
	public static final int ctlFieldList                = 1073872920;

	/**
	 * Parallel to the ctl IDs: entry k belongs to ctlShowLabel + k. Order must match the constants
	 * above.
	 */
	protected static final String s_baseCtlNames[] = new String[] {
		"ctlShowLabel"             , //=1073872896
		"ctlFilterTitle"           , //=1073872897
		"ctlFirstOperatorList"     , //=1073872898
		"ctlFirstOperandList"      , //=1073872899
		"ctlAndOrPanel"            , //=1073872900
		""                         , //=1073872901
		""                         , //=1073872902
		"ctlSecondOperatorList"    , //=1073872903
		"ctlSecondOperandList"     , //=1073872904
		"ctlSingleWildcardLabel"   , //=1073872905
		"ctlMultiWildcardLabel"    , //=1073872906
		"ctlBottomRight"           , //=1073872907
		""                         , //=1073872908
		"ctlCancel"                , //=1073872909
		""                         , //=1073872910
		"ctlTopOrBottom"           , //=1073872911
		"ctlNumber"                , //=1073872912
		"ctlItemsOrPercent"        , //=1073872913
		"lstPages"                 , //=1073872914
		"pnlBottom"                , //=1073872915
		""                         , //=1073872916
		"ctlFields"                , //=1073872917
		""                         , //=1073872918
		""                         , //=1073872919
		"ctlFieldList"             , //=1073872920
		} ;
	/**
	 * One string per rsc ID in ID order; getResourceData indexes it with the position returned by
	 * getRscIndex.
	 */
	private static final String[] s_data = new String[] {
			"",
			"",
			"",
			"",
			"",
"",
			"",
			"",
"",
			"",
			"",
			"",
			"",
			"",
			"",
""} ;
	}

//*EOF* Resources.java
