/*
 * Keeps a main component always shown on one side of a JSplitPane and an optional docked component
 * on the other, with the split pane filling this component through a one-cell grid. The dock
 * location string is reduced to one of two codes, and that code decides which split-pane slot each
 * component takes and which side absorbs resizing. Changing the dock side lifts the docked
 * component out, re-seats both components, and mirrors the divider so the dock keeps its size. The
 * divider is shrunk to zero width whenever nothing is docked, and the last requested divider
 * location is remembered for when the split pane reports none.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.layout.Constants;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

// #######################################################################
//! Container for main content plus a docked window (optional).
/**
This is not a general-purpose split pane. This implements the more
specific functionality of having a main area which is always visible
and a docked area that can be optionally visible, and the docked
area and main area can switch sides.<p>

One main difference in usage is that this MainAndDockedPane should always be
given a main component, and anything added to the docked area should
be prepared for the case when the dock gets hidden.<p>
*/
public class MainAndDockedPane extends JComponent
{
	Frame m_owner;
	JSplitPane m_splitPane;
	String m_dockLocation;
	Component m_main;
	boolean m_showSideSwapIcons;

	/**
	 * Last value passed to setDividerLocation, including the PREFERRED_DOCK_SIZE marker;
	 * getDividerLocation falls back to it while the split pane reports a negative location.
	 */
	private int m_lastSetDividerLocation;

	// ------------------------------------------------------------------------------------------------------------------
	public static final String LEFT  = "left";

	// ------------------------------------------------------------------------------------------------------------------
	public static final String RIGHT = "right";

	// ------------------------------------------------------------------------------------------------------------------
	public static final String TOP  = "top";

	// ------------------------------------------------------------------------------------------------------------------
	public static final String BOTTOM = "bottom";

	// ------------------------------------------------------------------------------------------------------------------
	/** Marker value: calculate the divider location from the docked component's preferred size. */
	public static final int PREFERRED_DOCK_SIZE = -1073741824;

	// ------------------------------------------------------------------------------------------------------------------
	public static final int DOCK_LEFT_OR_TOP     = 1;
	/**
	 * Left and top share code 1, right and bottom share code 2; the split pane's orientation
	 * decides which reading of a code applies.
	 */
	public static final int DOCK_RIGHT_OR_BOTTOM = 2;

	// ------------------------------------------------------------------------------------------------------------------
	public MainAndDockedPane( Frame owner, JSplitPane splitPane, Component main, Component docked, String dockLocation )
	{
		m_owner = owner;
		Component theMain = main;
		// A null main is replaced by an empty scroll pane with no scrollbars, because
		// setMainForLocation throws on null.
		if ( theMain == null )
			theMain = new JScrollPane( new JPanel(), JScrollPane.VERTICAL_SCROLLBAR_NEVER,
											  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

		// A 1x1 grid with no gaps makes the single split pane fill all of this component.
		setLayout(new GridLayout(1, 1, 0, 0));
		m_splitPane = splitPane;
		m_dockLocation = dockLocation;
		// Records whether the split is horizontal, since only left/right docking happens in that
		// orientation.
		m_showSideSwapIcons = ( splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT );

		int code = convertToDockLocationCode( dockLocation );
		setDockedForLocation( code, docked );
		setMainForLocation( code, theMain );
		// Weight 0 for a left/top dock sends all extra space to the right/bottom slot holding
		// main, and weight 1 for a right/bottom dock sends it to the left/top slot, so main
		// absorbs resizing while the dock keeps its size.
		m_splitPane.setResizeWeight( getResizeWeightFor( code ) );

		// A zero-width divider hides the split entirely when no docked component is present.
		m_splitPane.setDividerSize( hasDocked() ? Constants.getInstance().getSpacing() : 0 );

		add( m_splitPane );
	}

	// ------------------------------------------------------------------------------------------------------------------
	public MainAndDockedPane( Frame frame, JSplitPane splitPane, String dockLocation )
	{
		this( frame, splitPane, null, null, dockLocation );
	}

	// ------------------------------------------------------------------------------------------------------------------
	public MainAndDockedPane( Frame frame, JSplitPane splitPane, Component main, String dockLocation )
	{
		this( frame, splitPane, main, null, dockLocation );
	}

	// ---------------------------------------------------------------------------------------------------------------------
	public Frame getOwner()
	{
		return m_owner;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	public synchronized void setDockLocation( String dockLoc )
	{
		// The comparison ignores case, so asking for the current location in any casing does
		// nothing.
		if ( !dockLoc.equalsIgnoreCase(m_dockLocation) )
		{
			int oldLoc = convertToDockLocationCode( m_dockLocation );

			//Swapping the location
			Component main = getMain();
			// Lifting empties the old dock slot first, so the docked component is not left in two
			// slots when it is re-seated on the other side.
			Component docked = liftDockedForLocation( oldLoc );
			int newLoc = convertToDockLocationCode( dockLoc );
			setDockedForLocation( newLoc, docked );
			setMainForLocation( newLoc, main );
			m_dockLocation = dockLoc;

			//Swapping the divider location
			if ( getDividerLocation() == PREFERRED_DOCK_SIZE )
			{
				setDividerLocation( PREFERRED_DOCK_SIZE );
			}
			else
			{
				setDividerLocation( getTotalSize() - getDividerLocation() );
			}


			m_splitPane.setResizeWeight( getResizeWeightFor( newLoc ) );
			invalidate();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	public void swapDockLocation()
	{
		// Swaps only along the same axis: left with right, top with bottom; any other stored value
		// throws.
		if ( getDockLocation().equalsIgnoreCase(LEFT) )
		{
			setDockLocation(RIGHT);
		}
		else if ( getDockLocation().equalsIgnoreCase(RIGHT) )
		{
			setDockLocation(LEFT);
		}
		else if ( getDockLocation().equalsIgnoreCase(TOP) )
		{
			setDockLocation(BOTTOM);
		}
		else if ( getDockLocation().equalsIgnoreCase(BOTTOM) )
		{
			setDockLocation(TOP);
		}
		else
			throw new IllegalStateException("Uknown dock location: " + getDockLocation());
	}

	// ------------------------------------------------------------------------------------------------------------------
	public synchronized void setDocked( Component docked )
	{
		int codeForLocation = convertToDockLocationCode( m_dockLocation );
		// Compared by identity; on a change, main is re-seated into the slot opposite the dock
		// code after the dock slot is filled.
		if ( docked != getDockedForLocation( codeForLocation ) )
		{
			setDockedForLocation( codeForLocation, docked );
			setMainForLocation( codeForLocation, m_main );
		}

		// adjust the divider size depending on whether we have something in there.
		m_splitPane.setDividerSize( hasDocked() ? Constants.getInstance().getSpacing() : 0 );
	}

	// ------------------------------------------------------------------------------------------------------------------
	public synchronized void setMain( Component main )
	{
		if ( main != getMain() )
		{
			setMainForLocation( convertToDockLocationCode( m_dockLocation ), main );
			invalidate();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	public synchronized Component getDocked()
	{
		return getDockedForLocation( convertToDockLocationCode( m_dockLocation ) );
	}

	// ---------------------------------------------------------------------------------------------------------------------
	public String getDockLocation()
	{
		return m_dockLocation;
	}

	// ------------------------------------------------------------------------------------------------------------------
	public synchronized int getDockLocationCode()
	{
		return convertToDockLocationCode( m_dockLocation );
	}

	// ------------------------------------------------------------------------------------------------------------------
	public synchronized boolean hasDocked()
	{
		return getDockedForLocation( convertToDockLocationCode( m_dockLocation ) ) != null;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	public boolean isHorizontalSplit()
	{
		return m_splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	private void setMainForLocation( int location, Component main )
	{
		// Main is required; every constructor path and setter supplies a non-null component.
		if ( main == null )
			throw new IllegalArgumentException();

		if ( m_main != null )
			remove( m_main );

		m_main = main;
		// Main always goes into the slot opposite the dock: code 1 puts it right/bottom, code 2
		// puts it left/top.
		switch ( location )
		{
			case DOCK_LEFT_OR_TOP:
				m_splitPane.setRightComponent( main );
				break;

			case DOCK_RIGHT_OR_BOTTOM:
				m_splitPane.setLeftComponent( main );
				break;

			default:
				throw new IllegalArgumentException();
		}

	}

	// ---------------------------------------------------------------------------------------------------------------------
	private Component getMain()
	{
		return m_main;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	private void setDockedForLocation( int location, Component docked )
	{
		switch ( location )
		{
			case DOCK_LEFT_OR_TOP:
				m_splitPane.setLeftComponent( docked );
				break;

			case DOCK_RIGHT_OR_BOTTOM:
				m_splitPane.setRightComponent( docked );
				break;

			default:
				throw new IllegalArgumentException();
		}
		invalidate();
	}

	// ---------------------------------------------------------------------------------------------------------------------
	private Component getDockedForLocation( int location )
	{
		Component result;
		switch ( location )
		{
			case DOCK_LEFT_OR_TOP:
				result = m_splitPane.getLeftComponent();
				break;

			case DOCK_RIGHT_OR_BOTTOM:
				result = m_splitPane.getRightComponent();
				break;

			default:
				// An unknown code invalidates the layout and then throws, so result is never read
				// uninitialised.
				invalidate();
			throw new IllegalArgumentException();
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	private Component liftDockedForLocation( int location )
	{
		Component comp;

		switch ( location )
		{
			case DOCK_LEFT_OR_TOP:
				comp = m_splitPane.getLeftComponent();
				m_splitPane.setLeftComponent( null );
				break;

			case DOCK_RIGHT_OR_BOTTOM:
				comp = m_splitPane.getRightComponent();
				m_splitPane.setRightComponent( null );
				break;

			default:
				// Only codes 1 and 2 are valid; the slot is cleared before the layout is
				// invalidated.
				throw new IllegalArgumentException();
		}
		invalidate();

		return comp;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	private static int convertToDockLocationCode( String dockLocation )
	{
		int result;
		// Matching ignores case; any string other than the four constants throws, and a null
		// location would throw NullPointerException here.
		if ( dockLocation.equalsIgnoreCase(LEFT)
			|| dockLocation.equalsIgnoreCase(TOP) )
		{
			result = DOCK_LEFT_OR_TOP;
		}
		else if ( dockLocation.equalsIgnoreCase(RIGHT)
			|| dockLocation.equalsIgnoreCase(BOTTOM) )
		{
			result = DOCK_RIGHT_OR_BOTTOM;
		}
		else
			throw new IllegalArgumentException("Dock location:" + dockLocation + " unknown");
		return result;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	private static double getResizeWeightFor( int location )
	{
		double result;
		switch ( location )
		{
			case DOCK_LEFT_OR_TOP:
				result = 0;
				break;

			case DOCK_RIGHT_OR_BOTTOM:
				result = 1;
				break;

			default:
				throw new IllegalArgumentException();
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	/** Get the divider location, falling back to the last one set if the split pane has none yet. */

	int getDividerLocation()
	{
		// JSplitPane reports a negative location before one has been set or laid out, so the
		// remembered value stands in until then.
		int result = m_splitPane.getDividerLocation();
		if (result < 0)
		{
			result = m_lastSetDividerLocation;
		}

		return result;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	/** Set the divider location */

	void setDividerLocation(int location)
	{
		m_lastSetDividerLocation = location;

		// The marker is resolved through getPreferredDividerLocation for the current dock side,
		// and -1 is mapped to 0; other values pass through unchanged.
		m_splitPane.setDividerLocation(
			location == PREFERRED_DOCK_SIZE
				?
						getPreferredDividerLocation(
						convertToDockLocationCode( m_dockLocation ) )
				: ( location == -1
					? 0
					: location ) );
	}

	/**
	 * Size of the docked component's preferred extent along the split axis: width for a horizontal
	 * split, height otherwise, and 0 when nothing is docked.
	 */
	private int getPreferredDockSize()
	{
		int preferredSize = 0;
        Component docked = getDocked();
        if ( docked != null )
        {
            if ( m_splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT )
            {
                preferredSize = (int) (docked.getPreferredSize().getWidth());
            }
            else
            {
                preferredSize = (int) (docked.getPreferredSize().getHeight());
            }
        }
		return preferredSize;
	}

	/**
	 * Extent of this component along the split axis; the divider's own width is not subtracted,
	 * and it is 0 before layout.
	 */
	private int getTotalSize()
	{
		final int result;
		if ( m_splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT )
		{
			result = getWidth();
		}
		else
		{
			result = getHeight();
		}
		return result;
	}

	/**
	 * For a left/top dock the divider sits at the dock's preferred size, e.g. 150; for
	 * right/bottom it is total minus that, e.g. 800 - 150 = 650.
	 */
	private int getPreferredDividerLocation( int newLoc )
	{
		int result;
		if ( newLoc == DOCK_LEFT_OR_TOP )
		{
			result = getPreferredDockSize();
		}
		else
		{
			result  = getTotalSize() - getPreferredDockSize();
		}
		return result;
	}
}
