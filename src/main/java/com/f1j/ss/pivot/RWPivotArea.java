/*
 * Declares a pivot area selector that carries a type, an axis, a field and a set of field
 * references, and supplies Impl, an abstract base that pins almost every property to one fixed
 * answer. Int-coded properties are exchanged as published ordinals looked up through an
 * EnumAdapterMap, not as raw Java ordinals. In Impl, setters for fixed properties only assert that
 * the caller passes the fixed value, while setters with no fixed value throw
 * UnsupportedOperationException. Subclasses must still supply the reference methods.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.TArea;
import com.f1j.util.Disposable;
import com.f1j.util.RWBase;
import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.enums.IntentionalOrder;

public interface RWPivotArea extends Disposable {
    /**
     * The order of these constants is marked intentional; Impl maps them to published ordinals
     * through its adapter map.
     */
    @IntentionalOrder
    public static enum Type {
        none, normal, data, all, origin, button, topRight
    }

    public abstract class Impl extends RWBase implements RWPivotArea {
        /**
         * One map per instance translates Type constants into the published ordinal ints used by
         * getType, setType, getAxis and setAxis.
         */
        protected final EnumAdapterMap m_enumAdapterMap = new EnumAdapterMap();

        /**
         * The constructor is package-private, so only classes in com.f1j.ss.pivot can subclass
         * Impl.
         */
        Impl(RWBase parent) {
            super(parent);
        }

        /**
         * Field, offset and field position have no fixed value in Impl, so their setters throw
         * instead of storing; getField reports -1 and getFieldPosition reports 0.
         */
        @Override
        public void setField(int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getField() {
            return -1;
        }

        /**
         * The assert runs only when Java assertions are enabled; otherwise any value is silently
         * dropped and getType still returns the published ordinal of normal.
         */
        @Override
        public void setType(int value) {
            assert(value == m_enumAdapterMap.getAdapter(Type.normal).getPublishedOrdinal());
        }

        @Override
        public int getType() {
            return m_enumAdapterMap.getAdapter(Type.normal).getPublishedOrdinal();
        }

        @Override
        public void setIsDataOnly(boolean value) {
            assert(value);
        }

        @Override
        public boolean isDataOnly() {
            return true;
        }

        @Override
        public void setIsLabelOnly(boolean value) {
            assert(!value);
        }

        @Override
        public boolean isLabelOnly() {
            return false;
        }

        @Override
        public void setIsRowGrandTotal(boolean value) {
            assert(!value);
        }

        @Override
        public boolean isRowGrandTotal() {
            return false;
        }

        @Override
        public void setIsColumnGrandTotal(boolean value) {
            assert(!value);
        }

        @Override
        public boolean isColumnGrandTotal() {
            return false;
        }

        @Override
        public void setIsCacheIndex(boolean value) {
            assert(!value);
        }

        @Override
        public boolean isCacheIndex() {
            return false;
        }

        @Override
        public void setIsOutline(boolean value) {
            assert(value);
        }

        @Override
        public boolean isOutline() {
            return true;
        }

        @Override
        public void setOffset(TArea value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public TArea getOffset() {
            return null;
        }

        @Override
        public void setCollapsedLevelsAreSubtotals(boolean value) {
            assert(!value);
        }

        @Override
        public boolean collapsedLevelsAreSubtotals() {
            return false;
        }

        @Override
        public void setAxis(int value) {
            // Axis reuses the Type enum: the only value accepted and returned is the published
            // ordinal of Type.none.
            assert(value == m_enumAdapterMap.getAdapter(Type.none).getPublishedOrdinal());
        }

        @Override
        public int getAxis() {
            return m_enumAdapterMap.getAdapter(Type.none).getPublishedOrdinal();
        }

        @Override
        public void setFieldPosition(int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getFieldPosition() {
            return 0;
        }
    }

    void setField(int value);

    int getField();

    void setType(int value);

    int getType();

    void setIsDataOnly(boolean value);

    boolean isDataOnly();

    void setIsLabelOnly(boolean value);

    boolean isLabelOnly();

    void setIsRowGrandTotal(boolean value);

    boolean isRowGrandTotal();

    void setIsColumnGrandTotal(boolean value);

    boolean isColumnGrandTotal();

    void setIsCacheIndex(boolean value);

    boolean isCacheIndex();

    void setIsOutline(boolean value);

    boolean isOutline();

    void setOffset(TArea offset);

    TArea getOffset();

    void setCollapsedLevelsAreSubtotals(boolean value);

    boolean collapsedLevelsAreSubtotals();

    void setAxis(int value);

    int getAxis();

    void setFieldPosition(int value);

    int getFieldPosition();

    int getReferenceCount();

    RWReference addReference(int field, boolean selected);

    RWReference getReference(int index);

}
