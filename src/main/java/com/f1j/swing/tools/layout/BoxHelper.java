/*
 * Builds Swing Box containers that line components up in a row or column, with fixed-size struts
 * between or around them and glue in place of null entries. The private Direction strategy
 * supplies the box, glue and strut for one axis, so collect and pad are written once and serve
 * both axes. Overloads without explicit sizes take their spacing from the shared Constants
 * instance. The four-sided pad nests a vertical pad inside a horizontal one.
 */
package com.f1j.swing.tools.layout;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * Helper class to extend the functionality of the Box class
 *
 */
public class BoxHelper
{
    
    /**
     * Axis strategy: each implementation hands out the Box factory results for one axis;
     * fixPerpendicularPreferred pins the cross-axis size to preferred, which is height for a row
     * and width for a column.
     */
    private static interface Direction
    {
        public JComponent createBox();
        public Component createGlue();
        public Component createStrut(int size);
        public void fixPerpendicularPreferred(JComponent component);
    }

		public static final Direction HORIZONTAL = new HorizontalDirection();

		private static class HorizontalDirection implements Direction {
			public JComponent createBox() {
				return Box.createHorizontalBox();
			}

			public Component createGlue() {
				return Box.createHorizontalGlue();
			}

			public Component createStrut(int size) {
				return Box.createHorizontalStrut(size);
			}
			
			public void fixPerpendicularPreferred(JComponent component) {
			    JComponentSizeHelper.fixHeightToPreferred(component);
			}
		}

		public static final Direction VERTICAL = new VerticalDirection();

		private static class VerticalDirection implements Direction {
			public JComponent createBox() {
				return Box.createVerticalBox();
			}

			public Component createGlue() {
				return Box.createVerticalGlue();
			}

			public Component createStrut(int i) {
				return Box.createVerticalStrut(i);
			}
			
			public void fixPerpendicularPreferred(JComponent component) {
			    JComponentSizeHelper.fixWidthToPreferred(component);
			}
		}
    
    /**
     * Overloads that read Constants.getInstance() create the default Constants if none was
     * installed, after which Constants.setInstance throws.
     */
    public static JComponent collectHorizontal(Component[] components) {
    	return collect(components, HORIZONTAL, Constants.getInstance().getSpacing(), true, true);
    }
    
    public static JComponent collectHorizontal(Component[] components, boolean beginning, boolean end) {
    	return collect(components, HORIZONTAL, Constants.getInstance().getSpacing(), beginning, end);
    }

    public static JComponent collectHorizontal(Component[] components, int space, boolean beginning, boolean end) {
    	return collect(components, HORIZONTAL, space, beginning, end);
    }

    public static JComponent collectVertical(Component[] components) {
    	return collect(components, VERTICAL, Constants.getInstance().getSpacing(), true, true);
    }
    
    public static JComponent collectVertical(Component[] components, boolean beginning, boolean end) {
    	return collect(components, VERTICAL, Constants.getInstance().getSpacing(), beginning, end);
    }

    public static JComponent collectVertical(Component[] components, int space, boolean beginning, boolean end) {
    	return collect(components, VERTICAL, space, beginning, end);
    }
    
    /**
     * Example: three components, space 6, beginning false, end true gives C0, strut 6, C1, strut
     * 6, C2, strut 6; with beginning true a strut 6 also comes first.
     */
    public static JComponent collect(Component[] components, Direction direction, int space, boolean beginning, boolean end) {
        JComponent box = direction.createBox();
        int length = components.length;
        for (int i = 0; i < length; i++) {
            // A strut precedes every entry except the first, and the first too when beginning is
            // set; space 0 suppresses every strut, the trailing one included, whatever the flags
            // say.
            if (space != 0 && (i != 0 || beginning))
                box.add(direction.createStrut(space));
            // A null entry becomes glue, which soaks up spare room along the axis, so {label,
            // null, button} pushes the button to the far end.
            if (components[i] != null)
                box.add(components[i]);
            else
                box.add(direction.createGlue());
        }
        // For an empty array, the result is an empty box, plus this one strut when end is set and
        // space is non-zero.
        if (space != 0 && end)
            box.add(direction.createStrut(space));
        return box;
    }

    public static JComponent pad(Component component) {
    	int space = Constants.getInstance().getSpacing();
        return pad(component, space, space, space, space);
    }

    public static JComponent pad(Component component, boolean top, boolean left, boolean bottom, boolean right) {
    	int space = Constants.getInstance().getSpacing();
        return pad(component, top ? space : 0, left ? space : 0, bottom ? space : 0, right ? space : 0);
    }
    
    /**
     * The component is first wrapped in a vertical box carrying top and bottom struts, and that
     * box is then wrapped in a horizontal box carrying left and right struts, so two boxes are
     * always created even when all four sizes are 0.
     */
    public static JComponent pad(Component component, int top, int left, int bottom, int right) {
        return pad(pad(component, VERTICAL, top, bottom), HORIZONTAL, left, right);
    }

    public static JComponent padHorizontal(Component component) {
    	int space = Constants.getInstance().getSpacing();
        return padHorizontal(component, space, space);
    }
    
    public static JComponent padVertical(Component component) {
    	int space = Constants.getInstance().getSpacing();
        return padVertical(component, space, space);
    }

    public static JComponent padHorizontal(Component component, boolean left, boolean right) {
    	int space = Constants.getInstance().getSpacing();
        return padHorizontal(component, left ? space : 0, right ? space : 0);
    }
    
    public static JComponent padVertical(Component component, boolean up, boolean down) {
    	int space = Constants.getInstance().getSpacing();
        return padVertical(component, up ? space : 0, down ? space : 0);
    }

    public static JComponent padHorizontal(Component component, int left, int right) {
        return pad(component, HORIZONTAL, left, right);
    }
    
    public static JComponent padVertical(Component component, int up, int down) {
        return pad(component, VERTICAL, up, down);
    }

    /**
     * A zero start or end adds no strut, but the component is still placed in a new box.
     */
    public static JComponent pad(Component component, Direction direction, int start, int end) {
        JComponent box = direction.createBox();
        if (start != 0)
            box.add(direction.createStrut(start));
        box.add(component);
        if (end != 0)
            box.add(direction.createStrut(end));
        return box;
    }
    
    /**
     * Minimum is 0 by 0, while preferred and maximum are Short.MAX_VALUE wide and 0 high, so the
     * filler claims any spare width in a row without adding height.
     */
    public static JComponent horizontalSpring() {
        return new Box.Filler(
                new Dimension(0, 0),
                new Dimension(Short.MAX_VALUE, 0),
                new Dimension(Short.MAX_VALUE, 0)
        );
    }

}
