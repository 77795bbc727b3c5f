package com.f1j.util;

/**
 * The trial check. Once a trial build is past its expiry (see TrialInfo), the features that the
 * free API does not cover stop working.
 */
public class Trial
{
    /**
     * Thrown by checkTrial once the trial has expired. Its message names what is not supported.
     */
    public static class TimedOutError extends Error
    {
        public TimedOutError(String message)
        {
            super(message);
        }
    }

    /**
     * Tells whether this is a trial build and its time is over. When it is, the message, if any,
     * is written to the error stream.
     */
    public static boolean isTrialTimedOut(String message)
    {
        boolean bTimedOut = TrialInfo.trial && System.currentTimeMillis() > TrialInfo.timeout;
        if (bTimedOut && message != null && message.length() > 0)
            System.err.println(message);
        return bTimedOut;
    }

    /**
     * Returns while the trial is valid, and throws TimedOutError with the message once it has
     * expired.
     */
    public static void checkTrial(String message)
    {
        if (TrialInfo.trial && System.currentTimeMillis() > TrialInfo.timeout)
            throw new TimedOutError(message);
    }
}
