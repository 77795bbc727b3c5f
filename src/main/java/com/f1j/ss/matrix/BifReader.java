/*
 * Reads matrix-range and matrix-group records for files of BIF version 8 or later, as a sub-reader
 * that the main book reader calls for each record type. read() handles two record types. Each one
 * reads nested records up to an end record, building sheet infos, macros, calculated fields,
 * sections, rules and name spaces on the book's matrix objects. Sections are kept in m_sections in
 * file order, so later section and rule records can point to parents and targets by index. The
 * list is emptied after each matrix range. onBookFinished() then removes the instance sheets,
 * names unnamed ranges and revalidates commands.
 */
package com.f1j.ss.matrix;

import com.f1j.data.SharedDataSet;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.io.Constants;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifHelpers;
import com.f1j.ss.BifRecords;
import com.f1j.ss.BookImpl;
import com.f1j.ss.InvalidFileException;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.NameSpace;
import com.f1j.util.Reader;
import com.f1j.util.StringHelpers;

/**
 * The class reading matrix range records. This is a sub-reader for the main class BifReader.
 */

public class BifReader implements com.f1j.ss.BifReader.SubReader, BifRecords, BifConstants, Constants, Reader {
    private final BookImpl m_book;

    private BifBookReader m_reader;

    private final int m_bifVersion;

    /**
     * Defaults to true, so each matrix range that is read expands the edit bar unless
     * setForceLargeEditBar(false) was called first.
     */
    private boolean m_forceLargeEditBar = true;

    public BifReader(BookImpl book, BifBookReader reader, int bifVersion) {
        m_book = book;
        m_reader = reader;
        m_bifVersion = bifVersion;
    }

    protected BifBookReader getBookReader() {
        return m_reader;
    }

    protected BookImpl getBook() {
        return m_book;
    }

    private void readSheetInfo() throws Exception {
        // Field order: sheet index, parent sheet index, dataset count, command string and grant
        // expression. Then come the dataset records and an optional group model record.
        final SheetImpl sheet = m_book.getSheetImpl(m_reader.getInt());
        final int parentSheetIndex = m_reader.getInt();
        final int dataSetCount = m_reader.getInt();
        final String commands = m_reader.readString();
        String grantExpression = m_reader.readString();

        final SheetInfo sheetInfo = new SheetInfo(sheet, this);

        // A negative parent index means the sheet has no parent sheet.
        if (parentSheetIndex >= 0)
            sheetInfo.setParentSheet(m_book.getSheetImpl(parentSheetIndex));

        // An empty command string is not parsed.
        if (commands.length() > 0)
            sheetInfo.setCommands(commands, m_book.getGroup().getBasicLocaleInfo(1073741824));

        sheetInfo.setGrantExpression(getBook().getDataSourceCollectionImpl().getDataCache().getGrantExpressions()
                .find(grantExpression));

        for (int i = 0; i < dataSetCount; ++i) {
            // Each of the dataSetCount records must be the dataset record type, or the file is
            // rejected; for example, a count of 2 needs the next two records to both be dataset
            // records.
            if (m_reader.readRecord() != 61889)
                throw new InvalidFileException(InvalidFileException.eGeneric);

            NameSpace.Name dataSetName = m_book.getDataQueryNameSpace().get(m_reader.getInt());
            int flags = m_reader.getInt();

            // Only the kDataSetInfoHidesSections bit of the flags is used.
            sheetInfo.addDataSet(dataSetName).setHidesSections((flags & kDataSetInfoHidesSections) != 0);
        }

        // Peeking first means the group model is read only when it is present; any other record is
        // left for the caller.
        if (m_reader.peekRecord() == 61880) {
            m_reader.readRecord();
            // Passing true means a flags word comes before the model.
            GroupAndFilterModelDef groupDef = readFilterAndGroupModel(true);
            sheetInfo.setGroupDef(groupDef);
        }

        m_book.getMatrixGroupImpl().addSheetInfo(sheetInfo, this);
    }

    private void readMacro() throws Exception {
        m_book.getMatrixGroupImpl().addMacroDirect(m_reader.readString(), m_reader.readString(), this);
    }

    private void readMatrixGroup() throws Exception {
        // Matrix-group and matrix-range bodies must both begin with the same opening record.
        if (m_reader.readRecord() != 63428)
            throw new InvalidFileException(InvalidFileException.eGeneric);

        for (;;) {
            // The loop ends only at the end record; any other record type matches no case and is
            // passed over.
            switch (m_reader.readRecord()) {
            case 61891:
                return;
            case 61890:
                readSheetInfo();
                break;
            case 61885:
                readMacro();
                break;
            case 63430:
                com.f1j.data.BifReader.readCalculatedField(m_reader, m_book);
            }
        }
    }

    private void readSection(MatrixRangeImpl matrix) throws Exception {
        // Record layout: name index, parent index, flags, script text and grant expression.
        int nameIndex = m_reader.getInt();
        int parentIndex = m_reader.getInt();
        int flags = m_reader.getInt();
        String scriptText = m_reader.readString();
        String grantExpression = m_reader.readString();

        // A negative name index gives a section without a name.
        NameSpace.Name name = nameIndex < 0 ? null : matrix.getNameSpace().get(nameIndex);

        // The root flag must be set exactly when the parent index is negative; for example,
        // parentIndex -1 without kSectionIsRoot throws.
        if ((parentIndex < 0) != ((flags & kSectionIsRoot) != 0))
            throw new InvalidFileException(InvalidFileException.eGeneric);

        SectionImpl section;
        // Root sections are not created here: the matrix's existing row or column root is reused,
        // chosen by kSectionIsInRowArea.
        if ((flags & kSectionIsRoot) != 0)
            section = ((flags & kSectionIsInRowArea) != 0) ? matrix.getRows() : matrix.getColumns();
        else
            section = (flags & kSectionIsLeaf) != 0 ? new SectionImpl.Leaf(matrix) : new SectionImpl(matrix);

        if ((flags & kSectionUsesModel) != 0)
            section.setGroupDef(readFilterAndGroupModel(false));

        // The parent must already be in m_sections, so a parent's record must come before its
        // children's.
        if (parentIndex >= 0)
            m_sections.get(parentIndex).addSection(section, this);

        if (section.isRoot())
            section.clear();

        // Leaves get no name, grant expression or script. Roots get their script parsed but no
        // name or grant expression.
        if (!section.isLeaf()) {
            if (!section.isRoot()) {
                section.setNameDirect(name, this);
                section.setGrantExpression(getBook().getDataSourceCollectionImpl().getDataCache()
                        .getGrantExpressions().find(grantExpression));
            }
            section.parse(scriptText, m_book.getGroup().getBasicLocaleInfo(1073741824));
        }

        // The position in m_sections equals the order of section records, and that is the index
        // used by child and rule records.
        m_sections.add(section);
    }

    private GroupAndFilterModelDef readFilterAndGroupModel(boolean hasSchemaFlag) throws Exception {
        // The schema flag is true unless a flags word is present and its bit 0 is clear.
        boolean hasSchema = true;

        if (hasSchemaFlag) {
            final int flags = m_reader.getInt();
            hasSchema = (flags & 0x0001) > 0;
        }

        int dataSetIndex = m_reader.getInt();
        NameSpace.Name dataSetName = null;

        // An index outside the dataset name space leaves the dataset null instead of failing.
        if (dataSetIndex >= 0 && dataSetIndex < m_book.getDataQueryNameSpace().getCount())
            dataSetName = m_book.getDataQueryNameSpace().get(dataSetIndex);

        final String definition = m_reader.readString();

        return new GroupAndFilterModelDef(
                dataSetName != null ? (SharedDataSet) m_book.getDataQueryMasterCollection().findDataSet(dataSetName)
                        : null, definition, hasSchema);
    }

    private void readBorderRule(MatrixRangeImpl matrix, SectionImpl section, SectionImpl targetSection)
            throws Exception {
        // Each value holds the border style in the top byte and the color in the lower 24 bits.
        final int bottom = m_reader.getInt();
        final int left = m_reader.getInt();
        final int right = m_reader.getInt();
        final int top = m_reader.getInt();
        final int insideHorizontal = m_reader.getInt();
        final int insideVertical = m_reader.getInt();

        BorderRuleImpl rule = new BorderRuleImpl(section, targetSection);

        // The style is the top byte and the color the low 24 bits; for example, 0x02FF0000 gives
        // style 2 and color 0xFF0000.
        rule.m_bottomStyle = BifHelpers.bif2BorderStyle((short) (bottom >> 24));
        rule.m_bottomColor = ColorImpl.createCompatiblePaletteColor(bottom & 0xffffff);
        rule.m_leftStyle = BifHelpers.bif2BorderStyle((short) (left >> 24));
        rule.m_leftColor = ColorImpl.createCompatiblePaletteColor(left & 0xffffff);
        rule.m_rightStyle = BifHelpers.bif2BorderStyle((short) (right >> 24));
        rule.m_rightColor = ColorImpl.createCompatiblePaletteColor(right & 0xffffff);
        rule.m_topStyle = BifHelpers.bif2BorderStyle((short) (top >> 24));
        rule.m_topColor = ColorImpl.createCompatiblePaletteColor(top & 0xffffff);
        rule.m_insideHorizStyle = BifHelpers.bif2BorderStyle((short) (insideHorizontal >> 24));
        rule.m_insideHorizColor = ColorImpl.createCompatiblePaletteColor(insideHorizontal & 0xffffff);
        rule.m_insideVertStyle = BifHelpers.bif2BorderStyle((short) (insideVertical >> 24));
        rule.m_insideVertColor = ColorImpl.createCompatiblePaletteColor(insideVertical & 0xffffff);

        // The rule goes into the matrix's rule collection directly, with this reader passed along.
        matrix.getRuleCollection().addDirect(rule, this);
    }

    private void readRule(MatrixRangeImpl matrix) throws Exception {
        // Both the source and the target are indexes into m_sections, so their section records
        // must come earlier.
        SectionImpl section = m_sections.get(m_reader.getInt());
        SectionImpl targetSection = m_sections.get(m_reader.getInt());
        int flags = m_reader.getInt();

        // The low two bits of the flags pick the rule type; for example, flags 5 gives 5 & 3 = 1,
        // a border rule. Types 0 and 3 add no rule.
        switch (flags & kRuleTypeMask) {
        case kRuleTypeBorder:
            readBorderRule(matrix, section, targetSection);
            break;
        case kRuleTypeMergeCells:
            matrix.getRuleCollection().addDirect(new MergeCellsRuleImpl(section, targetSection), this);
        default:
            break;
        }
    }

    /**
     * Sections of the matrix range being read, in record order; it is empty between ranges.
     */
    private final SectionImpl.Array m_sections = new SectionImpl.Array();

    private void readMatrixRange(SheetImpl sheet) throws Exception {
        // The list must be empty on entry; the finally block restores this.
        assert (m_sections.getSize() == 0);

        try {
            if (m_forceLargeEditBar)
                m_book.getHeadlessBookViewInfo().setEditBarMinimized(false);

            MatrixRangeImpl matrix = MatrixRangeImpl.createAndAttach(m_book, sheet);

            // The bounds are read here but applied only at the end record, after the sections and
            // rules exist, and the range is then validated.
            final int r1 = m_reader.readRow();
            final int c1 = m_reader.readCol();
            final int r2 = m_reader.readRow();
            final int c2 = m_reader.readCol();

            matrix.setName(m_reader.readString());
            matrix.setDisplayNullNumbersAsBlank((m_reader.getInt() & kRangeDisplayNullNumbersAsBlank) != 0);

            final String queryName = m_reader.getString();

            // A null or empty query name leaves the default dataset unset.
            if (StringHelpers.isNotNullOrEmpty(queryName))
                matrix.setDefaultDataSet((SharedDataSet) m_book.getDataQueryMasterCollection().findDataSet(queryName));

            if (m_reader.readRecord() != 63428)
                throw new InvalidFileException(InvalidFileException.eGeneric);

            for (;;) {
                switch (m_reader.readRecord()) {
                case 61891:
                    matrix.setBounds(new TArea(r1, c1, r2, c2), false);
                    matrix.validate(true);
                    return;
                case 61887:
                    readSection(matrix);
                    break;
                case 63429:
                    m_reader.readNameSpace(matrix.getNameSpace());
                    break;
                case 61886:
                    readRule(matrix);
                    break;
                }
            }
        } finally {
            // Runs even when reading throws, so section indexes never carry over into the next
            // range.
            m_sections.setSize(0, false); // Clear
        }
    }

    @Override
    public boolean read(int rectype) throws Exception {
        final SheetImpl sheet = m_reader.getSheet();

        // For older versions it returns false, so the record counts as not handled here.
        if (m_bifVersion < 8)
            return false;

        boolean readIt = true;

        switch (rectype) {
        case 61888:
            readMatrixRange(sheet);
            break;
        case 63431:
            readMatrixGroup();
            break;
        default:
            readIt = false;
            break;
        }

        // True tells the caller that the record was consumed.
        return readIt;
    }

    @Override
    public void onBookFinished() throws F1Exception {
        // Remove all matrix instance sheets.
        m_book.removeMatrixInstanceSheets();

        // Give unnamed matrix ranges a default name.
        for (int i = 0, count = m_book.getSheetCount(); i < count; ++i) {
            SheetImpl sheet = m_book.getSheetImpl(i);

            for (int j = 0, rangecount = sheet.getDataRangeCount(); j < rangecount; ++j) {
                MatrixRangeImpl matrixRange = sheet.getMatrixRangeImpl(j);
                // A range with a null or empty name gets the sheet's default matrix range name.
                if (matrixRange.getName() == null || matrixRange.getName().length() < 1)
                    matrixRange.setName(sheet.getMatrixRangeDefaultName(null));
            }
        }

        // Revalidate commands if a report functions group exists
        if (m_book.hasReportFunctionsGroup())
            m_book.getMatrixGroupImpl().revalidateCommands();
    }

    /**
     * Sets whether reading a matrix range forces the edit bar to be shown expanded.
     */
    public void setForceLargeEditBar(boolean forceLargeEditBar) {
        m_forceLargeEditBar = forceLargeEditBar;
    }

    @Override
    public Object getFileRecoveryCookie() {
        // Delegates to the book reader, so code that gets this object as its Reader sees the main
        // reader's recovery cookie.
        return m_reader.getFileRecoveryCookie();
    }

    @Override
    public BasicLocaleInfo getBasicLocaleInfo() {
        // Delegates to the book reader, so code that gets this object as its Reader sees the main
        // reader's locale info.
        return m_reader.getBasicLocaleInfo();
    }
}
