package com.f1j.ss;

import com.obvivio.util.Collections;
import com.obvivio.util.Writer;
import com.f1j.drawing.EscherWriterClient;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.nio.DynamicByteBuffer;
import com.f1j.ss.biff.DXFN;
import com.f1j.ss.styles.BuiltInStyleImpl;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.ss.styles.StyleImpl;
import com.f1j.ss.styles.StyleSheetImpl;
import com.f1j.util.AbstractIndexable;
import com.f1j.util.CharBuffer;
import com.f1j.util.IndexedContainer;
import com.f1j.util.Indexer;
import com.f1j.util.NameSpace;
import com.f1j.util.ShareableMap;
import com.f1j.util.ShareableSet;
import com.f1j.util.ValueFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BifBookWriter extends BifWriter 
    implements Writer, EscherWriterClient, com.f1j.io.Constants,
    DrawingConstants 
{
    /**
     * Add Ft_Fmla subrecord
     */
    private void writeFt_Fmla(short sid, ShapeImpl shp) throws Exception {
        final ClientDataImpl cd = (ClientDataImpl)shp.m_cd;
        final FormControlListBoxModel model = (FormControlListBoxModel)cd.m_fc.getModel();

        final CalcFormula formula = model.getCellLinkFormula();

        // Without a cell link formula the whole subrecord, including its id, is left out.
        if (formula != null) {
            putShort(sid);

            // From version 7 on, a fixed length of 4 and a formula index are written instead of
            // the inline formula.
            if (getF1Version() >= kF1WriteVersion7) {
                putShort((short)4);
                writeFormulaIndex(formula);
            }
            else {
                int nFmlaLen = prepareFormula(formula, 0, 0, 8192);
                // An odd formula length gets one pad byte so the subrecord keeps an even length.
                // For example, nFmlaLen 7 gives len 6 + 7 + 1 = 14, where 6 covers the three
                // shorts written below.
                int extra = (nFmlaLen & 1) != 0 ? 1 : 0; // Actual number of extra bytes used to pad this data
                int len = 6 + nFmlaLen;
                if (extra != 0) {
                    ++len; // Pad to even length
                }
                putShort((short)len);

                // Prepfmla for fcbLinkFrom
                putShort((short)nFmlaLen);
                putShort((short)0);
                putShort((short)0);

                writeFormula(); // Arg list

                if (extra != 0) {
                    put((byte)0); // Pad to even length
                }
            }
        }
    }

    /**
     * Add ftLbsData subrecord for a listbox with range
     */
    private boolean writeFtLbsData(ShapeImpl shp) throws Exception {
        final ClientDataImpl cd = (ClientDataImpl)shp.m_cd;
        final FormControlListBoxModel model = (FormControlListBoxModel)cd.m_fc.getModel();

        putShort((short)19); // ftLbsData

        // Data length
        putShort(Integer.valueOf(
            (short)(iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc) - 2
        ));

        final CalcFormula formula = model.getRangeFormula();
        if (getF1Version() >= kF1WriteVersion7) {
            writeFormulaIndex(formula);
        }
        else {
            // On the older path a missing range formula is written as a single zero length.
            if (formula == null) {
                putShort((short)0);
            }
            else {
                int nFmlaLen = prepareFormula(formula, 0, 0, 8192);
                int extra = (nFmlaLen & 1) != 0 ? 1 : 0; // Actual number of extra bytes used to pad this data
                int len = 6 + nFmlaLen;
                if (extra != 0) {
                    ++len; // Pad to even length
                }
                putShort((short)len);

                // Prepfmla for fcbLinkFrom
                putShort((short)nFmlaLen);
                putShort((short)0);
                putShort((short)0);

                writeFormula(); // Arg list

                if (extra != 0) {
                    put((byte)0); // Pad to even length
                }
            }
        }

        // Item count and selection are truncated to 16 bits. The selection is one-based.
        putShort((short)model.getNumItems()); // C Entries
        putShort((short)model.getSelectionOneBased()); // Default item

        // FDDE (0x0001)
        // [0x0002]
        // FNoIv2D (0x0004)
        // FFlat (0x0008)
        int nFtlbsData = 0;
        // FFlat is set only when 3D shading is off.
        if (!model.getUse3dShading()) {
            nFtlbsData |= 0x0008;
        }

        switch (cd.m_eType) {
        case 18:
            // This type writes only the flags and the reserved zero short.
            putShort(Integer.valueOf(nFtlbsData));

            // reserved (2b): must be 0
            putShort(Integer.valueOf(0));

            break;

        case 20:
            if (model instanceof FcComboBox.Model) {
                final FcComboBox.Model comboboxModel = (FcComboBox.Model)model;
                final ComboBoxHandler comboboxHandler = comboboxModel.getHandler();

                // The handler type goes in the high byte, and any nonzero type also sets bit 0.
                // For example, type 2 with 3D shading off gives 0x0200 | 0x0008 | 0x0001 = 0x0209.
                nFtlbsData |= (comboboxHandler.getType() & 0xFF) << 8;
                if (comboboxHandler.getType() != 0) {
                    nFtlbsData |= 0x01; // FThumb
                }

                putShort((short)(nFtlbsData)); // Flags

                putShort((short)0); // Edit

                int nDdw = 0;
                nDdw |= comboboxModel.getType();
                // 0x0008 in the ddw word is set only when the special color is used.
                if (comboboxModel.getUseSpecialColor()) {
                    nDdw |= 0x0008; // Optional
                }

                putShort((short)nDdw);
                putShort((short)comboboxModel.getMaxLines());
                putShort((short)comboboxModel.getMinWidth());
                putInt(0); // Sel
            }
            else {
                final FormControlComboBoxModel formcontrolComboboxModel = (FormControlComboBoxModel)model;

                putShort((short)(nFtlbsData)); // Flags

                putShort((short)0); // Edit

                int nDdw = 0;
                nDdw |= formcontrolComboboxModel.getType();
                putShort((short)nDdw);
                putShort((short)formcontrolComboboxModel.getMaxLines());
                putShort((short)formcontrolComboboxModel.getMinWidth());
                putInt(0); // Sel
            }

            break;

        default:
            assert cd.m_eType != 20
                : "unhandled ftLbsData";
            break;
        }

        return true;
    }

    /**
     * callback: Drawing objects en bloc (for escher records)
     */
    @Override
    public void writeClientTextbox(
        DynamicByteBuffer buffer, Object context, ShapeImpl shp
    ) throws Exception {
        final ClientTextboxImpl ct = (ClientTextboxImpl)shp.m_ct;

        // Only the buffer position is recorded; nothing is written here.
        ct.m_nEscherPos = buffer.position();
    }

    /**
     * TXO record for drawing objects
     */
    public void writeTXO(ShapeImpl shp) throws Exception {
        // The TXO and its CONTINUE records are written between breaking and resuming the drawing
        // record, so they never end up inside it.
        breakMSODrawingRecord();

        final ClientTextboxImpl ct = (ClientTextboxImpl)shp.m_ct;
        final MFText txt = ct.m_txt;

        start(438); // TXO
        writeTXOFormats(ct);
        putZeros(6);
        // prepareString must run first; its length goes in the header, and writeString() below
        // writes what it prepared.
        int nText = prepareString(txt.getText());
        putShort((short)nText);
        int nFonts = txt.getNumFonts();
        // Each run entry is 8 bytes (position, font, 4 zero bytes), and writeTXORuns adds one
        // closing entry. For example, 2 fonts give (2 + 1) * 8 = 24. It is zero when there is no
        // text, because then no CONTINUE records follow.
        putShort(nText == 0 ? (short)0 : (short)((nFonts + 1) * 8));
        putZeros(4);
        write();

        if (nText > 0) {
            // Text
            start(60); // CONTINUE
            writeString();
            write();

            // Formatting runs
            start(60); // CONTINUE
            writeTXORuns(ct, nText);
            write();
        }
        else {
            m_cbWrite = null;
        }

        resumeMSODrawingRecord();
    }

    /**
     * write TXO formats
     */
    private void writeTXOFormats(
        final ClientTextboxImpl ct
    ) throws Exception {
        final MFText txt = ct.m_txt;
        short sFlags = 0;
        // Horizontal alignment starts at bit 1, vertical at bit 4, and locked sets 0x0200.
        sFlags |= MFTextStyle.unfixHorzAlignment(
            txt.getHorizontalAlignment()) << 1;
        sFlags |= MFTextStyle.unfixVertAlignment(
            txt.getVerticalAlignment()) << 4;
        if (ct.m_bLocked) {
            sFlags |= 0x0200;
        }
        putShort(sFlags);
        putShort((short)txt.getOrientationType());
    }

    /**
     * write TXO format runs
     */
    private void writeTXORuns(
        ClientTextboxImpl ct, int nText
    ) throws Exception {
        MFText txt = ct.m_txt;
        int nFonts = txt.getNumFonts();
        for (int i = 0; i < nFonts; ++i) {
            MFTextRuns runs = txt.getRuns();
            int nPos = runs.getFontPos(i);
            int nFont = runs.getFont(i).getIndexerIndex();
            putShort((short)nPos);
            putShort((short)nFont);
            putZeros(4);
        }
        // The closing run sits at the text length with font 0, matching the extra entry counted in
        // writeTXO.
        putShort((short)nText);
        putShort((short)0);
        putZeros(4);
    }

    public void writeRegion(Region rgn) throws Exception {
        final int nAreas = rgn.getAreaCount();

        // An empty region writes only a zero count, with no sheet name, so a reader must stop
        // after the count.
        if (rgn.m_sheet == null || nAreas <= 0) {
            // Empty
            putInt(0); // Number of areas
            return;
        }

        putInt(nAreas); // Number of areas
        writeString(rgn.m_sheet.getName()); // Sheetname

        for (int i = 0; i < nAreas; ++i) {
            final TAreaConst area = rgn.getAreaConst(i);

            // Each area is four ints in the order row1, col1, row2, col2.
            putInt(area.getRow1());
            putInt(area.getCol1());
            putInt(area.getRow2());
            putInt(area.getCol2());
        }
    }

    public interface DifferentialFormatValidator {
        public enum ValidateAction {
            WRITE,
            SKIP_WITH_WARNING,
            SKIP_NO_WARNING,
        }

        ValidateAction checkProperty(DifferentialProperty prop);
    }


    public void writeDifferentialFormat(
        DifferentialFormat fmt,
        DifferentialFormatValidator vf
    ) throws Exception {
        DXFN dxfn = new DXFN();
        // SKIP_NO_WARNING drops the property silently, and SKIP_WITH_WARNING drops it and flags
        // lost data. The DXFN is written even when every property is skipped.
        for (DifferentialProperty prop : fmt.propertySet()) {
            switch (vf.checkProperty(prop)) {
                case WRITE:
                    applyDifferentialProperty(dxfn, fmt, prop);
                    break;

                case SKIP_WITH_WARNING:
                    this.setLostData();
                    break;
            }
        }
        dxfn.write(this);
    }


    private void applyDifferentialProperty(
        final DXFN dxfn,
        final DifferentialFormat fmt,
        final DifferentialProperty prop
    ) {
        // Properties with no case here leave the DXFN fields at their defaults.
        switch (prop) {
            case NUMBER_FORMAT:
                dxfn.dxfnum.ifmt = fmt.getProperty(prop, ValueFormat.class);
                break;

            case FONT_NAME:
                dxfn.dxffntd.stFontName =
                    new CharBuffer(fmt.getProperty(prop, String.class));
                break;

            case FONT_SIZE_TWIPS:
                dxfn.dxffntd.stxp.twpHeight = fmt.getProperty(prop, Integer.class);
                break;

            case FONT_ITALIC:
                dxfn.dxffntd.stxp.ts.ftsItalic = fmt.getProperty(prop, Boolean.class);
                break;

            case FONT_STRIKETHROUGH:
                dxfn.dxffntd.stxp.ts.ftsStrikeout = fmt.getProperty(prop, Boolean.class);
                break;

            case FONT_BOLD:
                dxfn.dxffntd.stxp.bls = fmt.getProperty(prop, Boolean.class);
                break;

            case FONT_UNDERLINE:
                dxfn.dxffntd.stxp.uls = fmt.getProperty(prop, UnderlineStyle.class);
                break;

            case FONT_FAMILY:
                dxfn.dxffntd.stxp.bFamily = fmt.getProperty(prop, Integer.class);
                break;

            case FONT_CHARSET:
                dxfn.dxffntd.stxp.bCharSet = fmt.getProperty(prop, Integer.class);
                break;

            case FONT_COLOR:
                dxfn.dxffntd.icvFore = fmt.getProperty(prop, ColorImpl.class);
                break;

            case ALIGNMENT_HORIZONTAL:
                dxfn.dxfalc.alc = fmt.getProperty(prop, Short.class);
                break;

            case ALIGNMENT_WRAP:
                dxfn.dxfalc.fWrap = fmt.getProperty(prop, Boolean.class);
                break;

            case ALIGNMENT_VERTICAL:
                dxfn.dxfalc.alcv = fmt.getProperty(prop, Short.class);
                break;

            case ALIGNMENT_ROTATION:
                dxfn.dxfalc.trot = convertRotation(fmt.getProperty(prop, Short.class));
                break;

            case ALIGNMENT_ABSOLUTE_INDENT:
                dxfn.dxfalc.cIndent = fmt.getProperty(prop, Integer.class);
                break;

            case ALIGNMENT_SHRINK_TO_FIT:
                dxfn.dxfalc.fShrinkToFit = fmt.getProperty(prop, Boolean.class);
                break;

            case ALIGNMENT_MERGE_CELLS:
                dxfn.dxfalc.fMergeCell = fmt.getProperty(prop, Boolean.class);
                break;

            case ALIGNMENT_READING_ORDER:
                dxfn.dxfalc.iReadingOrder = fmt.getProperty(prop, Short.class);
                break;

            case ALIGNMENT_RELATIVE_INDENT:
                dxfn.dxfalc.iIndent = fmt.getProperty(prop, Integer.class);
                break;

            case BORDER_LEFT: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgLeft = sb.getStyle();
                    dxfn.dxfbdr.icvLeft = sb.getColor();
                }
                break;

            case BORDER_RIGHT: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgRight = sb.getStyle();
                    dxfn.dxfbdr.icvRight = sb.getColor();
                }
                break;

            case BORDER_TOP: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgTop = sb.getStyle();
                    dxfn.dxfbdr.icvTop = sb.getColor();
                }
                break;

            case BORDER_BOTTOM: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgBottom = sb.getStyle();
                    dxfn.dxfbdr.icvBottom = sb.getColor();
                }
                break;

            case BORDER_DIAGONAL: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgDiag = sb.getStyle();
                    dxfn.dxfbdr.icvDiag = sb.getColor();
                }
                break;

            case BORDER_DIAGONAL_DOWN:
                dxfn.dxfbdr.bitDiagDown = fmt.getProperty(prop, Boolean.class);
                break;

            case BORDER_DIAGONAL_UP:
                dxfn.dxfbdr.bitDiagUp = fmt.getProperty(prop, Boolean.class);
                break;

            case FILL_PATTERN:
                dxfn.dxfpat.fls = fmt.getProperty(prop, PatternImpl.class);
                break;

            case FILL_FOREGROUND_COLOR:
                dxfn.dxfpat.icvForeground = fmt.getProperty(prop, ColorImpl.class);
                break;

            case FILL_BACKGROUND_COLOR:
                dxfn.dxfpat.icvBackground = fmt.getProperty(prop, ColorImpl.class);
                break;

            case PROTECTION_LOCKED:
                dxfn.dxfprot.fLocked = fmt.getProperty(prop, Boolean.class);
                break;

            case PROTECTION_HIDDEN:
                dxfn.dxfprot.fHidden = fmt.getProperty(prop, Boolean.class);
                break;
        }
    }

    /**
     * Converts xlsx rotation to xls rotation.
     *
     * @param rotation the rotation to convert
     */
    private short convertRotation(Short rotation) {
        short result;
        // 91 marks stacked text and becomes 0xFF. Negative angles map above 90, so -45 becomes
        // 135, and 0..90 pass through unchanged. A null rotation throws NullPointerException on
        // unboxing.
        if (rotation == 91) { // stacked
            result = (short)0xFF;
        }
        else if (rotation < 0) {
            result = (short)(90 + -rotation);
        }
        else {
            result = rotation;
        }
        return result;
    }

    public void writeNameSpace(NameSpace nms) throws Exception {
        writeNameSpace(nms, 63429);
    }

    public void  writeNameSpace(NameSpace nms, int nRecCode) throws Exception {
        // Must run before the count is read and the names are written.
        nms.prepareForWrite();

        start(nRecCode);

        putInt(nms.getCount()); // Count

        for (int i = 0; i < nms.getCount(); ++i) {
            final NameSpace.Name name = nms.get(i);

            // An alias must point to a name with a lower index.
            assert name.getOriginal() == null
                || name.getOriginal().getLegacyNewIndex() < name.getLegacyNewIndex()
                : "Namespace alias index " + name.getLegacyNewIndex()
                    + " is not greater than original index "
                    + name.getOriginal().getLegacyNewIndex();

            // -1 marks a name that is not an alias.
            putInt(name.getOriginal() == null ? -1
                : name.getOriginal().getLegacyNewIndex()); // Alias
            writeString(name.getName()); // Name
        }

        write();
    }

    /**
     * Gives every style and cell format a sequential index. The index is valid only between
     * startIndexing and stopIndexing.
     */
    private class FormatIndexer extends Indexer implements Iterable<Format> {
        private final ArrayList<Format> m_formatList = new ArrayList<Format>();

        FormatIndexer() {
            super();
        }

        void startIndexing() {
            StyleSheetImpl ss = m_book.getStyleSheetImpl();
            ShareableMap styleFormatMap = ss.getStyleFormatMap();
            ShareableSet fmtSet = ss.getCellFormatSet();

            // Both containers must start indexing with this indexer before any cookie is set.
            styleFormatMap.startIndexing(this);
            fmtSet.startIndexing(this);

            m_formatList.clear();
            m_formatList.ensureCapacity(styleFormatMap.size() + fmtSet.size());

            // The NORMAL style format comes first.

            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.NORMAL)));

            // Row and column level styles for outline levels 1 to 7.

            for (int level = 1; level <= 7; ++level) {
                StyleImpl[] builtInStyles = {
                    new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.ROW_LEVEL, level),
                    new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.COL_LEVEL, level),
                };

                for (StyleImpl style : builtInStyles) {
                    addToList(ss.getStyleFormat(style));
                }
            }

            // Then the default format and the formats of the other built-in styles.

            addToList(ss.getDefaultFormat());

            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.COMMA)));
            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.COMMA_0)));
            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.CURRENCY)));
            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.CURRENCY_0)));
            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.PERCENT)));

            for (Format fmt : (Collection<Format>) styleFormatMap.values()) {
                addToList(fmt);
            }

            for (Format fmt : (Iterable<Format>) fmtSet) {
                addToList(fmt);
            }

            // Both containers are marked indexed only after the list is complete.
            setIndexed(styleFormatMap, true);
            setIndexed(fmtSet, true);
        }

        void stopIndexing() {
            StyleSheetImpl ss = m_book.getStyleSheetImpl();
            ShareableMap styleFormatMap = ss.getStyleFormatMap();
            ShareableSet fmtSet = ss.getCellFormatSet();

            styleFormatMap.stopIndexing(this);
            fmtSet.stopIndexing(this);
        }

        @Override
        protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>>
        void startIndexing(C container) {
            // This indexer serves only the style format map and the cell format set.
            assert container == m_book.getStyleSheetImpl().getStyleFormatMap()
                || container == m_book.getStyleSheetImpl().getCellFormatSet();

            super.startIndexing(container);
        }

        /**
         * A format whose cookie is already set is skipped, so duplicates across the style map, the
         * cell set and the built-in list get one index only. The parent is added first, so a
         * parent's index is always lower than its child's.
         */
        private void addToList(Format fmt) {
            if (getCookie(fmt) < 0) {
                final Format parent = fmt.getParentFormat();
                if (parent != null) {
                    addToList(parent);
                }
                // The cookie equals the format's position in the list, so getFormat(cookie)
                // returns the same format.
                this.setCookie(fmt, m_formatList.size());
                m_formatList.add(fmt);
            }
        }

        @Override
        protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>>
        void stopIndexing(C container) {
            // The list is cleared once a container stops, so getFormat and iterator cannot be used
            // after stopIndexing.
            m_formatList.clear();
            super.stopIndexing(container);
        }

        @Override
        protected boolean hit(AbstractIndexable element) {
            // This indexer does not answer hit queries.
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<Format> iterator() {
            // Valid only while both containers are indexed by this indexer. Callers get a
            // read-only view of the list.
            assert m_book.getStyleSheetImpl().getStyleFormatMap().getIndexer() == this
                && m_book.getStyleSheetImpl().getCellFormatSet().getIndexer() == this;

            return new Collections.ReadOnlyIterator<Format>(
                m_formatList.iterator());
        }

        public Format getFormat(int index) {
            assert m_book.getStyleSheetImpl().getStyleFormatMap().getIndexer() == this
                && m_book.getStyleSheetImpl().getCellFormatSet().getIndexer() == this;

            return m_formatList.get(index);
        }
    }
}
