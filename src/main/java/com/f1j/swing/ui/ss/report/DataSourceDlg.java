package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.source.DataSourceDef;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceDefHandlerFactory;
import com.f1j.swing.engine.ss.JBook;

import java.awt.Component;

/**
 * Properties dialog of a data source. The tabs edit a definition of the source, which is set
 * back into the source once they have all been set.
 */
public class DataSourceDlg extends TabDialog
{
	/**
	 * @param iID the title id
	 */
	public DataSourceDlg(Component parent, JBook jBook, Source source, int iID)
	{
		super(parent, jBook, iID);
		m_source = source;
		m_def = SourceDefHandlerFactory.getInstance().getSourceHandler(source.getType()).getDataSourceDef(source);
		addTab(new DataSourceNameTab(this));
	}

	/**
	 * Gets the definition the tabs edit
	 */
	DataSourceDef getDataSourceDef()
	{
		return m_def;
	}

	void setDataSourceDef(DataSourceDef def)
	{
		m_def = def;
	}

	protected void afterSetTabs()
	{
		try
		{
			SourceDefHandlerFactory.getInstance().getSourceHandler(m_source.getType()).setDataSourceDef(m_source, m_def);
		}
		catch (Exception e)
		{
			assert Debug.logException(e);
		}
	}

	private final Source m_source;
	private DataSourceDef m_def;
}
