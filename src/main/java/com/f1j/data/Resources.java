/*
 * Maps each resource id of the data package to its string and hands out one Resources object per
 * UI locale. getResourceData turns an id into a position in s_data. getResources looks first in
 * the group's own locale objects, then in the class-wide cache for the locale. Failing both, it
 * builds a localized instance and adds it to the cache, and to the group when there is one. The
 * lockAndGetResources variants do the same while holding the group's lock.
 */
package com.f1j.data;

import com.f1j.util.Group;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/**
 * The strings of the data package: default names and the messages of its exceptions. Ids
 * 0x40000020 to 0x40000035 are the ones the files already use by number; the ids that no file
 * names have no name of their own here.
 */
public class Resources extends RscBase implements RscBase.UIClassGroup
{
	/**
	 * The ids run without gaps from 0x40000020 to 0x4000003A, 27 in all, the same count as
	 * s_baseRscNames and s_data; for example, rscDataSetCacheName (0x40000029) sits at position 9
	 * in s_baseRscNames.
	 */
	public static final int rscDefaultDataSourceName             = 0x40000020;
	public static final int rscParameter                         = 0x40000021;
	public static final int rscDataSetCacheName                  = 0x40000029;
	public static final int rscNoOdaDataSourceBuilderResponse    = 0x4000002B;
	public static final int rscUsingODBCBridge                   = 0x4000002C;
	public static final int rscDataCacheNotInitialized           = 0x4000002D;
	public static final int rscOdaSourceMissing                  = 0x4000002E;
	public static final int rscResultSetClosed                   = 0x4000002F;
	public static final int rscInvalidFieldName                  = 0x40000030;
	public static final int rscInvalidFieldInGrantExpression     = 0x40000032;
	public static final int rscFieldInGEHasWrongCase             = 0x40000033;
	public static final int rscDataSetNameInvalid                = 0x40000034;
	public static final int rscDataSourceNameInvalid             = 0x40000035;
	public static final int rscPlacementCollision                = 0x40000036;
	public static final int rscPartialChange                     = 0x40000037;
	public static final int rscNoPropertiesForDriver             = 0x40000038;
	public static final int rscMissingTemplateParameter          = 0x40000039;
	public static final int rscDuplicateFieldName                = 0x4000003A;

	public String getResourceData(int id) 
	{
		// getRscIndex reads the id against rscDefaultDataSourceName as the base; a negative result
		// means the id has no string here, and null is returned.
		id = getRscIndex(id, rscDefaultDataSourceName);
		if (id < 0)
			return null;
		else
			return s_data[id];
	}

	/**
	 * Ids with no constant keep their place under a name made of "rsc" and their hex digits, so
	 * each name stays at its id's position.
	 */
	protected static final String[] s_baseRscNames = 
	{
		"rscDefaultDataSourceName",
		"rscParameter",
		"rsc40000022",
		"rsc40000023",
		"rsc40000024",
		"rsc40000025",
		"rsc40000026",
		"rsc40000027",
		"rsc40000028",
		"rscDataSetCacheName",
		"rsc4000002A",
		"rscNoOdaDataSourceBuilderResponse",
		"rscUsingODBCBridge",
		"rscDataCacheNotInitialized",
		"rscOdaSourceMissing",
		"rscResultSetClosed",
		"rscInvalidFieldName",
		"rsc40000031",
		"rscInvalidFieldInGrantExpression",
		"rscFieldInGEHasWrongCase",
		"rscDataSetNameInvalid",
		"rscDataSourceNameInvalid",
		"rscPlacementCollision",
		"rscPartialChange",
		"rscNoPropertiesForDriver",
		"rscMissingTemplateParameter",
		"rscDuplicateFieldName",
	};

	protected static final String[] s_baseCtlNames = 
	{
 	};

	private static final String[] s_data = 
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
	};

	/**
	 * Taken once when the class loads; the group's locale objects are looked up by this type.
	 */
	private static int s_nObjType = getNextObjType();
	private static LocaleObjCache s_cache = new LocaleObjCache(4); // trim cache to this size

	public Resources() 
	{
		super(s_nObjType);
	}

	public static Resources getResources(Group group) 
	{
		// With no group the locale is 0, which getResources turns into the default locale.
		return getResources(group, (group == null ? 0 : group.getUILocale()));
	}

	public static Resources getResources(Group group, int lcidUI) 
	{
		Resources resObj = null;

		// A locale of 0 means none was given.
		if (lcidUI == 0)
			lcidUI = com.f1j.util.Locale.getDefault();

		LocaleObj localeObj = (group == null ? null : group.getLocaleObj(s_nObjType, 0, lcidUI));
		if (localeObj == null) 
		{
			// Holding the cache's lock makes the lookup and the add one step, so two threads can't
			// each build an instance for the same locale.
			synchronized (s_cache) 
			{
				LocaleObj cachedObj = s_cache.get(0, lcidUI);
				if (cachedObj == null) 
				{
					try
					{
						resObj = (Resources)s_uiClassGroup.createLocalizedInstance(com.f1j.data.Resources.class, lcidUI); 
					} 
					catch (Throwable t) 
					{
						// Any failure to build the localized instance, errors included, falls back
						// to the plain one.
						resObj = new Resources();
					}

					// The fallback instance is tagged with the locale asked for too, so later
					// calls for that locale find it in the cache.
					resObj.m_lcidUI = lcidUI;
					s_cache.add(resObj);
				} 
				else 
				{
					resObj = (Resources)cachedObj;
				}
			}
			// Registering the object with the group lets the next call find it before taking the
			// cache lock.
			if (group != null)
				group.addLocaleObj(resObj);
		} 
		else 
		{
			resObj = (Resources)localeObj;
		}

		return resObj;
	}

	public static Resources lockAndGetResources(Group group) 
	{
		// The finally block releases the group's lock even when getResources throws.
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
