/*
 * Groups the seven sub-formats of a book (alignment, border, fill, font, number, protection and
 * validation) into one shareable object that is also the FormatHolder each of them is constructed
 * with. The sub-formats reach the book, drawing group, group, palette, theme, color scheme and
 * compatibility mode through this holder, and it forwards every such request to m_book, so a book
 * must be set before they are used. Copies go through sharedNewInstance and sharedCopy, which copy
 * every sub-format in place and then the base state. Outside callers see the inner API view, and
 * fromAPI maps that view back.
 */
package com.f1j.ss.styles;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.BorderFormatImpl;
import com.f1j.ss.FontFormat;
import com.f1j.ss.FontFormatImpl;
import com.f1j.ss.ProtectionFormat;
import com.f1j.ss.ProtectionFormatImpl;
import com.f1j.ss.ValidationFormat;
import com.f1j.ss.ValidationFormatImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.NumberFormat;
import com.f1j.util.NumberFormatImpl;
import com.f1j.util.ShareableImpl;

/**
 * Extended format of a book: alignment, border, fill, font, number, protection and validation formats.
 */
public class ExtendedFormatImpl extends ShareableImpl<ExtendedFormatImpl> implements FormatHolder<ExtendedFormatImpl> {

    /**
     * Single facade handed out by getAPI; as an inner instance it always points back to this
     * object, which fromAPI relies on.
     */
    private final ExtendedFormatImpl.API m_api = new ExtendedFormatImpl.API();

    /**
     * Source for every FormatHolder query; replaced by setBook and remapped through CopyInfo in
     * sharedCopy.
     */
    private BookImpl m_book;

    /**
     * Each sub-format is created with this object as its holder and keeps that holder across
     * copies, because sharedCopy copies into the existing instances instead of replacing them.
     */
    private AlignmentFormatImpl.Final m_alignmentFormat = new AlignmentFormatImpl.Final(this);
    private BorderFormatImpl.Final m_borderFormat = new BorderFormatImpl.Final(this);
    private final FillFormatImpl.Final m_fillFormat = new FillFormatImpl.Final(this);
    private FontFormatImpl.Final m_fontFormat = new FontFormatImpl.Final(this);
    private NumberFormatImpl.Final m_numberFormat = new NumberFormatImpl.Final(this);
    private ProtectionFormatImpl.Final m_protectionFormat = new ProtectionFormatImpl.Final(this, false);
    private ValidationFormatImpl.Final m_validationFormat = new ValidationFormatImpl.Final(this);

    public ExtendedFormatImpl(BookImpl book) {
        m_book = book;
    }

    /**
     * Rebinds the holder only; sub-formats query the book through this object, so they follow the
     * new book without being rebuilt.
     */
    public void setBook(BookImpl book) {
        m_book = book;
    }

    /**
     * Copy constructor. 
     */
    protected ExtendedFormatImpl(ExtendedFormatImpl src, CopyInfo copyInfo) {
        super(src, copyInfo);
        // The sub-format fields hold fresh defaults from their initializers at this point; only
        // the book reference is taken from src here, while sharedCopy is the method that copies
        // src's sub-format contents.
        m_book = src.m_book;
    }

    @Override
    protected ExtendedFormatImpl sharedNewInstance(CopyInfo copyInfo) {
        return new ExtendedFormatImpl(this, copyInfo);
    }

    @Override
    protected void sharedCopy(ExtendedFormatImpl src, CopyInfo copyInfo) {
        // Copies src's parts into this object's own instances so their holder stays this object;
        // the base copy follows, and the book comes last.
        m_alignmentFormat.copy(src.m_alignmentFormat, copyInfo);
        m_borderFormat.copy(src.m_borderFormat, copyInfo);
        m_fillFormat.copy(src.m_fillFormat, copyInfo);
        m_fontFormat.copy(src.m_fontFormat, copyInfo);
        m_numberFormat.copy(src.m_numberFormat, copyInfo);
        m_protectionFormat.copy(src.m_protectionFormat, copyInfo);
        m_validationFormat.copy(src.m_validationFormat, copyInfo);

        super.copy(src, copyInfo);

        // The book is resolved through Helpers.getDstCopy with copyInfo, rather than taken
        // straight from src as the copy constructor does.
        m_book = Helpers.getDstCopy(src.m_book, copyInfo);
    }

    @Override
    public boolean equals(ExtendedFormatImpl rhs, CopyInfo info) {
        // Two formats match only if the base state and all seven sub-formats match, each compared
        // with the same CopyInfo.
        return super.equals(rhs, info) //
                && m_alignmentFormat.equals(rhs.m_alignmentFormat, info) //
                && m_borderFormat.equals(rhs.m_borderFormat, info) //
                && m_fillFormat.equals(rhs.m_fillFormat, info) //
                && m_fontFormat.equals(rhs.m_fontFormat, info) //
                && m_numberFormat.equals(rhs.m_numberFormat, info) //
                && m_protectionFormat.equals(rhs.m_protectionFormat, info) //
                && m_validationFormat.equals(rhs.m_validationFormat, info) //
        ;
    }

    @Override
    public int hashCode() {
        // Only the base hash and the alignment, border, fill and protection hashes are XORed;
        // font, number and validation don't contribute, so formats differing only in those get the
        // same hash.
        return super.hashCode() //
                ^ m_alignmentFormat.hashCode() //
                ^ m_borderFormat.hashCode() //
                ^ m_fillFormat.hashCode() //
                ^ m_protectionFormat.hashCode() //
        ;

    }

    /**
     * Init.
     */
    public void init() {
        // Resets each sub-format through its own init; the holder, the book and the API view are
        // left as they are.
        m_alignmentFormat.init();
        m_fillFormat.init();
        m_fontFormat.init();
        m_numberFormat.init();
        m_borderFormat.init();
        m_protectionFormat.init();
        m_validationFormat.init();
    }

    // ------------------------------------------------------
    // FormatHolder implementation
    // ------------------------------------------------------

    @Override
    public BookImpl getBook() {
        return m_book;
    }

    @Override
    public DrawingGroupImpl getDrawingGroup() {
        // Each holder query dereferences m_book, so they all throw NullPointerException while no
        // book is set.
        return m_book.getDrawingGroupImpl();
    }

    @Override
    public Group getGroup() {
        return m_book.getGroup();
    }

    @Override
    public PaletteImpl getPalette() {
        // Palette, theme and color scheme are read from the book's style sheet on each call, so
        // sub-formats see its current values without holding copies.
        return m_book.getStyleSheetImpl().getPalette();
    }

    @Override
    public ThemeImpl getTheme() {
        return m_book.getStyleSheetImpl().getTheme();
    }

    @Override
    public ColorSchemeImpl getColorScheme() {
        return m_book.getStyleSheetImpl().getColorScheme();
    }

    // ------------------------------------------------------
    // Accessors
    // ------------------------------------------------------

    public AlignmentFormatImpl.Final getAlignmentFormat() {
        return m_alignmentFormat;
    }

    public BorderFormatImpl.Final getBorderFormat() {
        return m_borderFormat;
    }

    public FillFormatImpl.Final getFillFormat() {
        return m_fillFormat;
    }

    public FontFormatImpl.Final getFontFormat() {
        return m_fontFormat;
    }

    public NumberFormatImpl.Final getNumberFormat() {
        return m_numberFormat;
    }

    public ProtectionFormatImpl.Final getProtectionFormat() {
        return m_protectionFormat;
    }

    public ValidationFormatImpl.Final getValidationFormat() {
        return m_validationFormat;
    }

    /**
     * Returns the same API instance on every call.
     */
    public ExtendedFormat getAPI() {
        return m_api;
    }

    public static ExtendedFormatImpl fromAPI(ExtendedFormat value) {
        // Only the API view of this class is accepted; any other ExtendedFormat implementation
        // fails the cast with ClassCastException.
        return ((ExtendedFormatImpl.API)value).getExtendedFormatImpl();
    }

    // ------------------------------------------------------
    // CompatibilityMode
    // ------------------------------------------------------

    @Override
    public CompatibilityMode getCompatibilityMode() {
        // The book's compatibility mode; FillFormatImpl uses it to decide whether custom fill and
        // pattern colors are offered in its color pickers.
        return m_book.getCompatibilityMode();
    }

    // ------------------------------------------------------
    // API
    // ------------------------------------------------------

    private class API implements ExtendedFormat {

        ExtendedFormatImpl getExtendedFormatImpl() {
            return ExtendedFormatImpl.this;
        }

        @Override
        public NumberFormat getNumberFormat() {
            // Each getter forwards to the outer accessor and returns that sub-format's getAPI view
            // instead of the Impl object.
            return ExtendedFormatImpl.this.getNumberFormat().getAPI();
        }

        @Override
        public AlignmentFormat getAlignmentFormat() {
            return ExtendedFormatImpl.this.getAlignmentFormat().getAPI();
        }

        @Override
        public FontFormat getFontFormat() {
            return ExtendedFormatImpl.this.getFontFormat().getAPI();
        }

        @Override
        public BorderFormat getBorderFormat() {
            return ExtendedFormatImpl.this.getBorderFormat().getAPI();
        }

        @Override
        public FillFormat getFillFormat() {
            return ExtendedFormatImpl.this.getFillFormat().getAPI();
        }

        @Override
        public ProtectionFormat getProtectionFormat() {
            return ExtendedFormatImpl.this.getProtectionFormat().getAPI();
        }

        @Override
        public ValidationFormat getValidationFormat() {
            return ExtendedFormatImpl.this.getValidationFormat().getAPI();
        }
    }

}
