/*
 * Edits the detail sort order of a report range. init reads the range's grouping model and detail
 * sorting model and feeds the sorting model to a panel through a collection. set pulls the panel's
 * edits back into that same sorting model and applies them through the range's modifier. The
 * columns offered leave out any column already used as a detail sort key, a group key or a group's
 * sort key.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.query.SortingModelInfoModifier;
import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.ss.report.ReportRange;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.RscDialog;
import com.f1j.util.StringArray;

import javax.swing.JComponent;

public class DetailSortingDialog extends Dialog
{
	private SortingModelInfoModifier m_modifier;
	private ReportRange m_reportRange;
	private MetaDataColumnCollection m_collColumns;
	private DetailSortingAndGroupingCollection m_collSortAndGroups;
	private SortingAndGroupingPanel m_pnlSorts;
	private SortingModelInfo m_mdlSorts;
	private GroupingModelInfo m_mdlGroups;

	public DetailSortingDialog(JBook book, ReportRange range)
	{
		super(book, 1073742102);
		m_reportRange = range;
	}

	/**
	 * init calls m_pnlSorts.init, so it relies on this method having built the panel for this
	 * control ID; every other ID goes to the base class.
	 */
	public JComponent createCustomControl(RscDialog rscDialog)
	{
		switch (rscDialog.m_nID)
		{
			case 1073872988:
				m_pnlSorts = new SortingAndGroupingPanel(this, getGroup(), false);
				return m_pnlSorts;
		}
		return super.createCustomControl(rscDialog);
	}

	/**
	 * m_mdlGroups and m_mdlSorts are assigned before the collection is built and the panel
	 * initialised, because getAllColumns reads both.
	 */
	public void init() throws Throwable
	{
		m_mdlGroups = m_reportRange.getGroupingModelInfoModifier().getGroupingModelInfo();
		m_modifier = m_reportRange.getDetailSortingModelInfoModifier();
		m_mdlSorts = m_modifier.getSortingModelInfo();
		m_collColumns = new MetaDataColumnCollection(m_reportRange.getQuery(), false);
		m_collSortAndGroups = new DetailSortingAndGroupingCollection();
		m_collSortAndGroups.setSortingModelInfo(m_mdlSorts);
		m_pnlSorts.init(m_collSortAndGroups);
	}

	/**
	 * The order matters: the panel writes into the collection, the collection copies into
	 * m_mdlSorts, and only then does the modifier apply it to the range.
	 */
	public void set() throws Throwable
	{
		m_pnlSorts.set();
		m_collSortAndGroups.getSortingModelInfo(m_mdlSorts);
		m_modifier.applySortingModelInfo(m_mdlSorts);
	}

	/**
	 * Non-static inner class, so getAllColumns can read the dialog's models and column collection.
	 */
	private class DetailSortingAndGroupingCollection extends SortingAndGroupingCollection
	{
		DetailSortingAndGroupingCollection() throws Exception
		{
			super(m_reportRange.getQuery(), null, false);
		}

		/**
		 * Starts from the base list and removes the qualified name of each detail sort key, each
		 * group key and each group's sort key. Example: with columns A, B, C and D, a detail sort
		 * on B and a group on C sorted by D, only A is offered.
		 */
		public String[] getAllColumns()
		{
			StringArray columns = new StringArray(super.getAllColumns(), true, false, false);
			for (int i = m_mdlSorts.getSortCount() - 1; i >= 0; i--)
			{
				columns.remove(m_collColumns.getQualifiedColumn(m_mdlSorts.getSortInfo(i).getKey()));
			}
			for (int i = m_mdlGroups.getGroupCount() - 1; i >= 0; i--)
			{
				columns.remove(m_collColumns.getQualifiedColumn(m_mdlGroups.getGroupInfo(i).getKeyName()));
				columns.remove(m_collColumns.getQualifiedColumn(m_mdlGroups.getGroupInfo(i).getSortInfo().getKey()));
			}
			return columns.getArray();
		}
	}
}
