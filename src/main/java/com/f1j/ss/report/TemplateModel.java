package com.f1j.ss.report;

import com.f1j.data.BifReader;
import com.f1j.data.DataRange;
import com.f1j.data.RefreshContext;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.ResultListener;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.ss.AreaParser;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BifWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcEngine;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcValue;
import com.f1j.ss.CalcVirtualReference;
import com.f1j.ss.Constants;
import com.f1j.ss.DefinedName;
import com.f1j.ss.RCInfoItem;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.TCell;
import com.f1j.ss.report.xsl.Generator;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.IndexArray;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;
import com.f1j.util.StringToken;

import java.io.IOException;
import java.io.OutputStream;

/**
 * TemplateModel represents the data model for a report template range.
 * 
 * A ReportRangeImpl object represents a template range on a sheet and has a TemplateModel 
 * that keeps track of the following information in the context of the template range.
 * 
 * m_fields - the result set model of the query
 * m_groups - the grouping model for this range
 * m_bands  - the band entries in this range
 * m_cache  - the cached template while in run mode; null in design mode.
 */
public class TemplateModel extends SharedObj implements Constants
{

   private static final int NO_ALT_SHEET_INDEX = -1;


   private NameRegionMap                   m_nameRgnMap;
   private GroupingModelEventListener      m_eventHandler = new GroupingModelEventListener();
   private ColumnInfoStamper               m_columnInfoStamper;
   private boolean                         m_isMovingGroup;
   private CalcIdentifierSource            m_calcGroupingSource;
   private CalcIdentifierSource            m_calcFieldSource;
   private GroupingModel                   m_groups;
   private ResultSetModel                  m_fields;
   private BandList                        m_bands;
   private TemplateCache                   m_cache;
   private int                             m_flags;
   private CalcIdentifierSource            m_calcVirtualNameSource;
   private final ReportRange               m_range;


/**
 * @param model
 * @param copyInfo
 */
 protected  TemplateModel ( TemplateModel model, CopyInfo copyInfo ) 
 {
  super(model, copyInfo);
  m_range = Helpers.getDstCopy(model.m_range, copyInfo);
 }


/**
 * @param rangeImpl
 */
 public  TemplateModel ( ReportRange rangeImpl ) 
 {
  m_range = rangeImpl;
 }


/**
 * @param rangeImpl
 * @param reader
 */
   TemplateModel ( ReportRangeImpl rangeImpl, BifReader reader ) throws java.io.IOException, F1Exception 
   {
  this(rangeImpl);
  BifBookReader bbr = reader.getBifBookReader();
  m_flags = bbr.getInt();
  // The second int is the alternate sheet index. write always stores NO_ALT_SHEET_INDEX, and a
  // file that carries a cache is rejected unless that index is -1.
  if ( bbr.getInt() != -1 && (m_flags & Flags.FILE_HAS_CACHE) != 0 ) 
   throw new F1Exception((short) 12);
  // The read order must match write: flags, alternate sheet index, fields, groups, bands, then the
  // cache. The result set model is set first because the grouping model is built from it.
  setResultSetModel(new ResultSetModel(getGroup(), rangeImpl, bbr));
  boolean localNameConsts = (m_flags & Flags.FILE_HAS_LOCALIZED_RANGE_NAME_CONSTANTS) != 0;
  setGroupingModel(new GroupingModel(getResultSetModel(), localNameConsts, reader, getCalcEngine(), rangeImpl.getQueryGroupingModelInfo()));
  // false keeps the bands off the sheet while loading. Attaching happens later through update() or
  // attachToSheet.
  setBandList(new BandList(this, bbr), false);
  if ( (m_flags & Flags.FILE_HAS_CACHE) != 0 ) 
    m_cache = new TemplateCache(this, bbr);

  // Builds the calc field source now that the result set model is loaded.
  getCalcFieldSource();
  getResultSetModel().useRangeGrouping();
 }


/**
 * @return A new instance constructed with the copy constructor.
 * @param copyInfo
 */
 public  Mutable sharedNewInstance ( CopyInfo copyInfo ) 
 {
  return new TemplateModel(this, copyInfo);
 }


/**
 * @param src
 * @param copyInfo
 */
 public  void sharedCopy ( Const src, CopyInfo copyInfo ) 
 {
  TemplateModel srcModel = (TemplateModel)src;
  
  m_fields = com.f1j.util.Helpers.clone(srcModel.m_fields, copyInfo);
  m_groups = com.f1j.util.Helpers.clone(srcModel.m_groups, copyInfo);
  m_bands = com.f1j.util.Helpers.clone(srcModel.m_bands, copyInfo);
  m_cache = com.f1j.util.Helpers.clone(srcModel.m_cache, copyInfo);
  // The cloned virtual name source is wrapped by this book's engine, not the source book's.
  m_calcVirtualNameSource = getCalcEngine().makeNewVirtualNameSource(com.f1j.util.Helpers.clone(srcModel.m_calcVirtualNameSource, copyInfo));
  
  //
  // Listen to the grouping model of the copy
  //
  m_groups.getListenerList().addListener(m_eventHandler);
  
  super.sharedCopy(src, copyInfo);
  
  getCalcEngine().invalidateAllDataExtensions();
  
  // Dropped so the field and grouping sources are rebuilt lazily from the cloned models rather
  // than reused from the source.
  m_calcFieldSource = null;
  m_calcGroupingSource = null;
 }


/**
 * @return The caching sheet, or null in design mode
 */
 public   SheetImpl getCachingSheet (  ) 
 {
  return isDesignMode() ? null : m_cache.getCachingSheet();
 }


protected  void cacheBandRanges (  ) 
{
 getBandList().cacheRanges();
}


/**
 * @return the range of this template after the band ranges are restored
 */
protected   TArea restoreBandRanges (  ) 
{
 getBandList().restoreRanges();
 return getRange();
}


/**
 * @param dataRange
 */
protected  void populateFromQuery ( DataRange dataRange ) 
{
 setResultSetModel(new ResultSetModel(getGroup(), dataRange));
 // The new result set invalidates the shared field extensions. The field source is rebuilt on next
 // use.
 invalidateCalcFieldSource();
 getSheet().invalidateAll(false, true);
}


/**
 * @param out
 */
 public  void exportXsl ( OutputStream out ) throws InvalidStateException, IOException 
 {
  Generator xslGenerator = new Generator();
  xslGenerator.build(this);
  xslGenerator.writeGeneratedXsl(out);
 }


/**
 * @return The BandList for this template
 */
 public   BandList getBandList (  ) 
 {
  return m_bands;
 }


/**
 * @param bandList
 * @param attach
 */
private  void setBandList ( BandList bandList, boolean attach ) 
{
 if ( m_bands != null ) 
  m_bands.delete();
 m_bands = bandList;
 if ( m_bands != null && attach ) 
  attachToSheet();
}


 public   BandingModel getBandingModel (  ) 
 {
  return BandingModelImpl.create(this);
 }


/**
 * @return A new ChooseBandsDlgModel for this model
 */
 public   com.f1j.ss.report.ChooseBandsDlgModel getChooseBandsDlgModel ( ) 
 {
  ChooseBandsDlgModel chooseBandsDlgModel = new ChooseBandsDlgModel(this);
  return chooseBandsDlgModel;
 }


/**
 * @return The IndexArray that represents the fields in this model
 */
 public   IndexArray getFieldArray (  ) 
 {
  return getResultSetModel().getFieldArray();
 }


/**
 * @return An Array with an element for each group in the GroupingModel associated with this
 * TemplateModel.
 */
 public   Array createGroupArray (  ) 
 {
  return m_groups.createGroupArray();
 }


/**
 * @param cell
 * @return the GroupingLevel that the cell falls in
 */
 public   GroupingLevel getGroupingLevel ( TCell cell ) 
 {
  return getGroupingLevel(cell.getRow(), cell.getCol());
 }


/**
 * @param row
 * @param col
 * @return the GroupingLevel of the band at the specified cell, or null if there is none
 */
 public   GroupingLevel getGroupingLevel ( int row, int col ) 
 {
  GroupingLevel groupingLevel = null;
  Band band = getBandList().getBand(row, col);
  if ( band != null ) 
   groupingLevel = band.getGroup();
  return groupingLevel;
 }


/**
 * @param tar
 * @return always null
 */
 public   GroupingLevel getGroupingLevel ( TArea tar ) 
 {
  return null;
 }


 public  boolean intersects ( TCell cell ) 
 {
  return getBandList().intersects(cell);
 }


 public  boolean intersects ( int row, int col ) 
 {
  return getBandList().intersects(row, col);
 }


 public  boolean intersects ( int row1, int col1, int row2, int col2 ) 
 {
  // Unlike the other overloads, this one returns false when there is no band list.
  return null != getBandList() && getBandList().intersects(row1, col1, row2, col2 );
 }


 public  boolean intersects ( TAreaConst area ) 
 {
  return intersects(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
 }


/**
 * @return The SheetImpl associated with this model
 */
 public   SheetImpl getSheet (  ) 
 {
  return (SheetImpl)m_range.getSheet();
 }


/**
 * @return The BookImpl associated with this model
 */
 public   BookImpl getBook (  ) 
 {
  return getReportRangeImpl().getBook();
 }


/**
 * @return The Group associated with this model
 */
 public   Group getGroup (  ) 
 {
  return getBook().getGroup();
 }


/**
 * @return The collections of Styles associated with this model
 */
 public   StyleCollection getStyles ( ) 
 {
  StyleCollection styleCollections = new StyleCollection(this);
  return styleCollections;
 }


 public  void runMode (  ) throws F1Exception 
 {
   if ( isDesignMode() ) 
   {
      cacheBandRanges();
      //
      // Stash away contained defined name info while 
      // the template is still attached to sheet
      m_nameRgnMap = getContainedDefinedNames();
      try 
      {
         detachFromSheet();
         //
         // Instantiate the cache and fill it with the design sheet data
         m_cache = new TemplateCache(this);
         m_cache.fromSheet();
         m_columnInfoStamper = new ColumnInfoStamper();
      } 
      finally 
      { // clear the field even if we throw an exception
         m_nameRgnMap = null;
      }
   }
}


 public  void designMode (  ) throws F1Exception 
 {
  if ( !isDesignMode() ) 
  {
  // Store the old area
   TArea oldArea = getBandList().getRange();
   
   m_cache.toSheet();
   // m_cache must be null before update(), because update() calls attachToSheet, which only
   // attaches in design mode.
   m_cache = null;
   update();
   getReportRange().updateRangeSize(oldArea);
  }
 }


 public  void prepareForDesignMode (  )  throws F1Exception 
 {
  if ( !isDesignMode()) 
   m_cache.prepareReportRangeForTemplate();
 }


 public  void setUsed (  ) 
 {
  if ( !isDesignMode() ) 
   m_cache.setUsed();
 }


/**
 * @return TRUE if we are in design mode; FALSE otherwise
 */
 public  boolean isDesignMode (  ) 
 {
  // Design mode and run mode are told apart only by whether a cache exists.
  return m_cache == null;
 }


/**
 * @param cellVisitor
 */
 public  boolean visit ( CellVisitor cellVisitor ) 
 {
  return new CellIterator(getSheet(), m_bands.getRange()).visit(cellVisitor);
 }


 public  void restoreVirtualReferences (  ) 
 {
  restoreVirtualReferences(getSheet());
 }


/**
 * @param sheet
 */
 public  void restoreVirtualReferences ( SheetImpl sheet ) 
 {
  // Only runs while no virtual name source exists. Once one has been built, later calls do
  // nothing.
  if ( null == m_calcVirtualNameSource ) 
  {
   // Make sure the grouping source exists before instantiating
   // the calcVirtualNameSource from the calcEngine.
   getCalcGroupingSource();
   CalcVirtualNameSource vnSrc = (CalcVirtualNameSource)getCalcVirtualNameSource();
  
   boolean bChanged = false;
   sheet.markUsedDataExtensions(m_range);
   CalcVirtualReference[] usedVRefs = sheet.m_book.getCalcEngine().getUsedVirtualReferences();
   for(int i = 0; i < usedVRefs.length; i++)
   {
      // bChanged is set for every used reference, including those with no virtual name. Shared
      // virtual names are therefore invalidated whenever at least one used reference exists.
      StringToken name = usedVRefs[i].getVirtualName(null);
      if(null != name)
         vnSrc.add(name);
      bChanged = true;
   }
   if(bChanged)
      sheet.m_book.getCalcEngine().invalidateSharedVirtualNames();
  }
 }


/**
 * @param vptr
 * @return false if the visitor stopped the visit
 */
 public  boolean visit ( VirtualReferenceVisitor vptr ) 
 {
  boolean fOk = true;
  
// If we are in design mode then use our original sheet
  
  SheetImpl sheetImpl = isDesignMode() ? getSheet() : getCachingSheet();
  
  sheetImpl.markUsedDataExtensions(m_range);
  CalcVirtualReference[] usedVRefs = sheetImpl.m_book.getCalcEngine().getUsedVirtualReferences();
  // Stops at the first visitor that returns false, and that false is returned.
  for ( int i = 0; fOk && i < usedVRefs.length; i++ ) 
   fOk = vptr.onVRef(usedVRefs[i]);
  return fOk;
 }


protected   CalcEngine getCalcEngine (  ) 
{
 return getBook().getCalcEngine();
}


/**
 * @return The CalcIdentifierSource for the fields in the Query associated with this model
 */
 public  CalcIdentifierSource getCalcFieldSource (  ) 
 {
  // Created lazily. Setting the field back to null forces a rebuild from the current result set
  // model on the next call.
  if ( null == m_calcFieldSource ) 
   m_calcFieldSource = getCalcEngine().makeNewFieldSource(getResultSetModel().createCalcFieldSource());
  return m_calcFieldSource;
 }


/**
 * @return The CalcIdentifierSource for the groups in the Grouping associated with this model
 */
 public  CalcIdentifierSource getCalcGroupingSource (  ) 
 {
  if ( null == m_calcGroupingSource ) 
  {
   m_calcGroupingSource = getCalcEngine().makeNewGroupingSource(getGroupingModel().createCalcGroupingSource());
   getCalcEngine().checkEverything();
  }
  return m_calcGroupingSource;
 }


/**
 * @return The CalcIdentifierSource for the virtual names of this model
 */
 public  CalcIdentifierSource getCalcVirtualNameSource (  ) 
 {
  if ( null == m_calcVirtualNameSource ) 
  {
   // The engine wraps the new source. Setting the field to null is the only way to make it
   // rebuild.
   m_calcVirtualNameSource = getCalcEngine().makeNewVirtualNameSource(new CalcVirtualNameSource(this));
   getCalcEngine().checkEverything();
  }
  return m_calcVirtualNameSource;
 }


/**
 * @param row
 * @param col
 * @return The CalcIdentifier of the grouping level that contains the cell
 */
 public  CalcIdentifier getCalcGroupingLevel ( int row, int col ) 
 {
  // The cell must lie in a band. Otherwise getGroupingLevel returns null.
  return getGroupingLevel(row, col).getCalcIdentifier();
 }


 public   ResultSetModel getResultSetModel ( ) 
 {
  return m_fields;
 }


/**
 * @return The GroupingModel of this model
 */
 public   GroupingModel getGroupingModel ( ) 
 {
  return m_groups;
 }


/**
 * @param groupsModel
 */
private  void setGroupingModel ( GroupingModel groupsModel ) 
{
 setGroupingModel(groupsModel, true);
}


/**
 * @param groupsModel
 * @param attachListener
 */
private  void setGroupingModel ( GroupingModel groupsModel, boolean attachListener ) 
{
 // Setting the same instance does nothing. Otherwise the listener moves from the old model to the
 // new one.
 if ( groupsModel != m_groups ) 
 {
  if ( m_groups != null ) 
   m_groups.getListenerList().removeListener(m_eventHandler);
  m_groups = groupsModel;
  if ( m_groups != null ) 
  {
   // The grouping model resolves its fields through the current result set model.
   m_groups.setNamespace(getResultSetModel());
   if ( attachListener ) 
    m_groups.getListenerList().addListener(m_eventHandler);
  }
 }
}


/**
 * @param fields
 */
private  void setResultSetModel ( ResultSetModel fields ) 
{
 // Setting the same instance does nothing, and no change event is fired.
 if ( fields != m_fields ) 
 {
  m_fields = fields;
  
  //
  // Attach the columns to the grouping model
  //
  GroupingModel groupModel = getGroupingModel();
  if ( groupModel != null ) 
   groupModel.setNamespace(fields);
  //
  // Update the viewers of this model.
  //
  fireReportRangeChanged();
 }
}


/**
  * @return boolean indicating if this is used to create the move image or not
*/
private  boolean isMovingGroup (  ) 
{
 return m_isMovingGroup;
}


/**
  * @param movingGroup
*/
protected  void setIsMovingGroup ( boolean movingGroup ) 
{
 this.m_isMovingGroup = movingGroup;
}


 public   TArea getRange (  ) 
 {
// While moving a group use ReportRange::getRange(), otherwise
// use BandList::getRange().
  return isMovingGroup() ? m_range.getRange() : m_bands.getRange();
 }


 public   ReportRange getReportRange (  ) 
 {
  return m_range;
 }


   ReportRangeImpl getReportRangeImpl (  ) 
 {
  return (ReportRangeImpl)m_range;
 }


/**
 * @return collection of conditional formats associated with this object
 */
 public   ConditionalFormatCollection getConditionalFormats ( ) 
 {
  ConditionalFormatCollection conditionalFormatCollection = new ConditionalFormatCollection(this);
  return conditionalFormatCollection;
 }


/**
 * @param bbw
 */
   void write ( BifBookWriter bbw ) throws Exception 
   {
  // The localized-constants flag is always written. The cache flag follows the current mode, not
  // the flag read from the file, so a design-mode save never claims a cache.
  int flags = m_flags | Flags.FILE_HAS_LOCALIZED_RANGE_NAME_CONSTANTS;
  if ( !isDesignMode() ) 
   flags |= Flags.FILE_HAS_CACHE;
  
  bbw.putInt(flags);
  //
  // No alternate sheet
  //
  bbw.putInt(NO_ALT_SHEET_INDEX);
  m_fields.write(bbw);
  m_groups.write(bbw);
  m_bands.write(bbw);
  if ( !isDesignMode() ) 
   m_cache.write(bbw);
 }


/**
 * @param bifWriter
 */
   void writeGroupIndices ( BifWriter bifWriter ) throws Exception 
   {
  getCalcFieldSource();
  m_fields.writeGroupIndices(bifWriter);
 }


/**
 * Visitor for the virtual references used by a template.
 */
public static interface VirtualReferenceVisitor
{

/**
 * @return false to stop the visit
 * @param crv
 */
public  boolean onVRef ( CalcVirtualReference crv ) ;

}


/**
 * Base implementation of VirtualReferenceVisitor that resolves the group
 * and virtual names of each reference.
 */
public static abstract class VirtualReferenceVisitorImpl implements VirtualReferenceVisitor
{

 protected TCell                m_cell;
 protected CalcVirtualReference m_vref;


/**
 * @param cvr
 */
 public   boolean onVRef ( CalcVirtualReference cvr ) 
 {
  assert cvr != null;
  m_vref = cvr;
  // m_cell is reset for each reference, so getCell parses an address at most once per reference.
  m_cell = null;
  StringToken groupName = m_vref.getGroupName(getCalcGroupingSource());
  StringToken name = m_vref.getVirtualName(getCalcVirtualNameSource());
  String us = groupName != null ? groupName.toString() : null;
  // A reference without a virtual name is skipped and the visit continues. groupName is passed as
  // null when the reference has no group.
  return name == null || onVRef(us, name.toString());
 }


/**
 * @param groupName
 * @param dataName
 */
protected abstract  boolean onVRef ( String groupName, String dataName ) ;


protected abstract   CalcIdentifierSource getCalcGroupingSource (  ) ;


protected abstract   CalcIdentifierSource getCalcVirtualNameSource (  ) ;


protected abstract   TemplateModel getTemplateModel (  ) ;


/**
 * @param address
 */
protected   TCell getCell ( String address ) 
{
 // After the first call for the current reference, the cached cell is returned whatever address is
 // passed.
 if ( null == m_cell ) 
 {
  AreaParser areaParser = new AreaParser();
  areaParser.cvtArea(getTemplateModel().getSheet().getBook().getGroup().getStringParser(address), true);
  m_cell = new TCell(areaParser.getRow1(), areaParser.getCol1());
 }
 return m_cell;
}


/**
 * @param address
 */
protected  String getGroupNameOfVirtualName ( String address ) 
{
 TCell cell = getCell(address);
 return getGroupNameOfVirtualName(cell.getRow(), cell.getCol());
}


/**
 * @param row
 * @param col
 */
protected  String getGroupNameOfVirtualName ( int row, int col ) 
{
 Band band = getTemplateModel().getBandList().getBand(row, col);
 return null != band ? band.getGroupName() : null;
}

}


/**
 * Fixup CalcVirtualNameSource after having modified reference target cells.
 */
public  void fixup ( TArea sourceRange, TArea targetRange, int sheetIndex, boolean deleteOp )
{
   // Only interested if we are in design mode. 
   if ( !isDesignMode() )
      return;

   CalcVirtualNameSource vnSrc = (CalcVirtualNameSource)getCalcVirtualNameSource();

   SheetImpl.CalcDataExtensionFixup cdefix = getSheet().new CalcDataExtensionFixup();
   cdefix.begin(getReportRange());  

   // Set when the fixup changed something, so that the fixups on the
   // CalcVirtualNameSource get reset afterwards
   boolean bChanged = false;
   try
   {
      bChanged = vnSrc.fixup(sourceRange, targetRange, sheetIndex, deleteOp);
      if(bChanged)
         getCalcEngine().invalidateSharedVirtualNames();
      // For the band range the second parameter is false.
      cdefix.fixup(getRange(), false);
   }
   finally
   {
      cdefix.finish();
      if(bChanged)
         vnSrc.resetFixups();
   }
}


/**
 * Fixup calc groupings associated with this template model.
 * The fixup is necessary if a group is (re)named.
 */
private  void fixupCalcGroupings (  ) 
{
// Make sure the in-memory calc groups are discarded so that they will be reloaded with updated names.
  getCalcEngine().invalidateSharedGroupings();
// Fix up the formulas in the report range.
  SheetImpl.CalcDataExtensionFixup cdefix = getSheet().new CalcDataExtensionFixup();
  cdefix.oneStepFixup(getReportRange(), getReportRange().getRange(), true);
 }


/**
 * @pre isDesignMode()
 */
 public  void detachFromSheet (  ) 
 {
  // Must run while m_cache is still null, which is why runMode detaches before it creates the
  // cache.
  assert isDesignMode();
  getBandList().detachFromSheet();
 }


 public  void attachToSheet (  ) 
 {
  //  Only attach to the sheet in design mode.
  if ( isDesignMode() ) 
   getBandList().attachToSheet();
 }


/**
 * @post data extension invalidated.
 */
private  void invalidateCalcFieldSource (  ) 
{
 getCalcEngine().invalidateSharedFields();
 m_calcFieldSource = null;
}


/**
 * @post data extension invalidated.
 */
private  void invalidateCalcGroupingSource (  ) 
{
 getCalcEngine().invalidateSharedGroupings();
 m_calcGroupingSource = null;
}


 public  void setCalcExtensionsAsUsed (  ) 
 {
  if ( m_calcFieldSource != null ) 
   m_calcFieldSource.setUsed();
  if ( m_calcGroupingSource != null ) 
   m_calcGroupingSource.setUsed();
  if ( m_calcVirtualNameSource != null ) 
   m_calcVirtualNameSource.setUsed();
 }


/**
 * @param srcNameRgnMap
 * @param copyInfo
 */
 public  NameRegionMap cloneNameRegionMap ( NameRegionMap srcNameRgnMap, CopyInfo copyInfo ) 
 {
  return (NameRegionMap)srcNameRgnMap.clone(copyInfo);
 }


/**
 * @param input
 */
 public  NameRegionMap createNamedRegionMap ( BifBookReader input ) throws com.f1j.util.InvalidFileException, java.io.IOException 
 {
  return new NameRegionMap(getBook(), getSheet(), input);
 }


/**
 * @return A Region Name Map of the virtual defined names contained in this template
 */
 public   NameRegionMap getContainedDefinedNames (  ) 
 {
  // The stashed map is used first, then the cache's names in run mode. Otherwise the book's
  // defined names are scanned.
  if ( null != m_nameRgnMap ) 
   return m_nameRgnMap;
  if ( null != m_cache ) 
   return m_cache.getDefinedNames();
  BookImpl book = getBook();
  NameRegionMap nameRegionMap = new NameRegionMap(getBook(), getSheet());
  for(int i = 0; i < book.getDefinedNameCount(); i++)
  {
   DefinedName definedName = book.getDefinedName(i);
   if(definedName.isVirtual())
   {
    assert !definedName.isDataRange() && !definedName.isParameter();
    SheetImpl sheet = getSheet();
    CalcValue cv = getCalcEngine().evaluate(definedName.getFormula(), sheet, 0, 0, false);
    // A name counts only if its formula evaluates to a region on this sheet that lies wholly
    // inside the report range.
    boolean bValueOfSheet = cv.getSheet() == sheet;
    if(bValueOfSheet)
    {
       Region outR = new Region();
       boolean bRgn = cv.getRegion(outR);
       if(bRgn && m_range.getRange().contains(outR))
       {
          // Sheet-level names get a "Sheet1!" style prefix, for example "Sheet1!Total". Book-level
          // names are stored bare.
          String nameOfSheet = definedName.m_sheet != null ? definedName.m_sheet.getName() + "!" : "";
          nameRegionMap.addDefinedName(nameOfSheet + definedName.getName(), outR);
       }
    }
   }
  }
  return nameRegionMap;
 }


 public  void delete (  ) 
 {
  // The bands go first, then the cache and the stashed names, and the models last. The grouping
  // model's listener is removed before its field is cleared.
  setBandList(null, false);
  if ( null != m_cache ) 
  {
   m_cache.delete();
   m_cache = null;
  }
  if ( null != m_nameRgnMap ) 
  {
   m_nameRgnMap.delete();
   m_nameRgnMap = null;
  }
  setGroupingModel(null);
  setResultSetModel(null);
 }


protected  void update (  )  throws F1Exception 
{
 restoreBandRanges();
 attachToSheet();
 if ( (m_flags & Flags.FILE_HAS_CACHE) != 0 ) 
 {
// Clear the file has cache flag, it refers to the file contents.
  m_flags &= ~Flags.FILE_HAS_CACHE;
  m_cache.update();
 }
}


 public  int[] getBandRowCounts (  ) 
 {
  return getBandList().getRowCounts();
 }


/**
 * @param rowCounts
 */
 public  void setBandRowCounts ( int[] rowCounts )  throws F1Exception 
 {
  getBandList().setRowCounts(rowCounts);
 }


/**
 * Cached column metadata and page break flag of a template column.
 */
static class ColumnInfo
{

 private final RCInfoItem m_colInfo;
 private final boolean    m_bPageBreak;


/**
 * @param pci
 * @param bPageBreak
 */
  ColumnInfo ( RCInfoItem pci, boolean bPageBreak ) 
 {
  m_colInfo = pci;
  m_bPageBreak = bPageBreak;
 }


/**
 * @return metadata of this column
 */
 public   RCInfoItem getColInfo (  ) 
 {
  return m_colInfo;
 }


/**
 * @return true if there is a page break associated with this column
 */
 public  boolean isPageBreak (  ) 
 {
  return m_bPageBreak;
 }

}


/**
 * Sets the cached column attributes and page breaks for the report 
 * at the end of a refresh.
 */
class ColumnInfoStamper
{


   void onEnd (  ) 
   {
    applyColumnAttributesFromCache();
   }


 private  void applyColumnAttributesFromCache (  ) 
 {
  // Uses getRange(), so a group move in progress changes which columns are stamped.
  int col1 = TemplateModel.this.getRange().getCol1();
  int col2 = TemplateModel.this.getRange().getCol2();
  for ( int col = col1; col <= col2; col++ ) 
  {
   TemplateModel.ColumnInfo columnInfo = TemplateModel.this.getCachedColumnInfo(col);
   if ( null != columnInfo ) 
    RefreshContext.setColumnAttributes(TemplateModel.this.getSheet(), col, columnInfo.getColInfo(), columnInfo.isPageBreak());
  }
 }
}


public  ResultListener getRowListener (  ) 
{
 return new GroupedRowsetAdapter()
 {

  protected  Group getGroup (  ) 
  {
   return TemplateModel.this.getGroup();
  }


  
  protected  GroupingLevel getRangeGroupingLevel (  ) 
  {
   return TemplateModel.this.getGroupingModel().getRangeNode();
  }


  protected  RowListener createRowBinder (  ) 
  {
   return new RowBinder(TemplateModel.this);
  }


  
  protected  GroupedRowsetAdapter.RowsetListener createRowsetListener (  ) 
  {
   return new RangeStamper(TemplateModel.this);
  }


   public  void onEnd (  ) throws F1Exception 
   {
    F1Exception stampingException = null;
    // The stamping error is held back so the cached column widths and page breaks are still
    // applied. It is rethrown afterwards.
    try 
    {
     super.onEnd();
    } 
    catch ( F1Exception e ) 
    {
     stampingException = e;
    }
    if ( m_columnInfoStamper != null ) 
    {
     m_columnInfoStamper.onEnd();
     // The stamper is used for one refresh only. runMode creates a new one.
     m_columnInfoStamper = null;
    }
    // rethrow once the column attributes have been applied
    if(stampingException != null)
       throw stampingException;
   }
 };
}


 TemplateCache getTemplateCache (  ) 
 {
  return m_cache;
 }


/**
 * @param row
 */
 TemplateCache.CachedRowInfo getCachedRowInfo ( int row ) 
 {
  // Returns null in design mode, where no cache exists.
  return getTemplateCache() != null ? getTemplateCache().getCachedRowInfo(row) : null;
 }


/**
 * @param col
 */
   ColumnInfo getCachedColumnInfo ( int col ) 
   {
  return getTemplateCache() != null ? getTemplateCache().getCachedColumnInfo(col) : null;
 }


/**
 * @return A new GroupingModelInfo that represents the currently applied grouping.
 */
protected   GroupingModelInfo getGroupingModelInfo (  ) 
{
 return new GroupingModelInfoImpl(getGroupingModel());
}


/**
 * @param groupingModelInfo
 */
protected  void applyGroupingModelInfo ( GroupingModelInfo groupingModelInfo )  throws F1Exception 
{
 assert(groupingModelInfo != null);
 GroupingModel groupsModel = getGroupingModel();
  int[] rowCounts = null;
 if ( groupsModel == null ) 
  setGroupingModel(new GroupingModel(getGroup(), groupingModelInfo));
 else 
 {
  // keep the band row counts if the number of groups is unchanged
  rowCounts = getGroupingModelInfo().getGroupCount() == groupingModelInfo.getGroupCount() ? getBandRowCounts() : null;
  groupsModel.applyGroupingModelInfo(groupingModelInfo);
  groupsModel.setNamespace(getResultSetModel());
 }
 //
 // Grouping has changed so invalidate the calcGroupingSource.
 //
 invalidateCalcGroupingSource();
 //
 // rebuild the band list.
 //
 setBandList(new BandList(this, rowCounts), true);
 fireReportRangeChanged();
}


/**
 * @param detailSortingModelInfo
 */
protected  void applyDetailSortingModelInfo ( SortingModelInfo detailSortingModelInfo )  throws F1Exception 
{
 GroupingModel groupingModel = getGroupingModel();
 if ( groupingModel == null ) 
 {
  // With no grouping model, the sort goes through applyGroupingModelInfo, which creates the model
  // and rebuilds the bands.
  GroupingModelInfo groupingModelInfo = getGroupingModelInfo();
  groupingModelInfo.applyDetailSortingModelInfo(detailSortingModelInfo);
  applyGroupingModelInfo(groupingModelInfo);
 } 
 else 
 {
  groupingModel.applyDetailSortingModelInfo(detailSortingModelInfo);
  fireReportRangeChanged();
 }
}


   void fireReportRangeChanged (  ) 
   {
  try 
  {
   getReportRangeImpl().fireReportRangeChanged();
  } catch ( F1Exception exception ) 
  {
   // Listener failures never reach the caller. They are reported only when assertions are enabled.
   assert com.f1j.util.Debug.dumpDebugInfo(exception, "Exception from fireReportRangeChanged was ignored.");
  }
 }


/**
 * Keeps the band list and calc groupings in sync with the grouping model.
 */
private class GroupingModelEventListener implements GroupingModel.Listener
{


/**
   * @param model
   * @param group
*/
 public  void onGroupInserted ( GroupingModel model, GroupingModel.Group group ) 
 {
  // Events assume a band list exists. After delete() it is null, but the listener is removed with
  // the grouping model.
  assert getBandList() != null;
  getBandList().onGroupInserted((LevelNode)group);
  invalidateCalcGroupingSource();
 }


/**
   * @param model
   * @param group
*/
 public  void onGroupDeleted ( GroupingModel model, GroupingModel.Group group ) 
 {
  assert getBandList() != null;
  try 
  {
   getBandList().onGroupDeleted((LevelNode)group);
  } catch ( F1Exception exception ) 
  {
   // A failure to drop the bands is ignored so the grouping source is still invalidated. It is
   // reported only when assertions are enabled.
   assert com.f1j.util.Debug.dumpDebugInfo(exception, "Exception from onGroupDeleted was ignored.");
  }
  invalidateCalcGroupingSource();
 }


/**
   * @param model
   * @param group
   * @param position
*/
 public  void onGroupMoved ( GroupingModel model, GroupingModel.Group group, GroupingModel.Group.EPosition position ) 
 {
  assert getBandList() != null;
  getBandList().onGroupMoved((LevelNode)group, position);
  invalidateCalcGroupingSource();
 }


/**
   * @param model
   * @param group
   * @param groupInfo
*/
 public  void onGroupChanged ( GroupingModel model, GroupingModel.Group group, GroupingModelInfo.GroupInfo groupInfo ) 
 {
  // Formulas are fixed up only when the group name changes. Other changes only notify the viewers.
  if ( !group.getName().equals(groupInfo.getName()) ) 
   fixupCalcGroupings();
  fireReportRangeChanged();
 }
}


/**
 * Flag defines for m_flags
 */
private interface Flags
{


public static final int FILE_HAS_CACHE = 0x01;


public static final int FILE_HAS_LOCALIZED_RANGE_NAME_CONSTANTS = 0x02;

}

}
