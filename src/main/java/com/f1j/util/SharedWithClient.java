/*
 * Joins Shared with client-aware sharing over SharedConst, Mutable and Const.
 */
package com.f1j.util;

public interface SharedWithClient
    extends ShareableWithClient<SharedConst, Mutable, Const, SharedConst>,
            Shared {
}
