package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.ss.matrix.FilterAndGroupModel;
import com.f1j.ss.matrix.MatrixCommandBuilder;
import com.f1j.swing.ui.ss.report.SortingAndGroupingPanel;
import com.f1j.util.StringHelpers;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * Tab that keeps the group field, group interval, sort field, sort order and detail check boxes in
 * step with a FilterAndGroupModel, and refreshes the dialog's command text after each change.
 */
public class GroupTab extends Tab implements SortingAndGroupingPanel.SortingAndGroupingListener
  , SelectAndGroupDlg.DataSetChangeListener
{
  private final FilterAndGroupModel m_groupModel;
  private final SelectAndGroupDlg m_selectAndGroupDlg;
  
  private JComboBox m_groupFieldCombo;
  private JComboBox m_sortFieldCombo;
  private JComboBox m_sortOrderCombo;
  private final Wrappers.FieldModifierWrapper[] m_listDateModifiers;
  private final Wrappers.FieldModifierWrapper[] m_listTimeModifiers;
  private JComboBox m_groupIntervalCombo;
  private JCheckBox m_useGroupFieldForSort;
  private JCheckBox m_detailSection;
  private JCheckBox m_sortDetail;
  /**
   * Filled by the SortOrderWrapper constructor, so init can find the combo item for the model's
   * sort order.
   */
  private Map m_sortOrderMap = new HashMap();
  /**
   * On some actions controls are updated by the GroupTab but we don't want
   * the other, not relevant controls to do anything if changed during this
   * processing.
   * For example, changing the field in the Group By field will update the list of valid
   * modifiers available to that field. When the Group By field changes, normally this
   * would update the list of Sort By options if the 'same as groupby' is ticked but that
   * is not required to be done when re-setting the list of valid modifiers. Therefore
   * when populating the modifiers for Group By we set this value to true so that the code
   * for the other controls (SortBy...) knows they should do nothing.
   */
  private boolean m_isUpdating = false;
  //used to flag if any of the combo boxes are being updated, either because
  //they are initialising or by model change. Prevents multiple calls to set the command bar
  //unnecessarily
  private boolean m_isIniting = false;
  
  /**
   * Text of the first entry in the group field and interval combos. Index 0 of the group combo
   * means no grouping.
   */
  private final String m_stringRepresentingNone;

  GroupTab (SelectAndGroupDlg selectAndGroupDlg, FilterAndGroupModel groupModel)
  {
    super(selectAndGroupDlg, 1073741879);
    m_groupModel = groupModel;
    m_selectAndGroupDlg = selectAndGroupDlg;
    
    m_stringRepresentingNone = getResources().getString(1073741882);
    m_listDateModifiers = Wrappers.getDateFieldModifiers(getResources());
    m_listTimeModifiers = Wrappers.getTimeFieldModifiers(getResources());
  }
  
  protected void initLayout()
  {
    super.initLayout();

    // Adding items to the combos fires action events. With this set, actionPerformed ignores them,
    // so nothing is written to the model while the layout is built.
    m_isIniting = true;
    m_useGroupFieldForSort = getJCheckBox(1073872947);
    m_groupFieldCombo = getJComboBox(1073872941);
    m_sortFieldCombo = getJComboBox(1073872949);
    m_sortOrderCombo = getJComboBox(1073872945);
    m_groupIntervalCombo = getJComboBox(1073872943);
    m_detailSection = getJCheckBox(1073872950);
    m_sortDetail = getJCheckBox(1073872951);

    //Need to line up the combo columns
    Dimension requiredDimension = new Dimension(0,0);
    getLabelDimensions(1073872940, requiredDimension);
    getLabelDimensions(1073872942, requiredDimension);
    getLabelDimensions(1073872944, requiredDimension);
    getLabelDimensions(1073872946, requiredDimension);
    getLabelDimensions(1073872948, requiredDimension);
    
    getLabel(1073872940).setPreferredSize(requiredDimension);
    getLabel(1073872942).setPreferredSize(requiredDimension);
    getLabel(1073872944).setPreferredSize(requiredDimension);
    getLabel(1073872946).setPreferredSize(requiredDimension);
    getLabel(1073872948).setPreferredSize(requiredDimension);
    
    //sort order
    m_sortOrderCombo.addItem(new SortOrderWrapper(MatrixCommandBuilder.Sort.ASCENDING, 1073741904));
    m_sortOrderCombo.addItem(new SortOrderWrapper(MatrixCommandBuilder.Sort.DESCENDING, 1073741905));
    m_sortOrderCombo.addItem(new SortOrderWrapper(MatrixCommandBuilder.Sort.UNSORTED, 1073741906));

    populateFields();

    m_isIniting = false;
    
    //if these are Sheets within the context of the Data Wizard then the terminology
    //requires changing
    if (m_groupModel.isForSheet())
    {
      //The 'For each'	Section detail to be Sheet details
      m_detailSection.setText(getResources().getString(1073741883));
      //this column isn't displayed for sheets
      m_sortDetail.setVisible(false);
      //Sheet Sort and Group which is also titled in the option menu
      getTitleFrame(1073872939).setText(getResources().getString(1073741884));
    }
    
  }

  /**
   * Populates the fields list with the fields from the current data set.
   */
  private void populateFields()
  {
    //clear out any existing details
    m_groupFieldCombo.removeAllItems();
    m_sortFieldCombo.removeAllItems();
    // Only the group combo gets the none entry, so its index i matches sort combo index i-1.
    m_groupFieldCombo.addItem(m_stringRepresentingNone);
    //populate with available fields in the current model
    MetaDataColumnCollection.Column[] columns = m_groupModel.getColumnCollection().getColumns();
    for(int i = 0;i < columns.length;i++)
    {
      m_groupFieldCombo.addItem(columns[i]);
      m_sortFieldCombo.addItem(columns[i]);
    }
  }
  
  /**
   * Populates the org Group by Modifier field combo with valid modifiers for the
   * org field, based on the current FilterAndGroupModel. 
   * Leaves only the none entry if there is no group by field selected.
   * @param selection what should be selected in the Modifier combo. If no modifier
   * matches then the first entry stays selected.
   */
  private void populateModifiers(MatrixCommandBuilder.FieldModifier selection)
  {
    // Events fired while the interval combo is rebuilt must not call updateControls from
    // actionPerformed.
    m_isUpdating = true;
    Wrappers.FieldModifierWrapper newSelection = null;
    //repopulate the possible modifiers; with no group field selected only the none entry stays
    m_groupIntervalCombo.removeAllItems();
    m_groupIntervalCombo.addItem(m_stringRepresentingNone);
    if (hasGrouping())
    {
      MetaDataColumnCollection.Column orgField = (MetaDataColumnCollection.Column)m_groupFieldCombo.getSelectedItem();
      //if numeric then there are no modifiers
      if ((orgField.getType() & 0x3c000) > 0)
      {
        //Date modifiers?
        if (orgField.getType() == 16384 || orgField.getType() == 49152)
        {
          for(int i = 0;i < m_listDateModifiers.length;i++)
          {
            m_groupIntervalCombo.addItem(m_listDateModifiers[i]);
            //see if this is the new selection
            if (newSelection == null && m_listDateModifiers[i].getFieldModifier() == selection)
              newSelection = m_listDateModifiers[i];
          }
        }
        
        //Time modifiers?
        if (orgField.getType() == 49152 || orgField.getType() == 32768)
        {
          for(int i = 0;i < m_listTimeModifiers.length;i++)
          {
            m_groupIntervalCombo.addItem(m_listTimeModifiers[i]);
            
            //see if this is the new selection
            if (newSelection == null && m_listTimeModifiers[i].getFieldModifier() == selection)
              newSelection = m_listTimeModifiers[i];
          }
        }
      }
      
      // If no entry matches, the first item added (the none entry) stays selected.
      if (newSelection != null)
        m_groupIntervalCombo.setSelectedItem(newSelection);
    }
    m_isUpdating = false;
  }
  
  /**
   * Selects the item whose field name equals field. A null or empty name, or no match, selects
   * index 0.
   */
  private void setComboBox(JComboBox comboBox, String field)
  {
    //default to none
    MetaDataColumnCollection.Column col = null;
    if (StringHelpers.isNotNullOrEmpty(field, true))
    {
      int numberOfEntries = comboBox.getItemCount();
      // Starts at 1 because index 0 of the group combo is the none string, not a Column, and the
      // cast would fail.
      for(int i = 1;i < numberOfEntries;i++)
      {
        if (((MetaDataColumnCollection.Column)comboBox.getItemAt(i)).getField().equals(field))
        {
          col = (MetaDataColumnCollection.Column)comboBox.getItemAt(i);
          break;
        }
      }
    }
    // setSelectedIndex(0) throws on an empty combo.
    if (comboBox.getItemCount() > 0)
    {
      if (col == null)
        comboBox.setSelectedIndex(0);
      else
        comboBox.setSelectedItem(col);
    }
  }  
  /* (non-Javadoc)
   * @see com.f1j.swing.ui.ss.matrix.Tab#init()
   */
  public void init() throws Throwable
  {
    // Suppresses action handling while the controls are set from the model, so a half-restored
    // state is never copied back into it.
    m_isIniting = true;
    setComboBox(m_groupFieldCombo, m_groupModel.getGroupField());
    
    //sort order
    if (m_groupModel.getSortOrder() != null)
    {
      SortOrderWrapper wrapper = (SortOrderWrapper)m_sortOrderMap.get(m_groupModel.getSortOrder());
      m_sortOrderCombo.setSelectedItem(wrapper);
    }
    else
    {
      m_sortOrderCombo.setSelectedIndex(0);
    }
    
    setComboBox(m_sortFieldCombo, m_groupModel.getSortField());
    
    // With no sort field in the model, "same as group field" is ticked. Otherwise it is ticked
    // only when the sort and group fields are equal.
    if (StringHelpers.isNotNullOrEmpty(m_groupModel.getSortField()))
      m_useGroupFieldForSort.setSelected(m_groupModel.getSortField().equals(m_groupModel.getGroupField()));
    else
      m_useGroupFieldForSort.setSelected(true);
    
    //Sort -data only- on -For each- section
    m_detailSection.setSelected(m_groupModel.isForSheet() ? m_groupModel.useGroupForSheetName(): m_groupModel.isDetailSection());
    m_sortDetail.setSelected(m_groupModel.isDetailSection() && m_groupModel.isSortOnDetail());
    
    m_isIniting = false;
    
    // Runs after the group combo is restored, because it reads the group combo's selection. It
    // then pushes the full control state back to the model once.
    populateModifiers(m_groupModel.getGroupModifier());
    onSortingAndGroupingChanged();
    updateControls();
    
  }

  private boolean hasGrouping()
  {
    // Index 0 is the none entry. An empty combo gives -1, which also means no grouping.
    return m_groupFieldCombo.getSelectedIndex() > 0;
  }
  
  /**
   * Updates the controls to reflect the current status in the object model
   */
  private void updateControls()
  {
    // Selecting items below fires action events. With this set, those events skip the nested
    // updateControls.
    m_isUpdating = true;
    m_groupFieldCombo.setEnabled(m_groupModel.isGroupingActive());
    
    boolean hasGrouping = hasGrouping();
    
    //if we don't have grouping then we won't have any modifier items in the list
    m_groupIntervalCombo.setEnabled(m_groupModel.isGroupingActive() && m_groupIntervalCombo.getItemCount() > 1);

    if ( ! m_groupModel.isGroupingActive())
      m_useGroupFieldForSort.setSelected(false);
    
    //can't enable if the group panel is disabled
    m_useGroupFieldForSort.setEnabled(m_groupModel.isGroupingActive());
    //is same as group field for sort first
    if (m_useGroupFieldForSort.isSelected())
    {
      //as group is enabled then sort and group field are the same
      m_sortFieldCombo.setSelectedItem(m_groupFieldCombo.getSelectedItem());
      m_sortFieldCombo.setEnabled(false);
    }
    else
      //enable if we are either grouping or sorting data (detail) and panel is enabled
      m_sortFieldCombo.setEnabled ( m_groupModel.isSortingActive() && (hasGrouping || m_groupModel.isSortOnDetail()));
    //only meaningful when a group field is selected
    m_useGroupFieldForSort.setEnabled(m_groupModel.isGroupingActive() && hasGrouping);
    //enable if we are sorting either group of data and panel is enabled
    m_sortOrderCombo.setEnabled ( m_groupModel.isSortingActive() && (hasGrouping || m_groupModel.isSortOnDetail()));
    //enable checkboxes only if there are no group fields
    if ( ! m_groupModel.isDetailSection())
      m_sortDetail.setSelected(false);
    // The detail sort check box is usable only while grouping is inactive.
    m_sortDetail.setEnabled(! m_groupModel.isGroupingActive());
    
    m_isUpdating = false;
  }
 
  /**
   * Writes the current control state into the model.
   */
  public void set() throws Throwable
  {
    onSortingAndGroupingChanged();
  }
  
  /**
   * Combo item pairing a sort order with its display text. Each instance registers itself in
   * m_sortOrderMap, so all of them must exist before init looks one up.
   */
  private class SortOrderWrapper
  {
    private final MatrixCommandBuilder.Sort m_op;
    private final String m_displayText;
    
    private SortOrderWrapper(MatrixCommandBuilder.Sort op, int textResourceIndex)
    {
      m_op = op;
      m_displayText = getResources().getString(textResourceIndex);
      m_sortOrderMap.put(op, this);
    }

    public String toString()
    {
      return  m_displayText;
    }
    
    private MatrixCommandBuilder.Sort getSortOrder()
    {
      return m_op;
    }
  }


  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e)
  {
    // While m_isIniting is set, control events are not copied into the model.
    super.actionPerformed(e);
    
    //handle controls responsive to themselves
    if ( !m_isIniting && (
        e.getSource() == m_detailSection  || 
        e.getSource() == m_groupFieldCombo || 
        e.getSource() == m_sortOrderCombo  || 
        e.getSource() == m_sortFieldCombo  ||
        e.getSource() == m_useGroupFieldForSort || 
        e.getSource() == m_sortDetail      || 
        e.getSource() == m_groupIntervalCombo   ) )
    {
      //in case the event is from an activation of the sort is group field
      //controls and there is no group field defined reported in the model
      //we need to make sure the model group and sort fields are still related
      if (e.getSource() == m_groupFieldCombo)
      {
        // The model still holds the previous selection here. If it had neither a group field nor a
        // sort field, "same as group field" is ticked so the sort field follows the new group
        // field.
        if (StringHelpers.isNullOrEmpty(m_groupModel.getGroupField()))
        {
          if (StringHelpers.isNullOrEmpty(m_groupModel.getSortField()))
            m_useGroupFieldForSort.setSelected(true);
        }
      }
      // The model is updated before the modifiers are rebuilt. populateModifiers(null) then
      // returns the interval combo to the none entry.
      onSortingAndGroupingChanged();
      if (e.getSource() == m_groupFieldCombo)
      {
        populateModifiers(null);
      }
      // Skipped when the event came from a control that updateControls or populateModifiers was
      // changing.
      if (m_isUpdating == false)
        updateControls();
    }
  }

  /**
   * Rebuilds the field lists for a new data set. Earlier selections are re-applied only when
   * selectionIsLostInTheWind is true, and the group field only if a real column was selected.
   */
  public void onDataSetChanged(boolean selectionIsLostInTheWind)
  {
    //in case the current selection has not been reset, for instance when customising an existing
    //command, we need to look for the current before resetting the lists because we may want
    //to restore the current selections
    MetaDataColumnCollection.Column currentSelectedGroupField = null;
    MetaDataColumnCollection.Column currentSelectedSortField = null;
    if (selectionIsLostInTheWind && m_groupFieldCombo.getSelectedIndex() > 0)
      currentSelectedGroupField = (MetaDataColumnCollection.Column)m_groupFieldCombo.getSelectedItem();
    if (selectionIsLostInTheWind)
      currentSelectedSortField = (MetaDataColumnCollection.Column)m_sortFieldCombo.getSelectedItem();
    
    //will trigger update of fields but we don't want to process this or set the command status
    //until we mess around with them ourselves
    m_isIniting = true;
    
    populateFields();
    if (m_groupFieldCombo.getItemCount() > 0)
    {
      m_groupFieldCombo.setSelectedIndex(0);
      m_sortFieldCombo.setSelectedIndex(0);
    }
    
    //restore current selection?
    if (currentSelectedGroupField != null)
      m_groupFieldCombo.setSelectedItem(currentSelectedGroupField);
    if (currentSelectedSortField != null)
      m_sortFieldCombo.setSelectedItem(currentSelectedSortField);

    // Cleared before the calls below, so the model and command text are updated once for the new
    // fields.
    m_isIniting = false;
    updateControls();
    //need this to reflect the new fields to the command status
    onSortingAndGroupingChanged();
  }

  /**
   * Copies the control state into the model and refreshes the command text. Returns early if
   * another tab calls it before this tab's layout exists.
   */
  public void onSortingAndGroupingChanged()
  {
    //in case this is call during change in one of the other tabs before this one has been
    //initialized we check for null objects
    if (m_groupFieldCombo == null || m_sortOrderCombo == null || m_sortFieldCombo == null || m_groupIntervalCombo == null)
      return;
    //copy selections from dialog to model
    //for detail section 'For each'
    if (m_groupModel.isForSheet())
      m_groupModel.setUseGroupForSheetName(m_detailSection.isSelected());
    else
    {
      m_groupModel.setDetailSection(m_detailSection.isSelected());
      //sort on detail is also valid for data sets with no grouping and detail section active
      m_groupModel.setSortOnDetail(m_detailSection.isSelected() && m_sortDetail.isSelected());
    }
    //group cmd params?
    if (hasGrouping())
    {
      m_groupModel.setGroupField(((MetaDataColumnCollection.Column)m_groupFieldCombo.getSelectedItem()).getField());
    }
    else
    {
      m_groupModel.setGroupField(null);
    }
    //Modifier for group field
    Object objModifier = m_groupIntervalCombo.getSelectedItem();
    // The none entry is a String, so it maps to a null modifier.
    if (objModifier != null && objModifier instanceof Wrappers.FieldModifierWrapper)
    {
      m_groupModel.setGroupModifier(((Wrappers.FieldModifierWrapper)objModifier).getFieldModifier());
    }
    else
    {
      m_groupModel.setGroupModifier(null);
    }
    m_groupModel.setSortOrder(((SortOrderWrapper)m_sortOrderCombo.getSelectedItem()).getSortOrder());
    //sort params?
    if (m_sortFieldCombo.getSelectedItem() != null && (hasGrouping() || m_groupModel.isSortOnDetail()))
      m_groupModel.setSortField(((MetaDataColumnCollection.Column)m_sortFieldCombo.getSelectedItem()).getField());
    
    m_selectAndGroupDlg.setCommandsText();
  }




}
