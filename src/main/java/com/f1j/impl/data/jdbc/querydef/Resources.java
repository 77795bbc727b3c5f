/*
 * Supplies localized message strings for query-definition errors, keyed by integer ids.
 * getResources resolves one instance per UI locale: it checks the group's locale objects first,
 * then a small shared cache, and only then builds a localized instance, falling back to a plain
 * one on failure. New instances are registered with both the cache and the group. The
 * lockAndGetResources variants run that lookup while holding the group's lock.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.util.Group;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.UIClassGroup
{
	/**
	 * Ids run consecutively from 0x40000000 in the same order as s_baseRscNames and s_data, so a
	 * new id needs a matching entry at the same position in both arrays.
	 */
	public static final int rscSQueryDefHasWildcardField     = 0x40000000;
	public static final int rscNegativeCriterionIndex        = 0x40000001;
	public static final int rscNullTableInfo                 = 0x40000002;
	public static final int rscInvalidQueryDefObject         = 0x40000003;
	public static final int rscInvalidTableReferenceObject   = 0x40000004;
	public static final int rscInvalidQueryFieldObject       = 0x40000005;
	public static final int rscInvalidJoinConditionObject    = 0x40000006;
	public static final int rscIllegalForStoredProcDef       = 0x40000007;
	public static final int rscIllegalForSelectDef           = 0x40000008;
	public static final int rscIllegalForCustomSQL           = 0x40000009;
	public static final int rscIllegalForDatasetCacheQuery   = 0x4000000A;
	public static final int rscNullTableReference            = 0x4000000B;
	public static final int rscTableReferenceNotInQueryDef   = 0x4000000C;
	public static final int rscNullJoinCondition             = 0x4000000D;
	public static final int rscJoinConditionNotInQueryDef    = 0x4000000E;
	public static final int rscNullQueryField                = 0x4000000F;
	public static final int rscQueryFieldNotInQueryDef       = 0x40000010;
	public static final int rscNullQueryFieldLiteral         = 0x40000011;
	public static final int rscAliasSetOnWildcard            = 0x40000012;
	public static final int rscNullColumnReference           = 0x40000013;
	public static final int rscColumnReferenceNotInQueryDef  = 0x40000014;
	public static final int rscNullParameterReference        = 0x40000015;
	public static final int rscParameterReferenceNotInQueryDef = 0x40000016;
	public static final int rscIllegalForOutputParams        = 0x40000017;
	public static final int rscIllegalForNonInputParams      = 0x40000018;
	public static final int rscIllegalForNonOutputParams     = 0x40000019;
	public static final int rscNullLiteralAlias              = 0x4000001A;
	public static final int rscDuplicateResultSetColumn      = 0x4000001B;
	public static final int rscNegativeCriterionLevel        = 0x4000001C;
	public static final int rscIllegalSelfJoin               = 0x4000001D;
	public static final int rscIllegalDuplicateJoin          = 0x4000001E;
	public static final int rscIllegalInverseJoinExists      = 0x4000001F;
	public static final int rscIllegalJoinTypeMismatch       = 0x40000020;
	public static final int rscIllegalJoinCycle              = 0x40000021;

	public String getResourceData(int id) 
	{
		// The id is converted by getRscIndex relative to the first id of this block; a negative
		// index yields null instead of an array lookup.
		id = getRscIndex(id, rscSQueryDefHasWildcardField);
		if (id < 0)
			return null;
		else
			return s_data[id];
	}

	/**
	 * Names are in id order, so position n names the constant 0x40000000 + n.
	 */
	protected static final String[] s_baseRscNames = 
	{
		"rscSQueryDefHasWildcardField",
		"rscNegativeCriterionIndex",
		"rscNullTableInfo",
		"rscInvalidQueryDefObject",
		"rscInvalidTableReferenceObject",
		"rscInvalidQueryFieldObject",
		"rscInvalidJoinConditionObject",
		"rscIllegalForStoredProcDef",
		"rscIllegalForSelectDef",
		"rscIllegalForCustomSQL",
		"rscIllegalForDatasetCacheQuery",
		"rscNullTableReference",
		"rscTableReferenceNotInQueryDef",
		"rscNullJoinCondition",
		"rscJoinConditionNotInQueryDef",
		"rscNullQueryField",
		"rscQueryFieldNotInQueryDef",
		"rscNullQueryFieldLiteral",
		"rscAliasSetOnWildcard",
		"rscNullColumnReference",
		"rscColumnReferenceNotInQueryDef",
		"rscNullParameterReference",
		"rscParameterReferenceNotInQueryDef",
		"rscIllegalForOutputParams",
		"rscIllegalForNonInputParams",
		"rscIllegalForNonOutputParams",
		"rscNullLiteralAlias",
		"rscDuplicateResultSetColumn",
		"rscNegativeCriterionLevel",
		"rscIllegalSelfJoin",
		"rscIllegalDuplicateJoin",
		"rscIllegalInverseJoinExists",
		"rscIllegalJoinTypeMismatch",
		"rscIllegalJoinCycle",
	};

	protected static final String[] s_baseCtlNames = 
	{
 	};

	/**
	 * getResourceData reads this array at the index derived from an id, so its length and order
	 * must track the constants.
	 */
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
        "",
        "",
        "",
        "",
        "",
        "",
        "",
	};

	/**
	 * Assigned once at class load; the constructor passes it to the base class, and getResources
	 * uses it as the key when asking a group for its locale object.
	 */
	private static int s_nObjType = getNextObjType();
	private static LocaleObjCache s_cache = new LocaleObjCache(4); // trim cache to this size

	public Resources() 
	{
		super(s_nObjType);
	}

	public static Resources getResources(Group group) 
	{
		// A null group gives locale 0, which the two-argument overload replaces with the default
		// locale.
		return getResources(group, (group == null ? 0 : group.getUILocale()));
	}

	public static Resources getResources(Group group, int lcidUI) 
	{
		Resources resObj = null;

		if (lcidUI == 0)
			lcidUI = com.f1j.util.Locale.getDefault();

		LocaleObj localeObj = (group == null ? null : group.getLocaleObj(s_nObjType, 0, lcidUI));
		if (localeObj == null) 
		{
			// Lookup and insertion happen under one lock, so concurrent callers asking for the
			// same locale reuse a single instance instead of each building their own.
			synchronized (s_cache) 
			{
				LocaleObj cachedObj = s_cache.get(0, lcidUI);
				if (cachedObj == null) 
				{
					try
					{
						resObj = (Resources)s_uiClassGroup.createLocalizedInstance(com.f1j.impl.data.jdbc.querydef.Resources.class, lcidUI); 
					} 
					catch (Throwable t) 
					{
						// Any Throwable while building the localized instance falls back to an
						// unlocalized Resources, so this method never returns null.
						resObj = new Resources();
					}

					// The locale is set before the instance enters the shared cache, so other
					// callers who find it there see the locale it was built for.
					resObj.m_lcidUI = lcidUI;
					s_cache.add(resObj);
				} 
				else 
				{
					resObj = (Resources)cachedObj;
				}
			}
			// Registering with the group lets later calls for this group find the instance
			// directly, without taking the cache lock.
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
		// The group must be non-null; its lock is taken before its UI locale is read and is
		// released in finally even if the lookup throws.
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
