package com.f1j.swing.ui.ss;

import com.f1j.ss.SheetViewInfo;
import com.f1j.swing.tools.DialogResourceManager;

/** The TabEdit represents a property page for the sheet
* editing options, such as in-cell editing, drag-move cells,
* drag-size cells, drag-fill cells, enter moves down
* and edit headers.
*/

class TabEdit extends Tab {

    /** Creates a new TabEdit
     * @param dlg parent dialog
     */
    TabEdit(TabDialog dlg) {
        super(dlg, 1073741983);
    }

    /** init
     *
     * @throws Throwable book error
     */
    public void init() throws Throwable {
        // Each checkbox id is paired with one SheetViewInfo flag. init and set must keep the same
        // pairing, or a flag would be loaded from or saved to the wrong checkbox.
        SheetViewInfo svi = getBookModel().getSheetViewInfo();
        DialogResourceManager rm = getResourceManager();
        rm.setCheck(1073873134, svi.isAllowArrows());
        rm.setCheck(1073873135, svi.isAllowDelete());
        rm.setCheck(1073873136, svi.isAllowTabs());
        rm.setCheck(1073873137, svi.isAllowInCellEditing());
        rm.setCheck(1073873138, svi.isAllowCellTextDlg());
        rm.setCheck(1073873139, svi.isEnterMovesDown());
        rm.setCheck(1073873140, svi.isAllowLockedCellsErrMsg());
        rm.setCheck(1073873142, svi.isAllowResize());
        rm.setCheck(1073873143, svi.isAllowFillRange());
        rm.setCheck(1073873144, svi.isAllowMoveRange());
        rm.setCheck(1073873145, svi.isAllowEditHeaders());
        rm.setCheck(1073873146, svi.isAllowFormulas());
    }

    /** set
     * @throws Throwable book error
     */
    public void set() throws Throwable {
        // All twelve flags are written back from their checkboxes, including ones the user did not
        // change.
        SheetViewInfo svi = getBookModel().getSheetViewInfo();
        DialogResourceManager rm = getResourceManager();
        svi.setAllowArrows(rm.getCheck(1073873134));
        svi.setAllowDelete(rm.getCheck(1073873135));
        svi.setAllowTabs(rm.getCheck(1073873136));
        svi.setAllowInCellEditing(rm.getCheck(1073873137));
        svi.setAllowCellTextDlg(rm.getCheck(1073873138));
        svi.setEnterMovesDown(rm.getCheck(1073873139));
        svi.setAllowLockedCellsErrMsg(rm.getCheck(1073873140));
        svi.setAllowResize(rm.getCheck(1073873142));
        svi.setAllowFillRange(rm.getCheck(1073873143));
        svi.setAllowMoveRange(rm.getCheck(1073873144));
        svi.setAllowEditHeaders(rm.getCheck(1073873145));
        svi.setAllowFormulas(rm.getCheck(1073873146));
    }
}
