package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.source.JDBCAdvancedPropertiesModel;
import com.f1j.data.source.JDBCPropertyModel;
import com.f1j.swing.designer.DataExplorerPreferences;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

/**
 * Connects a JDBCPropertyModel to a JDBCPropertyView. Every method that touches the view needs
 * setupView to have run first, because the view reference starts out null.
 */
public class JDBCPropertyController
{
   private final JDBCPropertyModel m_model;
   private JDBCPropertyView m_propertyView = null;
   /**
    * Generic driver class whose recent URLs were last loaded into the combo. It is null until
    * setGenericDriver runs with a class name.
    */
   private String m_lastGenericDriver;
   private final boolean m_showTestConnection;

   public JDBCPropertyController(JDBCPropertyModel model,
         boolean showTestConnection)
   {
      m_model = model;
      m_showTestConnection = showTestConnection;
   }

   /**
    * Make the advanced JDBC properties usable. If an advanced property named
    * "user" or "password" is present, copy its value to the corresponding
    * primary field. Then apply the properties to the model.
    * 
    * @param advancedProperties -
    *           the editor model of the properties
    * @param source -
    *           the driver info source passed on to the model
    */
   public void applyProperties(JDBCAdvancedPropertiesModel advancedProperties,
         String source)
   {
      final String user = advancedProperties.getProperties().getProperty(
            "user");
      final String password = advancedProperties.getProperties().getProperty(
            "password");

      // The fields are filled before the model applies the properties. They still show these
      // values even though setUseProperties disables them.
      if (user != null)
         m_propertyView.setFieldText(m_model.getSelectedDriverName(),
               "user", user);
      if (password != null)
         m_propertyView.setFieldText(m_model.getSelectedDriverName(),
               "password", password);

      m_model.applyProperties(advancedProperties, source);
   }

   /**
    * Initialize data that the user sees - driver, connect args, properties.
    */
   public void initData()
   {
      final String driverName = m_model.getSelectedDriverName();

      // The model stores the generic driver as "generic", while the view shows its localized
      // label. selectDriver maps that label back.
      m_propertyView
            .showDriverTemplate(driverName
                  .equals("generic") ? m_propertyView
                  .getLocalizedGenericString() : driverName);
      m_propertyView.updateFields();
      final boolean usePropertis = m_model.isUseProperties();
      m_propertyView.selectAdvancedProperties(usePropertis);
      updatePropertiesUI(usePropertis);
   }

   /**
    * Handle setting the driver class name for the generic driver.
    * 
    * @param jdbcDriverClassName
    */
   public void genericDriverChanged(String jdbcDriverClassName)
   {
      // The model decides from the class name whether advanced properties apply. The result both
      // ticks the view and is stored back through setUseProperties.
      final boolean usePropertis = m_model
            .setAdvancedPropertiesForGeneric(jdbcDriverClassName);
      m_propertyView.selectAdvancedProperties(usePropertis);
      setUseProperties(usePropertis);
   }

   /**
    * Array of possible JDBC driver class names.
    */
   public String[] getGenericDriverClasses()
   {
      // Returned as the preferences supply it, with no null check.
      return DataExplorerPreferences.getPreferences().getRecentDatabaseDrivers();
   }

   /**
    * JDBC DB connection URLs.
    * 
    * @param jdbcDriverClassName
    */
   public String[] getGenericDatabaseURLs(String jdbcDriverClassName)
   {
      final DataPipesGuiPreferences preferences = DataExplorerPreferences.getPreferences();
      // Never returns null. A null class name or a preferences failure gives an empty array, and
      // the failure is only logged.
      String[] connectArgs = null;
      if (jdbcDriverClassName != null)
      {
         try
         {
            connectArgs = preferences
                  .getRecentDatabaseUrls(jdbcDriverClassName);
         }
         catch (F1Exception e)
         {
            Debug.logException(e);
         }
      }
      if (connectArgs == null)
         connectArgs = new String[0];
      return connectArgs;
   }

   /**
    * Check for a URL added in the view's combo box. If it is a duplicate of a
    * recent URL of the last generic driver, return null. If not a duplicate,
    * return it.
    * 
    * @param url
    * @return null if duplicate of old or on error, url if not
    */
   public String getEditedDatabaseURL(String url)
   {
      final DataPipesGuiPreferences preferences = DataExplorerPreferences.getPreferences();

      try
      {
         // With no generic driver loaded yet, the URL is returned as is.
         if (m_lastGenericDriver != null
               && StringHelpers
                     .contains(preferences
                           .getRecentDatabaseUrls(m_lastGenericDriver), url))
            url = null;
      }
      catch (F1Exception e)
      {
         Debug.logException(e);
         url = null;
      }
      return url;
   }

   /**
    * Handle selecting a driver by name. This method is used to keep the panel
    * consistent when the combo box for the driver selects something.
    * 
    * @param driverName
    *           - driver name selected
    */
   public void selectDriver(String driverName)
   {
      // The compare uses the model's raw name. For the generic driver the view passes the
      // localized label, which is only mapped to "generic" afterwards.
      if (!driverName.equals(m_model.getSelectedDriverName()))
      {
         final String genericLabelName = m_propertyView
               .getLocalizedGenericString();
         final String modelDriverName = driverName.equals(genericLabelName) ? "generic"
               : driverName;

         m_model.setSelectedDriverName(modelDriverName);
         m_propertyView.showDriverTemplate(driverName);
         m_propertyView.updateFields();
         final boolean usePropertis = m_model.isUseProperties();
         m_propertyView.selectAdvancedProperties(usePropertis);
         updatePropertiesUI(usePropertis);
      }
   }

   /**
    * Build the interface
    */
   public void setupView(JDBCPropertyView propertyView)
   {
      m_propertyView = propertyView;
      m_propertyView.createDriverUI(m_model.getDescriptors());
   }

   /**
    * Set selection of class name of generic driver.
    */
   public void setGenericDriver(String jdbcDriverClassName, String connectArg)
   {
      // A null class name always repopulates, which gives an empty list, and resets
      // m_lastGenericDriver to null. Picking the same class again leaves the combo untouched.
      if (jdbcDriverClassName == null
            || !jdbcDriverClassName.equals(m_lastGenericDriver))
      {
         // Order matters here. getEditedDatabaseURL reads m_lastGenericDriver before the next line
         // updates it, so the typed URL is checked against the recent URLs of the previous generic
         // driver. If the URL is already there, null is passed in.
         m_propertyView.repopulateDatabaseURLs(
               getGenericDatabaseURLs(jdbcDriverClassName),
               getEditedDatabaseURL(connectArg));
         m_lastGenericDriver = jdbcDriverClassName;
      }
   }

   /**
    * should the test connection button be shown?
    * 
    * @return boolean <code>true</code> if the button should be shown.
    */
   public boolean showTestConnection()
   {
      return m_showTestConnection;
   }

   /**
    * Test the connection with the current settings.
    */
   public void testConnection(JDBCPropertyModel.DriverInfoSource srcMode)
   {
      try
      {
         // A false result and a thrown exception are reported differently: the first as a
         // localized message, the second through showError.
         if (m_model.testConnection(srcMode))
            m_propertyView.showMessage(m_propertyView
                  .getLocalizedString(1073742136));
         else
            m_propertyView.showMessage(m_propertyView
                  .getLocalizedString(1073742135));
      }
      catch (Exception e)
      {
         m_propertyView.showError(e);
      }
   }

   /**
    * Update model from view.
    */
   public void update(JDBCPropertyModel.DriverInfoSource srcMode)
   {
      m_model.update(srcMode);
   }

   /**
    * Update model from view, set into model.
    * 
    * @throws F1Exception
    */
   public void set(JDBCPropertyModel.DriverInfoSource srcMode) throws F1Exception
   {
      m_model.set(srcMode);
      // Only a new source records its driver as the initial template for later sessions.
      if (m_model.isCreatingANewSource())
         DataExplorerPreferences.getPreferences().setInitialDriverTemplate(
               m_model.getSelectedDriverName());

      if (m_model.isGenericDriver(m_model.getSelectedDriverName()))
      {
         final DataPipesGuiPreferences preferences = DataExplorerPreferences.getPreferences();
         try
         {
            // This runs after m_model.set, so a preferences failure is logged and does not undo
            // the set or reach the caller. The driver class is recorded first, then the URL under
            // that class.
            preferences.addRecentDatabaseDriver(m_model.getDriverClass());
            preferences.addRecentDatabaseUrl(m_model.getDriverClass(), m_model
                  .getDatabaseURL());
         }
         catch (F1Exception e)
         {
            Debug.logException(e);
         }
      }
      
   }

   /**
    * Determine if advanced properties should be used.
    * 
    * @param selected -
    *           true if advanced properties should be turned on
    */
   public void setUseProperties(boolean selected)
   {
      // Writes the choice to the model, then applies the same UI state as updatePropertiesUI.
      m_model.setUseProperties(selected);
      m_propertyView.enablePropertiesUI(selected);
      // Disable user & password fields while advanced properties are used
      m_propertyView.setFieldEnabled(m_model.getSelectedDriverName(), "user", !selected);
      m_propertyView.setFieldEnabled(m_model.getSelectedDriverName(), "password", !selected);
   }

   public void editProperties()
   {
      try
      {
         // The view is refreshed from the model before the editor opens.
         m_propertyView.updateFields();
         m_propertyView.showEditProperties(m_model.getJDBCPropertiesModel());
      }
      catch (Exception e)
      {
         m_propertyView.showError(e);
      }
   }

   /**
    * UI-only counterpart of setUseProperties, for callers where the model already holds the value.
    */
   private void updatePropertiesUI(boolean selected)
   {
      m_propertyView.enablePropertiesUI(selected);
      // Disable user & password fields while advanced properties are used
      m_propertyView.setFieldEnabled(m_model.getSelectedDriverName(), "user", !selected);
      m_propertyView.setFieldEnabled(m_model.getSelectedDriverName(), "password", !selected);
   }

   public boolean isDriverTemplateTextEnabled(String selectedDriverName)
   {
      return m_model.isDriverTemplateClassAvailable(selectedDriverName);
   }

   /**
    * View for MVC interface to JDBC Driver PropertyPanel
    *  
    */
   public interface JDBCPropertyView
   {
      /**
       * Should advanced properties be used for the current driver?
       * 
       * @param advancedDriver -
       *           true if advanced properties should be turned on, false
       *           otherwise
       */
      public void selectAdvancedProperties(boolean advancedDriver);

      /**
       * Create UI for user supplied driver panel.
       * 
       * @param descriptors -
       *           the descriptors of the available drivers.
       */
      public void createDriverUI(JDBCPropertyModel.DriverDescriptor[] descriptors);

      /**
       * Get a localized string
       *  
       */
      public String getLocalizedString(int index);

      /**
       * Rebuilds the Database Connect Args combo drop down list. The previous
       * databaseURL combo data is discarded and the new values will be added
       * without any processing and in the order provided in urls. 
       * The combo field will be set to string
       * 
       * @param urls
       *           The values of the recent connect arguments to be added to to
       *           the drop down.
       */
      public void repopulateDatabaseURLs(String[] urls, String string);

      /**
       * Get the localized label name of a generic driver
       * 
       * @return String the localized version of the generic driver class
       */
      public String getLocalizedGenericString();

      /**
       * Show the driver template for the specified driver name.
       */
      public void showDriverTemplate(String selectedDriverName);

      /**
       * Enable or disable the advanced properties UI.
       */
      public void enablePropertiesUI(boolean selected);

      /**
       * Show the advanced properties editor.
       * 
       * @param propertiesModel
       */
      public void showEditProperties(JDBCAdvancedPropertiesModel propertiesModel);

      /**
       * Update the view's fields from the model's data.
       */
      public void updateFields();

      /**
       * Should a field be enabled or disabled?
       * 
       * @param selectedDriverName
       * @param jdbcField
       * @param enabled
       */
      public void setFieldEnabled(String selectedDriverName, String jdbcField, boolean enabled);

      /**
       * Set text in field
       * 
       * @param selectedDriverName
       * @param jdbcField
       * @param property
       */
      public void setFieldText(String selectedDriverName, String jdbcField, String property);

      /**
       * show Exception, could be in a message dialog.
       * @param e
       */
      public void showError(Exception e);

      /**
       * show message
       * 
       * @param message
       */
      public void showMessage(String message);
   }
}
