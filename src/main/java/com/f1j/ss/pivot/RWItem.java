/*
 * Declares one pivot item: a user caption, a type fixed at creation, boolean state flags that each
 * have a setter and a getter, and a read-only cache index.
 */
package com.f1j.ss.pivot;

import com.f1j.util.Disposable;

public interface RWItem extends Disposable {
    void setUserCaption(String caption);

    String getUserCaption();

    /**
     * No setter exists; the type comes from the type argument passed to RWField.makeItem.
     */
    int getType();

    void setIsHidden(boolean hidden);

    boolean isHidden();

    void setIsString(boolean isString);

    boolean isString();

    void setIsShowingDetail(boolean showingDetail);

    boolean isShowingDetail();

    void setIsCalculated(boolean calculated);

    boolean isCalculated();

    void setIsMissing(boolean beingMissed);

    boolean isMissing();

    void setHasChildItems(boolean hasChildItems);

    boolean hasChildItems();

    int getCacheIndex();

    void setIsExpanded(boolean expanded);

    boolean isExpanded();

    void setAllowsDrilling(boolean allows);

    boolean allowsDrilling();
}
