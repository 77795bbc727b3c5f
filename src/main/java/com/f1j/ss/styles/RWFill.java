package com.f1j.ss.styles;

import com.f1j.util.RWIndexedSetElement;

/**
 * This interface contains methods for modifying a fill object.
 */
public interface RWFill extends RWIndexedSetElement {
}
