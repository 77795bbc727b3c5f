/*
 * Keeps one preferences object per Group, made on first request through a GroupLocal, with two
 * flags: whether the field list is shown (false at start) and whether pivot cells can be selected
 * (true at start). The inner API class is what callers use: each of its methods holds the group's
 * lock around the read or write. Its setters go through the private setters, which store the flag
 * and then tell the listeners, with the API object as the event source.
 */
package com.f1j.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.util.ChangeListener;
import com.f1j.util.ChangeListenerList;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.GroupLocal;
import com.f1j.util.LockableImpl;

/**
 * Pivot preferences kept per Group: the field list and the selection of pivot cells. Changes are
 * told to the listeners.
 */
public class PreferencesImpl extends LockableImpl {

    /**
     * Construct a new PreferencesImpl object.
     *
     * @param group The specified Group of this object.
     */
    public PreferencesImpl(Group group) {
        super(group);
        // getAPI creates and caches m_api here, so the listener list's source is the same object
        // that every later getAPI call returns.
        m_listeners = new ChangeListenerList(getAPI());
    }

    /**
     * initialValue runs for a group only when nothing is stored for it yet, so each group gets a
     * single instance.
     */
    private static final GroupLocal s_factory = new GroupLocal() {
        @Override
        protected Object initialValue(Group group) {
            return new PreferencesImpl(group);
        }
    };
    public static PreferencesImpl getPreferences(Group group) {
        if (group == null) throw new IllegalArgumentException();
        return (PreferencesImpl) s_factory.get(group);
    }

    private final ChangeListenerList m_listeners;

    private boolean m_isShowingFieldList = false;
    private boolean m_isSelectionEnabled = true;

    public boolean isShowingFieldList() {
        return m_isShowingFieldList;
    }

    /**
     * Reached only from API.setIsShowingFieldList, under the group lock; listeners are told even
     * when the value does not change.
     */
    private void setIsShowingFieldList(boolean value) {
        m_isShowingFieldList = value;
        fireChanged();
    }

    public boolean isSelectionEnabled() {
        return m_isSelectionEnabled;
    }

    private void setSelectionEnabled(boolean value) {
        m_isSelectionEnabled = value;
        fireChanged();
    }

    private void fireChanged() {
        try {
            m_listeners.changed(getAPI());
        } catch (F1Exception e) {
            // Listener failures never reach the setter's caller; the call to Debug runs only when
            // assertions are enabled.
            assert Debug.logExceptionAndAssert(e);
        }
    }

    protected class API implements Preferences {
        protected final PreferencesImpl getPreferencesImpl() {
            return PreferencesImpl.this;
        }
        public final void getLock() {
            PreferencesImpl.this.getGroup().getLock();
        }
        public final void releaseLock() {
            PreferencesImpl.this.getGroup().releaseLock();
        }

        public boolean isShowingFieldList() {
            getLock();
            try {
                return m_isShowingFieldList;
            } finally {
                releaseLock();
            }
        }
        public void setIsShowingFieldList(boolean value) {
            getLock();
            try {
                // Listeners are called while the group lock is still held, and the lock is
                // released even if notification throws.
                getPreferencesImpl().setIsShowingFieldList(value);
            } finally {
                releaseLock();
            }
        }

        public boolean isSelectionEnabled() {
            getLock();
            try {
                return m_isSelectionEnabled;
            } finally {
                releaseLock();
            }
        }
        public void setSelectionEnabled(boolean value) {
            getLock();
            try {
                getPreferencesImpl().setSelectionEnabled(value);
            } finally {
                releaseLock();
            }
        }

        public void addListener(ChangeListener listener) {
            getLock();
            try {
                m_listeners.addListener(listener);
            } finally {
                releaseLock();
            }
        }
        public void removeListener(ChangeListener listener) {
            getLock();
            try {
                m_listeners.removeListener(listener);
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * Transient, so it may be null again after deserialization; getAPI rebuilds it on demand.
     */
    private transient API m_api;

    public Preferences getAPI() {
        if (m_api == null) {
            m_api = new API();
        }
        return m_api;
    }
}
