/*
 * Computes and holds the numeric range, major unit and minor unit of a chart value axis, either
 * from user settings or automatically from the data range the axis reports, with an optional
 * base-10 logarithmic mode. Minimum, maximum, units and intersection are stored in scale units
 * (log10 of the actual value when logarithmic) and converted back in the public getters and
 * setters. Setters mark the scale dirty through invalidate. validate later runs scaleLinear or
 * scaleLogarithmic, which set the shared Walk's position counts, and then updateValues walks the
 * major and minor positions to build label and tick values. updateData must run when the data
 * changes so that automatic limits use a fresh data range.
 */
package com.f1j.chart;

import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DoubleArray;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

public class ValueScaleImpl extends ScaleImpl {

   /**
    * Axis limits and units in scale units; the public getters convert them back to actual values.
    */
   public double m_dMinimum;
   public double m_dMaximum;
   public double m_dMajorUnit;
   public double m_dMinorUnit;
	
   /**
    * When set, the matching limit or unit is recomputed from the data by scaleLinear or
    * scaleLogarithmic; when clear, the stored value is kept as given.
    */
   public boolean m_bAutoMin;
   public boolean m_bAutoMax;
   public boolean m_bAutoMajor;
   public boolean m_bAutoMinor;
	
   public boolean m_bLogarithmic;
	
   /**
    * Data range from the axis, in actual values, refreshed by updateMinMax only while
    * m_bDataValidated is false and a limit is automatic.
    */
   private double       m_dDataMin;
   private double       m_dDataMax;
   /**
    * m_bScaleValidated gates validate and m_bDataValidated gates updateMinMax; copying clears both
    * so the copy recomputes.
    */
   private boolean      m_bScaleValidated;
   private boolean      m_bDataValidated;
   /**
    * A single cursor reused by every walk over tick positions, so only one walk may run at a time;
    * it also carries the position counts set by the scaling methods.
    */
   private Walk         m_walk = new Walk();
   private DoubleArray  m_minorValues = new DoubleArray();   
   /**
    * Per group, an Array of Value objects from the data source; when empty, labels come from the
    * computed values instead.
    */
   private Array        m_displayValues = new Array(Array.class);

   /**
    * On a logarithmic axis, each minor-unit step is split into this many minor positions.
    */
   private final static int kLogMinorIntervals = 10;
	
   ValueScaleImpl(AxisImpl axis) {
      super(axis);
   }

   protected ValueScaleImpl(ValueScaleImpl template, CopyInfo ci) {
      super(template, ci);
   }

   public Mutable newInstance(CopyInfo ci) {
      return new ValueScaleImpl(this, ci);
   }

   public void copy(Const org, CopyInfo ci) {
      // Settings and limits are copied, but the walk is not, so both validation flags are cleared
      // to make the copy recompute its position counts and values.
      ValueScaleImpl vsi = (ValueScaleImpl)org;
		
      m_dMajorUnit = vsi.m_dMajorUnit;
      m_dMinorUnit = vsi.m_dMinorUnit;
      m_dMinimum = vsi.m_dMinimum;
      m_dMaximum = vsi.m_dMaximum;
      m_dDataMin = vsi.m_dDataMin;
      m_dDataMax = vsi.m_dDataMax;
      
      m_bAutoMin = vsi.m_bAutoMin;
      m_bAutoMax = vsi.m_bAutoMax;
      m_bAutoMajor = vsi.m_bAutoMajor;
      m_bAutoMinor = vsi.m_bAutoMinor;
      m_bLogarithmic = vsi.m_bLogarithmic;
		
      m_bScaleValidated = false;
      m_bDataValidated = false;
		
      super.copy(org, ci);
   }

   public boolean doCrossBetween() {
      return false;
   }

   public boolean doOptimizeLabelFrequency() {
      return false;
   }

   public boolean doPercent() {
      return getAxes().doPercent();
   }   
	
   public double getIntersection() {
      return getIntersectionForLayout();
   }

   /**
    * Crossing at maximum on a 3D chart still uses the minimum. Automatic crossing bounds zero to
    * the range, so a linear axis from 20 to 80 crosses at 20, and a logarithmic axis from scale 0
    * to 3 crosses at scale 0, returned as actual 1.
    */
   public double getIntersectionForLayout() {
      double scaleValue;
      
      if (m_bCrossMin) {
         scaleValue = m_dMinimum;
      } else if (m_bCrossMax) {
         if (do3Dimensional()) { 
            scaleValue = m_dMinimum;
         } else {
            scaleValue = m_dMaximum;
         }
      } else if (m_bAutoIntersection) {
         scaleValue = com.f1j.math.Math.bound(m_dMinimum, 0, m_dMaximum);
      } else {
         scaleValue = m_dIntersection;
      }
      
      return scale2ActualValue(scaleValue);
   }   
   
   public int getLabelCountForLayout() {
      return getValueCount();
   }

   public int getLabelIndexFromLayoutIndex(int layoutIndex) {
      return layoutIndex;
   }   
   
   public int getMajorDivisions() throws F1Exception {
      return getMajorDivisionsForLayout();
   }
	
   /**
    * Major positions include both ends, so 11 positions give 10 divisions.
    */
   public int getMajorDivisionsForLayout() {
      return m_walk.m_iMajorPositions - 1;
   }
	
   public double getMajorUnit() throws F1Exception {
      return scale2ActualValue(m_dMajorUnit);
   }
	
   public double getMaximum() throws F1Exception {
      return scale2ActualValue(m_dMaximum);
   }
	
   public double getMinimum() throws F1Exception {
      return scale2ActualValue(m_dMinimum);
   }
	
   public int getMinorDivisions() throws F1Exception {
      return m_walk.m_iMinorPositions - 1;
   }
		
   public double getMinorUnit() throws F1Exception {
      return scale2ActualValue(m_dMinorUnit);
   }

   public DoubleArray getMinorValues() {
      return m_minorValues;
   }
   
   public int getMinorValueCount() {
      return m_minorValues.getSize();
   }   
   
   /**
    * @return      percentage range (0 - 1), 1 represents 100 % 
    **/
   public double getPercentOfValue(double plotValue, boolean checkRange) {
      // Works in scale units, so a logarithmic axis is proportional in decades: on a log axis from
      // scale 0 to 3, value 100 gives 2/3; on a linear axis from 0 to 50, value 20 gives 0.4. A
      // zero or negative range yields 0.
      double range = m_dMaximum - m_dMinimum;
      double val = actual2ScaleValue(plotValue);
      
      if (checkRange) {
         val = com.f1j.math.Math.bound(m_dMinimum, val, m_dMaximum);
      }      
      return range <= 0 ? 0 : (val - m_dMinimum) / range;
   }

   public int getTickCountForLayout(boolean major) {
      return major ? getValueCount() : getMinorValueCount();
   }
   
   public int getTickIndexFromLayoutIndex(int layoutIndex, boolean major) {
      return layoutIndex;
   }   
   
   public short getType() {
      return 1;
   }
	
   public boolean isAutomatic() throws F1Exception {
      return m_bAutoMin && m_bAutoMax && m_bAutoMajor && m_bAutoMinor;
   }
	
   public boolean isAutoMajorUnit() throws F1Exception {
      return m_bAutoMajor;
   }
	
   public boolean isAutoMaximum() throws F1Exception {
      return m_bAutoMax;
   }
	
   public boolean isAutoMinimum() throws F1Exception {
      return m_bAutoMin;
   }
	
   public boolean isAutoMinorUnit() throws F1Exception {
      return m_bAutoMinor;
   }
	
   public boolean isLogarithmic() throws F1Exception {
      return m_bLogarithmic;
   }
	
   public boolean isScaledForLayout() {
      return m_bAutoMajor && !m_bLogarithmic;
   }      
   
   /**
    * Acts only when the combined state differs, so setAutomatic(false) does nothing once any one
    * part is already manual. Switching to automatic re-reads the data range and invalidates;
    * switching to manual keeps the last computed values as the manual ones.
    */
   public void setAutomatic(boolean auto) throws F1Exception {
      if (isAutomatic() != auto) {
         m_bAutoMinor = auto;
         m_bAutoMajor = auto;
         m_bAutoMax = auto;
         m_bAutoMin = auto;
			
         if (auto) {
            invalidateAndUpdateMinMax();
         }
      }
   }

   /**
    * Turning the flag on refreshes the data range and rescales; turning it off only changes the
    * flag, leaving the last computed unit as the manual one.
    */
   public void setAutoMajorUnit(boolean auto) throws F1Exception {
      if (m_bAutoMajor != auto) {
         m_bAutoMajor = auto;
			
         if (auto) {
            invalidateAndUpdateMinMax();
         }
      }
   }
	
   public void setAutoMaximum(boolean auto) throws F1Exception {
      if (m_bAutoMax != auto) {
         m_bAutoMax = auto;
			
         if (auto) {
            invalidateAndUpdateMinMax();
         }
      }
   }
	
   public void setAutoMinimum(boolean auto) throws F1Exception {
      if (m_bAutoMin != auto) {
         m_bAutoMin = auto;

         if (auto) {
            invalidateAndUpdateMinMax();
         }
      }
   }
	
   public void setAutoMinorUnit(boolean auto) throws F1Exception {
      if (m_bAutoMinor != auto) {
         m_bAutoMinor = auto;
			
         if (auto) {
            invalidateAndUpdateMinMax();
         }
      }
   }
	
   /**
    * A manual value is floored to a whole decade on a logarithmic axis, so 500 becomes scale 2.
    * The scale is invalidated only when the value or the automatic flag actually changes.
    */
   public void setIntersection(double value, boolean auto) throws F1Exception {
      boolean dirty = false;
		
      if (!auto) {
         double scaledValue = actual2ScaleValueAPI(value, false, true);
			
         if (m_dIntersection != scaledValue) {
            m_dIntersection = scaledValue;
            dirty = true;
         }
      }
		
      if (m_bAutoIntersection != auto) {
         m_bAutoIntersection = auto;
         dirty = true;
      }
		
      if (dirty) {
         invalidate(false);
      }
   }

   /**
    * The axis data range is read in a mode-dependent way, so the data range is re-read rather than
    * only rescaled.
    */
   public void setLogarithmic(boolean log) throws F1Exception {
      if (m_bLogarithmic != log) {
         m_bLogarithmic = log;
         invalidateAllPlotValues();
      }
   }

   /**
    * Has no effect while all four parts are automatic, and, through setMajorUnit, none while the
    * major unit is automatic. The unit is the current range divided evenly: 0 to 100 with 4
    * divisions gives 25.
    */
   public void setMajorDivisions(int numDivs) throws F1Exception {
      if (!Helpers.checkValueScaleDivisions(numDivs)) {
         throwF1BadArgument();
      }
		
      if (!isAutomatic()) {
         double interval = (m_dMaximum - m_dMinimum) / numDivs;
			
         setMajorUnit(scale2ActualValue(interval));
      }
   }

   /**
    * Ignored while the major unit is automatic. On a logarithmic axis the unit must be at least 10
    * and is floored to whole decades, so 50 becomes 1 decade; on a linear axis it must be
    * positive.
    */
   public void setMajorUnit(double unit) throws F1Exception {
      if (!m_bAutoMajor) {
         unit = actual2ScaleValueAPI(unit, true, true);
			            
         if (m_dMajorUnit != unit) {
            m_dMajorUnit = unit;
            invalidate(false);
         }
      }
   }

   /** 
    * @return        true if maximum has been changed and the axis needs to be redrawn
    **/
   public boolean setMaximum(double max) throws F1Exception {
      // Unlike setMinimum, this rounds up on a logarithmic axis: 500 becomes scale 3, shown as
      // 1000. Neither method checks the automatic flag or invalidates; callers decide, as
      // setMinAndMax does.
      max = actual2ScaleValueAPI(max, false, false);
 
      if (m_dMaximum != max) {
         m_dMaximum = max;
         return true;
      }
      return false;
   }
	
   public boolean setMinimum(double min) throws F1Exception {
      // Rounds down on a logarithmic axis: 50 becomes scale 1, shown as 10.
      min = actual2ScaleValueAPI(min, false, true);
 
      if (m_dMinimum != min) {
         m_dMinimum = min;
         return true;
      }
      return false;
   }   
   
   public void setMinAndMax(double min, double max) throws F1Exception { 
      // Order is checked only when both limits are manual, and on the actual values before any log
      // rounding; an automatic side is left untouched. One invalidate covers both changes.
      if (!m_bAutoMin && !m_bAutoMax) {
         if (min >= max) {
            throwF1BadArgument();
         }
      }
      boolean dirty = false;
      if (!m_bAutoMin) {         
         if (setMinimum(min)) dirty = true;
      } 
      if (!m_bAutoMax) {        
         if (setMaximum(max)) dirty = true;
      }
      if (dirty) {
         invalidate(false);
      }
   }
   
   public void setMinorDivisions(int numDivs) throws F1Exception {
      if (!Helpers.checkValueScaleDivisions(numDivs)) {
         throwF1BadArgument();
      }
		
      if (!isAutomatic()) {
         double interval = (m_dMaximum - m_dMinimum) / numDivs;
         setMinorUnit(scale2ActualValue(interval));
      }
   }
	
   public void setMinorUnit(double unit) throws F1Exception {
      if (!m_bAutoMinor) {      
         unit = actual2ScaleValueAPI(unit, true, true);
			    		
         if (m_dMinorUnit != unit) {
            m_dMinorUnit = unit;
            invalidate(false);
         }
      }
   }
   
   public void updateValues() {
      // Rebuilds the single base level of major values from the walk. Minor values are collected
      // only when a minor grid or minor tick is visible; otherwise they are emptied, so
      // getMinorValueCount reports 0.
      setBaseLevelCount(1);

      Array values = getMainLevel();

      assureValueCount(values, 0);

      for (Walk w = getFirstWalkData(true); w != null; w = getNextWalkData()) {
          addValue(values, w.m_dCurValue);
      }
      
      if (!m_axis.m_minorGrid.isVisible() && !m_axis.m_minorTick.isVisible()) {
         m_minorValues.clear();
         return;
      }
          
      // calculate minor values
      m_minorValues.setSize(0, false);
      
      // The minor walk resets the shared cursor, so it must follow the finished major loop, not
      // interleave with it.
      for (Walk w = getFirstWalkData(false); w != null; w = getNextWalkData()) {
          m_minorValues.add(w.m_dCurValue);
      }
   }

   public void validate() {
      // Linear scaling is asked for at most 10 major divisions. The flag is set only after
      // updateValues, and invalidate clears it again.
      if (!m_bScaleValidated) {
         if (m_bLogarithmic) {
            scaleLogarithmic();
         } else {
            scaleLinear(10);
         }
			
         updateValues();       
         m_bScaleValidated = true;
      }
   }
	
   public FormatBuffer valueToBufferForLayout(int levelIndex, int valueIndex, FormatBuffer buffer) {
      return valueToBuffer(levelIndex, valueIndex, buffer);
   }
	
   double actual2ScaleValueAPI(double value, boolean unit, boolean neg) throws F1Exception {
      // Rejects bad input through throwF1BadArgument. On a logarithmic axis a unit below 10, or
      // any other value not above 0, is rejected, and the result is floored when neg is true and
      // ceiled otherwise, so scale values stay whole decades. On a linear axis only units are
      // checked, and they must be positive.
      if (m_bLogarithmic) {
         if (unit) {
            if (value < 10) 
               throwF1BadArgument();
         }
         else if (value <= 0) { 
            throwF1BadArgument();
         }
			
         value = actual2ScaleValue(value);
			
         value = neg ? com.f1j.math.Math.floor(value) : com.f1j.math.Math.ceil(value);
      } else {
         if (unit) {
            if (value <= 0)
               throwF1BadArgument();
         }         
         value = actual2ScaleValue(value);
      }
		
      return value;
   }
	
   ValueFormat getLinkedValueFormat(int groupIndex) {
      // Percent charts use the global percent format; otherwise the first data point of the first
      // series supplies its X format for axis type 0 and its Y format for any other type. With no
      // series or no data points it returns null.
      PlotImpl plot = getPlot();
		
      if (doPercent()) {
         return getChart().getGlobalPercentValueFormat();
      }
		
      if (plot.getSeriesCount() > 0) {
         SeriesImpl series = plot.getFirstSeriesFromID();
			
         if (series.getDataPointCount() > 0) {
            DataPointImpl dp = series.getFirstDataPoint();
				
            if (getAxisType() == 0) {
               return dp.getXValueFormat();
            }
            return dp.getYValueFormat();
         }
      }

      assert actraceSimple("ValueScaleImpl.getLinkedValueFormat() cannot use linked value format.");
		
      return null;
   }
	
   void init() {
      // Defaults are linear, fully automatic, 0 to 1 with major unit 1 and minor unit 0.2, and
      // unvalidated.
      super.init();
	   
      m_dDataMin = 0;
      m_dMinimum = 0;
      m_dDataMax = 1;
      m_dMaximum = 1;		
      m_dMajorUnit = 1;
		m_dMinorUnit = .2;
      m_bDataValidated = false;
      m_bScaleValidated = false;
		
      m_bLogarithmic = false;
		
      m_bAutoMinor = true;
      m_bAutoMajor = true;
      m_bAutoMax = true;
      m_bAutoMin = true;
   }
	
   void invalidate(boolean destroyOnly) {	
      // Clears only the scale flag, so the next validate rescales from the cached data range
      // without re-reading it.
      m_bScaleValidated = false;
      m_axis.m_axes.invalidatePlotValues(true);
      super.invalidate(destroyOnly);
   }
	
   void invalidateAll(boolean destroyOnly) {
      m_axis.m_axes.invalidatePlotValues(true);
      super.invalidateAll(destroyOnly);
   }
	
   private void invalidateAllPlotValues() {
      // Unlike invalidate, this also drops the data range and calls updateMinMax, which re-reads
      // it under the new logarithmic setting and validates at once when a limit is automatic; it
      // then calls the base invalidate directly.
      m_bScaleValidated = false;
      m_axis.m_axes.invalidatePlotValues(false);
      m_bDataValidated = false;
      updateMinMax();
      super.invalidate(false);
   }
	
   private void invalidateAndUpdateMinMax() {
      // updateMinMax may validate right away or do nothing when the data range is current;
      // invalidate afterwards clears the scale flag so the next validate rescales with the new
      // automatic settings.
      updateMinMax();
      invalidate(false);
   }
	
   boolean isAnyAutomatic() {
      return m_bAutoMin || m_bAutoMax || m_bAutoMajor || m_bAutoMinor;
   }
	
   boolean isScaleValidated() {
      return m_bScaleValidated;
   }
	
   Value getDisplayValue(int groupIndex, int valueIndex) {
      // Percent values are divided by 100 before formatting, so 50 becomes 0.5 for the percent
      // format. Cached display values are indexed by group, then by value, and must cover the
      // requested indices.
      if (m_displayValues.isEmpty()) {
         Value value = super.getDisplayValue(groupIndex, valueIndex);

         if (doPercent()) {
            return getChart().getGlobalValue(value.getNumber() / 100d);
         }
         
         return value;
      }
      // Display values supplied by the data source.
      return (Value)((Array)m_displayValues.getObject(groupIndex)).getObject(valueIndex);
   }   
	
   void updateData() {
      // Clearing m_bDataValidated first forces updateMinMax to re-read the data range; the display
      // values are fetched after it.
      m_bDataValidated = false;
      updateMinMax();
      
      // Cache the display values supplied by the data source.
      getDataSource().getAxisScaleValues(getAxisType(), getAxisIndex(), m_displayValues);
   }

   private void updateMinMax() {
      // Does nothing while the data range is current or when both limits are manual, because the
      // data range is only read for automatic limits.
      if (!m_bDataValidated && (m_bAutoMin || m_bAutoMax)) {
         m_dDataMin = m_axis.getValueMin(m_bLogarithmic);
         m_dDataMax = m_axis.getValueMax(m_bLogarithmic);
			
         m_bDataValidated = true;
         m_bScaleValidated = false;
         validate();
      }
   }
	
   private Walk getFirstWalkData(boolean major) {
      // Resets the shared cursor for a major or minor walk and returns the first position, or null
      // when there are none; the first position is not checked for overlap.
      m_walk.init(major);
      
      if (m_walk.getNumPositions() > 0) {
         return getWalkValue();
      }
      return null;
   }
	
   private Walk getNextWalkData() {
      // Overlapped positions are skipped by recursing to the next one; null marks the end of the
      // walk.
      if (++m_walk.m_iCurPosition < m_walk.getNumPositions()) {   
         m_walk = getWalkValue();
         
         // If this is an overlapped minor tick, then skip it!
         if (m_walk.isOverlapped()) {
            return getNextWalkData();
         }  
         return m_walk;
      }
      return null;
   }
	
   private Walk getWalkValue() {
      // Logarithmic minor positions come in groups of kLogMinorIntervals. The group index times
      // the minor unit gives decades above the minimum; the first position of a group stores that
      // decade's actual value, and each position multiplies it by (offset + 1) raised to the minor
      // unit. With minimum 0 and minor unit 1, positions 0 to 9 give 1 to 10 and positions 10 to
      // 19 give 10 to 100. Other walks step linearly in scale units from the minimum.
      if ( m_bLogarithmic && !m_walk.m_bMajor) {
         int units = (int)(m_walk.m_iCurPosition / kLogMinorIntervals * m_dMinorUnit);
         int temp = m_walk.m_iCurPosition % kLogMinorIntervals;
			
         if (temp == 0) {
            m_walk.m_dTempValue = scale2ActualValue(m_dMinimum + units);
         }
         m_walk.setCurValue(m_walk.m_dTempValue * Math.pow(temp + 1, m_dMinorUnit)); 
      } else {
         double dInterval = m_walk.m_bMajor ? m_dMajorUnit : m_dMinorUnit;
         m_walk.setCurValue(scale2ActualValue(m_dMinimum + dInterval * m_walk.m_iCurPosition));
      }
      return m_walk;
   }
	
   /**
    * kAllowedFactors are the leading digits a major unit may take; kFactorBreaks choose among
    * them, as traced in scaleLinear.
    */
   private final static double kAllowedFactors[] = {1, 2, 5, 10};
   private final static double kFactorBreaks[] = {1.414214, 3.162278, 7.071068};
   private final static double kOffsetMax = 1.049999999999997;
   private final static double kOffsetMinWithMax = 0.666666666666667; 
   private final static double kOffsetMaxWithMin = 0.049999999999997;
   private final static double kOffsetDifference = 1.2;
   /**
    * Absorbs floating error in position counts: 0.3 / 0.1 evaluates just below 3, and adding this
    * delta makes the count 3.
    */
   private final static double kRoundingDelta = 2e-05;

   /**
    * Computes only the automatic parts, then sets the walk counts. For data 3 to 47 on a 2D,
    * non-polar chart, the minimum drops to 0 and the maximum is padded to 49.35; ten divisions
    * give interval 4.935, factor 5, major unit 5, limits 0 and 50, minor unit 1, and 11 major and
    * 51 minor positions.
    */
   public void scaleLinear(int maxDivisions) {
      if (isAnyAutomatic()) {
         // Load current scaler values in case some are manual.
         double minimum = m_dMinimum;
         double maximum = m_dMaximum;
         double majorUnit = m_dMajorUnit;
         double minorUnit = m_dMinorUnit;

         double dataMinimum = m_dDataMin;
         double dataMaximum = m_dDataMax;

         boolean autoMinAndMax = isAutoMinAndMax();

         // Percent axes skip both the outward offsets and the clustered-data widening.
         boolean bDoNumber = !doPercent();
         boolean doOffsetMax = bDoNumber && doOffsetPrimary();

         boolean shiftedMinimum = false;
         boolean shiftedMaximum = false;

         // When both limits are automatic and the data sits away from zero with the smaller
         // magnitude times 1.2 reaching the larger, the range is widened around the data: for data
         // 90 to 100 the maximum grows by about 0.05 of the spread to 100.5 and the minimum drops
         // by two thirds of it to about 83.3.
         if ((doOffsetMax || bDoNumber) && autoMinAndMax && dataMinimum != dataMaximum) {

            // Check for sign of minimum and maximum
            if (dataMinimum > 0 && dataMaximum > 0) {

               // See if the data minimum is close enough to data maximum
               // to include zero, thereby allowing for a drop line.
               if (dataMinimum * kOffsetDifference >= dataMaximum) {

                  double difference = dataMaximum - dataMinimum;

                  if (doOffsetMax) {
                     dataMaximum += difference * kOffsetMaxWithMin;
                     shiftedMaximum = true;
                  }

                  if (bDoNumber) {
                     dataMinimum -= difference * kOffsetMinWithMax;
                     shiftedMinimum = true;
                  }

                  assert dataMinimum > 0;
               }
            } else if (dataMinimum < 0 && dataMaximum < 0) {

               if (com.f1j.math.Math.fabs(dataMaximum) * kOffsetDifference >= com.f1j.math.Math.fabs(dataMinimum)) {

                  double difference = dataMaximum - dataMinimum;

                  if (doOffsetMax) {
                     dataMinimum -= difference * kOffsetMaxWithMin;
                     shiftedMinimum = true;
                  }

                  if (bDoNumber) {
                     dataMaximum += difference * kOffsetMinWithMax;
                     shiftedMaximum = true;
                  }

                  assert dataMaximum < 0;
               }
            }
         }

         // An unshifted positive minimum snaps to 0, and with the offset enabled a negative
         // minimum moves outward by 5 percent; the maximum mirrors this.
         if (!shiftedMinimum) {
            if (dataMinimum > 0) {
               dataMinimum = 0;
            } else if (doOffsetMax) {
               dataMinimum *= kOffsetMax;
            }
         }

         if (!shiftedMaximum) {
            if (dataMaximum < 0) {
               dataMaximum = 0;
            } else if (doOffsetMax) {
               dataMaximum *= kOffsetMax;
            }
         }

         // if they are equal, i.e. max and min are 0's or series with
         // the same values, we need to have some range
         if (dataMinimum == dataMaximum) {
            dataMaximum += 1;
         }

         // Try fewer divisions until the scale fits into maxDivisions
         int i;
         // Starts at maxDivisions and lowers the divisor until the rounded range needs no more
         // than maxDivisions major units; with a manual major unit one pass is enough.
         for (i = maxDivisions; i > 0; --i) {

            if (m_bAutoMajor) {

               double maxValue = m_bAutoMax ? dataMaximum : m_dMaximum;
               double minValue = m_bAutoMin ? dataMinimum : m_dMinimum;
               
               // The interval's leading digit picks the factor: 4.935 has exponent 0 and falls
               // between the second and third breaks, giving 5; 0.35 truncates to log 0, is
               // lowered to exponent -1 because it is below 1, and its digit 3.5 gives 0.5.
               double interval = com.f1j.math.Math.fabs(maxValue - minValue) / i;
               
               int exponent = (int) com.f1j.math.Math.log10(interval);

               if (interval < 1) {
                  --exponent;
               }
               
               double exponentFunction = com.f1j.math.Math.pow10(exponent);
               double marginalMajorUnitValue = interval / exponentFunction;

               // look at relative height of intervalValue
				   int n;
               for (n = 0; n < kFactorBreaks.length; ++n) {
                  if (marginalMajorUnitValue < kFactorBreaks[n]) {
                     break;
                  }
               }

               majorUnit = kAllowedFactors[n] * exponentFunction;

               if (!m_bAutoMinor) {

                  // Minor unit must not be larger than major unit!
                  majorUnit = Math.max(majorUnit, minorUnit);
               }
            }

            // An automatic limit rounds outward to a multiple of the major unit; against a manual
            // opposite limit it is instead placed a whole number of units away, so manual maximum
            // 100, computed minimum -7 and unit 5 give 22 units and a minimum of -10.
            if (m_bAutoMin) {
               minimum = autoValueFromMajor(dataMinimum, majorUnit, doOffsetMax);

               if (!m_bAutoMax) {
                  minimum = maximum - autoDifferenceFromManual(maximum, minimum, majorUnit);
               }
            }

            if (m_bAutoMax) {
               maximum = autoValueFromMajor(dataMaximum, majorUnit, doOffsetMax);

               if (!m_bAutoMin) {
                  maximum = minimum + autoDifferenceFromManual(maximum, minimum, majorUnit);
               }
            }

            // A manual limit can land on the wrong side of the computed one; the minimum is then
            // put one unit below the maximum.
            if (minimum >= maximum) {
               // If someone sets us to manual this can fail, we play safe
               assert autoMinAndMax;

               minimum = maximum - majorUnit;
            }

            if (!m_bAutoMajor) {
               break;
            }

            if ((maximum - minimum) / majorUnit <= maxDivisions) {
               break;
            }
         }

         // Reached when the loop breaks on its last pass or runs out; one major unit then spans
         // the whole range.
         if (i <= 1) {
            assert m_bAutoMajor;

            // This is pathological!
            majorUnit = maximum - minimum;
         }

         // finally: minor unit
         if (m_bAutoMinor) {
            minorUnit = majorUnit / 5.0;
         } else {
            minorUnit = Math.min(majorUnit, minorUnit);
         }

         // checkUnit caps each unit at 500 intervals over the range: range 1000 with unit 1
         // becomes unit 2.
         majorUnit = checkUnit(majorUnit, minimum, maximum);
         minorUnit = checkUnit(minorUnit, minimum, maximum);

         // It's all over
         m_dMinimum = minimum;
         m_dMaximum = maximum;
         m_dMajorUnit = majorUnit;
         m_dMinorUnit = minorUnit;
      }

      assert m_dMaximum > m_dMinimum;

      // Counts include both ends: range 50 with major unit 5 and minor unit 1 gives 11 and 51.
      m_walk.m_iMajorPositions = (int) ((m_dMaximum - m_dMinimum) / m_dMajorUnit + kRoundingDelta) + 1;
      m_walk.m_iMinorPositions = (int) ((m_dMaximum - m_dMinimum) / m_dMinorUnit + kRoundingDelta) + 1;
   }

   private double autoDifferenceFromManual(double maximum, double minimum, double majorUnit) {
      // Rounds the span up to whole major units and returns that length.
      return majorUnit * (int) com.f1j.math.Math.ceil(com.f1j.math.Math.fabs(maximum - minimum) / majorUnit);
   }
	
   private double autoValueFromMajor(double value, double majorUnit, boolean byOffset) {
      // Rounds a magnitude up to a multiple of the unit and restores the sign. With an offset even
      // exact multiples gain a unit, so 20 with unit 5 gives 25; without one, a value within the
      // rounding delta of a multiple stays on it, giving 20. Zero stays 0.
      double result = 0;
		
      if (value != 0) {
         double r = com.f1j.math.Math.fabs(value) / majorUnit;
         int i = (int)(r + 1);
			
         if (!byOffset) {
            if (r + 1 - i < kRoundingDelta) {
               --i;
            }
         }
			
         result = i * majorUnit;
			
         if (value < 0) {
            result = -result;
         }
      }
		
      return result;
   }	
	
   private double checkUnit(double unit, double min, double max) {
      if ((max - min) / unit > 500.0) {
         unit = (max - min) / 500.0;
      }
		
      return unit;
   }
	
   private boolean isAutoMinAndMax() {
      return m_bAutoMin && m_bAutoMax; 
   }
	
   private void scaleLogarithmic() {
      // Works in whole decades: data 3 to 4500 maps to scale 0.48 to 3.65, the minimum becomes 0
      // (actual 1), the maximum ceils to 4, and the major and minor units are one decade, giving 5
      // major and 40 minor positions.
      if (isAnyAutomatic()) {
         double min = m_dMinimum;
         double max = m_dMaximum;
			
         double dMajorUnit = m_dMajorUnit;
         double dMinorUnit = m_dMinorUnit;
			
         // Non-positive data map to scale 0, and the swap keeps the pair ordered.
         double scaledMin = actual2ScaleValue(m_dDataMin);
         double scaledMax = actual2ScaleValue(m_dDataMax);
			
         if (scaledMin > scaledMax) {
            double dTemp = scaledMax;
            scaledMax = scaledMin;
            scaledMin = dTemp;
         }
			
         // if all values positive select a 0 minimum
         if (scaledMin > 0) {
            scaledMin = 0;
         }
			
         // if all values negative select a 0 maximum
         if (scaledMax < 0) {
            scaledMax = 0;
         }
			
         // if they are equal, i.e. max and min are 0's or series with
         // the same values, we need to have some range
         if (scaledMin == scaledMax) {
            scaledMax = scaledMin + 1;
         }
			
         if (m_bAutoMajor) {
            dMajorUnit = 1;
         }
			
         if (m_bAutoMin) {
            min = com.f1j.math.Math.floor(scaledMin);
				
            if (!m_bAutoMax) {
               min = max - dMajorUnit * com.f1j.math.Math.ceil((max - min) / dMajorUnit);
            }
         }
			
         if (m_bAutoMax) {							
            max = com.f1j.math.Math.ceil(scaledMax);
            if (!m_bAutoMin) {
               max = min + dMajorUnit * com.f1j.math.Math.ceil((max - min) / dMajorUnit);
            }
         }
			
         if (isAutoMinAndMax()) {
            max = min + dMajorUnit * com.f1j.math.Math.ceil((max - min) / dMajorUnit);
         }		
		
         if (m_bAutoMinor) {
            dMinorUnit = dMajorUnit;
         }
			
         m_dMinimum = min;
         m_dMaximum = max;
         m_dMajorUnit = dMajorUnit;
         m_dMinorUnit = dMinorUnit;
      }
				
      assert m_dMaximum > m_dMinimum;
			
      m_walk.m_iMajorPositions = (int)((m_dMaximum - m_dMinimum) / m_dMajorUnit + kRoundingDelta) + 1;
      // Each minor-unit span holds kLogMinorIntervals positions, truncated to whole spans and with
      // no extra end position.
      m_walk.m_iMinorPositions = ((int)((m_dMaximum - m_dMinimum) / m_dMinorUnit)) * kLogMinorIntervals;
   }
	
   private double actual2ScaleValue(double value) {
      if (m_bLogarithmic) {
         // Non-positive values map to 0, that is actual 1, rather than failing.
         value = (value > 0) ? com.f1j.math.Math.log10(value) : 0;
      }
      return value;
   }
	
   private double scale2ActualValue(double value) {
      if (m_bLogarithmic) {
         value = Math.pow(10, value);
      }
		
      return value;
   }
	
   private boolean doOffsetPrimary() {
      return !do3Dimensional() && !getChart().usesAxesPolar();
   }
   
   public RWScale getRWScale(RWBase rw) {
      return getRWValueScale(rw);
   }   
   
   public RWValueScale getRWValueScale(RWBase rw) {   
      return new RWValueScaleImpl(rw);  
   }
   
   /**
    * Reads and writes the scale's fields directly for the RW layer, bypassing validation, rounding
    * and invalidation; each setter also switches its part to manual.
    */
   private final class RWValueScaleImpl 
         extends ScaleImpl.RWScaleImpl
         implements RWValueScale {
      
      private RWValueScaleImpl(RWBase rw) {
         super(rw);
      }
      
      public void setMajorUnit(double val) {
         m_bAutoMajor = false;
         m_dMajorUnit = actual2ScaleValue(val);
      }
      
      public double getMajorUnit() {
         return scale2ActualValue(m_dMajorUnit);
      }

      public boolean isAutoMajorUnit() {
         return m_bAutoMajor;
      }

      public void setMinorUnit(double val) {
         m_bAutoMinor = false;
         m_dMinorUnit = actual2ScaleValue(val);
      }
      
      public double getMinorUnit() {
         return scale2ActualValue(m_dMinorUnit);
      }

      public boolean isAutoMinorUnit() {
         return m_bAutoMinor;
      }

      /**
       * The other setters convert through this flag at call time, so it must be set before
       * minimum, maximum and units are loaded.
       */
      public void setLogarithmic(boolean val) {
         m_bLogarithmic = val;
      }

      public boolean isLogarithmic() {
         return m_bLogarithmic;
      }

      public void setMinimum(double val) {
         m_bAutoMin = false;
         m_dMinimum = actual2ScaleValue(val);
      }
      
      public void setMaximum(double val) {
         m_bAutoMax = false;
         m_dMaximum = actual2ScaleValue(val);  
      }

      public double getMinimum() {
         return scale2ActualValue(m_dMinimum);
      }
      
      public double getMaximum() {
         return scale2ActualValue(m_dMaximum);
      }      
      
      public boolean isAutoMinimum() {
         return m_bAutoMin;
      }
      
      public boolean isAutoMaximum() {
         return m_bAutoMax;
      }

      public double getCrossesAt() {
         return scale2ActualValue(m_dIntersection);
      }
      
      /**
       * Must run once after loading, with the logarithmic flag already set; each call converts the
       * stored intersection again.
       */
      public void finish() {
         // Convert the intersection read from the RW map to a scale value.
         if (!m_bAutoIntersection) {
            m_dIntersection = actual2ScaleValue(m_dIntersection);
         }  
      } 
   }
}
