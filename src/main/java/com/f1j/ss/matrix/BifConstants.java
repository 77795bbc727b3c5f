package com.f1j.ss.matrix;

/**
 * Definitions of constants for datasets and matrix ranges. These are recorded in the file to identify boolean options etc.
 */
public interface BifConstants {
    /**
     * Each constant is a bit within its own flags field, so equal values in different groups do
     * not clash.
     */
    int kDataSetInfoHidesSections = 1;

    int kRangeDisplayNullNumbersAsBlank = 1;

    int kSectionIsInRowArea = 1;

    int kSectionIsRoot = 1 << 1;

    int kSectionIsLeaf = 1 << 2;

    int kSectionUsesModel = 1 << 3;

    /**
     * Masks the lowest two bits. The rule types 0 to 2 fit, and 3 is not assigned.
     */
    int kRuleTypeMask = (1 << 2) - 1;

    int kRuleTypeUnknown = 0;

    int kRuleTypeBorder = 1;

    int kRuleTypeMergeCells = 2;
}
