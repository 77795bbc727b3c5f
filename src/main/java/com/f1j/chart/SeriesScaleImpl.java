package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DoubleArray;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

/**
 * The scale of a series axis (the Z axis of a 3-D chart): one value a series, with a tick mark and
 * a label every so many series. The category scale builds on it.
 */
public class SeriesScaleImpl extends ScaleImpl {

   public int m_iTickFrequency;
   public int m_iLabelFrequency;
   public boolean m_bAutoLabelFrequency;
   /** The values from one label to the next in the last layout. */
   private int m_iLabelStepForLayout = 1;

   SeriesScaleImpl(AxisImpl axis) {
      super(axis);
   }

   protected SeriesScaleImpl(SeriesScaleImpl template, CopyInfo ci) {
      super(template, ci);
   }

   public Mutable newInstance(CopyInfo ci) {
      return new SeriesScaleImpl(this, ci);
   }

   public void copy(Const org, CopyInfo ci) {
      SeriesScaleImpl ssi = (SeriesScaleImpl)org;

      m_iTickFrequency = ssi.m_iTickFrequency;
      m_iLabelFrequency = ssi.m_iLabelFrequency;
      m_bAutoLabelFrequency = ssi.m_bAutoLabelFrequency;

      super.copy(org, ci);
   }

   public boolean doCrossBetween() {
      return false;
   }

   /**
    * An automatic label frequency lets layout skip labels that do not fit.
    */
   public boolean doOptimizeLabelFrequency() {
      return m_bAutoLabelFrequency;
   }

   /**
    * Series are counted from 1; crossing at the maximum is after the last series.
    */
   public double getIntersection() {
      if (m_bCrossMax) {
         return getValueCount();
      } else if (m_bAutoIntersection) {
         return 1;
      }
      return m_dIntersection;
   }

   /**
    * The crossing as a layout index, counted from 0.
    */
   public double getIntersectionForLayout() {
      if (m_bCrossMax) {
         return getValueCount();
      } else if (m_bAutoIntersection) {
         return 0;
      }
      return m_dIntersection - 1;
   }

   /**
    * A division a value when the axis crosses between values, else one fewer; at least one.
    */
   public int getMajorDivisionsForLayout() {
      int values = getValueCount();
      return Math.max(1, doCrossBetween() ? values : values - 1);
   }

   /**
    * There are no minor ticks between the values of a series scale.
    */
   public DoubleArray getMinorValues() {
      return new DoubleArray();
   }

   /**
    * The value as a fraction of the layout divisions, 0 to 1 when checkRange bounds it.
    */
   public double getPercentOfValue(double value, boolean checkRange) {
      double percent = value / getMajorDivisionsForLayout();
      return checkRange ? com.f1j.math.Math.bound(0, percent, 1) : percent;
   }

   /**
    * One label every label step, the first on the first value.
    */
   public int getLabelCountForLayout() {
      return (getValueCount() + m_iLabelStepForLayout - 1) / m_iLabelStepForLayout;
   }

   public int getLabelFrequency() {
      return m_iLabelFrequency;
   }

   public int getLabelIndexFromLayoutIndex(int layoutIndex) {
      return layoutIndex * m_iLabelStepForLayout;
   }

   /**
    * A tick mark a value, whatever labels are skipped.
    */
   public int getTickCountForLayout(boolean major) {
      if (major) {
         int values = getValueCount();
         return doCrossBetween() ? values + 1 : values;
      }
      return 0;
   }

   public int getTickFrequency() {
      return m_iTickFrequency;
   }

   /**
    * Only major ticks are placed on a series scale; a minor tick index is its layout index.
    */
   public int getTickIndexFromLayoutIndex(int layoutIndex, boolean major) {
      return layoutIndex;
   }

   public short getType() {
      return 3;
   }

   public boolean isAutoLabelFrequency() {
      return m_bAutoLabelFrequency;
   }

   /**
    * The series are the scale's values; there is no range to fit. The layout asks for a label
    * every so many values: an automatic label frequency takes that step, a set one keeps its own.
    */
   public void scaleLinear(int labelStep) {
      m_iLabelStepForLayout = m_bAutoLabelFrequency ? Math.max(1, labelStep) : Math.max(1, m_iLabelFrequency);
   }

   public void setLabelFrequency(int frequency) throws F1Exception {
      setLabelFrequency(frequency, false);
   }

   public void setLabelFrequency(int frequency, boolean bAuto) throws F1Exception {
      if (frequency < 1) {
         throwF1BadArgument();
      }
      if (m_iLabelFrequency != frequency || m_bAutoLabelFrequency != bAuto) {
         m_iLabelFrequency = frequency;
         m_bAutoLabelFrequency = bAuto;
         invalidateAll(false);
      }
   }

   public void setTickFrequency(int frequency) throws F1Exception {
      if (frequency < 1) {
         throwF1BadArgument();
      }
      if (m_iTickFrequency != frequency) {
         m_iTickFrequency = frequency;
         invalidateAll(false);
      }
   }

   /**
    * The values are the data source's, read by updateData; none are derived.
    */
   public void updateValues() {
   }

   RWSeriesScale getRWSeriesScale(RWBase parent) {
      return new RWSeriesScaleImpl(parent);
   }

   void init() {
      super.init();

      m_iTickFrequency = 1;
      m_iLabelFrequency = 1;
      m_bAutoLabelFrequency = true;
   }

   /**
    * The setters store values directly, without argument checks or invalidation.
    */
   protected class RWSeriesScaleImpl
         extends ScaleImpl.RWScaleImpl
         implements RWSeriesScale {

      protected RWSeriesScaleImpl(RWBase parent) {
         super(parent);
      }

      public int getTickFrequency() {
         return m_iTickFrequency;
      }

      public int getTickLabelFrequency() {
         return m_iLabelFrequency;
      }

      public void setTickFrequency(int frequency) {
         m_iTickFrequency = frequency;
      }

      public void setTickLabelFrequency(int frequency) {
         m_bAutoLabelFrequency = false;
         m_iLabelFrequency = frequency;
      }
   }
}
