/*
 * Swing picker for a spreadsheet border line style, whose color and style live in a model built
 * from the book's style sheet. The setters update that model and repaint, and createPicker gives
 * the same model to the renderer, so the two share one state.
 */
package com.f1j.swing.ui.ss;

import com.f1j.paint.color.OfficeColor;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.stdgui.ui.ss.BorderStylePickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.tools.Picker;
import com.f1j.util.Group;

public class BorderStylePicker extends Picker
{
    private final BorderStylePickerImpl.Model m_model;
    
    public BorderStylePicker(Group g, Book book)
    {
        // The book must be a BookImpl, or this cast throws ClassCastException.
        m_model = new BorderStylePickerImpl.Model(g, ((BookImpl)book).getStyleSheetImpl());
    }
    
    @Override
    protected Group getGroup()
    {
        return m_model.getGroup();
    }
    
    public void setColor(OfficeColor color)
    {
        // The test compares references, so only the same color instance skips the update and
        // repaint.
        if(m_model.getColor() == color) return;
        
        m_model.setColor(color);
        
        repaint();
    }
    
    public BorderFormat.EStyle getStyle()
    {
        return m_model.getStyle().getAPI();
    }
    
    public void setStyle(BorderFormat.EStyle style)
    {
        // The API style is converted to the internal style type before it is stored; getStyle
        // converts it back.
        m_model.setStyle(BorderStyleImpl.fromAPI(style));
        
        repaint();
    }

    @Override
    protected PickerImpl createPicker(Adapter adapter)
    {
        return new BorderStylePickerImpl(adapter, m_model, isOpaque());
    }
}
