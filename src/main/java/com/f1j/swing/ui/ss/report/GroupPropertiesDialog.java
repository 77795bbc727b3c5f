/*
 * Edits one group of a report range: its name, key column, sort column and sort order. The
 * constructor only stores the range, the group modifier and the two label texts; init builds the
 * column metadata, fills the key and sort combo boxes from columns not used by other groups, and
 * selects either the group's stored values or defaults for a new group. While the dialog is open,
 * changing the key drags the name and sort column along if they still matched the old key. set
 * writes the selections back into the GroupInfo as non-qualified column names and passes it to the
 * modifier.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.ESortType;
import com.f1j.data.query.GroupInfoModifier;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.mvc.Adapter;
import com.f1j.ss.report.ReportRange;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.Label;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class GroupPropertiesDialog extends Dialog
  {

  private Label m_lblOuter; // name of container range

  private JTextField m_edtName; // name of group to edit

  private JComboBox m_cmbKey;
  private JComboBox m_cmbSort;
  private JComboBox m_cmbOrder;

  private Label m_lblInner; // name of container range
  //------------------------
  private String m_strKey; // the old key

  private GroupInfoModifier m_modifier;
  private GroupingModelInfo.GroupInfo m_groupInfo; // member in the modifier
  private ReportRange m_reportRange; // access to query

  private MetaDataColumnCollection m_collColumns; // META data
  private SortingAndGroupingCollection m_collSortAndGroups;

  /**
   * Sort type shown as the first entry of the order combo; it is null until updateSortTypes first
   * runs, which marks the first fill of that combo.
   */
  private ESortType m_eNoneType;

  private String[] m_strSortTypes;

  /**
   * True only during init, so actionPerformed ignores the combo events fired while the lists are
   * filled and selected in code.
   */
  private boolean m_bInInit = false;

  private String m_strOuter; // temp storage
  private String m_strInner; // temp storage

  //--------------------------------------------------------------------------

  public GroupPropertiesDialog(final Component parent,
                               final Adapter adapter,
                               final ReportRange reportRange,
                               final GroupInfoModifier groupInfo,
                               final String strOuter,
                               final String strInner)
    {
    super(parent, adapter, 1073742101, 1073742101);

    m_reportRange = reportRange;

    m_modifier = groupInfo;

    m_groupInfo = m_modifier.getGroupInfo();

    m_strOuter = strOuter;
    m_strInner = strInner;
    }

  //--------------------------------------------------------------------------

  @Override
  public void initLayout()
    {
    super.initLayout();
    m_lblOuter = getLabel(1073873164);
    m_edtName = getJTextField(1073872902);
    m_cmbKey = getJComboBox(1073873166);
    m_cmbSort = getJComboBox(1073873168);
    m_cmbOrder = getJComboBox(1073873170);
    m_lblInner = getLabel(1073873172);
    }

  //--------------------------------------------------------------------------

  private GroupingModelInfo getGroupingModelInfo()
    {
    return m_reportRange.getGroupingModelInfoModifier().getGroupingModelInfo();
    }

  //--------------------------------------------------------------------------

  private String[] getGroupKeys()
    {
    // Starts from every qualified column in order, removes the key column of each group in the
    // grouping model, then adds the current group's own key back so it stays selectable; a new
    // group has a null key, so nothing is added back.
    final StringArray arrKeys = new StringArray(m_collColumns.getOrderedQualifiedColumns(), true, false, false);
    final GroupingModelInfo groupingModelInfo = getGroupingModelInfo();
    for(int nIndex = groupingModelInfo.getGroupCount() - 1; nIndex >= 0; --nIndex)
      arrKeys.remove(m_collColumns.getQualifiedColumn(groupingModelInfo.getGroupInfo(nIndex).getKeyName()));
    if(m_strKey != null)
      arrKeys.add(m_strKey);
    return arrKeys.getArray();
    }

  //--------------------------------------------------------------------------

  private String[] getSortKeys()
    {
    // Like getGroupKeys, but each group's sort column is removed as well; for an existing group
    // both its key and its sort column are added back in qualified form, so its current selections
    // stay in the list.
    final StringArray arrKeys = new StringArray(m_collColumns.getOrderedQualifiedColumns(), true, false, false);
    final GroupingModelInfo groupingModelInfo = getGroupingModelInfo();
    for(int nIndex = groupingModelInfo.getGroupCount() - 1; nIndex >= 0; --nIndex)
      {
      arrKeys.remove(m_collColumns.getQualifiedColumn(groupingModelInfo.getGroupInfo(nIndex).getKeyName()));
      arrKeys.remove(m_collColumns.getQualifiedColumn(groupingModelInfo.getGroupInfo(nIndex).getSortInfo().getKey()));
      }
    if(m_strKey != null)
      {
      arrKeys.add(m_collColumns.getQualifiedColumn(m_groupInfo.getKeyName()));
      arrKeys.add(m_collColumns.getQualifiedColumn(m_groupInfo.getSortInfo().getKey()));
      }
    return arrKeys.getArray();
    }

  //--------------------------------------------------------------------------

  private ESortType getSortType()
    {
    // Index 0 is the "none" entry, whose type depends on the key, so it maps to m_eNoneType;
    // indexes 1 and 2 follow the order in which updateSortTypes adds the items, and -1 also falls
    // through to the default.
    switch(m_cmbOrder.getSelectedIndex())
      {
      case 1:
        return ESortType.Ascending;
      case 2:
        return ESortType.Descending;
      default:
        return m_eNoneType;
      }
    }

  //--------------------------------------------------------------------------

  private void updateSortTypes()
    {
    // With no key the none type is ESortType.None; otherwise the sort-and-group collection reports
    // it for that column.
    final ESortType eNoneType = m_strKey == null ? ESortType.None : m_collSortAndGroups.getNoneType(m_strKey);
    // The order combo is rebuilt only on the first call or when the none type changes, so a key
    // change that keeps the same none type leaves the user's order choice alone.
    if(m_eNoneType == null || m_eNoneType != eNoneType)
      {
      // On the first fill the selection comes from the group's stored sort info; on later fills it
      // is the current combo choice, read before the items are removed.
      final ESortType eSortType = m_eNoneType == null ? m_groupInfo.getSortInfo().getSortType() : getSortType();
      m_cmbOrder.removeAllItems();
      // Labels are taken from m_strSortTypes at each type's getValue, so that array needs an entry
      // at each of these values.
      m_cmbOrder.addItem(m_strSortTypes[eNoneType.getValue()]);
      m_cmbOrder.addItem(m_strSortTypes[ESortType.Ascending.getValue()]);
      m_cmbOrder.addItem(m_strSortTypes[ESortType.Descending.getValue()]);
      m_eNoneType = eNoneType;
      // Any no-sort type selects the first entry; otherwise the type's value is used directly as
      // the combo index.
      if(eSortType.isNoSort())
        m_cmbOrder.setSelectedIndex(0);
      else
        m_cmbOrder.setSelectedIndex(eSortType.getValue());
      }
    }

  //--------------------------------------------------------------------------

  private String getInitialKey()
    {
    // Default key for a new group: the qualified column of the first detail sort, or null when
    // there is no detail sorting.
    final SortingModelInfo detailSortingModelInfo = getGroupingModelInfo().getDetailSortingModelInfo();
    return (detailSortingModelInfo != null && detailSortingModelInfo.getSortCount() > 0)
           ? m_collColumns.getQualifiedColumn(detailSortingModelInfo.getSortInfo(0).getKey())
           : null;
    }

  //--------------------------------------------------------------------------

  @Override
  public void init() throws Exception
    {
    try
      {
      // The finally clears this flag even if building the metadata throws, so later user events
      // are not ignored.
      m_bInInit = true;
      m_lblInner.setText(m_strInner);
      m_lblOuter.setText(m_strOuter);
      // Both collections must exist before the key lists are computed and before any stored key is
      // qualified.
      m_collColumns = new MetaDataColumnCollection(m_reportRange.getQuery(), true);
      m_collSortAndGroups = new SortingAndGroupingCollection(m_reportRange.getQuery(), m_collColumns, false);
      m_strSortTypes = DialogResourceManager.tokenize(getImplString(1073742085));
      // A null key from here on marks a new group; a stored key is converted to its qualified form
      // to match the combo items.
      m_strKey = StringHelpers.toNullIfPossible(m_groupInfo.getKeyName());
      if(m_strKey != null)
        m_strKey = m_collColumns.getQualifiedColumn(m_strKey);
      final String[] arrKeys = getGroupKeys();
      for(int nIndex = 0; nIndex < arrKeys.length; ++nIndex)
        m_cmbKey.addItem(arrKeys[nIndex]);
      final String[] arrSort = getSortKeys();
      for(int nIndex = 0; nIndex < arrSort.length; ++nIndex)
        m_cmbSort.addItem(arrSort[nIndex]);

      // Existing group: select its stored key, name and sort column, then fill the order combo
      // from its stored sort type.
      if(m_strKey != null)
        {
        m_cmbKey.setSelectedItem(m_strKey);
        m_edtName.setText(m_groupInfo.getName());
        final SortingModelInfo.SortInfo sortInfo = m_groupInfo.getSortInfo();
        m_cmbSort.setSelectedItem(m_collColumns.getQualifiedColumn(sortInfo.getKey()));
        updateSortTypes();
        }
      else if(m_cmbKey.getItemCount() > 0)
        {
        m_strKey = getInitialKey();
        if(m_strKey == null)
          {
          m_cmbKey.setSelectedIndex(0);
          m_strKey = (String)m_cmbKey.getSelectedItem();
          }
        else
          m_cmbKey.setSelectedItem(m_strKey);
        m_edtName.setText(m_strKey);
        m_cmbSort.setSelectedItem(m_strKey);
        updateSortTypes();
        // When the none type is the query's own sort, the first entry is selected, overriding the
        // type taken from the stored group info.
        if(m_eNoneType.isQuerySort())
          m_cmbOrder.setSelectedIndex(0);
        }
      }
    finally
      {
      m_bInInit = false;
      }
    }

  //--------------------------------------------------------------------------

  @Override
  public void set() throws Throwable
    {
    // Columns are converted back to non-qualified form before storing, the reverse of what init
    // does for display.
    m_groupInfo.setName(StringHelpers.toNullIfPossible(m_edtName.getText(), true));
    m_groupInfo.setKeyName(m_collColumns.getNonQualifiedColumn((String)m_cmbKey.getSelectedItem()));
    final SortingModelInfo.SortInfo sortInfo = m_groupInfo.getSortInfo();
    sortInfo.setKey(m_collColumns.getNonQualifiedColumn((String)m_cmbSort.getSelectedItem()));
    sortInfo.setSortType(getSortType());
    // The edited GroupInfo is passed back only after all of its fields and its sort info are set.
    m_modifier.setGroupInfo(m_groupInfo);
    }

  //--------------------------------------------------------------------------

  @Override
  public void actionPerformed(final ActionEvent event)
    {
    if(!m_bInInit)
      {
      if(event.getSource() == m_cmbKey)
        {
        // Only user changes of the key get here. The name and sort column follow the new key only
        // if they were empty, the old key was null, or they still equal the old key, so text the
        // user chose is kept. Example: old key A, name A, sort B; choosing C sets the name to C
        // and keeps sort B.
        final String sKey = StringHelpers.toNullIfPossible((String)m_cmbKey.getSelectedItem(), true);
        final String sName = StringHelpers.toNullIfPossible(m_edtName.getText(), true);
        if(sName == null ||
           m_strKey == null ||
           sName.equals(m_strKey))
          m_edtName.setText(sKey);
        final String sSort = StringHelpers.toNullIfPossible((String)m_cmbSort.getSelectedItem(), true);
        if(sSort == null ||
           m_strKey == null ||
           sSort.equals(m_strKey))
          m_cmbSort.setSelectedItem(sKey);
        // The old key is replaced only after both comparisons; updateSortTypes then rebuilds the
        // order list if the new key's none type differs.
        m_strKey = sKey;
        updateSortTypes();
        }
      }
    // The base handler runs for every event, including those fired during init.
    super.actionPerformed(event);
    }
  }
