/*
 * A table model that reports 100 rows but stores only the rows filled so far, each as a list of
 * cell values. Its column count and names come from the shared TableColumnModel. Rows can only be
 * added in order. The first unfilled row is the only editable row past the filled ones, and only
 * its column 0 can be edited; setting that cell creates the row. getValueAt returns a CellPrompt
 * in that cell, which PromptedCellRenderer draws as prompt text on a red background. Every
 * successful set notifies listeners.
 */
package com.f1j.swing.tools.examples;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class ExampleTableModel implements TableModel
{
    
    ExampleTableModel(TableColumnModel columnModel)
    {
        super();
        
        if (columnModel == null)
        {
            throw new IllegalArgumentException("columnModel can not be null");
        }
        
        m_columnModel = columnModel;
    }
    
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        // A row past the first unfilled one cannot be written, so gaps between stored rows never
        // appear.
        if (rowIndex > m_filledRows.size())
        {
            throw new IllegalArgumentException("Tried to set value for row after end of data");
        }

        // Example: with two stored rows, setting (2, 0, "x") creates row 2 as ["x"]. If (2, 3,
        // "y") is then set, the padding loop turns the row into ["x", "", "", "y"].
        if (rowIndex == m_filledRows.size())
        {
            //just filling of new row
            if (columnIndex != 0)
            {
                throw new IllegalArgumentException("Tried to set wrong column first in row");
            }
            List newRow = new ArrayList();
            m_filledRows.add(newRow);
            
            newRow.add(columnIndex, value);
        }
        else
        {
            //filling of existing row, empty cells up to the column are padded
            List existingRow = (List)m_filledRows.get(rowIndex);
            while (existingRow.size() <= columnIndex)
            {
                existingRow.add("");
            }
            existingRow.set(columnIndex, value);
        }

        notifyListeners(rowIndex, columnIndex);
    }

    /**
     * Stored cells past a row's length read as "", and so does every row after the prompt row.
     * Only (size, 0) returns a CellPrompt.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object retValue = "";
        if (rowIndex < m_filledRows.size())
        {
            List existingRow = (List)m_filledRows.get(rowIndex);
            if (columnIndex < existingRow.size())
            {
                retValue = existingRow.get(columnIndex);
            }            
        }
        else if (rowIndex == m_filledRows.size())
        {
            if (columnIndex == 0)
            {
                //if it is beginning of the row
                retValue =
                    new CellPrompt("<enter new column name>");
            }
        }
        
        return retValue;
    }

    /**
     * Filled rows are editable in every column. The prompt row is editable only in column 0, which
     * agrees with the column check in setValueAt.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return
            (rowIndex < m_filledRows.size())  ?
                true
            : (rowIndex == m_filledRows.size() && columnIndex == 0) ?
                true
                : false;
    }

    /**
     * The reported count stays at 100 however many rows are filled, so the prompt row exists only
     * while fewer than 100 rows are stored.
     */
    public int getRowCount()
    {
        return
            100;
    }

    public int getColumnCount()
    {
        return 
            m_columnModel.getColumnCount();
    }

    /**
     * Every column reports String.class, even though the prompt cell holds a CellPrompt.
     */
    public Class getColumnClass(int columnIndex)
    {
        return
            String.class;
    }

    /**
     * The cast holds because every Column sets a String header value in its constructor.
     */
    public String getColumnName(int columnIndex)
    {
        return 
            (String)m_columnModel.getColumn(columnIndex).getHeaderValue();
    }

    public void addTableModelListener(TableModelListener l)
    {
        m_listenerList.add(l);
    }

    public void removeTableModelListener(TableModelListener l)
    {
        m_listenerList.remove(l);
    }
    
    
    private void notifyListeners(int rowIndex, int columnIndex)
    {
        // Each listener gets its own event naming the changed cell and the cell below it, where
        // the prompt may have moved.
        for(int i = 0; i < m_listenerList.size(); ++i)
        {
            ((TableModelListener)m_listenerList.get(i)).
                tableChanged(new TableModelEvent(ExampleTableModel.this, rowIndex, rowIndex + 1, columnIndex));
        }
    }

    /**
     * Rows grow only by appending. Each row's list is indexed by model column and may be shorter
     * than the column count.
     */
    private final List m_filledRows = new ArrayList();
    private final TableColumnModel m_columnModel;
    private final List m_listenerList = new ArrayList();

    /**
     * Sets the header text and links this view column to a model index. That index selects the
     * position read from and written to in each row list.
     */
    public static abstract class Column extends TableColumn
    {
        Column(String columnName, int modelIndex)
        {
            super();
            setHeaderValue(columnName);
            setResizable(true);
            setModelIndex(modelIndex);
        }
    }

    public static class StringColumn extends Column
    {
        StringColumn(String columnName, int modelIndex)
        {
            super(columnName, modelIndex);
            setCellEditor(new DefaultCellEditor(new JTextField()));
        }        
    }

    public static class PromptedStringColumn extends StringColumn
    {
        PromptedStringColumn(String columnName, int modelIndex)
        {
            super(columnName, modelIndex);
            setCellRenderer(new PromptedCellRenderer());
        }
    }

    public static class ListColumn extends Column
    {
        ListColumn(String columnName, int modelIndex)
        {
            super(columnName, modelIndex);
            
            JComboBox comboBox =
                new JComboBox(new String[]{"a", "b"});

            // The combo box offers only "a" and "b"; the chosen string is passed to setValueAt.
            setCellEditor(new DefaultCellEditor(comboBox));

            setCellRenderer(new DefaultTableCellRenderer());
        }
    }    



    /**
     * toString returns "", so anything that draws this value as text shows an empty cell. The
     * prompt text is reached only through getPrompt, which PromptedCellRenderer calls.
     */
    static class CellPrompt
    {
        CellPrompt(String prompt)
        {
            super();
            
            m_prompt = prompt;
        }

        public String toString()
        {
            return "";
        }

        String getPrompt()
        {
            return m_prompt;
        }

        private final String m_prompt;
    }
    
    /**
     * One renderer component is reused for every cell it paints. That is why both branches set the
     * background: without the white branch, the red from a prompt cell would carry over to the
     * next cell painted.
     */
    static class PromptedCellRenderer extends DefaultTableCellRenderer
    {
        protected void setValue(Object value)
        {
            if (value instanceof CellPrompt)
            {
                super.setValue(((CellPrompt)value).getPrompt());
                setBackground(Color.RED);
            }
            else
            {
                super.setValue(value);
                setBackground(Color.WHITE);
            }
        }
    }
}
