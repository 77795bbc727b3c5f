/*
 * Declares a pivot cache that takes its data from a sheet area, holds cache fields, records and
 * calculated items, and records refresh and version details.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.InvalidDataException;
import com.f1j.ss.TArea;
import com.f1j.util.Disposable;
import com.f1j.util.InvalidArgumentException;

public interface RWPivotCache extends Disposable {
    void onReadFinished();

    int getSourceType();

    /**
     * This is the only method here that declares checked exceptions, so callers must handle
     * InvalidDataException and InvalidArgumentException.
     */
    void setSheetSource(String sheet, TArea ref) throws InvalidDataException, InvalidArgumentException;

    TArea getRef();

    String getSheet();

    int getIndex();

    void setSaveData(boolean value);

    boolean getSaveData();

    /**
     * Refresh enabling has a setter but no getter in this interface.
     */
    void setEnableRefresh(boolean value);

    void setRefreshedBy(String value);

    String getRefreshedBy();

    void setRefreshedDate(double value);

    double getRefreshedDate();

    void setCreatedVersion(int value);

    int getCreatedVersion();

    void setRefreshedVersion(int value);

    int getRefreshedVersion();

    void setMinRefreshableVersion(int value);

    int minRefreshableVersion();

    void setNumBaseFields(int value);

    int getNumBaseFields();

    void setRecordCount(int value);

    boolean hasRecords();

    int getRecordCount();

    RWCacheRecord getRecord(int index);

    int getFieldCount();

    RWCacheField getField(int index);

    RWCacheField makeField(String name, boolean isExternalCube);

    int getCalculatedItemCount();

    RWCalculatedItem getCalculatedItem(int index);

    RWCalculatedItem getCalculatedItem();
}
