package com.f1j.ss;

import com.f1j.drawing.ClientTextbox;
import com.f1j.drawing.ClientTextboxListener;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.ListenerMediator;
import com.f1j.util.MediatedListenerList;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.util.EventListener;
import java.util.EventObject;

/**
 * The text of a shape on a sheet: multi-font text with its alignment, whether it is locked when
 * the sheet is protected, and the fill and line flags of the text object. The shape listens to
 * it and is told when the text is edited in place.
 */
public class ClientTextboxImpl extends Obj implements ClientTextbox, EventSource
{
    public MFText m_txt = new MFText();

    /**
     * Locked text cannot be edited while the sheet is protected; text starts locked.
     */
    public boolean m_bLocked = true;

    public boolean m_bAutoFill;
    public boolean m_bAutoLine;

    /**
     * Where the text was last written in the drawing stream, or -1.
     */
    public int m_nEscherPos = -1;

    private final Listeners m_listeners = new Listeners();

    public ClientTextboxImpl()
    {
    }

    protected ClientTextboxImpl(ClientTextboxImpl src, CopyInfo info)
    {
    }

    public Mutable newInstance(CopyInfo info)
    {
        return new ClientTextboxImpl(this, info);
    }

    public void copy(Const c, CopyInfo info)
    {
        ClientTextboxImpl src = (ClientTextboxImpl) c;
        m_txt.copy(src.m_txt, info);
        m_bLocked = src.m_bLocked;
        m_bAutoFill = src.m_bAutoFill;
        m_bAutoLine = src.m_bAutoLine;
        m_nEscherPos = -1;
    }

    public MFText getMFText()
    {
        return m_txt;
    }

    /**
     * The text starts in the book's default font.
     */
    public void setDefaultFont(BookImpl book)
    {
        m_txt.setFont(book.getDefaultFont());
    }

    public String getText()
    {
        return m_txt.getText();
    }

    /**
     * The shapes that show the text are not told: the one that sets it takes care of its own.
     */
    public void setText(String sText)
    {
        m_txt.setText(sText);
    }

    /**
     * Tells the shapes that show the text that it was edited in place.
     */
    void fireTextChanged()
    {
        m_listeners.fire(true);
    }

    /**
     * The listener's mediator is registered with this text box.
     */
    public void addListener(ListenerMediator listener)
    {
        listener.setSource(this);
    }

    public MediatedListenerList getListenerList()
    {
        return m_listeners;
    }

    public void setFontsAsUsed()
    {
        MFTextRuns runs = m_txt.getRuns();
        if (runs != null) {
            for (int i = runs.getNumFonts(); i-- > 0;) {
                Font font = runs.getFont(i);
                if (font != null) {
                    font.hitIndexer();
                }
            }
        }
    }

    /**
     * The shapes that show this text.
     */
    private static final class Listeners extends MediatedListenerList
    {
        private boolean m_bText;

        Listeners()
        {
            super(ClientTextboxListener.class);
        }

        void fire(boolean bText)
        {
            m_bText = bText;
            try {
                notifyAll(new EventObject(this));
            }
            catch (F1Exception e) {
                assert com.obvivio.util.Debug.logExceptionAndAssert(e);
            }
        }

        protected void notifyListener(EventListener listener, EventObject event)
        {
            if (m_bText)
                ((ClientTextboxListener) listener).onTextChanged();
            else
                ((ClientTextboxListener) listener).onFontChanged();
        }
    }
}
