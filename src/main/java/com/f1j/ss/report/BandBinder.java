package com.f1j.ss.report;

import com.f1j.ss.report.xml.GroupMap;
import com.f1j.ss.report.xml.GroupTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;

/**
 * Iterates through all the bands in a band list and for each
 * group, creates a GroupStamper object.
 */
public class BandBinder implements BandList.BandVisitor
{
	/**
	 * Holds the header stampers still waiting for their footer. This relies on the visit order
	 * nesting each header before its footer.
	 */
	private final Stack m_groups = new Stack();
	private final ArrayList m_groupStampers = new ArrayList();
	private final GroupMap m_groupMap;
	private final Map m_virtualNameToTrackers;
	private final Map m_virtualDefinedNameToTracker;
	
	/**
	 * Constructs a Band binder.
	 */
	BandBinder(GroupMap groupMap, Map virtualNameToTrackers, Map virtualDefinedNameToTracker)
	{
		m_groupMap = groupMap;
		m_virtualNameToTrackers = virtualNameToTrackers;
		m_virtualDefinedNameToTracker = virtualDefinedNameToTracker;
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.report.BandList.BandVisitor#onHeader(com.f1j.ss.report.Band)
	 */
	public boolean onHeader(Band band)
	{		
		GroupStamper gs = createGroupStamper(band);
		gs.setHeader(new BandStamper(band, m_virtualNameToTrackers, m_virtualDefinedNameToTracker));
		m_groups.push(gs);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.report.BandList.BandVisitor#onRow(com.f1j.ss.report.Band)
	 */
	public boolean onRow(Band band)
	{
		// A detail band gets its own stamper, which is listed but never pushed.
		GroupStamper gs = createGroupStamper(band);
		gs.setRow(new BandStamper(band, m_virtualNameToTrackers, m_virtualDefinedNameToTracker));
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.report.BandList.BandVisitor#onFooter(com.f1j.ss.report.Band)
	 */
	public boolean onFooter(Band band)
	{
		// Pairs the footer with the most recent unmatched header. A footer with no open header
		// makes Stack.pop throw EmptyStackException.
		GroupStamper gs = (GroupStamper)m_groups.pop();
		gs.setFooter(new BandStamper(band, m_virtualNameToTrackers, m_virtualDefinedNameToTracker));
		return true;
	}
	
	/**
	 * Creates a GroupStamper for the given band's group.
	 *
	 * @param band
	 * @return The group stamper.
	 */
	private GroupStamper createGroupStamper(Band band)
	{
		String groupName = band.getGroupName();
		GroupTracker groupTracker = m_groupMap.getGroupTracker(groupName);
		GroupStamper gs = new GroupStamper(band.getGroup(), groupTracker.getGroupListener());
		m_groupStampers.add(gs);
		return gs;
	}
	
	/**
	 * Returns the live list, which keeps growing if bind is called again on the same binder.
	 */
	public Collection bind(BandList bandList)
	{
		bandList.visit(this);
		return m_groupStampers;
	}
}
