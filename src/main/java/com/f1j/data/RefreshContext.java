package com.f1j.data;

import com.f1j.ss.CopyInfo;
import com.f1j.ss.RCInfoItem;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.report.TemplateCache;
import com.f1j.util.F1Exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a refresh of a book's data shares while it fills the sheets: the copy infos from the
 * template sheets to the sheets stamped, one for each pair of sheets, and the columns whose
 * width is fitted to their cells, which is done once when the refresh ends. Outside a refresh
 * each call does its work at once. The context belongs to the thread that runs the refresh.
 */
public final class RefreshContext
{
    private static final ThreadLocal<RefreshContext> s_current = new ThreadLocal<RefreshContext>();

    private static Logger s_logger;

    private static Logger getLogger()
    {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }

    /** a column to fit, with the rows its width is fitted to */
    private static final class AutoSize
    {
        final SheetImpl m_sheet;
        final int m_col;
        int m_topRow;
        int m_botRow;

        AutoSize(SheetImpl sheet, int col, int topRow, int botRow)
        {
            m_sheet = sheet;
            m_col = col;
            m_topRow = topRow;
            m_botRow = botRow;
        }
    }

    private final Map<List<SheetImpl>, CopyInfo> m_copyInfos = new HashMap<List<SheetImpl>, CopyInfo>();
    private final Map<List<Object>, AutoSize> m_autoSizes = new HashMap<List<Object>, AutoSize>();
    private final List<AutoSize> m_autoSizeOrder = new ArrayList<AutoSize>();
    private int m_nDepth;

    private RefreshContext()
    {
    }

    /**
     * Starts a refresh on this thread, or joins the one going on.
     */
    static RefreshContext begin()
    {
        RefreshContext context = s_current.get();
        if (context == null)
        {
            context = new RefreshContext();
            s_current.set(context);
        }
        context.m_nDepth++;
        return context;
    }

    /**
     * Ends the refresh begin started; the outermost end fits the columns and drops the context.
     */
    void end()
    {
        if (--m_nDepth > 0)
            return;
        s_current.remove();
        for (AutoSize autoSize : m_autoSizeOrder)
            fitColumn(autoSize.m_sheet, autoSize.m_col, autoSize.m_topRow, autoSize.m_botRow);
    }

    private static void fitColumn(SheetImpl sheet, int col, int topRow, int botRow)
    {
        try
        {
            sheet.setColWidthAuto(topRow, col, botRow, col, false);
        }
        catch (F1Exception e)
        {
            getLogger().logException(e);
        }
    }

    /**
     * Fits the width of the column to its cells in the rows given; during a refresh, once it
     * ends, to the rows of all the calls for the column.
     */
    public static void setColumnAutoSize(SheetImpl sheet, int col, int topRow, int botRow)
    {
        RefreshContext context = s_current.get();
        if (context == null)
        {
            fitColumn(sheet, col, topRow, botRow);
            return;
        }
        List<Object> key = new ArrayList<Object>(2);
        key.add(sheet);
        key.add(Integer.valueOf(col));
        AutoSize autoSize = context.m_autoSizes.get(key);
        if (autoSize == null)
        {
            autoSize = new AutoSize(sheet, col, topRow, botRow);
            context.m_autoSizes.put(key, autoSize);
            context.m_autoSizeOrder.add(autoSize);
        }
        else
        {
            autoSize.m_topRow = Math.min(autoSize.m_topRow, topRow);
            autoSize.m_botRow = Math.max(autoSize.m_botRow, botRow);
        }
    }

    /**
     * Returns the copy info for copying from src to dst: during a refresh the one the refresh
     * keeps for the pair, else a new one.
     */
    public static CopyInfo getCopyInfo(SheetImpl src, SheetImpl dst)
    {
        RefreshContext context = s_current.get();
        if (context == null)
            return new CopyInfo(dst, src);
        List<SheetImpl> key = new ArrayList<SheetImpl>(2);
        key.add(src);
        key.add(dst);
        CopyInfo copyInfo = context.m_copyInfos.get(key);
        if (copyInfo == null)
        {
            copyInfo = new CopyInfo(dst, src);
            context.m_copyInfos.put(key, copyInfo);
        }
        return copyInfo;
    }

    /**
     * Gives the row the height, visibility and outline level of the template row, and a page
     * break before it when asked.
     */
    public static void setRowAttributes(SheetImpl sheet, int row, TemplateCache.CachedRowInfo info, boolean pageBreak)
    {
        RCInfoItem rowInfo = info.getRowInfo();
        try
        {
            if (rowInfo != null)
            {
                if (!rowInfo.isDefSize())
                    sheet.setRowHeight(row, row, rowInfo.getSize(), true, false);
                sheet.setRowHidden(row, row, rowInfo.isHidden());
                sheet.setRowOutlineLevel(row, row, rowInfo.getOutlineLevel(), false);
            }
            if (pageBreak)
                sheet.getPrintInfo().getRowBreaks().add(row);
        }
        catch (F1Exception e)
        {
            getLogger().logException(e);
        }
    }

    /**
     * Gives the column the width, visibility and outline level of the template column, and a
     * page break before it when asked.
     */
    public static void setColumnAttributes(SheetImpl sheet, int col, RCInfoItem colInfo, boolean pageBreak)
    {
        try
        {
            if (colInfo != null)
            {
                if (!colInfo.isDefSize())
                    sheet.setColWidth(col, col, colInfo.getSize(), colInfo.isHidden());
                else
                    sheet.setColHidden(col, col, colInfo.isHidden());
                sheet.setColOutlineLevel(col, col, colInfo.getOutlineLevel(), false);
            }
            if (pageBreak)
                sheet.getPrintInfo().getColBreaks().add(col);
        }
        catch (F1Exception e)
        {
            getLogger().logException(e);
        }
    }
}
