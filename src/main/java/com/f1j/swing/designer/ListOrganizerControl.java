/*
 * Edits a caller-supplied list of strings in place through a one-column table, with Up, Down,
 * Insert and Remove buttons beside it. A private table model reads the list directly. Rows below
 * the list size show entries, the row at the list size shows a prompt, and further empty rows pad
 * the table to at least 100. Typing into a cell goes through setValueAt into addItem, setItem or
 * removeItem. These change the list, mark the control changed and notify registered table
 * listeners. Each button first commits any open edit via swapEditToSelection and then acts on the
 * selected row.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.ComponentNameSetter;
import com.f1j.swing.tools.LabelFieldMatcher;
import com.f1j.swing.tools.MnemonicSetter;
import com.f1j.swing.tools.layout.BoxHelper;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.RscBase;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ListOrganizerControl extends Box
{
   /**
    * Lower bound on the reported row count, so the table shows blank filler rows below the prompt
    * row even for a short list.
    */
   private static final int MINIMUM_ROWS = 100;
   private static final int DEFAULT_ROWS_SHOWN = 20;

   /**
    * The list is kept by reference and modified directly; entries are cast to String, so it must
    * hold only strings. The column and table models are field initializers, which Java runs before
    * this body, so they already exist when Controls builds the table from them.
    */
   public ListOrganizerControl( List target )
   {

      super( BoxLayout.X_AXIS );
      m_target = target;
      m_controls = new Controls();
      m_controls.m_table.getTableHeader().setReorderingAllowed( false );
      m_controls.m_table.setRowSelectionAllowed( true );
      m_controls.m_table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      ComponentNameSetter.setAllComponentNames( m_controls );
      LabelFieldMatcher.matchPrompts( m_controls );

      // Assigns mnemonics to the four buttons, keyed by this class's name and using the designer's
      // resource group.
      MnemonicSetter.setAllInArray(
            getClass().getName(),
            new JComponent[] { m_controls.m_upButton, m_controls.m_downButton,
                           m_controls.m_insertButton, m_controls.m_removeButton },
                           Designer.getInstance().ensureGroup() );
   }

   /**
    * Committing the edit first makes the selected row the one just edited. Example: list [a, b, c]
    * with row 2 selected becomes [a, c, b], and the editor opens on row 1, following the moved
    * entry. Row 0, the prompt row and filler rows are left alone.
    */
   protected void doUpButton()
   {
     swapEditToSelection();
     int index = m_controls.m_table.getSelectedRow();

     if ( index > 0 && index < m_target.size() && m_target.size() > 1 )
     {
       String hold = (String) m_target.get( index );
       m_target.set( index, m_target.get( index - 1 ) );
       m_target.set( index - 1, hold );
       m_controls.m_table.editCellAt( index-1, 0 );
       notifyListeners( new TableModelEvent( m_tableModel ) );
     }
   }

   /**
    * Mirror of doUpButton; the last entry cannot move down because index must be below size - 1.
    * For [a, b, c] with row 0 selected, the result is [b, a, c] with row 1 in edit.
    */
   protected void doDownButton()
   {
     swapEditToSelection();
     int index = m_controls.m_table.getSelectedRow();

     if ( index >= 0 && index < m_target.size() - 1  && m_target.size() > 1 )
     {
       String hold = (String) m_target.get( index );
       m_target.set( index, m_target.get( index + 1 ) );
       m_target.set( index + 1, hold );
       m_controls.m_table.editCellAt( index+1, 0 );
       notifyListeners( new TableModelEvent( m_tableModel ) );
     }
   }

   /**
    * Inserts a blank entry before the selected one, but only when that entry is non-empty, so
    * repeated clicks do not stack blanks. If the blank is later committed still empty, setValueAt
    * removes it again.
    */
   protected void doInsertButton()
   {
     swapEditToSelection();
     int index = m_controls.m_table.getSelectedRow();

     if ( index >= 0 && index < m_target.size() && ( (String)m_target.get( index ) ).length() > 0 )
     {
       insertItem( index );
     }
   }

   protected void doRemoveButton()
   {
     int size = m_target.size();
     swapEditToSelection();
     int index = m_controls.m_table.getSelectedRow();
     // Clicks are ignored when no row, the prompt row or a filler row is selected, or when
     // committing the edit already removed the entry.
     if(index >= 0 && index < m_target.size() && m_target.size() >= size)
     {
      removeItem( index );
     }

   }

   /**
    * Builds the four buttons and the table and lays them into the enclosing box. The buttons are
    * made non-focusable, so a click leaves keyboard focus where it was.
    */
   protected class Controls
   {
      Controls()
      {
         ActionListener listener = new ActionListener();
         // Button captions come from the designer's resource bundle by numeric id.
         RscBase rsc = Resources.lockAndGetResources( Designer.getInstance().ensureGroup() );
         m_upButton = JComponentSizeHelper.createButtonFixedToPreferredSize( rsc.getString( 1073742396 ) );
         m_upButton.setFocusable( false );
         m_upButton.addActionListener( listener );

         m_downButton = JComponentSizeHelper.createButtonFixedToPreferredSize( rsc.getString( 1073742397 ) );
         m_downButton.setFocusable( false );
         m_downButton.addActionListener( listener );

         m_insertButton = JComponentSizeHelper.createButtonFixedToPreferredSize( rsc.getString( 1073742398 ) );
         m_insertButton.setFocusable( false );
         m_insertButton.addActionListener( listener );

         m_removeButton = JComponentSizeHelper.createButtonFixedToPreferredSize( rsc.getString( 1073742399 ) );
         m_removeButton.addActionListener( listener );
         m_removeButton.setFocusable( false );

         m_table = new JTable( m_tableModel, m_columnModel );
         m_table.getTableHeader().setReorderingAllowed( false );
         m_table.setRowSelectionAllowed( true );
         m_table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
         // give the rows a bit more room than the font size
         m_table.setRowHeight( (int)( m_table.getRowHeight() * 1.2F ) );
         layout();
      }

      void layout()
      {
         JScrollPane scroller = new JScrollPane( m_table );
         scroller.setOpaque( false );
         // The scroller prefers the height of 20 rows; the buttons share the widest preferred
         // width and are centred vertically between glue.
         JComponentSizeHelper.setPreferredHeight( scroller, m_table.getRowHeight() * DEFAULT_ROWS_SHOWN );
         JComponent tablePanel = BoxHelper.collectVertical( new Component[] { scroller }, true, true );
         ListOrganizerControl.this.add( tablePanel );

         JComponentSizeHelper.fixWidthsToMaximumPreferredInArray( new JComponent[] { m_upButton,  m_downButton,  m_insertButton,  m_removeButton } );
         JComponent buttonPanel = BoxHelper.collectVertical( new Component[] { Box.createVerticalGlue(),  m_upButton,  m_downButton,  m_insertButton,  m_removeButton,  Box.createVerticalGlue() }, true, true );
         JComponentSizeHelper.fixWidthToPreferred( buttonPanel );
         ListOrganizerControl.this.add( BoxHelper.collectHorizontal( new Component[] { tablePanel, buttonPanel}, false, false ) );
      }

      public final JButton m_upButton;
      public final JButton m_downButton;
      public final JButton m_insertButton;
      public final JButton m_removeButton;
      public final JTable m_table;
   }

   /**
    * Marker value for the prompt row. The renderer shows its prompt text, while toString returns
    * empty, so a text editor opened on that row starts blank.
    */
   private class CellPrompt
   {
      CellPrompt( String prompt )
      {
         m_prompt = prompt;
      }

      public String getPrompt()
      {
         return m_prompt;
      }

      public String toString()
      {
         return "";
      }

      private final String m_prompt;
   }

   /**
    * Marks the control changed and sends one event to every registered listener. An event built
    * from only a source means all rows may have changed, so the table refreshes as a whole.
    * Listeners are kept in a HashSet, so one added twice is called once, and the call order is
    * unspecified.
    */
   void notifyListeners( TableModelEvent evt )
   {
      m_changed = true;

      Iterator li = m_tableListeners.iterator();
      TableModelListener listener;
      while(li.hasNext())
      {
         listener = (TableModelListener)li.next();
         listener.tableChanged(evt);
      }

   }

   /**
    * Appends the entry, then opens the editor on the new prompt row. After the add, the list size
    * equals the prompt row's index: a list growing from 2 to 3 entries edits row 3.
    */
   public void addItem( String newItem )
   {
      m_target.add( newItem );
      notifyListeners( new TableModelEvent( m_tableModel ) );
      m_controls.m_table.editCellAt( m_target.size(), 0 );
   }

   public void setItem( int index, String newItem )
   {
      m_target.set( index, newItem );
      notifyListeners( new TableModelEvent( m_tableModel ) );
   }

   /**
    * Rejects -1 explicitly, the value getSelectedRow returns when nothing is selected; indexes at
    * or past the list size are ignored.
    */
   public void removeItem( int index )
   {
      if ( index == -1 )
      {
         throw new RuntimeException( "Row Index -1" );
      }

      if(index < m_target.size())
      {
         m_target.remove( index );
         notifyListeners( new TableModelEvent( m_tableModel ) );
         // JTable.editCellAt first stops any open editor, which commits its text through
         // setValueAt. The forced-move flag stops an empty commit there from removing a second
         // entry while indexes shift.
         startForcedMove();
         m_controls.m_table.editCellAt( index, 0 );
         stopForcedMove();
      }

   }

   /**
    * Adds an empty string before index and opens the editor on it. An index at or beyond the list
    * size does nothing, so nothing is inserted at the prompt row.
    */
   public void insertItem( int index )
   {
      if ( index == -1 )
      {
         throw new RuntimeException( "Row Index -1" );
      }

      if ( index >= 0  && index < m_target.size() )
      {
         m_target.add( index, "" );
         notifyListeners( new TableModelEvent( m_tableModel ) );
         startForcedMove();
         m_controls.m_table.editCellAt( index, 0 );
         stopForcedMove();
      }
   }

   /**
    * Commits any open cell edit and selects the row it was on, so callers can read the edited row
    * from the selection. Stopping the editor may already change the list through setValueAt.
    */
   public void swapEditToSelection()
   {
     int row = m_controls.m_table.getEditingRow();
     if ( row != -1 )
     {
       m_controls.m_table.getCellEditor().stopCellEditing();
       m_controls.m_table.setRowSelectionInterval( row,row );
     }
   }

   /**
    * Commits a pending edit first, so text still open in the table counts as a change.
    */
   public boolean getChanged()
   {
      swapEditToSelection();
      return m_changed;
   }

    // Class to handle ActionEvents generated by the
   // buttons in this control.

   class ActionListener implements java.awt.event.ActionListener
   {
      /**
       * Dispatches each click by comparing the event source with the button fields.
       */
      public void actionPerformed(ActionEvent e)
      {
         Object sourceObject = e.getSource();

         if (sourceObject == m_controls.m_upButton)
          doUpButton();

         if (sourceObject == m_controls.m_downButton)
          doDownButton();
         else if (sourceObject == m_controls.m_insertButton)
          doInsertButton();
         else if(sourceObject == m_controls.m_removeButton)
          doRemoveButton();
      }
   }

   private void startForcedMove()
   {
      m_forcedMove = true;
   }

   private void stopForcedMove()
   {
      m_forcedMove = false;
   }

   private boolean inForcedMove()
   {
      return m_forcedMove;
   }

   private class CellRenderer extends DefaultTableCellRenderer
   {
      /**
       * Unwraps CellPrompt so the prompt row displays its text; other values, including null on
       * filler rows, render as usual.
       */
      protected void setValue( Object value )
      {
         if(value instanceof CellPrompt)
         {
            super.setValue( ((CellPrompt)value).getPrompt() );
         }
         else
         {
            super.setValue(value);
         }
      }
   }

   private class ColumnModel extends DefaultTableColumnModel
   {
      ColumnModel()
      {
         // Single column whose editor starts on one click rather than the default two.
         JTextField editorComponent = new JTextField();
         DefaultCellEditor editor = new DefaultCellEditor( editorComponent );
         editor.setClickCountToStart( 1 );
         m_column.setCellEditor( editor );
         m_column.setCellRenderer( new CellRenderer() );
         addColumn( m_column );
      }
      private final TableColumn m_column = new TableColumn();
   }

   private class TableModel implements javax.swing.table.TableModel
   {
      TableModel()
      {
      }

      public int getColumnCount()
      {
         return m_columnModel.getColumnCount();
      }

      public int getRowCount()
      {
         // List size plus one for the prompt row, raised to MINIMUM_ROWS: 3 entries give 4 rows
         // but 100 are reported, while 150 entries give 151.
         int rows = m_target.size() + 1;
         return rows > MINIMUM_ROWS ? rows : MINIMUM_ROWS;
      }

      public Object getValueAt( int row, int column )
      {
         // Rows past the prompt row return null, so filler rows render blank.
         Object value = null;
         if ( row < m_target.size() )
         {
            value = m_target.get( row );
         }
         else if ( row == m_target.size() )
         {
            return new CellPrompt( "<enter new value>" );
         }
         return value;
      }

      public void setValueAt( Object value, int row, int column )
      {
         // Null counts as empty. An empty commit on an existing row deletes the entry unless a
         // forced move is under way, and an unchanged value is not written back. A non-empty
         // commit on the prompt row appends. A cell event is sent afterwards in every case; it
         // does not mark the control changed.
         String valueStr = value != null ? value.toString() : "";

         if ( row < m_target.size() ) // editing an existing cell
         {
            if ( valueStr.length() == 0 )
            {
               if( !inForcedMove() )
               {
                  removeItem( row );
               }
            }
            else if ( !valueStr.equals( m_target.get( row ) ) )
            {
               setItem( row, valueStr );
            }
         }
         else if ( valueStr.length() != 0 ) // adding a new one
         {
            addItem( valueStr );
         }
         notifyListeners( row, column );
      }

      public boolean isCellEditable( int row, int column )
      {
         // Entries and the prompt row are editable; filler rows are not.
         return row <= m_target.size();
      }

      public Class getColumnClass( int column )
      {
         return String.class;
      }

      public String getColumnName( int column )
      {
         return "";
      }

      public void addTableModelListener( TableModelListener listener )
      {
         m_tableListeners.add( listener );
      }

      public void removeTableModelListener( TableModelListener listener )
      {
         m_tableListeners.remove( listener );
      }

      /**
       * Sends a single-cell update event, built anew for each listener.
       */
      private void notifyListeners( int row, int column )
      {

         TableModelEvent evt;
         Iterator li = m_tableListeners.iterator();
         TableModelListener listener;
         while(li.hasNext())
         {
            listener = (TableModelListener)li.next();
            evt  = new TableModelEvent( this, row, column );
            listener.tableChanged(evt);
         }
      }
   }

   private final Set m_tableListeners = new HashSet();
   private final Controls m_controls;
   private final ColumnModel m_columnModel = new ColumnModel();
   private final TableModel m_tableModel = new TableModel();
   private final List m_target;
   /**
    * True only between startForcedMove and stopForcedMove around the editCellAt calls in
    * removeItem and insertItem.
    */
   private boolean m_forcedMove;
   /**
    * Set by notifyListeners and read through getChanged.
    */
   private boolean m_changed = false;
}
