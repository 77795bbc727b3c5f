/*
 * Wraps the platform java.awt.Desktop through reflection, so it compiles and loads without direct
 * use of that class. getDesktop looks the class up by name and keeps the real instance, and each
 * action method finds the same-named method on that instance at call time and invokes it. The
 * query methods answer false on any failure, whereas getDesktop and the action methods convert
 * failures to unchecked exceptions, so checking isDesktopSupported before getDesktop avoids the
 * throw.
 */
package com.obvivio.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * A wrapper class to Java 1.6+ Desktop object, accessed through reflection.
 */
public final class Desktop {

    /**
     * Mirrors the java.awt.Desktop.Action enumeration; the ordinals must match.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public enum Action { OPEN, EDIT, PRINT, MAIL, BROWSE };

    final Object m_theRealDesktopObj;

    private Desktop(Object theRealDesktopObj) {
        m_theRealDesktopObj = theRealDesktopObj;
    }

    public static Desktop getDesktop() {
        try {
            // The static getDesktop is invoked with a null target; a platform without desktop
            // support fails here and reaches the caller as UnsupportedOperationException.
            Object theDesktopObj = Class.forName("java.awt.Desktop").getMethod("getDesktop").invoke(null);
            return new Desktop(theDesktopObj);
        } catch (Throwable ex) {
            throw new UnsupportedOperationException(ex);
        }
    }

    public static boolean isDesktopSupported() {
        try {
            // Any reflection failure, such as the class being absent, is reported as false rather
            // than thrown.
            Boolean result = (Boolean)Class.forName("java.awt.Desktop").getMethod("isDesktopSupported").invoke(null);
            return result.booleanValue();
        } catch (Throwable ex) {
            return false;
        }
    }

    public boolean isSupported(Action action) {
        try {
            Class actionEnum = Class.forName("java.awt.Desktop$Action");
            // Maps the wrapper constant to the real one by position, e.g. BROWSE has ordinal 4 and
            // picks the fifth constant of java.awt.Desktop.Action, so both enums must list these
            // actions in the same order.
            Boolean result = (Boolean)m_theRealDesktopObj.getClass().getMethod("isSupported", actionEnum).invoke(m_theRealDesktopObj, actionEnum.getEnumConstants()[action.ordinal()]);
            return result.booleanValue();
        } catch (Throwable ex) {
            return false;
        }
    }

    public void open(File theFile) throws IOException {
        try {
            m_theRealDesktopObj.getClass().getMethod("open", File.class).invoke(m_theRealDesktopObj, theFile);
        } catch (Throwable ex) {
            // Failures, including an IOException raised by the real method and wrapped in
            // InvocationTargetException, reach the caller inside a RuntimeException, not as the
            // declared IOException.
            throw new RuntimeException(ex);
        }
    }

    public void edit(File theFile) throws IOException {
        try {
            m_theRealDesktopObj.getClass().getMethod("edit", File.class).invoke(m_theRealDesktopObj, theFile);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public void print(File theFile) throws IOException {
        try {
            m_theRealDesktopObj.getClass().getMethod("print", File.class).invoke(m_theRealDesktopObj, theFile);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public void browse(URI uri) throws IOException {
        try {
            m_theRealDesktopObj.getClass().getMethod("browse", URI.class).invoke(m_theRealDesktopObj, uri);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public void mail() throws IOException {
        try {
            m_theRealDesktopObj.getClass().getMethod("mail").invoke(m_theRealDesktopObj);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public void mail(URI uri) throws IOException {
        try {
            m_theRealDesktopObj.getClass().getMethod("mail", URI.class).invoke(m_theRealDesktopObj, uri);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}
