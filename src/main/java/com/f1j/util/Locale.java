package com.f1j.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Locale ids, and what the spreadsheet needs to know about each locale.
 *
 * A locale id packs the two letters of the ISO language code in bits 0 to 9 and those of the
 * ISO country code in bits 11 to 20, five bits a letter with 'a' as 1, and a sort order in bits
 * 21 to 28; a language or a country alone fills only its own bits, so the two can be or-ed
 * together. The ids with bit 29 or 30 set are internal locales, which read and write numbers as
 * files store them: with '.' as the decimal and ',' as the thousands separator.
 */
public final class Locale
{
    /**
     * A group of classes localized by naming: the class for a locale is found by adding the
     * locale's language (and country) or a number to the name of the base class.
     */
    public static class ClassGroup
    {
        private final boolean m_bLanguage;
        private final boolean m_bNumber;
        private final boolean m_bFallBack;
        private final boolean m_bCountry;

        /**
         * @param bLanguage try the base name with _ and the language, as WeightTable_da
         * @param bNumber try the base name with __ and the number, as TextConverter__1252
         * @param bFallBack make the base class itself when no localized class is found
         * @param bCountry first try the base name with _, the language, _ and the country
         */
        public ClassGroup(boolean bLanguage, boolean bNumber, boolean bFallBack, boolean bCountry)
        {
            m_bLanguage = bLanguage;
            m_bNumber = bNumber;
            m_bFallBack = bFallBack;
            m_bCountry = bCountry;
        }

        /**
         * Makes an instance of the class localized for id: a locale id, or a number such as a
         * code page.
         */
        public Object createLocalizedInstance(Class base, int id) throws Exception
        {
            List<String> names = new ArrayList<String>();
            String name = base.getName();
            if (m_bLanguage && isKindOfRegionalLocale(id))
            {
                String language = getLanguage(id);
                String country = getCountry(id);
                if (m_bCountry && country.length() > 0)
                    names.add(name + "_" + language + "_" + country);
                names.add(name + "_" + language);
            }
            if (m_bNumber)
                names.add(name + "__" + id);
            for (String candidate : names)
            {
                Class c;
                try
                {
                    c = Class.forName(candidate, true, base.getClassLoader());
                }
                catch (ClassNotFoundException e)
                {
                    continue;
                }
                return c.newInstance();
            }
            if (!m_bFallBack)
                throw new ClassNotFoundException(names.isEmpty() ? name : names.get(0));
            return base.newInstance();
        }
    }

    private static final int kLanguageMask = 0x3FF;
    private static final int kCountryShift = 11;
    private static final int kCountryMask = 0x3FF << kCountryShift;
    private static final int kSortShift = 21;
    private static final int kSortMask = 0xFF << kSortShift;
    private static final int kInternalMask = 0x60000000;
    private static final int kFileLocale = 0x40000000;
    private static final int kInitLocale = 0x20000000;

    /** the locale of the internal ids: numbers as files store them */
    private static final java.util.Locale s_fileJavaLocale = java.util.Locale.US;

    /** the countries that pay in euro */
    private static final Set<String> s_euroCountries = new HashSet<String>(Arrays.asList(
        "AT", "BE", "CY", "DE", "EE", "ES", "FI", "FR", "GR", "HR", "IE", "IT", "LT", "LU", "LV",
        "MT", "NL", "PT", "SI", "SK"));

    /** the country of a language that is given without one, where it is not the language's own */
    private static final Map<String, String> s_defaultCountries = new HashMap<String, String>();
    static
    {
        String[] pairs = { "en", "US", "ja", "JP", "zh", "CN", "ko", "KR", "sv", "SE", "da", "DK",
            "nb", "NO", "nn", "NO", "el", "GR", "cs", "CZ", "he", "IL", "ar", "SA", "hi", "IN",
            "uk", "UA", "vi", "VN", "et", "EE", "sl", "SI", "ca", "ES", "eu", "ES", "fa", "IR",
            "ur", "PK", "sq", "AL", "be", "BY", "ms", "MY", "sr", "RS", "kk", "KZ", "ga", "IE" };
        for (int i = 0; i < pairs.length; i += 2)
            s_defaultCountries.put(pairs[i], pairs[i + 1]);
    }

    /** the locale information made so far, by format and user interface locale */
    private static final Map<Long, BasicLocaleInfo> s_basicInfos = new HashMap<Long, BasicLocaleInfo>();
    private static final Map<Long, ExtendedLocaleInfo> s_extendedInfos = new HashMap<Long, ExtendedLocaleInfo>();
    private static StringComparator s_defaultComparator;

    private Locale()
    {
    }

    // -- IDS --

    /**
     * Returns the id of the language and country, given by their ISO codes, and sort order.
     */
    public static int makeLocaleID(String language, String country, short sort)
    {
        return packLanguage(language) | (packLetters(country) << kCountryShift) | ((sort << kSortShift) & kSortMask);
    }

    /**
     * Returns the id of a language alone, given by its ISO code.
     * @throws IllegalArgumentException if it is not a code of two letters
     */
    public static int language2LocaleID(String language)
    {
        int id = packLanguage(language);
        if (id == 0)
            throw new IllegalArgumentException(language);
        return id;
    }

    /**
     * Returns the id of a country alone, given by its ISO code, to be or-ed with a language id.
     * @throws IllegalArgumentException if it is not a code of two letters
     */
    public static int country2LocaleID(String country)
    {
        int id = packLetters(country);
        if (id == 0)
            throw new IllegalArgumentException(country);
        return id << kCountryShift;
    }

    /**
     * Returns the id, to be or-ed with the language id, of the country of a locale, or of its
     * language's usual country if it has none.
     */
    public static int getDefaultCountry(int lcid)
    {
        if ((lcid & kCountryMask) != 0)
            return lcid & kCountryMask;
        String language = getLanguage(lcid);
        String country = s_defaultCountries.get(language);
        return packLetters(country != null ? country : language) << kCountryShift;
    }

    private static int packLanguage(String language)
    {
        return language == null || language.length() < 2 ? 0 : packLetters(language.substring(0, 2));
    }

    private static int packLetters(String code)
    {
        if (code == null || code.length() != 2)
            return 0;
        int c1 = Character.toLowerCase(code.charAt(0)) - 'a' + 1;
        int c2 = Character.toLowerCase(code.charAt(1)) - 'a' + 1;
        if (c1 < 1 || c1 > 26 || c2 < 1 || c2 > 26)
            return 0;
        return (c1 << 5) | c2;
    }

    private static String unpackLetters(int bits, boolean bUpper)
    {
        if (bits == 0)
            return "";
        char base = bUpper ? 'A' : 'a';
        return new String(new char[] { (char) (base + (bits >> 5) - 1), (char) (base + (bits & 31) - 1) });
    }

    /**
     * Returns the id of the locale Java runs in.
     */
    public static int getDefault()
    {
        java.util.Locale locale = java.util.Locale.getDefault();
        int lcid = makeLocaleID(locale.getLanguage(), locale.getCountry(), (short) 0);
        return (lcid & kLanguageMask) == 0 ? makeLocaleID("en", "US", (short) 0) : lcid;
    }

    /**
     * Returns the ISO language code of the locale; internal locales read as English.
     */
    public static String getLanguage(int lcid)
    {
        return isAnyInternalLocale(lcid) ? "en" : unpackLetters(lcid & kLanguageMask, false);
    }

    public static String getISOLanguage(int lcid)
    {
        return getLanguage(lcid);
    }

    /**
     * Returns the ISO country code of the locale, or an empty string if it has none.
     */
    public static String getCountry(int lcid)
    {
        return isAnyInternalLocale(lcid) ? "US" : unpackLetters((lcid & kCountryMask) >> kCountryShift, true);
    }

    /** the telephone country codes that files record a country by, where not that of the US */
    private static final Map<String, Integer> s_countryCodes = new HashMap<String, Integer>();
    static
    {
        Object[] pairs = { "CA", 2, "RU", 7, "EG", 20, "ZA", 27, "GR", 30, "NL", 31, "BE", 32,
            "FR", 33, "ES", 34, "HU", 36, "IT", 39, "CH", 41, "AT", 43, "GB", 44, "DK", 45, "SE", 46,
            "NO", 47, "PL", 48, "DE", 49, "MX", 52, "BR", 55, "AU", 61, "NZ", 64, "TH", 66, "JP", 81,
            "KR", 82, "CN", 86, "TR", 90, "IN", 91, "PT", 351, "IE", 353, "IS", 354, "FI", 358,
            "CZ", 420, "TW", 886, "SA", 966, "IL", 972 };
        for (int i = 0; i < pairs.length; i += 2)
            s_countryCodes.put((String) pairs[i], (Integer) pairs[i + 1]);
    }

    /**
     * Returns the telephone country code of the locale's country, or of its language's usual
     * country; 1, that of the US, for the internal locales and any country not known.
     */
    public static int getCountryCode(int lcid)
    {
        Integer code = s_countryCodes.get(getCountry(lcid | getDefaultCountry(lcid)));
        return code != null ? code.intValue() : 1;
    }

    public static java.util.Locale getJavaLocale(int lcid)
    {
        return isAnyInternalLocale(lcid) ? s_fileJavaLocale : new java.util.Locale(getLanguage(lcid), getCountry(lcid));
    }

    // -- KINDS --

    public static boolean isAnyInternalLocale(int lcid)
    {
        return (lcid & kInternalMask) != 0;
    }

    /**
     * Tells whether the id is of a real language, not an internal locale.
     */
    public static boolean isKindOfRegionalLocale(int lcid)
    {
        return !isAnyInternalLocale(lcid) && (lcid & kLanguageMask) != 0;
    }

    /**
     * Tells whether the id is of a real language for which localized resources are installed,
     * so that its own format symbols can be read.
     */
    public static boolean isKnownRegionalLocale(int lcid)
    {
        if (!isKindOfRegionalLocale(lcid))
            return false;
        String base = com.f1j.util.pvt.Resources.class.getName() + "_" + getLanguage(lcid);
        for (String name : new String[] { base + "_" + getCountry(lcid), base })
        {
            try
            {
                Class.forName(name);
                return true;
            }
            catch (ClassNotFoundException e)
            {
                // look for the next
            }
        }
        return false;
    }

    /**
     * Tells whether the id is of a locale by which files store numbers and formats.
     */
    public static boolean isKindOfFileLocale(int lcid)
    {
        return (lcid & kFileLocale) != 0;
    }

    /**
     * Tells whether the id is of the file locale by which formats are stored fully quoted.
     */
    public static boolean isFullyEncodedFileLocale(int lcid)
    {
        return (lcid & kInternalMask) == kInternalMask;
    }

    /**
     * Tells whether the id is of the locale by which formulas and names are first read.
     */
    public static boolean isKindOfInitLocale(int lcid)
    {
        return (lcid & kInternalMask) == kInitLocale;
    }

    public static boolean areSameLanguage(int lcid1, int lcid2)
    {
        return getLanguage(lcid1).equals(getLanguage(lcid2));
    }

    /**
     * Tells whether particular is the locale general, or a more particular form of it: the same
     * language, and the same country if general names one.
     */
    public static boolean isParticularOf(int general, int particular)
    {
        if (!areSameLanguage(general, particular))
            return false;
        String country = getCountry(general);
        return country.length() == 0 || country.equals(getCountry(particular));
    }

    public static boolean isEuroCountry(int lcid)
    {
        return s_euroCountries.contains(getCountry(lcid));
    }

    // -- USER INTERFACE LANGUAGES --

    /**
     * Returns the ids of the languages the user interface can be shown in. Only English is
     * translated fully.
     */
    public static int[] getInstalledLanguages(boolean bFullTranslations)
    {
        return new int[] { makeLocaleID("en", "US", (short) 0) };
    }

    public static boolean isAvailableUILocale(int lcid)
    {
        for (int installed : getInstalledLanguages(false))
        {
            if (areSameLanguage(installed, lcid))
                return true;
        }
        return false;
    }

    /**
     * Returns the names of the languages of the locales, in the language of lcidUI.
     */
    public static String[] getLanguageNames(int[] lcids, int lcidUI)
    {
        java.util.Locale uiLocale = getJavaLocale(lcidUI);
        String[] names = new String[lcids.length];
        for (int i = 0; i < lcids.length; i++)
            names[i] = new java.util.Locale(getLanguage(lcids[i])).getDisplayLanguage(uiLocale);
        return names;
    }

    // -- SCRIPTS, CODE PAGES AND FAMILIES --

    /**
     * Returns the Windows code page of the locale's language.
     */
    public static short getCodePage(int lcid)
    {
        String language = getLanguage(lcid);
        String country = getCountry(lcid);
        if (language.equals("ja"))
            return 932;
        if (language.equals("zh"))
            return (short) (country.equals("TW") || country.equals("HK") || country.equals("MO") ? 950 : 936);
        if (language.equals("ko"))
            return 949;
        if (language.equals("th"))
            return 874;
        if (language.equals("vi"))
            return 1258;
        if (in(language, "ar", "fa", "ur"))
            return 1256;
        if (language.equals("he"))
            return 1255;
        if (language.equals("el"))
            return 1253;
        if (in(language, "tr", "az"))
            return 1254;
        if (in(language, "ru", "uk", "bg", "be", "sr", "mk", "kk"))
            return 1251;
        if (in(language, "pl", "cs", "sk", "hu", "ro", "hr", "sl", "sq", "bs"))
            return 1250;
        if (in(language, "et", "lv", "lt"))
            return 1257;
        return 1252;
    }

    private static boolean in(String s, String... values)
    {
        for (String v : values)
        {
            if (v.equals(s))
                return true;
        }
        return false;
    }

    /**
     * Returns the Windows font character set of a code page.
     */
    public static short getCharSet(short codePage)
    {
        switch (codePage)
        {
            case 932: return 128;
            case 949: return 129;
            case 936: return 134;
            case 950: return 136;
            case 1253: return 161;
            case 1254: return 162;
            case 1258: return 163;
            case 1255: return 177;
            case 1256: return 178;
            case 1257: return 186;
            case 1251: return 204;
            case 874: return 222;
            case 1250: return 238;
            default: return 0;
        }
    }

    public static boolean usesCJKCodePage(int lcid)
    {
        short cp = getCodePage(lcid);
        return cp == 932 || cp == 936 || cp == 949 || cp == 950;
    }

    /**
     * Returns the family of writing of a locale, or of a code page: 0 Western, 1 Central
     * European, 2 Cyrillic, Greek, Turkish and Baltic, 3 Japanese and Chinese, 4 Arabic and
     * Hebrew, 5 Thai, 6 Korean.
     */
    public static int getFamily(int lcidOrCodePage)
    {
        short cp = isCodePage(lcidOrCodePage) ? (short) lcidOrCodePage : getCodePage(lcidOrCodePage);
        switch (cp)
        {
            case 1250: return 1;
            case 1251: case 1253: case 1254: case 1257: return 2;
            case 932: case 936: case 950: return 3;
            case 1255: case 1256: return 4;
            case 874: return 5;
            case 949: return 6;
            default: return 0;
        }
    }

    /**
     * Code pages cannot be language ids: their second or first five bits are not letters.
     */
    private static boolean isCodePage(int n)
    {
        return n == 874 || n == 932 || n == 936 || n == 949 || n == 950 || (n >= 1250 && n <= 1258);
    }

    /**
     * Returns the script, as the themes of Office Open XML name them, of the locale's language,
     * or an empty string for the Latin, Greek and Cyrillic scripts.
     */
    public static String getScript(int lcid)
    {
        String language = getLanguage(lcid);
        String country = getCountry(lcid);
        if (language.equals("ja"))
            return "Jpan";
        if (language.equals("zh"))
            return country.equals("TW") || country.equals("HK") || country.equals("MO") ? "Hant" : "Hans";
        if (language.equals("ko"))
            return "Hang";
        if (in(language, "ar", "fa", "ur"))
            return "Arab";
        if (language.equals("he"))
            return "Hebr";
        if (language.equals("th"))
            return "Thai";
        if (language.equals("vi"))
            return "Viet";
        return "";
    }

    /**
     * Returns the Windows code page of a script, or 1252 for scripts it does not know.
     */
    public static int script2CodePage(String script)
    {
        if ("Jpan".equals(script))
            return 932;
        if ("Hans".equals(script))
            return 936;
        if ("Hant".equals(script))
            return 950;
        if ("Hang".equals(script))
            return 949;
        if ("Arab".equals(script))
            return 1256;
        if ("Hebr".equals(script))
            return 1255;
        if ("Thai".equals(script))
            return 874;
        if ("Viet".equals(script))
            return 1258;
        return 1252;
    }

    // -- FONTS --

    /**
     * Returns the factor by which font heights are scaled for the locale.
     */
    public static double getFontScale(int lcid)
    {
        return 1.0;
    }

    public static String getDocFontSerif(int lcid)
    {
        return getFontResource(lcid, com.f1j.util.pvt.Resources.rscDocFontSerif, "Serif");
    }

    public static String getDocFontSansSerif(int lcid)
    {
        return getFontResource(lcid, com.f1j.util.pvt.Resources.rscDocFontSansSerif, "SansSerif");
    }

    /**
     * Returns the serif fonts a document of the locale may use, the preferred first.
     */
    public static String[] getDocFontListSerif(int lcid)
    {
        return getDocFontSerif(lcid).split(";");
    }

    public static String[] getDocFontListSansSerif(int lcid)
    {
        return getDocFontSansSerif(lcid).split(";");
    }

    /**
     * Returns the font of the user interface.
     */
    public static String getUIFont(int lcid)
    {
        return getUIFontList(lcid)[0];
    }

    public static String[] getUIFontList(int lcid)
    {
        return getDocFontListSansSerif(lcid);
    }

    /**
     * Returns a font whose characters are all of one width.
     */
    public static String getFixedCharWidthFont(int lcid)
    {
        return "Monospaced";
    }

    /**
     * Returns the font of the resources of the locale, or the Java font when they name none.
     */
    private static String getFontResource(int lcid, int nId, String strDefault)
    {
        String font = com.f1j.util.pvt.Resources.getResources(null, lcid).getString(nId);
        return font == null || font.length() == 0 ? strDefault : font;
    }

    // -- LOCALE OBJECTS --

    /**
     * Returns the conventions of numbers, dates and currency of the format locale.
     */
    public static BasicLocaleInfo getBasicLocaleInfo(Group group, int lcidFormat, int lcidUI)
    {
        Long key = Long.valueOf(((long) lcidFormat << 32) | (lcidUI & 0xFFFFFFFFL));
        synchronized (s_basicInfos)
        {
            BasicLocaleInfo info = s_basicInfos.get(key);
            if (info == null)
            {
                // The infos are shared by all groups, so their tokens take the default weight table.
                info = new BasicLocaleInfo(null, lcidFormat, lcidUI, getJavaLocale(lcidFormat));
                s_basicInfos.put(key, info);
            }
            return info;
        }
    }

    public static BasicLocaleInfo getBasicLocaleInfo(Group group, int lcid)
    {
        return getBasicLocaleInfo(group, lcid, lcid);
    }

    /**
     * Returns the conventions of the group's format locale.
     */
    public static BasicLocaleInfo getBasicLocaleInfo(Group group)
    {
        return group.getBasicLocaleInfo();
    }

    public static BasicLocaleInfo getDefaultBasicLocaleInfo()
    {
        int lcid = getDefault();
        return getBasicLocaleInfo(null, lcid, lcid);
    }

    /**
     * Returns the conventions of the format locale with the names and formats of dates.
     */
    public static ExtendedLocaleInfo getExtendedLocaleInfo(Group group, int lcidFormat, int lcidUI)
    {
        Long key = Long.valueOf(((long) lcidFormat << 32) | (lcidUI & 0xFFFFFFFFL));
        synchronized (s_extendedInfos)
        {
            ExtendedLocaleInfo info = s_extendedInfos.get(key);
            if (info == null)
            {
                info = new ExtendedLocaleInfo(null, lcidFormat, lcidUI, getJavaLocale(lcidFormat));
                s_extendedInfos.put(key, info);
            }
            return info;
        }
    }

    /**
     * Returns the string comparator of the group's format and user interface locales.
     */
    public static StringComparator getStringComparator(Group group)
    {
        return getStringComparator(group, group.getFormatLocale(), group.getUILocale());
    }

    /**
     * Returns the string comparator of the locales, kept with the group if there is one.
     */
    public static StringComparator getStringComparator(Group group, int lcidFormat, int lcidUI)
    {
        LocaleObj obj = group == null ? null : group.getLocaleObj(StringComparator.getObjType(), lcidFormat, lcidUI);
        if (obj != null)
            return (StringComparator) obj;
        StringComparator comparator = StringComparator.getStringComparator(group, lcidFormat, lcidUI);
        if (group != null)
            group.addLocaleObj(comparator);
        return comparator;
    }

    /**
     * Returns the string comparator of the default locale.
     */
    public static synchronized StringComparator getDefaultStringComparator()
    {
        if (s_defaultComparator == null)
        {
            int lcid = getDefault();
            s_defaultComparator = StringComparator.getStringComparator(null, lcid, lcid);
        }
        return s_defaultComparator;
    }

    /**
     * Returns the converter between the code page and Unicode, or null if there is none.
     */
    public static TextConverter getTextConverter(short codePage)
    {
        return TextConverter.getTextConverter(codePage);
    }
}
