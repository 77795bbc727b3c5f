/*
 * Builds a panel for picking a JDBC driver template and filling in its connection fields. Each
 * template gets its own card in a CardLayout, and every card's template combo shares one model, so
 * a pick in any card switches them all. The controller is given an inner view object, through
 * which it builds the cards, pushes field text, enabled states and selections, and shows dialogs.
 * Action and document events from the controls are passed back to the controller. Cards are handed
 * to the controller as driver info sources when settings are applied or a connection is tested. A
 * lookup of an unknown template falls back to the generic card.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.source.JDBCAdvancedPropertiesModel;
import com.f1j.data.source.JDBCPropertyModel;
import com.f1j.data.source.JDBCPropertyModel.DriverDescriptor;
import com.f1j.data.source.JDBCPropertyModel.FieldDescriptor;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Container;
import com.f1j.swing.tools.JPasswordField;
import com.f1j.swing.tools.MultiPanel;
import com.f1j.swing.tools.NumberTextField;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;
import com.f1j.util.StringHelpers;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * The graphical jdbc connection property panel.
 */

public class JDBCPropertyPanel extends MultiPanel
{

    public JDBCPropertyPanel(JBook a_jBook, Container container, RscBase a_rscbase,
                      JDBCPropertyController a_controller)
    {
        super(container, a_rscbase, 1073742142);

        // m_genericName and the prompt map are set before setupView, because createDriverUI and
        // getPrompt read them whenever the controller builds the driver cards.
        m_controller = a_controller;
        m_jBook = a_jBook;
        m_genericName = getResources().getString(1073742158);
        m_driverUnavailable = getResources().getString(1073742146);

        // Keys are field descriptor names; getPrompt uses this map only when a descriptor carries
        // no prompt of its own.
        m_localizedPromptMap = new HashMap();
        m_localizedPromptMap.put("host", a_rscbase.getString(1073742149));
        m_localizedPromptMap.put("port", a_rscbase.getString(1073742150));
        m_localizedPromptMap.put("sid", a_rscbase.getString(1073742151));
        m_localizedPromptMap.put("database", a_rscbase.getString(1073742152));
        m_localizedPromptMap.put("user", a_rscbase.getString(1073742153));
        m_localizedPromptMap.put("password", a_rscbase.getString(1073742154));
        m_localizedPromptMap.put("driver", a_rscbase.getString(1073742155));
        m_localizedPromptMap.put("databaseurl", a_rscbase.getString(1073742156));
        m_localizedPromptMap.put("servername", a_rscbase.getString(1073742157));

        m_controller.setupView(new ControllerPropertyView());
    }

    /**
     * Prefers the editor's current item over the selected item, so text the user has typed is read
     * even when it is not a list entry. A null or empty editor text falls back to the selection,
     * and a null combo yields "". Both values are cast to String.
     */
    private static String getText(JComboBox a_cmb)
    {
        String text = "";
        if (a_cmb != null)
        {
            text = (String) a_cmb.getEditor().getItem();
            if (StringHelpers.isNullOrEmpty(text))
            {
                text = (String) a_cmb.getSelectedItem();
            }
        }
        return text;
    }

    /**
     * Perform general initialization after layout is complete.
     */
    protected void afterInitLayout()
    {
        // The superclass layout runs first, then the controller loads its data, and only then is
        // the edit listener attached.
        super.afterInitLayout();
        m_controller.initData();
        // Requires that some card has a DRIVERS field, since m_genericDriverCombo is only assigned
        // when createComponent builds one.
        JTextField textField = (JTextField) m_genericDriverCombo.getEditor().getEditorComponent();
        textField.getDocument().addDocumentListener(new DocumentListener());
    }

    /**
     * Handle events for the property panel
     * @param a_event ActionEvent - the event to handle
     */
    public void actionPerformed(ActionEvent a_event)
    {
        // Template combos are recognised by their action command rather than by source, because
        // there is one such combo per card.
        if (a_event.getActionCommand().equals(DRIVER_SELECTION_ACTION))   // User has selected a different driver
        {
            String selectedDriver = (String) m_driverComboBoxModel.getSelectedItem();
            // The source combo's font is updated before the controller switches templates, so an
            // unavailable template shows greyed italic text in the closed combo.
            setDriverTemplateComboFont((Component) a_event.getSource(),
                                       m_controller.isDriverTemplateTextEnabled(selectedDriver));
            m_controller.selectDriver(selectedDriver);
        }
        else if (a_event.getSource() == m_genericDriverCombo)
        {
            // Sends the generic driver text together with the current database URL text, each read
            // by getText so typed but uncommitted text counts.
            m_controller.setGenericDriver(getText(m_genericDriverCombo),
                                          getText(m_genericDatabaseCombo));
        }
        else if (a_event.getSource() == m_advPropertiesCheckBox)
        {
            m_controller.setUseProperties(m_advPropertiesCheckBox.isSelected());
        }
        else if (a_event.getSource() == m_editProperties)
        {
            m_controller.editProperties();
        }
        else if (a_event.getSource() == m_testButton)
        {
            m_controller.testConnection(getDriverPanel(m_driverComboBoxModel.getSelectedItem()));
        }
        // Every event, handled here or not, is also passed on to the superclass.
        super.actionPerformed(a_event);
    }

    /**
     * Create custom controls for the data source properties panel.
     * @param a_dialog - The Rsc dialog object
     * @return JComponent - The custom control.
     */
    public JComponent createCustomControl(RscDialog a_dialog)
    {
        // For this control ID the card panel is returned; m_panel stays null until the view's
        // createDriverUI has run.
        if ((a_dialog.m_nID == 1073873182))
        {
            return m_panel;
        }
        else
        {
            return super.createCustomControl(a_dialog);
        }
    }

    /**
     * Perform initialization of the various controls in the main property page
     */
    protected void initLayout()
    {
        super.initLayout();

        // The buttons are looked up only after the superclass layout has created the dialog's
        // controls.
        m_editProperties = getJButton(1073873187);
        m_advPropertiesCheckBox = getJCheckBox(1073873185);
        m_testButton = getJButton(1073873188);
        m_testButton.setVisible(m_controller.showTestConnection());
    }

    /**
     * Passes the card for the current template, or the generic card if none matches, to the
     * controller, which reads its values.
     */
    public void set() throws Exception
    {
        DriverPanel selectedDriverPanel = getDriverPanel(m_driverComboBoxModel.getSelectedItem());
        m_controller.set(selectedDriverPanel);
    }

    public void test()
    {
        m_controller.testConnection(getDriverPanel(m_driverComboBoxModel.getSelectedItem()));
    }

    /**
     * Action command given to every card's template combo, so template changes can be told apart
     * from other combo events that reach the same listener.
     */
    private static final String DRIVER_SELECTION_ACTION = "Driver Action";

    private JPanel m_panel = null;

    /**
     * One model shared by all cards' template combos. Its entries double as card names in m_panel
     * and as keys in m_driverPanelMap.
     */
    private DefaultComboBoxModel m_driverComboBoxModel = new DefaultComboBoxModel();
    private final JDBCPropertyController m_controller;

    private JComboBox m_genericDatabaseCombo = null;
    private JComboBox m_genericDriverCombo = null;
    private JCheckBox m_advPropertiesCheckBox;
    private JButton m_editProperties;
    private JButton m_testButton;
    private final Map m_localizedPromptMap;
    /**
     * Maps displayed template name to its card; the generic template is stored under
     * m_genericName, which getDriverPanel uses as the fallback key.
     */
    private final Map m_driverPanelMap = new HashMap();
    private final JBook m_jBook;
    private final String m_genericName;
    final private String m_driverUnavailable;

    /**
     * Lets the controller drive this panel: it builds cards, fills and enables fields, switches
     * templates and shows errors, messages and the advanced properties dialog.
     */
    private class ControllerPropertyView implements JDBCPropertyController.JDBCPropertyView
    {
        public void createDriverUI(DriverDescriptor[] a_driverDescriptors)
        {
            m_panel = new JPanel(new CardLayout());
            for (int i = 0; i < a_driverDescriptors.length; i++)
            {
                // A template named "generic" is shown and keyed under the localized generic name.
                // For example, templates "generic" and "X" give entries m_genericName and "X", and
                // cards named the same.
                String driverName = a_driverDescriptors[i].getDriverTemplateName().equals("generic") ?
                        m_genericName : a_driverDescriptors[i].getDriverTemplateName();
                // DefaultComboBoxModel selects the first element added to an empty model, so after
                // this loop the first template is selected.
                m_driverComboBoxModel.addElement(driverName);
                DriverPanel driverPanel = new DriverPanel(driverName, m_driverComboBoxModel,
                                                          a_driverDescriptors[i].getFieldDescriptors());
                m_driverPanelMap.put(driverName, driverPanel);
                m_panel.add(driverPanel, driverName);
            }
        }

        public String getLocalizedString(int a_id)
        {
            return JDBCPropertyPanel.this.getResources().getString(a_id);
        }

        public String getLocalizedGenericString()
        {
            return m_genericName;
        }

        public void repopulateDatabaseURLs(String[] a_databases, String a_databaseURLText)
        {
            // The list is cleared and refilled every time. The URL text is applied only when it is
            // non-empty, so null or "" leaves the combo's own default selection.
            m_genericDatabaseCombo.removeAllItems();
            if (a_databases != null)
            {
                for (int i = 0; i < a_databases.length; i++)
                {
                    m_genericDatabaseCombo.addItem(a_databases[i]);
                }
            }

            if ((a_databaseURLText != null) && (a_databaseURLText.length() > 0))
            {
                m_genericDatabaseCombo.setSelectedItem(a_databaseURLText);
            }
        }

        public void showDriverTemplate(String a_template)
        {
            // The card is shown by name, and the shared model is then set to the same name so
            // every template combo agrees with the visible card.
            CardLayout cardLayout = (CardLayout) m_panel.getLayout();
            cardLayout.show(m_panel, a_template);
            m_driverComboBoxModel.setSelectedItem(a_template);
        }

        public void selectAdvancedProperties(boolean a_value)
        {
            m_advPropertiesCheckBox.setSelected(a_value);
        }

        public void enablePropertiesUI(boolean a_value)
        {
            m_editProperties.setEnabled(a_value);
        }

        public void setFieldEnabled(String a_driver, String a_fieldName, boolean a_enabled)
        {
            // Unknown driver names resolve to the generic card; nothing happens only if no generic
            // card exists either.
            DriverPanel driverPanel = getDriverPanel(a_driver);
            if (driverPanel != null)
            {
                driverPanel.enableField(a_fieldName, a_enabled);
            }
        }

        public void updateFields()
        {
            Object selectedDriver = m_driverComboBoxModel.getSelectedItem();
            // If nothing is selected the first entry is used. On an empty model both are null, and
            // getDriverPanel then falls back to the generic card.
            selectedDriver = selectedDriver != null ? selectedDriver : m_driverComboBoxModel.getElementAt(0);
            DriverPanel selectedDriverPanel = JDBCPropertyPanel.this.getDriverPanel(selectedDriver);
            m_controller.update(selectedDriverPanel);
        }

        public void setFieldText(String a_driver, String a_fieldName, String a_text)
        {
            DriverPanel driverPanel = getDriverPanel(a_driver);
            if (driverPanel != null)
            {
                driverPanel.setFieldText(a_fieldName, a_text);
            }
        }

        public void showError(Exception a_e)
        {
            JDBCPropertyPanel.this.showError(a_e);
        }

        public void showMessage(String a_message)
        {
            JDBCPropertyPanel.this.showMessage(a_message);
        }

        /**
         * If building the dialog throws SQLException, the error is shown and no dialog opens. The
         * properties are applied only after show returns and the dialog was not canceled, using
         * the generic driver editor's current text.
         */
        public void showEditProperties(JDBCAdvancedPropertiesModel a_model)
        {
            JDBCAdvancedPropertiesDlg dlg = null;
            try
            {
                dlg = new JDBCAdvancedPropertiesDlg(JDBCPropertyPanel.this, m_jBook, a_model);
            }
            catch (SQLException e)
            {
                showError(e);
            }
            if (dlg != null)
            {
                dlg.show();
                if (!dlg.wasCanceled())
                {
                    m_controller.applyProperties(a_model, m_genericDriverCombo.getEditor().getItem().toString());
                }
            }
        }
    }

    /**
     * Looks up the card by template name. Any miss, including a null key, returns the generic
     * card, which is null only if no generic template was created.
     */
    private DriverPanel getDriverPanel(Object a_object)
    {
        DriverPanel result = (DriverPanel)m_driverPanelMap.get(a_object);
        if (result == null)
        {
            result = (DriverPanel)m_driverPanelMap.get(m_genericName);
        }
        return result;
    }

    /**
     * One card per driver template: the template combo on top, then a row per field descriptor.
     * Each control is stored under its descriptor so values can be read and set by field name.
     */
    private class DriverPanel extends JPanel implements JDBCPropertyModel.DriverInfoSource
    {
        private JComboBox m_driverTemplateCombo = null;

        private final Map m_controlMap = new HashMap();
        private final String m_driverName;

        private DriverPanel(String a_driverName, ComboBoxModel a_model, FieldDescriptor[] a_fieldDescriptors)
        {
            m_driverName = a_driverName;
            initComponents(a_model, a_fieldDescriptors);
        }

        public String getDriver()
        {
            return m_driverName;
        }

        /**
         * Builds a field name to value map from every control. Text fields give their text; combos
         * go through getText, so the typed editor text wins over the selection.
         */
        public Map getDescriptorValueMap()
        {
            Map result = new HashMap();
            for (Iterator descriptors = m_controlMap.keySet().iterator(); descriptors.hasNext(); )
            {
                FieldDescriptor descriptor = (FieldDescriptor) descriptors.next();
                Component component = (Component)m_controlMap.get(descriptor);
                String value;
                if (component instanceof JTextField)
                {
                    value = ((JTextField)m_controlMap.get(descriptor)).getText();
                }
                else
                {
                    value = getText((JComboBox)component);
                }
                result.put(descriptor.getName(), value);
            }
            return result;
        }

        /**
         * Set the text value of the control on the panel associated with the field name.
         * This method does nothing if an associated control for the field cannot be found.
         *
         * @param a_fieldName String - Name of the field to set the text value against.
         * @param a_value String - the new value
         */
        public void setFieldText(String a_fieldName, String a_value)
        {
            FieldDescriptor descriptor = getFieldDescriptor(a_fieldName);
            if (descriptor != null)
            {
                setControlValue(descriptor, a_value);
            }
        }

        /**
         * Enable or disable the control on the panel associated with the field name, depending
         * on the value of a_enable.
         * This method does nothing if an associated control for the field cannot be found.
         *
         * @param a_fieldName String - Name of the field to enable or disable.
         * @param a_enable boolean - enable or disable the field
         */
        public void enableField(String a_fieldName, boolean a_enable)
        {
            FieldDescriptor descriptor = getFieldDescriptor(a_fieldName);
            if (descriptor != null)
            {
                setControlEnabled(descriptor, a_enable);
            }
        }

        /**
         * Return the field descriptor from the given field name.
         *
         * @param a_fieldName String the field name
         * @return FieldDescriptor descriptor with a matching name or null if there is no match
         */
        private FieldDescriptor getFieldDescriptor(String a_fieldName)
        {
            // Linear search over the descriptors by name. The else branch clears the variable so
            // that a loop ending without a match returns null; if two descriptors share a name,
            // the one returned depends on HashMap order.
            FieldDescriptor descriptor = null;
            for (Iterator iterator = m_controlMap.keySet().iterator(); iterator.hasNext(); )
            {
                descriptor = (FieldDescriptor) iterator.next();
                if (descriptor.getName().equals(a_fieldName))
                {
                    break;
                }
                else
                {
                    descriptor = null;
                }
            }
            return descriptor;
        }

        /**
         * Combos get the value as their selected item; any other control is assumed to be a
         * JTextField.
         */
        private void setControlValue(FieldDescriptor a_descriptor, String a_value)
        {
            Object control = m_controlMap.get(a_descriptor);
            if (control != null)
            {
                if (control instanceof JComboBox)
                {
                    ((JComboBox)control).setSelectedItem(a_value);
                }
                else
                {
                    ((JTextField)control).setText(a_value);
                }
            }
        }

        private void setControlEnabled(FieldDescriptor a_descriptor, boolean a_value)
        {
            Object control = m_controlMap.get(a_descriptor);
            if (control != null)
            {
                ((Component)control).setEnabled(a_value);
            }
        }

        /**
         * Construct the UI for this driver panel from the given field descriptors.
         */
        private void initComponents(ComboBoxModel a_model,
                                    FieldDescriptor[] a_fieldDescriptors)
        {
            // Three grid columns: label, control and note. Row 0 holds the template combo, and
            // descriptor i goes on row i+1, so two descriptors fill rows 1 and 2.
            setLayout(new BorderLayout());
            JPanel buttonPanel = new JPanel();

            buttonPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbcLeft = new GridBagConstraints();
            GridBagConstraints gbcRight = new GridBagConstraints();
            GridBagConstraints gbcNote = new GridBagConstraints();

            gbcLeft.gridy = 0;
            gbcLeft.gridx = 0;
            gbcLeft.weighty = 1;
            gbcLeft.weightx = 0;
            gbcLeft.fill = GridBagConstraints.NONE;
            gbcLeft.insets = new Insets(0, 0, 8, 6);
            gbcLeft.anchor = GridBagConstraints.WEST;


            gbcRight.gridy = 0;
            gbcRight.gridx = 1;
            gbcRight.weighty = 1;
            gbcRight.weightx = 1;
            gbcRight.fill = GridBagConstraints.BOTH;
            gbcRight.insets = new Insets(0, 0, 8, 6);
            gbcRight.anchor = GridBagConstraints.WEST;

            gbcNote.gridy = 0;
            gbcNote.gridx = 2;
            gbcNote.weighty = 1;
            gbcNote.weightx = 0;
            gbcNote.fill = GridBagConstraints.NONE;
            gbcNote.insets = new Insets(0, 0, 8, 0);
            gbcNote.anchor = GridBagConstraints.WEST;

            buttonPanel.add(new JLabel(getResources().getString(1073742143)),
                            gbcLeft);

            m_driverTemplateCombo = new JComboBox(a_model);

            // The font matches whichever template is selected in the shared model when this card
            // is built.
            setDriverTemplateComboFont(m_driverTemplateCombo,
                                       m_controller.isDriverTemplateTextEnabled((String)a_model.getSelectedItem()));

            m_driverTemplateCombo.setRenderer(new DriverTemplateComboRenderer());
            m_driverTemplateCombo.addActionListener(JDBCPropertyPanel.this);
            m_driverTemplateCombo.setActionCommand(DRIVER_SELECTION_ACTION);

            // The template combo spans the control and note columns. Width is reset to 1 so field
            // controls keep column 2 free for their notes.
            gbcRight.gridwidth = 2;
            buttonPanel.add(m_driverTemplateCombo, gbcRight);
            gbcRight.gridwidth = 1;

            for (int i = 0; i < a_fieldDescriptors.length; i++)
            {
                gbcLeft.gridy = i + 1;
                gbcRight.gridy = i + 1;
                gbcNote.gridy = i + 1;

                buttonPanel.add(new JLabel(getPrompt(a_fieldDescriptors[i])), gbcLeft);
                Component component = createComponent(a_fieldDescriptors[i]);
                // Registering the control under its descriptor is what makes it reachable from
                // getDescriptorValueMap, setFieldText and enableField.
                m_controlMap.put(a_fieldDescriptors[i], component);
                buttonPanel.add(component, gbcRight);
                // The note is "* " for a required field, followed by a localized prefix and the
                // default when one is given. A required field with default "x" reads "* " + prefix
                // + "x"; an optional field without a default gets an empty label.
                String defaultValue = "";
                if (a_fieldDescriptors[i].getDefaultValue() != null && a_fieldDescriptors[i].getDefaultValue().length() > 0)
                {
                    defaultValue = JDBCPropertyPanel.this.getResources().getString
                            (1073742145) + a_fieldDescriptors[i].getDefaultValue();
                }
                buttonPanel.add(new JLabel((a_fieldDescriptors[i].isRequired() ? "* " : "") + defaultValue), gbcNote);
            }
            add(buttonPanel, BorderLayout.NORTH);
        }

        /**
         * COMBOBOX, DRIVERS and DATABASE_URLS types become combo boxes; NUMERICFIELD, PASSWORD and
         * every other type become text fields. Each is wired to this panel as its listener.
         */
        private Component createComponent(FieldDescriptor a_descriptor)
        {
            Component result;
            if ((a_descriptor.getType() == JDBCPropertyModel.ControlType.COMBOBOX) ||
                    (a_descriptor.getType() == JDBCPropertyModel.ControlType.DRIVERS) ||
                    (a_descriptor.getType() == JDBCPropertyModel.ControlType.DATABASE_URLS))
            {
                JComboBox comboBox;
                if ((a_descriptor.getType() == JDBCPropertyModel.ControlType.DRIVERS) ||
                         (a_descriptor.getType() == JDBCPropertyModel.ControlType.DATABASE_URLS))
                {
                    if (a_descriptor.getType() == JDBCPropertyModel.ControlType.DRIVERS)
                    {
                        // Driver combo is filled with the controller's generic driver classes and
                        // kept as the panel-wide generic driver combo.
                        comboBox = new JComboBox(m_controller.getGenericDriverClasses());
                        m_genericDriverCombo = comboBox;
                    }
                    else
                    {
                        comboBox = new JComboBox();
                        // Assigned before the controller call below, because
                        // repopulateDatabaseURLs writes into this combo.
                        m_genericDatabaseCombo = comboBox;
                        // The URL list is seeded only if the driver combo was created first, so
                        // this depends on DRIVERS coming before DATABASE_URLS in the descriptors.
                        if (m_genericDriverCombo != null)
                        {
                            m_controller.setGenericDriver((String) m_genericDriverCombo.getSelectedItem(), null);
                        }
                    }
                    comboBox.setEditable(true);
                    // Editable combos take values[0] as their initial text when it is non-empty;
                    // getValues must hold at least one element.
                    if (a_descriptor.getValues()[0] != null && a_descriptor.getValues()[0].length() > 0)
                    {
                        comboBox.setSelectedItem(a_descriptor.getValues()[0]);
                    }
                }
                else
                {
                    comboBox = new JComboBox(a_descriptor.getValues());
                    // The descriptor's selected index is applied only when it is below the number
                    // of values.
                    if (a_descriptor.getSelected() < a_descriptor.getValues().length)
                    {
                        comboBox.setSelectedIndex(a_descriptor.getSelected());
                    }
                }
                comboBox.addActionListener(JDBCPropertyPanel.this);
                result = comboBox;
            }
            else
            {
                JTextField component;
                if (a_descriptor.getType() == JDBCPropertyModel.ControlType.NUMERICFIELD)
                {
                    NumberTextField tf = new NumberTextField(getGroup(), true);
                    tf.setHorizontalAlignment(JTextField.LEFT);
                    tf.setText(a_descriptor.getValues()[0]);
                    component = tf;
                }
                else
                {
                    if (a_descriptor.getType() == JDBCPropertyModel.ControlType.PASSWORD)
                    {
                        component = new JPasswordField(a_descriptor.getValues()[0]);
                    }
                    else
                    {
                        component = new JTextField(a_descriptor.getValues()[0]);
                    }
                }
                // Every kind of text field reports its edits to the enclosing panel.
                component.getDocument().addDocumentListener(JDBCPropertyPanel.this);

                result = component;
            }
            return result;
        }
    }

    /**
     * Set the font on the combo component based on the value of a_enabled.
     * A plain font means it is selectable, an italic one that it is unselectable.
     *
     * @param a_component the combo component to set the font
     * @param a_enabled boolean true implies set the driver template font
     * false implies set the unsupported driver font
     */
    private void setDriverTemplateComboFont(Component a_component, boolean a_enabled)
    {
        // Derives the font from the panel's font: plain with normal text colour when the template
        // is usable, italic with inactive text colour when it is not.
        if (a_enabled)
        {
            a_component.setForeground(SystemColor.textText);
            a_component.setFont(getFont().deriveFont(Font.PLAIN));
        }
        else
        {
            a_component.setForeground(SystemColor.textInactiveText);
            a_component.setFont(getFont().deriveFont(Font.ITALIC));
        }
    }

    /**
     * A cell renderer used to provide appropriate fonts for supported and
     * unsupported driver templates.
     */
    private class DriverTemplateComboRenderer extends DefaultListCellRenderer
    {
        /**
         * Unusable templates are labelled with the unavailable text, so a template "X" shows as "X
         * - " followed by that text. The font is set after the super call, because
         * DefaultListCellRenderer resets font and colours from the list on every call.
         */
        public Component getListCellRendererComponent(JList a_list, Object a_value, int a_index, boolean a_isSelected, boolean a_cellHasFocus)
        {
            Component result;
            boolean enabled = m_controller.isDriverTemplateTextEnabled((String) a_value);
            Object value = enabled ? a_value : a_value + " - " + m_driverUnavailable;
            result = super.getListCellRendererComponent(a_list, value, a_index, a_isSelected, a_cellHasFocus);
            setDriverTemplateComboFont(this, enabled);
            return result;
        }
    }

    /**
     * Prompt order is the descriptor's own prompt, then the localized map by field name, then the
     * raw name, always followed by ":". A field named "port" with no prompt shows the localized
     * port text plus ":".
     */
    private String getPrompt(JDBCPropertyModel.FieldDescriptor a_descriptor)
    {
        String prompt = a_descriptor.getPrompt();
        if (prompt == null || prompt.length() == 0)
        {
            prompt = (String)m_localizedPromptMap.get(a_descriptor.getName());
            if (prompt == null)
            {
                prompt = a_descriptor.getName();
            }
        }
        return prompt + ":";
    }

    /**
     * Fully qualified because this class shadows the Swing interface name. Any edit of the generic
     * driver combo's editor text sends the current text to the controller.
     */
    private class DocumentListener implements javax.swing.event.DocumentListener
    {
        public void insertUpdate(DocumentEvent e)
        {
            changed();
        }

        public void removeUpdate(DocumentEvent e)
        {
            changed();
        }

        public void changedUpdate(DocumentEvent e)
        {
            changed();
        }

        private void changed()
        {
            m_controller.genericDriverChanged(m_genericDriverCombo.getEditor().getItem().toString());
        }
    }
}
