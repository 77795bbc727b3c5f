/*
 * Holds text in a character buffer and its formatting in a text style, creating each lazily on
 * first access. Setters hand changes to the style and, only when it reports a change, tell every
 * registered view which aspect changed through a bit flag passed to setDirty: 1 text, 2 and 4
 * alignments, 8 orientation, 16 wrapping, 32 fonts, 64 top-line adjustment, 128 reading order, 256
 * ellipses. Views are kept in a list and notified in order.
 */
package com.f1j.impl.drawing.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.Helpers;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.util.Vector;

public class MFText extends Obj {
   /**
    * Null until first requested or set; equals compares it directly, so a never-created buffer
    * differs from an empty one.
    */
   private CharBuffer m_cbText;
   private MFTextStyle m_Style;
   /**
    * Registered views; null until the first one is added.
    */
   private Vector m_vctViews;

   public MFText() {
   }

   protected MFText(MFText text, CopyInfo info) {
      super(text, info);
   }

   public void setStyle(MFTextStyle style) {
      this.m_Style = style;
      // 120 is the sum of the 8, 16, 32 and 64 flags, so views hear of orientation, wrapping, font
      // and top-line changes but not of the alignment, reading-order or ellipsis bits.
      this.setDirty(120);
   }

   public MFTextStyle getStyle() {
      if (this.m_Style == null) {
         this.m_Style = new MFTextStyle();
      }

      return this.m_Style;
   }

   public void setRuns(MFTextRuns runs) {
      this.getStyle().setRuns(runs);
   }

   public MFTextRuns getRuns() {
      return this.getStyle().getRuns();
   }

   public void setCharBuffer(CharBuffer buffer) {
      this.m_cbText = buffer;
      this.setDirty(1);
   }

   public CharBuffer getCharBuffer() {
      if (this.m_cbText == null) {
         this.m_cbText = new CharBuffer();
      }

      return this.m_cbText;
   }

   public String getText() {
      return this.getCharBuffer().toString();
   }

   private boolean setTheText(String text) {
      // Null is stored as an empty string; the buffer is reinitialised and views notified only
      // when the text really differs, and the result reports whether it did.
      if (text == null) {
         text = "";
      }

      if (!this.getCharBuffer().equalsString(text)) {
         this.getCharBuffer().init(text);
         this.setDirty(1);
         return true;
      } else {
         return false;
      }
   }

   private boolean setTheText(CharBuffer buffer) {
      CharBuffer charBuffer = this.getCharBuffer();
      // A null buffer empties the text, counting as a change only when text was present.
      if (buffer == null) {
         if (charBuffer.length() != 0) {
            charBuffer.init("");
            this.setDirty(1);
            return true;
         }
      } else if (!charBuffer.equalsCharBuffer(buffer)) {
         charBuffer.init(buffer);
         this.setDirty(1);
         return true;
      }

      return false;
   }

   public boolean setText(String text) {
      // Null text counts as length 0. With two fonts over "abc", new text "xyz" passes font 0 to
      // setFont, while "wxyz" passes null; an empty object always passes null.
      int length = text == null ? 0 : text.length();
      // keep the first font when there is a single font or the length is unchanged
      return !this.isEmpty() && (this.getNumFonts() == 1 || this.getCharBuffer() != null && length == this.getCharBuffer().length()) ? this.setText(text, this.getFont(0)) : this.setText(text, null);
   }

   public boolean setText(CharBuffer buffer) {
      int length = buffer == null ? 0 : buffer.length();
      return !this.isEmpty() && (this.getNumFonts() == 1 || this.getCharBuffer() != null && length == this.getCharBuffer().length()) ? this.setText(buffer, this.getFont(0)) : this.setText(buffer, null);
   }

   public boolean setText(String text, Font font) {
      // Both steps always run; the result is true if either the text or the font changed.
      boolean changed = this.setTheText(text);
      if (this.setFont(font)) {
         changed = true;
      }

      return changed;
   }

   public boolean setText(CharBuffer buffer, Font font) {
      boolean changed = this.setTheText(buffer);
      if (this.setFont(font)) {
         changed = true;
      }

      return changed;
   }

   public boolean setText(final String text, final Font[] fonts, final int[] fontPositions) {
      // Checked only when assertions are enabled: the arrays must be non-null and of equal length,
      // and every position must lie between 0 and the text length inclusive.
      assert new Debug.AssertBlock() {
         protected void run() {
            assert fonts != null && fontPositions != null && fonts.length == fontPositions.length;

            for(int i = 0; i < fontPositions.length; ++i) {
               assert fontPositions[i] >= 0 && fontPositions[i] <= text.length();
            }

         }
      }.result();

      boolean changed = this.setTheText(text);
      if (this.setFonts(fonts, fontPositions)) {
         changed = true;
      }

      return changed;
   }

   public boolean setText(final CharBuffer buffer, final Font[] fonts, final int[] fontPositions) {
      assert new Debug.AssertBlock() {
         protected void run() {
            assert fonts != null && fontPositions != null && fonts.length == fontPositions.length;

            for(int i = 0; i < fontPositions.length; ++i) {
               assert fontPositions[i] >= 0 && fontPositions[i] <= buffer.length();
            }

         }
      }.result();

      boolean changed = this.setTheText(buffer);
      if (this.setFonts(fonts, fontPositions)) {
         changed = true;
      }

      return changed;
   }

   public int getHorizontalAlignment() {
      return this.getStyle().getHorizontalAlignment();
   }

   public void setHorizontalAlignment(int alignment) {
      if (this.getStyle().setHorizontalAlignment(alignment)) {
         this.setDirty(2);
      }

   }

   public int getVerticalAlignment() {
      return this.getStyle().getVerticalAlignment();
   }

   public void setVerticalAlignment(int alignment) {
      if (this.getStyle().setVerticalAlignment(alignment)) {
         this.setDirty(4);
      }

   }

   public int getOrientationValue() {
      return this.getStyle().getOrientationValue();
   }

   public void setOrientationValue(int value) {
      if (this.getStyle().setOrientationValue(value)) {
         this.setDirty(8);
      }

   }

   public int getOrientationType() {
      return this.getStyle().getOrientationType();
   }

   public boolean isTopLineAdjustment() {
      return this.getStyle().isTopLineAdjustment();
   }

   public void setTopLineAdjustment(boolean topLineAdjustment) {
      if (this.getStyle().setTopLineAdjustment(topLineAdjustment)) {
         this.setDirty(64);
      }

   }

   public boolean isEllipses() {
      return this.getStyle().isEllipses();
   }

   public void setEllipses(boolean ellipses) {
      if (this.getStyle().setEllipses(ellipses)) {
         this.setDirty(256);
      }

   }

   public void setOrientationType(int type) {
      if (this.getStyle().setOrientationType(type)) {
         this.setDirty(8);
      }

   }

   public void setWordWrap(boolean wordWrap) {
      if (this.getStyle().setWordWrap(wordWrap)) {
         this.setDirty(16);
      }

   }

   public boolean isWordWrap() {
      return this.getStyle().isWordWrap();
   }

   public void setCharacterWrap(boolean characterWrap) {
      if (this.getStyle().setCharacterWrap(characterWrap)) {
         this.setDirty(16);
      }

   }

   public boolean isCharacterWrap() {
      return this.getStyle().isCharacterWrap();
   }

   /**
    * Package-private lookup of the run index holding a character position, delegated to the style.
    */
   int findFontForPos(int pos) {
      return this.getStyle().findIndexForPosition(pos);
   }

   public boolean setFont(Font font) {
      if (this.getStyle().setFont(font)) {
         this.setDirty(32);
         return true;
      } else {
         return false;
      }
   }

   public boolean setFont(Font font, int start, int length) {
      if (this.getStyle().setFont(font, start, length, this.getText().length())) {
         this.setDirty(32);
         return true;
      } else {
         return false;
      }
   }

   public boolean setFonts(Font[] fonts, int[] positions) {
      if (this.getStyle().setFonts(fonts, positions)) {
         this.setDirty(32);
         return true;
      } else {
         return false;
      }
   }

   public int getReadingOrder() {
      return this.getStyle().getReadingOrder();
   }

   public boolean setReadingOrder(int readingOrder) {
      if (this.getStyle().setReadingOrder(readingOrder)) {
         this.setDirty(128);
         return true;
      } else {
         return false;
      }
   }

   public boolean equals(CharBuffer buffer) {
      // Identical references, including both null, are equal; a null on one side only is not.
      return this.m_cbText == buffer || this.m_cbText != null && buffer != null && this.m_cbText.equalsCharBuffer(buffer);
   }

   public boolean equals(MFTextStyle style) {
      return this.m_Style == style || this.m_Style != null && style != null && this.m_Style.equals(style);
   }

   public boolean equals(MFText text) {
      // Compares raw fields rather than lazily created ones, so an object whose style was never
      // created differs from one holding an empty style.
      return this.equals(text.m_cbText) && this.equals(text.m_Style);
   }

   public boolean equals(Const c) {
      return this.equals((MFText)c);
   }

   public boolean equals(Const c, CopyInfo info) {
      return this.equals((MFText)c);
   }

   public int compare(CharBuffer buffer) {
      // Ordering looks only at the text, not the style; both buffers are created if missing.
      return this.getCharBuffer().compareCharBuffer(buffer);
   }

   public int compare(MFText text) {
      return this.compare(text.getCharBuffer());
   }

   public int compare(Const c) {
      return this.compare((MFText)c);
   }

   public int compare(Const c, CopyInfo info) {
      return this.compare((MFText)c);
   }

   public void clear() {
      // Both parts are cleared and then dropped, so the next access creates fresh empty ones.
      if (this.m_cbText != null) {
         this.m_cbText.clear();
         this.m_cbText = null;
      }

      if (this.m_Style != null) {
         this.m_Style.clear();
         this.m_Style = null;
      }

   }

   public Mutable newInstance(CopyInfo info) {
      return new MFText(this, info);
   }

   public void copy(Const c, CopyInfo info) {
      MFText text = (MFText)c;
      // Registered views are not copied; only text and style are cloned.
      this.m_cbText = Helpers.clone(text.m_cbText, info);
      this.m_Style = Helpers.clone(text.m_Style, info);
      super.copy(c, info);
   }

   public boolean isEmpty() {
      // Empty means no characters and either no style or an empty one.
      return (this.m_cbText == null || this.m_cbText.length() < 1) && (this.m_Style == null || this.m_Style.isEmpty());
   }

   public MFTextView createView() {
      // The view is created with this text and registered, so it receives later dirty flags.
      MFTextView view = new MFTextView(this, null);
      if (this.m_vctViews == null) {
         this.m_vctViews = new Vector();
      }

      this.m_vctViews.addElement(view);
      return view;
   }

   private MFTextView getView(int index) {
      return this.m_vctViews != null && index >= 0 && index < this.m_vctViews.size() ? (MFTextView)this.m_vctViews.elementAt(index) : null;
   }

   public boolean deleteView(MFTextView view) {
      // Views are matched by reference and only the first occurrence is removed.
      if (this.m_vctViews != null) {
         for(int i = 0; i < this.m_vctViews.size(); ++i) {
            MFTextView current = this.getView(i);
            if (current == view) {
               this.m_vctViews.removeElementAt(i);
               return true;
            }
         }
      }

      return false;
   }

   public int addView(MFTextView view) {
      // A null view makes createView add a new one; a view already registered returns its existing
      // index instead of being added twice. Otherwise the returned index is that of the last
      // entry, which is the one just added.
      if (view == null) {
         this.createView();
      } else {
         if (this.m_vctViews == null) {
            this.m_vctViews = new Vector();
         } else {
            for(int i = 0; i < this.m_vctViews.size(); ++i) {
               MFTextView current = this.getView(i);
               if (current == view) {
                  return i;
               }
            }
         }

         this.m_vctViews.addElement(view);
      }

      return this.m_vctViews.size() - 1;
   }

   public void setDirty(int flags) {
      // No-op when no views exist; flags reach each view whichever setter raised them.
      if (this.m_vctViews != null) {
         for(int i = 0; i < this.m_vctViews.size(); ++i) {
            MFTextView view = this.getView(i);
            view.setDirty(flags);
         }
      }

   }

   public int getNumFonts() {
      return this.getStyle().getNumFonts();
   }

   public Font getFont(int index) {
      return this.getStyle().getFont(index);
   }

   public int getFontPos(int index) {
      return this.getStyle().getFontPos(index);
   }

   public String toString() {
      final IndirectValue result = new IndirectValue(super.toString());
      // the detailed form is only built when assertions are enabled
      assert new Debug.AssertBlock() {
         protected void run() {
            result.set("txt:" + MFText.this.m_cbText + "\nStyle:" + MFText.this.m_Style);
         }
      }.result();

      return (String)result.get();
   }
}
