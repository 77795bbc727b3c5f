package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;

import java.awt.Component;

/**
 * A yes-or-no question, OK for yes and Cancel for no, with a box below the message that asks not
 * to be asked again.
 */
public class ConfirmDlg extends OptOutDialog
{
   /**
    * The answer, and whether the question is to be asked no more. The opt-out holds whatever the
    * answer was.
    */
   public static class ConfirmValue
   {
      private final boolean m_bYes;
      private final boolean m_bOptOut;

      ConfirmValue( boolean bYes, boolean bOptOut )
      {
         m_bYes = bYes;
         m_bOptOut = bOptOut;
      }

      public boolean isYes() { return m_bYes; }

      public boolean isOptOut() { return m_bOptOut; }
   }

   private ConfirmDlg( Component parent, Adapter adapter, String strMessage, int iNumLines )
   {
      super( parent, adapter, null, strMessage, iNumLines, 1073741868 );
   }

   /**
    * Shows the question modally.
    *
    * @param iNumLines the lines the message is given, 0 or less to keep the layout's
    */
   public static ConfirmValue showConfirmDlg( Component parent, Adapter adapter, String strMessage, int iNumLines )
   {
      ConfirmDlg dlg = new ConfirmDlg( parent, adapter, strMessage, iNumLines );
      dlg.show();
      return new ConfirmValue( !dlg.wasCanceled(), dlg.isOptOutChecked() );
   }
}
