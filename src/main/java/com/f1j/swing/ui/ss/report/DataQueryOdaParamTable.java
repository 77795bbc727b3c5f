/*
 * Abstract JTable that lists ODA query parameters in six fixed columns, with the data supplied by
 * a subclass through getParamTableModel(). OdaParamTableModel maps each column index to one
 * abstract per-row getter, and subclasses fill in those getters. While the rows are shorter than
 * the viewport, the table stretches to fill it. paint() then carries the alternating row stripes
 * and vertical grid lines down to the bottom. A selected row is drawn as one outlined box. A cell
 * gets a tooltip when its text is too wide to fit. The scroll pane's upper-right corner is filled
 * to look like the header.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.swing.designer.Colors;
import com.f1j.util.RscBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class DataQueryOdaParamTable extends JTable {
	
	static final int PARAM_NAME_COL 	= 0;
	static final int PARAM_TYPE_COL 	= PARAM_NAME_COL + 1;
	static final int PARAM_MODE_COL 	= PARAM_TYPE_COL + 1;
	static final int PARAM_TYPE_EXPORT	= PARAM_MODE_COL + 1;
	static final int PARAM_INPUT_COL 	= PARAM_TYPE_EXPORT + 1;
	static final int PARAM_OUTPUT_COL 	= PARAM_INPUT_COL + 1;

	
	

	public DataQueryOdaParamTable(JScrollPane sp) {
		
		JTableHeader jth = new JTableHeader();
		setTableHeader(jth);
		getTableHeader().setColumnModel( getColumnModel() ); // from super
		// The model comes from the subclass through the abstract getParamTableModel().
		setModel( getParamTableModel() );
		
		// Key strokes go to the cell editor component instead of
		//  being used for table navigation.
		setSurrendersFocusOnKeystroke( true );
		
		// The table installs itself as the view of the given scroll pane.
		sp.setViewportView(this);
		
		setShowHorizontalLines(true);
		setShowVerticalLines(true);
		
		// Columns cannot be reordered, so view column indexes always equal the fixed model
		// constants used in prepareRenderer.
		getTableHeader().setReorderingAllowed(false);
		
		setGridColor( javax.swing.UIManager.getDefaults().getColor("inactiveCaptionBorder") );
		
	}
	
	@Override
    public void paint(Graphics g) {
		super.paint(g);
		paintEmptyRows(g);
	}
	
	private void paintEmptyRows(Graphics g) {

		int n = getRowCount();

		Rectangle clip = g.getClipBounds();
		int bottom = clip.y + clip.height;

		// is there space left below the last row
		if (n*rowHeight < bottom) {

			for (int i = n; i <= (bottom/rowHeight); i++) {
				g.setColor( getRowBackgroundColor(i));
				g.fillRect(clip.x, (i * rowHeight), clip.width, rowHeight);
			}

			if (getShowVerticalLines()) {
				g.setColor(getGridColor());
				TableColumnModel cm = getColumnModel();
				int x = 0;
				// x adds up the column widths, so each line falls on the right edge of a column
				// and runs from the end of the last real row down to the clip bottom.
				for (int i = 0; i < cm.getColumnCount(); i++) {
					x += cm.getColumn(i).getWidth();
					g.drawLine(x - 1, n * rowHeight, x - 1, bottom);
				}
			}
		}
		
	}
	
	@Override
    public boolean getScrollableTracksViewportHeight() {
		// Stretch the table to the viewport while it is smaller than the viewport.
		boolean bOk = false;

		if ( getParent() instanceof JViewport) {
		
			JViewport vp = (JViewport) getParent();
			int vH = vp.getHeight(); 
			int tH = this.getPreferredSize().height;
			// Returns true only while the viewport is taller than the table's preferred height.
			// The table then fills the viewport for the empty-row painting; otherwise it keeps its
			// height and scrolls.
			bOk = (vH > tH) ? true : false;
			
		}

		return bOk;

	}
	
	private Color getRowBackgroundColor(int iRow) {
		// Even rows (0, 2, 4...) use the alternating color and odd rows use the table background,
		// for real and painted empty rows alike.
		return ((iRow%2) == 0) ? Colors.alternatingTableRowColor() : getBackground();
	}

	@Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
		JComponent compo = (JComponent) super.prepareRenderer(renderer, row, col);

		if (isCellSelected(row, col)) {
			// The first column gets a left edge, the last column a right edge, and middle cells
			// only top and bottom edges. Together they outline the selected row as a single box.
			if (col == PARAM_NAME_COL) {
				compo.setBorder(new javax.swing.border.CompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.GRAY), 
						compo.getBorder()));
			} else if ( col == (getModel().getColumnCount()-1)) {
				compo.setBorder(new javax.swing.border.CompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.GRAY), 
						compo.getBorder()));
			} else {
				compo.setBorder(new javax.swing.border.CompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY), 
						compo.getBorder()));
			}
			
			compo.setBackground(UIManager.getColor("Table.selectionBackground"));
			compo.setForeground(UIManager.getColor("Table.selectionForeground"));

		} else {
			compo.setBackground(getRowBackgroundColor(row));
			compo.setForeground(UIManager.getColor("Table.foreground"));
		}

		// A 4-pixel left padding is added outside the existing border for every cell, selected or
		// not.
		compo.setBorder(new javax.swing.border.CompoundBorder(compo.getBorder(), BorderFactory.createEmptyBorder(0,4,0,0) ));
		
		 initToolTip(compo, row, col); 
		
		return compo;
	}

	/**
	 * Shows the cell value as a tooltip if the component's preferred
	 *  width is greater than the actual width of the cell rect.
	 * @param co
	 * @param row
	 * @param col
	 */
	private void initToolTip(JComponent co, int row, int col) {
		String strText = null;
		// A tooltip is set only when the rendered content is wider than the cell. Otherwise null
		// clears any tooltip left on the reused renderer component.
		if (co.getPreferredSize().width > getCellRect(row, col, false).width) {
			strText = getValueAt(row, col).toString();
		}
		co.setToolTipText(strText);
	}

	@Override
    public Point getToolTipLocation(MouseEvent evt) {
		// Without tooltip text, null lets Swing choose its default placement. Otherwise the tip is
		// placed at the top-left of the cell under the mouse so it covers the clipped text.
		if (getToolTipText(evt) == null) {
			return null;
		}
		
		int rowIndex = rowAtPoint(evt.getPoint());
		int colIndex = columnAtPoint(evt.getPoint());
		if (rowIndex == -1 || colIndex == -1) {
			return null;
		}
		return getCellRect(rowIndex, colIndex, false).getLocation();
		
	}
	
	@Override
    protected void configureEnclosingScrollPane() {
		
		super.configureEnclosingScrollPane();
		
		Container p = getParent();

		if (p instanceof JViewport) {
			
			Container gp = p.getParent();
		
			if (gp instanceof JScrollPane) {
				
				JScrollPane scrollPane = (JScrollPane) gp;
				  // Make certain we are the viewPort's view and not, for
				  // example, the rowHeaderView of the scrollPane -
				  // an implementor of fixed columns might do this.
				  JViewport viewport = scrollPane.getViewport();
				  if (viewport == null || viewport.getView() != this) {
				      return;
				  }
				
				// A header renderer component, built for row -1 with empty text, fills the corner
				// above the vertical scrollbar so the header band looks continuous.
				JComponent corner = new JPanel( new BorderLayout() );
				TableCellRenderer renderer = getTableHeader().getDefaultRenderer();
				corner.add( renderer.getTableCellRendererComponent(null, "", false, false, -1, 0), 
						BorderLayout.CENTER );
				
				scrollPane.setCorner( JScrollPane.UPPER_RIGHT_CORNER, corner );
				
			}
		}

		
	}
		
	protected abstract TableModel getParamTableModel();
	
	protected abstract class OdaParamTableModel extends AbstractTableModel {
		private final String[] m_columnHeadings;

		protected OdaParamTableModel(RscBase rscBase) {
			// The resource array needs at least six entries; only the first six become headings,
			// and fewer would throw.
			String[] n = rscBase.getStringArray( 1073741942 );
			m_columnHeadings = new String[] {n[0], n[1], n[2], n[3], n[4], n[5] };
		}

		@Override
        public int getColumnCount() {
			return m_columnHeadings.length;
		}
		
		public abstract void init();
		
		@Override
        public String getColumnName(int column) {
			// This check runs only with assertions enabled; without them, an out-of-range column
			// throws from the array access.
			assert column < m_columnHeadings.length : 
				"getColumnName called with invalid column: "+column;
			return m_columnHeadings[column];
		}

		/**
		 * returns the value of the cell at the row and column indicated.
		 */
		@Override
        public Object getValueAt(int row, int col) 
		{
			// Rows at or beyond getNumberOfRows() yield "", and an unknown column yields null.
			Object cellValue = "";

			if (row < getNumberOfRows()) 
			{
				switch (col) 
				{
					case PARAM_NAME_COL:
						cellValue = getNameValue(row);
						break;
						
					case PARAM_TYPE_COL:
						cellValue = getTypeValue(row);
						break;
						
					case PARAM_MODE_COL:
						cellValue = getModeValue(row);
						break;
						
					case PARAM_TYPE_EXPORT:
						cellValue = getExportValue(row);
						break;
						
					case PARAM_INPUT_COL:
						cellValue = getInputColumnValue(row);
						break;
						
					case PARAM_OUTPUT_COL:
						cellValue = getOutputColumnValue(row);
						break;
						
					default:
						cellValue = null;
						break;
				}
			}

			return cellValue;
		}

		protected abstract Object getModeValue(int row);

		protected abstract int getNumberOfRows();

		protected abstract Object getNameValue(int row);
		protected abstract Object getTypeValue(int row);
		protected abstract Object getExportValue(int row);
		protected abstract Object getInputColumnValue(int row);
		protected abstract Object getOutputColumnValue(int row);
	}

}
