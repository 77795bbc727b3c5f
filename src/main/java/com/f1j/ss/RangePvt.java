package com.f1j.ss;

import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.SharedConst;

/**
 * The range interface as the sheet's own code uses it: the public Range calls, plus entry and
 * advanced filtering with values already parsed. The implementations are shared objects, copied
 * with the range that holds them.
 */
public interface RangePvt extends Range, SharedConst {

    void advancedFilter(CalcFormula criteria, boolean unique, boolean keepHeader, CalcFormula copyTo) throws F1Exception;

    int setEntry(CharBuffer cb) throws F1Exception;

    int setEntry(CharBuffer cb, MFTextRuns textRuns) throws F1Exception;
}
