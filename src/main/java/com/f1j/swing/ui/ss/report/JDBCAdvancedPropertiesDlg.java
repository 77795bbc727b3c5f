/*
 * Shows JDBC driver connection properties as an editable property list. On init, and again before
 * each Apply or OK, the current values are passed to the model's updateFromDriver and the panel is
 * rebuilt from the DriverPropertyInfo array it returns, so the list reflects what the driver
 * reports for those values.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.source.JDBCAdvancedPropertiesModel;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.EPropertyEditorType;
import com.f1j.swing.tools.PropertiesDialog;

import java.awt.Component;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

public class JDBCAdvancedPropertiesDlg extends PropertiesDialog
  {

  private final JDBCAdvancedPropertiesModel m_model;

  //--------------------------------------------------------------------------

  public JDBCAdvancedPropertiesDlg(final Component parent,
                                   final JBook book,
                                   final JDBCAdvancedPropertiesModel model) throws SQLException
    {
    super(parent,
          book,
          getResourceString(book, 1073741917),
          getResourceString(book, 1073741918),
          null);
    m_model = model;
    }

  @Override
  public void init() throws Throwable
    {
    setPanel(m_model.updateFromDriver(m_model.getProperties()));
    super.init();
    }

  @Override
  protected boolean applyClicked()
    {
    // The panel is rebuilt from the driver's answer before the base handler runs, so the base
    // class works on the refreshed items.
    setPanel(m_model.updateFromDriver(getPanelProperties()));
    return super.applyClicked();
    }

  @Override
  protected boolean okClicked()
    {
    setPanel(m_model.updateFromDriver(getPanelProperties()));
    return super.okClicked();
    }

  private Properties getPanelProperties()
    {
    // Only items with non-empty text are copied, so cleared fields are left out of the properties
    // sent to the driver.
    final Properties properties = new Properties();
    for(int i = 0; i < getItemCount(); i++)
      {
      final String value = getItemText(i);
      if(null != value  &&  0 < value.length())
        {
        properties.setProperty(getItemName(i), getItemText(i));
        }
      }
    return properties;
    }

  private void setPanel(final DriverPropertyInfo[] info)
    {
    EPropertyEditorType ePropertyEditorType;
    // Clearing first keeps the items of an earlier rebuild from piling up.
    clear();
    for(int i = 0; i < info.length; i++)
      {
      // Password entries get a masked editor; others get a plain text field, or an editable combo
      // when the driver lists choices.
      if(m_model.isPassword(info[i]))
        {
        ePropertyEditorType = EPropertyEditorType.EPassword;
        }
      else
        {
        ePropertyEditorType = (null == info[i].choices)
                              ? EPropertyEditorType.ETextFieldString
                              : EPropertyEditorType.EComboBoxEditableString;
        }
      addItem(info[i].name, ePropertyEditorType, info[i].value, info[i].choices);
      }
    }

  private static String getResourceString(final JBook book, final int nID)
    {
    return Resources.lockAndGetResources(book.getBook().getGroup()).getString(nID);
    }
  }
