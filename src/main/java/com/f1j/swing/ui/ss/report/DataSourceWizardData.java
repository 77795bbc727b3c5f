package com.f1j.swing.ui.ss.report;

import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.oda3.Driver;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.OdaConnectionDesignModel;
import com.f1j.data.file.sourcedef.FileSourceDef;
import com.f1j.data.file.sourcedef.FileSourceEditHandler;
import com.f1j.data.jdbc.sourcedef.JDBCSourceDef;
import com.f1j.data.jdbc.sourcedef.JDBCSourceEditHandler;
import com.f1j.data.source.Oda3Source;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceDefHandlerFactory;
import com.f1j.impl.data.file.sourcedef.FileSourceEditHandlerImpl;
import com.f1j.impl.data.jdbc.sourcedef.JDBCSourceEditHandlerImpl;
import com.f1j.impl.data.oda3.DataSourceModel;
import com.f1j.ss.BookImpl;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.designer.DataExplorerPreferences;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.WizardData;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.JarFile;

/**
 * The class represents data for the data source wizard
 */
class DataSourceWizardData extends WizardData {
    /**
     * The page count and the two page indexes must stay consistent with the pages inserted in
     * createWizardData.
     */
    public static final int kNumberOfPages = 2;
    public static final int kTypePage = 0;
    public static final int kPropPage = 1;

    static class Type extends F1Enum {
        /*package*/Type(short nVal) {
            super(nVal);
        }

        @Override
        public String toString() {
            String strVal = Short.toString(getValue());
            // Example shares value 0 with JDBC, so only identity can tell them apart. The suffix
            // gives it a distinct card name ("0example" versus "0").
            if(this == Example) {
                strVal += "example";
            }
            return strVal;
        }

    }

    public static final DataSourceWizardData.Type JDBC = new Type((short)0);
    public static final DataSourceWizardData.Type FILE = new Type((short)2);
    public static final DataSourceWizardData.Type ODA = new Type((short)3);
    public static final DataSourceWizardData.Type ODA3 = new Type((short)4);
    /**
     * Any code that switches on getValue() treats Example exactly like JDBC.
     */
    public static final DataSourceWizardData.Type Example = new Type((short)0);

    private String                        m_name;
    private DataSourceWizardData.Type     m_type;
    private JBook                         m_jBook;
    private JDBCSourceEditHandler         m_jdbcSourceEditHandler;
    private FileSourceEditHandler         m_fileSourceEditHandler;
    private DataSourceModel               m_dataOda3SourceModel;
    private OdaConnectionDesignModel      m_odaSourceDesignModel;
    private String[]                      m_exampleDatabases;
    private boolean                       m_hasFoundExampleDBs;

    /**
     * Sets the name
     * 
     * @param name The name
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Sets the type of the data source
     * 
     * @param type The type
     */
    public void setType(DataSourceWizardData.Type type) {
        m_type = type;
    }

    /**
     * Gets the type
     * 
     * @return The type
     */
    public DataSourceWizardData.Type getType() {
        return m_type;
    }

    /**
     * Sets the ODA 3.x driver
     * 
     * @param driver ODA 3.x Driver
     */
    public void setOda3Driver(Driver driver) {
        // Passing null clears any previous ODA3 model. The model takes m_name as it is now, so set
        // the name before the driver, and call init first because m_jBook is used here.
        m_dataOda3SourceModel = null;

        if (driver != null) {
            m_dataOda3SourceModel = new DataSourceModel(m_name, driver.getDataSourceID(), m_jBook.getBook().getGroup());
        }
    }

    /**
     * Sets ODA driver
     * 
     * @param odaDriver OdaDriver
     */
    public void setOdaDriver(OdaDriver odaDriver) {
        // Passing null clears any previous ODA model. As with setOda3Driver, the name is copied
        // now, so a later setName does not reach this model.
        m_odaSourceDesignModel = null;

        if (odaDriver != null) {
            m_odaSourceDesignModel = new OdaConnectionDesignModel(odaDriver, m_jBook.getDataSourceCollection());
            m_odaSourceDesignModel.setName(m_name);
        }
    }

    /**
     * Creates data source
     * 
     * @throws F1Exception
     */
    public void createDataSource() throws F1Exception {
        // Each call adds a data source named m_name to the book's collection. testConnection
        // depends on this and removes it again.
        DataSourceCollection dataSourceCollection = m_jBook.getDataSourceCollection();

        short type = m_type.getValue();

        switch(type) {
            case 0:
                // The JDBC and file definitions were created in init before any name existed, so
                // the current name is pushed into them here.
                getJDBCSourceEditHandler().updateName(m_name);
                SourceDefHandlerFactory.getInstance()
                        .getSourceHandler(type)
                        .setDataSourceDef(dataSourceCollection.factory(m_name, type),
                                getJDBCSourceEditHandler().getJDBCSourceDef());
                break;
            case 2:
                getFileSourceEditHandler().updateName(m_name);
                SourceDefHandlerFactory.getInstance()
                        .getSourceHandler(type).setDataSourceDef(dataSourceCollection.factory(m_name, type), 
                                getFileSourceEditHandler().getFileSourceDef());
                break;
                
            case 3:
                // The ODA path only commits the model, which was built against this same
                // collection. A type value matching no case does nothing.
                m_odaSourceDesignModel.commit();
                break;
                
            case 4:
                ((Oda3Source)dataSourceCollection.factory(m_name, type)).setDef(
                        m_dataOda3SourceModel.getDataSourceDef());
                break;
        }
    }

    /**
     * Generates new name
     * 
     * @return string represents name
     */
    public String generateName() {
        return m_jBook.getDataSourceCollection().generateName();
    }

    /**
     * Validates the name
     * 
     * @param name The name to validate
     * @throws F1Exception
     */
    public void checkName(String name) throws F1Exception {
        // A name that StringHelpers.toNullIfPossible reduces to null fails with code 31. A name
        // the collection rejects fails with code 57.
        name = StringHelpers.toNullIfPossible(name, true);
        
        if (name == null) {
            throw new F1Exception((short)31);
        }
        if (!m_jBook.getDataSourceCollection().isNameValid(name)) {
            throw new F1Exception((short)57);
        }
    }

    /**
     * Initializes the data source wizard
     * 
     * @param jBook The <code>JBook</code> object
     */
    public void init(JBook jBook) {
        // m_name is normally still unset here, so both definitions start unnamed until
        // createDataSource renames them.
        m_jBook = jBook;

        JDBCSourceDef jdbcDef = (JDBCSourceDef)SourceDefHandlerFactory.getInstance()
                .getSourceHandler((short)0).createDataSourceDef(m_name);
        m_jdbcSourceEditHandler = new JDBCSourceEditHandlerImpl(
                (BookImpl)m_jBook.getBook(), jdbcDef);
        
        FileSourceDef fileDef = (FileSourceDef)SourceDefHandlerFactory.getInstance()
                .getSourceHandler((short)2).createDataSourceDef(m_name);
        m_fileSourceEditHandler = new FileSourceEditHandlerImpl(
                (BookImpl)m_jBook.getBook(), fileDef);
    }

    /**
     * Gets the <code>JBook</code> object
     * 
     * @return the <code>JBook</code> object
     */
    public JBook getJBook() {
        return m_jBook;
    }

    /**
     * Gets the JDBC source edit handler which is used for source handling
     * 
     * @return the <code>JDBCSourceEditHandler</code> object
     */
    public JDBCSourceEditHandler getJDBCSourceEditHandler() {
        return m_jdbcSourceEditHandler;
    }

    /**
     * Gets a flat-file handler which is used for source handling
     * 
     * @return the <code>FileSourceEditHandler</code> object 
     */
    public FileSourceEditHandler getFileSourceEditHandler(){
        return m_fileSourceEditHandler;
    }
    
    /**
     * Gets ODA model which is used for source handling
     * 
     * @return the <code>OdaConnectionDesignModel</code>
     */
    public OdaConnectionDesignModel getOdaSourceDesignModel() {
        return m_odaSourceDesignModel;
    }
  
    /**
     * Gets ODA3 model which is used for source handling
     * 
     * @return the <code>DataSourceModel</code>
     */
    public DataSourceModel getOda3DesignModel() {
        return m_dataOda3SourceModel;
    }
    
    /**
     * Tests connection to a datasource specified by the wizard
     * 
     * @throws Exception
     */
    public void testConnection() throws Exception{
        DataSourceCollection dsCol = m_jBook.getDataSourceCollection();
        Source ds = null;
        try{
            // Creating, looking up and deleting the source are all done while the book lock is
            // held. The finally block always releases the lock.
            m_jBook.getLock();
            createDataSource();
            ds = dsCol.find(m_name);
            assert ds != null;
         
            // A source that was created but is not valid counts as a failed test, with a message
            // from resources.
            if (!ds.isValid())
                throw new Exception(getResources().getString(1073742135));
        }
        finally{
            m_jBook.releaseLock();
            // ds stays null if creation or lookup failed, and then nothing is deleted. Otherwise
            // the temporary source is always removed, and for ODA the committed model is reset as
            // well.
            if (ds != null){
                dsCol.delete(ds);
                if (m_type == ODA)
                    getOdaSourceDesignModel().reset();
            }
        }
    }

    private Resources getResources() {
        return Resources.getResources(m_jBook.getBook().getGroup());
    }

    /**
     * Gets the example databases
     * 
     * @return the array with example databases
     */
    public String[] getExamples() {
        return m_exampleDatabases;
    }

    /**
     * Returns true if there are example databases available.  If controled by the 
     * DataExplorerPreferences
     *  
     * @return true when there are example databases available
     */
    public boolean hasExamples() {
        // With examples enabled, the class path is scanned once and the sorted result is kept.
        // With examples disabled, the list is emptied and the found flag is cleared, so enabling
        // examples later still triggers a scan.
        if (DataExplorerPreferences.getPreferences().isIncludeExamples()) {
            if (!m_hasFoundExampleDBs) {
                // Only entries ending in ".jar" that contain an "ActuateExampleDatabase" entry are
                // counted. Jars that cannot be opened are skipped.
                String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
                StringArray examples = new StringArray();

                for (String path: paths) {
                    if (path.endsWith(".jar")) {
                        try {
                            JarFile jar = new JarFile(path, false);
                            if (jar.getEntry("ActuateExampleDatabase") != null) {
                                // The file name without ".jar" is used: for example "lib" +
                                // separator + "sample.jar" gives "sample".
                                String name = path.substring(path.lastIndexOf(File.separatorChar) + 1, path.length() - 4);
                                examples.add(name);
                            }
                            jar.close();
                        } catch (IOException ioe) {
                            // unreadable jars are skipped
                        }
                    }
                }
                m_exampleDatabases = examples.getArray();
                Arrays.sort(m_exampleDatabases);
                m_hasFoundExampleDBs = true;
            }            
        } else {
            m_exampleDatabases = new String[0];
            m_hasFoundExampleDBs = false;
        }
        return m_exampleDatabases.length > 0;
    }
}
