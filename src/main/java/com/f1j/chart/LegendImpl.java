package com.f1j.chart;

import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

import java.util.ArrayList;

/**
Implements the public Legend interface through 
operations performed on the Location setting,
or through operations performed on the legend items.

!onlyapi
*/

public class LegendImpl extends LabelImpl implements Legend {

  Array<LegendItemImpl> m_items = new Array<LegendItemImpl>(LegendItemImpl.class);


  public Rectangle m_twipsCoordinates = new Rectangle();
  private short m_sType;
  private boolean m_bKeyAreaWide;

  /**
   * Initial value: false
   */
  private boolean m_bItemsValidated;

  /**
   * Initial value: false
   */
  public boolean m_bVisible;

  /**
   * Initial value: true
   */
  public boolean m_bVertical;

  /**
   * Initial value: the default placement for the locale
   */
  public short m_sPlacement;

  /**
   * Initial value: the default key placement for the locale
   */
  private short m_sKeyPlacement;

  
  LegendImpl(ChartImpl chart) {
    super( chart );
  }

  /**
   * Instances cannot be created through copying; copy into an existing legend with sharedCopy
   * instead.
   */
  public Mutable sharedNewInstance(CopyInfo info) {
    throw new UnsupportedOperationException();
  }

  public void sharedCopy(Const c, CopyInfo info) {
    // Throws ClassCastException unless the source is a LegendImpl. The item list and the
    // validation flag are not copied.
    LegendImpl src = (LegendImpl)c;
    m_twipsCoordinates.copy(src.m_twipsCoordinates, info);
    m_bVisible = src.m_bVisible;
    m_bVertical = src.m_bVertical;
    m_sPlacement = src.m_sPlacement;
    m_sKeyPlacement = src.m_sKeyPlacement;
    m_sType = src.m_sType;
    m_bKeyAreaWide = src.m_bKeyAreaWide;
    super.sharedCopy(c, info);
  }

  /**
   * Hides the legend.
   */
  public void delete() {
    setVisible(false);
  }



  /**
   * Finds the number of items in the legend (Can be 
   * less than or greater than the number of series 
   * in the plot).
   *
   * !apionly
   *
   * @return number of legend items
   */
  public int getItemCount() {
    return m_items.getSize();
  }


  /**
   * Gets the legend item from a legend by using the
   * legend item's legend index.  getItemCount gives
   * the range of the index.
   *
   * @param Item
   *              an integer specifying the item number
   *
   * @return the <code>LegendItem</code> at that index.
   */
  public LegendItem getItem(int Item) {
    return getItemImpl(Item);
  }


  public LegendItemImpl getItemImpl(int nItem) {
    // The range is checked only when assertions are enabled.
    assert nItem >= 0 && nItem < getItemCount();
    return m_items.getObject(nItem);
  }

  /**
   * Returns an array of names for legend items.
   *
   * @return an array of the legend labels.
   *
   */
  public String[] getNames() {
    
    assert actraceSimple("LegendImpl.getNames() - Call from API only");
    int nCount = getItemCount();
    String[] Names = new String[ nCount ];
    // One chart-wide buffer is reused for every item, so each value is turned into a String before
    // the next item is formatted.
    FormatBuffer buf = m_chart.getGlobalBuffer();
    for (int i = 0; i < nCount; i++) {
      LegendItemImpl item = getItemImpl(i);
      Names[i] = item.valueToBuffer(buf).toString();
    }
    return Names;
  }


  /**
   * Returns a <code>LEGENDPLACEMENT</code> constant
   * that specifies the legend's placement.  This
   * constant identifies where the chart draws the 
   * legend when the legend is anchored.
   *
   * @return the <code>LEGENDPLACEMENT</code> constant 
   * that specifies legend's placement.
   *
   * @see   Legend#setPlacement
   * @see   Legend#setLocation
   *
   */
  public short getPlacement() {
    return m_sPlacement;

  }


  /**
   * Returns a LegendKeyPlacement constant that specifies 
   * the legend's key placement.  This constant identifies 
   * where the chart draws the key of the legend relative 
   * to the legend text.
   *
   * @return the <code>LegendKeyPlacement</code> constant 
   * that specifies legend's key placement.
   *
   */
  public short getKeyPlacement() {
    return m_sKeyPlacement;
  }


  /**
   * Gets the size of the <code>Legend</code> in units of twips.
   *
   * !apionly
   *
   * @return the <code>m_twipsCoordinates</code> of the legend in twips
   */
  public Rectangle getTwipsCoordinates() {
    return m_twipsCoordinates;
  }


  /**
   * Returns the type of legend as a constant: 0 for a
   * conventional legend, 1 for a data point legend with
   * a <code>LegendItem</code> for each data point of the
   * first series.
   *
   * !apionly
   *
   * @return a short constant representing the 
   * type of legend.
   *
   */
  public short getType() {
    return m_sType;
  }


  /**
   * Determines whether the color key and data 
   * markers appear with the legend entries in 
   * a wide format.
   *
   * @return true if any visible legend item has a wide key
   *
   */
  public boolean isKeyAreaWide() {
    return m_bKeyAreaWide;
  }


  /**
   * Specifies whether the legend orients itself 
   * horizontally or vertically.
   *
   * !apionly
   *
   * @return true if the legend orients itself vertically.
   */
  public boolean isVertical() {
    return m_bVertical;
  }


  /**
   * Returns whether the legend is shown for a chart.
   * !apionly
   *
   * @return <code>true</code> if visible
   * 
   */
  public boolean isVisible() {
    return m_bVisible;
  }



  /**
   * Sets the location of the legend.
   *
   * @param newLoc
   *              the location containing the values to set.
   */
  public void setLocation(Location newLoc ) {
    m_location.init(newLoc);
    
    invalidate();
  }


  /**
   * Sets the placement of the legend.  An invalid
   * placement is replaced by the default placement.
   *
   * @param placement
   *              a LEGENDPLACEMENT constant which 
   *              specifies the legend's placement.
   *
   */
  public void setPlacement(short placement) {
    // An invalid placement falls back to the locale default. The orientation is recomputed and
    // listeners are notified only if the stored value actually changes.
    if (!Helpers.checkLegendPlacement(placement))
    {
      placement = getDefaultPlacement();
    }
    if (m_sPlacement != placement) {
      m_sPlacement = placement;
      checkVertical();
      invalidate();
    }
  }

  /**
   * Sets the size of the Legend in units of twips.
   *
   * @param width
   *              size of the legend width
   * @param height
   *              size of the legend height
   *
   * !apionly
   */
  public void setTwipsDimensions (int width, int height) {
    m_twipsCoordinates.setSize(width, height);
  }

  /**
   * Make the legend visible or not.
   *
   * !apionly
   */
  public void setVisible (boolean visible ) {
    
    // Only a real change has any effect. Showing the legend resets the placement to the default,
    // discarding any earlier setPlacement. Hiding it also clears the plot's legend items.
    if (m_bVisible != visible) {
      m_bVisible = visible;
      if (visible)
      {
        m_sPlacement = getDefaultPlacement();
      }
      else
      {
        clearItems();
      }
      // This forces the next validate to rebuild the item list.
      invalidateItems();
      invalidate();
    }
  }


  /**
   * Clears the font basis of the legend and its items
   * and makes the legend horizontal.
   */
  public void updateForManualSizeFromLayout()
  {
    // This forces a horizontal layout regardless of the placement, until checkVertical runs again.
    m_bVertical = false;
    clearFontBasis();
    for(int i=0, n=getItemCount();i<n;i++)
      getItemImpl(i).clearFontBasis();
  }

  /**
   * Update the legend items, so that each item view knows
   * where it is in series collection.  This can change
   * as series are added, removed or hidden.
   */
  public void validate() {
    // The item list is rebuilt only after invalidateItems has cleared the flag. Repeated calls
    // reuse the current list.
    if (!m_bItemsValidated) {
      m_items.setSize(0, false);
      ArrayList<LegendItemImpl> temp = new ArrayList<LegendItemImpl>();
      getAllLegendItems(temp);
      for (int i=0; i<temp.size(); i++) {
        addItem(temp.get(i));
      }
      m_bItemsValidated = true;
    }
  }


  /**
   * Rebuilds the candidate item list from the plot. As a side effect it recomputes m_sType and
   * resets m_bKeyAreaWide, so any caller also changes what getType and isKeyAreaWide report.
   */
  private void getAllLegendItems(ArrayList<LegendItemImpl> items) {
    PlotImpl plot = getPlot();
    int nSeries = plot.getPlottableSeriesCount();
    int nTrendLines = plot.getTrendLineCountTotal();

    // 0: normal legend, 1: data point legend
    m_sType = 0;

    // This must be cleared before addItem ORs each visible item's key width back in. Otherwise a
    // wide key from an earlier build would stay set.
    m_bKeyAreaWide = false;
    if (nSeries > 0) {
      if (m_chart.usesAxes()) {
        // With axes, a data point legend is used only for exactly one series, no trend lines, and
        // the extended feature enabled. For example, 1 series plus 1 trend line gives 2, so the
        // legend stays normal.
        if (nSeries + nTrendLines == 1 &&
            m_chart.getExtendedFeatures().isAllowLegendTypeDataPointSingleSeries() ) {

          SeriesImpl ser = plot.getFirstSeries();
          // Without varied colors, a single series gets a data point legend only if at least one
          // point differs from its series.
          if (!ser.getPlotGroupImpl().m_bVaryColors) {
            int n = ser.getActualDataPointCount();
            // If a data point has a non-series value for
            // backdrop, marker, or datalabel, then use a data point legend.
            for (int i = 0; i < n; i++) {
              DataPointImpl dp = ser.getDataPointImpl(i);
              if (dp.hasUniqueBackDrop() || dp.hasUniqueMarker() ||
                  dp.hasUniqueDataLabelType()) {
                m_sType = 1;
                break;
              }
            }
          }
          else {
            m_sType = 1;
          }

        }
      }
      else if (nSeries == 1 || plot.getFirstSeries().getPlotGroupImpl().m_bVaryColors) {
        m_sType = 1;
      }

      // m_sType is only ever set to 0 or 1 above, so case 2 is never reached. With no plottable
      // series the switch is skipped and the list stays empty.
      switch(m_sType) {
        case 1:
          SeriesImpl ser = plot.getFirstSeries();
          ser.addDataPointLegendItems(items);
          break;

        case 0:
          {
            Array<SeriesImpl> series = plot.getPlottableSeries(true);
            for (int i = 0; i < nSeries; i++) {
              series.getObject(i).addLegendItem(items);
            }
            // Trend line items are added in a second pass over the series, so every trend line
            // item comes after all series items.
            if (nTrendLines > 0) {
              // Trend line items follow all series items
              for (int i = 0; i < nSeries; i++)
                series.getObject(i).addTrendLineLegendItems(items);
            }

            // Axis items are added last, after series and trend line items.
            int nAxes = plot.getAxesCount();
            for (int i = 0; i < nAxes; i++) {
              plot.getAxesImpl(i).addLegendItems(items);
            }
            break;
          }

        case 2:
          assert false;
          break;
      }
    }
  }




  /**
   * Invisible items are dropped here and do not count toward the wide-key flag.
   */
  void addItem(LegendItemImpl v) {
    if (v.isVisible()) {
      m_bKeyAreaWide |= v.isKeyWide();
      m_items.add(v);
    }
  }


  void checkVertical() {
    // Every placement except 0 and 2 makes the legend vertical.
    m_bVertical = m_sPlacement != 2 && m_sPlacement != 0;
  }

  void clearItems() {
    
    getPlot().initLegendItems();
    m_items.clear();


  }

  short getDefaultPlacement() {
    
    return m_chart.isLocaleFamilyMiddleEastern() ? (short)4 : (short)3;
  }

  /**
   * This is the mirror of getDefaultPlacement: the two locale families swap the values 3 and 4.
   */
  short getDefaultKeyPlacement() {
    
    return m_chart.isLocaleFamilyMiddleEastern() ? (short)3 : (short)4;
  }


  void getFormatValues(FormatImpl fmt) {
    
    getFormatBackDrop(fmt);

    addFormatFont(fmt);

    for (int i = getItemCount(); i-- > 0;) {
      LegendItemImpl item = getItemImpl(i);
      if (item.hasLabel()) {
        item.getLabelImpl().addFormatFont(fmt);
      }
    }
  }



  LabelImpl getParentLabel() {
    return m_chart.m_label;
  }


  /**
   * Resets the text style, location, placement and
   * visibility of the legend.
   */
  void init() {
    super.init(false, false);

    m_textStyle.setHorizontalAlignment(1);
    m_textStyle.setVerticalAlignment(0);
    m_textStyle.setOrientationType(0);
    m_textStyle.setWordWrap(true);
    m_textStyle.setCharacterWrap(true);
    m_textStyle.setTopLineAdjustment(true);
    m_textStyle.setTextWidthKludge(false);
    m_location.setBounds(3000,2000,1000,1000);

    m_items.clear();

    m_sPlacement = getDefaultPlacement();
    m_sKeyPlacement = getDefaultKeyPlacement();
    m_bVertical = true;
    m_bVisible = false;
    // The items are rebuilt from the plot on the next validate.
    m_bItemsValidated = false;
  }


  void invalidate() {
    m_chart.fireLegendChanged( 1536 );
  }

  void invalidateItems() {
    m_bItemsValidated = false;
  }


  boolean isDefaultPlacement() {
    return m_sPlacement == getDefaultPlacement();
  }

  
  /***
   * Remove the item from the legend items collection.  If the collection
   * is now empty then set the legend to not-visible and remove other items
   * owned by the plot.
   * @param item the item to remove
   */
  void removeItem(LegendItemImpl item) {
    
    m_items.remove(item);
    if (getItemCount() == 0) {
      // Unlike setVisible, this fires no change event and does not reset the placement.
      m_bVisible = false; // set invisible without invalidating
      clearItems();
    }
  }


  void setAutoLayout(boolean bAuto) {
    m_location.setAuto(bAuto);
    // Orientation depends only on the placement and is recomputed here.
    checkVertical();
  }

  void setFormatValues(FormatImpl fmt) {
    
    setFormatBackDrop(fmt);
    setFormatFont(fmt);
    getPlot().setFormatLegendItems(fmt);
  }

  void updateData() {
    invalidateItems();
  }






   public RWLegend getRWLegend(RWBase base) {
      return new RWLegendImpl(base);
   }



   private final class RWLegendImpl extends RWChartElementImpl implements RWLegend {
      private RWLegendImpl(RWBase base) {
	 super(LegendImpl.this, base);
      }

      public void setPlacement(short placement) {
	 LegendImpl.this.setPlacement(placement);
      }
      public short getPlacement() {
	 return LegendImpl.this.getPlacement();
      }
      public void setVisible(boolean visible) {
	 // This writes the field directly, bypassing the placement reset, the clearing of items and
	 // the invalidation done by setVisible.
	 LegendImpl.this.m_bVisible = visible;
      }
      public boolean isVisible() {
	 return LegendImpl.this.m_bVisible;
      }

      public ArrayList<RWLegendItem> getLegendItems() {
	 ArrayList<LegendItemImpl> items = new ArrayList<LegendItemImpl>();
	 // This builds a fresh list and leaves m_items untouched, but it still overwrites m_sType.
	 // m_bKeyAreaWide is restored afterwards.
	 boolean bKeyAreaWide = m_bKeyAreaWide;
	 getAllLegendItems(items);
	 m_bKeyAreaWide = bKeyAreaWide;
	 ArrayList<RWLegendItem> rwItems = new ArrayList<RWLegendItem>();
	 for (int i=0; i<items.size(); i++) {
	    LegendItemImpl item = items.get(i);
	    rwItems.add(item.getRWLegendItem(this));
	 }
	 return rwItems;
      }


      public void setExcel2007ShapePropertiesDefaults() {
        getFill().setTransparent();
        getPen().setTransparent();
      }
   }


}
