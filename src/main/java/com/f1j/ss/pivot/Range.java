package com.f1j.ss.pivot;

import com.f1j.ss.Sheet;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;

/**
 * Provides functionality for accessing and changing an existing Pivot Table:
 * add/remove fields, show/hide details etc.
 */

public interface Range {
    /**
     * Indicates whether a specified range can be moved.
     *
     * @param eMoveTo specific range moving
     * @param fParent the field to be moved
     */
    boolean canMove(EMoveType eMoveTo, Field fParent) throws InvalidPivotRangeException, F1Exception;

    boolean canShowHideDetail(int rowField, int colField);

    boolean containsBlankLine();

    boolean containsDataLine();

    boolean containsFieldTitle();

    boolean containsGrandTotal();

    boolean containsSubtotal();

    Field getField() throws F1Exception, SelectionException;

    Item[] getItems(Field param) throws F1Exception, SelectionException;

    /**
     * group and ungroup take the same field argument and declare the same exceptions.
     */
    void group(Field param) throws F1Exception, SelectionException,
            InvalidPivotRangeException;

    /**
     * Besides selection and range errors, hiding can also fail with AccessDeniedException.
     */
    void hide() throws F1Exception, SelectionException,
            InvalidPivotRangeException, AccessDeniedException;

    void hideDetail(Field param) throws F1Exception, SelectionException,
            InvalidPivotRangeException;

    /**
     * canMove takes the same arguments and answers without moving; move can also throw
     * AccessDeniedException or DataConflictException.
     */
    void move(EMoveType eMoveTo, Field fParent) throws F1Exception,
            SelectionException, InvalidPivotRangeException,
            AccessDeniedException, DataConflictException;

    /**
     * Unlike the detail methods, rowField and colField are booleans here.
     */
    void setPivotSelectionType(boolean rowField, boolean colField);

    void showDetail(Field param) throws F1Exception, SelectionException,
            InvalidPivotRangeException;

    /**
     * Displays the detail (source data) for a value in a Pivot Table.
     *
     * @param rowField zero-based offset from the top row of the Pivot Table
     * @param colField zero-based offset from the leftmost column of the Pivot
     *            Table
     */
    Sheet showDetail(int rowField, int colField) throws F1Exception,
            SelectionException, InvalidPivotRangeException;

    /**
     * Takes two fields and, like move, may throw AccessDeniedException or DataConflictException.
     */
    void showInnerDetail(Field param, Field param1) throws F1Exception,
            SelectionException, InvalidPivotRangeException,
            AccessDeniedException, DataConflictException;

    void ungroup(Field param) throws F1Exception, SelectionException,
            InvalidPivotRangeException;

    /**
     * Each constant is a distinct instance created once when the class loads, so constants can be
     * told apart by identity.
     */
    public static final class EMoveType extends F1Enum {
        /** Move the field to the beginning position. */
        public static final EMoveType eToBeginning = new EMoveType();

        /** Move the field to the previous position. */
        public static final EMoveType eToPrevious = new EMoveType();

        /** Move the field to the next position. */
        public static final EMoveType eToNext = new EMoveType();

        /** Move the field to the end position. */
        public static final EMoveType eToEnd = new EMoveType();
    }
}
