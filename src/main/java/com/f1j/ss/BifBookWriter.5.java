package com.f1j.ss;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.GrantExpressionsImpl;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.DriverTemplateInfo;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Oda3Source;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.report.ParameterDisplayModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.reports.CallbackManagerImpl;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.ss.styles.SingleBorder;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

/**
 * BifBookWriter: Writer for Book objects into BIFF files.
 */
public class BifBookWriter extends BifWriter implements
	com.obvivio.util.Writer, com.f1j.drawing.EscherWriterClient,
	com.f1j.io.Constants, DrawingConstants {
	/*******************************************************************************************************************
	 * write the Hyperlinks<br>
	 */
	private void writeHyperlinks(SheetImpl sheet) throws Exception {
		// Hyperlinks are written only for F1 version 7 or later, or Excel 8 or later.
		if (getF1Version() >= kF1WriteVersion7 || getExcelVersion() >= 8) {
			int linkCount = sheet.getHyperlinkCount();
			for (int i = 0; i < linkCount; i++) {
				HyperlinkImpl link = sheet.getHyperlink(i);
				getHyperlinkWriter().write(link);
			} 
		} 
	} 
	private void write(ConditionalFormatInfo fmtInfo) throws Exception {
		final int fmtAreaCount = fmtInfo.getAreaCount();
		if (getF1Version() < kF1WriteVersion7 && fmtAreaCount > 1024) {
			// older formats are limited to 1024 areas per record, so split into chunks
			ConditionalFormatInfo origin = (ConditionalFormatInfo) fmtInfo
				.clone(getBook().getNullCopyInfo());
			// Chunks are cut from the end of the area list. For 2500 areas the records hold areas
			// 1476-2499, then 452-1475, then 0-451. Each chunk holds at most 1024 areas, so the
			// recursive write never splits again.
			for (int fmtAreaCountRemained = fmtAreaCount; fmtAreaCountRemained > 0;) {
				final int fmtAreaMaxToRemain = fmtAreaCountRemained >= 1024 ? 1024
					: fmtAreaCountRemained;
				fmtAreaCountRemained -= fmtAreaMaxToRemain;
				// The last chunk has fewer than 1024 areas and reuses origin without a clone,
				// since origin is not needed afterwards. A full chunk needs a copy because origin
				// must keep its remaining areas.
				ConditionalFormatInfo dest = fmtAreaMaxToRemain == 1024 ? (ConditionalFormatInfo) origin
					.clone(getBook().getNullCopyInfo())
					: origin;
				// Keeps only the trailing fmtAreaMaxToRemain areas in dest. Removal runs from the
				// highest index down so lower indices stay valid.
				for (int fmtAreaIdx = fmtAreaCountRemained - 1; fmtAreaIdx >= 0; fmtAreaIdx--) {
					dest.remove(dest.getArea(fmtAreaIdx), false);
				} 
				write(dest);
				// Drops the areas just written from origin, so the next pass works on the shorter
				// front part.
				for (int fmtAreaIdx = fmtAreaCountRemained + fmtAreaMaxToRemain - 1; fmtAreaIdx >= fmtAreaCountRemained; fmtAreaIdx--) {
					origin.remove(origin.getArea(fmtAreaIdx), false);
				} 
			} 
			return;
		} 
		final int conditionalFormatCount = fmtInfo.getConditionalFormatCount();
		start(432);
		putShort((short) conditionalFormatCount);
		putShort((short) (fmtInfo.isToughRecalc() ? 1 : 0));
		TAreaConst bounds = fmtInfo.getBounds();
		writeRow(bounds.getRow1());
		writeRow(bounds.getRow2());
		writeCol(bounds.getCol1());
		writeCol(bounds.getCol2());
		if (getF1Version() >= kF1WriteVersion7) {
			putInt(fmtAreaCount);
		} else {
			putShort((short) fmtAreaCount);
		} 
		for (int areaIdx = 0; areaIdx < fmtAreaCount; areaIdx++) {
			TAreaConst fmtArea = fmtInfo.getArea(areaIdx);
			writeRow(fmtArea.getRow1());
			writeRow(fmtArea.getRow2());
			writeCol(fmtArea.getCol1());
			writeCol(fmtArea.getCol2());
		} 
		write();
		for (int cfIdx = 0; cfIdx < conditionalFormatCount; cfIdx++) {
			ConditionalFormat conditionalFormat = fmtInfo
				.getConditionalFormat(cfIdx);
			start(433);
			put((byte) conditionalFormat.getType());
			put((byte) conditionalFormat.getOperator());
			// Offset of the two formula-length shorts. For older versions they are reserved as
			// zero here and patched once the formulas have been prepared.
			int formulaSizesOfst = m_nBuf_seeJavaDoc;
			if (getF1Version() >= kF1WriteVersion7) {
				writeFormulaIndex(conditionalFormat.m_formula1.m_formula);
				writeFormulaIndex(conditionalFormat.m_formula2.m_formula);
			} else {
				putInt(0);
			} 
			writeDifferentialFormat(conditionalFormat
				.getDifferentialFormat(),
				new DifferentialFormatValidator() {
					public ValidateAction checkProperty(
							DifferentialProperty property) {
						// NUMBER_FORMAT is skipped only when both the BIFF version and the F1
						// version are too old. Otherwise support is decided by ConditionalFormat.
						if (getBiffVersion() < 12
								&& getF1Version() < Bif.kF1ReadVersion12_3)
							switch (property) {
							case NUMBER_FORMAT:
								return ValidateAction.SKIP_WITH_WARNING;
							default:
								break;
							} 
						return ConditionalFormat
							.isSupportedProperty(property) ? ValidateAction.WRITE
							: ValidateAction.SKIP_WITH_WARNING;
					} 
				});
			if (getF1Version() < kF1WriteVersion7) {
				// patch the formula sizes reserved above
				if (conditionalFormat.m_formula1 != null) {
					int formulaLen = prepareFormula(
						conditionalFormat.m_formula1.m_formula, 0, 0, 0);
					// Length is stored low byte first. For example, 300 is stored as bytes 44 and
					// 1.
					m_buf_seeJavaDoc[formulaSizesOfst] = (byte) formulaLen;
					m_buf_seeJavaDoc[formulaSizesOfst + 1] = (byte) (formulaLen >> 8);
					writeFormula();
				} 
				// With no second formula its reserved length stays 0.
				if (conditionalFormat.hasFormulal2()) {
					int formulaLen = prepareFormula(
						conditionalFormat.m_formula2.m_formula, 0, 0, 0);
					m_buf_seeJavaDoc[formulaSizesOfst + 2] = (byte) formulaLen;
					m_buf_seeJavaDoc[formulaSizesOfst + 3] = (byte) (formulaLen >> 8);
					writeFormula();
				} 
			} 
			write();
		} 
	} 
	private short unfixBorderClr(SingleBorder border) {
		// An empty border always writes color 0.
		if (border.isEmptyBorder())
			return 0;
		int cp = getNearestPaletteIndex(border.getColor(),
			SingleBorder.automaticColor);
		// Palette indices 0-7 are written as 8-15, so 3 becomes 11. Index 0 is first resolved
		// again with no color, which gives the automatic color. Negative indices are returned
		// unchanged.
		if (cp >= 0 && cp < 8) {
			if (cp == 0)
				cp = getNearestPaletteIndex(null, SingleBorder.automaticColor);
			if (cp >= 0 && cp < 8)
				cp += 8;
		} 
		return (short) cp;
	} 
	/*******************************************************************************************************************
	 * write a PageBreaks<br>
	 * 
	 * @param nRecId
	 *            a <code>int</code> value
	 * @param nDefaultMaximum
	 */
	private void writePageBreaks(PageBreaks breaks, int nRecId,
		int nDefaultMaximum) throws Exception {
		int nCnt = breaks.getNrBreaks();
		// No record is written when there are no breaks.
		if (nCnt > 0) {
			start(nRecId);
			putShort((short) nCnt);
			for (int i = 0; i < nCnt; i++) {
				putShort((short) breaks.getBreakPosition(i));
				// The minimum and maximum per break are written only for Excel 8 or F1 version 6.
				// Other versions write the position alone.
				if (getExcelVersion() >= 8 || getF1Version() == kF1WriteVersion6) {
					putShort((short) breaks.getBreakMinimum(i));
					int max = breaks.getBreakMaximum(i);
					// A maximum whose low 16 bits are negative as a short, such as -1 or 65535, is
					// replaced by nDefaultMaximum.
					if ((short) max < 0)
						max = nDefaultMaximum;
					putShort((short) max);
				} 
			} 
			write();
		} 
	} 
	/*******************************************************************************************************************
	 * check if column is within range
	 * 
	 * @param col
	 *            a <code>int</code> value
	 * @return fixed col
	 */
	private int fixCol(int col) throws Exception {
		// Columns above 255 are clamped and flagged as lost data. Negative values pass through.
		if (col > 255) {
			setLostData();
			col = 255;
		} 
		return col;
	} 
	/*******************************************************************************************************************
	 * check if row is within range
	 * 
	 * @param row
	 *            a <code>int</code> value
	 * @return fixed row
	 */
	private int fixRow(int row) throws Exception {
		// Rows are clamped to 16383 only below BIFF 8.
		if (getBiffVersion() < 8 && row > 16383) {
			setLostData();
			row = 16383;
		} 
		return row;
	} 
	/**
	 * Writes the unique index of a CalcFormula or a default value.
	 * 
	 * @param formula
	 *            if defined, the pre-computed unique formula index will
	 *            be persisted, otherwise -1 is written
	 * @throws Exception
	 */
	public void writeFormulaIndex(final CalcFormula formula) throws Exception {
		assert formula == null || formula.isLegacyNewIndexDefined();
		// -1 marks an absent formula. A present formula must already have its index computed.
		putInt(formula != null ? formula.getLegacyNewIndex() : -1);
	} 
	/*******************************************************************************************************************
	 * Write the defined names<br>
	 */
	private void writeDefinedNames() throws Exception {
		for (int i = 0; i < m_book.getDefinedNameCount(); i++) {
			DefinedName dn = m_book.getDefinedName(i);
			// The parameter formula is dropped when the name is marked for stripping and either
			// the save callback asks for it or the target is an Excel file.
			boolean stripParameter = dn.m_bStripParameter
				&& (getDocumentSaveCallback().isStripParameters() || isExcelFile());
			assert dn != null;
			short options = 0;
			if (dn.m_bHidden)
				options |= 0x1;
			if (dn.m_bFunc)
				options |= 0x2;
			if (dn.m_bRun)
				options |= 0x4;
			if (dn.m_bProc)
				options |= 0x8;
			if (dn.m_bCalcExp)
				options |= 0x10;
			if (dn.m_bBuiltIn)
				options |= 0x20;
			// The function group goes into bits 6 and up. The flags above 0x1000 are added only
			// for F1 files.
			options |= (short) (dn.m_nFuncGroup << 6);
			if (isF1File()) {
				if (dn.m_bNotesFX)
					options |= 0x8000;
				if (dn.m_bParameter)
					options |= 0x1000;
				if (dn.m_bStripParameter)
					options |= 0x2000;
				if (dn.m_bVirtual || dn.m_bOutputParam)
					options |= 0x4000;
			} 
			start(24);
			putShort(options); // grbit
			put(dn.m_bKey); // chKey
			// The name and formula must be prepared before their lengths are put. Their bodies
			// follow later in the record.
			put((byte) prepareString(dn.getNameDirect(), 255)); // cch
			if (getF1Version() >= kF1WriteVersion7)
				writeFormulaIndex(stripParameter ? null : dn.m_formula);
			else
				putShort((short) prepareFormula(stripParameter ? null
					: dn.m_formula, 0, 0, 0)); // cce
			if (getBiffVersion() >= 8) {
				putShort((short) 0); // reserved
				// the following fields not used if no sheet
				putShort((short) (dn.m_sheet != null ? m_book.find(dn.m_sheet) + 1
					: 0)); // itab
			} else {
				CalcWriter calcWriter = getCalcWriter();
				// Before BIFF 8, a sheet-scoped name writes its extern sheet index followed by 1.
				// Otherwise it writes four zero bytes.
				if (dn.m_sheet != null && calcWriter != null) {
					putShort((short) calcWriter
						.getExternSheetIndex(dn.m_sheet));
					putShort((short) 1);
				} else
					putInt(0); // reserved
			} 
			put((byte) 0);
			put((byte) 0);
			put((byte) 0);
			put((byte) 0); // nXBasic, reserved
			writeString(); // rgchName
			if (getF1Version() < kF1WriteVersion7)
				writeFormula(); // rgce
			if (getF1Version() >= kF1WriteVersion7){
				// The trailing int is omitted for VIEW documents. Its low 4 bits hold the
				// parameter type, set only for F1 parameter names. Its high 16 bits hold the data
				// range index.
				if (getDocumentRole() != DocumentRole.VIEW) {
					int flags = 0;
					if (isF1File() && dn.m_bParameter)
						flags |= (dn.m_sType & 0xf);
					putInt(flags | (getDataRangeIndex(dn.m_sheet, dn
						.getDataRange()) << 16)); // grbit, itabData
				}
			}
			write();
		} 
	} 
	/*******************************************************************************************************************
	 * write Report Globals<br>
	 * 
	 * @param nMode
	 *            a <code>int</code> value
	 * @exception Exception
	 *                if an error occurs
	 */
	private void writeReportGlobals(int nMode) throws Exception {
		// The record id depends on the version. The older id carries an extra padding short.
		if (isF1BeforeVersion11()) {
			start(63454);
			putShort((short) 0); // padding
		} else
			start(63453);
		int i = 0; // flags
		putInt(i);
		CallbackManagerImpl callbackManager = m_book.getReportEventManager()
			.getCallbackManager();
		String s = callbackManager.getUserSpecifiedCallback();
		// The directory string follows only when a user callback is set. Without one, a single
		// empty string is written.
		if (s == null)
			writeString("");
		else {
			writeString(s);
			s = callbackManager.getDirectory();
			if (s == null)
				s = "";
			writeString(s);
		} 
		putShort(m_book.getReportMode()); // display
		putInt(nMode);
		putInt(0); // unused
		write();
	} 
	/*******************************************************************************************************************
	 * write report parameters<br>
	 */
	private void writeReportParameters() throws Exception {
		ReportParameterCollection col = m_book
			.getReportParameterCollection(false);
		ReportParameter[] array = col.get();
		if (array != null) {
			// write a record for each parameter
			for (int i = 0; i < array.length; i++) {
				start(63443);
				array[i].write(this);
				write();
			} 
		} 
		// Group records come first, for the top-level groups of the run-time list and then the
		// view-time list. Display order records follow, with flags 0 for run-time and 1 for
		// view-time.
		ParameterDisplayModel model = col.getParameterDisplayModel();
		// write group record for each top-level group
		ListIterator i = model.runTimeIterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof ParameterGroup)
				writeParameterGroup((ParameterGroup) obj);
		} 
		i = model.viewTimeIterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof ParameterGroup)
				writeParameterGroup((ParameterGroup) obj);
		} 
		// write parameter display order
		start(63432);
		putInt(0); // flags
		writeParameterDisplayOrder(model.runTimeIterator());
		write();
		start(63432);
		putInt(1); // flags
		writeParameterDisplayOrder(model.viewTimeIterator());
		write();
	} 
	/*******************************************************************************************************************
	 * write parameter display order for a parameter display group<br>
	 * 
	 * @param i
	 *            aIterator as returned by display model<br>
	 * @exception Exception
	 *                if an error occurs
	 */
	private void writeParameterDisplayOrder(Iterator i) throws Exception {
		// Groups write their name and then their members recursively. Every level ends with an
		// empty string, so [A, G[B], C] writes A, G, B, "", C, "".
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof ReportParameter)
				writeString(((ReportParameter) obj).getName());
			else if (obj instanceof ParameterGroup) {
				ParameterGroup g = (ParameterGroup) obj;
				writeString(g.getName());
				writeParameterDisplayOrder(g.listIterator());
			} 
		} 
		writeString("");
	} 
	/*******************************************************************************************************************
	 * write parameter group record<br>
	 * 
	 * @param g
	 *            a <code>ParameterGroup</code> value<br>
	 * @exception Exception
	 *                if an error occurs
	 */
	private void writeParameterGroup(ParameterGroup g) throws Exception {
		start(63433);
		putInt(g.getCascading() ? 1 : 0); // flags
		putString(g.getName());
		putString(g.getDisplayName());
		write();
	} 
	/**
	 * Only sources that DataSourceCollectionImpl allows to be persisted are written.
	 */
	private java.util.Iterator getSourceIterator() {
		return com.obvivio.util.Collections.select(m_book
			.getDataSourceCollection().getDataSourceCollectionImpl()
			.iterator(),
			new com.obvivio.util.Collections.Selector() {
				public boolean select(Object o) {
					return DataSourceCollectionImpl
						.canBePersisted((SourceImpl) o);
				} 
			});
	} 
	/*******************************************************************************************************************
	 * Write the data sources<br>
	 */
	private void writeDataSources() throws Exception {
		// Order: the query name space, grant expressions, the data cache, then each persistable
		// source followed by its queries.
		writeNameSpace(m_book.getDataQueryNameSpace());
		GrantExpressionsImpl grantExprs = m_book
			.getDataSourceCollectionImpl().getDataCache()
			.getGrantExpressions();
		writeGrantExpressions(grantExprs);
		writeDataCache();
		java.util.Iterator i = getSourceIterator();
		while (i.hasNext()) {
			writeDataSource((Source) i.next());
		} 
	} 
	private void writeGrantExpressions(GrantExpressionsImpl grantExprs)
		throws Exception {
		for (java.util.Iterator iter = grantExprs.iterator(); iter.hasNext();) {
			GrantExpressionImpl grantExpr = (GrantExpressionImpl) iter.next();
			start(61882);
			putInt(0);
			putString(grantExpr.getName());
			putString(grantExpr.getExpression(m_book.getGroup()
				.getBasicLocaleInfo(1073741824)));
			write();
		} 
	} 
	private void writeDataCache() throws Exception {
		// Cache contents go to the separate data-cache stream as a zip. The record itself holds
		// only an empty string and version 2. All four conditions must hold.
		if (storesCache() && isWriteQueryCache()
			&& m_book.getDataQueryMasterCollection().hasCachedData()
			&& getDataCacheStream() != null) {
			m_book.getDataQueryMasterCollection().writeQueryCacheInfo();
			start(63438);
			java.io.File cacheInfoOldRootDir = ApplicationContext
				.getCacheInfoRoot(m_book.getDocument());
			java.io.File cacheInfoNewRootDir = ApplicationContext
				.getCacheRoot(m_book.getDocument());
			cacheInfoOldRootDir.mkdirs();
			cacheInfoNewRootDir.mkdirs();
			writeString("");
			putInt(2); // data-cache version
			com.f1j.io.ZipFileWriter w = new com.f1j.io.ZipFileWriter(
				getDataCacheStream());
			// The zip writer is closed even if writing fails. The record is written only after
			// success.
			try {
				com.f1j.data.query.CacheWriter.writeDataCache(null, w, m_book);
			} finally {
				w.close();
			} 
			write();
		} 
	} 
	private void writeDataSource(Source dataSource) throws Exception {
		short sourceType = dataSource.getType();
		byte refreshIndex = (byte) dataSource.getRefreshIndex();
		// Low 4 bits hold the source type. For JDBC, bits 16-18 hold the optimization flag and
		// 0x100000 marks advanced properties. A JDBC source with flag 5 and properties gives
		// 0x150000. File sources set 0x10000.
		int flags = sourceType & 0xf;
		Properties advProps = null;
		// Source types not listed here write only flags, the refresh index and the name.
		switch (sourceType) {
		case 0:
			JDBC jdbcSource = (JDBC) dataSource;
			int nOptimizationFlag = jdbcSource
				.getConnectionUseOptimizationFlag();
			flags |= ((nOptimizationFlag & 0x7) << 16);
			advProps = jdbcSource.getAdvancedConnectionProperties();
			if (null != advProps) {
				flags |= 0x100000;
			}
			break;
		case 2:
			flags |= 0x10000;
			break;
		} 
		start(63482);
		putInt(flags);
		put(refreshIndex);
		writeString(dataSource.getName());
		switch (sourceType) {
		case 0:
			JDBC jdbcSource = (JDBC) dataSource;
			writeString(jdbcSource.getDriverName());
			writeString(jdbcSource.getDatabase());
			writeString(jdbcSource.getUserName());
			writeString(jdbcSource.getPassword());
			// Advanced properties follow the password only when the flag bit above was set, so the
			// flag and payload must stay in step.
			if (null != advProps) {
				writeProperties(advProps);
			} 
			break;
		case 2:
			com.f1j.data.source.File fileSource = (com.f1j.data.source.File) dataSource;
			writeString(fileSource.getFilePath());
			putShort(fileSource.getSavedCodePage());
			putInt(fileSource.getSavedHandlerType());
			break;
		case 3:
			OdaConnection oda = (OdaConnection) dataSource;
			oda.put(this);
			break;
		case 4:
			Oda3Source oda3 = (Oda3Source) dataSource;
			oda3.put(this);
			break;
		case 7:
			PlugInSourceHolder dataPlugInDataSourceHolder = (PlugInSourceHolder) dataSource;
			writeString(dataPlugInDataSourceHolder.getDataPlugIn().getClass()
				.getName());
			byte[] dataPlugInSoureHolderBytes = dataPlugInDataSourceHolder
				.getPlugInSource().write();
			// The plug-in payload is length-prefixed. A null payload is written as length 0 with
			// no bytes.
			if (null == dataPlugInSoureHolderBytes) {
				putInt(0);
			} else {
				putInt(dataPlugInSoureHolderBytes.length);
				put(dataPlugInSoureHolderBytes);
			} 
			break;
		} 
		write();
		// Driver template info goes in its own record after the source record. Its value map is
		// written as a count followed by key/value string pairs, and a null map counts as 0.
		if (sourceType == 0) {
			JDBC jdbcSource = (JDBC) dataSource;
			DriverTemplateInfo dti = jdbcSource.getDriverTemplateInfo();
			if (dti != null) {
				start(61879);
				putInt(0); // version
				writeString(jdbcSource.getName());
				writeString(dti.getDriverTemplateName());
				writeString(dti.getDriverTemplate());
				Map m = dti.getValueMap();
				int size = m != null ? m.size() : 0;
				putInt(size);
				if (size > 0) {
					assert m != null;
					for (java.util.Iterator it = m.keySet().iterator(); it
						.hasNext();) {
						String key = (String) it.next();
						writeString(key);
						writeString((String) m.get(key));
					} 
				} 
				write();
			} 
		} 
		DataQuery[] qarr = dataSource.getDataQueryCollection().get();
		if (qarr != null)
			for (int i = 0; i < qarr.length; i++)
				writeDataQuery(qarr[i]);
	} 
	/************************************************/
	/* DifferentialFormatValidator                  */
	/************************************************/
	public static interface DifferentialFormatValidator {
		public enum ValidateAction {
			WRITE, SKIP_WITH_WARNING, SKIP_NO_WARNING
		} 
		public ValidateAction checkProperty(DifferentialProperty property);
	} 
}
