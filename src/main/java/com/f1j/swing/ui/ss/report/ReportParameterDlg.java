package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.ss.report.ParameterDefinition;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Dialog to create or edit one report parameter: its name, display name, type, default value,
 * description, whether it is required, hidden or a password, and the static values offered for
 * it with the default among them.
 */
public class ReportParameterDlg extends Dialog
{
   /**
    * Creates a new parameter.
    *
    * @param bView whether it is a view time parameter
    * @param groupName the group the parameter is added to, or null for none
    */
   public ReportParameterDlg (JBook jBook, boolean bView, String groupName)
   {
      super (jBook, 1073741892);
      m_rp = null;
      m_bView = bView;
      m_groupName = groupName;
   }

   /**
    * Edits a parameter.
    */
   public ReportParameterDlg (JBook jBook, ReportParameter rp)
   {
      super (jBook, 1073741892);
      m_rp = rp;
      m_bView = rp.isView ();
      m_groupName = null;
   }

   public JComponent createCustomControl (RscDialog dlg)
   {
      if (dlg.m_nID == 1073872904)
      {
         m_cboType = new ReportParameterTypeComboBox (getJBook ().getBook ().getGroup ());
         return m_cboType;
      }
      if (dlg.m_nID == 1073872910)
      {
         m_staticDisplay = new StaticDisplay ();
         return m_staticDisplay;
      }
      return super.createCustomControl (dlg);
   }

   protected void initLayout ()
   {
      super.initLayout ();
      m_edtName = getJTextField (1073872902);
      m_edtDisplayName = getJTextField (1073872903);
      m_edtDefault = getJTextField (1073872905);
      m_edtDescription = getJTextField (1073872906);
      m_chkRequired = getJCheckBox (1073872907);
      m_chkHidden = getJCheckBox (1073872908);
      m_chkPassword = getJCheckBox (1073872909);
   }

   public void init () throws Throwable
   {
      super.init ();
      ReportParameter.EType type = (m_rp == null) ? ReportParameter.EType.EString : m_rp.getType ();
      // Formulas and cursors are types of parameters made elsewhere; an edited one keeps its type.
      m_cboType.update (type == ReportParameter.EType.EFormula, type == ReportParameter.EType.EOracleCursor, true, type);
      if (m_rp != null)
      {
         m_edtName.setText (m_rp.getName ());
         // The name identifies the parameter in formulas and queries; only a new one is named here.
         m_edtName.setEnabled (false);
         m_edtDisplayName.setText (m_rp.getDisplayName ());
         m_edtDefault.setText (m_rp.getDefaultValueLocal ());
         m_edtDescription.setText (m_rp.getDescription ());
         m_chkRequired.setSelected (m_rp.isRequired ());
         m_chkHidden.setSelected (m_rp.isHidden ());
         m_chkPassword.setSelected (m_rp.isPassword ());
         ParameterDefinition def = m_rp.getParameterDefinition ();
         if (def != null && def.getSelections () != null)
            m_staticDisplay.m_table.setSelectionValues (def.getSelections ());
      }
   }

   /**
    * Creates the parameter, adding it to its group, or writes the edits into it.
    */
   public void set () throws Throwable
   {
      m_staticDisplay.m_table.set ();
      ReportParameter.EType type = m_cboType.getSelectedType ();
      String defaultValue = TabDialog.getText (m_edtDefault);
      ReportParameter rp = m_rp;
      if (rp == null)
      {
         String name = TabDialog.getText (m_edtName);
         if (name == null)
            throw new DialogDataException (m_edtName, com.f1j.stdgui.ui.ss.report.Resources.class, 1073741908);
         ReportParameterCollection rpc = getJBook ().getBook ().getReportParameterCollection ();
         try
         {
            rp = rpc.factory (name, TabDialog.getText (m_edtDisplayName), type, null, true,
                              m_chkPassword.isSelected (), m_chkRequired.isSelected (), false, false, false);
         }
         catch (Exception e)
         {
            throw new DialogDataException (m_edtName, e);
         }
         rp.setView (m_bView);
         if (m_groupName != null)
         {
            ParameterGroup group = rpc.getParameterDisplayModel ().getParameterGroup (m_groupName);
            if (group != null)
               group.append (rp);
         }
      }
      else
      {
         rp.setType (type);
         rp.setDisplayName (TabDialog.getText (m_edtDisplayName));
         rp.setRequired (m_chkRequired.isSelected ());
         rp.setPassword (m_chkPassword.isSelected ());
      }
      try
      {
         if (defaultValue == null)
            rp.clearDefaultValue ();
         else
            rp.setDefaultValueLocal (defaultValue);
      }
      catch (Exception e)
      {
         throw new DialogDataException (m_edtDefault, e);
      }
      rp.setDescription (TabDialog.getText (m_edtDescription));
      rp.setHidden (m_chkHidden.isSelected ());
      ParameterDefinition def = rp.getParameterDefinition ();
      if (def != null)
      {
         def.setSelections (m_staticDisplay.m_table.getSelectionValues ());
         rp.setDefinition (def);
      }
   }

   /**
    * The table of static values of the parameter, with the dialog's resources and error display.
    */
   class StaticDisplay extends JPanel
   {
      StaticDisplay ()
      {
         super (new BorderLayout ());
         m_table = new StaticValueTable (getImplString (1073741844),
                                         TabDialog.fixUpEmptyStrings (DialogResourceManager.tokenize (getImplString (1073741845)), 3, 0), this);
         add (new JScrollPane (m_table), BorderLayout.CENTER);
      }

      RscBase getResources ()
      {
         return ReportParameterDlg.this.getResources ();
      }

      void showError (Throwable t)
      {
         ReportParameterDlg.this.showError (t);
      }

      private final StaticValueTable m_table;
   }

   /** The parameter edited, null for a new one */
   private final ReportParameter m_rp;
   /** Whether a new parameter is a view time parameter */
   private final boolean m_bView;
   /** The group a new parameter is added to */
   private final String m_groupName;

   private ReportParameterTypeComboBox m_cboType;
   private JTextField m_edtName;
   private JTextField m_edtDisplayName;
   private JTextField m_edtDefault;
   private JTextField m_edtDescription;
   private JCheckBox m_chkRequired;
   private JCheckBox m_chkHidden;
   private JCheckBox m_chkPassword;
   private StaticDisplay m_staticDisplay;
}
