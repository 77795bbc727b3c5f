/*
 * Converts sheets whose names start with '#' from a script-in-cells layout into a matrix range on
 * the same sheet, renamed without the '#'. For each such sheet, convert copies the sheet and uses
 * the copy as the script source and the original as the target. It then builds a converter whose
 * constructor finds the "##" corner cell, registers macros and turns the corner script into
 * data-set commands. initRange then builds the X and Y section trees from the header cells, names
 * or dissolves anonymous sections, and rewrites the body cells' scripts into the target. Alias and
 * anonymous-section maps filled by earlier steps are read by later ones, so the call order in
 * convert(BookImpl, int) matters.
 */
package com.f1j.ss.matrix;

import com.obvivio.util.AcAssertionError;
import com.f1j.data.DataSet;
import com.f1j.data.SharedDataSet;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.DefinedName;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.ss.matrix.Functions.FunctionDefinition;
import com.f1j.ss.matrix.Token.Context;
import com.f1j.ss.matrix.Token.FunctionCall;
import com.f1j.ss.matrix.Token.Identifier;
import com.f1j.ss.matrix.Token.MacroDeclaration;
import com.f1j.ss.matrix.Token.Text;
import com.f1j.ss.matrix.Token.TokenList;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Name;
import com.f1j.util.Name.Default;
import com.f1j.util.NameSpace;
import com.f1j.util.Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The static convert methods create one instance per template sheet and read its private fields
 * directly in setHidesSectionsWhenNoResults.
 */
public class MatrixScriptConverter implements Reader
{
  /**
   * The first cell in column 0 and the first cell in row 0 starting with this marker set the
   * corner row and column; their crossing is the corner cell holding the origin script.
   */
  private static final String kCornerMarker = "##";
  /**
   * Script cells start with one or more of these; each reader strips all of them before parsing,
   * and getCells writes back exactly one.
   */
  private static final String kScriptMarker = "#";

  /**
   * Source of all script text: the copy of the template sheet, whose macro cells convertMacro
   * empties.
   */
  private final SheetImpl m_scriptSheet;
  /**
   * Receives the matrix: the original template sheet, renamed without its marker.
   */
  private final SheetImpl m_targetSheet;

  /**
   * Aliases of named DATA sets that setHidesSectionsWhenNoResults marks with true.
   */
  private final ArrayList<String> m_requiredNamedSets = new ArrayList<String>();
  /**
   * Alias from a named DATA call mapped to its query name; a repeated alias keeps the last query.
   */
  private final HashMap<String, String> m_dataNameMap = new HashMap<String, String>();
  /**
   * Requested alias mapped to the different name addAlias actually granted; used to rewrite
   * context identifiers.
   */
  private final HashMap<String, String> m_aliasMap = new HashMap<String, String>();
  /**
   * Only a first DATA call with an explicit false flag clears this.
   */
  private boolean m_defaultIsRequired = true;
  /**
   * Set by every unnamed DATA call, or by the first named call when no default exists yet.
   */
  private DataQueryImpl m_defaultDataSet;
  /**
   * Alias of the first DATA call when that call is named, replaced by the granted name if addAlias
   * changed it; getDefaultDataSet prefers it.
   */
  private String m_defaultDataSetName;

  /**
   * Row and column of the corner cell; zero means the marker was not found, which the constructor
   * rejects.
   */
  private int m_bottomRow = 0;
  private int m_rightCol = 0;

  private MatrixRangeImpl m_matrixRange;
  /**
   * Next numeric suffix to try for generated section names; it only grows, so a suffix that was
   * accepted or refused is not tried again.
   */
  private int m_sectionNameIndex = 1;
  /**
   * Full name of an anonymous section's parent mapped to the name generated for that section, so
   * script references to the parent can be redirected.
   */
  private HashMap<String, NameSpace.Name> m_anonymousSectionNames = new HashMap<String, NameSpace.Name>();

  protected MatrixScriptConverter(MatrixRangeImpl range, SheetImpl scriptSheet, SheetImpl target)
    throws Exception
  {
    m_matrixRange = range;
    m_scriptSheet = scriptSheet;
    m_targetSheet = target;
    // Scans column 0 top-down for the first '##' cell; e.g. if row 4 is the first such row,
    // m_bottomRow is 4.
    int lastRow = m_scriptSheet.getLastRow();
    for (int i = 0; i <= lastRow; ++i)
    {
      if (m_scriptSheet.getText(i, 0).startsWith(kCornerMarker))
      {
        m_bottomRow = i;
        break;
      }
    }
    
    // A marker in row 0 also leaves the value 0, so the corner must lie below the first row and
    // right of the first column.
    if(m_bottomRow == 0)
      throw new MatrixException(1073741861);

    int lastCol = m_scriptSheet.getLastCol();
    for (int i = 0; i <= lastCol; ++i)
    {
      if (m_scriptSheet.getText(0, i).startsWith(kCornerMarker))
      {
        m_rightCol = i;
        break;
      }
    }
    
    if(m_rightCol == 0)
      throw new MatrixException(1073741862);

    // Macros are converted first so their cells are emptied before convertOrigin reads the corner
    // and before header and body passes read their cells.
    convertMacros();
    convertOrigin();
  }

  private MatrixGroupImpl getMatrixGroup()
  {
    return m_matrixRange.getMatrixGroup();
  }

  private Functions getFunctions()
  {
    return m_matrixRange.getMatrixGroup().getFunctions();
  }

  private BookImpl getBook()
  {
    return getMatrixGroup().getBook();
  }

  private Group getGroup()
  {
    return getBook().getGroup();
  }

  private void clearSheet()
    throws F1Exception
  {
    // Clears everything from the corner row downward, then everything from the corner column
    // rightward, leaving the header-and-body area above and left of the corner.
    m_targetSheet.clearRange(m_bottomRow, 0, m_targetSheet.getLastRow(), m_targetSheet.getLastCol(), (short) 7);
    m_targetSheet.clearRange(0, m_rightCol, m_targetSheet.getLastRow(), m_targetSheet.getLastCol(), (short) 7);
  }
  /**
   * Both arguments must be text tokens holding the source name and query name; otherwise
   * MatrixException is thrown before any lookup.
   */
  private void setDefaultDataSet(TokenList args, int sourceIndex, int nameIndex)
    throws MatrixException
  {
    if(!args.get(sourceIndex).isText())
      throw new MatrixException(1073741879);
    if(!args.get(nameIndex).isText())
      throw new MatrixException(1073741879);

    Text source = (Text)args.get(sourceIndex);
    Text name = (Text)args.get(nameIndex);
    m_defaultDataSet = findDataSet(source.getValue().toString(), name.getValue().toString());
  }

  /**
   * Looks up the query named by arguments 1 and 2; if the query found has another name (ignoring
   * case), argument 2 is replaced with the default query's name, so mapNamedDataCommand records
   * that name.
   */
  private void updateQueryName(TokenList args)
    throws MatrixException
  {
    if(!args.get(1).isText())
      throw new MatrixException(1073741879);
    if(!args.get(2).isText())
      throw new MatrixException(1073741879);

    Text source = (Text)args.get(1);
    Text name = (Text)args.get(2);
    String sourceName = source.getValue().toString();
    String queryName = name.getValue().toString();
    DataQueryImpl referenced = findDataSet(sourceName, queryName);
    if(!referenced.getName().equalsIgnoreCase(queryName))
      args.set(2, Text.create(new CharBuffer(m_defaultDataSet.getName())));
  }

  /**
   * Removes each top-level DATA call from the origin tokens while choosing the default query,
   * recording aliases and required flags, and then registers the aliases on their queries. Named
   * calls take (alias, source, query[, required]), unnamed ones (source, query[, required]); e.g.
   * a first call with alias Sales and flag false makes Sales the default name and clears
   * m_defaultIsRequired.
   */
  private void convertDataCommands(TokenList tokens) throws MatrixException
  {
    int dataFnCallCount = 0;
    boolean usesDefault = false;
    Iterator it = tokens.iterator();
    while(it.hasNext())
    {
      Token token = (Token)it.next();
      if(token.isFunctionCall())
      {
        FunctionCall functionCall = (FunctionCall) token;
        if(functionCall.getFunctionDefinition() == getFunctions().DATA)
        {
          ++dataFnCallCount;

          TokenList args = functionCall.getArgs();
          int argc = args.size();
          boolean requiredArgSpecified = false;
          // A leading identifier marks the named form, which has one more argument, so its
          // optional flag is the fourth argument rather than the third.
          boolean namedDataSet = args.get(0).isIdentifier();
          if (namedDataSet)
            requiredArgSpecified = argc == 4;
          else
            requiredArgSpecified = argc == 3;

          String datasetName;
          if (namedDataSet)
          {
            // Only a named call seen before any default exists supplies the default.
            if (m_defaultDataSet == null)
            {
              setDefaultDataSet(args, 1, 2);
              usesDefault = true;
            }
            // Must run before mapNamedDataCommand, which reads argument 2 after any rewrite.
            updateQueryName(args);
            datasetName = mapNamedDataCommand(functionCall);
            if (dataFnCallCount == 1)
              m_defaultDataSetName = datasetName;
          }
          else
          {
            // Each unnamed call replaces the default, so the last one wins.
            setDefaultDataSet(args, 0, 1);
            datasetName = m_defaultDataSet.getName();
            usesDefault = false;
          }

          // With an explicit flag, false on the first call marks the default as not required and
          // true on any named call lists its alias; true on an unnamed call changes nothing.
          // Without a flag only a named first call is listed.
          if (requiredArgSpecified)
          {
            int requiredArgIndex = namedDataSet ? 3 : 2;
            // The flag argument must be a Boolean token for this cast.
            Token.Boolean requiredArg = (Token.Boolean)args.get(requiredArgIndex);
            boolean requiredValue = requiredArg.getValue();
            if (dataFnCallCount == 1 && !requiredValue)
              m_defaultIsRequired = false;
            else if (namedDataSet && requiredValue)
              m_requiredNamedSets.add(datasetName);
          }
          else
          {
            if (dataFnCallCount == 1 && namedDataSet)
              m_requiredNamedSets.add(datasetName);
          }

          it.remove(); // Remove the data function call.
        }
      }
    }

    // Drops aliases that need no extra name: those equal (ignoring case) to an existing query's
    // name. The default query's own name is dropped only while usesDefault is true, which holds
    // only when every DATA call was named.
    Iterator<Map.Entry<String,String>> m_dataNameMapEntries = m_dataNameMap.entrySet().iterator();
    while(m_dataNameMapEntries.hasNext())
    {
      Map.Entry<String,String> entry = m_dataNameMapEntries.next();
      String alias = entry.getKey();
      String datasetName = entry.getValue();
      if(getBook().getDataQueryMasterCollection().exists(alias))
      {
        if(alias.equalsIgnoreCase(datasetName))
        {
          if(alias.equalsIgnoreCase(m_defaultDataSet.getName()))
          {
            if(usesDefault)
              m_dataNameMapEntries.remove();
          }
          else
            m_dataNameMapEntries.remove(); // It has its own name, so no need to create an alias for it.
        }
      }
    }

    // Each remaining alias is added to its query's shareable name; if the name addAlias returns
    // differs from the one requested, the pair is kept in m_aliasMap and the default name follows
    // it.
    for (Map.Entry<String,String> entry : m_dataNameMap.entrySet())
    {
      String alias = entry.getKey();
      String datasetName = entry.getValue();
      DataQueryImpl query = (DataQueryImpl)getBook().getDataQueryMasterCollection().find(datasetName);
      try
      {
        NameSpace.Name shareableAlias = query.getShareableName().addAlias(alias, true);
        if(!alias.equalsIgnoreCase(shareableAlias.getName()))
        {
          m_aliasMap.put(alias, shareableAlias.getName());
          if (m_defaultDataSetName != null && m_defaultDataSetName.equals(alias))
              m_defaultDataSetName = shareableAlias.getName();
        }
      }
      catch(F1Exception ex)
      {
        // source and alias should be defined coming from the template script; so if the script was valid, there should be no exception
        throw new MatrixException(ex, 1073741879);
      }
    }
  }

  /**
   * Registers a macro declared in a script cell, or accepts a call to a registered macro, and
   * empties the cell in either case so later passes treat it as blank. Cells whose absolute type
   * is 4 and text not starting with '#' are left alone. A MACRO call whose first argument is
   * neither a declaration nor a matching call raises MatrixException naming the sheet.
   */
  private void convertMacro(int row, int col) throws MatrixException
  {
    if((short)Math.abs(m_scriptSheet.getType(row, col)) == 4)
      return;

    String script = m_scriptSheet.getText(row, col);
    if(script.startsWith(kScriptMarker))
    {
      // ignore multiple leading comment markers
      while(script.startsWith(kScriptMarker))
        script = script.substring(1);

      Parser parser = getMatrixGroup().getParser();
      TokenList tokens = parser.parseOldStyle(new CharBuffer(script));
      // Runs before the text is rebuilt, so identifiers such as Region.3 are stored in the macro
      // as Region._3.
      fixupSectionIds(tokens);
      if(tokens.size() > 0 && tokens.get(0).isFunctionCall())
      {
        FunctionCall call = (FunctionCall)tokens.get(0);
        Functions.FunctionDefinition fnDef = call.getFunctionDefinition();
        if(fnDef == getFunctions().MACRO)
        {
          if(call.getArg(0).isMacroDeclaration())
          {
            MacroDeclaration macroDecl = (MacroDeclaration)call.getArg(0);
            // Remaining arguments are joined with a space after each, e.g. arguments A and B give
            // "A B ", forming the macro body.
            StringBuffer macroCommands = new StringBuffer();
            for (int i = 1; i < call.getArgs().size(); ++i)
            {
              macroCommands.append(call.getArg(i).toString());
              macroCommands.append(" ");
            }

            // add a macro
            try
            {
              String macroDeclLine = macroDecl.toString();
              getMatrixGroup().addMacro(macroDeclLine, macroCommands.toString(), getGroup().getBasicLocaleInfo(536870912));
              m_scriptSheet.setText(row, col, "");
            }
            catch (F1Exception ex)
            {
              throw new MatrixException(ex.getMessage());
            }
          }
          else
          {
            if(call.getArg(0).isFunctionCall()) // it could be a macro call on a named macro.
            {
              FunctionCall functionCall = (FunctionCall)call.getArg(0);
              int macroCount = getMatrixGroup().getMacroCount();
              // Matching is case-insensitive against the macros registered at this point of the
              // scan, so it depends on the order in which convertMacros visits cells.
              for(int i=0; i < macroCount; ++i)
              {
                if(getMatrixGroup().getMacro(i).getSharedName().getLastKnownName().equalsIgnoreCase(functionCall.getName()))
                {
                  try
                  {
                    // A failure to empty the cell is ignored; the call still counts as handled.
                    m_scriptSheet.setText(row, col, "");
                  }
                  catch(F1Exception ignore)
                  {
                  }
                  return; // macro taken care of
                }
              }
            }
            throw new MatrixException(1073741865, m_scriptSheet.getName());
          }
        }
      }
    }
  }

  /**
   * Visits the corner cell, then the corner row left of it, then the corner column above it, then
   * the body area column by column. Cells below or right of the corner are not visited.
   */
  private void convertMacros() throws MatrixException
  {
    // first; parse the macro corner cell
    convertMacro(m_bottomRow, m_rightCol);

    int col = 0;
    for(; col < m_rightCol; ++col) // to left of the macro corner
      convertMacro(m_bottomRow, col);

    int row = 0;
    for(; row < m_bottomRow; ++row) // above the macro corner
      convertMacro(row, m_rightCol);

    for(col=0; col < m_rightCol; ++col) // remaining macro space
      for(int r=0; r < m_bottomRow; ++r)
        convertMacro(r, col);
  }

  private void convertOrigin() throws MatrixException
  {
    String macroScript = m_scriptSheet.getText(m_bottomRow, m_rightCol);
    macroScript = macroScript.trim();
    // ignore multiple leading comment markers
    while(macroScript.startsWith(kScriptMarker))
      macroScript = macroScript.substring(1);

    Parser parser = getMatrixGroup().getParser();
    TokenList tokens = parser.parseOldStyle(new CharBuffer(macroScript));
    // DATA calls go first so the default query and alias maps exist before FIELD calls and context
    // names are resolved.
    convertDataCommands(tokens);
    Iterator it = tokens.iterator();
    while(it.hasNext())
    {
      Token token = (Token)it.next();
      if(token.isFunctionCall())
      {
        FunctionCall functionCall = (FunctionCall) token;
        FunctionDefinition fnDef = functionCall.getFunctionDefinition();
        // A bare FIELD call adds a calculated field to the default query; INDEX calls are dropped.
        if(fnDef == getFunctions().FIELD)
        {
          convertFieldCommand(functionCall, m_defaultDataSet);
          it.remove();
        }
        else if (fnDef == getFunctions().INDEX)
        {
          it.remove();
        }
      }
      else if(token.isContext())
      {
        Context context = (Context)token;
        Name sectionName = ((Identifier)context.getLeft()).getName();
        FunctionCall fieldCall = (FunctionCall)context.getRight();
        FunctionDefinition fnDef = fieldCall.getFunctionDefinition();
        
        if(fnDef == getFunctions().FIELD)
        {
          // The section name is looked up as a data set; if its shareable name is an alias, the
          // original name locates the underlying query, e.g. an alias S on query Q resolves to Q.
          SharedDataSet dataSet = (SharedDataSet)getBook().getDataQueryMasterCollection().findDataSet(sectionName.getName());
          NameSpace.Name shareable = dataSet.getShareableName();
          if(shareable.getOriginal() != null)
            shareable = shareable.getOriginal();
          DataQueryImpl query = getBook().getDataQueryMasterCollection().find(shareable);
          convertFieldCommand(fieldCall, query);
          it.remove();
        }
        else if(fnDef == getFunctions().INDEX)
        {
          it.remove();
        }
        else
          fixupContextName(context);
      }
            
    }
    // Whatever remains becomes the sheet-level matrix commands.
    m_targetSheet.getMatrixInfo().setCommands(tokens);
  }

  /**
   * Rewrites the left identifier when m_aliasMap records a different granted alias; the lookup is
   * case-sensitive on the name as written.
   */
  private void fixupContextName(Context context)
  {
    Identifier section = (Identifier)context.getLeft();
    Name sectionName = section.getName();
    String aliasName = m_aliasMap.get(sectionName.getName());
    if(aliasName != null)
      section.setName(new Default(getBook().getGroup(), aliasName));
  }

  /**
   * Records alias (argument 0) to query name (argument 2, after updateQueryName) and returns the
   * alias; a repeated alias overwrites the earlier entry.
   */
  private String mapNamedDataCommand(FunctionCall functionCall)
  {
    TokenList args = functionCall.getArgs();
    String alias = ((Identifier)args.get(0)).getName().getName();
    String datasetName = ((Text)args.get(2)).getValue().toString();
    m_dataNameMap.put(alias, datasetName);
    return alias;
  }

  /**
   * Expects FIELD(label, expression): adds a calculated field named by the label to ds and sets
   * its expression to the expression token's text. The count check is only an assert, and the
   * first argument must be an identifier. F1Exceptions are wrapped in MatrixException.
   */
  private void convertFieldCommand(FunctionCall functionCall, DataQueryImpl ds) throws MatrixException
  {
    TokenList args = functionCall.getArgs();
    assert(args.size() == 2) : "unexpected number of arguments to field function: " + args.size();
    Identifier fieldLabel = (Identifier)args.get(0);
    Token fieldValue = args.get(1);
    String fieldName = fieldLabel.getName().getName();
    try
    {
      ds.addCalculatedField(fieldName).setExpression(fieldValue.toString());
    }
    catch (F1Exception ex)
    {
      throw new MatrixException(ex, 1073741879);
    }
  }

  /**
   * Folds each two-argument call of fnDef found in token into one argument: the first identifier
   * is renamed "first.second" and the second removed, e.g. (Region, Sales) becomes (Region.Sales).
   * Calls with other argument counts are untouched; both arguments must be identifiers.
   */
  private void fixupSectionColumnReferences(Token token, FunctionDefinition fnDef)
  {
    List funcCalls = token.findFunctionCall(fnDef).getArrayList();
    Iterator fit = funcCalls.iterator();
    while(fit.hasNext())
    {
      FunctionCall fnCall = (FunctionCall)fit.next();
      TokenList args = fnCall.getArgs();
      if (args.size() == 2)
      {
	  Identifier arg1 = (Identifier)args.get(0);
	  assert arg1 != null;
	  String arg1Name = arg1.getName().getName();
	  Identifier arg2 = (Identifier)args.get(1);
	  String arg2Name = arg2.getName().getName();
	  args.remove(1);
	  Name newName = new Default(getBook().getGroup(), arg1Name + "." + arg2Name);
	  arg1.setName(newName);
      }
    }
  }
  
  /**
   * Folds _CELLS and SECTIONCOUNT arguments, then points identifiers in top-level macro and _CELLS
   * calls at the names in m_anonymousSectionNames, which fixupAnonymousSections must already have
   * filled, as initRange ensures.
   */
  private void fixupSectionColumnReferences(TokenList tokenList)
  {
    fixupSectionColumnReferences(tokenList, getFunctions()._CELLS);
    fixupSectionColumnReferences(tokenList, getFunctions().SECTIONCOUNT);
    
    Iterator it = tokenList.iterator();
    while(it.hasNext())
    {
      Token token = (Token)it.next();
      if(token.isFunctionCall())
      {
        FunctionCall functionCall = (FunctionCall)token;
        FunctionDefinition fnDef = functionCall.getFunctionDefinition();
        if(fnDef.isMacro() || fnDef == getFunctions()._CELLS)
        {
          List identifiers = functionCall.getArgs().findTokens(Identifier.class).getArrayList();
          Iterator iit = identifiers.iterator();
          while(iit.hasNext())
          {
            Identifier sId = (Identifier)iit.next();
            NameSpace.Name anon = m_anonymousSectionNames.get(sId.getName().getName());
            if(anon != null)
              sId.setName(anon);
          }
        }
      }
    }
  }

  /**
   * Copies each cell in bounds from the script sheet to the target. Script cells are parsed, fixed
   * up and unparsed into one line with a single leading '#' and a space after each token; other
   * entries are copied as written, and blank or whitespace-only entries are not written.
   */
  protected void getCells(TAreaConst bounds) throws F1Exception, MatrixException
  {
    Parser parser = getMatrixGroup().getParser();
    Group group = getGroup();
    BasicLocaleInfo localeInfo = group.getBasicLocaleInfo();
    for (int row = bounds.getRow1(); row <= bounds.getRow2(); ++row)
    {
      for (int col = bounds.getCol1(); col <= bounds.getCol2(); ++col)
      {
        short cellType = (short)Math.abs(m_scriptSheet.getType(row, col));
        String script = m_scriptSheet.getEntry(row, col);
        if (cellType != 4 && script.startsWith(kScriptMarker))
        {
          // ignore multiple leading comment markers
          while(script.startsWith(kScriptMarker))
            script = script.substring(1);

          TokenList tokens = parser.parseOldStyle(new CharBuffer(script));
          // Digit parts become _digit first, then aliases are renamed, then columns are folded and
          // anonymous sections remapped.
          fixupSectionIds(tokens);
          fixupContextReferences(tokens);
          fixupSectionColumnReferences(tokens);
          StringBuffer unparsed = new StringBuffer();
          unparsed.append(MatrixScriptConverter.kScriptMarker);
          Iterator it = tokens.iterator();
          while(it.hasNext())
          {
            Token token = (Token)it.next();
            unparsed.append(token.unparse(group, localeInfo));
            unparsed.append(" ");
          }

          script = unparsed.toString();
        }

        try
        {
          if (script.trim().length() > 0) {
            m_targetSheet.setEntry(row, col, script);
          }
        }
        catch (AcAssertionError e2)
        {
          assert (false) : "assertion: failed to convert - set sheet entry - possibly due to merged cells";
        }
      }
    }
  }


  /**
   * Each header cell along the corner row, left to right, adds one branch under parent.
   */
  protected void getXTree(SectionImpl parent) throws MatrixException
  {
    // Read across the top of the headers until you reach the end of the data section
    for (int col = 0; col < m_rightCol; ++col)
    {
      addTreeBranch(parent, m_bottomRow, col);
    }
  }

  /**
   * Each header cell down the corner column, top to bottom, adds one branch under parent.
   */
  protected void getYTree(SectionImpl parent) throws MatrixException
  {
    // Read down the left hand side of the headers until you reach the end of the data section
    for (int row = 0; row < m_bottomRow; ++row)
    {
      addTreeBranch(parent, row, m_rightCol);
    }
  }

  /**
   * Depth-first over the tree. An unnamed inner section whose non-root parent has size 1 is
   * dissolved and its commands appended to the parent; any other unnamed inner section gets the
   * matrix default section name plus a number, trying increasing numbers until setName accepts
   * one.
   */
  protected void fixupAnonymousSections(SectionImpl section)
  {
    if(!section.isRoot() && !section.isLeaf())
    {
      if(section.getName() == null || section.getName().length() == 0)
      {
	if(section.getParent().getSize() == 1 && !section.getParent().isRoot())
	{
	  // remove this section & copy commands to parent
	  TokenList commands = section.getCommands().getCommandList();
	  section.getParent().appendCommands(commands);
	  TokenList parentCommands = section.getParent().getCommands().getCommandList();
	  // After the merge the parent is expected to hold exactly one SIZE call.
	  assert parentCommands.findFunctionCall(getFunctions().SIZE).size() == 1;
	  try
	  {
	    section.removeSection(false);
	  }
	  catch(DuplicateNameException ex) // should never happen
	  {
	    ex.printStackTrace();
	    assert(false) : "How did the removal of an anonymous section cause a DuplicateNameException?";
	  }
	}
	else
	{
	  // try numbered default names until one is accepted
	  boolean uniqueNameFound = false;
	  String oldname = "";
	  while(!uniqueNameFound)
	  {
	    try
	    {
	      // The key is the parent's full name, so references written against the parent can later
	      // be redirected to this generated section.
	      oldname = section.getParent().getFullName().toString();
	      // E.g. with the index at 1 the first try is the default name followed by 1; an
	      // InvalidNameException bumps the index and retries.
	      section.setName(m_matrixRange.getDefaultSectionName() + m_sectionNameIndex);
	      uniqueNameFound = true;
	      m_anonymousSectionNames.put(oldname, section.getShareableName());
	    }
	    catch(InvalidNameException ex)
	    {
	      ++m_sectionNameIndex;
	    }
	  }
	}
      }
    }

    // The count is read after any removal above.
    int numChildren = section.getChildCount();
    for (int i = 0; i < numChildren; ++i)
    {
      SectionImpl child = section.getChild(i);
      fixupAnonymousSections(child);
    }
  }

  /**
   * Inserts '_' after each dot followed by a digit, e.g. Region.3 becomes Region._3, matching
   * addPath, which prefixes '_' to path parts starting with a digit. The loop bound is re-read
   * after each insert, and the inserted '_' stops a second insert at the same dot.
   */
  private void fixupSectionIds(TokenList tokenList)
  {
    List idTokens = tokenList.findTokens(Identifier.class).getArrayList();
    Iterator it = idTokens.iterator();
    while(it.hasNext())
    {
      boolean idChanged = false;
      Identifier identifier = (Identifier)it.next();
      StringBuffer idName = new StringBuffer(identifier.getName().getName());
      for(int index = 0; index < idName.length() -1; ++index)
      {
        if (idName.charAt(index) == '.' && Character.isDigit(idName.charAt(index + 1)))
        {
          idName.insert(index + 1, '_');
          idChanged = true;
        }
      }

      if(idChanged)
        identifier.setName(new Default(getBook().getGroup(), idName.toString()));
    }
  }

  /**
   * Turns one header cell into sections under parent. A leading identifier gives the dotted path
   * (Region.Country gives [Region, Country]), a second identifier names an extra section, and the
   * remaining tokens are commands. Without a path, commands go to a new untitled section and an
   * empty cell, such as an emptied macro cell, adds a bare leaf.
   */
  private void addTreeBranch(SectionImpl parent, int row, int col) throws MatrixException
  {
    // Start with all possible info needed for the section
    ArrayList pathNames = new ArrayList();
    String script = m_scriptSheet.getText(row, col);
    // ignore multiple leading comment markers
    while(script.startsWith(MatrixScriptConverter.kScriptMarker))
      script = script.substring(1);

    Parser parser = getMatrixGroup().getParser();
    TokenList tokens = parser.parseOldStyle(new CharBuffer(script));
    String sectionName = null;
    if(tokens.size() > 0)
    {
      Token token = tokens.get(0);
      if(token.isIdentifier())
      {
        tokens.remove(0);
        Identifier identifier = (Identifier)token;
        pathNames.addAll(Arrays.asList(identifier.getName().getName().split("\\.")));
        if(tokens.size() > 0)
        {
          token = tokens.get(0);
          if(token.isIdentifier())
          {
            tokens.remove(0);
            identifier = (Identifier)token;
            sectionName = identifier.getName().getName();
          }
        }
      }
    }

    // Alias renames run before digit parts are prefixed, so the alias lookup sees names as
    // written.
    fixupContextReferences(tokens);
    fixupSectionIds(tokens);

    if (pathNames.size() == 0)
    {
      // No path information means that this is an unnamed section
      // The commands for this section are in tokens
      if (tokens.size() > 0)
      {
        SectionImpl unnamedSection = parent.appendUntitledSection();
        unnamedSection.appendCommands(tokens);
      }
      else
      {
        // Leaf with no commands
        parent.createLeaf();
      }
    }
    else
    {
      try
      {
        addPath(parent, pathNames, sectionName, tokens);
      }
      catch (InvalidArgumentException e)
      {
        throw new MatrixException(e.getMessage());
      }
    }
  }

  private void fixupContextReferences(TokenList tokens)
  {
    Iterator it = tokens.iterator();
    while(it.hasNext())
    {
      Token token = (Token)it.next();
      if(token.isContext())
      {
        Context context = (Context)token;
        fixupContextName(context);
      }
    }
  }

  /**
   * Moves top-level SIZE calls out of tokens into a new list in their order. findFunctionCall only
   * gates the scan: SIZE calls nested inside other tokens stay where they are.
   */
  private TokenList extractRowColumnCommands(TokenList tokens)
  {
    TokenList rowColCmds = new TokenList();
    List sizeCalls = tokens.findFunctionCall(getFunctions().SIZE).getArrayList();
    if (sizeCalls.size() > 0)
    {
      Iterator it = tokens.iterator();
      while (it.hasNext())
      {
        Token token = (Token)it.next();
        if (token.isFunctionCall())
        {
          FunctionCall functionCall = (FunctionCall) token;
          FunctionDefinition fnDef = functionCall.getFunctionDefinition();
          if (fnDef == getFunctions().SIZE)
          {
            rowColCmds.add(token);
            it.remove();
          }
        }
      }
    }
    return rowColCmds;
  }

  /**
   * Walks existing child sections by path name, recursing, and builds any missing remainder as a
   * nested chain, then attaches commands at the end of the path. SIZE calls go to their own
   * section at the end point, and sectionName, if given, names an extra section there. Parts
   * starting with a digit get a leading '_', e.g. 3 becomes _3.
   */
  private void addPath(SectionImpl section, ArrayList pathNames, String sectionName, TokenList commands)
          throws InvalidNameException
  {
    // Reached when every path part matched an existing child: a new leaf is created and commands
    // attach to this section, or to the named section's parent when sectionName is given.
    if (pathNames.size() == 0)
    {
      // this is the bottom of the path, so no more sections should exist below this
      SectionImpl leaf = section.createLeaf();
      if (sectionName != null)
      {
        SectionImpl formalSection = section.addSection(leaf.getIndex(), this);
        formalSection.setName(sectionName);
        section = formalSection.getParent();
      }

      TokenList rowColCmds = extractRowColumnCommands(commands);
      section.appendCommands(commands);

      // add rowcol cmds to a sibling
      if(rowColCmds.size() > 0)
      {
        assert sectionName == null;
        leaf = section.addSection(leaf.getIndex(), this);
        leaf.appendCommands(rowColCmds);
      }

      return;
    }

    // ensure that every section along the path is created
    String sectName = (String)pathNames.remove(0);
    // section names cannot start with digits so indicate every section generated from a query field name with _DIGIT
    if(Character.isDigit(sectName.charAt(0)))
      sectName = "_" + sectName;

    // Lookup uses the prefixed name, so a later header part 3 finds the section created earlier as
    // _3.
    SectionImpl nextLevel = section.getChild(sectName);
    if (nextLevel == null)
    {
      // The first new section takes a fresh leaf's slot; each further part nests a new section at
      // index 0 under the previous one, e.g. [Region, Country] creates Region containing Country.
      SectionImpl leaf2 = section.addSection(section.createLeaf().getIndex(), this);
      leaf2.setName(sectName);
      // add the next leaf
      while (pathNames.size() > 0)
      {
        sectName = (String)pathNames.remove(0);
        if(Character.isDigit(sectName.charAt(0)))
          sectName = "_" + sectName;
        leaf2 = leaf2.addSection(0, this);
        leaf2.setName(sectName);
      }

      TokenList rowColCmds = extractRowColumnCommands(commands);
      // The named or SIZE-carrying section goes at index 0 under the deepest new section, and the
      // other commands go to its parent.
      if (sectionName != null || rowColCmds.size() > 0)
      {
        SectionImpl sibling = leaf2.addSection(0, this);
        if (sectionName != null)
        {
          sibling.setName(sectionName);
        }

        sibling.appendCommands(rowColCmds);
        leaf2 = sibling.getParent();
      }

      leaf2.appendCommands(commands);
    }
    else
    {
      addPath(nextLevel, pathNames, sectionName, commands);
    }
  }

  /**
   * Resolves a query by source name, then by query name within that source; presence is checked
   * only by assertions.
   */
  private DataQueryImpl findDataSet(String source, String name)
  {
    SourceImpl dataSource = getBook().getDataSourceCollectionImpl().find(source);
    assert(dataSource != null) : "Source does not exist in book: " + source;
    DataQuery query = dataSource.getDataQueryCollection().find(name);
    assert(query != null) : "Query does not exist in book: " + name;
    return (DataQueryImpl)query;
  }

  /**
   * Prefers the data set registered under the first named DATA alias, after any renaming by
   * addAlias, and otherwise returns the default query itself.
   */
  private DataSet getDefaultDataSet()
  {
    if(m_defaultDataSetName != null)
    {
      return getBook().getDataQueryMasterCollection().findDataSet(m_defaultDataSetName);
    }

    return m_defaultDataSet;
  }

  
  /**
   * Both trees are rebuilt from the header cells and anonymous sections named, filling
   * m_anonymousSectionNames, before getCells uses that map; bounds are recomputed from the new
   * trees before cells are copied into them.
   */
  protected void initRange() throws MatrixException, F1Exception
  {
      SectionImpl xSection = m_matrixRange.getXTree();
      SectionImpl ySection = m_matrixRange.getYTree();
      xSection.clear();
      ySection.clear();
      getXTree(xSection);
      getYTree(ySection);
      fixupAnonymousSections(xSection);
      fixupAnonymousSections(ySection);

      m_matrixRange.updateBounds();
      m_matrixRange.setDisplayNullNumbersAsBlank(false);
      getCells(m_matrixRange.getBounds());
      m_matrixRange.validate(true);
  }

  /**
   * True for names starting with '#' that are at least two characters long, e.g. '#Sales' but not
   * '#'.
   */
  private static boolean isMatrixScriptTemplate(SheetImpl scriptSheet)
  {
    boolean ret = scriptSheet.getName().indexOf(kScriptMarker) == 0;
    ret = ret && scriptSheet.getName().length() > 1;
    return ret;
  }

  /**
   * Tries the name, then name_1, name_2 and so on until setName accepts one, and returns the
   * accepted name, e.g. "Sales_1" when "Sales" is refused.
   */
  private static String setSheetName(SheetImpl sheet, String name)
  {
    String ret = name;
    int index = 1;
    while(true)
    {
      try
      {
        sheet.setName(ret);
        break;
      }
      catch (F1Exception e)
      {
        ret = name + "_" + index;
        ++index;
      }
    }
    return ret;
  }

  /**
   * Converts each template sheet by index; each conversion adds a copy and deletes one sheet, so
   * the count read once stays valid, as the assert checks. F1Exceptions pass through and any other
   * Throwable, assertion errors included, is wrapped in an F1Exception.
   */
  private static void convert(BookImpl book)
    throws Exception
  {
    int scriptSheetCount = book.getSheetCount();
    try
    {
      for (int sheet=0; sheet < scriptSheetCount; ++sheet)
        convert(book, sheet);
    }
    catch(F1Exception ex)
    {
      throw ex;
    }
    catch (Throwable ex)
    {
      throw new F1Exception(ex);
    }

    assert(scriptSheetCount == book.getSheetCount()) :
          "Converted book does not have the same number of sheets as the original";

    // Defined names that no longer evaluate are pointed at the first cell of the first sheet
    for (int i = 0, is = book.getDefinedNameCount(); i < is; ++i) {
        DefinedName n = book.getDefinedName(i);
        CalcFormula f = n.getFormula();
        // Each formula is evaluated with the first sheet's cell (0,0) as context; names without a
        // formula are skipped.
        if (f != null && book.getCalcEngine().evaluate(f, book.getSheetImpl(0), 0, 0, false).isError()) {
            n.setFormula(book.getCalcEngine().rangeToFormula(book,
                    com.f1j.ss.RangeImpl.fromAPI(book.getSheet(0).getRange(0, 0, 0, 0))));
        }
    }

    // Push the headless view info to the book views
    book.propagateViewInfo(book.getHeadlessBookViewInfo());
  }
  
  /**
   * Entry point; the book must be a BookImpl for the cast.
   */
  public static void convert(Book book)
    throws Exception
  {
    convert((BookImpl)book);
  }

  /**
   * Only template sheets are converted. The template is copied to serve as script source, while
   * the original, renamed without its leading '#', gets the matrix range and becomes the target,
   * e.g. '#Sales' becomes 'Sales', or 'Sales_1' if that name is refused.
   */
  private static void convert(BookImpl book, int sheetIndex) throws Exception
  {
    SheetImpl scriptSheet = book.getSheetImpl(sheetIndex);
    if(isMatrixScriptTemplate(scriptSheet))
    {
      book.getReportFunctionsGroup();

      // Make sure the edit bar is not minimized
      book.getHeadlessBookViewInfo().setEditBarMinimized(false);

      String originalName = scriptSheet.getName();
      String matrixName = originalName.substring(1);
      SheetImpl copy = book.copySheet(sheetIndex, scriptSheet);
      SheetImpl insertAfter = scriptSheet;
      matrixName = setSheetName(insertAfter, matrixName);
      MatrixRangeImpl range = MatrixRangeImpl.createAndAttach(book, insertAfter);
      // The constructor already converts macros and the origin script, so the default data set is
      // known when it is read below.
      MatrixScriptConverter mc = new MatrixScriptConverter(range, copy, insertAfter);
      // Clearing needs the corner row and column, which the constructor finds.
      mc.clearSheet();
      DataSet defaultDataSet = mc.getDefaultDataSet();
      assert(defaultDataSet != null): "There should always be a default data set";
      insertAfter.setDefaultDataSet(defaultDataSet);

      setHidesSectionsWhenNoResults(mc, insertAfter);
  
      mc.initRange();
      // Removes the sheet now at sheetIndex, so the book's sheet count ends as it started.
      book.deleteSheets(sheetIndex, 1);

      insertAfter.propagateViewInfo(insertAfter.getHeadlessSheetViewInfo());
    }
  } 

  /**
   * The default query is marked by its own name with m_defaultIsRequired, and each listed named
   * alias with true.
   */
  private static void setHidesSectionsWhenNoResults(MatrixScriptConverter mc, SheetImpl sheet)
  {
    final SheetInfo info = sheet.getMatrixInfo();
    // Default set
    info.setHidesSectionsWhenNoResults(mc.m_defaultDataSet.getName(), mc.m_defaultIsRequired);
    // Named sets
    Iterator<String> nameIt = mc.m_requiredNamedSets.iterator();
    while(nameIt.hasNext())
    {
      String setName = nameIt.next();
      info.setHidesSectionsWhenNoResults(setName, true);
    }
  }
  
  @Override
  public Object getFileRecoveryCookie()
  {
      return null;
  }

  @Override
  public BasicLocaleInfo getBasicLocaleInfo()
  {
      // Uses the same locale setting as macro registration in convertMacro.
      return getGroup().getBasicLocaleInfo(536870912);
  }
}
