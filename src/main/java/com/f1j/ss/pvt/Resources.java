/*
 * Supplies locale-specific resource strings for seven ids through the same lookup as the pivot
 * resources: the Group's registered instance first, then a shared static cache, then a newly built
 * localized instance. It keeps its own object type and cache, separate from that class.
 */
package com.f1j.ss.pvt;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.FeatureClassGroup
	{
	/**
	 * There are seven consecutive ids from 0x40000000 to 0x40000006, matching the seven entries of
	 * s_baseRscNames and of s_data.
	 */
	public static final int rscDefaultWorkbookName = 0x40000000;
	public static final int rscDefaultSheetName = 0x40000001;
	public static final int rscDefaultChartName = 0x40000002;
	public static final int rscChartName = 0x40000003;
	public static final int rscDefaultFormControlButtonName = 0x40000004;
	public static final int rscDefaultFormControlComboBoxName = 0x40000005;
	public static final int rscDefaultFormControlListBoxName = 0x40000006;
	protected static final String[] s_baseRscNames = new String[] { "rscDefaultWorkbookName", "rscDefaultSheetName",
		"rscDefaultChartName", "rscChartName", "rscDefaultFormControlButtonName", "rscDefaultFormControlComboBoxName",
		"rscDefaultFormControlListBoxName", };

	protected static final String[] s_baseCtlNames = new String[] {
	// NO RESOURCES DISPONIBLE
	};

	@Override
	public String getResourceData(int resId)
		{
		// A negative index from getRscIndex yields null rather than an array access.
		int index = getRscIndex(resId, rscDefaultWorkbookName);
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
	};

	

	private static int s_nObjType = getNextObjType();
	private static LocaleObjCache s_cache = new LocaleObjCache(4);

	public Resources()
		{
		super(s_nObjType);
		}

	public static Resources getResources(Group group)
		{
		return getResources(group, (group == null) ? 0 : group.getUILocale());
		}

	public static Resources getResources(Group group, int uiLocale)
		{
		// Locale 0 is replaced by the default before the group or cache lookup, so callers may
		// pass 0 to mean the default.
		if (uiLocale == 0)
			uiLocale = Locale.getDefault();

		Resources resources = null;
		LocaleObj obj = (group == null) ? null : group.getLocaleObj(
				s_nObjType, 0, uiLocale);
		if (obj == null)
			{
			// Checking and filling the cache under its lock keeps concurrent misses for one locale
			// from creating separate instances; if creation fails, a plain instance is used
			// instead.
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
						resources = new Resources();
						}
					resources.m_lcidUI = uiLocale;
					s_cache.add(resources);
					}
				else
					resources = (Resources) obj;
				}
			// Added to the group so that its next lookup succeeds without touching the shared
			// cache.
			if (group != null)
				group.addLocaleObj(resources);
			}
		else
			{
			resources = (Resources) obj;
			}
		return resources;
		}

	public static Resources lockAndGetResources(Group group)
		{
		// This needs a non-null group, and the lock is released in finally even if the lookup
		// throws.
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
