/*
 * Lists the built-in cell styles, each with a numeric name id and two flags, hidden and
 * has-levels; isHidden and getNameID are package-private, while hasLevels is public.
 */
package com.f1j.ss.styles;

//An enum for built-in style name ids
public enum BuiltInStyleImpl {
    /**
     * Ids rise by one from 0x40000000 in declaration order; for example HEADING_1, at ordinal 13,
     * has 0x4000000D.
     */
    NORMAL(0x40000000),
    /**
     * Only ROW_LEVEL and COL_LEVEL are hidden and have levels; every other constant uses the
     * one-argument constructor, which sets both flags false.
     */
    ROW_LEVEL(0x40000001, true, true),
    COL_LEVEL(0x40000002, true, true),
    COMMA(0x40000003),
    CURRENCY(0x40000004),
    PERCENT(0x40000005),
    COMMA_0(0x40000006),
    CURRENCY_0(0x40000007),
    HYPERLINK(0x40000008),
    FOLLOWED_HYPERLINK(0x40000009),
    NOTE(0x4000000A),
    WARNING_TEXT(0x4000000B),
    TITLE(0x4000000C),
    HEADING_1(0x4000000D),
    HEADING_2(0x4000000E),
    HEADING_3(0x4000000F),
    HEADING_4(0x40000010),
    INPUT(0x40000011),
    OUTPUT(0x40000012),
    CALCULATION(0x40000013),
    CHECK_CELL(0x40000014),
    LINKED_CELL(0x40000015),
    TOTAL(0x40000016),
    GOOD(0x40000017),
    BAD(0x40000018),
    NEUTRAL(0x40000019),
    ACCENT_1(0x4000001A),
    ACCENT_1_20(0x4000001B),
    ACCENT_1_40(0x4000001C),
    ACCENT_1_60(0x4000001D),
    ACCENT_2(0x4000001E),
    ACCENT_2_20(0x4000001F),
    ACCENT_2_40(0x40000020),
    ACCENT_2_60(0x40000021),
    ACCENT_3(0x40000022),
    ACCENT_3_20(0x40000023),
    ACCENT_3_40(0x40000024),
    ACCENT_3_60(0x40000025),
    ACCENT_4(0x40000026),
    ACCENT_4_20(0x40000027),
    ACCENT_4_40(0x40000028),
    ACCENT_4_60(0x40000029),
    ACCENT_5(0x4000002A),
    ACCENT_5_20(0x4000002B),
    ACCENT_5_40(0x4000002C),
    ACCENT_5_60(0x4000002D),
    ACCENT_6(0x4000002E),
    ACCENT_6_20(0x4000002F),
    ACCENT_6_40(0x40000030),
    ACCENT_6_60(0x40000031),
    EXPLANATORY_TEXT(0x40000032);

    private final boolean m_isHidden;
    private final boolean m_hasLevels;
    private final int m_idName;

    BuiltInStyleImpl(int idName)
    {
        this( idName, false, false);
    }

    /**
     * levelsIfAny is stored as m_hasLevels and read back by hasLevels.
     */
    BuiltInStyleImpl(int idName, boolean isHidden, boolean levelsIfAny)
    {
        m_isHidden = isHidden;
        m_hasLevels = levelsIfAny;
        m_idName = idName;
    }

    boolean isHidden()
    {
        return m_isHidden;
    }

    int getNameID()
    {
        return m_idName;
    }

    public boolean hasLevels() {
        return m_hasLevels;
    }
}
