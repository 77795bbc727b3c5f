package com.f1j.ss;

import com.f1j.calc.TokenValue;
import com.f1j.util.Value;

/**
 * The value a query field is bound to, as a cell value and as a formula token.
 */
public interface CalcFieldValue
{
    public Value getValue();

    public TokenValue getTokenValue();
}
