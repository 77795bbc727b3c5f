/*
 * Resolves a locale-specific set of resource strings, keyed by the integer identifiers declared
 * below, and caches one instance per UI locale. getResources first asks the supplied group for an
 * instance it already holds. If the group has none, it checks a class-wide cache under that
 * cache's monitor and builds and caches a new instance on a miss. It then registers the result
 * with the group so later calls find it there. The lockAndGetResources variants wrap the same
 * lookup in the group's own lock.
 */
package com.f1j.util.pvt;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.FeatureClassGroup
{
    /**
     * Identifiers are consecutive from this first value onward and follow the order of
     * s_baseRscNames, so a new constant must take the next value and add its name at the matching
     * position.
     */
    public static final int rscDocFontSerif = 1073741824;
    public static final int rscDocFontSansSerif = 1073741825;
    public static final int rscUIFont = 1073741826;
    public static final int rscFormatDigit = 1073741827;
    public static final int rscFormatDigitIfNeeded = 1073741828;
    public static final int rscFormatDigitOrSpace = 1073741829;
    public static final int rscFormatScientific = 1073741830;
    public static final int rscFormatPercent = 1073741831;
    public static final int rscFormatFraction = 1073741832;
    public static final int rscFormatChar = 1073741833;
    public static final int rscFormatString = 1073741834;
    public static final int rscFormatText = 1073741835;
    public static final int rscFormatFill = 1073741836;
    public static final int rscFormatSkip = 1073741837;
    public static final int rscFormatLBracket = 1073741838;
    public static final int rscFormatRBracket = 1073741839;
    public static final int rscFormatYear = 1073741840;
    public static final int rscFormatMonth = 1073741841;
    public static final int rscFormatDay = 1073741842;
    public static final int rscFormatHour = 1073741843;
    public static final int rscFormatMinute = 1073741844;
    public static final int rscFormatSecond = 1073741845;
    public static final int rscFormatEraName = 1073741846;
    public static final int rscFormatEraYear = 1073741847;
    public static final int rscFormatFarEastDay = 1073741848;
    public static final int rscFormatThaiNumber = 1073741849;
    public static final int rscFormatBhuddistYear = 1073741850;
    public static final int rscFormatThaiMonth = 1073741851;
    public static final int rscFormatThaiDay = 1073741852;
    public static final int rscFormatThaiYear = 1073741853;
    public static final int rscFormatThaiHour = 1073741854;
    public static final int rscFormatThaiMinute = 1073741855;
    public static final int rscFormatThaiSecond = 1073741856;
    public static final int rscFormatFarEastDigits = 1073741857;
    public static final int rscFormatArabicCalendar = 1073741858;
    public static final int rscFormatGeneral = 1073741859;
    public static final int rscFormatBlack = 1073741860;
    public static final int rscFormatBlue = 1073741861;
    public static final int rscFormatCyan = 1073741862;
    public static final int rscFormatGreen = 1073741863;
    public static final int rscFormatMagenta = 1073741864;
    public static final int rscFormatRed = 1073741865;
    public static final int rscFormatWhite = 1073741866;
    public static final int rscFormatYellow = 1073741867;
    public static final int rscFormatColor = 1073741868;
    public static final int rscFormatSeparator = 1073741869;
    public static final int rscValueTrue = 1073741870;
    public static final int rscValueFalse = 1073741871;
    public static final int rscValueErrorNull = 1073741872;
    public static final int rscValueErrorDiv0 = 1073741873;
    public static final int rscValueErrorValue = 1073741874;
    public static final int rscValueErrorRef = 1073741875;
    public static final int rscValueErrorName = 1073741876;
    public static final int rscValueErrorNum = 1073741877;
    public static final int rscValueErrorNA = 1073741878;
    /**
     * Names listed in the same order as the identifier constants above.
     */
    protected static final String[] s_baseRscNames = new String[]{"rscDocFontSerif", "rscDocFontSansSerif", "", "rscFormatDigit", "rscFormatDigitIfNeeded", "rscFormatDigitOrSpace", "rscFormatScientific", "rscFormatPercent", "rscFormatFraction", "rscFormatChar", "rscFormatString", "rscFormatText", "rscFormatFill", "rscFormatSkip", "rscFormatLBracket", "rscFormatRBracket", "rscFormatYear", "rscFormatMonth", "rscFormatDay", "rscFormatHour", "rscFormatMinute", "rscFormatSecond", "rscFormatEraName", "rscFormatEraYear", "rscFormatFarEastDay", "rscFormatThaiNumber", "rscFormatBhuddistYear", "rscFormatThaiMonth", "rscFormatThaiDay", "rscFormatThaiYear", "rscFormatThaiHour", "rscFormatThaiMinute", "rscFormatThaiSecond", "rscFormatFarEastDigits", "rscFormatArabicCalendar", "rscFormatGeneral", "rscFormatBlack", "rscFormatBlue", "rscFormatCyan", "rscFormatGreen", "rscFormatMagenta", "rscFormatRed", "rscFormatWhite", "rscFormatYellow", "rscFormatColor", "rscFormatSeparator", "rscValueTrue", "rscValueFalse", "rscValueErrorNull", "rscValueErrorDiv0", "rscValueErrorValue", "rscValueErrorRef", "rscValueErrorName", "rscValueErrorNum", "rscValueErrorNA"};
    protected static final String[] s_baseCtlNames = new String[0];
    /**
     * Values returned by getResourceData, read at the index that getRscIndex computes for an
     * identifier.
     */
    private static final String[] s_data = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Assigned once at class load; the same type key is passed to the superclass and used to find
     * this class's instance among a group's locale objects.
     */
    private static int s_nObjType = getNextObjType();
    /**
     * Shared across all groups and threads, so every read and write below happens inside
     * synchronized(s_cache).
     */
    private static LocaleObjCache s_cache = new LocaleObjCache(4);


    @Override
    public String getResourceData(int rscIdent) {
        // The first identifier is passed as the base for the range. A negative index makes the
        // method return null rather than index the array.
        int rvIndex = this.getRscIndex(rscIdent, 1073741824);
        return rvIndex < 0?null:s_data[rvIndex];
    }

    public Resources() {
        super(s_nObjType);
    }

    /**
     * With a null group, 0 is passed as the locale, and the two-argument overload turns it into
     * the default locale.
     */
    public static Resources getResources(Group grp) {
        return getResources(grp, grp == null?0:grp.getUILocale());
    }

    public static Resources getResources(Group grp, int uiLCID) {
        // Zero means no locale was chosen, so the process default is used for both the group
        // lookup and the cache key.
        if(uiLCID == 0) {
            uiLCID = Locale.getDefault();
        }

        Resources retval = null;
        // A null group skips this lookup and goes straight to the shared cache.
        Object lo = grp == null?null:grp.getLocaleObj(s_nObjType, 0, uiLCID);
        if(lo == null) {
            // The cache check and insert sit in one synchronized block, so two threads cannot both
            // miss and each add an instance for the same locale.
            synchronized(s_cache) {
                lo = s_cache.get(0, uiLCID);
                if(lo == null) {
                    try {
                        // Any Throwable from building the localized instance, errors included,
                        // falls back to a plain Resources. A lookup therefore still returns an
                        // object, and only the locale field is set on it.
                        lo = (Resources)s_featureClassGroup.createLocalizedInstance(Resources.class, uiLCID);
                    } catch (Throwable e) {
                        lo = new Resources();
                    }

                    ((Resources)lo).m_lcidUI = uiLCID;
                    // Caching the fallback as well means a failed localized build is not retried
                    // for this locale while the entry stays cached.
                    s_cache.add((LocaleObj)lo);
                }
            }

            // This runs outside the cache lock, so group registration relies on whatever locking
            // the caller holds, such as the lock taken in lockAndGetResources.
            if(grp != null) {
                grp.addLocaleObj((LocaleObj)lo);
            }
        }

        retval = (Resources)lo;
        return retval;
    }

    /**
     * grp must be non-null, since its lock is taken before anything else. The finally block
     * releases the lock even if the lookup throws.
     */
    public static Resources lockAndGetResources(Group grp) {
        grp.getLock();

        Resources resources;
        try {
            resources = getResources(grp, grp.getUILocale());
        } finally {
            grp.releaseLock();
        }

        return resources;
    }

    /**
     * Same as the single-argument form, but with an explicit locale, where 0 still means the
     * default.
     */
    public static Resources lockAndGetResources(Group grp, int uiLCID) {
        grp.getLock();

        Resources resources;
        try {
            resources = getResources(grp, uiLCID);
        } finally {
            grp.releaseLock();
        }

        return resources;
    }
}
