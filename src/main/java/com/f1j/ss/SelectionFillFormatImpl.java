/*
 * Presents one fill color for a selection backed either by a shape's fill format or by a cell's
 * extended format, and each constructor sets exactly one of them. The constructors copy the used
 * and defined state of the backing color into eSelectionFillColor. The inner API class routes
 * color reads, writes and the picker layout to methods that branch on which backing is present. A
 * write goes through to the backing format and marks the property defined; copying and new
 * instances are unsupported.
 */
package com.f1j.ss;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.FormatBaseImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.ss.styles.ExtendedFormatImpl;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.util.FormatBase;

class SelectionFillFormatImpl extends FormatBaseImpl<SelectionFillFormatImpl, SelectionFillFormat> implements ThemeSource
{
    private final com.f1j.impl.paint.FillFormatImpl m_fillFormatForShape;
    private final ExtendedFormatImpl m_formatForCell;

    SelectionFillFormatImpl(FormatHolder formatHolder, com.f1j.impl.paint.FillFormatImpl fillFormatForShape) {
        super(formatHolder);
        this.m_fillFormatForShape = fillFormatForShape;
        this.m_formatForCell = null;

        // The shape's fore color stands for the selection's fill color.
        this.setUsed(SelectionFillFormat.eSelectionFillColor, this.m_fillFormatForShape.isUsed(com.f1j.paint.FillFormat.eForeColor));
        this.setDefineProp(SelectionFillFormat.eSelectionFillColor, this.m_fillFormatForShape.isDefined(com.f1j.paint.FillFormat.eForeColor));
    }

    SelectionFillFormatImpl(FormatHolder formatHolder, ExtendedFormatImpl formatForCell) {
        super(formatHolder);
        this.m_fillFormatForShape = null;
        this.m_formatForCell = formatForCell;

        // These calls change the passed cell format itself, marking every part but the fill
        // undefined so that only the fill is defined.
        m_formatForCell.getFontFormat().setDefined(false);
        m_formatForCell.getNumberFormat().setDefined(false);
        m_formatForCell.getProtectionFormat().setDefined(false);
        m_formatForCell.getValidationFormat().setDefined(false);
        m_formatForCell.getAlignmentFormat().setDefined(false);
        m_formatForCell.getBorderFormat().setDefined(false);

        this.setUsed(SelectionFillFormat.eSelectionFillColor, this.m_formatForCell.getFillFormat().isUsed(com.f1j.ss.styles.FillFormat.eFillColor));
        this.setDefineProp(SelectionFillFormat.eSelectionFillColor, this.m_formatForCell.getFillFormat().isDefined(com.f1j.ss.styles.FillFormat.eFillColor));
    }

    @Override
    public SelectionFillFormatImpl newInstance(com.f1j.util.CopyInfo copyInfo)
    {
        // Always throws, as does copy below.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(SelectionFillFormatImpl selectionFormatImpl, com.f1j.util.CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected SelectionFillFormat createAPI()
    {
        return new API();
    }

    @Override
    public void validateProperty(FormatBase.EProperty property) throws com.f1j.util.InvalidArgumentException
    {
        // Passes only when the property's class equals SelectionFillFormat.EProperty or is a
        // superclass of it; any other class raises InvalidArgumentException.
        if (!property.getClass().isAssignableFrom(SelectionFillFormat.EProperty.class))
            throw new com.f1j.util.InvalidArgumentException();
    }

    public ColorPickerLayoutImpl getFillColorPickerLayout()
    {
        // Exactly one backing format must be set; a cell backing supplies the cell fill's layout,
        // a shape backing its fore color layout.
        assert (m_formatForCell == null) != (m_fillFormatForShape == null);
        return m_formatForCell != null
                ? m_formatForCell.getFillFormat().getFillColorPickerLayout()
                : m_fillFormatForShape.getForeColorPickerLayout();
    }

    @Override
    public ColorSchemeImpl getColorScheme()
    {
        // Theme and color scheme come from the format holder given to the constructor, which
        // serves as the ThemeSource for colors.
        return ((FormatHolder) m_formatHolder).getColorScheme();
    }

    @Override
    public ThemeImpl getTheme()
    {
        return ((FormatHolder) m_formatHolder).getTheme();
    }

    private class API extends FormatBaseImpl.API implements SelectionFillFormat
    {
        private SelectionFillFormatImpl getImpl()
        {
            return SelectionFillFormatImpl.this;
        }

        @Override
        public OfficeColor getFillColor()
        {
            // Converts the internal ColorImpl to the public OfficeColor with this impl as the
            // theme source; setFillColor converts the other way.
            return getImpl().getFillColor().getAPI(getImpl());
        }

        @Override
        public void setFillColor(OfficeColor fillColor)
        {
            getImpl().setFillColor(ColorImpl.fromAPI(fillColor));
        }

        @Override
        public ColorPickerLayout getFillColorPickerLayout() {
            return getImpl().getFillColorPickerLayout().getAPI();
        }
    }

    com.f1j.impl.paint.FillFormatImpl getFillFormatForShape() {
        return this.m_fillFormatForShape;
    }

    ExtendedFormatImpl getFormatForCell() {
        return this.m_formatForCell;
    }

    private ColorImpl getFillColor() {
        assert (this.m_formatForCell != null) || (this.m_fillFormatForShape != null);

        // A cell's color comes from its fill format. A shape gives a palette color when it stores
        // an index and an RGB color otherwise.
        return (this.m_formatForCell != null)
                ? this.m_formatForCell.getFillFormat().getFillColor()
                : m_fillFormatForShape.isForeColorIndex()
                        ? new PaletteColorImpl(this.m_fillFormatForShape.getForeColorIndex())
                        : new RGBColor(this.m_fillFormatForShape.getForeColor());
    }

    private void setFillColor(ColorImpl fillColor) {
        assert (this.m_formatForCell != null) || (this.m_fillFormatForShape != null);

        if (this.m_formatForCell != null) {
            com.f1j.ss.styles.FillFormatImpl.Final fillFormat = this.m_formatForCell.getFillFormat();
            // A cell fill with pattern NONE becomes SOLID before the color is set, and any other
            // pattern is kept.
            if (fillFormat.getPattern() == PatternImpl.NONE)
                fillFormat.setPattern(PatternImpl.SOLID);

            fillFormat.setFillColor(fillColor);
        } else {
            // The shape is made solid, then stores a palette index for a palette color or, for any
            // other color, an RGBA value resolved against the format holder.
            this.m_fillFormatForShape.setSolid();

            if (fillColor instanceof PaletteColorImpl)
                this.m_fillFormatForShape.setForeColorIndex(((PaletteColorImpl) fillColor).getPaletteIndex());
            else
                this.m_fillFormatForShape.setForeColor(fillColor.getRGBA(m_formatHolder));
        }

        // Marks the color defined after either branch.
        this.setDefineProp(SelectionFillFormat.eSelectionFillColor, true);
    }
}
