package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Passes over the custom views of a BIFF8 file. Custom views are not kept: the USERBVIEW record
 * of each view of the book is taken as read, and so is every record from USERSVIEWBEGIN to
 * USERSVIEWEND, which hold the settings a view gives a sheet and must not replace the sheet's own.
 */
class CustomViewReader implements BifReader.SubReader
{
    private static final int kUserBView = 0x01A9;
    private static final int kUserSViewBegin = 0x01AA;
    private static final int kUserSViewEnd = 0x01AB;

    /**
     * True between USERSVIEWBEGIN and USERSVIEWEND.
     */
    private boolean m_bInSheetView;

    public boolean read(int recordType) throws Exception
    {
        switch (recordType) {
            case kUserBView:
                return true;
            case kUserSViewBegin:
                m_bInSheetView = true;
                return true;
            case kUserSViewEnd:
                m_bInSheetView = false;
                return true;
            default:
                return m_bInSheetView;
        }
    }

    public void onBookFinished() throws F1Exception
    {
        m_bInSheetView = false;
    }
}
