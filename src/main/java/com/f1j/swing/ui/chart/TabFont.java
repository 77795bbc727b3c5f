package com.f1j.swing.ui.chart;

import com.f1j.chart.FontFormat;
import com.f1j.swing.tools.CheckBox;
import com.f1j.swing.tools.FontChooser;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/**
 * Tab for font control.
 */
/* package */ class TabFont extends Tab {
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** Font chooser. */
    private FontChooser m_fontChooser;

    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param p_chartPanel parent dialog
     */
    /* package */ TabFont(TabDialog p_chartPanel) {
        super(p_chartPanel, 1073741896);
    }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    /**
     * Creates a custom control.
     *
     * @param   p_dlgRc descriptor of the custom control to create
     *
     * @return reference to the component created
     */
    @Override
    public JComponent createCustomControl(RscDialog p_dlgRc) {
        JComponent comp;
        // The font chooser exists only if the tab's resource contains this control ID. init() and
        // set() use m_fontChooser without a null check.
        if (p_dlgRc.m_nID == 1073873001) {
            // get font format and create a font control
            comp = m_fontChooser = createFontChooser(getFormat().font(),
                this, 0xffff);
        }
        else {
            comp = super.createCustomControl(p_dlgRc);
        }

        return comp;
    }

    /**
     * Initializes this tab.
     */
    @Override
    public void init() throws Throwable {
        // initialize the font chooser
        m_fontChooser.setFormat(getFormat().font(), false /* bSetAutoScale */);

        // initialize the auto scale check box; state 2 is undefined
        CheckBox autoScale = m_fontChooser.getAutoScale();
        // setFormat() is told not to set auto scale, so it is set here. An undefined property
        // shows as state 2 rather than unchecked.
        if (getFormat().font().isUndefined(FontFormat.eAutoScale))
            autoScale.setState(2);
        else
            autoScale.setSelected(getFormat().font().isAutoScale());
    }

    /**
     * Evaluates the contents of this tab.
     */
    @Override
    public void set() throws Throwable {
        // update the font format
        m_fontChooser.getFormat(getFormat().font());

        // update existence of auto scale
        CheckBox autoScale = m_fontChooser.getAutoScale();
        // An undefined check box writes the property back as undefined instead of false.
        if (autoScale.isDefined())
            getFormat().font().setAutoScale(autoScale.isSelected());
        else
            getFormat().font().setUndefined(FontFormat.eAutoScale);
    }
}
