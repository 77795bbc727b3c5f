/*
 * Supplies locale-specific pivot resource strings by integer id. getResources first asks the Group
 * for an instance it already holds, then checks a shared static cache, and only then builds a
 * localized instance; the result is registered in both places, so later calls for the same locale
 * reuse one object. getResourceData reads a string from the s_data table, and the
 * lockAndGetResources variants run the same lookup while holding the group's lock.
 */
package com.f1j.ss.pivot.pvt;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.FeatureClassGroup
{
	/**
	 * The ids run consecutively from 0x40000000 to 0x4000002b, which is 44 values, and
	 * s_baseRscNames and s_data each hold 44 entries in the same order, so a new id needs a
	 * matching entry in both arrays.
	 */
	public static final int rscDefaultField = 0x40000000;
	public static final int rscDefaultFormula = 0x40000001;
	public static final int rscMemberBlank = 0x40000002;
	public static final int rscDefaultGT = 0x40000003;
	public static final int rscEmptyAreaGT = 0x40000004;
	public static final int rscMultiDataGT = 0x40000005;
	public static final int rscDefaultST = 0x40000006;
	public static final int rscCustomST = 0x40000007;
	public static final int rscMultiDataST = 0x40000008;
	public static final int rscCalculatedField = 0x40000009;
	public static final int rscCalculatedItem = 0x4000000a;
	public static final int rscSolveOrder = 0x4000000b;
	public static final int rscField = 0x4000000c;
	public static final int rscItem = 0x4000000d;
	public static final int rscFormula = 0x4000000e;
	public static final int rscNote = 0x4000000f;
	public static final int rscNote1 = 0x40000010;
	public static final int rscNote2 = 0x40000011;
	public static final int rscNote3 = 0x40000012;
	public static final int rscNote4 = 0x40000013;
	public static final int rscQtr1 = 0x40000014;
	public static final int rscQtr2 = 0x40000015;
	public static final int rscQtr3 = 0x40000016;
	public static final int rscQtr4 = 0x40000017;
	public static final int rscDataString = 0x40000018;
	public static final int rscSubtotalAreaTitles = 0x40000019;
	public static final int rscSummarySumTitle = 0x4000001a;
	public static final int rscSummaryCountTitle = 0x4000001b;
	public static final int rscSummaryAverageTitle = 0x4000001c;
	public static final int rscSummaryMaxTitle = 0x4000001d;
	public static final int rscSummaryMinTitle = 0x4000001e;
	public static final int rscSummaryProductTitle = 0x4000001f;
	public static final int rscSummaryCountATitle = 0x40000020;
	public static final int rscSummaryStdDevTitle = 0x40000021;
	public static final int rscSummaryStdDevpTitle = 0x40000022;
	public static final int rscSummaryVarTitle = 0x40000023;
	public static final int rscSummaryVarpTitle = 0x40000024;
	public static final int rscOlapMinutesMask = 0x40000025;
	public static final int rscOlapHoursMask = 0x40000026;
	public static final int rscOlapDaysMask = 0x40000027;
	public static final int rscOlapMonthsMask = 0x40000028;
	public static final int rscOlapQuartersMask = 0x40000029;
	public static final int rscOlapYearsMask = 0x4000002a;
	public static final int rscOlapGroupMask = 0x4000002b;
	protected static final String[] s_baseRscNames = new String[] {
		"rscDefaultField",
		"rscDefaultFormula",
		"rscMemberBlank",
		"",
		"rscEmptyAreaGT",
		"rscMultiDataGT",
		"",
		"",
		"rscMultiDataST",
		"rscCalculatedField",
		"rscCalculatedItem",
		"rscSolveOrder",
		"rscField",
		"",
		"rscFormula",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"rscDataString",
		"rscSubtotalAreaTitles",
		"rscSummarySumTitle",
		"rscSummaryCountTitle",
		"rscSummaryAverageTitle",
		"rscSummaryMaxTitle",
		"rscSummaryMinTitle",
		"rscSummaryProductTitle",
		"rscSummaryCountATitle",
		"rscSummaryStdDevTitle",
		"rscSummaryStdDevpTitle",
		"rscSummaryVarTitle",
		"rscSummaryVarpTitle",
		"rscOlapMinutesMask",
		"rscOlapHoursMask",
		"rscOlapDaysMask",
		"rscOlapMonthsMask",
		"rscOlapQuartersMask",
		"rscOlapYearsMask",
		"rscOlapGroupMask"
	};

	protected static final String[] s_baseCtlNames = new String[] {
	// NO RESOURCES DISPONIBLE
	};

	@Override
	public String getResourceData(int resId)
	{
		// rscDefaultField is passed as the base of this class's id range; a negative index is
		// treated as no entry, and null is returned instead of reading s_data.
		int index = getRscIndex(resId, rscDefaultField);
		return (index < 0) ? null : s_data[index];
	}

	/**
	* Defines all data strings
	*/
	private static final String[] s_data = // these are default values
	{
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
		""
	};

	/**
	 * Obtained once at class load; it is passed to the superclass constructor and used as the key
	 * when asking a Group for its registered instance.
	 */
	private static int s_nObjType = getNextObjType();
	/**
	 * Shared by every group; getResources only touches it while synchronized on it.
	 */
	private static LocaleObjCache s_cache = new LocaleObjCache(4);

	public Resources()
	{
		super(s_nObjType);
	}

	public static Resources getResources(Group group)
	{
		// A null group falls back to locale 0, which the two-argument overload turns into the
		// default locale.
		return getResources(group,
				(group == null) ? 0 : group.getUILocale());
	}

	public static Resources getResources(Group group, int uiLocale)
	{
		// Resolving 0 here, before either lookup, means neither the group nor the cache is ever
		// queried or filled under locale 0.
		if (uiLocale == 0)
		{
			uiLocale = Locale.getDefault();
		}

		Resources resources = null;
		LocaleObj obj = (group == null) ? null : group.getLocaleObj(s_nObjType,
				0, uiLocale);
		if (obj == null)
		{
			// The get, the create and the add run under one lock, so two threads that both miss
			// for the same locale cannot each build and add an instance.
			synchronized (s_cache)
			{
				obj = s_cache.get(0, uiLocale);
				if (obj == null)
				{
					try
					{
						// create the localized instance through the feature class group
						resources = (Resources) s_featureClassGroup
								.createLocalizedInstance(Resources.class,
										uiLocale);
					}
					catch (Throwable t)
					{
						// Any Throwable while building the localized instance falls back to a
						// plain instance, so this path still returns an object.
						resources = new Resources();
					}
					resources.m_lcidUI = uiLocale;
					s_cache.add(resources);
				}
				else
				{
					resources = (Resources) obj;
				}
			}
			// Registering with the group lets its next call for this locale succeed at the first
			// lookup; this step runs outside the cache lock.
			if (group != null)
			{
				group.addLocaleObj(resources);
			}
		}
		else
		{
			resources = (Resources) obj;
		}
		return resources;
	}

	public static Resources lockAndGetResources(Group group)
	{
		// Unlike getResources, this needs a non-null group; the finally block releases the lock
		// even if the lookup throws.
		group.getLock();
		try
		{
			return getResources(group, group.getUILocale());
		}
		finally
		{
			group.releaseLock();
		}
	}

	public static Resources lockAndGetResources(Group group, int uiLocale)
	{
		group.getLock();
		try
		{
			return getResources(group, uiLocale);
		}
		finally
		{
			group.releaseLock();
		}
	}
}
