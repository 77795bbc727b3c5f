package com.f1j.ooxml.office.sml;

import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.color.SchemeColorValue;
import com.f1j.impl.drawing.color.TintHelper;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PresetColor;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.DisposableWrapper;

/**
 * This class is used for reading and writing color objects of various type to a color object.
 * <p>
 * It requires additional information to write and read objects correctly, namely a default automatic color.
 *
 * @param <E> The element type for the color.
 */
public class ColorRW<E extends Enum> extends AbstractSmlRW<DisposableWrapper<ColorImpl>, DisposableWrapper<ColorImpl>, E, ColorRW.Attribute> {
    /**
     * The automatic color for reading and writing.
     */
            private final ColorImpl m_autoColor;

    /**
     * The color element to use.
     */
    private final E m_colorElement;

    public enum Attribute {
        auto,
        indexed,
        rgb,
        theme,
        tint
    }

    @SuppressWarnings({ "unchecked" })
    public ColorRW(ColorImpl autoColor, E colorElement) {
        // No namespace map is passed. The element class comes from the given constant, so
        // colorElement must be a constant without its own class body, or getClass returns a
        // subclass.
        super( null, (Class<E>)colorElement.getClass(), Attribute.class );
        m_autoColor = autoColor;
        m_colorElement = colorElement;
    }

    @Override
    protected DisposableWrapper<ColorImpl> read(
        DisposableWrapper<ColorImpl> colorRef,
        ReaderDecorator<E, Attribute> reader,
        ReaderContext context) throws Throwable {
        // This will be a simple object - just read the color located therein
        assert colorRef == null;    // We specify nothing
        // Later attributes overwrite earlier ones, so if several color attributes appear the last
        // one wins. color stays null when none is present, and tint stays 0.0 when absent.
        ColorImpl color = null;
        double tint = 0.0;
        for( Attribute attribute : reader.attributes() ) {
            switch( attribute ) {
                case auto:  
                    color = m_autoColor;    // The 'auto' colour is the supplied automatic color
                    break;
                case indexed:               
                    color = new PaletteColorImpl( reader.getInt() );
                    break;
                case rgb:                   
                    color = new RGBColor( reader.getHexInt(), true );
                    break;
                case theme:                 
                    // theme holds an index. The reverse of the map used when writing turns it back
                    // into a scheme color value.
                    color = new SchemeColor( Helpers.s_schemeColorToIndexMap.reverse().get( reader.getInt() ) );
                    break;
                case tint:                  
                    tint = reader.getDouble();
                    break;
                default:                
                    break;
            }
        }
        // Apply tint if applicable
        color = TintHelper.applyTint( color, tint );
        // Construct the correct color type
        return new DisposableWrapper<ColorImpl>( color );
    }

    @Override
    protected void write(DisposableWrapper<ColorImpl> colorRef, WriterDecorator<E, Attribute> writer, WriterContext context) throws Throwable {
        // The element is started even for a null color or a null value, and it is always finished
        // at the end.
        writer.startProvisionalElement( m_colorElement );
        if( colorRef != null && colorRef.value != null ) {
            final ColorImpl color = colorRef.value;
            // First extract any tint
            final Double tint = TintHelper.getTint( color );
            // The automatic color is checked first, so it is written as auto even when it is also
            // a palette, scheme or RGB color.
            if( isAutomaticColor( color ) )
                writer.writeAttribute( Attribute.auto, true );
            else if( color instanceof PaletteColorImpl ) {
                assert color.getClass() == PaletteColorImpl.class || color.getClass() == UIColor.class;
                final PaletteColorImpl t = (PaletteColorImpl)color;
                int xIndex = t.getPaletteIndex();
                // Internal palette indices 0-7 are shifted up by 8 for the SpreadsheetML index.
                if( xIndex < 8 && 0 <= xIndex )
                    xIndex += 8;
                // For example, internal index 3 is written as 11. Indices 8 and above, and
                // negative ones, pass through unchanged.
                writer.writeAttribute( Attribute.indexed, xIndex );
            } else if( color instanceof SchemeColor ) {
                assert color.getClass() == SchemeColor.class;
                // This is the inverse of the reverse lookup used in read, so theme indices
                // round-trip through one map.
                writer.writeAttribute( Attribute.theme, Helpers.s_schemeColorToIndexMap.get( ( (SchemeColor)color ).getValue() ).intValue() );
            } else {
                assert color.getClass() == RGBColor.class || color.getClass() == PresetColor.class;
                writer.writeHexIntAttribute( Attribute.rgb, color.getRGBA( null ) );
            }
            // The tint attribute is written only when getTint returned a value for this color.
            if( tint != null )
                writer.writeAttribute( Attribute.tint, tint.doubleValue(), 0.0 );
        }
        writer.finishElement();
    }

    private boolean isAutomaticColor(ColorImpl col) {
        // col is never null here, because write checks colorRef.value first. The test relies on
        // ColorImpl.equals, not identity.
        return col.equals( m_autoColor );
    }
}
