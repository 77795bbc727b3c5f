/*
 * Builds the wizard page where the user names a data source and picks its type from a
 * single-selection list. The first time initPage runs, it starts a background progress task that
 * fills the list. The list gets the JDBC and file types, an example type when the wizard data has
 * examples, one entry per ODA driver, and one per ODA3 extension that has a UI and whose data
 * source id no ODA driver already matched. Items are queued onto the Swing event thread, and the
 * task selects the first item when it completes, is canceled or fails. advance() checks the name
 * and copies the name, type and driver of the selected item into the shared wizard data.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.design.OdaDrivers;
import com.obvivio.data.oda3.Driver;
import com.obvivio.data.oda3.Framework;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.tools.ScrollList;
import com.f1j.swing.tools.WizardData;
import com.f1j.swing.tools.progress.ProgressNotifier;
import com.f1j.swing.tools.progress.ProgressTask;
import com.f1j.swing.tools.progress.ProgressTaskMonitorImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

class DataSourceWizardTypePage extends DataSourceWizardPage {
   private ScrollList<DataSourceTypeListItem> types; // Data source types
   private JTextField name; // The name of data source

   /**
    * Lets the types load only once even if initPage runs again when the user comes back to this
    * page; without it every visit would append a duplicate set of entries.
    */
   private boolean m_hasLoadedTypes = false;

   public DataSourceWizardTypePage(DataSourceWizard wizard) {
      super(wizard, Resources.lockAndGetResources(wizard
            .getGroup()), 1073742138);      
   }

   @Override
   protected void initPage(WizardData data) throws Throwable {
      super.initPage(data);

      // Set heading icon and text
      ImageIcon icon = new ImageIcon(getResources().getImageData(
            1073742137));
      getWizard().setHeading(
            getResources().getString(1073742129),
            getResources().getString(
                  1073742130), icon);
            

      if (!m_hasLoadedTypes) {
         ProgressTaskMonitorImpl progressMonitor = new ProgressTaskMonitorImpl(
               getWizard(), getGroup(), true);
         
         // Runs LoadDataSourcesTask under a progress monitor; afterwards one of the task's update
         // callbacks selects the first list entry.
         progressMonitor.startTask(new LoadDataSourcesTask(),
               getResources().getString(1073742131), getResources()
               .getString(1073742132), 100, 200);        

         // Set whatever the task's outcome, unless startTask throws, so a canceled or failed load
         // is not repeated on a later visit.
         m_hasLoadedTypes = true;
      }    
   }

   @Override
   protected void initLayout() {
      super.initLayout();      
      
      // Add a scroll list of data sources types to the container
      types = getScrollList(DataSourceTypeListItem.class,
            1073873176); 
      
      types.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      name = getJTextField(1073872902);
      
      // Set the name of the data source
      name.setText(getDSWizData().generateName());    
   }

   private void addItem(final DataSourceTypeListItem item) {
      // Defers the add to the Swing event thread with invokeLater, so the list model is changed
      // there; queued items appear in the order the task added them.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            types.addItem(item);
         }
      });
   }
   
   @Override
   protected boolean advance() {
      // The normalized name is written back so the field shows exactly the value that checkName
      // validates and setName stores.
      String n = StringHelpers.toNullIfPossible(name.getText(), true);
      name.setText(n);
      
      try {
         // checkName rejects an unacceptable name with F1Exception; the error is shown, the text
         // selected and focused, and the page does not advance.
         getDSWizData().checkName(n);
      }
      catch (F1Exception e) {
         showError(e);
         name.selectAll();
         name.requestFocus();
         return false;
      }
      
      // This needs a selected item. The load task selects the first entry when it finishes, is
      // canceled or fails. Without a selection the wizard stays on this page.
      int selectedIndex = types.getSelectedIndex();
      if (selectedIndex < 0) {
         return false;
      }
      // Only the driver field matching the item's type is filled, so JDBC, file and example items
      // pass null to both driver setters and an ODA item passes null as the ODA3 driver.
      DataSourceTypeListItem selectedItem = types.getModel().get(selectedIndex);
      getDSWizData().setName(n);
      getDSWizData().setType(selectedItem.type);
      getDSWizData().setOda3Driver(selectedItem.m_oda3Driver);
      getDSWizData().setOdaDriver(selectedItem.odaDriver);

      return true;
   }

   @Override
   protected boolean canFinish() {
      // The wizard can never be finished from this page; the user must advance past it.
      return false;
   }

   private class LoadDataSourcesTask extends ProgressTask  {        
      @Override
      public void updateUIBefore() {
      }
      
      @Override
      public void execute(ProgressNotifier notifier)
            throws Exception {
         
         addItem(new DataSourceTypeListItem(DataSourceWizardData.JDBC));
         addItem(new DataSourceTypeListItem(DataSourceWizardData.FILE));
         
         if (getDSWizData().hasExamples()) {
            addItem(new DataSourceTypeListItem(DataSourceWizardData.Example));
         }
         
         OdaDrivers oda = OdaDrivers.get();
         // Collects the data source ids of ODA drivers so that an ODA3 extension with the same id
         // is not listed a second time.
         List<String> existingDriverIds = new ArrayList<String>();
         
         if (oda != null) {
            Iterator odaIt = oda.iterator();
            while (odaIt.hasNext()) {
               // Checked before each driver, so canceling keeps the items already queued and skips
               // the rest, including every ODA3 extension.
               if (isCanceled()) {
                  return;
               }
               OdaDriver d = (OdaDriver)odaIt.next();
               addItem(new DataSourceTypeListItem(DataSourceWizardData.ODA, d));
               String id = Framework.getInstance().getDataSourceId(d);
               if (id != null) {
                  existingDriverIds.add(id);
               }
            }
         }
         
         if (isCanceled()) {
            return;
         }
         
         Iterator it = Framework.getInstance().getExtensionsIterator();
         while (it.hasNext()) {
            if (isCanceled()) {
               return;
            }
            
            Driver d = (Driver)it.next();
            // An ODA3 extension is listed only if it offers a UI and its data source id was not
            // already collected from an ODA driver.
            if (d.isUIAvailable() && !existingDriverIds.contains(d.getDataSourceID())) {
               addItem(new DataSourceTypeListItem(DataSourceWizardData.ODA3, d));
            }
         }
      }

      @Override
      public void updatedUIAfterError(Exception e) {
         setSelectedIndex();
      }

      @Override
      public void updateUIAfterCancel() {
         setSelectedIndex();
      }

      @Override
      public void updateUIAfterComplete() {
         setSelectedIndex();
      }
      
      private void setSelectedIndex() {
         if (types.getModel().size() > 0) {            
            // Select the first item
            types.setSelectedIndex(0);
         }
      }
   }
   
   /**
    * Pairs a type with at most one driver: none for JDBC, file and example, an OdaDriver for ODA,
    * a Driver for ODA3.
    */
   private class DataSourceTypeListItem {
      DataSourceWizardData.Type type;
      Driver m_oda3Driver;
      OdaDriver odaDriver;
      
      public DataSourceTypeListItem(DataSourceWizardData.Type type) {
         this.type = type;         
      }
      
      public DataSourceTypeListItem(DataSourceWizardData.Type type, OdaDriver odaDriver) {
         this.type = type;
         this.odaDriver = odaDriver;
      }
      
      public DataSourceTypeListItem(DataSourceWizardData.Type type, Driver oda3Driver) {
         this.type = type;
         m_oda3Driver = oda3Driver;
      }

      @Override
      public String toString() {
         // Returns the label shown in the list: a resource string for the built-in types, the
         // driver's own name for driver-backed types.
         if (type.equals(DataSourceWizardData.JDBC)) {
            return getResources().getString(
                  1073742126);
         }
         else if (type.equals(DataSourceWizardData.Example)) {
            return getResources().getString(
                  1073742128);
         }
         else if (type.equals(DataSourceWizardData.FILE)) {
            return getResources().getString(
                  1073742127);
         }
         else if (type.equals(DataSourceWizardData.ODA)) {
            return odaDriver.getConnectionDisplayName();
         }
                 
         // Any other type is taken to be ODA3 with its driver set; the asserts check this only
         // when assertions are enabled.
         assert (type.equals(DataSourceWizardData.ODA3));
         assert (m_oda3Driver != null);
         
         return m_oda3Driver.getDisplayName();
      }
   }
}
