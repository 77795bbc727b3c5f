/*
 * Holds per-Group data preferences: whether queries are cached, and the default intermediate XML
 * option set, which is loaded lazily from the DataQueryImpl defaults. GroupLocal hands out one
 * instance per Group. Callers work through the inner API, which takes the Group lock around each
 * call and delegates to private methods. Changing the cache flag notifies registered
 * ChangeListeners, which receive the API object as the source.
 */
package com.f1j.data;

import com.obvivio.util.Debug;
import com.obvivio.util.PropertiesHelper;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.util.ChangeListener;
import com.f1j.util.ChangeListenerList;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.GroupLocal;
import com.f1j.util.LockableImpl;

import java.util.Properties;

/**
 * Preferences kept per Group.
 * This class supports the JavaBean Properties for controlling the query cache,
 * the default xmlOptionSets.
 *
 */
public class PreferencesImpl extends LockableImpl {

    /**
     * Construct a new PreferencesImpl object.
     *
     * @param group The specified Group of this object.
     */
    public PreferencesImpl(Group group) {
        // The listener list is built with getAPI(), so the API object exists from construction and
        // is always the source that listeners see.
        super(group);
        m_listeners = new ChangeListenerList(getAPI());
    }

    /**
     * The first get for a Group creates its PreferencesImpl, and later gets for that Group return
     * the same object.
     */
    private static final GroupLocal s_factory = new GroupLocal() {
        @Override
        protected Object initialValue(Group group) {
            return new PreferencesImpl(group);
        }
    };
    public static PreferencesImpl getPreferences(Group group) {
        // A null group is rejected before the GroupLocal lookup.
        if (group == null) throw new IllegalArgumentException();
        return (PreferencesImpl) s_factory.get(group);
    }

    private final ChangeListenerList m_listeners;

    /** lazily initialized from the query defaults */
    private Properties m_defaultIntermediateXmlOptions;

    /**
     * The stored Properties object itself is returned, so a caller's edits change the preferences
     * directly.
     */
    private Properties getDefaultIntermediateXmlOptions() {
        if (m_defaultIntermediateXmlOptions == null) {
            m_defaultIntermediateXmlOptions = DataQueryImpl.getDefaultIntermediateXmlOptions();
        }
        return m_defaultIntermediateXmlOptions;
    }

    /**
     * Setting discards the current set and reloads the query defaults, then merges the given
     * options into it through PropertiesHelper.copy, so earlier settings don't linger. No change
     * event is fired.
     */
    private void setDefaultIntermediateXmlOptions(Properties options) {
        m_defaultIntermediateXmlOptions = null;
        getDefaultIntermediateXmlOptions();
        PropertiesHelper.copy(m_defaultIntermediateXmlOptions, options);
    }

    /**
     * Query caching is on until someone turns it off.
     */
    private boolean m_isCacheQuery = true;
    private void setCacheQuery(boolean value) {
        m_isCacheQuery = value;
        fireChanged();
    }

    /**
     * A listener's F1Exception is only logged under assertions and never propagates, so the setter
     * still completes.
     */
    private void fireChanged() {
        try {
            m_listeners.changed(getAPI());
        } catch (F1Exception e) {
            assert Debug.logExceptionAndAssert(e);
        }
    }

    /**
     * Each public method takes the Group lock and releases it in finally, so an exception can't
     * leave the Group locked.
     */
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

        public Properties getDefaultIntermediateXmlOptions() {
            getLock();
            try {
                return getPreferencesImpl().getDefaultIntermediateXmlOptions();
            } finally {
                releaseLock();
            }
        }

        public void setDefaultIntermediateXmlOptions(Properties options) {
            getLock();
            try {
                getPreferencesImpl().setDefaultIntermediateXmlOptions(options);
            } finally {
                releaseLock();
            }
        }

        public boolean isCacheQuery() {
            getLock();
            try {
                // The field is read under the same lock that setCacheQuery takes.
                return m_isCacheQuery;
            } finally {
                releaseLock();
            }
        }
        public void setCacheQuery(boolean value) {
            getLock();
            try {
                getPreferencesImpl().setCacheQuery(value);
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

    private transient API m_api;

    /**
     * The object is created lazily and is transient, so it is rebuilt on first use if an instance
     * is deserialized.
     */
    public Preferences getAPI() {
        if (m_api == null) {
            m_api = new API();
        }
        return m_api;
    }

    /**
     * Works only on an object returned by getAPI. Any other Preferences implementation causes a
     * ClassCastException.
     */
    public static PreferencesImpl fromAPI(Preferences scopeAPI) {
        return ((API)scopeAPI).getPreferencesImpl();
    }
}
