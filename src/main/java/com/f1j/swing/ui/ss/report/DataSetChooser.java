/*
 * Builds a single-selection list of every data query of the book's data sources, with a parallel
 * Vector of the queries so that a list index leads back to its query. m_queries and m_names are
 * filled in step, so entry i of the list is query i. The first entry is preselected when any query
 * exists. Otherwise set throws and getSelectedDataSet returns null.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.DialogDataException;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * List of the data sets (queries) of the book's data sources, each shown as "source.query", of
 * which one is chosen.
 */
class DataSetChooser extends JPanel
{
    DataSetChooser(ContainerImpl host, JBook jBook)
    {
        super(new BorderLayout());

        Source[] asource = jBook.getDataSourceCollection().get();
        for (int i = 0; i < asource.length; i++) {
            DataQuery[] dataqueries = asource[i].getDataQueryCollection().get();
            // Sources with no query array are skipped.
            if (dataqueries != null) {
                for (int j = 0; j < dataqueries.length; j++) {
                    m_queries.addElement(dataqueries[j]);
                    // The label takes its source name from the query's own data source, not from
                    // asource[i].
                    m_names.addElement(dataqueries[j].getDataSource().getName() + "." + dataqueries[j].getName());
                }
            }
        }
        m_list = new JList(m_names);
        m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (!m_queries.isEmpty())
            m_list.setSelectedIndex(0);
        add(new JScrollPane(m_list), BorderLayout.CENTER);
    }

    /**
     * Commits the choice; without a chosen data set the page cannot go on.
     */
    void set() throws DialogDataException
    {
        // With no queries at all nothing can be selected, so this always throws.
        if (m_list.getSelectedIndex() < 0)
            throw new DialogDataException(m_list, Resources.class, 1073742115);
    }

    DataQuery getSelectedDataSet()
    {
        int i = m_list.getSelectedIndex();
        // For example, with source S holding queries A and B, index 1 returns B, shown as "S.B".
        return (i < 0) ? null : (DataQuery) m_queries.elementAt(i);
    }

    void setSelectedDataSet(DataQuery query)
    {
        // indexOf compares with equals, and a query not in the list gives index -1.
        m_list.setSelectedIndex(m_queries.indexOf(query));
    }

    private final Vector m_queries = new Vector();
    private final Vector m_names = new Vector();
    private final JList m_list;
}
