package com.f1j.ss;

/**
 * Controller of the edit bar. Its mousers size the cell position box and the bar, and move the
 * splitters between the cell editor and the section editors of a matrix range.
 */
public class EditBarController extends com.f1j.mvc.Controller
{
    private final com.f1j.mvc.Mouser m_positionSizerMouser;
    private final com.f1j.mvc.Mouser m_editBarSizerMouser;
    private final com.f1j.mvc.Mouser m_columnEditSplitterMouser;
    private final com.f1j.mvc.Mouser m_rowEditSplitterMouser;

    public EditBarController(EditBar editBar)
    {
        super(editBar);
        m_positionSizerMouser = new PositionSizerMouser(this);
        m_editBarSizerMouser = new EditBarSizerMouser(this);
        m_columnEditSplitterMouser = new ColumnEditSplitterMouser(this);
        m_rowEditSplitterMouser = new RowEditSplitterMouser(this);
    }

    /**
     * The position sizer comes first; where the splitters cross, the row editor splitter wins.
     */
    protected boolean pickMouser(com.f1j.mvc.Mouser[] mousers)
    {
        boolean bResult = super.pickMouser(mousers);
        if (!bResult)
        {
            bResult = true;
            if (m_positionSizerMouser.hit())
                mousers[0] = m_positionSizerMouser;
            else if (m_rowEditSplitterMouser.hit())
                mousers[0] = m_rowEditSplitterMouser;
            else if (m_columnEditSplitterMouser.hit())
                mousers[0] = m_columnEditSplitterMouser;
            else if (m_editBarSizerMouser.hit())
                mousers[0] = m_editBarSizerMouser;
            else
                bResult = false;
        }
        return bResult;
    }

    /**
     * Drags the bottom edge of the bar; the height snaps to whole lines.
     */
    private static final class EditBarSizerMouser extends com.f1j.mvc.Mouser
    {
        private int m_startY;
        private int m_startHeight;

        EditBarSizerMouser(EditBarController controller)
        {
            super(controller, (short) 5, true);
        }

        public boolean hit()
        {
            return ((EditBar) getView()).m_editBarSizerRect.contains(getX(), getY());
        }

        public boolean down()
        {
            m_startY = getY();
            m_startHeight = ((EditBar) getView()).getSizerHeight();
            return true;
        }

        public boolean move()
        {
            ((EditBar) getView()).setSizerHeight(Math.max(m_startHeight + getY() - m_startY, 0));
            return true;
        }
    }

    /**
     * Drags the line between the cell editor and the column section editor below it.
     */
    private static final class ColumnEditSplitterMouser extends com.f1j.mvc.Mouser
    {
        private int m_startY;
        private int m_startSplitter;

        ColumnEditSplitterMouser(EditBarController controller)
        {
            super(controller, (short) 30, true);
        }

        public boolean hit()
        {
            return ((EditBar) getView()).m_columnEditSplitterRect.contains(getX(), getY());
        }

        public boolean down()
        {
            m_startY = getY();
            m_startSplitter = ((EditBar) getView()).getSplitterY();
            return true;
        }

        public boolean move()
        {
            ((EditBar) getView()).setSplitterY(Math.max(m_startSplitter + getY() - m_startY, 0));
            return true;
        }
    }

    /**
     * Drags the line between the cell and column editors on the left and the row section editor
     * on the right.
     */
    private static final class RowEditSplitterMouser extends com.f1j.mvc.Mouser
    {
        private int m_startX;
        private int m_startSplitter;

        RowEditSplitterMouser(EditBarController controller)
        {
            super(controller, (short) 31, true);
        }

        public boolean hit()
        {
            return ((EditBar) getView()).m_rowEditSplitterRect.contains(getX(), getY());
        }

        public boolean down()
        {
            m_startX = getX();
            m_startSplitter = ((EditBar) getView()).getSplitterX();
            return true;
        }

        public boolean move()
        {
            ((EditBar) getView()).setSplitterX(Math.max(m_startSplitter + getX() - m_startX, 0));
            return true;
        }
    }
}
