/*
 * Holds the split, size and gap settings of a pie-of-pie or bar-of-pie plot group and decides
 * which data points go to the secondary plot. Every setter that changes a value invalidates the
 * owning group for redraw. When the changed setting belongs to the active split type, the setter
 * also reruns updateData, which rewrites each point's secondary flag by position, value or
 * percent, or leaves custom flags as set. With auto split on, position and value are recomputed
 * from the data whenever they are read. All work targets the first visible series, or series 0
 * when none is visible.
 */
package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/** 
 * Split, size and gap settings of a PIE_OF_PIE or BAR_OF_PIE plot group.
 *
 */                  
public class PieBopPopImpl extends Obj
{
   /**
    * Split rule chosen in updateData: 0 by position from the end, 1 below a value, 2 below a
    * percent of the total, 3 custom per-point flags.
    */
   public short m_sSplitType;
   public double m_dSplitValue;
   /**
    * Number of trailing data points moved to the secondary plot when splitting by position.
    */
   public int m_iSplitPosition;
   public int m_iSplitPercent;
   /**
    * Secondary plot height as a percent of the main plot width; above 100, the layout uses the
    * full plot height.
    */
   public int m_iSizePercent;
   public int m_iGapRatio;
   public boolean m_bBarOfPie;
   /**
    * When true, getSplitPosition and getSplitValue replace the stored value with one derived from
    * the data. Setting a split value, percent, type or custom flag turns it off.
    */
   public boolean m_bAutoSplit;
   private PlotGroupImpl m_group;

   PieBopPopImpl(PlotGroupImpl group)
   {
      m_group = group;
   }

   protected PieBopPopImpl(PieBopPopImpl src, CopyInfo copyInfo)
   {
      super(src, copyInfo);
   }
   
   /*overide*/
   public Mutable newInstance(CopyInfo copyInfo)
   {
      return new PieBopPopImpl(this, copyInfo);
   }
   
   /*overide*/
   public void copy(Const src, CopyInfo copyInfo)
   {
      PieBopPopImpl srcImpl = (PieBopPopImpl)src;
      m_bBarOfPie = srcImpl.m_bBarOfPie;
      m_bAutoSplit = srcImpl.m_bAutoSplit;
      m_sSplitType = srcImpl.m_sSplitType;
      m_iSplitPosition = srcImpl.m_iSplitPosition;
      m_dSplitValue = srcImpl.m_dSplitValue;
      m_iSplitPercent = srcImpl.m_iSplitPercent;
      m_iSizePercent = srcImpl.m_iSizePercent;
      m_iGapRatio = srcImpl.m_iGapRatio;
      super.copy(src, copyInfo);
      // The group reference is mapped to its counterpart in the copy, so the duplicated settings
      // point at the duplicated group.
      m_group = (PlotGroupImpl)Helpers.getDstCopy((Obj)srcImpl.m_group, copyInfo);
   }

   public int getGapRatio()
   {
      return m_iGapRatio;
   }

   public int getSizePercent()
   {
      return m_iSizePercent;
   }

   public int getSplitPercent()
   {
      return m_iSplitPercent;
   }

   /**
    * Reading may overwrite the stored position when auto split is on.
    */
   public int getSplitPosition()
   {
      checkAutoSplitPosition();
      return m_iSplitPosition;
   }

   public short getSplitType()
   {
      return m_sSplitType;
   }

   public double getSplitValue()
   {
      checkAutoSplitValue();
      return m_dSplitValue;
   }

   public boolean isAutoSplit()
   {
      return m_bAutoSplit;   
   }
   
   public boolean isBarOfPie()
   {
      return m_bBarOfPie;
   }

   /**
    * Every split type writes this flag, so it reports the current split result, not only custom
    * choices.
    */
   public boolean isSplitCustom(int index)
   {
      return getSeries().getDataPointImpl(index).m_bSecondaryValue;
   }

   public void setBarOfPie(boolean bBarOfPie)
   {
      if(m_bBarOfPie != bBarOfPie)
      {
         m_bBarOfPie = bBarOfPie;
         invalidate(true, false);
      }
   }

   /**
    * GapRatio in Bopop.
    */
   public void setGapRatio(int iVal)
   {
      if(m_iGapRatio != iVal)
      {
         m_iGapRatio = iVal;
         invalidate(true, false);
      }
   }

   /**
    * SizePercentage
    */
   public void setSizePercent(int iVal)
   {
      if (m_iSizePercent != iVal)
      {
         m_iSizePercent = iVal;
         invalidate(true, false);
      }
   }

   /**
    * The point's flag changes in every case, but the group is invalidated only under the custom
    * split type.
    */
   public void setSplitCustom(int index, boolean split)
   {
      DataPointImpl dpi = getSeries().getDataPointImpl(index);
      if(dpi.m_bSecondaryValue != split)
      {
         dpi.m_bSecondaryValue = split;
         if(m_sSplitType == 3) 
            invalidate(true, true);
         m_bAutoSplit = false;   
      }
   }

   /**
    * Set the SplitPercentage.
    */
   public void setSplitPercent(int iVal)
   {
      if (m_iSplitPercent != iVal)
      {
         m_iSplitPercent = iVal;
         if(m_sSplitType == 2) 
            invalidate(true, true);
         m_bAutoSplit = false;   
      }
   }

   /**
    * The only setter that can turn auto split on; a change in either argument counts as a change.
    */
   public void setSplitPosition(int iVal, boolean autoCalculate)
   {
      if((m_iSplitPosition != iVal) || (m_bAutoSplit != autoCalculate))
      {
         m_iSplitPosition = iVal;
         m_bAutoSplit = autoCalculate;
         if(m_sSplitType == 0) 
            invalidate(true, true);
      }
   }

   public void setSplitType(short sType)
   {
      if(m_sSplitType != sType)
      {
         m_sSplitType = sType;
         invalidate(true, true);
         m_bAutoSplit = false;   
      }
   }

   public void setSplitValue(double dVal)
   {
      if(m_dSplitValue != dVal)
      {
         m_dSplitValue = dVal;
         if(m_sSplitType == 1) 
            invalidate(true, true);
         m_bAutoSplit = false;   
      }
   }

   void init() 
   {
      m_bBarOfPie = false;
      m_bAutoSplit = true;
      // Defaults split by position with auto on, so the stored position 2 is replaced by a third
      // of the points when it is read.
      m_sSplitType = 0;
      m_iSplitPosition = 2;
      m_iSplitPercent = 33;
      m_dSplitValue = 0;
      m_iSizePercent = 75;
      m_iGapRatio = 100;      
   }

   /**
    * bOnDraw is passed on to the owning group; bOnData additionally recomputes the secondary
    * flags.
    */
   void invalidate(boolean bOnDraw, boolean bOnData)
   {
      m_group.invalidate(bOnDraw);
      if (bOnData)
         updateData();
   }

   void updateData()
   {
      switch(m_sSplitType)
      {
         case 0: 
            updateSplit4Position();
            break;
         case 1: 
            updateSplit4Value();
            break;
         case 2: 
            updateSplit4Percent();
            break;
         case 3:
            updateSplit4Custom();
            break;
      }
      
      // The last data point is secondary only when no data point is secondary.
      DataPointImpl lastDataPoint = getSeries().getLastDataPoint();
      lastDataPoint.m_plottableValue = true;
      lastDataPoint.m_bSecondaryValue = !isSecondaryDataPoints();
      // Plot values are invalidated so they are rebuilt from the new secondary flags.
      getSeries().invalidatePlotValues(false);
   }
      
   private void checkAutoSplitPosition()
   {
      if(m_bAutoSplit)
         m_iSplitPosition = (int)com.f1j.math.Math.ceil(getSeries().getActualDataPointCount() * 1.0 / 3);
   }   
   
   private void checkAutoSplitValue()
   {
      if(m_bAutoSplit)
      {
         // Default split value: mean of the absolute Y values.
         SeriesImpl series = getSeries();
         int dataPoints = series.getActualDataPointCount();
         double value = 0;
         int dataPoint;
         for(dataPoint = 0; dataPoint < dataPoints; dataPoint++)
            value += series.getDataPointImpl(dataPoint).getYValueAbsolute();
         // After the loop, dataPoint equals the count, so this is the mean absolute Y: 10, 20 and
         // 60 give 30. With no points it is 0.0/0, which is NaN.
         m_dSplitValue = value / dataPoint;
      }   
   }   
   
   private boolean isSecondaryDataPoints()
   {
      SeriesImpl series = getSeries();
      int dataPoints = series.getActualDataPointCount();
      for(int dataPoint = 0; dataPoint < dataPoints; dataPoint++)
      {
         DataPointImpl dpi = series.getDataPointImpl(dataPoint);
         if(dpi.m_bSecondaryValue)
            return true;
      }
      return false;
   }
      
   private void updateSplit4Custom()
   {
   }      
   
   private void updateSplit4Percent()
   {
      SeriesImpl series = getSeries();
      int dataPoints = series.getActualDataPointCount();
      // The threshold is a percent of the absolute Y total: 33 percent of 300 is 99, so each point
      // with Y below 99 becomes secondary.
      double value = m_iSplitPercent * 
            series.getAbsoluteYValueTotal(true) / 100.0;
      for(int dataPoint = 0; dataPoint < dataPoints; dataPoint++)
      {
         DataPointImpl dataPointImpl = series.getDataPointImpl(dataPoint);
         dataPointImpl.m_bSecondaryValue = dataPointImpl.getYValue() < value;
      }
   }   
   
   private void updateSplit4Position()
   {
      SeriesImpl series = getSeries();
      int dataPoints = series.getActualDataPointCount();
      checkAutoSplitPosition();
      // Points from this index on are secondary. With 7 points and position 3, indices 4 to 6 are
      // marked; a position above the count gives a negative start and marks every point.
      int position = dataPoints - m_iSplitPosition;
      for(int dataPoint = 0; dataPoint < dataPoints; dataPoint++)
         series.getDataPointImpl(dataPoint).m_bSecondaryValue = dataPoint >= position;
   }      
   
   private void updateSplit4Value()
   {
      SeriesImpl series = getSeries();
      int dataPoints = series.getActualDataPointCount();
      checkAutoSplitValue();
      for(int dataPoint = 0; dataPoint < dataPoints; dataPoint++)
      {
         DataPointImpl dataPointImpl = series.getDataPointImpl(dataPoint);
         // With the auto mean of 30 from values 10, 20 and 60, the points 10 and 20 become
         // secondary and 60 stays in the main pie.
         dataPointImpl.m_bSecondaryValue = dataPointImpl.getYValue() < m_dSplitValue;
      }
   }      
   
   // Returns the first visible series, or the first series if none is visible.
   private SeriesImpl getSeries()
   {
      // Checked only when assertions are enabled; with no series, the fallback below still
      // requests series 0.
      assert m_group.getSeriesCount() > 0;
      
      for(int series = 0; series < m_group.getSeriesCount(); series++)
      {
         SeriesImpl seriesImpl = m_group.getSeriesImpl(series);
         if(seriesImpl.m_bVisible)
         {
            return seriesImpl;
         }
      }
      return m_group.getSeriesImpl(0);   
   }
}
