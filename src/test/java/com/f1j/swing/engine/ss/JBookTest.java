package com.f1j.swing.engine.ss;

import com.f1j.util.Trial;

import org.junit.Test;

public class JBookTest {

    @Test(expected = Trial.TimedOutError.class)
    public void theWorkbookComponentIsNotMadeOnceTheTrialIsOver() {
        new JBook();
    }
}
