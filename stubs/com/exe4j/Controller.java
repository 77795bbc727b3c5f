/*
 * Stand-in for the native launcher's API (com.exe4j.Controller), which no package registry serves.
 * The real class passes the arguments of a second start of the launched program to the listener.
 * Started as a plain Java program there is no launcher, so the listener is only held and never
 * called.
 */
package com.exe4j;

public class Controller {

    public interface StartupListener {
        void startupPerformed(String parameters);
    }

    private static StartupListener s_listener;

    public static void registerStartupListener(StartupListener listener) {
        s_listener = listener;
    }
}
