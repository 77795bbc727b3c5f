/*
 * Builds AWT images, Swing icons and custom cursors from resource data fetched through RscBase,
 * returning null when the resource has no data. Each decoded image goes through
 * FinishImage.finishIt. Variants that take a background are then filtered by ContrastFilter
 * against that colour, and disabled icons are grayed copies made with GrayFilter.
 */
package com.f1j.swing.common;

import com.f1j.util.RscBase;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class RscImageFactory {
    /**
     * Background passed to ContrastFilter for cursor images.
     */
    public static final Color standardBackground = Color.white;

    public static Image getImage(RscBase forRsc, int inId) {
        byte[] data = forRsc.getImageData(inId);
        return (data == null) ? null : getImage(data);
    }

    public static Image getImage(RscBase forRsc, int inId, Color inBackground) {
        byte[] data = forRsc.getImageData(inId);
        return (data == null) ? null : getImage(data, inBackground);
    }

    public static ImageIcon getImageIcon(RscBase forRsc, int inId) {
        byte[] data = forRsc.getImageData(inId);
        return (data == null) ? null : getImageIcon(data);
    }

    public static ImageIcon getImageIcon(RscBase forRsc, int inId, Color inBackground) {
        byte[] data = forRsc.getImageData(inId);
        return (data == null) ? null : getImageIcon(data, inBackground);
    }

    public static Cursor getCursor(RscBase forRsc, int inId) {
        String dta4s = forRsc.getResourceData((short) 0xB, inId);
        // The first two characters of the resource string give the hotspot x and y, the image data
        // is read from index 2 on, and the string resource with the same id gives the cursor's
        // name.
        return (dta4s == null) ? null : getCursor(RscBase.getImageData(dta4s, 2), dta4s.charAt(0) & 0xFFFF, dta4s.charAt(1) & 0xFFFF, forRsc.getString(inId));
    }

    /**
     * Returns null when the button has no icon or its icon is not an ImageIcon.
     */
    public static Icon makeDisabledIcon(AbstractButton inButton) {
        ImageIcon disabledIcon = null;
        Icon buttonIcon = inButton.getIcon();
        if (null != buttonIcon)
            if (buttonIcon instanceof ImageIcon)
                disabledIcon = new ImageIcon((new FinishImage()).finishIt(GrayFilter.createDisabledImage(((ImageIcon) buttonIcon).getImage())));
        return disabledIcon;
    }

    public static Icon makeDisabledSelectedIcon(AbstractButton inButton) {
        Icon selectedIcon = inButton.getSelectedIcon();
        // Only an ImageIcon gets a grayed copy. Falls back to the button's current disabled
        // icon when there is no selected icon or it is not an ImageIcon.
        return (selectedIcon instanceof ImageIcon) ? new ImageIcon((new FinishImage()).finishIt(GrayFilter.createDisabledImage(((ImageIcon) selectedIcon).getImage()))) : inButton.getDisabledIcon();
    }

    /**
     * inData must not be null; the assert checks this only when assertions are enabled.
     */
    public static Image getImage(byte[] inData) {
        assert (inData != null);
        return (new FinishImage()).finishIt(Toolkit.getDefaultToolkit().createImage(inData));
    }

    public static Image getImage(byte[] inData, Color inBackground) {
        assert (inData != null);
        return ContrastFilter.createFilteredImage(getImage(inData), inBackground);
    }

    static ImageIcon getImageIcon(byte[] inData) {
        Image image = getImage(inData);
        return (image != null) ? new ImageIcon(image) : null;
    }

    static ImageIcon getImageIcon(byte[] inData, Color inBackground) {
        Image image = getImage(inData, inBackground);
        return (image != null) ? new ImageIcon(image) : null;
    }

    /**
     * The image is filtered against the white standard background before the cursor is made with
     * its hotspot at (inX, inY).
     */
    static Cursor getCursor(byte[] img4b, int inX, int inY, String sdesc) {
        assert (img4b != null);
        return Toolkit.getDefaultToolkit().createCustomCursor(getImage(img4b, standardBackground), new Point(inX, inY), sdesc);
    }
}
