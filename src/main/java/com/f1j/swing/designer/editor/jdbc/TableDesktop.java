package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.designer.Colors;
import com.f1j.swing.tools.ScrollableDesktopPane;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A desktop pane for table panels and join lines
 */
class TableDesktop extends ScrollableDesktopPane
{
	/**
	 * Owned by the editor; its JDBC model is the source of the join conditions drawn here.
	 */
	private final SelectQueryEditor			  m_editor;
	/**
	 * One entry per join whose two tables both have frames on this desktop.
	 */
	private final List<JoinLine>m_joinLines = new ArrayList<JoinLine>();
	private JoinLine m_selectedJoinLine = null;
	private TableFrameListener				  m_tableListener = new TableFrameListener();
	private QueryChangeListener				  m_queryChangeListener = new QueryChangeListener();
	
	
	TableDesktop(SelectQueryEditor editor)
	{
		m_editor = editor;
	}

	protected void initComponents()
	{
		setBackground(Colors.background());
		setBorder(BorderFactory.createEmptyBorder());
	}
	
	/**
	 * Call after the table frames are added: joins whose frames are not found yet get no line
	 * here, since no retry is scheduled.
	 */
	void init()
	{
		// Add the table and join listeners
		m_editor.getJDBCModel().addChangeListener(m_queryChangeListener);
		
		// Add the join lines
		for (JoinCondition join : m_editor.getJDBCModel().getJoinConditions())
			addJoinLine(join, false);
	}
	
	void cleanup()
	{
		// Remove listeners and clear join lines
		m_editor.getJDBCModel().removeChangeListener(m_queryChangeListener);
		m_joinLines.clear();
	}
	
	@Override
	public void paint(Graphics g)
	{
		// Lines are drawn after the frames so they sit on top of the background.
		super.paint(g);
		
		JInternalFrame[] frames = getAllFrames();
		
		g.setColor(Color.black);
		
		if (frames != null)
		{
			// We want to clip all the drawing by any frames on top
			Rectangle rcVisible = getVisibleRect();
			// The clip keeps lines out of every frame's bounds, so lines look as if they pass
			// behind the tables.
			Area drawRegion = new Area(rcVisible);
			
			// Subtract the bounds of each table frame from the draw region
			for (JInternalFrame frame : frames)
			{
				Rectangle rcTable = frame.getBounds();
				drawRegion.subtract(new Area(rcTable));
			}
			g.setClip(drawRegion);
			
			// Draw the different lines
			for (JoinLine join : m_joinLines)
				join.draw(g, join == m_selectedJoinLine);
		}
	}
	

	/**
	 * Find a join line at point x,y
	 */
	JoinLine findJoinHit(int x, int y)
	{
		// The selected line is tested first so it wins where lines overlap, and clicking it again
		// keeps it selected.
		JoinLine selLine = getSelectedJoinLine();
		
		// If there is a selected line, it might hit
		if (selLine != null)
		{
			if (selLine.isHit(x, y))
				return selLine;
		}
		
		// Check all join lines (except the selected one)
		for (JoinLine join : m_joinLines)
		{
			if (join != selLine)
				if (join.isHit(x, y))
					return join;
		}
		// No join hit
		return null;
	}

	JoinLine getSelectedJoinLine()
	{
		return m_selectedJoinLine;
	}
	
	void setSelectedJoinLine(JoinLine join)
	{
		m_selectedJoinLine = join;
		
		repaint();
	}
	
	/**
	 * Find TableFrame containing the table ref
	 */
	private TableFrame findTableFrame(TableReference tableRef)
	{
		// Look for a frame with the given table
		JInternalFrame[] frames = getAllFrames();
		// Every frame on this desktop must be a TableFrame, or the cast below throws
		// ClassCastException. Tables are matched by identity, not equality.
		for (JInternalFrame frame : frames)
		{
			TableFrame tableFrame = (TableFrame) frame;	
			if (tableFrame.getTable() == tableRef)
				return tableFrame;
		}
		// No table frame found
		return null;
	}
	
	
	/**
	 * Find the JoinLine for the given JoinCondition
	 */
	private JoinLine findJoinLine(JoinCondition join)
	{
		for (JoinLine joinLine : m_joinLines)
		{
			// Identity match: an equal but distinct JoinCondition is not found.
			if (join == joinLine.getJoinCondition())
				return joinLine;
		}
		// No joinline for the given join
		return null;
	}

	/**
	 * Add a JoinLine to the lines list
	 * @param join The join to add
	 * @param delay If true, delay adding join line by SwingUtilities.invokeLater()
	 * @return The newly added joinline, or null if none was added
	 */
	private JoinLine addJoinLine(final JoinCondition join, boolean delay)
	{
		TableFrame frame1 = findTableFrame(join.getLeftColumn().getTable());
		TableFrame frame2 = findTableFrame(join.getRightColumn().getTable());
		
		JoinLine joinLine = null;
		// If we found both frames, create join line
		if ((frame1 != null) && (frame2 != null))
		{
			joinLine = new JoinLine(
					join,
					findTableFrame(join.getLeftColumn().getTable()),
					findTableFrame(join.getRightColumn().getTable()));
			
			m_joinLines.add(joinLine);
		}
		else // Couldn't find frames, maybe delay and try again
		{
			// A join can arrive before the frames for its tables exist. One retry is queued on the
			// event thread, and it passes false so it never queues again. If the frames are still
			// missing then, the join gets no line.
			if (delay)
			{
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							addJoinLine(join, false);
						}
					});
			}
		}
		// Return join line if found, otherwise null
		return joinLine;
	}

	
	/**
	 * Returns null if the join has no line.
	 */
	private JoinLine removeJoinLine(JoinCondition join)
	{
		JoinLine line = findJoinLine(join);
		if (line != null)
			return ((m_joinLines.remove(line)) ? line : null);
		else
			return null;
	}
	
	/**
	 * Add a table frame to the desktop
	 */
	public void addTableFrame(TableFrame frame)
	{
		// Set the listener for the frame
		frame.addInternalFrameListener(m_tableListener);
		// Add the frame
		super.addFrame(frame);
	}

	/**
	 * Remove a table frame from the desktop
	 */
	public void removeTableFrame(TableFrame frame)
	{
		// Remove the listener
		frame.removeInternalFrameListener(m_tableListener);
		// Remove the frame
		super.removeFrame(frame);
	}

	/**
	 * Inner class to implement listener for the JDBC query model
	 */
	private class QueryChangeListener extends JDBCQueryDefChangeAdapter
	{
		@Override
		public void joinConditionAdded(JoinCondition join)
		{
			// True allows one deferred retry in case the table frames are added later in the same
			// event.
			addJoinLine(join, true);
			// Refresh the display
			repaint();
		}

		@Override
		public void tableSynchronized(TableReference tableRef)
		{
			TableFrame frame = findTableFrame(tableRef);
			if (frame != null)
				frame.tableSynchronized();
		}

		@Override
		public void tableUpdated(TableReference tableRef)
		{
			TableFrame frame = findTableFrame(tableRef);
			if (frame != null)
				frame.tableUpdated();
		}

		@Override
		public void joinConditionRemoved(JoinCondition join)
		{
			JoinLine joinLine = removeJoinLine(join);
			if (joinLine != null)
			{
				if (joinLine == m_selectedJoinLine)
					m_selectedJoinLine = null;
				// Refresh the display
				repaint();
			}
		}

		@Override
		public void joinConditionUpdated(JoinCondition join)
		{
			JoinLine joinLine = findJoinLine(join);
			if (joinLine != null)
			{
				// Either frame may be null if its table has no frame here; both are passed on
				// unchanged.
				TableFrame frame1 = findTableFrame(join.getLeftColumn().getTable());
				TableFrame frame2 = findTableFrame(join.getRightColumn().getTable());
				
				joinLine.joinModified(frame1, frame2);
				
				// Refresh the display
				repaint();
			}
		}
	}
	
	/**
	 * Inner class to implement listener for table frames on desktop
	 */
	private class TableFrameListener extends InternalFrameAdapter
	{
		@Override
		public void internalFrameActivated(InternalFrameEvent e)
		{
			// Active frame has changed so update UI
			m_editor.updateUIInfo();

			// Activating a table always clears the join selection.
			setSelectedJoinLine(null);
		}

		@Override
		public void internalFrameDeactivated(InternalFrameEvent e)
		{
			// Active frame has changed so update UI
			m_editor.updateUIInfo();
		}
	}
}
