/*
 * Holds the state shared by pivot-table auto-format pickers: the localized names and thumbnail
 * images of 22 auto-formats, plus the index of the one currently chosen. The constructor maps the
 * pivot range's current auto-format to an index, then fills both arrays from the group's
 * Resources, calling the subclass's getImage for each thumbnail. Pickers read names and thumbs by
 * index and move the selection with setCurrentIndex; getAutoFormat converts that index back to the
 * enum. Subclasses decide how a thumbnail is loaded, how the current item is shown and what
 * accepting the choice does.
 */
package com.f1j.stdgui.ui.ss.pivot;

import com.f1j.impl.paint.Image;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

public abstract class AutoFormat
{
   /**
    * Size of the name and thumbnail arrays and the count reported to pickers; the index constants
    * below run 0 through 21, so this must stay one past the last of them.
    */
   private static final int kNumAutoFormats = 22;
   // Indices for the images and names of the auto-format thumbnails
   private static final short eReport1   = 0;
   private static final short eReport2   = 1;
   private static final short eReport3   = 2;
   private static final short eReport4   = 3;
   private static final short eReport5   = 4;
   private static final short eReport6   = 5;
   private static final short eReport7   = 6;
   private static final short eReport8   = 7;
   private static final short eReport9   = 8;
   private static final short eReport10  = 9;
   private static final short eTable1    = 10;
   private static final short eTable2    = 11;
   private static final short eTable3    = 12;
   private static final short eTable4    = 13;
   private static final short eTable5    = 14;
   private static final short eTable6    = 15;
   private static final short eTable7    = 16;
   private static final short eTable8    = 17;
   private static final short eTable9    = 18;
   private static final short eTable10   = 19;
   private static final short eClassic   = 20;
   private static final short eNone      = 21;

   private final Group         m_group;
   private final PivotRange    m_pivotRange;
   private final String[]      m_names;
   private final Image[]       m_thumbs;
   /**
    * Current choice as an array index, not an enum value; set from the pivot range at construction
    * and changed only through setCurrentIndex.
    */
   private int                 m_index;

   public AutoFormat(Group group, PivotRange pivotRange)
   {
     m_group = group;
     m_pivotRange = pivotRange;
     // pivotRange must be non-null here; its auto-format is mapped to an index before any
     // resources are read.
     m_index = getIndexFromAutoFormat(m_pivotRange.getAutoFormat());

     Resources res = Resources.getResources(getGroup());

     // Each index uses one resource ID for both its name string and its thumbnail; assignment
     // order does not matter because every slot is indexed explicitly.
     m_names = new String [kNumAutoFormats];
     m_names[eClassic]   = res.getString(1073741923);
     m_names[eNone]      = res.getString(1073741924);
     m_names[eReport1]   = res.getString(1073741903);
     m_names[eReport2]   = res.getString(1073741904);
     m_names[eReport3]   = res.getString(1073741905);
     m_names[eReport4]   = res.getString(1073741906);
     m_names[eReport5]   = res.getString(1073741907);
     m_names[eReport6]   = res.getString(1073741908);
     m_names[eReport7]   = res.getString(1073741909);
     m_names[eReport8]   = res.getString(1073741910);
     m_names[eReport9]   = res.getString(1073741911);
     m_names[eReport10]  = res.getString(1073741912);
     m_names[eTable1]    = res.getString(1073741913);
     m_names[eTable2]    = res.getString(1073741914);
     m_names[eTable3]    = res.getString(1073741915);
     m_names[eTable4]    = res.getString(1073741916);
     m_names[eTable5]    = res.getString(1073741917);
     m_names[eTable6]    = res.getString(1073741918);
     m_names[eTable7]    = res.getString(1073741919);
     m_names[eTable8]    = res.getString(1073741920);
     m_names[eTable9]    = res.getString(1073741921);
     m_names[eTable10]   = res.getString(1073741922);

     // getImage is abstract and runs inside this constructor, before any subclass constructor
     // body, so an implementation cannot rely on its own subclass fields being set yet.
     m_thumbs = new Image[kNumAutoFormats];
     m_thumbs[eClassic]   = getImage(res, 1073741923);
     m_thumbs[eNone]      = getImage(res, 1073741924);
     m_thumbs[eReport1]   = getImage(res, 1073741903);
     m_thumbs[eReport2]   = getImage(res, 1073741904);
     m_thumbs[eReport3]   = getImage(res, 1073741905);
     m_thumbs[eReport4]   = getImage(res, 1073741906);
     m_thumbs[eReport5]   = getImage(res, 1073741907);
     m_thumbs[eReport6]   = getImage(res, 1073741908);
     m_thumbs[eReport7]   = getImage(res, 1073741909);
     m_thumbs[eReport8]   = getImage(res, 1073741910);
     m_thumbs[eReport9]   = getImage(res, 1073741911);
     m_thumbs[eReport10]  = getImage(res, 1073741912);
     m_thumbs[eTable1]    = getImage(res, 1073741913);
     m_thumbs[eTable2]    = getImage(res, 1073741914);
     m_thumbs[eTable3]    = getImage(res, 1073741915);
     m_thumbs[eTable4]    = getImage(res, 1073741916);
     m_thumbs[eTable5]    = getImage(res, 1073741917);
     m_thumbs[eTable6]    = getImage(res, 1073741918);
     m_thumbs[eTable7]    = getImage(res, 1073741919);
     m_thumbs[eTable8]    = getImage(res, 1073741920);
     m_thumbs[eTable9]    = getImage(res, 1073741921);
     m_thumbs[eTable10]   = getImage(res, 1073741922);
   }

   public PivotRange.EAutoFormat getAutoFormat()
   {
      return getAutoFormatFromIndex(m_index);
   }

   public int getCurrentIndex()
   {
      return m_index;
   }

   protected Group getGroup()
   {
      return m_group;
   }

   public abstract Image getImage(RscBase rb, int rscId);

   public abstract void showCurrentItem();

   public abstract boolean hitOKButton();

   /**
    * No range check: an index outside 0 to 21 throws ArrayIndexOutOfBoundsException, and the same
    * holds for getThumb.
    */
   protected String getName(int index)
   {
      return m_names[index];
   }

   public int getNumAutoFormats() { return kNumAutoFormats; }

   /**
    * Goes from the public PivotRange to its implementation, then to its sheet and that sheet's
    * book, and returns the book's style sheet.
    */
   public PaletteSource getPaletteSource()
   {
      return getPivotRangeImpl().getSheet().m_book.getStyleSheetImpl();
   }

   public PivotRange getPivotRange()
   {
      return m_pivotRange;
   }

   private PivotRangeImpl getPivotRangeImpl()
   {
      return PivotRangeImpl.fromAPI(m_pivotRange);
   }

   public Image getThumb(int index)
   {
      return m_thumbs[index];
   }

   /**
    * Stores the index without validation; getAutoFormat turns an unknown index into eClassic,
    * while getName and getThumb would throw for it.
    */
   protected void setCurrentIndex(int index)
   {
      m_index = index;
   }

   /**
    * Classic and None sit at the end of the arrays (20 and 21), so they are tested first; every
    * other format goes to its getValue() minus one, e.g. a value of 11 gives index 10, eTable1. A
    * null argument passes both equality tests and then throws on getValue().
    */
   private int getIndexFromAutoFormat(PivotRange.EAutoFormat autoFormat)
   {
      int index;
      if (autoFormat == PivotRange.EAutoFormat.eClassic)
         index = eClassic;
      else if (autoFormat == PivotRange.EAutoFormat.eNone)
         index = eNone;
      else
         index = (autoFormat.getValue() - 1);

      return index;
   }

   /**
    * Inverse of getIndexFromAutoFormat for indices 0 to 21; any other index, negative ones
    * included, falls back to eClassic instead of failing.
    */
   private PivotRange.EAutoFormat getAutoFormatFromIndex(int index)
   {
      PivotRange.EAutoFormat ret;
      switch (index)
      {
         case eClassic:
            ret = PivotRange.EAutoFormat.eClassic;
            break;
         case eNone:
            ret = PivotRange.EAutoFormat.eNone;
            break;
         case eReport1:
            ret = PivotRange.EAutoFormat.eReport1;
            break;
         case eReport2:
            ret = PivotRange.EAutoFormat.eReport2;
            break;
         case eReport3:
            ret = PivotRange.EAutoFormat.eReport3;
            break;
         case eReport4:
            ret = PivotRange.EAutoFormat.eReport4;
            break;
         case eReport5:
            ret = PivotRange.EAutoFormat.eReport5;
            break;
         case eReport6:
            ret = PivotRange.EAutoFormat.eReport6;
            break;
         case eReport7:
            ret = PivotRange.EAutoFormat.eReport7;
            break;
         case eReport8:
            ret = PivotRange.EAutoFormat.eReport8;
            break;
         case eReport9:
            ret = PivotRange.EAutoFormat.eReport9;
            break;
         case eReport10:
            ret = PivotRange.EAutoFormat.eReport10;
            break;
         case eTable1:
            ret = PivotRange.EAutoFormat.eTable1;
            break;
         case eTable2:
            ret = PivotRange.EAutoFormat.eTable2;
            break;
         case eTable3:
            ret = PivotRange.EAutoFormat.eTable3;
            break;
         case eTable4:
            ret = PivotRange.EAutoFormat.eTable4;
            break;
         case eTable5:
            ret = PivotRange.EAutoFormat.eTable5;
            break;
         case eTable6:
            ret = PivotRange.EAutoFormat.eTable6;
            break;
         case eTable7:
            ret = PivotRange.EAutoFormat.eTable7;
            break;
         case eTable8:
            ret = PivotRange.EAutoFormat.eTable8;
            break;
         case eTable9:
            ret = PivotRange.EAutoFormat.eTable9;
            break;
         case eTable10:
            ret = PivotRange.EAutoFormat.eTable10;
            break;
         default:
            ret = PivotRange.EAutoFormat.eClassic;
            break;
      }

     return ret;
   }
}
