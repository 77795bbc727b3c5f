/*
 * Maps designer command ids to spreadsheet operations, and computes each menu item's or toolbar
 * control's enabled, checked, visible and text state. onCommand dispatches on the id. Dialog
 * commands go through showDialog, and many editing commands record an undoable edit through a
 * fireUndoable* helper just before they change the book. updateCommandUI works from flags and
 * formats cached on the UIHelper, which updateCommandUIInfo refreshes. Toolbar toggle buttons open
 * a PickerMenu through popup. The choice comes back to actionPerformed as an action command: ESC
 * plus the id for pickers, or the plain format text for format menu items.
 */
package com.f1j.swing.designer;

import com.f1j.drawing.paint.Typeface;
import com.f1j.paint.FontFormat;
import com.f1j.ss.Action;
import com.f1j.ss.AlignFormat;
import com.f1j.ss.Cell;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Constants;
import com.f1j.ss.DocumentSaveOptions;
import com.f1j.ss.Helpers;
import com.f1j.ss.PDFOptions;
import com.f1j.ss.PrintInfo;
import com.f1j.ss.Range;
import com.f1j.ss.RangeRef;
import com.f1j.ss.ReadResults;
import com.f1j.ss.Selection;
import com.f1j.ss.SelectionException;
import com.f1j.ss.SelectionFillFormat;
import com.f1j.ss.SelectionFormat;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.View;
import com.f1j.ss.WriteParams;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.ss.styles.FillFormat;
import com.f1j.ss.styles.Pattern;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.ColorPicker2;
import com.f1j.swing.tools.CommandComboBox;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FileFilter;
import com.f1j.swing.tools.Picker;
import com.f1j.swing.tools.PickerMenu;
import com.f1j.swing.ui.ss.ColWidthDlg;
import com.f1j.swing.ui.ss.DefColWidthDlg;
import com.f1j.swing.ui.ss.DefFontDlg;
import com.f1j.swing.ui.ss.DefRowHeightDlg;
import com.f1j.swing.ui.ss.DefinedNameTabDlg;
import com.f1j.swing.ui.ss.DeleteDlg;
import com.f1j.swing.ui.ss.FindDlg;
import com.f1j.swing.ui.ss.FormatCellsDlg;
import com.f1j.swing.ui.ss.FormatConditionalDlg;
import com.f1j.swing.ui.ss.FormatObjectDlg;
import com.f1j.swing.ui.ss.FormatSheetDlg;
import com.f1j.swing.ui.ss.GotoDlg;
import com.f1j.swing.ui.ss.HyperlinkDlg;
import com.f1j.swing.ui.ss.InsertDlg;
import com.f1j.swing.ui.ss.MoveOrCopySheetDlg;
import com.f1j.swing.ui.ss.OptionsDlg;
import com.f1j.swing.ui.ss.OutlineOptionsDlg;
import com.f1j.swing.ui.ss.PageSetupDlg;
import com.f1j.swing.ui.ss.PasteSpecialDlg;
import com.f1j.swing.ui.ss.PrintDlg;
import com.f1j.swing.ui.ss.ProtectSheetDlg;
import com.f1j.swing.ui.ss.ProtectWorkbookDlg;
import com.f1j.swing.ui.ss.ReplaceDlg;
import com.f1j.swing.ui.ss.RowHeightDlg;
import com.f1j.swing.ui.ss.SheetVisibilityDlg;
import com.f1j.swing.ui.ss.SortDlg;
import com.f1j.swing.ui.ss.ThemePicker;
import com.f1j.swing.ui.ss.ThemePickerDlg;
import com.f1j.swing.ui.ss.UIHelper;
import com.f1j.swing.ui.ss.filter.AdvancedFilterDlg;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.ComparableComparator;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.NumberFormat;
import com.f1j.util.Obj;
import com.f1j.util.RscBase;
import com.f1j.util.StringToken;
import com.f1j.util.ValueFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Implementation for Designer commands (menu, toolbars).
 * This class handles basic Designer commands.
 */
public class CommandSS extends CommandBase implements Constants, ActionListener {

    /**
     * The same editor that is passed to the base class. It is used for design-editor saves,
     * messages, confirmations, error display and marking the book modified.
     */
    private JBookEditorBase m_editor;

    private static final Logger s_logger = new Logger();

    /**
     * Caches the selection, protection and editing flags plus the current cell and selection
     * formats. Every rule in updateCommandUI reads these, so they are only as current as the last
     * updateCommandUIInfo call. It also carries out the range clear, delete, insert and hide
     * operations.
     */
    private final UIHelper m_helper;

    /**
     * The helper is built over the same jBook() that the command handlers use, so cached state and
     * executed commands refer to one book.
     */
    CommandSS(JBookEditorBase bookEditor, ReadResults rr, WriteParams wp, String fi) {
        super(bookEditor);
        m_editor = bookEditor;
        m_helper = new UIHelper(jBook());
    }

    /**
     * Returns true when the id is handled. It returns false for unknown ids and for the guarded
     * clear case when its helper flags fail. The component c is inspected only for the popup
     * toggle buttons and the two font combo boxes. Exceptions from book operations propagate to
     * the caller.
     */
    boolean onCommand(int id, int cmd, Component c) throws Throwable {
        boolean rc = true;
        switch (id) {
            case 1073742038:
                Designer.getInstance().closeDesign(getDesign().getDesignEditor(), false);
                break;
            case 1073742039:
                // The three save cases differ only in the int passed to save, and the third goes
                // through the view editor. updateCommandUI enables that third one only when the
                // design editor hasView().
                m_editor.getDesignEditor().save(0);
                break;
            case 1073742040:
                m_editor.getDesignEditor().save(1);
                break;
            case 1073742041:
                m_editor.getDesignEditor().getViewEditor().save(2);
                break;
            case 1073742043:
                showDialog(PageSetupDlg.class);
                break;
            // Set print area.
            case 1073742045: {
                // Builds a comma-separated list with one "ref:ref" pair per area, from each area's
                // top-left and bottom-right corners. For example, two ordinary blocks give
                // "ref:ref,ref:ref".
                Selection s = selection();
                int count = s.getAreaCount();
                CharBuffer buff = new CharBuffer();
                for (int i = 0; i < count; ++i) {
                    TAreaConst area = s.getAreaConst(i);
                    // Selection can't be whole worksheet.
                    if (!area.isWholeSheet()) {
                        if (buff.length() > 0) {
                            buff.append(',');
                        }
                        Helpers.formatRCNr(area.getRow1(), area.getCol1(), true, true, buff);
                        buff.append(':');
                        Helpers.formatRCNr(area.getRow2(), area.getCol2(), true, true, buff);
                    }
                }
                jBook().setPrintArea(buff.toString());
                sheet().invalidateAll(false, false); //re-render page breaks
                break;
            }
            // Clear print area.
            case 1073742046:
                jBook().setPrintArea(null);
                sheet().invalidateAll(false, false); //re-render page breaks
                break;
            // Set print titles.
            case 1073742048: {
                Selection s = selection();
                int count = s.getAreaCount();
                CharBuffer buff = new CharBuffer();
                for (int i = 0; i < count; ++i) {
                    TAreaConst area = s.getAreaConst(i);
                    // Selection must be whole rows or whole columns, not both.
                    boolean isWholeCols = area.isWholeCols();
                    boolean isWholeRows = area.isWholeRows();
                    if (isWholeCols || isWholeRows) {
                        if (isWholeCols != isWholeRows) {
                            if (buff.length() > 0) {
                                buff.append(',');
                            }
                            Helpers.formatRCNr(area.getRow1(), area.getCol1(), true, true, buff);
                            buff.append(':');
                            Helpers.formatRCNr(area.getRow2(), area.getCol2(), true, true, buff);
                        }
                    }
                }
                // Unlike the print-area cases, no invalidateAll follows here.
                jBook().setPrintTitles(buff.toString());
                break;
            }
            // Clear print titles.
            case 1073742049:
                jBook().setPrintTitles(null);
                break;
            // Show print dialog box.
            case 1073742051:
                showDialog(PrintDlg.class);
                break;
            case 1073742053:
                undoManager().undo();
                break;
            case 1073742054:
                undoManager().redo();
                break;
            case 1073742055:
                jBook().editCut();
                break;
            case 1073742056:
                jBook().editCopy();
                break;
            case 1073742057:
                // As in every undoable case in this switch, the edit is fired before the change.
                // Cut and copy record nothing.
                fireUndoableSheetEdit(id);
                jBook().editPaste(false);
                break;
            case 1073742058:
                showDialog(PasteSpecialDlg.class);
                break;
            case 1073742059:
                // The format painter is a toggle on the controller. updateCommandUI shows the
                // current mode as the checked state.
                if (!controller().isFormatPaintMode()) {
                    controller().startFormatPaint();
                } else {
                    controller().cancelFormatPaint();
                }
                break;
            case 1073742061:
                fireUndoableSheetEdit(id);
                action().copyDown();
                break;
            case 1073742062:
                fireUndoableSheetEdit(id);
                action().copyRight();
                break;
            case 1073742064: {
                // This is the only case here that re-checks helper flags when it runs. When they
                // fail, it returns false, and nothing is recorded or cleared.
                if (m_helper.m_bSel && m_helper.m_bSheetNotProtected) {
                    fireUndoableRegionEdit(id);
                    // The local clear method passes this flag to Action.clearRange for every
                    // selected area. The next case passes 1, and the case after it goes through
                    // the helper's clearRange with 6 instead.
                    clear((short) 7);
                } else {
                    rc = false;
                }
                break;
            }
            case 1073742065:
                fireUndoableRegionEdit(id);
                clear((short) 1);
                break;
            case 1073742066:
                fireUndoableRegionEdit(id);
                m_helper.clearRange((short) 6);
                break;
            case 1073742067:
                showDialog(DeleteDlg.class);
                break;
            case 1073742068:
                fireUndoableSheetEdit(id);
                // The three deleteRange variants are made visible by updateCommandUI only for a
                // matching whole-row or whole-column state of the selection.
                m_helper.deleteRange((short) 2);
                break;
            case 1073742069:
                fireUndoableSheetEdit(id);
                m_helper.deleteRange((short) 3);
                break;
            case 1073742070:
                fireUndoableSheetEdit(id);
                m_helper.deleteRange((short) 4);
                break;
            case 1073742071:
                // Deleting or inserting a sheet records a global edit rather than a sheet edit.
                fireUndoableGlobalEdit(id);
                jBook().deleteSheet();
                break;
            case 1073742072:
                showDialog(MoveOrCopySheetDlg.class);
                break;
            case 1073742073:
                showDialog(FindDlg.class);
                break;
            case 1073742074:
                showDialog(ReplaceDlg.class);
                break;
            case 1073742075:
                showDialog(GotoDlg.class);
                break;
            case 1073742077:
                bookViewInfo().setShowEditBar(!bookViewInfo().isShowEditBar());
                break;
            case 1073742079:
                // Each zoom preset records a non-cell edit and then sets a fixed view scale.
                // updateCommandUI checks the preset whose value equals the helper's m_nZoom.
                fireUndoableNonCellEdit(id, false);
                bookModel().setViewScale(25);
                break;
            case 1073742080:
                fireUndoableNonCellEdit(id, false);
                bookModel().setViewScale(50);
                break;
            case 1073742081:
                fireUndoableNonCellEdit(id, false);
                bookModel().setViewScale(75);
                break;
            case 1073742082:
                fireUndoableNonCellEdit(id, false);
                bookModel().setViewScale(100);
                break;
            case 1073742083:
                fireUndoableNonCellEdit(id, false);
                bookModel().setViewScale(200);
                break;
            case 1073742086:
                showDialog(InsertDlg.class);
                break;
            case 1073742087:
                fireUndoableSheetEdit(id);
                m_helper.insertRange((short) 3);
                break;
            case 1073742088:
                fireUndoableSheetEdit(id);
                m_helper.insertRange((short) 4);
                break;
            case 1073742089: {
                fireUndoableGlobalEdit(id);
                jBook().insertSheet();
                break;
            }
            // Toggles the page break at the active cell.
            case 1073742091: {
                // isPageBreakSelected decides the direction. Removal drops both the column break
                // and the row break at the active cell. Adding skips row 0 and column 0. For
                // example, an active cell at row 0, column 3 adds only a column break at 3.
                PrintInfo pi = sheet().getPrintInfo();
                if (isPageBreakSelected()) {
                    // The three-argument overload formats the command's presentation text with a
                    // second resource string. This gives the removal and the insertion different
                    // undo names.
                    fireUndoableNonCellEdit(id, 1073742215, false);
                    pi.getColBreaks().remove(activeCol());
                    pi.getRowBreaks().remove(activeRow());
                } else {
                    fireUndoableNonCellEdit(id, 1073742214, false);
                    if (activeRow() > 0) {
                        pi.getRowBreaks().add(activeRow());
                    }
                    if (activeCol() > 0) {
                        pi.getColBreaks().add(activeCol());
                    }
                }
                break;
            }
            case 1073742092:
                showDialog(DefinedNameTabDlg.class);
                break;
            case 1073742093:
                showDialog(HyperlinkDlg.class);
                break;
            case 1073742095:
                showDialog(FormatCellsDlg.class);
                break;
            case 1073742096:
                // This dialog is constructed directly over jBook() rather than passed as a class.
                showDialog(new FormatObjectDlg(jBook()));
                break;
            case 1073742098:
                showDialog(RowHeightDlg.class);
                break;
            case 1073742099:
                fireUndoableRegionEdit(id);
                m_helper.hide(true, true);
                break;
            case 1073742100:
                fireUndoableRegionEdit(id);
                m_helper.hide(true, false);
                break;
            case 1073742101:
                showDialog(DefRowHeightDlg.class);
                break;
            case 1073742103:
                showDialog(ColWidthDlg.class);
                break;
            case 1073742104: {
                // The sheet is fetched before the edit is fired. Automatic column width is then
                // applied across the whole selection.
                SheetImpl sheet = sheet();
                fireUndoableRegionEdit(id);
                ssView().setColumnWidthAuto(sheet, selection());
                break;
            }
            case 1073742105:
                fireUndoableRegionEdit(id);
                m_helper.hide(false, true);
                break;
            case 1073742106:
                fireUndoableRegionEdit(id);
                m_helper.hide(false, false);
                break;
            case 1073742107:
                showDialog(DefColWidthDlg.class);
                break;
            case 1073742109:
                showDialog(SheetVisibilityDlg.class);
                break;
            case 1073742110:
                showDialog(FormatSheetDlg.class);
                break;
            case 1073742111:
                showDialog(FormatConditionalDlg.class);
                break;
            case 1073742112:
                showDialog(DefFontDlg.class);
                break;
            case 1073742113:
                showDialog(ThemePickerDlg.class);
                break;
            case 1073742114:
                // This case and the last case both invalidate first. This one then calls recalc,
                // and the other calls forceRecalc.
                book().invalidateRecalc();
                book().recalc();
                break;
            case 1073742116:
                showDialog(ProtectSheetDlg.class);
                break;
            case 1073742117:
                showDialog(ProtectWorkbookDlg.class);
                break;
            case 1073742118: {
                // The dialog gets the document's own options object. Only when it reports a
                // modification are a message shown, the same object written back to the document,
                // and the editor marked modified.
                DocumentSaveOptions saveOptions = jBook().getDocument().getDocumentSaveOptions();
                ProtectFileTabDlg dialog =
                    new ProtectFileTabDlg(getFrame(), saveOptions);
                dialog.setVisible(true);
                if (dialog.isModified()) {
                    m_editor.showMessage(getRscString(1073741990));
                    jBook().getDocument().setDocumentSaveOptions(saveOptions);
                    m_editor.addModified();
                }
                // Runs whether or not the options changed.
                getFrame().update4Children(m_editor, false);
                break;
            }
            case 1073742119:
                // Handled with no action, and updateCommandUI always hides this item.
                break;
            case 1073742120:
                showDialog(OptionsDlg.class);
                break;
            case 1073742135:
                showDialog(SortDlg.class);
                break;
            case 1073742137: {
                // If the sheet has no auto filter, one is created over the selected range;
                // otherwise the existing one is stopped. Filter changes record no undoable edit,
                // and the undo history is cleared instead.
                View view = jBook().getSSView();
                AutoFilter af = view.getSheet().getAutoFilter();
                if (af == null) {
                    view.getSelectedRange(null).autoFilter();
                } else {
                    af.stop();
                }
                clearUndos();
                break;
            }
            case 1073742138: {
                View view = jBook().getSSView();
                view.getSheet().showAllData();
                clearUndos();
                break;
            }
            case 1073742139:
                showDialog(AdvancedFilterDlg.class);
                break;
            // Outline level adjusting.
            case 1073742141:
            case 1073742142:
            case 1073742143: {
                // For example, id 1073742141 passes depth 1 with collapsed set, the next id passes
                // depth -1 with collapsed set, and the third passes depth 0 without collapse.
                int depth;
                boolean collapsed;
                // Collapsed property is set only for non-zero levels.
                if (id == 1073742143) {
                    depth = 0;
                    collapsed = false;
                } else {
                    depth = (id == 1073742141) ? 1 : -1;
                    collapsed = true;
                }
                fireUndoableRegionEdit(id);
                // Uses the sheet view info's selection. Whole-row areas set row levels and
                // whole-column areas set column levels. A whole-sheet area is both, so it sets
                // both, and ordinary blocks are ignored.
                Selection s = sheetViewInfo().getSelection();
                for (int nArea = 0; nArea < s.getAreaCount(); ++nArea) {
                    TAreaConst area = s.getAreaConst(nArea);
                    if (area.isWholeRows()) {
                        sheet().setRowOutlineLevel(area.getRow1(), area.getRow2(), depth, collapsed);
                    }
                    if (area.isWholeCols()) {
                        sheet().setColOutlineLevel(area.getCol1(), area.getCol2(), depth, collapsed);
                    }
                }
                break;
            }
            case 1073742144:
                showDialog(OutlineOptionsDlg.class);
                break;
            case 1073742147:
                fireUndoableNonCellEdit(id, false);
                jBook().autoSplitView(true, true);
                break;
            case 1073742148:
                fireUndoableNonCellEdit(id, false);
                jBook().autoFreezePanes();
                break;
            case 1073742165:
                bookModel().filePrintPreview();
                break;
            case 1073742166:
                fireUndoableSheetEdit(id);
                // Both sort cases go through sort(), which requires exactly one selected area and
                // uses every column of it as a key.
                sort(true);
                break;
            case 1073742167:
                fireUndoableSheetEdit(id);
                sort(false);
                break;
            case 1073742169:
                // autoFilterControl throws SelectionException when several sheets or areas are
                // selected. In that case the clearUndos call below is never reached.
                autoFilterControl();
                clearUndos();
                break;
            case 1073742170:
            case 1073742177:
            case 1073742178:
            case 1073742188:
            case 1073742189:
            case 1073742191:
            case 1073742192:
            case 1073742193:
                // Each of these ids opens a picker or format popup, but only when the invoking
                // component is a toggle button. popup does nothing when the button has just been
                // deselected.
                if (c instanceof JToggleButton) {
                    popup(id, (JToggleButton) c);
                }
                break;
            case 1073742172:
                if (c instanceof CommandComboBox) {
                    CommandComboBox combo = (CommandComboBox) c;
                    // The selection may be a Typeface picked from the list or a String typed into
                    // the editor. Any other type changes nothing, but focus still returns to the
                    // book.
                    Object selected = combo.getSelectedItem();
                    if (selected instanceof com.f1j.drawing.paint.Typeface) {
                        SelectionFormat sf = getSelectionFormat();
                        sf.font().setTypeface((com.f1j.drawing.paint.Typeface) selected);
                        setSelectionFormat(sf);
                    } else if (selected instanceof String) {
                        SelectionFormat sf = getSelectionFormat();
                        sf.font().setName((String) selected);
                        setSelectionFormat(sf);
                    }
                    // Focus is moved back to the book between enterNoEvent and leaveNoEvent, so
                    // the combo is in its no-event state while it loses focus.
                    combo.enterNoEvent();
                    jBook().requestFocus();
                    combo.leaveNoEvent();
                }
                break;
            case 1073742173:
                if (c instanceof CommandComboBox) {
                    CommandComboBox combo = (CommandComboBox) c;
                    // Typed text that does not parse leaves size at 0. Only whole sizes from 1 to
                    // 409 inclusive are applied. For example, "10" sets 10 points, while "410",
                    // "abc" or "10.5" leave the format unchanged.
                    String s = combo.getSelectedText();
                    if (s != null) {
                        int size = 0;
                        try {
                            size = Integer.parseInt(s + "");
                        } catch (NumberFormatException e) {
                            // Ignored
                        }
                        if (size >= 1 && size <= 409) {
                            SelectionFormat sf = getSelectionFormat();
                            sf.font().setSizePoints(size);
                            setSelectionFormat(sf);
                        }
                    }
                    combo.enterNoEvent();
                    jBook().requestFocus();
                    combo.leaveNoEvent();
                }
                break;
            case 1073742174: {
                SelectionFormat sf = getSelectionFormat();
                FontFormat f = sf.font();
                // Font toggles change the cached selection format and apply it through the book
                // model, without recording an undoable edit here.
                f.setBold(!f.isBold());
                setSelectionFormat(sf);
                break;
            }
            case 1073742175: {
                SelectionFormat sf = getSelectionFormat();
                FontFormat f = sf.font();
                f.setItalic(!f.isItalic());
                setSelectionFormat(sf);
                break;
            }
            case 1073742176: {
                SelectionFormat sf = getSelectionFormat();
                FontFormat f = sf.font();
                // A single underline becomes none, and any other underline value, other underline
                // kinds included, becomes single.
                if (f.getUnderline() == FontFormat.eUnderlineSingle) {
                    f.setUnderline(FontFormat.eUnderlineNone);
                } else {
                    f.setUnderline(FontFormat.eUnderlineSingle);
                }
                setSelectionFormat(sf);
                break;
            }
            // Indent
            case 1073742179:
                // The indent is decremented only above 0 and incremented only below 250, so it
                // stays within 0 to 250. For example, at level 250 the increase command changes
                // nothing and applies nothing.
                if (isSelectionFormatUsed()) {
                    SelectionFormat sf = getSelectionFormat();
                    AlignFormat af = (AlignFormat) sf.align();
                    int indentLevel = af.getIndent();
                    if (indentLevel > 0) {
                        af.setIndent(indentLevel - 1);
                        setSelectionFormat(sf);
                    }
                }
                break;
            case 1073742180:
                if (isSelectionFormatUsed()) {
                    SelectionFormat sf = getSelectionFormat();
                    AlignFormat af = (AlignFormat) sf.align();
                    int indentLevel = af.getIndent();
                    if (indentLevel < 250) {
                        af.setIndent(indentLevel + 1);
                        setSelectionFormat(sf);
                    }
                }
                break;
            case 1073742181: {
                com.f1j.paint.AlignFormat af;
                SelectionFormat sf = getSelectionFormat();
                af = sf.align();
                // Clicking the button again reverts to general alignment, but only when the cell
                // format is in use and the current alignment is already left. For example, two
                // clicks give left, then general.
                if (isCellFormatUsed()
                    && af.getHorizontalAlignment() == com.f1j.paint.AlignFormat.eHorizontalLeft) {
                    af.setHorizontalAlignment(AlignFormat.eHorizontalGeneral);
                } else {
                    af.setHorizontalAlignment(com.f1j.paint.AlignFormat.eHorizontalLeft);
                }
                setSelectionFormat(sf);
                break;
            }
            case 1073742182: {
                com.f1j.paint.AlignFormat af;
                SelectionFormat sf = getSelectionFormat();
                af = sf.align();
                if (isCellFormatUsed()
                    && af.getHorizontalAlignment() == com.f1j.paint.AlignFormat.eHorizontalCenter) {
                    af.setHorizontalAlignment(AlignFormat.eHorizontalGeneral);
                } else {
                    af.setHorizontalAlignment(com.f1j.paint.AlignFormat.eHorizontalCenter);
                }
                setSelectionFormat(sf);
                break;
            }
            case 1073742183: {
                com.f1j.paint.AlignFormat af;
                SelectionFormat sf = getSelectionFormat();
                af = sf.align();
                if (isCellFormatUsed()
                    && af.getHorizontalAlignment() == com.f1j.paint.AlignFormat.eHorizontalRight) {
                    af.setHorizontalAlignment(AlignFormat.eHorizontalGeneral);
                } else {
                    af.setHorizontalAlignment(com.f1j.paint.AlignFormat.eHorizontalRight);
                }
                setSelectionFormat(sf);
                break;
            }
            case 1073742184: {
                boolean mayMerge = true;
                // The merge flag on the cached cell format is flipped first, so
                // wouldMergedCellsLoseData tests the new state. If data would be lost, the user is
                // asked, and answering No leaves the book unchanged with no edit recorded.
                CellFormat cf = getCellFormat();
                AlignFormat af = cf.align();
                af.setMergeCells(!af.isMergeCells());
                if (cf.wouldMergedCellsLoseData(action())) {
                    mayMerge = m_editor.showConfirm(getRscString(1073741928),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                }
                if (mayMerge) {
                    fireUndoableRegionEdit(id);
                    // Merging centers the text horizontally, and unmerging sets general alignment.
                    // Both are applied with the merge flag in one setCellFormats call.
                    af.setHorizontalAlignment(af.isMergeCells() ? AlignFormat.eHorizontalCenter
                        : AlignFormat.eHorizontalGeneral);
                    cf.setCellFormats(action());
                }
                break;
            }
            case 1073742185: {
                SelectionFormat sf = getSelectionFormat();
                com.f1j.paint.AlignFormat af = sf.align();
                // A left-to-right order reverts to context, and anything else becomes
                // left-to-right. The next case mirrors this for right-to-left.
                if (af.getReadingOrder() == com.f1j.paint.AlignFormat.eReadingOrderLeftToRight) {
                    af.setReadingOrder(com.f1j.paint.AlignFormat.eReadingOrderContext);
                } else {
                    af.setReadingOrder(com.f1j.paint.AlignFormat.eReadingOrderLeftToRight);
                }
                setSelectionFormat(sf);
                break;
            }
            case 1073742186: {
                SelectionFormat sf = getSelectionFormat();
                com.f1j.paint.AlignFormat af = sf.align();
                if (af.getReadingOrder() == com.f1j.paint.AlignFormat.eReadingOrderRightToLeft) {
                    af.setReadingOrder(com.f1j.paint.AlignFormat.eReadingOrderContext);
                } else {
                    af.setReadingOrder(com.f1j.paint.AlignFormat.eReadingOrderRightToLeft);
                }
                setSelectionFormat(sf);
                break;
            }
            case 1073742187: {
                fireUndoableNonCellEdit(id, false);
                // Toggles sheet direction from the helper's cached m_bSheetRtl, which
                // updateCommandUI also shows as the checked state.
                bookModel().setRightToLeft(!m_helper.m_bSheetRtl);
                break;
            }
            // Euro accounting number format.
            case 1073742190: {
                Group g = DesignFrame.getGroup();
                BasicLocaleInfo li = g.getBasicLocaleInfo();
                // The currency info is cloned with the euro sign and two decimals. The last
                // argument is 1 when the locale's first currency entry places its symbol on the
                // right, and 2 otherwise.
                BasicLocaleInfo nli = li.cloneCurrency(
                    new StringToken(g, "\u20ac"),
                    2,
                    true,
                    true,
                    li.m_currencySymbolOnRight[0] ? 1 : 2);
                // Builds a four-section format code, positive;negative;zero;text. Each number
                // section wraps "#,##0.00" in the clone's prefix and suffix. The zero section puts
                // an escaped dash and two "?" placeholders between the positive prefix and suffix.
                // The text section wraps "@" in the accounting alignment affixes.
                CharBuffer buffer = new CharBuffer(nli.getPosPrefix(true, true));
                buffer.append("#,##0.00");
                buffer.append(nli.getPosSuffix(true, true));
                buffer.append(';');
                buffer.append(nli.getNegPrefix(true, true));
                buffer.append("#,##0.00");
                buffer.append(nli.getNegSuffix(true, true));
                buffer.append(';');
                buffer.append(nli.getPosPrefix(true, true));
                buffer.append('\\');
                buffer.append('-');
                buffer.append('?');
                buffer.append('?');
                buffer.append(nli.getPosSuffix(true, true));
                buffer.append(';');
                buffer.append(nli.getAccountingAlignPrefix());
                buffer.append('@');
                buffer.append(nli.getAccountingAlignSuffix());
                // The pattern uses ',' for grouping and '.' for decimals, and it is parsed with
                // the locale info held in eng rather than with the locale the affixes came from.
                BasicLocaleInfo eng = g.getBasicLocaleInfo(1610612736);
                CellFormat cf = getCellFormat();
                cf.setValueFormat(buffer.toString(), eng);
                // The undo name comes from a resource string rather than from the command id. The
                // edit is fired after the cached format is updated but before setCellFormats
                // writes it to the book.
                fireUndoableRegionEdit(getRscString(1073742199));
                cf.setCellFormats(action());
                break;
            }
            case 1073742200: {
                // Hyperlinks are removed from the active cell only, passed as a one-cell range.
                fireUndoableRegionEdit(id);
                int row = ssView().getActiveRow();
                int col = ssView().getActiveCol();
                sheet().removeHyperlinks(row, col, row, col);
                break;
            }
            case 1073742201:
                fireUndoableNonCellEdit(id, false);
                jBook().setShowFormulas(!jBook().isShowFormulas());
                break;
            case 1073742433:
                book().invalidateRecalc();
                book().forceRecalc();
                break;
            default:
                rc = false;
        }
        return rc;
    }

    /**
     * Fills in the CommandUI for the id and returns true only when the id is known and the item
     * ends up both enabled and visible. A case changes only the fields it assigns, so every other
     * field keeps the value cui already held.
     */
    boolean updateCommandUI(CommandUI cui, Component c) {
        boolean bHandled = true;
        switch (cui.m_nID) {
            case 1073742038:
            case 1073742039:
            case 1073742040:
            case 1073742118:
                // These four are always enabled.
                cui.m_bEnabled = true;
                break;
            case 1073742041:
                cui.m_bEnabled = m_editor.getDesignEditor().hasView();
                break;
            case 1073742043:
                cui.m_bEnabled = !m_helper.m_bIsEditingCell;
                break;
            case 1073742045:
            case 1073742046:
            case 1073742048:
            case 1073742049:
                // The print-area and print-title commands need a cell or header selection and no
                // cell being edited.
                cui.m_bEnabled = (m_helper.m_bSel || m_helper.m_bSelHeader) && !m_helper.m_bIsEditingCell;
                break;
            case 1073742051:
            case 1073742165:
                cui.m_bEnabled = !m_helper.m_bIsEditingCell;
                break;
            case 1073742053: {
                // Undo is updated only when undoable edits are wanted and the design editor is
                // absent or not exclusive; otherwise m_bEnabled is left untouched. The text is
                // m_multiText[0] when there is no presentation name, or m_multiText[1] formatted
                // with that name.
                if (wantsUndoableEdit()) {
                    Editor ur = getDesign();
                    if (ur == null || !ur.wantsExclusive()) {
                        com.f1j.swing.tools.UndoManager undoMm = undoManager().getUndoManager();
                        if (cui.m_multiText != null) {
                            String s = undoMm.getPresentationNameForUndo();
                            cui.m_strText = (s == null) ? cui.m_multiText[0]
                                : RscBase.formatString(cui.m_multiText[1], s);
                        }
                        cui.m_bEnabled = undoMm.canUndo();
                    }
                }
                break;
            }
            case 1073742054: {
                if (wantsUndoableEdit()) {
                    Editor ur = getDesign();
                    if (ur == null || !ur.wantsExclusive()) {
                        com.f1j.swing.tools.UndoManager undoMm = undoManager().getUndoManager();
                        if (cui.m_multiText != null) {
                            String s = undoMm.getPresentationNameForRedo();
                            cui.m_strText = (s == null) ? cui.m_multiText[0]
                                : RscBase.formatString(cui.m_multiText[1], s);
                        }
                        cui.m_bEnabled = undoMm.canRedo();
                    }
                }
                break;
            }
            case 1073742055: {
                // The book queries run under the lock, and finally releases it even if the query
                // throws.
                getLock();
                try {
                    cui.m_bEnabled = !m_helper.m_bChartSheet && jBook().canEditCut();
                } finally {
                    releaseLock();
                }
                break;
            }
            case 1073742056: {
                getLock();
                try {
                    cui.m_bEnabled = !m_helper.m_bChartSheet && jBook().canEditCopy();
                } finally {
                    releaseLock();
                }
                break;
            }
            case 1073742057: {
                getLock();
                try {
                    cui.m_bEnabled = !m_helper.m_bChartSheet && jBook().canEditPaste();
                } finally {
                    releaseLock();
                }
                break;
            }
            case 1073742058: {
                getLock();
                try {
                    cui.m_bEnabled = !m_helper.m_bChartSheet && jBook().canEditPasteSpecial();
                } finally {
                    releaseLock();
                }
                break;
            }
            case 1073742059:
                // Format painting needs one selected area and a cell format in use. The checked
                // state mirrors the controller's mode.
                cui.m_bEnabled = m_helper.m_bOneSel && isCellFormatUsed();
                cui.m_bChecked = controller().isFormatPaintMode();
                break;
            case 1073742061:
            case 1073742062:
                cui.m_bEnabled = m_helper.m_bSheetNotProtected && m_helper.m_bOneSel && !m_helper.m_bIsEditingCell;
                break;
            case 1073742064:
                cui.m_bEnabled = m_helper.m_bSel && m_helper.m_bSheetNotProtected;
                break;
            case 1073742065: {
                cui.m_bEnabled = m_helper.m_bSel && isCellFormatUsed() && !m_helper.m_bIsEditingCell;
                break;
            }
            case 1073742066:
                cui.m_bEnabled = m_helper.m_bSel && m_helper.m_bSheetNotProtected && !m_helper.m_bIsEditingCell;
                break;
            case 1073742067:
                cui.m_bEnabled = m_helper.m_bSheetNotProtected && m_helper.m_bOneSel
                    && !m_helper.m_bIsEditingCell;
                // With the visibility rules of the next three cases, exactly one of the four
                // delete items is visible: this one for ordinary blocks, and the others for
                // whole-sheet, whole-row or whole-column selections.
                cui.m_bVisible = !m_helper.m_bWholeRowSel && !m_helper.m_bWholeColSel;
                break;
            case 1073742068:
                cui.m_bEnabled = m_helper.isAllowedSheetAction(256)
                    && m_helper.isAllowedSheetAction(512)
                    && m_helper.m_bOneSel && !m_helper.m_bIsEditingCell;
                cui.m_bVisible = m_helper.m_bWholeColSel && m_helper.m_bWholeRowSel;
                break;
            case 1073742069:
                cui.m_bEnabled = m_helper.isAllowedSheetAction(512)
                    && m_helper.m_bOneSel && !m_helper.m_bIsEditingCell;
                cui.m_bVisible = m_helper.m_bWholeRowSel && !m_helper.m_bWholeColSel;
                break;
            case 1073742070:
                cui.m_bEnabled = m_helper.isAllowedSheetAction(256)
                    && m_helper.m_bOneSel && !m_helper.m_bIsEditingCell;
                cui.m_bVisible = m_helper.m_bWholeColSel && !m_helper.m_bWholeRowSel;
                break;
            case 1073742071:
                cui.m_bEnabled = !m_helper.isProhibitedBookAction(Integer.MIN_VALUE);
                break;
            case 1073742072:
                cui.m_bEnabled = !m_helper.isProhibitedBookAction(Integer.MIN_VALUE);
                break;
            case 1073742073:
                cui.m_bEnabled = m_helper.m_bSel;
                break;
            case 1073742074:
            case 1073742092:
                cui.m_bEnabled = m_helper.m_bSel &&
                    m_helper.m_bSheetNotProtected && !m_helper.m_bIsEditingCell;
                break;
            case 1073742075:
                cui.m_bEnabled = !m_helper.m_bChartSheet;
                break;
            case 1073742077:
                getLock();
                try {
                    cui.m_bEnabled = true;
                    cui.m_bChecked = bookViewInfo().isShowEditBar();
                } finally {
                    releaseLock();
                }
                break;
            case 1073742079:
                cui.m_bEnabled = m_helper.m_bZoom && !m_helper.m_bIsEditingCell;
                // Each zoom item is checked only when the helper's cached zoom equals its exact
                // preset. A custom zoom such as 150 checks none of them.
                cui.m_bChecked = m_helper.m_nZoom == 25;
                break;
            case 1073742080:
                cui.m_bEnabled = m_helper.m_bZoom && !m_helper.m_bIsEditingCell;
                cui.m_bChecked = m_helper.m_nZoom == 50;
                break;
            case 1073742081:
                cui.m_bEnabled = m_helper.m_bZoom && !m_helper.m_bIsEditingCell;
                cui.m_bChecked = m_helper.m_nZoom == 75;
                break;
            case 1073742082:
                cui.m_bEnabled = m_helper.m_bZoom && !m_helper.m_bIsEditingCell;
                cui.m_bChecked = m_helper.m_nZoom == 100;
                break;
            case 1073742083:
                cui.m_bEnabled = m_helper.m_bZoom && !m_helper.m_bIsEditingCell;
                cui.m_bChecked = m_helper.m_nZoom == 200;
                break;
            case 1073742086:
                cui.m_bEnabled = m_helper.m_bSheetNotProtected && m_helper.m_bOneSel
                    && !m_helper.m_bIsEditingCell;
                cui.m_bVisible = !m_helper.m_bWholeRowSel && !m_helper.m_bWholeColSel;
                break;
            case 1073742087:
                cui.m_bEnabled = m_helper.isAllowedSheetAction(64) && m_helper.m_bOneSel
                    && !m_helper.m_bWholeColSel && !m_helper.m_bIsEditingCell;
                break;
            case 1073742088:
                cui.m_bEnabled = m_helper.isAllowedSheetAction(32) && m_helper.m_bOneSel
                    && !m_helper.m_bWholeRowSel && !m_helper.m_bIsEditingCell;
                break;
            case 1073742089:
                cui.m_bEnabled = !m_helper.m_bIsEditingCell && !m_helper.isProhibitedBookAction(Integer.MIN_VALUE);
                break;
            case 1073742091:
                cui.m_bEnabled = m_helper.m_bOneSel && !m_helper.m_bIsEditingCell;
                // The lock covers isPageBreakSelected, which reads the selection and the sheet's
                // print info. The text becomes m_multiText[1] when a break is selected, and
                // m_multiText[0] otherwise.
                if (cui.m_multiText != null) {
                    getLock();
                    try {
                        cui.m_strText = cui.m_multiText[isPageBreakSelected() ? 1 : 0];
                    } finally {
                        releaseLock();
                    }
                }
                break;
            case 1073742093:
                cui.m_bEnabled = m_helper.m_bSel && m_helper.m_bOneSel && m_helper.isAllowedSheetAction(128)
                    && !m_helper.m_bIsEditingCell;
                break;
            case 1073742095:
                cui.m_bVisible = m_helper.m_bSel || m_helper.m_bSelHeader;
                cui.m_bEnabled = isCellFormatUsed();
                break;
            case 1073742096:
                // Enabled and visible are set together. The text is formatted from the selected
                // shapes' description even when the item is disabled.
                cui.m_bEnabled = cui.m_bVisible = m_helper.m_bObjSel && !m_helper.m_bChartSheet;
                cui.m_strText = formatRscString(1073742163, drawing().getSelectedShapes().getDescription());
                break;
            case 1073742098:
            case 1073742099:
            case 1073742100:
                cui.m_bEnabled = m_helper.m_bSel && m_helper.isAllowedSheetAction(16)
                    && !m_helper.m_bIsEditingCell;
                break;
            case 1073742101:
                cui.m_bEnabled = m_helper.isAllowedSheetAction(16)
                    && !m_helper.m_bChartSheet;
                break;
            case 1073742103:
            case 1073742105:
            case 1073742106:
                cui.m_bEnabled = m_helper.m_bSel && m_helper.isAllowedSheetAction(8)
                    && !m_helper.m_bIsEditingCell;
                break;
            case 1073742104:
                cui.m_bEnabled = m_helper.m_bSel && m_helper.isAllowedSheetAction(8)
                    && !m_helper.m_bIsEditingCell;
                break;
            case 1073742107:
                cui.m_bEnabled = m_helper.isAllowedSheetAction(8) && !m_helper.m_bChartSheet;
                break;
            case 1073742109:
                // Sheet visibility needs more than one sheet and an unprotected book.
                cui.m_bEnabled = (m_helper.m_nSheets > 1) && m_helper.m_bBookNotProtected;
                break;
            case 1073742110:
            case 1073742201:
                cui.m_bEnabled = m_helper.m_bSheetNotProtected && !m_helper.m_bChartSheet;
                break;
            case 1073742111:
                cui.m_bEnabled = m_helper.m_bSel && isCellFormatUsed() && !m_helper.m_bIsEditingCell
                    && m_helper.isAllowedSheetAction(4);
                break;
            case 1073742112:
            case 1073742113:
            case 1073742120:
            case 1073742170:
                cui.m_bEnabled = m_helper.m_bSheetNotProtected;
                break;
            case 1073742114:
            case 1073742433:
                cui.m_bEnabled = !m_helper.m_bIsEditingCell;
                break;
            case 1073742116:
                cui.m_bEnabled = (m_helper.m_nSelSheets == 1) && !m_helper.m_bIsEditing && !m_helper.isPreviewMode();
                // The text index follows protection: [0] while the sheet is unprotected, and [1]
                // once it is protected. The next case does the same for the book.
                cui.m_strText = cui.m_multiText[m_helper.m_bSheetNotProtected ? 0 : 1];
                break;
            case 1073742117:
                cui.m_bEnabled = !m_helper.m_bIsEditing && !m_helper.isPreviewMode();
                cui.m_strText = cui.m_multiText[m_helper.m_bBookNotProtected ? 0 : 1];
                break;
            case 1073742119:
                // Always hidden, to match the empty handler in onCommand.
                cui.m_bVisible = false;
                break;
            case 1073742135:
            case 1073742166:
            case 1073742167:
                cui.m_bEnabled = m_helper.isAllowedSheetAction(2048)
                    && m_helper.m_bOneSel && !m_helper.m_bIsEditingCell;
                break;
            case 1073742137:
                // The checked state shows whether the sheet has an auto filter, then control falls
                // through to the shared enable rule below.
                cui.m_bChecked = jBook().getSSView().getSheet().hasAutoFilter();
                // Falls through.
            case 1073742139:
                cui.m_bEnabled = m_helper.m_bSel && !m_helper.m_bIsEditingCell && !m_helper.m_bIsPivotRangeSelected
                    && (m_helper.m_nSelSheets <= 1) && m_helper.m_bSheetNotProtected;
                break;
            case 1073742138: {
                View view = jBook().getSSView();
                // Showing all data is enabled only while the sheet is filtering, on at most one
                // selected sheet.
                cui.m_bEnabled = m_helper.m_bSheetNotProtected && !m_helper.m_bIsEditingCell
                    && (view.getSelection().getSheetCount() <= 1)
                    && view.getSheet().isFiltering();
                break;
            }
            case 1073742141:
            case 1073742142:
            case 1073742143:
                // Outline levels need whole-row or whole-column selections, matching the area
                // tests in onCommand.
                cui.m_bEnabled = (m_helper.m_bWholeRowSel || m_helper.m_bWholeColSel) && m_helper.m_bSheetNotProtected;
                break;
            case 1073742144:
                cui.m_bEnabled = m_helper.m_bSheetNotProtected && !m_helper.m_bChartSheet;
                break;
            case 1073742147:
                cui.m_bVisible = !m_helper.m_bChartSheet;
                cui.m_bEnabled = true;
                // Uses m_multiText[1] while the view is split, and m_multiText[0] otherwise.
                cui.m_strText = cui.m_multiText[m_helper.m_bIsSplitView ? 1 : 0];
                break;
            case 1073742148:
                cui.m_bVisible = !m_helper.m_bChartSheet;
                cui.m_bEnabled = true;
                if (cui.m_multiText != null) {
                    cui.m_strText = cui.m_multiText[jBook().isFrozenPanes() ? 1 : 0];
                }
                break;
            case 1073742169:
                cui.m_bEnabled = m_helper.m_bSel && m_helper.isAllowedSheetAction(4096)
                    && !m_helper.m_bIsPivotRangeSelected && !m_helper.m_bIsEditingCell
                    && (m_helper.m_nSelSheets <= 1) && m_helper.m_bSheetNotProtected;
                break;
            case 1073742172: {
                // The combo list is replaced only when hasNewFonts finds a difference, so
                // unchanged font lists are not rebuilt on each refresh. An index of -2 with
                // m_strText shows a name that is not in the list, and -1 is set when c is not a
                // combo.
                CommandComboBox combo = (c instanceof CommandComboBox) ? (CommandComboBox) c : null;
                if (combo != null) {
                    combo.setComparator(new ComparableComparator());
                    if (isSelectionFormatUsed()) {
                        Typeface[] fonts = getSelectionFormat().font().getAvailableTypefaces();
                        if (hasNewFonts(fonts, combo)) {
                            combo.setItems(fonts);
                        }
                    }
                    cui.m_bEnabled = isSelectionFormatUsed() && getSelectionFormat().font().isUsed(FontFormat.eName)
                        && m_helper.isAllowedSheetAction(4);
                    if (cui.m_bEnabled) {
                        assert combo.getItemCount() > 0;
                        cui.m_nIndex = combo.findItem(getSelectionFormat().font().getTypeface());
                        // If the font is not in the list, show its name as text.
                        if (cui.m_nIndex < 0) {
                            String name = getSelectionFormat().font().getName();
                            cui.m_strText = (name == null) ? "" : name;
                            cui.m_nIndex = -2;
                        }
                    }
                } else {
                    cui.m_nIndex = -1;
                }
                break;
            }
            case 1073742173: {
                CommandComboBox combo = (c instanceof CommandComboBox) ? (CommandComboBox) c : null;
                if (combo != null && combo.getItemCount() == 0) {
                    // Five sizes from 8 to 12, eight even sizes from 14 to 28, and 36, 48 and 72
                    // make sixteen entries, matching the array. The list is filled only once,
                    // while the combo is empty.
                    Object[] sizes = new Object[16];
                    int count = 0;
                    for (int i = 8; i <= 12; ++i) {
                        sizes[count++] = Integer.toString(i);
                    }
                    for (int i = 14; i <= 28; i += 2) {
                        sizes[count++] = Integer.toString(i);
                    }
                    sizes[count++] = "36";
                    sizes[count++] = "48";
                    sizes[count++] = "72";
                    assert (count == sizes.length);
                    combo.addItems(sizes);
                    Component editor = combo.getEditor().getEditorComponent();
                    if (editor instanceof JTextField) {
                        ((JTextField) editor).setColumns(3);
                    }
                }
                cui.m_bEnabled = isSelectionFormatUsed() && getSelectionFormat().font().isUsed(FontFormat.eSize)
                    && m_helper.isAllowedSheetAction(4);
                if (cui.m_bEnabled && combo != null) {
                    assert (combo.getItemCount() > 0);
                    // The point size is truncated to an int before lookup. For example, 10.5
                    // points looks up "10".
                    String s = Integer.toString((int) getSelectionFormat().font().getSizePoints());
                    cui.m_nIndex = combo.findItem(s);
                    if (cui.m_nIndex < 0) {
                        // If the size is not in the list, show it as text.
                        cui.m_strText = (s == null) ? "" : s;
                        cui.m_nIndex = -2;
                    }
                } else {
                    cui.m_nIndex = -1;
                }
                break;
            }
            case 1073742174:
                if (isSelectionFormatUsed() && m_helper.isAllowedSheetAction(4)) {
                    FontFormat f = getSelectionFormat().font();
                    // Enabled only when the bold attribute is in use for the selection format, and
                    // checked only when enabled and bold. Italic and underline follow the same
                    // pattern.
                    cui.m_bEnabled = f.isUsed(FontFormat.eBold);
                    cui.m_bChecked = cui.m_bEnabled && f.isBold();
                } else {
                    cui.m_bChecked = false;
                    cui.m_bEnabled = false;
                }
                break;
            case 1073742175:
                if (isSelectionFormatUsed() && m_helper.isAllowedSheetAction(4)) {
                    FontFormat f = getSelectionFormat().font();
                    cui.m_bEnabled = f.isUsed(FontFormat.eItalic);
                    cui.m_bChecked = cui.m_bEnabled && f.isItalic();
                } else {
                    cui.m_bChecked = false;
                    cui.m_bEnabled = false;
                }
                break;
            case 1073742176:
                if (isSelectionFormatUsed() && m_helper.isAllowedSheetAction(4)) {
                    FontFormat f = (getSelectionFormat()).font();
                    cui.m_bEnabled = f.isUsed(FontFormat.eUnderline);
                    cui.m_bChecked = cui.m_bEnabled && f.getUnderline() == FontFormat.eUnderlineSingle;
                } else {
                    cui.m_bChecked = false;
                    cui.m_bEnabled = false;
                }
                break;
            case 1073742177:
                cui.m_bEnabled = isSelectionFormatUsed() && getSelectionFormat().font().isUsed(FontFormat.eColor)
                    && m_helper.isAllowedSheetAction(4);
                break;
            case 1073742178:
                cui.m_bEnabled = isSelectionFormatUsed()
                    && getSelectionFormat().fill().isUsed(SelectionFillFormat.eSelectionFillColor)
                    && m_helper.isAllowedSheetAction(4);
                break;
            case 1073742179:
            case 1073742180:
                if (isSelectionFormatUsed() && m_helper.isAllowedSheetAction(4)) {
                    cui.m_bEnabled = getSelectionFormat().align().isUsed(AlignFormat.eIndent);
                } else {
                    cui.m_bEnabled = false;
                }
                break;
            case 1073742181:
            case 1073742182:
            case 1073742183:
                if (isSelectionFormatUsed() && m_helper.isAllowedSheetAction(4)) {
                    // Each alignment button is checked only for its own value. The left button's
                    // case also serves as the default.
                    com.f1j.paint.AlignFormat af = getSelectionFormat().align();
                    cui.m_bEnabled = af.isUsed(com.f1j.paint.AlignFormat.eHorizontalAlignment);
                    switch (cui.m_nID) {
                        case 1073742183:
                            cui.m_bChecked = cui.m_bEnabled
                                && (af.getHorizontalAlignment() == com.f1j.paint.AlignFormat.eHorizontalRight);
                            break;
                        case 1073742182:
                            cui.m_bChecked = cui.m_bEnabled
                                && (af.getHorizontalAlignment() == com.f1j.paint.AlignFormat.eHorizontalCenter);
                            break;
                        case 1073742181:
                            // Falls through.
                        default:
                            cui.m_bChecked = cui.m_bEnabled
                                && (af.getHorizontalAlignment() == com.f1j.paint.AlignFormat.eHorizontalLeft);
                            break;
                    }
                } else {
                    cui.m_bChecked = false;
                    cui.m_bEnabled = false;
                }
                break;
            case 1073742184:
                // Merging reads the cached cell format rather than the selection format, and it
                // also needs the helper's canMergeCells.
                if (m_helper.canMergeCells() && m_helper.isAllowedSheetAction(4)) {
                    AlignFormat af = getCellFormat().align();
                    cui.m_bEnabled = af.isUsed(AlignFormat.eMergeCells) && !m_helper.m_bIsEditingCell;
                    cui.m_bChecked = cui.m_bEnabled && af.isMergeCells();
                } else {
                    cui.m_bChecked = false;
                    cui.m_bEnabled = false;
                }
                break;
            case 1073742185:
                if (isSelectionFormatUsed()) {
                    com.f1j.paint.AlignFormat af = getSelectionFormat().align();
                    cui.m_bEnabled = af.isUsed(com.f1j.paint.AlignFormat.eReadingOrder);
                    cui.m_bChecked = cui.m_bEnabled
                        && (af.getReadingOrder() == com.f1j.paint.AlignFormat.eReadingOrderLeftToRight);
                } else {
                    cui.m_bChecked = false;
                    cui.m_bEnabled = false;
                }
                // checkBidi overrides m_bVisible, so these items can be enabled yet hidden.
                checkBidi(cui);
                break;
            case 1073742186:
                if (isSelectionFormatUsed()) {
                    com.f1j.paint.AlignFormat af = getSelectionFormat().align();
                    cui.m_bEnabled = af.isUsed(com.f1j.paint.AlignFormat.eReadingOrder);
                    cui.m_bChecked = cui.m_bEnabled
                        && (af.getReadingOrder() == com.f1j.paint.AlignFormat.eReadingOrderRightToLeft);
                } else {
                    cui.m_bChecked = false;
                    cui.m_bEnabled = false;
                }
                checkBidi(cui);
                break;
            case 1073742187:
                cui.m_bEnabled = true;
                cui.m_bChecked = m_helper.m_bSheetRtl;
                checkBidi(cui);
                break;
            case 1073742188: {
                cui.m_icon = getFrame().m_iconGeneralRDO;
                boolean b = isSelectionFormatUsed() && getSelectionFormat().number().isUsed(NumberFormat.eFormat)
                    && m_helper.isAllowedSheetAction(4);
                cui.m_bEnabled = b;
                break;
            }
            case 1073742189: {
                cui.m_icon = getFrame().m_iconCurrencyRDO;
                boolean b = isSelectionFormatUsed() && getSelectionFormat().number().isUsed(NumberFormat.eFormat)
                    && m_helper.isAllowedSheetAction(4);
                cui.m_bEnabled = b;
                break;
            }
            case 1073742190: {
                cui.m_bEnabled = m_helper.m_bSel && isCellFormatUsed() && m_helper.isAllowedSheetAction(4);
                Group g = DesignFrame.getGroup();
                // Visible when either the UI locale or the format locale is a euro country.
                cui.m_bVisible = Locale.isEuroCountry(g.getUILocale())
                    || Locale.isEuroCountry(g.getFormatLocale());
                break;
            }
            case 1073742191:
            case 1073742192:
            case 1073742193: {
                boolean b = isSelectionFormatUsed() && getSelectionFormat().number().isUsed(NumberFormat.eFormat)
                    && m_helper.isAllowedSheetAction(4);
                cui.m_bEnabled = b;
                break;
            }
            case 1073742200:
                // Enabled and visible only when a hyperlink is selected that is not a formula
                // hyperlink.
                cui.m_bEnabled = cui.m_bVisible = m_helper.m_bHyperlinkSel && !m_helper.m_bHyperlinkFormulaSel;
                break;
            default:
                bHandled = false;
        }
        return bHandled && cui.m_bEnabled && cui.m_bVisible;
    }

    /**
     * Reports a change when the counts differ, or when any font's toString is not found in the
     * combo. For example, an equal count with one renamed font returns true.
     */
    private boolean hasNewFonts(Typeface[] fonts, CommandComboBox combo) {
        if (fonts.length != combo.getItemCount()) {
            return true;
        }
        for (Typeface f : fonts) {
            if (combo.findItemByString(f.toString(), true) == -1) {
                return true;
            }
        }
        return false;
    }

    void updateCommandUIInfo() throws Throwable {
        // The flags and cached formats that updateCommandUI reads are refreshed here.
        m_helper.updateCommandUIInfo();
    }

    private Action action() {
        return controller().getAction();
    }

    private boolean isCellFormatUsed() {
        return m_helper.isCellFormatUsed();
    }

    private CellFormat getCellFormat() {
        // Returns the helper's cached format. Callers change it and then write it back with
        // setCellFormats.
        assert isCellFormatUsed();
        return m_helper.m_cellFormat;
    }

    private boolean isSelectionFormatUsed() {
        return m_helper.isSelectionFormatUsed();
    }

    private SelectionFormat getSelectionFormat() {
        assert isSelectionFormatUsed();
        // Returns the helper's cached selection format. Changes reach the book only through
        // setSelectionFormat.
        return m_helper.m_selectionFormat;
    }

    private void setSelectionFormat(SelectionFormat sf) {
        bookModel().setSelectionFormat(sf);
    }


    private void checkBidi(CommandUI cui) {
        // Visible only when bidirectional text is enabled and either the UI locale or the format
        // locale belongs to locale family 4. Otherwise it is hidden.
        if (Obj.isBiDirectionalText()) {
            Group g = DesignFrame.getGroup();
            cui.m_bVisible = (Locale.getFamily(g.getUILocale()) == 4) ||
                (Locale.getFamily(g.getFormatLocale()) == 4);
        } else {
            cui.m_bVisible = false;
        }
    }

    private void check4OnlyOneSelection() throws F1Exception {
        // Zero areas fail just like several, through throwException with code 14.
        if (selection().getAreaCount() != 1) {
            throwException((short) 14);
        }
    }

    /**
     * Turns on auto filtering if needed; when a single cell inside the filter
     * range is selected, filters its column by the cell's text.
     */
    private void autoFilterControl() throws F1Exception {
        View view = ssView();
        Sheet sheet = view.getSheet();
        Selection selection = view.getSelection();
        if (selection.getSheetCount() > 1) {
            throw new SelectionException(SelectionException.eNoMultipleSheets);
        }
        if (selection.getAreaCount() > 1) {
            throw new SelectionException(SelectionException.eOnlyOneArea);
        }
        AutoFilter af = sheet.getAutoFilter();
        if (af == null) {
            af = view.getSelectedRange(null).autoFilter();
        }
        // With a multi-cell selection, the method only ensures that a filter exists.
        if (selection.isSingleCell()) {
            RangeRef curRng = af.getRange();
            TArea range = new TArea(curRng.getRow1(), curRng.getCol1(), curRng.getRow2(), curRng.getCol2());
            if (range.contains(selection.getActiveRow(), selection.getActiveCol())) {
                // The filter column index is taken relative to the range. For example, a range
                // starting at column 2 with the active cell in column 4 filters entry 2 by that
                // cell's text. A cell on the range's first row, or an empty cell, applies no
                // filter.
                if (curRng.getRow1() != selection.getActiveRow()) {
                    int colIdx = selection.getActiveCol() - range.getCol1();
                    CharBuffer cellText = new CharBuffer();
                    Cell cell = sheet.getCell(selection.getActiveRow(), selection.getActiveCol());
                    if (cell != null) {
                        cell.getText(cellText, view.getGroup());
                        af.getFilter(colIdx).apply(cellText.toString());
                    }
                }
            } else {
                // Generating a sound bell.
                Toolkit defTool = Toolkit.getDefaultToolkit();
                defTool.beep();
            }
        }
    }

    private void clear(short what) throws F1Exception {
        // The lock check runs before any area is cleared, so a failure leaves every area
        // unchanged.
        action().checkLocked((short) 15);
        Selection s = selection();
        int count = s.getAreaCount();
        for (int i = 0; i < count; ++i) {
            TAreaConst area = s.getAreaConst(i);
            action().clearRange(area, false, (short) 0, what, true);
        }
    }

    private void fireUndoableRegionEdit(int cmdID) {
        // Does nothing when the undo manager wants no edits. The presentation name is the short
        // resource string for the command id.
        if (undoManager().wantsUndoableEdit()) {
            String presName = resources().getShortPresentationString(cmdID);
            undoManager().undoableEditHappened(UndoableEdit.getRegionEdit(ssView(), presName));
        }
    }

    /**
     * Used when the presentation name does not come from a command id, as in the euro format case.
     */
    private void fireUndoableRegionEdit(String presName) {
        if (undoManager().wantsUndoableEdit()) {
            undoManager().undoableEditHappened(UndoableEdit.getRegionEdit(ssView(), presName));
        }
    }

    /**
     * bShallow is handed on to the edit; every call in this class passes false.
     */
    private void fireUndoableNonCellEdit(int presNameID, boolean bShallow) {
        if (undoManager().wantsUndoableEdit()) {
            String presName = resources().getShortPresentationString(presNameID);
            undoManager().undoableEditHappened(UndoableEdit.getNonCellEdit(ssView(), presName, bShallow));
        }
    }

    private void fireUndoableNonCellEdit(int cmdID, int presNameID, boolean bShallow) {
        if (undoManager().wantsUndoableEdit()) {
            // The name is the command id's resource template formatted with the string for
            // presNameID.
            undoManager().undoableEditHappened(UndoableEdit.getNonCellEdit(ssView(),
                resources().formatString(cmdID, resources().getString(presNameID)),
                bShallow));
        }
    }

    private boolean isPageBreakSelected() {
        // Tests only the top-left corner of a single selected area. It is true when the next break
        // reported at or after that row or column falls on it. Any multi-area selection gives
        // false.
        if (selection().getAreaCount() == 1) {
            PrintInfo pi = sheet().getPrintInfo();
            TAreaConst pArea = selection().getAreaConst(0);
            int nRow0 = pArea.getRow1();
            int nCol0 = pArea.getCol1();
            int nRow1 = pi.getRowBreaks().getNextBreak(nRow0);
            int nCol1 = pi.getColBreaks().getNextBreak(nCol0);
            return nCol0 == nCol1 || nRow0 == nRow1;
        }
        return false;
    }

    private void formats2Popup(JPopupMenu menu, int type) {
        // Adds one menu item for each value format that is not hidden and matches the type,
        // labelled with its unparsed text. A click sends that text as the action command, which
        // does not start with ESC, so actionPerformed applies it as a custom format.
        for (ValueFormat vf : book().getStyleSheetImpl().getValueFormats()) {
            if (!vf.isHidden()) {
                if (vf.getType() == type) {
                    CharBuffer buffer = new CharBuffer();
                    Group g = book().getGroup();
                    vf.unparse(g, g.getBasicLocaleInfo(), buffer);
                    JMenuItem item = new JMenuItem(buffer.toString());
                    item.addActionListener(this);
                    menu.add(item);
                }
            }
        }
    }

    /**
     * Does nothing unless the button is selected after the click. Every picker registers with an
     * ESC-plus-id command so that actionPerformed can tell pickers apart from format items.
     */
    private void popup(int id, JToggleButton toolButton) throws Throwable {
        if (toolButton.isSelected()) {
            PickerMenu menu = createPopup();

            switch (id) {
                case 1073742177: {
                    com.f1j.drawing.paint.FontFormat format = getSelectionFormat().font();
                    ColorPicker2 picker = new ColorPicker2(
                        DesignFrame.getGroup(),
                        format.getTextColorPickerLayout(),
                        format.getTextColor(),
                        false);
                    picker.setOpaque(false);
                    picker.setColor(format.getTextColor());
                    // The picker starts from the selection's current text color, and its command
                    // is ESC followed by the decimal id.
                    picker.addActionListener(this, "\u001b" +
                        Integer.toString(id));
                    menu.add(picker);
                    break;
                }
                case 1073742178: {
                    SelectionFillFormat format = getSelectionFormat().fill();
                    ColorPicker2 picker = new ColorPicker2(DesignFrame.getGroup(),
                        format.getFillColorPickerLayout(), format.getFillColor(), false);
                    Resources r = Resources.lockAndGetResources(DesignFrame.getGroup());
                    // The fill picker adds a labelled no-color entry. Choosing it returns a null
                    // color, which actionPerformed handles separately.
                    picker.setNoColorLabel(new CharBuffer(r.getString(1073742216)));
                    picker.setOpaque(false);
                    picker.setColor(format.getFillColor());
                    picker.addActionListener(this, "\u001b" + Integer.toString(id));
                    menu.add(picker);
                    break;
                }
                case 1073742170: {
                    ThemePicker picker = new ThemePicker(DesignFrame.getGroup(), jBook().getBook());
                    picker.setTheme(jBook().getBook().getStyleSheet().getTheme());
                    picker.addActionListener(this, "\u001b" + Integer.toString(id));
                    JScrollPane scroll = new JScrollPane(picker,
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    // The scroll pane is 15 pixels wider than the picker, to leave room for the
                    // scroll bar that is always shown, and 300 pixels high.
                    scroll.setPreferredSize(new Dimension(picker.getPreferredSize().width + 15, 300));
                    menu.add(scroll);
                    break;
                }
                default: {
                    int formatType = 0;
                    // Some ids add two format types. For example, 1073742188 lists type 0 and then
                    // type 1, and 1073742193 lists type 3 and then type 4. An unmatched id lists
                    // type 0.
                    switch (id) {
                        case 1073742188:
                            formats2Popup(menu, 0);
                            formatType = 1;
                            break;
                        case 1073742189:
                            formatType = 2;
                            break;
                        case 1073742191:
                            formatType = 5;
                            break;
                        case 1073742192:
                            formatType = 6;
                            break;
                        case 1073742193:
                            formats2Popup(menu, 3);
                            formatType = 4;
                            break;
                        default:
                            break;
                    }
                    formats2Popup(menu, formatType);
                    break;
                }
            }
            // The popup is shown only after its contents are complete.
            showPopup(toolButton);
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        // A command that does not start with ESC maps to -1, which is treated as format text from
        // formats2Popup.
        String arg = e.getActionCommand();
        // Picker commands are the ESC character followed by the command id.
        int id = (arg.charAt(0) == '\u001b') ?
            Integer.parseInt(arg.substring(1)) : -1;
        // The lock is held for every branch. Any throwable is shown through the editor and not
        // rethrown, and finally releases the lock.
        getLock();
        try {
            switch (id) {
                case 1073742177:
                    ColorPicker2 picker = (ColorPicker2) obj;
                    SelectionFormat sf = getSelectionFormat();
                    sf.font().setTextColor(picker.getColor());
                    setSelectionFormat(sf);
                    hidePickerMenu(picker);
                    break;
                case 1073742178:
                    picker = (ColorPicker2) obj;
                    sf = getSelectionFormat();
                    // For a null color, the active cell's extended format is read from the
                    // selected range. Its pattern is set to none and its fill and pattern colors
                    // are marked undefined, and the result is written to the whole selected range
                    // rather than through setSelectionFormat.
                    if (picker.getColor() == null) {    //no color
                        Range rng = bookModel().getActiveCellEx();
                        ExtendedFormat exFormat = bookModel().getSelectedRange().
                            getExtendedFormat(rng.getRow1(), rng.getCol1());
                        exFormat.getFillFormat().setPattern(Pattern.NONE);
                        exFormat.getFillFormat().setUndefined(FillFormat.eFillColor);
                        exFormat.getFillFormat().setUndefined(FillFormat.ePatternColor);
                        bookModel().getSelectedRange().setExtendedFormat(exFormat);
                    } else {
                        sf.fill().setFillColor(picker.getColor());
                        setSelectionFormat(sf);
                    }
                    hidePickerMenu(picker);
                    break;
                case 1073742170:
                    ThemePicker tPick = (ThemePicker) obj;
                    // The chosen theme is set directly on the book's style sheet.
                    jBook().getBook().getStyleSheet().setTheme(tPick.getTheme());
                    hidePickerMenu(tPick);
                    break;
                case -1:
                    SelectionFormat selectionFormat = getSelectionFormat();
                    // The text was unparsed with the group's locale info, so it is applied as a
                    // local custom format.
                    selectionFormat.number().setCustomFormatLocal(arg);
                    setSelectionFormat(selectionFormat);
                    break;
            }
        } catch (Throwable exc) {
            m_editor.showError(exc);
            return;
        } finally {
            releaseLock();
        }
    }


    private void hidePickerMenu(Picker picker) {
        Container c = picker.getParent();
        // Walks up the parents to the nearest PickerMenu and hides it. If there is none, nothing
        // is hidden.
        while (c != null && !(c instanceof PickerMenu)) {
            c = c.getParent();
        }
        if (c != null) {
            c.setVisible(false);
        }
    }

    private void sort(boolean isAscending) throws Throwable {
        this.check4OnlyOneSelection();
        TAreaConst area = selection().getAreaConst(0);
        // One key per column of the area. For example, a three-column area sorted descending uses
        // {-1,-2,-3}, and ascending uses {1,2,3}.
        int count = area.getCol2() - area.getCol1() + 1;

        int[] intArray = new int[count];
        // Sort keys 1..n from left to right, negative for descending.
        for (int i = 0; i < count; i++) {
            intArray[i] = isAscending ? i + 1 : -(i + 1);
        }
        sheet().sort(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), true,
            intArray, count);
    }

    /**
     * Result holder for the PDF save dialog. It starts with new PDF options, no file and the
     * viewer launch set on.
     */
    private final class PDFSaveOptions  {
       public PDFOptions pdfOpts;
        public File file;
		public boolean launchPDFViewer; 
		
		public PDFSaveOptions() {
			pdfOpts = new PDFOptions();
			file = null;
			launchPDFViewer = true;
		}        
    }

	private PDFSaveOptions showPDFSaveDialog() {
		PDFSaveOptions ret = new PDFSaveOptions();
		Preferences prefs = DesignFrame.getPreferences();
		// The launch flag starts from preferences, and an approved dialog replaces it with the
		// accessory's choice.
		ret.launchPDFViewer = prefs.getLaunchPDFViewer();
		
		File defDirLoc = new File (prefs.getDefaultFileLocation());
		File dir = extractWorkbookDir(bookModel().getWorkbookName());
		String name = extractWorkbookName(bookModel().getWorkbookName());
		// The default file sits in the workbook's directory when the name contains a path, and in
		// the preferred default location otherwise. For example, "dir/report.xls" gives
		// "dir/report.pdf", and "Book1" gives "Book1.pdf" in the default location.
		File defaultPDFFile = new File( dir != null ? dir : defDirLoc, name + ".pdf");
				
		FileFilter filter = new FileFilter("pdf", getRscString(1073741910));
		FileChooser fileChooser = new FileChooser(Designer.getInstance().ensureGroup().getUILocale(), defaultPDFFile.getParentFile(), 1);
		fileChooser.addFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setSelectedFile(defaultPDFFile);

		PDFFileChooserAccessory accessory = new PDFFileChooserAccessory( fileChooser );
		accessory.init(prefs.getLaunchPDFViewer(), ret.pdfOpts);
		fileChooser.setAccessory(accessory);
		
		int fileChooserRet = fileChooser.showSaveDialog(getFrame());
		if (fileChooserRet == JFileChooser.APPROVE_OPTION) {
			// The choice is stored back into preferences, and custom font directories are passed
			// to the PDF options only when the preferences enable them.
			ret.file = fileChooser.getSelectedFileWithExtension();
			ret.launchPDFViewer = accessory.getViewResult();
			prefs.setLaunchPDFViewer( ret.launchPDFViewer );
			if (prefs.getUseCustomFontSearchPaths())
				ret.pdfOpts.setFontDirectories( prefs.getCustomFontSearchPaths() );
		}
		
		// ret.file is set only on approval, so cancelling returns null.
		return ret.file != null ? ret : null;
	}
	
	private String extractWorkbookName( String workBookNameWithDir ) {
		// The directory and the last extension are stripped only when the name contains a
		// separator. For example, "dir/a.b.xls" gives "a.b". Names without a separator are
		// returned unchanged.
		if (workBookNameWithDir != null && workBookNameWithDir.contains( File.separator )) {
			workBookNameWithDir = new File(workBookNameWithDir).getName();
			int lastPoint = workBookNameWithDir.lastIndexOf('.');
			if (lastPoint != -1)
				workBookNameWithDir = workBookNameWithDir.substring( 0, lastPoint );
		}
		return workBookNameWithDir;
	}
	
	private File extractWorkbookDir( String workBookNameWithDir ) {
		// Returns the absolute parent directory for names containing a separator, and null for
		// null input or a bare name.
		return workBookNameWithDir != null && workBookNameWithDir.contains( File.separator ) 
				?  new File(workBookNameWithDir).getParentFile().getAbsoluteFile() 
				: null;
	}
}
