/*
 * Holds the layout sizes shared by the layout helpers as a lazily created singleton, with
 * ConstantsImpl as the default, whose spacing is twice its half spacing of 3, that is 6. Both
 * static methods are synchronized, so the null check and assignment happen together.
 */
package com.f1j.swing.tools.layout;

/**
 * Shared layout sizes. A custom instance may be installed once, before
 * the constants are first accessed.
 *
 */
public abstract class Constants {

    private static Constants m_instance = null;

    public static synchronized Constants getInstance() {
        if (null == m_instance) {
            m_instance = new ConstantsImpl();
        }
        return m_instance;
    }

    /**
     * Throws once any instance exists, whether installed earlier or created by a prior getInstance
     * call, so installation has to happen before first use.
     */
    public static synchronized void setInstance(Constants consts) {
        if (null != m_instance) {
            throw new IllegalStateException("Constants were either set twice or accessed before the were set");
        }
        m_instance = consts;
    }

    public abstract int getSpacing();
    public abstract int getHalfSpacing();
    public abstract int getTabHeight();
    public abstract int getToolBarHeight();
    
    public static class ConstantsImpl extends Constants {

        private final static int HALF_SPACING = 3;
        private final static int TAB_HEIGHT = 21;
        private final static int TOOL_BAR_HEIGHT = 31;

        public int getSpacing() {
            return HALF_SPACING*2;
        }

        public int getHalfSpacing() {
            return HALF_SPACING;
        }

        public int getTabHeight() {
            return TAB_HEIGHT;
        }

        public int getToolBarHeight() {
            return TOOL_BAR_HEIGHT;
        }

    }
    
}
