/*
 * Keeps GUI preferences and moves them to and from a properties stream: recently used database
 * drivers, each with its own list of recent URLs, the query editor bounds, the recent DSN, type,
 * editor type and tab, deploy options, SQL generation flags and data-source options. load reads
 * every key through AcProperties, and toProperties writes the same keys back, which store then
 * sends to a stream. The driver list and the per-driver URL map are shared state that must stay in
 * step. URLs can be added only for drivers already in the list, and a driver pushed out of the
 * list has its URL list emptied.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.AcProperties;
import com.obvivio.util.Debug;
import com.f1j.swing.tools.Preferences;
import com.f1j.util.F1Exception;
import com.f1j.util.MruList;
import com.f1j.util.ObjConst;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class DataPipesGuiPreferences extends Preferences {

	private static final String kRecentDbDrivers =              "f1j.datapipes.RecentDatabaseDrivers";
	private static final String kRecentDbDriverMaxCount =       "f1j.datapipes.RecentDatabaseDriverMaxCount";
	/**
	 * URL keys are built from this prefix, the driver string, a dot and a 1-based position. For
	 * example, the first URL of driver D is stored under f1j.datapipes.RecentDatabaseURL.D.1.
	 */
	private static final String kRecentDbUrlPrefix =            "f1j.datapipes.RecentDatabaseURL.";
	private static final String kRecentDbUrlMaxCount =          "f1j.datapipes.RecentDatabaseURLMaxCount";
	private static final String kQueryEditorBounds =            "f1j.datapipes.QueryEditorBounds";
    private static final String kRecentDSN = 					"f1j.datapipes.RecentDSN";
	private static final String kRecentType = 					"f1j.datapipes.RecentType";
	private static final String kRecentEditorType = 			"f1j.datapipes.RecentEditorType";
    private static final String kRecentEditorTab = 				"f1j.datapipes.RecentEditorTab";
	private static final String kDeployDefaultDestination =     "f1j.deploy.DefaultDestination";
	private static final String kDeployCurrentProfile =     	"f1j.deploy.CurrentProfile";
	private static final String kDeployOption =     			"f1j.deploy.Option";
	private static final String kDeployVersion =     		    "f1j.deploy.Version";
	private static final String kDeployWarning =     			"f1j.deploy.Warning";
	private static final String kDeployCopy =     				"f1j.deploy.CopyPrivileges";
	private static final String kDeployLocale =     			"f1j.deploy.Locale";
    private static final String kRemoveBandsWarning =           "f1j.reportrange.ShowRemoveBandsWarning";
    
    private static final String kSuppressCatalogs =             "f1j.SQLGeneration.SuppressCatalogs";
    private static final String kSuppressSchemas =              "f1j.SQLGeneration.SuppressSchemas";
    private static final String kSuppressTables =               "f1j.SQLGeneration.SuppressTables";
    private static final String kSuppressPackages =             "f1j.SQLGeneration.SuppressPackages";
    private static final String kSuppressAutoJoin =             "f1j.queryeditor.supressautojoin";
	private static final String kIncludeExamples =			    "f1j.datasources.includeexamples";
	private static final String kShowUnavailableDrivers =		"f1j.datasources.showunavailabledrivers";
	private static final String kInitialDriverTemplate = 		"f1j.datasources.initialdrivertemplate";

	/**
	 * init declares F1Exception, but the catch reports it only inside an assert. With assertions
	 * disabled, the exception is dropped and nothing is reported.
	 */
	public DataPipesGuiPreferences() {
		try {
			init();
		} catch (F1Exception ex) {
            assert Debug.logExceptionAndAssert(ex);
		}
	}

    /**
     * Resets the driver list, URL map, recent DSN and type, editor indices, deploy settings,
     * editor rectangle and data-source options to their defaults. load calls it again to discard
     * partly read values. Because the constructor runs it after the field initializers, its values
     * win, so m_bDeployCopy and m_bIncludeExamples start as true.
     */
    private void init () throws F1Exception {
        // A new MruList with capacity 10 replaces any earlier one, so drivers pushed before a
        // failed load are discarded.
        m_mruDatabaseDrivers = new MruList(10);
        m_strDSN = null;
        m_strType = null;
        m_iEditorType = 0;
        m_iEditorTab = 0;
        
        m_strDeployDefaultDestination = null;
        m_strDeployCurrentProfile = null;
        m_iDeployOption = 1;
        m_iDeployVersion = 1;
        m_bDeployWarning = false;
        m_bDeployCopy = true;
        m_strDeployLocale = null;
        m_bShowRemoveBandsWarning = true;

        m_nRecentDatabaseUrlMaxCount = 10;
        m_mapMruDatabaseUrls = new Hashtable();
        m_qedRect = new Rectangle(0, 0, 0, 0);
		m_bIncludeExamples = true;
		m_isShowUnavailableDrivers = true;
		m_initialDriverTemplate = null;
	}

	/**
	 * Both max counts are read first, because the driver pushes and the URL loop depend on them.
	 * Drivers are pushed before URLs are added, because addRecentDatabaseUrl throws for a driver
	 * that is not in the list.
	 */
	public void load(InputStream instream) throws F1Exception, IOException {
		try {
            AcProperties properties = new AcProperties();
		    properties.load(instream);
            // If the key is absent, each capacity falls back to 10.
            m_mruDatabaseDrivers.setMaxSize(properties.getInteger(kRecentDbDriverMaxCount, 10));
            this.m_nRecentDatabaseUrlMaxCount = properties.getInteger(kRecentDbUrlMaxCount, 10);

            String[] astrDrivers = properties.getStrings(kRecentDbDrivers);
            int nDriverIndex;
            // Walks the stored driver array from last to first, so the first stored driver is
            // pushed last. Each push also clears the URLs of any driver that the push bumped out.
            for (nDriverIndex = astrDrivers.length - 1; nDriverIndex >= 0; --nDriverIndex) {
                String strDriver = astrDrivers[nDriverIndex];
    		    addRecentDatabaseDriver(strDriver);
            }

            if (!m_mruDatabaseDrivers.isEmpty()) {
                // Iterates the list as it stands after the pushes. Only drivers that survived the
                // capacity limit get URLs, and addRecentDatabaseUrl cannot reject them.
                String[] astrRecentDrivers = m_mruDatabaseDrivers.toArray(new String[0]);
                for (nDriverIndex = 0; nDriverIndex < astrRecentDrivers.length; ++nDriverIndex) {
                    String strDriver = astrRecentDrivers[nDriverIndex];
                    String strUrl;
                    // Probes positions from the URL capacity down to 1 and skips keys that are
                    // missing. For example, with capacity 10 and URLs saved at positions 1 to 3,
                    // positions 10 to 4 return null, and positions 3, 2 and 1 are pushed in that
                    // order. Saved positions above the capacity are never read.
                    for (int nUrlIndex = this.m_nRecentDatabaseUrlMaxCount; nUrlIndex > 0; --nUrlIndex) {
                        strUrl = properties.getString(kRecentDbUrlPrefix + strDriver + '.' + String.valueOf(nUrlIndex));
                        if (strUrl != null) {
                            addRecentDatabaseUrl(strDriver, strUrl);
                        }
                    }
                }
            }

            // m_qedRect is not reassigned here; the stored integers and the existing rectangle are
            // handed to the inherited setBounds.
            setBounds(properties.getIntegers(kQueryEditorBounds), m_qedRect);

            m_strDSN = properties.getString(kRecentDSN);
            m_strType = properties.getString(kRecentType);
            m_iEditorType = properties.getInteger(kRecentEditorType, 0);
            m_iEditorTab = properties.getInteger(kRecentEditorTab, 0);

            m_strDeployDefaultDestination= properties.getString(kDeployDefaultDestination);
            m_strDeployCurrentProfile= properties.getString(kDeployCurrentProfile);
            m_iDeployOption= properties.getInteger(kDeployOption, 1);
            m_iDeployVersion= properties.getInteger(kDeployVersion, 1);
            m_bDeployWarning= properties.getBoolean(kDeployWarning, false);
            m_bDeployCopy= properties.getBoolean(kDeployCopy, true);
            m_strDeployLocale= properties.getString(kDeployLocale);

            m_bShowRemoveBandsWarning= properties.getBoolean(kRemoveBandsWarning, true);

            m_bSuppressCatalogs= properties.getBoolean(kSuppressCatalogs, false);
            m_bSuppressSchemas= properties.getBoolean(kSuppressSchemas, false);
            m_bSuppressTables= properties.getBoolean(kSuppressTables, false);
            m_bSuppressPackages= properties.getBoolean(kSuppressPackages, false);
            m_bSuppressAutoJoin= properties.getBoolean(kSuppressAutoJoin, false);
			m_bIncludeExamples = properties.getBoolean(kIncludeExamples, true);
		    m_isShowUnavailableDrivers = properties.getBoolean(kShowUnavailableDrivers, true);
		    // A missing template key leaves an empty string here, whereas init sets null.
		    m_initialDriverTemplate = properties.getString(kInitialDriverTemplate, "");
		} catch (IOException ex) {
            init();
			throw ex;
        } catch (F1Exception ex) {
            init();
            throw ex;
        } catch (NumberFormatException ex) {
            init();
        	ObjConst.throwF1General(ex);
        }
	}

	/**
	 * Builds the properties through toProperties and writes them with no header comment. If
	 * toProperties throws, nothing is written.
	 */
	public void store(OutputStream outstream) throws F1Exception, IOException {
			Properties properties = toProperties();
            properties.store(outstream, null);
	}

    /**
     * Flattens the state into the same keys that load reads. URL keys are numbered from 1 in the
     * order each per-driver list returns them, which matches the 1-based positions that load
     * probes.
     */
    public Properties toProperties() throws F1Exception {
            AcProperties properties = new AcProperties();

            // This array order is what load later walks backwards when it pushes drivers.
            String[] astrDrivers = m_mruDatabaseDrivers.toArray(new String[0]);
            properties.setStrings(kRecentDbDrivers, astrDrivers);
            properties.setInteger(kRecentDbDriverMaxCount, getRecentDatabaseDriverMaxCount());
            properties.setInteger(kRecentDbUrlMaxCount, m_nRecentDatabaseUrlMaxCount);

            String[] astrUrls;
            if (astrDrivers != null) {
                for (int nDriverIndex = 0; nDriverIndex < astrDrivers.length; ++nDriverIndex) {
                    String strDriver = astrDrivers[nDriverIndex];
                    // A driver with no URLs yields an empty array and so adds no URL keys.
                    astrUrls = getRecentDatabaseUrls(strDriver);
                    if (astrUrls != null) {
                        for (int nUrlIndex = 0; nUrlIndex < astrUrls.length; ++nUrlIndex) {
                            // The array index is shifted by one, so the second URL of driver D
                            // becomes the key f1j.datapipes.RecentDatabaseURL.D.2.
                            properties.setString(kRecentDbUrlPrefix + strDriver + '.' + String.valueOf(nUrlIndex + 1), astrUrls[nUrlIndex]);
                        }
                    }
                }
            }

            properties.setIntegers(kQueryEditorBounds, getIntArray(m_qedRect));

            properties.setString(kRecentDSN, m_strDSN);
            properties.setString(kRecentType, m_strType);
            properties.setInteger(kRecentEditorType, m_iEditorType);
            properties.setInteger(kRecentEditorTab, m_iEditorTab);

            properties.setString(kDeployDefaultDestination, m_strDeployDefaultDestination);
            properties.setString(kDeployCurrentProfile, m_strDeployCurrentProfile);
            properties.setInteger(kDeployOption, m_iDeployOption);
            properties.setInteger(kDeployVersion, m_iDeployVersion);
            properties.setBoolean(kDeployWarning, m_bDeployWarning);
            properties.setBoolean(kDeployCopy, m_bDeployCopy);
            properties.setString(kDeployLocale, m_strDeployLocale);

            properties.setBoolean(kRemoveBandsWarning, m_bShowRemoveBandsWarning);
            properties.setBoolean(kSuppressCatalogs, m_bSuppressCatalogs);
            properties.setBoolean(kSuppressSchemas, m_bSuppressSchemas);
            properties.setBoolean(kSuppressTables, m_bSuppressTables);
            properties.setBoolean(kSuppressPackages, m_bSuppressPackages);
            properties.setBoolean(kSuppressAutoJoin, m_bSuppressAutoJoin);
            properties.setBoolean(kIncludeExamples, m_bIncludeExamples);
            properties.setBoolean(kShowUnavailableDrivers, m_isShowUnavailableDrivers);
            properties.setString(kInitialDriverTemplate, m_initialDriverTemplate);

            return properties;
    }

    /**
     * Returns the stored Rectangle itself, not a copy, so a caller that changes it changes the
     * bounds that toProperties saves.
     */
    public Rectangle getQueryEditorRect() {
        return m_qedRect;
    }

    /**
     * Keeps the caller's Rectangle by reference rather than copying its values.
     */
    public void setQueryEditorRect(Rectangle rect) {
        m_qedRect = rect;
    }

    public int getRecentDatabaseDriverMaxCount() {
        return m_mruDatabaseDrivers.getMaxSize();
    }

    /**
     * Resizing the list may drop drivers; cleanUpAfterBumpedDrivers then empties the URL lists of
     * any dropped drivers.
     */
    public void setRecentDatabaseDriverMaxCount(int nMax) throws F1Exception {
    	m_mruDatabaseDrivers.setMaxSize(nMax);
        cleanUpAfterBumpedDrivers();
    }

    /**
     * Pushes the driver into the recent list, then clears the URLs of any driver the push bumped
     * out, keeping the URL map in step with the driver list.
     */
    public void addRecentDatabaseDriver(String strDriver) throws F1Exception {
        m_mruDatabaseDrivers.push(strDriver);
        cleanUpAfterBumpedDrivers();
    }

    public void setRecentDSN(String strDSN) {
    	m_strDSN = strDSN;
    }

    public void clearRecentDSN() {
        m_strDSN = null;
    }

    public String getRecentDSN() {
        return m_strDSN;
    }

    public void setRecentType(String strType) {
    	m_strType = strType;
    }

    /**
     * Clamps the value into 0..2, so 5 becomes 2 and -1 becomes 0.
     */
    public void setRecentEditorType(int editorType) {
    	if(editorType < 0) {
    		editorType = 0;
    	} else if(editorType > 2) {
    		editorType = 2;
    	}
    	m_iEditorType = editorType;
    }
    
    public int getRecentEditorType() {
    	return m_iEditorType;
    }

    /**
     * Clamps the value into 0..1, so 3 becomes 1 and -4 becomes 0.
     */
    public void setRecentEditorTab(int defaultTab) {
    	if (defaultTab < 0) {
    		defaultTab = 0;
    	} else if (defaultTab > 1) {
    		defaultTab = 1;
    	}
    	m_iEditorTab = defaultTab;
    }

    public int getRecentEditorTab() {
    	return m_iEditorTab;
    }
    
    public void clearRecentType() {
        m_strType = null;
    }

    public String getRecentType() {
        return m_strType;
    }

    /**
     * URLs are cleared before drivers. The no-argument clear removes every map entry rather than
     * just emptying the lists.
     */
    public void clearRecentDatabaseDrivers() {
        clearRecentDatabaseUrls();
        m_mruDatabaseDrivers.clear();
    }

    /**
     * Returns a new empty array when the list is empty instead of calling toArray.
     */
    public String[] getRecentDatabaseDrivers() {
        return (!m_mruDatabaseDrivers.isEmpty()? m_mruDatabaseDrivers.toArray(new String[0]) : new String[0]);
    }

    public int getRecentDatabaseUrlMaxCount() {
        return m_nRecentDatabaseUrlMaxCount;
    }

    /**
     * Rejects a negative capacity with F1Exception code 2. The new capacity applies at once to
     * every existing per-driver list, and to lists that addRecentDatabaseUrl creates later.
     */
    public void setRecentDatabaseUrlMaxCount(int nMax) throws F1Exception {
        if (nMax < 0)
            throw new F1Exception((short) 2);
        m_nRecentDatabaseUrlMaxCount = nMax;
        Enumeration urls = m_mapMruDatabaseUrls.elements();
        while (urls.hasMoreElements()) {
            MruList mruUrls = (MruList) urls.nextElement();
            mruUrls.setMaxSize(m_nRecentDatabaseUrlMaxCount);
        }
    }

    /**
     * The driver must already be in the recent driver list, or F1Exception code 2 is thrown. A
     * driver's URL list is created on its first URL, using the URL capacity current at that
     * moment.
     */
    public void addRecentDatabaseUrl(String strDriver, String strUrl) throws F1Exception {
        if (!m_mruDatabaseDrivers.contains(strDriver))
            throw new F1Exception((short) 2);

        MruList mruUrls = (MruList) m_mapMruDatabaseUrls.get(strDriver);
        if (mruUrls == null) {
            mruUrls = new MruList(m_nRecentDatabaseUrlMaxCount);
            m_mapMruDatabaseUrls.put(strDriver, mruUrls);
        }
        mruUrls.push(strUrl);
    }

    /**
     * Empties that driver's list but leaves its map entry in place. A driver with no entry is
     * ignored.
     */
    public void clearRecentDatabaseUrls(String strDriver) {
        MruList mruUrls = (MruList) m_mapMruDatabaseUrls.get(strDriver);
        if (mruUrls != null)
            mruUrls.clear();
    }

    public void clearRecentDatabaseUrls() {
        m_mapMruDatabaseUrls.clear();
    }

    /**
     * Returns an empty array for a null or empty driver, a driver not in the recent list, or a
     * driver with no URLs. In each of these cases the result is an empty array rather than null.
     */
    public String[] getRecentDatabaseUrls(String strDriver) throws F1Exception {
        String[] astrUrls;
        if ((strDriver == null) || (strDriver.length() == 0) || (!m_mruDatabaseDrivers.contains(strDriver))) {
            astrUrls = new String[0];
        } else {
            MruList mruUrls = (MruList) m_mapMruDatabaseUrls.get(strDriver);
            if ((mruUrls  == null) || (mruUrls.isEmpty()))
                astrUrls = new String[0];
            else
                astrUrls = mruUrls.toArray(new String[0]);
        }
        return astrUrls;
    }

    /**
     * Asks the driver list for the items bumped by the last push or resize and empties each one's
     * URL list. It is called by addRecentDatabaseDriver and setRecentDatabaseDriverMaxCount.
     */
    private void cleanUpAfterBumpedDrivers() {
        if (m_mruDatabaseDrivers.hasBumpedItems()) {
            Object[] aoBumpedDrivers = m_mruDatabaseDrivers.getBumpedItems();
            for (int i = 0; i < aoBumpedDrivers.length; ++i) {
                clearRecentDatabaseUrls((String) aoBumpedDrivers[i]);
            }
        }
    }

    private String m_strDeployDefaultDestination = null;
    
    public String getDeployDefaultDestination() {
        return m_strDeployDefaultDestination;
    }

    public void setDeployDefaultDestination(String strDefaultDestination) {
        m_strDeployDefaultDestination = strDefaultDestination;
    }

    private String m_strDeployCurrentProfile = null;
    
    public String getDeployCurrentProfile() {
        return m_strDeployCurrentProfile;
    }

    public void setDeployCurrentProfile(String strCurrentProfile) {
        m_strDeployCurrentProfile = strCurrentProfile;
    }

    /**
     * The default of 1 is also set by init and used by load when the key is missing.
     */
    private int m_iDeployOption = 1;

    public int getDeployOption() {
        return m_iDeployOption;
    }

    public void setDeployOption(int iDeployOption) {
        m_iDeployOption = iDeployOption;
    }

    private int m_iDeployVersion = 1;

    public int getDeployVersion() {
        return m_iDeployVersion;
    }

    public void setDeployVersion(int iDeployVersion) {
        m_iDeployVersion = iDeployVersion;
    }

    private boolean m_bDeployWarning = false;
    
    public boolean isDeployWarning() {
        return m_bDeployWarning;
    }

    public void setDeployWarning(boolean bDeployWarning) {
        m_bDeployWarning = bDeployWarning;
    }
    
    /**
     * The constructor's call to init sets this to true, which is also load's default, so this
     * initializer does not decide the starting value.
     */
    private boolean m_bDeployCopy = false;

    public boolean isDeployCopy() {
        return m_bDeployCopy;
    }

    public void setDeployCopy(boolean bDeployCopy) {
        m_bDeployCopy = bDeployCopy;
    }
    
    /**
     * Defaults to true, and init and load (when the key is absent) both restore that.
     */
    public boolean showRemoveBandsWarning() {
        return m_bShowRemoveBandsWarning;
    }
    
    public void setRemoveBandsWarning(boolean val) {
        m_bShowRemoveBandsWarning = val;
    }
    
    private String m_strDeployLocale = null;
    
    public String getDeployLocale() {
        return m_strDeployLocale;
    }

    public void setDeployCurrentLocale(String strCurrentLocale) {
        m_strDeployLocale = strCurrentLocale;
    }

    public void setSuppressCatalogs(boolean val) {
        m_bSuppressCatalogs = val;
    }

    public boolean isSuppressCatalogs() {
        return m_bSuppressCatalogs;
    }

    public void setSuppressSchemas(boolean val) {
        m_bSuppressSchemas = val;
    }

    public boolean isSuppressSchemas() {
        return m_bSuppressSchemas;
    }

    public void setSuppressTables(boolean val) {
        m_bSuppressTables = val;
    }

    public boolean isSuppressTables() {
        return m_bSuppressTables;
    }

    public void setSuppressPackages(boolean val) {
        m_bSuppressPackages = val;
    }

    public boolean isSuppressPackages() {
        return m_bSuppressPackages;
    }

    public void setSuppressAutoJoin(boolean val) {
        m_bSuppressAutoJoin = val;
    }

    public boolean isSuppressAutoJoin() {
        return m_bSuppressAutoJoin;
    }

	public boolean isShowUnavailableDrivers() {
	    return m_isShowUnavailableDrivers;
	}

	public void setShowUnavailableDrivers(boolean showUnavailableDrivers) {
	    m_isShowUnavailableDrivers = showUnavailableDrivers;
	}

	public String getInitialDriverTemplate() {
	    return m_initialDriverTemplate;
	}

	public void setInitialDriverTemplate(String initialDriverTemplate) {
	    m_initialDriverTemplate = initialDriverTemplate;
	}

	public void setIncludeExamples(boolean includeExamples) {
			m_bIncludeExamples = includeExamples;
	}

	public boolean isIncludeExamples() {
			return m_bIncludeExamples;
	}

    /**
     * Holds the query editor bounds. init sets it to a rectangle at 0,0 with size 0,0, and it is
     * saved as an integer list.
     */
    private Rectangle m_qedRect;

    /**
     * Holds recent driver strings. Its contents decide which URL lists load accepts and which URLs
     * toProperties writes.
     */
    private MruList m_mruDatabaseDrivers;
    private String m_strDSN;
    private String m_strType;
    private int m_iEditorType;
    private int m_iEditorTab;
    
    /**
     * Sets the capacity of each per-driver URL list and the highest position that load probes.
     */
    private int m_nRecentDatabaseUrlMaxCount;
    /**
     * Maps a driver string to an MruList of its URLs. Entries are created on first use and remain
     * as empty lists after their driver is bumped or cleared individually.
     */
    private Hashtable m_mapMruDatabaseUrls;
    private boolean m_bShowRemoveBandsWarning = true;
    private boolean m_bSuppressCatalogs = false;
    private boolean m_bSuppressSchemas = false;
    private boolean m_bSuppressTables = false;
    private boolean m_bSuppressPackages = false;
    private boolean m_bSuppressAutoJoin = false;
	/**
	 * init sets this to true, so, as with m_bDeployCopy, this initializer does not decide the
	 * starting value.
	 */
	private boolean m_bIncludeExamples = false;
	private boolean m_isShowUnavailableDrivers = true;
	private String  m_initialDriverTemplate;
}
