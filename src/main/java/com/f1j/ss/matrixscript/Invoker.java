package com.f1j.ss.matrixscript;

import com.f1j.drawing.Drawing;
import com.f1j.ss.BookModel;
import com.f1j.ss.FcChart;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.util.F1Exception;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Invoker runs parsed MatrixScript commands. Each command token is
 * evaluated into a value token (string, number, boolean or no value);
 * in the output context the resulting values are written into the
 * current cell of the output sheet.
 *
 * Invoker also keeps the user defined functions, macros, regular
 * expression patterns, defined name regions, result sets and the
 * pending entry and chart updates.
 */
public class Invoker
{
  //
  //state
  //
  private final BookModel           m_book;
  private final Template            m_template;
  private       OutputSheet         m_outputSheet;
  private       Node                m_node;
  private       Node                m_rowNode;
  private       Node                m_colNode;
  /**
   * One of ORIGIN_CTX, AXIS_CTX or OUTPUT_CTX once an invoke() has run; 0 before that.
   */
  private       int                 m_context;
  private       String              m_dataName;
  /**
   * Set only on entering the output context.
   */
  private       int                 m_currentRow;
  private       int                 m_currentCol;
  private       HashMap             m_cellIntersectionData; //ArrayList (data name, row node, col node) => Data
  private final HashMap             m_userFunctions;        //String => Method
  private final HashMap             m_macros;               //String => ArrayList (Tokens)
  private final HashMap             m_patterns;             //String => Pattern
  private final HashMap             m_extractPatterns;      //String => Pattern
  private final NumberFormat        m_numberFormat;
  private final ArrayList           m_entryInfos;
  private final ArrayList           m_chartInfos;
  private final ArrayList           m_resultSets;           //ResultSet
  private final HashMap             m_sheetNames;           //String => Integer
  private final HashMap             m_regions;              //String (defined name) => Region

  /**
   * Null until onResultSetFailure() is called.
   */
  private       MatrixScriptException m_failure;

  private final boolean m_converting;

  /**
   * Constructor.
   *
   * @param book the associated workbook model
   * @param converting whether the script is being converted
   */
  public Invoker(BookModel book, boolean converting)
  {
    m_book           = book;
    m_converting     = converting;
    m_template       = new Template(this);
    m_cellIntersectionData = new HashMap();
    m_userFunctions  = new HashMap();
    m_macros         = new HashMap();
    m_patterns       = new HashMap();
    m_extractPatterns = new HashMap();
    m_numberFormat   = NumberFormat.getInstance();
    m_numberFormat.setGroupingUsed(false);
    m_entryInfos     = new ArrayList();
    m_chartInfos     = new ArrayList();
    m_resultSets     = new ArrayList();
    m_sheetNames     = new HashMap();
    m_regions        = new HashMap();
  }

  protected boolean converting()
  {
    return m_converting;
  }
  
  //----------------------------------------------------------------------------
  //context enumerations
  //----------------------------------------------------------------------------

  /**
   * When evaluating the commands of an output sheet.
   */
  final public static short ORIGIN_CTX = 0x01;
  /**
   * When evaluating the commands of a header axis node.
   */
  final public static short AXIS_CTX   = 0x02;
  /**
   * When evaluating the commands that produce a cell's output.
   */
  final public static short OUTPUT_CTX = 0x04;

  //----------------------------------------------------------------------------
  //invoking, evaluating
  //----------------------------------------------------------------------------
  
  /**
   * Evaluate/invoke each of the sheet's commands in sequence.
   */
  public void invoke(OutputSheet sheet) throws MatrixScriptException
  {
    // The context is set before the commands run, since checkContext(), getData() and setData()
    // depend on it.
    m_context          = Invoker.ORIGIN_CTX;
    m_outputSheet      = sheet;
    invoke(m_outputSheet.getCommands());
  }
  
  /**
   * Start at this node of the syntax tree and evaluate/invoke each of the
   * commands in sequence.
   */
  void invoke(OutputSheet sheet, Node  node) throws MatrixScriptException
  {
    m_context          = Invoker.AXIS_CTX;
    m_outputSheet      = sheet;
    m_node             = node;
    invoke(m_node.getCommands());
  }

  /**
   * Evaluate/invoke each of the commands in sequence for the cell at the
   * intersection of the row and column nodes.
   */
  void invoke(OutputSheet  sheet, Node rowNode, Node colNode,
              ArrayList commands) throws MatrixScriptException
  {
    m_context          = Invoker.OUTPUT_CTX;
    m_outputSheet      = sheet;
    m_rowNode          = rowNode;
    m_colNode          = colNode;
    // The output offsets of the two nodes select the cell that writeOutput() fills.
    m_currentRow       = rowNode.getOutputOffset();
    m_currentCol       = colNode.getOutputOffset();

    // The cache holds intersections for the previous cell and must be dropped here. Keeping it
    // would give this cell another cell's data.
    m_cellIntersectionData.clear();

    invoke(commands);
  }

  /**
   * Invoke this branch and evaluate each of its subcommands in sequence.
   */
  public Token invoke(ArrayList commands) throws MatrixScriptException
  {
    Token command = new Token((short) 0);

    while (commands.size() > 0){
      // The list is consumed. Each command is removed before it is evaluated, so the caller's list
      // is empty afterwards and cannot be run again. In the output context every result goes to
      // the same current cell, so a later value overwrites an earlier one. A no-value result (type
      // 0) leaves the cell as it is.
      command = evaluate((Token) commands.remove(0));
      if (m_context == OUTPUT_CTX) writeOutput(command);
    }

    return command;
  }

  /**
   * Evaluate the value of this command, as well as all of its children.
   * The command's value is a concrete value, such as a string, a number,
   * or a boolean.
   */
  public Token evaluate(Token command) throws MatrixScriptException
  {
    // Types 2, 3 and 4 are already values and are returned unchanged. Type 6 is an identifier
    // resolved to the first value of the current data. Type 0 and any unknown type fall to the
    // default and raise an error, so a no-value token cannot be evaluated.
    switch (command.getType())
    {
      case 1:
        return evaluateList(command);

      case 2:
      case 3:
      case 4:
        return command;

      case 5:
        return evaluateFunction(command);

      case 6:
        String id = (String) command.getValue();
        return getData().getFirstValue(id);

      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        return evaluateComparisonOp(command);

      case 13:
        return evaluateCompareInOp(command);

      case 14:
        return evaluateCompareLikeOp(command);

      case 15:
      case 16:
      case 17:
      case 18:
        return evaluateMathOp(command);

      case 19:
      case 20:
      case 24:
        return evaluateUnaryOp(command);

      case 21:
      case 22:
      case 23:
        return evaluateBooleanOp(command);

      case 25:
        return evaluateConcat(command);

      case 26:
        return evaluateContext(command);

      default:
        throw new MatrixScriptException(1073741881, command.toString());
    }
  }

  //----------------------------------------------------------------------------
  //functions
  //going to rely on good ole' reflection here
  //----------------------------------------------------------------------------

  private Token evaluateFunction(Token command) throws MatrixScriptException
  {
    String name = (String) command.getValue();

    // Lookup order is user function, then macro, then built-in. defineFunction() and defineMacro()
    // both refuse built-in names, so built-ins cannot be shadowed. A user function, however, hides
    // a macro of the same name.
    if (m_userFunctions.containsKey(name))
      return evaluateUserFunction(command);

    if (m_macros.containsKey(name))
      return evaluateMacro(command);

    //call the predefined default function
    String functionName = name + "Function";
      
    //the function name maps to a static method in Functions with the suffix "Function"
    //these are all static methods that we will invoke, so we pass in no object
    //the method's signature is (Invoker, ArrayList)Token
    Method function = null;
    Class[] paramClass = new Class[2];
    paramClass[0] = Invoker.class;
    paramClass[1] = ArrayList.class;
    Object[] paramObject = new Object[2];
    try
    {
      // getDeclaredMethod() finds only methods declared by Functions itself with exactly (Invoker,
      // ArrayList). Any lookup failure is reported as an unknown function.
      function = Functions.class.getDeclaredMethod(functionName, paramClass);
    }
    catch (Exception e) {
      //the method doesn't exist
      throw new MatrixScriptException(1073741882, name);
    }

    ArrayList parameters = command.getList();
    paramObject[0] = this;
    paramObject[1] = parameters;

    try
    {
      // The target is null, so the method must be static and must return a Token. An exception
      // thrown inside the function arrives wrapped in InvocationTargetException and is reported
      // through its cause.
      return (Token) function.invoke(null, paramObject);
    }
    catch (InvocationTargetException e)
    {
      throw new MatrixScriptException(e.getCause(), 1073741883, name);
    }
    catch (IllegalAccessException e)
    {
      throw new MatrixScriptException(e, 1073741883, name);
    }
  }

  private Token evaluateUserFunction(Token command)
    throws MatrixScriptException
  {
    String key = (String) command.getValue();
    Method function = (Method) m_userFunctions.get(key);

    ArrayList parameters = command.getList();
    Object[] paramObject = new Object[2];
    paramObject[0] = this;
    paramObject[1] = parameters;

    try
    {
      // Methods registered by defineFunction() are not checked to be static. Invoking an instance
      // method with a null target raises the NullPointerException caught below.
      return (Token) function.invoke(null, paramObject);
    }
    catch (InvocationTargetException e)
    {
      throw new MatrixScriptException(e.getCause(), 1073741884, key);
    }
    catch (IllegalAccessException e)
    {
      throw new MatrixScriptException(e, 1073741885, key);
    }
    catch (java.lang.NullPointerException e)
    {
      throw new MatrixScriptException(e, 1073741886, key);
    }
  }

  private Token evaluateMacro(Token command) throws MatrixScriptException
  {
    String id = (String) command.getValue();
    ArrayList pCommands = command.getList(); //actuals
    ArrayList macro = (ArrayList) m_macros.get(id);

    //work on a copy of the macro's commands
    ArrayList macroCopy = new ArrayList(macro.size());
    // The copy is needed because invoke() removes every command from the list it runs and
    // substituteFormals() overwrites entries. Running the stored list would empty the macro after its
    // first call.
    Iterator iterator = macro.iterator();
    while (iterator.hasNext())
    {
      Token next = (Token) iterator.next();
      macroCopy.add(next.copy());
    }
    // The first stored command carries only the formal parameter names and is dropped before the
    // body runs. Example: a macro with three formals called with two actuals fails here, with both
    // counts in the message.
    Token command0 = (Token) macroCopy.remove(0);
    ArrayList fCommands = command0.getList(); //formals
    if (fCommands.size() != pCommands.size())
    {
      throw new MatrixScriptException(1073741887, id,
        Integer.toString(fCommands.size()), Integer.toString(pCommands.size()));
    }
    //equal number of parameters, now replace each formal with its actual in one pass,
    //so that an actual already put in place is not searched again
    // Actuals are substituted unevaluated. An actual expression is evaluated again at every
    // place its formal occurs, in the caller's current context.
    substituteFormals(macroCopy, fCommands, pCommands);
    try {
      // When a macro is called in the output context, each macro command is written to the current
      // cell too, since invoke() checks the context for every command. A failure is rewrapped with
      // the macro's name.
      return invoke(macroCopy);
    }
    catch (MatrixScriptException e) {
      throw new MatrixScriptException(e, 1073741922, id);
    }
  }

  /**
   * Replace every formal identifier in the tree with its actual, without
   * searching the actuals that are put in place.
   */
  private void substituteFormals(ArrayList tree, ArrayList formals, ArrayList actuals)
  {
    for (int i = 0, end = tree.size(); i < end; i++)
    {
      Token branch = (Token) tree.get(i);
      ArrayList subtree = branch.getList();
      if (subtree != null && subtree.size() > 0)
        substituteFormals(subtree, formals, actuals);
      else if (branch.isType(6))
        for (int j = 0; j < formals.size(); j++)
          if (((String) branch.getValue()).equals(((Token) formals.get(j)).getValue()))
          {
            tree.set(i, actuals.get(j));
            break;
          }
    }
  }

  //----------------------------------------------------------------------------
  //non-function operators
  //----------------------------------------------------------------------------

  private Token evaluateList(Token command) throws MatrixScriptException
  {
    if (!command.isType(1))
    {
      throw new MatrixScriptException(1073741888, command.toString());
    }

    //each item in the list is evaluated and its value goes into the new ArrayList,
    //which is passed out in a new list token
    ArrayList icommands = command.getList();
    ArrayList ocommands = new ArrayList(icommands.size());
    Iterator  iterator  = icommands.iterator();
    while (iterator.hasNext())
    {
      Token command_ = (Token) iterator.next();
      Token value = evaluate(command_);
      ocommands.add(value);
    }
    return new Token(ocommands);
  }

  private Token evaluateConcat(Token command) throws MatrixScriptException
  {
    //check the command type
    if (!command.isType(25))
    {
      throw new MatrixScriptException(1073741889);
    }

    Token arg0 = evaluate(command.getArg(0));
    Token arg1 = evaluate(command.getArg(1));
    String result1 = getTokenAsString(arg0);
    String result2 = getTokenAsString(arg1);
    return new Token(result1 + result2);
  }

  /**
   * Return the contents of the token as a string. Lists, strings, numbers,
   * booleans and empty values are converted to string. Others
   * throw exceptions.
   *
   * @param token the token whose contents we wish to retrieve
   * @exception MatrixScriptException unrecognizable token type
   */
  public String getTokenAsString(Token token) throws MatrixScriptException
  {
    if (token.isType(1))
    {
      // The list separator comes from the workbook's locale settings, whereas numbers use the JVM
      // default locale. Nested lists are flattened recursively and no-value items are skipped.
      // Example with ',': [1, no value, "a"] gives "1,a", and a list of only no-value items gives
      // "".
      char listSeparator = m_book.getBook().getGroup().getBasicLocaleInfo().m_ctListSeparator.m_ch;
      Iterator i = token.getList().iterator();
      boolean isEmpty = true;
      StringBuffer sb = new StringBuffer(32);
      while (i.hasNext())
      {
        Token nested = (Token) i.next();
        //don't output empty cells and don't require a separator for empty cells
        if (!nested.isType(0))
        {
          //no separator in front of the very first entry
          if (!isEmpty) sb.append(listSeparator);
          isEmpty = false;
          sb.append(getTokenAsString(nested));
        }
      }
      return sb.toString();
    }
    else
    if ((token.getValue() != null) && (!token.isType(0)))
    {
      if (token.isType(2))
        return (String) token.getValue();
      else
      if (token.isType(3))
      {
        Double value = (Double) token.getValue();
        // Whole numbers print without a fraction. A value outside the int range fails this test
        // because intValue() saturates, so it takes the double branch. NumberFormat uses the JVM
        // default locale with grouping off. In an English locale 12345.0 prints "12345" and 2.5
        // prints "2.5", and fractions are rounded to at most three digits, so 1/3 gives "0.333".
        if (value.intValue() == value.doubleValue())
          return m_numberFormat.format(value.intValue());
        else
          return m_numberFormat.format(value.doubleValue());
      }
      else
      if (token.isType(4))
        return ((Boolean) token.getValue()).toString();
      else
        throw new MatrixScriptException(1073741880, token.getTypeAsString());
    }
    // A type 0 token, or a non-list token with a null value, yields an empty string.
    return "";
  }

  /**
   * Returns a new boolean token as a result of evaluating the first
   * operand against the second operand. Both operands must be boolean.
   *
   * @exception MatrixScriptException one or more of the operands are not boolean
   */
  private Token evaluateBooleanOp(Token command) throws MatrixScriptException
  {
    if (! command.isBooleanOp())
    {
      throw new MatrixScriptException(1073741891);
    }

    Token arg0 = evaluate(command.getArg(0));
    Token arg1 = evaluate(command.getArg(1));
    
    // Both operands are evaluated before either is tested, so there is no short-circuit: the right
    // side runs even when the left decides the result. Type 23 is exclusive or.
    if (arg0.isType(4) && arg1.isType(4))
    {
      boolean val0 = ((Boolean) arg0.getValue()).booleanValue();
      boolean val1 = ((Boolean) arg1.getValue()).booleanValue();

      if (command.isType(21))
        return new Token(val0 && val1);
      else
      if (command.isType(22))
        return new Token(val0 || val1);
      else
      if (command.isType(23))
        return new Token(val0 != val1);

      throw new MatrixScriptException(1073741893, command.getTypeAsString());
    }
    else
    {
      throw new MatrixScriptException(1073741892, command.getTypeAsString());
    }
  }

  /**
   * Returns a new token as a result of evaluating the first operand against
   * the second operand.
   */
  private Token evaluateComparisonOp(Token command) throws MatrixScriptException
  {
    if (!command.isComparisonOp())
    {
      throw new MatrixScriptException(1073741894);
    }

    Token arg0 = evaluate(command.getArg(0));
    Token arg1 = evaluate(command.getArg(1));

    // The three branches give these meanings: type 7 is equal, 8 not equal, 9 greater, 10 less, 11
    // less or equal, 12 greater or equal. The ordering itself comes from Token.compareTo on the
    // two evaluated operands.
    int compareResult = arg0.compareTo(arg1);

    if (compareResult == 0)
    {
      //But 3 operators return true
      return new Token(command.isType(7) || command.isType(12) || command.isType(11));
    }
    else if (compareResult < 0)
    {
      //But 3 operators return true
      return new Token(command.isType(10) || command.isType(11) || command.isType(8));
    }
    else /*compareResult > 0*/
    {
      //But 3 operators return true
      return new Token(command.isType(9) || command.isType(12) || command.isType(8));
    }
  }

  private Token evaluateCompareInOp(Token command) throws MatrixScriptException
  {
    Token subject = evaluate(command.getArg(0));
    // The right side must be a list token, otherwise evaluateList() raises an error. All items are
    // evaluated before matching. The first item comparing equal returns true, and an empty list
    // gives false.
    Token subject2 = evaluateList(command.getArg(1));

    Iterator i = subject2.getList().iterator();

    while (i.hasNext())
    {
      Token in = (Token) i.next();
      if (subject.compareTo(in) == 0)
      {
        return new Token(true);
      }
    }
    return new Token(false);
  }

  //----------------------------------------------------------------------------
  //Regular Expression Support
  //----------------------------------------------------------------------------

  private Token evaluateCompareLikeOp(Token command) throws MatrixScriptException
  {
    Token subject = evaluate(command.getArg(0));
    Token expression = evaluate(command.getArg(1));

    if (subject.isType(2) && expression.isType(2))
    {
      String string = (String) subject.getValue();
      String regex  = (String) expression.getValue();
      Pattern pattern = getPattern(regex);
      // matches() requires the whole string to match, not just a part of it.
      Matcher likelyhood = pattern.matcher(string);
      return new Token(likelyhood.matches());
    }

    throw new MatrixScriptException(1073741923);
  }

  /**
   * Return a declared Pattern, or create and declare one.
   */
  Pattern getPattern(String regex) throws MatrixScriptException
  {
    // Patterns are cached by their source text for the life of the invoker and never removed.
    Pattern pattern = (Pattern) m_patterns.get(regex);
    if (pattern == null)
    {
      pattern = Parser.createRegExPattern(regex, false);
      m_patterns.put(regex, pattern);
    }
    return pattern;
  }

  /**
   * Return a declared "extract" Pattern, or create and declare one.
   */
  Pattern getExtractPattern(String regex) throws MatrixScriptException
  {
    // Kept apart from m_patterns because these are built with the other flag, so the same text can
    // have one pattern of each kind.
    Pattern pattern = (Pattern) m_extractPatterns.get(regex);
    if (pattern == null)
    {
      pattern = Parser.createRegExPattern(regex, true);
      m_extractPatterns.put(regex, pattern);
    }
    return pattern;
  }

  //----------------------------------------------------------------------------
  //context
  //----------------------------------------------------------------------------

  private Token evaluateContext(Token command) throws MatrixScriptException
  {
    String name = (String) command.getArg(0).getValue();
    //the context name is used as is, without evaluating it
    Token  script = command.getArg(1);

    // A data set of the output sheet with this name wins over section names. getData() signals
    // absence by throwing, which is why the exception is swallowed.
    boolean found = false;
    try
    {
      //TODO: this is NOT an efficient idea to call on every evaluate to a table context
      m_outputSheet.getData(name);
      found = true;
    }
    catch (MatrixScriptException e)
    {
      //does not exist
    }

    if (found)
    {
      String oldDataName = m_dataName;
      m_dataName = name;

      Token result = evaluate(script);

      m_dataName = oldDataName;
      return result;
    }
    else
    {
      if (m_context == Invoker.ORIGIN_CTX)
      {
        throw new MatrixScriptException(1073741898, name);
      }
      else
      if (m_context == Invoker.AXIS_CTX)
      {
        Node node = null;
        // "parent" means the section parent of the current node. Any other name is split on dots,
        // e.g. "a.b" becomes {"a", "b"}, and must match exactly one section node. With no match,
        // the template first verifies the name, and the call then fails as not found.
        if (name.equals("parent"))
        {
          node = m_node.getSectionParent();
        }
        else
        {
          String[] identifiers = name.split("\\.");
          ArrayList nodes = m_node.findSectionNodes(identifiers);
          if (nodes.size() > 1)
          {
            throw new MatrixScriptException(1073741895, name);
          }
          else if (nodes.size() == 1)
          {
            node = (Node) nodes.get(0);
          }
          else
          {
            getTemplate().verifySectionExists(name, null);
          }
        }

        if (node == null)
        {
          throw new MatrixScriptException(1073741897, name);
        }

        //get the leaf node under the specified parent
        Node leaf = node.getFirstLeaf();

        // Evaluation continues at the first leaf below the matched node, and the previous node is
        // restored afterwards.
        Node oldNode = m_node;
        m_node = leaf;

        //leaf node found, now we can continue evaluation
        Token result = evaluate(script);

        m_node = oldNode;

        return result;
      }
      else //(m_context == Invoker.OUTPUT_CTX)
      {
        //search for the expression match in rowNode, then in colNode

        //saved so they can be restored after evaluation
        Node oldRowNode = m_rowNode;
        Node oldColNode = m_colNode;

        if (name.equals("parent"))
        {
          throw new MatrixScriptException(1073741896, name);
        }
        String[] identifiers = name.split("\\.");

        // The row branch is searched first; a single match there is used even if the column branch
        // also has one. Only the axis that matched moves to the leaf; the other stays.
        ArrayList rowNodes = m_rowNode.findSectionNodes(identifiers);
        if (rowNodes.size() > 1)
        {
          throw new MatrixScriptException(1073741895, name);
        }
        else if (rowNodes.size() == 1)
        {
          //can use this leaf node to get the data result
          Node leaf = ((Node) rowNodes.get(0)).getFirstLeaf();

          m_rowNode = leaf;

          Token result = evaluate(script);
          m_rowNode = oldRowNode;

          return result;
        }
        else
        {
          //but it could be under colNode
          ArrayList colNodes = m_colNode.findSectionNodes(identifiers);
          if (colNodes.size() > 1)
          {
            throw new MatrixScriptException(1073741895, name);
          }
          else if (colNodes.size() == 1)
          {
            //can use this leaf node to get the data result
            Node leaf = ((Node) colNodes.get(0)).getFirstLeaf();

            m_colNode = leaf;

            Token result = evaluate(script);
            m_colNode = oldColNode;

            return result;
          }
          else
          {
            //does not exist anywhere, within either the rowNode or colNode branch
            getTemplate().verifySectionExists(name, null);
            throw new MatrixScriptException(1073741897, name);
          }
        }
      }
    }
  }

  //----------------------------------------------------------------------------
  //numeric operators
  //----------------------------------------------------------------------------

  private Token evaluateMathOp(Token command) throws MatrixScriptException
  {
    if (!command.isMathOp())
    {
      throw new MatrixScriptException(1073741899);
    }

    Token arg0 = evaluate(command.getArg(0));
    Token arg1 = evaluate(command.getArg(1));

    // Both operands must be numbers; strings are not converted.
    if (arg0.isType(3) && arg1.isType(3))
    {
      double val0 = ((Double) arg0.getValue()).doubleValue();
      double val1 = ((Double) arg1.getValue()).doubleValue();

      if (command.isType(15))
        return new Token(val0 + val1);
      else
      if (command.isType(16))
        return new Token(val0 - val1);
      else
      if (command.isType(17))
        return new Token(val0 * val1);
      else
      if (command.isType(18))
      {
        // Division by exactly zero raises an error instead of producing Infinity or NaN. Other
        // results follow double arithmetic, e.g. 1e308 * 10 gives Infinity.
        if (val1 != 0)
          return new Token(val0 / val1);
        else //DivisionByZero
          throw new MatrixScriptException(1073741901);
      }
      throw new MatrixScriptException(1073741902, command.getTypeAsString());
    }
    throw new MatrixScriptException(1073741900, command.getTypeAsString());
  }

  private Token evaluateUnaryOp(Token command) throws MatrixScriptException
  {
    if (! command.isUnaryOp())
    {
      throw new MatrixScriptException(1073741903);
    }

    Token arg0 = evaluate(command.getArg(0));

    // Type 24 negates a boolean and type 20 negates a number. Type 19 returns the number unchanged
    // but still rejects non-numbers.
    if (command.isType(24))
    {
      if (arg0.isType(4))
      {
        boolean result = ! ((Boolean) arg0.getValue()).booleanValue();
        return new Token(result);
      }
      else
        throw new MatrixScriptException(1073741904);
    }
    else if (command.isType(20))
    {
      if (arg0.isType(3))
      {
        double result = - ((Double) arg0.getValue()).doubleValue();
        return new Token(result);
      }
      else
        throw new MatrixScriptException(1073741905);
    }
    else if (command.isType(19))
    {
      if (arg0.isType(3))
      {
        return arg0;
      }
      else
        throw new MatrixScriptException(1073741906);
    }

    throw new MatrixScriptException(1073741907, command.toString());
  }

  //----------------------------------------------------------------------------
  //readers and writers
  //----------------------------------------------------------------------------

  private void writeOutput(Token command) throws MatrixScriptException
  {
    // A no-value result leaves the cell untouched, unlike a null token, which clears it.
    if (command.isType(0))
    {
      return;
    }

    SheetImpl sheet = (SheetImpl) m_outputSheet.getSheet();

    //get command, write to cell
    if (command.isType(3))
    {
      // Numbers are stored as numeric cell values. Everything else that is not null goes in as
      // text, so lists become separator-joined strings and booleans "true" or "false".
      Double value = (Double) command.getValue();
      try
      {
        sheet.setNumber(m_currentRow, m_currentCol, value.doubleValue());
      }
      catch (F1Exception e)
      {
        throw new MatrixScriptException(e, 1073741924, value.toString());
      }
    }
    else /*null clears the cell, anything else is written as text*/
    {
      if (command.isNull())
      {
        sheet.clearCell(getCurrentRow(), getCurrentCol());
      }
      else
      {
        //Note: getValue().toString()  can't handle an AbstractList object, so use string
        String string = getTokenAsString(command);
        try
        {
          sheet.setEntry(m_currentRow, m_currentCol, string);
        }
        catch (F1Exception e)
        {
          String tooLong = string;
          // Long entries are cut for the error message: above 130 characters only the first 99
          // (130 - 31) are kept, and the count of dropped characters is passed along. Example: a
          // 200-character entry is reported as its first 99 characters and "101". Entries of 130
          // characters or fewer are reported whole with "0".
          int MAX = 130;
          if (tooLong.length() > MAX)
            tooLong = tooLong.substring(0, MAX - 31);
          String size = Integer.toString(string.length() - tooLong.length());
          throw new MatrixScriptException(e, 1073741921, tooLong, size);
        }
      }
    }
  }

  //----------------------------------------------------------------------------
  //accessors and mutators
  //----------------------------------------------------------------------------

  public void checkContext(int context) throws MatrixScriptException
  {
    // The argument is a mask of context bits, and the check passes when the current context is one
    // of them. Before any invoke() m_context is 0, so every check fails. Each mask combination has
    // its own error; any other mask reaches the last one.
    if ((m_context & context) == 0)
    {
      if (context == ORIGIN_CTX)
        throw new MatrixScriptException(1073741908);
      else
      if (context == AXIS_CTX)
        throw new MatrixScriptException(1073741909);      
      else
      if (context == OUTPUT_CTX)
        throw new MatrixScriptException(1073741910);
      else
      if (context == (ORIGIN_CTX | AXIS_CTX))
        throw new MatrixScriptException(1073741911);
      else
      if (context == (ORIGIN_CTX | OUTPUT_CTX))
        throw new MatrixScriptException(1073741912);
      else
      if (context == (AXIS_CTX | OUTPUT_CTX))
        throw new MatrixScriptException(1073741913);
      else
        throw new MatrixScriptException(1073741914);
    }
  }

  Template getTemplate()
  {
    return m_outputSheet.getTemplate();
  }

  public OutputSheet getOutputSheet()
  {
    return m_outputSheet;
  }

  public Node getNode()
  {
    return m_node;
  }

  public Node getColNode()
  {
    return m_colNode;
  }

  public Node getRowNode()
  {
    return m_rowNode;
  }

  //modifiers

  void setData(Data data)
  {
    // In the output context this call has no effect.
    if (m_context == ORIGIN_CTX)
      //set the origin data
      m_outputSheet.setData(data);
    else
    if (m_context == AXIS_CTX)
      //set the data at this node
      m_node.setData(data);
  }

  //accessors

  /**
   * Get the data for the current data name. In the output context this is
   * the intersection of the row and column data.
   */
  public Data getData() throws MatrixScriptException
  {
    if (m_context == Invoker.ORIGIN_CTX)
      return m_outputSheet.getData(m_dataName);
    else
    if (m_context == Invoker.AXIS_CTX)
      return m_node.getData(m_dataName);
    else //m_context == Invoker.OUTPUT_CTX
    {
      //intersection of the row and col data

      //check cache for the data
      ArrayList cacheKey = new ArrayList(3);
      cacheKey.add(m_dataName);
      cacheKey.add(m_rowNode);
      cacheKey.add(m_colNode);
      Data data = (Data) m_cellIntersectionData.get(cacheKey);

      // The intersection is cached per data name and node pair for the current cell only. The smaller side is
      // copied and intersected with the larger, so neither axis's Data is changed. Example: column
      // data of 3 items and row data of 10 copies the column data and intersects it with the row
      // data.
      if (data == null)
      {
        Data colData = m_colNode.getData(m_dataName);
        Data rowData = m_rowNode.getData(m_dataName);

        // When both axes hold the same Data object, that object is used as is, without a copy.
        if (colData == rowData)
        {
          //same data on both axes, nothing to intersect
          data = colData;
        }
        else
        {
          if (colData.size() < rowData.size())
          {
            data = colData.copy();
            data.intersect(rowData);
          }
          else
          {
            data = rowData.copy();
            data.intersect(colData);
          }
        }
        m_cellIntersectionData.put(cacheKey, data);
      }

      return data;
    }
  }

  /**
   * Return true if Functions declares a built-in function with this name.
   */
  boolean functionExists(String name)
  {
    // Any lookup failure, including a security refusal, counts as absence.
    String functionName = name + "Function";

    Method function = null;
    Class[] paramClass = new Class[2];
    paramClass[0] = Invoker.class;
    paramClass[1] = ArrayList.class;
    try
    {
      function = Functions.class.getDeclaredMethod(functionName, paramClass);
    }
    catch (Exception e)
    {
      //suppress - it means the function is not defined
    }

    return (function != null);
  }

  /**
   * Create a user defined function backed by a method of another class.
   * The class is loaded dynamically by name and the method is looked up
   * by name. The method must be:
   *
   * public static Token methodName(Invoker invoker, ArrayList commands)
   *
   * @param name the MatrixScript name of the function, e.g. "factorial"
   * @param typename the Java name of the class, e.g. "com.f1j.ss.matrixscript.Functions"
   * @param methodname the Java name of the method
   */
  void defineFunction(String name, String typename, String methodname)
    throws MatrixScriptException
  {
    if (functionExists(name))
    {
      throw new MatrixScriptException(1073741915, name);
    }

    //dynamically load class
    Class clazz = null;
    try
    {
      // Class.forName loads through this class's class loader, so the class must be visible to it.
      clazz = Class.forName(typename); //can throw ClassNotFoundException
    }
    catch (Exception e)
    {
      throw new MatrixScriptException(e, 1073741916, typename);
    }

    //obtain reference to method
    Method method = null;
    Class[] parameters = new Class[2];
    parameters[0] = Invoker.class;
    parameters[1] = ArrayList.class;
    try
    {
      // The method must be declared by the named class itself, not inherited, and take exactly
      // (Invoker, ArrayList).
      method = clazz.getDeclaredMethod(methodname, parameters);
    }
    catch (Exception e)
    {
      throw new MatrixScriptException(1073741917, typename, methodname);
    }

    // Defining the same name again replaces the earlier method.
    m_userFunctions.put(name, method);
  }

  /**
   * Function that defines a macro at runtime.
   */
  void defineMacro(String id, ArrayList commands)
    throws MatrixScriptException
  {
    if (functionExists(id))
    {
      throw new MatrixScriptException(1073741918, id);
    }

    if (m_userFunctions.containsKey(id))
    {
      throw new MatrixScriptException(1073741919, id);
    }

    // The first command holds the formal parameters, and each must be an identifier (type 6). An
    // empty command list fails here with IndexOutOfBoundsException.
    Token command0 = (Token) commands.get(0);
    Iterator iterator = command0.getList().iterator();
    while (iterator.hasNext())
    {
      Token next = (Token) iterator.next();
      if (!next.isType(6))
      {
        throw new MatrixScriptException(1073741920);
      }
    }
    // The list is stored as given and replaces any earlier macro of this name. evaluateMacro()
    // runs copies, so the stored list stays intact between calls.
    m_macros.put(id, commands);
  }

  /**
   * Return true if this context exists now.
   */
  boolean isContext(int context)
  {
    return (m_context == context);
  }

  //----------------------------------------------------------------------------
  //accessors/mutators
  //----------------------------------------------------------------------------

  public BookModel getBook()
  {
    return m_book;
  }

  public int getCurrentCol()
  {
    return m_currentCol;
  }

  public int getCurrentRow()
  {
    return m_currentRow;
  }

  MatrixScriptException getFailure()
  {
    return m_failure;
  }
  
  void onResultSetFailure(MatrixScriptException failure)
  {
    // Only the latest failure is kept; an earlier one is replaced.
    m_failure = new MatrixScriptException(failure, 1073741825);
  }

  //----------------------------------------------------------------------------
  //sheet template use
  //----------------------------------------------------------------------------

  public void addSheet(Sheet sheet) throws MatrixScriptException
  {
    m_template.add(sheet);
  }

  public OutputSheet initOutputSheets()
  {
    return m_template.initOutputSheets();
  }
  
  protected void createDefinedNames() throws F1Exception
  {
    Iterator i = m_regions.keySet().iterator();
    while (i.hasNext())
    {
      String name = (String) i.next();
      // Each name gets its region's text form as the address. HashMap order is unspecified, so
      // names are defined in no fixed order.
      String address = m_regions.get(name).toString();
      m_book.setDefinedName(name, address);
    }
  }
  
  void addDefinedName(String name, String sheetName, int txRow, int txCol) throws MatrixScriptException
  {
    //create a defined name which can then be referenced
    try
    {
      // Defining the name with an empty value first makes an unacceptable name fail right here.
      // The address is written later by createDefinedNames().
      m_book.setDefinedName(name, "");
    }
    catch (F1Exception e) {
      throw new MatrixScriptException(e.getMessage());
    }
    
    Region region = (Region) m_regions.get(name);
    if (region == null)
    {
      region = new Region(m_book);
      m_regions.put(name, region);
    }
    // Any negative offset is passed on as -99, so Region receives a single negative value whatever
    // the input.
    if (txRow < 0) txRow = -99;
    if (txCol < 0) txCol = -99;
    region.add(sheetName, txRow, txCol);
  }
  
  //----------------------------------------------------------------------------
  //resultset accessors and mutators
  //----------------------------------------------------------------------------

  public void add(ResultSet set)
  {
    m_resultSets.add(set);
  }
  
  protected Iterator resultSetIterator()
  {
    return m_resultSets.iterator();
  }

  public ResultSet getResultSet(String connectionName, String query)
    throws MatrixScriptException
  {
    // Connection and query names match case-insensitively. An entry whose set is null is passed
    // over, so a later entry with the same names can still be found; the first one with a set
    // wins.
    String name = connectionName.toLowerCase();
    String Query = query.toLowerCase();
    
    Iterator i = resultSetIterator();
    while (i.hasNext())
    {
      ResultSet t = (ResultSet) i.next();
      String tName = t.getConnectionName().toLowerCase();
      String tQuery = t.getQueryName().toLowerCase();
      if (name.equals(tName) && Query.equals(tQuery))
      {
        if (t.getSet() == null)
          continue;
        else
          return t;
      }
    }

    throw new MatrixScriptException(1073741828, connectionName, query);
  }

  //charts and sheets
  
  String createSheetName(String name)
  {
    // Uniqueness is case-insensitive and counted per base name, only over names produced here.
    // Example: "Sales" three times gives "Sales", "Sales_1", "Sales_2". Asking for "Sales_1"
    // afterwards gives "Sales_1_1", because each result is registered by the recursive call.
    String find = name.toLowerCase();
    Integer instance = (Integer) m_sheetNames.get(find);
    if (instance == null)
    {
      m_sheetNames.put(find, new Integer(0));
      return name;
    }
    else
    {
      int next = instance.intValue() + 1;
      m_sheetNames.put(find, new Integer(next));
      return createSheetName(name + "_" + next);
    }
  }

  /**
     * Save this information for later application.
     */
  void addSheetChartInfo(String sheetName, String chartName, boolean seriesInRows)
  {
    m_outputSheet.addChartInfo(sheetName, chartName, seriesInRows);
  }

  //----------------------------------------------------------------------------
  //entries and charts
  //----------------------------------------------------------------------------

  void updateEntries() throws MatrixScriptException, F1Exception
  {
    // Entries are applied in the order they were added, and the first failure stops the rest. The
    // list is never cleared, so calling again applies every entry again.
    Iterator iterator = m_entryInfos.iterator();
    while (iterator.hasNext())
    {
      EntryInfo entryInfo = (EntryInfo) iterator.next();
      entryInfo.apply();
    }
  }

  void updateCharts() throws MatrixScriptException, F1Exception
  {
    // Same order and failure rule as updateEntries().
    Iterator iterator = m_chartInfos.iterator();
    while (iterator.hasNext())
    {
      ChartInfo chartInfo = (ChartInfo) iterator.next();
      chartInfo.apply();
    }
  }
            
  void addEntryInfo(String sheetName, int row, int col, String entry)
  {
    EntryInfo entryInfo = new EntryInfo(sheetName, row, col, entry);
    m_entryInfos.add(entryInfo);
  }

  void addChartInfo(String sheetName, String chartName, String address, boolean seriesInRows)
  {
    ChartInfo chartInfo = makeChartInfo(sheetName, chartName, address, seriesInRows);
    m_chartInfos.add(chartInfo);
  }

  /**
   * Protected so that a subclass can supply its own ChartInfo.
   */
  protected ChartInfo makeChartInfo(String sheetName, String chartName, String address, boolean seriesInRows)
  {
    return new ChartInfo(sheetName, chartName, address, seriesInRows);
  }

  /**
   * A chart's data range link, recorded during generation and applied by updateCharts().
   */
  class ChartInfo
  {
    private final String m_sheet;
    private final String m_chart;
    private final String m_source;
    private final boolean  m_seriesInRow;

    ChartInfo(String sheetName, String chartName, String source, boolean seriesInRow)
    {
      m_sheet = sheetName;
      m_chart = chartName;
      m_source = source;
      m_seriesInRow = seriesInRow;
    }

    protected String getChart()
    {
      return m_chart;
    }

    protected String getSource()
    {
      return m_source;
    }

    protected boolean wantSeriesInRow()
    {
      return m_seriesInRow;
    }
      
    private void apply() throws MatrixScriptException, F1Exception
    {
      // The sheet is found by name only when applied; a negative index means there is no such
      // sheet.
      int sheetIndex = MatrixScript.findSheet(getBook(), m_sheet);
      if (sheetIndex < 0)
      {
        throw new MatrixScriptException(1073741830, m_sheet);
      }

      Drawing drawing = getBook().getBook().getSheet(sheetIndex).getDrawing();

      FcChart fChart = null;
      try
      {
        // The named shape is cast to FcChart, so it must be a chart.
        fChart = (FcChart) drawing.findShape(m_chart);
      }
      catch (F1Exception e)
      {
        throw new MatrixScriptException(1073741831, m_chart);
      }

      //the chart's sheet must be the current sheet for the range link
      getBook().setSheet(sheetIndex);

      // The sheet selected above stays current after this method returns.
      try
      {
        fChart.setLinkRangeLocal(m_source, m_seriesInRow);
      }
      catch (F1Exception e)
      {
        throw new MatrixScriptException(1073741832, m_chart);
      }
    }
  }

  /**
   * A cell entry, recorded during generation and written to the named sheet by updateEntries().
   */
  class EntryInfo
  {
    private final String m_sheet;
    private final int    m_row;
    private final int    m_column;
    private final String m_entry;

    EntryInfo(String sheetName, int row, int col, String entry)
    {
      m_sheet  = sheetName;
      m_row    = row;
      m_column = col;
      m_entry  = entry;
    }

    private void apply() throws MatrixScriptException, F1Exception
    {
      int sheetIndex = MatrixScript.findSheet(getBook(), m_sheet);
      if (sheetIndex < 0)
      {
        throw new MatrixScriptException(1073741830, m_sheet);
      }
      try
      {
        getBook().setEntry(sheetIndex, m_row, m_column, m_entry);
      }
      catch (F1Exception e) {
        throw new MatrixScriptException(e, 1073741833);
      }
    }
  }
}
