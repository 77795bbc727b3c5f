package com.f1j.swing.designer;

import javax.swing.JCheckBox;

/**
 * Chart Preferences Tab This class constructs and manages the object user interface dialog functionality. This Designer
 * tab provides a way for the user to set certain chart preferences such as displaying chart tip text
 */
class TabChartPref extends Tab {

    private JCheckBox m_chkShowTips;

    TabChartPref(TabDialog parent) {
        super(parent, 1073741995);
    }

    protected void initLayout() {
        super.initLayout();

        // initLayout must run before init or set, or this checkbox is still null.
        m_chkShowTips = getJCheckBox(1073872934);
    }

    public void init() {
        m_chkShowTips.setSelected(getDesigner().getGroup().m_bShowChartTips);
    }

    public void set() throws Throwable {
        // The group flag changes only when the dialog applies its tabs, not on each click.
        getDesigner().getGroup().m_bShowChartTips = m_chkShowTips.isSelected();
    }

}
