package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.Locale;
import com.f1j.util.Mutable;
import com.f1j.util.StringComparator;
import com.f1j.util.Value;

/**
 * Text grouping over a cache field. m_indexList maps each base item index to the index of the
 * derived item that holds it, and records are re-pointed through it.
 */
public class TextFieldGroup extends FieldGroup
{
  private transient int[] m_indexList;	// not saved

  TextFieldGroup(CacheField cField, CacheField cfBase)
  {
    super(cField, cfBase);
  }  // constructor

  public Mutable sharedNewInstance(CopyInfo info)
  {
    return new TextFieldGroup((CacheField)getField().getDstCopy(info),
                              (CacheField)getBase().getDstCopy(info));
  }

  public void sharedCopy(Const a, CopyInfo info)
  {
    TextFieldGroup b = (TextFieldGroup)a;
    m_indexList = Helpers.clone(b.m_indexList);
    super.sharedCopy(a, info);
  }

  CacheItem getBaseItem(int index)
  {
    return getBase().getItem(index);
  }  // getBaseItem()

  CacheItem getBaseRecord(int index)
  {
    return getBase().getRecord(index);
  }  // getBaseRecord()

  int getNumBaseItems()
  {
    return getBase().getNumItems();
  }  // getNumBaseItems()

  CacheItem getDerivedItem(int index)
  {
    return getField().getItem(index);
  }  // getDerivedItem()

  void removeDerivedItem(int index)
  {
    // Single derived items cannot be removed from a text group, so this always throws.
    throw new UnsupportedOperationException();
  }  // removeDerivedItem()

  CacheItem getDerivedRecord(int index)
  {
    return getField().getRecord(index);
  }  // getDerivedRecord()

  int getNumDerivedItems()
  {
    return getField().getNumItems();
  }  // getNumDerivedItems()

  void setIndexes(int[] indexes)
  {
    m_indexList = indexes;
  }  // setIndexes()

  int[] getIndexes()
  {
    return m_indexList;
  }

  CacheItem findDerivedItem(Value value, Group group)
  {
    return null;	// not implemented
  }  // findDerivedItem()

  void fixupRelationships(boolean isFromControl)
  {
    CacheField cField = getField();

    // pretty straight forward: only need to fix up related and item pointers.

    // Note we do the related field first, since this requires our getRelated
    // method works, which in turn requires that we do the related field fixup first.

    int relatedFieldIndex = getRelatedGroupFieldIndex();

    // Only a positive index links a related field. Zero or a negative value leaves parent and
    // related untouched.
    if(relatedFieldIndex > 0)
    {
      CacheField related = cField.getCache().getField(relatedFieldIndex);

      setRelated(related);
      setParent(related);
      // The link runs both ways: the related field's group takes this field as its child.
      related.getFieldGroup().setChild(cField);
    }

    // Is it possible for a child's base field to be a CacheGroupString?
    // If it is, then we need to make sure the CacheGroups are added to the
    // base field as well.

    CacheField cfBase = getBase();
    int numBaseItems = cfBase.getNumBaseItems();

    // Each base item whose derived entry is a group is added to that group. This needs m_indexList
    // to hold one entry per base item.
    for(int i = 0; i < numBaseItems; ++i)
    {
      CacheItem acItem = cField.getItem(m_indexList[i]);

      if(acItem instanceof CacheGroupString)
      {
        CacheGroupString acGroupString = (CacheGroupString)acItem;
        CacheItem acBaseItem = cfBase.getItem(i);
        acGroupString.addItem(acBaseItem);
      }
    }

    // the records have changed so we need to change the indexes for the new items.
    int numRecords = cField.getCache().getNumRecords();

    for(int i = 0; i < numRecords; ++i)
    {
      // Each record is given the derived item that its base item maps to. The records are added,
      // not replaced.
      cField.addRecord(cField.getItem(m_indexList[cfBase.getRecord(i).getLegacyNewIndex()]));
    }
  }  // fixupRelationships()

  /**
   * Find a new unique name for creating a group.
   *
   * @return the name
   *         todo: Can this work with i18n?
   */
  CharBuffer getGroupItemName()
  {
    // Tries the resource pattern with counters 1, 2, 3 and so on. The counter goes up and the scan
    // restarts on any match, so if the names for 1 and 2 exist, the result uses 3. Date-time items
    // are skipped and matching uses the group's locale comparator.
    int numItems = this.getField().getNumItems();
    StringComparator strComp = Locale.getStringComparator(this.getField().getCache().getGroup());
    CharBuffer strBuffer = new CharBuffer(com.f1j.ss.pivot.pvt.Resources.getResources(this.getField().getCache().getGroup()).getString(1073741867));
    int groupNameCount = 1;

    while(true)
    {
      boolean exists = false;
      String str = Integer.toString(groupNameCount);

      CharBuffer strBuffer2 = new CharBuffer(Resources.formatString(strBuffer.toString(), str));

      for(int ii = 0; ii < numItems; ++ii)
      {
        CacheItem pItem = this.getField().getItem(ii);
        if(!(pItem instanceof CacheDateTime))
        {
          CharBuffer strBuffer3 = pItem.getValueAsCharBuffer(this.getField().getCache().getGroup());

          int ires = strComp.compare(strBuffer2.getChars(),
                                     strBuffer2.length(),
                                     strBuffer3.getChars(),
                                     strBuffer3.length(), true);
          if(ires == 0)
          {
            exists = true;
            groupNameCount++;
            break;
          }
        }
      }
      if(!exists)
      {
        return (strBuffer2);
      }
    }
  }  // getGroupItemName()

  void resetEntries(boolean isCopy)
  {
    CacheField cField = getField();
    CacheField cfBase = getBase();
    int numBaseItems = getNumBaseItems();

    for(int i = 0; i < numBaseItems; ++i)
    {
      CacheItem acItem = cfBase.getBaseItem(i);
      if(acItem.isUninitializedIndexFlag())
      {
        // We need to clone the item in the base for any new items not
        // being used by a derived field.
        cField.factoryCloneItem(acItem);
      }
    }
  }  // resetEntries()

  void resetEntries2(boolean isCopy)
  {
    // Initialise the indexes into our list of derived items.

    m_indexList = new int[getBase().getNumBaseItems()];

    CacheField cField = getField();
    CacheField cfBase = getBase();
    int numDerivedItems = cField.getNumDerivedItems();

    for(int i = 0; i < numDerivedItems; ++i)
    {
      CacheItem acItem = cField.getDerivedItem((short)i);

      if(acItem instanceof CacheGroupString)
      {
        CacheGroupString acGroupString = (CacheGroupString)acItem;
        int itemCount = acGroupString.getItemCount();
        for(int ii = 0; ii < itemCount; ++ii)
        {
          CacheItem pItemToMatch = acGroupString.getItem(ii);
          CacheItem pItemToBeMatched = cfBase.findEquivalentItem(pItemToMatch);
          // Every member of a group maps to the group's index. A plain item maps to its own index.
          m_indexList[pItemToBeMatched.getLegacyNewIndex()] = (short)(i);
        }
      }
      else
      {
        CacheItem pItemToMatch = acItem;
        CacheItem pItemToBeMatched = cfBase.findEquivalentItem(pItemToMatch);
        m_indexList[pItemToBeMatched.getLegacyNewIndex()] = (short)(i);
      }
    }

    // reset and initialise the indexes for each record
    cField.clearRecords();
    int numRecords = cField.getCache().getNumRecords();
    for(int i = 0; i < numRecords; ++i)
    {
      // recreate the list of records in the derived field with the correct indexes
      cField.addRecord(cField.getItem(m_indexList[cfBase.getRecord(i).getLegacyNewIndex()]));
    }
  }  // resetEntries2()

  /**
   * Ungroup this group.  The child field's group takes this group's parent
   * as its parent and related field.  The ungrouped field is removed from
   * the pivot cache object.
   */
  void ungroup()
  {
    CacheField pFieldToRemove = getField();
    CacheField pNewDerivedField = getChild();
    assert (pNewDerivedField != null);

    FieldGroup pGroupFollowing = pNewDerivedField.getFieldGroup();
    assert (pGroupFollowing.getParent() == pFieldToRemove);

    CacheField pNewParent = getParent();
    // The child group now points past the removed field to this group's parent. This is done
    // before removal, while getChild and getParent still answer.
    pGroupFollowing.setParent(pNewParent);
    pGroupFollowing.setRelated(pNewParent);

    if(pNewParent != null)
    {
      pNewParent.getFieldGroup().setChild(pNewDerivedField);
    }
    else
      // removing base field
    {
      if(pNewDerivedField == getBase())
      {
        pNewDerivedField.setGroup(null);
      }
    }
    pFieldToRemove.getCache().removeField(pFieldToRemove);
    // field is deleted at this point
  }  // ungroup()
}  // class TextFieldGroup
