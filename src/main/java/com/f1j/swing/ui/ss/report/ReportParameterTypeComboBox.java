/*
 * Combo box of report parameter types. Its display strings are tokens from a resource string,
 * index-aligned with a fixed table of ReportParameter.EType values. Lookups convert between a type
 * and its string both ways. update rebuilds the list, optionally hiding the formula and cursor
 * entries.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ReportParameter;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

import javax.swing.JComboBox;

class ReportParameterTypeComboBox
    extends JComboBox {

    private final String[] m_strTypes;

    ReportParameterTypeComboBox(Group group) {
        m_strTypes =
            DialogResourceManager.tokenize(Resources.lockAndGetResources(group).getString(1073742124));
    }

    /**
     * Token i of the resource string names entry i here, so this order must match the resource's
     * order.
     */
    private static ReportParameter.EType[] s_eTypes =
    {ReportParameter.EType.EString, ReportParameter.EType.EInteger,
                           ReportParameter.EType.EDouble,
                           ReportParameter.EType.EDecimal,
                           ReportParameter.EType.EDate, ReportParameter.EType.ETime,
                           ReportParameter.EType.ETimeStamp,
                           ReportParameter.EType.EBoolean, ReportParameter.EType.ECurrency,
                           ReportParameter.EType.EFormula, ReportParameter.EType.EOracleCursor};

    /**
     * Positions of EFormula and EOracleCursor in s_eTypes, which update uses to filter those
     * entries.
     */
    private static final int s_iFormulaIndex = 9;
    private static final int s_iCursorIndex = 10;

    String[] getTypeStrings() {
        return m_strTypes;
    }

    /**
     * An unmatched type falls back to the first string, the one paired with EString, mirroring
     * getType's default.
     */
    String getTypeString(ReportParameter.EType type) {
        for (int nIndex = 0; nIndex < s_eTypes.length; nIndex++)
            if (type == s_eTypes[nIndex])
                return m_strTypes[nIndex];
        return m_strTypes[0];
    }

    ReportParameter.EType getType(String strType) {
        if (StringHelpers.isNotNullOrEmpty(strType, true)) {
            for (int i = 0; i < m_strTypes.length; i++) {
                if (strType.equals(m_strTypes[i])) {
                    return s_eTypes[i];
                }
            }
        }
        return ReportParameter.EType.EString;
    }

    ReportParameter.EType getSelectedType() {
        return getType((String) getSelectedItem());
    }

    /**
     * The cursor entry needs both bCursorAllowed and bCursorable, since && binds tighter than ||.
     * Example: (true, true, false) lists entries 0 to 9 and leaves out the cursor entry.
     */
    void update(boolean bFormulaAllowed, boolean bCursorAllowed,
                boolean bCursorable, ReportParameter.EType eParmType) {
        removeAllItems();
        for (int i = 0; i < m_strTypes.length; i++)
            if ((i != s_iFormulaIndex || bFormulaAllowed) &&
                (i != s_iCursorIndex || bCursorAllowed && bCursorable))
                addItem(m_strTypes[i]);
        setSelectedItem(getTypeString(eParmType));
    }
}
