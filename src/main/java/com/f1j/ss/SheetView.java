/*
 * Lockable view of one sheet in a book view, with a selection flag.
 */
package com.f1j.ss;

import com.f1j.util.Lockable;

public interface SheetView extends Lockable
{
    public BookView getBookView();
    
    public Sheet getSheet();

    public boolean isSheetSelected();

    public void setSheetSelected( boolean bool );

}
