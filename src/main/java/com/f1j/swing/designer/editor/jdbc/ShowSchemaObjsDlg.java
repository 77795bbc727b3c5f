/*
 * Builds the resizable Swing dialog that lists schema objects and sends every button action and
 * list event to a ShowSchemaObjsDlgController. The controller drives the dialog back only through
 * the inner ControllerView. The constructor gives the controller this view and a progress monitor.
 * initLayout and createCustomControl keep only the controls that the construction flags allow, and
 * they register each kept control in m_controlMap under its ControlID. The controller later finds
 * controls by their ControlID, so a control it names must have been registered. A picker is shown,
 * and as soon as show() returns its model is handed back to the controller.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.stdgui.designer.editor.jdbc.Resources;
import com.f1j.swing.designer.Colors;
import com.f1j.swing.designer.editor.jdbc.ShowSchemaObjsDlgController.ControlID;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.FilteredList;
import com.f1j.swing.tools.FilteredListWildcardFilter;
import com.f1j.swing.tools.FilteredPickerDlg;
import com.f1j.swing.tools.FilteredPickerModel;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.progress.ProgressTaskMonitorImpl;
import com.f1j.util.Group;
import com.f1j.util.RscDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Base dialog for listing schema objects such as tables or views.
 * 
 */
abstract class ShowSchemaObjsDlg extends Dialog
{

    /**
     * Logs exceptions caught in actionPerformed and in the picker callbacks before showError
     * displays them.
     */
    private final static Logger s_logger = new Logger();

    /**
     * Receives every user action from this dialog and updates the dialog only through
     * ControllerView.
     */
    private final ShowSchemaObjsDlgController m_controller;

    /**
     * Holds only the controls kept by initLayout plus the list built in createCustomControl.
     * getComponentFromControlID asserts that any ID asked for is present here.
     */
    private final Map<ControlID, JComponent> m_controlMap = new HashMap<ControlID, JComponent>();

    private JButton                          m_addButton;
    private JButton                          m_okButton;
    private JButton                          m_closeButton;
    private JButton                          m_cancelButton;
    private JButton                          m_refreshButton;
    private JButton                          m_catalogSelectButton;
    private JButton                          m_schemaSelectButton;
    private JButton                          m_packageSelectButton;
    private FilteredList                     m_schemaObjsList;

    /**
     * These four flags are fixed at construction and decide which buttons and field groups survive
     * initLayout.
     */
    private final boolean                    m_supportsMultiSelect;
    private final boolean                    m_supportsCatalogs;
    private final boolean                    m_supportsPackages;
    private final boolean                    m_useTablesDlgTitle;

    ShowSchemaObjsDlg(Component parent, Group group, ShowSchemaObjsDlgController controller,
            boolean supportsMultiSelect, boolean supportsCatalogs, boolean supportsPackages,
            boolean useTablesDlgTitle)
    {
        // Passes true as the modal flag. The numeric arguments and the group's resources go
        // straight to the base Dialog.
        super(parent, null, group, Resources.lockAndGetResources(group), true,
                1073741907, 1073741907);
        m_supportsMultiSelect = supportsMultiSelect;
        m_supportsCatalogs = supportsCatalogs;
        m_supportsPackages = supportsPackages;
        m_useTablesDlgTitle = useTablesDlgTitle;

        setResizable(true);               // Dialog resizable
        setSaveSize(true);
        m_controller = controller;
        // setView and setMonitor must run before the controller's init, which asserts that both
        // are set. setView also takes the controller's resources from this view's group.
        m_controller.setView(new ControllerView());
        m_controller.setMonitor(new ProgressTaskMonitorImpl(this, group, true));
        // DO_NOTHING_ON_CLOSE stops Swing from closing the window itself, so the close box goes
        // through the controller like the Close button does.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                m_controller.close();
            }
        });
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();

        // All four end buttons are fetched. The pair that does not fit the selection mode is then
        // removed from its parent and never registered.
        m_addButton = getJButton(1073872948);
        m_closeButton = getJButton(1073872949);
        m_okButton = getJButton(1073872902);
        m_cancelButton = getJButton(1073872903);

        // With multi-select, Add keeps the dialog open and Close ends it. Otherwise OK adds the
        // selection and closes, and Cancel closes.
        if (m_supportsMultiSelect)
        {
            m_controlMap.put(ControlID.ADD_BUTTON, m_addButton);
            m_controlMap.put(ControlID.CLOSE_BUTTON, m_closeButton);
            m_okButton.getParent().remove(m_okButton);
            m_cancelButton.getParent().remove(m_cancelButton);
        }
        else
        {
            m_controlMap.put(ControlID.OK_BUTTON, m_okButton);
            m_controlMap.put(ControlID.CANCEL_BUTTON, m_cancelButton);
            m_addButton.getParent().remove(m_addButton);
            m_closeButton.getParent().remove(m_closeButton);
        }

        // use either the tables or the views title
        if (m_useTablesDlgTitle)
            setTitle(getResources().getString(1073741918));
        else
            setTitle(getResources().getString(1073741919));

        // The refresh button is kept in both modes.
        m_refreshButton = getJButton(1073872946);
        m_controlMap.put(ControlID.REFRESH_BUTTON, m_refreshButton);

        // Grouping 1.
        m_catalogSelectButton = getJButton(1073872931);
        JTextField catField = getJTextField(1073872930);
        // When catalogs are supported, the field is read-only and not focusable, so its text can
        // change only through the catalog picker.
        if (m_supportsCatalogs)
        {
            catField.setEditable(false);
            catField.setFocusable(false);
            catField.setOpaque(false);
            m_controlMap.put(ControlID.CATALOG_TEXT, catField);
            m_controlMap.put(ControlID.CATALOG_SELECT_BUTTON, m_catalogSelectButton);
        }
        else
        {
            // remove the stuff associated with Catalogs
            m_catalogSelectButton.getParent().remove(m_catalogSelectButton);
            catField.getParent().remove(catField);
            Label catalogLabel = getLabel(1073872929);
            catalogLabel.getParent().remove(catalogLabel);
        }

        // Grouping 2.
        m_schemaSelectButton = getJButton(1073872935);
        // The schema group is never removed, so the schema field and its button are always
        // registered.
        JTextField schemaText = getJTextField(1073872934);
        schemaText.setEditable(false);
        schemaText.setFocusable(false);
        schemaText.setOpaque(false);

        m_controlMap.put(ControlID.SCHEMA_TEXT, schemaText);
        m_controlMap.put(ControlID.SCHEMA_SELECT_BUTTON, m_schemaSelectButton);

        // Grouping 3.
        m_packageSelectButton = getJButton(1073872939);
        JTextField packageText = getJTextField(1073872938);
        if (m_supportsPackages)
        {
            packageText.setEditable(false);
            packageText.setFocusable(false);
            packageText.setOpaque(false);
            m_controlMap.put(ControlID.PACKAGE_TEXT, packageText);
            m_controlMap.put(ControlID.PACKAGE_SELECT_BUTTON, m_packageSelectButton);
        }
        else
        {
            m_packageSelectButton.getParent().remove(m_packageSelectButton);
            packageText.getParent().remove(packageText);
            Label packageLabel = getLabel(1073872937);
            packageLabel.getParent().remove(packageLabel);
        }

        // The description label is registered. ControllerView adds a resource prefix to any text
        // sent to it.
        Label description = getLabel(1073872943);
        m_controlMap.put(ControlID.DESCRIPTION_TEXT, description);
    }

    @Override
    public void init() throws Throwable
    {
        // The controller's init reads controls from m_controlMap, so it is called after the
        // dialog's own init.
        super.init();
        m_controller.init();
    }

    @Override
    public JComponent createCustomControl(RscDialog rc)
    {
        // The schema-object list is built here, not in initLayout. It is registered and the
        // controller listens to it for selection, choice and cancel events.
        if (rc.m_nID == 1073872942)
        {
            m_schemaObjsList = new FilteredList(Colors.borderColor(), getGroup(),
                    new FilteredListWildcardFilter(), getResources().getString(1073741920),
                    m_supportsMultiSelect);
            m_controlMap.put(ControlID.SCHEMA_OBJECT_LIST, m_schemaObjsList);
            m_schemaObjsList.addFilteredListListener(m_controller);
            m_schemaObjsList.setBorder(BorderFactory.createLineBorder(Colors.borderColor()));

            return m_schemaObjsList;
        }
        return super.createCustomControl(rc);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Any exception the controller throws is logged and shown, so it does not leave the event
        // handler.
        try
        {
            Object source = e.getSource();
            if (source == m_cancelButton)
            {
                cancelClicked();
            }
            else if (source == m_closeButton)
            {
                m_controller.close();
            }
            else if (source == m_addButton)
            {
                // Add passes every selected value; an empty selection adds nothing.
                m_controller.add(m_schemaObjsList.getSelectedValues());
            }
            else if (source == m_okButton)
            {
                // OK adds the selected values before closing, so they reach the model first.
                m_controller.add(m_schemaObjsList.getSelectedValues());
                m_controller.close();
            }
            else if (source == m_refreshButton)
            {
                m_controller.refresh();
            }
            else if (source == m_catalogSelectButton)
            {
                m_controller.selectCatalog();
            }
            else if (source == m_schemaSelectButton)
            {
                m_controller.selectSchema();
            }
            else if (source == m_packageSelectButton)
            {
                m_controller.selectPackage();
            }
            else
            {
                // Events from sources this dialog does not handle go to the base Dialog.
                super.actionPerformed(e);
            }
        }
        catch (Exception ex)
        {
            s_logger.logException(ex);
            showError(ex);
        }

    }

    /**
     * show() returns before the caller reads the model's selection.
     */
    private void showPickerDialog(FilteredPickerModel model, String title)
    {
        (new FilteredPickerDlg(this, getGroup(), Colors.borderColor(), title, model, false)).show();
    }

    private JComponent getComponentFromControlID(ControlID controlID)
    {
        // The assert runs only when assertions are enabled. Without it, an unregistered ID gives
        // null from the map.
        assert (m_controlMap.containsKey(controlID)) : "Tried to get component " + controlID.toString() + " from unlisted property";
        return m_controlMap.get(controlID);
    }

    /**
     * Carries out the controller's requests on this dialog: control updates, closing and picker
     * display.
     */
    private class ControllerView implements ShowSchemaObjsView
    {
        @Override
        public void onControlChange(ControlID id, boolean enabled, Object value)
        {
            // The prefix is added for any non-null value, including "". For example, when nothing
            // is selected the controller sends "", and the label then shows the prefix alone.
            if ((id == ControlID.DESCRIPTION_TEXT) && (value != null))
            {
                value = ShowSchemaObjsDlg.this.getResources().getString(1073741908) + value.toString();
            }

            JComponent cntl = getComponentFromControlID(id);
            // The base Dialog's setControl applies the enabled state and the value to the
            // looked-up component.
            setControl(cntl, enabled, value);
        }

        /**
         * close this dialog (called only by the controller )
         * 
         */
        @Override
        public void close()
        {
            // The dialog is hidden, then disposed. The controller reaches this through its
            // close().
            ShowSchemaObjsDlg.this.setVisible(false);
            ShowSchemaObjsDlg.this.dispose();
        }

        @Override
        public Group getGroup()
        {
            return ShowSchemaObjsDlg.this.getGroup();
        }

        @Override
        public void showCatalogPicker(FilteredPickerModel model)
        {
            // The catalog model is applied right after the picker returns. The controller starts
            // no load if the model's selection is null.
            showPickerDialog(model, ShowSchemaObjsDlg.this.getResources().getString(1073741909));

            try
            {
                // Exceptions from starting the load are logged and shown here, because this call
                // is not inside actionPerformed's handler.
                m_controller.applyCatalogModel(model);
            }
            catch (Exception ex)
            {
                s_logger.logException(ex);
                showError(ex);
            }
        }

        @Override
        public void showSchemaPicker(FilteredPickerModel model)
        {
            // The schema model is applied the same way; a null selection starts no load.
            showPickerDialog(model, ShowSchemaObjsDlg.this.getResources().getString(1073741910));

            try
            {
                m_controller.applySchemaModel(model);
            }
            catch (Exception ex)
            {
                s_logger.logException(ex);
                showError(ex);
            }
        }

        @Override
        public void showPackagePicker(FilteredPickerModel model)
        {
            // Same as the catalog picker. A selection that is not a PackageInfo starts no load.
            showPickerDialog(model, ShowSchemaObjsDlg.this.getResources().getString(1073741911));

            try
            {
                m_controller.applyPackageModel(model);
            }
            catch (Exception ex)
            {
                s_logger.logException(ex);
                showError(ex);
            }

        }
    }

}
