package com.f1j.chart;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

public class TimeScaleImpl extends CategoryScaleImpl 
{
	/*------------------ Package Construction ------------------*/

	TimeScaleImpl (AxisImpl ais)
	{
		super (ais);
	}
	
	/*--------------- Protected Construction ---------------*/

	protected TimeScaleImpl (TimeScaleImpl rhs, CopyInfo pci)
	{
		super (rhs, pci);
	}
	
	/*------------------- Public Methods ---------------------*/

	public RWScale getRWScale (RWBase pRWBase)
	{
		return getRWTimeScale (pRWBase);
	}
	
	/*------------------ Public Methods ------------------*/

	public Mutable newInstance (CopyInfo pci) 
	{ 
		return new TimeScaleImpl (this, pci);
	}
	
	public void copy (Const cRHS, CopyInfo pci)
	{
		// copy
		TimeScaleImpl rhs = (TimeScaleImpl) cRHS;
		m_dMinimum = rhs.m_dMinimum;
		m_dMaximum = rhs.m_dMaximum;
		m_sBaseUnit = rhs.m_sBaseUnit;
		m_sMajorUnit = rhs.m_sMajorUnit;
		m_sMinorUnit = rhs.m_sMinorUnit;
		m_iBaseUnitInterval = rhs.m_iBaseUnitInterval;
		m_iMajorUnitInterval = rhs.m_iMajorUnitInterval;
		m_iMinorUnitInterval = rhs.m_iMinorUnitInterval;
		m_bAutoBase = rhs.m_bAutoBase;
		m_bAutoMin = rhs.m_bAutoMin;
		m_bAutoMax = rhs.m_bAutoMax;
		m_bAutoMajor = rhs.m_bAutoMajor;
		m_bAutoMinor = rhs.m_bAutoMinor;
		m_bSkipWeekends = rhs.m_bSkipWeekends;

		super.copy (cRHS, pci);
	}

	public boolean doOptimizeLabelFrequency ()
	{
		return false;
	}
	
	public RWTimeScale getRWTimeScale (RWBase pRWBase)
	{
		return new RWTimeScaleImpl (pRWBase);
	}

	public short getBaseUnit () throws F1Exception
	{
		return m_sBaseUnit;
	}

	public int getBaseUnitInterval () throws F1Exception
	{
		return m_iBaseUnitInterval;
	}

	public int getExtendedValueCount ()
	{
		return 0;
	}

	public double getIntersection ()
	{
		if (m_bCrossMax)
			return m_dMaximum;
		else if (m_bAutoIntersection)
			return m_dMinimum;
		else
			return m_dIntersection;
	}

	public double getIntersectionForLayout ()
	{
		if (m_bCrossMax)
			return getMajorDivisionsForLayout ();
		else if (m_bAutoIntersection)
			return 0;
		else
			return value2ScaleIndex (m_dIntersection);
	}

	public int getLabelCountForLayout ()
	{
		return isMajorValues () ? getMajorValueCount () : getValueCount ();
	}

	public int getLabelIndexFromLayoutIndex (int iLayoutIndex)
	{
		if (isMajorValues ())
		{
			Value val = getMajorValue (iLayoutIndex);
			return (val != null) ? value2ScaleIndex (val.getNumber ()) : getValueCount ();
		}
		else
			return iLayoutIndex;
	}

	public int getLevelCountForLayout ()
	{
		return 1;
	}

	public int getMajorUnitInterval () throws F1Exception
	{
		return m_iMajorUnitInterval;
	}

	public short getMajorUnitType () throws F1Exception
	{
		return m_sMajorUnit;
	}

	public double getMaximum () throws F1Exception
	{
		return m_dMaximum;
	}

	public double getMinimum () throws F1Exception
	{
		return m_dMinimum;
	}

	public int getMinorUnitInterval () throws F1Exception
	{
		return m_iMinorUnitInterval;
	}

	public short getMinorUnitType () throws F1Exception
	{
		return m_sMinorUnit;
	}

	public int getTickCountForLayout (boolean bMajor)
	{
		if (bMajor)
		{
			int iLabels = getLabelCountForLayout ();
			return doCrossBetween () ? iLabels + 1 : iLabels;
		}
		return 0;
	}

	public int getTickIndexFromLayoutIndex (int iTickLayoutIndex, boolean bMajorTick)
	{
		if (bMajorTick)
			return getLabelIndexFromLayoutIndex (iTickLayoutIndex);
		else
		{
			// Minor ticks are not supported
			assert false;
			return 0;
		}
	}

	public short getType ()
	{
		return 2;
	}

	public Value getValue (int iLevel, int iIndex)
	{
		return (Value) m_baseValues.getObject (iIndex);
	}

	public int getValueCount ()
	{
		return m_baseValues.getSize ();
	}

	public boolean isAutomatic () throws F1Exception 
	{
		return (m_bAutoBase && m_bAutoMin && m_bAutoMax && m_bAutoMajor && m_bAutoMinor);
	}

	public boolean isAutoBaseUnit () throws F1Exception
	{
		return m_bAutoBase;
	}
	
	public boolean isAutoMajorUnit () throws F1Exception
	{
		return m_bAutoMajor;
	}
	
	public boolean isAutoMaximum () throws F1Exception
	{
		return m_bAutoMax;
	}
	
	public boolean isAutoMinimum () throws F1Exception
	{
		return m_bAutoMin;
	}
	
	public boolean isAutoMinorUnit () throws F1Exception
	{
		return m_bAutoMinor;
	}

	public boolean isScaledForLayout ()
	{
		return m_bAutoMajor;
	}

	public boolean isSkipWeekends ()
	{
		return m_bSkipWeekends;
	}

	public void scaleLinear (int iDir)
	{
		if (iDir == 1)
		{
			// Reset to default
			scaleMajorDefault ();
		}
		else
		{
			switch (m_sMajorUnit)
			{
			case 0: // Seconds
			case 1: // Minutes
				if (m_iMajorUnitInterval < 5)
				{
					m_iMajorUnitInterval++;
				}
				else if (m_iMajorUnitInterval < 10)
				{
					m_iMajorUnitInterval = 10;
				}
				else if (m_iMajorUnitInterval < 15)
				{
					m_iMajorUnitInterval = 15;
				}
				else if (m_iMajorUnitInterval < 30)
				{
					m_iMajorUnitInterval = 30;
				}
				else
				{
					m_sMajorUnit++;
					m_iMajorUnitInterval = 1;
				}
				break;

			case 2: // Hours
				if (m_iMajorUnitInterval < 2)
				{
					m_iMajorUnitInterval++;
				}
				else if (m_iMajorUnitInterval < 6)
				{
					m_iMajorUnitInterval = 6;
				}
				else if (m_iMajorUnitInterval < 12)
				{
					m_iMajorUnitInterval = 12;
				}
				else
				{
					m_sMajorUnit = 3;
					m_iMajorUnitInterval = 1;
				}
				break;

			case 3: // Days
				if (m_iMajorUnitInterval < 2)
				{
					m_iMajorUnitInterval++;
				}
				else if (m_iMajorUnitInterval < 7)
				{
					m_iMajorUnitInterval = 7;
				}
				else if (m_iMajorUnitInterval < 14)
				{
					m_iMajorUnitInterval = 14;
				}
				else
				{
					m_sMajorUnit = 5;
					m_iMajorUnitInterval = 1;
				}
				break;

			case 4: // Weeks
				if (m_iMajorUnitInterval < 2)
				{
					m_iMajorUnitInterval++;
				}
				else
				{
					m_sMajorUnit = 5;
					m_iMajorUnitInterval = 1;
				}
				break;

			case 5: // Months
				if (m_iMajorUnitInterval < 4)
				{
					m_iMajorUnitInterval++;
				}
				else if (m_iMajorUnitInterval < 6)
				{
					m_iMajorUnitInterval = 6;
				}
				else
				{
					m_sMajorUnit = 7;
					m_iMajorUnitInterval = 1;
				}
				break;

			case 6: // Quarters
				if (m_iMajorUnitInterval < 2)
				{
					m_iMajorUnitInterval++;
				}
				else
				{
					m_sMajorUnit = 7;
					m_iMajorUnitInterval = 1;
				}
				break;

			case 7: // Years
				m_iMajorUnitInterval++;
				break;
			}
		}
	}

	public void setAutomatic (boolean bAuto) throws F1Exception
	{
		if (isAutomatic () != bAuto)
		{
			m_bAutoMinor = bAuto;
			m_bAutoMajor = bAuto;
			m_bAutoMax = bAuto;
			m_bAutoMin = bAuto;
			m_bAutoBase = bAuto;
			if (bAuto) invalidate ();
		}
	}

	public void setAutoBaseUnit (boolean bAuto) throws F1Exception
	{
		if (m_bAutoBase != bAuto)
		{
			m_bAutoBase = bAuto;
			if (bAuto) invalidate ();
		}
	}

	public void setAutoMajorUnit (boolean bAuto) throws F1Exception
	{
		if (m_bAutoMajor != bAuto)
		{
			m_bAutoMajor = bAuto;
			if (bAuto) invalidate ();
		}
	}

	public void setAutoMaximum (boolean bAuto) throws F1Exception
	{
		if (m_bAutoMax != bAuto)
		{
			m_bAutoMax = bAuto;
			if (bAuto) invalidate ();
		}
	}

	public void setAutoMinimum (boolean bAuto) throws F1Exception
	{
		if (m_bAutoMin != bAuto)
		{
			m_bAutoMin = bAuto;
			if (bAuto) invalidate ();
		}
	}

	public void setAutoMinorUnit (boolean bAuto) throws F1Exception
	{
		if (m_bAutoMinor != bAuto)
		{
			m_bAutoMinor = bAuto;
			if (bAuto) invalidate ();
		}
	}

	public void setBaseUnitAndInterval (short sUnit, int iInterval) throws F1Exception
	{
		// Valid type?
		if (!Helpers.checkTimeUnitAndInterval (sUnit, iInterval))
			throwF1BadArgument ();

		// Manual?
		if (!m_bAutoBase)
		{
			// Major must be larger than or equal to base
			if (!m_bAutoMajor && ((sUnit > m_sMajorUnit) || (iInterval > m_iMajorUnitInterval)))
				throwF1BadArgument ();

			if ((m_sBaseUnit != sUnit) || (m_iBaseUnitInterval != iInterval))
			{
				m_sBaseUnit = sUnit;
				m_iBaseUnitInterval = iInterval;
				invalidate ();
			}
		}
	}

	public void setMajorUnitAndInterval (short sUnit, int iInterval) throws F1Exception 
	{
		// Valid type?
		if (!Helpers.checkTimeUnitAndInterval (sUnit, iInterval))
			throwF1BadArgument ();

		// Manual?
		if (!m_bAutoMajor)
		{
			// Major must be larger than or equal to base
			if (!m_bAutoBase && ((sUnit < m_sBaseUnit) || (iInterval < m_iBaseUnitInterval)))
				throwF1BadArgument ();

			if ((m_sMajorUnit != sUnit) || (m_iMajorUnitInterval != iInterval))
			{
				m_sMajorUnit = sUnit;
				m_iMajorUnitInterval = iInterval;
				invalidate ();
			}
		}
	}

	public void setMinorUnitAndInterval (short sUnit, int iInterval) throws F1Exception 
	{
		// Minor units are not supported
		assert false;

		// Valid type?
		if (!Helpers.checkTimeUnitAndInterval (sUnit, iInterval))
			throwF1BadArgument ();

		// Manual?
		if (!m_bAutoMinor)
		{
			if ((m_sMinorUnit != sUnit) || (m_iMinorUnitInterval != iInterval))
			{
				m_sMinorUnit = sUnit;
				m_iMinorUnitInterval = iInterval;
				invalidate ();
			}
		}
	}

	public boolean setMaximum (double dMax)
	{
		if (m_dMaximum != dMax)
		{
			m_dMaximum = dMax;
			return true;
		}
		return false;
	}

	public boolean setMinimum (double dMin)
	{
		if (m_dMinimum != dMin)
		{
			m_dMinimum = dMin;
			return true;
		}
		return false;
	}

	public void setMinAndMax (double dMin, double dMax) throws F1Exception 
	{
		// Sanity check
		if (!m_bAutoMin && !m_bAutoMax && (dMin > dMax))
			throwF1BadArgument ();

		if (!m_bAutoMin && !DateTime.isValidDate (dMin))
			throwF1BadArgument ();

		if (!m_bAutoMax && !DateTime.isValidDate (dMax))
			throwF1BadArgument ();

		boolean bInvalidate = false;

		// Min should be manual
		if (!m_bAutoMin && setMinimum (dMin))
			bInvalidate = true;

		// Max should be manual
		if (!m_bAutoMax && setMaximum (dMax))
			bInvalidate = true;

		if (bInvalidate)
			invalidate ();
	}

	public void setSkipWeekends (boolean bSkip) throws F1Exception
	{
		if (m_bSkipWeekends != bSkip)
		{
			m_bSkipWeekends = bSkip;
			invalidate ();
		}
	}

	public void updateValues ()
	{
		// Generate layout values
		assureValueCount (m_majorValues, 0);
		boolean bMajorUnitChanged = (m_sMajorUnit != m_sBaseUnit);
		boolean bMajorInterChanged = (m_iMajorUnitInterval != m_iBaseUnitInterval);

		if (bMajorUnitChanged)
		{
			// Generate ticks using time units
			for (Walk pvs = getFirstWalkData (); pvs != null; 
				 pvs = getNextWalkData (m_sMajorUnit, m_iMajorUnitInterval))
			{
				addValue (m_majorValues, pvs.m_dCurValue);
			}
		}
		else if (bMajorInterChanged)
		{
			// Generate ticks using base value counts
			final int iValueCount = getValueCount ();
			for (int i = 0;  i < iValueCount; i += m_iMajorUnitInterval)
				addValue (m_majorValues, getDouble (i));
		}
	}

	public void validate ()
	{
	}

	public FormatBuffer valueToBufferForLayout (int iLevel, int iIndex, FormatBuffer fb) 
	{
		return valueToBuffer (iLevel, iIndex, fb);
	}

	/*------------------- Package Methods ------------------*/

	boolean checkIntersection (double dVal)
	{
		return DateTime.isValidDate (dVal);
	}

	double dataPointIndex2ScaleValue (int iDataPoint)
	{
		return getDouble (dataPointIndex2ScaleIndex (iDataPoint));
	}

	int dataPointIndex2ScaleIndex (int iDataPoint)
	{
		catValue2Number (iDataPoint);
		return value2ScaleIndex (m_walk.m_dCurValue);
	}

	Value getDisplayValue (int iLevel, int iIndex)
	{
		return isMajorValues () ? getMajorValue (iIndex) : getValue (iLevel, iIndex);
	}

	ValueFormat getLinkedValueFormat (int iLevel)
	{
		return m_dateFormat;
	}

	double getMaxAllowableForecastBackward ()
	{
		double dExtraSteps = doCrossBetween () ? 0.5 : 0.0;
		if (m_bAutoMin)
		{
			return scaleValue2UnitValue (getLimit (true)) / getBaseMajorStep () + dExtraSteps;
		}
		else
		{
			double dRange = ChartImpl.round (getPlot ().getTrendLineMaxForecast (false)) * getBaseMajorStep ();
			double dMin = scaleValue2UnitValue (getLimit (true)) - dRange;
			dRange -= (m_dMinimum - dMin) - dExtraSteps;
			return Math.max (dExtraSteps, dRange);
		}
	}

	double getMaxAllowableForecastForward ()
	{
		if (m_bAutoMax)
		{
			return Double.MAX_VALUE;
		}
		else
		{
			double dRange = ChartImpl.round (getPlot ().getTrendLineMaxForecast (true)) * getBaseMajorStep ();
			double dMax = scaleValue2UnitValue (getLimit (false)) + dRange;
			double dExtraSteps = doCrossBetween () ? 0.5 : 0.0;
			dRange -= (dMax - m_dMaximum) - dExtraSteps;
			return Math.max (dExtraSteps, dRange);
		}
	}

	void init ()
	{
		super.init ();

		m_dMinimum = 1.0;
		m_dMaximum = 1.0;
		m_sBaseUnit = m_sMajorUnit = m_sMinorUnit = 3;
		m_iBaseUnitInterval = m_iMajorUnitInterval = m_iMinorUnitInterval = 1;
		m_bAutoBase = m_bAutoMin = m_bAutoMax = m_bAutoMajor = m_bAutoMinor = true;
		m_bSkipWeekends = false;
		updateDateFormat ();
	}

	boolean isDataPointPlottable (int iDataPoint)
	{
		// Has number version
		if (!catValue2Number (iDataPoint))
			return false;

		// Is not weekend (return false for Saturday or Sunday)
		double dVal = scaleValue2UnitValue (m_walk.m_dCurValue);
		if (checkSkipWeekend (dVal, true) != dVal)
			return false;

		// 1st value <= value <= last value
		return ((dVal >= getDouble (0)) && (dVal <= getDouble (getValueCount ()-1)));
	}

	void updateData ()
	{
		super.updateData ();
		updateAllValues ();
	}
	
	/*------------------- Private Methods ------------------*/

	private boolean catValue2Number (int iIndex)
	{
		Value val = super.getValue (0, iIndex);
		if (val != null && val.isNumber ())
		{
			m_walk.m_dCurValue = val.getNumber ();
			return true;
		}
		return false;
	}
	
	private double checkValue (double dValue)
	{
		return com.f1j.math.Math.bound (kMinimumDate, dValue, kMaximumDate);
	}
	
	private double getBaseMajorStep ()
	{
		return getNextDateTime (0, m_sBaseUnit, m_iBaseUnitInterval);
	}

	private double getDouble (int iIndex)
	{
		return getValue (0, iIndex).getNumber ();
	}
	
	private Walk getFirstWalkData ()
	{
		m_walk.init (true);
		m_walk.m_dCurValue = m_dMinimum;
		return m_walk;
	}
	
	private double getLimit (boolean bMin)
	{
		double dRes = Double.NaN;
		final int iCount = getBaseValueCount ();
		for (int i = 0; i < iCount; ++i)
		{
			if (catValue2Number (i))
			{
				double dCur = m_walk.m_dCurValue;
				if (Double.isNaN (dRes))
					dRes = dCur;
				else
					dRes = bMin ? Math.min (dCur, dRes) : Math.max (dCur, dRes);
			}
		}
		if (Double.isNaN (dRes))
			dRes = 0;
		return checkValue (dRes);
	}

	private Value getMajorValue (int iIndex)
	{
		return (Value) m_majorValues.getObject (iIndex);
	}

	private int getMajorValueCount ()
	{
		return m_majorValues.getSize ();
	}

	private double getMinValueDifference ()
	{
		double dRes = Double.NaN;
		double dPrev = Double.NaN;
		final int iCount = getBaseValueCount ();
		for (int i = 0; i < iCount; ++i)
		{
			if (catValue2Number (i))
			{
				double dCur = m_walk.m_dCurValue;
				if (!Double.isNaN (dPrev))
				{
					double dDiff = Math.abs (dCur-dPrev);
					if (Double.isNaN (dRes))
						dRes = dDiff;
					else
						dRes = Math.min (dRes, dDiff);
					if (dRes == 0)
						break;
				}
				dPrev = dCur;
			}
		}

		if (Double.isNaN (dRes))
			dRes = 0;

		return dRes;
	}

	private double getNextDateTime (double dVal, short sUnit, int iInterval)
	{
		if (isTimeUnit (sUnit))
		{
			m_dateTime.numberToDateTime (dVal, 0);
			switch (sUnit)
			{
			case 2: m_dateTime.m_nHour += iInterval; break;
			case 1: m_dateTime.m_nMinute += iInterval; break;
			case 0: m_dateTime.m_nSecond += iInterval; break;
			}
			m_dateTime.dateTimeToNumber ();
		}
		else
		{
			m_dateTime.numberToDate (dVal, 0);
			switch (sUnit)
			{
			case 3: m_dateTime.m_nDay += iInterval; checkSkipWeekend (m_dateTime, true); break;
			case 4: m_dateTime.m_nDay += iInterval*7; break;
			case 5: m_dateTime.m_nMonth += iInterval; break;
			case 6: m_dateTime.m_nMonth += 3*iInterval; break;
			case 7: m_dateTime.m_nYear += iInterval; break;
			}
			m_dateTime.dateToNumber ();
		}

		return m_dateTime.m_nNumber;

	}

	private Walk getNextWalkData (short sUnit, int iInterval)
	{
		// Next step
		m_walk.m_dCurValue = getNextDateTime (m_walk.m_dCurValue, sUnit, iInterval);

		// Is it in min-max range?
		if (m_walk.m_dCurValue <= m_dMaximum)
			return m_walk;
		else
			return null;
	}

	private void invalidate ()
	{
		updateAllValues ();
		getPlot ().updateAllValueScales ();
		super.invalidate (true);
	}

	private boolean isMajorValues ()
	{
		return getMajorValueCount () > 0;
	}
	
	private boolean isTimeUnit (short sUnit)
	{
		return (sUnit == 0 || sUnit == 1 || sUnit == 2);
	}

	private void scale ()
	{
		// Min
		double dMin = m_dMinimum;

		// Max
		double dMax = m_dMaximum;

		// Max should be ignored if not auto
		if (m_bAutoMax)
		{
			// Default max value
			dMax = getLimit (false);

			// Limit max by min if min is manual
			if (!m_bAutoMin)
				if (dMin > dMax)
					dMax = dMin;
		}

		// Min should be ignored if not auto
		if (m_bAutoMin)
		{
			// Default min value
			dMin = getLimit (true);

			// Limit min by max if max is manual
			if (!m_bAutoMax)
				if (dMax < dMin) 
					dMin = dMax;
		}

		// Determine base unit type and interval
		short sUnit;

		// Get min-max range
		double dRange = dMax - dMin;

		// Min and max are the same?
		if (dRange == 0)
		{
			sUnit = 3;
		}
		else
		{
			// What is minimum value difference
			double dDiff = getMinValueDifference ();

			// No difference? => set equal to days
			if (dDiff == 0)
			{
				sUnit = 3;
			}
			// Range less than one day?
			else if (dRange < 1.0)
			{
				// Convert minimum value difference to min-sec-hours
				m_dateTime.numberToDateTime (dDiff, 0);

				// Less than one minute?
				if (m_dateTime.getTotalMinutes () < 1)
				{
					sUnit = 0;
				}
				// Less than one hour?
				else if (m_dateTime.getTotalHours () < 1)
				{
					sUnit = 1;
				}
				// One hour or more
				else
				{
					sUnit = 2;
				}
			}
			// Less than four weeks?
			else if (dDiff < 28.0)
			{
				sUnit = 3;
			}
			// Less than 12 months?
			else if (dDiff < 365.0)
			{
				sUnit = 5;
			}
			// Use years if difference is greater than 12 months
			else 
			{
				sUnit = 7;
			}
		}

		// Constrain base units to manual major and minor units
		if (m_bAutoBase)
		{
			m_sBaseUnit = sUnit;
			m_iBaseUnitInterval = 1;

			// Constrain to manual major
			if (!m_bAutoMajor)
			{
				if (m_sMajorUnit < m_sBaseUnit)
					m_sBaseUnit = m_sMajorUnit;
				if (m_iMajorUnitInterval < m_iBaseUnitInterval)
					m_iBaseUnitInterval = m_iMajorUnitInterval;
			}

			// Constrain to manual minor
			if (!m_bAutoMinor)
			{
				if (m_sMinorUnit < m_sBaseUnit)
					m_sBaseUnit = m_sMinorUnit;
				if (m_iMinorUnitInterval < m_iBaseUnitInterval)
					m_iBaseUnitInterval = m_iMinorUnitInterval;
			}
		}

		// Scale major
		if (m_bAutoMajor)
		{
			scaleMajorDefault ();
		}
		
		// Scale minor
		if (m_bAutoMinor)
		{
			m_sMinorUnit = m_sMajorUnit;
			m_iMinorUnitInterval = m_iMajorUnitInterval;
		}

		// Scale min-max
		m_dMinimum = scaleValue2UnitValue (dMin);
		m_dMaximum = scaleValue2UnitValue (dMax);
		m_dMinimum = checkSkipWeekend (m_dMinimum, true);
		m_dMaximum = checkSkipWeekend (m_dMaximum, false);
		if (m_dMaximum < m_dMinimum)
			m_dMaximum = m_dMinimum;

		// Forecast min
		if (m_bAutoMin)
		{
			// Trend 
			double dTrend = getPlot ().getTrendLineMaxForecast (false);
			if (dTrend != 0)
			{
				m_dMinimum -= ChartImpl.round (dTrend) * getBaseMajorStep ();
				m_dMinimum = checkValue (m_dMinimum);
			}
		}

		// Forecast max
		if (m_bAutoMax)
		{
			// Trend 
			double dTrend = getPlot ().getTrendLineMaxForecast (true);
			if (dTrend != 0)
			{
				m_dMaximum += ChartImpl.round (dTrend) * getBaseMajorStep ();
				m_dMaximum = checkValue (m_dMaximum);
			}
		}
		
		// Trace
		assert actraceSimple ("Time Scale");
		assert actraceSimpleIndent ("min=" + dMin + " max=" + dMax);
		assert actraceSimpleIndent ("dMin=" + m_dMinimum + " dMax=" + m_dMaximum);
		assert actraceSimpleIndent ("Base Unit=" + m_iBaseUnitInterval + " " + debugUnit (m_sBaseUnit));
		assert actraceSimpleIndent ("Major Unit=" + m_iMajorUnitInterval + " " + debugUnit (m_sMajorUnit));
		assert actraceSimpleIndent ("Minor Unit=" + m_iMinorUnitInterval + " " + debugUnit (m_sMinorUnit));
	}

	private void scaleMajorDefault ()
	{
		m_sMajorUnit = m_sBaseUnit;
		m_iMajorUnitInterval = m_iBaseUnitInterval;

		if (!m_bAutoMinor)
		{
			if (m_sMinorUnit > m_sMajorUnit)
				m_sMajorUnit = m_sMinorUnit;
			if (m_iMinorUnitInterval > m_iMajorUnitInterval)
				m_iMajorUnitInterval = m_iMinorUnitInterval;
		}
	}

	private double scaleValue2UnitValue (double dVal)
	{
		if (isTimeUnit (m_sBaseUnit))
		{
			m_dateTime.numberToDateTime (dVal, 0);
			switch (m_sBaseUnit)
			{
			case 2: m_dateTime.m_nMinute = m_dateTime.m_nSecond = m_dateTime.m_nMilliSecond = 0; break;
			case 1: m_dateTime.m_nSecond = m_dateTime.m_nMilliSecond = 0; break;
			case 0: m_dateTime.m_nMilliSecond = 0; break;
			}
			m_dateTime.dateTimeToNumber ();
		}
		else
		{
			m_dateTime.numberToDate (dVal, 0);
			switch (m_sBaseUnit)
			{
			case 4: m_dateTime.m_nDay -= m_dateTime.m_nWeekday - 1; break;
			case 5: m_dateTime.m_nDay = 1; break;
			case 6: m_dateTime.m_nMonth = m_dateTime.getFirstMonthOfQuarter (); m_dateTime.m_nDay = 1; break;
			case 7: m_dateTime.m_nMonth = m_dateTime.m_nDay = 1; break;
			}
			m_dateTime.dateToNumber ();
		}
		return m_dateTime.m_nNumber;
	}

	private void updateAllValues ()
	{
		// Scale
		scale ();
		updateDateFormat ();
		assert m_sMajorUnit >= m_sBaseUnit;
		assert m_iMajorUnitInterval >= m_iBaseUnitInterval;

		// Generate base values
		assureValueCount (m_baseValues, 0);
		for (Walk pvs = getFirstWalkData (); pvs != null; 
			 pvs = getNextWalkData (m_sBaseUnit, m_iBaseUnitInterval))
		{
			addValue (m_baseValues, pvs.m_dCurValue);
		}
	
		// Generate major-minor values etc.
		updateValues ();
	}

	private void updateDateFormat ()
	{
		int iFormatID = -1;
		switch (m_sBaseUnit)
		{
		case 0: iFormatID = 5; break;
		case 1: iFormatID = 4; break;
		case 2: iFormatID = 3; break;
		case 3: case 4: iFormatID = 2; break;
		case 5: case 6: iFormatID = 1; break;
		case 7: iFormatID = 0; break;
		}

		// Validate format found
		assert iFormatID != -1;

		Group group = getGroup ();
		ChartImpl.initValueFormat (m_dateFormat, group, 
				group.getExtendedLocaleInfo ().getAutomaticFormat ((short) iFormatID));
	}
	
	private int value2ScaleIndex (double dVal)
	{
		// Value is before min?
		if (dVal < m_dMinimum)
		{
			return 0;
		}
		// More than one value? => values are valid dates
		else if (getValueCount () > 1)
		{
			// Calculate value's extended index (assuming values are evenly spaced!?)
			int iStart = (int) (((dVal - m_dMinimum) / 
				(m_dMaximum - m_dMinimum)) * getValueCount ()-1);
			iStart = Math.max (iStart, 0);

			// Find the interval containing dVal
			// | x--- | x--- | x--- |
			final int iCount = getValueCount () - 1;
			int iIndex = iStart;
			while (iIndex < iCount)
			{
				if (dVal >= getDouble (iIndex) && dVal < getDouble (iIndex+1))
					return iIndex;
				iIndex++;
			}
			return iCount;
		}
		// Only one value, return first
		else
		{
			return 0;
		}
	}

	private double checkSkipWeekend (double d, boolean bForward)
	{
		// Skipping weekends?
		if (doSkipWeekends ())
		{
			// Saturday or sunday, move to nearest weekday
			m_dateTime.numberToDate (d, 0);
			if (m_dateTime.isWeekend ())
			{
				makeWeekDay (m_dateTime, bForward);
				m_dateTime.dateToNumber ();
				d = m_dateTime.m_nNumber;
			}
		}

		return d;
	}

	private void checkSkipWeekend (DateTime dt, boolean bForward)
	{
		if (doSkipWeekends ())
		{
			dt.dateToNumber ();
			dt.numberToDate (0);
			makeWeekDay (dt, bForward);
		}
	}

	private boolean doSkipWeekends ()
	{
		return m_bSkipWeekends && m_sBaseUnit == 3;
	}

	private void makeWeekDay (DateTime dt, boolean bForward)
	{
		// Move to nearest weekday
		switch (dt.m_nWeekday)
		{
		case 1: dt.m_nDay += (bForward) ? 1 : -2; break;
		case 7: dt.m_nDay += (bForward) ? 2 : -1; break;
		}
	}

	private String debugUnit (final short sUnit)
	{
		IndirectValue<String> result = new IndirectValue<String> ("Unknown");
		assert new Debug.AssertBlock ()
		{
			protected void run ()
			{
				switch (sUnit)
				{
				case 0: result.set ("Seconds"); break;
				case 1: result.set ("Minutes"); break;
				case 2: result.set ("Hours"); break;
				case 3: result.set ("Days"); break;
				case 4: result.set ("Weeks"); break;
				case 5: result.set ("Months"); break;
				case 6: result.set ("Quarters"); break;
				case 7: result.set ("Years"); break;
				}
			}
		}.result ();
		return result.get ();
	}
	
	/*------------------- Member Variables -----------------*/

	public boolean		  m_bAutoMin, m_bAutoMax, 
						  m_bAutoBase, m_bAutoMajor, m_bAutoMinor;

	public double		  m_dMinimum, m_dMaximum;			// Min, max (unit values)

	public short         m_sBaseUnit;						// Base unit type
	public short         m_sMajorUnit;					// Major unit type
	public short         m_sMinorUnit;					// Minor unit type

	public int           m_iBaseUnitInterval;				// Base unit interval
	public int           m_iMajorUnitInterval;			// Major unit interval
	public int           m_iMinorUnitInterval;			// Minor unit interval

	private Array	  m_baseValues = new Array<> (Value.class), m_majorValues = new Array<> (Value.class);

	// Weekend skipping for daily scaling
	private boolean             m_bSkipWeekends;
	
	private Walk                 m_walk = new Walk ();	// Walk data
	private DateTime             m_dateTime = new DateTime ();			// Helper
	private ValueFormat m_dateFormat = new ValueFormat ();		// Date format
																								
	private static final int kMinimumDate = 0;
	private static final int kMaximumDate = 2958465;
	
	/*------------------ Restricted Class ------------------*/
	
	final private class RWTimeScaleImpl 
	extends RWScaleImpl
	implements RWTimeScale
	{
		private RWTimeScaleImpl (RWBase pRWBase)
		{
			super (pRWBase);
		}

		public boolean isAutoMajorUnit ()
		{
			return m_bAutoMajor;
		}
		
		public void setMajorUnitInterval (int iMajorUnitInterval)
		{
			m_bAutoMajor = false;
			m_iMajorUnitInterval = iMajorUnitInterval;
		}
		
		public int getMajorUnitInterval ()
		{
			return m_iMajorUnitInterval;
		}
		public void setMinorUnitInterval (int iMinorUnitInterval)
		{
			m_bAutoMinor = false;
			m_iMinorUnitInterval = iMinorUnitInterval;
		}
		
		public int getMinorUnitInterval ()
		{
			return m_iMinorUnitInterval;
		}
		
		public void setMinimum (double dMinimum)
		{
			m_bAutoMin = false;
			m_dMinimum = dMinimum;
		}
		
		public void setMaximum (double dMaximum)
		{
			m_bAutoMax = false;
			m_dMaximum = dMaximum;
		}
		
		public double getMinimum ()
		{
			return m_dMinimum;
		}
		
		public double getMaximum ()
		{
			return m_dMaximum;
		}
		
		public boolean isAutoMinimum ()
		{
			return m_bAutoMin;
		}
		
		public boolean isAutoMaximum ()
		{
			return m_bAutoMax;
		}
		
		public void setBaseUnit (short sBaseUnit)
		{
			m_bAutoBase = false;
			m_sBaseUnit = sBaseUnit;
		}

		public short getBaseUnit ()
		{
			return m_sBaseUnit;
		}
		
		public boolean isAutoBaseUnit ()
		{
			return m_bAutoBase;
		}
		
		public void setMajorUnit (short sMajorUnit)
		{
			m_bAutoMajor = false;
			m_sMajorUnit = sMajorUnit;
		}
		
		public short getMajorUnit ()
		{
			return m_sMajorUnit;
		}
		
		public void setMinorUnit (short sMinorUnit)
		{
			m_bAutoMinor = false;
			m_sMinorUnit = sMinorUnit;
		}
	}

}
