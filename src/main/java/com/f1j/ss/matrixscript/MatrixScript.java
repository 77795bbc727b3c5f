/*
 * Runs a report over a BookModel through the start and end callbacks: start removes sheets left by
 * an earlier run and registers template sheets and every data query with a new Invoker, and end,
 * once every query has finished, builds output sheets from the templates and removes the
 * templates. Both callbacks hold the book lock for their whole body and turn any failure into an
 * Error. start must come first, since end reads the Invoker it creates, and end clears that state.
 */
package com.f1j.ss.matrixscript;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookModel;
import com.f1j.ss.Sheet;
import com.f1j.ss.report.PersistentReportCallback;
import com.f1j.ss.report.ReportCallback;
import com.f1j.util.F1Exception;

import java.util.Iterator;

public class MatrixScript implements ReportCallback, PersistentReportCallback {

    // the active book
    private BookModel m_book;
    /**
     * Created by start and cleared by end; templates, result sets and output steps all go through
     * it.
     */
    private Invoker m_invoker;
    /**
     * Active sheet when start ran, used to choose the active sheet after output.
     */
    private String m_initialSheetName;

    @Override
    public void start(BookModel book, Object params) {
        book.getLock();

        try {
            m_book = book;
            m_invoker = new Invoker(m_book, false);

            m_initialSheetName = m_book.getSheetName(m_book.getSheet());

            initTemplates();

            registerQueryListeners();
        }

        catch (MatrixScriptException e) {
            // MatrixScriptException messages are localized through the book's resources; other
            // exceptions keep their own message.
            throw new Error(e.getMessage(getResources()), e);
        }

        catch (Exception e) {
            throw new Error(e.getMessage(), e);
        }

        finally {
            book.releaseLock();
        }
    }

    @Override
    public void end(BookModel book, Object params) {
        book.getLock();

        try {
            // If any result set has not finished its query, end does nothing but unregister
            // listeners and clear state.
            if (hasValidResults()) {
                m_book = book;

                // A failure recorded by the invoker is rethrown here so it is reported through the
                // same Error path.
                MatrixScriptException e = m_invoker.getFailure();
                if (e != null)
                    throw e;

                processTemplates();

                m_invoker.createDefinedNames();

                m_invoker.updateEntries();

                m_invoker.updateCharts();

                m_book.recalc();
            }
        }

        catch (MatrixScriptException e) {
            throw new Error(e.getMessage(getResources()), e);
        }

        catch (Exception e) {
            throw new Error(e.getMessage(), e);
        }

        finally {
            // Runs on every path, and before the invoker reference is cleared, since it reads the
            // result sets through it.
            unregisterQueryListeners();
            m_book = null;
            m_invoker = null;
            book.releaseLock();
        }
    }

    private boolean hasValidResults() {
        Iterator step = m_invoker.resultSetIterator();
        while (step.hasNext()) {
            ResultSet resultSet = (ResultSet) step.next();
            if (!resultSet.queryFinished()) {
                return false;
            }
        }

        return true;
    }

    Resources getResources() {
        return Resources
                .getResources(m_book.getBook().getGroup());
    }

    private void initTemplates() throws MatrixScriptException, F1Exception {
        //	delete old instance sheets if necessary
        for ( int i = 0; i < m_book.getNumSheets(); i++ ) {
            // i is decremented after a deletion because the next sheet shifts into the same index.
            if ( m_book.getBook().getSheet(i).isMatrixScriptInstance() ) {
                m_book.deleteSheets( i, 1 );
                i--;
            }
        }

        int numSheets = m_book.getNumSheets();

        for ( int i=0; i<numSheets; i++ ) {
            String sheetName = m_book.getSheetName(i);

            if ( isTemplateSheet( sheetName ) ) {
                Sheet sheet = m_book.getBook().getSheet( i );

                try{
                    m_invoker.addSheet( sheet );
                }
                catch( Exception e ) {
                    // Wraps any failure with the sheet's name.
                    throw new MatrixScriptException( e, 1073741827, m_book.getSheetName( i ) );
                }
            }
            // Every sheet name, template or not, is passed to createSheetName.
            m_invoker.createSheetName( sheetName );
        }
    }

    private void registerQueryListeners() throws Exception {
        DataSourceCollection dataSources = m_book.getDataSourceCollection();

        String [] sourceNames = dataSources.getNames();

        // A book without data sources registers nothing.
        if ( sourceNames == null ) {
            return;
        }
        for ( int i=0; i<sourceNames.length; i++ ) {
            DataQueryCollection queryCollection = dataSources.find( sourceNames[i]).getDataQueryCollection();

            String [] queryNames = queryCollection.getNames();

            if ( queryNames != null ) {
                for ( int j=0; j<queryNames.length; j++ ) {
                    DataQuery query = queryCollection.find( queryNames[j] );

                    // Each query of each data source gets its own ResultSet, whose readiness end
                    // later checks.
                    m_invoker.add(new ResultSet( m_invoker, query ));
                }
            }
        }
    }

    private void unregisterQueryListeners() {
        Iterator step = m_invoker.resultSetIterator();
        while (step.hasNext()) {
            ResultSet resultSet = (ResultSet) step.next();
            resultSet.unregister();
        }
    }

    Invoker getInvoker(){
        return m_invoker;
    }

    private void processTemplates() throws MatrixScriptException, F1Exception {
        OutputSheet root = m_invoker.initOutputSheets();
        root.growBranch();
        root.generateSheetNames();

        // The tree may name a new initial sheet; null keeps the recorded name.
        String initialName = root.findInitialActiveSheet(m_initialSheetName);
        if ( initialName != null ) {
            m_initialSheetName = initialName;
        }

        root.createWorkbookSheets();
        root.createContents();

        deleteTemplateSheets();
        // findSheet returns -1 when the name no longer exists, and max turns that into the first
        // sheet.
        int sheetIndex = Math.max(0, findSheet(m_initialSheetName));
        m_book.setSheet(sheetIndex);
    }

    private void deleteTemplateSheets() throws F1Exception {
        // i advances only when a sheet is kept, since a deletion shifts the next sheet into index
        // i.
        for (int i=0; i < m_book.getNumSheets();) {
            if ( isTemplateSheet( m_book.getSheetName( i ) )) {
                if ( m_book.getNumSheets() > 1 ) {
                    m_book.deleteSheets( i, 1 );
                }
                else {
                    // When a template is the last sheet, a named blank sheet is inserted first, so
                    // deleting the template, now at index 1, still leaves one sheet.
                    m_book.insertSheets( 0, 1 );
                    m_book.getBook().getSheet( 0 ).
                    setName( getResources().getString( 1073741829 ));
                    m_book.deleteSheets( 1, 1 );
                }
            }
            else {
                // Kept sheets lose the instance flag, so the next initTemplates does not delete
                // them.
                m_book.getBook().getSheet(i).setIsMatrixScriptInstance( false );
                //	check next sheet
                i++;
            }
        }
    }

    private static boolean isTemplateSheet( String name ) {
        // A name of just # is not a template.
        return name.startsWith( "#" ) && name.length() > 1;
    }

    protected static int findSheet( BookModel workbook, String sheetName )
            throws F1Exception {
        for ( int i=0; i<workbook.getNumSheets(); i++ ) {
            // Names are matched case-insensitively; -1 means no match.
            if ( workbook.getSheetName(i).compareToIgnoreCase( sheetName ) == 0 ) {
                return i;
            }
        }
        return -1;
    }

    private int findSheet( String sheetName ) throws F1Exception {
        return findSheet( m_book, sheetName );
    }

    public BookModel getBook(){
        return m_book;
    }
}
