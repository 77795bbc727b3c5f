/*
 * Takes a snapshot of the linked JBook's selection, protection, editing and view state and stores
 * it in public fields, which callers read to decide whether commands are enabled or visible. The
 * constructor takes the first snapshot, and updateCommandUIInfo must be called again after the
 * book changes, or the fields go stale. The small accessors chain from the book to its view, then
 * to the selection, sheet, controller and action. The hide, clear, delete and insert methods apply
 * an action to the current selection through the controller's action.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.mvc.Adapter;
import com.f1j.ss.Action;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Constants;
import com.f1j.ss.Controller;
import com.f1j.ss.DrawingModel;
import com.f1j.ss.Selection;
import com.f1j.ss.SelectionFormat;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.SheetViewInfo;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.View;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

/**
 * This class implements the concept of a UI Helper which provides the 
 * infastructure to keep track of commands not initiated from the menu
 * (e.g. key strokes, context menus).
 */
public class UIHelper implements Constants
{
    /**
     * Initializes a new UIHelper instance.
     *
     * @param jb {@link JBook} to link to the UIHelper.
     */
    public UIHelper(JBook jb)
    {
        // The book must be stored first, because every accessor that updateCommandUIInfo uses
        // starts from m_jbook.
        m_jbook = jb;

        try
        {
            updateCommandUIInfo();
        }
        catch(Throwable ex)
        {
            // The logging call sits inside an assert, so it runs only when assertions are enabled.
            // The constructor never throws: fields set before a failure keep their new values, and
            // the rest stay false, zero or null.
            assert Debug.logException( ex );
        }
    }
    
    
    final JBook jBook()
    {
        return m_jbook;
    }
    
    
    final View ssView()
    {
        return jBook().getSSView();
    }
    
    
    final Selection selection()
    {
        return ssView().getSelection();
    }
        
    
    final SheetImpl sheet()
    {
        return ssView().getSheet();
    }
    
    
    boolean isChartSheet()
    {
        // sheet type 1 is a chart sheet
        return ( sheet().getSheetType() == 1 );
    }
    
    
    final Controller controller()
    {
        return (Controller) ssView().getController();
    }
    
    
    BookImpl book()
    {
        return ssView().getBook();
    }
    

    final SheetViewInfo sheetViewInfo()
    {
        return ssView().getSheetViewInfo();
    }


    private Action action()
    {
        return controller().getAction();
    }


    public void updateCommandUIInfo() throws Throwable
    {
        JBook tBook = jBook();

        // The lock is held for the whole snapshot so that all fields come from one state of the
        // book. The finally block releases it even when a getter throws partway, which leaves the
        // fields only partly refreshed.
        tBook.getLock();
        try
        {
            View theView           = ssView();
            Selection theSelection = selection();
            // With no drawing, the selected-object count is 0 and no drawing is created just to
            // query it.
            DrawingModel theDrawing = (tBook.hasDrawing() ? tBook.getDrawing() : null);

            int nAreaCount  = theSelection.getAreaCount();
            int nObjectSel  = ( theDrawing == null ? 0 : theDrawing.getSelectedShapes().getShapeCount() );

            m_bChartSheet = isChartSheet();

            m_bSheetNotProtected = ( ! tBook.isAnySelectedSheetProtected() );
            m_sheetProtectionFlags = tBook.getSelectedSheetProtectionFlags();

            m_bBookNotProtected = ( ! tBook.isBookProtected() );
            // The flags are forced to 0 when the book is not protected, so isProhibitedBookAction
            // then returns false for every action.
            m_bookProtectionFlags = (m_bBookNotProtected ? 0 : tBook.getBookProtectionFlags());

            // On a chart sheet, range selection, header selection, single selection and zoom all
            // read as false, whatever the selection object reports.
            m_bSel = ( nAreaCount > 0 && ! m_bChartSheet );
            m_bSelHeader = ( ( theSelection.isRowHeaderSelected() || theSelection.isColHeaderSelected() 
                            || theSelection.isTopLeftHeaderSelected() ) 
                            && ! m_bChartSheet );
            // True only when a drawing exists and at least one of its shapes is selected.
            m_bObjSel = ( nObjectSel > 0 );
            m_bOneSel = ( nAreaCount == 1 && ! m_bChartSheet );
            m_bZoom   = ( ! m_bChartSheet && m_bSheetNotProtected );

            m_bIsEditing     = ( theView.getEditInfo() != null );
            // This can be true only when m_bIsEditing is true and the controller also reports cell
            // editing.
            m_bIsEditingCell = ( m_bIsEditing && controller().isEditing() );

            m_nSelSheets = tBook.getSelectedSheetCount();
            m_nSheets    = book().getSheetCount();
            m_nZoom      = sheetViewInfo().getScale();

            // Selections
            m_bWholeColSel = m_bWholeRowSel = false;

            // Both flags are reset first because |= would otherwise keep a true from an earlier
            // snapshot. A single whole-row area among several makes m_bWholeRowSel true.
            for( int i = 0; i < nAreaCount; ++i )
            {
                TAreaConst area = theSelection.getAreaConst(i);

                m_bWholeRowSel |= area.isWholeRows();
                m_bWholeColSel |= area.isWholeCols();
            }

            // The cell format is built only when a range or header is selected and the sheet
            // protection flags contain bit 4. Otherwise it is null, which also makes
            // m_bCanMergeCells false below.
            if( ( m_bSel || m_bSelHeader ) && isAllowedSheetAction( 4 ) )
                m_cellFormat = new CellFormat( action() );
            else
                m_cellFormat = null;

            if( tBook.isSelectionFormatUsed() )
                m_selectionFormat = tBook.getSelectionFormat();
            else
                m_selectionFormat = null;
            m_bSheetRtl = sheetViewInfo().isRightToLeft();
            m_bIsSplitView = jBook().isSplitView();

            if( m_bOneSel )
            {
                // The hyperlink checks look only at the top-left cell of the single selected area.
                // The else branch resets both m_bHyperlinkSel and m_bHyperlinkFormulaSel.
                TAreaConst area = theSelection.getAreaConst(0);
                m_bHyperlinkSel = 
                    sheet().isHyperlink(area.getRow1(), area.getCol1());

                m_bHyperlinkFormulaSel = 
                    sheet().isFormulaHyperlink(area.getRow1(), area.getCol1());
            }
            else
                m_bHyperlinkSel = m_bHyperlinkFormulaSel = false;

            m_bIsPivotRangeSelected = (jBook().getSelectedPivotRange() != null);
            m_bCanMergeCells = (m_cellFormat != null) && theView.canMergeCells();
            m_bIsPreviewMode = jBook().isReportModePreview();
        }
        finally
        {
            tBook.releaseLock();
        }
    }
    
    
    public boolean isCellFormatUsed()
    {
        return ( m_cellFormat != null );
    }

    public boolean canMergeCells()
    {
        return m_bCanMergeCells;
    }

    public boolean isPreviewMode()
    {
        return m_bIsPreviewMode;
    }

    public boolean isSelectionFormatUsed()
    {
        return ( m_selectionFormat != null );
    }

    public boolean isAllowedSheetAction( int action )
    {
        // Every bit of action must be set in the flags. With flags 6, action 4 gives 6&4=4, which
        // is allowed. Action 5 gives 6&5=4, not 5, so it is refused.
        return ( ( m_sheetProtectionFlags & action ) == action );
    }


    public boolean isProhibitedBookAction( int action )
    {
        // Unlike the sheet check, any single shared bit is enough. With flags 2, action 3 is
        // prohibited because 2&3=2.
        return ( ( m_bookProtectionFlags & action ) != 0 );
    }
    

    final void throwException(short code) throws F1Exception
    {
        throw new F1Exception(code);
    }

    
    private void checkSheetProtected() throws F1Exception
    {
        // Fails with code 29 when the selected sheet is protected. clearRange calls this before
        // its loop, so a protected sheet gets no area cleared.
        if (controller().isSelectedSheetProtected()) 
            throwException((short) 29);
    }
    
    
    /**
     * Each selected area is handled on its own, by its row span or its column span. Passing bHide
     * false shows those rows or columns again.
     */
    public void hide(boolean bRow, boolean bHide) throws F1Exception
    {
        Selection theSelection = selection();
        
        int nAreaCount = theSelection.getAreaCount();  
        
        for(int i = 0; i < nAreaCount; ++i)
        {
            TAreaConst a = theSelection.getAreaConst(i);
            if (bRow)
                action().setRowHidden(a.getRow1(), a.getRow2(), bHide);
            else
                action().setColHidden(a.getCol1(), a.getCol2(), bHide);  
        }
    }
    
    
    public void clearRange(short nWhat) throws F1Exception
    {
        checkSheetProtected();
        Selection theSelection = selection();
        
        int nAreaCount = theSelection.getAreaCount();
        
        for(int i = 0; i < nAreaCount; ++i)
            action().clearRange(theSelection.getAreaConst(i), false, (short) 6, nWhat, true);
    }


    public void deleteRange(short nCopyOptions) throws F1Exception
    {
        Adapter adapter = jBook().getAdapter();
        
        // Only area 0 is used, and it is read without checking the area count. Any other selected
        // areas are ignored.
        TAreaConst a                = selection().getAreaConst(0);
        
        // Control with Shift adds 0x10, Control alone adds 0x20, and with no Control the options
        // pass through unchanged. For example, options 0x01 with Control and Shift held become
        // 0x11.
        if(adapter.isControlDown())
        {
            if(adapter.isShiftDown())
                nCopyOptions |= 0x10;
            else
                nCopyOptions |= 0x20;
        }
        
        action().deleteRange(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), nCopyOptions);
    }


    public void insertRange(short nCopyOptions) throws F1Exception
    {
        Adapter adapter = jBook().getAdapter();
        
        // Same rules as deleteRange: only area 0 is used, and the Control and Shift keys add 0x10
        // or 0x20 to the options.
        TAreaConst a                = selection().getAreaConst(0);
        
        if(adapter.isControlDown())
        {
            if(adapter.isShiftDown())
                nCopyOptions |= 0x10;
            else
                nCopyOptions |= 0x20;
        }
        action().insertRange(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), nCopyOptions);
    }


    public boolean isAllowShortcutMenu()
    {
        return m_jbook.isAllowShortcutMenus();
    }
    
    
    // Public Member Variables 
    public boolean m_bChartSheet;
    public boolean m_bSel;              // True if there is one or more Ranges selected
    public boolean m_bSelHeader;        // True if Row, Column, or Corner header selected
    public boolean m_bObjSel;
    public boolean m_bOneSel;           // True if exactly one range is selected
    public boolean m_bSheetNotProtected;
    public int     m_sheetProtectionFlags;
    public boolean m_bBookNotProtected;
    public int     m_bookProtectionFlags;
    public boolean m_bIsEditingCell;
    public boolean m_bIsEditing;
    public boolean m_bZoom;
    public int m_nSelSheets;
    public int m_nSheets;
    public int m_nZoom;
    public boolean m_bWholeRowSel;
    public boolean m_bWholeColSel;
    public boolean m_bSheetRtl;
    public boolean m_bIsSplitView;
    public boolean m_bHyperlinkSel;
    public boolean m_bHyperlinkFormulaSel;
    public boolean m_bIsPivotRangeSelected;
    public CellFormat m_cellFormat;
    public SelectionFormat m_selectionFormat;

    // Private Member Variables
    private boolean m_bCanMergeCells;
    private boolean m_bIsPreviewMode;

    /**
     * Package-private. Set once by the constructor and returned by jBook().
     */
    JBook m_jbook;
        
}
