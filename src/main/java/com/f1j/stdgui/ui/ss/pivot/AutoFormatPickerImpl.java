/*
 * Draws a two-column grid of auto-format thumbnails with their names and lets the user pick one by
 * mouse or keyboard. Model adapts an AutoFormat to the picker base model, View lays out and paints
 * one cell per auto-format after the base picker's own items, and Controller turns key presses and
 * double clicks into selections. The selection lives only in the AutoFormat, so View reads and
 * writes its current index and the AutoFormat is told to show or accept the choice.
 */
package com.f1j.stdgui.ui.ss.pivot;

import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.Image;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.Adapter;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.ui.mvc.Component;
import com.f1j.util.CharBuffer;

public class AutoFormatPickerImpl extends PickerImpl
{
   private static final int   kNumCols  = 2;

   /** Width of each auto-format thumbnail */
   private static final int   kThumbWidth = 174;

   public static final int   kThumbHeight   = 106;

   /** Margins around each auto-format thumbnail */
   private static final int   kButtonMargin     = 2;

   /** Height of name field */
   private static final int   kNameHeight     = 11;

   /** Width of picker */
   private static final int   kPickerWidth   = 348;

   private final Model        m_model;
   private final View         m_view;
   private final Controller   m_controller;
   private final AutoFormat   m_autoFormat;

   /**
    * The view is built on the model and the controller on the view, and only then are both handed
    * to the adapter.
    */
   public AutoFormatPickerImpl(Adapter adapter, AutoFormat autoFormat)
   {
      super(adapter);

      m_autoFormat = autoFormat;
      m_model = new Model(autoFormat);
      m_model.setShowBorder(false);
      m_view = new View(m_model, adapter);
      m_controller = new Controller(m_view);
      adapter.init(m_view, m_controller);
   }

   /**
    * Its private accessors only forward to the AutoFormat; View and Controller can call them
    * because all are nested in the same top-level class.
    */
   public static class Model extends PickerImpl.Model
   {
      private final AutoFormat   m_autoFormat;

      public Model(AutoFormat autoFormat)
      {
         super(autoFormat.getGroup());
         m_autoFormat = autoFormat;
      }

      public PaletteSource getPaletteSource()
      {
         return m_autoFormat.getPaletteSource();
      }

      private int getNumAutoFormats()
      {
         return m_autoFormat.getNumAutoFormats();
      }
      private int getAutoFormatIndex()
      {
        return m_autoFormat.getCurrentIndex();
      }

      private void setAutoFormatIndex(int index)
      {
         m_autoFormat.setCurrentIndex(index);
      }

      private String getName(int index)
      {
         return m_autoFormat.getName(index);
      }

      private Image getThumb(int index)
      {
         return m_autoFormat.getThumb(index);
      }
   }

   public class View extends PickerImpl.View
   {
      /**
       * The base view's model cast to this picker's Model so the forwarding accessors are
       * reachable.
       */
      private final Model  m_model = (Model)super.m_model;
      private final CharBuffer m_cb = new CharBuffer();
      private final Rect m_rect = new Rect();
      private MFTextStyle m_style;

      private int m_nOriginX;
      private int m_nOriginY;

      public View(Model model, Adapter adapter)
      {
         super(model, adapter);
         setWantWrap(false);
      }

      private MFTextStyle getStyle(com.f1j.impl.paint.DC dc)
      {
         if (m_style == null)
         {
           m_style = new MFTextStyle();
           m_style.setHorizontalAlignment(2);
           m_style.setVerticalAlignment(2);
           m_style.setFont(getFont());
         }
         return m_style;
      }

      // -------------------------------------------------------------
      //    margin
      // -------------------------------------------------------------

      public int getVertMargin()
      {
         return 0;
      }

      // -------------------------------------------------------------
      //    item
      // -------------------------------------------------------------

      public int getItemCount()
      {
         // Auto-format cells are numbered after the base items, so with b base items the first
         // auto-format is item b.
         return super.getItemCount() + m_model.getNumAutoFormats();
      }

      /**
       * Sets the top left corner of this view.
       * Must be called before any layoutItems
       * */

      public void setOrigin(int x, int y)
      {
         m_nOriginX = x;
         m_nOriginY = y;
      }

      /**
       * Places auto-format i at column i % 2 and row i / 2 of 174 by 106 cells measured from the
       * origin; e.g. i = 5 gives column 1, row 2, so left is originX + 174 and top is originY +
       * 212.
       */
      public void layoutItems()
      {
         super.layoutItems();
         int count = super.getItemCount();
         int top = m_nOriginY;
         for (int iAutoFormat = 0; iAutoFormat < m_model.getNumAutoFormats(); ++iAutoFormat)
         {
            int left = m_nOriginX + kThumbWidth *  (iAutoFormat % kNumCols);
            top = m_nOriginY + kThumbHeight * (iAutoFormat / kNumCols);
            getItemDirect(count + iAutoFormat).set(left, top,left + kThumbWidth, top + kThumbHeight);
         }
      }

      public int getPickerHeight()
      {
         // Rounds the full item count up to whole rows of two; 22 items and no base items give 11
         // rows, adding 1166 to the base height.
         int rowCount = (getItemCount() + kNumCols - 1) / kNumCols;
         return(super.getPickerHeight() + kThumbHeight * rowCount);
      }

    public int getPickerWidth()
    {
       // The added 348 equals two thumbnail widths, one per column.
       return(super.getPickerWidth() + kPickerWidth);
    }

      // -------------------------------------------------------------
      //    selection
      // -------------------------------------------------------------
      /**
       * Returns true if the item is selected.
       */

      public boolean isSelected(int item)
      {
         return(m_model.getAutoFormatIndex() == item);
      }

      /**
       * The view is invalidated before the index changes, then the base picker's finish is called.
       */
      public void selectItem(int item)
      {
         invalidate();
         m_model.setAutoFormatIndex(item);
         finish();
      }

      public Rect getHighlightRect(int item)
      {
         // Base rectangle shrunk by one on each side and by 13 more at the bottom to keep the
         // highlight off the name; e.g. 0,0,174,106 becomes 1,1,173,92. The result is the shared
         // m_rect, which paintItem also overwrites, so callers must use it before the next call.
         Rect r = super.getHighlightRect(item);
         m_rect.set(r.left + 1, r.top + 1, r.right - 1, r.bottom - 1);
         // Make room for the name below the thumbnail
         m_rect.bottom -= (1 + 6 + 6);
         return m_rect;
      }

    // -------------------------------------------------------------
    //    paint
    // -------------------------------------------------------------

    public int paintItem(com.f1j.impl.drawing.paint.DC dc, int item)
    {
       int mode = super.paintItem(dc, item);

       // show auto-format name
       Rect src = getItemDirect(item);
       Rect rect = m_rect;
       // The cell inset by kButtonMargin; the name is drawn across this whole area before it is
       // cut down.
       rect.set(src.left + kButtonMargin, src.top + kButtonMargin,
                src.right - kButtonMargin, src.bottom - kButtonMargin);

       m_cb.init(m_model.getName(item));
       dc.drawText(m_cb, rect, getStyle(dc), 66L);

       // Shrink space for the thumbnail, by removing space where the name goes
       rect.bottom -= 13;

       // Inset by the margin again so the thumbnail sits inside the space left above the name
       // strip.
       rect.inflate(-kButtonMargin, -kButtonMargin);

       // draw thumbnail
       dc.drawImage(m_model.getThumb(item), rect);

       // Clean up focus rectangle
       rect.set(src.left + kButtonMargin, src.top + kButtonMargin,
                src.right - kButtonMargin, src.bottom - kButtonMargin);
       rect.bottom -= 13;     // don't overdraw onto name
       dc.setPen(32773);
       // The frame is rebuilt from the cell because rect was shrunk for the thumbnail, then drawn
       // with x and y moved in by 2 and width and height reduced by 4.
       dc.frameRect(rect.left + 2, rect.top + 2, rect.getWidth() - 4, rect.getHeight() - 4);

       return mode;
    }
   }

   public class Controller extends PickerImpl.Controller
   {
      public Controller(View view)
      {
         super(view);
      }

      protected int getStateBeforeKeyPress()
      {
         return AutoFormatPickerImpl.this.m_view.findSelection();
      }

      protected void setStateAfterKeyPress(int item)
      {
         // After base handling the key's item becomes the selection and the AutoFormat is asked to
         // show it, so keyboard moves update the owner at once.
         super.setStateAfterKeyPress(item);
         AutoFormatPickerImpl.this.m_view.selectItem(item);
         AutoFormatPickerImpl.this.m_autoFormat.showCurrentItem();
      }

      public boolean mouseDblClk(Component component, int x, int y)
      {
         // Only a double click the base controller left unhandled selects the cell under the
         // pointer; a negative item means no cell was hit, otherwise the result comes from
         // hitOKButton.
         boolean fReturn = super.mouseDblClk(component, x, y);
         if (!fReturn)
         {
            final int item = AutoFormatPickerImpl.this.m_view.getItem(x, y);
            if (item >= 0)
            {
               AutoFormatPickerImpl.this.m_view.selectItem(item);
               fReturn = AutoFormatPickerImpl.this.m_autoFormat.hitOKButton();
            }
         }
         return fReturn;
      }
   }
}
