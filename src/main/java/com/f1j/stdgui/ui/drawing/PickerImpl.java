/*
 * Extends the tools picker with an abstract inner View that also acts as a drawing GroupClient, so
 * drawing code can ask a picker view for its theme and color scheme. Both are fetched on each call
 * from the ThemeSource passed to the view's constructor. Undo support is reported as absent by
 * returning null, and clipboard copies and compatibility mode throw UnsupportedOperationException.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.DrawingImpl;
import com.f1j.drawing.GroupClient;
import com.f1j.drawing.UndoClient;
import com.f1j.drawing.UndoableEdit;
import com.f1j.drawing.UndoableObject;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.mvc.Adapter;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.CopyInfo;

public class PickerImpl extends com.f1j.stdgui.tools.PickerImpl {
    public PickerImpl(Adapter adapter){
        super(adapter);
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing PickerImpl.
     */
    public abstract class View extends com.f1j.stdgui.tools.PickerImpl.View implements GroupClient {

        public View(com.f1j.stdgui.tools.PickerImpl.Model model, Adapter adapter, ThemeSource themeSource) {
            super(model, adapter);
            m_themeSource = themeSource;
        }

        public UndoableObject getUndoableObject() {
            return null;
        }

        public UndoClient getUndoClient(UndoableEdit undoableEdit) {
            return null;
        }

        public GroupClient makeDrawingClipboardInstance(DrawingImpl drawingClipboard, CopyInfo copyInfo) {
            throw new UnsupportedOperationException();
        }

        public ThemeImpl getTheme() {
            return m_themeSource.getTheme();
        }

        public ColorSchemeImpl getColorScheme() {
            return m_themeSource.getColorScheme();
        }

        public CompatibilityMode getCompatibilityMode() {
            throw new UnsupportedOperationException();
        }

        /**
         * Held for the view's lifetime; a null source makes getTheme and getColorScheme throw
         * NullPointerException.
         */
        private final ThemeSource m_themeSource;
    }

}
