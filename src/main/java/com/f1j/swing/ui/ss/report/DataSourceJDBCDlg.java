package com.f1j.swing.ui.ss.report;

import com.f1j.data.jdbc.sourcedef.JDBCSourceDef;
import com.f1j.data.jdbc.sourcedef.JDBCSourceEditHandler;
import com.f1j.data.source.JDBCPropertyModel;
import com.f1j.data.source.Source;
import com.f1j.impl.data.jdbc.sourcedef.JDBCSourceEditHandlerImpl;
import com.f1j.ss.BookImpl;
import com.f1j.swing.designer.DataExplorerPreferences;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.RscDialog;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Properties dialog of a JDBC data source: its name and its driver, database and login, on the
 * same panel as the first page of the data source wizard.
 */
public class DataSourceJDBCDlg extends DataSourceDlg
{
	public DataSourceJDBCDlg(Component parent, JBook jBook, Source source)
	{
		super(parent, jBook, source, 1073742147);
		m_handler = new JDBCSourceEditHandlerImpl((BookImpl)jBook.getBook(), (JDBCSourceDef)getDataSourceDef());
		addTab(new PropertiesTab());
	}

	/**
	 * The driver panel works on a copy of the definition; the name from the name tab is put into
	 * it before it is set into the source.
	 */
	protected void afterSetTabs()
	{
		m_handler.updateName(getDataSourceDef().getName());
		setDataSourceDef(m_handler.getJDBCSourceDef());
		super.afterSetTabs();
	}

	private final JDBCSourceEditHandler m_handler;

	/**
	 * The JDBC properties panel as a tab.
	 */
	private class PropertiesTab extends DataSourceTab
	{
		PropertiesTab()
		{
			super(DataSourceJDBCDlg.this, 1073742147);
		}

		public JComponent createCustomControl(RscDialog a_dialog)
		{
			if (a_dialog.m_nID == 1073872989)
			{
				m_propertyPanel = new JDBCPropertyPanel(getJBook(), this, getResources(),
						new JDBCPropertyController(new JDBCPropertyModel(getGroup(), m_handler,
						DataExplorerPreferences.getPreferences().isShowUnavailableDrivers()), true));
				return m_propertyPanel;
			}
			return super.createCustomControl(a_dialog);
		}

		public void set() throws Throwable
		{
			super.set();
			m_propertyPanel.set();
		}

		private JDBCPropertyPanel m_propertyPanel;
	}
}
