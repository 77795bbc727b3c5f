/*
 * Renders table cells as a centred check box, reusing one JCheckBox for every cell.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CheckBoxTableCellRenderer extends DefaultTableCellRenderer {
   JCheckBox m_checkBox;

   public CheckBoxTableCellRenderer() {
      this.m_checkBox = new JCheckBox();
      this.m_checkBox.setHorizontalAlignment(0);
   }

   /**
    * The background follows the system selection colours, and the box is disabled for non-editable
    * cells. A Boolean is used directly; other values go through Boolean.valueOf on their text, so
    * "TRUE" checks and "yes" does not. Null is unchecked.
    */
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
      if (isSelected) {
         this.m_checkBox.setBackground(new Color(SystemColor.textHighlight.getRGB()));
      } else {
         this.m_checkBox.setBackground(new Color(SystemColor.text.getRGB()));
      }

      this.m_checkBox.setEnabled(table.isCellEditable(rowIndex, vColIndex));
      boolean checked = false;
      if (value != null) {
         if (value instanceof Boolean) {
            checked = (Boolean)value;
         } else {
            checked = Boolean.valueOf(value.toString());
         }
      }

      this.m_checkBox.setSelected(checked);
      return this.m_checkBox;
   }
}
