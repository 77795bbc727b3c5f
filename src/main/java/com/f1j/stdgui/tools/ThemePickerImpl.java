/*
 * Picks a drawing theme from a grid three columns wide, built on the PickerImpl view and
 * controller. Items are indexed as custom themes first, then the library's default theme, then the
 * built-in themes, and getTheme maps an index back under that order. Layout, height and header
 * painting follow the same rows. Custom themes sit under their own header when any exist, then the
 * default and built-in themes start a new row under a second header. Choosing an item stores its
 * theme in the Model and closes the picker through finish.
 */
package com.f1j.stdgui.tools;

import com.f1j.drawing.theme.Library;
import com.f1j.drawing.theme.Theme;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

public class ThemePickerImpl extends PickerImpl
{
   public static class Model extends PickerImpl.Model
   {
       /**
        * The library is fetched once from the group; the supplied palette source backs the base
        * Model's palette lookups.
        */
       public Model(Group pGroup, PaletteSource pPaletteSource)
       {
          super(pGroup);

          m_paletteSource         = pPaletteSource;
          m_library               = Library.Factory.getLibrary(pGroup);
       }

       // PaletteSource
       public PaletteSource getPaletteSource()
       {
          return m_paletteSource;
       }

       public Theme getTheme                 ()                     { return m_theme;                                         }
       public void  setTheme                 (Theme pTheme) 		   { m_theme  = pTheme;                                      }

       public Library getLibrary             ()                     { return m_library;                                       }



		private final PaletteSource m_paletteSource;
		private       Theme         m_theme;
		private final Library       m_library;
	}

	/**
	 * Creates the view and controller and hands both to the adapter; by then the field initializer
	 * has set m_isOpaque to true.
	 */
	private ThemePickerImpl(Adapter adapter, Model model)
	{
		super(adapter);
		View view = new View(model,adapter);
		adapter.init(view,new Controller(view));
	}

	/**
	 * Opacity is read only while painting, so the value set after construction applies from the
	 * first paint.
	 */
	public ThemePickerImpl(Adapter adapter, Model model, boolean isOpaque)
	{
		this(adapter, model);
		m_isOpaque = isOpaque;
	}

	protected boolean isOpaque()
	{
		return m_isOpaque;
	}

    public class View extends PickerImpl.View
    {
        public View(Model pModel, Adapter pAdapter)
        {
            super(pModel, pAdapter);
            m_model = (Model)super.m_model;
        }

        public int getItemCount()
        {
           // One item per custom and built-in theme, plus one for the default theme.
           int nItemCount =
              m_model.getLibrary().getCustomThemes().size() +
              m_model.getLibrary().getOfficeThemes().size() +
              1;
           return nItemCount;
        }

        public void setOrigin (int x, int y)
        {
         m_nOriginX = x;
         m_nOriginY = y;
        }

        /**
         * Example with 4 custom and 5 built-in themes: items 0 to 2 fill row 0 and item 3 starts
         * row 1. The default (index 4) is forced onto row 2 with items 5 and 6, and items 7 to 9
         * make row 3. Rows step by 72 + 5 = 77, columns by 68 + 3 = 71, and getHeadersHeight adds
         * 16 for custom items or 32 for later ones.
         */
        public void layoutItems()
        {
           super.layoutItems();
           int row = 0, column = 0;
           for (int n = 0, nItemCount = getItemCount(); n < nItemCount; n++)
           {
              //if end of row, go to next row
              if (column == kColumns
                // built-in themes start on a new row after the custom themes
                || (n == m_model.getLibrary().getCustomThemes().size() && getHasCustomThemes()))
              {
                 column = 0;
                 row++;
              }
              int x = m_nOriginX + (column * (kItemWidth + 3));
              int y = m_nOriginY + (row * (getItemHeight() + kItemVertMargin) + getHeadersHeight(n));

              Rect r = getItemDirect(n);
              r.set(x, y, x + kItemWidth, y + getItemHeight());
              column++;
           }
        }

        private int getItemHeight()
        {
            return kImageHeight + kTextHeight + 2 * kItemPadding;
        }

        private boolean getHasCustomThemes()
        {
           return m_model.getLibrary().getCustomThemes().size() > 0;
        }

        /**
         * Items before the default lie under one header when custom themes exist; the rest lie
         * under two headers then, or one when there are none.
         */
        private int getHeadersHeight(int nIndex)
        {
            boolean hasCustomThemes = getHasCustomThemes();
            int count = nIndex < m_model.getLibrary().getCustomThemes().size()
                            ? hasCustomThemes ? 1 : 0
                            : hasCustomThemes ? 2 : 1;
            return kHeaderHeight * count;
        }

        /**
         * With 2 custom rows and 2 built-in rows, as in the layoutItems example, this is 77 * 4 +
         * 32 = 340; the last item carries the full header height.
         */
        public int getPickerHeight()
        {
            return super.getPickerHeight() +
                (((getItemHeight() + kItemVertMargin) * (getCustomThemeRows() + getBuiltInThemeRows()))) +
                getHeadersHeight(getItemCount() - 1);
        }

        private int getCustomThemeRows()
        {
            if (!getHasCustomThemes()) return 0;
            return (((m_model.getLibrary().getCustomThemes().size() - 1) / kColumns) + 1);
        }

        private int getBuiltInThemeRows()
        {
           // Counts the default with the built-in themes; 5 built-in themes make 6 items and (6 -
           // 1) / 3 + 1 = 2 rows.
           return (((m_model.getLibrary().getOfficeThemes().size() + 1 /*Default*/ - 1) / kColumns) + 1);
        }

        public int getPickerWidth()
        {
            // 3 * 68 + 3 * 3 = 213, matching the 71-wide column step in layoutItems.
            return super.getPickerWidth() + ((kItemWidth * kColumns) + (kColumns * kItemHorzMargin));
        }

        /**
         * Picks the first item whose theme equals the model's theme, else the default's index; the
         * result stays cached in m_selectedIndex until selectItem changes it.
         */
        private void setSelected()
        {
            for(int n = 0, nItemCount = getItemCount(); n < nItemCount; n++)
            {
               if(m_selectedIndex == n)
               {
                  return;
               }
               else if (m_selectedIndex == -1 && m_model.getTheme() != null && m_model.getTheme().isEqualTo(getTheme(n)))
               {
                  m_selectedIndex = n;
                  return;
               }
            }
            // use default if none matching
            m_selectedIndex = m_model.getLibrary().getCustomThemes().size();
        }

        public boolean isSelected(int nIndex)
        {
            if (m_selectedIndex == -1)
            {
                setSelected();
            }
            return  (nIndex == m_selectedIndex);
        }

        /**
         * Example with 2 custom themes: ids 0 and 1 are custom, 2 is the default, and 3 maps to
         * built-in theme 0.
         */
        private Theme getTheme(int nID)
        {
            if (nID < m_model.getLibrary().getCustomThemes().size())
            {
                return m_model.getLibrary().getCustomThemes().get(nID);
            }
            else if (nID == m_model.getLibrary().getCustomThemes().size())
            {
                // default theme
                return m_model.getLibrary().getDefaultTheme();
            }
            else
            {
                // built-in list of themes
                return m_model.getLibrary().getOfficeThemes().get(nID - (m_model.getLibrary().getCustomThemes().size()  + 1));
            }
        }

        /**
         * Sets the cached index directly, so isSelected will not search again.
         */
        public void selectItem(int nID)
        {
            m_model.setTheme(getTheme(nID));
            m_selectedIndex = nID;
            finish();
        }

        public void paint(DC dc, int x, int y, int w, int h)
        {
            super.paint(dc, x, y, w, h);

            // The custom header sits at the origin, one header height tall, above the first custom
            // row.
            if(getHasCustomThemes())
            {
             Rect r = new Rect();
             r.set(m_nOriginX, m_nOriginY, getPickerWidth(), m_nOriginY + kHeaderHeight);
             dc.setFill(UIColor.cellHighlight);
             dc.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
             dc.setFont(getFont());
             dc.setTextColor(UIColor.windowText);

             Resources resources = Resources.lockAndGetResources(m_adapter.getGroup());
             int headID = 1073741890;
             dc.drawText(new CharBuffer(resources.getString(headID)), r, 34L);
            }

           // The built-in header sits below the custom rows. With custom themes the offset is 32 -
           // 16 + rows * 77, leaving room for the first header; without them it is 16 - 16 + 0 =
           // 0, at the top.
           int marginHeight = (getItemHeight() + kItemVertMargin) * getCustomThemeRows();
           int offset = getHeadersHeight(getItemCount() - 1) - kHeaderHeight + marginHeight;
           Rect r = new Rect();
           r.set(m_nOriginX, m_nOriginY + offset, getPickerWidth(), offset + m_nOriginY + kHeaderHeight);
           dc.setFill(UIColor.cellHighlight);
           dc.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
           dc.setFont(getFont());
           dc.setTextColor(UIColor.windowText);

           Resources resources = Resources.lockAndGetResources(m_adapter.getGroup());
           int builtInID = 1073741891;
           dc.drawText(new CharBuffer(resources.getString(builtInID)), r, 34L);
        }

        public int paintItem(DC dc, int nID)
        {
            // The base call draws the highlight and returns the mode that drawItemText uses.
            int nMode = super.paintItem(dc, nID);
            Rect r = getItemDirect(nID);

            Theme theme = getTheme(nID);

            //paint image 
            Rect r1 = new Rect();
            // The image box is inset by the padding, 64 wide and 50 high in a 68-wide item.
            r1.set (r.left + kItemPadding, r.top + kItemPadding, r.right - kItemPadding, r.top + kImageHeight + kItemPadding);
            dc.drawImage(theme.getImage(getGroup()), r1);


            //paint title
            Rect r2 = new Rect();
            // The title box spans from 52 to 64 below the item top, just under the image.
            r2.set (r.left + kItemPadding, r.top + kItemPadding + kImageHeight, r.right - kItemPadding, r.top + kImageHeight + kTextHeight - 2 * kItemPadding);
            drawItemText(dc, r2, new CharBuffer(theme.getName()), nMode);

            return nMode;
        }



        private static final int kImageHeight                     = 50;
        private static final int kTextHeight                      = 18;
        private static final int kItemWidth                       = 68;
        private static final int kItemHorzMargin                  = 3;
        private static final int kItemVertMargin                  = 5;
        private static final int kItemPadding                     = 2;
        private static final int kHeaderHeight                    = 16;
        private static final int kColumns                         = 3;
        private final        Model m_model;
        private int m_nOriginX;
        private int m_nOriginY;
        /**
         * -1 means not yet computed; isSelected fills it in on first use.
         */
        private int m_selectedIndex = -1;
    }

	private boolean	m_isOpaque				= true;
}
