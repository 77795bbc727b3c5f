/*
 * Holds the editable settings of one pivot summary field: its name, aggregation function,
 * calculation type, base field, base item and number format. put loads these from a Summary and
 * refills the candidate base fields from the pivot range, the public getters and setters edit
 * them, and get writes them back into a Summary. The base item is either a real item of the base
 * field or one of two pseudo items, "previous" and "next", which are kept as flags and listed at
 * indices 0 and 1 ahead of the real items. Every public accessor holds the group lock and releases
 * it in a finally block.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.F1NumberFormatException;
import com.f1j.util.FormatHolder;
import com.f1j.util.Group;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.InvalidStateException;
import com.f1j.util.NumberFormat;
import com.f1j.util.NumberFormatImpl;
import com.f1j.util.ShareableImpl;

public class SummaryFieldSettingsImpl extends ShareableImpl<SummaryFieldSettingsImpl> implements SummaryFieldSettings, FormatHolder<SummaryFieldSettingsImpl>
{
  /**
   * Shared group that serves as the lock for every accessor and also supplies the resources and
   * the case-insensitive comparison used for pseudo item names.
   */
  private final Group m_group;
  /**
   * Candidate base fields, cleared and refilled by put with every field of the pivot range in
   * order; getBaseField indexes it and setCurrentBaseField searches it by name.
   */
  private final PivotField.Array m_fields;

  /**
   * Localized display names of the two pseudo base items, read once from the group's resources in
   * the constructor.
   */
  private final String m_baseItemPrevious;
  private final String m_baseItemNext;

  /**
   * Scratch buffer reused for each name lookup in setCurrentBaseField; the reuse depends on the
   * lock being held.
   */
  private final CharBuffer m_tempCB;

  /**
   * The two pseudo items take base item indices 0 and 1, so the base field's real item k is listed
   * at index k + 2.
   */
  private static final int kNumExtraBaseFieldItems = 2;
  private static final int kBaseFieldItemPrevious = 0;
  private static final int kBaseFieldItemNext = 1;

  private String m_name;
  private BaseFieldSettings.EFunctionType m_function;
  /**
   * At most one of the two flags and m_item describes the current base item; getCurrentBaseItem
   * checks m_item first.
   */
  private boolean m_isPreviousBaseItem;
  private boolean m_isNextBaseItem;
  private SummaryFieldSettings.ECalculationType m_calculation;
  private FieldImpl m_baseField;
	private ItemImpl m_item;

  /**
   * Replaced wholesale by put and by setNumberFormat; setCalculation edits it in place.
   */
  private NumberFormatImpl<?, NumberFormat> m_format;

  SummaryFieldSettingsImpl(Group group)
  {
    m_group = group;

    m_baseItemPrevious = Resources.getResources(getGroup()).getString(1073741887);
    m_baseItemNext = Resources.getResources(getGroup()).getString(1073741888);

    // Sum is the default function until put overwrites it from a summary.
    m_function = BaseFieldSettings.EFunctionType.eSum;
    m_fields = new PivotField.Array();

    m_tempCB = new CharBuffer();
  }

  @Override
  public void getLock()
	{ 
		m_group.getLock();
	}

  @Override
  public void releaseLock()
	{ 
		m_group.releaseLock(); 
	}

  @Override
  public Group getGroup()
	{ 
		return m_group;
	} // getGroup()

  @Override
  public String getName()
  {
    getLock();
    try
    {
      return m_name;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public void setName(final String name) throws InvalidNameException
  {
    getLock();
    try
    {
      if(name == null || name.length() == 0)
        throw new InvalidNameException(InvalidNameException.eInvalidFieldName);

      m_name = name;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public BaseFieldSettings.EFunctionType getFunction()
  {
    getLock();
    try
    {
      return m_function;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public void setFunction(BaseFieldSettings.EFunctionType function) throws InvalidIndexException
  {
    getLock();
    try
    {
      m_function = function;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public SummaryFieldSettings.ECalculationType getCalculation()
  {
    getLock();
    try
    {
      return m_calculation;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * True for codes 2, 3, 5, 6 and 7, which getCalculationType maps to ePercentOf,
   * ePercentDifferenceFrom, ePercentOfRow, ePercentOfColumn and ePercentOfTotal; any other code,
   * including unknown ones, counts as non-percentage.
   */
  private static boolean isPercentage(int calculationType)
  {
    switch(calculationType)
    {
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
        return true;

      case 0:
      case 1:
      case 4:
      case 8:
      default:
        return false;
    }
  }

  @Override
  public void setCalculation(ECalculationType calculation) throws F1NumberFormatException, InvalidIndexException
  {
    // m_calculation and m_format are only assigned by put (and m_format also by setNumberFormat),
    // so put must run before this. The format changes only when the type crosses between the
    // percentage and non-percentage groups: eNormal to ePercentOf sets "0.00%", ePercentOfRow to
    // ePercentOfTotal leaves the format alone, and ePercentOf to eDifferenceFrom resets it to
    // "General".
    getLock();
    try
    {
      // if the new calculation type is one of the percentage types...
      if(isPercentage(calculation.getValue()))
      {
        // ...and we previously weren't one of the percentage types...
        if(!isPercentage(m_calculation.getValue()))
        // ...then we need to set a new percentage-ish format
        {
          m_format.setCustomFormat("0.00%"); // todo - intl awareness
        }
      }
      // otherwise, if the new calculation type is something non-percentage...
      else
          // ...but we previously were a percentage
          if(isPercentage(m_calculation.getValue()))
          // ...then we need to reset the format to "General"
        {
          m_format.setCustomFormat("General");
        }

      // Assigned only after the comparisons above, which must still see the old type.
      m_calculation = calculation;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public boolean allowBaseFields()
  {
    getLock();
    try
    {
      // Codes 0, 5, 6, 7 and 8 (normal, percent of row, column or total, and index) take no base
      // field; every other code, such as difference from or running total, does.
      switch(m_calculation.getValue())
      {
        case 0:
        case 5:
        case 6:
        case 7:
        case 8:
          return false;

        default:
          return true;
      }
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public String getCurrentBaseField()
  {
    getLock();
    try
    {
      // Null means no base field is chosen.
      return m_baseField == null ? null : m_baseField.getName().toString();
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public String getBaseField(int baseFieldIndex) throws InvalidIndexException
  {
    getLock();
    try
    {
      // Valid indices run from 0 to one less than the count of fields that put loaded.
      int numItems = getBaseFieldCount();

      if(baseFieldIndex >= 0 && baseFieldIndex < numItems)
        return m_fields.get(baseFieldIndex).getName().toString();
      else
        throw new InvalidIndexException();
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public int getBaseFieldCount()
  {
    getLock();
    try
    {
      return m_fields.getSize();
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public void setCurrentBaseField(final String baseField)
  {
    getLock();
    try
    {
      // A name that matches no candidate field gives index -1, so the base field becomes null and
      // the base item state is cleared with it; choosing a matching field keeps the current base
      // item state unchanged.
      int index = m_fields.findByName(m_tempCB.init(baseField));
      m_baseField = index == -1 ? null : (FieldImpl)m_fields.get(index);

      if(m_baseField == null)
      {
        m_isNextBaseItem = false;
        m_isPreviousBaseItem = false;
        m_item = null;
      }
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public boolean allowBaseItems()
  {
    getLock();
    try
    {
      // Same as allowBaseFields except that code 4, running total, is also excluded, so running
      // total takes a base field but no base item.
      switch(m_calculation.getValue())
      {
        case 0:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
          return false;

        default:
          return true;
      }
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public String getCurrentBaseItem()
  {
    getLock();

    try
    {
      // A real item wins over the flags; with no real item the matching pseudo name is returned,
      // and null when nothing is chosen.
      if(m_item == null)
      {
        if(m_isPreviousBaseItem)
          return m_baseItemPrevious;
        else if(m_isNextBaseItem)
          return m_baseItemNext;
        else
          return null;
      }
      else
        return m_item.getName().toString();
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public String getBaseItem(int baseItemIndex) throws InvalidIndexException
  {
    getLock();
    try
    {
      // Index 0 gives the "previous" name and 1 the "next" name; larger indices are shifted down
      // by two into the base field's items, so index 5 returns item 3.
      int numItems = this.getBaseItemCount();

      if(baseItemIndex >= 0 && baseItemIndex < numItems)
      {
        switch(baseItemIndex)
        {
          case kBaseFieldItemPrevious:
            return m_baseItemPrevious;

          case kBaseFieldItemNext:
            return m_baseItemNext;

          default:
            return m_baseField.getItem(baseItemIndex - kNumExtraBaseFieldItems).getName().toString();
        }
      }
      else // todo - intl
        throw new InvalidIndexException();
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public int getBaseItemCount()
  {
    getLock();
    try
    {
      // Without a base field the count is 0, so getBaseItem rejects every index. A field with no
      // area and no items first fills its items through updateItems(true). The count is 2 pseudo
      // items plus items minus subtotals, so 10 items with 1 subtotal give 11, and a
      // DataConflictException yields 0.
      if(m_baseField != null)
      {
        if(m_baseField.getArea() == null && m_baseField.getNumItems() == 0)
          m_baseField.updateItems(true);

        int count = kNumExtraBaseFieldItems + m_baseField.getNumItems() - m_baseField.getSubtotalCount();
        return count;
      }
      else
        return 0;
    }
    catch(DataConflictException e)
    {
      return 0;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public void setCurrentBaseItem(final String baseItem) throws InvalidArgumentException, InvalidStateException
  {
    getLock();
    try
    {
      if(baseItem == null)
        throw new InvalidArgumentException(InvalidArgumentException.eGeneric);

      // A base item can only be chosen once a base field is set.
      if(m_baseField == null)
        throw new InvalidStateException();

      // Real item names are searched first, so an item whose name equals a pseudo label is taken
      // as the real item; only when no item matches are the pseudo names compared, ignoring case
      // through the group.
      int index = m_baseField.findItem(new CharBuffer(baseItem));

      if(index == -1)
      {
        if(getGroup().equalsIgnoreCase(baseItem, m_baseItemPrevious))
        {
          m_isPreviousBaseItem = true;
          m_isNextBaseItem = false;
          m_item = null;
        }
        else if(getGroup().equalsIgnoreCase(baseItem, m_baseItemNext))
        {
          m_isPreviousBaseItem = false;
          m_isNextBaseItem = true;
          m_item = null;
        }
        else
          throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
      }
      else
      {
        m_isPreviousBaseItem = false;
        m_isNextBaseItem = false;
        m_item = m_baseField.getItem(index);
      }
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public void setNumberFormat(NumberFormat nff) throws com.f1j.util.InvalidArgumentException
  {
    getLock();
    try
    {
      if(nff == null)
        throw new com.f1j.util.InvalidArgumentException();

      // A null format is rejected before anything is replaced.
      m_format = NumberFormatImpl.fromAPI(nff);
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public NumberFormat getNumberFormat()
  {
    getLock();
    try
    {
      return m_format.getAPI();
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Copies these settings into the given summary.
   *
   * @param summary the summary to initialize based on me
   */
  void get(Summary summary) throws F1Exception
  {
    // The name is expected to have been set, normally by put from the summary's own name.
    assert m_name != null;

    final PivotRangeImpl pivotRange = summary.getPivotRange();

    summary.getFieldAPI().setName(m_name);
    summary.setType((short)m_function.getValue());
    summary.setCalculationType(m_calculation.getValue());

    // The format object is passed through the book style sheet's addIfNew, and its result is what
    // the summary stores as its value format.
    summary.setValueFormat(pivotRange.getBook().getStyleSheetImpl().addIfNew(m_format.getValueFormatObject()));

    // The base field is written even when null; the base item follows as a display index for a
    // pseudo item or as the real item otherwise.
    summary.setDisplayField(m_baseField);

    // -1 marks the "previous" base item, -2 the "next" one
    if(m_isPreviousBaseItem)
      summary.setDisplayItemIndex(-1);
    else if(m_isNextBaseItem)
      summary.setDisplayItemIndex(-2);
    else
      summary.setDisplayItem(m_item);
  }  // get(Summary)

  /**
   * Maps a stored calculation code to its type; an unknown code trips the assertion and falls back
   * to eNormal.
   */
  private static SummaryFieldSettings.ECalculationType getCalculationType(int calculation)
  {
    switch(calculation)
    {
      case 0:
        return SummaryFieldSettings.ECalculationType.eNormal;

      case 1:
        return SummaryFieldSettings.ECalculationType.eDifferenceFrom;

      case 2:
        return SummaryFieldSettings.ECalculationType.ePercentOf;

      case 3:
        return SummaryFieldSettings.ECalculationType.ePercentDifferenceFrom;

      case 4:
        return SummaryFieldSettings.ECalculationType.eRunningTotalIn;

      case 8:
        return SummaryFieldSettings.ECalculationType.eIndex;

      case 5:
        return SummaryFieldSettings.ECalculationType.ePercentOfRow;

      case 6:
        return SummaryFieldSettings.ECalculationType.ePercentOfColumn;

      case 7:
        return SummaryFieldSettings.ECalculationType.ePercentOfTotal;

      default:
        assert false;
        return SummaryFieldSettings.ECalculationType.eNormal;
    }
  }

  /**
   * The stored function code is used directly as an array index into s_functions.
   */
  private static BaseFieldSettings.EFunctionType getFunction(int function)
  {
    return s_functions[function];
  }

  /**
   * Uses the field index to find the base field.
   *
   * @param summary the summary to initialize me from
   */
  void put(Summary summary)
  {
    // Restores the settings from a summary in order: name, function and calculation type first,
    // because the base field and base item steps depend on the calculation type.
    final PivotRangeImpl pivotRange = summary.getPivotRange();

    m_name = summary.getName(true).toString();
    m_function = getFunction(summary.getType());
    m_calculation = getCalculationType(summary.getCalculationType());

    // A base field is kept only for difference from, percent difference from, percent of and
    // running total; any other type clears it.
    if( (m_calculation == SummaryFieldSettings.ECalculationType.eDifferenceFrom) ||
      (m_calculation == SummaryFieldSettings.ECalculationType.ePercentDifferenceFrom) ||
      (m_calculation == SummaryFieldSettings.ECalculationType.ePercentOf) ||
      (m_calculation == SummaryFieldSettings.ECalculationType.eRunningTotalIn) )
    {
      // The display field is mapped to this pivot range's field by the legacy new index of its
      // cache field.
      m_baseField = pivotRange.getField(summary.getDisplayField().getCacheField().getLegacyNewIndex());
    }
    else
    {
      m_baseField = null;
    }

    // Of the four types above, only running total drops the base item, which matches
    // allowBaseItems excluding code 4.
    if( ((m_calculation == SummaryFieldSettings.ECalculationType.eDifferenceFrom) ||
      (m_calculation == SummaryFieldSettings.ECalculationType.ePercentDifferenceFrom) ||
      (m_calculation == SummaryFieldSettings.ECalculationType.ePercentOf)) )
    {
      // All three are cleared first so exactly one at most is set after the checks below: -2
      // selects "next", -1 selects "previous", and any other index uses the summary's display
      // item.
      m_isNextBaseItem = false;
      m_isPreviousBaseItem = false;
      m_item = null;

      if(summary.getDisplayItemIndex() == -2)
        m_isNextBaseItem = true;
      else if(summary.getDisplayItemIndex() == -1)
        m_isPreviousBaseItem = true;
      else
        m_item = summary.getDisplayItem();
    }
    else
    {
      m_isNextBaseItem = false;
      m_isPreviousBaseItem = false;
      m_item = null;
    }

    int numFields = pivotRange.getFieldCount();

    // The candidate list is rebuilt from scratch each time, so fields from an earlier put are not
    // kept.
    m_fields.clear();
    for(int i = 0; i < numFields; i++)
    {
      FieldImpl field = pivotRange.getField(i);
      m_fields.add(field);
    }

    BookImpl book = pivotRange.getBook();
    // A new format is bound to this object as its holder and given a clone of the summary's value
    // format, made with the book's null copy info, rather than the summary's own object.
    m_format = new NumberFormatImpl.Final(this);
    m_format.setValueFormatObject(summary.getValueFormat().clone(book.getNullCopyInfo()));
  }  // put()
}
