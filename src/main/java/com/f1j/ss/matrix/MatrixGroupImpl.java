package com.f1j.ss.matrix;

import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.f1j.data.DataQueryMasterCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.SharedDataSet;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.report.functions.DuplicateNameException;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.ss.report.functions.Macro;
import com.f1j.ss.report.functions.ReportFunctionsGroup;
import com.f1j.ss.reports.ReportEventListener;
import com.f1j.ss.reports.ReportStatus;
import com.f1j.ss.styles.Format;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;
import com.f1j.util.Reader;
import com.f1j.util.SharedObj;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Matrix Group data.
 * 
 */
public class MatrixGroupImpl extends SharedObj implements ReportEventListener
{

   private void setDecisionListener(DecisionListener listener)
   {
      m_decisionListener = listener;
   }

   DecisionListener getDecisionListener()
   {
      return m_decisionListener;
   }

   private void setErrorListener(ErrorListener listener)
   {
      m_errorListener = listener;
   }

   ErrorListener getErrorListener()
   {
      return m_errorListener;
   }

   ///////////////////////////////////////
   // INITIALIZATION
   ///////////////////////////////////////

   /**
    * Constructs the matrix group.
    * 
    * @param book
    */
   public MatrixGroupImpl(BookImpl book)
   {
      m_book = book;
      m_functions = new Functions(this);
      m_invoker = new Invoker(this);
      m_parser = new Parser(this);
      m_formatBuilder = new FormatBuilder(m_book);
      m_macros = new MacroSet(this);
      // Connects this object and its data set listener to the book's event sources through the
      // mediators. The copy constructor leaves this to sharedCopy, which copies the mediators.
      m_reportEventMediator.setSource(getBook().getReportEventManager());
      m_dataSetCollectionMediator.setSource(getBook()
         .getDataQueryMasterCollection());
      // Forces this first validateResultSets call to build a ResultSet for each existing query.
      m_resultSetsInvalid = true;
      validateResultSets();
   }

   /**
    * Copy constructor used by {@link SharedObj#sharedNewInstance}.
    * 
    */
   public MatrixGroupImpl(MatrixGroupImpl src, CopyInfo dstInfo)
   {
      super(src, dstInfo);
      m_book = Helpers.getDstCopy(src.m_book, dstInfo); // init now
      m_macros = new MacroSet(this);
      m_functions = new Functions(this);
      m_invoker = new Invoker(this);
      m_parser = new Parser(this);
      m_formatBuilder = new FormatBuilder(m_book);
   }

   /**
    * Implements {@link SharedObj#sharedNewInstance}
    * 
    */
   public Mutable sharedNewInstance(CopyInfo dstInfo)
   {
      return new MatrixGroupImpl(this, dstInfo);
   }

   /**
    * Implements {@link SharedObj#sharedCopy}
    * 
    */
   public void sharedCopy(Const src, CopyInfo dstInfo)
   {
      // m_book was already initialized by the Explicit Constructor.
      MatrixGroupImpl other = (MatrixGroupImpl) src;
      m_reportEventMediator.copy(other.m_reportEventMediator, dstInfo);
      m_dataSetCollectionMediator.copy(other.m_dataSetCollectionMediator,
         dstInfo);
      m_macros.copy(other.m_macros, dstInfo);
      m_sheetInfos.copy(other.m_sheetInfos, dstInfo);
      m_resultSets.copy(other.m_resultSets, dstInfo);
      m_resultSetsInvalid = other.m_resultSetsInvalid;
      m_failure = other.m_failure;
      super.sharedCopy(src, dstInfo);
   }

   BookImpl getBook()
   {
      return m_book;
   }

   /**
    * Returns the query's own name or a matching alias, compared ignoring case. The first query
    * that matches wins; null means no match.
    */
   protected NameSpace.Name findQueryName(String name)
   {
      // Try to find a perfect match by ignoring case.
      Iterator queryIter = getBook().getDataQueryMasterCollection().iterator();
      while (queryIter.hasNext())
      {
         DataQueryImpl query = (DataQueryImpl) queryIter.next();
         if (query.getName().equalsIgnoreCase(name))
         {
            return query.getShareableName();
         }
         // Match alias as well as "original" name.
         Iterator aliases = query.getShareableName().getAliases().iterator();
         while (aliases.hasNext())
         {

            NameSpace.Alias alias = (NameSpace.Alias) aliases.next();
            if (alias.getName().equalsIgnoreCase(name))
            {
               return alias;
            }
         }
      }
      return null;
   }

   /**
    * Returns the query given a Name
    */
   protected DataQueryImpl getQuery(NameSpace.Name match) throws MatrixException
   {
      // An alias resolves to its original name, and the query is found by that name. With
      // assertions disabled, a missing query yields null.
      NameSpace.Name original = match.getOriginal();
      for (Iterator iter = getBook().getDataQueryMasterCollection().iterator(); iter.hasNext();)
      {
         DataQueryImpl query = (DataQueryImpl) iter.next();
         if (query.getShareableName().equals(original))
         {
            return query;
         }
      }
      assert false : "assertion: the DataQuery could not be found for valid Name '"
         + original.getName() + "'";
      return null;
   }

   /**
    * Returns the ResultSet ( program data to be used during rendering) with a
    * name that matches the specified Name. Returns null if there is no such
    * ResultSet.
    */
   protected ResultSet getResultSet(Name match)
   {
      for (Iterator iter = resultSets(); iter.hasNext();)
      {
         ResultSet results = (ResultSet) iter.next();
         if (results.isNamed(match))
         {
            return results;
         }
      }
      return null;
   }

   /**
    * Check if query's <code>ResultSet</code/> exists
    * 
    * @param iter
    * @param queryName
    * @return
    */
   private static boolean resultSetExists(Iterator iter, String queryName)
   {
      while (iter.hasNext())
      {
         ResultSet results = (ResultSet) iter.next();
         if (results.isNamed(queryName))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Check if specified query exists
    * 
    * @param queryName
    * @return
    */
   protected boolean dataQueryExists(String queryName)
   {
      for (Iterator iter = getBook().getDataQueryMasterCollection().iterator(); iter.hasNext();)
      {
         DataQueryImpl query = (DataQueryImpl) iter.next();
         if (query.getName().equalsIgnoreCase(queryName))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns an Iterator over the ResultSets (program data to be used during
    * rendering), not including any removed ResultSets.
    */
   private Iterator resultSets()
   {
      validateResultSets();
      return m_resultSets.iterator();
   }

   public void invalidateResultSets()
   {
      m_resultSetsInvalid = true;
   }

   /**
    * Lazily brings m_resultSets in line with the book's queries. Only a query whose data source
    * can be persisted gets a ResultSet. A ResultSet is dropped once no query with its name,
    * ignoring case, remains. An exception is logged and leaves the flag set, so the next call
    * tries again.
    */
   private void validateResultSets()
   {
      if (!m_resultSetsInvalid)
         return;
      try
      {
         // Add any new ResultSets.
         for (Iterator iter = getBook().getDataQueryMasterCollection()
            .iterator(); iter.hasNext();)
         {
            DataQueryImpl query = (DataQueryImpl) iter.next();
            if (DataSourceCollectionImpl.canBePersisted((SourceImpl) query.getDataSource())
               && !resultSetExists(m_resultSets.iterator(), query.getName()))
            {
               ResultSet results = new ResultSet(this, query);
               m_resultSets.add(results);
            }
         }

         // Remove any old ResultSets.
         for (Iterator iter = m_resultSets.iterator(); iter.hasNext();)
         {
            ResultSet results = (ResultSet) iter.next();
            if (!dataQueryExists(results.getQueryName()))
            {
               // prepareForRemoval is called before the ResultSet leaves the list, here and in
               // onDataSetRemoved.
               results.prepareForRemoval();
               iter.remove();
            }
         }
         m_resultSetsInvalid = false;
      }
      catch (Exception e)
      {
         Debug.logException(e);
      }
   }

   ///////////////////////////////////////
   // INTERNAL RENDERING METHODS
   ///////////////////////////////////////

   /**
    * Initializes the MatrixGroup for a rendering.
    */
   private void prepare() throws MatrixException
   {
      // These fields exist only for one render; reset() nulls them again. getFacet, doesFacetExist
      // and createSheetName depend on them, so they work only between onBeforeView and
      // onAfterView.
      m_facetList = new ArrayList<>();
      m_sheetTree = new MatrixSheet(this);
      m_sheetNames = new HashMap<>();

      getInvoker().clear();
      validateResultSets();

      // For rendering the book, create the sheet tree and prepare the ranges.
      int sheetCount = getBook().getSheetCount();
      int sheetProcessedCount = 0;

      // Passes over all sheets repeat while any pass adds a sheet, since a sheet may only be
      // addable once others are in the tree. The loop ends only after a pass adds nothing, so
      // addSheet must return false for a sheet already added. Afterwards every sheet is expected
      // to be in the tree.
      boolean anyPassThruOccurred = true; // Loop at least once.
      while (anyPassThruOccurred)
      {
         anyPassThruOccurred = false;
         for (int i = 0; i < sheetCount; ++i)
         {
            // Try to build a sheet tree.
            SheetImpl sheet = getBook().getSheetImpl(i);
            if (m_sheetTree.addSheet(sheet))
            {
               ++sheetProcessedCount;
               anyPassThruOccurred = true;
            }
         }
      }

      assert sheetProcessedCount == sheetCount : "assertion: could not add all sheets to sheet tree";

      // Clear cached info about user grants
      DataSourceCollectionImpl sourceCollection = getBook().getDataSourceCollectionImpl();
      // Grant results cached by earlier runs are dropped, so each render evaluates user access
      // again.
      sourceCollection.getDataCache().getGrantExpressions().clearUserAclCache();
   }

   /**
    * Adds a facet to sheet tree. This method is called for each ResultSet, and
    * for each aliases defined by a query.
    * 
    * @param results
    *           result set
    * @param name
    *           facet name
    * @return new facet
    */
   private Facet addFacet(ResultSet results, String name)
   {
      Facet facet = new Facet(results, name);
      m_facetList.add(facet);
      return facet;
   }

   /**
    * Resets what prepare() modified.
    */
   private void reset()
   {
      for (Iterator iterator = resultSets(); iterator.hasNext();)
         ((ResultSet) iterator.next()).clear();
      m_facetList = null;
      m_failure = null;
      m_sheetTree = null;
      m_sheetNames = null;
   }

   /**
    * Builds the matrix sheet tree after the report run is successful.
    */
   private void finish() throws MatrixException, F1Exception
   {
      // Convert ResultSets to Facets.
      for (Iterator iterator = resultSets(); iterator.hasNext();)
      {
         ResultSet results = (ResultSet) iterator.next();

         // Add the query name.
         String key = results.getQueryName().toLowerCase();
         // Each ResultSet yields one facet for its query name and one for each alias. All are
         // keyed in lowercase and share the same ResultSet.
         addFacet(results, key);
         // Any aliases?
         Iterator iter = results.getQuery().getShareableName().getAliases()
            .iterator();
         while (iter.hasNext())
         {
            NameSpace.Alias alias = (NameSpace.Alias) iter.next();
            key = alias.getName().toLowerCase();
            addFacet(results, key);
         }
      }

      // Expand the sheet tree to all sheet entries
      processMatrixSheets();

      // Create defined names, then update entries and charts.
      getInvoker().createDefinedNames();
      getInvoker().updateEntries();
      getInvoker().updateCharts();
   }

   /**
    * Grows the sheet tree, creates the workbook and its contents, finishes the
    * callbacks and deletes the template sheets.
    * 
    * @throws MatrixException
    * @throws F1Exception
    */
   private void processMatrixSheets() throws MatrixException, F1Exception
   {
      // Grow each MatrixSheet tree
      m_sheetTree.grow();

      // Create workbook
      m_sheetCount = 0;
      // m_sheetCount was just reset, so getSheetInsertionPoint hands out positions from 0 while
      // the workbook is built.
      m_sheetTree.createWorkbook();

      // Process sheet tree ranges
      m_sheetTree.createContents();

      // Finish iteration callbacks
      Iterator iter = m_sheetTree.getProcessedCallbacks().iterator();
      while (iter.hasNext())
      {
         DataRangeCallback callback = (DataRangeCallback) iter.next();
         // Callbacks are finished only after all contents exist. The template sheets are deleted
         // only after that.
         callback.finish();
      }

      // Delete the sheets that were used as templates.
      deleteTemplateSheets();
   }

   /**
    * Gets the next available sheet index.
    * 
    * @return available sheet index
    */
   int getSheetInsertionPoint()
   {
      // Post-increment: the first call after a reset returns 0, the next returns 1.
      return m_sheetCount++;
   }

   private void deleteTemplateSheets() throws F1Exception
   {
      // The index advances only when nothing is deleted, because deleting sheet i moves the next
      // sheet into position i.
      for (int i = 0; i < m_book.getSheetCount();)
      {
         String sheetName = m_book.getSheetImpl(i).getName();
         if (sheetName.startsWith(kDeletableSheetPrefix))
         {
            if (m_book.getSheetCount() > 1)
            {
               m_book.deleteSheets(i, 1);
            }
            else
            {
               // Can't delete last sheet in a book. Add a sheet and try again.
               m_book.insertSheets(0, 1);
               // The inserted sheet is at 0 and the template at 1. After the delete, i stays 0, so
               // the renamed sheet is checked on the next pass and kept unless its name has the
               // prefix.
               SheetImpl sheet = m_book.getSheetImpl(0);
               sheet.setName(getResources().getString(1073741867));
               m_book.deleteSheets(1, 1);
            }
         }
         else
         {
            ++i;
         }
      }
   }

   /**
    * Resolves name collisions.
    * 
    * @param sheetName
    *           the name of a sheet
    * @return sheet name
    */
   String createSheetName(String sheetName)
   {
      // A name longer than 31 characters keeps only its last 31, so a suffix added below survives
      // and the start is dropped: a 31-character name that gains "_1" loses its first two
      // characters. m_sheetNames is non-null only between prepare() and reset(), so this works
      // only during a render.
      if (sheetName.length() > 31)
      {
         sheetName = sheetName.substring(sheetName.length()
            - 31);
      }

      // Existing list of sheetNames is case insensitive.
      String name = sheetName.toLowerCase();
      // The map holds the last suffix handed out for each lowercase name. The first "Sales" stores
      // 0 and is returned unchanged. A later "SALES" stores 1 and retries as "SALES_1", which is
      // then stored with 0 and returned. The retry repeats until the name is free.
      Integer count = m_sheetNames.get(name);
      if (count == null)
      {
         count = new Integer(0);
      }
      else
      {
         count = new Integer(count.intValue() + 1);
         m_sheetNames.put(name, count);
         // Append the count to the name and check again.
         sheetName += '_' + count.toString();
         return createSheetName(sheetName);
      }
      m_sheetNames.put(name, count);
      return sheetName;
   }

   /**
    * Gets the invoker.
    * 
    * @return invoker
    */
   public Invoker getInvoker()
   {
      return m_invoker;
   }

   /**
    * Gets the parser.
    * 
    * @return parser
    */
   public Parser getParser()
   {
      return m_parser;
   }

   /**
    * Gets the functions.
    * 
    * @return functions
    */
   Functions getFunctions()
   {
      return m_functions;
   }

   /**
    * Returns the index of the sheet with the specified name, or -1 if there
    * is no sheet with this name.
    */
   static int findSheet(BookImpl book, String sheetName)
   {

      int sheets = book.getSheetCount();
      for (int i = 0; i < sheets; ++i)
      {
         // The first match wins, ignoring case.
         if (book.getSheet(i).getName().equalsIgnoreCase(sheetName))
            return i;
      }
      return -1;
   }

   /**
    * Called when a ResultSet.fetchData() fails.
    */
   void onResultSetFailure(MatrixException e)
   {
      // Wraps the cause. A later failure in the same run replaces an earlier one.
      m_failure = new MatrixException(e, 1073741868);
   }

   /**
    * Returns the Group ( for error messages).
    */
   public Group getGroup()
   {
      return m_book.getGroup();
   }

   /**
    * Returns the resources manager ( for error messages).
    */
   public Resources getResources()
   {
      return Resources.getResources(m_book.getGroup());
   }

   /**
    * Returns the resources manager ( for core matrix exceptions).
    */
   com.f1j.ss.matrix.pvt.Resources getCoreResources()
   {
      return com.f1j.ss.matrix.pvt.Resources.getResources(m_book.getGroup());
   }

   /**
    * Gets the facet by name.
    * 
    * @param facetName
    *           name of a query/alias whose database content will be displayed
    * @return facet
    * @exception com.f1j.ss.matrix.MatrixException
    *               thrown if no result set exists for the specified facet.
    */
   Facet getFacet(String facetName) throws MatrixException
   {
      // A null name means the book's default data set.
      if (facetName == null)
      {
         return getDefaultFacet();
      }

      for (Iterator iter = m_facetList.iterator(); iter.hasNext();)
      {
         Facet facet = (Facet) iter.next();
         if (facet.getName() != null
            && facetName.equalsIgnoreCase(facet.getName()))
         {
            return facet;
         }
      }
      // An unknown name raises one error when there are no ResultSets at all, and another that
      // names the facet otherwise.
      if (m_resultSets.getSize() == 0)
      {
         throw new MatrixException(1073741869);
      }
      else
      {
         throw new MatrixException(1073741870,
            facetName);
      }
   }

   /**
    * Checks whether a facet with the given name exists.
    */
   boolean doesFacetExist(String dataSetName) throws MatrixException
   {
      assert dataSetName != null;

      for (Iterator iter = m_facetList.iterator(); iter.hasNext();)
      {
         Facet facet = (Facet) iter.next();
         if (facet.getName() != null
            && dataSetName.equalsIgnoreCase(facet.getName()))
         {

            return true;
         }
      }
      return false;
   }

   /**
    * Gets the list of facets.
    * 
    * @return list of facets
    */
   ArrayList<Facet> getFacetList()
   {
      return m_facetList;
   }

   /**
    * Gets the default facet.
    */
   Facet getDefaultFacet() throws MatrixException
   {
      SharedDataSet dataSet = getBook().getSharedDefaultDataSet();
      if (dataSet == null)
      {
         throw new MatrixException(1073741871);
      }
      // Throws when the book has no default data set; otherwise looks the data set up by name like
      // any other facet.
      return getFacet(dataSet.getName());
   }

   /**
    * Gets an iterator over the sheet infos to be written.
    * 
    * @return iterator as described above.
    */
   Iterator getSheetInfosForWriting()
   {
      // Discard any previous sheets that have disappeared
      for (Iterator iter = m_sheetInfos.iterator(); iter.hasNext();)
      {
         SheetInfo sheetInfo = (SheetInfo) iter.next();
         // Infos whose sheet is no longer in the book are removed for good. The remaining ones are
         // then filtered lazily to those marked used.
         if (getBook().find(sheetInfo.getSheet()) < 0)
            iter.remove();
      }

      return Collections.select(m_sheetInfos.iterator(), new Collections.Selector()
      {

         public boolean select(Object o)
         {
            return ((SheetInfo) o).isUsed();
         }
      });
   }

   /**
    * Gets a flag whether the sheet has a corresponding SheetInfo object.
    * 
    * @param sheet
    *           sheet
    * @return true if has sheet info
    */
   public boolean hasSheetInfo(SheetImpl sheet)
   {
      Iterator sheetIter = m_sheetInfos.iterator();
      while (sheetIter.hasNext())
      {
         SheetInfo sheetInfo = (SheetInfo) sheetIter.next();
         // Sheets are matched by identity, not by name.
         if (sheetInfo.getSheet() == sheet)
            return true;
      }
      return false;
   }

   /**
    * Gets the sheet info for the specified sheet. Creates a new one if none
    * exists.
    * 
    * @param sheet
    *           sheet
    * @return sheet info
    */
   public SheetInfo getSheetInfo(SheetImpl sheet)
   {
      Iterator sheetIter = m_sheetInfos.iterator();
      while (sheetIter.hasNext())
      {
         SheetInfo sheetInfo = (SheetInfo) sheetIter.next();
         if (sheetInfo.getSheet() == sheet)
            return sheetInfo;
      }

      // Created on the first request and kept from then on.
      SheetInfo sheetInfo = new SheetInfo(sheet);
      m_sheetInfos.add(sheetInfo);
      return sheetInfo;
   }

   void addSheetInfo(SheetInfo sheetInfo, Reader reader)
   {
      assert Reader.Auditor.verify(reader, MatrixGroupImpl.class);
      m_sheetInfos.add(sheetInfo);
   }

   void addMacroDirect(String def, String opts, Reader reader)
      throws DuplicateNameException, MatrixException
   {
      assert Reader.Auditor.verify(reader, MatrixGroupImpl.class);
      // Uses a fixed locale id, not the group's current locale info that the API methods pass.
      addMacro(def, opts, m_book.getGroup().getBasicLocaleInfo(
         1073741824));
   }

   ///////////////////////////////////////
   // MACROS
   ///////////////////////////////////////

   MacroImpl addMacro(String def, String opts, BasicLocaleInfo localeInfo)
      throws DuplicateNameException, MatrixException
   {
      return m_macros.addMacro(def, opts, localeInfo);
   }

   MacroImpl replaceMacro(String newDef, String newOpts, String oldName,
      BasicLocaleInfo localeInfo) throws DuplicateNameException,
      MatrixException
   {
      return m_macros.replaceMacro(oldName, newDef, newOpts, localeInfo);
   }

   private void renameMacro(String oldName, String newName)
      throws MatrixException
   {
      m_macros.renameMacro(oldName, newName);
   }

   private MacroImpl setMacro(String def, String opts, MacroImpl macro,
      BasicLocaleInfo localeInfo) throws MatrixException
   {
      return m_macros.setMacro(def, opts, macro, localeInfo);
   }

   private MacroImpl setMacro(String def, String opts, BasicLocaleInfo localeInfo)
      throws MatrixException
   {
      CharBuffer buffer = new CharBuffer(def);
      // The macro name comes from parsing the definition's template. macro is null when no macro
      // by that name exists.
      String name = getParser().parseMacroTemplate(buffer, localeInfo).getName().getName();
      MacroImpl macro = m_macros.findMacro(name, false);
      return setMacro(def, opts, macro, localeInfo);
   }

   private MacroImpl changeMacroDefinition(String def, String opts,
      BasicLocaleInfo localeInfo) throws MatrixException
   {
      return m_macros.changeMacroDefinition(def, opts, localeInfo);
   }

   protected MacroImpl findMacro(String nameString, boolean remove)
   {
      return m_macros.findMacro(nameString, remove);
   }

   int getMacroCount()
   {
      return m_macros.getSize();
   }

   MacroImpl getMacro(int index)
   {
      return m_macros.getMacro(index);
   }

   private static final String kDeletableSheetPrefix = "##REMOVE##";

   private int m_iUniqueID = 0;

   String getRemovableSheetName()
   {
      // Each call yields a new name starting with kDeletableSheetPrefix, and deleteTemplateSheets
      // removes every sheet whose name starts with it. A copy's counter starts again at 0.
      return kDeletableSheetPrefix + (m_iUniqueID++);
   }

   private void setModified()
   {
      m_book.modified(false);
   }

   ///////////////////////////////////////
   // COMMANDS
   ///////////////////////////////////////

   /**
    * Parses the cell command string.
    */
   public Commands parseCellCommands(MatrixRangeImpl currentRange,
      String commandString, BasicLocaleInfo localeInfo)
      throws MatrixException
   {
      Commands commands = new Commands(this, commandString, localeInfo);
      // Validate only when the UI locale is not the default one.
      if (localeInfo.m_lcidUI != 1073741824)
         commands.validateCellCommands(currentRange);
      return commands;
   }

   public Commands parseCalculatedFieldCommands(NameSpace.Name dataSetName,
      String commandString, BasicLocaleInfo localeInfo)
      throws MatrixException
   {
      Commands commands = new Commands(this, commandString, localeInfo);
      // Validate only when the UI locale is not the default one.
      if (localeInfo.m_lcidUI != 1073741824)
         commands.validateCalculatedFieldCommands(dataSetName);
      // A calculated field allows at most one command, and no function call anywhere in it may be
      // a macro.
      if (commands.getCommandList().size() > 1)
      {
         throw new MatrixException(
            1073741844);
      }

      ArrayList list = commands.getCommandList().findTokens(
         Token.FunctionCall.class).getArrayList();
      for (Iterator i = list.iterator(); i.hasNext();)
      {
         if (((Token.FunctionCall) i.next()).getFunctionDefinition().isMacro())
            throw new MatrixException(
               1073741875);
      }
      return commands;
   }

   ///////////////////////////////////////
   // BOOK
   ///////////////////////////////////////

   /**
    * Gets the cell factory.
    * 
    * @return cell factory
    */
   public com.f1j.ss.Cell.Factory getCellFactory()
   {
      return m_cellFactory;
   }

   FormatBuilder getFormatBuilder()
   {
      return m_formatBuilder;
   }

   /**
    * Validates the scripts.
    */
   public void revalidateCommands()
   {
      invalidateResultSets();
      // Forces a rebuild of the ResultSets so validation sees the current queries.
      validateResultSets();
      for (int i = 0; i < m_book.getSheetCount(); ++i)
      {
         SheetImpl sheet = (SheetImpl) m_book.getSheet(i);
         if (sheet.hasMatrixInfo())
         {
            SheetInfo sheetInfo = sheet.getMatrixInfo();
            ValidationInfo validationInfo = ValidationInfo
               .createSheetValidationInfo(sheetInfo);
            try
            {
               sheetInfo.getCommands().validate(validationInfo);
            }
            catch (MatrixException e)
            {
               // Invalid sheet commands are ignored here.
            }
         }

         // Ranges
         int rangeCount = sheet.getDataRangeCount();
         for (int j = 0; j < rangeCount; j++)
         {
            MatrixRangeImpl range = sheet.getMatrixRangeImpl(j);
            // Ranges are revalidated on every sheet, including sheets without matrix info.
            range.revalidateCommands();
         }
      }
   }

   /**
    * Finds a matrix range with given name
    * 
    * @param sheetName
    *           sheet name
    * @param rangeName
    *           range name
    * @return matrix range
    * @throws MatrixException
    *            if no range could be found
    */
   MatrixRangeImpl findMatrixRange(Name sheetName, Name rangeName)
      throws MatrixException
   {
      // Uses the last known names. Sheet names are then matched ignoring case, and a missing sheet
      // or range throws.
      MatrixRangeImpl range = findMatrixRange(sheetName.getLastKnownName(),
         rangeName.getLastKnownName());
      return range;
   }

   /**
    * Finds a matrix range with given name
    * 
    * @param sheetName
    *           sheet name
    * @param rangeName
    *           range name
    * @return matrix range
    * @throws MatrixException
    *            if no range could be found
    */
   MatrixRangeImpl findMatrixRange(String sheetName, String rangeName)
      throws MatrixException
   {
      int sheet = findSheet(getBook(), sheetName);
      if (sheet < 0)
      {
         throw new MatrixException(1073742070, sheetName);
      }
      SheetImpl sheetImpl = getBook().getSheetImpl(sheet);
      MatrixRangeImpl range = sheetImpl.getMatrixRangeImpl(new CharBuffer(
         rangeName));
      if (range == null)
      {
         throw new MatrixException(1073741873,
            rangeName, sheetImpl.getName());
      }
      return range;
   }

   /**
    * Parses callback commands string and binds them to the callback.
    * 
    * @param commandString
    *           Callback commands string
    * @param localeInfo
    *           Current locale info
    * @param callback
    *           callback receiving the matrix range and the commands
    * @throws MatrixException
    */
   public void parseCallbackCommands(String commandString,
      BasicLocaleInfo localeInfo, DataRangeCallback callback)
      throws MatrixException
   {
      Commands commands = new Commands(this, commandString, localeInfo);
      // Validation problems are only reported when the UI locale is not the
      // default one.
      try
      {
         commands.validateCallbackCommands(this);
      }
      catch (MatrixException e)
      {
         // Validation errors are swallowed when the UI locale id equals the fixed id, and rethrown
         // otherwise.
         if (localeInfo.m_lcidUI != 1073741824)
         {
            throw e;
         }
      }

      // Find range
      MatrixRangeImpl range = null;
      // With no commands, the callback gets null for both range and commands.
      if (commands.getCommandList().size() > 0)
      {
         // With a leading comment, the commands are kept unvalidated and the range stays null.
         // Otherwise the range is looked up before the qualifier is stripped, because stripping
         // discards the context's left side.
         if (commands.getCommandList().get(0).isComment())
         {
            // comment; allowed at this point
         }
         else
         {
            // bind to matrix range called in first context command
            range = getMatrixRangeContext(commands);

            // remove context from command
            removeMatrixRangeQualifier(commands);

            if (range != null)
               commands.validate(ValidationInfo.createCallbackValidationInfo(this, range));
         }
      }
      else
         commands = null;

      callback.setMatrixRange(range);
      callback.setCommands(commands);
   }

   /**
    * Gets the first context operator of the command.
    * 
    * @param commands
    *           command to verify
    * @return context
    * @throws MatrixException
    *            if bad command
    */
   private Token.Context getMatrixRangeContextOp(Commands commands)
      throws MatrixException
   {
      assert commands != null;

      Token.TokenList children = commands.getCommandList();
      if (children.size() == 0)
      {
         throw new MatrixException(
            1073741874);
      }
      Token child = children.get(0);
      if (!child.isContext())
      {
         throw new MatrixException(
            1073741874);
      }

      // match
      Token.Context context = (Token.Context) child;
      // The first command must be a context whose left side is a compound identifier such as
      // '[sheet]!MatrixRange'. An empty list, a non-context or a simple identifier all raise the
      // same error.
      if (context.getLeft().isIdentifier()
         && ((Token.Identifier) context.getLeft()).isCompoundIdentifier())
      {
         return context;
      }
      else
      {
         throw new MatrixException(
            1073741874);
      }
   }

   /**
    * Finds called matrix range context out of the commands If commands has a
    * matrix range context call, this function finds the context and looks for
    * the matrix range. If no context call is found, throw a MatrixException.
    * Otherwise not return null.
    * 
    * @param commands
    * @return matrix range
    * @throws MatrixException
    */
   private MatrixRangeImpl getMatrixRangeContext(Commands commands)
      throws MatrixException
   {
      Token.Context context = getMatrixRangeContextOp(commands);
      Token.Identifier identifier = (Token.Identifier) context.getLeft();
      assert identifier
         .isCompoundIdentifier() : "getMatrixRangeContextOp ensures this";
      MatrixRangeImpl range = findMatrixRange(identifier.getName(),
         identifier.getSecondaryName());
      return range;
   }

   /**
    * Removes the matrix range qualifier from the command. Removes contexts like
    * '[sheet]!MatrixRange:'
    * 
    * @param commands
    *           command having matrixrange context
    * @throws MatrixException
    */
   private void removeMatrixRangeQualifier(Commands commands)
      throws MatrixException
   {
      // The command list is replaced by only the right side of the first command, so any later
      // commands are dropped.
      Token.TokenList list = new Token.TokenList();
      list.add(getMatrixRangeContextOp(commands).getRight());
      commands.set(list);
   }

   /**
    * Implements {@link ReportEventListener#onBeforeRun}.
    */
   public void onBeforeRun(ReportStatus e)
   {
   }

   /**
    * Implements {@link ReportEventListener#onAfterRun}.
    */
   public void onAfterRun(ReportStatus e)
   {
   }

   /**
    * Implements {@link ReportEventListener#onBeforeView}.
    */
   public void onBeforeView(ReportStatus e) throws F1Exception
   {
      try
      {
         prepare();
      }
      catch (MatrixException exc)
      {
         throw new F1Exception(exc);
      }
   }

   /**
    * Implements {@link ReportEventListener#onAfterView}.
    */
   public void onAfterView(ReportStatus e) throws F1Exception
   {
      try
      {
         // A fetch failure recorded by onResultSetFailure during the run takes precedence and is
         // rethrown wrapped in an F1Exception.
         if (m_failure != null)
         {
            throw m_failure;
         }
         // finish() runs only when the report itself succeeded. reset() below runs in every case
         // and also clears m_failure, so a failure affects one render only.
         if (e.getReportFailure() == null)
            finish();
      }
      catch (MatrixException exc)
      {
         throw new F1Exception(exc);
      }
      finally
      {
         reset();
      }
   }

   ///////////////////////////////////////
   // NESTED TYPES
   ///////////////////////////////////////

   private class DataSetCollectionListener implements
      DataQueryMasterCollection.DataSetCollectionListener
   {
      public DataSetCollectionListener()
      {
         super();
      }

      public void onDataSetAdded(EventObject e, Object dataSet)
      {
         SharedDataSet sharedDataSet = (SharedDataSet) dataSet;

         // Add the dataset name to each sheet's list
         Iterator iter = m_sheetInfos.iterator();
         while (iter.hasNext())
         {
            SheetInfo sheetInfo = (SheetInfo) iter.next();
            sheetInfo.addDataSet(sharedDataSet.getShareableName());
         }

         // The new name is added to every sheet's list before revalidating, so commands that use
         // it can validate.
         revalidateCommands();
         m_book.invalidate(1);
      }

      public void onDataSetRemoved(EventObject e, Object dataSet)
      {
         // ignore removals in document close
         if (getBook().getDocument().isClosing())
            return;

         SharedDataSet sharedDataSet = (SharedDataSet) dataSet;

         // Remove the dataset name from each sheet's list
         Iterator iter = m_sheetInfos.iterator();
         while (iter.hasNext())
         {
            SheetInfo sheetInfo = (SheetInfo) iter.next();
            sheetInfo.removeDataSet(sharedDataSet.getShareableName());
         }

         // Only a removed original name drops its ResultSet, not an alias.
         if (!sharedDataSet.getShareableName().isAlias())
         {
            // resultSets() may revalidate and drop this ResultSet first. Either way,
            // prepareForRemoval runs before it is removed.
            iter = resultSets();
            while (iter.hasNext())
            {
               ResultSet results = (ResultSet) iter.next();
               if (results.isNamed(sharedDataSet.getName()))
               {
                  results.prepareForRemoval();
                  iter.remove();
               }
            }
         }

         revalidateCommands();
         m_book.invalidate(1);
      }
   }

   ///////////////////////////////////////
   // VARIABLES
   ///////////////////////////////////////

   /** This rendering is operating on which book? */
   private final BookImpl m_book;

   /** Macro definitions -- which are shared throughout the book. */
   private final MacroSet m_macros;

   /** Invoker. */
   private final Invoker m_invoker;

   /** Parser. */
   private final Parser m_parser;

   /** Functions. */
   private final Functions m_functions;

   /**
    * Cell factory that creates matrix cells.
    */
   private final com.f1j.ss.Cell.Factory m_cellFactory = new com.f1j.ss.Cell.Factory()
   {
      protected com.f1j.ss.Cell create(SheetImpl sheet, Format format, int iRow, int iCol)
      {
         return new Cell(sheet, format, iRow, iCol);
      }

      protected boolean manufactures(com.f1j.ss.Cell cell)
      {
         // This factory claims exactly the cells that report isMatrix.
         return cell.isMatrix();
      }
   };

   private final FormatBuilder m_formatBuilder;

   /** Talk to the world. */
   private final ListenerMediator m_reportEventMediator = new ListenerMediator(this);

   /** Each ResultSet contains the program data from a DataQuery. */
   private final Array<ResultSet> m_resultSets = new Array<>(ResultSet.class);

   /**
    * Counts of the sheet names in use, keyed in lowercase.
    */
   private HashMap<String, Integer> m_sheetNames; // temporary - allocated in prepare, removed
                                 // in reset

   /** The facets (DataQuery / Alias) in a book. */
   private ArrayList<Facet> m_facetList; // temporary - allocated in prepare, removed
                                  // in reset

   /** The tree of sheets. */
   private MatrixSheet m_sheetTree; // temporary - allocated in prepare,
                                    // removed in reset

   /**
    * Number of sheets so far in the workbook, used as the position to insert
    * the next sheet at.
    */
   private int m_sheetCount;

   /** Listens the the BookImpl's SharedDataSet collection. */
   private final DataSetCollectionListener m_dataSetCollectionListener = new DataSetCollectionListener();

   /** Talk to the world. */
   private final ListenerMediator m_dataSetCollectionMediator = new ListenerMediator(
      m_dataSetCollectionListener);

   /** Matrix info for each sheet. */
   private final Array<SheetInfo> m_sheetInfos = new Array<>(SheetInfo.class);

   /** Whether the ResultSets must be revalidated before use. */
   private boolean m_resultSetsInvalid;

   /**
    * The failure recorded by onResultSetFailure during a render. onAfterView throws it, and
    * reset() clears it.
    */
   private MatrixException m_failure;

   /**
    * Interactive decision listener.
    */
   private DecisionListener m_decisionListener;

   /**
    * Error listener.
    */
   private ErrorListener m_errorListener;

   /** The API group object */
   private transient API m_api;

   protected class API implements MatrixGroup
   {
      protected final MatrixGroupImpl getMatrixGroupImpl()
      {
         return MatrixGroupImpl.this;
      }

      public final void getLock()
      {
         m_book.getLock();
      }

      public final void releaseLock()
      {
         m_book.releaseLock();
      }

      public Macro addMacro(String name, String arguments)
         throws InvalidArgumentException, DuplicateNameException
      {
         // Each macro API call holds the book lock and releases it in finally. A MatrixException
         // becomes an InvalidArgumentException carrying the localized message.
         getLock();
         try
         {
            MacroImpl macro = getMatrixGroupImpl().addMacro(name, arguments,
               getBook().getGroup().getBasicLocaleInfo());
            return macro.getAPI();
         }
         catch (MatrixException e)
         {
            throw new InvalidArgumentException(e.getMessage(getResources()));
         }
         finally
         {
            releaseLock();
         }
      }

      public Macro replaceMacro(String newOpts, String oldName, String newDef)
         throws InvalidArgumentException, DuplicateNameException
      {
         getLock();
         try
         {
            // The argument order changes at each layer. The API takes (newOpts, oldName, newDef),
            // this method takes (newDef, newOpts, oldName), and MacroSet takes (oldName, newDef,
            // newOpts).
            MacroImpl macro = getMatrixGroupImpl().replaceMacro(newDef,
               newOpts, oldName, getBook().getGroup().getBasicLocaleInfo());
            return macro.getAPI();
         }
         catch (MatrixException e)
         {
            throw new InvalidArgumentException(e.getMessage(getResources()));
         }
         finally
         {
            releaseLock();
         }
      }

      public void renameMacro(String oldName, String newName)
         throws InvalidArgumentException
      {
         getLock();
         try
         {
            getMatrixGroupImpl().renameMacro(oldName, newName);
         }
         catch (MatrixException e)
         {
            throw new InvalidArgumentException(e.getMessage(getResources()));
         }
         finally
         {
            releaseLock();
         }
      }

      public Macro setMacro(String def, String arguments)
         throws InvalidArgumentException
      {
         getLock();
         try
         {
            MacroImpl macro = getMatrixGroupImpl().setMacro(def, arguments,
               getBook().getGroup().getBasicLocaleInfo());
            return macro.getAPI();
         }
         catch (MatrixException e)
         {
            throw new InvalidArgumentException(e.getMessage(getResources()));
         }
         finally
         {
            releaseLock();
         }
      }

      public Macro changeMacroDefinition(String name, String arguments)
         throws InvalidArgumentException
      {
         getLock();
         try
         {
            MacroImpl macro = getMatrixGroupImpl().changeMacroDefinition(name,
               arguments, getBook().getGroup().getBasicLocaleInfo());
            return macro.getAPI();
         }
         catch (MatrixException e)
         {
            throw new InvalidArgumentException(e.getMessage(getResources()));
         }
         finally
         {
            releaseLock();
         }
      }

      public Macro getMacro(String name)
      {
         getLock();
         try
         {
            MacroImpl macro = getMatrixGroupImpl().findMacro(name, false);
            return macro == null ? null : macro.getAPI();
         }
         finally
         {
            releaseLock();
         }
      }

      public Macro removeMacro(String name)
      {
         getLock();
         try
         {
            // Removes the macro from the set.
            MacroImpl macro = getMatrixGroupImpl().findMacro(name, true);
            // findMacro with true removes the macro. The book is marked modified only when one was
            // found.
            if (macro != null)
               setModified();
            return macro == null ? null : macro.getAPI();
         }
         finally
         {
            releaseLock();
         }
      }

      public Iterator getMacroIterator()
      {
         // Reads the macro set without taking the book lock.
         return getMatrixGroupImpl().m_macros.iterator();
      }

      public void setDecisionListener(DecisionListener listener)
      {
         getMatrixGroupImpl().setDecisionListener(listener);
      }

      public void setErrorListener(ErrorListener listener)
      {
         getMatrixGroupImpl().setErrorListener(listener);
      }
   }

   /**
    * Gets API for this object.
    * 
    */
   public ReportFunctionsGroup getAPI()
   {
      // Created on first use. The field is transient, so a copy builds its own.
      if (m_api == null)
      {
         m_api = new API();
      }
      return m_api;
   }

   /**
    * Gets implementation from its API.
    */
   public static MatrixGroupImpl fromAPI(ReportFunctionsGroup group)
   {
      // Works only for groups obtained from getAPI; any other ReportFunctionsGroup fails the cast.
      return ((API) group).getMatrixGroupImpl();
   }
}
