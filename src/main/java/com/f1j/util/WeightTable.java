package com.f1j.util;

/**
 * WeightTable class is used for sorting strings based on UI Locales.
 */
public class WeightTable
   extends WeightTableBase
{
   /**
    * Registers the weight data for each supported character range, then the sort sequences and compressions.
    */
   @Override
   protected void initAllWeightData()
    {
        addWeightData('\u0000', '\u036F', ""); //Basic Latin through combining diacritical marks
        addWeightData('\u1E00', '\u1EFF', ""); //Latin extended additional
        addWeightData('\u2000', '\u267F', ""); //General punctuation
        addWeightData('\u2700', '\u27BF', ""); //Dingbats
        addWeightData('\u2800', '\u28FF', ""); //Braille
        addWeightData('\uFB00', '\uFB4F', ""); //Alphabetic presentation forms
        addWeightData('\uFE20', '\uFE2F', ""); //Combining half marks
        addWeightData('\uFE50', '\uFE6F', ""); //small form variants
        addWeightData('\uFF00', '\uFFEF', ""); //Halfwidth and Fullwidth forms

        setSortSequences("");
        setCompressions("");
    }


    /**
     * Locates a WeightTable that provides appropriate sorting by the specified usrCultureInfo.
     *
     * @param aGroup used to cache the WeightTable object, may be null.
     * @param usrCultureInfo the locale to sort by, 0 for the default locale.
     * @return A WeightTable instance
     */
    public static WeightTable getWeightTable(com.f1j.util.Group aGroup, int usrCultureInfo)
    {
        if (usrCultureInfo == 0)
        {
            usrCultureInfo = Locale.getDefault();
        }
        if (!Locale.isKindOfRegionalLocale(usrCultureInfo))
        {
            usrCultureInfo = 1415342; //fall back to the default table
        }

        Object aObj = null;
        aObj = (aGroup == null) ? null : aGroup.getLocaleObj(getObjType(), usrCultureInfo, usrCultureInfo);
        WeightTable aResult = null;
        if (aObj == null)
        {
            try
            {
                aResult = (WeightTable)s_classGroup.createLocalizedInstance(WeightTable.class, usrCultureInfo);
            }
            catch (Throwable e)
            {
                aResult = new WeightTable();
            }
            aResult.init(usrCultureInfo);
            if (aGroup != null)
            {
                aGroup.addLocaleObj(aResult);
            }
        }
        else
        {
            aResult = (WeightTable)aObj;
        }
        return aResult;
    }

    /**
     * Locates a WeightTable that provides appropriate sorting by the group's UI Locale.
     *
     @param aGroup used to get the UILocale and cache the WeightTable object.
     @return A WeightTable instance
     */
    public static WeightTable getWeightTable(com.f1j.util.Group aGroup)
    {
        return getWeightTable(aGroup, (aGroup == null) ? 0 : aGroup.getUILocale());
    }

}
