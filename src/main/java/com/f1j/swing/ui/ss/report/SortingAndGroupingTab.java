/*
 * Hosts a SortingAndGroupingPanel with grouping on and links it to the parent dialog's query and
 * data range. createCustomControl creates the panel and must run before init. init builds a
 * collection from the query, seeds it with the range's grouping info when a range exists, and
 * loads it into the panel. set writes the panel's rows to the collection and applies the resulting
 * grouping info back through the range's modifier.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.DataRange;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoModifier;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

class SortingAndGroupingTab extends Tab
{
   private SortingAndGroupingCollection m_colSortingAndGrouping;
   private final DataRangeDialogBase m_dlgParent;

   SortingAndGroupingTab(DataRangeDialogBase dlgParent)
   {
      super(dlgParent, 1073741910);
      m_dlgParent = dlgParent;
   }

   public JComponent createCustomControl(RscDialog a_dlg)
   {
      switch (a_dlg.m_nID)
      {
         case 1073872988:
            m_pnlSorts = new SortingAndGroupingPanel(this, getGroup(), true);
            return m_pnlSorts;
         default:
            return super.createCustomControl(a_dlg);
      }
   }

   protected DataRange getDataRange() {
      return m_dlgParent.getDataRange();
   }

   protected DataQuery getDataQuery() {
      return m_dlgParent.getDataQuery();
   }

   public void init() throws Throwable
   {
      super.init();

      // A new collection is built on each init, so earlier unsaved edits are dropped.
      m_colSortingAndGrouping =
         new SortingAndGroupingCollection(getDataQuery(), null, false);

      if (getDataRange() != null)
         m_colSortingAndGrouping.setGroupingModelInfo(
            getDataRange().getGroupingModelInfoModifier().getGroupingModelInfo());

      m_pnlSorts.init(m_colSortingAndGrouping);
   }

   public void set() throws Throwable
   {
      m_pnlSorts.set(); // The return value is not needed here.

      GroupingModelInfoModifier modifier =
         getDataRange().getGroupingModelInfoModifier();
      GroupingModelInfo info = modifier.getGroupingModelInfo();
      // The same info object is passed to the collection and then applied through the modifier it
      // came from.
      m_colSortingAndGrouping.getGroupingModelInfo(info);
      modifier.applyGroupingModelInfo(info);
   }

   private SortingAndGroupingPanel m_pnlSorts;
}
