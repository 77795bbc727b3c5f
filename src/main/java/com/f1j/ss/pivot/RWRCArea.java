/*
 * Extends RWArea with line items that are created by type and read by index.
 */
package com.f1j.ss.pivot;

public interface RWRCArea extends RWArea {
    int getLineItemCount();

    RWLineItem makeLineItem(int type);

    RWLineItem getLineItem(int index);
}
