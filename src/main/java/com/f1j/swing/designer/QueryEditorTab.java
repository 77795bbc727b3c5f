/*
 * Hosts a JDBC query editor as a closable tab in the design workspace, either for a new query on a
 * JDBC source or for an existing JdbcQuery. getOpenOrNewEditor first reuses any open tab bound to
 * the same query object. Otherwise it loads the query definition through a chain of fallbacks that
 * the user confirms. Both editor-building constructors pass the book's report parameters and
 * defined names to the definition. They also register a book listener that notifies this tab's
 * listeners on certain modifications. A QueryEditorListener records the updated query and fires an
 * apply event. Most editor operations delegate to the QueryEditor control, and close unregisters
 * the book listener only when the control agrees to close.
 */
package com.f1j.swing.designer;

import com.f1j.data.jdbc.querydef.EntryPoint;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.impl.data.jdbc.querydef.ExternalParameterImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.designer.editor.EditorListener;
import com.f1j.swing.designer.editor.jdbc.QueryEditor;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.RscAccelerator;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class QueryEditorTab extends Editor
{
    private BookListener                                            m_bookListener;

    private QueryEditor                                             m_control = null;
    private JdbcQuery                                               m_query;
    private JDBC                                                    m_source;
    private String                                                  m_dataSetName;

    /**
     * Builds a tab for a query that does not exist yet; m_query stays null until the editor
     * reports an update.
     */
    public static QueryEditorTab getNewEditor (DesignEditor parent, JBook jBook, JDBC source, String dataSetName, boolean isStoredProcedure) throws Exception
    {
        QueryEditorTab queryEditor = new QueryEditorTab(source, parent, jBook, dataSetName, isStoredProcedure);
        return queryEditor;
    }

    public static QueryEditorTab getOpenOrNewEditor (DesignEditor parent, JBook jBook, JdbcQuery jdbcQuery) throws Exception
    {
        QueryEditorTab result = null;

        // This lookup is by identity: only a tab holding this same JdbcQuery object is returned.
        result = getOpenEditor(parent, jdbcQuery);
        if (result != null)
            return result;

        Resources res = Resources.lockAndGetResources(jBook.book().getGroup());

        JDBCQueryDef def = null;

        // first attempt to load the query as native JDBCQueryDef
        try
        {
            // The first attempt has both mode flags false. A legacy query that is not a stored
            // procedure then asks the user: Cancel returns null with no tab, Yes synchronizes the
            // loaded definition, and No keeps it as loaded.
            def = EntryPoint.getDefinitionHandler().loadQuery(jdbcQuery, getExistingParameters(jBook), getExistingDefinedNames(jBook), false, false);
            if (jdbcQuery.isLegacy() && ! jdbcQuery.isStoredProcedure())
            {
                int answer = OptionPane.showConfirmDialog(parent.m_designFrame, res.getString(1073742410), 
                        jBook.getApplicationName(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (answer == JOptionPane.CANCEL_OPTION)
                    return null;
                if (answer == JOptionPane.YES_OPTION)
                    def.synchronize();
            }
        }
        catch (Exception e)
        {
            
            // If the first load throws, Yes retries with the first flag set, No loads with the
            // second flag set, and Cancel leaves def null so the method returns null.
            int answer = OptionPane.showConfirmDialog(parent.m_designFrame, res.getString(1073742409), 
                    jBook.getApplicationName(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (answer == JOptionPane.YES_OPTION)
            {
                // the second option is to attempt to load the query as plain query def
                try
                {
                    def = EntryPoint.getDefinitionHandler().loadQuery(jdbcQuery, getExistingParameters(jBook), getExistingDefinedNames(jBook), true, false);
                }
                catch (Exception ex2)
                {
                    // the third option is to load the query in legacy mode editor
                    answer = OptionPane.showConfirmDialog(parent.m_designFrame, res.getString(1073742411),
                            jBook.getApplicationName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                    // Declining here leaves def null and no tab is created; an exception from this
                    // load or from the No branch below is not caught and leaves the method.
                    if (answer == JOptionPane.YES_OPTION)
                        def = EntryPoint.getDefinitionHandler().loadQuery(jdbcQuery, getExistingParameters(jBook), getExistingDefinedNames(jBook), false, true);
                }
            }
            else if (answer == JOptionPane.NO_OPTION)
                def = EntryPoint.getDefinitionHandler().loadQuery(jdbcQuery, getExistingParameters(jBook), getExistingDefinedNames(jBook), false, true);
        }

        if (def != null)
        {
            result = new QueryEditorTab(jdbcQuery, parent, jBook, def);
        }

        return result;
    }

    public static QueryEditorTab getOpenEditor (DesignEditor parent, JdbcQuery jdbcQuery)
    {
        // Walks every editor in the workspace; the first QueryEditorTab whose m_query is the same
        // object is returned, and null means none is open.
        for (Iterator it = parent.m_designFrame.getWorkspace().getEditorIterator(); it.hasNext(); )
        {
            Editor editor = (Editor) it.next();
            if (editor instanceof QueryEditorTab)
            {
                QueryEditorTab queryEditor = (QueryEditorTab) editor;
                if (queryEditor.m_query == jdbcQuery)
                    return queryEditor;
            }
        }

        return null;
    }

    private QueryEditorTab (DesignEditor parent, JBook jBook, Source source, String dataSetName)
    {
        super(parent, jBook);
        // This shared constructor records only the data set name, which the tab title uses.
        m_dataSetName = dataSetName;
    }

    private QueryEditorTab (JDBC jdbc, DesignEditor parent, JBook jBook, String dataSetName, boolean isStoredProcedure)
    {
        this(parent, jBook, jdbc, dataSetName);
        // A new definition receives the same parameter and defined-name lists that a loaded
        // definition gets.
        m_control = QueryEditor.createEditor(EntryPoint.getDefinitionHandler().newQueryDef(jdbc, dataSetName, isStoredProcedure,
                getExistingParameters(jBook), getExistingDefinedNames(jBook)), jdbc, new QueryEditorListener(), null);
        // The listener stays registered until close() succeeds.
        jBook.getBook().addBookListener(m_bookListener = new BookListener());
        m_source = jdbc;
    }

    private QueryEditorTab (JdbcQuery jdbcQuery, DesignEditor parent, JBook jBook, JDBCQueryDef def)
    {
        this(parent, jBook, jdbcQuery.getDataSource(), jdbcQuery.getName());
        m_control = QueryEditor.createEditor(def, null, new QueryEditorListener(), jdbcQuery);
        jBook.getBook().addBookListener(m_bookListener = new BookListener());
        // Setting m_query lets getOpenEditor and isEditorFor find this tab for the same query.
        m_query = jdbcQuery;
    }

    public boolean closePendingEdits()
    {
        return m_control.closePendingEdits();
    }

    public boolean isModified()
    {
        return m_control.isModified();
    }

    public boolean apply()
    {
        return m_control.apply();
    }

    public void queryChanged()
    {
        fireApplyEvent();
    }

    public void wantsClose()
    {
        hideMyself();
    }

    public boolean isEditorFor(Object o)
    {
        return o == m_query;
    }

    protected Object getControl()
    {
        return m_control;
    }

    protected boolean isClosable()
    {
        return true;
    }

    public boolean isSelected()
    {
        // Selection is not tracked: this always reports false, and setSelected ignores its
        // argument.
        return false;
    }

    public void setSelected(boolean b) throws PropertyVetoException
    {
        // do nothing
    }

    public String getPickerText()
    {
        assert (m_query != null || m_source != null);
        // The group for the resource lookup comes from the query's book when a query is bound, and
        // otherwise from the source set by the new-query constructor.
        Resources res = Resources.lockAndGetResources(m_query != null ? m_query.getBook().getGroup() : m_source.getGroup());
        return makePrettyTabTitle(res.getString(1073742408), m_dataSetName);
    }

    public Object getPickerIcon()
    {
        return null;
    }

    public String getPickerTip()
    {
        return null;
    }

    public void stop()
    {
        // no-op for this editor
    }

    public boolean wantsExclusive()
    {
        return false;
    }

    public RscAccelerator getDynamicAccelerators()
    {
        return null;
    }

    boolean close()
    {
        // Only a successful close refreshes the data explorer and removes the book listener; both
        // happen while the book lock is held, and the lock is released even if the refresh throws.
        boolean retVal = m_control.close(false);

        m_jBook.getBook().getLock();
        try
        {
            if (retVal)
            {
                m_designFrame.getDataExplorer().refresh();
                m_jBook.getBook().removeBookListener(m_bookListener);
            }
        }
        finally
        {
            m_jBook.releaseLock();
        }

        return retVal;
    }

    String getDataSetName()
    {
        return m_dataSetName;
    }

    private static ArrayList<ExternalParameter> getExistingParameters (JBook jBook)
    {
        // Converts each eligible report parameter into an ExternalParameter for the query
        // definition.
        ArrayList<ExternalParameter> result = new ArrayList<ExternalParameter>();
        ReportParameter[] params = jBook.getReportParameterCollection().get();
        for (ReportParameter param : params)
        {
            // System, ODA and pure output parameters are skipped; because && binds first, an
            // output parameter that is also input/output is kept.
            if (param.isSystem() || param.isODA() || !param.isInputOutput() && param.isOutput())
                continue;

            ExternalParameterImpl extParam = new ExternalParameterImpl(param.getType().getSQLType(), "", param.getName(),
                    param.isDefaultValueSet(), param.getDefaultValueEx(), param.getAllowNullValue(), param.getAllowBlankValue(), false);
            result.add(extParam.getAPI());
        }

        return result;
    }

    private static ArrayList<String> getExistingDefinedNames (JBook jBook)
    {
        ArrayList<String> result = new ArrayList<String>(jBook.getDefinedNameCount());
        // Defined names are indexed from 1 up to the count, inclusive.
        for (int i = 1; i <= jBook.getDefinedNameCount(); i++)
        {
            try
            {
                // Only names shown in the defined-name dialog that are not virtual are offered.
                if (jBook.isShowDefinedNameInDlg(i) && !jBook.isVirtualDefinedName(i))
                    result.add(jBook.getDefinedName(i));
            }
            catch (F1Exception e)
            {
                // A name that cannot be read is skipped; the stack trace prints only when
                // assertions are enabled, since the call sits inside an assert.
                assert Debug.printStackTrace(e);
            }
        }

        return result;
    }

    private class BookListener extends com.f1j.ss.BookListener.Adapter
    {
        public void modified (int aFlags, int aRow1, int aCol1, int aObjRow1, int aObjCol1, int aRow2, int aCol2, int aObjRow2)
        {
            // The range form forwards to the object form with aRow1 as the object id, so only the
            // flags decide whether listeners are told.
            modified(aFlags, aRow1);
        }

        public void modified(int aFlags, int aObjId)
        {
            // Listeners are notified only when the 0x8000 bit of the flags is set; other
            // modifications are ignored.
            if ((aFlags & 0x8000) > 0)
            {
                notifyListeners();
            }
        }
    }

    private class QueryEditorListener implements EditorListener<JdbcQuery>
    {
        public void updated(JdbcQuery query)
        {
            // Keeps the tab bound to the query the editor produced, so a new query becomes
            // findable by getOpenEditor after its first update.
            m_query = query;
            fireApplyEvent();
        }

        public void wantsClose()
        {
            hideMyself();
        }
    }
}
