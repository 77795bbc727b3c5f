/*
 * Works between a schema-object dialog, reached through ShowSchemaObjsView, and a
 * ShowSchemaObjsDlgModel. setView and setMonitor must both be called before init. init fills the
 * catalog, schema and package controls from the model and starts a task that loads the current
 * objects. Choosing a catalog, schema or package opens a picker through the view; the new choice
 * runs as a LoadSchemaObjsTask, which fetches a list and saves the choice into the model only when
 * the task completes. Every task disables the controls before it runs and enables them again after
 * it completes, fails or is cancelled. Subclasses supply the loading strings and handle a choice
 * made in the list.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.CatalogInfo;
import com.f1j.data.jdbc.info.PackageInfo;
import com.f1j.data.jdbc.info.SchemaInfo;
import com.f1j.stdgui.designer.editor.jdbc.Resources;
import com.f1j.swing.tools.FilteredListEvent;
import com.f1j.swing.tools.FilteredListListener;
import com.f1j.swing.tools.FilteredPickerModel;
import com.f1j.swing.tools.progress.ProgressNotifier;
import com.f1j.swing.tools.progress.ProgressTask;
import com.f1j.swing.tools.progress.ProgressTaskMonitor;

import java.sql.SQLException;
import java.util.Collection;

/**
 * A controller for ShowSchemaObjsDlg GUIs.
 */
abstract class ShowSchemaObjsDlgController implements FilteredListListener
{
    /**
     * Set by setView and used by every update; the view must exist before init, refresh or any
     * picker call.
     */
    private ShowSchemaObjsView              m_view;
    private final ShowSchemaObjsDlgModel    m_model;

    /**
     * Runs every load task: init, refresh and the three picker loads.
     */
    private ProgressTaskMonitor             m_monitor;

    /**
     * Stays null until setView. init and refresh read task titles from it.
     */
    protected Resources                     m_rsc;

    ShowSchemaObjsDlgController(ShowSchemaObjsDlgModel model)
    {
        m_model = model;
    }

    void init() throws CannotRetrieveDataException
    {
        assert m_view != null : "Trying to initialize a view without a view present";
        assert m_monitor != null : "No progress monitor has been registered";
        // Catalog controls are updated only when the model supports catalogs. They are enabled
        // only when it also has catalogs.
        if (m_model.supportsCatalogs())
        {
            m_view.onControlChange(ControlID.CATALOG_TEXT, m_model.hasCatalogs(), m_model.getCatalog());
            m_view.onControlChange(ControlID.CATALOG_SELECT_BUTTON, m_model.hasCatalogs(), null);
        }
        m_view.onControlChange(ControlID.SCHEMA_TEXT, m_model.hasSchemas(), m_model.getSchema());
        m_view.onControlChange(ControlID.SCHEMA_SELECT_BUTTON, m_model.hasSchemas(), null);
        if (m_model.supportsPackages())
        {
            m_view.onControlChange(ControlID.PACKAGE_TEXT, m_model.hasPackages(), m_model.getPackage());
            m_view.onControlChange(ControlID.PACKAGE_SELECT_BUTTON, m_model.hasPackages(), null);
        }
        // The init flag is true, so cancelling this first load closes the dialog instead of
        // re-enabling the controls.
        m_monitor.startTask(new RefreshOrInitProgressTask(true), m_rsc.getString(1073741912),
                getLoadingString(), 100, 500);
    }

    /**
     * Returns the text shown while schema objects are loading.
     */
    protected abstract String getLoadingString();

    /**
     * Returns the title of the task that loads schema objects.
     */
    protected abstract String getLoadingTaskString();

    void refresh() throws CannotRetrieveDataException
    {
        // The init flag is false, so cancelling a refresh only enables the controls again.
        m_monitor.startTask(new RefreshOrInitProgressTask(false), m_rsc.getString(1073741913),
                getLoadingString());
    }

    void selectCatalog()
    {
        // The view shows the picker and then calls applyCatalogModel with the same model.
        m_view.showCatalogPicker(m_model.getCatalogPickerModel());
    }

    void selectSchema()
    {
        m_view.showSchemaPicker(m_model.getSchemaPickerModel());
    }

    void selectPackage()
    {
        m_view.showPackagePicker(m_model.getPackagePickerModel());
    }

    /**
     * The view hides and disposes the dialog; the dialog's Close button and close box also end
     * here.
     */
    void close()
    {
        m_view.close();
    }

    void add(Object obj)
    {
        assert obj != null : "Trying to add a null Schema Object";
        // Each object goes to the model one at a time through addSchemaObj.
        m_model.addSchemaObj(obj);
    }

    void add(Object[] obj)
    {
        assert obj != null : "Trying to add a null array of Schema Objects";
        // Each element goes through add(Object), so a null element trips that method's assert. An
        // empty array adds nothing.
        for (Object o : obj)
        {
            add(o);
        }
    }

    void setView(ShowSchemaObjsView view)
    {
        assert view != null : "The controller should not be set with a null View";
        // The resources come from the view's group, so this must run before init or refresh read
        // titles from m_rsc.
        m_rsc = Resources.lockAndGetResources(view.getGroup());
        m_view = view;
    }

    void setMonitor(ProgressTaskMonitor monitor)
    {
        assert monitor != null : "A non-null monitor is required as currently implemented";
        m_monitor = monitor;
    }

    void applyCatalogModel(FilteredPickerModel model) throws CannotRetrieveDataException
    {
        assert model != null : "Tried to apply a null Catalog Model";
        // The picker's selection must be a CatalogInfo or null; any other type fails the cast.
        CatalogInfo newCatalog = (CatalogInfo) model.getSelection();
        // A null selection starts no task, so the model and the list stay as they were.
        if (newCatalog != null)
            m_monitor.startTask(new LoadSchemaObjsTask(newCatalog, m_model.getSchema(), 
                    m_model.getPackage()), getLoadingTaskString(), getLoadingString());
    }

    void applySchemaModel(FilteredPickerModel model) throws CannotRetrieveDataException
    {
        assert model != null : "Tried to apply a null Schema Model";
        // The catalog is passed as null, so LoadSchemaObjsTask compares only the schema and the
        // current package.
        SchemaInfo newSchema = (SchemaInfo) model.getSelection();
        if (newSchema != null)
            m_monitor.startTask(new LoadSchemaObjsTask(null, newSchema, m_model.getPackage()), getLoadingTaskString(),
                    getLoadingString());
    }

    /**
     * Starts loading the schema objects of the package selected in the picker.
     */
    void applyPackageModel(FilteredPickerModel model) throws CannotRetrieveDataException
    {
        assert model != null : "Tried to apply a null Package Model";
        PackageInfo newPackage = null;
        // Unlike the catalog and schema pickers, any selection that is not a PackageInfo is
        // treated as no selection instead of failing a cast.
        if(model.getSelection() instanceof PackageInfo)
            newPackage = (PackageInfo) model.getSelection();
        if (newPackage != null)
            m_monitor.startTask(new LoadSchemaObjsTask(null, m_model.getSchema(), newPackage), getLoadingTaskString(),
                    getLoadingString());
    }

    /**
     * This will update the description of the selected entity in a schema.
     */
    @Override
    public void selectionChanged(FilteredListEvent e)
    {
        assert (e != null) : "Sent a null event to selectionChanged";

        // Only the single selected value is described. With no selection, "" is sent, and the
        // dialog still shows its prefix.
        Object selectedVal = e.getFilteredList().getSelectedValue();
        m_view.onControlChange(ControlID.DESCRIPTION_TEXT, true, 
                (selectedVal != null) ? m_model.getDescription(selectedVal) : "");
    }

    /**
     * Called when a choice is made in the schema object list.
     */
    @Override
    public abstract void choiceMade(FilteredListEvent e);

    @Override
    public void canceled(FilteredListEvent e)
    {
        // Cancelling from the list closes the dialog through the view.
        close();
    }

    /**
     * This is a class which centralizes the UI changes for the controller when loading information
     */
    private abstract class ShowSchemaObjsProgressTask extends ProgressTask
    {

        /**
         * Set by LoadSchemaObjsTask.execute and read when that task completes. It stays null if
         * execute finds nothing changed.
         */
        Collection m_schemaObjects;

        /**
         * With ena false, every control is disabled. With ena true, each selector is enabled only
         * if the model has values for it. No value is sent with these updates.
         */
        private void enableControls(boolean ena)
        {
            if (m_model.supportsCatalogs())
            {
                m_view.onControlChange(ControlID.CATALOG_TEXT, m_model.hasCatalogs() && ena, null);
                m_view.onControlChange(ControlID.CATALOG_SELECT_BUTTON, m_model.hasCatalogs() && ena, null);
            }
            m_view.onControlChange(ControlID.SCHEMA_TEXT, m_model.hasSchemas() && ena, null);
            m_view.onControlChange(ControlID.SCHEMA_SELECT_BUTTON, m_model.hasSchemas() && ena, null);
            if (m_model.supportsPackages())
            {
                m_view.onControlChange(ControlID.PACKAGE_TEXT, m_model.hasPackages() && ena, null);
                m_view.onControlChange(ControlID.PACKAGE_SELECT_BUTTON, m_model.hasPackages() && ena, null);
            }
            m_view.onControlChange(ControlID.SCHEMA_OBJECT_LIST, ena, null);
            m_view.onControlChange(ControlID.REFRESH_BUTTON, ena, null);

            // Must name the same button pair the dialog registered for its selection mode, or the
            // lookup's assert fails.
            if (m_model.supportsMultiSelect())
            {
                m_view.onControlChange(ControlID.ADD_BUTTON, ena, null);
                m_view.onControlChange(ControlID.CLOSE_BUTTON, ena, null);
            }
            else
            {
                m_view.onControlChange(ControlID.OK_BUTTON, ena, null);
                m_view.onControlChange(ControlID.CANCEL_BUTTON, ena, null);
            }
        }

        /**
         * Do some updating before the task begins executing.
         */
        @Override
        public void updateUIBefore()
        {
            // Disabling first stops the user from starting a second load or picking while a task
            // runs.
            enableControls(false);
        }

        @Override
        public void updatedUIAfterError(Exception ex)
        {
            enableControls(true);
        }

        @Override
        public void updateUIAfterCancel()
        {
            enableControls(true);
        }

        @Override
        public void updateUIAfterComplete()
        {
            enableControls(true);
        }
    }

    /**
     * This is the class which does the work of loading schema object information for a new Catalog, Schema or
     * Package selection. It disables the controls while running and then loads the list of Schema Objects based on
     * the new selection.
     * 
     */
    private class LoadSchemaObjsTask extends ShowSchemaObjsProgressTask
    {

        private CatalogInfo m_newCatalog;
        private SchemaInfo  m_newSchema;
        private PackageInfo m_newPackage;

        /**
         * Stays null unless execute found a changed selection. updateUIAfterComplete uses that
         * null as the sign that the model needs no update.
         */
        private ShowSchemaObjsDlgModel.SchemaObjsHelper m_schemaObjsHelper;

        private LoadSchemaObjsTask(CatalogInfo newCatalog, SchemaInfo newSchema, PackageInfo newPackage)
        {
            super();

            // A schema is required. In execute, a null catalog or package skips that comparison.
            assert (newSchema != null) : "There needs to be at least a schema in this Task";

            m_newCatalog = newCatalog;
            m_newSchema = newSchema;
            m_newPackage = newPackage;
        }

        @Override
        public void execute(ProgressNotifier notifier) throws SQLException
        {
            // A load starts only if some given value's name differs from the model's. For example,
            // with current schema "A" and new schema "B", a new list is fetched; if the picker
            // returns "A" again, nothing is fetched.
            if (((m_newSchema != null) && (!m_newSchema.getName().equals(m_model.getSchema().getName()))) || 
                ((m_newCatalog != null) && !m_newCatalog.getName().equals(m_model.getCatalog().getName())) ||
                ((m_newPackage != null) && !m_newPackage.getName().equals(m_model.getPackage().getName())))
            {
                // The helper fetches the list while the task runs but does not touch the model
                // yet.
                m_schemaObjsHelper = m_model.getSchemaObjsHelper(m_newCatalog, m_newSchema, m_newPackage);
                m_schemaObjects = m_schemaObjsHelper.getSchemaObjsList();
            }
        }

        @Override
        public void updateUIAfterComplete()
        {
            // Store the new selection in the model and show it.
            if (m_schemaObjsHelper != null)
            {
                // The choice is saved only on completion, so a failed or cancelled load leaves the
                // model's catalog, schema and package unchanged.
                m_schemaObjsHelper.saveIntoModel();

                if (m_model.supportsCatalogs())
                    m_view.onControlChange(ControlID.CATALOG_TEXT, true, m_model.getCatalog());
                m_view.onControlChange(ControlID.SCHEMA_TEXT, true, m_model.getSchema());
                if (m_model.supportsPackages())
                    m_view.onControlChange(ControlID.PACKAGE_TEXT, true, m_model.getPackage());
            }

            // The list is sent first, then super enables the controls again.
            m_view.onControlChange(ControlID.SCHEMA_OBJECT_LIST, true, m_schemaObjects);
            super.updateUIAfterComplete();
        }
    }

    /**
     * This is the code which will be used to either init or refresh the schema object information. This task is
     * different from the LoadSchemaObjsTask in that the values for a particular schema are already stored in the
     * model and the change does not go through the SchemaObjsHelper
     * 
     */
    protected class RefreshOrInitProgressTask extends ShowSchemaObjsProgressTask
    {

        /**
         * True for the first load, false for a refresh. It controls what cancelling does and is
         * passed to the model.
         */
        private final boolean m_isInit;
        private Collection    m_items;

        private RefreshOrInitProgressTask(boolean isInit)
        {
            super();
            m_isInit = isInit;
        }

        @Override
        public void execute(ProgressNotifier notifier) throws Exception
        {
            // The model reads its stored selection; nothing is saved back, unlike
            // LoadSchemaObjsTask.
            m_items = m_model.getCurrentSchemaObjs(m_isInit);
        }

        @Override
        public void updateUIAfterCancel()
        {
            // A cancelled first load leaves no list to show, so the dialog closes. A cancelled
            // refresh keeps the old list and enables the controls again.
            if (m_isInit)
            {
                ShowSchemaObjsDlgController.this.close();
            }
            else
            {
                super.updateUIAfterCancel();
            }
        }

        @Override
        public void updateUIAfterComplete()
        {
            // The loaded items are sent to the list, and then super enables the controls.
            m_view.onControlChange(ControlID.SCHEMA_OBJECT_LIST, true, m_items);
            super.updateUIAfterComplete();
        }

    }

    /**
     * ID of each small control in ShowSchemaObjsDlg
     */
    static class ControlID
    {
        // Grouping 1.
        static final ControlID CATALOG_TEXT          = new ControlID("CATALOG_TEXT");
        static final ControlID CATALOG_SELECT_BUTTON = new ControlID("CATALOG_SELECT_BUTTON");
        // Grouping 2.
        static final ControlID SCHEMA_TEXT           = new ControlID("SCHEMA_TEXT");
        static final ControlID SCHEMA_SELECT_BUTTON  = new ControlID("SCHEMA_SELECT_BUTTON");
        // Grouping 3.
        static final ControlID PACKAGE_TEXT          = new ControlID("PACKAGE_TEXT");
        static final ControlID PACKAGE_SELECT_BUTTON = new ControlID("PACKAGE_SELECT_BUTTON");

        // List of schema objects
        static final ControlID SCHEMA_OBJECT_LIST    = new ControlID("SCHEMA_OBJECT_LIST");

        /**
         * Used for the label that describes the current list selection.
         */
        static final ControlID DESCRIPTION_TEXT      = new ControlID("DESCRIPTION_TEXT");

        // Buttons.
        static final ControlID ADD_BUTTON            = new ControlID("ADD_BUTTON");
        static final ControlID OK_BUTTON             = new ControlID("OK_BUTTON");
        static final ControlID CANCEL_BUTTON         = new ControlID("CANCEL_BUTTON");
        static final ControlID CLOSE_BUTTON          = new ControlID("CLOSE_BUTTON");
        static final ControlID REFRESH_BUTTON        = new ControlID("REFRESH_BUTTON");

        /**
         * Returned by toString, so the lookup's assert message names the missing control.
         */
        private final String   m_controlName;

        /**
         * The constructor is private, so only the constants above exist. equals and hashCode are
         * not overridden, so map lookups match by identity.
         */
        private ControlID(String controlName)
        {
            m_controlName = controlName;
        }

        @Override
        public String toString()
        {
            return m_controlName;
        }
    }
}
