/*
 * Holds one chart group: a chart type code, the series drawn with that type against one set of
 * axes, and the type's options such as stacking, gap ratios, bubble size, pie angle, doughnut hole
 * and opacity. The uses... predicates work out from the type code which features the group allows,
 * and the do... methods pair a stored flag with those predicates. That is why a flag can be set
 * yet have no effect. Setters change state only when the value differs, then ask the owning plot,
 * reached through m_axes, to invalidate. The inner API class validates arguments and runs each
 * call under the chart lock, while RWPlotGroupImpl gives a read/write view that mostly works on
 * the fields directly.
 */
package com.f1j.chart;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.drawing.RWShapeProperties;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.ObjConst;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;

public class PlotGroupImpl extends SharedObj implements PlotGroup
	{
	/**
	 * Chart type code. toString names the codes: 0 Column, 1 Line, 2 Area, 3 Step, 4 Bar, 6 Pie, 7
	 * Doughnut, 8 Scatter, 9 Bubble, 10 pie of pie/bar of pie, 11 Radar, 12 RadarArea, 13 Surface.
	 * Every is... and uses... predicate tests these values.
	 */
	private short m_sType;

	/**
	 * Series of this group. The array is re-sorted after addSeries and setDisplayOrder, so an
	 * index into it reflects the sorted order, not the insertion order.
	 */
	private Array m_series;

	/**
	 * Only the requested value; doStack makes it take effect only for types where usesStacking
	 * holds.
	 */
	public boolean m_bStacked;
	/**
	 * Percent also implies stacking in doStack, so either flag alone turns stacking on.
	 */
	public boolean m_bPercent;
	/**
	 * Takes effect only through doVaryColors, which also requires usesVaryColors.
	 */
	public boolean m_bVaryColors;
	public boolean m_bRadarAxisLabels;
	public boolean m_bSurfaceFill;

	/**
	 * init() sets 100. For type 10, the RW gap width goes to the pie-of-pie gap ratio instead of
	 * this field.
	 */
	public int m_iXGapRatio;
	/**
	 * init() sets 0; the RW view's overlap reads and writes this field.
	 */
	public int m_iBarGapRatio;
	public int m_iBubbleSize;
	public int m_iStartAngle;
	public int m_iDoughnutPercent;
	public boolean m_bPieWeighting;
	/**
	 * Built from getPlot(), so m_axes must already be assigned when the constructor creates it.
	 */
	public PlotLineImpl m_seriesLines;
	public PieBopPopImpl m_boppop;
	public StockOptionsImpl m_stock;
	private AxesImpl m_axes;
	/**
	 * The value -1 means the default width; doFixedPieWidth is true for any other value.
	 */
	public int m_iFixedPieWidth;
	public int m_iMaxPieShrinkPercent;
	/**
	 * Created lazily by getAPI; sharedCopy does not copy it, so a copy builds its own wrapper.
	 */
	private API m_api;
	public float m_fOpacity;

	/**
	 * Only the structure is built here; option defaults such as the gap ratios and opacity are
	 * assigned later by init().
	 */
	PlotGroupImpl( AxesImpl axes )
		{
		// Must come first, because getPlot() on the next lines goes through m_axes.
		m_axes = axes;
        m_series = new Array<>( SeriesImpl.class );
        m_seriesLines = new PlotLineImpl ( getPlot ());
        m_boppop = new PieBopPopImpl(this);
        m_stock = new StockOptionsImpl(this);
 		}

	/**
	 * Creates the locked wrapper on first use and returns that same instance afterward.
	 */
	public ChartGroup getAPI()
		{
		if( m_api == null )
			m_api = new API();
		return m_api;
		}

	public short getType ()
		{
		return m_sType;
		}

	public void setType ( short val )
		{
		// a plot group never holds the combination type
		assert val != 5;
		m_sType = val;
		}


	// orders plot groups by their chart type
	public int compare( Const aConst )
		{
		PlotGroupImpl aPlotGroup = ( PlotGroupImpl ) aConst;
		short sType = aPlotGroup.getType();
		if( sType != m_sType )
			{
			// The switch is on the other group's type. For example, this Line against an Area
			// gives 1, because isStep is false, so Line sorts after Area. This Step against a
			// Column gives -1, because isAreaOrStep holds.
			switch( sType )
				{
				case 0:
					return isAreaOrStep() ? -1 : 1;
				case 1:
					return -1;
				case 2:
					return isStep() ? -1 : 1;
				case 3:
					return 1;
				}
			}
		return 0;
		}

	/**
	 * The copy constructor only passes to SharedObj; the field values are transferred by
	 * sharedCopy.
	 */
	public Mutable sharedNewInstance( CopyInfo info ) {

		return new PlotGroupImpl( this, info );
	}

	protected PlotGroupImpl( PlotGroupImpl copy, CopyInfo info ) {
		super( copy, info );
 	}

	/**
	 * Primitive options are copied by value. The three sub-objects are cloned through aInfo, so
	 * the copy does not share them with the source.
	 */
	protected void sharedCopy(Const aSrc, CopyInfo aInfo) {
		final PlotGroupImpl rc = ( PlotGroupImpl ) aSrc;

		m_sType = rc.m_sType;
		m_bStacked = rc.m_bStacked;
		m_bPercent = rc.m_bPercent;
		m_bVaryColors = rc.m_bVaryColors;
		m_bRadarAxisLabels = rc.m_bRadarAxisLabels;
		m_bSurfaceFill = rc.m_bSurfaceFill;
		m_bPieWeighting = rc.m_bPieWeighting;
		m_iXGapRatio = rc.m_iXGapRatio;
		m_iBarGapRatio = rc.m_iBarGapRatio;
		m_iBubbleSize = rc.m_iBubbleSize;
		m_iStartAngle = rc.m_iStartAngle;
		m_iDoughnutPercent = rc.m_iDoughnutPercent;
		m_iFixedPieWidth = rc.m_iFixedPieWidth;
		m_iMaxPieShrinkPercent = rc.m_iMaxPieShrinkPercent;
		m_fOpacity = rc.m_fOpacity;

		m_seriesLines = Helpers.clone( rc.m_seriesLines, aInfo );
		m_boppop = Helpers.clone( rc.m_boppop, aInfo );
		m_stock = Helpers.clone( rc.m_stock, aInfo );

		// Series and axes are resolved only after the base class copy has run.
		super.sharedCopy(aSrc, aInfo);

		// The series array is shallow-cloned through aInfo, and m_axes becomes the destination
		// copy's counterpart of the source's axes.
		m_series = Helpers.shallowClone( rc.m_series, aInfo );
		m_axes = Helpers.getDstCopy( rc.m_axes, aInfo );
		}


  /**
   * The series is back-linked to this group and the group's Y plot values are invalidated before
   * re-sorting. As a result, the new series' index afterward need not be the last.
   */
  public void addSeries ( SeriesImpl aSeries )
	{
    m_series.add ( aSeries );
	aSeries.setPlotGroup( this );
    invalidatePlotValues( false );
	m_series.sort();
	}

  public boolean do3Dimensional ()
  	{
    return( getPlot().do3Dimensional ());
  	}

  /**
   * True for any stored width except -1.
   */
  public boolean doFixedPieWidth ()
  	{
  	return !isDefaultFixedPieWidth();
  	}

  /**
   * Percent is ignored for types without stacking. A pie with m_bPercent set gives false.
   */
  public boolean doPercent ()
  	{
  	return( m_bPercent && usesStacking () );
  	}

  /**
   * For example, a column group with m_bPercent true and m_bStacked false stacks; a scatter group
   * never does.
   */
  public boolean doStack ()
  	{
  	return ( m_bStacked || m_bPercent ) && usesStacking ();
  	}

  public boolean doStockOptions ()
  	{
  	return m_stock.isStockOptions() && usesStockOptions ();
  	}

  /**
   * All three must hold: the chart's extended features allow true interpolation, the plot's
   * m_sEmptyValuesType is 2, and the type is line, area or step.
   */
  public boolean doTrueInterpolation ()
  	{
    return getChart ().getExtendedFeatures (). isAllowTrueInterpolation ()&& 		getPlot (). m_sEmptyValuesType == 2 && usesTrueInterpolation ();
  	}

  public int getAxesIndex ()
  	{
	return m_axes.getIndex();
	}

 public int getBarGapRatio ()
  	{
    return m_iBarGapRatio;
  	}

  public int getBubbleSize ()
  	{
	return m_iBubbleSize;
	}

  public int getBOPPOPGapRatio ()
  	{
	return m_boppop.getGapRatio ();
	}

  public int getBOPPOPSizePercent ()
  	{
	return m_boppop.getSizePercent ();
	}

  public int getBOPPOPSplitPercent ()
  	{
	return m_boppop.getSplitPercent ();
	}

  public int getBOPPOPSplitPosition ()
  	{
	return m_boppop.getSplitPosition ();
	}

  public short getBOPPOPSplitType ()
  	{
	return m_boppop.getSplitType ();
 	}

  public double getBOPPOPSplitValue ()
  	{
	return m_boppop.getSplitValue();
 	}

  /**
   * Each entry is getIndex() of the series at that sorted position. With no series the array is
   * empty.
   */
  public int[] getDisplayOrder()
  	{
	int[] aResult;
 	int Num = getSeriesCount();
	aResult = new int[Num];
	for(int t = 0; t < Num; ++t)
		aResult[t] = getSeriesImpl( t ).getIndex();
	return aResult;
  	}

  public int getDoughnutPercent ()
  	{
	return m_iDoughnutPercent;
	}

  public int getFixedPieWidth()
  	{
	return m_iFixedPieWidth;
	}

  /**
   * Position of this group in its axes' plot-group array; removeSeries treats -1 from find as "not
   * found".
   */
  public int getIndex ()
  	{
    return( m_axes.getPlotGroupArray().find ( this ));
  	}

  public int getMaxPieShrinkPercent ()
  	{
  	return m_iMaxPieShrinkPercent;
 	}

  public float getOpacity()
  	{
    return( m_fOpacity );
  	}

  /**
   * Starts from the full count and subtracts one per hidden series. For example, four series with
   * one hidden gives 3.
   */
  public int getPlottableSeriesCount()
  	{
	int iCnt = getSeriesCount();
	int iResult = iCnt;
	for ( int t = 0; t < iCnt; ++t )
		{
		if ( !getSeriesImpl( t ).m_bVisible )
			--iResult;
		}
	return iResult;
	}

  public Series getPlottableSeries( int aIndex )
  	{
  	return getPlottableSeriesImpl( aIndex );
  	}

  // maps an index among visible series to the index among all series
  public SeriesImpl getPlottableSeriesImpl( int aIndex )
  	{
	// The search bound grows by one for every hidden series met at or before it, so it ends on the
	// aIndex-th visible series. For example, visibility [shown, hidden, shown, shown] with aIndex
	// 1: t=1 is hidden, so the bound becomes 2, and series 2 is returned. aIndex must be below
	// getPlottableSeriesCount().
	int iCnt = aIndex;
	for ( int t = 0; t <= iCnt; ++t )
		{
		if( !getSeriesImpl( t ).m_bVisible )
			++iCnt;
		}
	return getSeriesImpl( iCnt );
	}

  public Array getSeriesArray()
  	{
    return( m_series );
  	}

  public int getSeriesCount()
  	{
    return m_series.getSize();
  	}

  public Series getSeries(int aIndex)
  	{
  	return getSeriesImpl(aIndex);
  	}
  
  public SeriesImpl getSeriesImpl( int aIndex )
  	{
    return ( SeriesImpl ) m_series.getObject( aIndex );
  	}

  public Line getSeriesLines ()
  	{
	return m_seriesLines;
	}

  public int getStartAngle()
  	{
    return m_iStartAngle;
  	}

  public Line getStockDropLines()
  	{
    return m_stock.m_dropLines;
  	}

  public Line getStockHighLowLines()
  	{
    return m_stock.m_highLowLines;
  	}

  public BackDrop getStockUpBars()
  	{
    return m_stock.m_upBars;
  	}

  public BackDrop getStockDownBars()
  	{
    return m_stock.m_downBars;
  	}

  public int getXGapRatio ()
  	{
  	return m_iXGapRatio;
 	}

  /**
   * Line or area; contrast isAreaOrStep, which is area or step.
   */
  public final boolean isAreaOrLine ()
  	{
  	return m_sType == 1 || m_sType == 2;
  	}

  /**
   * compare relies on this to put area and step groups ahead of column groups.
   */
  public final boolean isAreaOrStep ()
  	{
    return( m_sType == 2 || m_sType == 3 );
  	}

  public boolean isSeriesEmpty ()
  	{
    return( m_series.isEmpty() );
  	}


  public final boolean isBopPop ()
  	{
	return m_sType == 10;
	}

	public boolean isBOPPOPAutoSplit ()
  		{
		return m_boppop.isAutoSplit ();
		}

  public boolean isBOPPOPSplitCustom(int i)
  	{
    return( m_boppop.isSplitCustom( i ));
  	}

	public boolean isBOPPOPTypeBar()
  		{
		return m_boppop.isBarOfPie();
		}

  public final boolean isBubble ()
  	{
    return m_sType == 9;
  	}

  public final boolean isColumn ()
  	{
    return m_sType == 0;
  	}

  public final boolean isColumnOrBar ()
  	{
    return( m_sType == 0 || m_sType == 4 );
  	}

  public final boolean isDoughnut ()
  	{
    return m_sType == 7;
  	}

  public final boolean isLine ()
  	{
    return m_sType == 1;
  	}

  public boolean isLine2D ()
  	{
    return( isLine() && !do3Dimensional());
  	}

	public boolean isPercent()
  	{
		return m_bPercent;
 	}

  public final boolean isPie ()
  	{
    return m_sType == 6;
  	}


	public boolean isPieWeighting()
		{
	  	return m_bPieWeighting;
		}

	public final boolean isRadar ()
		{
    	return m_sType == 11;
		}

	public final boolean isRadarArea ()
		{
    	return m_sType == 12;
		}

	public boolean isRadarAxisLabels()
		{
	    return m_bRadarAxisLabels;
		}

	public final boolean isScatter ()
		{
    	return m_sType == 8;
		}

	public final boolean isStep ()
		{
    	return m_sType == 3;
		}

	public final boolean isSurface ()
  		{
    	return m_sType == 13;
  		}
  	public boolean isSurfaceFill()
		{
  		return m_bSurfaceFill;
		}

	 public boolean isStacked()
  	{
		return m_bStacked;
	 }

  /**
   * A column group with exactly one series.
   */
  public boolean isStockColumn ()
  	{
    return isColumn () && getSeriesCount() == 1;
  	}

	/**
	 * Requires a line group on axes index 0 with two to four series, and no series line set; any
	 * series whose line is not null makes it false.
	 */
	public boolean isStockLine()
		{
		int iCnt = getSeriesCount();
		if( isLine() && getAxesIndex() == 0 && iCnt > 1 && iCnt < 5 )
			{
			for ( int t = 0; t < iCnt; ++t )
				{
				if( !getSeriesImpl( t ).m_backDrop.m_line.isNull() )
					return false;
				}
			return true;
			}
		return false;
		}

  public boolean isStockOpenCloseBarsVisible()
  	{
    return m_stock.isOpenCloseBarsVisible();
  	}

  public boolean isVaryColors ()
		{
    return m_bVaryColors;
  	}
  
  public boolean isXValueScale()
  	{
    return m_axes.isXValueScale ();
  	}

  /**
   * Absent series give false, with nothing invalidated. Deleting one entry keeps the rest in
   * sorted order, so no re-sort is needed.
   */
  public boolean removeSeries ( SeriesImpl aSeries )
  	{
    int iPos = m_series.find( aSeries );
    if( iPos != -1 )
		{
		m_series.delete( iPos, 1 );
		m_series.shrink();
		invalidatePlotValues( false );
		return true;
		}
	return false;
  	}

  /**
   * Same pattern for the numeric setters below: an equal value is a no-op; otherwise the plot is
   * invalidated with needplotvalues false.
   */
  public void setBarGapRatio( int aBarGapRatio )
  	{
    if( m_iBarGapRatio != aBarGapRatio )
		{
		m_iBarGapRatio = aBarGapRatio;
		invalidate( false );
		}
	}

  /**
   * The pie-of-pie setters delegate to m_boppop; no invalidation is requested here.
   */
  public void setBOPPOPGapRatio ( int aGapRatio )
  	{
	m_boppop.setGapRatio( aGapRatio );
	}

  public void setBOPPOPSizePercent ( int aSizePercent )
  	{
	m_boppop.setSizePercent( aSizePercent );
	}

  public void setBOPPOPSplitCustom(int index, boolean custom)
  	{
  	m_boppop.setSplitCustom( index, custom );
  	}

  public void setBOPPOPSplitPercent ( int aSplitPercent )
  	{
	m_boppop.setSplitPercent( aSplitPercent );
	}

  public void setBOPPOPSplitPosition(int index, boolean value)
  	{
  	m_boppop.setSplitPosition( index, value );
 	}

  public void setBOPPOPSplitType(short aSplitType)
  	{
  	m_boppop.setSplitType( aSplitType );
 	}

  public void setBOPPOPSplitValue( double aSplitValue )
  	{
	m_boppop.setSplitValue( aSplitValue );
 	}

  public void setBOPPOPTypeBar( boolean boppop )
  	{
	m_boppop.setBarOfPie( boppop );
 	}

  public void setBubbleSize( int aBubbleSize )
  	{
	if( m_iBubbleSize != aBubbleSize )
		{
		m_iBubbleSize = aBubbleSize;
		invalidate( false );
		}
   	}

  /**
   * aOrderArray lists series IDs in the wanted order and must have one entry per series of this
   * group. The slots that this group's series now hold in the plot-wide series array are
   * reassigned, in order, to the listed series.
   */
  public void setDisplayOrder(int[] aOrderArray)
  {
    int iCnt = getSeriesCount ();
    assert aOrderArray.length == iCnt;

    PlotImpl aParentPlot = getPlot ();

    int[] aCurrentOrder = new int[ iCnt ];
    Array aNewOrder = new Array<>( SeriesImpl.class );
    aNewOrder.setSize( iCnt, true );

    // First pass: record each series' current display slot and resolve the new series for that
    // position by ID. Every slot number therefore comes from the order before any write.
    for ( int aSeriesId=0; aSeriesId < iCnt; aSeriesId++)
    {
      aCurrentOrder[ aSeriesId ] = getSeriesImpl ( aSeriesId )
 	      . getDisplayOrder ();
      aNewOrder.setObject( aSeriesId, aParentPlot.getSeriesImplFromID( aOrderArray[ aSeriesId ]));
    }

    boolean aHasChanged = false;

    // Second pass: write each resolved series into the slot recorded for that position. For
    // example, current slots [2, 5] with order [B, A] put B in slot 2 and A in slot 5.
    for ( int aSeriesId=0; aSeriesId < iCnt ; aSeriesId++)
    {
      int aCurrentDisplayOrder = aCurrentOrder[ aSeriesId ];
      Object oSeries = aNewOrder.getObject( aSeriesId );

      Array aCurrentSeriesArray = aParentPlot.getSeriesArray ();

      // A reference comparison; a slot that already holds the right series is left untouched and
      // does not count as a change.
      if ( aCurrentSeriesArray.getObject( aCurrentDisplayOrder ) != oSeries )
      {
        aCurrentSeriesArray.setObject( aCurrentDisplayOrder, oSeries );
        aHasChanged = true;
      }
    }

    // Legend refresh and invalidation happen only when at least one slot changed.
    if ( aHasChanged )
    {
// Runs only when assertions are enabled.
assert actraceSimple( "com.f1j.chart.PlotImpl - Series order has changed" );

		// m_series is re-sorted after the plot-wide array was rewritten.
		m_series.sort();

      updateLegend ();

    	invalidatePlotValues( false );
	    invalidateAll( true );
    }
  }


  public void setDoughnutPercent( int aDoughnutPercent)
  	{
	if( m_iDoughnutPercent != aDoughnutPercent )
		{
		m_iDoughnutPercent = aDoughnutPercent;
		invalidate( false );
		}
	}


  public void setOpacity( float aOpacity )
  	{
	if( m_fOpacity != aOpacity )
		{
		m_fOpacity = aOpacity;
		invalidate( false );
		}
  	}

  /**
   * Percent and stacked go through updateStacking instead of invalidate, because stacking also
   * affects data validation, trend lines and the legend.
   */
  public void setPercent( boolean aPercent )
  	{
	if( m_bPercent != aPercent )
		{
		m_bPercent = aPercent;
		updateStacking();
		}
	}

  public void setPieWeighting( boolean weighted )
  	{
  	if( m_bPieWeighting != weighted )
  		{
    	m_bPieWeighting = weighted;
    	invalidate( false );
  		}
  	}

  /**
   * Radar labels, surface fill and the X gap ratio invalidate with needplotvalues true, unlike the
   * other simple setters.
   */
  public void setRadarAxisLabels( boolean aLabels )
  	{
	if( m_bRadarAxisLabels != aLabels )
		{
		m_bRadarAxisLabels = aLabels;
		invalidate( true );
		}
  	}

  public void setStacked( boolean aStacked )
  	{
	if( m_bStacked != aStacked )
		{
		m_bStacked = aStacked;
		updateStacking();
		}
  	}

  public void setStartAngle( int aAng )
  	{
	if( m_iStartAngle != aAng )
		{
		m_iStartAngle = aAng;
		invalidate( false );
		}
	}

  public void setStockOpenCloseBarsVisible(boolean aShow)
  	{
    m_stock.setOpenCloseBarsVisible( aShow );
  	}

  public void setSurfaceFill( boolean aFill )
		{
		if( m_bSurfaceFill != aFill )
			{
			m_bSurfaceFill = aFill;
			invalidate( true );
			}
		}

	/**
	 * Refreshes the legend before invalidating the whole plot.
	 */
	public void setVaryColors( boolean individual )
		{
		if( m_bVaryColors != individual )
			{
			m_bVaryColors = individual;
			updateLegend();
			invalidateAll( true );
			}
		}
	

   public void setXGapRatio ( int aGapRatio )
	   {
		   if( m_iXGapRatio != aGapRatio )
			   {
			   m_iXGapRatio = aGapRatio;
			   invalidate( true );
			   }
	   }

	/**
	 * The detailed text is built only inside an assert block. With assertions disabled, the result
	 * keeps the initial super.toString() value.
	 */
	public String toString()
		{
		final IndirectValue result = new IndirectValue( super.toString() );
		assert new Debug.AssertBlock()
				{
				protected void run()
					{
					String strType = "Unknown";
					switch( PlotGroupImpl.this.getType() )
						{
						case 0:
							strType = "Column";
							break;
						case 1:
							strType = "Line";
							break;
						case 2:
							strType = "Area";
							break;
						case 4:
							strType = "Bar";
							break;
						case 6:
							strType = "Pie";
							break;
						case 7:
							strType = "Doughnut";
							break;
						case 3:
							strType = "Step";
							break;
						case 10:
							strType = "Pie of Pie/Bar of Pie";
							break;
						case 8:
							strType = "Scatter";
							break;
						case 11:
							strType = "Radar";
							break;
						case 12:
							strType = "RadarArea";
							break;
						case 9:
							strType = "Bubble";
							break;
						// Listed even though setType asserts against 5.
						case 5:
							strType = "Combination";
							break;
						case 13:
  		        	    	strType = "Surface" ;
  		        	    	break;
  		        	    }
						String str = "PlotGroup - " + strType;

						str += "\r\n\tplotgroup=" + PlotGroupImpl.super.toString();

						str += "\r\n\tplotgroupindex=" + getIndex();

						str += "\r\n\taxes=" + m_axes;
						str += "\r\n\taxesindex=" + getAxesIndex();

						str += "\r\n\tstacked=" + m_bStacked;
						str += "\r\n\tpercent=" + m_bPercent;
						str += "\r\n\tvarycolors=" + m_bVaryColors;
						str += "\r\n\tradaraxislabels=" + m_bRadarAxisLabels;
						str += "\r\n\tsurfacefill=" + m_bSurfaceFill;
						str += "\r\n\txgapratio=" + m_iXGapRatio;
						str += "\r\n\tbargapratio=" + m_iBarGapRatio;

						for ( int t = 0; t < getSeriesCount(); ++t )
							str += "\r\n\t" + getSeriesImpl( t ).toString();
						result.set( str );
						}
				}.result();
		return ( String ) result.get();
		}


 	/**
 	 * Always true for type 10. Otherwise it needs a stacked or percent 2D column/bar group on a
 	 * category X axis. For example, a 2D stacked bar gives true, and the same bar in 3D gives
 	 * false.
 	 */
 	public boolean usesSeriesLines()
		{
		if ( isBopPop() )
			return true;
		else
			return ( m_bStacked || m_bPercent ) && isColumnOrBar() && !do3Dimensional() && !isXValueScale();
		}


  /**
   * False for pie, doughnut and type 10; every other type, polar ones included, counts as using
   * axes.
   */
  public final boolean usesAxes ()
  	{
    return( !isDoughnut () && !isPie () && !isBopPop ()
  		  );
  	}

  public final boolean usesAxesCartesian ()
 	{
    return( usesAxes () && !usesAxesPolar () );
  	}

  public final boolean usesAxesPolar()
  	{
    return isRadar () || isRadarArea ();
   	}

  /**
   * Y error bars (isX false) need a 2D cartesian group; X error bars also need an X value scale.
   * For example, a 2D line on a category axis gives false for X and true for Y.
   */
  public boolean usesErrorBars( boolean isX )
  	{
	return( usesAxesCartesian() && !do3Dimensional () && ( !isX || isXValueScale() ));
  	}

  /**
   * Scatter, radar and 2D line groups.
   */
  public boolean usesLineDisplay()
  	{
    return( isScatter() || isRadar() || isLine2D() );
  	}

  public final boolean usesSecondaryDataPointValues()
  {
    return( isBopPop ());
  }



	/**
	 * Also gates doPercent and doStack, so stacking flags on any other type have no effect.
	 */
	public boolean usesStacking ()
		{
		return isColumnOrBar () || isAreaOrStep() || isLine2D();
		}

	public boolean usesStockOptions()
		{
		return isLine2D();
		}

	public boolean usesTrendLines ()
		{
		// Stacked groups never use trend lines; this is why updateStacking calls checkTrendLines.
		return usesAxesCartesian () && !do3Dimensional () && !doStack();
		}

	public boolean usesTrueInterpolation ()
		{
		return( isAreaOrStep () || isLine ());
		}

	/**
	 * Axis-less types always qualify. Axis types qualify only with exactly one series and not as a
	 * surface.
	 */
	public boolean usesVaryColors()
		{
		return !usesAxes() || ( getSeriesCount() == 1 && !isSurface() );
		}


	public final boolean usesSizePlotValues()
		{
		return isBubble();
		}

    public final boolean usesY2PlotValues()
    	{
		return isAreaOrStep() || isColumnOrBar();
		}

    public final boolean usesSplitStackedValues()
    	{
    	return isColumnOrBar();
    	}

	/**
	 * Per type code, whether empty data values take part, mostly decided by the plot's
	 * m_sEmptyValuesType. For area, step and radar area, only the numeric-value query (aNumValue
	 * true) depends on it; otherwise it is true.
	 */
	boolean usesEmptyValues( boolean aNumValue )
  			{
			switch ( m_sType )
				{
				case 0:
				case 4:
				case 8:
				case 9:
				case 11:
					return getPlot().m_sEmptyValuesType == 1;

				// Lines also use empty values when true interpolation, stacking or 3D applies.
				case 1:
					return getPlot().m_sEmptyValuesType == 1
						   || doTrueInterpolation()
						   || doStack()
						   || do3Dimensional();

				case 2:
				case 3:
				case 12:
					return aNumValue ? getPlot().m_sEmptyValuesType == 1 : true;

				case 6:
				case 7:
				case 10:
					return true;

				case 13:
					return true;

				// Unknown codes, including 5, assert in debug runs and give false.
				default:
					assert false;
					return false;
				}
			}




	/**
	 * X and Y are checked separately, so a group can lose X error bars while keeping Y ones.
	 */
	void checkErrorBars ()
		{
		if ( !usesErrorBars( true ))
			{
			for ( int t = getSeriesCount(); t-- > 0;)
				getSeriesImpl( t ).clearErrorBars( true );
			}
		if( !usesErrorBars( false ))
			{
			for ( int t = getSeriesCount(); t-- > 0;)
				getSeriesImpl( t ).clearErrorBars( false );
			}
		}

	/**
	 * Clears trend lines on every series once the group stops allowing them, for example after
	 * stacking is turned on.
	 */
	void checkTrendLines ()
		{
		if( !usesTrendLines())
			{
			for ( int t = getSeriesCount(); t-- > 0;)
				getSeriesImpl( t ).clearTrendLines();
			}
		}

	final PlotImpl getPlot()
		{
		return m_axes.getPlot();
		}

	final ChartImpl getChart()
		{
		return getPlot().m_chart;
		}


	/**
	 * Starts from Helpers.initLimit(min) and folds in, for each series, its plot-value X extent,
	 * trend-line limit and error-bar limit. With no series the seed value is returned unchanged.
	 */
	double getXValueLimit( boolean min, boolean checkVisible )
		{
		double xLimit = Helpers.initLimit( min );

		for ( int yCnt = getSeriesCount(); yCnt-- > 0;)
			{
			SeriesImpl s = getSeriesImpl( yCnt );
			double v;
			v = min ? s.m_plotValues.getMinX( checkVisible ) : s.m_plotValues.getMaxX( checkVisible );
			xLimit = min ? Math.min( xLimit, v ) : Math.max( xLimit, v );
			v = s.getTrendLineLimit( min, false );
			xLimit = min ? Math.min( xLimit, v ) : Math.max( xLimit, v );
			v = s.getErrorBarsLimit( min, false );
			xLimit = min ? Math.min( xLimit, v ) : Math.max( xLimit, v );
			}
		return xLimit;
		}

	/**
	 * Same folding as getXValueLimit, on the Y side of plot values, trend lines and error bars.
	 */
	double getYValueLimit( boolean min, boolean checkVisible )
		{
		double yLimit = Helpers.initLimit( min );

		for ( int yCnt = getSeriesCount(); yCnt-- > 0;)
			{
			SeriesImpl s = getSeriesImpl( yCnt );
			double v;
			v = min ? s.m_plotValues.getMinY( checkVisible ) : s.m_plotValues.getMaxY( checkVisible );
			yLimit = min ? Math.min( yLimit, v ) : Math.max( yLimit, v );
			v = s.getTrendLineLimit( min, true );
			yLimit = min ? Math.min( yLimit, v ) : Math.max( yLimit, v );
			v = s.getErrorBarsLimit( min, true );
			yLimit = min ? Math.min( yLimit, v ) : Math.max( yLimit, v );
			}
		return yLimit;
		}

	/**
	 * Scans every data point of every series, hidden ones included, using absolute size values.
	 */
	double getSizeValueLimit( boolean isMin )
		{
		double limit = Helpers.initLimit( isMin );

		for ( int t = getSeriesCount(); t-- > 0;)
			{
			SeriesImpl s = getSeriesImpl( t );
			int n = s.getDataPointCount();
			for ( int u = 0; u < n; ++u )
				{
				double val = s.getDataPointImpl( u ).getSizeValueAbsolute();
				limit = isMin ? Math.min( val, limit ) : Math.max( val, limit );
				}
			}
		return limit;
		}

	/**
	 * Sums over visible series that have a point at index. For example, visible series giving 3
	 * and 2 plus a hidden one giving 5 total 5.
	 */
	double getAbsoluteCategoryTotal( int index )
		{
		double sum = 0.0;

		for ( int x = getSeriesCount(); x-- > 0;)
			{
			SeriesImpl s = getSeriesImpl( x );
			if ( s.m_bVisible && s.hasDataPoint( index ) )
					sum += s.getDataPointImpl( index ).getYValueAbsolute();
			}
		return sum;
		}

	/**
	 * Sets option defaults and resets the three sub-objects; the type code and series are not
	 * touched.
	 */
	void init()
		{
		m_bPieWeighting = false;
		m_bVaryColors = false;
		m_bPercent = false;
		m_bStacked = false;
		m_bSurfaceFill = true;
		m_bRadarAxisLabels = true;

		m_iXGapRatio = 100;
		m_iBarGapRatio = 0;
		m_iBubbleSize = 100;
		m_iStartAngle = 0;
		m_iDoughnutPercent = 50;
		m_iFixedPieWidth = -1;
		m_iMaxPieShrinkPercent = 35;
		m_fOpacity = 1.0f;

		m_seriesLines.init();
		m_boppop.init();
		m_stock.init();
		}

	void invalidate(boolean needplotvalues)
		{
		getPlot().invalidate( needplotvalues );
		}
	void invalidateAll(boolean needplotvalues)
		{
		getPlot().invalidateAll( needplotvalues);
		}

	/**
	 * The xValue flag is passed unchanged to every series.
	 */
	void invalidatePlotValues( boolean xValue )
		{
		int iCnt = getSeriesCount();
		for ( int t = 0; t < iCnt; ++t )
			getSeriesImpl( t ).invalidatePlotValues( xValue );
		}

	/**
	 * Stacked area or step groups use absolute Y values in 3D, or in 2D when negative stacked 2D
	 * area values are not allowed. For example, a 2D stacked area with that feature on gives
	 * false.
	 */
	boolean doAbsoluteYValue()
		{
		return doStack() && isAreaOrStep() &&
			   ( do3Dimensional() || !getChart().getExtendedFeatures().isAllowNegativeStacked2DAreaValues() );
		}


	void updateLegend()
		{
		getPlot().updateLegend();
		}

	/**
	 * Marks the chart's data source for validation, drops trend lines that stacking now forbids,
	 * refreshes the legend, then invalidates everything with plot values.
	 */
	void updateStacking()
  		{
		getChart().m_bDataSourceNeedsValidated = true;
		checkTrendLines();
		updateLegend();
		invalidateAll( true );
  		}

	/**
	 * The stored flag counts only where usesVaryColors allows it.
	 */
	boolean doVaryColors()
		{
		return m_bVaryColors && usesVaryColors();
		}

	boolean isDefaultFixedPieWidth()
		{
		return m_iFixedPieWidth == -1;
		}


	final AxesImpl getAxes()
		{
		return m_axes;
		}

	// public chart group interface; every call runs under the chart lock
	public class API implements ChartGroup {

		/**
		 * Same shape for every member below: take the chart lock, delegate, and release in
		 * finally, so an exception from the delegate still releases the lock.
		 */
		public int getBarGapRatio() {
			getLock();
			try {
				return PlotGroupImpl.this.getBarGapRatio();
			} finally {
				releaseLock();
			}
		}

		public int getBopPopGapRatio() {
			getLock();
			try {
				return PlotGroupImpl.this.getBOPPOPGapRatio();
			} finally {
				releaseLock();
			}
		}

		public int getBopPopSizePercent() {
			getLock();
			try {
				return PlotGroupImpl.this.getBOPPOPSizePercent();
			} finally {
				releaseLock();
			}
		}

		public int getBopPopSplitPercent() {
			getLock();
			try {
				return PlotGroupImpl.this.getBOPPOPSplitPercent();
			} finally {
				releaseLock();
			}
		}

		public int getBopPopSplitPosition() {
			getLock();
			try {
				return PlotGroupImpl.this.getBOPPOPSplitPosition();
			} finally {
				releaseLock();
			}
		}

		public short getBopPopSplitType() {
			getLock();
			try {
				return PlotGroupImpl.this.getBOPPOPSplitType();
			} finally {
				releaseLock();
			}
		}

		public double getBopPopSplitValue() {
			getLock();
			try {
				return PlotGroupImpl.this.getBOPPOPSplitValue();
			} finally {
				releaseLock();
			}
		}

		public int getBubbleSize() {
			getLock();
			try {
				return PlotGroupImpl.this.getBubbleSize();
			} finally {
				releaseLock();
			}
		}

		public int[] getDisplayOrder() {
			getLock();
			try {
				return PlotGroupImpl.this.getDisplayOrder();
			} finally {
				releaseLock();
			}
		}

		public int getDoughnutPercent() {
			getLock();
			try {
				return PlotGroupImpl.this.getDoughnutPercent();
			} finally {
				releaseLock();
			}
		}

		public int getStartAngle() {
			getLock();
			try {
				return PlotGroupImpl.this.getStartAngle();
			} finally {
				releaseLock();
			}
		}

		public int getXGapRatio() {
			getLock();
			try {
				return PlotGroupImpl.this.getXGapRatio();
			} finally {
				releaseLock();
			}
		}

		public boolean isBopPopAutoSplit() {
			getLock();
			try {
				return PlotGroupImpl.this.isBOPPOPAutoSplit();
			} finally {
				releaseLock();
			}
		}

		public boolean isBopPopSplitCustom(int index) throws F1Exception {
			getLock();
			try {
				return PlotGroupImpl.this.isBOPPOPSplitCustom( index );
			} finally {
				releaseLock();
			}
		}

		public boolean isBopPopTypeBar() {
			getLock();
			try {
				return PlotGroupImpl.this.isBOPPOPTypeBar();
			} finally {
				releaseLock();
			}
		}

		public boolean isDropLinesVisible() {
			getLock();
			try {
				return PlotGroupImpl.this.getStockDropLines().isVisible();
			} finally {
				releaseLock();
			}
		}

		public boolean isHighLowLinesVisible() {
			getLock();
			try {
				return PlotGroupImpl.this.getStockHighLowLines().isVisible();
			} finally {
				releaseLock();
			}
		}

		public boolean isOpenCloseBarsVisible() {
			getLock();
			try {
				return PlotGroupImpl.this.isStockOpenCloseBarsVisible();
			} finally {
				releaseLock();
			}
		}

		public boolean isPercent() {
			getLock();
			try {
				return PlotGroupImpl.this.isPercent();
			} finally {
				releaseLock();
			}
		}

		public boolean isPiesWeighted() {
			getLock();
			try {
				return PlotGroupImpl.this.isPieWeighting();
			} finally {
				releaseLock();
			}
		}

		public boolean isRadarCategoryLabelsVisible() {
			getLock();
			try {
				return PlotGroupImpl.this.isRadarAxisLabels();
			} finally {
				releaseLock();
			}
		}

		public boolean isSeriesLinesVisible() {
			getLock();
			try {
				return PlotGroupImpl.this.getSeriesLines().isVisible();
			} finally {
				releaseLock();
			}
		}

		public boolean isStacked() {
			getLock();
			try {
				return PlotGroupImpl.this.isStacked();
			} finally {
				releaseLock();
			}
		}

		public boolean isVaryColors() {
			getLock();
			try {
				return PlotGroupImpl.this.isVaryColors();
			} finally {
				releaseLock();
			}
		}

		/**
		 * The argument is checked before the lock is taken, so a bad value throws without locking.
		 */
		public void setBarGapRatio(int value) throws F1Exception {
			if ( !Helpers.checkBarGapRatio( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setBarGapRatio( value );
			} finally {
				releaseLock();
			}
		}

		public void setBopPopGapRatio(int value) throws F1Exception {
			if ( !Helpers.checkBOPGapRatio( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setBOPPOPGapRatio( value );
			} finally {
				releaseLock();
			}
		}

		public void setBopPopSizePercent(int value) throws F1Exception {
			if ( !Helpers.checkBOPSizePercent( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setBOPPOPSizePercent( value );
			} finally {
				releaseLock();
			}
		}

		/**
		 * No argument check here, unlike the split percent and split position setters.
		 */
		public void setBopPopSplitCustom(int index, boolean custom) throws F1Exception {
			getLock();
			try {
				PlotGroupImpl.this.setBOPPOPSplitCustom( index, custom );
			} finally {
				releaseLock();
			}
		}

		public void setBopPopSplitPercent(int value) throws F1Exception {
			if ( !Helpers.checkBOPSplitPercent( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setBOPPOPSplitPercent( value );
			} finally {
				releaseLock();
			}
		}

		/**
		 * Only the index is checked; the boolean needs none.
		 */
		public void setBopPopSplitPosition(int index, boolean value) throws F1Exception {
			if ( !Helpers.checkBOPSplitPosition( index ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setBOPPOPSplitPosition( index, value );
			} finally {
				releaseLock();
			}
		}

		public void setBopPopSplitType(short value) throws F1Exception {
			if ( !Helpers.checkBOPSplitType( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setBOPPOPSplitType( value );
			} finally {
				releaseLock();
			}
		}

		public void setBopPopSplitValue(double value) {
			getLock();
			try {
				PlotGroupImpl.this.setBOPPOPSplitValue( value );
			} finally {
				releaseLock();
			}
		}

		public void setBopPopTypeBar(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.setBOPPOPTypeBar( option );
			} finally {
				releaseLock();
			}
		}

		public void setBubbleSize(int value) throws F1Exception {
			if ( !Helpers.checkBubbleSize( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setBubbleSize( value );
			} finally {
				releaseLock();
			}
		}

		/**
		 * No check here; the inner method asserts that the length matches the series count.
		 */
		public void setDisplayOrder(int[] order) {
			getLock();
			try {
				PlotGroupImpl.this.setDisplayOrder( order );
			} finally {
				releaseLock();
			}
		}

		public void setDoughnutPercent(int value) throws F1Exception {
			if ( !Helpers.checkDoughnutPercent( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setDoughnutPercent( value );
			} finally {
				releaseLock();
			}
		}

		public void setDropLinesVisible(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.getStockDropLines().setVisible( option );
			} finally {
				releaseLock();
			}
		}

		public void setHighLowLinesVisible(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.getStockHighLowLines().setVisible( option );
			} finally {
				releaseLock();
			}
		}

		public void setOpenCloseBarsVisible(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.setStockOpenCloseBarsVisible( option );
			} finally {
				releaseLock();
			}
		}

		public void setPercent(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.setPercent( option );
			} finally {
				releaseLock();
			}
		}

		public void setPiesWeighted(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.setPieWeighting( option );
			} finally {
				releaseLock();
			}
		}

		public void setSeriesLinesVisible(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.getSeriesLines().setVisible( option );
			} finally {
				releaseLock();
			}
		}

		public void setStacked(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.setStacked( option );
			} finally {
				releaseLock();
			}
		}

		public void setStartAngle(int value) throws F1Exception {
			if ( !Helpers.checkStartAngle( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setStartAngle( value );
			} finally {
				releaseLock();
			}
		}

		public void setRadarCategoryLabelsVisible(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.setRadarAxisLabels( option );
			} finally {
				releaseLock();
			}
		}

		public void setVaryColors(boolean option) {
			getLock();
			try {
				PlotGroupImpl.this.setVaryColors( option );
			} finally {
				releaseLock();
			}
		}

		public void setXGapRatio(int value) throws F1Exception {
			if ( !Helpers.checkXGapRatio( value ) )
				ObjConst.throwF1BadArgument();
			getLock();
			try {
				PlotGroupImpl.this.setXGapRatio( value );
			} finally {
				releaseLock();
			}
		}

		public boolean usesErrorBars(boolean isX) {
			getLock();
			try {
				return PlotGroupImpl.this.usesErrorBars( isX );
			} finally {
				releaseLock();
			}
		}

		public boolean usesTrendLines() {
			getLock();
			try {
				return PlotGroupImpl.this.usesTrendLines();
			} finally {
				releaseLock();
			}
		}

		public boolean usesVaryColors() {
			getLock();
			try {
				return PlotGroupImpl.this.usesVaryColors();
			} finally {
				releaseLock();
			}
		}

		/**
		 * Resolved through getChart on each call, so the lock belongs to the chart that owns the
		 * group at that moment.
		 */
		public void getLock() {
			PlotGroupImpl.this.getChart().getLock();
		}

		public void releaseLock() {
			PlotGroupImpl.this.getChart().releaseLock();
		}
	}

	/**
	 * Read/write view over this group. Many of its setters assign fields directly, with no
	 * invalidation or legend update, unlike the outer setters.
	 */
	private final class RWPlotGroupImpl extends RWBase implements RWPlotGroup {

		/**
		 * Private; instances come only from getRWPlotGroup.
		 */
		private RWPlotGroupImpl( RWBase rwBase ) {
			super( rwBase );
		}

		private PlotGroupImpl getPlotGroup() {
			return PlotGroupImpl.this;
		}

		public short getType() {
			return PlotGroupImpl.this.getType();
		}

		public void setType(short type) {
			PlotGroupImpl.this.setType( type );
		}

		/**
		 * Type 10 routes the gap to the pie-of-pie gap ratio; every other type sets the X gap
		 * ratio, which invalidates on change.
		 */
		public void setGapWidth(int gap) {

			if ( PlotGroupImpl.this.m_sType == 10 ) {

				PlotGroupImpl.this.setBOPPOPGapRatio( gap);
			}
			else
				PlotGroupImpl.this.setXGapRatio ( gap );
		}

		public int getGapWidth() {
			if ( PlotGroupImpl.this.m_sType == 10 )
				return PlotGroupImpl.this.getBOPPOPGapRatio ();
			else
				return PlotGroupImpl.this.getXGapRatio ();
		}

		public void setStacked(boolean option)
		{
			PlotGroupImpl.this.setStacked (option);
		}

		public boolean isStacked()
		{
			return PlotGroupImpl.this.isStacked ();
		}

		/**
		 * Stored only when the plot is 3D; otherwise the option is dropped.
		 */
		public void setClustered(boolean option)
		{
			PlotImpl plot = PlotGroupImpl.this.getPlot ();
			if ( plot.do3Dimensional () )
				plot.m_threed.m_bClustered = option;
		}

		/**
		 * Reports true unless the plot is 3D and the chart uses 3D clustering, in which case the
		 * plot's 3D setting decides.
		 */
		public boolean isClustered()
		{
			PlotImpl plot = PlotGroupImpl.this.getPlot ();
			if ( plot.do3Dimensional () && plot.m_chart.uses3DClustering ())
				return PlotGroupImpl.this.getPlot ().m_threed.doClustered ();

			return true;
		}

		public void setPercent(boolean option)
		{
			PlotGroupImpl.this.setPercent (option);
		}

		public boolean isPercent()
		{
			return PlotGroupImpl.this.isPercent ();
		}

		public RWAxes getAxes() {
			return PlotGroupImpl.this.getAxes ().getRWAxes ( this );
		}

		public int getSeriesCount() {
			return PlotGroupImpl.this.getSeriesCount();
		}

		public RWSeries getSeries( int i ) {

			return PlotGroupImpl.this.getSeriesImpl ( i ).getRWSeries ( this );
		}

		public void set3D(boolean option) {
			PlotGroupImpl.this.getPlot().check3Dimensional( option );
		}

		public boolean is3D() {
			return PlotGroupImpl.this.getPlot().do3Dimensional();
		}

		public void addSeries ( RWSeries series )
		{
			PlotGroupImpl.this.addSeries(SeriesImpl.fromRWSeries(series));
		}

		/**
		 * Replaces the axes reference only; getIndex and getPlot then go through the new axes.
		 */
		public void setAxes( RWAxes axes ) {
			PlotGroupImpl.this.m_axes = AxesImpl.fromRWAxes ( axes );
		}

		/**
		 * Assigns the field directly, without the legend update and invalidation of the outer
		 * setVaryColors.
		 */
		public void setVaryColors(boolean option) {

			PlotGroupImpl.this.m_bVaryColors = option;
		}

		public boolean isVaryColors() {

			return PlotGroupImpl.this.m_bVaryColors;
		}

		public RWLine getDropLines() {
			return PlotGroupImpl.this.m_stock.m_dropLines.getRWLine( this );
		}

		/**
		 * The gap depth lives in the plot's 3D settings, so it is shared by every group of the
		 * plot; a 3D plot is asserted.
		 */
		public void setGapDepth(int gap) {
			PlotImpl plot = PlotGroupImpl.this.getPlot();
			assert plot.do3Dimensional ();
			plot.m_threed.m_iZGapRatio = gap;
		}

		public int getGapDepth() {

			PlotImpl plot = PlotGroupImpl.this.getPlot();
			assert plot.do3Dimensional ();
			return plot.m_threed.m_iZGapRatio;
		}

		public RWLine getSeriesLines() {
			return PlotGroupImpl.this.m_seriesLines.getRWLine( this );
		}

		public void setOverlap(int value) {

			PlotGroupImpl.this.m_iBarGapRatio = value;
		}

		public int getOverlap() {
			return PlotGroupImpl.this.m_iBarGapRatio;
		}

		public void setBubbleScale(int value) {

			PlotGroupImpl.this.m_iBubbleSize = value;
		}

		public int getBubbleScale() {
			return PlotGroupImpl.this.m_iBubbleSize;
		}

		public void setFirstSliceAngle(int value) {

			PlotGroupImpl.this.m_iStartAngle = value;
		}

		public int getFirstSliceAngle() {
			return PlotGroupImpl.this.m_iStartAngle;
		}

		public void setHoleSize(int value) {

			PlotGroupImpl.this.m_iDoughnutPercent = value;
		}

		public int getHoleSize() {
			return PlotGroupImpl.this.m_iDoughnutPercent;
		}

		public RWLine getHighLowLines() {
			return PlotGroupImpl.this.m_stock.m_highLowLines.getRWLine( this );
		}

		public void setUpDownBarsVisible(boolean option) {

			PlotGroupImpl.this.setStockOpenCloseBarsVisible( option );
		}

		public boolean isUpDownBarsVisible() {
			return PlotGroupImpl.this.isStockOpenCloseBarsVisible();
		}


		/**
		 * Marks the point at index of the first series as a secondary value, so the group needs at
		 * least one series; this only ever sets true.
		 */
		public void setCustomSplit(int index) {
			PlotGroupImpl.this.getSeriesImpl(0).getDataPointImpl(index).m_bSecondaryValue = true;
		}

		public boolean isCustomSplit(int index) {
			return PlotGroupImpl.this.getSeriesImpl(0).getDataPointImpl(index).m_bSecondaryValue;
		}

		public void setBarOfPie(boolean option) {
			PlotGroupImpl.this.m_boppop.m_bBarOfPie = option;
		}

		public boolean isBarOfPie() {

		 	return PlotGroupImpl.this.m_boppop.m_bBarOfPie;
		}

		public void setSecondPieSize(int value) {
			PlotGroupImpl.this.m_boppop.m_iSizePercent = value;
		}

		public int getSecondPieSize() {

			return PlotGroupImpl.this.m_boppop.m_iSizePercent;
		}

		/**
		 * Choosing a split type also turns auto-split off.
		 */
		public void setSplitType(short value) {
			PlotGroupImpl.this.m_boppop.m_sSplitType = value;
			PlotGroupImpl.this.m_boppop.m_bAutoSplit = false;
		}

		public short getSplitType() {
			return PlotGroupImpl.this.m_boppop.m_sSplitType;
		}

		public void setSplitValue(double value) {
			PlotGroupImpl.this.m_boppop.m_dSplitValue = value;
		}

		public double getSplitValue() {
			return PlotGroupImpl.this.m_boppop.m_dSplitValue;
		}

		public void setSplitPercent(int value) {
			PlotGroupImpl.this.m_boppop.m_iSplitPercent = value;
		}

		public int getSplitPercent() {

			return PlotGroupImpl.this.m_boppop.m_iSplitPercent;
		}

		public void setSplitPosition(int value) {
			PlotGroupImpl.this.m_boppop.m_iSplitPosition = value;
		}

		public int getSplitPosition() {

			return PlotGroupImpl.this.m_boppop.m_iSplitPosition;
		}

		public void setAutoSplit(boolean option) {
			PlotGroupImpl.this.m_boppop.m_bAutoSplit = option;
		}

		public boolean isAutoSplit() {
			return PlotGroupImpl.this.m_boppop.m_bAutoSplit;
		}

		/**
		 * Sets every series line to none; isStock tests series lines with isNull.
		 */
		public void setStock() {

			int nCnt = PlotGroupImpl.this.getSeriesCount();
			for ( int t = 0; t < nCnt; ++t )
				PlotGroupImpl.this.getSeriesImpl( t ).m_backDrop.m_line.setNone();
		}

		/**
		 * Like isStockLine, but gated by doStockOptions instead of the axes index. For example,
		 * three series with no lines gives true, and five gives false.
		 */
		public boolean isStock() {

			if( PlotGroupImpl.this.doStockOptions() )
			{
				int nCnt = getSeriesCount();
				if ( nCnt > 1 && nCnt < 5 )
					{
					for ( int t = 0; t < nCnt; ++t )
						if( !PlotGroupImpl.this.getSeriesImpl( t ).m_backDrop.m_line.isNull() )
							return false;
					return true;
					}
			}
			return false;
		}


		public RWShapeProperties getUpBars()
		{
			return PlotGroupImpl.this.m_stock.m_upBars.getRWShapeProperties( this );
		}

		public RWShapeProperties getDownBars()
		{
			return PlotGroupImpl.this.m_stock.m_downBars.getRWShapeProperties( this );
		}

		/**
		 * Applies a default gap width of 150 through setGapWidth, so type 10 receives it as the
		 * pie-of-pie gap ratio.
		 */
		public void setExcel2007Defaults() {

			setGapWidth(150);
		}
	}

	/**
	 * Works only on views made by getRWPlotGroup; any other RWPlotGroup implementation fails the
	 * cast with ClassCastException.
	 */
	static PlotGroupImpl fromRWPlotGroup(RWPlotGroup group) {

		RWPlotGroupImpl impl = (RWPlotGroupImpl) group;
		return impl.getPlotGroup();
	}

	/**
	 * A new view is created on every call.
	 */
	public RWPlotGroup getRWPlotGroup(RWBase rw) {
		return new RWPlotGroupImpl( rw );
	}
	}
