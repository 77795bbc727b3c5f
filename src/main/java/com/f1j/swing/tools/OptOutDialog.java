/*
 * Shows a resource-defined dialog with a message label and an opt-out checkbox. The constructor
 * only stores the title, message and line count, and initLayout applies them after the base layout
 * has created the controls. isOptOutChecked reads the checkbox, so it is valid only after
 * initLayout has run.
 */
package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;
import com.f1j.stdgui.tools.Resources;

import java.awt.Component;

import javax.swing.JCheckBox;

public class OptOutDialog  extends Dialog
{
   protected JCheckBox m_chkOptOut;
   protected String    m_strTitle;
   protected String    m_strMessage;
   
   // -1 if the label's line count shouldn't be set
   protected int       m_iNumLines = -1;  

   protected OptOutDialog( Component parent, Adapter adapter, 
                           String strTitle, String strMessage,
                           int iNumLines, int nResId )
   { 
      super( parent, adapter, Resources.getResources( adapter.getGroup() ), true, nResId, nResId );
      m_strTitle = strTitle;
      m_strMessage = strMessage;
      m_iNumLines = iNumLines;
   }

   protected void  initLayout()
   {
      super.initLayout();
      m_chkOptOut = getJCheckBox( 1073872995 );
      Label ctrl = getLabel( 1073872994 );
      // A count of 0 or less, including the default -1, leaves the label's own line count
      // unchanged.
      if ( m_iNumLines > 0 )
         ctrl.setLines( m_iNumLines );

      ctrl.setText( m_strMessage );

      if ( m_strTitle != null )
         this.setTitle( m_strTitle );
   }
 
   protected boolean  isOptOutChecked() { return m_chkOptOut.isSelected(); }
}
