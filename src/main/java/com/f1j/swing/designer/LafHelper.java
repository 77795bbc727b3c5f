/*
 * Defines the designer's look-and-feel helper contract: factory methods for buttons, borders,
 * panels and icons, plus protected hooks that prepare a Graphics2D for light or bold lines and put
 * it back afterwards. A single shared instance is kept in a static field. getInstance lazily
 * creates the default LafHelperImpl. setOnlyInstance lets a different helper be installed, but
 * only before anything has read or set the instance. Toggle is how buttons report clicks back to
 * their owner, and LineRestore carries the graphics state that a setup hook replaced.
 */
package com.f1j.swing.designer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public abstract class LafHelper
{
    private static LafHelper m_instance;

    /**
     * Each setup hook snapshots the graphics into a LineRestore before changing it, so the caller
     * must keep the returned object and pass it to restore once drawing ends.
     */
    protected abstract LineRestore setupLightLine(Component _forThis, Graphics2D _graphics);
    protected abstract LineRestore setupBoldLine(Component _forThis, Graphics2D _graphics);
    protected abstract void restore(LineRestore _lineRestore, Graphics2D _graphics);
    public abstract javax.swing.JButton createDockCloseButton(Toggle _toggle);
    public abstract javax.swing.JButton createTabCloseButton(Toggle _toggle);
    public abstract javax.swing.JButton createDockUndockButton(Toggle _toggle);
    public abstract javax.swing.JButton createSwapSidesButton(Toggle _toggle);
    public abstract javax.swing.border.Border createTitleBarTopBorder();
    public abstract javax.swing.border.Border createLightBorder(boolean _top, boolean _left, boolean _bottom, boolean _right);
    public abstract javax.swing.border.Border createOuterSpacingBorder();
    public abstract javax.swing.border.Border createInnerSpacingBorder();
    public abstract javax.swing.border.Border createGroupBorderWithInnerSpacing(String _title);
    public abstract javax.swing.border.Border createGroupBorder(String _title);
    public abstract javax.swing.JComponent createDialogContentPaneWithBoxLayout(int _orientation);
    public abstract javax.swing.JComponent createHorizontalFixedToolbar();
    public abstract javax.swing.Icon getMacroIcon();
    public abstract javax.swing.JComponent createVerticalSeparator();

    public abstract int getScriptErrorWindowHeight();

    public abstract javax.swing.JPanel createControlGroupWithTitle(String _title);

    public abstract int getSideMargin();

    public static synchronized LafHelper getInstance()
    {
        if(m_instance == null)
            m_instance = new LafHelperImpl();
        return m_instance;
    }

    /**
     * Must run before any call to getInstance, because getInstance fills the field with the
     * default implementation and a later call here then throws. A second call also throws, so
     * exactly one replacement can be installed.
     */
    public static synchronized void setOnlyInstance(LafHelper _instance)
    {
        if(m_instance != null)
            throw new IllegalStateException("Look And Feel helper was either set twice or was accessed before being set");
        m_instance = _instance;
    }

    public interface Toggle
    {
        public boolean toggle();
        public boolean isToggled();
    }

    /**
     * Not static, so it can only be constructed through an enclosing LafHelper instance, as the
     * implementation's setup hooks do.
     */
    public class LineRestore
    {
        private Object      m_antiAlias;
        private Color       m_color;
        private java.awt.Stroke   m_stroke;

        /**
         * Captures the antialiasing hint, color and stroke at construction time; later changes to
         * the graphics don't affect the saved values.
         */
        public LineRestore(Graphics2D _graphics)
        {
            m_antiAlias = _graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            m_color     = _graphics.getColor();
            m_stroke    = _graphics.getStroke();
        }

        public Object getAntialias()
        {
            return m_antiAlias;
        }

        public Color getColor()
        {
            return m_color;
        }

        public java.awt.Stroke getStroke()
        {
            return m_stroke;
        }
    }
}
