/*
 * Adds a grid of 56 palette-color swatches, and optionally one extended color item, to the generic
 * picker. Models hold the selected palette index and a flag saying whether any color is defined.
 * View lays the swatches out eight per row above the base picker items and maps swatch k to
 * palette index k + 8 for both painting and selection. ViewEx places one more item above the grid
 * that selects the model's extended color and shows a label. The model-taking constructor chooses
 * ViewEx for a DefaultModelEx, otherwise View, and passes the view and a new Controller to the
 * adapter.
 */
package com.f1j.stdgui.tools;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.Adapter;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

public
class ColorPickerImpl extends PickerImpl
{
   ////////////////////////// interface /////////////////////////////////////
   public
   static abstract
   class Model extends PickerImpl.Model
      {

      ///////////////////////// constructor ///////////////////////////////
      public
      Model(Group group)
         { super(group); }

      ////////////////////////// data model interface ///////////////////////////
      public abstract int     getColorIndex       ();
      /**
       * When false, no color is shown as selected, whatever the index holds.
       */
      public abstract boolean isColorIndexDefined ();
      /**
       * Implementations are expected to store the index; DefaultModel also marks the color as
       * defined.
       */
      public abstract void    setColorIndex       (int colorIndex);
      }

   public
   static
   class DefaultModel extends Model
      {
      public
      DefaultModel(Group group, PaletteSource paletteSource, int colorIndex,
                   boolean colorDefined)
         {
         // The base model receives the group; the palette source, index and defined flag are kept
         // as given, with no range check on the index.
         super(group);

         m_paletteSource = paletteSource;
         m_nColorIndex   = colorIndex;
         m_bColorDefined = colorDefined;
         }

      //////////////////////////// data model interface /////////////////////////
      public PaletteSource getPaletteSource() 
         { return(m_paletteSource); }

      public int     getColorIndex()
         { return(m_nColorIndex); }

      public boolean isColorIndexDefined()
         { return (m_bColorDefined); }

      public void setColorIndex(int index)
         {
         // Choosing a color always makes it defined, so a later isColorIndexDefined returns true
         // until setColorIndexDefined(false) is called.
         m_nColorIndex   = index;
         m_bColorDefined = true;
         }

      public void setColorIndexDefined(boolean bColorDefined)
         { this.m_bColorDefined = bColorDefined; }

      /////////////////////////////// data ////////////////////////////////////
      PaletteSource m_paletteSource;   // palette to draw colors from
      int           m_nColorIndex;     // index of currently selected color
      /**
       * Tracks whether the model holds a real selection; the views require it before highlighting
       * anything.
       */
      boolean       m_bColorDefined;

      }

   ///////////////////////////////// DefaultModelEx /////////////////////////////
   public
   static
   class DefaultModelEx extends DefaultModel
      {
      public
      DefaultModelEx(Group group, PaletteSource paletteSource, int colorIndex,
                     int extColorIndex, boolean colorDefined)
         {
         super(group, paletteSource, colorIndex, colorDefined);

         // The extended index is fixed at construction; setExtendedColorSelected copies it into
         // the ordinary color index.
         m_nExtendedColorIndex = extColorIndex;

         // The lookup runs under the group's lock.
         Resources resources = Resources.lockAndGetResources(getGroup());
         // label resource differs for a palette color and a pattern
         int rid = (PaletteImpl.isPaletteColor(extColorIndex)) ?
                     1073741886 :
                     1073741887;

         // The label is fixed here but can be replaced later through setLabelText.
         m_label = new CharBuffer(resources.getString(rid));
         }

      ///////////////////////////// data model interface ////////////////////////////
      public int getExtendedColor() 
         { return(m_nExtendedColorIndex); }

      /**
       * True whenever the current index equals the extended one, even if the defined flag is
       * false; ViewEx checks that flag itself.
       */
      public boolean isExtendedColorSelected()
         { return(getColorIndex() == getExtendedColor()); }

      public void setExtendedColorSelected()
         { setColorIndex(m_nExtendedColorIndex); }

      public CharBuffer getLabel()
         { return(m_label); }

      public void setLabelText(String text)
         { m_label = new CharBuffer(text); }

      /////////////////////////////////// data ///////////////////////////////////
      int        m_nExtendedColorIndex;
      /**
       * Drawn beside the extended item by ViewEx.paintItem.
       */
      CharBuffer m_label;
      }


   /////////////////////////// View ///////////////////////////////////
   public
   class View extends PickerImpl.View
      {
      /**
       * Seven rows of eight swatches.
       */
      private static final int kPaletteSize        = 56;
      protected static final int kColorButtonWidth = 20;
      protected static final int kColorButtonMargin = 4;
      /**
       * 8 × 20 = 160 pixels wide.
       */
      private static final int kPickerWidth        = 8 * kColorButtonWidth;
      /**
       * 56 / 8 × 20 + 8 = 148 pixels: seven 20-pixel rows plus the 8-pixel gap that layoutItems
       * opens above row 5.
       */
      private static final int kPickerHeight       = kPaletteSize / 8 * kColorButtonWidth + 8; // extra room for
                                                                                  // a space between the rows

      protected ColorPickerImpl.Model m_model = (ColorPickerImpl.Model)super.m_model;

      /**
       * Top-left of the swatch grid; setOrigin stores it before shifting the base items below.
       */
      private int     m_nOriginX;
      private int     m_nOriginY;

      /////////////////////////////// public interface //////////////////
      public
      View(ColorPickerImpl.Model model, Adapter adapter)
         { super(model, adapter); }

      /**
       * Converts a swatch position into the base picker's item numbering by adding the base item
       * count.
       */
      private Rect item(int i) {return getItemDirect(super.getItemCount() + i);}

      ////////////////////////// ColorPickerImpl.View ///////////////////
      //// Layout  ////////////////
      public int getItemCount() {return super.getItemCount() + kPaletteSize;}

      // layout and height/width compute
      public void setOrigin(int x, int y)
         {
         m_nOriginX = x;
         m_nOriginY = y;
         // Base picker items start 148 pixels lower so they sit under the grid. Call setOrigin
         // before layoutItems, which reads the stored origin.
         super.setOrigin(x, y + kPickerHeight);
         }

      public void layoutItems()
         {
         super.layoutItems();

         // Swatch items are numbered after the base picker's own items.
         int base = super.getItemCount();

         // palette colors
         int top = m_nOriginY;
         for (int i = 0; i < kPaletteSize; i++)
            {
            // s_colorOrder gives the grid cell for swatch i. For example, swatch 1 maps to cell
            // 39: column 39 % 8 = 7, row 39 / 8 = 4, at origin + (140, 80).
            int index = s_colorOrder[i];
            int x = m_nOriginX + (index % 8) * kColorButtonWidth;
            int y = top + (index / 8) * kColorButtonWidth;
            // Cells 40 and up (rows 5 and 6) move down 2 × 4 = 8 pixels, leaving room for the
            // separator. Cell 40 lands at y = origin + 100 + 8 = 108.
            if (index >= 40) y += kColorButtonMargin * 2;
            item(base + i).set(x, y, x + kColorButtonWidth, y + kColorButtonWidth);
            }

         }

      public int getPickerHeight()
         {return super.getPickerHeight() + kPickerHeight;}

      /**
       * The swatch grid needs at least 160 pixels even if the base items are narrower.
       */
      public int getPickerWidth()
         {return Math.max(super.getPickerWidth(), kPickerWidth);}

      //// Input //////////////////
      public boolean isSelected(int item)
         {
         // Indexes below the base count belong to the base picker and are handled there.
         if (item < super.getItemCount()) return super.isSelected(item);

         int color = item - super.getItemCount();
         if (color < 0 || color >= kPaletteSize)
            return false;

         // Swatch k stands for palette index k + 8, so model index 8 highlights swatch 0; nothing
         // is highlighted while the color is undefined.
         return color == m_model.getColorIndex() - 8 && m_model.isColorIndexDefined();
         }

      public void selectItem(int item)
         {
         if (item < super.getItemCount())
            {super.selectItem(item); return;}

         int color = item - super.getItemCount();
         if (color < 0 || color >= kPaletteSize)
            return;

         // Reverses the mapping: swatch k stores palette index k + 8. finish then ends the picking
         // interaction.
         m_model.setColorIndex(color + 8);
         finish();
         }

      public int paintItem(DC dc, int itemIndex)
         {
         // The base class paints first, and its result is returned unchanged for every index.
         int result = super.paintItem(dc, itemIndex);
         int index = itemIndex - super.getItemCount();
         if (index < 0 || index >= kPaletteSize)
            return result;
         Rect item= item(index);
         // Same offset as selectItem: swatch index k is painted with palette color k + 8.
         PaletteColorImpl color = new PaletteColorImpl(index+8);
         dc.setFill(1, color, color);
         dc.setPen(1, 64);
         // Insets the fill by 4 pixels on each side, so a 20 × 20 cell shows a 12 × 12 swatch.
         dc.rectangle(item.left+kColorButtonMargin, item.top+kColorButtonMargin,  // x,y
                   item.getWidth() - 2* kColorButtonMargin,      // cx
                   item.getHeight()- 2* kColorButtonMargin);     // cy
         return result;
         }

      //// Painting ///////////////
      public void paint(DC dc, int left, int top, int right, int bottom)
         {
         super.paint(dc, left, top, right, bottom);
         //draw a separator line above the last palette rows
         dc.setPen(1, getBorderColor());
         // y = origin + 5 × 20 + 4 = origin + 104, the middle of the 8-pixel gap between row 4's
         // bottom (100) and row 5's top (108).
         int y = m_nOriginY + 5 * kColorButtonWidth + kColorButtonMargin;
         // These give x1 = originX − 1 and x2 = originX + 161, so the line runs one pixel past
         // each edge of the 160-pixel grid.
         int rightSep = m_nOriginX + kPickerWidth + kColorButtonMargin;
         int leftSep  = m_nOriginX - kColorButtonMargin;
         dc.drawLine(leftSep + kColorButtonMargin - 1,     // x1
                     y,                         // y1
                     rightSep - kColorButtonMargin + 1, // x2
                     y);
         }

      public PaletteImpl getPalette()
         { return m_model.getPalette(); }
     }

   /////////////////////////////// ViewEx ////////////////////////////////
   public
   class ViewEx extends ColorPickerImpl.View
      {
      private int         m_nOriginX;
      private int         m_nOriginY;
      /**
       * The same model as the base view's m_model, kept with its DefaultModelEx type so the
       * extended-color methods can be called without a cast.
       */
      private DefaultModelEx m_modelEx;

      /////////////////////////////// public interface //////////////////
      public
      ViewEx(DefaultModelEx model, Adapter adapter)
         {
         super(model, adapter);

         // m_modelEx is assigned only after the View constructor returns.
         m_modelEx = model;
         }

      ///////////////////////// extended item implementation ////////////////////
      public int getExtendedItemIndex()
         { return(super.getItemCount()); }

      public boolean isExtendedItemIndex(int index)
         { return(index == getExtendedItemIndex()); }

      public Rect getExtendedItem()
         { return(getItemDirect(getExtendedItemIndex())); }

      //////////////////////////// ColorPickerImpl.View ///////////////////
      //// Layout  ////////////////////
      public int getItemCount() {return super.getItemCount() + 1;}

      /**
       * Adds one text row's height above the swatch grid.
       */
      public int getPickerHeight()
         {return super.getPickerHeight() + getTextItemHeight();} // and room for extended item

      // layout and height/width compute
      public void setOrigin(int x, int y)
         {
         m_nOriginX = x;
         m_nOriginY = y;
         // Shifts the whole View layout down by one text row, making the extended item the topmost
         // row. View then shifts base items a further 148 pixels.
         super.setOrigin(x, y + getTextItemHeight());
         }

      public void layoutItems()
         {
         super.layoutItems();

         // extended item
         getExtendedItem().set(m_nOriginX, m_nOriginY, m_nOriginX + getPickerWidth(),
                                                       m_nOriginY + getTextItemHeight());
         }

      //////////////////////////// Input Handling ///////////////////////////
      public boolean isSelected(int item)
         {
         // The extended item needs both a defined color and the current index equal to the
         // extended index.
         if (isExtendedItemIndex(item))
            return m_modelEx.isExtendedColorSelected() && m_model.isColorIndexDefined();

         else return super.isSelected(item) && !m_modelEx.isExtendedColorSelected();
         }

      public void selectItem(int item)
         {
         if (isExtendedItemIndex(item))
            {
            // Copies the extended index into the model, which also marks it defined, then ends
            // picking.
            m_modelEx.setExtendedColorSelected(); finish();
            }
         else
            super.selectItem(item);
         }

      ///////////////////////////// view item painting //////////////////////////
      public int paintItem(DC dc, int itemIndex)
         {
         int result = super.paintItem(dc, itemIndex);
         if (isExtendedItemIndex(itemIndex))
            {
            Rect item = getExtendedItem();
            int extColor = m_modelEx.getExtendedColor();
            // A sample square is drawn only when the extended index is a palette color; the label
            // is drawn either way.
            if (PaletteImpl.isPaletteColor(extColor))
               {
               PaletteColorImpl color = new PaletteColorImpl(extColor);
               dc.setFill(1, color, color);
               dc.setPen(1, 64);
               // A 12 × 12 square inset 4 pixels from the left and centred vertically: for a
               // 20-pixel-high item, y = top + 4.
               dc.rectangle(item.left+kColorButtonMargin,                  // x
                            item.top + (item.getHeight() - 12)/2, // y
                            12, 12);                              // cx, cy
               }

            drawItemText(dc, item, m_modelEx.getLabel(), result);
            }

         return result;
         }
      }

   ////////////////////////// ColorPickerImpl //////////////////////////////////////////////
   public
   ColorPickerImpl(Adapter adapter)
      {
      // This form creates no view or controller; only the model-taking constructor passes them to
      // the adapter.
      super(adapter);

      m_opaque = true;
      }

   public
   ColorPickerImpl(Adapter adapter, ColorPickerImpl.Model model)
      {
      super(adapter);

      // generate view and controller
      View view;
      // A DefaultModelEx gets the view with the extended item; any other model gets the plain
      // swatch grid.
      if (model instanceof DefaultModelEx)
         view = new ViewEx((DefaultModelEx)model, adapter);

      else
         view = new View(model, adapter);
      Controller controller =  new Controller(view);
      // Hands the view and controller to the adapter.
      adapter.init(view, controller);

      m_opaque = true;
      }

   public
   ColorPickerImpl(Adapter adapter, boolean opaque)
      {
      // Delegates so the shared setup runs first, then overrides the default opacity.
      this(adapter);

      m_opaque = opaque;
      }
   public
   ColorPickerImpl(Adapter adapter, ColorPickerImpl.Model model, boolean opaque)
      {
      // The view and controller are built by the delegated constructor; only the opacity is
      // changed afterwards.
      this(adapter, model);

      m_opaque = opaque;
      }

   protected boolean isOpaque()
      { return(m_opaque); }

   ///////////////////////////// data  ///////////////////////////////////////
   private
   boolean m_opaque;

   // layout position of each palette color, the inverse of PaletteImpl.s_visualLayout
   static final int[] s_colorOrder = new int[] {
            0, 39, 16, 27, 13, 26, 24, 28,
            8, 11, 5, 10, 22, 12, 31, 15,
            40, 41, 42, 43, 44, 45, 46, 47,
            48, 49, 50, 51, 52, 53, 54, 55,
            29, 36, 35, 34, 37, 32, 38, 33,
            21, 20, 18, 25, 17, 9, 14, 23,
            4, 19, 3, 2, 1, 30, 6, 7,
            };
   }  // class ColorPickerImpl
//*EOF* ColorPickerImpl.java
