package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ReportParameter;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

/**
 * A dialog for the system parameters
 */

public class SystemParameterDlg extends Dialog
{
   /** Label  */
   private Label m_paramNameLabel;
   /** declares if parameter is defined name in Excel */
   private JCheckBox m_isDefinedNameCheckBox;
   /** declares if defined name in Excel is hidden */
   private JCheckBox m_isHideInExcelCheckBox;

   /** The parameter we a dealing with */
   private final ReportParameter m_rp;
   /**
    * True while init is running
    */
   private boolean m_inInit;

   /**
    * rp must be a system parameter; the assert checks this only when assertions are enabled.
    */
   public SystemParameterDlg (JBook jBook, ReportParameter rp)
   {
      super (jBook, 1073741858);
      assert rp.isSystem ();
      m_rp = rp;
   }

   /**
    * Creates the wiring for the object
    */
   protected void initLayout ()
   {
      super.initLayout ();
      m_paramNameLabel = getLabel (1073872953);
      m_isDefinedNameCheckBox = getJCheckBox (1073872931);
      m_isHideInExcelCheckBox = getJCheckBox (1073872933);
   }

   /**
    * Called by the dialog framework to initialize the dialog.
    */
   public void init () throws Throwable
   {
      // While this flag is set, actionPerformed drops every event, including those it would pass
      // to the base dialog.
      m_inInit = true;
      try
      {
         super.init ();
         m_paramNameLabel.setText (m_paramNameLabel.getText () + ' ' + m_rp.getName ());
         m_isDefinedNameCheckBox.setSelected (m_rp.isDefinedName ());
         if (m_isDefinedNameCheckBox.isSelected ())
         {
            m_isHideInExcelCheckBox.setSelected (m_rp.isDefinedNameHidden ());
         }
         else
         {
            m_isHideInExcelCheckBox.setEnabled (false);
            m_isHideInExcelCheckBox.setSelected (false);
         }
      }
      finally
      {
         // Cleared in finally so that a failing init does not leave the dialog ignoring all later
         // actions.
         m_inInit = false;
      }
   }

   public void actionPerformed (ActionEvent e)
   {
      if (!m_inInit)
      {
         if (e.getSource () == m_isDefinedNameCheckBox)
         {
            // Unticking the defined-name box disables and clears the hide box. Ticking it enables
            // the hide box and also ticks it.
            m_isHideInExcelCheckBox.setEnabled (m_isDefinedNameCheckBox.isSelected ());
            m_isHideInExcelCheckBox.setSelected (m_isDefinedNameCheckBox.isSelected ());
         }
         else
         {
            super.actionPerformed (e);
         }
      }
   }

   /**
    * Called when the dialog has validated and should
    * be applied. This routine sets the new information
    */
   public void set () throws Throwable
   {
      m_rp.setDefinedName (m_isDefinedNameCheckBox.isSelected ());
      // The hidden flag is written only for a defined name. Otherwise the parameter keeps its
      // previous hidden setting.
      if (m_isDefinedNameCheckBox.isSelected ())
      {
         m_rp.setDefinedNameHidden (m_isHideInExcelCheckBox.isSelected ());
      }
   }

}
