/*
 * Declares the read and write operations on one pivot cache field, with no state or logic of its
 * own. Setters and getters come in pairs for the value-kind flags, the value and date bounds, and
 * the grouping settings. Items are made through typed factory methods and can then be given to
 * addRecord. Links to other fields are plain int values, as getParent, getBase and makeGroup show.
 */
package com.f1j.ss.pivot;

import com.f1j.util.Disposable;
import com.f1j.util.RWValueFormat;

import java.util.Calendar;

/**
 * Read and write view of one field of a pivot cache: its name, number format and formula, the kinds
 * of values it holds, its shared items, and its grouping by ranges of dates or numbers or by
 * discrete items.
 */
public interface RWCacheField extends Disposable {
    void resetIndexes();

    void checkItems();

    int getIndex();

    void setName(String name);

    String getName();

    void setValueFormat(RWValueFormat valueFormat);

    RWValueFormat getValueFormat();

    boolean isCalculatedField();

    void setFormula(String formula) throws com.f1j.ss.InvalidArgumentException;

    String getFormula();

    void setContainsSemiMixedTypes(boolean semiMixed);

    boolean containsSemiMixedTypes();

    void setContainsNonDate(boolean containsNonDate);

    boolean containsNonDate();

    void setContainsDate(boolean hasDate);

    boolean containsDate();

    boolean isDateGroup();

    void setContainsString(boolean hasString);

    boolean containsString();

    void setContainsBlank(boolean hasEmpty);

    boolean containsBlank();

    void setContainsMixedTypes(boolean hasMixed);

    boolean containsMixedTypes();

    void setContainsNumber(boolean number);

    boolean containsNumber();

    void setContainsInteger(boolean isInteger);

    boolean containsInteger();

    /**
     * Date bounds are plain doubles, while the grouping's start and end dates below are Calendar
     * values.
     */
    void setMinDate(double value);

    double getMinDate();

    void setMaxDate(double value);

    double getMaxDate();

    void setMinValue(double value);

    double getMinValue();

    void setMaxValue(double value);

    double getMaxValue();

    boolean hasSharedItems();

    int getItemCount();

    RWCacheItem getItem(int index);

    boolean isGrouped();

    boolean isBase();

    boolean hasParent();

    int getParent();

    int getBase();

    void setIsTextGroup(boolean textGrouped);

    boolean isTextGroup();

    void setHasRelatedGroupField(boolean related);

    void setDiscreteItems(int[] items);

    int getDiscreteItemCount();

    int getDiscreteItem(int index);

    int getGroupLabelCount();

    RWCacheItem getGroupLabel(int index);

    /**
     * One factory per kind of value, each returning an RWCacheItem that can then be passed to
     * addRecord.
     */
    RWCacheItem makeBlank();

    RWCacheItem makeBoolean(boolean value);

    RWCacheItem makeDate(Calendar date);

    RWCacheItem makeError(int error);

    RWCacheItem makeNumber(double value);

    RWCacheItem makeString(String value);

    RWCacheItem makeCalculated(String value);

    void makeGroup(int relatedGroup, int relatedCacheField);

    void addRecord(RWCacheItem item);

    /**
     * Auto start and auto end flags sit beside explicit start and end values, given both as
     * Calendar dates and as numbers.
     */
    void setWantAutoStart(boolean autoStart);

    boolean wantAutoStart();

    void setWantAutoEnd(boolean autoEnd);

    boolean wantAutoEnd();

    void setStartDate(Calendar start);

    Calendar getStartDate();

    void setEndDate(Calendar end);

    Calendar getEndDate();

    void setGroupBy(int cacheFieldType);

    int getGroupBy();

    void setGroupInterval(double interval);

    double getGroupInterval();

    void setStartNum(double start);

    double getStartNum();

    void setEndNum(double end);

    double getEndNum();
}
