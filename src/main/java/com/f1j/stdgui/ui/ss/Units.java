/*
 * Extends the tools unit converter with two width units tied to a workbook's font: whole character
 * widths and column widths in 1/256 of a character. Conversions between these and centimeters,
 * inches or twips go through the BookModel's twips and character-width methods, scaling by 1440
 * twips per inch and 2.54 centimeters per inch; any other unit pair falls through to the base
 * class.
 */
package com.f1j.stdgui.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.BookModel;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

public class Units extends com.f1j.stdgui.tools.Units {
    /**
     * Conversions that reach the book model need an instance built here, since the Group
     * constructor leaves m_bookModel null.
     */
    public Units(BookModel bookModel) {
        this(bookModel.getBook().getGroup());
        m_bookModel = bookModel;
    }

    public Units(Group group) {
        super(group);
    }

    @Override
    public double convertValue(double value, short fromUnits, short toUnits) {
        try {
            // Identical units return the value unchanged without touching the book model.
            if (fromUnits == toUnits) {
                return value;
            }

            switch (toUnits) {
                case eUnitsChars:
                    switch (fromUnits) {
                        case 1:
                            // Centimeters become twips rounded to nearest, then the 1/256-width
                            // result is divided by 256: 2.54 cm gives 1440 twips.
                            return m_bookModel.twipsToCharWidth((int) (value / 2.54 * 1440.00 + .5)) / 256.0;
                        case 2:
                            return m_bookModel.twipsToCharWidth((int) (value * 1440.00 + .5)) / 256.0;
                        case 3:
                            // Twips are truncated, not rounded, before the lookup.
                            return m_bookModel.twipsToCharWidth((int) value) / 256.0;
                        case eUnitsColWidth:
                            return value / 256.0;
                    }
                    break;

                case 1:
                    switch (fromUnits) {
                        case eUnitsChars:
                            // Characters are scaled to 1/256 units and rounded first: 1.5
                            // characters becomes 384 before conversion to twips and then
                            // centimeters.
                            return m_bookModel.charWidthToTwips((int) (value * 256.0 + .5)) / 1440.0 * 2.54;
                        case eUnitsColWidth:
                            return m_bookModel.charWidthToTwips((int) (value + .5)) / 1440.0 * 2.54;
                    }
                    break;

                case 2:
                    switch (fromUnits) {
                        case eUnitsChars:
                            return m_bookModel.charWidthToTwips((int) (value * 256.0 + .5)) / 1440.0;
                        case eUnitsColWidth:
                            return m_bookModel.charWidthToTwips((int) (value + .5)) / 1440.0;
                    }
                    break;

                case 3:
                    switch (fromUnits) {
                        case eUnitsChars:
                            return m_bookModel.charWidthToTwips((int) (value * 256.0 + .5));
                        case eUnitsColWidth:
                            return m_bookModel.charWidthToTwips((int) (value + .5));
                    }
                    break;

                case eUnitsColWidth:
                    switch (fromUnits) {
                        case eUnitsChars:
                            return value * 256.0;
                        case 1:
                            return m_bookModel.twipsToCharWidth((int) (value / 2.54 * 1440.00 + .5));
                        case 2:
                            return m_bookModel.twipsToCharWidth((int) (value * 1440.00 + .5));
                        case 3:
                            return m_bookModel.twipsToCharWidth((int) value);
                    }
                    break;
            }

            return super.convertValue(value, fromUnits, toUnits);
        } catch (F1Exception e) {
            // On a book-model error the exception is logged and the method falls through to return
            // 0.
            Debug.logExceptionAndAssert(e);
        }

        return 0;
    }

    public static final short eUnitsChars = 0;
    public static final short eUnitsColWidth = 4; // 1/256 of a character width

    public BookModel m_bookModel;
}
