package com.f1j.swing.engine.ss;

import com.f1j.util.Trial;
import com.f1j.util.TrialSwitch;

import org.junit.Test;

public class JBookTest {

    @Test(expected = Trial.TimedOutError.class)
    public void theWorkbookComponentIsNotMadeOnceTheTrialIsOver() {
        new JBook();
    }

    @Test
    public void aBookmarkLinkNamingASpreadsheetFileDoesNotCrashTheClick() {
        TrialSwitch.off();
        try {
            new JBook().createListenerAdapter().hyperlinkClicked("#Sheet1.xls", -1);
        } finally {
            TrialSwitch.on();
        }
    }
}
