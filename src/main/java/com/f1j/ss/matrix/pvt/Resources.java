/*
 * Maps numeric string-resource ids for keywords and function names to per-locale strings, and
 * hands out one shared Resources instance per UI locale. A caller asks getResources for a group
 * and locale; the lookup tries the group's own locale objects first, then a static cache shared by
 * all groups, and only then builds a new instance. A new instance is stored in the cache and
 * registered with the group, so later calls stop at the first step. getResourceData then turns an
 * id into a string from the instance's table.
 */
package com.f1j.ss.matrix.pvt;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

// resource ids

public class Resources extends RscBase
	implements RscBase.FeatureClassGroup
{

	// string resources, ids start at base 1073741824 = 0x40000000
    public static final int wrdTrue = 1073741824;
    public static final int wrdFalse = 1073741825;
    public static final int wrdParent = 1073741826;
    public static final int wrdIn = 1073741827;
    public static final int wrdAnd = 1073741828;
    public static final int wrdOr = 1073741829;
    public static final int wrdXor = 1073741830;
    public static final int wrdNot = 1073741831;
    public static final int wrdLike = 1073741832;
    /**
     * Function-name ids carry on from the keyword ids without a gap, so fncSelect is wrdTrue + 9
     * and fncNth is wrdTrue + 85.
     */
    public static final int fncSelect = 1073741833;
    public static final int fncInclude = 1073741834;
    public static final int fncExclude = 1073741835;
    public static final int fncGroup = 1073741836;
    public static final int fncDetail = 1073741837;
    public static final int fncRollup = 1073741838;
    public static final int fncNow = 1073741839;
    public static final int fncYear = 1073741840;
    public static final int fncQuarter = 1073741841;
    public static final int fncMonth = 1073741842;
    public static final int fncDay = 1073741843;
    public static final int fncHour = 1073741844;
    public static final int fncMinute = 1073741845;
    public static final int fncSecond = 1073741846;
    public static final int fncSheet = 1073741847;
    public static final int fncName = 1073741848;
    public static final int fncCells = 1073741849;
    public static final int fnc_Cells = 1073741850;
    public static final int fncIf = 1073741851;
    public static final int fncToText = 1073741852;
    public static final int fncToNumber = 1073741853;
    public static final int fncError = 1073741854;
    public static final int fncFormat = 1073741855;
    public static final int fncUpper = 1073741856;
    public static final int fncLower = 1073741857;
    public static final int fncTrim = 1073741858;
    public static final int fncRow = 1073741859;
    public static final int fncCol = 1073741860;
    public static final int fncRowNum = 1073741861;
    public static final int fncGetName = 1073741862;
    public static final int fncParameter = 1073741863;
    public static final int fncSectionCount = 1073741864;
    public static final int fncSize = 1073741865;
    public static final int fncMerge = 1073741866;
    public static final int fncFunction = 1073741867;
    public static final int fncMacro = 1073741868;
    public static final int fncWrite = 1073741869;
    public static final int fncFormula = 1073741870;
    public static final int fncIsNull = 1073741871;
    public static final int fncFirst = 1073741872;
    public static final int fncValues = 1073741873;
    public static final int fncDistinct = 1073741874;
    public static final int fncCount = 1073741875;
    public static final int fncSum = 1073741876;
    public static final int fncAverage = 1073741877;
    public static final int fncMax = 1073741878;
    public static final int fncMin = 1073741879;
    public static final int fncProduct = 1073741880;
    public static final int fncStDev = 1073741881;
    public static final int fncStDevP = 1073741882;
    public static final int fncVar = 1073741883;
    public static final int fncVarP = 1073741884;
    public static final int fncEval = 1073741885;
    public static final int fncExtract = 1073741886;
    public static final int fncDate = 1073741887;
    public static final int fncTime = 1073741888;
    public static final int fncToDate = 1073741889;
    public static final int fncSetEntry = 1073741890;
    public static final int fncSetChart = 1073741891;
    public static final int fncChart = 1073741892;
    public static final int fncRound = 1073741893;
    public static final int fncSecurity = 1073741894;
    public static final int fncMod = 1073741895;
    public static final int fncTrunc = 1073741896;
    public static final int fncLen = 1073741897;
    public static final int fncLast = 1073741898;
    public static final int fncSubstitute = 1073741899;
    public static final int fncDelete = 1073741900;
    public static final int fncHyperlink = 1073741901;
    public static final int fncLock = 1073741902;
    public static final int fncPageBreak = 1073741903;
    public static final int fncColor = 1073741904;
    public static final int fncFontColor = 1073741905;
    public static final int fncGroupNum = 1073741906;
    public static final int fncGroupVal = 1073741907;
    public static final int fncGetEntry =  1073741908;
    public static final int fncNth = 1073741909;

	protected static final String[] s_baseRscNames = 
				{ "", "", "", "", "", "", "", "", "", 
				"", "", "", "", "", "", "", "", "", 
  				"", "", "", "", "", "", "", "", "", 
				"", "", "", "", "", "", "", "", "", 
				"", "", "", "", "", "", "", "", "", 
				"", "", "", "", "", "", "", "", "", 
				"", "", "", "", "", "", "", "", "", 
				"", "", "", "", "", "", "", "", "", 
				"", "", "", "", "", "", "", "", "", 
				"", "", "", "", "" };

	protected static final String[] s_baseCtlNames = 
				{  };


    /**
     * Read only through getResourceData, which uses the index that getRscIndex derives from an id
     * and wrdTrue.
     */
    static final private String[] s_data =
    {
    
        // string resource data
			"", "", "", "", 
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "", "", "", "", 
			
			"", "" 
    }; 
    
	// returns the resource string for an id, or null when the id is not in this table
	public String getResourceData(int id)
	{
        // wrdTrue is passed as the base because it is the lowest id in this class.
        int index = getRscIndex(id, wrdTrue);
        // A negative index means the id is outside this table, and the result is null rather than
        // an exception.
        return (index >= 0) ? s_data[index] : null;
	}

    /**
     * Taken once at class load; the same type key is used by the constructor and by
     * group.getLocaleObj, which lets a group find this object again.
     */
    private static int s_nObjType = getNextObjType();
    /**
     * Shared by every group, so groups with the same UI locale reuse one instance; it is also the
     * monitor for the create-or-reuse step below.
     */
    private static LocaleObjCache s_cache = new LocaleObjCache(4);

    public Resources()
	{
		super(s_nObjType);
	}

    public static Resources getResources(Group group)
	{
		// A null group has no UI locale, so 0 is passed, and the other overload replaces 0 with
		// the default locale.
		return getResources(group, (group == null) 
			? 0 : group.getUILocale());
	}

    public static Resources getResources(Group group, int lcidUI)
	{
		// After this, 0 never reaches the group or cache lookups, so all "no locale" callers share
		// the default locale's entry.
		if (lcidUI == 0)
		{
			lcidUI = Locale.getDefault();
		}
        Resources resources;
        // With a null group this step is skipped and only the shared cache is used.
        LocaleObj obj = (group == null) 
			? null : group.getLocaleObj(s_nObjType, 0, lcidUI);
		if (obj == null)
		{
			// Holding the cache monitor across get, create and add means two threads asking for
			// the same locale cannot both build and add an instance.
			synchronized (s_cache)
			{
                LocaleObj objCache = s_cache.get(0, lcidUI);
				if (objCache == null)
				{
					try
					{
                    // Any Throwable from the localized lookup, including a failure to load a
                    // class, is caught so the caller still gets a usable object.
                    resources = (Resources)s_featureClassGroup.createLocalizedInstance(
							Resources.class, lcidUI);
					}
					catch (Throwable t)
					{
						// This fallback instance is cached under the requested locale just like a
						// localized one, so later calls reuse it without retrying the lookup.
						resources = new Resources();
					}
                    // Set before add, so the instance is stored in the cache with its locale
                    // already recorded.
                    resources.m_lcidUI = lcidUI;
                    s_cache.add(resources);
				}
				else
				{
					resources = (Resources)objCache;
				}
			}
			// Registering the instance with the group, including one taken from the cache, means
			// the next call for this group and locale returns at the first lookup.
			if (group != null)
			{
				group.addLocaleObj(resources);
			}
		}
		else
		{
			resources = (Resources)obj;
		}
		return resources;
	}

	public static Resources lockAndGetResources(Group group)
	{
		// group must not be null, because it is used here without a check. The lock covers the
		// lookup and the addLocaleObj call inside getResources.
		group.getLock();
		try
		{
			return getResources(group, group.getUILocale());
		}
		finally
		{
			// Runs on both return and exception, so a failed lookup never leaves the group locked.
			group.releaseLock();
		}
	}
	/**
	 * Same as the overload above, but the caller chooses the locale; 0 still means the default
	 * locale.
	 */
	public static Resources lockAndGetResources(Group group, int lcidUI)
	{
		group.getLock();
		try
		{
			return getResources(group, lcidUI);
		}
		finally
		{
			group.releaseLock();
		}
	}
}
