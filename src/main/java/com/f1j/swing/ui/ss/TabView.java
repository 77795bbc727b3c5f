/*
 * Shows the active sheet's view settings in a dialog tab and writes the edited values back to the
 * book model. initLayout binds the controls and decides which are visible, based on whether the
 * group's compatibility mode allows F1 sheet properties. init copies values from SheetViewInfo and
 * the book model into the controls, and set pushes them back through BookModel setters. The flag
 * m_isExcelCompatibility is computed in initLayout and steers both init and set, so initLayout
 * must run first. In that mode one checkbox stands for both headings, and the limits and scrollbar
 * settings are hidden and never written.
 */
package com.f1j.swing.ui.ss;

import com.f1j.office.GroupCompatibilityOptions;
import com.f1j.ss.BookModel;
import com.f1j.ss.Compatibility;
import com.f1j.ss.Helpers;
import com.f1j.ss.Region;
import com.f1j.ss.SheetViewInfo;
import com.f1j.ss.TArea;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.Obj;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

class TabView extends Tab {

    /**
     * True when the compatibility mode cannot format F1 sheet properties; chooses between the
     * combined and separate heading checkboxes and whether limits and scrollbars take part.
     */
    private boolean         m_isExcelCompatibility;

    private JCheckBox    m_chkFormulas;
    private JCheckBox    m_chkGridLines;
    private JCheckBox    m_chkZeroValues;
    private JCheckBox    m_chkRowColHeadings;
    private JCheckBox    m_chkRowHeading;
    private JCheckBox    m_chkColHeading;
    private JCheckBox    m_chkOutlines;
    private JTextField m_txtViewScale;
    private JComponent    m_lblLimits;
    private JTextField m_txtLimits;
    private JPanel    m_pnlScrollbar;
    private JComboBox    m_cboHorizontal;
    private JComboBox    m_cboVertical;
    private JCheckBox    m_chkRightToLeft;

    TabView(final TabDialog tabDialog) {
        super(tabDialog, 1073742008);
    }

    protected void initLayout() {
        super.initLayout();
        m_isExcelCompatibility = !Compatibility.canFormatF1SheetProperties(GroupCompatibilityOptions.getInstance(this.getGroup()).getCompatibilityMode());
        m_chkFormulas = getJCheckBox(1073872984);
        m_chkGridLines = getJCheckBox(1073873243);
        m_chkZeroValues = getJCheckBox(1073873255);
        m_chkRowColHeadings = getJCheckBox(1073873256);
        m_chkRowHeading = getJCheckBox(1073873245);
        m_chkColHeading = getJCheckBox(1073873257);
        m_chkOutlines = getJCheckBox(1073873258);
        m_txtViewScale = getJTextField(1073873265);
        m_lblLimits = getCtrl(1073873266);
        m_txtLimits = getJTextField(1073873267);
        m_pnlScrollbar = getJPanel(1073873259);
        m_cboHorizontal = getJComboBox(1073873261);
        m_cboVertical = getJComboBox(1073873263);
        m_chkRightToLeft = getJCheckBox(1073873268);

        // Both combos get the same item list, so a selected index is the scrollbar value itself,
        // read by getShowHScrollbar and written by setShowHScrollBar.
        getResourceManager().addComboBoxItems(m_cboHorizontal, 1073741831);
        getResourceManager().addComboBoxItems(m_cboVertical, 1073741831);
        // The right-to-left option is shown only when bidirectional text is on and the UI or
        // format locale family equals 4; otherwise it is always hidden.
        if (Obj.isBiDirectionalText()) {
            Group group = getBookModel().getBook().getGroup();
            m_chkRightToLeft.setVisible(Locale.getFamily(group.getUILocale()) == 4 || Locale.getFamily(group.getFormatLocale()) == 4);
        } else
            m_chkRightToLeft.setVisible(false);
        // Each mode hides the controls it does not use: separate headings, limits and scrollbars
        // in compatibility mode, the combined heading checkbox otherwise.
        if (m_isExcelCompatibility) {
            m_chkRowHeading.setVisible(false);
            m_chkColHeading.setVisible(false);
            m_lblLimits.setVisible(false);
            m_txtLimits.setVisible(false);
            m_pnlScrollbar.setVisible(false);
        } else
            m_chkRowColHeadings.setVisible(false);
    }

    public void init() throws Throwable {
        BookModel bookModel = getBookModel();
        SheetViewInfo sheetViewInfo = bookModel.getSheetViewInfo();
        m_chkFormulas.setSelected(sheetViewInfo.isShowFormulas());
        m_chkGridLines.setSelected(sheetViewInfo.isShowGridLines());
        m_chkZeroValues.setSelected(sheetViewInfo.isShowZeroValues());
        // The combined checkbox is checked if either heading is shown; a sheet with row headings
        // on and column headings off shows it checked, and set would then turn both on.
        if (m_isExcelCompatibility)
            m_chkRowColHeadings.setSelected(sheetViewInfo.isShowRowHeading() || sheetViewInfo.isShowColHeading());
        else {
            m_chkRowHeading.setSelected(sheetViewInfo.isShowRowHeading());
            m_chkColHeading.setSelected(sheetViewInfo.isShowColHeading());
            // The stored scrollbar value is used directly as the combo index, matching the shared
            // item list filled in initLayout.
            m_cboHorizontal.setSelectedIndex(sheetViewInfo.getShowHScrollbar());
            m_cboVertical.setSelectedIndex(sheetViewInfo.getShowVScrollbar());
        }
        m_txtViewScale.setText(Integer.toString(sheetViewInfo.getScale()));
        m_chkRightToLeft.setSelected(sheetViewInfo.isRightToLeft());
        if (!m_isExcelCompatibility) {
            // Formats the minimum and maximum cells into one reused buffer, which must be cleared
            // between the two calls or the second address would be appended to the first.
            CharBuffer addressz = new CharBuffer();
            Helpers.formatRCNr(sheetViewInfo.getMinRow(), sheetViewInfo.getMinCol(), false, false, addressz);
            String limitAddr1 = addressz.toString();
            addressz.clear();
            Helpers.formatRCNr(sheetViewInfo.getMaxRow(), sheetViewInfo.getMaxCol(), false, false, addressz);
            String limitAddr2 = addressz.toString();
            // A one-cell limit is shown as a single address; otherwise both corners are joined
            // with a colon.
            if (limitAddr1.equals(limitAddr2))
                m_txtLimits.setText(limitAddr1);
            else
                m_txtLimits.setText(limitAddr1 + ":" + limitAddr2);
        }
        // Outline visibility comes from the book model, not from SheetViewInfo.
        m_chkOutlines.setSelected(bookModel.isShowOutlines());
    }

    public void set() throws Throwable {
        BookModel bookModel = getBookModel();
        try {
            // An F1Exception from setting the scale is reported as a data error on the scale
            // field. The scale is applied before the limits are checked, so a bad limit range
            // leaves the new scale in place.
            bookModel.setViewScale(text2Int(m_txtViewScale));
        } catch (F1Exception ex) {
            throwDialogDataException(m_txtViewScale, Resources.class, 1073741825);
        }
        if (!m_isExcelCompatibility) {
            // The limits text is parsed with the book's locale info and must yield exactly one
            // area; anything else raises error 14.
            Region limitRegion = bookModel.getSSView().getRegion(m_txtLimits.getText(), bookModel.getBook().getGroup().getBasicLocaleInfo());
            if (limitRegion.getAreaCount() != 1)
                throwException((short) 14);
            TArea area = limitRegion.getArea(0);
            int row1 = area.getRow1();
            int row2 = area.getRow2();
            // The setter order keeps the minimum from exceeding the current maximum between the
            // two calls. With current rows 0 to 9 and new rows 20 to 30, row1 is 20, which is
            // greater than 9, so the maximum is raised to 30 before the minimum moves to 20.
            if (row1 <= bookModel.getMaxRow()) {
                bookModel.setMinRow(row1);
                bookModel.setMaxRow(row2);
            } else {
                bookModel.setMaxRow(row2);
                bookModel.setMinRow(row1);
            }
            int col1 = area.getCol1();
            int col2 = area.getCol2();
            // Columns follow the same ordering rule as rows.
            if (col1 <= bookModel.getMaxCol()) {
                bookModel.setMinCol(col1);
                bookModel.setMaxCol(col2);
            } else {
                bookModel.setMaxCol(col2);
                bookModel.setMinCol(col1);
            }
        }
        bookModel.setShowFormulas(m_chkFormulas.isSelected());
        bookModel.setShowGridLines(m_chkGridLines.isSelected());
        bookModel.setShowZeroValues(m_chkZeroValues.isSelected());
        // In compatibility mode the single checkbox sets row and column headings to the same
        // value.
        if (m_isExcelCompatibility) {
            bookModel.setShowRowHeading(m_chkRowColHeadings.isSelected());
            bookModel.setShowColHeading(m_chkRowColHeadings.isSelected());
        } else {
            bookModel.setShowRowHeading(m_chkRowHeading.isSelected());
            bookModel.setShowColHeading(m_chkColHeading.isSelected());
            // The combo index is narrowed to short to form the scrollbar setting.
            bookModel.setShowHScrollBar((short)m_cboHorizontal.getSelectedIndex());
            bookModel.setShowVScrollBar((short)m_cboVertical.getSelectedIndex());
        }
        bookModel.setShowOutlines(m_chkOutlines.isSelected());
        bookModel.setRightToLeft(m_chkRightToLeft.isSelected());
    }
}
