package com.f1j.swing.tools.data;

import com.obvivio.util.DataType;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.ss.report.ReportParameter;
import com.f1j.stdgui.designer.editor.jdbc.Resources;
import com.f1j.swing.tools.Container;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.MultiModeComboBox;
import com.f1j.swing.tools.MultiModeTextField;
import com.f1j.swing.tools.OptionPane;
import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;
import com.f1j.util.StringHelpers;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
* This class represents the dialog box and its content for defining a report impact parameter.
* {@link javax.swing.JDialog} 
 *
 */
public class ExternalParameterDlg extends Dialog {

	/**
	* String which is associated with the textbox display defined within the dialog XML file.
    * {@link javax.swing.JTextField} 
	*/
	private static final String TEXTBOX_DISPLAY = "textbox";
	/**
	* String which is associated with the checkbox display defined within the dialog XML file.
    * {@link javax.swing.JCheckBox} 
	*/
	private static final String CHECKBOX_DISPLAY = "checkbox";
	
	/**
	* String which is associated as the actionCommand for the combobox containing the parameter related data types.
    * {@link javax.swing.JComboBox#setActionCommand(String)}
	*/
	private static final String ACTION_DATA_TYPE = "datatype";
	
	/**
	* The collection of data types supported by the parameter addition dialog.
	*/
	private static final ArrayList<DisplayDataType> DATA_TYPES = new ArrayList<DisplayDataType>();
	
	static {
		DATA_TYPES.add(DisplayDataType.BOOLEAN);
		DATA_TYPES.add(DisplayDataType.STRING);
		DATA_TYPES.add(DisplayDataType.DATETIME);
		DATA_TYPES.add(DisplayDataType.FLOAT);
		DATA_TYPES.add(DisplayDataType.INTEGER);
		DATA_TYPES.add(DisplayDataType.FORMULA);
		DATA_TYPES.add(DisplayDataType.CURRENCY);
	}
	
	/**
	 * Control within the dialog box that when enabled will show all boolean based parameter
	 * related controls.
	 */
	private CheckBoxDisplay m_checkBoxDisplay;
	
	/**
	 * Control within the dialog box that when enabled will show all controls associated with parameters
	 * that are not boolean based.
	 */
	private TextBoxDisplay m_textBoxDisplay;

	/**
	 * Collection used to easily identify the currently selected panel used to change the parameter display
	 * type and to also initialize all of the parameter related controls with the appropriate data type
	 * update.
	 */
	private final Map<String, MultiPanel> m_panelMap = new HashMap<String, MultiPanel>();
	/**
	 * The currently selected parameter sub panel used to change the parameters data type, value and attribute
	 * controls appropriately.
	 */
	private MultiPanel m_currentPanel;
	
	/**
	 * The panel containing the union of all possible parameter control data types associated with this
	 * dialog.
	 */
	private JPanel m_displayPanel;
	/**
	 * The combo box containing the data types.
	 */
	private JComboBox m_dataTypeCombo;
	/**
	 * The text field used to identify the parameter name.
	 */
	private JTextField m_nameTextField;
	/**
	 * The checkbox identifying whether null values are allowed.
	 */
	private JCheckBox m_allowNullCheckBox;
	/**
	 * The checkbox identifying whether blank values are allowed.
	 */
	private JCheckBox m_allowBlankCheckBox;
	/**
	 * The collection of all currently defined parameter names.
	 */
	private final String[] m_existingParams;

	/**
	 * Whether a null value is accepted for this parameter.
	 */
	private final boolean m_parameterAllowsNulls;
	/**
	 * The name of the parameter to be used within the query.
	 */
	private String m_name;
	/**
	 * The JDBC type of the parameter.
	 */
	private DataType m_type;
	/**
	 * Whether null allowed values is selected.
	 */
	private boolean m_allowNullValues;
	/**
	 * Whether blank allowed values is selected.
	 */
	private boolean m_allowBlankValues;
	/**
	 * The default value, if any, for the parameter.
	 */
	private String m_defaultValue;
	/**
	 * Whether a default value is set at all. This makes it possible to distinguish the real default value from "not set".
	 */
	private boolean m_isDefaultValueSet;
	/**
	 * The default value that is suggested for this parameter.
	 */
	private String m_suggestedDefault;
	/**
	 * Whether the dialog is currently initializing.
	 */
	private boolean m_inInit;
	/**
	 * Whether an update method is currently executing.
	 */
	private boolean m_updating;
	/**
	 * The dimensions used to size the parameter labels.
	 */
	private final Dimension m_labelDim = new Dimension(0, 0);
	
	/**
	 * Constructs a new parameter dialog box.
	 * 
	 * @param parent The parent of this dialog.
	 * @param loc The group used to look up the dialog resources.
	 * @param existingParams The collection of existing external parameters for the current query.
	 * @param paramName The name of the parameter to be used within the query.
	 * @param paramType The JDBC type of the parameter.
	 * @param allowNulls The property that specifies whether the parameter allows nulls.
	 * @param suggestedDefault The default value suggested for the parameter.
	 */
	public ExternalParameterDlg(final Component parent, final Group loc, final List<ExternalParameter> existingParams,
			String paramName, final DataType paramType, final boolean allowNulls, String suggestedDefault) {
		super(parent, null, loc, Resources.lockAndGetResources(loc), true,
			1073741938, 1073741938);

		// Only the names are kept. The loop advances the iterator once per slot, so the list must
		// not change size between size() and the loop.
		m_existingParams = new String[existingParams.size()];
		final Iterator<ExternalParameter> iter = existingParams.iterator();
		for (int i = 0; i < m_existingParams.length; i++) {
			final ExternalParameter xtraParam = iter.next();
			m_existingParams[i] = xtraParam.getName();
		}
		
		m_name = paramName;
		m_type = paramType;
		// Fixed for the dialog's life; it decides whether the allow-null box can ever be enabled.
		m_parameterAllowsNulls = allowNulls;
		m_suggestedDefault = suggestedDefault;
	}

	/**
	 * The control information for the parameter controls are retrieved and the dimensions used for labels calculated.
	 * {@link com.f1j.swing.tools.Dialog#initLayout()}
	 */
	@Override
	protected void initLayout() {
		super.initLayout();

		m_nameTextField = getJTextField(1073872964);
		m_dataTypeCombo = getJComboBox(1073872966);
		// Display text must be set before adding, because the combo shows each item through
		// toString. The DisplayDataType objects are static and shared, so this relabels them for
		// every dialog.
		final Iterator<DisplayDataType> iter = DATA_TYPES.iterator();
		while (iter.hasNext()) {
			final DisplayDataType type = iter.next();
			setDataTypeName(type);
			m_dataTypeCombo.addItem(type);
		}
		// actionPerformed uses this command to tell the type combo's events apart from other
		// sources.
		m_dataTypeCombo.setActionCommand(ACTION_DATA_TYPE);
		m_allowNullCheckBox = getJCheckBox(1073872968);
		m_allowBlankCheckBox = getJCheckBox(1073872969);
		// Both labels fold into m_labelDim, which keeps the larger width and height. For instance,
		// (80,16) and (120,14) give (120,16).
		getDimensionsFromLabel(1073872963, m_labelDim);
		getDimensionsFromLabel(1073872965, m_labelDim);
	}
	
	/**
	 * Initializes the display dialog and its contained sub panels. The dimensions of all dialog labels are also updated.
	 * {@link com.f1j.swing.tools.Dialog#afterInitLayout()}
	 */
	@Override
	protected void afterInitLayout() {
		super.afterInitLayout();
		
		getLabel(1073872963).setPreferredSize(m_labelDim);
		getLabel(1073872965).setPreferredSize(m_labelDim);
		
		//now that the label dimensions are known, set them for all multi panels
		final int count = m_children.size();
		// Every child is cast to the nested MultiPanel; any other kind of child would throw
		// ClassCastException.
		for (int i = 0; i < count; i++) {
			final MultiPanel group = (MultiPanel)m_children.get(i);
			group.setLabelSize();
		}

		// Packs after the sizes are applied so the window fits the widened labels.
		pack();
	}

	/**
	 * Update the dialog box with the default values which may have been provided from the query.
	 * {@link com.f1j.swing.tools.Dialog#init()}
	 */
	@Override
	public void init() throws Throwable {
		// Programmatic changes to the combo and check boxes below fire action events. The flag
		// makes actionPerformed ignore them until every control is populated, and the finally
		// block clears it even if init throws.
		m_inInit = true;
		try {
		super.init();
		
		m_nameTextField.setText(m_name);
		m_dataTypeCombo.setSelectedItem(DisplayDataType.getDataTypeFromType(m_type));
		m_allowNullCheckBox.setSelected(m_allowNullValues);
		m_allowBlankCheckBox.setSelected(m_allowBlankValues);
		
		//init all the sub controls now
		m_textBoxDisplay.init();
		m_checkBoxDisplay.init();

		// The suggested default replaces the editor text only when it is non-empty, and only on
		// the text box panel; the boolean panel stays on no default.
		if (m_suggestedDefault != null && m_suggestedDefault.length() > 0) {
			m_textBoxDisplay.setText(m_suggestedDefault);
		}
		
		} finally {
			m_inInit = false;
		}

		// These run after the flag is cleared. On the first call m_currentPanel is still null, so
		// updateDataType does nothing and updateDisplayType picks the panel.
		updateDataType();
		updateDisplayType();	
	}

	/**
	 * Creates the panel which will be responsible for displaying the parameter controls appropriately based on the selected
	 * data type.
	 * {@link com.f1j.swing.tools.Dialog#createCustomControl(RscDialog)}
	 */
	@Override
	public JComponent createCustomControl(RscDialog rscDlg) {
		
		switch (rscDlg.m_nID) {
		case 1073872967:
			// The card names added here are the same keys put into m_panelMap.
			// switchDisplayTypePage relies on this to show the card and pick m_currentPanel
			// together.
			m_displayPanel = new JPanel(new CardLayout());
			m_checkBoxDisplay = new CheckBoxDisplay(this, Resources.lockAndGetResources(getGroup()));
			m_textBoxDisplay = new TextBoxDisplay(this, Resources.lockAndGetResources(getGroup()));
			m_displayPanel.add(m_checkBoxDisplay, CHECKBOX_DISPLAY);
			m_panelMap.put(CHECKBOX_DISPLAY, m_checkBoxDisplay);
			m_displayPanel.add(m_textBoxDisplay, TEXTBOX_DISPLAY);
			m_panelMap.put(TEXTBOX_DISPLAY, m_textBoxDisplay);
			return m_displayPanel;
		default:
			return super.createCustomControl(rscDlg);
		}
	}
	
	/**
	 * Validates the parameter name given by the user.
	 * {@link com.f1j.swing.tools.Dialog#okClicked()}
	 */
	@Override
	protected boolean okClicked() {

		m_name = m_nameTextField.getText();
		// Only letters, digits (Character.isLetterOrDigit accepts any Unicode ones) and underscore
		// pass. An empty name has no characters and passes this loop.
		for (int i = 0; i < m_name.length(); i++) {
			if (!(Character.isLetterOrDigit(m_name.charAt(i))
				|| m_name.charAt(i)=='_')) {
				Toolkit.getDefaultToolkit().beep();
				OptionPane.showMessageDialog(this, getResources().getString(1073741947), getApplicationName(), 0);
				return false;
			}
		}

		// Duplicates are found case-insensitively, so "Qty" is rejected when "qty" exists. Either
		// failure returns false before super.okClicked() runs.
		for (String existingParam : m_existingParams) {
			if (existingParam.equalsIgnoreCase(m_name)) {
				Toolkit.getDefaultToolkit().beep();
				OptionPane.showMessageDialog(this, getResources().getString(1073741946), getApplicationName(), 0);
				return false;
			}
		}
		return super.okClicked();		
	}	

	/**
	 * Handler to switch based on the data type selecting the corresponding parameter controls that need to be displayed.
	 * {@link com.f1j.swing.tools.Dialog#actionPerformed(java.awt.event.ActionEvent)}
	 */
	@Override
	public void actionPerformed(final ActionEvent oEvent) {
		if (m_inInit) {
			return;
		}
		
		if (ACTION_DATA_TYPE.equals(oEvent.getActionCommand())) {
			m_type = DisplayDataType.getTypeFromDataType((DisplayDataType) m_dataTypeCombo.getSelectedItem());
			updateDisplayType();
			// Runs after the switch, so the panel now shown gets the new type and rebuilds its list.
			updateDataType();
			m_currentPanel.updateDefaults();
		} else if (oEvent.getSource() == m_allowNullCheckBox) {
			m_allowNullValues = m_allowNullCheckBox.isSelected();
			// Rebuilding adds or drops the null entry to match the box.
			m_currentPanel.updateDefaults();
		} else if (oEvent.getSource() == m_allowBlankCheckBox) {
			// Blank permission does not affect the list, so no rebuild is needed.
			m_allowBlankValues = m_allowBlankCheckBox.isSelected();
		} else {
			super.actionPerformed(oEvent);
		}
	}

	/**
	 * Retrieves the maximum label size from all parameter related labels.
	 * 
	 * @param id The id of the label contained within the resource XML.
	 * @param maxDim The current maximum dimension for all labels.
	 */
	private void getDimensionsFromLabel(int id, final Dimension maxDim) {
		Dimension dim = getLabel(id).getPreferredSize();
		maxDim.height = Math.max(dim.height,maxDim.height);
		maxDim.width= Math.max(dim.width,maxDim.width);
	}	
	
	/**
	 * Updates the currently selected data type panel.
	 */
	private void updateDataType() {
		// Re-entrancy guard: a call made while another update runs is dropped, and the finally
		// block resets the flag if the panel throws.
		if (!m_updating) {
			m_updating = true;
			try {
				if (m_currentPanel != null) {
          m_currentPanel.dataTypeChanged();
      		}
      	} finally {
				m_updating = false;
			}
		}
	}

	/**
	 * Switches the type and all its display controls.
	 */
	private void updateDisplayType() {
		// Tests the flag but does not set it; updateDisplayControls sets it for its own body.
		if (!m_updating) {
			if (DisplayDataType.getDataTypeFromType(m_type) == DisplayDataType.BOOLEAN) {
				switchDisplayTypePage(CHECKBOX_DISPLAY);
			} else {
				switchDisplayTypePage(TEXTBOX_DISPLAY);			
			}
			updateDisplayControls();
		}
	}

	/**
	 * Initializes all the properties for the currently selected display type.
	 */
	private void updateDisplayControls() {
		if (!m_updating) {
			m_updating = true;
			try {
				// Allow-null can only be enabled when the constructor's allowNulls was true, and
				// allow-blank only for the STRING display type. Disabling a box leaves its stored
				// selection unchanged, and that selection is written back below.
				m_allowNullCheckBox.setEnabled(m_parameterAllowsNulls);
				m_allowBlankCheckBox.setEnabled(DisplayDataType.getDataTypeFromType(m_type) == DisplayDataType.STRING);

				m_allowNullCheckBox.setSelected(m_allowNullValues);
				m_allowBlankCheckBox.setSelected(m_allowBlankValues);
			} finally {
				m_updating = false;				
			}
		}
	}

	/**
	 * Switches the currently selected display panel based on the key supplied.
	 * 
	 * @param key The key associated with the panel to switch to.
	 */
	private void switchDisplayTypePage(String key) {
		// The key must be one of the two display constants; any other leaves m_currentPanel null.
		m_currentPanel = m_panelMap.get(key);
		final CardLayout layout = (CardLayout)m_displayPanel.getLayout();
		layout.show(m_displayPanel, key);
	}

	/**
	 * Sets the display name of the specified data type.
	 * 
	 * @param type The data type for which to retrieve the associated name.
	 */
	private void setDataTypeName(final DisplayDataType type) {
		if (type == DisplayDataType.BOOLEAN) {
			type.setDisplayText(getResources().getString(1073741943));
		} else if (type == DisplayDataType.DATETIME) {
			type.setDisplayText(getResources().getString(1073741940));
		} else if (type == DisplayDataType.INTEGER) {
			type.setDisplayText(getResources().getString(1073741942));									
		} else if (type == DisplayDataType.FLOAT) {
			type.setDisplayText(getResources().getString(1073741941));						
		} else if (type == DisplayDataType.FORMULA) {
			type.setDisplayText(getResources().getString(1073741944));						
		} else if (type == DisplayDataType.CURRENCY) {
			type.setDisplayText(getResources().getString(1073741945));						
		} else {
			// The assert only runs with assertions enabled; without them, any unlisted type gets
			// the string label.
			assert type == DisplayDataType.STRING : "Display Type with no corresponding resource string";
			type.setDisplayText(getResources().getString(1073741939));
		}
	}

	/**
	 * Updates the internal values based on values entered within the various controls.
	 * {@link com.f1j.swing.tools.Dialog#set()}
	 */
	@Override
	public void set() throws Throwable {
		m_name = m_nameTextField.getText();
		// Converting through the display type can change m_type; for example, DATE becomes
		// TIMESTAMP.
		m_type = DisplayDataType.getTypeFromDataType((DisplayDataType) m_dataTypeCombo.getSelectedItem());
		m_allowNullValues = m_allowNullCheckBox.isSelected();
		m_allowBlankValues = m_allowBlankCheckBox.isSelected();

		// Only the shown panel writes the default value; entries on the hidden panel are ignored.
		m_currentPanel.set();		
	}
	
	/**
	 * Retrieves the parameter name the user supplied to be used within the query.
	 * 
	 * @return The name of the parameter.
	 */
	public String getParameterName() {
		return m_name;
	}

	/**
	* Retrieves the value the user determined will be used as the default parameter value.
	* 
	* @return The default value for the parameter.
	*/
	public String getDefaultValue() {
		return m_defaultValue;
	}

	/**
	 * Retrieve whether the user specified that nulls should be allowed for this parameter.
	 * 
	 * @return Whether the user determined nulls should be allowed for this parameter.
	 */
	 public boolean getAllowNullValues() {
		return m_allowNullValues;
	 }

	 public boolean getAllowBlankValues() {
		return m_allowBlankValues;
	 }
	 
	/**
	 * Retrieves the JDBC data type for the current parameter.
	 * 
	 * @return The data type the user specified for the parameter.
	 */
	public DataType getType_2() {
		return m_type;
	}
	
	/**
	 * Returns whether a default value has been defined.
	 * 
	 * @return true when a default value is defined. Otherwise false.
	 */
	public boolean isDefaultValueSet() {
		return m_isDefaultValueSet;
	}

	/**
	 * The sub panel which will be responsible for all controls associated with boolean based parameters.
	 */
	private class CheckBoxDisplay extends MultiPanel {
		/**
		 * The localized version of true.
		 */
		private final String m_trueValue;
		/**
		 * The localized equivalent of false.
		 */
		private final String m_falseValue;
		private DefaultValueComboBox m_defaultValueComboBox;
		
		/**
		 * Constructs a new checkbox display panel based on the parent dialog box supplied.
		 * 
		 * @param extParamDlg The parent dialog box this panel is associated with.
		 * @param loc The current locator to use when retrieving the current internationalized values.
		 */
		private CheckBoxDisplay(final ExternalParameterDlg extParamDlg, RscBase loc) {
			super(extParamDlg, loc, 1073741949);
			m_trueValue = Resources.lockAndGetResources(getGroup()).getString(1073741950);
			m_falseValue = Resources.lockAndGetResources(getGroup()).getString(1073741951);
		}

		/**
		 * Retrieves the panel responsible for holding the boolean based values.
		 */
		@Override
		public JComponent createCustomControl(RscDialog rscDlg) {
			if (rscDlg.m_nID == 1073872972) {
				// The boolean list is not editable, so setText leaves it unchanged and a value can
				// only be picked.
				m_defaultValueComboBox = new DefaultValueComboBox(getGroup(), false);
				return m_defaultValueComboBox;
			} else {
				return super.createCustomControl(rscDlg);
			}
		}

		/**
		 * Initializes the panel which will allow the user select the boolean based default value.
		 */
		@Override
		public void init() throws Throwable {
			super.init();
			// Ends on no default whatever m_defaultValue holds.
			updateDefaults();
			m_defaultValueComboBox.selectNoDefaultValue();
		}

		/**
		 * Determines the initial default value based on the supplied or selected value.
		 */
		@Override
		public void set() throws Throwable {
			if (!m_defaultValueComboBox.setNullOrNone()) {
				// Compares by identity with m_trueValue. This works because updateDefaults fills
				// the list with these same String instances. Any other selection stores "false".
				m_defaultValue = (m_defaultValueComboBox.getSelectedItem() == m_trueValue ? Boolean.toString(true) : Boolean.toString(false));
				m_isDefaultValueSet = true;
			}
		}

		/**
		 * Updates the checkbox item text for the default value.
		 */
		@Override
		void updateDefaults() {
			m_defaultValueComboBox.updateItems(new String[]{m_trueValue, m_falseValue});
		}
	}
	
	/**
	 * The sub panel which hosts the controls required for the textbox based parameter display.
	 */
	private class TextBoxDisplay extends MultiPanel {
		/**
		 * The combo box which hosts the string based value used as the default parameter value.
		 */
		private DefaultValueComboBox m_defaultValueComboBox;

		/**
		 * Constructs a new textbox display panel based on the parent dialog box supplied.
		 * 
		 * @param extParamDlg The parent dialog box this panel is associated with.
		 * @param loc The current locator to use when retrieving the current internationalized values.
		 */
		private TextBoxDisplay(final ExternalParameterDlg extParamDlg, RscBase loc) {
			super(extParamDlg, loc, 1073741954);
		}

		/**
		 * Retrieves the combo box panel to hold the default value to be used for this parameter.
		 */
		@Override
		public JComponent createCustomControl(RscDialog rscDlg) {
			if (rscDlg.m_nID == 1073872973) {
				m_defaultValueComboBox = new DefaultValueComboBox(getGroup());
				return m_defaultValueComboBox;
			} else {
				return super.createCustomControl(rscDlg);
			}
		}

		/**
		 * Handler to allow the combo box for the default value to switch its input mode
		 * based on the newly selected data type.
		 */
		@Override
		public void dataTypeChanged() { m_defaultValueComboBox.updateMode(); }

		/**
		 * Method overridden to calculate label dimensions for resizing the parameter label controls.
		 */
		@Override
		protected void initLayout() {
			super.initLayout();						
			// The text panel's label joins the same outer m_labelDim, so all labels share one
			// maximum size.
			getLabelDimensions(1073872971, m_labelDim);
			getLabel(1073872971).setPreferredSize(m_labelDim);
		}
		
		@Override
		void setLabelSize() {
			getLabel(1073872971).setPreferredSize(m_labelDim);
		}

		/**
		 * Initalize the default value combo box with the current selected default value.
		 */
		@Override
		public void init() throws Throwable {
			super.init();
			// The list is rebuilt first so it contains m_defaultValue before initialize tries to
			// select it.
			updateDefaults();
			m_defaultValueComboBox.initialize(m_defaultValue);
		}

		/**
		 * Updates the internal default value based on the selected value.
		 */
		@Override
		public void set() throws Throwable {
			m_defaultValueComboBox.set();
		}

		/**
		 * Ensures that the default value combo box is properly updated with the latest default value.
		 */
		@Override
		void updateDefaults() {
			m_defaultValueComboBox.updateItems();
		}
		
		public void setText(String text) {
			m_defaultValueComboBox.setText(text);
		}
	}

	/**
	 * The class which is responsible for all default values which is supplied whenever the input control
	 * is setup.
	 */
	private class DefaultValueComboBox extends MultiModeComboBox {
		/**
		 * The number of reserved indexes used to identify the magic values the user can use for
		 * either no or null values.
		 */
		private static final int kNumReservedIndexes = 2;
		/**
		 * The object responsible for supplying the localized no default value.
		 */
		private final ReservedValue m_noDefaultValue;
		/**
		 * The object responsible for supplying the localized null default value.
		 */
		private final ReservedValue m_nullDefaultValue;
		
		/**
		 * Constructs a new default value combo box.
		 * 
		 * @param group The group used to look up the resources.
		 * @param editable Whether the combo box is editable.
		 */
		public DefaultValueComboBox(final Group group, boolean editable) {
			super(group);
			m_noDefaultValue = new ReservedValue(Resources.lockAndGetResources(group).getString(1073741953));
			m_nullDefaultValue = new ReservedValue(Resources.lockAndGetResources(group).getString(1073741952));
			setAllowedStrings(new Object[]{m_noDefaultValue, m_nullDefaultValue});
			setEditable(editable);
		}

		public DefaultValueComboBox(final Group group) {
			this(group, true);
		}
		
		/**
		 * Determines if the default value was selected to be none.
		 * 
		 * @return True if the selected item within the combo box is that of none.
		 */
		private boolean isNoDefaultValueSelected() {
			return getSelectedItem() == m_noDefaultValue;
		}
		
		/**
		 * Determines if the default value was selected to be null.
		 * 
		 * @return True if the selected item within the combo box is that of null.
		 */
		private boolean isNullDefaultValueSelected() {
			// A selected null entry counts only while the allow-null box is checked; otherwise
			// setNullOrNone treats it as an ordinary value.
			return m_allowNullCheckBox.isSelected() && getSelectedItem() == m_nullDefaultValue;
		}

		/**
		 * Performs initialisation if the default value is equal to none or null.
		 * @return true if the default value is equal to none or null, false otherwise.
		 */
		private boolean initNullOrNone() {
			// Three cases: nothing set selects no default, a set null selects the null entry, and
			// a set non-null value returns false so the caller selects it.
			if (!m_isDefaultValueSet) {
				selectNoDefaultValue();
			} else if (m_defaultValue != null) {
				return false;
			} else {
				selectNullDefaultValue();
			}
			return true;
		}

		/**
		 * Assigns the selected none default value or selects a null value for the default.
		 * @return true if the default value is equal to none or null, false otherwise.
		 */
		private boolean setNullOrNone() {
			// Returns false only for a real value. m_isDefaultValueSet is then already true, and
			// the caller must assign m_defaultValue itself, as CheckBoxDisplay.set does.
			if (isNoDefaultValueSelected()) {
				m_isDefaultValueSet = false;
			} else if (isNullDefaultValueSelected()) {
				m_defaultValue = null;
				m_isDefaultValueSet = true;
			} else {
				m_isDefaultValueSet = true;			
				return false;
			}
			return true;
		}
		
		/**
		 * Initializes the default value combo box with the supplied default parameter value.
		 * 
		 * @param initialDefault The supplied parameter value to set the combo box to.
		 */
		private void initialize(final String initialDefault) {
			if (!initNullOrNone()) {
				setSelectedItem(initialDefault);
			}
			updateMode();
		}
		
		/**
		 * Assigns the default value to the selected item.
		 */
		private void set() {
			// Reads the editor's item rather than getSelectedItem, so a value typed into the
			// editable box is what gets stored.
			final Object current = getEditor().getItem();
			if (current == m_noDefaultValue) {
				m_isDefaultValueSet = false;
			} else if (current == m_nullDefaultValue) {
				m_defaultValue = null;
				m_isDefaultValueSet = true;				
			} else {
				m_defaultValue = current.toString();
				m_isDefaultValueSet = true;
			}
		}
		
		/**
		 * Sets the supplied text within the current editor component.
		 * 
		 * @param newText The text the field should be updated to if the combo box is editable. 
		 */
		private void setText(final String newText) {
			if (isEditable()) {
				// A null text is shown as an empty field.
				getEditor().setItem(newText != null ? newText : "");
			} //no need to change value if not editable
		}		
	
		/**
		 * Assigns the selected index to the no default value index.
		 */
		private void selectNoDefaultValue() {
			setSelectedItem(m_noDefaultValue);
		}

		/**
		 * Selects the selected index which identifies the fixed index for the default value.
		 */
		private void selectNullDefaultValue() {
			setSelectedItem(m_nullDefaultValue);
		}

		/**
		 * The number of indexes which are being used within the default value combo box.
		 * 
		 * @return The current number of indexes used to identify the no default and null values
		 * within the combo box.
		 */
		private int getNumReservedIndexesInUse() {
			// Two reserved entries (no default and null) while allow-null is checked, otherwise
			// only no default.
			return (m_allowNullCheckBox.isSelected() ? kNumReservedIndexes : kNumReservedIndexes - 1);
		}

		/**
		 * Ensures that the default value is properly initialized with the supplied default value and the items
		 * associated with the combo box that were provided.
		 */
		private void updateItems() {
			final String defaultValStr = m_defaultValue;
			// A null or empty default adds no entries, leaving only the reserved ones.
			updateItems(StringHelpers.isNullOrEmpty(defaultValStr) ? null : new String[]{defaultValStr});
		}
		
		/**
		 * Sets up the default values contained within the default value combo box ensuring the currently selected value remains
		 * selected if available or is editable if it is not supplied within the list.
		 * 
		 * @param defValues The collection of values which are initially used to identified the default values.
		 */
		private void updateItems(String[] defValues) {
			final int defValuesSize = (defValues == null ? 0 : defValues.length);
			final Object[] updatedItems = new Object[getNumReservedIndexesInUse() + defValuesSize];
			// Case 2 falls through to case 1 on purpose, so the reserved entries always lead the
			// list. With the null box checked and defValues {"5"}, the array is [no default, null,
			// "5"]. Unchecked, it is [no default, "5"].
			switch (updatedItems.length - defValuesSize) {
				case 2:
					updatedItems[1] = m_nullDefaultValue;
				case 1:
					updatedItems[0] = m_noDefaultValue;
			}

			if (defValuesSize > 0 && defValues != null) {
				// Copies defValues into the tail of the array, walking both arrays from the end.
				// For a 3-slot array and one value, i is 0 and j is 2, so the value lands after
				// the reserved entries.
				for (int i = defValuesSize, j = updatedItems.length - 1; i-- > 0; j--) {
					updatedItems[j] = defValues[i];
				}
			}
						
			// The old selection must be read before setModel replaces the model; otherwise inModel
			// would test it against the new list.
			final Object oldVal = getSelectedItem();		
			final boolean wasInModel = inModel(oldVal);
			setModel(new DefaultComboBoxModel(updatedItems));

			// Text that was typed rather than picked is put back into the editor, so rebuilding
			// the list does not wipe it. A null value, or one whose text
			// StringHelpers.isNullOrEmpty rejects, moves on to the next branches. If it is not in
			// the new model either, index 0 is selected, which is always the no default entry.
			if (!wasInModel && oldVal != null && !StringHelpers.isNullOrEmpty(oldVal.toString(), true)) {
				//it was editable before, it should remain editable
				getEditor().setItem(oldVal);
			} else if (inModel(oldVal)) {
				//the old selected value is still in the new default model
				setSelectedItem(oldVal);
			} else {
				setSelectedIndex(0);
			}		
		}

		/**
		 * Determines if the supplied value is contained within the current combo box model.
		 * 
		 * @param value The value to check within the model.
		 * @return True if the supplied value is contained within the model.
		 */
		private boolean inModel(final Object value) {
			final ComboBoxModel model = getModel();
			// Compares by identity, not equals. A String equal in content to an entry but a
			// different instance counts as absent, and ReservedValue.equals is not consulted here.
			for (int i = 0, size = model.getSize(); i < size; i++) {
				if (value == model.getElementAt(i)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Custom handler to allow the combo box to respect the data type, switching to decimal input for the
		 * integer and float data types and to text input otherwise.
		 */
		private void updateMode() {
			final DisplayDataType displayType = DisplayDataType.getDataTypeFromType(m_type);
			// Only INTEGER and FLOAT switch to decimal input; CURRENCY and the rest use text mode.
			if (displayType == DisplayDataType.INTEGER || displayType == DisplayDataType.FLOAT) {
				setMode(MultiModeTextField.FieldMode.DECIMAL_MODE);
			} else {
				setMode(MultiModeTextField.FieldMode.TEXT_MODE);				
			}
		}

		/**
		 * Internal class which identifies a reserved localized value. 
		 */
		private class ReservedValue {
			/**
			 * The localized value identifying this reserved value.
			 */
			private final String m_value;
			
			/**
			 * Constructs a new reserved value object based on the string supplied to identify the value.
			 * 
			 * @param value The localized value which identifies the semantic meaning.
			 */
			private ReservedValue(String value) {
				m_value = value;
			}
			
			/**
			 * Retrieves the string which is represents the reserved value object.
			 */
			public String toString() {
				return m_value;
			}
			
			//also equal to any object whose string form matches the localized value
			public boolean equals(Object obj) {
				return (obj instanceof ReservedValue && super.equals(obj))
					|| StringHelpers.equals(m_value, obj == null ? null : obj.toString());
			}
		}
	}
	
	/**
	 * The class responsible for identify the data type version for the parameters data type. It is simply used with the parameter dialog
	 * to restrict detailed data types to a simpler set for the purpose of differing simple data type controls within the dialog.
	 */
	private static class DisplayDataType {
		/**
		 * The object responsible for providing a simple boolean data type.
		 */
		private static final DisplayDataType BOOLEAN = new DisplayDataType();
		/**
		 * The object responsible for providing a simple string data type.
		 */
		private static final DisplayDataType STRING = new DisplayDataType();
		/**
		 * The object responsible for providing a simple date time data type.
		 */
		private static final DisplayDataType DATETIME = new DisplayDataType();
		/**
		 * The object responsible for providing a simple float data type.
		 */
		private static final DisplayDataType FLOAT = new DisplayDataType();
		/**
		 * The object responsible for providing a simple integer data type.
		 */
		private static final DisplayDataType INTEGER = new DisplayDataType();
		private static final DisplayDataType FORMULA = new DisplayDataType();
		private static final DisplayDataType CURRENCY = new DisplayDataType();

		/**
		 * The localized version of the actual data type.
		 */
		private String m_typeName;

		private static DisplayDataType getDataTypeFromType(DataType type) {
			//get the automatic conversion from the ssjdbc type to the composite-f1
			//type
			ReportParameter.EType sType = ReportParameter.EType.getETypeFromDataType(type);

			DisplayDataType rv;
			// Time, date and timestamp all collapse to DATETIME; any unlisted type becomes STRING.
			if (sType == ReportParameter.EType.EBoolean) {
				rv = BOOLEAN;
			} else if (sType == ReportParameter.EType.ETimeStamp
					|| sType == ReportParameter.EType.ETime
					|| sType == ReportParameter.EType.EDate) {
				rv = DATETIME;
			} else if (sType == ReportParameter.EType.EDouble) {
				rv = FLOAT;																		
			} else if (sType == ReportParameter.EType.EInteger) {
				rv = INTEGER;
			} else if (sType == ReportParameter.EType.EFormula) {
				rv = FORMULA;
			} else if (sType == ReportParameter.EType.ECurrency) {
				rv = CURRENCY;
			} else {
				rv = STRING;
			}

			return rv;
		}
		
		/**
		 * Maps the supplied display data type to its JDBC data type.
		 * 
		 * @param dataType The data type related object for which to retrieve the associated JDBC
		 * data type for.
		 * @return The JDBC data type related to this data type object.
		 */
		private static DataType getTypeFromDataType(final DisplayDataType dataType) {
			DataType rv;
			if (dataType == DisplayDataType.BOOLEAN) {
				rv = DataType.BOOLEAN;
			} else if (dataType == DisplayDataType.DATETIME) {
				// The reverse mapping is lossy: a DATE parameter comes back as TIMESTAMP once
				// set() or a type change converts it through the display type.
				rv = DataType.TIMESTAMP;
			} else if (dataType == DisplayDataType.FLOAT) {
				rv = DataType.DOUBLE;
			} else if (dataType == DisplayDataType.INTEGER) {
				rv = DataType.INTEGER;
			} else if (dataType == DisplayDataType.FORMULA) {
				rv = DataType.FORMULA;
			} else if (dataType == CURRENCY) {
				rv = DataType.CURRENCY;
			} else {
				assert (dataType == DisplayDataType.STRING) : "Unsupported parameter data type encountered.";
				rv = DataType.STRING;
			}
			return rv;
		}
		
		/**
		 * Sets the display text for the data type object.
		 * 
		 * @param typeName The text related to this data type.
		 */
		private void setDisplayText(final String typeName) {
			m_typeName = typeName;
		}

		/**
		 * Retrieves the display text for the data type.
		 * 
		 * @return The display text used when this data type is contained within the combo box.
		 */
		public String toString() {
			return m_typeName;
		}
	}

	/**
	 * Base panel being responsible for the creation of the parameters drop down selection for the default value
     * {@link com.f1j.swing.tools.MultiPanel}
	 */
	private static abstract class MultiPanel extends com.f1j.swing.tools.MultiPanel {
		public MultiPanel(Container parentDlg, RscBase rscBase, int type) {
			super(parentDlg, rscBase, type);
		}
		abstract void updateDefaults();
		/**
		 * Default no-op hooks; TextBoxDisplay overrides both.
		 */
		void dataTypeChanged() {}
		void setLabelSize() {}
	}
}
