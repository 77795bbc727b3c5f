package com.f1j.ss.report;

import com.f1j.ss.CalcIdentifier;

/**
 * A name declared for a group of a report range, that formulas refer to in place of the region
 * the group fills when the report runs.
 */
public interface VirtualName extends CalcIdentifier
{
    public String getName();
}
