/*
 * Reads the chart part of a BIFF stream record by record: read() calls m_br.readChartRecord in a
 * loop and dispatches on the record type until the EOF record, writing each record's fields into
 * the chart model reached through m_chart, m_plot, m_chartGraphic and m_palette. read() keeps
 * local cursors such as axisImpl, fill, lineStyle, marker, location and the label targets. Earlier
 * records set them, later format records apply to them, and End records clear most of them. Series
 * being read are held in BifSeries objects, which join m_bifSeriesArray when connected. Later
 * plot-group and all-series format records reach every connected series whose chart format index
 * matches. As an EscherReaderClient the class answers drawing callbacks mostly by delegating to
 * the book reader.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.AxesImpl;
import com.f1j.chart.AxisImpl;
import com.f1j.chart.BackDropImpl;
import com.f1j.chart.CategoryScaleImpl;
import com.f1j.chart.ClientAnchorImpl;
import com.f1j.chart.DataLabelImpl;
import com.f1j.chart.DataLabelStyleImpl;
import com.f1j.chart.DataPointImpl;
import com.f1j.chart.ErrorBarImpl;
import com.f1j.chart.Fill;
import com.f1j.chart.LabelImpl;
import com.f1j.chart.LegendImpl;
import com.f1j.chart.LegendItemImpl;
import com.f1j.chart.LineImpl;
import com.f1j.chart.LineStyle;
import com.f1j.chart.Location;
import com.f1j.chart.Marker;
import com.f1j.chart.OpenCloseBarImpl;
import com.f1j.chart.PieBopPopImpl;
import com.f1j.chart.PlotGroupImpl;
import com.f1j.chart.SeriesImpl;
import com.f1j.chart.SeriesScaleImpl;
import com.f1j.chart.StockOptionsImpl;
import com.f1j.chart.ThreedImpl;
import com.f1j.chart.TimeScaleImpl;
import com.f1j.chart.TitleImpl;
import com.f1j.chart.TrendLineImpl;
import com.f1j.chart.ValueScaleImpl;
import com.f1j.chart.YAxisImpl;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.EscherReader;
import com.f1j.drawing.EscherReaderClient;
import com.f1j.drawing.Image;
import com.f1j.drawing.PropertyContainer;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.FontBasis;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.Rectangle;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.ObjectArray;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;

//**************************************************************************
// BifChartReader - Reads the chart portion of a BIFF file
//
// The records are read in the order in which they appear in the file.
//**************************************************************************
class BifChartReader extends BifChart implements EscherReaderClient {

	// logger for this class
	private final static Logger s_logger = new Logger();


	//***********************************************************************
	// Data Members
	//***********************************************************************

	private BifBookReader m_br;
	/**
	 * Connected series in connection order; a series' position here is also its slot in the plot's
	 * series array, because connectSeriesToPlot runs just before the add.
	 */
	private ObjectArray m_bifSeriesArray;
	/**
	 * Type of the first plot group made by createPlotGroup; -1 means none has been made yet, and
	 * the field is not assigned again afterwards.
	 */
	private short m_sLastPlotGroupType;
	/**
	 * Built on first use by getEscherReader, so charts without gel frame records never create one.
	 */
	private EscherReader m_escherReader;

	//=======================================================================
	BifChartReader(ChartGraphicImpl chartGraphic, BifBookReader br, boolean bIsSheet) {
		// m_bBiff8 and m_bExcel are set here from the book reader and steer field sizes and value
		// conversions in every record handler below.
		super(chartGraphic, bIsSheet);
		m_br = br;
		m_bBiff8 = (m_br.getBiffVersion() >= 8);
		m_bExcel = !m_br.isF1File();

		// Holds BifSeries objects only, added by BifSeries.connect.
		m_bifSeriesArray = new ObjectArray(BifSeries.class);
		// No plot group seen yet, so the first createPlotGroup call sets the chart type directly.
		m_sLastPlotGroupType = -1;
	}

	//-----------------------------------------------------------------------
	//
	public Object getFileRecoveryCookie() {
		// EscherReaderClient callbacks delegate to the book reader, which owns the stream and its
		// state.
		return m_br.getFileRecoveryCookie();
	}

	//-----------------------------------------------------------------------
	//
	public BasicLocaleInfo getBasicLocaleInfo() {
		return m_br.getBasicLocaleInfo();
	}


	//-----------------------------------------------------------------------
	//
	public int getMoreBytes(Object cookie) throws Exception {
		return m_br.getMoreBytes(cookie);
	}

	//-----------------------------------------------------------------------
	//
	public void initDrawingClient(DrawingClient client, com.f1j.drawing.DrawingImpl drawingImpl) {
		// Chart drawings need no client setup, so the callback does nothing.
		return;
	}

	//-----------------------------------------------------------------------
	//
	public ClientAnchor readClientAnchor(Object cookie,
										 byte buf[], int nBuf,
										 int nlen)
	throws Exception {
		// The anchor needs 18 bytes: a 2-byte flag word followed by four 4-byte coordinates;
		// shorter data goes to throwCorruptFile.
		if (nlen < 18){
			m_br.throwCorruptFile();
		}

		ClientAnchorImpl ca = new ClientAnchorImpl();
		// Bit value 2 of the flag word sets m_bDontSize.
		ca.m_bDontSize	= (m_br.getInt(buf, nBuf, 2) & 2) != 0;

		// Coordinates follow the flag word; with nBuf = 10, left is read at 12, top at 16, right
		// at 20 and bottom at 24, ending at byte 27.
		nBuf += 2;
		ca.left				= m_br.getInt(buf, nBuf, 4);
		ca.top				= m_br.getInt(buf, nBuf+4, 4);
		ca.right			= m_br.getInt(buf, nBuf+8, 4);
		ca.bottom			= m_br.getInt(buf, nBuf+12, 4);

		return ca;
	}

	//-----------------------------------------------------------------------
	//
	public ShapeImpl readClientData(Object cookie,
								ShapeImpl shape,
								byte buf[], int nBuf,
								int nlen)
	throws Exception {

		// Client data and text boxes inside chart drawings are handled exactly as on sheets.
		return m_br.readClientData(cookie, shape, buf, nBuf, nlen);
	}

	//-----------------------------------------------------------------------
	//
	public void readClientTextbox(Object cookie,
								  ShapeImpl shape,
								  byte buf[], int nBuf,
								  int nlen)
	throws Exception {

		m_br.readClientTextbox(cookie, shape, buf, nBuf, nlen);
	}

	//-----------------------------------------------------------------------
	//
	private EscherReader getEscherReader() {
		if (m_escherReader == null){
			// Wraps the book's Escher reader with this object as client, so client-data and anchor
			// callbacks come back to this class.
			m_escherReader = new EscherReader(m_br.getEscherReader(), this);
		}

		return m_escherReader;
	}

	//-----------------------------------------------------------------------
	// Convert a color index value from the input file to a palette color
	// index value.
	//
	private int fixClr(int c, int autoValue){
		// autoValue is the index used when the file marks the color automatic; the callers here
		// pass 64 for lines, text and marker foregrounds and 65 for fills and marker backgrounds.
		return m_br.fixClr(c, autoValue);
	}

	//-----------------------------------------------------------------------
	//
	private int fixLineStyle(int style){
		// Excel files convert every style through excelToPenStyle; F1 files convert through
		// f1jToPenStyle, except 255, which passes through unchanged.
		if (m_bExcel){
			return LineStyle.excelToPenStyle(style);
		}
		else if (style != 255){
			return LineStyle.f1jToPenStyle(style);
		}
		return style;
	}

	//-----------------------------------------------------------------------
	//
	private int fixLineWeight(int weight){
		// Weights use the converter of the file's origin, with no pass-through value.
		if (m_bExcel){
			return LineStyle.excelToPenWeight(weight);
		}

		return LineStyle.f1jToPenWeight(weight);
	}

	//-----------------------------------------------------------------------
	// 255 is stored as 91, angles above 90 become negative angles
	//
	private int fixOrientationValue(int angle){

		// Values 0 to 90 are unchanged; 255 becomes 91 and larger angles become 90 minus the
		// angle, so 135 becomes -45 and 180 becomes -90.
		if (angle == 255){
			angle = 91;
		}
		else if (angle > 90){
			angle = 90 - angle;
		}

		return angle;
	}

	//-----------------------------------------------------------------------
	//
	private short fixTimeScaleUnit(short unit){
		// Only Excel unit codes are remapped: 0, 1 and 2 become 3, 5 and 7; any other code, and
		// every F1 code, is returned as read.
		if (m_bExcel){
			switch (unit){
				case 0:
					return 3;

				case 1:
					return 5;

				case 2:
					return 7;
			}
		}

		return unit;
	}

	//-----------------------------------------------------------------------
	//
	private double fixTimeScaleValue(double value, short baseUnit){
		// F1 files already store date numbers; Excel files store counts in the base unit that are
		// turned into date numbers here for months and years, while other base units are returned
		// unchanged.
		if (!m_bExcel){
			return value;
		}
		else{
			switch (baseUnit){
				case 1:{ // MONTH unit - convert from month since 1900
					// to date number.
					DateTime dateTime = new DateTime();
					// Month value v means month v%12+1 of year v/12+1900 on day 1, so v = 25 gives
					// month 2 of year 1900+2.
					dateTime.setDate((int)(value%12) + 1, 1,
									 (int)(value/12) + 1900);
					dateTime.dateToNumber();
					value = dateTime.m_nNumber;
					break;
				}

				case 2:{ // YEAR unit - convert from year minus 1900 to number
					DateTime dateTime = new DateTime();
					// Year value v means the first day of the first month of year v+1900.
					dateTime.setDate(1, 1,
						(int)(value+1900));
					dateTime.dateToNumber();
					value = dateTime.m_nNumber;
					break;
				}
			}
		}

		return value;
	}

	//-----------------------------------------------------------------------
	//
	private double int2FixedPoint(int xi){
		// The int is read as an unsigned 16.16 fixed-point number: 0x00018000 gives 98304/65536 =
		// 1.5, and a negative int such as 0xFFFF0000 gives 65535.0 rather than a negative value.
		return (double)((long)xi & 0xFFFFFFFFL)/(double)(0x10000);
	}

	//-----------------------------------------------------------------------
	//
	private int readRGB()
	throws Exception {
		// Reads straight from the book reader's buffer at its current position; checkBuf(4) is
		// called before those reads.
		byte[] buf = m_br.m_buf_seeJavaDoc;
		int nBuf = m_br.m_nBuf_seeJavaDoc;
		m_br.checkBuf(4);

		// The first three bytes are red, green and blue, packed as 0xRRGGBB, so bytes 12 34 56
		// give 0x123456.
		int rgb = ((buf[nBuf] & 0xFF)<<16) |
					((buf[nBuf + 1] & 0xFF)<<8) |
					((buf[nBuf + 2] & 0xFF));

		// Advances past all four bytes, so the fourth byte is skipped.
		m_br.m_nBuf_seeJavaDoc += 4;
		return rgb;
	}

	//=======================================================================
	//
	void read()
	throws
	Exception {

		// Dispatches each chart record until EOF. Format records such as line, area, marker, text
		// and font act on whichever cursor an earlier record set, so the record order in the
		// stream drives where each format lands.
		assert Debug.actraceSimple("Reading chart located on sheet named " +
				m_chartGraphic.getSheet().getName());

		// Cursors for the object that following format records apply to; End records reset most of
		// them, while axesImpl, plotGroupImpl, backDropImpl, location and baseDataLabelImpl
		// survive an End.
		DataLabelImpl	baseDataLabelImpl = null;
		DataLabelImpl	dataLabelImpl = null;
		DataPointImpl	dataPointImpl = null;
		AxesImpl		axesImpl = null;
		AxisImpl		axisImpl = null;
		BackDropImpl	backDropImpl = null;
		LabelImpl		defaultLabelImpl = null;
		LegendImpl		legendImpl = null;
		LegendItemImpl	legendItemImpl = null;
		PlotGroupImpl	plotGroupImpl = null;
		Marker			marker = null;
		Location		location = null;
		Fill			fill = null;
		LineStyle		lineStyle = null;
		// Series whose records are being read; set by the Series record and dropped when an End
		// brings the depth back to 1.
		BifSeries		curBifSeries = null;
		// Link formula saved by a LinkedData record for the next ObjectLink, which consumes it and
		// clears it.
		CalcFormula		formula = null;

		// Series text read outside a series, held for the next ObjectLink, which clears it.
		String			seriesText = null;

		// Index from the latest Chart format record; plot groups and all-series formats are
		// matched against the index each series was connected with.
		short 			chartFormatIndex = 0;

		// Vary-colors flag from the Chart format record, passed to plot groups made before the
		// next End clears it.
		boolean			bVaryColors = false;

		// which object the current format records apply to
		boolean			isPoint = false;
		// At most one of these three flags is true, chosen by the latest DataFormat record and
		// cleared at End.
		boolean			isSeries = false;
		boolean			isAllSeries = false;

		// Manual plot area flag from Sheet properties; the Axis parent record uses it to aim the
		// next Pos record at the plot area.
		boolean				bManualPlotArea			= false;
		// Text records build data labels only while this is true; a DefaultText record turns it
		// off until the next End.
		boolean 			bUseDataLabel  			= true;
		// Auto-text flag of the latest Text record, used by the next ObjectLink when no formula or
		// series text is present.
		boolean 			bAutoText  				= false;
		// Set by a Data table record so that a Legend record before the next End is skipped.
		boolean				bLegendSuppressed		= false;

		// Begin/End nesting depth; a series block closes when an End brings it back to 1.
		int					nDepth					= 0;
		// Row count from the Dimensions record, used as the length of the embedded value arrays,
		// clamped to 0..0x10000.
		int					nRows					= 0;
		// Which embedded array the following Number and Label records fill: 1 values, 2
		// categories, 3 bubble sizes.
		short				sIndexType				= 0;

		while (true){
			// Loads the next record; each case reads fields from it in file order, and unknown
			// record types fall through to the default and are ignored.
			m_br.readChartRecord();

			switch (m_br.m_nRecordType){

				//-----------------------------------------------------------
				// EOF
				//-----------------------------------------------------------
			case 0x000A:

				// At EOF, embedded cell values gathered for each series are turned into array
				// formulas, only when isExcel97() holds.
				if (isExcel97()){
					int seriesCount = getBifSeriesCount();

					for (int i=0; i<seriesCount; i++){
						BifSeries bifSeries = getBifSeries(i);
						bifSeries.updateCalcFormulas();
					}
				}
				return;

				//-----------------------------------------------------------
				// Left margin
				//-----------------------------------------------------------
			case 0x0026:
				// The margin records each hold one double that goes straight into the chart's
				// print info.
				m_chart.m_printInfo.m_dLeftMargin = m_br.getDouble();
				break;

				//-----------------------------------------------------------
				// Right margin
				//-----------------------------------------------------------
			case 0x0027:
				m_chart.m_printInfo.m_dRightMargin = m_br.getDouble();
				break;

				//-----------------------------------------------------------
				// Top margin
				//-----------------------------------------------------------
			case 0x0028:
				m_chart.m_printInfo.m_dTopMargin = m_br.getDouble();
				break;

				//-----------------------------------------------------------
				// Bottom margin
				//-----------------------------------------------------------
			case 0x0029:
				m_chart.m_printInfo.m_dBottomMargin = m_br.getDouble();
				break;

				//-----------------------------------------------------------
				// Print size
				//-----------------------------------------------------------
			case 0x0033:
				m_chart.m_printInfo.m_sPrintSize = m_br.getShort();
				break;

				//-----------------------------------------------------------
				// Horizontal centering
				//-----------------------------------------------------------
			case 0x0083:
				m_chart.m_printInfo.m_bHCenter = m_br.getShortBoolean();
				break;

				//-----------------------------------------------------------
				// Vertical centering
				//-----------------------------------------------------------
			case 0x0084:
				m_chart.m_printInfo.m_bVCenter = m_br.getShortBoolean();
				break;

				//------------------------------------------------------------
				// Scl (view scaling) record
				//------------------------------------------------------------
			case 0x00A0:
				// View scale and window records apply only when the chart is its own sheet.
				if (m_bIsSheet){
					m_br.readScale(m_chartGraphic.getSheet());
				}
				break;

				//-----------------------------------------------------------
				// PrintSettings
				//-----------------------------------------------------------
			case 0x00A1:{
				com.f1j.chart.PrintInfo pi = m_chart.m_printInfo;
				// paper size and scale
				short sPageSize = m_br.getShort();
				short sScale = m_br.getShort();

				// start page #, width, height
				pi.m_iPageStart = m_br.getWord();
				pi.m_iFitWidth = m_br.getWord();
				pi.m_iFitHeight = m_br.getWord();

				// option flags
				int w = m_br.getWord();

				short sRes = m_br.getShort();
				short sVRes = m_br.getShort();
				pi.m_dHeaderMargin = m_br.getDouble();
				pi.m_dFooterMargin = m_br.getDouble();
				int nCopies = m_br.getWord();

				// Flags
				pi.m_bNew = (w&4) != 0;

				if (!pi.m_bNew){
					pi.setPaperSizeFromRead(sPageSize);
					pi.setScaleDirect(sScale);

					pi.m_bLeftToRight = (w&1) != 0;
					// Landscape is stored inverted: a clear bit value 2 means landscape, and a
					// clear bit value 128 means automatic page numbering.
					pi.m_bLandscape = (w&2) == 0;
					pi.m_bNoColor = (w&8) != 0;

					pi.m_sRes = sRes;
					pi.m_sVRes = sVRes;
					pi.setNumCopiesDirect(nCopies);

					pi.m_bAutoPageNumbering = (w&128) == 0;
				}
				break;
			}

				//-------------------------------------------------------------
				// MSODRAWING - the drawing data is skipped
				//-------------------------------------------------------------
			case 0x00EC:
				assert Debug.actraceSimple("MSODRAWING - BifChartReader");
				assert Debug.actraceSimpleIndent("Creating ChartImpl." +
						"DrawingImpl");

				// Moving the buffer position to the record length skips the drawing data without
				// parsing it; the type is stored as the book reader's previous record type.
				m_br.m_nBuf_seeJavaDoc = m_br.m_nRecordLength_seeJavaDoc;
				m_br.m_nPrevRecordType = 0x00EC;
				break;

				//-------------------------------------------------------------
				// Dimensions - number of rows of the embedded series data
				//-------------------------------------------------------------
			case 0x0200:
				// In Excel files the first row field is skipped (4 bytes in BIFF8, 2 otherwise)
				// and the second field becomes the row count.
				if (m_bExcel){
					if (m_bBiff8){
						m_br.getInt();
					}
					else{
						m_br.getWord();
					}
					nRows = m_bBiff8 ? m_br.getInt() : m_br.getWord();
					// A negative count goes to throwCorruptFile and the count falls back to 0;
					// counts above 0x10000 are clamped to 0x10000 because point indexes are 16
					// bit.
					if (nRows < 0){
						m_br.throwCorruptFile();
						nRows = 0;
					}
					else if (nRows > 0x10000){
						// point indexes are 16 bit, no further rows can be set
						nRows = 0x10000;
					}
					break;
				}

				// For a chart sheet from an F1 file before version 11, Dimensions ends the read at
				// once, without the EOF processing.
				if (m_bIsSheet && m_br.isF1BeforeVersion11()){
					return;
				}
				break;

				//-------------------------------------------------------------
				// Number / label cell of the embedded series data
				//-------------------------------------------------------------
			case 0x0203:
			case 0x0204:
				// Embedded values are kept only for Excel 97 files; the first word is the point
				// index and the second is the index into m_bifSeriesArray.
				if (isExcel97()){
					int iPoint = m_br.getWord();
					BifSeries bifSeries = getBifSeries(m_br.getWord());

					// A value is stored only when the series has range data and no formula yet for
					// the current sIndexType, so an existing link formula takes precedence over
					// cached cells.
					if (bifSeries != null && bifSeries.m_seriesDataRange != null &&
						bifSeries.m_seriesDataRange.getCalcFormula(sIndexType) == null){
						// The word that is skipped here sits before the value itself.
						m_br.getWord();
						Value value = new Value();

						if (m_br.m_nRecordType == 0x0203){
							value.setValue(m_br.getDouble());
						}
						else if (m_br.m_nRecordType == 0x0204){
							value.setText(m_br.readString());
						}
						// The array is created on first use with nRows entries; a point index past
						// its end, or an sIndexType other than 1 to 3, goes to throwCorruptFile.
						ValueArray valueArray = bifSeries.getValueArray(sIndexType, nRows);
						if (valueArray == null || iPoint >= valueArray.m_rows[0].length){
							m_br.throwCorruptFile();
						}
						else{
							valueArray.m_rows[0][iPoint] = value;
						}
					}
				}
				break;

				//-----------------------------------------------------------
				// Window2 for resizing book window
				//-----------------------------------------------------------
			case 0x023E:{
				if (m_bIsSheet){
					m_br.readWindow2(m_chartGraphic.getSheet().m_book,
							m_chartGraphic.getSheet());
				}
				break;
			}

			case 0x0856: // Undocumented - category label options

				// Only category or time scale axes take these options; on any other axis the
				// record is left unread.
				if (axisImpl != null){
					if (!axisImpl.isCategoryScale() && !axisImpl.isTimeScale()){
						assert false;
						break;
					}

					// The two skipped bytes come before the label offset; v4 is read only for
					// tracing; bit 0 of the option word turns on automatic label frequency.
					m_br.skip(2);
					short labelOffset = m_br.getShort();
					short v4 = m_br.getShort();
					short opt = m_br.getShort();
					boolean bAutoCatLabelFrequency;
					bAutoCatLabelFrequency = (opt & 0x0001) != 0;

					CategoryScaleImpl categoryScaleImpl = axisImpl.getCategoryScaleImpl();
					categoryScaleImpl.m_bAutoLabelFrequency = bAutoCatLabelFrequency;
					categoryScaleImpl.m_sLabelOffset = labelOffset;

					assert Debug.actraceSimple("UNKNOWN0856");
					assert Debug.actraceSimpleIndent("labelOffset=" +
							labelOffset);
					assert Debug.actraceSimpleIndent("v4=" + v4);
					assert Debug.actraceSimpleIndent("bAutoCatLabelFrequency=" +
							bAutoCatLabelFrequency);
				}

				break;

				// -------------------------------------------------------
				// Datalabel attributes
				// -------------------------------------------------------
			case 0x086B:

				// Applies to the data label chosen by the latest ObjectLink of type 4; without one
				// the record is ignored.
				if (dataLabelImpl != null){
					DataLabelStyleImpl dataLabelStyleImpl = dataLabelImpl.createStyleImpl();

					// Two bytes and two ints before the type are skipped; the separator length is
					// a word in BIFF8 and a byte otherwise, and length 0 leaves the separator
					// null.
					m_br.skip(2);
					m_br.getInt();
					m_br.getInt();
					dataLabelStyleImpl.m_sType = m_br.getShort();
					int sepLen = m_bBiff8 ? m_br.getWord() : m_br.get();
					String seperator = (sepLen > 0) ? m_br.readString(sepLen) : null;

					dataLabelStyleImpl.m_separator = seperator;

					assert Debug.actraceSimple("SXDATALABEL");
					assert Debug.actraceSimpleIndent("sepLen=" + sepLen);
					assert Debug.actraceSimpleIndent("sep=" + seperator);
				}
				break;

				//-------------------------------------------------------------
				// Chart - size of the chart
				//-------------------------------------------------------------
			case 0x1002:{
				// x and y are not used
				m_br.getInt();
				m_br.getInt();

				// Width and height are 16.16 values times 20 for twips, so a width of 0x01680000
				// (360.0) becomes 7200.
				double width = int2FixedPoint(m_br.getInt());
				double height = int2FixedPoint(m_br.getInt());
				m_chart.m_twipsCoordinates.setSize((int)(width * 20.0),
						(int)(height * 20.0));

				// For embedded charts in pre-BIFF8 files the chart area is left as it is;
				// otherwise its fill and line are cleared and it becomes the target of the next
				// Frame record.
				if (!m_bBiff8 && !m_bIsSheet){
					break;
				}

				backDropImpl = m_chart.m_label;
				backDropImpl.m_fill.setNone();
				backDropImpl.m_line.setNone();
				break;
			}

				//------------------------------------------------------------
				// Series
				//------------------------------------------------------------
			case 0x1003:
				// The new series joins m_bifSeriesArray only when a later SeriesToChartGroup
				// record connects it after a series object exists.
				curBifSeries = new BifSeries();
				break;

				//-------------------------------------------------------------
				// DataFormat - point, series or all series
				//-------------------------------------------------------------
			case 0x1006:{

				// A DataFormat record picks the format target anew, so flags left by an earlier
				// one are cleared first.
				isPoint = false;
				isSeries = false;
				isAllSeries = false;
				short ptNo  = m_br.getShort();
				short nSeries = m_br.getShort();
				short nGroup = m_br.getShort();
				m_br.getShort(); // flags

				// Group -3 outside a series block is the all-series default: fresh Fill, LineStyle
				// and Marker objects collect the format, and it is then copied to matching series.
				// Inside a series the record leaves every target flag false.
				if (nGroup == -3){
					isAllSeries = curBifSeries == null;

					if (isAllSeries){
						fill = new Fill();
						lineStyle = new LineStyle();
						marker = new Marker(m_chart);
					}
				}
				else if (curBifSeries != null){
					// A point index of 0 or more targets that data point's backdrop and marker,
					// creating the series first if needed, with the group and series numbers as
					// chart format and file index.
					if (ptNo >= 0){
						isPoint = true;
						if (curBifSeries.m_series == null){
							curBifSeries.createSeries(nGroup, nSeries);
						}
						dataPointImpl = curBifSeries.m_series.getDataPointImpl(ptNo);

						fill = dataPointImpl.createBackDrop().m_fill;
						lineStyle = dataPointImpl.createBackDrop().m_line;
						marker = dataPointImpl.createMarker();
					}
					else if (ptNo == -1){
						assert nGroup >= 0 && nSeries >= 0;
						isSeries = true;
						SeriesImpl seriesImpl = curBifSeries.createSeries(nGroup, nSeries);

						fill = seriesImpl.m_backDrop.m_fill;
						lineStyle = seriesImpl.m_backDrop.m_line;
						marker = seriesImpl.m_marker;
					}
					else{
						assert Debug.actrace("DATAFORMAT - BifChartReader " +
							   "found point index of " + ptNo + " - Throwing " +
							   "away record");
					}
				}
				else{
					assert Debug.actrace("DATAFORMAT - BifChartReader found " +
						   "point index of " + ptNo + ", but curBifSeries was" +
						   " null");
				}
				break;
			}

				//-------------------------------------------------------------
				// Line format
				//-------------------------------------------------------------
			case 0x1007:
				// Applies to the current lineStyle, whatever set it: DataFormat, ChartLine,
				// AxisLine, Frame or DropBar.
				if (lineStyle != null){

				int rgb = readRGB();
				int lineStyle_ = fixLineStyle(m_br.getShort());
				int weight = fixLineWeight(m_br.getShort());

				short sFlags = m_br.getShort();
				boolean bAuto = (sFlags&0x01) != 0;

				int lineClr;
				// BIFF8 stores a palette index with 64 as the automatic value; older files give
				// only RGB, which is matched to the nearest palette entry.
				if (m_bBiff8){
					lineClr = fixClr(m_br.getShort(), 64);
				}
				else{
					lineClr = m_palette.getNearestPaletteIndex(rgb, -1);
				}

				if (bAuto){
					lineStyle.setAuto();
				}
				else{
					lineStyle.set(lineStyle_, lineClr, weight, false);
				}

				// A point format only marks the series' line as used, so a later all-series
				// default cannot replace it; a series format copies the style into the series.
				if (isPoint){
					curBifSeries.setLineStyleUsed();
				}
				else if (isSeries){
					curBifSeries.setLineStyle(lineStyle);
				}
				else if (isAllSeries){
					int nSeries = getBifSeriesCount();
					for (int i=0; i<nSeries; i++){
						BifSeries bifSeries = getBifSeries(i);
						bifSeries.checkLineStyle(lineStyle, chartFormatIndex);
					}
				}
				else if (axisImpl != null){
					// On an axis, bit value 0x08 hides the axis, but only when the current style
					// is that axis' main line, not a grid line.
					if (axisImpl.m_line == lineStyle){
						axisImpl.setVisible((sFlags&0x08) == 0);
					}
				}

				}
				break;

				//-------------------------------------------------------------
				// Marker format
				//-------------------------------------------------------------
			case 0x1009:
				if (marker != null){
					int foreRgb = readRGB();
					int backRgb = readRGB();
					short sType = m_br.getShort();
					short sFlags = m_br.getShort();
					int iSize = 100;

					int foreClr;
					int backClr;
					// BIFF8 adds palette indexes and a size; older files keep size 100 and map the
					// RGB colors to the nearest palette entries.
					if (m_bBiff8){
						foreClr = fixClr(m_br.getShort(), 64);
						backClr = fixClr(m_br.getShort(), 65);
						iSize = m_br.getInt();
					}
					else{
						foreClr = m_palette.getNearestPaletteIndex(foreRgb, -1);
						backClr = m_palette.getNearestPaletteIndex(backRgb, -1);
					}

					// Bit value 0x10 removes the background color and 0x20 the foreground color,
					// both by setting the index to -1; bit 0 marks the marker automatic.
					if ((sFlags&0x10) != 0){
						backClr = -1;
					}
					if ((sFlags&0x20) != 0){
						foreClr = -1;
					}

					marker.set(foreClr, backClr, iSize, sType, (sFlags&0x01) != 0);

					if (isPoint){
						curBifSeries.setMarkerUsed();
					}
					else if (isSeries){
						curBifSeries.setMarker(marker);
					}
					else if (isAllSeries){
						int nSeries = getBifSeriesCount();
						for (int i=0; i<nSeries; i++){
							BifSeries bifSeries = getBifSeries(i);
							bifSeries.checkMarker(marker, chartFormatIndex);
						}
					}
				}
				break;

				//-------------------------------------------------------------
				// Area format
				//-------------------------------------------------------------
			case 0x100A:
				if (fill != null){
					// the RGB values are not used, only the color indexes
					readRGB();
					readRGB();
					short sPattern = m_br.getShort();
					short sFlags = m_br.getShort();
					boolean bAuto = (sFlags&0x01) != 0;
					boolean bInvertNegative = (sFlags&0x02) != 0;
					int foreClr = fixClr(m_br.getShort(), 65);
					int backClr = fixClr(m_br.getShort(), 65);

					// Automatic takes precedence; otherwise pattern 0 is no fill and pattern 1 is
					// solid, and any other pattern is stored solid in foreground and background
					// colors.
					if (bAuto){
						fill.setAuto();
					}
					else if (sPattern == 0){
						fill.setNone();
					}
					else if (sPattern == 1){
						fill.setSolid(foreClr, backClr);
					}
					else{
						fill.setSolid(foreClr, backClr);

						// In F1 files before version 11 a patterned fill becomes a gel frame whose
						// property container gets the colors and, for brush patterns, a pattern
						// image from the drawing cache.
						if (m_br.isF1BeforeVersion11()){
							fill.setGelFrame();
							PropertyContainer propertyContainer = fill.getPropertyContainer();
							propertyContainer.putBool((short)443, true);
							propertyContainer.putInt((short)385,
									com.f1j.drawing.Helpers.getMsoColor(m_palette, backClr));
							propertyContainer.putInt((short)387,
									com.f1j.drawing.Helpers.getMsoColor(m_palette, foreClr));

							if (Brush.isPattern(sPattern)){
								propertyContainer.putInt((short)384, 1);
								new Image(m_chart.getModelSource().getDrawingGroupImpl().m_cache
										.getPattern(GRObjectCompatibility.getPatternImageIndex(sPattern)))
										.writePatternImage(propertyContainer);
							}
						}
					}
					// Bit value 0x02 inverts the fill for negative values, whichever fill kind was
					// chosen.
					fill.setInvertNegative(bInvertNegative);

					if (isPoint){
						curBifSeries.setFillUsed();
					}
					else if (isSeries){
						curBifSeries.setFill(fill);
					}
					else if (isAllSeries){
						int nSeries = getBifSeriesCount();
						for (int i=0; i<nSeries; i++){
							BifSeries bifSeries = getBifSeries(i);
							bifSeries.checkFill(fill, chartFormatIndex);
						}
					}
				}
				break;

				//-------------------------------------------------------------
				// Pie format - explosion
				//-------------------------------------------------------------
			case 0x100B:{
				short sExplosion = m_br.getShort();

				// Explosion goes to the single point, or plot-wide for series and all-series
				// formats; with no target flag it is read and dropped.
				if (isPoint){
					dataPointImpl.setExplosionDirect(sExplosion);
				}
				else if (isSeries || isAllSeries){
					m_plot.m_iExplosion = sExplosion;
				}
				break;
			}

				//-------------------------------------------------------------
				// Attached label
				//-------------------------------------------------------------
			case 0x100C:{
				short sFlags = m_br.getShort();
				short sType = 0;

				// Flags map to one label type, checked in this order: bit 0 gives 4, bit 2 gives
				// 10, bit 1 gives 8, bit 4 gives 2, bit 5 gives 16; flags 0x0006 give 10, and no
				// set bit gives 0.
				if ((sFlags&0x0001) != 0){
					sType = 4;
				}
				else if ((sFlags&0x0004) != 0){
					sType = 10;
				}
				else if ((sFlags&0x0002) != 0){
					sType = 8;
				}
				else if ((sFlags&0x0010) != 0){
					sType = 2;
				}
				else if ((sFlags&0x0020) != 0){
					sType = 16;
				}

				if (isPoint){
					curBifSeries.setAttachedLabelsUsed();
				}
				else if (isSeries){
					curBifSeries.setAttachedLabels(sType);
				}
				else if (isAllSeries){
					int nSeries = getBifSeriesCount();
					for (int i=0; i<nSeries; i++){
						BifSeries bifSeries = getBifSeries(i);
						bifSeries.checkAttachedLabels(sType, chartFormatIndex);
					}
				}
				break;
			}

				//-------------------------------------------------------------
				// Series Text
				//-------------------------------------------------------------
			case 0x100D:{
				// Two bytes are skipped and the text has a 1-byte length; inside a series it
				// becomes the series name, otherwise it waits for the next ObjectLink.
				m_br.skip(2);
				int nLen = m_br.get();
				String text = m_br.readString(nLen);

				if (curBifSeries != null){
					curBifSeries.checkSeriesText(text);
				}
				else{
					seriesText = text;
				}
				break;
			}

				//-------------------------------------------------------------
				// Chart format
				//-------------------------------------------------------------
			case 0x1014:
				// The first 16 bytes are skipped; the index read here stays in effect past End
				// records until the next Chart format record.
				m_br.skip(16);
				bVaryColors = (m_br.getShort() & 0x0001) != 0;
				chartFormatIndex = m_br.getShort();

				break;

				//-------------------------------------------------------------
				// Legend info
				//-------------------------------------------------------------
			case 0x1015:{

					// Skipped whole, with its fields unread, after a Data table record in the same
					// block; otherwise the legend becomes the target of the following Frame, Text,
					// Font and Pos records.
					if (!bLegendSuppressed){
						legendImpl = m_chart.m_legend;
						backDropImpl = legendImpl;
						location = legendImpl.m_location;
						legendImpl.m_bVisible = true;

						int xLeft = m_br.getInt();
						int yTop = m_br.getInt();
						int dx = m_br.getInt();
						int dy = m_br.getInt();
						short sPlacement = (short)m_br.get();
						m_br.get(); // spacing
						short sFlags = m_br.getShort();

						boolean autoLeft	= (sFlags&0x0001) != 0;
						boolean autoRight	= (sFlags&0x0004) != 0;
						boolean autoBottom	= (sFlags&0x0008) != 0;
						boolean bVertical	= (sFlags&0x0010) != 0;

						// The three auto-position flags are read only for this consistency trace.
						assert (autoLeft == autoRight && autoLeft == autoBottom) ||
							Debug.actraceSimple(
							"BifChartReader.eRecLegend inconsistency with auto positions.");
						legendImpl.setPlacement(sPlacement);
						legendImpl.m_bVertical = bVertical;
						location.setBounds(xLeft, yTop, dx, dy);
					}
					break;
			}
				//-------------------------------------------------------------
				// Bar format
				//-------------------------------------------------------------
			case 0x1017: {

				short					barPct,
							catPct;
				boolean					bHorizontal,
							bStacked,
							bPercent;

				barPct = m_br.getShort();
				catPct = m_br.getShort();
				short iFlags = m_br.getShort();
				bHorizontal = (iFlags & 0x0001) != 0;
				bStacked = (iFlags & 0x0002) != 0;
				bPercent = (iFlags & 0x0004) != 0;

				// Horizontal bars use group type 4 and vertical bars type 0.
				int nGroup = bHorizontal ? 4 : 0;
				plotGroupImpl = createPlotGroup(axesImpl, (short)nGroup, chartFormatIndex,  bVaryColors);
				plotGroupImpl.m_iBarGapRatio = barPct;
				plotGroupImpl.m_iXGapRatio  = catPct;
				plotGroupImpl.m_bStacked  = bStacked;
				plotGroupImpl.m_bPercent  = bPercent;
				break;
			}
				//-------------------------------------------------------------
				// Line style Chart
				//-------------------------------------------------------------
			case 0x1018: {

				// Line charts use group type 1; bit 0 of the option word means stacked and bit 1
				// percent.
				plotGroupImpl = createPlotGroup(axesImpl, (short)1, chartFormatIndex,  bVaryColors);
				short opt = m_br.getShort();
				boolean bStacked = (opt&0x0001) != 0;
				plotGroupImpl.m_bStacked = bStacked;
				boolean bPercent = (opt&0x0002) != 0;
				plotGroupImpl.m_bPercent= bPercent;
				break;
			}
				//-------------------------------------------------------------
				// Pie Chart
				//-------------------------------------------------------------
			case 0x1019:{

				short iStartAngle = m_br.getShort();
				short iDoughNutPct = m_br.getShort();

				// A nonzero doughnut percentage selects group type 7, otherwise 6.
				int nGroup = (iDoughNutPct != 0) ? 7 : 6;
				plotGroupImpl = createPlotGroup(axesImpl, (short)nGroup, chartFormatIndex,  bVaryColors);
				plotGroupImpl.m_iStartAngle  = iStartAngle;

				if (iDoughNutPct != 0){
					plotGroupImpl.m_iDoughnutPercent  = iDoughNutPct;
				}

				// Only BIFF8 has the flags word: bit value 2 shows the data label lines, and in F1
				// files bit value 4 turns on pie weighting.
				if (m_bBiff8){
					short iFlags = m_br.getShort();
					m_plot.m_dataLabelLines.setVisible((iFlags & 0x0002) != 0);

					if (!m_bExcel){
						plotGroupImpl.m_bPieWeighting  = (iFlags & 0x0004) != 0;
					}
				}
				break;
			}

				//-------------------------------------------------------------
				// Area Chart
				//-------------------------------------------------------------
			case 0x101A: {

					short opt = m_br.getShort();

					short nGroup;

					// Excel area charts are group type 2; F1 files store the group type in a
					// second word.
					if (m_bExcel){
						nGroup = 2;
					}
					else{
						nGroup = m_br.getShort();
					}

					plotGroupImpl = createPlotGroup(axesImpl, nGroup, chartFormatIndex,  bVaryColors);

					boolean bStacked = (opt&0x0001) != 0;
					plotGroupImpl.m_bStacked = bStacked;
					boolean bPercent = (opt&0x0002) != 0;
					plotGroupImpl.m_bPercent = bPercent;
				break;
			}

				//-------------------------------------------------------------
				// Scatter
				//-------------------------------------------------------------
			case 0x101B:

					// In BIFF8 the bubble size percentage comes first and 2 bytes are skipped; bit
					// 0 of the flags word selects group type 9, otherwise 8; older files are type
					// 8.
					if (m_bBiff8){
						short iBubbleSize = m_br.getShort();
						m_br.skip(2);
						plotGroupImpl = createPlotGroup(axesImpl,
								(m_br.getShort() & 0x0001) != 0 ? (short)9 : (short)8,
								chartFormatIndex,  bVaryColors);
						plotGroupImpl.m_iBubbleSize = iBubbleSize;
						break;
					}

					plotGroupImpl = createPlotGroup(axesImpl, (short)8, chartFormatIndex,  bVaryColors);

				break;

				//-------------------------------------------------------------
				// Chart lines - drop lines, high-low lines, series lines
				//-------------------------------------------------------------
			case 0x101C:

				// Uses the latest plot group, so a plot group record must come first; 0 drop
				// lines, 1 high-low lines, 2 series lines, 3 data label lines in F1 files only.
				// The chosen line becomes the target of the next Line format.
				switch (m_br.getShort()){
				case 0: {
					LineImpl dropLines = plotGroupImpl.m_stock.m_dropLines;
					dropLines.setVisible(true);
					lineStyle = dropLines.m_line;
					break;
				}
				case 1: {
					LineImpl highLowLines = plotGroupImpl.m_stock.m_highLowLines;
					highLowLines.setVisible(true);
					lineStyle = highLowLines.m_line;
					break;
				}
				case 2: {
					LineImpl seriesLines = plotGroupImpl.m_seriesLines;
					seriesLines.setVisible(true);
					lineStyle = seriesLines.m_line;
					break;
				}
				case 3:
					if (!m_bExcel){
						m_plot.m_dataLabelLines.setVisible(true);
						lineStyle = m_plot.m_dataLabelLines.m_line;
					}
					break;
				default:
					break;
				}
				break;

				//-------------------------------------------------------------
				// Axis information
				//-------------------------------------------------------------
			case 0x101D:{ // axis type

				short iAxisType = m_br.getShort();

				// The 16 bytes after the axis type are skipped.
				m_br.skip(16);

				// Store the 'current' axis
				if (iAxisType == 0){
					// The X axis is taken only from the primary axes set; for the other set
					// axisImpl becomes null and the following axis records are ignored.
					axisImpl = axesImpl.getIndex() == 0 ? axesImpl.getXAxisImpl() : null;
				}
				else if (iAxisType == 1){
					YAxisImpl yAxisImpl = axesImpl.getYAxisImpl();
					// F1 files append the length ratio and the show-adjacent flag when exactly 4
					// bytes remain.
					if (!m_bExcel && m_br.bytesLeft() == 4){
						yAxisImpl.m_iLengthRatio = m_br.getShort();
						yAxisImpl.m_bShowAdjacent = m_br.getShort() != 0;
					}
					axisImpl = yAxisImpl;
				}
				else if (iAxisType == 2){
					assert axesImpl.getIndex() == 0;
					axisImpl =axesImpl.getZAxisImpl();
				}

				break;
			}

				//-------------------------------------------------------------
				// Tick
				//-------------------------------------------------------------
			case 0x101E:
				if (axisImpl != null){

					// The fourth byte after the three tick fields is skipped, then an RGB color
					// and 16 more bytes.
					axisImpl.m_majorTick.m_sStyle =  (short)m_br.get();
					axisImpl.m_minorTick.m_sStyle =  (short)m_br.get();
					axisImpl.m_majorTick.m_sLabelPosition =  (short)m_br.get();
					m_br.get();

					int rgb = readRGB();
					m_br.skip(16);

					short sFlags = m_br.getShort();
					boolean bAuto = (sFlags&0x0001) != 0;

					// 64 is the automatic font color, kept when bit 0 of the flags is set.
					int iFontClr = 64;

					if (m_bBiff8){
						short sFontClr = m_br.getShort();

						if (!bAuto){
							iFontClr = fixClr(sFontClr, 64);
						}
					}
					else if (!bAuto){
						iFontClr = m_palette.getNearestPaletteIndex(rgb, -1);
					}

					axisImpl.m_labels.setFontColorIndex(iFontClr);

					boolean bAutoRotation = (sFlags&0x0020) != 0;
					// Rotation is in bits 2 to 4 and reading order in bits 14 and 15; flags 0x4024
					// give automatic rotation, rotation 1 and reading order 1.
					int iRotation = (sFlags&0x001C)>>2;
					int readingOrder = (sFlags&0xC000)>>14;

					axisImpl.m_labels.m_textStyle.setOrientationAuto(bAutoRotation);
					axisImpl.m_labels.m_textStyle.setOrientationType(iRotation);
					axisImpl.m_labels.m_textStyle.setReadingOrder(readingOrder);

					// Only BIFF8 adds an explicit angle, which goes through fixOrientationValue.
					if (m_bBiff8){
						int orientationValue = fixOrientationValue(m_br.getShort());
						axisImpl.m_labels.m_textStyle.setOrientationValue(orientationValue);
					}
				}
				break;
				//-------------------------------------------------------------
				// ValueRange - Value axis record
				//-------------------------------------------------------------
			case 0x101F:
				if (axisImpl != null){
					// Turns the axis into a value scale before the limits are stored.
					axisImpl.updateScaleType((short)1);
					ValueScaleImpl valueScaleImpl = axisImpl.getValueScaleImpl();

                    // Min, Max, Major unit, Minor unit and crossing point
                    final double rMin = m_br.getDouble();
                    final double rMax = m_br.getDouble();
                    final double rMajor = m_br.getDouble();
                    final double rMinor = m_br.getDouble();
                    final double rCross = m_br.getDouble();
                    final short sFlags = m_br.getShort();

                    valueScaleImpl.m_bAutoMin = (sFlags&0x0001) != 0;
                    valueScaleImpl.m_bAutoMax = (sFlags&0x0002) != 0;
                    valueScaleImpl.m_bAutoMajor = (sFlags&0x0004) != 0;
                    valueScaleImpl.m_bAutoMinor = (sFlags&0x0008) != 0;
                    valueScaleImpl.m_bAutoIntersection = (sFlags&0x0010) != 0;

                    valueScaleImpl.m_bLogarithmic = (sFlags&0x0020) != 0;
                    valueScaleImpl.m_bReverseOrder = (sFlags&0x0040) != 0;

                    valueScaleImpl.m_bCrossMax = (sFlags&0x0080) != 0;

                    // Each limit is stored only when its automatic bit is clear, so automatic
                    // settings keep the scale's own values.
                    if (!valueScaleImpl.m_bAutoMin){
                        valueScaleImpl.m_dMinimum = rMin;
                    }
                    if (!valueScaleImpl.m_bAutoMax){
                        valueScaleImpl.m_dMaximum = rMax;
                    }
                    if (!valueScaleImpl.m_bAutoMajor){
                        valueScaleImpl.m_dMajorUnit = rMajor;
                    }
                    if (!valueScaleImpl.m_bAutoMinor){
                        valueScaleImpl.m_dMinorUnit = rMinor;
                    }
                    if (!valueScaleImpl.m_bAutoIntersection){
                        valueScaleImpl.m_dIntersection = rCross;
                    }
				}
				break;

				//-------------------------------------------------------------
				// CatRange - category axis record
				//-------------------------------------------------------------
			case 0x1020:{
				if (axisImpl != null){

					short nCross = m_br.getShort();
					short nNTicksBtw = m_br.getShort();
					short nTicksLabels = m_br.getShort();

					short sFlags = m_br.getShort();

					boolean bCrossBtwTicks = (sFlags&0x0001) != 0;
					boolean bCrossMax = (sFlags&0x0002) != 0;
					boolean bLabelsRevOrd = (sFlags&0x0004) != 0;

					SeriesScaleImpl seriesScaleImpl = axisImpl.getSeriesScaleImpl();
					// The crossing category always becomes a fixed intersection; the cross-between
					// flag exists only on category scales.
					seriesScaleImpl.m_dIntersection = nCross;
					seriesScaleImpl.m_bAutoIntersection = false;
					seriesScaleImpl.m_iLabelFrequency = nNTicksBtw;
					seriesScaleImpl.m_iTickFrequency = nTicksLabels;
					seriesScaleImpl.m_bCrossMax = bCrossMax;
					seriesScaleImpl.m_bReverseOrder = bLabelsRevOrd;

					if (axisImpl.isCategoryScale()){
						CategoryScaleImpl categoryScaleImpl = axisImpl.getCategoryScaleImpl();
						categoryScaleImpl.m_bCrossBetween = bCrossBtwTicks;
					}
				}
				break;
			}
				//-------------------------------------------------------------
				// AxisLine
				//-------------------------------------------------------------
			case 0x1021:
				{
					if (axisImpl != null){

						// Chooses which line the next Line format, and for walls or floor which
						// fill the next Area format, applies to.
						short iType = m_br.getShort();
						if (iType == 0){ // main border
							lineStyle = axisImpl.m_line;
						}
						else if (iType == 1){ // grid line
							lineStyle = axisImpl.m_majorGrid.m_line;
						}
						else if (iType == 2){ // minor grid
							lineStyle = axisImpl.m_minorGrid.m_line;
						}
						else if (iType == 3){ // floor or walls
							// Type 3 depends on the axis: type 0 means the walls and type 1 the
							// floor.
							short axisType = axisImpl.getType();

							if (axisType == 0){
								lineStyle = m_plot.m_walls.m_line;
								fill = m_plot.m_walls.m_fill;
							}
							else if (axisType == 1){
								lineStyle = m_plot.m_floor.m_line;
								fill = m_plot.m_floor.m_fill;
							}
							else{
								assert false;
							}
						}
					}
				break;
				}

				//-------------------------------------------------------------
				// Default Text
				//-------------------------------------------------------------
			case 0x1024: {

				// Stops Text records from building data labels until the next End; id 2 targets
				// the chart label and id 3 the plot label.
				bUseDataLabel = false;
				short sDefaultText = m_br.getShort();

				if (sDefaultText == 2){
					defaultLabelImpl = m_chart.m_label;
				}
				else if (sDefaultText == 3){
					defaultLabelImpl = m_plot.m_label;
				}
				else{
					assert Debug.actraceSimple("DefaultText Not Used: id=" +
										 sDefaultText);
				}

				break;
			}

				//-------------------------------------------------------------
				// Text
				//-------------------------------------------------------------
			case 0x1025: {

					// Justification
					short horAlign = (short)m_br.get();
					short verAlign = (short)m_br.get();
					m_br.getShort(); // background mode

					int  rgb = readRGB();

					int x = m_br.getInt();
					int y = m_br.getInt();
					int w = m_br.getInt();
					int h = m_br.getInt();

					short sFlags = m_br.getShort();

					boolean bAutoColor = (sFlags&0x0001) != 0;
					boolean bShowValue = (sFlags&0x0004) != 0;
					bAutoText = (sFlags&0x0010) != 0;
					boolean bDeleted = (sFlags&0x0040) != 0;
					// Rotation is in bits 8 to 10; before BIFF8 the show-label flag is the inverse
					// of show-value.
					int iRotation = (sFlags&0x0700)>>8;
					boolean bShowLabelAndPercent = (sFlags&0x0800) != 0;
					boolean bShowPercent = (sFlags&0x1000) != 0;
					boolean bShowBubbleSize = (sFlags&0x2000) != 0;
					boolean bShowLabel = m_bBiff8 ?
						((sFlags&0x4000) != 0) : (!bShowValue);

					int textColorIndex;

					if (m_bBiff8){
						textColorIndex = fixClr(m_br.getShort(), 64);
					}
					else{
						textColorIndex = 64;
					}

					int fontColorIndex;

					// Automatic color gives 64; otherwise BIFF8 uses the stored index and older
					// files the nearest palette entry to the RGB value.
					if (bAutoColor){
						fontColorIndex = 64;
					}
					else{
						fontColorIndex = m_bBiff8 ? textColorIndex :
							m_palette.getNearestPaletteIndex(rgb, -1);
					}

					short pos = 0;
					int iOrientationValue = 0;
					if (m_bBiff8){
						// Only BIFF8 stores a label position, in the low four bits, and an
						// explicit angle.
						pos = (short)(m_br.getShort() & 0x000F);
						iOrientationValue = fixOrientationValue(m_br.getShort());
					 }

					// Goes to the first target present: legend, legend entry, default text label,
					// and only then a new base data label.
					if (legendImpl != null){
						legendImpl.setFontColorIndex(fontColorIndex);
					}
					else if (legendItemImpl != null){
						LabelImpl itemLabelImpl = legendItemImpl.createLabelImpl();
						itemLabelImpl.setFontColorIndex(fontColorIndex);
					}
					else if (defaultLabelImpl != null){
						defaultLabelImpl.setFontColorIndex(fontColorIndex);
					}
					else if (bUseDataLabel){
						assert defaultLabelImpl == null;

						// Builds the base data label that the next ObjectLink attaches to a title
						// or a data label, and makes its location current with the record's
						// bounds.
						baseDataLabelImpl = dataLabel();
						backDropImpl = baseDataLabelImpl.getLabelImpl();
						location = location();
						location.setBounds(x, y, w, h);

						DataLabelStyleImpl dataLabelStyleImpl = baseDataLabelImpl.getStyleImpl();
						LabelImpl theBaseLabelImpl = baseDataLabelImpl.getLabelImpl();

						if (!bDeleted){

							// several check boxes in the file map to one
							// label type
							short sType  = 0;

							// Several flags map to one type, checked in this order: label and
							// percent 10, percent 8, value 4, label 2, bubble size 16; flags
							// 0x0804 give 10. A deleted label keeps its type.
							if (bShowLabelAndPercent){
								sType = 10;
							}
							else if (bShowPercent){
								sType = 8;
							}
							else if (bShowValue){
								sType = 4;
							}
							else if (bShowLabel){
								sType = 2;
							}
							else if (bShowBubbleSize){
								sType = 16;
							}

							dataLabelStyleImpl.m_sType  = sType;
						}
						theBaseLabelImpl.m_textStyle.setHorizontalAlignment(MFTextStyle.fixHorzAlignment(horAlign));
						theBaseLabelImpl.m_textStyle.setVerticalAlignment(MFTextStyle.fixVertAlignment(verAlign));
						theBaseLabelImpl.setFontColorIndex(fontColorIndex);
						theBaseLabelImpl.m_textStyle.setOrientationType(iRotation);

						if (m_bBiff8){
							short sPosition = pos;
							// The masked position is 0 to 15, and values 10 to 15 become 0.
							if (sPosition < 0 || sPosition > 9){
								sPosition = 0;
							}
							dataLabelStyleImpl.m_sPosition = sPosition;
							theBaseLabelImpl.m_textStyle.setOrientationValue(iOrientationValue);
						}
					}
				break;
			}

				//-------------------------------------------------------------
				// Font of the label
				//-------------------------------------------------------------
			case 0x1026: {

				short sFont = m_br.getShort();

				assert sFont >= 0;

				// The font index refers to the book reader's font list.
				RWFont rwFont = m_br.m_fontBuilder.get(sFont);

				// The font goes to the first target present: axis labels, legend, legend entry,
				// default text label, base data label.
				if (axisImpl != null){
					axisImpl.m_labels.setFont(Font.fromRWFont(rwFont));
				}
				else if (legendImpl != null){
					legendImpl.setFont(Font.fromRWFont(rwFont));
				}
				else if (legendItemImpl != null){
					legendItemImpl.createLabelImpl().setFont(Font.fromRWFont(rwFont));
				}
				else if (defaultLabelImpl != null){
					defaultLabelImpl.setFont(Font.fromRWFont(rwFont));
				}
				else if (baseDataLabelImpl != null){
					baseDataLabelImpl.getLabelImpl().setFont(Font.fromRWFont(rwFont));
				}
				else{
					Font.fromRWFont(rwFont).clearFontBasis();
				}

				break;
			}

				//-------------------------------------------------------------
				// Link with data for chart title axis labels etc
				//-------------------------------------------------------------
			case 0x1027 :{
				// Ties the label state built by earlier Text, SeriesText, LinkedData and Pos
				// records to its target: section 1 chart title, 2 Y axis title, 3 X axis title, 7
				// Z axis title, 4 data label.
				short nSecType  = m_br.getShort();
				int iSeries = m_br.getWord();
				short iPoint = m_br.getShort();

				switch (nSecType){
				case 1:
				case 2:
				case 3:
				case 7: {

					// Hook up data to range
					ChartGraphicRangeData rangeData = m_chartGraphic.getRangeData();
					TitleImpl titleImpl;
					ChartGraphicRangeData.CalcData calcDataTextRange = null;

					if (nSecType == 1){
						titleImpl = m_chart.m_title;
						calcDataTextRange = rangeData != null ?
											rangeData.m_mainTitle : null;
					}
					else if (nSecType == 2){
						// Axis titles come from the current axes set, so an Axis parent record
						// must come first.
						titleImpl = axesImpl.getYAxisImpl().m_title;
						calcDataTextRange = rangeData != null ?
											rangeData.getYAxisTitle(axesImpl.getIndex()) : null;
					}
					else if (nSecType == 3){
						titleImpl = axesImpl.getXAxisImpl().m_title;
						calcDataTextRange = rangeData != null ?
											rangeData.m_xAxisTitle : null;

					}
					else{
						titleImpl = axesImpl.getZAxisImpl().m_title;
						calcDataTextRange = rangeData != null ?
										rangeData.m_zAxisTitle : null;
					}

					// The title copies the base data label built by the preceding Text record,
					// which must exist, and its location when a Pos record kept one.
					titleImpl.init(baseDataLabelImpl.getLabelImpl());

					if (location != null){
						titleImpl.m_location.init(location);
					}

					// The title text comes from the link formula if any, else from series text,
					// else from a resource string when auto text is set.
					if (calcDataTextRange != null){
						if (formula != null){
							calcDataTextRange.setFormula(formula);
						}
						else if (seriesText != null){
							calcDataTextRange.setValueAsText(seriesText);
						}
						else if (bAutoText){
							String fmlRscID = nSecType == 1 ?
											  m_chart.getRscString(1073741835) :
											  m_chart.getRscString(1073741850);

							calcDataTextRange.setValueAsText(fmlRscID);
						}
					}

					break;
				}
				case 4:
					if (bUseDataLabel){
						// A point index of 0 or more targets that point's label, -1 the series
						// label; the series is found by file index among connected series, and
						// other negative indexes are ignored.
						if (iPoint >= 0){
							SeriesImpl seriesImpl = getSeriesFromFileIndex(
									iSeries);
							if (seriesImpl != null){
								DataPointImpl dp = seriesImpl.getDataPointImpl(iPoint);
								dataLabelImpl = dp.m_dataLabel;
								if (baseDataLabelImpl != null){
									dataLabelImpl.init(baseDataLabelImpl);
								}

								if (location != null){
									LabelImpl labelImpl = dataLabelImpl.createLabelImpl();
									labelImpl.m_location.init(location);
								}
								if (seriesText != null){
									DataLabelStyleImpl style = dataLabelImpl.createStyleImpl();
									style.setText(seriesText, false);
								}
							}
						}
						else if (iPoint == -1){
							SeriesImpl seriesImpl = getSeriesFromFileIndex(
									iSeries);
							if (seriesImpl != null){
								dataLabelImpl = seriesImpl.m_dataLabel;
								dataLabelImpl.init(baseDataLabelImpl);
							}
						}
						else{
							assert Debug.actrace("OBJECTLINK - " +
								   "BifChartReader found point index of " +
								   iPoint + " - Throwing away record");
						}
					}
					break;
				default:
					break;
				}

				// Clears the per-label state so it cannot carry over into the next title or label.
				bAutoText = false;
				seriesText = null;
				baseDataLabelImpl = null;
				location = null;
				formula = null;

				break;
			}

				//-------------------------------------------------------------
				// Frame
				//-------------------------------------------------------------
			case 0x1032:
				// Targets the backdrop set by Chart, Legend, Text or Plot area; frame type 4 adds
				// a shadow, and backDropImpl is cleared so the next Frame needs a new target.
				if (backDropImpl != null){
					lineStyle = backDropImpl.m_line;
					fill = backDropImpl.m_fill;
					short sFrameType = m_br.getShort();
					m_br.getShort(); // flags
					lineStyle.setShadow(sFrameType == 4);
					backDropImpl = null;
				}
				break;

				//-------------------------------------------------------------
				// Begin
				//-------------------------------------------------------------
            case 0x1033:
				// Begin and End keep the nesting depth that decides when a series block is over.
				nDepth += 1;
				break;

				//-------------------------------------------------------------
				// End - the current objects are no longer in scope
				//-------------------------------------------------------------
			case 0x1034:
				nDepth -= 1;
                // Depth 1 after an End means a series block has closed.
                switch (nDepth) {
                case 1 :
					curBifSeries = null;
					break;
                default:
					break;
                }

				// Every format cursor is cleared, so a format record after an End and before a new
				// target changes nothing.
				axisImpl = null;
				defaultLabelImpl = null;
				dataLabelImpl = null;
				dataPointImpl = null;
				legendImpl = null;
				legendItemImpl = null;
				marker = null;
				fill = null;
				lineStyle = null;

				bUseDataLabel = true;
				bLegendSuppressed = false;

				isAllSeries = false;
				isSeries = false;
				isPoint = false;

				bVaryColors = false;

				break;

				//-------------------------------------------------------------
				// Plot area
				//-------------------------------------------------------------
			case 0x1035:
				// Makes the plot area the target of the next Frame record.
				backDropImpl = m_plot.m_label;
				break;

				//-------------------------------------------------------------
				// Chart3d - change plot to 3d plot
				//-------------------------------------------------------------
			case 0x103A: {

				// Rotation, elevation and distance are read and discarded; bit value 2 of the
				// flags means clustered bars and bit value 4 automatic scaling.
				m_br.getShort(); // rotation
				m_br.getShort(); // elevation
				m_br.getShort(); // distance
				short sHeightRatio = m_br.getShort();
				short sDepthRatio = m_br.getShort();
				short sGapRatio	 = m_br.getShort();

				short sFlags = m_br.getShort();

				boolean bBarsClustered = (sFlags&0x0002) != 0;
				boolean bAutoScaling = (sFlags&0x0004) != 0;

				m_plot.check3Dimensional(true);
				ThreedImpl threedImpl = m_plot.m_threed;

				threedImpl.m_iHeightRatio = sHeightRatio;
				threedImpl.m_iDepthRatio = sDepthRatio;
				threedImpl.m_iZGapRatio = sGapRatio;
				threedImpl.m_bClustered = bBarsClustered;
				threedImpl.m_bAutoScaling = bAutoScaling;

				break;
			}

				//-------------------------------------------------------------
				// Drop bars - up bars first, down bars second
				//-------------------------------------------------------------
			case 0x103D: {
				// The first Drop bar record goes to the up bars, because the visible flag is still
				// false, and sets that flag, so the second goes to the down bars; the gap goes
				// into the plot group's X gap ratio.
				StockOptionsImpl stockOptionsImpl = plotGroupImpl.m_stock;
				OpenCloseBarImpl openCloseBarImpl = stockOptionsImpl.m_bOpenCloseBarsVisible ?
						stockOptionsImpl.m_downBars : stockOptionsImpl.m_upBars;
				stockOptionsImpl.m_bOpenCloseBarsVisible = true;
				plotGroupImpl.m_iXGapRatio = m_br.getShort();
				fill = openCloseBarImpl.m_fill;
				lineStyle = openCloseBarImpl.m_line;
				break;
			}

				//-------------------------------------------------------------
				// Radar Chart
				//-------------------------------------------------------------
			case 0x103E:

				// Radar charts use group type 1; the surface and radar area records below use type
				// 2.
				plotGroupImpl = createPlotGroup(axesImpl, (short)1, chartFormatIndex,  bVaryColors);
				plotGroupImpl.m_bRadarAxisLabels = (m_br.getShort() & 0x0001) != 0;
				break;

				//-------------------------------------------------------------
				// Surface Chart
				//-------------------------------------------------------------
			case 0x103F:

				plotGroupImpl = createPlotGroup(axesImpl, (short)2, chartFormatIndex,  bVaryColors);
				plotGroupImpl.m_bSurfaceFill = (m_br.getShort() & 0x0001) != 0;
				break;

				//-------------------------------------------------------------
				// Radar area Chart
				//-------------------------------------------------------------
			case 0x1040:

				plotGroupImpl = createPlotGroup(axesImpl, (short)2, chartFormatIndex,  bVaryColors);
				plotGroupImpl.m_bRadarAxisLabels  = (m_br.getShort() & 0x0001) != 0;
				break;

				//-------------------------------------------------------------
				// Axis parent - identifies the axes set and its location
				//-------------------------------------------------------------
			case 0x1041:{

				short iGroup = m_br.getShort();
				// Selects the axes set that following axis, plot group and title records refer to.
				axesImpl = m_plot.getAxesImpl(iGroup);

				int xLeft = m_br.getInt();
				int yTop = m_br.getInt();
				int dx = m_br.getInt();
				int dy = m_br.getInt();

				axesImpl.getLocation().setBounds(xLeft, yTop, dx, dy);

				// For the primary axes set with a manual plot area, the plot area's location
				// becomes current so the next Pos record sets the plot bounds.
				if ((iGroup == 0) && bManualPlotArea){
					location = m_plot.m_label.m_location;
				}
				break;
			}

				//-------------------------------------------------------------
				// Legend entry
				//-------------------------------------------------------------
			case 0x1043:
				if (curBifSeries != null){
					short iPoint = m_br.getShort();
					short sFlags = m_br.getShort();
					// Point index -1 means the series entry, or the trend line's entry when this
					// series has one; bit 0 hides the entry. The entry becomes the Text and Font
					// target and keeps LinkedData records from changing series formulas.
					legendItemImpl = curBifSeries.getLegendItem(iPoint);
					legendItemImpl.m_bVisible = (sFlags&0x0001) == 0;
				}
				break;

				//-------------------------------------------------------------
				// Sheet properties
				//-------------------------------------------------------------
			case 0x1044:{
				short sFlags = m_br.getShort();
				short sEmptyValues = 0;

				// The empty-values field may be a short, a single byte or absent, in which case it
				// stays 0.
				if (m_br.bytesLeft() >= 2){
					sEmptyValues = m_br.getShort();
				}
				else if (m_br.bytesLeft() == 1){
					sEmptyValues = (short)m_br.get();
				}

				boolean bPlotVisibleOnly = (sFlags&0x0002) != 0;
				boolean bNotSizeWith = (sFlags&0x0004) != 0;
				// The manual plot area bit is 0x10 in BIFF8 and 0x08 in older files.
				bManualPlotArea = m_bBiff8 ? (sFlags&0x0010) != 0 : (sFlags&0x0008) != 0;

				m_chartGraphic.setPlotVisibleValuesOnly(bPlotVisibleOnly);
				m_chartGraphic.setSizeWith(!bNotSizeWith);
				m_plot.m_sEmptyValuesType = sEmptyValues;

				// Excel files reorder the plot's series and delete null series at this record, so
				// only series connected before it are covered.
				if (m_bExcel){
					m_plot.reorderSeriesIndexes();
					m_chartGraphic.getChartGraphicData().deleteNullSeries(this);
				}
				break;
			}

				//-------------------------------------------------------------
				// Series to chart group
				//-------------------------------------------------------------
			case 0x1045:
				if (curBifSeries != null){
					// Connects the series only if a DataFormat record created its series object.
					curBifSeries.connect(m_br.getShort());
				}
				break;

				//-------------------------------------------------------------
				// Number of axis-sets
				//-------------------------------------------------------------
			case 0x1046:
				m_plot.setAxesCount(m_br.getShort());
				break;

				//-------------------------------------------------------------
				// Series parent
				//-------------------------------------------------------------
			case 0x104A:
				if (curBifSeries != null){
					// The file index is stored one-based; a stored 1 becomes 0, which matches a
					// series created with series number 0, and error bars and trend lines find
					// their parent series through it.
					curBifSeries.m_iFileIndex = m_br.getShort() - 1;
				}
				break;

				//-------------------------------------------------------------
				// Trend line
				//-------------------------------------------------------------
			case 0x104B:
				if (curBifSeries != null){
					// Type 0 with order 1 becomes type -1; other type 0 lines keep the order, and
					// type 4 lines use the second byte as the period.
					TrendLineImpl trendLineImpl = curBifSeries.makeTrendLine();
					short sType = (short)m_br.get();
					short sOrder = (short)m_br.get();

					switch (sType){
					case 0:
						if (sOrder == 1){
							sType = -1;
							break;
						}
						trendLineImpl.m_iOrder = sOrder;
						break;
					case 4:
						trendLineImpl.m_iPeriod = sOrder;
						break;
					default:
						break;
					}

					trendLineImpl.m_sType = sType;
					trendLineImpl.m_dIntercept = m_br.getDouble();
					// A flag byte counts as set only when it equals 1.
					trendLineImpl.m_bDisplayEquation = m_br.get() == 1;
					trendLineImpl.m_bDisplayRSquared = m_br.get() == 1;
					trendLineImpl.m_dForecastForward = m_br.getDouble();
					trendLineImpl.m_dForecastBackward = m_br.getDouble();
				}
				break;

				//-------------------------------------------------------------
				// Number format of the axis labels
				//-------------------------------------------------------------
			case 0x104E:
				if (axisImpl != null){
					// The word indexes the book's number formats, and the format is no longer
					// linked to the source data.
					axisImpl.m_labels.m_valueFormat = m_br.getValueFormat(m_br.getWord());
					assert axisImpl.m_labels.m_valueFormat != null;
					axisImpl.m_labels.m_bValueFormatLinked = false;
				}
				break;

				//-------------------------------------------------------------
				// Position of the current object
				//-------------------------------------------------------------
			case 0x104F: {
				short mdTopLt = m_br.getShort();
				short mdBotRt = m_br.getShort();
				int x1 = m_br.getInt();
				int y1 = m_br.getInt();
				int x2 = m_br.getInt();
				int y2 = m_br.getInt();
				boolean bKeepLocation = false;

				// The plot area location turns off automatic layout, takes the bounds and copies
				// them in twips into the plot's coordinates.
				if (location == m_plot.m_label.m_location){
					m_chart.setAutoLayout(false);
					location.setBounds(x1, y1, x2, y2);
					Rectangle rectangle = new Rectangle();
					m_chart.modelCoordinatesToTwips(location, rectangle);
					m_plot.getTwipsCoordinates().copy(rectangle);
				}
				else if (legendImpl != null && location == legendImpl.m_location){
					assert mdTopLt == 5;
					location.setAutoSize(mdBotRt == 2);
					legendImpl.m_twipsCoordinates.setSize(x2 * 20, y2 * 20);
				}
				else if (legendImpl == null && location != null){
					location.setOffset(x1, y1);
					if (x1 != 0 || y1 != 0){
						location.setAutoLocation(false);
					}
					bKeepLocation = true;
				}

				if (!bKeepLocation){
					location = null;
				}
				break;
			}

				//-------------------------------------------------------------
				// Linked data - formula of a series or label
				//-------------------------------------------------------------
			case 0x1051: {
				// The link type byte, a skipped byte, the flags and the number format index come
				// first.
				int iLinkType = m_br.get();
				m_br.get();
				short sFlags = m_br.getShort();
				int iFormat = m_br.getWord();

				CalcFormula linkFormula;
				// F1 files from version 7, outside the VIEW role, refer to a stored formula by
				// index; otherwise a length-prefixed formula is parsed from the record.
				if (m_br.getF1Version() >= Bif.kF1ReadVersion7 &&
					m_br.getDocumentRole() != DocumentRole.VIEW){
					linkFormula = m_br.readFormulaFromIndex(0);
				}
				else{
					int nLen = m_br.getWord();
					linkFormula = m_br.readFormula(m_chartGraphic.getSheet(), 0, 0,
							m_br.m_nBuf_seeJavaDoc, nLen, m_br.bytesLeft(), 0);
				}

				// The chart-label link only sets the link range and the series-in-rows bit (value
				// 2) for F1 files, and goes no further either way.
				if (defaultLabelImpl == m_chart.m_label){
					if (!m_bExcel){
						m_chartGraphic.getRangeData().m_linkRange.setFormula(linkFormula);
						m_chartGraphic.getRangeData().m_bSeriesInRows = (sFlags&0x0002) != 0;
					}
					break;
				}

				// Inside a series the link type picks which range formula is set, except when a
				// legend entry is current.
				if (curBifSeries != null){
					if (legendItemImpl == null){
						curBifSeries.setRangeFormula(iLinkType, linkFormula);
					}
					break;
				}

				// For a pending label the formula waits for the next ObjectLink; the number format
				// is linked when bit 0 is clear.
				if (baseDataLabelImpl != null){
					formula = linkFormula;
					LabelImpl labelImpl = baseDataLabelImpl.getLabelImpl();
					labelImpl.m_valueFormat = m_br.getValueFormat(iFormat);
					assert labelImpl.m_valueFormat != null;
					labelImpl.m_bValueFormatLinked = (sFlags&0x0001) == 0;
				}
				break;
			}

				//-------------------------------------------------------------
				// Error bars
				//-------------------------------------------------------------
			case 0x105B:
				if (curBifSeries != null){
					// Type, source, a tee-top byte equal to 1, one skipped byte, the value and a
					// trailing short are read in file order.
					short sType = (short)m_br.get();
					short sSource = (short)m_br.get();
					boolean bTeeTop = m_br.get() == 1;
					m_br.skip(1);
					double dValue = m_br.getDouble();
					m_br.getShort();

					// Only sources 1, 2 and 3 are kept; other error bars are dropped after their
					// fields are read.
					if (sSource != 1 && sSource != 2 && sSource != 3){
						assert Debug.actraceSimple(
							"BifChartReader throwing away Series Error Bar due to un-supported source.");
						break;
					}

					ErrorBarImpl errorBarImpl = curBifSeries.makeErrorBar(sType);
					errorBarImpl.m_sSource = sSource;
					errorBarImpl.m_bTeeTop = bTeeTop;
					errorBarImpl.m_dValue = dValue;
				}
				break;

				//-------------------------------------------------------------
				// Series format
				//-------------------------------------------------------------
			case 0x105D:
				// Only in a series context; two bytes are skipped and F1 files add a flags word
				// whose bit 0 draws bars as lines.
				if (isSeries){
					m_br.skip(2);

					if (!m_bExcel && curBifSeries != null){
						short sFlags = m_br.getShort();
						assert curBifSeries.m_series != null;
						curBifSeries.m_series.m_bBarAsLine = (sFlags&0x0001) != 0;
					}
				}
				break;

				//-------------------------------------------------------------
				// 3D bar shape
				//-------------------------------------------------------------
			case 0x105F:
				if (isPoint){
					assert Debug.actraceSimple(
						"BifChartReader throwing away THREEDBARSHAPE for point object.  NOT USED!");
					break;
				}

				if (isSeries){
					short iNumSides;
					short iTopRatio;

					// Excel stores riser and taper flags: riser 0 gives 4 sides, otherwise 48;
					// taper 0 gives top ratio 100, otherwise 1. F1 files store both numbers
					// directly.
					if (m_bExcel){
						int iRiser = m_br.get();
						int iTaper = m_br.get();
						iNumSides = iRiser == 0 ? (short)4 : (short)48;
						iTopRatio = iTaper == 0 ? (short)100 : (short)1;
					}
					else{
						iNumSides = m_br.getShort();
						iTopRatio = m_br.getShort();
					}

					curBifSeries.m_series.m_iNumSides = iNumSides;
					curBifSeries.m_series.m_iTopRatio = iTopRatio;
					break;
				}

				if (isAllSeries){
					assert Debug.actraceSimple(
						"BifChartReader throwing away THREEDBARSHAPE for all series.  NOT USED!");
				}
				break;

				//-------------------------------------------------------------
				// Font basis
				//-------------------------------------------------------------
			case 0x1060: {
				short sWidth = m_br.getShort();
				short sHeight = m_br.getShort();
				short sFontHeight = m_br.getShort();
				short sScale = m_br.getShort();
				short sFont = m_br.getShort();

				// The font is taken out for replacement, given the basis sizes and put back, so
				// later Font records referring to this index get the basis.
				RWFont rwFont = m_br.m_fontBuilder.getForReplacement(sFont);
				FontBasis fontBasis = Font.fromRWFont(rwFont).createFontBasis();
				fontBasis.m_sWidth = sWidth;
				fontBasis.m_sHeight = sHeight;
				fontBasis.m_sFontHeight = sFontHeight;
				fontBasis.m_sScale = sScale;
				m_br.m_fontBuilder.replace(sFont, rwFont);
				break;
			}

				//-------------------------------------------------------------
				// Bar of pie / pie of pie
				//-------------------------------------------------------------
			case 0x1061:{

				// Bar of pie and pie of pie are group type 10; plot type 2 means bar of pie, and
				// an auto-split byte equal to 1 turns on automatic splitting.
				plotGroupImpl = createPlotGroup(axesImpl, (short)10, chartFormatIndex,  bVaryColors);

				PieBopPopImpl pieBopPopImpl = plotGroupImpl.m_boppop;

				short sPlotType = (short)m_br.get();
				boolean bAutoSplit  = (short)m_br.get() == 1;
				short splitType = m_br.getShort();
				short splitPos = m_br.getShort();
				short splitPct = m_br.getShort();
				short iSizePct = m_br.getShort();
				short iGapRatio = m_br.getShort();

				double splitValue = m_br.getDouble();
				// The trailing short is read and discarded.
				m_br.getShort();

				pieBopPopImpl.m_bBarOfPie = sPlotType == 2;
				pieBopPopImpl.m_bAutoSplit = bAutoSplit;
				pieBopPopImpl.m_sSplitType = splitType;
				pieBopPopImpl.m_iSplitPosition = splitPos;
				pieBopPopImpl.m_iSplitPercent = splitPct;

				pieBopPopImpl.m_dSplitValue = splitValue;
				pieBopPopImpl.m_iSizePercent = iSizePct;
				pieBopPopImpl.m_iGapRatio = iGapRatio;
				break;
			}

				//-------------------------------------------------------------
				// Date axis options
				//-------------------------------------------------------------
			case 0x1062:
				// Only BIFF8 has this record; Excel stores min, max and crossing as words and
				// gives no base interval, which is taken as 1; F1 files store doubles and an int.
				if (m_bBiff8 && axisImpl != null){
					assert axisImpl.getType() == 0;

					double dMin = m_bExcel ? m_br.getWord() : m_br.getDouble();
					double dMax = m_bExcel ? m_br.getWord() : m_br.getDouble();
					int iMajor = m_br.getWord();
					short sMajorUnit = m_br.getShort();
					int iMinor = m_br.getWord();
					short sMinorUnit = m_br.getShort();
					short sBaseUnit = m_br.getShort();
					double dCross = m_bExcel ? m_br.getWord() : m_br.getDouble();
					short sFlags = m_br.getShort();
					int iBase = m_bExcel ? 1 : m_br.getInt();

					boolean bAutoMin = (sFlags&0x0001) != 0;
					boolean bAutoMax = (sFlags&0x0002) != 0;
					boolean bAutoMajor = (sFlags&0x0004) != 0;
					boolean bAutoMinor = (sFlags&0x0008) != 0;
					boolean bDateAxis = (sFlags&0x0010) != 0;
					boolean bAutoBase = (sFlags&0x0020) != 0;
					boolean bAutoCross = (sFlags&0x0040) != 0;

					// Only with the date-axis bit set does the category scale become a time scale,
					// which starts from the category settings.
					if (bDateAxis){
						CategoryScaleImpl categoryScaleImpl = axisImpl.getCategoryScaleImpl();
						axisImpl.updateScaleType((short)2);
						TimeScaleImpl timeScaleImpl = axisImpl.getTimeScaleImpl();
						timeScaleImpl.init(categoryScaleImpl);

						timeScaleImpl.m_bAutoMin = bAutoMin;
						if (!bAutoMin){
							// Min and max go through fixTimeScaleValue, while the crossing value
							// is stored as read.
							timeScaleImpl.m_dMinimum = fixTimeScaleValue(dMin, sBaseUnit);
						}

						timeScaleImpl.m_bAutoMax = bAutoMax;
						if (!bAutoMax){
							timeScaleImpl.m_dMaximum = fixTimeScaleValue(dMax, sBaseUnit);
						}

						timeScaleImpl.m_bAutoIntersection = bAutoCross;
						if (!bAutoCross){
							timeScaleImpl.m_dIntersection = dCross;
						}

						timeScaleImpl.m_bAutoMajor = bAutoMajor;
						if (!bAutoMajor){
							timeScaleImpl.m_iMajorUnitInterval = iMajor;
							timeScaleImpl.m_sMajorUnit = fixTimeScaleUnit(sMajorUnit);
						}

						timeScaleImpl.m_bAutoMinor = bAutoMinor;
						if (!bAutoMinor){
							timeScaleImpl.m_iMinorUnitInterval = iMinor;
							timeScaleImpl.m_sMinorUnit = fixTimeScaleUnit(sMinorUnit);
						}

						timeScaleImpl.m_bAutoBase = bAutoBase;
						if (!bAutoBase){
							timeScaleImpl.m_iBaseUnitInterval = iBase;
							timeScaleImpl.m_sBaseUnit = fixTimeScaleUnit(sBaseUnit);
						}
					}
				}
				break;

				//-------------------------------------------------------------
				// Data table - its legend is not the chart legend
				//-------------------------------------------------------------
			case 0x1063:
				// Holds off the next Legend record until an End clears the flag.
				bLegendSuppressed = true;
				break;

				//-------------------------------------------------------------
				// Plot growth
				//-------------------------------------------------------------
			case 0x1064: {
				// Growth factors are unsigned 16.16 values like the chart size.
				double growthX = int2FixedPoint(m_br.getInt());
				double growthY = int2FixedPoint(m_br.getInt());

				m_plot.m_dPlotGrowthX = growthX;
				m_plot.m_dPlotGrowthY = growthY;
				break;
			}

				//-------------------------------------------------------------
				// Type of the following embedded series data
				//-------------------------------------------------------------
			case 0x1065:
				if (m_bExcel){
					// Only Excel files use it; the type stays in effect for all later Number and
					// Label records until the next one of these records.
					sIndexType = m_br.getShort();
				}
				break;

				//-------------------------------------------------------------
				// Gel frame
				//-------------------------------------------------------------
			case 0x1066:
				if (fill != null){
					fill.setGelFrame();
					// The Escher reader parses the whole record into the fill's property
					// container; the result reaches series the same way as an Area format.
					getEscherReader().readGelFrame(fill.getPropertyContainer(), m_chart,
							m_br.m_buf_seeJavaDoc, m_br.m_nBuf_seeJavaDoc,
							m_br.m_nRecordLength_seeJavaDoc);

					if (isPoint){
						curBifSeries.setFillUsed();
					}
					else if (isSeries){
						curBifSeries.setFill(fill);
					}
					else if (isAllSeries){
						int nSeries = getBifSeriesCount();
						for (int i=0; i<nSeries; i++){
							BifSeries bifSeries = getBifSeries(i);
							bifSeries.checkFill(fill, chartFormatIndex);
						}
					}
				}
				break;

				//-------------------------------------------------------------
				// Custom split of a bar of pie / pie of pie, one bit per
				// category
				//-------------------------------------------------------------
			case 0x1067: {
				short nCategories = m_br.getShort();
				// Categories are packed eight to a byte: 10 categories need (10-1)/8+1 = 2 bytes.
				int nBytes = (nCategories - 1) / 8 + 1;
				int[] bits = new int[nBytes];

				for (int i=0; i<nBytes; i++){
					bits[i] = m_br.get();
				}

				PieBopPopImpl pieBopPopImpl = plotGroupImpl.m_boppop;
				// The bytes are walked from last to first and each from bit 0 up, with category
				// numbers counting down: for 10 categories byte 1 bit 0 is category 9 and byte 0
				// bit 1 is category 0, after which the walk stops.
				int iCategory = nCategories - 1;

				for (int i=nBytes-1; i>=0; i--){
					for (int j=0; j<8; j++){
						pieBopPopImpl.setSplitCustom(iCategory, (bits[i] & (int)Math.pow(2.0, j)) != 0);
						if (--iCategory < 0){
							break;
						}
					}
				}
				break;
			}

				//-------------------------------------------------------------
				// Data mapping functions - a function that doesn't parse is
				// kept with a "//" prefix
				//-------------------------------------------------------------
			case 0x1068: {
				// Ten function strings are read in fixed order; any that throws MatrixException on
				// parsing is kept with a "//" prefix, so every string read is stored.
				BasicLocaleInfo basicLocaleInfo = m_br.m_book.getGroup().getBasicLocaleInfo(1073741824);
				ChartGraphicDataMapping dataMapping = m_chartGraphic.getDataMapping();

				String nameFunction = m_br.readString();
				try{
					dataMapping.setNameFunction(nameFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setNameFunction("//" + nameFunction, basicLocaleInfo);
				}

				String categoriesFunction = m_br.readString();
				try{
					dataMapping.setCategoriesFunction(categoriesFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setCategoriesFunction("//" + categoriesFunction, basicLocaleInfo);
				}

				String yFunction = m_br.readString();
				try{
					dataMapping.setYFunction(yFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setYFunction("//" + yFunction, basicLocaleInfo);
				}

				String xFunction = m_br.readString();
				try{
					dataMapping.setXFunction(xFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setXFunction("//" + xFunction, basicLocaleInfo);
				}

				String sizesFunction = m_br.readString();
				try{
					dataMapping.setSizesFunction(sizesFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setSizesFunction("//" + sizesFunction, basicLocaleInfo);
				}

				String titleFunction = m_br.readString();
				try{
					dataMapping.setTitleFunction(titleFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setTitleFunction("//" + titleFunction, basicLocaleInfo);
				}

				String xAxisTitleFunction = m_br.readString();
				try{
					dataMapping.setXAxisTitleFunction(xAxisTitleFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setXAxisTitleFunction("//" + xAxisTitleFunction, basicLocaleInfo);
				}

				String yAxisTitleFunction = m_br.readString();
				try{
					dataMapping.setYAxisTitleFunction(yAxisTitleFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setYAxisTitleFunction("//" + yAxisTitleFunction, basicLocaleInfo);
				}

				String y2AxisTitleFunction = m_br.readString();
				try{
					dataMapping.setY2AxisTitleFunction(y2AxisTitleFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setY2AxisTitleFunction("//" + y2AxisTitleFunction, basicLocaleInfo);
				}

				String zAxisTitleFunction = m_br.readString();
				try{
					dataMapping.setZAxisTitleFunction(zAxisTitleFunction, basicLocaleInfo);
				}
				catch (MatrixException e){
					dataMapping.setZAxisTitleFunction("//" + zAxisTitleFunction, basicLocaleInfo);
				}
				break;
			}

				//-------------------------------------------------------------
				// Report data (subtype 7)
				//-------------------------------------------------------------
			case 0x7E39:
				// Only subtype 7 is read as report data; other subtypes are ignored.
				switch (m_br.getShort()){
				case 7:
					readReportInfo();
					break;
				default:
					break;
				}
				break;

				//-------------------------------------------------------------
				// Report data
				//-------------------------------------------------------------
			case 0xF7DF:
				readReportInfo();
				break;

			default:
				break;
			} // end - switch
		}
	}

	//=======================================================================
	//
	private void readReportInfo()
	throws Exception {

		// Report data fills in the range data: series and point counts, data min and max, the
		// fixed flag in bit 0, and a range name with a 1-byte length.
		ChartGraphicReportData reportData = m_chartGraphic.getRangeData().createReportData();

		reportData.m_iSimulatedFixedNumSeries = m_br.getInt();
		reportData.m_iSimulatedFixedNumPoints = m_br.getInt();
		reportData.m_dSimulatedFixedDataMin = m_br.getDouble();
		reportData.m_dSimulatedFixedDataMax = m_br.getDouble();

		short sFlags = m_br.getShort();

		reportData.m_bSimulatedDataFixed = (sFlags&0x0001) != 0;
		int nLen = m_br.get();

		String strName = m_br.readString(nLen);

		reportData.setReportRangeName(strName);

		assert Debug.actraceSimple("REPORTDATA");
		assert Debug.actraceSimpleIndent("nSeries=" +
				reportData.m_iSimulatedFixedNumSeries);
		assert Debug.actraceSimpleIndent("bDataFixed=" +
				reportData.m_bSimulatedDataFixed);
		assert Debug.actraceSimpleIndent("ReportRange=" + strName);
	}

	//=======================================================================
	//
	private PlotGroupImpl createPlotGroup(AxesImpl axesImpl,
										  short groupType,
										  short chartFormatIndex,
										  boolean bVaryColors){

		// The first group sets the chart type to its own type; a later group whose type differs
		// from that first type sets type 5, and one of the same type leaves the chart type alone.
		// A bar group (0) followed by a line group (1) gives type 5.
		if (m_sLastPlotGroupType != groupType){
			if (m_sLastPlotGroupType == -1){
				m_chart.setChartType(m_sLastPlotGroupType = groupType, false, true);
			}
			else{
				m_chart.setChartType((short)5, false, true);
			}
		}

		// In a combination chart, a group type not valid for combinations is replaced by type 0
		// before the group is made.
		if (m_chart.isCombination()){
			if (!com.f1j.chart.Helpers.checkValidCombinationType(groupType)){
				groupType = 0; // not valid in a combination - use type 0
			}
		}

		PlotGroupImpl plotGroup = axesImpl.makePlotGroup(groupType);
		plotGroup.m_bVaryColors = bVaryColors;

		// Every connected series whose chart format index matches is added to the new group, so
		// series must be connected before their plot group record.
		int nSeries = getBifSeriesCount();
		for (int i=0; i<nSeries; i++){
			BifSeries bifSeries = getBifSeries(i);
			bifSeries.checkPlotGroup(plotGroup, chartFormatIndex);
		}
		return plotGroup;
	}

	//=======================================================================
	//
	private BifSeries getBifSeries(int index){
		return (BifSeries)m_bifSeriesArray.getObject(index);
	}

	//=======================================================================
	//
	private int getBifSeriesCount(){
		return m_bifSeriesArray.getSize();
	}

	//=======================================================================
	//
	private SeriesImpl getSeriesFromFileIndex(int index){

		// Linear search returning the first connected series with the file index, or null when
		// none matches.
		int nSeries = getBifSeriesCount();

		for (int i=0; i<nSeries; i++){
			BifSeries bifSeries = getBifSeries(i);

			if (bifSeries.m_iFileIndex == index){
				assert bifSeries.m_series != null;
				return bifSeries.m_series;
			}
		}

		return null;
	}

	//***********************************************************************
	// BifSeries - A tiny class to encapsulate the "in-progress" reading of
	// a series in the file.
	//***********************************************************************

	private class BifSeries {

		/**
		 * File index from the series number of DataFormat, replaced by SeriesParent, and compared
		 * by getSeriesFromFileIndex.
		 */
		private int m_iFileIndex;
		/**
		 * Range data for the series, created only when the chart graphic has range data.
		 */
		private ChartGraphicRangeData.SeriesData m_seriesDataRange;
		private SeriesImpl m_series;
		private TrendLineImpl m_trendLine;
		/**
		 * Embedded categories, values and bubble sizes, built by Number and Label records and
		 * turned into formulas at EOF.
		 */
		private ValueArray	xValues;
		private ValueArray	yValues;
		private ValueArray	sizeValues;
		/**
		 * Chart format index given at connect; plot groups and all-series formats apply only when
		 * it matches.
		 */
		private short  m_sChartFormatIndex;
		/**
		 * Set once a point or series format has set the matching attribute, so all-series defaults
		 * read later do not replace it.
		 */
		private boolean m_bHasUsedLabels;
		private boolean m_bHasUsedFill;
		private boolean m_bHasUsedLineStyle;
		private boolean m_bHasUsedMarker;
		private boolean m_bHasUsedSeriesText;

		private void connect(short chartFormatIndex) {
			// Without a series object the BifSeries is not added, so plot groups and all-series
			// formats never reach it.
			if (m_series != null){
				connectSeriesToPlot();
				if (m_chartGraphic.isRangeData() && m_seriesDataRange != null){
					m_chartGraphic.getRangeData().setSeriesData(m_seriesDataRange,
								  m_series.getIndex());
				}
				m_bifSeriesArray.add(this);
				m_sChartFormatIndex = chartFormatIndex;
			}
		}

		//-------------------------------------------------------------------
		//
		private void connectSeriesToPlot(){
			// The current count is the slot this series will take, since the add follows; the
			// plot's array is grown to count+1 when it is not long enough.
			int i = getBifSeriesCount();
			Array seriesArr = m_plot.getSeriesArray();
			if (i >= m_plot.getSeriesCount()){
				seriesArr.setSize(i + 1, true);
			}
			seriesArr.setObject(i, m_series);
		}

		//-------------------------------------------------------------------
		//
		private void checkAttachedLabels(short sType, short chartFormatIndex){
			// The check methods apply an all-series default only if this series has not set the
			// attribute itself and its format index matches.
			if (!m_bHasUsedLabels &&
				chartFormatIndex == m_sChartFormatIndex){
				setAttachedLabels(sType);
			}
		}

		//-------------------------------------------------------------------
		//
		private void checkFill(Fill fill, short chartFormatIndex){
			if (!m_bHasUsedFill && chartFormatIndex == m_sChartFormatIndex){
				setFill(fill);
			}
		}

		//-------------------------------------------------------------------
		//
		private void checkMarker(Marker marker, short chartFormatIndex){
			if (!m_bHasUsedMarker && chartFormatIndex == m_sChartFormatIndex){
				setMarker(marker);
			}
		}

		//-------------------------------------------------------------------
		//
		private void checkLineStyle(LineStyle lineStyle, short chartFormatIndex){
			if (!m_bHasUsedLineStyle && chartFormatIndex == m_sChartFormatIndex){
				setLineStyle(lineStyle);
			}
		}

		//-------------------------------------------------------------------
		//
		private void checkSeriesText(String text){
			// Without range data the text is ignored; otherwise the text becomes the name unless a
			// name formula (index 0) already exists, and the series is marked as having text.
			if (m_chartGraphic.isRangeData()){
				createSeriesData();
				m_bHasUsedSeriesText = true;

				if (m_seriesDataRange.getCalcFormula(0) == null){
					m_seriesDataRange.setNameAsText(text);
				}
			}
		}

		//-------------------------------------------------------------------
		//
		private void checkPlotGroup(PlotGroupImpl plotGroup, short chartFormatIndex){

			if (chartFormatIndex == m_sChartFormatIndex){
				plotGroup.addSeries(m_series);
			}
		}

		//-------------------------------------------------------------------
		//
		private SeriesImpl createSeries(int chartFormat, int iFileIndex) {
			// Creating again replaces the series object and file index this BifSeries holds.
			m_series = m_plot.createSeriesImpl(chartFormat);
			m_iFileIndex = iFileIndex;
			return m_series;
		}

		//-------------------------------------------------------------------
		//
		private void createSeriesData(){
			if (m_seriesDataRange == null){
				m_seriesDataRange = m_chartGraphic.getRangeData().createSeriesData();
			}
		}

		//-------------------------------------------------------------------
		//
		private LegendItemImpl getLegendItem(int i) {
			LegendItemImpl result = null;
			// Index -1 gives the trend line's legend entry once makeTrendLine has run, otherwise
			// the series entry; other indexes give the data point's entry.
			if (i ==  -1){
				result = (m_trendLine != null) ? m_trendLine.m_legendItem :
								  m_series.m_legendItem;
			}
			else{
				result = m_series.getDataPointImpl(i).m_legendItem;
			}
			return result;
		}

		//-------------------------------------------------------------------
		//
		private String getSeriesText() {
			// Returns null unless checkSeriesText stored a name.
			return m_bHasUsedSeriesText ?
				   m_seriesDataRange.getNameAsText() : null;
		}

		//-------------------------------------------------------------------
		// 1 - values, 2 - categories, 3 - bubble sizes
		//
		private ValueArray getValueArray(short t, int vlength) {
			// Each array is created on first use with one row of vlength entries, later calls
			// return it unchanged, and other types give null.
			switch (t) {
			case 1:
				if (yValues == null) {
					yValues = new ValueArray();
					yValues.setSize(1, vlength);
				}
				return yValues;
			case 2:
				if (xValues == null) {
					xValues = new ValueArray();
					xValues.setSize(1, vlength);
				}
				return xValues;
			case 3:
				if (sizeValues == null) {
					sizeValues = new ValueArray();
					sizeValues.setSize(1, vlength);
				}
				return sizeValues;
			}
			return null;
		}

		//-------------------------------------------------------------------
		//
		private ErrorBarImpl makeErrorBar(short t) {

			assert m_series != null;

			// Error bars go to the series whose file index matches, set by SeriesParent, falling
			// back to this series, and are set up from this series.
			SeriesImpl seriesImpl = getSeriesFromFileIndex(m_iFileIndex);
			if (seriesImpl == null){
				// fall back to this series
				seriesImpl = m_series;
			}

			ErrorBarImpl errorBarImpl = seriesImpl.getErrorBarsImplFromType(t);
			errorBarImpl.m_bVisible = true;
			errorBarImpl.init(m_series);

			return errorBarImpl;
		}

		//-------------------------------------------------------------------
		//
		private TrendLineImpl makeTrendLine() {

			assert m_series != null;

			// Like error bars, the trend line is added to the parent series found by file index
			// and named from this series' text; with no text the second argument is true.
			SeriesImpl seriesImpl = getSeriesFromFileIndex(m_iFileIndex);
			if (seriesImpl == null){
				// fall back to this series
				seriesImpl = m_series;
			}

			int trendID = seriesImpl.addTrendLineNoCheck();
			m_trendLine = seriesImpl.getTrendLineImpl(trendID);

			m_trendLine.init(m_series);
			m_trendLine.setName(getSeriesText(), !m_bHasUsedSeriesText, false);

			return m_trendLine;
		}

		//-------------------------------------------------------------------
		//
		private void setAttachedLabels(short labels) {
			// The setters copy the format into the series and mark it used, which blocks later
			// all-series defaults.
			m_series.m_dataLabel.getStyleImpl().m_sType = labels;
			setAttachedLabelsUsed();
		}

		//-------------------------------------------------------------------
		//
		private void setAttachedLabelsUsed() {
			m_bHasUsedLabels = true;
		}

		//-------------------------------------------------------------------
		//
		private void setFill(Fill fill) {
			m_series.m_backDrop.m_fill.init(fill);
			setFillUsed();
		}

		//-------------------------------------------------------------------
		//
		private void setFillUsed() {
			m_bHasUsedFill = true;
		}

		//-------------------------------------------------------------------
		//
		private void setLineStyle(LineStyle lineStyle) {
			m_series.m_backDrop.m_line.init(lineStyle);
			setLineStyleUsed();
		}

		//-------------------------------------------------------------------
		//
		private void setLineStyleUsed() {
			m_bHasUsedLineStyle = true;
		}

		//-------------------------------------------------------------------
		//
		private void setMarker(Marker marker) {
			m_series.m_marker.init(marker);
			setMarkerUsed();
		}

		//-------------------------------------------------------------------
		//
		private void setMarkerUsed() {
			m_bHasUsedMarker = true;
		}

		//-------------------------------------------------------------------
		//
		private void setRangeFormula(int i, CalcFormula f) {
			if (m_chartGraphic.isRangeData()){
				createSeriesData();
				m_seriesDataRange.setCalcFormula(i, f);
			}
		}

		//-------------------------------------------------------------------
		// Drops the trailing empty values and stores the rest as an array formula
		//
		private void setValueArray(short type, ValueArray va)
		throws F1Exception {

			// Trailing empty values are dropped: five values whose last two are empty become an
			// array of three, and an all-empty array becomes zero length.
			int colCount = 0;
			if (va != null){
				for (int i=va.m_rows[0].length-1; i>=0; i--){
					if (va.m_rows[0][i].isEmpty()){
						colCount++;
					}
					else{
						break;
					}
				}

				if (colCount > 0){
					va.setSize(1, va.m_rows[0].length - colCount);
				}
				// The calc engine turns the trimmed array into a formula stored under the given
				// type.
				m_seriesDataRange.setCalcFormula(type, m_br.getCalcEngine().arrayToFormula(va));
			}
		}

		//-------------------------------------------------------------------
		//
		private void updateCalcFormulas()
		throws F1Exception {

			// Types 2, 1 and 3 match the category, value and size arrays chosen by sIndexType in
			// getValueArray.
			setValueArray((short)2, xValues);
			setValueArray((short)1, yValues);
			setValueArray((short)3, sizeValues);
		}
	}
}
