/*
 * Parses formula text against one sheet, caching each parse by its text, and delegates report
 * grouping and virtual-name bookkeeping to a GroupMap. Formulas are parsed relative to a shared
 * origin cell, which setFormulaOrigin or beginVirtualRefResolution copies in. Between
 * beginVirtualRefResolution and endVirtualRefResolution, the calc engine calls a listener for each
 * virtual reference it creates, and that listener files the reference with the GroupMap by group
 * and virtual name. Once begin has run, the identifier-source getters return the engine-made
 * sources rather than the map's own, because the fields are never cleared.
 */
package com.f1j.ss.report.xml;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcEngine;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcVirtualReference;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TCell;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.IndexArray;

import java.util.HashMap;
import java.util.List;

public class FormulaFactory
{
  /**
   * Keyed by formula text alone, so the origin in effect at the first parse of a given text is the
   * one every later call reuses.
   */
  private final HashMap m_compiledFormulas = new HashMap();
  private CalcIdentifierSource m_groupingSource = null;
  private CalcIdentifierSource m_virtualNameSource = null;
  private final GroupMap m_groupMap;
  /**
   * A single mutable cell that setFormulaOrigin copies into; it is never replaced.
   */
  private final TCell m_formulaOrigin = new TCell( 0, 0);
  private final SheetImpl m_sheet;

  public FormulaFactory(Sheet sheet, IndexArray groups)
  {
    super();
    m_sheet = (SheetImpl)sheet;
    m_groupMap = new GroupMap( (SheetImpl)sheet, groups);
  }

  public FormulaFactory(Sheet sheet, List groups)
  {
    super();
    m_sheet = (SheetImpl)sheet;
    m_groupMap = new GroupMap( (SheetImpl)sheet, groups);
  }

  /**
   * Set up an event listener that accumulates virtual name
   * references by group and virtual name.
   */
  public void beginVirtualRefResolution(TCell cell)
  {
    setFormulaOrigin(cell);
    CalcVirtualReference.BuilderListener listener = new CalcVirtualReference.BuilderListener()
    {
      public void onCreate(CalcVirtualReference ref)
      {
        String groupName = ref.getGroupName(getCalcGroupingSource()).toString();
        String virtualName = ref.getVirtualName(getCalcVirtualNameSource()).toString();
        m_groupMap.setVirtualReference( groupName, virtualName, ref);
      }
    };
    // Invalidating first makes every existing data extension resolve again, now with this listener
    // attached.
    getCalcEngine().invalidateAllDataExtensions();
    // Each new source is derived from whatever the getter returns before the assignment, and is
    // then stored so that later getter calls return it.
    getCalcEngine().beginResolveDataExtensions(listener, null,
        m_groupingSource = getCalcEngine().makeNewGroupingSource(getCalcGroupingSource()),
        m_virtualNameSource = getCalcEngine().makeNewVirtualNameSource(getCalcVirtualNameSource()));
  }

  public void endVirtualRefResolution()
  {
    // The trackers are closed before the engine ends resolution.
    m_groupMap.endVirtualRefResolution();
    getCalcEngine().endResolveDataExtensions();
  }

  protected CalcFormula parse(TCell cell, String formulaText) throws F1Exception
  {
    Group g = getBookImpl().getGroup();
    // Parsing is positioned at the formula origin.
    return getCalcEngine().parse( formulaText, getBookImpl(), getSheetImpl(),
        getFormulaOrigin().getRow(), getFormulaOrigin().getCol(),
        274432, null,
        g.getBasicLocaleInfo( 1073807362));
  }

  protected BookImpl getBookImpl()
  {
    return (BookImpl)getSheetImpl().getBook();
  }

  protected CalcEngine getCalcEngine()
  {
    return getBookImpl().getCalcEngine();
  }

  protected CalcIdentifierSource getCalcGroupingSource()
  {
    // Prefers the source created by beginVirtualRefResolution, falling back to the map's own.
    return ( m_groupingSource != null) ? m_groupingSource
                                       : m_groupMap.getCalcGroupingSource();
  }

  protected CalcIdentifierSource getCalcVirtualNameSource()
  {
    return ( m_virtualNameSource != null) ? m_virtualNameSource
                                          : m_groupMap.getCalcVirtualNameSource();
  }

  protected SheetImpl getSheetImpl()
  {
    return m_sheet;
  }

  protected CalcFormula getCalcFormula(TCell cell, String formulaText)
      throws F1Exception
  {
    // A parse that throws F1Exception caches nothing, so the same text is parsed again on the next
    // call.
    CalcFormula parsed = (CalcFormula)m_compiledFormulas.get(formulaText);
    if ( parsed == null)
    {
      parsed = parse( cell, formulaText);
      m_compiledFormulas.put( formulaText, parsed);
    }
    // Each caller gets its own resolvable instance, built from the shared cached parse.
    return parsed.getResolvableInstance( null);
  }

  public void accumulate(TCell cell, String formulaText)
  {
    m_groupMap.accumulate( cell, formulaText);
  }

  /**
   * Parse a formula, reusing a cached parse result for the same text.
   */
  public CalcFormula addFormula( TCell cell, String formulaText)
      throws F1Exception
  {
    return getCalcFormula( cell, formulaText);
  }

  public void declareVirtualNames( String groupName, String virtualNames)
  {
    if ( m_groupMap.declareVirtualNames( groupName, virtualNames))
    {
      // Group level of a virtual name has changed. Ensure that any calc
      // identifier based on a virtual name (e.g.: virtual name reference)
      // subsequently gets looked up fresh.
      getCalcEngine().invalidateAllDataExtensions();
    }
  }

  public void declareVirtualNameReferences( String groupName, String virtualNames)
  {
    if ( m_groupMap.declareVirtualNameReferences( groupName, virtualNames))
    {
      // Group level of a virtual name has changed. Ensure that any calc
      // identifier based on a virtual name (e.g.: virtual name reference)
      // subsequently gets looked up fresh.
      getCalcEngine().invalidateAllDataExtensions();
    }
  }

  public void beginGroup(String groupName) throws F1Exception
  {
    m_groupMap.beginGroup( groupName);
  }

  public void endGroup(String groupName) throws F1Exception
  {
    m_groupMap.endGroup( groupName);
  }

  public TCell getFormulaOrigin()
  {
      return m_formulaOrigin;
  }

  public void setFormulaOrigin(TCell cell)
  {
      m_formulaOrigin.copy(cell);
  }
}
