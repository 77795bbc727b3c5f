package com.f1j.ooxml.actuate.essml;

import com.f1j.ss.RWValidationRule;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.util.DisposableImpl;

/**
 * Pairs a fixed style sheet with a validation rule that callers may replace.
 */
public class RWEssFormat extends DisposableImpl {
    // Format
    public final RWStyleSheet m_styleSheet;
    /** The validation rule, initially the style sheet's default rule. */
    public RWValidationRule m_validationRule;

    public RWEssFormat(RWStyleSheet styleSheet) {
        m_styleSheet = styleSheet;

        // styleSheet must be non-null.
        m_validationRule = m_styleSheet.getDefaultValidationRule();
    }
}
