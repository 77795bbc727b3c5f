package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;
import com.f1j.util.F1Enum;

/**
 * The definition of a grouping of a field's dates or numbers into ranges, as the grouping dialogs
 * edit it: where the ranges start and end (or the data's own first and last values), their size,
 * and for dates the units they group by.
 */
public interface FieldGroupDef
{
    /**
     * The kinds of groupings.
     */
    public static final class EType extends F1Enum
    {
        /**
         * Private, so these constants are the only instances and compare by identity.
         */
        private EType(short value)
        {
            super(value);
        }

        public static final EType eDate = new EType((short) 0);
        public static final EType eNumeric = new EType((short) 1);
    }

    EType getType();

    boolean wantsDefaultInitialValue();

    void setWantsDefaultInitialValue(boolean wantsDefault);

    boolean wantsDefaultFinalValue();

    void setWantsDefaultFinalValue(boolean wantsDefault);

    /**
     * @return the start of the first range, as text in the group's locale
     */
    String getInitialValueAsString();

    /**
     * Sets the start of the first range from text in the group's locale.
     */
    void setInitialValue(String value) throws F1Exception;

    String getFinalValueAsString();

    void setFinalValue(String value) throws F1Exception;

    /**
     * @return the size of each range
     */
    double getIncrement();

    void setIncrement(double increment);

    String getIncrementAsString();

    void setIncrement(String increment) throws F1Exception;

    /**
     * @return whether the size of the ranges may be changed, which for dates is so only when they
     *         are grouped by days alone
     */
    boolean allowIncrementAdjustment();

    /**
     * @return the titles of the date units (seconds to years), in the order of their indexes
     */
    String[] getDateTypeTitles() throws F1Exception;

    boolean isDateTypeEnabled(int dateType) throws F1Exception;

    void setDateTypeEnabled(int dateType, boolean enabled) throws F1Exception;
}
