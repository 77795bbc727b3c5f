package com.f1j.ss.matrix;

import com.f1j.ss.CalcFormula;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.util.InvalidArgumentException;

/**
 * Definition of a matrix range. The location may be unset, in which case getLocationFormula
 * returns null, but setLocation never accepts a null formula.
 */
public interface MatrixRangeDef extends DataRangeDef {

    /**
     * Maps the location of this Matrix range to cells in a spreadsheet. The spreadsheet is returned by the getLocationSheet() method. The location returned is an absolute
     * reference.
     * 
     * Example: Main Book, Sheet1, and (Row1,Col1,Row2,Col2) is (0,0,2,3)
     * 
     * <pre>
     * A B C D
     * 0 $Sheet1.$A$1 etc (row1,col1)
     * 1 
     * 2 (row2,col2)
     * </pre>
     * 
     * @return A CalcFormula with absolute references, or null if it is not set.
     */
    public CalcFormula /* @nullable */ getLocationFormula( );

    /**
     * Maps the location of this Matrix range to cells in a spreadsheet.
     * @param locationFormula A location formula.
     * @throws InvalidArgumentException this exception is thrown when the formula is null.
     */
    public void setLocation( CalcFormula locationFormula ) throws InvalidArgumentException;

}
