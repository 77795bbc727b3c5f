/*
 * Hands out one Resources object per UI locale, shared by all groups through a class-wide cache
 * and registered with each non-null group that asks for it. getResources checks the group first,
 * then the cache, and only then builds an instance. The lockAndGetResources overloads run that
 * same lookup under the group's lock.
 */
package com.f1j.stdgui.designer.editor.jdbc;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/**
 * The resources of the query editor: its strings, menus, tool bars, dialogs and images, from
 * 0x40000000 on. The table is empty here, so every string reads as empty and no image is found.
 */
public class Resources
    extends RscBase implements RscBase.UIClassGroup
{
    //{{RES_BASE_BEGIN
    private static final String s_data[] = {
    };
    //}}RES_BASE_END

    private static int s_nObjType = RscBase.getNextObjType();
    private static LocaleObjCache s_cache = new LocaleObjCache(4);

    public Resources() {
        super(s_nObjType);
    }

//  Implement the abstract methods of RscBase
    public String getResourceData(int resourceID) {
        int rscIndex = getRscIndex(resourceID, 0x40000000);
        // With the table empty, any index is either negative or past the end, so every id gives
        // null.
        return rscIndex < 0 || rscIndex >= s_data.length ? null : s_data[rscIndex];
    }

    //  Static constructor with caching support.
    public static Resources getResources(Group owner) {
        return getResources(owner, owner == null ? 0 : owner.getUILocale());
    }

    public static Resources getResources(Group owner, int lcidUI) {
        // Zero means no locale was chosen; getResources(null) passes zero and so gets the default
        // locale.
        if (lcidUI == 0)
            lcidUI = Locale.getDefault();

        Resources objResult = null;
        LocaleObj objCached = owner == null ? null :
            owner.getLocaleObj(s_nObjType, 0, lcidUI);
        if (objCached == null) {
            synchronized (s_cache) {
                LocaleObj objTmp = s_cache.get(0, lcidUI);
                if (objTmp == null) {
                    try {
                        // Any Throwable, error or exception, falls back to this base class and its
                        // own table.
                        objResult = (Resources)s_uiClassGroup.createLocalizedInstance(
                            Resources.class, lcidUI);
                    } catch (Throwable e) {
                        objResult = new Resources();
                    }
                    // Set before caching, so the shared object carries the locale it was built
                    // for.
                    objResult.m_lcidUI = lcidUI;
                    s_cache.add(objResult);
                } else {
                    objResult = (Resources)objTmp;
                }
            }
            if (owner != null)
                owner.addLocaleObj(objResult);
        } else {
            objResult = (Resources)objCached;
        }
        return objResult;
    }

    public static Resources lockAndGetResources(Group owner) {
        // owner must not be null here; the lock is released in finally even when the lookup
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
}
