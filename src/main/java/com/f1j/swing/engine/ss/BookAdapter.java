package com.f1j.swing.engine.ss;

import com.f1j.chart.ViewListener;
import com.f1j.drawing.DrawingClient;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.ss.ComboBoxPopup;
import com.f1j.ss.EditBarListener;
import com.f1j.ss.EditBarTextArea;
import com.f1j.ss.FcComboBox;
import com.f1j.ui.drawing.FormControlButton;
import com.f1j.ui.drawing.FormControlComboBox;
import com.f1j.ui.drawing.FormControlListBox;
import com.f1j.ui.drawing.FormControlListBoxListener;
import com.f1j.ui.drawing.MFTextArea;
import com.f1j.ui.mvc.TextArea;
import com.f1j.ui.mvc.TextAreaListener;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 *  The adapter of a JBook: the Swing adapter with the parts a sheet view asks for, the edit bar's
 *  text areas, the Swing components of the form controls and the drop-down list of an in-cell
 *  combo box. The charts of the book report to the JBook, which hands their events on to its
 *  ChartViewListeners.
 */
class BookAdapter extends com.f1j.swing.common.Adapter implements com.f1j.ss.mvc.Adapter
{
	public static final long serialVersionUID = 1L;

	public EditBarTextArea createEditBarTextArea( EditBarListener listener )
	{
		EditBarText text = new EditBarText( this );
		text.addListener( listener );
		return text;
	}

	/**
	 * A Swing panel with a book adapter of its own, which the view's parent adds to its window
	 * when it adds the view.
	 */
	public com.f1j.ui.mvc.Panel createPanel( com.f1j.mvc.View view, Object constraints )
	{
		return new com.f1j.swing.common.Panel( new BookAdapter() );
	}

	public FormControlButton createFormControlButton()
	{
		return new FormButton();
	}

	public FormControlComboBox createFormControlComboBox()
	{
		return new FormComboBox();
	}

	public FormControlListBox createFormControlListBox()
	{
		return new FormListBox();
	}

	/**
	 *  Shows the list below the combo box's cell.
	 */
	public ComboBoxPopup createComboBoxPopup( FcComboBox.View view )
	{
		ListPopup popup = new ListPopup( view );
		Rect rect = view.getViewRect();
		popup.show( getContainer(), rect.left, rect.bottom );
		return popup;
	}

	public ViewListener getChartViewListener()
	{
		return getContainer() instanceof ViewListener ? (ViewListener)getContainer() : null;
	}

	private static void getBounds( java.awt.Component component, Rectangle r )
	{
		java.awt.Rectangle rect = component.getBounds();
		r.setBounds( rect.x, rect.y, rect.width, rect.height );
	}

	/**
	 *  A text area of the edit bar. Its listeners are told of each move of the caret, which follows
	 *  every change of the text, with the selection as parameters, and of right clicks.
	 */
	static class EditBarText extends JTextArea implements EditBarTextArea
	{
		public static final long serialVersionUID = 1L;

		private final Vector<TextAreaListener> m_listeners = new Vector<TextAreaListener>();

		private final Vector<EditBarListener> m_editBarListeners = new Vector<EditBarListener>();

		private final JButton m_minimizeButton = new JButton();

		private boolean m_bMinimized;

		private final BookAdapter m_adapter;

		EditBarText( BookAdapter adapter )
		{
			super( 1, 0 );
			m_adapter = adapter;
			m_minimizeButton.setVisible( false );
			m_minimizeButton.setFocusable( false );
			m_minimizeButton.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					for ( int i = 0; i < m_editBarListeners.size(); i++ )
					{
						m_editBarListeners.elementAt( i ).toggleMinimized();
					}
				}
			} );
			add( m_minimizeButton );
			addCaretListener( new javax.swing.event.CaretListener()
			{
				public void caretUpdate( javax.swing.event.CaretEvent e )
				{
					// under the book's lock, as a cell editor synced to the area measures its text
					m_adapter.getLock();
					try
					{
						for ( int i = 0; i < m_listeners.size(); i++ )
						{
							m_listeners.elementAt( i ).update( EditBarText.this, 0, getSelectionStart(), getSelectionEnd() );
						}
					}
					finally
					{
						m_adapter.releaseLock();
					}
				}
			} );
			addMouseListener( new MouseAdapter()
			{
				public void mousePressed( MouseEvent e )
				{
					if ( e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3 )
					{
						for ( int i = 0; i < m_listeners.size(); i++ )
						{
							m_listeners.elementAt( i ).rightClick( e.getX(), e.getY() );
						}
					}
				}
			} );
		}

		public void getBounds( Rectangle r )
		{
			BookAdapter.getBounds( this, r );
		}

		public void setBoundsWithClip( int x, int y, int width, int height, int left, int top, int right, int bottom )
		{
			// the clip is ignored
			setBounds( x, y, width, height );
		}

		public void destroy()
		{
			m_listeners.removeAllElements();
			m_editBarListeners.removeAllElements();
		}

		public void doLayout()
		{
			super.doLayout();
			Dimension size = m_minimizeButton.getPreferredSize();
			m_minimizeButton.setBounds( getWidth() - size.width, 0, size.width, size.height );
		}

		/**
		 *  Sets the text only where it differs, so the caret stays where it is otherwise.
		 */
		public void setCheckedText( String text )
		{
			if ( !getText().equals( text ) )
			{
				setText( text );
			}
		}

		public int indexOf( char ch )
		{
			return getText().indexOf( ch );
		}

		public boolean isFocus()
		{
			return isFocusOwner();
		}

		public void addListener( TextAreaListener listener )
		{
			m_listeners.addElement( listener );
		}

		public void removeListener( TextAreaListener listener )
		{
			m_listeners.removeElement( listener );
		}

		/**
		 *  Takes the text and the selection of the other area. The area of a multi-font text area
		 *  on a Swing text component shares its document, so each shows what is typed into the
		 *  other.
		 */
		public void syncTo( TextArea textArea )
		{
			if ( textArea instanceof MFTextArea && ( (MFTextArea)textArea ).getNativeTextComponent() instanceof JTextComponent )
			{
				setDocument( ( (JTextComponent)( (MFTextArea)textArea ).getNativeTextComponent() ).getDocument() );
			}
			setCheckedText( textArea.getText() );
			select( textArea.getSelectionStart(), textArea.getSelectionEnd() );
		}

		public boolean wantsMouseEvents()
		{
			return true;
		}

		public void setMinimized( boolean minimized )
		{
			m_bMinimized = minimized;
			revalidate();
		}

		/**
		 *  Minimized, the area is one line high.
		 */
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			if ( m_bMinimized )
			{
				java.awt.Insets insets = getInsets();
				size.height = getRowHeight() + insets.top + insets.bottom;
			}
			return size;
		}

		public void setShowMinimizeButton( boolean show )
		{
			m_minimizeButton.setVisible( show );
		}

		public void addListener( EditBarListener listener )
		{
			if ( listener != null )
			{
				m_editBarListeners.addElement( listener );
			}
		}

		public int getNumRows()
		{
			return m_bMinimized ? 1 : Math.max( getRows(), getLineCount() );
		}

		public void enableEditing()
		{
			setEditable( true );
		}

		/**
		 *  The message replaces the text while the area is read-only.
		 */
		public void disableEditing( String message )
		{
			setEditable( false );
			setText( message );
		}
	}

	/**
	 *  The Swing button of a button form control.
	 */
	static class FormButton extends JButton implements FormControlButton
	{
		public static final long serialVersionUID = 1L;

		private boolean m_bAllowMouseEvents = true;

		public void getBounds( Rectangle r )
		{
			BookAdapter.getBounds( this, r );
		}

		public void setBoundsWithClip( int x, int y, int width, int height, int left, int top, int right, int bottom )
		{
			// the clip is ignored
			setBounds( x, y, width, height );
		}

		public void destroy()
		{
		}

		/**
		 *  While the control is selected for design the button takes no clicks.
		 */
		public void setAllowMouseEvents( boolean allowMouseEvents )
		{
			m_bAllowMouseEvents = allowMouseEvents;
		}

		protected void processMouseEvent( MouseEvent e )
		{
			if ( m_bAllowMouseEvents )
			{
				super.processMouseEvent( e );
			}
		}

		public void set3DShading( boolean b3DShading )
		{
			setBorder( b3DShading ? new BevelBorder( BevelBorder.RAISED ) : new LineBorder( java.awt.Color.black ) );
		}

		public void setFont( Font font, PaletteSource p, DrawingClient client )
		{
			int style = ( font.isBold() ? java.awt.Font.BOLD : 0 ) | ( font.isItalic() ? java.awt.Font.ITALIC : 0 );
			setFont( getFont().deriveFont( style, (float)font.getHeightPoints() ) );
		}
	}

	/**
	 *  The Swing list of a list box form control.
	 */
	static class FormListBox extends JScrollPane implements FormControlListBox
	{
		public static final long serialVersionUID = 1L;

		protected final DefaultListModel m_items = new DefaultListModel();

		protected final JList m_list = new JList( m_items );

		private final Vector<FormControlListBoxListener> m_listeners = new Vector<FormControlListBoxListener>();

		private SelectionType m_selectionType = SelectionType.single;

		private boolean m_bNotifying = true;

		FormListBox()
		{
			setViewportView( m_list );
			m_list.addListSelectionListener( new ListSelectionListener()
			{
				public void valueChanged( ListSelectionEvent e )
				{
					if ( e.getValueIsAdjusting() || !m_bNotifying )
					{
						return;
					}
					for ( int i = 0; i < m_listeners.size(); i++ )
					{
						if ( m_selectionType == SelectionType.single )
						{
							m_listeners.elementAt( i ).selectionChanged( m_list.getSelectedIndex() );
						}
						else
						{
							m_listeners.elementAt( i ).selectionChanged( m_list.getSelectedIndices() );
						}
					}
				}
			} );
			getVerticalScrollBar().addAdjustmentListener( new java.awt.event.AdjustmentListener()
			{
				public void adjustmentValueChanged( java.awt.event.AdjustmentEvent e )
				{
					for ( int i = 0; i < m_listeners.size(); i++ )
					{
						m_listeners.elementAt( i ).scrollBarChanged();
					}
				}
			} );
		}

		public void getBounds( Rectangle r )
		{
			BookAdapter.getBounds( this, r );
		}

		public void setBoundsWithClip( int x, int y, int width, int height, int left, int top, int right, int bottom )
		{
			// the clip is ignored
			setBounds( x, y, width, height );
		}

		public void destroy()
		{
			m_listeners.removeAllElements();
		}

		public void setAllowMouseEvents( boolean allowMouseEvents )
		{
			m_list.setEnabled( allowMouseEvents );
		}

		public void set3DShading( boolean b3DShading )
		{
			setBorder( b3DShading ? new BevelBorder( BevelBorder.LOWERED ) : new LineBorder( java.awt.Color.black ) );
		}

		public void setItems( Vector<String> items )
		{
			m_bNotifying = false;
			try
			{
				m_items.removeAllElements();
				for ( int i = 0; i < items.size(); i++ )
				{
					m_items.addElement( items.elementAt( i ) );
				}
			}
			finally
			{
				m_bNotifying = true;
			}
		}

		public String getSelectedItem()
		{
			return (String)m_list.getSelectedValue();
		}

		public short getScrollbarPageSize()
		{
			return (short)Math.max( 1, m_list.getLastVisibleIndex() - m_list.getFirstVisibleIndex() + 1 );
		}

		public short getScrollbarValue()
		{
			return (short)Math.max( 0, m_list.getFirstVisibleIndex() );
		}

		public short getScrollbarMaxValue()
		{
			return (short)Math.max( 0, m_items.size() - getScrollbarPageSize() );
		}

		public void setScrollbarValue( short scrollBarValue )
		{
			java.awt.Rectangle cell = m_list.getCellBounds( scrollBarValue, scrollBarValue );
			if ( cell != null )
			{
				getViewport().setViewPosition( new java.awt.Point( 0, cell.y ) );
			}
		}

		public void setSelectedIndex( int selectedIndex )
		{
			m_bNotifying = false;
			try
			{
				if ( selectedIndex < 0 )
				{
					m_list.clearSelection();
				}
				else
				{
					m_list.setSelectedIndex( selectedIndex );
				}
			}
			finally
			{
				m_bNotifying = true;
			}
		}

		public void addSelectedIndex( int index )
		{
			m_bNotifying = false;
			try
			{
				m_list.addSelectionInterval( index, index );
			}
			finally
			{
				m_bNotifying = true;
			}
		}

		public void addListener( FormControlListBoxListener listener )
		{
			m_listeners.addElement( listener );
		}

		public void removeListener( FormControlListBoxListener listener )
		{
			m_listeners.removeElement( listener );
		}

		public void setSelectionType( SelectionType selectionType )
		{
			m_selectionType = selectionType;
			m_list.setSelectionMode( selectionType == SelectionType.single ? ListSelectionModel.SINGLE_SELECTION
					: ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		}

		public SelectionType getSelectionType()
		{
			return m_selectionType;
		}

		public void clearSelection()
		{
			setSelectedIndex( -1 );
		}
	}

	/**
	 *  The Swing combo box of a combo box form control. Its list is shown in place, as many lines
	 *  high as the drop-down line count, so it has no popup of its own.
	 */
	static class FormComboBox extends FormListBox implements FormControlComboBox
	{
		public static final long serialVersionUID = 1L;

		public boolean isPopupVisible()
		{
			return false;
		}

		public void setDropDownLineCount( int dropDownLineCount )
		{
			m_list.setVisibleRowCount( dropDownLineCount );
		}
	}

	/**
	 *  The drop-down list of an in-cell combo box. Choosing an item selects it in the combo box's
	 *  model and closes the list; once closed, the combo box is told it is no longer down.
	 */
	static class ListPopup extends JPopupMenu implements ComboBoxPopup
	{
		public static final long serialVersionUID = 1L;

		private final FcComboBox.View m_view;

		ListPopup( FcComboBox.View view )
		{
			m_view = view;
			final FcComboBox.Model model = view.getComboBoxModel();
			final DefaultListModel items = new DefaultListModel();
			for ( int i = 0; i < model.getNumItems(); i++ )
			{
				items.addElement( model.getItemText( i, true ).toString() );
			}
			final JList list = new JList( items );
			list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			list.setVisibleRowCount( Math.max( 1, Math.min( model.getMaxLines(), items.size() ) ) );
			list.setSelectedIndex( model.getSelection() );
			list.addMouseListener( new MouseAdapter()
			{
				public void mouseReleased( MouseEvent e )
				{
					int index = list.locationToIndex( e.getPoint() );
					if ( index >= 0 )
					{
						model.setSelection( index, true );
						setVisible( false );
					}
				}
			} );
			add( new JScrollPane( list ) );
			addPopupMenuListener( new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible( PopupMenuEvent e )
				{
				}

				public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
				{
					// Chosen or not, the combo box is no longer down.
					m_view.onCancel();
				}

				public void popupMenuCanceled( PopupMenuEvent e )
				{
				}
			} );
		}
	}
}
