package com.f1j.swing.ui.ss.matrix;

import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.f1j.data.DataSet;
import com.f1j.data.query.Alias;
import com.f1j.data.query.CalculatedField;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.ss.Book;
import com.f1j.ss.matrix.MatrixCommandBuilder;
import com.f1j.ss.matrix.MatrixRange;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * The data model for the Insert Report Function dialog, representing the
 * command that will be written into the cell.
 *
 */
public class InsertCommandModel {

    /** The selected DataSet; null means the default DataSet. */
    private DataSet m_dataSet;
    /** The current field */
    private String m_field;
    /** The current field modifier */
    private MatrixCommandBuilder.FieldModifier m_fieldModifier = MatrixCommandBuilder.FieldModifier.UNMODIFIED;
    /** The matrix command to generate */
    private MatrixCommandBuilder.Command m_command;
    /** Builds the command text and supplies the command names. */
    private MatrixCommandBuilder m_builder;
    /** The MetaData for current DataSet - where we get info on fields. */
    private QueryMetaData m_metaData;
    /* The Book */
    private final Book m_book;
    /* Default DataSet */
    private final DataSet m_defaultDataSet;
    /** A collection of all of this DataSet's fields. */
    private final ArrayList m_fields = new ArrayList();
    /**
     * The order here is the order commands() yields and the order setCommand(int) indexes into, so
     * reordering changes which command an index selects.
     */
    private final MatrixCommandBuilder.Command[] m_commands =
    {   MatrixCommandBuilder.Command.AVERAGE, MatrixCommandBuilder.Command.COUNT,
        MatrixCommandBuilder.Command.MAX, MatrixCommandBuilder.Command.MIN,
        MatrixCommandBuilder.Command.PRODUCT, MatrixCommandBuilder.Command.STDEV,
        MatrixCommandBuilder.Command.STDEVP, MatrixCommandBuilder.Command.SUM,
        MatrixCommandBuilder.Command.VAR, MatrixCommandBuilder.Command.VARP,
        MatrixCommandBuilder.Command.WRITE
    };

    /*package*/ InsertCommandModel(Book book, DataSet defaultDataSet, String field, MatrixRange rng) {
        assert rng != null : "The InsertCommandModel for the Insert Report Function dialog requires a valid Matrix Range";

        m_book = book;
        // The default DataSet always comes from the range; the argument only decides whether
        // m_dataSet ends up null.
        m_defaultDataSet = rng.getDefaultDataSet(true);
        m_builder = rng.getCommandBuilder();
        // If the given DataSet is the range's default one, store null
        // so the default is used.
        setDataSet(m_defaultDataSet.equals(defaultDataSet) ? null : defaultDataSet);
        // Runs after setDataSet so the metadata is loaded; a null or empty field falls back to the
        // first metadata field.
        m_field = StringHelpers.isNullOrEmpty(field) ? pickDefaultField() : field;
        // Runs after m_field is set, since the default command depends on that field's type.
        pickDefaultCommand();
    }

    String getCommandName(MatrixCommandBuilder.Command cmd) {
        return m_builder.getName(cmd);
    }

    protected Iterator dataSets() {
        return m_book.getDataQueryMasterCollection().getAllDataSets();
    }

    protected Iterator fields() {
        return m_fields.iterator();
    }

    private Iterator calculatedFields() {
        return getQuery().getCalculatedFieldIterator();
    }

    protected Iterator commands() {
        return new Collections.ArrayIterator(m_commands);
    }

    /**
     * An Alias is resolved to the query it names in the book's master collection; any other
     * DataSet is itself the query. Returns null if there is no DataSet or no query by that name.
     */
    protected DataQuery getQuery() {
        DataQuery query = null;
        DataSet set = m_dataSet != null ? m_dataSet : m_defaultDataSet;
        if (set != null) {
            if (set instanceof Alias) {
                String aliasQuery = ((Alias)set).getQuery();
                query = m_book.getDataQueryMasterCollection().find(aliasQuery);
            } else {
                query = (DataQuery)set;
            }
        }
        return query;
    }

    protected DataSet getDataSet() {
        return m_dataSet;
    }

    protected void setDataSet(DataSet rhs) {
        m_dataSet = rhs;
        // Clearing the cache makes getQueryMetaData() load the metadata for the new DataSet.
        m_metaData = null;

        m_fields.clear();
        // Metadata fields come first and calculated fields follow, so calculated field names sit
        // after index getFieldCount() - 1.
        QueryMetaData metaData = getQueryMetaData();
        int numFields = metaData != null ? metaData.getFieldCount() : 0;
        for (int i = 0; i < numFields; ++i)
            m_fields.add(metaData.getFieldName(i));

        // Now add any calculated fields
        if (getQuery() != null)
        for (Iterator iter = calculatedFields(); iter.hasNext();) {
            CalculatedField cf = (CalculatedField) iter.next();
            m_fields.add(cf.getName());
        }
    }

    protected String getField() {
        return m_field;
    }

    // Field types: 16384 = date, 32768 = time, 49152 = date and time.
    protected boolean isFieldDate() {
        int fieldType = getFieldType();
        // 49152 counts as both a date and a time.
        return fieldType == 16384 || fieldType == 49152;
    }

    protected boolean isFieldTime() {
        int fieldType = getFieldType();
        return fieldType == 32768 || fieldType == 49152;
    }

    private int getFieldType() {
        // Stays MIN_VALUE when there is no field, no metadata, or the field is not a metadata
        // field, as with a calculated field; the result is then neither date nor time.
        int type = Integer.MIN_VALUE;
        if (m_field != null) {
            QueryMetaData metaData = getQueryMetaData();
            if (metaData != null) {
                int numFields = metaData.getFieldCount();
                for (int i = 0; i < numFields; ++i)
                    if (m_field.equals(metaData.getFieldName(i))) {
                        type = metaData.getFieldType(i);
                        break;
                    }
            }
        }
        return type;
    }

    protected void setField(String rhs) {
        m_field = rhs;
    }

    /**
     * Lazily cached. It stays null if there is no query or getMetaData throws, and a later call
     * tries again.
     */
    protected QueryMetaData getQueryMetaData() {
        if (m_metaData == null) {
            DataQuery query = getQuery();
            if (query != null) {
                try {
                    m_metaData = query.getMetaData(true);
                } catch (Exception e) {
                    // The exception is only logged when assertions are enabled; otherwise it is
                    // dropped and null is returned.
                    assert (Debug.logException(e));
                }
            }
        }
        return m_metaData;
    }

    protected MatrixCommandBuilder.FieldModifier getFieldModifier() {
        return m_fieldModifier;
    }

    protected void setFieldModifier(MatrixCommandBuilder.FieldModifier rhs) {
        m_fieldModifier = rhs;
    }

    protected MatrixCommandBuilder.Command getCommand() {
        return m_command;
    }

    protected void setCommand(MatrixCommandBuilder.Command c) {
        m_command = c;
    }

    /**
     * idx is a position in m_commands, in the order commands() lists them.
     */
    protected void setCommand(int idx) {
        m_command = m_commands[idx];
    }

    private String pickDefaultField() {
        // Without metadata there is no field to pick; otherwise it needs at least one field.
        QueryMetaData metaData = getQueryMetaData();
        return metaData != null ? metaData.getFieldName(0) : null;
    }

    /**
     * A numeric field defaults to SUM and anything else to WRITE. Calculated fields are not in the
     * metadata, so they get WRITE.
     */
    private void pickDefaultCommand() {
        boolean isNumber = false;
        QueryMetaData metaData = getQueryMetaData();

        if (metaData != null) {
            int fieldCount = metaData.getFieldCount();
            for (int i = 0; i < fieldCount; ++i) {
                if (metaData.getFieldName(i).equals(getField())) {
                    int fieldType = getQueryMetaData().getFieldType(i);
                    // Only the type codes listed below count as numeric.
                    switch (fieldType) {
                    case 1:
                    case 2:
                    case 3:
                    case 16:
                    case 32:
                    case 255:
                        isNumber = true;
                        break;
                    default:
                        break;
                    }
                    // Stop at the first field whose name matches.
                    break;
                }
            }
        }
        // Right now, we only want to mess with numeric fields.
        if (isNumber) {
            setCommand(MatrixCommandBuilder.Command.SUM);
        } else {
            setCommand(MatrixCommandBuilder.Command.WRITE);
        }
    }

    protected String generateCommand() {
        return m_builder.createCommand(getCommand(), 
                getDataSet(), // The DataSet to be used. Null for default.
                true, // We are writing one field (the "Field" ComboBox).
                getField(), // The selected field.
                getFieldModifier());
    }
}
