/*
 * Wraps a primary MFTextAreaIF editor, optionally placed inside a scrolling Component. Text, font,
 * selection and clipboard calls go to the editor, while bounds, preferred size and focus calls go
 * to the outer component when there is one. The wrapper listens to the editor and to any synced
 * TextAreas, and update copies selection changes from the source to every other area. When
 * auto-size is on, resize measures the wrapped text through the editor's DC and moves the bounds
 * according to the alignments. It keeps the result within the min and max rectangles, lets an
 * optional sizer adjust it, and then calls setBounds. The bulk setters turn auto-size off while
 * they work, so only one resize runs at the end.
 */
package com.f1j.ui.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.FontFormatImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.Adapter;
import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.TextArea;
import com.f1j.ui.mvc.TextAreaListener;

import java.awt.Dimension;
import java.util.Vector;

/**
 * Text area to edit multi-formatted text.  This class wraps a primary MFTextAreaIF, optionally
 * placed inside a Component, and other TextAreas can be synced to it.
 *
 */

public class MFTextArea implements TextArea, TextAreaListener
{
    /**
     * Primary editor that holds the text, font runs, selection and input font; the constructor
     * registers this wrapper as its listener.
     */
    private MFTextAreaIF m_edt;
    /**
     * Outer component, which may be null; when set, it takes the bounds, clip, preferred size and
     * focus calls, and getNativeComponent returns it.
     */
    private Component m_scroll;
    /**
     * When true, style changes and every update whose state is not 4 call resize; set(...) clears
     * it while working so that the nested calls do not resize.
     */
    private boolean m_bAutoSize = false;
    /**
     * Stored as x, y, width and height, converted from the left/top/right/bottom edges passed to
     * setMinSize and setMaxSize; null means no limit.
     */
    private Rectangle m_rctMin, m_rctMax;
    private Adapter m_Adapter;

    /**
     * Adding this wrapper as a listener makes edits made in the editor arrive back through update.
     */
    public MFTextArea (Adapter adapter, MFTextAreaIF edt, Component scroll)
    {
        m_Adapter = adapter;
        m_edt = edt;
        m_scroll = scroll;
        m_edt.addListener (this);
    }

    /**
     * Locking is handed to the adapter, which also hands out the DCs used for measuring.
     */
    public void getLock() {
        m_Adapter.getLock();
    }

    public void releaseLock() {
        m_Adapter.releaseLock();
    }
    /**
     * Optional hook that resize consults, through sizer, just before it applies the new bounds.
     */
    private MFTextAreaSizerIF m_Sizer = null;
    /**
     * The last rectangle given to the sizer, kept so the sizer is not called again for an
     * unchanged rectangle.
     */
    private Rectangle m_rctSizer;

    public char charAt (int i) { return m_edt.charAt(i);}

    public void setSizer (MFTextAreaSizerIF sizer)
    { m_Sizer = sizer; }

    public void destroy()
    { m_edt.destroy(); }

    public void setScale (int iScale)
    { m_edt.setScale (iScale); }

    /**
     * When the editor is wrapped, the outer component's bounds are reported, so resize compares
     * against the size actually shown.
     */
    public void getBounds (Rectangle rctOut)
    {
            if (m_scroll == null)
                m_edt.getBounds (rctOut);
            else
                m_scroll.getBounds (rctOut);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        if (m_scroll == null)
            m_edt.setBounds (x, y, width, height);
        else
            m_scroll.setBounds (x, y, width, height);
    }

    /**
     * Returns true only when the sizer accepted a change; rct is an edge rectangle, while the
     * sizer works on x, y, width and height. If rct equals the cached rectangle, it returns false
     * without calling the sizer. Otherwise the cache is loaded from rct. On true, the sizer's
     * rectangle is copied back as edges, e.g. x=10 and width=50 become left 10 and right 60. On
     * false, the cache is reset to rct, discarding whatever the sizer left in it.
     */
    private boolean sizer (Rect rct)
    {

        if (m_Sizer != null)
        {
            // The first call only allocates the cache, so it never takes the unchanged shortcut.
            if (m_rctSizer == null)
                m_rctSizer = new Rectangle();
            else if
            (
                rct.left == m_rctSizer.x &&
                rct.top == m_rctSizer.y &&
                rct.getWidth() == m_rctSizer.width &&
                rct.getHeight() == m_rctSizer.height
            )
                return false;

            m_rctSizer.setBounds (rct.left, rct.top, rct.getWidth(), rct.getHeight());

            // The sizer may change m_rctSizer in place; its return value tells whether the change
            // should be used.
            if (m_Sizer.sizeTextArea (m_rctSizer))
            {
                rct.set
                (
                    m_rctSizer.x, m_rctSizer.y,
                    m_rctSizer.x + m_rctSizer.width, m_rctSizer.y + m_rctSizer.height

                );
                return true;
            }
            else
                m_rctSizer.setBounds (rct.left, rct.top, rct.getWidth(), rct.getHeight());

        }
        return false;
    }


    public int getSelectionEnd() {	return m_edt.getSelectionEnd(); }

    public int getSelectionStart() {	return m_edt.getSelectionStart(); }
    final public String getSelectedText() { return m_edt.getSelectedText(); }

    public void setCaretPosition (int iPos) { 	m_edt.setCaretPosition (iPos); }

    /**
     * The preferred size comes from the outer component when there is one, matching getBounds.
     */
    public Dimension getPreferredSize() {
        return m_scroll == null ? m_edt.getPreferredSize() : m_scroll.getPreferredSize();
    }

    public void requestFocus() {
	if (m_scroll == null)
            m_edt.requestFocus();
	else
            m_scroll.requestFocus();
    }

    public void setVisible (boolean bVisible) { m_edt.setVisible (bVisible); }

    public boolean isShowing() { return m_edt.isShowing(); }

    public void select (int startPos, int endPos) {	m_edt.select (startPos, endPos); }

    /**
     * Searches the editor's whole text and gives -1 when the character is absent.
     */
    public int indexOf (char ch) { return getText().indexOf (ch); }

    public boolean isFocus() { return m_edt.isFocus(); }

    public void replaceSelection (String str) { m_edt.replaceSelection (str); }

    /**
     * Routed like setBounds: to the outer component if present, otherwise to the editor.
     */
    public void setBoundsWithClip
        (int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        if (m_scroll == null)
			m_edt.setBoundsWithClip (x, y, width, height, clipX, clipY, clipWidth, clipHeight);
        else
			m_scroll.setBoundsWithClip (x, y, width, height, clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * A null font is handed to the editor; each text setter returns the editor's result unchanged.
     */
    public boolean setText (String txt)
    {
		return m_edt.setTxt (txt, null);
    }

    public boolean setText (String txt, Font fnt)
    {
		return m_edt.setTxt (txt, fnt);
    }

    public boolean addText (String txt)
    {
        return m_edt.addTxt (txt, null);
    }

    public boolean addText (String txt, Font fnt)
    {
        return m_edt.addTxt (txt, fnt);
    }

    public boolean insertText (String txt, int pos)
    {
		return m_edt.insertTxt (txt, pos, null);
    }

    public boolean insertText (String txt, int pos, Font fnt)
    {
		return m_edt.insertTxt (txt, pos, fnt);
    }

	public boolean setFont (Font fnt, int pos, int len)
    {
        return m_edt.setFnt (fnt, pos, len);
    }

    public boolean setHorizontalAlignment (int iAlign)
    {
        return m_edt.setHorzAlign (iAlign);
    }


    public void setWantsMouseEvents (boolean bFlag)
    {
        m_edt.setWantsMouseEvents (bFlag);
    }

    public boolean wantsMouseEvents()
    {
        return m_edt.wantsMouseEvents();
    }

    public String getText() { return m_edt.getTxt(); }

    public void setViewData (Object vd) { m_edt.setViewData (vd); }
    public Object getViewData() { return m_edt.getViewData(); }

    // 0 = top, 1 = middle, 2 = bottom
    private int m_iVertAlign = 0;
    /**
     * Other TextAreas kept in step with this one; null when there are none, created by addSync and
     * dropped by removeSync once it is empty.
     */
    private Vector m_vctSyncs;

    /**
     * Returns false and skips resize when the value is unchanged; resize itself does nothing
     * unless auto-size is on.
     */
    public boolean setVerticalAlignment (int iAlign)
    {
        if (m_iVertAlign == iAlign)
            return false;
        m_iVertAlign = iAlign;
        resize();
        return true;
    }

    /**
     * Applies both alignments and then each font run, with auto-size off, so the nested
     * setVerticalAlignment does not resize. Run i spans from getFontPos(i) to getFontPos(i+1), and
     * the last run ends at the current text length. For example, positions 0 and 5 on an
     * 8-character text give setFont(f0,0,5) and setFont(f1,5,3). It returns true if any step
     * reported a change, and then resizes once.
     */
    public boolean set (MFTextStyle txtStyle)
    {
        boolean bAutoResize = m_bAutoSize, bRtn = false;
        m_bAutoSize = false;
        if (setHorizontalAlignment (txtStyle.getHorizontalAlignment()))
            bRtn = true;
        if (setVerticalAlignment (txtStyle.getVerticalAlignment()))
            bRtn = true;

        int i, iNumFonts = txtStyle.getNumFonts(),  iStart, iEnd = 0;
        Font fnt;
        for (i = 0; i < iNumFonts; i++)
        {
            if (i < iNumFonts-1)
                iEnd = txtStyle.getFontPos(i+1);
            else
                iEnd = getText().length();
            iStart = txtStyle.getFontPos(i);
			fnt = txtStyle.getFont(i);
			if (setFont (fnt, iStart, iEnd - iStart))
                bRtn = true;

        }
        // The flag is restored before the final resize, so that resize runs only if auto-size was
        // on when the call began.
        m_bAutoSize = bAutoResize;
        if (bRtn)
            resize();
        return bRtn;
    }

    /**
     * The text is set first, so the style's run positions index into the new text. The style is
     * applied only when setText returns true, and the result is true only if both calls return
     * true.
     */
    public boolean set (MFText txtMulti)
    {
        boolean bAutoResize = m_bAutoSize, bRtn = false;
        m_bAutoSize = false;
        if (setText (txtMulti.getText().toString()) == true)
            if (set (txtMulti.getStyle()))
                bRtn = true;

        m_bAutoSize = bAutoResize;
        if (bRtn)
            resize();
        return bRtn;
    }

    /**
     * The vertical alignment comes from this wrapper's own field; the horizontal alignment and the
     * runs come from the editor.
     */
    public void get (MFTextStyle txtStyle)
    {
        txtStyle.setHorizontalAlignment (m_edt.getHorzAlign());
        txtStyle.setVerticalAlignment (m_iVertAlign);
        txtStyle.setRuns (m_edt.getRuns());
    }

    public MFTextRuns getRuns () { return m_edt.getRuns(); }
    public MFTextStyle getMultiFontStyle()
    {
        MFTextStyle style = new MFTextStyle();
        get (style);
        return style;
    }

    public void get (MFText txt)
    {
        txt.setText (getText());
        MFTextStyle style = txt.getStyle();
        get (style);
    }

    public MFText getMultiFontText()
    {
        MFText txt = new MFText();
        get (txt);
        return txt;
    }

	public void setCheckedText (String txt)
	{
		// only change the text if the text has changed
		if (!txt.equals( getText() ))
			setText (txt);
	}

    /**
     * Listening to edt makes its notifications reach update, and syncTo links it back to this
     * wrapper; adding the same area twice stores it twice.
     */
    public void addSync (TextArea edt)
    {
        if (m_vctSyncs == null)
            m_vctSyncs = new Vector();
        edt.addListener (this);
        edt.syncTo (this);
        m_vctSyncs.addElement (edt);
    }


    /**
     * Undoes addSync; once the list is empty it is set to null, so update again takes the branch
     * for no syncs.
     */
    public void removeSync (TextArea edt)
    {
        if (m_vctSyncs != null)
        {
            m_vctSyncs.removeElement (edt);
            edt.syncTo (null);
            edt.removeListener (this);
            if (m_vctSyncs.size() == 0)
                m_vctSyncs = null;
        }
    }
    /**
     * Detaches this wrapper as a listener from each synced area and then discards the list.
     */
    public void removeAllSyncs()
    {
        if (m_vctSyncs == null)
            return;
        int i;
        TextArea edt;
        for (i = 0; i < m_vctSyncs.size(); i++)
        {
            edt = (TextArea)m_vctSyncs.elementAt (i);
            edt.removeListener (this);
        }
        m_vctSyncs.removeAllElements();
        m_vctSyncs = null;
    }
    /**
     * Also detaches from the primary editor, after which the editor's changes no longer reach
     * update.
     */
    public void removeAllListeners()
    {
        removeAllSyncs();
        m_edt.removeListener (this);
    }

    /**
     * A selection (start and length) that did not fit a target's text when it arrived; -1 means
     * nothing is pending. One pair is shared by all targets.
     */
    private int m_iSaveStart = -1, m_iSaveLength = -1;
    /**
     * Raised by setFontChange and cleared by isFontChanged.
     */
    private boolean m_bFontChanged = false;

    /**
     * Raises the flag only while the editor holds more than one font run; it then stays raised
     * until isFontChanged reads it.
     */
    private void setFontChange (int iStart, int iEnd)
    {
        if (m_bFontChanged == false)
        {
			if (m_edt.getRuns().getNumFonts() > 1)
                m_bFontChanged = true;
        }
    }

    /**
     * Reads and clears the flag, so a second call returns false until another selection raises it.
     */
    public boolean isFontChanged()
    {
        boolean bRtn = m_bFontChanged;
        m_bFontChanged = false;
        return bRtn;
    }

    /**
     * For each target other than the source, a selection change is copied only when both of its
     * ends fit in the target's current text; otherwise it is saved. A later notification that is
     * not a selection applies the saved selection once the text is long enough. For example, a
     * selection at 3 with length 5 that arrives while the target has 6 characters is saved, and it
     * is applied as 3..8 after the text reaches 8 characters. When the target is the source and
     * there are no syncs, a selection change only updates the font-change flag.
     */
    private void update (TextArea source, TextArea target, int iState, int iStart, int iLen)
    {
        if (source != target)
        {
            String str = target.getText();
            // state 4 is a selection change
            if (iState == 4)
            {
    		    int iChars = str.length();
                int iEnd = iStart + iLen;
	        	if (iStart <= iChars && iEnd <= iChars)
    	        {
                    // The fresh selection fits, so any older pending one is dropped.
                    m_iSaveStart = m_iSaveLength = -1;
                    target.select (iStart, iEnd);
                    setFontChange (iStart, iEnd);
    	        }
                else
                {
                    m_iSaveStart = iStart;
                    m_iSaveLength = iLen;
                }
            }
            else
            {
                // apply a selection saved while the target text was too short
                if (m_iSaveStart != -1)
                {
    		        int iChars = target.getText().length();
                    if (m_iSaveStart <= iChars && (m_iSaveStart + m_iSaveLength) <= iChars)
			        {
                        target.select (m_iSaveStart, m_iSaveStart + m_iSaveLength);
                        setFontChange (m_iSaveStart, m_iSaveStart + m_iSaveLength);
                        m_iSaveStart = -1;
                        m_iSaveLength = -1;
		                
                    }
                }
            }
        }
        else if (m_vctSyncs == null)
        {
            if (iState == 4)
                setFontChange (0, 0);
        }

    }

    /**
     * Any update that arrives while one is in progress is ignored, for example one fired when a
     * target's selection is set here.
     */
    private boolean m_bInUpdate = false;
    /**
     * These objects are reused by each call to resize.
     */
    private MFText m_txtModel;
    private Rectangle m_rctOldSize;
    private Rect m_rctNewSize;
    /**
     * Sends the notification to the editor and then to each synced area, and resizes only for
     * states other than 4 while auto-size is on.
     */
    public void update (TextArea source, int iState, int iStart, int iEnd)
    {
        if (m_bInUpdate == false)
        {

            int i;
            m_bInUpdate = true;
            update (source, m_edt, iState, iStart, iEnd);
            if (m_vctSyncs != null)
            {
                for (i = 0; i < m_vctSyncs.size(); i++)
                    update (source, (TextArea)m_vctSyncs.elementAt (i), iState, iStart, iEnd);
            }
            if (m_bAutoSize && iState != 4)
                resize();
            m_bInUpdate = false;
        }
    }

    /**
     * The text size measured by the previous resize; the shrink checks compare against it.
     */
    private int m_iOldWidth = -1, m_iOldHeight = -1;
    /**
     * Measures the text wrapped within the maximum size and adds the border margins. The loop then
     * either adjusts only the top margin, when the text fits the minimum size, or builds new edges
     * from the current bounds. When a max rectangle is set and the new edges cross it, they are
     * clamped and the text is measured again at the clamped width or height. Each axis is clamped
     * at most once, so the loop runs at most three times.
     */
    private void resize()
    {
        if (m_bAutoSize == false)
        // we shouldn't resize
            return;
        if (m_rctOldSize == null)
            m_rctOldSize = new Rectangle();

        // Returns early when the current bounds have no area, e.g. before the area has been given
        // a size.
        getBounds (m_rctOldSize);
        if (m_rctOldSize.width <= 0 || m_rctOldSize.height <= 0 )
            return;

        if (m_txtModel == null)
            m_txtModel = new MFText();

        // The model copies the current text and style, and wrapping is turned on so the
        // measurement wraps within the width.
        get (m_txtModel);
        m_txtModel.setWordWrap (true);
        m_txtModel.setCharacterWrap (true);

        if (m_rctNewSize == null)
            m_rctNewSize = new Rect();

        // measure the wrapped text within the maximum size
        DC dc = m_edt.getDC();
        // The measured extent is read back from this same rectangle after drawText.
        m_rctNewSize.set (0, 0, getMaxWidth(), getMaxHeight());
        dc.drawText (m_txtModel, m_rctNewSize, 0x200L | 0x800L);
        int iFontLeading = dc.getLeading();
        m_Adapter.release (dc);

        int iBorderx = getBorderMargin().left + getBorderMargin().right;
        int iBordery = getBorderMargin().top + getBorderMargin().bottom;
        // The sizes are the measured text plus the left+right and top+bottom border margins.
        int iWidth = m_rctNewSize.getWidth() + iBorderx,
                iHeight = m_rctNewSize.getHeight() + iBordery;
        boolean bResizedx = false, bResizedy = false;
        for(;;)
        {


			// When the text fits within the minimum size, only the top margin moves. For example,
			// min height 40, measured 25 and leading 3 give iadj 12: a margin of 6 for middle, 12
			// for bottom, and -3 for top.
			if (getMinWidth() > 0 && iWidth <= getMinWidth())
            {
                if (getMinHeight() > 0 && iHeight <= getMinHeight())
                {
                    int iadj;
                    iadj = getMinHeight() - iHeight - iFontLeading;
                    switch (m_iVertAlign)
                    {
                        case 1:
                            setTopMargin (iadj/2);
                            break;
                        case 2:
                            setTopMargin (iadj);
                            break;
                        default:
                            setTopMargin (-iFontLeading);
                    }
                    m_iOldWidth = iWidth;
                    m_iOldHeight = iHeight;

                    return;
                }
            }

            if (getMaxWidth() > 0)
               if (iWidth > getMaxWidth())
                   iWidth = getMaxWidth();
            if (getMaxHeight() > 0)
               if (iHeight > getMaxHeight())
                   iHeight = getMaxHeight();

            // Nothing changes when the clamped size already equals the current bounds.
            if (iWidth == m_rctOldSize.width && iHeight == m_rctOldSize.height)
                return;

            int iLeft = 0, iRight = 0, iTop = 0, iBottom = 0;


             // The new edges start as a copy of the current bounds.
             m_rctNewSize.set (m_rctOldSize.x, m_rctOldSize.y, m_rctOldSize.x + m_rctOldSize.width,
                     m_rctOldSize.y + m_rctOldSize.height);

            // Width is changed when it grows past the current width or falls below the last
            // measured width. Centered text moves left by half the difference, e.g. old 100 and
            // new 140 move left by 20. iLeft and iRight record which edges moved, for the clamping
            // below.
            if (iWidth > m_rctOldSize.width || iWidth < m_iOldWidth)
            {
                // 2 = center, 3 = right
                switch (m_txtModel.getStyle().getHorizontalAlignment())
                {
                    case 2:
                        m_rctNewSize.left -= ((iWidth - m_rctOldSize.width) / 2);
                        iLeft = iRight = 1;
                        break;
                    case 3:
                        m_rctNewSize.left -= (iWidth - m_rctOldSize.width);
                        iLeft = 1;
                        break;
                    default:
                        iRight = 1;
                }
                m_rctNewSize.right = m_rctNewSize.left + iWidth;
            }


            // For bottom alignment only the top moves, and the bottom stays at the old bottom; for
            // top alignment only the bottom moves.
            if (iHeight != m_rctOldSize.height && iHeight != m_iOldHeight)
            {
                switch (m_iVertAlign)
                {
                    case 1:
                        m_rctNewSize.top -= ((iHeight - m_rctOldSize.height) / 2);
                        m_rctNewSize.bottom = m_rctNewSize.top + iHeight;
                        iTop = iBottom = 1;
                        break;
                    case 2:
                        m_rctNewSize.top -= (iHeight - m_rctOldSize.height);
                        iTop = 1;
                        break;
                    default:
                    {
                        m_rctNewSize.bottom = m_rctNewSize.top + iHeight;
                        iBottom = 1;
                    }
                }
            }

            // Without a max rectangle there are no edges to clamp against.
            if (m_rctMax == null)
                break;
            // The limits are the max rectangle widened to include the current bounds. An edge that
            // passes its limit is pinned to it. When both edges moved, the opposite edge is pulled
            // in by the same overshoot, e.g. with l=0, left -10 and right 130 become 0 and 120.
            if (!bResizedx && (iLeft != 0 || iRight != 0))
            {
                int l, r;
                l = Math.min(getMaxLeft(), m_rctOldSize.x);
                r = Math.max(getMaxRight(), m_rctOldSize.x + m_rctOldSize.width);

                if (iLeft != 0 && m_rctNewSize.left < l)
                {
                    bResizedx = true;
                    if (iRight != 0)
                    {
                        if (m_rctNewSize.right > r)
                            m_rctNewSize.right = r;
                        else
                            m_rctNewSize.right -= (l - m_rctNewSize.left);

                    }
                    m_rctNewSize.left = l;
                }
                else if (iRight != 0 && m_rctNewSize.right > r)
                {
                    bResizedx = true;
                    if (iLeft != 0)
                        m_rctNewSize.left += (m_rctNewSize.right - r);
                    m_rctNewSize.right = r;
                }
                // The text is measured again at the clamped width without its border, and the loop
                // restarts with the new size.
                if (bResizedx)
                {
                    m_rctNewSize.set (0, 0, m_rctNewSize.getWidth() - iBorderx, getMaxHeight());
                    DC dcRw = m_edt.getDC();
                    dcRw.drawText (m_txtModel, m_rctNewSize, 32768L);
                    m_Adapter.release (dcRw);
                    iWidth = m_rctNewSize.getWidth() + iBorderx;
                    iHeight = m_rctNewSize.getHeight() + iBordery;
                    continue;

                }
            }
            // Same clamping for top and bottom, against the max rectangle widened to include the
            // current bounds.
            if (!bResizedy && (iTop != 0 || iBottom != 0))
            {
                int t, b;
                t = Math.min(getMaxTop(), m_rctOldSize.y);
                b = Math.max(getMaxBottom(), m_rctOldSize.y + m_rctOldSize.height);
                if (iTop != 0 && m_rctNewSize.top < t)
                {
                    bResizedy = true;
                    if (iBottom != 0)
                    {
                        if (m_rctNewSize.bottom > b)
                            m_rctNewSize.bottom = b;
                        else
                            m_rctNewSize.bottom -= (t - m_rctNewSize.top);
                    }
                    m_rctNewSize.top = t;
                }
                else if (iBottom != 0 && m_rctNewSize.bottom > b)
                {
                    bResizedy = true;
                    if (iTop != 0)
                        m_rctNewSize.top += (m_rctNewSize.bottom - b);
                    m_rctNewSize.bottom = b;
                }
                // It measures again only if the width was not already measured again, keeping the
                // full maximum width.
                if (bResizedy && !bResizedx)
                {
                    m_rctNewSize.set (0, 0, getMaxWidth(), m_rctNewSize.getHeight() - iBordery);
                    DC dcRw = m_edt.getDC();
                    dcRw.drawText (m_txtModel, m_rctNewSize, 8192L);
                    m_Adapter.release (dcRw);
                    iWidth = m_rctNewSize.getWidth() + iBorderx;
                    iHeight = m_rctNewSize.getHeight() + iBordery;
                    continue;

                }

            }

            break;

        }

        // The sizer may replace the final edges.
        sizer (m_rctNewSize);
        // When the final box is taller than the text, the top margin places the text by vertical
        // alignment, as in the minimum-size case; otherwise the margin is 0.
        if (iHeight < m_rctNewSize.getHeight())
        {
            int iadj;
            iadj = m_rctNewSize.getHeight() - iHeight - iFontLeading;
            switch (m_iVertAlign)
            {
                case 1:
                    setTopMargin (iadj/2);
                    break;
                case 2:
                    setTopMargin (iadj);
                    break;
                default:
                    setTopMargin (-iFontLeading);
            }
        }
        else
            setTopMargin (0);
        setBounds (m_rctNewSize.left, m_rctNewSize.top, m_rctNewSize.getWidth(), m_rctNewSize.getHeight());
        // Saved for the shrink checks in the next call.
        m_iOldWidth = iWidth;
        m_iOldHeight = iHeight;
    } 

    /**
     * Applies at once: turning it on resizes now.
     */
    public void setAutoSize (boolean bFlag)
    {
        m_bAutoSize = bFlag;
        resize();
    }
    public boolean isAutoSize() { return m_bAutoSize; }
    /**
     * If right is less than left, the width is negative, so getMinWidth is not above 0 and the
     * minimum check is skipped.
     */
    public void setMinSize (int iLeft, int iTop, int iRight, int iBottom)
    {

        if (m_rctMin == null)
            m_rctMin = new Rectangle();
        m_rctMin.setBounds (iLeft, iTop, iRight - iLeft, iBottom - iTop);
    }
    public void setMaxSize (int iLeft, int iTop, int iRight, int iBottom)
    {
        if (m_rctMax == null)
            m_rctMax = new Rectangle();
        m_rctMax.setBounds (iLeft, iTop, iRight - iLeft, iBottom - iTop);
    }

    private int getMinWidth()
    {
        return m_rctMin == null ? 0 : m_rctMin.width;
    }

    private int getMinHeight()
    {
        return m_rctMin == null ? 0 : m_rctMin.height;
    }

    /**
     * Without a max rectangle, or when its width is 0, the constant 0x3fffffff is returned, which
     * leaves measuring unbounded.
     */
    private int getMaxWidth()
    {
        if (m_rctMax == null || m_rctMax.width == 0)
            return 0x3fffffff;
        else
            return m_rctMax.width;
    }

    private int getMaxHeight()
    {
        if (m_rctMax == null || m_rctMax.height == 0)
            return 0x3fffffff;
        else
            return m_rctMax.height;
    }

    /**
     * These return 0 when there is no max rectangle, but resize reads them only when one is set.
     */
    private int getMaxLeft ()
    { return m_rctMax == null ? 0 : m_rctMax.x; }

    private int getMaxTop ()
    { return m_rctMax == null ? 0 : m_rctMax.y; }

    /**
     * With no max width this is the same constant as getMaxWidth, so the right limit falls back to
     * the current right edge through Math.max.
     */
    private int getMaxRight ()
    {
        if (m_rctMax == null || m_rctMax.width == 0)
            return 0x3fffffff;
        else
            return m_rctMax.x + m_rctMax.width;
    }

    private int getMaxBottom()
    {
        if (m_rctMax == null || m_rctMax.height == 0)
            return 0x3fffffff;
        else
            return m_rctMax.y + m_rctMax.height;
    }

	/**
	 * Listeners are registered on the editor itself, not on this wrapper.
	 */
	public void addListener (TextAreaListener listener)
	{ m_edt.addListener (listener); }

	/**
	 * The listeners added through addListener are registered with m_edt and get its right clicks
	 * from it, so there is nothing left to do here.
	 */
	public void rightClick (int x, int y)
	{ }

	public void removeListener (TextAreaListener listener)
	{ m_edt.removeListener (listener); }

    // ----- cutNPaste/edit
	public void cut (Object paramObj)
	{ m_edt.cut (paramObj); }
	public void copy (Object paramObj)
	{ m_edt.copy (paramObj); }
	public void paste (Object paramObj)
	{ m_edt.paste (paramObj); }

	/**
	 * Always the editor, even when an outer component wraps it.
	 */
	public TextArea getNativeTextArea ()
	{ return m_edt; }

    public Component getNativeComponent ()
    {
        return m_scroll == null ? m_edt : m_scroll;
    }

	public void getTopMargins ()
	{ m_edt.getTopMargin (); }
	public void setTopMargin (int iMargin)
	{ m_edt.setTopMargin (iMargin); }

	/**
	 * Read by resize on each pass to add border margins to the measured size.
	 */
	public Rect getBorderMargin ()
	{ return m_edt.getBorderMargin (); }

	public void setEmptyBorder ()
	{ m_edt.setEmptyBorder (); }

    /**
     * With no selection, or a selection that starts past the text, the input font is used. With a
     * single run, that run's font is used; when the whole text is selected, every run's font is
     * merged. Otherwise it merges the run font of each character from iStart to iEnd-1, e.g. a
     * selection 2..5 sets position 2 and adds positions 3 and 4.
     */
    public void getFontFormat (FontFormatImpl fontFormat)
    {
        int iStart = getSelectionStart(), iEnd = getSelectionEnd();
        if ( iStart == iEnd )
        {
            // no selection
            fontFormat.set (m_edt.getInputFont());
        }
        else
        {
            int numChars = m_edt.getTxt().length();
            if ( iStart >= numChars || numChars <= 0 )
            {
                // selection starts beyond the text
                fontFormat.set (m_edt.getInputFont());
            }
            else
            {
                MFTextRuns runs = m_edt.getRuns();
                int l, k;

                if ( runs.getNumFonts() == 1 )
                    fontFormat.set (runs.getFont (0));
                else if ( iStart <= 0 && iEnd >= numChars )
                {
                    fontFormat.set (runs.getFont (0));
                    for ( l = 1; l < runs.getNumFonts(); l++ )
                        fontFormat.add( runs.getFont(l) );
                }
                else
                {
                    fontFormat.set( runs.getFont( runs.findIndexForPosition (iStart) ) );
                    for ( k=iStart+1; k < iEnd; k++ )
                        fontFormat.add( runs.getFont (runs.findIndexForPosition (k)) );
                }
            }
        }
    }

    /**
     * Only when the format is marked used is the input font passed to fontFormat.get and then
     * stored back as the input font.
     */
    public void setFontFormat (FontFormatImpl fontFormat)
    {
        if ( fontFormat.isUsed() )
        {

            Font font = m_edt.getInputFont();
            fontFormat.get( font );
	    m_edt.setInputFont( font );
        }

    }

    /**
     * Reports a single row.
     */
    public int getNumRows ()
    { return 1; }

    public void syncTo (TextArea edtSyncTo)
    { m_edt.syncTo (edtSyncTo); }

    public Object getNativeTextComponent()
    { return m_edt.getNativeTextComponent(); }


}
