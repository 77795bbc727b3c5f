package com.f1j.ss.pivot;

import com.f1j.util.Obj;

/**
 * A compact way for a cache field to hold its records without an item list, used while a refresh
 * reads values that are all of one simple kind. A record is read back as a temporary item, which
 * the caller releases once it has taken the value. makeItemList turns the storage into items and
 * records of the field.
 */
abstract class AltItemStorage extends Obj
{
    /**
     * @return the number of records held
     */
    abstract int getSize();

    /**
     * Adds a blank record.
     */
    abstract void add();

    /**
     * Makes room for the given number of records.
     */
    abstract void preAllocate(int records);

    /**
     * Sets the field's flags that depend on what the records hold.
     */
    abstract void setFlags(CacheField field);

    /**
     * The value of a record as a temporary item, valid until releaseItem.
     */
    abstract CacheItem getItemFromRecord(int recordIndex);

    /**
     * Lets go of the item getItemFromRecord returned last.
     */
    abstract void releaseItem();

    /**
     * Gives every record to the field through its factory methods, as used records even when
     * records is false (a caller that asks only for the items): the storage holds nothing else.
     *
     * @return whether the field now holds the values as an item list
     */
    abstract boolean makeItemList(CacheField field, boolean records);
}
