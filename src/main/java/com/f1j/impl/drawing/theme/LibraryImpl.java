/*
 * Provides a per-locale theme library with a default theme and lists of office and custom themes.
 * The themes are scanned from two directories named by the group's theme preferences. getLibrary
 * hands out instances, reusing one per group and locale, or one from a small shared cache when
 * there is no group. The theme lists live in static collections shared by all instances. They are
 * rescanned under one lock when a directory's set of .thmx files or any file's modification time
 * changes, and callers receive unmodifiable lists of clones.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.drawing.theme.Library;
import com.f1j.drawing.theme.Theme;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryImpl extends LocaleObj
{
    /**
     * Guards the four static collections below. All scanning and copying happens in getThemes
     * while this lock is held.
     */
    private static final Object LOCK = new Object();
    
    private static final Collection<ThemeImpl> OFFICE_THEMES = new ArrayList<ThemeImpl>();
    /**
     * Maps each loaded file to its modification time when it was scanned. themesHaveChanged
     * compares against these values.
     */
    private static final Map<File, Long> OFFICE_THEME_FILES = new HashMap<File, Long>();
    private static final Collection<ThemeImpl> CUSTOM_THEMES = new ArrayList<ThemeImpl>();
    private static final Map<File, Long> CUSTOM_THEME_FILES = new HashMap<File, Long>();
    
    private final static int s_nObjType = getNextObjType();
    
    private final static LocaleObjCache s_cache = new LocaleObjCache(4);
    
    /**
     * Looks in the group first, then in a shared four-entry cache keyed by format and UI locale
     * ids, creating an instance on a miss. The result is then registered with the group. A null
     * locale takes the group's. Without a group there are no theme preferences, so the library
     * lists no office or custom themes.
     */
    public static LibraryImpl getLibrary(Group grp, BasicLocaleInfo a_lcl)
    {
        if (a_lcl == null)
            a_lcl = grp.getBasicLocaleInfo ();
        
        final LocaleObj obj = grp == null ? null : grp.getLocaleObj (s_nObjType, a_lcl.m_lcidFormat, a_lcl.m_lcidUI);
        
        LibraryImpl library;
        
        if (obj == null)
        {
            synchronized (s_cache)
            {
                // The shared cache is read and filled only when grp is null. With a group, a miss
                // builds a new library that is then registered, so the next call finds it through
                // getLocaleObj.
                final LocaleObj localerObj = grp == null ? s_cache.get(a_lcl.m_lcidFormat, a_lcl.m_lcidUI) : null;
                
                if (localerObj == null)
                {
                	library = new LibraryImpl (grp, a_lcl);
                    if (grp == null)
                        s_cache.add(library);
                }
                else
                {
                    library = (LibraryImpl)localerObj;
                }
            }
            
            if (grp != null)
                grp.addLocaleObj (library);
        }
        else
        {
            library = (LibraryImpl) obj;
        }
        
        return library;
    }

	
    private final ThemeImpl m_defaultTheme;
    private final PreferencesImpl m_preferences;
    
    private LibraryImpl (Group grp, BasicLocaleInfo a_lcl)
    {
    	super (s_nObjType, a_lcl.m_lcidFormat, a_lcl.m_lcidUI);
        
    	// Resolved once at construction. getDefaultTheme returns clones, so callers cannot alter
    	// this stored theme.
    	m_defaultTheme = ThemeImpl.getDefault(grp, a_lcl);

        // With no group the preferences stay null, and both theme lists come back empty.
        m_preferences = grp == null ? null : PreferencesImpl.getPreferences(grp); 
    }

    public ThemeImpl getDefaultTheme()
	{
    	return Helpers.clone(m_defaultTheme);
	}
    
    private static void loadThemes(File directory, Collection<ThemeImpl> themes, Map<File, Long> files)
    {
        // A directory that is null or has vanished empties the cached theme lists.
        if(directory == null || !directory.exists())
        {
            themes.clear();
            files.clear();
            
            return;
        }
        
        // The rescan rebuilds everything, so one changed file reloads every theme in the
        // directory.
        if(themesHaveChanged(directory, files))
        {
            themes.clear();
            files.clear();
            
            for(String name : getThemeFileNames(directory))
            {
                final File file = new File(directory, name);
                
                themes.add(ThemeImpl.getTheme(file));
                files.put(file, file.lastModified());
                
            }
        }
    }
    
    private static String[] getThemeFileNames(File directory)
    {
        return directory.list(new FilenameFilter(){
            public boolean accept(File dir, String name)
            {
                // endsWith is case-sensitive, so only names ending in lowercase .thmx are listed.
                return name.endsWith(".thmx");
            }            
        });
    }
    
    private static boolean themesHaveChanged(File directory, Map<File, Long> files)
    {
        final String[] names = getThemeFileNames(directory);
        
        // Example: two cached files and three on disk differ in count. With equal counts, a
        // renamed file misses the map lookup below, so the set still counts as changed.
        if(names.length != files.size()) return true;
        
        for(String name : names)
        {
            final File file = new File(directory, name);
            
            Long l = files.get(file);
            
            if(l == null || l.longValue() != file.lastModified()) return true;
        }
        
        return false;
    }
    
    private static List<Theme> getThemes(File directory, Collection<ThemeImpl> themes, Map<File, Long> files)
    {
        synchronized(LOCK)
        {
            loadThemes(directory, themes, files);
            
            final List<Theme> clones = new ArrayList<Theme>();
            
            for(ThemeImpl t : themes)
            {
                // Each ThemeImpl is cloned before being wrapped, so callers cannot modify the
                // cached instances.
                clones.add(Helpers.clone(t).getAPI());
            }
            
            return Collections.unmodifiableList(clones);
        }
    }
    
    private API m_api;
    
    public Library getAPI()
    {
        if(m_api == null) m_api = new API();
        return m_api;
    }
    
    private class API implements Library
    {
        public Theme getDefaultTheme()
        {
            return LibraryImpl.this.getDefaultTheme().getAPI();
        }

        public List<Theme> getOfficeThemes()
        {
            // OFFICE_THEMES is shared by every library. If two groups point at different
            // directories, alternating calls see different file sets and rescan each time.
            return m_preferences == null ? Collections.<Theme>emptyList() : getThemes(m_preferences.getOfficeThemeDirectory(), OFFICE_THEMES, OFFICE_THEME_FILES);
        }

        public List<Theme> getCustomThemes()
        {
            return m_preferences == null ? Collections.<Theme>emptyList() : getThemes(m_preferences.getCustomThemeDirectory(), CUSTOM_THEMES, CUSTOM_THEME_FILES);
        }
    }
}
