/*
 * Creates or edits a named index of a data query, made of a name and a list of sorted columns. The
 * constructor builds a sort-and-group collection from the query's column metadata and, when
 * editing, loads the index's sorting into it; the panel made in createCustomControl shows and
 * edits that collection. set checks the name, lets the panel write its state back into the
 * collection, turns the sort types into ascending flags and adds or updates the index inside an
 * undoable edit.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.ESortType;
import com.f1j.data.query.Index;
import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.Debug;
import com.f1j.util.DuplicateNameException;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidNameException;
import com.f1j.util.RscDialog;
import com.f1j.util.StringHelpers;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class IndexDlg extends Dialog
  {

  private JTextField m_edtName;
  private SortingAndGroupingPanel m_pnlSorts;
  private String m_name;

  private final DataQuery m_query;
  private final Index m_index;
  private final SortingAndGroupingCollection m_sortAndGroups;

  //--------------------------------------------------------------------------

  public IndexDlg(final JBook book, final DataQuery query, final Index index)
    {
    super(book, 1073742178);
    m_query = query;
    m_index = index;
    // Built before the branch so that an existing index's sorting can be loaded into it.
    m_sortAndGroups = getSortAndGroups(m_query);
    if(m_index == null)
      {
      m_name = getUniqueName();
      }
    else
      {
      m_name = m_index.getName();
      m_sortAndGroups.setSortingModelInfo(m_index.getSortingModelInfo());
      }
    }

  //--------------------------------------------------------------------------

  private static SortingAndGroupingCollection getSortAndGroups(final DataQuery query)
    {
    // Throws if the column metadata cannot be built, keeping the original exception as the cause.
    // The exception is also logged when assertions are enabled.
    SortingAndGroupingCollection sortAndGroups = null;
    try
      {
      final MetaDataColumnCollection c = new MetaDataColumnCollection(query, false);
      sortAndGroups = new SortingAndGroupingCollection(query, c, false);
      }
    catch(final Exception e)
      {
      assert(Debug.logException(e));
      throw new IllegalStateException(e);
      }
    return sortAndGroups;
    }

  //--------------------------------------------------------------------------

  private String getUniqueName()
    {
    // append a counter to the default name until the query accepts it
    int nCount = 1;
    final String sPrefix = getResources().getString(1073742179);
    String sName = sPrefix;
    assert(StringHelpers.isNotNullOrEmpty(sName));
    for(;;)
      {
      try
        {
        // The loop has no bound: it ends only when checkIndexName returns without throwing
        // InvalidNameException for a candidate.
        m_query.checkIndexName(sName);
        return sName;
        }
      catch(final InvalidNameException ex)
        {
        sName = sPrefix + " " + nCount;
        ++nCount;
        }
      }
    }

  //--------------------------------------------------------------------------

  @Override
  public JComponent createCustomControl(final RscDialog dialog)
    {
    switch(dialog.m_nID)
      {
      // The panel is kept in m_pnlSorts because init and set both use it; for any other control id
      // the base class builds the control.
      case 1073873219:
        m_pnlSorts = new SortingAndGroupingPanel(this, getGroup(), false, false);
        return m_pnlSorts;
      default:
        return super.createCustomControl(dialog);
      }
    }

  //--------------------------------------------------------------------------

  @Override
  protected void initLayout()
    {
    super.initLayout();
    m_edtName = getJTextField(1073872954);
    if(m_index == null)
      setTitle(getResources().getString(1073742180));
    }

  @Override
  public void init() throws Throwable
    {
    super.init();
    m_edtName.setText(m_name);
    // The panel is filled from the collection prepared in the constructor, and afterInit runs once
    // it has that data.
    m_pnlSorts.init(m_sortAndGroups);
    m_pnlSorts.afterInit();
    }

  //--------------------------------------------------------------------------

  private void checkName() throws InvalidNameException
    {
    // Keeping the current name, even with different letter case, skips every check; otherwise an
    // empty name or one the query already finds is rejected.
    if(m_index != null && m_index.getName().equalsIgnoreCase(m_name))
      return;
    if(StringHelpers.isNullOrEmpty(m_name))
      throw new InvalidNameException(InvalidNameException.eGeneric);
    if(m_query.findIndex(m_name) != null)
      throw new DuplicateNameException();
    }

  //--------------------------------------------------------------------------

  private UndoableEdit createUndoableEdit(final String sTitle)
    {
    if(wantsUndoableEdit())
      {
      getLock();
      try
        {
        return UndoableEdit.getGlobalEdit(getJBook().getSSView(), sTitle);
        }
      finally
        {
        releaseLock();
        }
      }
    else
      return null;
    }

  //--------------------------------------------------------------------------

  @Override
  public void set() throws Throwable
    {
    super.set();
    m_name = m_edtName.getText();
    checkName();
    // The panel writes its edits into m_sortAndGroups first, so the columns and sort types read
    // next reflect the dialog.
    m_pnlSorts.set();
    final String[] fields = m_sortAndGroups.getNonQualifiedColumns();
    final ESortType[] sortTypes = m_sortAndGroups.getSortTypes();
    // Every type other than Ascending becomes false. Example: types Ascending, Descending give the
    // flags true, false.
    final boolean[] ascending = new boolean[sortTypes.length];
    for(int i = 0; i < ascending.length; ++i)
      ascending[i] = sortTypes[i] == ESortType.Ascending;

    new UndoableEditWrapper(createUndoableEdit(getTitle()))
      {
      @Override
      protected void doUndoableEdit() throws F1Exception
        {
        // A new index is added under the checked name; setName runs on both paths, which performs
        // the rename when editing.
        final Index index = m_index != null ? m_index : m_query.addIndex(m_name);
        index.setName(m_name);
        index.setSortInfo(fields, ascending);
        }
      }.invoke();
    }
  }
