/*
 * Expects Designer.main, run with no arguments and with TrialSwitch left as it is, to throw
 * Trial.TimedOutError.
 */
package com.f1j.swing.designer;

import com.f1j.util.Trial;

import org.junit.Test;

public class DesignerTest {

    @Test(expected = Trial.TimedOutError.class)
    public void theDesignerDoesNotStartOnceTheTrialIsOver() {
        Designer.main(new String[0]);
    }
}
