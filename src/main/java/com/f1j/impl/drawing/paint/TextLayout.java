/*
 * Measures and lays out text for a font that subclasses install and measure. Layout goes through
 * an MFTextView built over this object and the group. The Rectangle overloads copy the box into a
 * scratch Rect, run the Rect overload and copy the resulting width and height back. Screen
 * resolution comes from the group's paint preferences.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.PreferencesImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

public abstract class TextLayout
{
   private MFTextView m_vwText;
	
   protected transient Font m_fntCurrent;
      
	protected int m_iFontRes = 96;
	protected int m_iFontScale = 100;
   
	/**
	 * Subclasses fill these when a font is set. Ascent and height are read back through
	 * getTextAscent and getTextHeight, and descent has no getter.
	 */
	public int ascent, descent, height;

   /**
    * Scratch rect reused by both Rectangle overloads of layoutText.
    */
   private Rect tmpRect = new Rect();
   
   private Group m_group;
   
	public TextLayout(Group group)
	{
      m_vwText= new MFTextView (this, group);
      m_group = group;
	}
   
   public final int getLogPixelsX()
   {
      return PreferencesImpl.getPreferences(m_group).getScreenResolutionX();
   }
	
	public final int getLogPixelsY()
   {
      return PreferencesImpl.getPreferences(m_group).getScreenResolutionY();
   }

	public void layoutText (CharBuffer a_szText, Rectangle a_rc, int wrap)
   {
      tmpRect.set (a_rc);
      
      layoutText (a_szText, tmpRect, wrap);
      
      // Only width and height are written back, so the caller's x and y stay as they were.
      a_rc.width = tmpRect.getWidth();
      a_rc.height= tmpRect.getHeight();
   }
	
	public void layoutText (CharBuffer a_szText, Rectangle a_rc, MFTextStyle a_fmt, int wrap)
   {
      tmpRect.set (a_rc);
      
      layoutText (a_szText, tmpRect, a_fmt, wrap);
      
      a_rc.width = tmpRect.getWidth();
      a_rc.height= tmpRect.getHeight();
   }
   
	public long layoutText (CharBuffer a_szText, Rect a_rc, int a_fmt)
   { 
      // The null first argument to drawText goes with a plain int format and no style object.
      return m_vwText.drawText (null, a_szText, a_rc, a_fmt, null);
      // no style
	}
	
	public long layoutText (CharBuffer a_szText, Rect a_rc, MFTextStyle a_fmt, int wrap)
   {
      return m_vwText.drawText (null, a_szText, a_rc, a_fmt, wrap);
   }
		
	public 		void releaseFont() {}
	
	/**
	 * Passes no DC and uses the screen's vertical resolution as the font resolution.
	 */
	public 		void setFont(Font a_fnt, int a_iScale) {setFont(a_fnt, null, a_iScale, getLogPixelsY());}
	public abstract void setFont(Font a_fnt, DC dc, int a_iScale, int a_iRes);
	
	
	/**
	 * Measures the whole buffer from offset 0 through its backing char array.
	 */
	public				int width(CharBuffer a_szText) {return width(a_szText.getChars(), 0, a_szText.length());}
	public abstract 	int width(char a_ch);
	public				int width(CharBuffer a_szText, int a_iOfs, int a_iLen) {return width(a_szText.getChars(), a_iOfs, a_iLen);}
	public abstract 	int width(char[] a_szText, int a_iOfs, int a_iLen);

	public		int getTextAscent() {return ascent;}
	public		int getTextHeight() {return height;}

	public		Font	getCurrentFont() {return m_fntCurrent;}
	
   public abstract boolean canRotateText ();
      
	public		int getFontRes() {return m_iFontRes;}
	public		int getFontScale() {return m_iFontScale;}
}
