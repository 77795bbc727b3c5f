/*
 * Pins or frees a Swing component's size on one or both axes by rewriting its minimum, preferred
 * and maximum sizes, so layouts that honour those bounds keep it fixed or let it stretch. The fix
 * methods set the maximum on an axis, copy it into preferred, then copy preferred into minimum, so
 * all three agree there, while the other axis keeps its values. The vary methods lift the maximum
 * on an axis to Integer.MAX_VALUE and may raise the minimum. The array methods give a group of
 * components the largest preferred width or height among them.
 */
package com.f1j.swing.tools.layout;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class JComponentSizeHelper {

    public static JButton createButtonFixedToPreferredSize(String buttonText) {
        JButton button = new JButton(buttonText);
        fixSizeToPreferred(button);
        return button;
    }

    public static JLabel createLabelFixedToPreferredSize(String labelText) {
        JLabel label = new JLabel(labelText);
        fixSizeToPreferred(label);
        return label;
    }

    /**
     * The height is pinned to preferred, while the width can grow without limit and can shrink to
     * the field's existing minimum width.
     */
    public static JTextField createTextFieldWithVariedWidthAndFixedPrefferdHeight() {
        JTextField tf = new JTextField();
        fixHeightToPreferred(tf);
        varyWidthFromMinimum(tf);
        return tf;
    }

    /**
     * Example: preferred 80x25, maximum 32767x32767 and fixHeight(25) give maximum 32767x25,
     * preferred 80x25 and minimum width unchanged by 25; each step reads the value the step before
     * just set, so the order matters.
     */
    public static void fixHeight(int height, JComponent component) {
        component.setMaximumSize(new Dimension((int) component.getMaximumSize().getWidth(), height));
        setPreferredHeightToMaximum(component);
        setMinimumHeightToPreferred(component);
    }

    public static void fixWidth(int width, JComponent component) {
        component.setMaximumSize(new Dimension(width, (int) component.getMaximumSize().getHeight()));
        setPreferredWidthToMaximum(component);
        setMinimumWidthToPreferred(component);
    }

    public static void fixHeightToPreferred(JComponent component) {
        fixHeight((int) component.getPreferredSize().getHeight(), component);
    }

    public static void fixWidthToMaximum(JComponent component) {
        fixWidth((int) component.getMaximumSize().getWidth(), component);
    }

    public static void fixWidthToPreferred(JComponent component) {
        fixWidth((int) component.getPreferredSize().getWidth(), component);
    }

    public static void fixHeightToMinimum(JComponent component) {
        fixHeight((int) component.getMinimumSize().getHeight(), component);
    }

    public static void fixWidthToMinimum(JComponent component) {
        fixWidth((int) component.getMinimumSize().getWidth(), component);
    }

    /**
     * Dimension.setSize with doubles rounds up, so a height of 20.2 is stored as 21.
     */
    public static void setPreferredHeight(JComponent component, double height) {
        Dimension realPref = component.getPreferredSize();
        realPref.setSize(realPref.getWidth(), height);
        component.setPreferredSize(realPref);
    }

    public static void setPreferredWidth(JComponent component, double width) {
        Dimension realPref = component.getPreferredSize();
        realPref.setSize(width, realPref.getHeight());
        component.setPreferredSize(realPref);
    }

    public static void setPreferredHeightToMaximum(JComponent component) {
        component.setPreferredSize(new Dimension((int) component.getPreferredSize().getWidth(), (int) component.getMaximumSize().getHeight()));
    }

    public static void setPreferredWidthToMaximum(JComponent component) {
        component.setPreferredSize(new Dimension((int) component.getMaximumSize().getWidth(), (int) component.getPreferredSize().getHeight()));
    }

    public static void setMinimumHeight(int height, JComponent component) {
        component.setMinimumSize(new Dimension((int) component.getMinimumSize().getWidth(), height));
    }

    public static void setMinimumWidth(int width, JComponent component) {
        component.setMinimumSize(new Dimension(width, (int) component.getMinimumSize().getHeight()));
    }

    public static void setMinimumHeightToPreferred(JComponent component) {
        setMinimumHeight((int) component.getPreferredSize().getHeight(), component);
    }

    public static void setMinimumWidthToPreferred(JComponent component) {
        setMinimumWidth((int) component.getPreferredSize().getWidth(), component);
    }

    /**
     * Only the maximum changes, so the component can still shrink to whatever minimum height it
     * reports; the preferred variant below also raises the minimum height to preferred.
     */
    public static void varyHeightFromMinimum(JComponent component) {
        component.setMaximumSize(new Dimension((int) component.getMaximumSize().getWidth(), Integer.MAX_VALUE));
    }

    public static void varyHeightFromPreferred(JComponent component) {
        component.setMaximumSize(new Dimension((int) component.getMaximumSize().getWidth(), Integer.MAX_VALUE));
        component.setMinimumSize(new Dimension((int)component.getMinimumSize().getWidth(), (int) component.getPreferredSize().getHeight()));
    }

    /**
     * The width is free to grow without bound and can shrink no lower than the given width; the
     * height bounds stay as they were.
     */
    public static void varyWidthFrom(int width, JComponent component) {
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int) component.getMaximumSize().getHeight()));
        component.setMinimumSize(new Dimension(width, (int)component.getMinimumSize().getHeight()));
    }

    public static void varyWidthFromMinimum(JComponent component) {
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int) component.getMaximumSize().getHeight()));
    }

    public static void varyWidthFromPreferred(JComponent component) {
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int) component.getMaximumSize().getHeight()));
        component.setMinimumSize(new Dimension((int) component.getPreferredSize().getWidth(), (int)component.getMinimumSize().getHeight()));
    }

    /**
     * fixWidth runs before fixHeight, so the width is settled before the height step copies the
     * new maximum height into preferred.
     */
    public static void fixSizeToPreferred(JComponent component) {
        fixSize(component.getPreferredSize(), component);
    }

    /**
     * The minimum height is re-read after fixWidth, which sets a new minimum only on the width
     * axis.
     */
    public static void fixSizeToMinimum(JComponent component) {
        fixWidth((int) component.getMinimumSize().getWidth(), component);
        fixHeight((int) component.getMinimumSize().getHeight(), component);
    }

    public static void fixSizeToPreferredWidthMinimumHeight(JComponent component) {
        fixWidth((int) component.getPreferredSize().getWidth(), component);
        fixHeight((int) component.getMinimumSize().getHeight(), component);
    }

    public static void fixSize(Dimension dim, JComponent component) {
        fixWidth((int) dim.getWidth(), component);
        fixHeight((int) dim.getHeight(), component);
    }

    /**
     * All preferred widths are measured before any is fixed, because fixing rewrites preferred
     * sizes. Example: widths 60, 75 and 70 all become 75. An empty array does nothing.
     */
    public static void fixWidthsToMaximumPreferredInArray(JComponent[] buttons) {
        double maxWidth = 0;
        for (int i=0; i<buttons.length; i++) {
            maxWidth = Math.max(buttons[i].getPreferredSize().getWidth(), maxWidth);
        }
        for (int i=0; i<buttons.length; i++) {
            fixWidth((int)maxWidth, buttons[i]);
        }
    }

    /**
     * Same two-pass scheme as the width version, applied to preferred heights.
     */
    public static void fixHeightsToMaximumPreferredInArray(JComponent[] buttons) {
        double maxHeight = 0;
        for (int i=0; i<buttons.length; i++) {
            maxHeight = Math.max(buttons[i].getPreferredSize().getHeight(), maxHeight);
        }
        for (int i=0; i<buttons.length; i++) {
            fixHeight((int)maxHeight, buttons[i]);
        }
    }

}
