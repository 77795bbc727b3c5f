/*
 * Shows the rows a dataset query returns in a read-only table inside the designer workspace, with
 * one editor per query instance. The static get method finds or creates the editor, and the lazily
 * built DataSetPreviewControl does the work. A run goes through the report model, which calls
 * onBeforeOpen first, then onRow for each row and onEnd at the end. The control fills a table
 * model whose view columns can be re-sorted through an index map, while the stored row data keeps
 * the query's field order. The row limit and font choice are read from the designer preferences on
 * setup and saved back on close.
 */
package com.f1j.swing.designer;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryListener;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.ss.BookImpl;
import com.f1j.ss.reports.ReportModel;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.common.JDKAdapter;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.NumberTextField;
import com.f1j.swing.tools.RscAccelerator;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ListenerMediator;
import com.f1j.util.StringHelpers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.math.BigDecimal;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The actual dataset previewer.
 */
public class DataSetPreviewEditor extends Editor
{
	/**
	 * Named values for the createIfNotFound argument of get, so calls read as intent rather than a
	 * bare boolean.
	 */
	public static final boolean CREATE_IF_NOT_FOUND = true;
	public static final boolean DONT_CREATE_IF_NOT_FOUND = false;

	/**
	 * Created lazily by getControl; run and close dereference it, so they expect getControl to
	 * have been called already.
	 */
	private DataSetPreviewControl m_preview;
	private DataQuery m_query;
	private final Resources m_rsc = Resources.lockAndGetResources(m_jBook.getBook().getGroup());

	/**
	 * Walks the workspace's editors and returns the first preview whose query is the same instance
	 * as dataQuery (identity, not equals). Only a newly created editor gets the listener attached;
	 * an existing editor is returned unchanged, and null comes back when none is found and
	 * createIfNotFound is false.
	 */
	public static synchronized DataSetPreviewEditor get(DesignEditor editor, JBook jBook, DataQuery dataQuery, Editor.Listener listener, boolean createIfNotFound)
	{
		DataSetPreviewEditor dataSetPreviewEditor;
		for(final Iterator i = editor.m_designFrame.getWorkspace().getEditorIterator(); i.hasNext();)
		{
			final Editor anEditor = (Editor) i.next();
			if(anEditor instanceof DataSetPreviewEditor)
			{
				final DataSetPreviewEditor e = (DataSetPreviewEditor) anEditor;
				if(e.m_query == dataQuery)
				{
					return e;
				}
			}
		}
		dataSetPreviewEditor = null;
		if(createIfNotFound)
		{
			dataSetPreviewEditor = new DataSetPreviewEditor(editor, jBook, dataQuery);
			dataSetPreviewEditor.addListener(listener);
		}
		return dataSetPreviewEditor;
	}

	private DataSetPreviewEditor(DesignEditor parent, JBook jBook, DataQuery query)
	{
		super(parent, jBook);
		m_query = query;
	}

	public void run()
	{
		m_preview.run(false);
	}

	public boolean isEditorFor(Object obj)
	{
		// Identity comparison, matching the lookup in get.
		return obj == m_query;
	}

	protected Object getControl()
	{
		if(m_preview == null)
		{
			m_preview = new DataSetPreviewControl();
		}
		return m_preview;
	}

	protected boolean isClosable()
	{
		return true;
	}

	public boolean isSelected()
	{
		return false;
	}

	public void setSelected(boolean b) throws PropertyVetoException
	{
	}

	public String getPickerText()
	{
		// Tab title built from a resource string and the query's name.
		return makePrettyTabTitle(m_rsc.getString(1073742413), m_query.getName());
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
		return m_preview.close();
	}

	void setSorted(boolean value)
	{
		// Goes through getControl so the control exists even if it was never shown. Columns are
		// re-packed after the re-sort because sorting replaces the column identifiers.
		final DataSetPreviewControl control = (DataSetPreviewControl) getControl();
		control.setSorted(value);
		control.adjustColumns();
		control.invalidate();
	}

	/**
	 * The main DataSetPreview panel.
	 */
	private class DataSetPreviewControl extends Box implements QueryListener, RowListener, ActionListener
	{
		private MyJTable m_table;
		private int m_row, m_rowLimit;
		private JButton m_btnClose, m_btnRun, m_btnRunWith;
		private NumberTextField m_txtRowLimit;
		private JCheckBox m_universalFontCheckBox;
		private JLabel m_lblStatus;
		private final NumberFormat m_nfmt = NumberFormat.getIntegerInstance();
		private ColumnInfo[] m_cols;
		private boolean m_isSorted;

		public DataSetPreviewControl()
		{
			super(BoxLayout.Y_AXIS);
			setupComponents();
		}

		/**
		 * Saves the font checkbox and row limit to the preferences and always allows the close. If
		 * the row-limit text does not parse, the previously stored limit stays as it was.
		 */
		public boolean close()
		{
			Preferences prefs = Designer.getInstance().ensurePreferences();
			prefs.setDataSetPreviewUseUniversalFont(m_universalFontCheckBox.isSelected());
			try
			{
				prefs.setDataSetPreviewRowLimit(m_txtRowLimit.getInt());
			}
			catch(DialogDataException e)
			{
				// Ignore
			}
			return true;
		}

		private void setSorted(boolean value)
		{
			// Re-sorts only when the flag really changes.
			if(m_isSorted != value)
			{
				m_isSorted = value;
				updateSorting();
			}
		}

		private void updateSorting()
		{
			// Before the first row arrives there are no columns, so only the flag is recorded;
			// onRow applies it once the columns exist.
			if(m_cols != null)
			{
				// Sort the view columns by their label or by their original index
				if(m_isSorted)
					Arrays.sort(m_cols, new ColInfoComparator());
				else
					Arrays.sort(m_cols, new ColInfoIndexComparator());
				((MyTableModel)m_table.getModel()).setColumnInfo(m_cols);
			}
		}

		/**
		 * For a JDBC query, the run is abandoned if the unsaved-changes check returns false.
		 * Otherwise the book lock is held for the whole run, and the report model drives this
		 * control's listener methods through the mediator. Both the security-id step and the run
		 * dialog must succeed before the query executes. The job listener is cleared in a finally
		 * block so a failed run does not leave it attached.
		 */
		private void run(boolean runWith)
		{
			if(m_query instanceof JdbcQuery && !m_designFrame.checkForUnsavedDataSetChanges((JdbcQuery) m_query))
				return;

			m_jBook.getLock();
			try
			{
				ReportModel model;
				ListenerMediator mediator = new ListenerMediator(this);

				if(m_designFrame.setSecurityIds() && m_designFrame.showRunReportDialog(runWith, false, false))
				{
					model = ((BookImpl) m_jBook.getBook()).getReportModel();
					model.setJobListener(m_designFrame.createJobListener(1073742425, 1073742426));

					// run
					try
					{
						model.run((DataQueryImpl) m_query, mediator);
					}
					finally
					{
						model.setJobListener(null);
					}
				}
			}
			catch(RowLimitException e)
			{
				// we only throw this to force the query to abort
			}
			catch(Exception ex)
			{
				showError(ex);
			}
			finally
			{
				// Released before notifyListeners, which runs whether the query completed, stopped
				// at the limit, failed with an Exception or was cancelled in the dialog.
				m_jBook.releaseLock();
			}

			notifyListeners();
		}

		//
		// QueryListener implementation
		//

		public void onMetadata()
		{
		}

		/**
		 * Resets the row counter and re-reads the limit for each run. Text that cannot be parsed
		 * becomes 0, which means no limit, because m_row is already at least 1 when onRow compares
		 * it. Registering as result listener is what makes onRow and onEnd get called.
		 */
		public void onBeforeOpen(QueryContext context) throws F1Exception
		{
			m_lblStatus.setText(m_rsc.formatString(1073742417, "0"));
			m_row = 0;
			try
			{
				m_rowLimit = m_txtRowLimit.getInt();
			}
			catch(DialogDataException e)
			{
				m_rowLimit = 0;
			}
			clearTable();
			context.addResultListener(this, null, true);
		}

		public void onAfterOpen()
		{
		}

		public void onOpenFailed()
		{
		}

		public void onBeforeClose()
		{
		}

		public void onAfterClose()
		{
		}

		public void onCloseFailed()
		{
		}

		/**
		 * Drops both rows and columns so the next result can have a different shape. Auto-resize
		 * is turned off so the widths set by packColumn are kept.
		 */
		private void clearTable()
		{
			DefaultTableModel model = (DefaultTableModel) m_table.getModel();
			model.setRowCount(0);
			model.setColumnIdentifiers((Vector) null);
			m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}

		//
		// RowListener implementation
		//

		public void onRow(Row row) throws F1Exception
		{
			MyTableModel model = (MyTableModel) m_table.getModel();
			QueryMetaData meta = row.getMetaData();
			int numFields = meta.getFieldCount();

			// Columns are built from the first row's metadata. updateSorting then installs the
			// view order and the index map in the model.
			if(m_row == 0)
			{
				m_cols = new ColumnInfo[numFields];
				for(int i = 0; m_row == 0 && i < numFields; ++i)
				{
					m_cols[i] = new ColumnInfo(i, meta);
					model.addColumn(m_cols[i]);
				}
				updateSorting();
			}

			// Values are stored in the query's field order; MyTableModel.getValueAt maps view
			// columns back to that order. Typed Java objects are kept rather than strings so the
			// renderer can align numbers and dates differently. Null fields become the literal
			// text "<NULL>", which the renderer treats like any other string.
			Object[] fields = new Object[numFields];
			for(int i = 0; i < numFields; ++i)
			{
				FieldValue value = row.getFieldValue(i);
				if(value.isNull())
					fields[i] = "<NULL>";
				else switch(meta.getSQLFieldType(i))
				{
					case Types.BIT:
					case Types.BOOLEAN:
						fields[i] = value.getBoolean();
						break;
					case Types.TINYINT:
					case Types.BIGINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						fields[i] = value.getLong();
						break;
					case Types.FLOAT:
					case Types.REAL:
					case Types.DOUBLE:
						fields[i] = value.getDouble();
						break;
					case Types.NUMERIC:
					case Types.DECIMAL:
						fields[i] = value.getDecimal();
						break;
					case Types.DATE:
					case Types.TIME:
					case Types.TIMESTAMP:
						// Wrapped in ExcelDate so the cell shows the book's formatted date text
						// and still counts as a date when rendered.
						fields[i] = new ExcelDate(value.getExcelDate(m_jBook.book().getGroup()));
						break;
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
					default:
						fields[i] = value.getString();
				}
			}
			model.addRow(fields);
			m_row++;

			// Example: with a limit of 100, the counter reaches 100 right after the hundredth row
			// is added, and the exception aborts the query. With a limit of 0 the test never
			// matches.
			if(m_row == m_rowLimit)
				throw new RowLimitException();
		}

		private class ExcelDate
		{
			/**
			 * Formatted once at construction, under the group lock, then returned by toString for
			 * display and tooltips.
			 */
			private String m_value;

			public ExcelDate(double value)
			{
				Group group = m_jBook.book().getGroup();
				group.getLock();
				try
				{
					m_value = (new DateTime(value)).getString(group);
				}
				finally
				{
					group.releaseLock();
				}
			}

			public String toString()
			{
				return m_value;
			}
		}

		public void onEnd() throws F1Exception
		{
			// Final row count shown with locale grouping, for example 12345 as "12,345" in an
			// English locale; the columns are then sized to their headers.
			m_lblStatus.setText(m_rsc.formatString(1073742417, m_nfmt.format(m_row)));
			adjustColumns();
		}

		private void adjustColumns()
		{
			for(int i = 0; i < m_table.getModel().getColumnCount(); i++)
				packColumn(i, 1);
		}

		/**
		 * Sizes a column from its header text only; cell contents are not measured. Example: a
		 * header rendered 80 px wide with margin 1 gets a preferred width of 82.
		 */
		public void packColumn(int vColIndex, int margin)
		{
			DefaultTableColumnModel colModel = (DefaultTableColumnModel) m_table.getColumnModel();
			TableColumn col = colModel.getColumn(vColIndex);
			int width;

			// Get width of column header
			TableCellRenderer renderer = col.getHeaderRenderer();
			if(renderer == null)
				renderer = m_table.getTableHeader().getDefaultRenderer();
			Component comp = renderer.getTableCellRendererComponent(m_table, col.getHeaderValue(), false, false, 0, 0);
			width = comp.getPreferredSize().width;

			col.setPreferredWidth(width + 2 * margin);
		}

		//
		// Setup components
		//

		private void setupComponents()
		{
			// Create components
			setBackground(Colors.toolbarBackgroundColor());
			setBorder(BorderFactory.createEmptyBorder());

			// buttons
			m_btnClose = new JButton(RscImageFactory.getImageIcon(m_rsc, 1073742407, RscImageFactory.standardBackground));
			JComponentSizeHelper.fixSize(CLOSE_BUTTON_DIMENSION, m_btnClose);
			m_btnClose.addActionListener(this);
			m_btnClose.setFocusable(false);
			m_btnRun = new JButton(RscImageFactory.getImageIcon(m_rsc, 1073742128, RscImageFactory.standardBackground));
			m_btnRun.setToolTipText(m_rsc.getString(1073742414));
			m_btnRun.addActionListener(this);
			m_btnRun.setFocusable(false);
			m_btnRunWith = new JButton(RscImageFactory.getImageIcon(m_rsc, 1073742129, RscImageFactory.standardBackground));
			m_btnRunWith.setToolTipText(m_rsc.getString(1073742415));
			m_btnRunWith.addActionListener(this);
			m_btnRunWith.setFocusable(false);

			// row limit
			Preferences prefs = Designer.getInstance().ensurePreferences();
			// Row-limit field accepts 0 up to unbounded and starts from the saved preference.
			m_txtRowLimit = new NumberTextField(m_jBook.getBook().getGroup(), true, 0, Double.POSITIVE_INFINITY);
			m_txtRowLimit.setInt(prefs.getDataSetPreviewRowLimit());
			JComponentSizeHelper.fixSizeToPreferred(m_txtRowLimit);

			// font
			m_universalFontCheckBox = new JCheckBox(m_rsc.getString(1073742418));
			m_universalFontCheckBox.setToolTipText(m_rsc.getString(1073742419));
			m_universalFontCheckBox.addActionListener(this);
			boolean useUniversalFont = prefs.isDataSetPreviewUseUniversalFont();
			m_universalFontCheckBox.setSelected(useUniversalFont);

			// status label
			m_lblStatus = new JLabel();

			// toolbar
			final JToolBar toolbar = new JToolBar();
			toolbar.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Colors.borderColor()));
			toolbar.add(Box.createHorizontalStrut(2));
			toolbar.add(m_btnRun);
			toolbar.add(m_btnRunWith);
			toolbar.addSeparator();
			toolbar.add(new JLabel(m_rsc.getString(1073742416)));
			toolbar.add(m_txtRowLimit);
			toolbar.addSeparator();
			toolbar.add(m_universalFontCheckBox);
			toolbar.addSeparator();
			toolbar.add(m_lblStatus);
			toolbar.add(Box.createHorizontalGlue());
			toolbar.add(m_btnClose);
			toolbar.setFloatable(false);
			// Toolbar height is fixed at 26 px so the table takes all remaining vertical space in
			// the Y-axis box.
			JComponentSizeHelper.fixHeight(26, toolbar);

			// table
			m_table = new MyJTable();
			m_table.setModel(new MyTableModel());
			m_table.setDefaultRenderer(Object.class, new RightAlignedCellRenderer());
			// The saved font preference is applied to the table at creation, not only when the
			// checkbox is clicked.
			m_table.setUniversalFont(useUniversalFont);
			final JScrollPane scrollPane = new JScrollPane(m_table);
			scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Colors.borderColor()));
			scrollPane.setOpaque(true);
			scrollPane.getViewport().setBackground(Colors.background());

			// lay it out
			add(toolbar);
			add(scrollPane);
		}

		//
		// ActionListener implementation
		//

		public void actionPerformed(ActionEvent e)
		{
			// One handler for all toolbar controls, dispatched on the event source.
			if(e.getSource() == m_btnRun)
				run(false);
			else if(e.getSource() == m_btnRunWith)
				run(true);
			else if(e.getSource() == m_btnClose)
				hideMyself();
			else if(e.getSource() == m_universalFontCheckBox)
				m_table.setUniversalFont(m_universalFontCheckBox.isSelected());
		}

		private class ColInfoComparator implements Comparator<ColumnInfo>
		{
			public int compare(ColumnInfo columnInfo, ColumnInfo columnInfo1)
			{
				// Orders columns by their header label, the field name combined with its type
				// text.
				return StringHelpers.compareTo(columnInfo.getTag(), columnInfo1.getTag());
			}
		}

		private class ColInfoIndexComparator implements Comparator<ColumnInfo>
		{
			/**
			 * Restores the query's original field order.
			 */
			public int compare(ColumnInfo columnInfo, ColumnInfo columnInfo1)
			{
				int i = columnInfo.getIndex();
				int j = columnInfo1.getIndex();
				return i < j ? -1 : i > j ? 1 : 0;
			}
		}

		/**
		 * Header identity for one field. It keeps the original field index for the view-to-model
		 * map, and the label that toString supplies to the table header.
		 */
		private class ColumnInfo
		{
			private final int m_index;
			private final String m_tag;

			private ColumnInfo(int index, QueryMetaData meta)
			{
				m_index = index;
				m_tag = m_rsc.formatString(1073742420,
					meta.getFieldName(index),
					typeToString(meta.getSQLFieldType(index), meta.getSQLFieldSize(index), meta.getSQLFieldPrecision(index), meta.getSQLFieldScale(index)));
			}

			private int getIndex()
			{
				return m_index;
			}

			private String getTag()
			{
				return m_tag;
			}

			public String toString()
			{
				return m_tag;
			}
		}

		private class MyTableModel extends DefaultTableModel
		{
			/**
			 * View column position mapped to the stored data column. Example: tags "b" and "a" at
			 * indices 0 and 1 sort to [a, b], giving a map of [1, 0], so view column 0 reads
			 * stored column 1. While the map is null, columns are read unmapped.
			 */
			private int[] m_map;

			private void setColumnInfo(ColumnInfo[] cols)
			{
				m_map = new int[cols.length];
				// Setting the identifiers in sorted order renames the view columns without moving
				// any stored row data.
				setColumnIdentifiers(cols);
				for(int i = 0; i < cols.length; ++i)
					m_map[i] = cols[i].getIndex();
			}

			public Object getValueAt(int row, int column)
			{
				return super.getValueAt(row, m_map != null ? m_map[column] : column);
			}

			public boolean isCellEditable(int row, int column)
			{
				// The preview is read-only.
				return false;
			}
		}

		private class RightAlignedCellRenderer extends DefaultTableCellRenderer
		{
			private final Border spacingBorder = BorderFactory.createEmptyBorder(0, 5, 0, 4);

			public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column)
			{
				// Uses the table's font on each call, so toggling the universal font changes the
				// cells as well.
				setFont(table.getFont());
				setValue(value);
				// Numeric and date values get one alignment code and everything else, including
				// "<NULL>" and strings, gets the other.
				if(value instanceof Double || value instanceof Long || value instanceof BigDecimal || value instanceof ExcelDate)
					setHorizontalAlignment(4);
				else
					setHorizontalAlignment(10);
				setBorder(spacingBorder);
				return this;
			}
		}

		private class MyJTable extends JTable
		{
			/**
			 * Kept so unchecking the universal font can restore the look-and-feel font.
			 */
			private final Font m_originalFont;
			private Font m_universalFont = null;

			private MyJTable()
			{
				super();

				// A fresh header bound to this table's column model. Reordering is disabled so the
				// column order comes only from the sort setting.
				setTableHeader(new JTableHeader());
				getTableHeader().setColumnModel(getColumnModel());
				m_originalFont = getFont();
				setShowHorizontalLines(false);
				setShowVerticalLines(true);
				getTableHeader().setReorderingAllowed(false);
				setGridColor(UIManager.getDefaults().getColor("inactiveCaptionBorder"));
				setAutoResizeMode(AUTO_RESIZE_OFF);
			}

			/**
			 * Empty rows are painted after the normal paint so the alternating stripes and grid
			 * continue below the last data row.
			 */
			public void paint(Graphics graph)
			{
				super.paint(graph);
				paintEmptyRows(graph);
			}

			/**
			 * Example: rowHeight 16, 3 rows and a clip from y 0 to 100. Rows end at 48, below 100,
			 * so rows 3 through 6 (100 / 16 = 6) are filled, reaching y 112. Vertical lines run
			 * from 48 to 100 at each cumulative column width minus one.
			 */
			protected void paintEmptyRows(Graphics graph)
			{
				int rowCount = getRowCount();
				Rectangle clip = graph.getClipBounds();
				int bottom = clip.y + clip.height;

				if(rowCount * rowHeight < bottom)
				{
					// Draw row background colors
					for(int i = rowCount; i <= bottom / rowHeight; ++i)
					{
						graph.setColor(getRowBackgroundColor(i));
						graph.fillRect(clip.x, i * rowHeight, clip.width, rowHeight);
					}

					// Draw the vertical lines (if any)
					if(getShowVerticalLines())
					{
						graph.setColor(getGridColor());
						int x = 0;
						TableColumnModel columnModel = getColumnModel();
						for(int i = 0; i < columnModel.getColumnCount(); ++i)
						{
							x += columnModel.getColumn(i).getWidth();
							graph.drawLine(x - 1, (rowCount * rowHeight), (x - 1), bottom);
						}
					}
				}
			}

			/**
			 * Stretches the table to the viewport's height when its rows are shorter, so
			 * paintEmptyRows has space to draw into.
			 */
			public boolean getScrollableTracksViewportHeight()
			{
				if(getParent() instanceof JViewport)
					return ((JViewport) getParent()).getHeight() > getPreferredSize().height;
				else
					return false;
			}

			protected Color getRowBackgroundColor(int row)
			{
				// Even rows get a fixed light tint and odd rows the table background;
				// prepareRenderer and paintEmptyRows both use this, so real and empty rows match.
				return (row % 2) == 0 ? new Color(0.92f, 0.95f, 0.99f) : getBackground();
			}
			
			/**
			 * The universal font is created at most once, and only if that font family is
			 * installed, using the original font's style and size. If it is unavailable, checking
			 * the box leaves the current font in place.
			 */
			private void setUniversalFont(boolean value)
			{
				if(value)
				{
					if(m_universalFont == null && StringHelpers.contains(JDKAdapter.getAvailableFonts(), "Arial Unicode MS"))
						m_universalFont = new Font("Arial Unicode MS", m_originalFont.getStyle(), m_originalFont.getSize());
					if(m_universalFont != null)
						setFont(m_universalFont);
				}
				else
					setFont(m_originalFont);
			}

			public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
			{
				// A selected cell gets a gray outline on the outer edges only: left on the first
				// column, right on the last, top and bottom on all. A selected row therefore looks
				// boxed.
				JComponent component = (JComponent) super.prepareRenderer(renderer, row, column);
				if(isCellSelected(row, column))
				{
					if(column == 0)
						component.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.GRAY), component.getBorder()));
					else if(column == getModel().getColumnCount()-1)
						component.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.GRAY), component.getBorder()));
					else
						component.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY), component.getBorder()));
					component.setBackground(UIManager.getColor("Table.selectionBackground"));
					component.setForeground(UIManager.getColor("Table.selectionForeground"));
				}
				else
				{
					component.setBackground(getRowBackgroundColor(row));
					component.setForeground(UIManager.getColor("Table.foreground"));
				}
				initToolTip(component, row, column);
				return component;
			}

			/**
			 * Shows a tooltip only when the rendered content is wider than its cell. The text
			 * comes from getValueAt, so it shows the same string as the cell, for example the
			 * formatted date text.
			 */
			private void initToolTip(JComponent comp, int row, int col)
			{
				String toolTip = null;

				// Only show a tooltip when the content doesn't fit the cell
				if(comp.getPreferredSize().width > getCellRect(row, col, false).width)
					toolTip = getValueAt(row, col).toString();

				comp.setToolTipText(toolTip);
			}

			// Allows the tooltip to display at the correct location:
			public Point getToolTipLocation(MouseEvent e)
			{
				// Puts the tooltip at the top-left of the hovered cell so it lies over the clipped
				// content. Returning null leaves the default placement when there is no tooltip or
				// the point is outside any cell.
				Point p = null;
				if(getToolTipText(e) != null)
				{
					int row = rowAtPoint(e.getPoint());
					int col = columnAtPoint(e.getPoint());

					if(row != -1 && col != -1)
						p = getCellRect(row, col, false).getLocation();
				}
				return p;
			}

			// Fill the corner of the scroll pane beside the table header
			protected void configureEnclosingScrollPane()
			{
				// Fills the corner above the vertical scrollbar with a blank header cell so the
				// header strip looks continuous.
				super.configureEnclosingScrollPane();
				Container p = getParent();
				if(p instanceof JViewport)
				{
					Container gp = p.getParent();
					if(gp instanceof JScrollPane)
					{
						JScrollPane scrollPane = (JScrollPane) gp;
						// Make certain we are the viewport's view and not, for
						// example, the rowHeaderView of the scrollPane -
						// an implementor of fixed columns might do this.
						JViewport viewport = scrollPane.getViewport();
						if(viewport == null || viewport.getView() != this)
						{
							return;
						}
						// Set the upper right-hand corner.
						Component tableCornerComponent = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(null, "", false, false, -1, 0);
						JPanel container = new JPanel(new BorderLayout());
						container.add(tableCornerComponent, BorderLayout.CENTER);
						scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, container);
					}
				}
			}

		}

		/**
		 * Any SQL type not listed here is shown by its numeric type code.
		 */
		private String typeToString(int type, long size, int precision, int scale)
		{
			// Example: NUMERIC with precision 10 and scale 2 gives "NUMERIC(10,2)", and VARCHAR of
			// size 255 gives "VARCHAR(255)".
			switch(type)
			{
				case Types.BIT:
					return "BIT";
				case Types.TINYINT:
					return "TINYINT";
				case Types.SMALLINT:
					return "SMALLINT";
				case Types.INTEGER:
					return "INTEGER";
				case Types.BIGINT:
					return "BIGINT";
				case Types.FLOAT:
					return "FLOAT";
				case Types.REAL:
					return "REAL";
				case Types.DOUBLE:
					return "DOUBLE";
				case Types.NUMERIC:
					return "NUMERIC(" + precision + "," + scale + ")";
				case Types.DECIMAL:
					return "DECIMAL(" + precision + "," + scale + ")";
				case Types.CHAR:
					return "CHAR(" + size + ")";
				case Types.VARCHAR:
					return "VARCHAR(" + size + ")";
				case Types.LONGVARCHAR:
					return "LONGVARCHAR";
				case Types.DATE:
					return "DATE";
				case Types.TIME:
					return "TIME";
				case Types.TIMESTAMP:
					return "TIMESTAMP";
				case Types.BOOLEAN:
					return "BOOLEAN";
				default:
					return "TYPE(" + type + ")";
			}
		}

		/**
		 * Used only to stop a running query from inside onRow; run catches it and does not report
		 * it.
		 */
		private final class RowLimitException extends F1Exception
		{
			private RowLimitException()
			{
				super("Row limit reached");
			}
		}
	}
}
