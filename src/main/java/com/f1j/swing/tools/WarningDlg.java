package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;

import java.awt.Component;

/**
 * A warning before an action: OK goes on, Cancel stops, and the box below the message asks not to
 * be warned again.
 */
public class WarningDlg extends OptOutDialog
{
   private WarningDlg( Component parent, Adapter adapter, String strMessage, int iNumLines )
   {
      super( parent, adapter, null, strMessage, iNumLines, 1073741867 );
   }

   /**
    * Shows the warning modally.
    *
    * @param iNumLines the lines the message is given, 0 or less to keep the layout's
    * @return 0 when cancelled, 1 to go on, 2 to go on and not be warned again
    */
   public static int showWarningDlg( Component parent, Adapter adapter, String strMessage, int iNumLines )
   {
      WarningDlg dlg = new WarningDlg( parent, adapter, strMessage, iNumLines );
      dlg.show();
      // The opt-out counts only when the user goes on.
      if ( dlg.wasCanceled() )
         return 0;
      return dlg.isOptOutChecked() ? 2 : 1;
   }
}
