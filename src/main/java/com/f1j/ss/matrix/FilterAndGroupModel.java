package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.ss.matrix.MatrixCommandBuilder.FieldModifier;
import com.f1j.ss.matrix.MatrixCommandBuilder.Sort;

/**
 * This is the abstract model which handles all of the abstract structures
 * and the storing information for a userform which handles building of groups
 * and filters.  This model will be constructed with a filter and group def 
 * and will then be modified through it's methods and get output via the GroupAndFilterForm.
 *
 */
public interface FilterAndGroupModel {
  /**
   * Clears the grouping and sorting to empty.  This does not clear the filters.
   */
  public void clear();

  /**
   * Gets the collection of columns and their data based on the data set in the model.
   * @return
   */
  public MetaDataColumnCollection getColumnCollection();
  
  /**
   * Creates a new condition model for the current data set.
   * @return
   */
  public ConditionModel createConditionModel();
  
  /**
   * Creates the condition String from a ConditionModel
   * @param model
   * @return
   */
  public String createCondition(ConditionModel model);

  /**
   * Returns an array of SelectCommandObjects that make up the filter structure.
   * @return
   */
  public MatrixCommandBuilder.SelectCommandObject[] getSelectCommands();
  
  /**
   * Sets the filter structure via an array of SelectCommandObjects.
   * @param selectCommands
   */
  public void setSelectCommands(MatrixCommandBuilder.SelectCommandObject[] selectCommands);
  
  /**
   * Returns the data set the model is using.
   * @return DataSet The data set associated to the FilterAndGroup
   */
  public DataSet getDataSet();
  
  /**
   * If true, the matrix will split into a sheet based on the group field.
   * @return
   */
  public boolean useGroupForSheetName();

  /**
   * If true, the matrix will split into a sheet based on the group field.
   * @param useGroupForSheetName
   */
  public void setUseGroupForSheetName(boolean useGroupForSheetName);

  
  /**
   * If true, the group and filters are intended for the detail matrix section.
   * @return boolean
   */
  public boolean isDetailSection();
  
  /**
   * If True, the GroupAndFilterModel is for Sheet Matrix Range
   * @return
   */
  public boolean isForSheet();

  /**
   * Returns whether the model came from an empty definition.
   * @return boolean
   */
  public boolean isFromEmptyDef();
  
  /**
   * If true, the sorting should occur on the detail section data and not
   * on the parent.
   * @return boolean
   */
  public boolean isSortOnDetail();
    
  /**
   * Returns the group Field that is chosen in the dialog or null if none has been.
   * @return groupField
   */
  public String getGroupField();
  
  /**
   * Gets the field modifier (Year,Quarter Month, None, etc) set for the group.
   * @return FieldModifier
   */
  public FieldModifier getGroupModifier();
  
  /**
   * Returns the sort field selection for editing.
   * @return String The sorting
   */
  public String getSortField();
  
  /**
   * Returns the order of the sort, ascending, descending, etc, used for the form.
   * @return Sort
   */
  public MatrixCommandBuilder.Sort getSortOrder();

  /**
   * Set the detail section flag.
   * @param detailSection
   */
  public void setDetailSection(boolean detailSection);

  /**
   * Set the group field for this GroupAndFilterModel
   * @param field
   */
  public void setGroupField(String field);

  /**
   * Set the field Modifier of the group field selected
   * @param modifier
   */
  public void setGroupModifier (FieldModifier modifier);

  
  /**
   * Set the sor field
   * @param field
   */
  public void setSortField(String field);

  /**
   * Set the sort order
   * @param sort
   */
  public void setSortOrder(Sort sort);

  /**
   * Sets the sort on detail flag
   * @param detail
   */
  public void setSortOnDetail(boolean detail);
  
  /**
   * Returns the command script to use the filter and group.
   * @return String
   */
  public String generateCommand();

  /**
   * Returns the group based on the group definitions..
   * @return String
   */
  public String generateGroup();

  /**
   * Returns the filter select based on the selectCommands.
   * @return String
   */
  public String generateSelect();

  /**
   * Generates the sheet based off of the group and sheet bool.
   * @return String
   */
  public String generateSheet();

  /**
   * Validates the group script passed to see if it parses.
   * @param script
   * @throws MatrixException
   */
  public void validateScript(String script) throws MatrixException;

  /**
   * Sets the data set associated to this model to the given value.
   * 
   * @param dataSet The new value
   * @param nullIfDefault Set this flag to true to set this value to null
   *        if the given dataSet in the selected collection is the default
   *        data set.
   * @return true if the data query is the same before and after the change,
   *         otherwise false.
   */
  public boolean setDataSet(DataSet dataSet, boolean nullIfDefault)
      throws InvalidDataException;

/**
 * Sets the data set associated with this model.
 * @param dataSet
 * @return true if the data query is the same before and after the change,
 *         otherwise false.
 * @throws InvalidDataException
 */
  public boolean setDataSet(DataSet dataSet) throws InvalidDataException;

  /**
   * Returns true if the parent matrix section will be sorted.
   * @return
   */
  public boolean isSortingActive();
  
  /**
   * Returns true if the parent matrix section will be grouped.
   * @return
   */
  public boolean isGroupingActive();

}
