package com.f1j.ss;

import com.f1j.util.StringToken;

/**
 * A reference to report data that is resolved when the report runs.
 */
public interface CalcVirtualReference
{
    public StringToken getGroupName(CalcIdentifierSource type);

    public StringToken getVirtualName(CalcIdentifierSource type);

    /**
     * Rewrites every token in the recorded formulas that points at this reference. The token
     * becomes references to the given areas, or an error value when there are none. The list is
     * then cleared, so each formula is rewritten once.
     */
    public CalcVirtualReference resolve(Region values);

    /**
     * Told of every shared virtual reference the engine creates while data extensions are
     * resolved.
     */
    public interface BuilderListener
    {
        public void onCreate(CalcVirtualReference ref);
    }
}
