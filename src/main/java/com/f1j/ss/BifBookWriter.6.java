package com.f1j.ss;

import com.obvivio.data.oda1.Oda1Param;
import com.obvivio.data.oda1.Oda1ParameterImpl;
import com.obvivio.util.NameValue;
import com.obvivio.util.NativeDataType;
import com.obvivio.util.PropertiesHelper;
import com.obvivio.util.Writer;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.RSML;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.Oda3DataSet;
import com.f1j.data.query.Oda3ParameterImpl;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.query.OdaParameter;
import com.f1j.data.query.QueryInput;
import com.f1j.data.query.QueryInputLiteralImpl;
import com.f1j.data.query.QueryInputRPImpl;
import com.f1j.data.query.QueryOutput;
import com.f1j.data.query.QueryOutputDefNameImpl;
import com.f1j.data.query.QueryOutputRPImpl;
import com.f1j.data.source.SourceImpl;
import com.f1j.drawing.EscherWriterClient;
import com.f1j.ss.report.ReportRange;
import com.f1j.util.CharBuffer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class BifBookWriter extends BifWriter implements Writer, EscherWriterClient, com.f1j.io.Constants, DrawingConstants {
	final BookViewInfo m_bookViewInfo;

	/**
	 * Emits the main query record, then its extended data, calculated fields and cache, then
	 * optional XML option, ODA and parameter records, and finally the indexes. The main record
	 * layout depends on the writer version.
	 */
	private void writeDataQuery(com.f1j.data.query.DataQuery dq) throws Exception {
		byte refreshIndex = (byte) dq.getRefreshIndex();
		short cPage = (short) dq.getDataHandler().getCodePage();
		int iStartRow = 0;
		int iLineLimit = -1; // F1 11.
		String csDelimiters = null;
		int[] pDataPos = null;
		int[] pDataFormats = null;
		String[] sDataNames = null;
		char cTextDelim = '\0';
		DelimitedText delimDH;
		PositionalText posDH;
		int dataHandlerType = dq.getDataHandlerType();

		// Attribute flags: fixed bits plus the data handler type in bits 1-3
		int attributeFlag = 0xC000 | dataHandlerType << 1 & 0xE | 0x2000 | 0x100;

		if (dq.getViewTime())
			attributeFlag |= 0x40;

		if (((DataQueryImpl) dq).isMetadataOutOfDate())
			attributeFlag |= 0x80;

		switch (dataHandlerType) {
			case 2 : { // delimited text
				delimDH = (DelimitedText) dq.getDataHandler();
				csDelimiters = delimDH.getDelimiters();
				iStartRow = delimDH.getStartRow();
				iLineLimit = delimDH.getLineLimit();
				attributeFlag |= delimDH.isTreatConsecutiveDelimitersAsOne() ? 32 : 0;
				cTextDelim = delimDH.getTextQualifier();
				pDataFormats = delimDH.getColumnDataFormats();
				sDataNames = delimDH.getColumnNames();
				break;
			}
			case 4 : { // positional text
				posDH = (PositionalText) dq.getDataHandler();
				pDataPos = posDH.getDataPositions();
				iStartRow = posDH.getStartRow();
				iLineLimit = posDH.getLineLimit();
				pDataFormats = posDH.getColumnDataFormats();
				sDataNames = posDH.getColumnNames();
				break;
			}
			case 5 : { // RSML
				RSML xmlDH = (RSML) dq.getDataHandler();
				csDelimiters = xmlDH.getFilePath();
				if (csDelimiters == null)
					csDelimiters = "";
				break;
			}
			default :
				break;
		}

		// Add bit for stored procedure...
		DatabaseQuery dsq = dq instanceof DatabaseQuery ? (DatabaseQuery) dq : null;
		attributeFlag |= dsq != null && dsq.isQueryStoredProcedure() ? 0x10000 : 0;

		if (dsq instanceof JdbcQuery) {
			JdbcQuery jq = (JdbcQuery) dsq;
			if (jq.hasStateInfo()) {
				attributeFlag |= 0x20000;
			}
		}

		start(63481);
		putInt(attributeFlag);
		put((byte) (refreshIndex == -1 ? 0xFF : (int) refreshIndex)); // BYTE
		putInt(0); // reserved
		putShort(cPage);
		putInt(iStartRow); // write how many rows to skip
		// The line limit is present only from version 11 on. Older streams go straight from the
		// start row to the text delimiter, so this field must stay conditional.
		if (getF1Version() >= kF1WriteVersion11)
			putInt(iLineLimit);
		putShort((short) cTextDelim);
		writeString(csDelimiters);

		// A missing array is written as a zero count, so the reader sees an empty list either way.
		if (pDataPos == null) {
			putInt(0);
		} else {
			putInt(pDataPos.length);
			for (int iPos : pDataPos)
				putInt(iPos);
		}

		if (pDataFormats == null) {
			putInt(0);
		} else {
			putInt(pDataFormats.length);
			for (int pDataFormat : pDataFormats)
				putInt(pDataFormat);
		}

		if (sDataNames == null) {
			putInt(0);
		} else {
			putInt(sDataNames.length);
			for (String sDataName : sDataNames)
				writeString(sDataName);
		}
		/* Write out additional fields */
		dq.write(getDataRangeWriter());
		// This closes the main record before the extended data, so that data lands in the records
		// that follow rather than in this one.
		write();
		dq.writeExtended(getDataRangeWriter());
		/* Write out additional fields after logical extents */
		// Calculated Fields
		getDataRangeWriter().writeCalculatedFields((DataQueryImpl) dq);

		/* Write out cache configuration */
		dq.writeCache(this);

		// Write out any intermediate setting defined for
		// the data query.
		Properties prop = dq.getIntermediateXmlOptions();

		if (!prop.isEmpty()) {
			Enumeration propEnum;
			int count = 0;
			int result = 0;

			propEnum = prop.propertyNames();

			// The count must precede the pairs, so the names are walked once to count them and
			// again to write them.
			while (propEnum.hasMoreElements()) {
				count++;
				propEnum.nextElement();
			}

			propEnum = prop.propertyNames();

			start(63476);
			writeString(dq.getDataSource().getName());
			writeString(dq.getName());
			putInt(count);
			// The result field is always written as 0.
			putInt(result);

			while (propEnum.hasMoreElements()) {
				String propertyName = (String) propEnum.nextElement();
				String propertyValue = prop.getProperty(propertyName);
				writeString(propertyName);
				writeString(propertyValue);
			}

			write();
		}

		// ODA3
		if (dq instanceof Oda3DataSet) {
			Oda3DataSet oda3DataSet = (Oda3DataSet) dq;

			for (OdaParameter param : oda3DataSet.getOdaParameters()) {
				Oda3ParameterImpl paramImpl = (Oda3ParameterImpl) param;

				// write parameters
				start(61878);
				// 0 means the parameter is exported, 1 that it is not.
				putInt(paramImpl.isExported() ? 0 : 1);
				writeString(dq.getName());
				putShort((short) paramImpl.getIndex()); // write param index
				writeString(paramImpl.getName());

				// write mode
				putByte((byte) paramImpl.getMode().getIntValue());

				// write properties
				putInt(paramImpl.getType().getSQLType());
				putString(paramImpl.getTypeName());
				putInt(paramImpl.getPrecision());
				putInt(paramImpl.getScale());

				putByte((byte) paramImpl.getNullable().getIntValue());

				// Write Attributes
				PropertiesHelper.writeProperties(this, paramImpl.getAttributes());

				// The parameter record is closed first because the input and output records that
				// follow refer back to it by query and parameter name.
				write();

				// Write query input
				QueryInput queryInput = param.getInput();

				if (queryInput != null) {
					writeQueryInput(dq, param, queryInput);
				}

				// Write query output
				QueryOutput queryOutput = param.getOutput();

				if (queryOutput != null) {
					writeQueryOutput(dq, param, queryOutput);
				}
			}
		}

		// ODA1
		if (dq instanceof OdaDataSet) {
			OdaDataSet odaDataSet = (OdaDataSet) dq;

			for (OdaParameter param2 : odaDataSet.getOdaParameters()) {
				Oda1ParameterImpl param = (Oda1ParameterImpl) param2;

				start(61873);

				// 0 if the parameter is exported, 1 otherwise
				putInt(param.isExported() ? 0 : 1);

				writeString(dq.getName());
				putByte((byte) param.getMode().getIntValue());

				// writes all parameter data
				writeOda1ParameterDef(param.getParameterData());

				write();

				// Write query input
				QueryInput queryInput = param2.getInput();

				if (queryInput != null) {
					writeQueryInput(dq, param2, queryInput);
				}

				// Write query output
				QueryOutput queryOutput = param2.getOutput();

				if (queryOutput != null) {
					writeQueryOutput(dq, param2, queryOutput);
				}
			}
		}

		// write query parameters
		if (dsq != null) {
			DatabaseQueryParameter params[] = dsq.getParameterCollection().get();

			if (params != null) {
				for (DatabaseQueryParameter param : params) {
					short flags = 0;

					if (param.isInputParameter()) {
						flags |= 1;
					}

					if (param.isOutputParameter()) {
						flags |= 2;
					}

					if (param.isNamedParameter()) {
						flags |= 4;
					}

					if (param.isHidden()) // "true" if column is hidden
					{
						flags |= 0x80;
					}

					// Bit 0x10 is set only for ad hoc parameters whose ad hoc flag is false. It
					// stays clear for all other parameters.
					if (param.isAdHocParameter()) {
						flags |= 8;

						if (!param.isAdHocTrue()) {
							flags |= 0x10;
						}
					}

					if (param.isNullable()) {
						flags |= 0x40;
					}

					// Bit 0x20 is set on every parameter record.
					flags |= 0x20;

					start(63480);
					// Only the low byte of the index is kept.
					put((byte) param.getIndex()); // BYTE
					putShort(flags);
					/* Write out the sql type */
					if (param.isOutputParameter()) {
						putInt(param.getSQLType());
					} else {
						putInt(param.getType());
					}
					writeString(param.getValue());

					writeString(param.getName());
					writeString(dq.getName()); // name of the attached data query
					writeString(dq.getDataSource().getName()); // datasource name

					// The column name appears only when bit 8 is set, so a reader must test that
					// bit before reading it.
					if (param.isAdHocParameter()) {
						writeString(param.getColumn());
					}

					putInt(param.getSQLType());
					writeString(param.getDataTypeName());
					write();
				}
			}
		}

		getDataRangeWriter().writeIndexes((DataQueryImpl) dq);
	}

	private void writeQueryOutput(DataQuery dq, OdaParameter param, QueryOutput queryOutput) throws Exception {
		// The two checks are independent. An output of any other class writes nothing.
		if (queryOutput instanceof QueryOutputDefNameImpl) {
			QueryOutputDefNameImpl output = (QueryOutputDefNameImpl) param.getOutput();
			start(61874);
			putInt(0); // reserved
			putString(dq.getName());
			putString(param.getName());
			putString(output.getDefinedName());
			write();
		}

		if (queryOutput instanceof QueryOutputRPImpl) {
			QueryOutputRPImpl output = (QueryOutputRPImpl) param.getOutput();
			start(61876);
			putInt(0); // reserved
			putString(dq.getName());
			putString(param.getName());
			putString(output.getReportParameterName());
			write();
		}
	}

	private void writeQueryInput(DataQuery dq, OdaParameter param, QueryInput queryInput) throws Exception {
		if (queryInput instanceof QueryInputRPImpl) {
			start(61877);
			putInt(0); // reserved
			putString(dq.getName());
			putString(param.getName());
			putString(((QueryInputRPImpl) queryInput).getReportParameterName());
			write();
		} else {
			assert (queryInput instanceof QueryInputLiteralImpl) : "Trying to write an unknown implementation of QueryInput";
			start(61875);
			putInt(0); // reserved
			putString(dq.getName());
			putString(param.getName());
			putInt(queryInput.getType());
			putString(queryInput.getString());
			write();
		}
	}

	/**
	 * Writes Param Def Data
	 */
	private void writeOda1ParameterDef(Oda1Param param) throws Exception {
		int flags = 0;
		flags |= param.isRequired() ? 0x1 : 0;
		flags |= param.isPassword() ? 0x2 : 0;
		flags |= param.isHidden() ? 0x4 : 0;
		flags |= param.isDynamicValueListEnabled() ? 0x8 : 0;

		putInt(flags);
		putString(param.getName());
		putInt(param.getDataType().getSQLType());
		putString(param.getTypeName());
		putByte((byte) param.getNullable().getIntValue());
		putString(param.getAdhocQueryColumnName());
		putInt(param.getAdhocQueryColumnType().getSQLType());
		putString(param.getDisplayName());
		putString(param.getDescription());
		putString(param.getGroup());
		putString(param.getDefaultValue());
		putString(param.getDynamicValueDataSet());
		putString(param.getDynamicValueListSQL());

		// A null or empty list writes a count of 0. A null name is written as an empty string, and
		// the value is passed through unchanged.
		List list = param.getSelectList();

		if (list != null && list.size() > 0) {
			putInt(list.size());

			for (Iterator it = list.iterator(); it.hasNext();) {
				NameValue nameValue = (NameValue) it.next();
				String name = nameValue.getName();
				String value = nameValue.getValue();
				putString(name != null ? name : "");
				putString(value);
			}
		} else {
			putInt(0);
		}

		putString(param.getControlType().getValue());

		NativeDataType nativeDataType = param.getNativeDataType();

		// With no native type, a single empty string takes the place of the namespace, code and
		// display name.
		if (nativeDataType != null) {
			putString(nativeDataType.getNamespace());
			putInt(nativeDataType.getCode());
			putString(nativeDataType.getDisplayName());
		} else {
			putString("");
		}

		List listSubParam = param.getSubParameters();

		// Sub-parameters are written recursively, each full definition inline after the count.
		if (listSubParam != null && listSubParam.size() > 0) {
			putInt(listSubParam.size());

			for (Iterator it2 = listSubParam.iterator(); it2.hasNext();) {
				Oda1Param item = (Oda1Param) it2.next();
				writeOda1ParameterDef(item);
			}
		} else {
			putInt(0);
		}

	}

	private boolean doWrite(DataRange dataRange) {
		boolean bOk;
		DataQuery dq;
		dq = dataRange.getQuery();

		// A range with no query is always written. One with a query is written only if its data
		// source can be persisted.
		if (dq == null || DataSourceCollectionImpl.canBePersisted((SourceImpl) dq.getDataSource()))
			bOk = true;
		else
			bOk = false;

		return bOk;
	}

	/**
	 * Returns the 1-based position of the named range among the ranges that get written, or 0 if
	 * it is absent or skipped. For ranges A (written), B (skipped) and C (written), C gives 2 and
	 * B gives 0. The first name match wins, compared through the book group's case-insensitive
	 * check.
	 */
	private int getDataRangeIndex(SheetImpl sheet, final String csSeriesValName) {
		int iIndex = 0;

		if (sheet != null && csSeriesValName != null) {
			DataRangeCollection dataRangeColl = sheet.getDataRangeCollection();
			if (dataRangeColl != null) {
				DataRange[] dataRanges = dataRangeColl.get();
				if (dataRanges != null) {
					int iOutputDataRanges = 1; // written data ranges are 1-based

					for (DataRange dataRange : dataRanges) {
						boolean doWrite = doWrite(dataRange);
						boolean iWasFound = sheet.getBook().getGroup().equalsIgnoreCase(csSeriesValName, dataRange.getName());

						if (iWasFound) {
							if (doWrite)
								iIndex = iOutputDataRanges;
							else
								iIndex = 0;
							break;
						} else {
							if (doWrite)
								iOutputDataRanges++;
						}
					}
				}
			}
		}

		// If DataRange wasn't found or not written, return 0
		return iIndex;
	}

	private void writeReportRanges(SheetImpl sheet) throws Exception {
		DataRange[] dataRanges;

		DataRangeCollection dataRangeColl;

		dataRangeColl = sheet.getDataRangeCollection();
		if (dataRangeColl != null) {
			dataRanges = dataRangeColl.get();

			if (dataRanges != null) {
				for (DataRange dataRange : dataRanges) {
					if (doWrite(dataRange)) {
						writeReportRange(dataRange);
					}
				}
			}
		}
	}

	private void writeReportRange(DataRange dataRange) throws Exception {
		// Only report ranges produce records. Others are skipped silently.
		if (dataRange.isReportRange()) {
			boolean hasTemplate = false;
			getDataRangeWriter().writeGroupingModelInfo(dataRange.getGroupingModelInfoModifier().getGroupingModelInfo());

			// Write groups if details template
			ReportRange reportRange = (ReportRange) dataRange;

			hasTemplate = reportRange.hasTemplate();

			if (hasTemplate) {
				// Subtype 9 marks group indices inside the supplemental record, and subtype 5
				// below marks the raw range.
				if (isF1BeforeVersion11()) {
					// older versions get the group info in a
					// supplemental range properties record
					start(63454);
					putShort((short) 9);
				} else
					start(63449);

				reportRange.writeGroupIndices(this);
				write();
			}

			if (isF1BeforeVersion11()) {
				// older versions get the raw range in a
				// supplemental range properties record
				start(63454);
				putShort((short) 5);
			} else
				start(63452);

			dataRange.write(this);
			write();

			XSLTDocument xsltDoc = dataRange.getXSLTDocument();
			// The XSLT is kept only if either a document or a path is set and the source type is
			// nonzero.
			boolean persistXslt = (xsltDoc.getDocument()!=null || xsltDoc.getDocumentPath()!=null) && xsltDoc.getSourceType() != 0;

			// write the XSLT only if there is a document and a source type
			if (persistXslt) {
				((DataRangeImpl) dataRange).writeXSLT(this, (short) 0xF7F6);
			}
		}
	}

	/**
	 *  write all the view defaults
	 */
	void writeWindow2(SheetImpl book) throws Exception {
		short flags;
		SheetImpl sheet = book;

		SheetViewInfo svi = sheet.safeGetSheetViewInfo(m_bookViewInfo);	
		
		// Show Formulas, Show Grid Lines, Show RowCol Heading,
		// Frozen Panes, Show Zero Values, Use default header RGB,
		// Right-to-left, Show Outlines, Frozen without split, Selected

		flags = (short) (b2i(svi.isShowFormulas())|(b2i(svi.isShowGridLines())<<1)|(b2i(svi.isShowRowHeading()||svi.isShowColHeading())<<2)
		|(b2i(svi.isFrozenPanes())<<3)|(b2i(svi.isShowZeroValues())<<4)|(b2i(svi.isUseDefaultHdrRGB())<<5)|(b2i(svi.isRightToLeft())<<6)
		|(b2i(svi.isShowOutlines())<<7)|(b2i(svi.isFrozenWithoutSplit())<< 8) | (sheet.m_nSheet >= 0 ? (b2i(svi.isSelected()) << 9) : 0));

		start(574);
		putShort(flags);
		writeRow(svi.getTopRowInUpperPane());
		writeCol(svi.getLeftColInLeftPane());

		// 64 is written when the default header colour is in use, otherwise 0.
		if (svi.isUseDefaultHdrRGB())
			putInt(64);
		else
			putInt(0);

		// Uncompressed BIFF8 and later carry eight extra zero bytes at the end of this record.
		if (getBiffVersion() >= 8 && !m_bCompressed) {
			putShort((short) 0);
			putShort((short) 0);
			putInt(0);
		}

		write();
	}

	void writeViewScale(SheetViewInfo svi) throws Exception {
		short currentScale, normalScale;

		// the scale is written as a ratio over 100
		currentScale = (short) svi.getScale();
		normalScale = (short) 100;

		start(160);
		// For example, a scale of 150 writes 150 followed by 100.
		putShort(currentScale);
		putShort(normalScale);
		write();
	}

	public class SharedString {
		private CharBuffer m_cb;

		private int m_nIndex;

		private SharedString m_next;
	}

}
