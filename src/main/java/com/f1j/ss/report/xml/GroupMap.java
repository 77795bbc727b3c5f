/*
 * Holds a report's grouping levels by name, creates one GroupTracker per group on first use, and
 * records the grouping level at which each virtual name is declared. It gives the calc engine two
 * identifier sources. One enumerates the grouping levels. The other enumerates the virtual names
 * held by the trackers and resolves a token by searching a group and then its parents.
 * Declarations and references of virtual names are filed with the tracker of either the
 * referencing group or the name's declared level, depending on how the two levels compare. The
 * sources are inner classes that read this map's tables directly, so later declarations show up in
 * them.
 */
package com.f1j.ss.report.xml;

import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcIdentifierSourceImpl;
import com.f1j.ss.CalcVirtualReference;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TCell;
import com.f1j.ss.report.GroupingLevel;
import com.f1j.ss.report.GroupingModel;
import com.f1j.ss.report.VirtualName;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;
import com.f1j.util.StringParser;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

public class GroupMap
{
  protected static Enumeration s_emptyList = null;
  /**
   * Virtual name to its declared GroupingLevel.
   */
  protected final Dictionary m_virtualNameGroupingLevels = new Hashtable();
  /**
   * Group name to GroupingLevel; filled once by the constructor.
   */
  protected final Dictionary m_groupingLevels = new Hashtable();
  /**
   * Group name to GroupTracker; filled on demand by getGroupTracker.
   */
  protected final Dictionary m_groupTrackers = new Hashtable();
  protected CalcIdentifierSource m_virtualNameSource = new VirtualNameSource();
  protected CalcIdentifierSource m_groupingSource = new GroupingSource();
  protected final SheetImpl m_sheet;

  /**
   * Flattens the trackers' enumerations of VirtualNameTracker into their VirtualName values. It
   * covers every tracker, or only the tracker for one level, and is empty when that level has no
   * tracker.
   */
  private class VirtualNameEnumeration implements Enumeration
  {
    final Enumeration m_enumGroups;
    Enumeration m_enumNames = null;

    public VirtualNameEnumeration()
    {
      this( (GroupingLevel)null);
    }

    public VirtualNameEnumeration( GroupingLevel level)
    {
      super();
      if ( level == null)
      {
        m_enumGroups = m_groupTrackers.elements();
      }
      else
      {
        GroupTracker group = findGroupTracker( level);
        if ( group != null)
        {
          Vector v = new Vector( 1);
          v.add( group);
          m_enumGroups = v.elements();
        }
        else
        {
          if ( s_emptyList == null)
            s_emptyList = new Vector( 0).elements();
          m_enumGroups = s_emptyList;
        }
      }
    }

    private GroupTracker findGroupTracker( GroupingLevel level)
    {
      Enumeration e = m_groupTrackers.elements();
      while ( e.hasMoreElements())
      {
        GroupTracker tracker = (GroupTracker)e.nextElement();
        if ( tracker.isTrackerFor( level))
          return tracker;
      }
      return null;
    }

    public boolean hasMoreElements()
    {
      // Moves past trackers that have no names until it finds one with a remaining name or runs
      // out of trackers.
      while (    ( m_enumNames == null || !m_enumNames.hasMoreElements())
              && m_enumGroups.hasMoreElements())
      {
        m_enumNames = ((GroupTracker)m_enumGroups.nextElement()).getElements();
      }
      return ( m_enumNames != null) && m_enumNames.hasMoreElements();
    }

    public Object nextElement()
    {
      if ( !hasMoreElements())
        throw new NoSuchElementException();
      return ( m_enumNames != null && m_enumNames.hasMoreElements())
             ? ((GroupTracker.VirtualNameTracker)m_enumNames.nextElement()).getVirtualName()
             : null;

    }
  }

  private class GroupingSource extends CalcIdentifierSourceImpl
  {
    protected Enumeration getElements()
    {
      return new GroupingModel.Enumeration( m_groupingLevels.elements());
    }

    private Object getGroupMap()
    {
      return GroupMap.this;
    }

    /**
     * Two grouping sources are equal exactly when they belong to the same GroupMap instance.
     */
    public boolean equals( Const o)
    {
      if ( o instanceof GroupingSource)
      {
        GroupingSource _o = (GroupingSource)o;
        return getGroupMap() == _o.getGroupMap();
      }
      return false;
    }
  }

  private class VirtualNameSource extends CalcIdentifierSourceImpl
  {
    protected Enumeration getElements()
    {
      return new VirtualNameEnumeration();
    }

    protected Enumeration getElements( GroupingLevel level)
    {
      return new VirtualNameEnumeration( level);
    }

    private Object getEnclosingThis()
    {
      return GroupMap.this;
    }

    public boolean equals( Const o)
    {
      if ( o instanceof VirtualNameSource)
      {
        VirtualNameSource _o = (VirtualNameSource)o;
        return GroupMap.this == _o.getEnclosingThis();
      }
      return false;
    }

    /**
     * groupId must be a GroupingLevel.GroupIdentifier. The search starts at its level and moves
     * outward through getParent until a level's names match the token. A match whose name has no
     * declared level gives null. A match found at its own declared level is returned. A match
     * found at the starting level is kept only if that level isOuterTo the declared level. A match
     * found at an enclosing level is kept only if the starting group isInnerTo the declared level.
     */
    public CalcIdentifier parseToken( int s, int e, CalcIdentifier groupId, StringParser parser)
    {
      {
        GroupingLevel group = ( (GroupingLevel.GroupIdentifier)groupId).getGroupingLevel();
        for ( GroupingLevel level = group; level != null;)
        {
          // check this level, then the enclosing levels
          VirtualName id = (VirtualName)super.parseToken( s, e, parser, getElements( level));
          if ( id != null)
          {
            GroupingLevel vngl = getGroupingLevelOfVirtualName( id.getName());
            if ( vngl == null)
              break;
            if ( level == vngl)
              return id;
            else if ( level == group)
              return level.isOuterTo( vngl) ? id : null;
            else
              return group.isInnerTo( vngl) ? id : null;
          }
          else
            level = level.getParent();
        }
      }
      return null;
    }
  }

  /**
   * Levels are keyed by name, so for duplicate names the last one wins. A null array leaves the
   * map with no levels.
   */
  public GroupMap( SheetImpl sheet, Array groups)
  {
    super();
    m_sheet = sheet;
    if ( groups != null)
    {
      for ( int i = 0, limit = groups.getSize(); i < limit; ++i)
      {
        GroupingLevel level = (GroupingLevel)groups.getObject( i);
        m_groupingLevels.put( level.getName(), level);
      }
    }
  }

  public GroupMap( SheetImpl sheet, List groups)
  {
    this( sheet, new GroupingModel( sheet.getBook().getGroup(), groups, false).createGroupArray());
  }

  public void accumulate( TCell cell, String formulaText)
  {
    for ( Enumeration e = m_groupTrackers.elements(); e.hasMoreElements();)
    {
      ((GroupTracker)e.nextElement()).accumulate( cell, formulaText);
    }
  }

  public void beginGroup( String groupName)  throws F1Exception
  {
    // The name must be known, or null to mean the outermost level.
    GroupingLevel group = getGroupingLevel( groupName);
    group.beginGroup( group.getName());
  }

  public void endGroup( String groupName)  throws F1Exception
  {
    GroupingLevel group = getGroupingLevel( groupName);
    group.endGroup( group.getName());
  }

  /**
   * Creates the tracker on first request. An unknown name returns null and stores nothing.
   */
  public GroupTracker getGroupTracker( String groupName)
  {
    GroupTracker result = (GroupTracker)m_groupTrackers.get( groupName);
    if ( result == null)
    {
      GroupingLevel group = getGroupingLevel( groupName);
      if ( group != null)
        m_groupTrackers.put( groupName, result = new GroupTracker( m_sheet, groupName, group));
    }
    return result;
  }

  private GroupingLevel getOutermostGroupingLevel()
  {
    // Returns the first range group in the Hashtable's enumeration order.
    for ( Enumeration e = m_groupingLevels.elements(); e.hasMoreElements();)
    {
      GroupingLevel level = (GroupingLevel)e.nextElement();
      if ( level.isRangeGroup())
        return level;
    }
    assert false;
    return null;
  }

  public GroupingLevel getGroupingLevel( String groupName)
  {
    return ( groupName == null) ? getOutermostGroupingLevel()
                                : (GroupingLevel)m_groupingLevels.get( groupName);
  }

  public void setGroupingLevelOfVirtualName( String virtualName, String groupName)
  {
    // groupName must resolve to a level, because Hashtable rejects null values.
    m_virtualNameGroupingLevels.put( virtualName, getGroupingLevel( groupName));
  }

  public GroupingLevel getGroupingLevelOfVirtualName( String virtualName)
  {
    return (GroupingLevel)m_virtualNameGroupingLevels.get( virtualName);
  }

  public CalcIdentifierSource getCalcGroupingSource()
  {
    return m_groupingSource;
  }

  public CalcIdentifierSource getCalcVirtualNameSource()
  {
    return m_virtualNameSource;
  }

  public void endVirtualRefResolution()
  {
    for ( Enumeration e = m_groupTrackers.elements(); e.hasMoreElements();)
    {
      ((GroupTracker)e.nextElement()).endVirtualRefResolution();
    }
  }

  public void setVirtualReference( String groupName, String virtualName, CalcVirtualReference ref)
  {
    GroupingLevel group = getGroupingLevel( groupName);
    GroupingLevel parameterGroup = getGroupingLevelOfVirtualName( virtualName);
    // The reference goes to the referencing group's tracker when the name is undeclared or that
    // group isOuterTo the declared level, and otherwise to the declared level's tracker.
    if ( parameterGroup == null || group.isOuterTo( parameterGroup))
    {
      getGroupTracker( group.getName()).addVirtualReference( virtualName, ref);
    }
    else
    {
      getGroupTracker( parameterGroup.getName()).addVirtualReference( virtualName, ref);
    }
  }

  /**
   * Indexes every tracker's entries by virtual name; a name tracked in three groups maps to a list
   * of three.
   */
  public Map getVirtualNameToTrackers()
  {
    Map result = new HashMap();
    for ( Enumeration eGroup = m_groupTrackers.keys(); eGroup.hasMoreElements();)
    {
      for ( Enumeration eTrackers = ((GroupTracker)m_groupTrackers.get( eGroup.nextElement())).getElements();
            eTrackers.hasMoreElements();)
      {
        GroupTracker.VirtualNameTracker vname = (GroupTracker.VirtualNameTracker)eTrackers.nextElement();
        String key = vname.getVirtualName().getName();
        ArrayList list = (ArrayList)result.get( key);
        if ( list == null)
        {
          list = new ArrayList();
          result.put( key, list);
        }
        list.add( vname);
      }
    }
    return result;
  }

  public boolean declareVirtualNames(
      String groupName,
      String virtualNames)
  {
    // A null or empty list returns false without creating a tracker.
    if ( !StringHelpers.isNullOrEmpty( virtualNames))
    {
      GroupTracker group = getGroupTracker( groupName);
      if ( group != null)
      {
        for ( Enumeration e = group.getNames( virtualNames); e.hasMoreElements();)
          setGroupingLevelOfVirtualName(
              (String)e.nextElement(), groupName);
        // Returns true whenever the tracker exists, even if getNames yields nothing, and that
        // result causes FormulaFactory to invalidate the data extensions.
        return true;
      }
    }
    return false;
  }

  public boolean declareVirtualNameReferences(
      String groupName,
      String virtualNames)
  {
    if ( !StringHelpers.isNullOrEmpty( virtualNames))
    {
      GroupTracker referenceGroup = getGroupTracker( groupName);
      if ( referenceGroup != null)
      {
        for ( Enumeration e = referenceGroup.getNames( virtualNames); e.hasMoreElements();)
        {
          String vname = (String)e.nextElement();
          GroupingLevel n = getGroupingLevelOfVirtualName( vname);
          GroupTracker valueGroup;
          // Uses the same routing as setVirtualReference, with the name's declared level looked up
          // per name.
          if ( n == null || referenceGroup.getGroupingLevel().isOuterTo( n))
            valueGroup = referenceGroup;
          else
            valueGroup = getGroupTracker( n.getName());
          valueGroup.addVirtualName( vname);
        }
        return true;
      }
    }
    return false;
  }
}
