/*
 * Holds an editable working copy of a style sheet's palette and palette mode, exposes it through
 * the nested API wrapper, and writes it back with updateStyleSheet. The constructor copies the
 * palette and mode from the style sheet, then registers a listener so that any edit to the copy
 * that is not a system-color change switches the mode to LEGACY. Switching to THEMED through the
 * API refills the copy from the theme's color scheme. API methods hold the group lock while they
 * read or change the shared palette and mode. getPaletteEditorLayout builds a picker layout over
 * the copy that splits its 56 colors into three labelled groups.
 */
package com.f1j.ss.styles;

import com.f1j.impl.drawing.color.ColorSchemeSource;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.paint.PaletteEvent;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.PaletteListener;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.office.PaletteMode;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.Palette;
import com.f1j.ss.Resources;
import com.f1j.util.Group;

class PaletteOptionsImpl {
    private final StyleSheetImpl m_styleSheet;

    /**
     * Working copy owned by this object; edits land here and reach the style sheet only when
     * updateStyleSheet is called.
     */
    private final PaletteImpl m_palette = new PaletteImpl();
    private PaletteMode m_paletteMode;

    private final API m_api = new API();

    //update the palette to indicate if manually editing palette
    private PaletteListener m_paletteListener = new PaletteListener() {
        @Override
        public void modified(final PaletteEvent event) {
            // System-color changes leave the mode alone; any other change means entries are being
            // set by hand, so the mode becomes LEGACY.
            if (!event.isSystemColor()) { //if editing any value
                m_paletteMode = PaletteMode.LEGACY;
            }
        }
    };

    public PaletteOptionsImpl(final StyleSheetImpl styleSheet) {
        m_styleSheet = styleSheet;
        m_palette.copy(m_styleSheet.getPalette());
        m_paletteMode = m_styleSheet.getPaletteMode();

        // Registered only after the copy and the mode read, so the initial copy cannot switch the
        // mode to LEGACY.
        m_palette.addPaletteListener(m_paletteListener);
    }

    /**
     * Writes the chosen mode into the target; LEGACY copies the edited palette across, while
     * THEMED and any other mode rebuild the target's palette from its own theme's color scheme and
     * ignore the copy.
     */
    public void updateStyleSheet(final StyleSheetImpl styleSheet) {
        styleSheet.setPaletteMode(m_paletteMode);

        switch (m_paletteMode) {
            case LEGACY:
                styleSheet.getPalette().copy(m_palette);
                break;
            case THEMED:
            default:
                styleSheet.getTheme().getColorScheme().fillPalette(styleSheet.getPalette());
        }
    }

    private Group getGroup() {
        return m_styleSheet.getGroup();
    }

    public PaletteOptions getAPI() {
        return m_api;
    }

    public static PaletteOptionsImpl fromAPI(final PaletteOptions paletteOptions) {
        // The cast assumes the argument came from getAPI; a null argument gives null.
        return paletteOptions == null ? null : ((API) paletteOptions).getPaletteOptionsImpl();
    }

    protected class API implements PaletteOptions {
        PaletteOptionsImpl getPaletteOptionsImpl() { return PaletteOptionsImpl.this; }

        @Override
        public Palette getPalette() {
            getGroup().getLock();
            try {
                return m_palette.getAPI();
            } finally {
                getGroup().releaseLock();
            }
        }

        @Override
        public PaletteMode getPaletteMode() {
            getGroup().getLock();
            try {
                return m_paletteMode;
            } finally {
                getGroup().releaseLock();
            }
        }

        @Override
        public void setPaletteMode(PaletteMode paletteMode) {
            getGroup().getLock();
            try {
                // Rejects null before anything is changed, so a failed call leaves palette and
                // mode untouched.
                if (paletteMode == null) { throw new NullPointerException(); }

                if (paletteMode == PaletteMode.THEMED) {
                    m_styleSheet.getTheme().getColorScheme().fillPalette(m_palette);
                }
                // Filling from the theme can fire palette events that set LEGACY through the
                // listener, so the mode is assigned only after the fill to end up THEMED.
                m_paletteMode = paletteMode;
            } finally {
                getGroup().releaseLock();
            }
        }

        @Override
        public ColorPickerLayout getPaletteEditorLayout() {
            getGroup().getLock();
            try {
                return new PaletteEditorLayout().getAPI();
            } finally {
                getGroup().releaseLock();
            }
        }
    }

    /**
     * Feeds the picker layout the style sheet's color scheme and this object's working palette, so
     * the editor shows and changes the copy.
     */
    private class PaletteEditorColorSchemeSource implements ColorSchemeSource {
        @Override
        public ColorSchemeImpl getColorScheme() {
            // editing a palette directly so do not use the theme
            return m_styleSheet.getColorScheme();
        }

        @Override
        public PaletteImpl getPalette() {
            return m_palette;
        }
    }

    /*assumes the palette does not contain any color mapping*/
    private class PaletteEditorLayout extends PaletteColorPickerLayout {
        PaletteEditorLayout() {
            /*all colors in the palette colors are defined, so use any default*/
            super(m_styleSheet.getGroup(), new PaletteEditorColorSchemeSource(), null, new PaletteColorImpl(8), false);
        }

        @Override
        public ColorPickerLayoutImpl.PaletteGroupImpl[] getPaletteGroups() {
            getGroup().getLock();

            try {
                assert (super.getPaletteGroups().length == 1);

                // The base layout yields one group of the 56 palette colors; it is split into
                // entries 0-39, 40-47 and 48-55, so the second group copies colors[40] through
                // colors[47].
                final ColorImpl[] colors = super.getPaletteGroups()[0].getColors();

                assert (colors.length == 56);

                final ColorPickerLayoutImpl.PaletteGroupImpl[] paletteGroups = new ColorPickerLayoutImpl.PaletteGroupImpl[3];

                final Resources resources = Resources.getResources(m_styleSheet.getGroup());
                paletteGroups[0] = new ColorPickerLayoutImpl.PaletteGroupImpl(resources.getString(1073741944), colorSubset(colors, 0, 40), new int[0]);
                paletteGroups[1] = new ColorPickerLayoutImpl.PaletteGroupImpl(resources.getString(1073741945), colorSubset(colors, 40, 8), new int[0]);
                paletteGroups[2] = new ColorPickerLayoutImpl.PaletteGroupImpl(resources.getString(1073741946), colorSubset(colors, 48, 8), new int[0]);

                return paletteGroups;
            } finally {
                getGroup().releaseLock();
            }
        }

        /**
         * Copies length entries starting at offset; System.arraycopy throws if offset + length
         * runs past the array.
         */
        private ColorImpl[] colorSubset(final ColorImpl[] colors, final int offset, final int length) {
            final ColorImpl[] dest = new ColorImpl[length];
            System.arraycopy(colors, offset, dest, 0, length);
            return dest;
        }
    }
}
