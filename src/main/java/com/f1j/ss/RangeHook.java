package com.f1j.ss;

import com.f1j.util.SharedConst;

/**
 * A pivot or matrix view of a sheet range. The range calls checkSSRange to learn whether its
 * areas touch the hook's object, and dispatches its API calls through getSSRangeAPI. A
 * controlling hook writes its own state back into the range through updateSSRange.
 */
public interface RangeHook extends SharedConst {

    /**
     * @return one of the RangeImpl.Hook codes: none, overlaps or contains
     */
    short checkSSRange();

    RangePvt getSSRangeAPI();

    /**
     * The range's areas changed; the hook recomputes its state on next use.
     */
    void invalidate();

    void clear();

    /**
     * The hook stopped controlling the range.
     */
    void unhook();

    void updateSSRange();

    void checkLegal();
}
