/*
 * A picker component for choosing a document theme. It keeps a ThemePickerImpl.Model built from
 * the book's style sheet. getTheme and setTheme delegate to this model, and createPicker hands the
 * same model to the ThemePickerImpl it builds, so choices made in the UI are what getTheme
 * returns.
 */
package com.f1j.swing.ui.ss;

import com.f1j.drawing.theme.Theme;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.stdgui.tools.ThemePickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.tools.Picker;
import com.f1j.util.Group;

public class ThemePicker extends Picker {

    public ThemePicker(Group group, Book book) {
        // The book must be a BookImpl, or the cast throws ClassCastException.
        m_model = new ThemePickerImpl.Model(group, ((BookImpl)book).getStyleSheetImpl());
    }

    @Override
    protected Group getGroup() {
        return m_model.getGroup();
    }

    public Theme getTheme() {
        return m_model.getTheme();
    }
    
    public void setTheme(Theme theme) {
        m_model.setTheme(theme);
    }

    @Override
    protected PickerImpl createPicker(Adapter adapter) {
        return new ThemePickerImpl(adapter, m_model, this.isOpaque());
    }
    
    private final ThemePickerImpl.Model m_model;
}
