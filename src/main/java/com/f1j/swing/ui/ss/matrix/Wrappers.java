/*
 * Pairs matrix field modifiers and data sets with display text for pickers. The two static
 * factories build fixed arrays that match each date or time field modifier with a localized label
 * read from the resource base. The nested wrappers keep the wrapped object for their getters,
 * while toString returns only the display text.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.ss.matrix.MatrixCommandBuilder;
import com.f1j.util.RscBase;

class Wrappers {

    static FieldModifierWrapper[] getDateFieldModifiers(final RscBase rscBase) {
        // Entries run from coarsest to finest unit, year through day, and each call builds a new
        // array.
        FieldModifierWrapper[] dateFields = new FieldModifierWrapper[] {
            new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.YEAR,     rscBase.getString(1073741893)),
            new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.QUARTER,  rscBase.getString(1073741892)),
            new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.MONTH,    rscBase.getString(1073741894)),
            new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.DAY,      rscBase.getString(1073741895))
        };
        return dateFields;
    }

    static FieldModifierWrapper[] getTimeFieldModifiers(final RscBase rscBase) {
        FieldModifierWrapper[] timeFields = new FieldModifierWrapper[] {
            new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.HOUR,   rscBase.getString(1073741896)),
            new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.MINUTE, rscBase.getString(1073741897)),
            new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.SECOND, rscBase.getString(1073741898))
        };
        return timeFields;
    }

    static class DataSetWrapper {
        private final String m_name;
        private final DataSet m_dataSet;

        /**
         * The shown name is taken from the data set once, here, so a later rename of that data set
         * does not change this wrapper's text.
         */
        DataSetWrapper(final DataSet dataSet) {
            m_name = dataSet.getName();
            m_dataSet = dataSet;
        }

        /**
         * Name-only entries hold a null data set, so callers of getDataSet must handle null.
         */
        DataSetWrapper(final String name) {
            m_name = name;
            m_dataSet = null;
        }

        DataSet getDataSet() {
            return m_dataSet;
        }

        @Override
        public String toString() {
            return m_name;
        }
    }

    static class FieldModifierWrapper {
        private final MatrixCommandBuilder.FieldModifier m_modifier;
        private final String m_displayText;

        /**
         * The private constructor means only code within Wrappers, such as the two factories, can
         * create instances.
         */
        private FieldModifierWrapper(final MatrixCommandBuilder.FieldModifier modifier, final String displayText) {
            m_modifier = modifier;
            m_displayText = displayText;
        }

        MatrixCommandBuilder.FieldModifier getFieldModifier() {
            return m_modifier;
        }

        @Override
        public String toString() {
            return m_displayText;
        }
    }
}
