package com.f1j.ss;

/**
 * The shown part of a row or column list, as RCList.getStartEndPos fills it: the first and last
 * shown index, the row or column at each, and the start and end position in pixels.
 */
class StartEndPos {
    int m_nStartIndex;
    int m_nEndIndex;
    int m_nFirstRC;
    int m_nLastRC;
    int m_nStartPos;
    int m_nEndPos;
}
