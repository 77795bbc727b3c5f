/*
 * Chains command listeners: updateCommandUI and onCommand ask the previous listener first. They
 * call this listener's own _updateCommandUI or _onCommand only when there is no previous listener
 * or it returned false, so a true result stops the chain. The other CommandListener methods are
 * no-op defaults.
 */
package com.f1j.swing.tools;

import java.awt.Component;

public abstract class ChainedCommandListener implements CommandListener {
   private CommandListener m_previousListener;

   public ChainedCommandListener(CommandListener previousListener) {
      this.m_previousListener = previousListener;
   }

   public final boolean updateCommandUI(CommandUI commandUI, Component comp) {
      return this.m_previousListener != null && this.m_previousListener.updateCommandUI(commandUI, comp) ? true : this._updateCommandUI(commandUI, comp);
   }

   public void beforeUpdateCommandUI(int nFlags) {
   }

   public void afterUpdateCommandUI(int nFlags) {
   }

   public int getCommandListCount(int nCommandID) {
      return 0;
   }

   public final boolean onCommand(int nCommandID, int nIndex, Component comp) {
      return this.m_previousListener != null && this.m_previousListener.onCommand(nCommandID, nIndex, comp) ? true : this._onCommand(nCommandID, nIndex, comp);
   }

   public RscAccelerator getDynamicAccelerators() {
      return null;
   }

   /**
    * Returns true when handled; that value becomes the result of the whole chain call.
    */
   protected abstract boolean _onCommand(int nCommandID, int nIndex, Component comp);

   protected abstract boolean _updateCommandUI(CommandUI commandUI, Component comp);
}
