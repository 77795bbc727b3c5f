package com.f1j.util;

/**
 * Test helper: runs a test behind the trial check by switching it off for that test alone.
 */
public final class TrialSwitch {

    private TrialSwitch() {
    }

    /** Switches the trial check off. */
    public static void off() {
        TrialInfo.trial = false;
    }

    /** Puts the trial check back in force. */
    public static void on() {
        TrialInfo.trial = true;
    }
}
