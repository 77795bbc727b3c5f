package com.f1j.ss.matrix;

import com.f1j.data.DataQueryMasterCollection;
import com.f1j.data.DataSet;
import com.f1j.data.SharedDataSet;
import com.f1j.data.query.DataQuery;
import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.ss.Book;
import com.f1j.ss.matrix.MatrixCommandBuilder.FieldModifier;
import com.f1j.ss.matrix.MatrixCommandBuilder.OperatorType;
import com.f1j.ss.matrix.MatrixCommandBuilder.ParenthesisType;
import com.f1j.ss.matrix.MatrixCommandBuilder.SelectCommandObject;
import com.f1j.ss.matrix.MatrixCommandBuilder.Sort;
import com.f1j.ss.matrix.MatrixCommandBuilder.SortDef;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the abstract model which handles all of the abstract structures
 * and the storing information for a userform which handles building of
 * groups and filters.
 *
 */
public class FilterAndGroupModelImpl implements FilterAndGroupModel {
  /** String representation for Open Parenthesis '('.*/
  private static final String PAREN_OPEN_REP = "(";
  /** String representation for Close Parenthesis ')'.*/
  private static final String PAREN_CLOSE_REP = ")";
  /** String representation for the AND operator '&'.*/
  private static final String AND_REP = "&";
  /** String representation for the OR operator '|'.*/
  private static final String OR_REP = "|";
  
  /** Pattern for FilterAndGroup representation. */
  private static final Pattern REPRESENTATION_PATTERN = Pattern.compile("\\((.*)\\),\\((.*)\\),\\((.*)\\)",Pattern.DOTALL);
  
  /** Version of the model */
  private static final int MODEL_VERSION = 1;

  /** The matrix range in which the user is filtering on. */
  private final MatrixRangeImpl m_matrixRange; 
  
  /** Collection of columns in which modifiers exist for the current field selection 
   * and the current collection of DataQueries. */
  private MetaDataColumnCollection m_collColumns;
  
  /** The data set associated to this FilterAndGroup */
  private SharedDataSet m_dataSet;
  

  /**Array of conditions to filter the matrix. */
  private SelectCommandObject[] m_selectCommands; 
  
  /** Group Field to group the matrix.*/
  private String m_groupField;

  /** Sort Field to sort the detail fields of the matrix. */
  private String m_sortField;
  
  /** FieldModifier that is associate with the Group Field to modify the grouping. */
  private FieldModifier m_modifier; 

  /** Ascending, Descending, none values that sorts on the detail field.  */
  private Sort m_sortOrder;

  /** If true, the group and filters are intended for the detail matrix section.*/
  private boolean m_isDetailSection = false;
  
  /** If true, the sorting should occur on the detail section data and not
   * on the parent.
   * */
  private boolean m_isSortOnDetail = false;

  /** Default data set */
  private final DataSet m_defaultDataSet;

  /** If true, the matrix will split into a sheet based on the group field.
   */
  private boolean m_useGroupForSheetName;

  /** True, if the model was created from a null or empty
   * GroupAndFilterModelDef */
  private final boolean m_isFromEmptyDef;

  /** Matrixcommandbuilder to create the filter and group model. */
  private final MatrixCommandBuilder m_mcb;

  /** The context book. */
  private final Book m_book;

  /** If True, the GroupAndFilterModel is for Sheet Matrix Range */
  private final boolean m_isForSheet;

  /** The sheet's matrix information for a sheet model; null for a matrix range's. */
  private final SheetInfo m_sheetInfo;

  public FilterAndGroupModelImpl(MatrixRangeImpl matrixRange, GroupAndFilterModelDef groupDef, BasicLocaleInfo bli) throws InvalidDataException {
    this(null, matrixRange, groupDef, bli);
  }


  public FilterAndGroupModelImpl(SheetInfo sheetInfo, GroupAndFilterModelDef groupDef, BasicLocaleInfo bli) throws InvalidDataException {
    this(sheetInfo, null, groupDef, bli);
  }

  /**
   * Exactly one of sheetInfo and matrixRange is non-null. The two public constructors guarantee
   * this, and the lines below dereference whichever one is given.
   */
  private FilterAndGroupModelImpl(SheetInfo sheetInfo, MatrixRangeImpl matrixRange, GroupAndFilterModelDef groupDef, BasicLocaleInfo bli) 
  throws InvalidDataException {
    m_matrixRange = matrixRange;
    m_sheetInfo = sheetInfo;
    m_isForSheet = sheetInfo != null;
    m_isFromEmptyDef = groupDef == null || groupDef.isEmpty();
    m_book = (m_isForSheet ? sheetInfo.getSheet() : m_matrixRange.getSheet()).getBook();
    m_mcb = m_isForSheet ? sheetInfo.getCommandBuilder(bli) : m_matrixRange.getCommandBuilder(bli);
    // The default data set is the matrix range's. For a sheet it is the sheet's own default, or
    // the book's default if the sheet has none.
    m_defaultDataSet = m_matrixRange != null ? m_matrixRange.getDefaultDataSet(true) : 
      sheetInfo.getSheet().getDefaultDataSet() != null ? sheetInfo.getSheet().getDefaultDataSet() : m_book.getDefaultDataSet();

    // With no definition, the group is used for the sheet name by default.
    m_useGroupForSheetName = groupDef == null || groupDef.useGroupForSheetName();

    // This always runs, so m_collColumns is built even when there is no definition. A null data
    // set means the default one.
    setDataSet(groupDef != null ? groupDef.getDataSet() : null);

    if (groupDef != null && StringHelpers.isNotNullOrEmpty(groupDef.getGroups()))
      readRepresentations(groupDef.getGroups());
  }

  @Override
  public SelectCommandObject[] getSelectCommands() {
    return m_selectCommands;
  }
  
  @Override
  public void setSelectCommands(SelectCommandObject[] selectCommands) {
    m_selectCommands = selectCommands;
  }

  @Override
  public boolean isFromEmptyDef() {
    return m_isFromEmptyDef;
  }

  @Override
  public boolean useGroupForSheetName() {
    return m_useGroupForSheetName;
  }
  
  @Override
  public void setUseGroupForSheetName(boolean useGroupForSheetName) {
    m_useGroupForSheetName = useGroupForSheetName;
  }

  @Override
  public boolean isDetailSection() {
    return m_isDetailSection;
  }

  @Override
  public boolean isSortOnDetail() {
    return m_isSortOnDetail;
  }

  @Override
  public DataSet getDataSet() {
    return m_dataSet;
  }
  
  @Override
  public String getGroupField() {
    return m_groupField;
  }

  @Override
  public FieldModifier getGroupModifier() {
    return m_modifier;
  }

  @Override
  public String getSortField() {
    return m_sortField;
  }

  @Override
  public Sort getSortOrder() {
    return m_sortOrder;
  }

  @Override
  public void setDetailSection(boolean detailSection) {
    m_isDetailSection = detailSection;
  }

  @Override
  public void setGroupField(String field) {
    m_groupField = field;
  }

  @Override
  public void setGroupModifier(FieldModifier modifier) {
    m_modifier = modifier;
  }

  @Override
  public void setSortField(String field) {
    m_sortField = field;

  }

  @Override
  public void setSortOrder(Sort sort) {
    m_sortOrder = sort;
  }

  @Override
  public void setSortOnDetail(boolean detail) {
    m_isSortOnDetail = detail;
  }
  
  @Override
  public boolean setDataSet(DataSet ds, boolean nullIfDefault)
    throws InvalidDataException {
    // Storing null rather than the default data set records "use the default".
    if (nullIfDefault && ds == m_defaultDataSet) {
      ds = null;
    }

    DataQueryMasterCollection dqColl = m_book.getDataQueryMasterCollection();
    // The previous query is looked up before m_dataSet changes, and the two are compared by
    // identity below.
    DataQuery prevQ =
      dqColl.getDataQuery(m_dataSet != null ? m_dataSet : m_defaultDataSet);

    // ds must be a SharedDataSet or null. Any other DataSet throws ClassCastException here,
    // outside the wrap below.
    m_dataSet = (SharedDataSet) ds;
    DataQuery newQ =
      dqColl.getDataQuery(m_dataSet != null ? m_dataSet : m_defaultDataSet);

    // Any failure building the columns is rethrown as InvalidDataException. By then m_dataSet has
    // already been replaced.
    try {
      m_collColumns = new MetaDataColumnCollection(newQ, true);
      return prevQ == newQ;
    } catch (Exception e) {
      throw new InvalidDataException(InvalidDataException.eInvalidOrCorruptDataSet, e);
    }
  }

  @Override
  public boolean setDataSet(DataSet ds)
    throws InvalidDataException {
    return setDataSet(ds, false);
  }

  @Override
  public boolean isForSheet() {
    return m_isForSheet;
  }

  @Override
  public boolean isSortingActive() {
    // Sorting applies to sheet models, to parent sections, and to detail sections only when
    // sorting on detail.
    return m_isForSheet || !m_isDetailSection || m_isSortOnDetail; 
  }

  
  @Override
  public boolean isGroupingActive() {
    return m_isForSheet || !m_isDetailSection;
  }

  @Override
  public MetaDataColumnCollection getColumnCollection() {
    return m_collColumns;
  }

  @Override
  public ConditionModel createConditionModel() {
    return new ConditionModelImpl(this,m_mcb);
  }

  @Override
  public String createCondition(ConditionModel model) {
    return m_mcb.createCondition(model); 
  }
  
  public ConditionModel createConditionModel(String representation) {
    return new ConditionModelImpl(this, m_mcb, representation);
  }  
  
  @Override
  public void clear() {
    m_groupField = null;
    m_sortField = null;
    // Filters, the modifier and the detail flags are left as they are.
    m_sortOrder = Sort.UNSORTED;
  }

  /**
   * Creates a GroupAndFilterModelDef to save to the matrix.
   * @return GroupAndFilterModelDef The definition of this model.
   */
  GroupAndFilterModelDef getGroupDef() {
    // Format is "(version),(filters),(group)". Example: a detail section with no filters and no
    // sort gives "(1),(),(*)".
    StringBuffer representation = new StringBuffer();
    
    //Model Version
    representation.append('(').append(MODEL_VERSION).append("),(");

    //Filters
    if (m_selectCommands != null && m_selectCommands.length > 0) {
      List<String> filterStrings =new ArrayList<String>();
      for (int i=0;i < m_selectCommands.length; i++) {
        if (m_selectCommands[i] instanceof ParenthesisType) {
          filterStrings.add(m_selectCommands[i] == ParenthesisType.OPEN ? PAREN_OPEN_REP : PAREN_CLOSE_REP);
        }
        else if (m_selectCommands[i] instanceof OperatorType) {
          filterStrings.add(m_selectCommands[i] == OperatorType.AND ? AND_REP : OR_REP);
        }
        else {
          // Anything that is not a parenthesis or an operator must be a ConditionModelImpl.
          filterStrings.add(((ConditionModelImpl)m_selectCommands[i]).getRepresentation());
        }
      }
      // Commas inside a condition are escaped with '\\', matching splitWithEscape in readFilters.
      representation.append(StringHelpers.joinWithEscape(filterStrings.toArray(new String[filterStrings.size()]), ',', '\\'));
    }
    
    representation.append("),(");
    
    //Groups
    if (m_isDetailSection) { 
      // A detail section writes '*' in place of a group field. A sort is appended only when
      // sorting on detail.
      representation.append('*');
      if (m_isSortOnDetail && StringHelpers.isNotNullOrEmpty(m_sortField,true))
        representation.append(',').append(getSortOperatorChar()).append(m_sortField);
    }
    else if (StringHelpers.isNotNullOrEmpty(m_groupField,true)) {
      representation.append(m_groupField).append(',');
      // With no sort field, the group field is written as the sort field. Example:
      // "Region,+Region,<modifier id>".
      String sortBy = StringHelpers.isNotNullOrEmpty(m_sortField, true) ? m_sortField : m_groupField;
      representation.append(getSortOperatorChar()).append(sortBy);
      representation.append(',').append(m_modifier != null ? m_modifier.getID() : FieldModifier.UNMODIFIED.getID());
    }          
    representation.append(')');
    return new GroupAndFilterModelDef(m_dataSet, representation.toString());
  }
  
  private char getSortOperatorChar() {
    // Any value other than UNSORTED or ASCENDING, null included, is written as '-'. readSort reads
    // '-' back as DESCENDING.
    return m_sortOrder==Sort.UNSORTED ? '!' : m_sortOrder == Sort.ASCENDING ? '+' : '-'; 
  }

  public void readRepresentations(String representation) {
    // The greedy groups split the string at the last two "),(" sequences.
    Matcher m = REPRESENTATION_PATTERN.matcher(representation);
    if (m.matches()) {
      assert m.groupCount() == 3 : "Invalid Representation for FilterAndGroupModel";
      // A non-numeric version throws NumberFormatException.
      int version = Integer.parseInt(m.group(1));
      if (version == MODEL_VERSION) {
        readFilters(m.group(2)); //Filters
        readGroups(m.group(3)); //Groups
      }
      else {
        // For an unknown version, filters and groups are cleared rather than read in a format that
        // might not match.
        readFilters("");
        readGroups("");
      }
    }
    else {
      // On a mismatch, no fields change. The assertion only fires when assertions are enabled.
      assert false : "Invalid Representation for FilterAndGroupModel";
    }
  }
 
  private void readFilters(String filters) {
    List<SelectCommandObject> objectStrings = new ArrayList<SelectCommandObject>();
    if (StringHelpers.isNotNullOrEmpty(filters, true)) {
      String[] filterPieces = StringHelpers.splitWithEscape(filters, ',', '\\', true);
      for (int i=0;i < filterPieces.length; i++) {
        String filterPiece = filterPieces[i];
        if (filterPiece.equals(PAREN_OPEN_REP)) {
          objectStrings.add(ParenthesisType.OPEN);
        }
        else if (filterPiece.equals(PAREN_CLOSE_REP)) { 
          objectStrings.add(ParenthesisType.CLOSE);
        }
        else if (filterPiece.equals(AND_REP)) {
          objectStrings.add(OperatorType.AND);
        }
        else if (filterPiece.equals(OR_REP)) { 
          objectStrings.add(OperatorType.OR);
        }
        else {
          objectStrings.add(createConditionModel(filterPiece));
        }
      }
    }
    m_selectCommands = objectStrings.toArray(new SelectCommandObject[objectStrings.size()]);
  }

  private void readGroups(String groups) {
    if (StringHelpers.isNotNullOrEmpty(groups)) {
      // Groups are split on plain commas, with no escaping, into "*", "*,<sort>" or
      // "<field>,<sort>,<modifier id>".
      String[] groupData = groups.split(",");
      assert groupData.length == 1 || groupData.length == 2 || groupData.length == 3 : 
        "Incorrect syntax for group settings FilterAndGroupModelImpl.readGroups()";
      
      if (groupData.length == 1) { //Detail
       assert "*".equals(groupData[0]) : 
         "Incorrect syntax for group settings FilterAndGroupModelImpl.readGroups() for detail section";
       m_isDetailSection = true;
      }
      else {
        if ("*".equals(groupData[0])) { //Detail Section
          m_isDetailSection = true;
        }
        else { //Group By
          m_groupField = groupData[0];
        }
        readSort(groupData[1]);
        // A two-part group leaves m_modifier unchanged.
        if (groupData.length > 2)
          m_modifier = FieldModifier.getFieldModifier(Integer.parseInt(groupData[2])); 
      }
      
    }
    else {
      m_groupField = null;
    }
    // Sort-on-detail is not stored but derived, matching getGroupDef, which writes a detail sort
    // only in this case.
    m_isSortOnDetail = m_isDetailSection && StringHelpers.isNotNullOrEmpty(m_sortField);
  }
 
  private void readSort(String sortString) {
    // The first character is the sort operator and the rest is the field. Example: "+Sales" gives
    // Sales, ASCENDING. An empty string throws.
    m_sortField = sortString.substring(1);
    m_sortOrder = sortString.charAt(0)=='!' ? Sort.UNSORTED : sortString.charAt(0)=='+' ? Sort.ASCENDING : Sort.DESCENDING; 
  }
  
  /**
   * Generates from the filter models the select command for using a filter in the query.
   * Returns an empty String if there are no filters.
   * @return
   */
  public String generateSelect() {
    if (m_selectCommands != null && m_selectCommands.length > 0)
      return m_mcb.createSelect(m_dataSet, true, m_selectCommands);
    else
      return "";
  }

  /**
   * Generates from the sheet model the sheet command for using a sheet in the query.
   * Returns an empty String if there are no sheet based commands.
   * @return
   */
  public String generateSheet() {
    String result = "";
    if (m_useGroupForSheetName && StringHelpers.isNotNullOrEmpty(m_groupField)) {
      result = m_mcb.createSheetCommand(m_dataSet, true, m_groupField, m_modifier);
    }
    return result;
  }
  
  /**
   * Generates from the group models the group command for using a group in the query.
   * Returns an empty String if there are no groups.
   * @return
   */
  public String generateGroup() {
    String result = "";
    if (m_isDetailSection) {
      // A sort definition is passed only when sorting on detail.
      result = m_mcb.createDetailGroup(m_dataSet, true, 
          m_isSortOnDetail ? 
              new SortDef[] { new SortDef(m_sortField, false, m_sortOrder) } : null);
    }
    else if (StringHelpers.isNotNullOrEmpty(m_groupField, true)) {
      // A blank sort field is passed as null.
      result = m_mcb.createGroupCommand(m_dataSet, true, m_groupField,m_modifier, StringHelpers.isNullOrEmpty(m_sortField, true) ? null : m_sortField , m_sortOrder);
    }
    return result;
  }
  
  /**
   * Generates the command portion for the Matrix from this Model.
   * Returns an empty String if neither group or select exist.
   * @return
   */
  @Override
  public String generateCommand() {
    // The order is select, then group, then sheet; the sheet part is only added for sheet models.
    return generateSelect() + generateGroup() + (m_isForSheet ? generateSheet() : "");
  }

  @Override
  public void validateScript(String scriptValue) throws MatrixException {
    // A sheet model's script is checked as the sheet's commands are.
    if (m_isForSheet)
      new Commands(m_sheetInfo.getSheet().getBookImpl().getMatrixGroupImpl(), scriptValue, m_book.getGroup().getBasicLocaleInfo()).validateSheetCommands(m_sheetInfo);
    else
      m_matrixRange.getMatrixGroup().parseCellCommands(m_matrixRange, scriptValue, m_matrixRange.getBook().getGroup().getBasicLocaleInfo());
  }

}
