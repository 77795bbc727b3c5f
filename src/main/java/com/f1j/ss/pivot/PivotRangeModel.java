/*
 * Defines the pivot-aware selection and editing operations of a sheet model. Query methods report
 * whether the current selection, active cell or active field lie in a pivot range. The
 * setPivotSelection methods select parts such as fields, subtotals, blank lines, titles, grand
 * totals or whole tables. Pivot ranges are edited by taking a definition from getPivotRangeDef and
 * passing it to applyPivotRangeDef; createPivotRange builds one straight from a data query, and
 * refresh reloads one.
 */
package com.f1j.ss.pivot;

import com.f1j.data.query.DataQuery;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;

public interface PivotRangeModel extends Lockable
{
    /**
     * Chooses whether a pivot selection covers label cells, data cells, or both.
     */
    public static enum PivotSelectionType {
        LABEL, DATA, BOTH
    };

    /**
     * Each constant carries an integer code, read by getValue, equal to its declaration position,
     * from DATA at 0 to VARP at 12.
     */
    public static enum PivotSubtotalType {
        DATA( 0 ), DEFAULT( 1 ), SUM(2), COUNTA(3), AVERAGE(4), MAX(5), MIN(6), PRODUCT(7), 
        COUNT(8), STDEV(9), STDEVP(10), VAR(11), VARP(12);
        
        private int type;

        private PivotSubtotalType( int type )
        {
            this.type = type;
        }

        public int getValue()
        {
            return type;
        }

    };
    
    boolean isPivotSelection();

    boolean isPivotDataSelection();

    boolean isPivotLabelSelection();

    void setSelection(Range range ) throws InvalidArgumentException, F1Exception;
    
    Range getActiveCell() throws com.f1j.ss.SelectionException, F1Exception; 

    Range getActiveCell(Range range) throws com.f1j.ss.SelectionException, F1Exception;

    Range getSelectedRange();

    Range getSelectedRange(Range range);

    void setPivotSelectionField(Field f, PivotSelectionType selectionType) throws F1Exception;  
    void setPivotSelectionFieldSubtotal(Field f, PivotSubtotalType subtotal, PivotSelectionType selectionType) throws F1Exception;
    void setPivotSelectionEntireTable(PivotRange pr, PivotSelectionType pivotSelectionType) throws F1Exception;
    void setPivotSelectionTopLeft(PivotRange pr) throws F1Exception;
    void setPivotSelectionFieldTitles(Field f) throws F1Exception;
    void setPivotSelectionBlankLines(Field f, PivotSelectionType pivotSelectionType) throws F1Exception;
    void setPivotSelectionGrandTotal(PivotRange pr, boolean val, PivotSelectionType pivotSelectionType) throws F1Exception; 

    PivotRangeDef getPivotRangeDef();
    
    /**
     * Returns the pivot range produced by the definition; besides InvalidPivotRangeException, it
     * lists the same exceptions as PivotRangeDefImpl.get.
     */
    PivotRange applyPivotRangeDef(PivotRangeDef pivotRangeDef) throws DuplicateNameException,  
                                     InvalidPivotRangeException,
                                     InvalidArgumentException,
                                     com.f1j.util.InvalidDataException,
                                     F1Exception;

  
    /**
     * Anchors the new pivot range at the given sheet row and column and takes its data from
     * dataQuery.
     */
    PivotRange createPivotRange( int sheetRow, int sheetCol, int aggregateFunction, DataQuery dataQuery) throws DuplicateNameException,  
                                                                                                                InvalidPivotRangeException,
                                                                                                                InvalidArgumentException,
                                                                                                                com.f1j.util.InvalidDataException,
                                                                                                                F1Exception;
	

 
    boolean isFieldLabelActive();

    Field getActiveField();

    PivotRange getActivePivotRange();
    
    /**
     * Reloads the given pivot range; it can fail with access, data-conflict or invalid-data
     * errors.
     */
    public void refresh(PivotRange pivotRange) throws AccessDeniedException, 
                                                             DataConflictException, 
                                                             com.f1j.util.InvalidDataException,
                                                             F1Exception;

	
}
