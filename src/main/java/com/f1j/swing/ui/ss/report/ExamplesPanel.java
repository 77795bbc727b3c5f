/*
 * A wizard page that lists the example databases. For each example path from the wizard data, it
 * opens an embedded Derby database from the classpath and reads a display name and description
 * from its AC_Description table. Only paths that yield an ExampleInfo are listed. Choosing an
 * entry shows its description. set and testConnection both push the selected example's driver
 * class and URL into the JDBC source edit handler, with the other four definition values null.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.data.jdbc.ConnectionInfo;
import com.obvivio.data.jdbc.Database;
import com.obvivio.data.jdbc.DerbyConnectionInfo;
import com.obvivio.data.jdbc.JdbcDatabase;
import com.obvivio.data.jdbc.Table;
import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.RscBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.event.ListSelectionEvent;

class ExamplesPanel extends DataSourceWizardPropPagePanel
{
	/**
	 * Holds ExampleInfo objects; the list shows each one's title through toString.
	 */
	private ScrollList m_examples;
	private Label m_description;

	public ExamplesPanel(DataSourceWizardPropPage page, RscBase rscBase)
	{
		super(page, rscBase, 1073742162);
	}

	protected void initLayout()
	{
		super.initLayout();
		m_examples = getScrollList(String.class, 1073873204);
		m_description = getLabel(1073873206);

		// The listener is added before the model is filled, so the final setSelectedIndex(0) goes
		// through valueChanged and shows the first description.
		m_examples.addListSelectionListener(this);
	    DefaultListModel theListModel =
	        new DefaultListModel();
	    // 0: single selection
	    m_examples.setSelectionMode(0);
	    m_examples.setModel(theListModel);

		for (Iterator iterExamples = getExamples(); iterExamples.hasNext();)
		{
			theListModel.addElement(iterExamples.next());
		}

		m_examples.setSelectedIndex(0);
	}

	/**
	 * Each database is shut down in the finally block even when reading fails. A
	 * ClassNotFoundException or SQLException is logged and that path is skipped. A database whose
	 * table can't be read yields null and is left out, and the list keeps the order of the
	 * examples from the wizard data.
	 */
	private Iterator getExamples()
	{
		if (!m_wizData.hasExamples()) return new Collections.EmptyIterator();
		ArrayList examples = new ArrayList();

		for (String path : m_wizData.getExamples())
		{
			DataSourceWizardPropPage.getLogger().trace("Opening: <" + path + ">");
			DerbyConnectionInfo connectionInfo = DerbyConnectionInfo.createEmbeddedClasspath(path);
        	try
        	{
				JdbcDatabase database = new JdbcDatabase(connectionInfo);
				try
				{
					JdbcDatabase.Connection connection = database.getConnection();
					ACDescriptionTable descTable = new ACDescriptionTable(connectionInfo, connection.getOpenConnection());
					ACDescriptionTable.ExampleInfo exampleInfo = descTable.createExampleInfo(connectionInfo);
					if(null != exampleInfo)
					{
						examples.add( exampleInfo );
					}
				}
				finally
				{
					database.shutdown();
				}
			} catch (ClassNotFoundException e)
			{
				DataSourceWizardPropPage.getLogger().throwing(e);
			} catch (SQLException e) {
				DataSourceWizardPropPage.getLogger().throwing(e);
			}
		}
		return examples.iterator();
	}

	public void valueChanged(ListSelectionEvent e) {
		// The bounds check keeps the description unchanged while nothing is selected or the index
		// is out of range.
		int selectedIndex = m_examples.getSelectedIndex();
		if (0 <= selectedIndex && selectedIndex < m_examples.getItemCount())
			m_description.setText(((ExamplesPanel.ACDescriptionTable.ExampleInfo)m_examples.getModel().get(selectedIndex)).getDescription());
		// Call this method last so the getSelectedIndex and getItemCount are in agreement.
		super.valueChanged(e);
	}

	/**
	 * The definition is updated before test runs, so the test uses the selected example. A success
	 * message is shown when test returns, and any Throwable is shown as an error.
	 */
	void testConnection()
	{
		ConnectionInfo connectionInfo = ((ExamplesPanel.ACDescriptionTable.ExampleInfo)m_examples.getModel().get(m_examples.getSelectedIndex())).getConnectionInfo();
		m_wizData.getJDBCSourceEditHandler().updateDefinition(connectionInfo.getDriverClassName(), connectionInfo.getConnectUrl(),
				null, null, null, null);
		try
		{
			m_wizData.getJDBCSourceEditHandler().test();
			showMessage(getResources().getString(1073742136));
		} catch (Throwable t)
		{
			showError(t);
		}
	}

	/**
	 * Same update as testConnection, but without testing; failures go to the caller.
	 */
	public void set() throws Throwable
	{
		ConnectionInfo connectionInfo = ((ExamplesPanel.ACDescriptionTable.ExampleInfo)m_examples.getModel().get(m_examples.getSelectedIndex())).getConnectionInfo();
		m_wizData.getJDBCSourceEditHandler().updateDefinition(connectionInfo.getDriverClassName(), connectionInfo.getConnectUrl(),
				null, null, null, null);
	}


    /**
     * Wraps the description table for reading only: its builder supplies a select statement, and
     * the create, drop and insert statements are null.
     */
    private static class ACDescriptionTable extends Table
    {
        private final static String s_tableName = "AC_Description";
        private final static String s_displayNameField = "DisplayName";
        private final static String s_descriptionField ="Description";
		static class TableBuilder implements com.obvivio.data.jdbc.TableBuilder
		{

			public String getCreateTable() {
				return null;
			}

			public String getDropTable() {
				return null;
			}

			public String getInsert() {
				return null;
			}

			public String getSelect() {
				return "SELECT " + s_displayNameField + ", " + s_descriptionField + " FROM " + s_tableName;
			}

		}

		ACDescriptionTable(Database.SchemaNaming database, Connection connection) throws SQLException
		{
			super(database, connection, new TableBuilder());
		}
        /**
         * A URL ending in AC_CACHE gets a fixed entry titled AC_CACHE. The block that sets it sits
         * inside an assert, so with assertions disabled it is never evaluated, result stays null,
         * and the URL falls through to the normal table query. Any SQLException gives null.
         */
        ExampleInfo createExampleInfo(ConnectionInfo connectionInfo)
        {
            try
            {
                if (connectionInfo.getConnectUrl().endsWith("AC_CACHE"))
                {
                    final IndirectValue result = new IndirectValue(null);
                    assert new Debug.AssertBlock() {
                        protected void run() { result.set(new ExampleInfo("AC_CACHE", "", connectionInfo)); } }.result();
                    if (result.get() != null) return (ExampleInfo)result.get();
                }
                Statement statement = getDatabase().execute(getTableBuilder().getSelect());
                ResultSet resultSet = statement.getResultSet();
                try
                {
                    // Only the first row is read. If the table is empty the cursor is not on a
                    // row, so getString throws SQLException and the catch returns null.
                    resultSet.next();
                    return new ExampleInfo(resultSet.getString(s_displayNameField), resultSet.getString(s_descriptionField), connectionInfo);
                }
                finally
                {
                    if (statement != null)
                    {
                        statement.close();
                    }
                }
            }
            catch (SQLException e)
            {
            	// If this throws, then this must not be an example, so return null.
                return null;
            }
        }

        /**
         * Immutable holder for one listed example; its toString gives the title shown in the list.
         */
        private class ExampleInfo
        {
            private final String m_title;
            private final String m_description;
            private final ConnectionInfo m_connectionInfo;

            ExampleInfo(String title, String description, ConnectionInfo connectionInfo)
            {
                m_title = title;
                m_description = description;
                m_connectionInfo = connectionInfo;
            }

            String getTitle() { return m_title; }
            String getDescription() { return m_description; }
            ConnectionInfo getConnectionInfo() { return m_connectionInfo; }
            public String toString() { return m_title; }

        }
    }
}
