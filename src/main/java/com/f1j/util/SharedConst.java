/*
 * A read-only shareable over Const; the annotation names its nested constant-array strategy.
 */
package com.f1j.util;

@ArrayStrategy( SharedConst.ArrayStrategy.class )
public interface SharedConst extends Const, ShareableConst< SharedConst, Const > {
    public static class ArrayStrategy extends ShareableConst.ArrayStrategy implements ConstArray.Strategy { }
}
