/*
 * Tracks, per group, where office and custom theme files live. Each kind has a detected default,
 * found through registry lookups, and an optional user override. A GroupLocal factory creates one
 * instance per group on first use, and getPreferences returns it. The inner API class is the
 * public face: each public method holds the lockable's lock, and the setters store the override
 * and then notify the registered change listeners. Detected locations are cached but looked up
 * again once the cached folder no longer exists.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.drawing.theme.Preferences;
import com.f1j.util.ChangeListener;
import com.f1j.util.ChangeListenerList;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.GroupLocal;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.JNIMethods;
import com.f1j.util.LockableImpl;

import java.io.File;
import java.io.IOException;

public class PreferencesImpl extends LockableImpl
{
    /**
     * The registry's Path value under this key gives an install folder, and the relative folder
     * below is appended to it as text.
     */
    private static String EXCEL_REGISTRY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Office\\12.0\\Excel\\InstallRoot";
    private static String OFFICE_THEMES_INSTALLED_LOCATION = "..\\Document Themes 12";
    
    /**
     * The registry's AppData value under this key is prefixed to the custom themes path below.
     */
    private static String SHELL_FOLDERS_REGISTRY = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
    private static String CUSTOM_THEMES_DEFAULT_LOCATION = "\\Microsoft\\Templates\\Document Themes";
    
    /**
     * Listeners receive the API object as the change source.
     */
    private final ChangeListenerList m_listeners;
    /**
     * Cached detected location. It stays null when the registry value is absent or
     * canonicalisation failed.
     */
    private File m_installedThemesLocation = null;
    /**
     * A null override means the detected location is used instead.
     */
    private File m_userSpecifiedOfficeThemesLocation = null;
    private File m_defaultCustomThemesLocation = null;
    private File m_userSpecifiedCustomThemesLocation = null;
    
    private PreferencesImpl(Group grp)
    {
    	super(grp);
    	
        m_listeners = new ChangeListenerList(getAPI());
        
        //Now find the installed and default custom theme locations
        getInstalledThemesLocation();
        // Priming both detected locations here fills the cached fields. The setters compare
        // against those fields directly rather than looking them up again.
        getCustomThemeDirectory();
    }
    
    private static final GroupLocal FACTORY = new GroupLocal(){
        @Override
        protected Object initialValue(Group group)
        {
            // The factory runs once per group, on that group's first get.
            return new PreferencesImpl(group);
        }        
    };
    
    private File getInstalledThemesLocation()
    {
        if(m_installedThemesLocation == null || !m_installedThemesLocation.exists())
        {
        	// The field is cleared first, so a failed lookup below leaves it null rather than
        	// pointing at a stale folder.
        	m_installedThemesLocation = null;
            String excelPath = JNIMethods.getRegistryString(EXCEL_REGISTRY, "Path");
            if(excelPath != null)
            {
                //excelInstallRoot should now be something like
                // C:\Program Files\Microsoft Office\Office12\
                File themesFolder = new File(excelPath + OFFICE_THEMES_INSTALLED_LOCATION);
                // A missing folder keeps its absolute path so a location can still be reported.
                // Because it does not exist, each later call repeats the registry lookup until the
                // folder appears.
                if(!themesFolder.exists() || !themesFolder.isDirectory())
                {
                	m_installedThemesLocation = themesFolder.getAbsoluteFile();
                }
                else //canonical path exists
                {
                	try {
						// Canonicalising resolves the relative segment of the appended path. On
						// IOException the field stays null.
						m_installedThemesLocation = themesFolder.getCanonicalFile();
					} catch (IOException e) {
						Debug.logException(e);
					}
                }
            }            
        }
        
        return m_installedThemesLocation;
    }
    
    private File getDefaultCustomThemesLocation()
    {
    	if(m_defaultCustomThemesLocation == null || !m_defaultCustomThemesLocation.exists())
    	{
    		// This follows the same clear-then-look-up order as the installed location.
    		m_defaultCustomThemesLocation = null;
    		
    		String defaultUserThemesPath = JNIMethods.getRegistryString(SHELL_FOLDERS_REGISTRY, "AppData");
    		
    		if(defaultUserThemesPath != null)
    		{
    			// No trailing slash on defaultUserthemesPath
    			// Default user themes location should look like
    			// C:\Documents and Settings\'USERNAME'\Application Data\Microsoft\Templates\Document Themes\
    			File themesFolder = new File(defaultUserThemesPath + CUSTOM_THEMES_DEFAULT_LOCATION);
    			// A missing folder is reported by absolute path, and an existing one by canonical
    			// path.
    			if(!themesFolder.exists() || !themesFolder.isDirectory())
    			{
    				m_defaultCustomThemesLocation = themesFolder.getAbsoluteFile();
    			}
    			else
    			{
    				try {
						m_defaultCustomThemesLocation = themesFolder.getCanonicalFile();
					} catch (IOException e) {
						Debug.logException(e);
					}
    			}
    		}
    	}
    	
    	return m_defaultCustomThemesLocation;
    }
    
    public static PreferencesImpl getPreferences(Group grp)
    {
        // A null group is rejected here rather than being handed to the factory.
        if (grp == null)
            throw new IllegalArgumentException ();
    
        return (PreferencesImpl)FACTORY.get(grp);
    }
    
    //Returns the File representation of the Office themes directory
    File getOfficeThemeDirectory()
    {
    	// The override wins even when that folder does not exist.
    	if(m_userSpecifiedOfficeThemesLocation != null)
    	{
    		return m_userSpecifiedOfficeThemesLocation;
    	}
        
    	// Without an override, this returns the detected location, refreshed if the cached folder
    	// has vanished.
    	return getInstalledThemesLocation();
    }
    
    //Same as the getOfficeThemeDirectory, but for custom user themes
    File getCustomThemeDirectory()
    {
    	if(m_userSpecifiedCustomThemesLocation != null)
    	{
    		return m_userSpecifiedCustomThemesLocation;
    	}
    	
    	// Without an override, this returns the detected default for custom themes.
    	return getDefaultCustomThemesLocation();
    }
    
    //User must specify a location to use office themes from,
    //or null to use installed themes
    void setOfficeThemeDirectory(File dir) 
    {
    	//Only want to set the user specified location if it isn't the same as
		//where the installed themes are, and it isn't null
    	if(dir == null 
			|| (m_installedThemesLocation != null 
					&& m_installedThemesLocation.equals(dir)))
    	{
    		// Choosing the detected folder stores no override, so later reads follow the
    		// detection. File.equals compares path text, so a differently spelled path to the same
    		// folder is still kept as an override.
    		m_userSpecifiedOfficeThemesLocation = null;
    	}
    	else
    	{
    		m_userSpecifiedOfficeThemesLocation = dir;
    	}
        
        // Listeners are notified even when the stored value did not change.
        fireChanged();
    }
    
    //Same as setOfficeThemesDirectory, but for custom user themes.
    void setCustomThemeDirectory(File dir)
    {
    	//Only want to set the user-specified location if it is not the
		//same as where the default themes lives, and it isn't null
    	if(dir == null
    			|| (m_defaultCustomThemesLocation != null
    					&& m_defaultCustomThemesLocation.equals(dir)))
    	{
    		// This follows the same rule as the office setter, compared against the cached default
    		// custom location.
    		m_userSpecifiedCustomThemesLocation = null;
    	}
    	else
    	{
    		m_userSpecifiedCustomThemesLocation = dir;
    	}
    	
    	fireChanged();
    }
    
    private void fireChanged()
    {
        try
        {
            // The logging call sits inside an assert. With assertions disabled, an F1Exception
            // from a listener is dropped without logging.
            m_listeners.changed(getAPI());
        }
        catch (F1Exception e)
        {
            assert(Debug.logExceptionAndAssert(e));
        }
    }
    
    private API m_api;
    
    public Preferences getAPI()
    {
        // The API object is created lazily, and one instance is reused after that.
        if(m_api == null) m_api = new API();
        
        return m_api;
    }
    
    private class API extends LockableImpl.API implements Preferences
    {
        private PreferencesImpl getImpl()
        {
            return PreferencesImpl.this;
        }
        
        public void addListener(ChangeListener listener)
        {
            // Every public API method takes the lock before touching state and releases it in
            // finally, including when an exception is thrown.
            getLock();
            try
            {
                m_listeners.addListener(listener);
            }
            finally
            {
                releaseLock();
            }
        }

        public void removeListener(ChangeListener listener)
        {
            getLock();
            try
            {
                m_listeners.removeListener(listener);
            }
            finally
            {
                releaseLock();
            }
        }  
        
        public String getDefaultOfficeThemesLocation()
        {
        	getLock();
            try
            {
                File file = PreferencesImpl.this.getInstalledThemesLocation();
                // Reports the detected location even while an override is set.
                return (file == null) ? null : file.getAbsolutePath();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getOfficeThemesLocation()
        {
            getLock();
            try
            {
                File file = PreferencesImpl.this.getOfficeThemeDirectory();
                // Returns the override if one is set, otherwise the detected location, as an
                // absolute path, or null when neither is known.
                return (file == null) ? null : file.getAbsolutePath();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setOfficeThemesLocation(String location) throws InvalidArgumentException
        {
            getLock();
            try
            {
                File file = null;
                // A null or empty string leaves file null, which clears the override. A path that
                // does not exist yet is accepted.
                if (location != null && location.length () > 0)
                {
                    file = new File (location);
                    
                    // Only an existing path that is not a directory is refused.
                    if (file.exists () && !file.isDirectory ())
                        throw new InvalidArgumentException ();
                }

                PreferencesImpl.this.setOfficeThemeDirectory (file);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getDefaultCustomThemesLocation()
        {
            getLock();
            try
            {
                // Reports the detected custom location even while an override is set.
                File file = PreferencesImpl.this.getDefaultCustomThemesLocation();
                return (file == null) ? null : file.getAbsolutePath();
            }
            finally
            {
                releaseLock();
            }
        }
        
        public String getCustomThemesLocation ()
        {
            getLock();
            try
            {
                File file = PreferencesImpl.this.getCustomThemeDirectory();
                return (file != null) ? file.getAbsolutePath() : null;
            }
            finally
            {
                releaseLock();
            }
        }

        public void setCustomThemesLocation (String location) throws InvalidArgumentException
        {
            getLock();
            try
            {
                File file = null;
                // A null or empty string clears the custom override. Otherwise the path must be a
                // directory or must not exist yet.
                if (location != null && location.length () > 0)
                {
                    file = new File (location);
                    
                    if (file.exists () && !file.isDirectory ())
                        throw new InvalidArgumentException ();
                }

                PreferencesImpl.this.setCustomThemeDirectory (file);
            }
            finally
            {
                releaseLock();
            }
        }
    }
}
