/*
 * Builds a SubTypesStd panel without showing the wizard dialog. Unsafe allocates TabStandard and
 * WizardDlg without running their constructors. Reflection then sets three fields on them: the
 * dialog's chart model, the tab's dialog and the tab's resources.
 */
package com.f1j.swing.ui.chart.wizard;

import static org.junit.Assert.assertEquals;

import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.engine.chart.JChart;
import com.f1j.swing.tools.ContainerImpl;

import java.lang.reflect.Field;

import org.junit.Test;

import sun.misc.Unsafe;

public class SubTypesStdTest {

    /** The last chart type's panel gets its three buttons (the wizard's dialog needs a display). */
    @Test
    public void theLastChartTypeGetsItsButtons() throws Exception {
        Unsafe unsafe = (Unsafe) field(Unsafe.class, "theUnsafe").get(null);
        TabStandard tab = (TabStandard) unsafe.allocateInstance(TabStandard.class);
        WizardDlg dlg = (WizardDlg) unsafe.allocateInstance(WizardDlg.class);
        field(TabDialog.class, "m_chartModel").set(dlg, JChart.create(null, 300, 200).getChartModel());
        field(Tab.class, "m_dialog").set(tab, dlg);
        field(ContainerImpl.class, "m_rscImpl").set(tab, Resources.getResources(null));
        // The type index is 12 when the tab can create step charts and 11 otherwise.
        SubTypesStd panel = new SubTypesStd(tab, tab.canCreateStepChart() ? 12 : 11);
        panel.setVisible(true);
        assertEquals(3, panel.getComponentCount());
    }

    /**
     * getDeclaredField finds private fields but only on the exact class given, not its
     * superclasses. That is why each call names the class that declares the field.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
