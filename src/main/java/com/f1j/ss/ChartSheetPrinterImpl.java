package com.f1j.ss;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;

/**
 * Prints a chart sheet as a single page, so the page range passed to print is not used.
 */
public class ChartSheetPrinterImpl implements SheetPrinter
{
    public ChartSheetPrinterImpl(BookPrinter bookPrinter, ChartGraphicImpl chartGraphicImpl)
    {
        m_bookPrinter = bookPrinter;
        m_sheet = chartGraphicImpl.getSheet();
        m_chart = chartGraphicImpl.getChart();
        // The painter is bound to the chart view that the model holds at construction time.
        m_painter = new com.f1j.chart.Painter(m_chart, chartGraphicImpl.getChartModel().getChartView());
    }

    // to acquire the lock of the chart.
    public void getLock()         {m_chart.getLock();}
    // to release the lock of the chart.
    public void releaseLock()     {m_chart.releaseLock();}
    // This method returns the associated Sheet.
    public Sheet getSheet()       {return m_sheet;}
    // Stub.
    public void calculatePageCount(DC dc) {}
    // Returns the number of pages to be printed.
    public int getPageCount()     {return 1;}
    // Returns the associated PrintInfo object.
    public com.f1j.mvc.PrintInfo getPrintInfo() {return m_chart.getPrintInfo();}
    // Returns true if page to be printed is a Chart(Graph) Sheet.  False otherwise.
    public boolean isChartSheet() {return true;}

    // Prints the chart into the printable area of the page
    public int print(DC dc,
			int startPageNumber,
			int endPageNumber)
    {
        // The chart stays locked for the whole print, and the lock is released in finally even if
        // drawing throws.
        getLock();
        try
        {
            com.f1j.chart.PrintInfo printInfo = m_chart.getPrintInfo();

            // Calculate our printable rectangle on the page.  Our printable rectangle
            // is the printable page area minus the left, right, top and bottom margins -
            // all in twips

            int topMargin = BookPrinter.convertPointstoTwips(m_bookPrinter.getTopMargin());
            int leftMargin = BookPrinter.convertPointstoTwips(m_bookPrinter.getLeftMargin());
            // Margins are subtracted in points before conversion. For example, 612 printable minus
            // 72 and 72 gives 468 points, which is 9360 twips.
            int widthToPrint = BookPrinter.convertPointstoTwips(
                                    m_bookPrinter.getPrintableWidth() -
                                    m_bookPrinter.getLeftMargin() -
                                    m_bookPrinter.getRightMargin());
            int heightToPrint = BookPrinter.convertPointstoTwips(
                                    m_bookPrinter.getPrintableHeight() -
                                    m_bookPrinter.getTopMargin() -
                                    m_bookPrinter.getBottomMargin());

            // When the margins leave no area, nothing is drawn; 0 is returned either way.
            if (widthToPrint > 0 && heightToPrint > 0)
            {
                int newWidth;
                int newHeight;
                boolean centerHorizontally, centerVertically;

                // Set some variables based on the chart print size property:
                //   newWidth          - new width to be used
                //   newHeight         - new height to be used
                //   centerHorizontally - if true, the chart image is horizontally
                //                       centered on the page
                //   centerVertically   - if true, the chart image is vertically
                //                       centered on the page

                switch (printInfo.m_sPrintSize)
                {
                case 2:
                    Point ptTemp = new Point(widthToPrint, heightToPrint);
                    Rectangle twipsCoord = m_chart.getTwipsCoordinates();
                    // ptTemp is adjusted in place to the largest size within the printable area
                    // that keeps the chart's aspect ratio.
                    Rectangle.getAspectDimensions(ptTemp, twipsCoord.width, twipsCoord.height);
                    newWidth = ptTemp.x;
                    newHeight = ptTemp.y;
                    centerHorizontally = centerVertically = true;
                    break;
                case 3:
                    // Fills the whole printable area without centering.
                    newWidth = widthToPrint;
                    newHeight = heightToPrint;
                    centerHorizontally = centerVertically = false;
                    break;
                default:
                    // The chart's own size, clipped to the printable area; centering follows the
                    // print info flags.
                    twipsCoord = m_chart.getTwipsCoordinates();
                    newWidth = Math.min(widthToPrint, twipsCoord.width);
                    newHeight = Math.min(heightToPrint, twipsCoord.height);
                    centerHorizontally = printInfo.m_bHCenter;
                    centerVertically = printInfo.m_bVCenter;
                    break;
                }

                // adjust width, height and margins as necessary
                if (centerHorizontally)
                    leftMargin += (widthToPrint - newWidth) / 2;
                // For example, an area 10000 twips wide and a chart 6000 wide add 2000 to the
                // margin.
                if (centerVertically)
                    topMargin += (heightToPrint - newHeight) / 2;

                dc.setViewportOrg(twips2DeviceX(dc, leftMargin), twips2DeviceY(dc, topMargin));
                // Everything is invalidated so the whole chart is redrawn at the new size.
                m_painter.invalidateAll();
                m_painter.setSize(twips2DeviceX(dc, newWidth), twips2DeviceY(dc, newHeight));
                m_painter.draw(dc);
            }
            else
                assert(false): "com.f1j.chart.Printer found no size to print to";
        }
        finally
        {
            releaseLock();
        }

        return 0;
    }

    private int twips2DeviceX(DC dc, int xTwips)
    {
        double actualPixelsX = dc.getActualPixelsX();

        // 1440 twips per inch
        return (int)(xTwips * actualPixelsX / 1440.0 + 0.5);
    }

    private int twips2DeviceY(DC dc, int yTwips)
    {
        double actualPixelsY = dc.getActualPixelsY();

        // 1440 twips per inch
        return (int)(yTwips * actualPixelsY / 1440.0 + 0.5);
    }

    private com.f1j.ss.BookPrinter      m_bookPrinter;
    private com.f1j.ss.SheetImpl        m_sheet;
    private com.f1j.chart.Chart         m_chart;
    private com.f1j.chart.Painter       m_painter;
}
