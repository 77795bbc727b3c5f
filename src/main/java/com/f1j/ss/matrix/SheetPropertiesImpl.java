/*
 * Holds an editable copy of one sheet's matrix settings: the command text, a hide-sections flag
 * for each data set, the parent sheet and the grant expression. init reads these values from a
 * SheetInfo and setInto writes them back, so a caller loads with init, edits through the public
 * accessors, then applies with setInto. The command text, the grant expression and the
 * hide-sections setter are read or written while holding the owning Group's lock, which is
 * released in a finally block even when the access throws. The hide-sections getter and the
 * parent-sheet accessors do not take the lock.
 */
package com.f1j.ss.matrix;

import com.f1j.data.GrantExpression;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.matrix.SheetInfo.DataSetInfo;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.ss.report.functions.SheetProperties;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.IndexArray;
import com.f1j.util.Lockable;
import com.f1j.util.StringHelpers;

import java.util.Iterator;

public class SheetPropertiesImpl implements SheetProperties, Lockable
{
    /**
     * Group that provides the lock for the guarded accessors. It also supplies the locale used to
     * unparse command text in init and to parse it again in setInto.
     */
    private final Group m_group;

    public void getLock()
    {
        m_group.getLock();
    }

    public void releaseLock()
    {
        m_group.releaseLock();
    }

    private String m_commandString;

    /**
     * Holds clones of the sheet's data-set entries, filled by init. Lookups against it compare
     * names without regard to case.
     */
    private final IndexArray m_dataSetInfoList = new IndexArray(SheetInfo.DataSetInfo.class);

    private SheetImpl m_parentSheet;
    /**
     * The sheet these properties describe. It is set only by init and is passed to
     * isParentSheetValid as the sheet a proposed parent is checked against.
     */
    private SheetImpl m_sheet;
    private GrantExpressionImpl m_grantExpression;

    SheetPropertiesImpl(Group group)
    {
        m_group = group;
    }

    public String getCommands()
    {
        getLock();
        try
        {
            return this.m_commandString;
        }
        finally
        {
            releaseLock();
        }
    }

    public void setCommands(String commandString)
    {
        getLock();
        try
        {
            this.m_commandString = commandString;
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Scans the entries in list order and returns the first whose name matches ignoring case, or
     * null if none does. For example, with entries "Sales" and "Orders", the name "sales" returns
     * the first entry.
     */
    private DataSetInfo findDataSetInfo(String dataSetName)
    {
        Iterator iter = m_dataSetInfoList.iterator();
        while (iter.hasNext())
        {
            DataSetInfo dataSetInfo = (DataSetInfo) iter.next();
            if (dataSetInfo.getName().getName().equalsIgnoreCase(dataSetName))
            {
                return dataSetInfo;
            }
        }
        return null;
    }

    public boolean hidesSectionsWhenNoResults(String dataSetName)
    {
        // A name that isNullOrEmpty rejects, or a name with no matching entry, reads as false
        // rather than throwing.
        if (!StringHelpers.isNullOrEmpty(dataSetName, true))
        {
            DataSetInfo dataSetInfo = findDataSetInfo(dataSetName);
            if (dataSetInfo != null)
            {
                return dataSetInfo.hidesSections();
            }
        }
        return false;
    }

    public void setHidesSectionsWhenNoResults(String dataSetName, boolean hideSections) throws InvalidArgumentException
    {
        getLock();
        try
        {
            // Unlike the getter, this setter rejects an empty or unknown name with
            // eInvalidDataSet. A flag can therefore only be set on an entry that init loaded.
            if (StringHelpers.isNullOrEmpty(dataSetName, true))
            {
                throw new InvalidArgumentException(InvalidArgumentException.eInvalidDataSet);
            }
            DataSetInfo dataSetInfo = findDataSetInfo(dataSetName);
            if (dataSetInfo == null)
            {
                throw new InvalidArgumentException(InvalidArgumentException.eInvalidDataSet);
            }

            dataSetInfo.setHidesSections(hideSections);
        }
        finally
        {
            releaseLock();
        }
    }

    public boolean isValidParentSheet(Sheet parentSheet)
    {
        // Turns the validation exception into false, so a caller can probe a candidate parent
        // without handling exceptions.
        try
        {
            return SheetInfo.isParentSheetValid(m_sheet, parentSheet);
        }
        catch (com.f1j.ss.InvalidArgumentException e)
        {
            return false;
        }
    }

    public void setParentSheet(Sheet parentSheet) throws com.f1j.ss.InvalidArgumentException
    {
        // A null parent skips validation and clears the stored parent. Any other value must first
        // pass isParentSheetValid, which can throw, and is then cast to SheetImpl.
        if (parentSheet != null)
        {
            SheetInfo.isParentSheetValid(m_sheet, parentSheet);
        }
        this.m_parentSheet = (SheetImpl) parentSheet;
    }

    public Sheet getParentSheet()
    {
        return this.m_parentSheet;
    }

    public void setGrantExpression(GrantExpression grantExpression)
    {
        getLock();
        try
        {
            // A null argument clears the expression. Any other value is converted to the internal
            // form through fromAPI.
            m_grantExpression = (grantExpression == null) ? null : GrantExpressionImpl.fromAPI(grantExpression);
        }
        finally
        {
            releaseLock();
        }
    }

    public GrantExpression getGrantExpression()
    {
        getLock();
        try
        {
            // Returns the API view of the stored expression, or null when none is set.
            return (m_grantExpression == null) ? null : m_grantExpression.getAPI();
        }
        finally
        {
            releaseLock();
        }
    }

    /*
     * *****************************************************
     *
     *
     * Protected Implementation *
     *
     *
     *******************************************************
     */

    protected void init(SheetInfo sheetInfo)
    {
        // Reads every property from sheetInfo. The command text is unparsed with the group's
        // locale, which pairs with the parse in setInto.
        m_sheet = sheetInfo.getSheet();
        m_parentSheet = sheetInfo.getParentSheet();
        m_commandString = sheetInfo.getUnparsedCommands(m_group.getBasicLocaleInfo());
        m_grantExpression = sheetInfo.findGrantExpression();
        for (Iterator iter = sheetInfo.dataSetIterator(); iter.hasNext();)
        {
            DataSetInfo dataSetInfo = (DataSetInfo) iter.next();
            // Stores a clone rather than the sheet's own entry. setInto later copies each flag
            // back, matching entries by name.
            m_dataSetInfoList.add(dataSetInfo.clone(CopyInfo.getCopyInfo()));
        }

    }

    protected void setInto(SheetInfo sheetInfo) throws F1Exception
    {
        try
        {
            // Parses the stored commands with the group's locale. A MatrixException is rethrown as
            // InvalidArgumentException with the same message, before any other property is
            // written.
            sheetInfo.setCommands(m_commandString, m_group.getBasicLocaleInfo());
        }
        catch (MatrixException e)
        {
            throw new InvalidArgumentException(e.getMessage());
        }

        for (Iterator iter = m_dataSetInfoList.iterator(); iter.hasNext();)
        {
            DataSetInfo dataSetInfo = (DataSetInfo) iter.next();
            // Finds the target entry by name and copies only its hides-sections flag.
            DataSetInfo infoToSet = sheetInfo.findDataSetInfo(dataSetInfo.getName().getName());
            infoToSet.setHidesSections(dataSetInfo.hidesSections());
        }

        // The parent sheet and grant expression are written only after the commands have parsed
        // without error.
        sheetInfo.setParentSheet(m_parentSheet);
        sheetInfo.setGrantExpression(m_grantExpression);

    }

}
