package com.f1j.swing.common;

import com.obvivio.util.Version;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.PreferencesImpl;
import com.f1j.util.Debug;

import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.HeadlessException;

public class TextLayout
    extends
        com.f1j.impl.drawing.paint.TextLayout
{
    public static final long   serialVersionUID    = 1L;

	/**
	 * With a graphics context, metrics are read from it on every call. Without one, they come from
	 * the cache, when the font or its device height changed or the last metrics came from a graphics context.
	 */
	public void setFont(Font fnt, com.f1j.impl.paint.DC dc, int iScale, int iRes)
	{
		int iAscent;
		int iDescent;
		m_fntCurrent = fnt;
		m_iFontScale = iScale;
		m_iFontRes = iRes;

		releaseFont();

		DC DXT = (DC)dc;
		// Computed before the branch because the cached path compares it with m_iHeight.
		int iHeight = DC.twips2Device(fnt.getHeightTwips(), m_iFontRes, m_iFontScale);
		if (DXT != null && DXT.getGraphics() != null)
		{
			DXT.setFont(fnt, iScale, iRes);
			// Metrics below do not come from the cache, so the next cached call must reload them.
			m_curFont = null;

			// Get requested font and its metrics
			m_fm = DXT.getFontMetrics();

			// Get text ascent
			iAscent = m_fm.getMaxAscent();
  
			// Get text descent
			iDescent = m_fm.getMaxDescent();

			ascent = iAscent;
			descent = iDescent;
			// Line height is the maximum ascent plus the maximum descent plus leading.
			height = iAscent + iDescent + m_fm.getLeading();
		}
		else if (fnt != m_curFont || m_iHeight != iHeight)
		{
			// Optimization so we don't set the font to the same one
			m_iHeight = iHeight;
			m_curFont = fnt;
	    
			// Get cached font metrics
			m_fm = m_cache.getCachedFont(fnt.getName(), iHeight, fnt.isBold(), fnt.isItalic()).m_fontMetrics;
	    
			// Get text ascent
			iAscent = m_fm.getMaxAscent();
	    
			// Get text descent
			iDescent = m_fm.getMaxDescent();
			
			ascent = iAscent;
			descent = iDescent;
			height = iAscent + iDescent + m_fm.getLeading();
		}

	}
    private transient
        Font        m_curFont;
    private transient
        int         m_iHeight;
    private transient
        Cache       m_cache;
    /**
     * Text rotation support is decided once, when the instance is created.
     */
    private transient
        boolean     m_bIsJava2              = Version.isJava2orBetter();
    private transient
        FontMetrics m_fm;

    public
        TextLayout(
            Adapter                         adapter)
    {
        super(adapter.getGroup());
        
        m_cache =
            Cache.getCache(
                adapter.getGroup());
        
        PreferencesImpl preferences = 
            PreferencesImpl.getPreferences(adapter.getGroup());
        
        // Screen resolution is measured once per group, through a temporary frame. addNotify
        // creates the native peer so the frame can report its screen.
        if (!preferences.hasBeenSet())
        {
            Frame   frame   = null;
            
            try
            {
                frame =
                    new Frame();
                frame.addNotify();

                int dpi =
                    DC.getScreenResolution(frame);
                
                frame.dispose();
                frame = null;
                
                preferences.setScreenResolution(dpi, dpi);
            }
            catch (HeadlessException e)
            {
                // DO NOTHING
            }
            catch (Throwable e)
            {
                Debug.dumpDebugInfo(e, "What happened?");
            }
            finally
            {
                // Disposes the frame when an exception came after it was created but before the
                // normal dispose.
                if (null != frame)
                {
                    frame.dispose();
                    frame = null;
                }
            }
        }
    }

    /**
     * m_fm is null until setFont has run.
     */
    public int width(char[] chars, int off, int len)
    {
        return m_fm.charsWidth(chars, off, len);
    }

    public int width(char c)
    {
        return m_fm.charWidth(c);
    }

    public boolean canRotateText()
    {
        return m_bIsJava2;
    }
}
