/*
 * Provides an abstract MVC view that paints through a drawing DC and also serves as a drawing
 * GroupClient, so renderers can supply palette, theme and color scheme to drawing code. All three
 * are looked up on each call from the ThemeSource given at construction. Undo hooks return null,
 * while clipboard copying and compatibility mode throw UnsupportedOperationException.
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
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.ModelPvt;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.CopyInfo;
import com.f1j.util.Obj;

public class RendererImpl extends Obj {

    /**
     * Non-static inner class, so each instance is tied to an enclosing RendererImpl; the
     * constructor is protected, so only subclasses create views.
     */
    public abstract class View extends com.f1j.mvc.View<com.f1j.impl.drawing.paint.DC> implements GroupClient {
        protected View(ModelPvt model, Adapter adapter, ThemeSource themeSource){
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
        public PaletteImpl getPalette(){
            return m_themeSource.getPalette();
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

        private final ThemeSource m_themeSource;
    }
  }
