/*
 * Supplies cursor resource data, keyed by integer IDs that run consecutively from 0x40000000 in
 * the same order as the name table. getResources picks a locale, using the owner's UI locale or
 * the default when none is given. It then looks for a Resources object in the owner group, then in
 * a shared static cache, and only then builds a localized instance. A newly found or built object
 * is registered with the owner, so later lookups stop at the first step. The lockAndGetResources
 * variants run that lookup while holding the owner's lock.
 */
package com.f1j.stdgui.common;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources
    extends RscBase implements RscBase.UIClassGroup
{
    /**
     * Names for the IDs below, in the same order, so the name at position i belongs to ID
     * 0x40000000 + i; for example rscMoveCursor, 0x40000013, sits at position 19.
     */
    protected static final String s_baseRscNames[] = {
        "rscScrollUpCursor",
        "rscScrollDownCursor",
        "rscScrollLeftCursor",
        "rscScrollRightCursor",
        "rscScrollStatCursor",
        "rscScrollHStatCursor",
        "rscScrollVStatCursor",
        "rscSelectGridCursor",
        "rscPlaceObjectCursor",
        "rscMoveHBoundaryCursor",
        "rscMoveVBoundaryCursor",
        "rscSelectRowCursor",
        "rscSelectRowFromRightCursor",
        "rscSelectColumnCursor",
        "rscSelectColumnFromBelowCursor",
        "rscFillGridCursor",
        "rscMoveSelectionCursor",
        "rscMoveHSplitterCursor",
        "rscMoveVSplitterCursor",
        "rscMoveCursor",
        "rscRotateCursor",
        "rscRotatingCursor",
        "rscUnavailableCursor",
        "rscMoveDropCursor",
        "rscCopyDropCursor"
    };
    protected static final String s_baseCtlNames[] = {
    };
    public static final int rscScrollUpCursor = 0x40000000;
    public static final int rscScrollDownCursor = 0x40000001;
    public static final int rscScrollLeftCursor = 0x40000002;
    public static final int rscScrollRightCursor = 0x40000003;
    public static final int rscScrollStatCursor = 0x40000004;
    public static final int rscScrollHStatCursor = 0x40000005;
    public static final int rscScrollVStatCursor = 0x40000006;
    public static final int rscSelectGridCursor = 0x40000007;
    public static final int rscPlaceObjectCursor = 0x40000008;
    public static final int rscMoveHBoundaryCursor = 0x40000009;
    public static final int rscMoveVBoundaryCursor = 0x4000000a;
    public static final int rscSelectRowCursor = 0x4000000b;
    public static final int rscSelectRowFromRightCursor = 0x4000000c;
    public static final int rscSelectColumnCursor = 0x4000000d;
    public static final int rscSelectColumnFromBelowCursor = 0x4000000e;
    public static final int rscFillGridCursor = 0x4000000f;
    public static final int rscMoveSelectionCursor = 0x40000010;
    public static final int rscMoveHSplitterCursor = 0x40000011;
    public static final int rscMoveVSplitterCursor = 0x40000012;
    public static final int rscMoveCursor = 0x40000013;
    public static final int rscRotateCursor = 0x40000014;
    public static final int rscRotatingCursor = 0x40000015;
    public static final int rscUnavailableCursor = 0x40000016;
    public static final int rscMoveDropCursor = 0x40000017;
    public static final int rscCopyDropCursor = 0x40000018;

    /**
     * Holds one entry per ID at the same position as the name table, so the three tables must keep
     * equal length and order.
     */
    private static final String s_data[] = {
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

    public Resources() {
        // Passes the type number assigned once at class load, which also keys this class's objects
        // in owner groups.
        super(s_nObjType);
    }

//  Implement the abstract methods of RscBase
    public String getResourceData(int resourceID) {
        // A negative index means the ID is not in this table, and the method returns null rather
        // than throwing.
        int rscIndex = getRscIndex(resourceID, 0x40000000);
        return rscIndex < 0 ? null : s_data[rscIndex];
    }


    //  Static constructor with caching support.
    public static Resources getResources(Group owner) {
        // A null owner yields locale 0, which the two-argument overload replaces with the default
        // locale.
        return getResources(owner, owner == null ? 0 : owner.getUILocale());
    }
    public static Resources getResources(Group owner, int lcidUI) {
        if (lcidUI == 0)
            lcidUI = Locale.getDefault();

        Resources objResult = null;
        // The owner's own store is checked first, without taking the shared cache's lock.
        LocaleObj objCached = owner == null ? null :
            owner.getLocaleObj(s_nObjType, 0, lcidUI);
        if (objCached == null) {
            // Holding the cache lock makes the check and the add one step, so two callers cannot
            // both miss and both create an instance here.
            synchronized (s_cache) {
                LocaleObj objTmp = s_cache.get(0, lcidUI);
                if (objTmp == null) {
                    try {
                        objResult = (Resources)s_uiClassGroup.createLocalizedInstance(
                            Resources.class, lcidUI);
                    } catch (Throwable e) {
                        // Any failure to build a localized instance, errors included, falls back
                        // to this base class, so callers still receive an object.
                        objResult = new Resources();
                    }
                    // The locale is set before caching, on the fallback instance as well.
                    objResult.m_lcidUI = lcidUI;
                    s_cache.add(objResult);
                } else
                    objResult = (Resources)objTmp;
            }
            if (owner != null)
                owner.addLocaleObj(objResult);
        } else
            objResult = (Resources)objCached;

        return objResult;
    }
    public static Resources lockAndGetResources(Group owner) {
        // The owner must not be null, and the lock is released in finally even if the lookup
        // throws.
        owner.getLock();
        try {
            return getResources(owner, owner.getUILocale());
        } finally {
            owner.releaseLock();
        }
    }
    public static Resources lockAndGetResources(Group owner, int lcidUI) {
        owner.getLock();
        try {
            return getResources(owner, lcidUI);
        } finally {
            owner.releaseLock();
        }
    }

    /**
     * Declared after the constructor that reads it, but static initialization completes before any
     * instance is built.
     */
    private static int s_nObjType = getNextObjType();
    private static LocaleObjCache s_cache = new LocaleObjCache(4);
}
