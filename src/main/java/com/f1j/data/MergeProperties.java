package com.f1j.data;

import com.obvivio.common.connectionconfig.ExternalizedConnConfig;
import com.obvivio.common.localization.LocalizedException;
import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.design.OdaDrivers;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.Text;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.Source;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcValue;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportRange;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The MergeProperties class is responsible for merging the data connections
 * described in a java Properties object into a Book.  <br>
 * <br>
 * The doMerge method is the entry point along with the doConnectionsOverride
 * and updateConnectionsOverride methods.  For everything to work properly it
 * is required that the calling application maintain a lock on the passed in
 * book during all processing.  The other methods in the class are all utility
 * methods.<br>
 * <br>
 * <code>An example using the data override file :</code><br>
 *
 * <pre>
 * ...
 * com.f1j.data.MergeProperties.updateConnectionsOverride("<em>path</em> to file");
 * ...
 * Book book = ...;
 * book.getLock();
 * try {
 *     ...
 *     com.f1j.data.MergeProperties.doConnectionsOverride(book);
 *     ...
 * }
 * finally {
 *     book.releaseLock();
 * }
 * ...
 * </pre>
 */
public final class MergeProperties {

	private static final Logger logger = new Logger();
	/**
	 * DoMerge method that uses the properties supplied from the 'props'
	 * parameter to make changes to the connections in the passed in 'book'.
	 * 
	 * @param props
	 *            the Java properties object containing the connection info
	 * @param book
	 *            the book to perform the updates on
	 * @throws F1Exception
	 * @throws MalformedURLException
	 */
	public static void doMerge(Properties props, BookImpl book)
			throws F1Exception, MalformedURLException {
		doMerge(props, book, null);
	}

	// THe private version of doMerge.. when the msgLog parameter is supplied
	// logging information will be added to the StringArray
	@SuppressWarnings("unchecked")
	private static void doMerge(Properties props, BookImpl book,
			StringArray msgLog) throws F1Exception, MalformedURLException {
		String dataSourceName;
		String dataQueryName;
		List<String> paramList = new ArrayList<String>();
		String dataRangeName;
		String paramName;
		DoubleList list;

		// Sources are matched case-insensitively, and the key keeps the first spelling met; later
		// spellings reuse that entry. Neither Properties nor Hashtable has a defined order, so
		// sources are not processed in file order. The caller must hold the book lock for the
		// whole merge.
		Map<String, DoubleList> queriesRanges = new Hashtable<String, DoubleList>();
		DataSourceCollection dataSources = book.getDataSourceCollection();
		// First we loop through all the properties
		for (Enumeration<String> en = (Enumeration<String>)props.propertyNames(); en.hasMoreElements();) {
			String property = en.nextElement();
			dataSourceName = getObjectNameFromPropertyName(property,"datasource");
			dataQueryName = getObjectNameFromPropertyName(property,"dataquery");
			dataRangeName = getObjectNameFromPropertyName(property,"datarange");
			paramName = getObjectNameFromPropertyName(property, "ssparam");
			if (msgLog != null) {
				msgLog
						.add("Property : " + property + ", " + "Source : "
								+ dataSourceName + ", " + "Query : "
								+ dataQueryName + ", " + "Range : "
								+ dataRangeName + ", " + "Parameter : "
								+ paramName);
			}
			// Here we compile a list of the data sources, queries and ranges
			if (dataSourceName != null) {
				if (!containsIgnoreCase(book.getGroup(), queriesRanges
						.keySet().iterator(), dataSourceName)) {
					// The hashtable of data sources is used to keep track of
					// the queries and ranges associated witha particular data
					// source.
					list = new DoubleList();
					queriesRanges.put(dataSourceName, list);
				} else {

					list = (DoubleList) getFromHashtableIgnoreCase(book.getGroup(),
							queriesRanges, dataSourceName);
				}
				// Data queries
				if ((dataQueryName != null)
						&& (!containsIgnoreCase(book.getGroup(), list.queryList
								.iterator(), dataQueryName))) {
					list.queryList.add(dataQueryName);
				}
				// Data ranges
				if ((dataRangeName != null)
						&& (!containsRange(book.getGroup(), list.rangeList
								.iterator(), dataRangeName, dataQueryName,
								dataSourceName))) {
					list.rangeList.add(new Range(dataRangeName, dataQueryName,
							dataSourceName));
				}
			} else if (paramName != null) {
				if (!containsIgnoreCase(book.getGroup(), paramList.iterator(),
						paramName)) {
					paramList.add(paramName);
				}
			}
		}
		// Create or update the report parameters named in the properties.
		String paramPrefix, paramValue, paramPropType, stripProp;
		ReportParameterCollection params;
		ReportParameter param;
		for (String k : paramList) {
			paramPrefix = "ssparam." + k + '.';
			// The value is the bare "ssparam.<name>" property. "type" and "strip" take effect only
			// when the parameter is created; an existing parameter only has its value replaced.
			paramValue = props.getProperty("ssparam." + k,null);
			paramPropType = props.getProperty(paramPrefix + "type");
			stripProp = props.getProperty(paramPrefix + "strip");
			// We need to go through the report parameters an attempt to update
			// their values directly.
			try {
				// An F1Exception for one parameter is swallowed, so the remaining parameters are
				// still applied.
				params = book.getReportParameterCollection();
				param = params.findParameter(k);
				if (param == null) {
					params.factory(
							k,
							k,
							ReportParameter.EType
									.getType(mapParamTypeStrToValue(paramPropType)),
							paramValue, (paramValue != null), false, false,
							false, stripProp != null, false);
				} else {
					param.setValueLocalEx(paramValue);
				}
			} catch (F1Exception exc) {
				// Ignored
			}
		}
		// Parameters are applied before connections, and each source is handled in the order
		// source, queries, ranges. processDataQuery returns when the source is missing, and
		// processDataRange skips a range whose query is missing. Reversing this order would drop
		// queries and ranges created in the same merge.
		String source;
		for (Iterator<String> sourceIt = queriesRanges.keySet().iterator(); sourceIt
				.hasNext();) {
			source = sourceIt.next();
			// Process data source
			processDataSource(source, props, dataSources, msgLog);
			// Process the data queries
			list = queriesRanges.get(source);
			for (Iterator<String> it = list.queryList.iterator(); it.hasNext();) {
				dataQueryName = it.next();
				processDataQuery(dataQueryName, source, props, dataSources);
			}
			// Process the data ranges
			for (Iterator<Range> it = list.rangeList.iterator(); it.hasNext();) {
				Range dataRange = it.next();
				dataRangeName = dataRange.name;
				processDataRange(dataRangeName, dataRange.queryName,
						dataRange.sourceName, props, dataSources, book);
			}
		}
	}

	public static Properties getPropertiesFromFile(String path)
			throws IOException {
		Properties props = new Properties();
		boolean failed = false;
		InputStream in = null;
		try {
			in = new URL(path).openStream();
			props.load(in);
		} catch (Exception exc) {
			failed = true;
			if (in != null) {
				try {
					in.close();
				} catch (IOException closeExc) {
					// Ignored
				}
				in = null;
			}
		}
		if (failed) {
			props.clear();
			in = new FileInputStream(path);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			in = null;
		}
		if (in != null) {
			in.close();
		}
		return props;
	}

	public static void fixupPropertyValues(Properties props, String value,
			String macro) {
		// The macro is matched case-insensitively, and only its first occurrence in each value is
		// replaced. With macro "root" and value "/data", "{ROOT}/a.txt;{root}/b" becomes
		// "/data/a.txt;{root}/b". Only existing keys are rewritten.
		macro = "{" + macro + "}";
		macro = macro.toLowerCase();
		for (Enumeration<String> en = (Enumeration<String>)props.propertyNames(); en
				.hasMoreElements();) {
			String propName = en.nextElement();
			CharBuffer val = new CharBuffer(props.getProperty(propName));
			int index = val.toString().toLowerCase().indexOf(macro);
			if (index != -1) {
				val.replace(index, index + macro.length(),
						new CharBuffer(value));
				props.put(propName, val.toString());
			}
		}
	}

	// Process the data range using the data from the properties object
	// Using the prefix of the property name associated with the data range we
	// build up a new properties subset to pass to the setupDataRange method
	private static void processDataRange(String dataRangeName,
			String dataQueryName, String dataSourceName, Properties props,
			DataSourceCollection dataSources, BookImpl book)
			throws F1Exception, MalformedURLException {
		String dataRangePrefix = "datasource." + dataSourceName
				+ ((dataQueryName != null) ? ".dataquery." + dataQueryName : "")
				+ ".datarange." + dataRangeName + '.';
		// A range listed directly under a source, with no query, binds to the query whose name
		// equals the source name. The prefix is built above, before this substitution, so it has
		// no ".dataquery." part.
		if (dataQueryName == null) {
			dataQueryName = dataSourceName;
		}
		Source ds = dataSources.find(dataSourceName);
		if (ds != null) {
			DataQuery dq = ds.getDataQueryCollection().find(dataQueryName);
			if (dq != null) {
				RangeProperties rangeProps = new RangeProperties(props,
						dataRangePrefix);
				// Get the cell range
				int row, col;
				row = col = -1;
				SheetImpl sheet = null;
				boolean hasValidLoc = false;
				if (rangeProps.getLocation() != null) {
					// The location is evaluated as an expression relative to cell 0,0 of the first
					// sheet, so it may name a cell on any sheet, and the result's sheet is used. A
					// result without a cell (row or column -1) leaves hasValidLoc false, and the
					// range is skipped.
					CalcValue cv = book.getCalcEngine().evaluate(rangeProps.getLocation(),
						(SheetImpl) book.getSheet(0), 0, 0, true, book.getGroup().getBasicLocaleInfo());
					sheet = cv.getSheet();
					row = cv.getRow1();
					col = cv.getCol1();
					hasValidLoc = (row != -1) && (col != -1);
				}
				if (hasValidLoc) {
					// If the query already has a range of this name on another sheet, the name
					// gets a suffix so the two stay distinct. "Sales" for query "Q1" on sheet
					// number 2 becomes "Sales__query_Q1_sheet2".
					String strLoc = checkForRangeOnOtherSheet(dq, book,
							dataRangeName, sheet);
					DataRange range;
					DataRangeCollection rngs = sheet.getDataRangeCollection();
					// An existing plain data range is deleted and rebuilt from the properties. An
					// existing report range is kept, only moved and re-configured, so its other
					// settings survive.
					if (((range = rngs.find(strLoc)) == null)
							|| (!range.isReportRange())) {
						setupDataRange(range, rngs, strLoc, row, col,
								rangeProps, dq);
					} else {
						setupReportRange(range, rngs, strLoc, row, col,
								rangeProps, dq);
					}
				}
			}
		}
	}

	// This method just sets up the report range with the information provided
	// in the properties object.
	private static void setupReportRange(DataRange range,
			DataRangeCollection rngs, String strLoc, int row, int col,
			RangeProperties bprops, DataQuery dq) throws F1Exception,
			MalformedURLException {
		if (range == null) {
			range = rngs.createReportRange(strLoc, row, col);
			// Only a newly created report range is bound to the query; an existing one keeps its
			// query.
			rngs.setDataQuery(range, dq);
		} else if ((range.getRange().getRow1() != row)
				|| (range.getRange().getCol1() != col)) {
			range.move(row, col);
		}
		range.setInsertMode(bprops.getInsertMode());
		range.setAdjustColWidth(bprops.isColWidth());
		setupXsltDocument(range, bprops);
	}

	// Just does some basic setup for a data range.
	private static void setupDataRange(DataRange range,
			DataRangeCollection rngs, String strLoc, int row, int col,
			RangeProperties rangeProps, DataQuery dq) throws F1Exception,
			MalformedURLException {
		if (range != null) {
			rngs.delete(range);
		}
		range = rngs.factory(strLoc, row, col);
		range.setCellFormattingMode(rangeProps.getFormatMode());
		range.setInsertMode(rangeProps.getInsertMode());
		range.setAdjustColWidth(rangeProps.isColWidth());
		range.setFillDownFormulasAdjacentToRange(rangeProps.isFillDown());
		range.setIncludeFieldNames(rangeProps.isFieldNames());
		range.setIncludeRowNumbers(rangeProps.isRowNums());
		setupXsltDocument(range, rangeProps);
		rngs.setDataQuery(range, dq);
	}

	// Does the actual setup of the XSLT document associated with both the report
	// range and the data range.
	private static void setupXsltDocument(DataRange range,
			RangeProperties rangeProps)
			throws MalformedURLException, F1Exception {
		XSLTDocument xsltDoc = range.getXSLTDocument();
		// A file path takes precedence over an inline document, and only report ranges are flagged
		// as using a user-specified XSL. The log path is applied independently of both.
		if (rangeProps.getXsltPath() != null) {
			xsltDoc.setDocumentPath(rangeProps.getXsltPath());
			if (range.isReportRange()) {
				((ReportRange) range).setUserSpecifiedXsl(true);
			}
		} else if (rangeProps.getXsltDoc() != null) {
			xsltDoc.setDocument(rangeProps.getXsltDoc());
			if (range.isReportRange()) {
				((ReportRange) range).setUserSpecifiedXsl(true);
			}
		}
		if (rangeProps.getXsltLogPath() != null) {
			xsltDoc.setLogFilePath(rangeProps.getXsltLogPath());
		}
	}

	private static String checkForRangeOnOtherSheet(DataQuery dq, BookImpl book,
			String strLoc, SheetImpl sheet) {
		DataRange[] ranges = dq.getDataRanges();
		if (ranges != null) {
			for (int i = 0; i < ranges.length; i++) {
				DataRange range = ranges[i];
				if ((book.getGroup().equalsIgnoreCase(range.getName(), strLoc))
						&& (range.getSheet() != sheet)) {
					strLoc = strLoc + "__query_" + dq.getName() + "_sheet"
							+ sheet.getSheetNumber();
					break;
				}
			}
		}
		return strLoc;
	}

	private static void processDataQuery(String dataQueryName,
			String dataSourceName, Properties props,
			DataSourceCollection dataSources) throws F1Exception {
		String dataQueryProp = "datasource." + dataSourceName + ".dataquery."
				+ dataQueryName + '.';
		Source ds = dataSources.find(dataSourceName);
		// Only JDBC sources (type 0) carry queries set from properties
		if ((ds == null) || (ds.getType() != 0)) {
			return;
		}

		String strQuery = props.getProperty(dataQueryProp + "query");
		boolean procCall = "true".equalsIgnoreCase(props.getProperty(
				dataQueryProp + "storedprocedure", "false"));
		String dataHandlerStr = props.getProperty(dataQueryProp + "result",
				"JDBC");
		// fetchsize and refreshindex must be numeric when present; they are parsed without a
		// catch, so a bad value ends the merge with a NumberFormatException.
		short fetchSize = Short.parseShort(props.getProperty(dataQueryProp
				+ "fetchsize", "0"));
		int refreshIndex = Integer.parseInt(props.getProperty(dataQueryProp
				+ "refreshindex", "-1"));
		short codePage = getCodePageFromString(props.getProperty(dataQueryProp
				+ "codepage", "ANSI"));
		Properties intermediateXMLOptions = getPropertiesSubset(props,
				(dataQueryProp + "intrxmlopt."));
		JdbcQuery dq = (JdbcQuery) ds.getDataQueryCollection().find(
				dataQueryName);
		int dataHandlerType = -1;
		// List the data handler types
		if (dataHandlerStr != null) {
			// "result" defaults to JDBC. TEXT becomes positional (4) when columnpositions is
			// present under this query, and delimited (2) otherwise. Any other value leaves -1,
			// and the query is not touched.
			if ("JDBC".equalsIgnoreCase(dataHandlerStr)) {
				dataHandlerType = 0;
			} else if ("XML".equalsIgnoreCase(dataHandlerStr)) {
				dataHandlerType = 3;
			} else if ("TEXT".equalsIgnoreCase(dataHandlerStr)) {
				// 4 = positional text, 2 = delimited text
				dataHandlerType = (isTextHandlerPositional(props, dataQueryProp)) ? 4
						: 2;
			}
		}
		boolean hasData = false;
		// The query is rewritten only when query text is present and "result" names a known
		// handler. Otherwise the method returns before reset, and the existing query stays as it
		// was.
		if ((strQuery != null) && (dataHandlerType != -1)) {
			hasData = isHandlerDataValid(props, dataQueryProp,
					(short) dataHandlerType);
		}
		if (!hasData) {
			return;
		}
		if (dq != null) {
			dq.reset();
		} else {
			dq = (JdbcQuery) ds.getDataQueryCollection().factory(
					dataQueryName);
		}
		dq.setQuery(strQuery, procCall);
		dq.setFetchSize(fetchSize);
		dq.setRefreshIndex(refreshIndex);
		dq.setDataHandlerType(dataHandlerType);
		// If intermediate xml options were specified then we attempt to set them
		if (intermediateXMLOptions != null) {
			for (Enumeration<String> en = (Enumeration<String>)intermediateXMLOptions.propertyNames(); en
					.hasMoreElements();) {
				String property = en.nextElement();
				dq.setIntermediateXmlOption(property, intermediateXMLOptions
						.getProperty(property));
			}
		}
		// Set up the data handler
		Handler handler = dq.getDataHandler();
		handler.setCodePage(codePage);
		// Query-level handler settings are applied with overwrite off, so absent ones take their
		// defaults.
		processHandlerData(handler, props, dataQueryProp, false, null);

		// Here we compile a list of the query parameters being specified by the
		// properties object.
		List<String> paramList = new ArrayList<String>();
		for (Enumeration<String> en = (Enumeration<String>)props.propertyNames(); en
				.hasMoreElements();) {
			String propName = en.nextElement();
			if (!propName.toLowerCase().startsWith(dataQueryProp.toLowerCase())) {
				continue;
			}
			String getParamName = getObjectNameFromPropertyName(propName,
					"parameter");
			if ((getParamName != null)
					&& (!containsIgnoreCase(ds.getGroup(), paramList
							.iterator(), getParamName))) {
				paramList.add(getParamName);
			}
		}
		// We now attempt to set the data query parameters
		if (!paramList.isEmpty()) {
			DatabaseQueryParamCollection dqprms = dq.getParameterCollection();
			int paramListSize = paramList.size();
			for (int i = 0; i < paramListSize; i++) {
				String paramName = paramList.get(i);
				String param = dataQueryProp + "parameter." + paramName + '.';
				// An explicit "index" wins. Otherwise a name made only of digits is its own index:
				// "3" gives 3, "p3" gives -1. Once an index is known the name is cleared, so the
				// parameter is bound by position, not by name.
				String index = props.getProperty(param + "index", "").trim();
				int paramIndex = -1;
				if (index.length() > 0) {
					paramIndex = Integer.parseInt(index);
				} else if (paramName != null) {
					paramIndex = getIndexFromParamName(paramName);
				}
				if (paramIndex >= 0) {
					paramName = null;
				}
				String paramValue = props.getProperty(param + "value");
				String paramPropType = props.getProperty(param + "iType");
				boolean isOutParam = "true".equalsIgnoreCase(props
						.getProperty(param + "outparam", "false"));
				// This type code is used when iType is absent; otherwise iType names a
				// java.sql.Types field.
				int paramType = 16385;
				if (paramPropType != null) {
					paramType = getParamTypeFromString(paramPropType);
				}
				if (!isOutParam) {
					dqprms.addInputParameter(paramIndex, paramType, paramValue,
							paramName);
				} else {
					dqprms.setOutputParameterInfo(paramIndex, paramType,
							paramName);
				}
			}
		}
	}

	private static String getUserName(String dataSourceProp, Properties props) {
		String ret = getProperty(props, dataSourceProp + "username");
		if (ret == null) {
			// "username" is preferred, and "user" is accepted when it is absent.
			ret = getProperty(props, dataSourceProp + "user");
		}
		return ret;
	}

	private static Source processJDBCConnection(String dataSourceProp,
			String dataSourceName, Properties props,
			DataSourceCollection dataSources, JDBC ds, boolean overwriteExistingValues,
			StringArray msgLog) throws F1Exception {
		String jdbcDriver = getProperty(props, dataSourceProp + "driver");
		String jdbcDatabase = getProperty(props, dataSourceProp + "database");
		String jdbcJNDIName = getProperty(props, dataSourceProp + "jndi.name");
		// A new JDBC connection (type 0) is created only when a driver and a database are both
		// non-blank, or a JNDI name is.
		if (ds == null) {
			if ((StringHelpers.isNullOrEmpty(jdbcDriver, true) || StringHelpers
					.isNullOrEmpty(jdbcDatabase, true))
					&& StringHelpers.isNullOrEmpty(jdbcJNDIName, true)) {
				return null;
			}
			ds = (JDBC) dataSources.factory(dataSourceName, 0);
			if (msgLog != null) {
				msgLog.add("Created JDBC data connection " + ds.getName() + '.');
			}
		} else if (ds.getType() != 0) {
			if (msgLog != null) {
				msgLog.add(ds.getName()
						+ "is not a JDBC connection.  Aborting substitution.");
			}
			return null;
		}
		String jdbcUserName = getUserName(dataSourceProp, props);
		String jdbcPassword = getProperty(props, dataSourceProp + "password");
		Properties jdbcAdvancedConnProps = getPropertiesSubset(props,
				dataSourceProp + "connectionproperty.");
		if (overwriteExistingValues) {
			if (msgLog != null) {
				if ((jdbcDriver != null) && !jdbcDriver.equals(ds.getDriverName())) {
					msgLog.add("Setting driver to " + jdbcDriver + " on "
							+ ds.getName() + '.');
				}
				if ((jdbcDatabase != null) && !jdbcDatabase.equals(ds.getDatabase())) {
					msgLog.add("Setting database to " + jdbcDatabase + " on "
							+ ds.getName() + '.');
				}
				if ((jdbcUserName != null) && !jdbcUserName.equals(ds.getUserName())) {
					msgLog.add("Setting user name to " + jdbcUserName + " on "
							+ ds.getName() + '.');
				}
				// Only the fact that the password changed is logged, never its value.
				if ((jdbcPassword != null) && !jdbcPassword.equals(ds.getPassword())) {
					msgLog.add("Setting password on " + ds.getName() + '.');
				}
			}
			ds.set(jdbcDriver, jdbcDatabase, jdbcUserName, jdbcPassword, false);
			if (jdbcJNDIName != null) {
				ds.setJndiName(jdbcJNDIName);
				if (msgLog != null) {
					msgLog.add("Setting JNDI name to " + ds.getJndiName() + " on "
							+ ds.getName() + '.');
				}
			}
			if (jdbcAdvancedConnProps != null) {
				ds.setAdvancedConnectionProperties(jdbcAdvancedConnProps);
				if (msgLog != null) {
					msgLog.add("Setting advanced properties on " + ds.getName()
							+ '.');
				}
			}
		} else {
			// Outside override mode JNDI and driver settings exclude each other. Without a JNDI
			// name, the JNDI name is cleared; with one, driver and database are blanked.
			if (jdbcJNDIName == null) {
				ds.setJndiName("");
				ds.set(jdbcDriver, jdbcDatabase, jdbcUserName, jdbcPassword,
						false);
				if (msgLog != null) {
					msgLog.add("Setting driver to " + ds.getDriverName() + " on "
							+ ds.getName() + '.');
					msgLog.add("Setting database to " + ds.getDatabase() + " on "
							+ ds.getName() + '.');
	}
			} else {
				ds.setJndiName(jdbcJNDIName);
				ds.set("", "", jdbcUserName, jdbcPassword, false);
				if (msgLog != null) {
					msgLog.add("Setting JNDI name to " + ds.getJndiName()
							+ " on " + ds.getName() + '.');
				}
			}
			if (msgLog != null) {
				msgLog.add("Setting user name to " + ds.getUserName()
						+ " on " + ds.getName() + '.');
				msgLog.add("Setting password on " + ds.getName() + '.');
			}
			if (jdbcAdvancedConnProps != null) {
				ds.setAdvancedConnectionProperties(jdbcAdvancedConnProps);
				if (msgLog != null) {
					msgLog.add("Setting advanced properties on " + ds.getName()
							+ '.');
				}
			}
		}
		return ds;
	}

	// Handles a File connection type
	// Pass in null for ds if there is no existing data sources and one should
	// be created
	private static Source processFileConnection(String dataSourceProp,
			String dataSourceName, Properties props,
			DataSourceCollection dataSources, File ds, boolean overwriteExistingValues,
			StringArray msgLog) throws F1Exception {
		String filePath = getProperty(props, dataSourceProp + "file");
		boolean dataSourceNull = (ds == null);
		if (dataSourceNull) {
			if (StringHelpers.isNullOrEmpty(filePath, true)) {
				return null;
			}
			ds = (File) dataSources.factory(dataSourceName, 2);
			if (msgLog != null) {
				msgLog.add("Created JDBC data connection " + ds.getName() + '.');
			}
		} else if (ds.getType() != 2) {
			if (msgLog != null) {
				msgLog.add(ds.getName()
						+ "is not a File connection.  Aborting substitution.");
			}
			return null;
		}
		// Outside override mode the path is set even when the property is absent.
		if (!overwriteExistingValues || (filePath != null)) {
			ds.setFilePath(filePath);
			if (msgLog != null) {
				msgLog.add("Setting file path to " + ds.getFilePath() + " on "
						+ ds.getName() + '.');
			}
		}
		// Get the handler type
		String dataHandlerType = getProperty(props, dataSourceProp + "filetype");
		String columnPositions = getProperty(props, dataSourceProp + "columnpositions");
		int handlerType;
		if (dataHandlerType != null) {
			if ("XML".equalsIgnoreCase(dataHandlerType)) {
				ds.setDataHandler(3);
				if (msgLog != null) {
					msgLog.add("Setting data handler to XML on " + ds.getName() + '.');
				}
			} else if ("TEXT".equalsIgnoreCase(dataHandlerType)) {
				// For TEXT without column positions, an existing delimited or positional handler
				// keeps its kind in override mode; otherwise delimited is used.
				if (StringHelpers.isNullOrEmpty(columnPositions, true)) {
					// 2 = delimited text, 4 = positional text
					handlerType = 2;
					if (overwriteExistingValues && (!dataSourceNull)) {
						handlerType = ds.getDataHandlerType();
						if ((handlerType != 2)
								&& (handlerType != 4)) {
							handlerType = 2;
						}
					}
					ds.setDataHandler(handlerType);
					if (msgLog != null) {
						msgLog.add("Setting data handler to "
								+ ((handlerType == 2) ? "delimited"
										: "positional") + " text on " + ds.getName() + '.');
					}
				} else {
					ds.setDataHandler(4);
					if (msgLog != null) {
						msgLog.add("Setting data handler to positional text on "
								+ ds.getName() + '.');
					}
				}
			} else {
				ds.setDataHandler(-1);
				if (msgLog != null) {
					msgLog.add("Invalid handler type - " + dataHandlerType
							+ '.');
				}
			}
		} else if (!overwriteExistingValues) {
			// Outside override mode a missing filetype sets handler type -1, the same value as an
			// unrecognised filetype.
			ds.setDataHandler(-1);
			if (msgLog != null) {
				msgLog.add("Invalid handler type - " + dataHandlerType + '.');
			}
		}
		// Set up the code page
		String cpStr = getProperty(props, dataSourceProp + "codepage");
		// The code page defaults to ANSI only outside override mode; in override mode it changes
		// only when given.
		if (!overwriteExistingValues || (cpStr != null)) {
			if (cpStr == null) {
				cpStr = "ANSI";
			}
			ds.getDataHandler().setCodePage(getCodePageFromString(cpStr));
			if (msgLog != null) {
				msgLog.add("Setting code page to  - " + cpStr + '.');
			}
		}
		// processHandlerData checks the handler's type, so it must run after setDataHandler.
		processHandlerData(ds.getDataHandler(), props, dataSourceProp,
				overwriteExistingValues, msgLog);
		return ds;
	}

	// Checks for the case of the property name if it isn't found
	private static String getProperty(Properties props, String name,
			String defaultValue, boolean deletePropIfFound) {
		String ret = props.getProperty(name);
		if (ret == null) {
			name = name.toLowerCase();
			ret = props.getProperty(name);
			if (ret == null) {
				name = name.toUpperCase();
				ret = props.getProperty(name);
			}
		}
		if (deletePropIfFound && (ret != null)) {
			props.remove(name);
		}
		if (ret == null) {
			ret = defaultValue;
		}
		return (ret == null) ? ret : ret.trim();
	}

	private static String getProperty(Properties props, String name) {
		return getProperty(props, name, null, false);
	}

	private static String getProperty(Properties props, String name,
			String defaultValue) {
		return getProperty(props, name, defaultValue, false);
	}

	// Used to get a property from the ODA Associated properties
	private static String getOdaProperty(Properties props, String name) {
		// Removing each matched key stops the second loop in processODAConnection from setting the
		// same property again.
		return getProperty(props, name, null, true);
	}

	// This method is responsible for loading up an ODA connection using the
	// supplied OdaProps object.
	private static Source processODAConnection(OdaDriver driver,
			String prefix, String dataSourceName, Properties props,
			DataSourceCollection dataSources,OdaConnection ds,
			StringArray msgLog) throws F1Exception {
		Properties odaProps = getPropertiesSubset(props, prefix);
		// With no property under this source's prefix there is nothing to apply, and null is
		// returned.
		if (odaProps == null) {
			return null;
		}
		OdaConnectionDesignModel model;
		if (ds == null) {
			model = new OdaConnectionDesignModel(driver, dataSources);
			model.setName(dataSourceName);
		} else {
			// An existing connection that is not ODA (type 3) is left unchanged.
			if (ds.getType() != 3) {
				return null;
			}
			model = new OdaConnectionDesignModel(ds);
			model.setName(ds.getName());
		}
		// Names the model knows are matched first, using getProperty's exact, lower and upper
		// lookup. Whatever is left in odaProps after those removals is passed through under its
		// own name.
		for (Iterator it = model.getPropertyNameIterator(); it.hasNext();) {
			String property = (String) it.next();
			String val = getOdaProperty(odaProps, property);
			if (val != null) {
				model.setProperty(property, val);
				if (msgLog != null) {
					msgLog.add("Setting property " + property
							+ ((property.toLowerCase().indexOf("password") != -1) ? "" : " to " + val)
							+ " on " + dataSourceName);
				} 
			}
		}
		for (Enumeration en = odaProps.propertyNames(); en.hasMoreElements();) {
			String property = (String) en.nextElement();
			String val = getProperty(odaProps, property);
			if (val != null) {
				model.setProperty(property, val);
				if (msgLog != null) {
					msgLog.add("Setting property " + property
							+ ((property.toLowerCase().indexOf("password") != -1) ? "" : " to " + val)
							+ " on " + dataSourceName);
				}
			}

		}
		model.commit();
		return model.getSource();
	}

	private static OdaDriver getOdaDriver(String name) {
		OdaDrivers drivers = OdaDrivers.get();
		return (drivers == null) ? null : drivers.getDriver(name);
	}

	@SuppressWarnings({ "unchecked", "boxing" })
	private static void processDataSource(String dataSourceName,
			Properties props, DataSourceCollection dataSources,
			StringArray msgLog) throws F1Exception {
		String prefix = "datasource." + dataSourceName;
		String dataSourceType = props.getProperty(prefix);
		prefix += '.';
		// With no explicit type, any file or text-handler key under the source makes it a File
		// source; otherwise it is JDBC. Any other stated type is looked up as an ODA driver name.
		if (StringHelpers.isNullOrEmpty(dataSourceType)) {
			// Try to determine a data source type if not specified
			if ((props.getProperty(prefix + "file") == null)
					&& (props.getProperty(prefix + "filetype") == null)
					&& (props.getProperty(prefix + "columnpositions") == null)
					&& (props.getProperty(prefix + "characterdelimiter") == null)
					&& (props.getProperty(prefix + "textqualifier") == null)
					&& (props
							.getProperty(prefix + "treatconsecutivedelimitersasone") == null)
					&& (props.getProperty(prefix + "codepage") == null)
					&& (props.getProperty(prefix + "columnnames") == null)
					&& (props.getProperty(prefix + "columntypes") == null)
					&& (props.getProperty(prefix + "startrow") == null)) {
				dataSourceType = "JDBC";
			} else {
				dataSourceType = "File";
			}
		}
		Source ds = dataSources.find(dataSourceName);
		if (msgLog != null) { 
			msgLog
					.add((ds == null) ? "Didn't find datasource "
							+ dataSourceName : "Found data source "
							+ dataSourceName);
		}
		// A message log is passed only by doMergeSubstitution, so overwriteExistingValues is true
		// exactly on the connections-override path. In that mode an absent property leaves the
		// existing value alone. Through the public doMerge, an absent property resets the value to
		// its default instead.
		boolean overwriteExistingValues = msgLog != null;
		// In override mode a data source that is not already in the book is never created; only
		// existing connections are changed.
		if ((!overwriteExistingValues) || (ds != null)) {
			// When the stated kind does not match the existing connection, no branch runs and ds
			// stays the existing source. The refreshindex and removebeforesave handling below
			// still applies to it.
			if (("JDBC".equalsIgnoreCase(dataSourceType))
					&& ((ds == null) || (ds instanceof JDBC))) {
				ds = processJDBCConnection(prefix, dataSourceName, props,
						dataSources, (JDBC) ds, overwriteExistingValues,
						msgLog);
			} else if (("File".equalsIgnoreCase(dataSourceType))
					&& ((ds == null) || (ds instanceof File))) {
				ds = processFileConnection(prefix, dataSourceName, props,
						dataSources, (File) ds, overwriteExistingValues,
						msgLog);
			} else if ((ds == null) || (ds instanceof OdaConnection)) {
				OdaDriver driver = getOdaDriver(dataSourceType);
				if ((ds != null) || (driver != null)) {
					ds = processODAConnection(driver, prefix,
							dataSourceName, props, dataSources,
							(OdaConnection) ds, msgLog);
				} else {
					if (msgLog != null) {
						msgLog.add("Can't find ODA driver - "
								+ dataSourceType + ".  Aborting substitution");
					}
					// With assertions disabled, a missing driver only leaves ds null, and the
					// source is skipped.
					assert (false) : "" + dataSourceType + " not found.";
				}
			}
			// If we've setup the data source then we check for the refresh index
			// and whether or not to remove the connection before saving the
			// file.
			if (ds != null) {
				// Outside override mode an absent refreshindex resets to -1 and an absent
				// removebeforesave to false.
				if ((!overwriteExistingValues)
						|| (getProperty(props, prefix + "refreshindex") != null)) {
					ds
							.setRefreshIndex(Integer
									.parseInt(getProperty(props, prefix
											+ "refreshindex", "-1")));
					if (msgLog != null) {
						msgLog.add("Set refresh index to "
								+ ds.getRefreshIndex() + " on connection "
								+ ds.getName() + '.');
					}
				}
				String removeBeforeSaving = getProperty(props, prefix
						+ "removebeforesave");
				if ((!overwriteExistingValues) || (removeBeforeSaving != null)) {
					ds.setEnableSourceRemovalBeforeSave(parseBoolean(removeBeforeSaving));
					if (msgLog != null) {
						msgLog.add("Set remove before save to "
								+ ds.isEnableSourceRemovalBeforeSave()
								+ " on connection " + ds.getName() + '.');
					}
				}
			}
		}
	}

	// Simple utility method to determine whether or not to set certain boolean
	// values in the book
	private static boolean parseBoolean(String strValue) {
		// true, yes, on and 1 are accepted in any case; null and anything else are false.
		return (strValue != null)
				&& ("true".equalsIgnoreCase(strValue)
						|| "yes".equalsIgnoreCase(strValue)
						|| "on".equalsIgnoreCase(strValue) || "1"
							.equalsIgnoreCase(strValue));
	}

	// Method to set the common handler data
	private static void processHandlerData(Handler dataHandler,
			Properties props, String prefix, boolean overwriteExistingValues,
			StringArray msgLog)
			throws F1Exception {
		// A positional handler (type 4) reads the comma-separated "columnpositions"; a delimited
		// one (type 2) reads "characterdelimiter".
		String columnPositions = getProperty(props, prefix + "columnpositions");
		String columnDelimitors = getProperty(props,
				prefix + "characterdelimiter");
		String startRowStr = getProperty(props, prefix + "startrow");
		int startRow = Integer.parseInt(getProperty(props,
				prefix + "startrow", "1"));
		String textQualStr = getProperty(props, prefix + "textqualifier");
		// Only the first character of textqualifier is used; when it is absent the qualifier is
		// char 0.
		char textQualifier = ((textQualStr != null) && (textQualStr.length() > 0)) ? textQualStr.charAt(0)
				: (char) 0;
		// Column names split on columnnames.delimiters when given, else on any of ",;:".
		String[] columnNames = getStringArrayFromDelimitedString(
				getProperty(props, prefix + "columnnames"), props
						.getProperty(prefix + "columnnames.delimiters"));
		int[] columnTypes = getColumnTypesFromString(getProperty(props, prefix
				+ "columntypes"), ",");
		String consecDelimStr = getProperty(props, prefix
				+ "treatconsecutivedelimitersasone");
		if (dataHandler instanceof Text) {
			// Set up the positional (4) or delimited (2) text handler
			if (dataHandler.getType() == 4) {
				if (!overwriteExistingValues
						|| (columnPositions != null)) {
					((PositionalText) dataHandler)
							.setDataPositions(getIntArrayFromDelimitedString(
									columnPositions, ","));
					if (msgLog != null) {
						msgLog.add("Setting column positions to "
								+ columnPositions + '.');
					}
				}
			} else if (dataHandler.getType() == 2) {
				DelimitedText dht = (DelimitedText) dataHandler;
				if (!overwriteExistingValues
						|| (columnDelimitors != null)) {
					dht.setDelimiters(columnDelimitors);
					if (msgLog != null) {
						msgLog.add("Setting column positions to "
								+ columnDelimitors + '.');
					}
				}
				if (!overwriteExistingValues
						|| (consecDelimStr != null)) {
					dht
							.setTreatConsecutiveDelimitersAsOne(parseBoolean(consecDelimStr));
					if (msgLog != null) {
						msgLog.add("Setting treat consecutive delimiters as one to "
									+ dht.isTreatConsecutiveDelimitersAsOne()
									+ '.');
					}
				}
				if (!overwriteExistingValues
						|| (textQualStr != null)) {
					dht.setTextQualifier(textQualifier);
					if (msgLog != null) {
						msgLog.add("Setting text qualifier to " + textQualStr
								+ '.');
					}
				}
			}
			Text textHandler = (Text) dataHandler;
			if (!overwriteExistingValues
					|| (startRowStr != null)) {
				textHandler.setStartRow(startRow);
				if (msgLog != null) {
					msgLog.add("Setting start row to " + startRow + '.');
				}
			}
			// Column types and names are applied only when present and fully parsed; nothing is
			// reset when they are absent.
			if (columnTypes != null) {
				for (int i = 0; i < columnTypes.length; i++) {
					textHandler.setColumnDataFormat(i, columnTypes[i]);
				}
				if (msgLog != null) {
					msgLog
							.add("Setting column types to "
									+ getProperty(props, prefix + "columntypes")
									+ '.');
				}
			}
			if (columnNames != null) {
				for (int i = 0; i < columnNames.length; i++) {
					textHandler.setColumnName(i, columnNames[i]);
				}
				if (msgLog != null) {
					msgLog
							.add("Setting column names to "
									+ getProperty(props, prefix + "columnnames")
									+ '.');
				}
			}
		}
	}

	// Determines if the passed in text handler is positional or if it is
	// delimited
	private static boolean isTextHandlerPositional(Properties props,
			String dataQueryProp) {
		// Here we try and figure out what type of text handler is being
		// requested based on the properties.
		return props.getProperty(dataQueryProp + "columnpositions") != null;
	}

	// Returns true if the datahandler contains the required properties
	// specified
	private static boolean isHandlerDataValid(Properties props,
			String dataQueryProp, short dataHandlerType) {
		// Make sure we have the appropriate data complete for the handler
		// specified.
		boolean ret = false;
		switch (dataHandlerType) {
		case 0:
		case 2:
		case 3:
			ret = true;
			break;
		case 4:
			// Positional text needs a parseable column-position list; JDBC, delimited and XML need
			// nothing more.
			String cp = props.getProperty(dataQueryProp + "columnpositions");
			ret = getIntArrayFromDelimitedString(cp, ",") != null;
			break;
		default:
			break;
		}
		return ret;
	}

	// Utility method that does a case insensitive search on a list of strings
	private static boolean containsIgnoreCase(Group grp, Iterator it, String str) {
		while (it.hasNext()) {
			String val = ((String) it.next());
			if (grp.equalsIgnoreCase(val, str)) {
				return true;
			}
		}
		return false;
	}

	// Used to get the integer value for a code page given a string representing
	// the code page
	private static short getCodePageFromString(String cp) {
		int ret = 0;
		// Unknown names fall through to the same code as ANSI.
		if ("ANSI".equalsIgnoreCase(cp)) {
			ret = 0;
		} else if ("UTF8".equalsIgnoreCase(cp)) {
			ret = -535;
		} else if ("UTF16BE".equalsIgnoreCase(cp)) {
			ret = 1201;
		} else if ("UTF16LE".equalsIgnoreCase(cp)) {
			ret = 1200;
		}
		return (short) ret;
	}

	// Maps the passed in parameter type string to a parameter type int
	private static short mapParamTypeStrToValue(String type) {
		short ret = 1;
		if ((type != null) && (type.length() > 0)) {
			try {
				// The type is turned into a field name of com.f1j.ss.Constants, so "number"
				// becomes "eParamNumber". Any failure, including an unknown name, gives 1.
				Class cnst = Class.forName("com.f1j.ss.Constants");
				ret = cnst.getField(
						"eParam"
								+ type.substring(0, 1).toUpperCase()
								+ type.substring(1).toLowerCase()).getShort(
						null);
			} catch (Throwable exc) {
				// Fall through
			}
		}
		return ret;
	}

	// Returns the index of the data query parameter being specified
	private static int getIndexFromParamName(String paramName) {
		int index = -1;
		// The scan runs from the end, and any non-digit means the name is not an index.
		for (int i = paramName.length(); --i >= 0;) {
			if (!Character.isDigit(paramName.charAt(i))) {
				return index;
			}
		}
		return Integer.parseInt(paramName);
	}

	// Common method used to turn a delimited string into an array of column
	// types ints
	private static int[] getColumnTypesFromString(String sequence,
			String delimiters) {
		String[] split = getStringArrayFromDelimitedString(sequence, delimiters);
		int[] ret = null;
		if (split != null) {
			ret = new int[split.length];
			for (int i = 0; (i < split.length) && (ret != null); i++) {
				// The first letter of each entry picks the type: N, T, S or G, in any case. Any
				// other letter makes the whole result null, so no types are applied. "num,Text,g"
				// gives {2,1,0}; "N,X" gives null.
				switch (split[i].toUpperCase().charAt(0)) {
				case 'N':
					ret[i] = 2;
					break;
				case 'T':
					ret[i] = 1;
					break;
				case 'S':
					ret[i] = 9;
					break;
				case 'G':
					ret[i] = 0;
					break;
				default:
					ret = null;
				}
			}
		}
		return ret;
	}

	// Common method used to turn a delimited string into a stringarray
	private static String[] getStringArrayFromDelimitedString(String sequence,
			String delimiters) {
		if (sequence == null) {
			return null;
		}
		sequence = sequence.trim();
		if (sequence.length() == 0) {
			return null;
		}
		if (delimiters == null) {
			delimiters = ",;:";
		}
		List<String> array = new ArrayList<String>();
		// StringTokenizer drops empty fields between adjacent delimiters, but a field of only
		// blanks trims to empty and clears the whole result. "a,,b" gives {a,b}; "a, ,b" gives
		// null.
		StringTokenizer tokenizer = new StringTokenizer(sequence,
				delimiters);
		while (tokenizer.hasMoreTokens()) {
			try {
				String nextStr = (tokenizer.nextToken()).trim();
				if (nextStr.length() == 0) {
					throw new Exception();
				}
				array.add(nextStr);
			} catch (Throwable exc) {
				array.clear();
				break;
			}
		}
		String[] ret = null;
		if (!array.isEmpty()) {
			ret = new String[array.size()];
			for (int i = 0; i < array.size(); i++) {
				ret[i] = array.get(i);
			}
		}
		return ret;
	}

	// Gets an array of ints from a delimited string
	private static int[] getIntArrayFromDelimitedString(String sequence,
			String delimiters) {
		if (sequence == null) {
			return null;
		}
		sequence = sequence.trim();
		if (sequence.length() == 0) {
			return null;
		}
		if (delimiters == null) {
			delimiters = ",;:";
		}
		List<Integer> array = new ArrayList<Integer>();
		StringTokenizer tokenizer = new StringTokenizer(sequence,
				delimiters);
		while (tokenizer.hasMoreTokens()) {
			try {
				String nextStr = (tokenizer.nextToken()).trim();
				if (nextStr.length() == 0) {
					throw new Exception();
				}
				// Any token that is not an integer clears the list: "10,20,30" gives {10,20,30},
				// and "10,x" gives null.
				array.add(new Integer(nextStr));
			} catch (Throwable exc) {
				array.clear();
				break;
			}
		}
		int[] ret = null;
		if (!array.isEmpty()) {
			ret = new int[array.size()];
			for (int i = 0; i < array.size(); i++) {
				ret[i] = array.get(i).intValue();
			}
		}
		return ret;
	}

	// Returns an int representing a database type
	private static int getParamTypeFromString(String strParamType) {
		strParamType = strParamType.toUpperCase();
		int outParamType = -1159725057;
		// CURSOR is not a field of java.sql.Types, so it gets its own code. Other names are read
		// reflectively after upper-casing, so "varchar" gives Types.VARCHAR. An unknown name keeps
		// the initial value.
		if ("CURSOR".equals(strParamType)) {
			outParamType = -10;
		} else {
			try {
				outParamType = Types.class.getDeclaredField(
						strParamType).getInt(null);
			} catch (NoSuchFieldException exc) {
			} catch (IllegalAccessException exc) {
			}
		}
		return outParamType;
	}

	// Returns to the short equivalent of the format mode
	private static short getFormatModeFromString(String strFormatMode) {
		// Unknown or absent format modes are treated as preserve, and xslt, xml and drml share one
		// code.
		int formatMode = 2;
		if ("xslt".equalsIgnoreCase(strFormatMode)) {
			formatMode = 5;
		} else if ("clear".equalsIgnoreCase(strFormatMode)) {
			formatMode = 1;
		} else if ("preserve".equalsIgnoreCase(strFormatMode)) {
			formatMode = 2;
		} else if ("replicate".equalsIgnoreCase(strFormatMode)) {
			formatMode = 3;
		} else if ("xml".equalsIgnoreCase(strFormatMode)) {
			formatMode = 5;
		} else if ("drml".equalsIgnoreCase(strFormatMode)) {
			formatMode = 5;
	}
		return (short) formatMode;
	}

	// Returns the short equivalent of the insert mode
	private static short getInsertModeFromString(String strInsertMode) {
		// Unknown insert modes are treated as insertdelete.
		int insertMode = 1;
		if ("insertdelete".equalsIgnoreCase(strInsertMode)) {
			insertMode = 1;
		} else if ("insertclear".equalsIgnoreCase(strInsertMode)) {
			insertMode = 2;
		} else if ("overwriteclear".equalsIgnoreCase(strInsertMode)) {
			insertMode = 3;
	}
		return (short) insertMode;
}

	// Utility to get the name of the lowest level(e.g. if two names are
	// specified
	// then the most deeply nested name is returned) object from the specified
	// object base in the property name
	private static String getObjectNameFromPropertyName(String propName,
			String base) {
		String ret = null;
		// The base is matched case-insensitively anywhere in the name, and the text between the
		// next dot and the dot after that is returned. For
		// "datasource.Sales.dataquery.Q1.datarange.R.location", "datasource" gives "Sales",
		// "dataquery" gives "Q1" and "datarange" gives "R". "datasource.Sales" gives "Sales". A
		// name without the base, or without a dot after it, gives null.
		int index = propName.toLowerCase().indexOf(base.toLowerCase());
		if (index != -1) {
			int start = propName.indexOf('.', index);
			if (start != -1) {
				int end = propName.indexOf('.', start + 1);
				if (end != -1) {
					ret = propName.substring(start + 1, end);
				} else {
					ret = propName.substring(start + 1);
	}
			}
		}
		return ret;
	}

	// Private class used to store a list of queries
	// and ranges associated to a data source
	private static final class DoubleList {
		public List<Range> rangeList;
		public List<String> queryList;

		public DoubleList() {
			rangeList = new ArrayList<Range>();
			queryList = new ArrayList<String>();
		}
	}

	// Used to store the group of properties used for configuring
	// a data range
	private static final class RangeProperties {
		private final Properties props;
		private final String prefix;

		// Only accessible from within the outer class
		private RangeProperties(Properties props, String prefix) {
			this.prefix = prefix;
			this.props = props;
	}

		private String getProperty(String name) {
			return getProperty(name, null);
	}

		private String getProperty(String name, String defaultValue) {
			// Keys are looked up with the prefix exactly as given, unlike the outer getProperty.
			// Defaults: columnwidth true; filldown, fieldnames and rownumbers false.
			return props.getProperty(prefix + name, defaultValue);
		}

		private String getLocation() {
			return getProperty("location");
	}

		private short getFormatMode() {
			return getFormatModeFromString(getProperty("formatmode", "preserve"));
		}

		private short getInsertMode() {
			return getInsertModeFromString(getProperty("insertmode", "insertdelete"));
		}

		private String getXsltPath() {
			return getProperty("xslt.file");
		}

		private String getXsltLogPath() {
			return getProperty("xslt.logfile");
	}

		private String getXsltDoc() {
			return getProperty("xslt.document");
	}

		private boolean isFillDown() {
			return "true".equalsIgnoreCase(getProperty("filldown", "false"));
	}

		private boolean isFieldNames() {
			return "true".equalsIgnoreCase(getProperty("fieldnames", "false"));
	}

		private boolean isRowNums() {
			return "true".equalsIgnoreCase(getProperty("rownumbers", "false"));
	}

		private boolean isColWidth() {
			return "true".equalsIgnoreCase(getProperty("columnwidth", "true"));
		}
	}

	// Private class used to hold information on which data ranges
	// belong to which data queries
	private static final class Range {
		public String name;
		public String queryName;
		public String sourceName;

		public Range(String name, String queryName, String sourceName) {
			this.name = name;
			this.queryName = queryName;
			this.sourceName = sourceName;
		}
	}

	// Utility method to check whether or not the passed in list contains a range
	// equivalent as defined by the passed in parameters
	private static boolean containsRange(Group grp, Iterator<Range> it, String name,
			String query, String source) {
		Range r;
		for (; it.hasNext();) {
			r = it.next();
			// Two entries are the same range when name and source match and either neither has a
			// query or both name the same query, all compared case-insensitively.
			if (grp.equalsIgnoreCase(r.name, name)
					&& grp.equalsIgnoreCase(r.sourceName, source)
					&& (((query == null) && (r.queryName == null)) || ((r.queryName != null)
							&& (query != null) && grp.equalsIgnoreCase(
							r.queryName, query)))) {
				return true;
				}
		}
		return false;
	}

	// Utility method to get an object from a map using a case insensitive check
	// for the map key that matches the name specified
	private static Object getFromHashtableIgnoreCase(Group grp, Map<String, DoubleList> map,
			String key) {
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			String testKey = it.next();
			if (grp.equalsIgnoreCase(testKey, key)) {
				return map.get(testKey);
			}
		}
		return null;
	}

	// Utility method that will strip out the prefix string from the Property
	// keys in the properties object
	// and store the properties in a new Properties object that is returned.
	private static Properties getPropertiesSubset(Properties allProps,
			String prefix) {
		Properties subSet = new Properties();
		// We loop through the Properties object
		for (Enumeration<String> e = (Enumeration<String>)allProps.propertyNames(); e.hasMoreElements();) {
			String p = e.nextElement();
			// If the key starts with the passed in prefix value then we add the
			// property to the subset minus the prefix value.
			// Allowing for a case insensitive search
			if (p.startsWith(prefix) || p.toLowerCase().startsWith(prefix.toLowerCase())) {
				subSet.put(p.substring(prefix.length()), allProps
						.getProperty(p));
			}
		}
		// Callers test for null, not for an empty Properties.
		return subSet.isEmpty() ? null : subSet;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Code supporting the use of a external connections override properties file.
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean isDataSourceOnly(String name) {
		// Only keys that name a data source and no query count as connection settings, including
		// the bare "datasource.<name>" type key. An override file can therefore change
		// connections, but not queries, ranges or report parameters.
		return !StringHelpers.isNullOrEmpty(getObjectNameFromPropertyName(name, "datasource"), true)
						&& StringHelpers
								.isNullOrEmpty(getObjectNameFromPropertyName(name, "dataquery"), true);
			}
	
	private static void removeNonDataSourceProperties(Properties props) {
		for (Enumeration<String> e = (Enumeration<String>)props.propertyNames(); e.hasMoreElements();) {
			String propName = e.nextElement();
			if (!isDataSourceOnly(propName)) {
				props.remove(propName);
			}
		}
	}

	private static void removeDataSource(Properties props, String name) {
		for (Enumeration<String> e = (Enumeration<String>)props.propertyNames(); e.hasMoreElements();) {
			String propName = e.nextElement();
			if (StringHelpers.equalsIgnoreCase(name, getObjectNameFromPropertyName(
					propName, "datasource"), true)) {
				props.remove(propName);
			}
		}
	}

	private static String[] getDataSources(Properties props) {
		Enumeration<String> e = (Enumeration<String>)props.propertyNames();
		StringArray saDataSources = new StringArray(null, true, true, false);
		while (e.hasMoreElements()) {
			String propertyName = e.nextElement();
			String dataSourceName = getObjectNameFromPropertyName(propertyName,
					"datasource");
			saDataSources.add(dataSourceName);
		}
		return saDataSources.getArray();
	}
	
	private static void addProperties(String path, Properties props)
			throws IOException {
		Properties fileProps = new Properties();
		FileInputStream fileStream = new FileInputStream(path);
		try {
			fileProps.load(fileStream);
		} finally {
			fileStream.close();
		}
		removeNonDataSourceProperties(fileProps);
		addProperties(fileProps, props);
	}

	private static void addProperties(Properties source, Properties target)
			throws IOException {
		// Remove all of the data sources from the target props that are in the
		// source props object
		String[] dataSources = getDataSources(source);
		// Every key of a source named in the new properties is removed from the target before
		// copying. A later definition therefore replaces an earlier one as a whole instead of
		// merging key by key.
		for (int i = 0; i < dataSources.length; i++) {
			removeDataSource(target, dataSources[i]);
		}
		// Add all of the source props to the target props object.
		for (Enumeration<String> en = (Enumeration<String>)source.propertyNames(); en.hasMoreElements();) {
			String propName = en.nextElement();
			target.setProperty(propName, (String) source.get(propName));
		}
	}

	private static StringArray getFileNames(String path) {
		StringArray sa = new StringArray();
		java.io.File file = new java.io.File(path);
		if (file.exists()) {
			// Only files directly in the directory are read; subdirectories are not searched. A
			// missing path gives an empty list.
			if (file.isDirectory()) {
				java.io.File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					java.io.File f = files[i];
					if (f.exists() && f.isFile()) {
						sa.add(f.getAbsolutePath());
					}
				}
			} else if (file.isFile()) {
				sa.add(file.getAbsolutePath());

			}
		}
		// Sorting makes the list comparable with the cached one and fixes the load order. Because
		// addProperties replaces whole sources, the file last in sort order wins for a source
		// defined twice.
		sa.setSorted(true, true);
		return sa;
	}

	private static long[] getFileTimes(StringArray sa) {
		long[] times = new long[sa.getSize()];
		for (int i = 0; i < times.length; i++) {
			times[i] = new java.io.File(sa.getString(i)).lastModified();
		}
		return times;
	}

	/**
	 * Performs the substitution of connections given the specified properties
	 * object.  The messages logged during the substitution are returned, or
	 * null if there are none.
	 * 
	 * @param book
	 * @param props
	 * @throws MalformedURLException
	 * @throws F1Exception
	 */
	private static String[] doMergeSubstitution(Book book, Properties props)
			throws MalformedURLException, F1Exception {
		// The message log passed here puts doMerge in override mode: only existing connections
		// change, and absent keys keep their values.
		book.getLock();
		try {
			StringArray msgLog = new StringArray(null, false, false, true);
			doMerge(props, (BookImpl) book, msgLog);
			return (msgLog.getSize() > 0) ? msgLog.getArray() : null;
		} finally {
			book.releaseLock();
		}
	}

	/**
	 * Allows the specification of a file or directory of files whose Properties
	 * object can be used to override the connections in the Book.
	 * updateConnectionsOverride must be called prior to doConnectionsOverride;
	 * updateConnectionsOverride will cache the state of the file(s) and ensure
	 * that the cache is kept up to date. doConnectionsOverride will treat the
	 * cached state as the absolute state to use for the set of connections in
	 * the book.
	 * 
	 * @param path
	 *            the path to the file or directory whose state is to be cached.
	 * @param logger
	 *            a UpdateConnections logger used to log messages
	 * @return the collected messages, or null if the cached state is unchanged
	 * @throws IOException
	 */
	public static String[] updateConnectionsOverride(String path,
			UpdateConnectionsLogger logger) throws IOException {
		StringArray saFiles = getFileNames(path);
		long[] lFileTimes = getFileTimes(saFiles);
		synchronized (s_connOverride) {
			// A reload happens only when the path, the file list or any modification time differs
			// from the cache; otherwise null is returned.
			if (!s_connOverride.equals(path, saFiles, lFileTimes)) {
				StringArray msgLog = new StringArray(null, false, false, true);
				// An empty cached path means nothing has been loaded yet, so the first load logs
				// NO_CONNECTIONS or INIT_CONNECTIONS rather than DETECTED_CONNECTION.
				if (s_connOverride.m_strPath.length() == 0) {
					if (lFileTimes.length == 0) {
						logger.log(UpdateMsgType.NO_CONNECTIONS, path);
					} else {
						logger.log(UpdateMsgType.INIT_CONNECTIONS, path);
					}
				} else {
					logger.log(UpdateMsgType.DETECTED_CONNECTION, path);
				}
				// The cache is rebuilt from scratch on every detected change, so a deleted file or
				// source drops out.
				s_connOverride.m_props.clear();
				for (int i = 0; i < saFiles.getSize(); i++) {
					String fileName = saFiles.getString(i);
					addProperties(fileName, s_connOverride.m_props);
					logger.log(UpdateMsgType.PROCESSING_CONNECTION, fileName);
				}
				s_connOverride.m_strPath = path;
				s_connOverride.m_saFiles = saFiles;
				s_connOverride.m_lFileTimes = lFileTimes;
				return msgLog.getArray();
			}
			return null;
		}
	}

	public static void updateConnectionsOverride(String filename, InputStream stream)
			throws IOException, LocalizedException {
		if (stream != null) {
			// This form reloads on every call; it has no modification-time check.
			synchronized (s_connOverride) {
				s_connOverride.m_props.clear();
				ExternalizedConnConfig configMap = new ExternalizedConnConfig();
				configMap.readConnectionConfiguration(filename, stream);
				updateConnectionsOverride(configMap);
			}
		} else {
			logger.fine("Connections override stream is null.");
	}
	}
	
	public static void updateConnectionsOverride(String path)
			throws IOException, LocalizedException {

		if (path != null) {
			java.io.File file = new java.io.File(path);
			if (file.exists()) {
				long modTime = file.lastModified();
				synchronized (s_connOverride) {
					// The new time is recorded only after a successful reload, so each modification
					// triggers one reload and a failed one is tried again.
					if (s_connOverride.needsUpdated(modTime)) {

						s_connOverride.m_props.clear();

						ExternalizedConnConfig configMap = new ExternalizedConnConfig();
						configMap.readConnectionConfiguration(path);
						updateConnectionsOverride(configMap);
						s_connOverride.m_lastUpdated = modTime;
					}
				}
			} else {
				logger.warning("The specified connections override file ("+path+") does not exist.");
			}
		} else {
			logger.fine("Connections override file is null.");
		}
	}

	// Turns the information contained in extConnConOverride into a properties
	// object and merges that data into s_connOverride
	@SuppressWarnings("unchecked")
	private static void updateConnectionsOverride(ExternalizedConnConfig extConnConOverride)
			throws IOException, LocalizedException {
		if (extConnConOverride != null) {
			s_connOverride.m_props.clear();

			List<Map> extMapList = extConnConOverride.getExternalizedConnMapListByPrefix("ESSDataSource.");

			for (Map dataSourceMap : extMapList) {
				// get the data source name to serve as the prefix for all of the next properties
				// Can't assume that the datasource key will be in all lowercase.
				String dataSourceKey = null;
				// The datasource key may be in any case. Its value becomes the source name, and a
				// map without one is skipped.
				for (String key : (Set<String>) dataSourceMap.keySet()) {
					if (key.equalsIgnoreCase("datasource")) {
						dataSourceKey = key;
						break;
					}
				}
				if (dataSourceKey == null) {
					logger.warning("No <datasource> tag on override.  This tag is required.");
					continue;
	}

				String dataSourceName = (String) dataSourceMap.get(dataSourceKey);
				Iterator<Map.Entry> iter = dataSourceMap.entrySet().iterator();
				// for each element (property name, value) in the Map put into
				// the properties object props
				Map.Entry entry;
				Properties props = new Properties();
				while (iter.hasNext()) {
					entry = iter.next();
					// it is possible for a key corresponding to a null entry to have no associated value
					String key = (String) entry.getKey();
					// Keys are lower-cased, except xmlconfigfile, which keeps its case. A null
					// value is stored as an empty string, since Properties cannot hold null.
					// {DataSource=Sales, Driver=d} becomes datasource.Sales.datasource=Sales and
					// datasource.Sales.driver=d.
					if (!key.equalsIgnoreCase("xmlconfigfile")) {
						key = key.toLowerCase();
					} 
					String value = (String) entry.getValue();
					if (value == null) {
						value = "";
				}
					props.put("datasource." + dataSourceName + '.' + key, value);
				}
				// Each source is merged on its own, so its keys replace any earlier definition of
				// the same source.
				addProperties(props, s_connOverride.m_props);					
				}

				}
	}

	/**
	 * Executes the substitution of connections provided in the override file at
	 * the path specified by a previous call to updateConnectionsOverride on the
	 * book.
	 * 
	 * @param book the book on which to substitute the connection information
	 * @return any errors that need to be logged.
	 * @throws MalformedURLException
	 * @throws F1Exception
	 */
	public static String[] doConnectionsOverride(Book book)
			throws MalformedURLException, F1Exception {
		// Holding the cache monitor across the merge stops an update from changing m_props partway
		// through. doMergeSubstitution then takes the book lock, so the order is always cache
		// monitor first, then book lock.
		synchronized (s_connOverride) {
			return doMergeSubstitution(book, s_connOverride.m_props);
		}
	}

	// Data structure to contain the data needed to process connection
	// overrides.
	public static class ConnectionsOverride {
		private String m_strPath;
		private StringArray m_saFiles;
		private long[] m_lFileTimes;
		private Properties m_props;
		private long m_lastUpdated;

		public ConnectionsOverride() {
			// An empty path marks a cache that has never been loaded.
			m_strPath = "";
			m_saFiles = new StringArray();
			m_lFileTimes = new long[0];
			m_props = new Properties();
			// -1 makes the first check succeed for any real modification time.
			m_lastUpdated = -1;
		}

		private boolean equals(String path, StringArray saFiles,
				long[] lFileTimes) {
			return m_strPath.equals(path) && m_saFiles.equals(saFiles)
					&& Arrays.equals(m_lFileTimes, lFileTimes);
		}

		private boolean needsUpdated(long modTime) {
			return modTime > m_lastUpdated;
		}
	}

	public static class UpdateMsgType extends F1Enum {
		public static final UpdateMsgType NO_CONNECTIONS = new UpdateMsgType(1);
		public static final UpdateMsgType INIT_CONNECTIONS = new UpdateMsgType(
				2);
		public static final UpdateMsgType DETECTED_CONNECTION = new UpdateMsgType(
				3);
		public static final UpdateMsgType PROCESSING_CONNECTION = new UpdateMsgType(
				4);

		private UpdateMsgType(int val) {
			super((short) val);
		}

	}

	public interface UpdateConnectionsLogger {
		void log(UpdateMsgType msgType, String string);
	}

	// Cached state of the connections override.
	private static ConnectionsOverride s_connOverride = new ConnectionsOverride();

	/**
	 * For use by test classes only
	 */
	public static class TestAPI {
		/**
		 * Test method to expose the internal replication of the current
		 * overrides Properties
		 */
		public static Properties getProps() {
			// This returns the cached Properties itself, so changes made through it affect later
			// overrides.
			return s_connOverride.m_props;
		}
	}
}
