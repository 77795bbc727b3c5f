/*
 * Supplies a Swing picker whose items are drawn by an AutoFormatPickerImpl over a shared
 * AutoFormat model. It reports the chosen format from that model, and its fixed row height of 106
 * pixels is what AutoFormatDlg uses to size and scroll the picker's view.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.PivotRange;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.stdgui.ui.ss.pivot.AutoFormat;
import com.f1j.stdgui.ui.ss.pivot.AutoFormatPickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.tools.Picker;
import com.f1j.util.Group;

public class AutoFormatPicker extends Picker
{
    public AutoFormatPicker( Group group, AutoFormat autoFormat )
    {
        m_group = group;
        m_autoFormat = autoFormat;
    }

    @Override
    protected Group getGroup()
    {
        return m_group;
    }

    @Override
    protected PickerImpl createPicker( Adapter adapter )
    {
        return new AutoFormatPickerImpl( adapter, m_autoFormat );
    }

    protected PivotRange.EAutoFormat getAutoFormat()
    {
        return m_autoFormat.getAutoFormat();
    }

    protected int getItemHeight()
    {
        return 106;
    }

    private final Group m_group;
    private final AutoFormat m_autoFormat;
}
