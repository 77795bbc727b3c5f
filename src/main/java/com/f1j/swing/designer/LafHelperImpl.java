/*
 * Supplies the designer's default look-and-feel pieces: line setup for custom borders, icon toggle
 * buttons built from resource images, spacing and titled group borders, and a few fixed sizes. A
 * custom border calls setupLightLine to save the antialias hint, color and stroke into a
 * LineRestore and switch to a thin light line. It then draws and hands the snapshot to restore.
 * Line colors are read from the painted component's parent, so a component needs a parent before
 * its border paints. Spacing borders read their size from the layout Constants singleton each time
 * one is created.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.layout.Constants;
import com.f1j.swing.tools.layout.JComponentSizeHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class LafHelperImpl extends LafHelper
{
    private static final float  BUTTON_ICON_RATIO           = (float) 0.35;     // 35%
    
    private static final int    LIGHT_LINE_WIDTH            = 1;
    private static final int    HEAVY_LINE_WIDTH            = 1;

    private static final int    BIG_CURVE_RADIUS            = 8;
    private static final int    SMALL_CURVE_RADIUS          = 4;

    private static final int    SIDE_MARGIN                 = 8;
    private static final int    TOP_MARGIN                  = 0;
    private static final int    BOTTOM_MARGIN               = 0;
    private static final int    SIDE_INSET                  = 9;
    private static final int    TOP_INSET                   = 1;
    private static final int    BOTTOM_INSET                = 0;
    private static final int    SELECTED_TAB_HEIGHT_DIFFERENCE  = 2;

    /**
     * Top 1, both sides 9, bottom 0; the tab insets use the same values.
     */
    private static final Insets TITLE_INSETS                = new Insets(TOP_INSET, SIDE_INSET, TOP_MARGIN, SIDE_INSET);
    private static final Insets TAB_INSETS                  = new Insets(TOP_INSET, SIDE_INSET, TOP_MARGIN, SIDE_INSET);

    private static final int    BUTTON_HEIGHT               = 17;
    private static final Insets SQUARE_INSETS               = new Insets(TOP_INSET, 0, 1, 1);
    /**
     * Every toggle button is fixed to this 17 by 17 square.
     */
    private static final Dimension SQUARE_BUTTON_SIZE       = new Dimension(BUTTON_HEIGHT, BUTTON_HEIGHT);

    /**
     * Package-private, so outside this package an instance comes through LafHelper.getInstance.
     */
    LafHelperImpl()
    {
        //no-op
    }

    /**
     * Turns antialiasing on and applies the light color and stroke for this component; the
     * returned snapshot holds the values in force beforehand.
     */
    protected LineRestore setupLightLine(Component _forThis, Graphics2D _graphics)
    {
        LineRestore     restore = new LineRestore(_graphics);
        _graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        _graphics.setColor(getLightColorFor(_forThis));
        _graphics.setStroke(getLightStrokeFor(_forThis));
        return restore;
    }

    protected LineRestore setupBoldLine(Component _forThis, Graphics2D _graphics)
    {
        LineRestore     restore = new LineRestore(_graphics);
        _graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        _graphics.setColor(getHeavyColorFor(_forThis));
        _graphics.setStroke(getHeavyStrokeFor(_forThis));
        return restore;
    }

    /**
     * Puts back exactly the three values the snapshot captured; any other graphics state changed
     * during drawing stays changed.
     */
    protected void restore(LineRestore _lineRestore, Graphics2D _graphics)
    {
        _graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, _lineRestore.getAntialias());
        _graphics.setColor(_lineRestore.getColor());
        _graphics.setStroke(_lineRestore.getStroke());
    }

    public JButton createDockCloseButton(Toggle _toggle)
    {
        return new ResourceImageIconButton(_toggle, 1073742367);
    }

    public JButton createTabCloseButton(Toggle _toggle)
    {
        return new ResourceImageIconButton(_toggle, 1073742407);
    }

    public JButton createDockUndockButton(Toggle _toggle)
    {
        // The button starts on the first resource's image when the toggle is on and on the
        // second's when it is off, then swaps on each click.
        return new ToggledResourceImageButton(_toggle, 1073742365, 1073742366);
    }

    public JButton createSwapSidesButton(Toggle _toggle)
    {
        return new ToggledResourceImageButton(_toggle, 1073742369, 1073742368);
    }

    protected float getButtonIconRatio()
    {
        return BUTTON_ICON_RATIO;
    }

    protected int getLightLineWidth()
    {
        return LIGHT_LINE_WIDTH;
    }

    protected int getHeavyLineWidth()
    {
        return HEAVY_LINE_WIDTH;
    }

    protected int getBigCurveRadius()
    {
        return BIG_CURVE_RADIUS;
    }

    protected int getSmallCurveRadius()
    {
        return SMALL_CURVE_RADIUS;
    }

    protected int getSelectedTabHeightDifference()
    {
        return SELECTED_TAB_HEIGHT_DIFFERENCE;
    }

    protected Insets createTitleInsets()
    {
        // Returns a copy so that a caller who edits the insets cannot alter the shared constant
        // used by later borders.
        return (Insets)TITLE_INSETS.clone();
    }

    protected Insets createTabInsets()
    {
        return (Insets)TAB_INSETS.clone();
    }

    protected Insets createSquareBottomInsets()
    {
        return (Insets)SQUARE_INSETS.clone();
    }

    protected BasicStroke getLightStrokeFor(Component _forThis)
    {
        return new BasicStroke( LIGHT_LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
    }

    protected BasicStroke getHeavyStrokeFor(Component _forThis)
    {
        return new BasicStroke( HEAVY_LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
    }

    /**
     * Averages each channel of the parent's foreground and background with integer division,
     * giving a tone halfway between them. For example, a black foreground (0) on a white
     * background (255) gives 127 per channel, a mid gray.
     */
    protected Color getLightColorFor(Component _forThis)
    {
        Color   foreground = _forThis.getParent().getForeground();
        Color   background = _forThis.getParent().getBackground();

        return new Color((foreground.getRed() + background.getRed()) / 2,
                         (foreground.getGreen() + background.getGreen()) / 2,
                         (foreground.getBlue() + background.getBlue()) / 2
                        );
    }

    /**
     * The bold line uses the parent's foreground as is, so it stands out more than the averaged
     * light color.
     */
    protected Color getHeavyColorFor(Component _forThis)
    {
        return _forThis.getParent().getForeground();
    }

    public int getScriptErrorWindowHeight()
    {
        return 75;
    }

    /**
     * The panel is transparent, so the parent's background shows through, and it gets the titled
     * etched border with inner spacing.
     */
    public javax.swing.JPanel createControlGroupWithTitle(String _title)
    {
        javax.swing.JPanel  controlGroup = new javax.swing.JPanel();
        controlGroup.setBorder(createGroupBorderWithInnerSpacing(_title));
        controlGroup.setOpaque(false);
        return controlGroup;
    }

    /**
     * Clicking calls the owner's toggle and ignores its result, then clears the rollover flag so
     * the button doesn't keep its hover look after the click.
     */
    private class ToggleButton extends javax.swing.JButton implements java.awt.event.ActionListener
    {
        Toggle      m_toggle;

        ToggleButton(Toggle _toggle, Icon _icon)
        {
            setIcon(_icon);
            addActionListener(this);
            m_toggle = _toggle;
            JComponentSizeHelper.fixSize(SQUARE_BUTTON_SIZE, this);
            setOpaque(false);
        }

        public void actionPerformed(java.awt.event.ActionEvent _ae)
        {
            m_toggle.toggle();
            this.getModel().setRollover(false);
        }

        public void setForeground(Color _foreground)
        {
            super.setForeground(_foreground);
        }
    }

    private class ResourceImageIconButton extends ToggleButton
    {
        ResourceImageIconButton(Toggle _toggle, int _resourceNumber)
        {
            // The icon is built from image bytes that the shared Resources object returns for this
            // resource number, using the group that Designer.ensureGroup supplies.
            super(_toggle, new ImageIcon(Resources.lockAndGetResources(Designer.getInstance().ensureGroup()).getImageData(_resourceNumber)));
        }
    }

    private class ToggledResourceImageButton extends ResourceImageIconButton
    {
        Icon        m_otherIcon;

        /**
         * After the superclass constructor runs, the first resource's image is the current icon
         * and the second is held in reserve. If the toggle is off at construction, the two swap at
         * once.
         */
        ToggledResourceImageButton(Toggle _toggle, int _resourceNumberTogleOff, int _resourceNumberTogleOn)
        {
            super(_toggle, _resourceNumberTogleOff);
            m_otherIcon = new ImageIcon(Resources.lockAndGetResources(Designer.getInstance().ensureGroup()).getImageData(_resourceNumberTogleOn));
            if(!_toggle.isToggled())
                flipIcons();
        }

        /**
         * Swaps the shown and reserve icons and repaints so the new image appears right away.
         */
        private synchronized void flipIcons()
        {
            Icon    current = m_otherIcon;

            m_otherIcon = getIcon();
            setIcon(current);
            repaint();
        }

        /**
         * The owner's toggle runs first, through the superclass, and then the icons swap, so the
         * image changes on every click whatever toggle returns.
         */
        public void actionPerformed(java.awt.event.ActionEvent _ae)
        {
            super.actionPerformed(_ae);
            flipIcons();
        }
    }

    class RoundTopBorder implements javax.swing.border.Border
    {
        Insets  m_insets;

        /**
         * Works on a copy of the given insets, though getBorderInsets hands that copy to every
         * caller.
         */
        RoundTopBorder(Insets _fromInsets)
        {
            m_insets = (Insets)_fromInsets.clone();
        }

        public boolean 	isBorderOpaque()
        {
            return false;
        }

        public void 	paintBorder(Component _component, Graphics _graphics, int _x, int _y, int _width, int _height)
        {
            // setupLightLine snapshots the graphics after this color is set, so restore leaves the
            // graphics in the parent's background color rather than the color it had on entry.
            _graphics.setColor(_component.getParent().getBackground());
            LineRestore     restore = setupLightLine(_component, (Graphics2D)_graphics);

            // Extends below the bottom edge so only the top corners show as rounded
            _graphics.drawRoundRect(0, 0, _width - 1, _height + getBigCurveRadius(), getBigCurveRadius(), getBigCurveRadius());
            // Runs after the draw so the antialias hint and stroke go back to their earlier values
            // before other painting uses the graphics.
            restore(restore, (Graphics2D)_graphics);
        }

        public Insets 	getBorderInsets(Component _component)
        {
            return m_insets;
        }
    }

    class LightBorder implements javax.swing.border.Border
    {
        private final Insets     m_insets;
        private final boolean   m_top;
        private final boolean   m_left;
        private final boolean   m_bottom;
        private final boolean   m_right;

        LightBorder(boolean _top, boolean _left, boolean _bottom, boolean _right)
        {
            // Reserves one pixel only on enabled sides; for example, top and bottom only gives
            // insets of 1, 0, 1, 0.
            m_insets = new Insets(_top ? 1 : 0, _left ? 1 : 0, _bottom ? 1 : 0, _right ? 1 : 0);
            m_top = _top;
            m_left = _left;
            m_bottom = _bottom;
            m_right = _right;
        }

        public boolean 	isBorderOpaque()
        {
            return false;
        }

        /**
         * Draws a one-pixel light line along each enabled edge. It measures the component's own
         * width and height rather than the area passed in, and it subtracts 1 so the line lands on
         * the last pixel row or column.
         */
        public void 	paintBorder(Component _component, Graphics _graphics, int _x, int _y, int _width, int _height)
        {
            LineRestore     restore = setupLightLine(_component, (Graphics2D)_graphics);
            if(m_top)
                _graphics.drawLine(0, 0, _component.getWidth() - 1, 0);
            if(m_left)
                _graphics.drawLine(0, 0, 0, _component.getHeight() - 1);
            if(m_bottom)
                _graphics.drawLine(0, _component.getHeight() - 1, _component.getWidth() - 1, _component.getHeight() - 1);
            if(m_right)
                _graphics.drawLine(_component.getWidth() - 1, 0, _component.getWidth() - 1, _component.getHeight() - 1);
            restore(restore, (Graphics2D)_graphics);
        }

        public Insets 	getBorderInsets(Component _component)
        {
            return m_insets;
        }
    }

    interface SpecialBorder
    {
        void paintBorderSpecial(Component _forThis, Graphics _graphics, int _x, int _y, int _width, int _height, Color _lightColor);
    }

    public Border createTitleBarTopBorder()
    {
        return new RoundTopBorder(createTitleInsets());
    }

    public Border createLightBorder(boolean _top, boolean _left, boolean _bottom, boolean _right)
    {
        return new LightBorder(_top, _left, _bottom, _right);
    }

    public Border createOuterSpacingBorder()
    {
        int     spacing = Constants.getInstance().getSpacing();

        // Uses half the configured spacing on every side, with integer division, so a spacing of 5
        // gives 2 pixels per side.
        return BorderFactory.createEmptyBorder(spacing/ 2, spacing/ 2, spacing/ 2, spacing/ 2);
    }

    public Border createInnerSpacingBorder()
    {
        int     spacing = Constants.getInstance().getSpacing();

        return BorderFactory.createEmptyBorder(spacing, spacing, spacing, spacing);
    }

    public javax.swing.border.Border createGroupBorderWithInnerSpacing(String _title)
    {
        // The titled etched border sits outside and the full inner spacing inside it, so the
        // contents stay clear of the title line.
        return BorderFactory.createCompoundBorder(createGroupBorder(_title), createInnerSpacingBorder());
    }

    public javax.swing.border.Border createGroupBorder(String _title)
    {
        return BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), _title);
    }

    public javax.swing.JComponent createDialogContentPaneWithBoxLayout(int _orientation)
    {
        JComponent  result = new javax.swing.JPanel();
        // The orientation goes straight to BoxLayout, whose constructor rejects a value that isn't
        // one of its axis constants.
        result.setLayout(new javax.swing.BoxLayout(result, _orientation));
        result.setBorder(createInnerSpacingBorder());
        return result;
    }

    public int getSideMargin()
    {
        return SIDE_MARGIN;
    }

    public javax.swing.JComponent createHorizontalFixedToolbar()
    {
        javax.swing.JToolBar     result = new javax.swing.JToolBar();
        // Not floatable, so the user can't drag the toolbar out into its own window.
        result.setFloatable(false);
        return result;
    }

    public javax.swing.Icon getMacroIcon()
    {
        Icon icon = new ImageIcon(Resources.lockAndGetResources(Designer.getInstance().ensureGroup()).getImageData(1073742320));
        return icon;
    }

    public javax.swing.JComponent createVerticalSeparator()
    {
        // Puts a vertical separator between two 3-by-3 rigid areas, which leave a small gap on
        // each side, then limits the box's width.
        javax.swing.Box tb = javax.swing.Box.createVerticalBox();
        tb.add(javax.swing.Box.createRigidArea(new java.awt.Dimension(3,3)));
        tb.add(new javax.swing.JSeparator(javax.swing.SwingConstants.VERTICAL));
        tb.add(javax.swing.Box.createRigidArea(new java.awt.Dimension(3,3)));
        com.f1j.swing.tools.layout.JComponentSizeHelper.fixWidthToMinimum(tb);
        return tb;
    }
}
