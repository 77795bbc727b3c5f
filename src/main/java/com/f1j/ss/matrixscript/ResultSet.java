/*
 * Listens to a data query and gathers its rows together with per-column metadata for MatrixScript.
 * Column metadata comes from the query in the constructor when it is already available, otherwise
 * from the first row delivered; each field becomes a Token whose name maps to its column index.
 * The query drives the calls: onBeforeOpen allocates the row buffer and registers for rows, onRow
 * appends each row, and onEnd moves the rows into an insertion-ordered set and marks the query
 * finished. Errors raised inside the callbacks are passed to the invoker instead of being thrown.
 */
package com.f1j.ss.matrixscript;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryListener;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.UnsupportedListenerException;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ListenerMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class ResultSet implements QueryListener, RowListener
{
    private final Invoker m_invoker;
    /**
     * Registers this object with the query's event source, and is also how getQuery finds the
     * query again.
     */
    private final ListenerMediator m_queryMediator = new ListenerMediator(this);
    private HashMap m_columns;
    private ArrayList m_columnMetaData;
    private LinkedHashSet m_set;
    private int m_rowCount;
    private ArrayList m_rows;
    private int m_queryColumnCount;
    private boolean m_queryFinished;

    public ResultSet(Invoker ui, DataQuery query) throws Exception
    {
        m_invoker = ui;

        // add as listener the data source
        m_queryMediator.setSource(query.getEventSource());

        m_columns = null;
        m_columnMetaData = null;
        QueryMetaData resultSetMetaData = getQuery().getMetaData(true);

        if (resultSetMetaData != null) {
            this.readMetaData(resultSetMetaData);
        }

        m_rowCount = 0;

        // collect a data set while converting
        if (ui.converting()) {
            // onEnd replaces this set with one built from the rows received.
            m_set = new LinkedHashSet();
        }
    }

    public String getConnectionName()
    {
        return getQuery().getDataSource().getName();
    }

    public String getQueryName()
    {
        return getQuery().getName();
    }

    public DataQuery getQuery()
    {
        return DataQuery.Factory.fromEventSource(m_queryMediator.getSource());
    }

    public ArrayList getColumnMetaData()
    {
        return m_columnMetaData;
    }

    boolean queryFinished()
    {
        return m_queryFinished;
    }

    /**
     * An index at or past the end raises a MatrixScriptException carrying that index.
     */
    public Token getColumnMetaData(int columnIndex) throws MatrixScriptException
    {
        if (columnIndex >= m_columnMetaData.size()) {
            throw new MatrixScriptException(1073741874,
                    Integer.toString(columnIndex));
        } else {
            return (Token) m_columnMetaData.get(columnIndex);
        }
    }

    public boolean doesColumnExist(String columnName)
    {
        try {
            getColumnIndex(columnName);

            return true;
        } catch (MatrixScriptException e) {
            return false;
        }
    }

    /**
     * The new field's index is the list size before appending, so names and positions stay
     * aligned. Metadata must have been read first, since readMetaData creates both collections. A
     * repeated name maps to the newest field.
     */
    public void addField(Token field)
    {
        Integer index = new Integer(m_columnMetaData.size());

        m_columnMetaData.add(field);
        m_columns.put(field.getValue(), index);
    }

    /**
     * Names from query metadata are stored in lower case, so lookups must use lower-case names.
     */
    public int getColumnIndex(String columnName) throws MatrixScriptException
    {
        Integer index = (Integer) m_columns.get(columnName);

        if (index == null) {
            throw new MatrixScriptException(1073741875,
                    columnName);
        }

        return index.intValue();
    }

    public LinkedHashSet getSet()
    {
        return m_set;
    }

    public int getRowCount()
    {
        return m_rowCount;
    }

    public int getQueryColumnCount()
    {
        return m_queryColumnCount;
    }

    public Group getGroup()
    {
        return m_invoker.getBook().getBook().getGroup();
    }

    void unregister()
    {
        m_queryMediator.unregister();
    }

    private void readMetaData(QueryMetaData metaData) throws MatrixScriptException
    {
        m_queryColumnCount = metaData.getFieldCount();
        // Three spare slots leave room for fields added after the query's own columns.
        m_columnMetaData = new ArrayList(m_queryColumnCount + 3);
        m_columns = new HashMap(m_queryColumnCount + 3);

        for (int col = 0; col < m_queryColumnCount; col++) {
            Token token;
            String colName = metaData.getFieldName(col).toLowerCase();

            // Query field type codes collapse onto three token types. Any code not listed is
            // rejected, with the code in the message.
            switch (metaData.getFieldType(col)) {
                case 1:
                case 2:
                case 3:
                case 16:
                case 32:
                case 255:
                    token = new Token((short) 3, colName);
                    break;
                case 256:
                    token = new Token((short) 4, colName);
                    break;
                case 1024:
                case 2048:
                    token = new Token((short) 2, colName);
                    break;
                case 16384:
                case 32768:
                case 49152:
                    token = new Token((short) 3, colName);
                    break;
                default:
                    throw new MatrixScriptException(
                            1073741876,
                            Integer.toString(metaData.getFieldType(col)));
            }
            this.addField(token);
        }
    }

    // Query Listener Interface
    public void onBeforeOpen(QueryContext ctx) throws UnsupportedListenerException
    {
        // The row list is created here, so onRow depends on this callback having run first.
        m_rows = new ArrayList(100000);
        ctx.addResultListener(this);
    }

    public void onAfterOpen()
    {
    }

    public void onMetadata()
    {
    }

    public void onBeforeClose()
    {
    }

    public void onAfterClose()
    {
    }

    public void onOpenFailed()
    {
        m_invoker.onResultSetFailure(new MatrixScriptException(
                1073741877));
    }

    public void onCloseFailed()
    {
        m_invoker.onResultSetFailure(new MatrixScriptException(
                1073741878));
    }

    // Row Listener Interface
    public void onRow(com.f1j.data.query.Row buffer)
    {
        // Metadata is read here from the first row when the constructor could not get it from the
        // query.
        try {
            if (m_columnMetaData == null) {
                readMetaData(buffer.getMetaData());
            }

            m_rowCount++;
            m_rows.add(new com.f1j.ss.matrixscript.Row(this, buffer));
        } catch (MatrixScriptException e) {
            m_invoker.onResultSetFailure(e);
        } catch (F1Exception e) {
            m_invoker.onResultSetFailure(new MatrixScriptException(e.getMessage()));
        }
    }

    public void onEnd()
    {
        // The set keeps arrival order and drops rows that compare equal under Row's own equality.
        // The row list is released afterwards.
        m_set = new LinkedHashSet(m_rows);
        m_queryFinished = true;
        m_rows = null;
    }
}
