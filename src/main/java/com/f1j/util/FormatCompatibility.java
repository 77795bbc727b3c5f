/*
 * Integer codes for horizontal alignment, vertical alignment and reading order, each group
 * numbered from 0, so codes repeat across groups (eLeft and eVertCenter are both 1) and context
 * decides which group applies.
 */
package com.f1j.util;

public interface FormatCompatibility {

    static final int eHorzGeneral = 0;
    static final int eLeft = 1;
    static final int eHorzCenter = 2;
    static final int eRight = 3;
    static final int eHorzFill = 4;
    static final int eHorzJustify = 5;
    static final int eHorzAcrossCells = 6;
    static final int eHorzDistributed = 7;

    static final int eTop = 0;
    static final int eVertCenter = 1;
    static final int eBottom = 2;
    static final int eVertJustify = 3;
    static final int eVertDistributed = 4;

    static final int eReadingOrderContext = 0;
    static final int eReadingOrderLeftToRight = 1;
    static final int eReadingOrderRightToLeft = 2;

}
