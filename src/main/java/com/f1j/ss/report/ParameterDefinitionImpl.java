/*
 * Holds an editable copy of a report parameter's attributes. put copies them in from a
 * ReportParameter, and get writes them back. get also appends the parameter to the end of its
 * run-time or view-time list in the book's display model when it is not already there. Between
 * those calls, setters change the copy, the is...Valid predicates report which options fit the
 * current display and data types, and updateDisplayVariables clears options that no longer fit.
 * The data type and number format are linked: changing the data type saves the current custom
 * format for the old type and restores or derives one for the new type.
 */
package com.f1j.ss.report;

import com.obvivio.util.Collections;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryField;
import com.f1j.ss.Book;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatHolder;
import com.f1j.util.Group;
import com.f1j.util.NumberFormat;
import com.f1j.util.NumberFormatImpl;
import com.f1j.util.ShareableSetElement;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * An implementation class with the record of attributes describing a report parameter.
 */
public class ParameterDefinitionImpl extends ShareableSetElement<ParameterDefinitionImpl>
		implements ParameterDefinition, FormatHolder<ParameterDefinitionImpl> {

	private static final Logger s_logger = new Logger();

	/** The list of available display types. */
	private static final List<DisplayType> m_displayTypes = new ArrayList<>();

	/** The list of available data types. */
	private static final List<DataType> m_dataTypes;

	/** Static initializer. */
	static {
		// The order of these adds is the order in which getAllDisplayTypes and both filtered
		// display-type iterators return their entries.
		m_displayTypes.add(DisplayType.CHECKBOX);
		m_displayTypes.add(DisplayType.TEXTFIELD);
		m_displayTypes.add(DisplayType.LISTBOX);
		m_displayTypes.add(DisplayType.COMBOBOX);
		m_displayTypes.add(DisplayType.RADIOBUTTON);

		m_dataTypes = new ArrayList<>();
		// The order of these adds is the order returned by getAllDataTypes and getDataTypes; both
		// share this one static list.
		m_dataTypes.add(DataType.BOOLEAN);
		m_dataTypes.add(DataType.DATETIME);
		m_dataTypes.add(DataType.INTEGER);
		m_dataTypes.add(DataType.FLOAT);
		m_dataTypes.add(DataType.STRING);
		m_dataTypes.add(DataType.FORMULA);
		m_dataTypes.add(DataType.CURRENCY);
	}

	/** The list of data sets. */
	private final List<DataSet> m_dataSets = new ArrayList<>();
	/**
	 * The owning book supplies the display model used by get, the data query collection used for
	 * data sets and columns, and the group whose locale data updateFormat reads.
	 */
	private final Book m_book;
	private DisplayType m_displayType = DisplayType.TEXTFIELD;
	private DataType m_dataType = DataType.STRING;
	private String m_name;
	/**
	 * Only put sets this field, so hasNameChanged compares against the name at copy-in time; it
	 * stays null for an instance that was never filled by put.
	 */
	private String m_originalName;
	private String m_prompt;
	private String m_defaultValue;
	private String m_defaultDisplayValue;
	/**
	 * get writes m_defaultValue to the parameter only when this flag is true and otherwise clears
	 * the parameter's default, so an empty default string stays distinct from having no default.
	 */
	private boolean m_defaultValueSet;
	private boolean m_dynamic;
	private DataSet m_dataSet;
	private String m_valueColumn;
	private String m_displayColumn;
	/**
	 * This array is never null after construction or put; getSelections returns it and
	 * setSelections stores the caller's array directly.
	 */
	private SelectionValue[] m_selections;
	private String m_helpText;
	private NumberFormatImpl<?, NumberFormat> m_format;
	private int m_listLimit;
	private boolean m_allowNulls;
	private boolean m_notEchoInput;
	private boolean m_sortWhenPrompting;
	private boolean m_allowBlanks;
	private boolean m_hidden;
	/**
	 * Keyed by DataType, this holds the last format string used for each type so that switching
	 * back to a type restores its format.
	 */
	private final Map m_formatMap = new HashMap<>(7);
	private boolean m_isViewTime;
	private String m_definedName;
	private boolean m_adhoc;

	/**
	 * Create a new instance
	 *
	 * @param book The book that owns this parameter.
	 */
	ParameterDefinitionImpl(Book book) {
		m_book = book;
		m_displayType = DisplayType.TEXTFIELD;
		m_dataType = DataType.STRING;
		m_prompt = "";
		m_defaultValue = "";
		m_defaultDisplayValue = null;
		m_defaultValueSet = false;
		m_dynamic = false;
		m_dataSet = null;
		m_valueColumn = "";
		m_displayColumn = "";
		m_selections = new SelectionValue[0];
		m_helpText = "";
		m_format = null;
		m_listLimit = 0;
		m_allowNulls = false;
		m_notEchoInput = false;
		m_sortWhenPrompting = false;
		m_allowBlanks = false;
		m_hidden = false;

		// The formatter takes this instance, a FormatHolder, as its holder; getGroup gives it
		// access to the book's group.
		m_format = new NumberFormatImpl.Final(this);
		m_isViewTime = false;
	}

	/**
	 * Initialize the parameter definition from an existing parameter.
	 *
	 * @param parameter The parameter to copy.
	 */
	void put(ReportParameter parameter) {
		// Both names start equal, so hasNameChanged stays false until setName gives a different
		// value.
		m_name = m_originalName = parameter.getName();
		m_displayType = DisplayType.getDisplayTypeFromControl(parameter.getControlType());
		// The data type must be set before createSelectionValues is called below, because that
		// method chooses its default comparison by m_dataType. It also reads
		// m_defaultDisplayValue, which is set just above.
		m_dataType = DataType.getDataTypeFromType(parameter.getType());
		m_prompt = parameter.getDisplayName();
		m_defaultValue = parameter.getFormattedDefaultValueLocal();
		m_defaultDisplayValue = parameter.getImpl().getDefaultDisplayValue();
		m_defaultValueSet = parameter.isDefaultValueSet();
		m_dynamic = parameter.getUseDynamicSelList();
		// A DataSet is always created here, even when the parameter uses a static list, so
		// m_dataSet is non-null after put.
		m_dataSet = new DataSet(parameter.getDynamicSelListDataSet(), true);
		m_valueColumn = parameter.getDynamicSelListValueCol();
		m_displayColumn = parameter.getDynamicSelListDisplayTextCol();
		m_selections = createSelectionValues(parameter);
		m_helpText = parameter.getDescription();
		m_listLimit = parameter.getDynamicSelListLimit();
		m_allowNulls = parameter.getAllowNullValue();
		m_notEchoInput = parameter.isPassword();
		m_sortWhenPrompting = parameter.getSelListSort();
		m_allowBlanks = parameter.getAllowBlankValue();
		m_hidden = parameter.isHidden();

		// Initialize the format.
		m_format = new NumberFormatImpl.Final(this);

		m_isViewTime = parameter.isView();
		m_definedName = parameter.getDefinedName();
		m_adhoc = parameter.isAdHoc();
	}

	/**
	 * Initialize the parameter from a parameter definition.
	 *
	 * @param parameter The parameter to initialize.
	 */
	void get(ReportParameter parameter) throws F1Exception {
		parameter.setName(m_name);
		parameter.setControlType(m_displayType.getControlType());
		parameter.setTypeEx(m_dataType.getType());
		parameter.setDescription(m_helpText);
		parameter.setDisplayName(m_prompt);
		parameter.setPassword(m_notEchoInput);
		parameter.setAllowBlankValue(m_allowBlanks);
		parameter.setHidden(m_hidden);

		// Add the parameter to the end of its view if it is not there yet.
		parameter.setView(m_isViewTime);
		// The view flag is written just above, before this lookup, so the parameter and the list
		// searched agree on run time versus view time.
		ParameterDisplayModel model = m_book.getReportParameterCollection().getParameterDisplayModel();
		// The parameter is looked up by m_name in the chosen list, and a null iterator is treated
		// as not found.
		ListIterator<ReportParameter> parameterIter = m_isViewTime ? model.viewTimeIteratorAt(m_name) : model.runTimeIteratorAt(m_name);
		if (parameterIter == null) {
			parameterIter = m_isViewTime ? model.viewTimeIterator() : model.runTimeIterator();
			// Now make the cursor point to the end without positioning it on any specific element.
			while (parameterIter.hasNext()) {
				parameterIter.next();
			}
			// ListIterator.add inserts before the cursor, which after the loop sits past the last
			// element, so the parameter is appended; in an empty list it becomes the only entry.
			parameterIter.add(parameter);
		}

		if (parameter.usesSelectionList()) {
			parameter.setUseDynamicSelList(m_dynamic);
			// The data set name is passed only when the list is dynamic and a data set exists;
			// otherwise each dynamic field is written as null or 0.
			parameter.setDynamicSelListDataSet(m_dynamic && m_dataSet != null ? m_dataSet.getName() : null);
			parameter.setDynamicSelListValueCol(m_dynamic ? m_valueColumn : null);
			parameter.setDynamicSelListDisplayTextCol(m_dynamic ? m_displayColumn : null);
			parameter.setDynamicSelListLimit(m_dynamic ? m_listLimit : 0);
			parameter.setSelListSort(m_sortWhenPrompting);
			// Static values are rebuilt from m_selections even when the list is dynamic; an
			// F1Exception from createValueDisplayTextList propagates out of get.
			parameter.setStaticSelListValues(createValueDisplayTextList(parameter));
		}
		parameter.setAllowNullValue(m_allowNulls);
		if (m_defaultValueSet) {
			parameter.setDefaultValueLocalEx(m_defaultValue);
		} else {
			parameter.clearDefaultValue();
		}
		// The display value is written whether or not a default is set.
		parameter.getImpl().setDefaultDisplayValue(m_defaultDisplayValue);

		parameter.setDefinedName(m_definedName);
	}

	/**
	 * Create a set of display attributes for the static selection list of an parameter.
	 *
	 * @param parameter The parameter that has the static selection list.
	 * @return A set of display attributes.
	 */
	private SelectionValue[] createSelectionValues(ReportParameter parameter) {
		// Builds one SelectionValue per static entry, in iterator order, and flags each entry that
		// matches the parameter's default value.
		Iterator<ReportParameter.ValueDisplayText> selection = parameter.getStaticSelListIterator();
		ArrayList<SelectionValue> selectionValues = new ArrayList<>();
		while (selection.hasNext()) {
			boolean isDefault = false;
			ReportParameter.ValueDisplayText valueDisplay = selection.next();
			String value = valueDisplay.getFormattedValue();
			try {
				// Float and currency entries compare numbers and then display text. Boolean
				// entries compare parsed boolean values only, so their display text is ignored.
				// Every other type compares the formatted value string and then the display text
				// against m_defaultDisplayValue.
				if (m_dataType == DataType.FLOAT || m_dataType == DataType.CURRENCY) {
					isDefault = parameter.getDefaultValueNumber() == valueDisplay.getNumber();
					isDefault = isDefault && StringHelpers.equals(valueDisplay.getDisplayText(), m_defaultDisplayValue, true, false, true);
				} else {
					String defValue = parameter.getFormattedDefaultValue();
					// Special check for boolean values.
					if (m_dataType == DataType.BOOLEAN) {
						isDefault = ReportParameterImpl.getBooleanValue(value, parameter.getName(), parameter.getDisplayName()) ==
								ReportParameterImpl.getBooleanValue(defValue, parameter.getName(), parameter.getDisplayName());
					} else {
						isDefault = StringHelpers.equals(value, defValue, true, false, true);
						isDefault = isDefault && StringHelpers.equals(valueDisplay.getDisplayText(), m_defaultDisplayValue, true, false, true);
					}
				}
			} catch (F1Exception excep) {
				// When a comparison fails, the entry is kept as non-default, the exception is
				// logged, and the loop continues with the next entry.
				isDefault = false;
				s_logger.logException(excep);
			}
			SelectionValue sel = new SelectionValue(isDefault, valueDisplay.getDisplayText(), value);
			selectionValues.add(sel);
		}
		// An empty static list yields a zero-length array rather than null.
		return selectionValues.toArray(new SelectionValue[selectionValues.size()]);
	}

	/**
	 * Create a list of value display text objects from a static selection list.
	 *
	 * @param parameter The parameter to enumerate over.
	 * @return A list of value display text objects.
	 */
	private List createValueDisplayTextList(ReportParameter parameter) throws F1Exception {
		// The parameter converts each stored value and display text back into its own entry type,
		// keeping m_selections order; the default flags are not passed on.
		List list = new ArrayList(m_selections.length);
		for (int i = 0; i < m_selections.length; i++) {
			list.add(parameter.createValueDisplayText(m_selections[i].getValue(), m_selections[i].getDisplayText()));
		}
		return list;
	}

	@Override
	public Iterator<DataType> getAllDataTypes() {
		return m_dataTypes.iterator();
	}

	@Override
	public Iterator<DataSet> getDataSets() {
		// Each call clears and refills this same list from the book's queries, so an iterator from
		// an earlier call should not be used after a later call.
		m_dataSets.clear();
		Iterator<DataQuery> dataSetIter = m_book.getDataQueryMasterCollection().iterator(true);
		while (dataSetIter.hasNext()) {
			DataQuery query = dataSetIter.next();
			// Only the query name is kept; getDataQuery and getDataSetColumns resolve the query
			// again by this name.
			m_dataSets.add(new DataSet(query.getName(), true));
		}
		return m_dataSets.iterator();
	}

	@Override
	public Iterator<DisplayType> getAllDisplayTypes() {
		return m_displayTypes.iterator();
	}

	@Override
	public Iterator<DisplayType> getValidDisplayTypes() {
		// Only logical display types are allowed for boolean parameters.
		return (m_dataType == DataType.BOOLEAN)
			? getLogicalDisplayTypes()
			: getNonLogicalDisplayTypes();
	}

	/**
	 * Return an iterator over the list of non-logical display types.
	 *
	 * @return An iterator over the list of non-logical display types.
	 */
	private Iterator<DisplayType> getNonLogicalDisplayTypes() {
		// Keeps entries that are editable or are list types, in m_displayTypes order.
		return new Collections.SelectIterator<>(m_displayTypes.iterator(), new Collections.Selector() {
			public boolean select(Object obj) {
				return ((DisplayType)obj).isEditable() || ((DisplayType)obj).isList();
			}
		});
	}

	/**
	 * Return an iterator over the list of logical display types.
	 *
	 * @return An iterator over the list of logical display types.
	 */
	private Iterator<DisplayType> getLogicalDisplayTypes() {
		return new Collections.SelectIterator<>(m_displayTypes.iterator(), new Collections.Selector() {
			public boolean select(Object obj) {
				// Keeps only non-editable entries; getValidDisplayTypes offers these for boolean
				// parameters.
				return !((DisplayType)obj).isEditable();
			}
		});
	}

	/**
	 * Return an iterator over the list of data types.
	 *
	 * @return An iterator over the list of data types.
	 */
	Iterator<DataType> getDataTypes() {
		return m_dataTypes.iterator();
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public void setName(String name) {
		m_name = name;
	}

	@Override
	public boolean isAllowNullValueValid() {
		return true;
	}

	@Override
	public boolean isAllowBlankValueValid() {
		// A STRING parameter shown as COMBOBOX gives true. An INTEGER parameter shown as TEXTFIELD
		// gives true only when m_adhoc is set. Any LISTBOX parameter gives false.
		return (m_adhoc || m_dataType == DataType.STRING) &&
				(m_displayType == DisplayType.TEXTFIELD || m_displayType == DisplayType.COMBOBOX);
	}

	@Override
	public boolean isDefaultWarningValid() {
		return StringHelpers.isNullOrEmpty(m_defaultValue);
	}

	@Override
	public boolean isPreviewButtonValid() {
		return m_dataSet != null && StringHelpers.isNotNullOrEmpty(m_valueColumn);
	}

	@Override
	public DataQuery getDataQuery() {
		return m_dataSet != null ? m_book.getDataQueryMasterCollection().find(m_dataSet.getName()) : null;
	}

	@Override
	public String[] getColumnFilter() {
		// With value column "id" and an empty display column, the result is {"id"}. With display
		// column "label", it is {"id", "label"}. An empty value column gives null whatever the
		// display column holds.
		return StringHelpers.isNullOrEmpty(m_valueColumn)
			? null
			: StringHelpers.isNullOrEmpty(m_displayColumn)
				? new String[]{ m_valueColumn }
				: new String[]{ m_valueColumn, m_displayColumn };
	}

	@Override
	public boolean isDoNotEchoInputValid() {
		return m_displayType == DisplayType.TEXTFIELD;
	}

	@Override
	public boolean isSortValid() {
		return m_displayType == DisplayType.RADIOBUTTON ||
				m_displayType == DisplayType.COMBOBOX ||
				m_displayType == DisplayType.LISTBOX;
	}

	@Override
	public boolean isListLimitValid() {
		// Unlike isSortValid, this also requires the dynamic flag.
		return m_dynamic && (
				m_displayType == DisplayType.RADIOBUTTON ||
				m_displayType == DisplayType.LISTBOX ||
				m_displayType == DisplayType.COMBOBOX
		);
	}

	@Override
	public boolean isStaticButtonValid() {
		// Uses the same condition as isDynamicButtonValid, so the static and dynamic choices are
		// offered together or not at all.
		return m_displayType.isList() && !m_displayType.isStaticOnly();
	}

	@Override
	public boolean isDynamicButtonValid() {
		return m_displayType.isList() && !m_displayType.isStaticOnly();
	}

	/**
	 * Update the number formatter.
	 */
	private void updateFormat() {
		// Update the format to the one associated with the new data type.
		String format = m_formatMap.get(m_dataType) == null
			? null
			: m_formatMap.get(m_dataType).toString();
		// When no format is saved for the new type, or the saved one is empty, the locale's value
		// formats supply it at index 22 for DATETIME, 7 for CURRENCY and 0 for every other type.
		if (StringHelpers.isNullOrEmpty(format)) {
			// Fall back to the locale's value format for the data type.
			format = getGroup().getExtendedLocaleInfo().m_valueFormats[m_dataType == DataType.DATETIME
				? 22
				: m_dataType == DataType.CURRENCY ? 7 : 0];
		}
		try {
			m_format.setCustomFormat(format);
		} catch (F1Exception e) {
			assert false : "There should not be an invalid format here.";
		}
		// The format actually applied is saved, so the next switch back to this type finds it.
		m_formatMap.put(m_dataType, format);
	}

	@Override
	public void validate() {
	}

	@Override
	public Iterator<String> getDataSetColumns() {
		// The result is an empty iterator when there is no data set, no matching query or no field
		// metadata, or when an exception occurs; otherwise it lists field names in metadata order.
		Iterator<String> columnIter = null;
		try {
			if (m_dataSet != null) {
				String name = m_dataSet.getName();

				DataQuery query = m_book.getDataQueryMasterCollection().find(name, true);
				if (query != null) {
					QueryField[] fields = query.getMetaData(true).getFields();
					if (fields != null) {
						List<String> columns = new ArrayList<>();
						for (int i = 0; i < fields.length; i++) {
							columns.add(fields[i].getName());
						}
						columnIter = columns.iterator();
					}
				}
			}
		} catch (Exception excep) {
			assert false : "Unexpected exception while getting fields.";
		}
		return columnIter != null ? columnIter : new Collections.EmptyIterator<>();
	}

	@Override
	public DataType getDataType() {
		return m_dataType;
	}

	@Override
	public void setDataType(DataType dataType) {
		// Remember the previous format and restore it if it becomes valid again.
		m_formatMap.put(m_dataType, m_format.getCustomFormat());

		// For example, switching from STRING to DATETIME first saves STRING's current custom
		// format. updateFormat then finds no DATETIME entry on first use and applies locale format
		// 22. Switching back to STRING restores the saved string format.
		m_dataType = dataType;

		updateFormat();
	}

	@Override
	public String getPrompt() {
		return m_prompt;
	}

	@Override
	public void setPrompt(String prompt) {
		m_prompt = prompt;
	}

	@Override
	public String getDefaultValue() {
		return m_defaultValue;
	}

	@Override
	public String getDefaultDisplayValue() {
		return m_defaultDisplayValue;
	}

	@Override
	public boolean isDefaultValueSet() {
		return m_defaultValueSet;
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		m_defaultValue = defaultValue;
		// Any call, even with an empty string, marks the default as present; only
		// clearDefaultValue removes it, and that leaves m_defaultValue unchanged.
		m_defaultValueSet = true;
	}

	@Override
	public void setDefaultDisplayValue(String displayValue) {
		m_defaultDisplayValue = displayValue;
	}

	@Override
	public void clearDefaultValue() {
		m_defaultValueSet = false;
	}

	@Override
	public boolean isAllowBlanks() {
		return m_allowBlanks;
	}

	@Override
	public void setAllowBlanks(boolean allowBlanks) {
		m_allowBlanks = allowBlanks;
	}

	@Override
	public boolean isAllowNulls() {
		return m_allowNulls;
	}

	@Override
	public void setAllowNulls(boolean allowNulls) {
		m_allowNulls = allowNulls;
	}

	@Override
	public DataSet getDataSet() {
		return m_dataSet;
	}

	@Override
	public void setDataSet(DataSet dataSet) {
		m_dataSet = dataSet;
	}

	@Override
	public String getDisplayColumn() {
		return m_displayColumn;
	}

	@Override
	public void setDisplayColumn(String displayColumn) {
		m_displayColumn = displayColumn;
	}

	@Override
	public boolean isDynamic() {
		return m_dynamic;
	}

	@Override
	public void setDynamic(boolean dynamic) {
		m_dynamic = dynamic;
	}

	@Override
	public boolean isNotEchoInput() {
		return m_notEchoInput;
	}

	@Override
	public void setNotEchoInput(boolean notEchoInput) {
		m_notEchoInput = notEchoInput;
	}

	@Override
	public com.f1j.util.NumberFormat getFormat() {
		return m_format.getAPI();
	}

	@Override
	public void setFormat(com.f1j.util.NumberFormat format) {
		// The formatter object is replaced, not updated, so a later setDataType reads and changes
		// this new formatter.
		m_format = NumberFormatImpl.fromAPI(format);
	}

	@Override
	public String getHelpText() {
		return m_helpText;
	}

	@Override
	public void setHelpText(String helpText) {
		m_helpText = helpText;
	}

	@Override
	public boolean isHidden() {
		return m_hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		m_hidden = hidden;
	}

	@Override
	public int getListLimit() {
		return m_listLimit;
	}

	@Override
	public void setListLimit(int listLimit) {
		m_listLimit = listLimit;
	}

	@Override
	public SelectionValue[] getSelections() {
		return m_selections;
	}

	@Override
	public void setSelections(SelectionValue[] selections) {
		m_selections = selections;
	}

	@Override
	public boolean isSortWhenPrompting() {
		return m_sortWhenPrompting;
	}

	@Override
	public void setSortWhenPrompting(boolean sortWhenPrompting) {
		m_sortWhenPrompting = sortWhenPrompting;
	}

	@Override
	public DisplayType getDisplayType() {
		return m_displayType;
	}

	@Override
	public void setDisplayType(DisplayType displayType) {
		m_displayType = displayType;
		// If the display type does not allow dynamic lists, then do not allow the use of a dynamic
		// list.
		if (m_displayType != null && m_displayType.isStaticOnly()) {
			// A static-only display type forces the list back to static, which also makes
			// isListLimitValid false.
			m_dynamic = false;
		}
	}

	@Override
	public String getValueColumn() {
		return m_valueColumn;
	}

	@Override
	public void setValueColumn(String valueColumn) {
		m_valueColumn = valueColumn;
	}

	@Override
	public Group getGroup() {
		return m_book.getGroup();
	}

	@Override
	public boolean hasNameChanged() {
		return !StringHelpers.equals(m_name, m_originalName, false, true);
	}

	@Override
	public boolean isViewTime() {
		return m_isViewTime;
	}

	@Override
	public void setViewTime(boolean viewTime) {
		m_isViewTime = viewTime;
	}

	/**
	 * Update all of the display dependent variables appropriately. The isValid methods have to be
	 * called in a cascading order because dependencies are possible.
	 */
	@Override
	public void updateDisplayVariables() {
		// Each check reads fields that earlier steps may have reset. Only options that no longer
		// fit are cleared, and no flag is set to true here.
		if (!isAllowNullValueValid()) {
			setAllowNulls(false);
		}
		if (!isAllowBlankValueValid()) {
			setAllowBlanks(false);
		}
		if (!isDoNotEchoInputValid()) {
			setNotEchoInput(false);
		}
		if (!isSortValid()) {
			setSortWhenPrompting(false);
		}
	}

	@Override
	public String getDefinedName() {
		return m_definedName;
	}

	@Override
	public void setDefinedName(String definedName) {
		m_definedName = definedName;
	}
}
