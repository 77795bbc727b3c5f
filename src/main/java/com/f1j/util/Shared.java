/*
 * A mutable shareable type joining SharedConst and Mutable; the annotation names its nested array
 * strategy.
 */
package com.f1j.util;

@ArrayStrategy( Shared.ArrayStrategy.class )
public interface Shared extends Shareable< SharedConst, Mutable, Const >, SharedConst, Mutable {
    public static class ArrayStrategy extends Shareable.ArrayStrategy implements Array.Strategy { }
}
