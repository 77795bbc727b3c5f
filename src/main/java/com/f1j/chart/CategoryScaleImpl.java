package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

/**
 * The scale of a category axis: one value a category, with a tick mark and a label every so many
 * categories. The value axis crosses between two categories or on one; the labels stand off the
 * axis by m_sLabelOffset percent of the normal distance.
 */
public class CategoryScaleImpl extends SeriesScaleImpl {

   public boolean m_bCrossBetween;
   public short m_sLabelOffset;

   CategoryScaleImpl(AxisImpl axis) {
      super(axis);
   }

   protected CategoryScaleImpl(CategoryScaleImpl template, CopyInfo ci) {
      super(template, ci);
   }

   public Mutable newInstance(CopyInfo ci) {
      return new CategoryScaleImpl(this, ci);
   }

   public void copy(Const org, CopyInfo ci) {
      CategoryScaleImpl csi = (CategoryScaleImpl)org;

      m_bCrossBetween = csi.m_bCrossBetween;
      m_sLabelOffset = csi.m_sLabelOffset;

      super.copy(org, ci);
   }

   public boolean doCrossBetween() {
      return m_bCrossBetween;
   }

   public short getType() {
      return 0;
   }

   public RWScale getRWScale(RWBase parent) {
      return getRWCategoryScale(parent);
   }

   RWCategoryScale getRWCategoryScale(RWBase parent) {
      return new RWScaleImpl(parent);
   }

   void init() {
      super.init();

      m_bCrossBetween = true;
      m_sLabelOffset = 100;
   }

   /**
    * Takes over the settings a category scale shares with the scale it replaces, as a time scale
    * does when the axis switches to dates.
    */
   public void init(CategoryScaleImpl csi) {
      m_iTickFrequency = csi.m_iTickFrequency;
      m_iLabelFrequency = csi.m_iLabelFrequency;
      m_bAutoLabelFrequency = csi.m_bAutoLabelFrequency;
      m_bCrossBetween = csi.m_bCrossBetween;
      m_sLabelOffset = csi.m_sLabelOffset;
      m_bAutoIntersection = csi.m_bAutoIntersection;
      m_dIntersection = csi.m_dIntersection;
      m_bCrossMin = csi.m_bCrossMin;
      m_bCrossMax = csi.m_bCrossMax;
      m_bReverseOrder = csi.m_bReverseOrder;
   }

   /**
    * The setters store values directly, without argument checks or invalidation.
    */
   protected class RWScaleImpl
         extends RWSeriesScaleImpl
         implements RWCategoryScale {

      protected RWScaleImpl(RWBase parent) {
         super(parent);
      }

      public boolean isCrossBetween() {
         return m_bCrossBetween;
      }

      public void setCrossBetween(boolean bCrossBetween) {
         m_bCrossBetween = bCrossBetween;
      }
   }
}
