/*
 * Lays out, draws and hit-tests the secondary plot of a pie-of-pie or bar-of-pie chart: a smaller
 * pie or a stacked bar placed to the right of the main pie. It keeps the main series info and
 * hands start angle and GUI selection comparison to it. It sizes its own rectangle from the main
 * series rectangle, so that rectangle must already be set when layout runs. Layout fills one slice
 * polygon per data point, or only slice 0 when the absolute Y total is not positive, and draw and
 * hit testing reuse those polygons.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;

class PieBopPopExtraSeriesInfo extends PieSeriesInfo
{
   /**
    * Main pie series this plot sits beside; its rectangle anchors this plot's position, and its
    * selection region can be merged into this one.
    */
   private PieBopPopSeriesInfo m_mainSeriesInfo;
   /**
    * Pattern brush created on the first empty draw and reused afterwards.
    */
   private Brush m_emptyDataPointBrush;
   
   PieBopPopExtraSeriesInfo(Painter painter, PieBopPopSeriesInfo mainSeriesInfo)
   {
      super(painter, false);
      m_mainSeriesInfo = mainSeriesInfo;
   }
   
   /*override*/  
   public boolean checkType(Series series)
   {
      return series.getType() == 10;
   }
   
   /*override*/  
   public int getStartAngleForLayout()
   {
      return m_mainSeriesInfo.getStartAngleForLayout();
   }

   /*override*/  
   public void compareDataLabelGUISelection(SelectionInfo selInfo, DataLabelInfo ldli) 
   {
      m_mainSeriesInfo.compareDataLabelGUISelection(selInfo, ldli);
   }

   /*override*/  
   public void compareGUISelection(SelectionInfo selInfo, DataPointInfo dpInfo) 
   {
      m_mainSeriesInfo.compareGUISelection(selInfo, dpInfo);
   }

   /*override*/  
   public void draw(DC dc)
   {
      // With a positive absolute total the normal per-slice drawing runs; otherwise only slice 0
      // is filled, using a pattern-13 brush and data point 0's backdrop pen. Layout sized slice 0
      // to the whole plot in that case.
      if(m_delegate.m_dAbsoluteSeriesYValueTotal > 0)
      {
         super.draw(dc);
      }
      else
      {
         dc.setPen(getDataPoint(0).getBackDrop().getLineStyle());
         if(m_emptyDataPointBrush == null)
         {
            m_emptyDataPointBrush = new Brush();
            m_emptyDataPointBrush.setPattern(13);
         }
         dc.setFill(m_emptyDataPointBrush);
         // Bar-of-pie slices are rectangles held as polygons, so they are filled as polygons
         // rather than as pie arcs.
         if(isBarOfPie())
         {
            Painter.translateAndFillPolygon(dc, getPieSlice(0));
         }
         else
         {
            Painter.fillPieSlice(dc, getPieSlice(0));
         }
      }
   }
   
   /*override*/  
   public void layout(DC dc)
   {
      if (isBarOfPie())
         layout4BarOfPie(dc);
      else
         layout4PieOfPie(dc);
   }

   /**
    * Bar labels are placed against their own segment's bounds, while pie labels are placed against
    * the whole series rectangle.
    */
   void layoutLabel(DC dc, PieDataLabelInfo ldli, Polygon polygon, double angle)
   {
      if(isBarOfPie())
      {
         ldli.layout4BarOfPie(dc, polygon.getBounds(), angle);
      }
      else
      {
         ldli.layout4Pie(dc, m_delegate.m_rect, angle);
      }
   }
   
   private int getGapRatio()
   {
      return getPlotGroup().getBOPPOPGapRatio();
   }

   private int getSizePercent()
   {
      return getPlotGroup().getBOPPOPSizePercent();
   }

   private void layout4BarOfPie(DC dc)
   {
      int iGapRatio = getGapRatio();
      int iSizePercent = getSizePercent();

      m_delegate.sizeLabels(dc);

      Rectangle rect = m_delegate.m_rect;
      Rectangle otherRect = m_mainSeriesInfo.m_delegate.m_rect;
      PlotInfo plotInfo = getPlotInfo();

      // The gap is a quarter of the main width for each 100 of gap ratio: a 200-pixel main pie
      // with ratio 100 puts the bar 50 pixels past its right edge. The bar's width then runs to
      // the right edge of the plot area.
      int x = (otherRect.right() + ((otherRect.width * iGapRatio) / 400));
      // At a size percent up to 100, the height is that percent of the main width and is centred
      // on it. For example, width 200 at 75 percent gives a height of 150 starting 25 below the
      // main top. Above 100, the bar spans the full plot height.
      rect.setBounds(x,
               (iSizePercent <= 100)
                  ? otherRect.y + (otherRect.width 
                  - (otherRect.width * iSizePercent / 100))  / 2 
               : plotInfo.y,
               plotInfo.right() - x - 1,
               (iSizePercent <= 100)
                  ? otherRect.width * iSizePercent / 100
                  : plotInfo.height);
                  
      // Scratch rectangle borrowed from the painter; releaseGlobalRectangle at the end of this
      // method hands it back.
      Rectangle tempRect = m_painter.getGlobalRectangle();
      PlotValues plotValues = getPlotValues(false);

      int width = rect.width;
      int left = rect.x;
      int top = rect.y;
      double y_total = m_delegate.m_dAbsoluteSeriesYValueTotal;

      if(y_total > 0)      
      {
         //DataPoints.
         for (int i = 0; i < getSize(); i++)
         {
            double d = plotValues.getValue(i).getYValue() / y_total;
            // Each segment gets its share of the height, truncated to an int, and the last one
            // takes whatever remains down to the bottom, so truncation losses land there. With
            // height 100 and three equal values, the first two segments get 33 each.
            int height = (i == getSize() - 1)
                         ? rect.bottom() - top
                         : (int)(rect.height * d);
            Polygon polygon = getPieSlice(i);
            tempRect.setBounds(left, top, width, height);
            polygon.set(tempRect);
            top += height;
            PieDataLabelInfo ldli = getPiePointLabelInfo(i);
            // The angle runs from the bar's centre to the middle of the segment's right edge.
            double angle = PolarInfo.getAngle(tempRect.right(), tempRect.midY(), rect.midX(), rect.midY());

            layoutLabel(dc, ldli, polygon, angle);

            m_delegate.checkPrevAndNextLabels(ldli, i, ldli.getCurrentPosition() != 9);
         }
         // Best-fit adjustment runs once, after every label has been placed and checked against
         // its neighbours.
         m_delegate.adjustLabels4BestFit(true);        
      }
      else
      {
         // With no positive total, slice 0 is laid out as one rectangle covering the whole bar,
         // which is the slice draw fills; its label uses angle 0.
         Polygon polygon = getPieSlice(0);
         tempRect.setBounds(left, top, width, rect.height);
         polygon.set(tempRect);
         layoutLabel(dc, getPiePointLabelInfo(0), polygon, 0);         
      }
      m_painter.releaseGlobalRectangle();
   }

   private void layout4PieOfPie(DC dc)
   {
      int iGapRatio = getGapRatio();
      int iSizePercent = getSizePercent();

      m_delegate.sizeLabels(dc);

      Rectangle rect = m_delegate.m_rect;
      Rectangle mainRect = m_mainSeriesInfo.m_delegate.m_rect;
      PlotInfo plotInfo = getPlotInfo();
      
      // Pie-of-pie uses half the main width for each 100 of gap ratio, twice the bar-of-pie gap:
      // width 200 at ratio 100 gives 100 pixels.
      int x = (mainRect.right() + ((mainRect.width * iGapRatio) / 200));
      rect.setBounds(x,
               (iSizePercent <= 100)
                  ? mainRect.y + (mainRect.width
                     - (mainRect.width * iSizePercent / 100))  / 2
                  : plotInfo.y,
               (plotInfo.right() - x  - 1), 
               (iSizePercent <= 100) 
                  ? (mainRect.width * iSizePercent / 100)
                  : plotInfo.height);
               
      layoutSlices(dc, false);
   }

   /*override*/
   public Draggable createSelectionDraggable(Mouser mouser, DataPointInfo dpInfo)
   {
      return super.createSelectionDraggable(mouser, dpInfo);
   }

   /*override*/
   public void getSelectionRgn(Rgn rgn)
   {
       getSelectionRgn(rgn, true);
   }

   /**
    * Create selection region
    * @param rgn Region that will contain the Selection Region
    * @param bLock Specifies whether the main series' selection region is added as well
    */
   public void getSelectionRgn(Rgn rgn, boolean bLock)
   {
      if (isBarOfPie())
      {
         // Each bar segment adds a region centred on its bounds, walked from the last data point
         // down to the first.
         int index = getSize();
         while (index-- > 0)
         {
            SelectionInfo.getSelRgn4RectCenter(rgn, getDataPointPolygon(index).getBounds());
         }
      }
      else
      {
         super.getSelectionRgn(rgn);
      }
      if(bLock)
      {
         m_mainSeriesInfo.getSelectionRgn(rgn, false);
      }
   }

   /*override*/
   public void getSelectionRgn4DataPoint(Rgn rgn, int index)
   {
      if (isBarOfPie())
      {
         SelectionInfo.getSelRgn4Rect(rgn, getDataPointPolygon(index).getBounds());
      }
      else
      {
         super.getSelectionRgn4DataPoint(rgn, index);
      }
   }

   /*override*/
   public boolean isDataPointSelectionDraggable()
   {
      // Dragging a point is disabled when the absolute total is not positive, because only the
      // single empty slice is laid out then.
      if(m_delegate.m_dAbsoluteSeriesYValueTotal > 0)
      {
         return super.isDataPointSelectionDraggable();
      }
      return false;
   }

}
