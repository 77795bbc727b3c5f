/*
 * Defines identifiers for built-in style names and hands out one Resources instance per UI locale.
 * getResources first asks the group for a stored locale object, then a shared synchronized cache,
 * and creates a localized instance only when both lack one; the result is then registered with the
 * group. The lockAndGetResources variants run that lookup while holding the group's lock.
 * getResourceData turns an identifier into an index from the shared base value and returns the
 * matching s_data entry.
 */
package com.f1j.ss.styles.pvt;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.FeatureClassGroup {
    
    // Standard Named Resource Identifiers
    public static final int rscNormalStyle                     = 1073741824;
    /**
     * Identifiers rise by one from the base value of rscNormalStyle, the same base getResourceData
     * passes to getRscIndex.
     */
    public static final int rscRowLevelStyle                   = 1073741825;
    public static final int rscColLevelStyle                   = 1073741826;
    public static final int rscCommaStyle                      = 1073741827;
    public static final int rscCurrencyStyle                   = 1073741828;
    public static final int rscPercentStyle                    = 1073741829;
    public static final int rscComma0Style                     = 1073741830;
    public static final int rscCurrency0Style                  = 1073741831;
    public static final int rscHyperlinkStyle                  = 1073741832;
    public static final int rscFollowedHyperlinkStyle          = 1073741833;
    public static final int rscNoteStyle                       = 1073741834;
    public static final int rscWarningTextStyle                = 1073741835;
    public static final int rscTitleStyle                      = 1073741836;
    public static final int rscHeading1Style                   = 1073741837;
    public static final int rscHeading2Style                   = 1073741838;
    public static final int rscHeading3Style                   = 1073741839;
    public static final int rscHeading4Style                   = 1073741840;
    public static final int rscInputStyle                      = 1073741841;
    public static final int rscOutputStyle                     = 1073741842;
    public static final int rscCalculationStyle                = 1073741843;
    public static final int rscCheckCellStyle                  = 1073741844;
    public static final int rscLinkedCellStyle                 = 1073741845;
    public static final int rscTotalStyle                      = 1073741846;
    public static final int rscGoodStyle                       = 1073741847;
    public static final int rscBadStyle                        = 1073741848;
    public static final int rscNeutralStyle                    = 1073741849;
    public static final int rscAccent1Style                    = 1073741850;
    public static final int rscAccent1_20Style                 = 1073741851;
    public static final int rscAccent1_40Style                 = 1073741852;
    public static final int rscAccent1_60Style                 = 1073741853;
    public static final int rscAccent2Style                    = 1073741854;
    public static final int rscAccent2_20Style                 = 1073741855;
    public static final int rscAccent2_40Style                 = 1073741856;
    public static final int rscAccent2_60Style                 = 1073741857;
    public static final int rscAccent3Style                    = 1073741858;
    public static final int rscAccent3_20Style                 = 1073741859;
    public static final int rscAccent3_40Style                 = 1073741860;
    public static final int rscAccent3_60Style                 = 1073741861;
    public static final int rscAccent4Style                    = 1073741862;
    public static final int rscAccent4_20Style                 = 1073741863;
    public static final int rscAccent4_40Style                 = 1073741864;
    public static final int rscAccent4_60Style                 = 1073741865;
    public static final int rscAccent5Style                    = 1073741866;
    public static final int rscAccent5_20Style                 = 1073741867;
    public static final int rscAccent5_40Style                 = 1073741868;
    public static final int rscAccent5_60Style                 = 1073741869;
    public static final int rscAccent6Style                    = 1073741870;
    public static final int rscAccent6_20Style                 = 1073741871;
    public static final int rscAccent6_40Style                 = 1073741872;
    public static final int rscAccent6_60Style                 = 1073741873;
    public static final int rscExplanatoryTextStyle            = 1073741874;

    protected static final String[] s_baseRscNames = {
        "rscNormalStyle",
        "rscRowLevelStyle",
        "rscColLevelStyle",
        "rscCommaStyle",
        "rscCurrencyStyle",
        "rscPercentStyle",
        "rscComma0Style",
        "rscCurrency0Style",
        "rscHyperlinkStyle",
        "rscFollowedHyperlinkStyle",
        "rscNoteStyle",
        "rscWarningTextStyle",
        "rscTitleStyle",
        "rscHeading1Style",
        "rscHeading2Style",
        "rscHeading3Style",
        "rscHeading4Style",
        "rscInputStyle",
        "rscOutputStyle",
        "rscCalculationStyle",
        "rscCheckCellStyle",
        "rscLinkedCellStyle",
        "rscTotalStyle",
        "rscGoodStyle",
        "",
        "rscNeutralStyle",
        "rscAccent1Style",
        "rscAccent1_20Style",
        "rscAccent1_40Style",
        "rscAccent1_60Style",
        "rscAccent2Style",
        "rscAccent2_20Style",
        "rscAccent2_40Style",
        "rscAccent2_60Style",
        "rscAccent3Style",
        "rscAccent3_20Style",
        "rscAccent3_40Style",
        "rscAccent3_60Style",
        "rscAccent4Style",
        "rscAccent4_20Style",
        "rscAccent4_40Style",
        "rscAccent4_60Style",
        "rscAccent5Style",
        "rscAccent5_20Style",
        "rscAccent5_40Style",
        "rscAccent5_60Style",
        "rscAccent6Style",
        "rscAccent6_20Style",
        "rscAccent6_40Style",
        "rscAccent6_60Style",
        "rscExplanatoryTextStyle",
    };
    // For Dialog Resource Names
    protected static final String[] s_baseCtlNames = new String[] {};

    // Standard Named Resource Data
    private static final String[] s_data = new String[] {
        "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "",
    };

    /**
     * A negative index from getRscIndex yields null; otherwise the s_data entry at that index is
     * returned.
     */
    public String getResourceData(int id) {
        int i = getRscIndex(id, 1073741824);
        return i < 0 ? null : s_data[i];
    }

    /**
     * Assigned once at class load; the constructor passes it to RscBase, and getResources uses it
     * as the object type when asking a group for its stored locale object.
     */
    private static int s_nObjType = RscBase.getNextObjType();
    /**
     * Shared by all groups and keyed by UI locale; getResources touches it only while synchronized
     * on it.
     */
    private static LocaleObjCache s_cache = new LocaleObjCache(4);

    /**
     * Also serves as the fallback in getResources when localized creation fails.
     */
    public Resources() {
        super(s_nObjType);
    }

    public static Resources getResources(Group src) {
        // A null group passes 0, which the two-argument overload replaces with the default locale.
        return getResources(src, src == null ? 0 : src.getUILocale());
    }

    public static Resources getResources(Group src, int lcid_ui) {

        // 0 means no UI locale was given
        if (lcid_ui == 0)
            lcid_ui = Locale.getDefault();

        Resources r = null;

        // Asking the group first lets a group that already holds an instance skip the shared lock.
        LocaleObj lo = src==null
                ? null
                : src.getLocaleObj(s_nObjType, 0, lcid_ui);

        if( lo == null ) {
            // Lookup and insertion share one synchronized block, so two threads asking for the
            // same locale cannot both create and add an instance.
            synchronized(s_cache) {
                lo = s_cache.get(0, lcid_ui);
                if (lo == null) {
                    try {
                        r = (Resources) s_featureClassGroup.createLocalizedInstance(Resources.class, lcid_ui);
                    } catch (Throwable t) {
                        // Any Throwable from localized creation is caught, so callers get a plain
                        // instance instead of an exception.
                        r = new Resources();
                    }
                    // The requested locale is recorded on the instance before it enters the cache.
                    r.m_lcidUI = lcid_ui;
                    s_cache.add(r);
                }
                else
                    r = (Resources) lo;
            }

            // Runs for both a cache hit and a new instance, so the group also holds it afterward.
            if( src!=null )
                src.addLocaleObj(r);

        }
        else
            r = (Resources) lo;

        // Never null: every branch assigns r before this point.
        return r;
    }

    public static Resources lockAndGetResources(Group src) {
        Resources r;
        // A null group throws here before any lookup, unlike getResources, which accepts null.
        src.getLock();
        try {
            // Uses the group's UI locale, as the one-argument getResources does, but under the
            // group's lock.
            r = Resources.getResources(src, src.getUILocale());
        }
        finally {
            // Released in finally so an exception during lookup does not leave the group locked.
            src.releaseLock();
        }
        return r;
    }

    public static Resources lockAndGetResources(Group src, int lcid_ui) {
        Resources r;
        src.getLock();
        try {
            // An explicit locale of 0 still means the default locale.
            r = Resources.getResources(src, lcid_ui);
        }
        finally {
            src.releaseLock();
        }
        return r;
    }

}
