/*
 * Builds the list of supported source-to-output conversions for spreadsheet documents, filtered by
 * the requested fileType and outputFormat fields inherited from the base task. doTask runs four
 * adders in a fixed order (SOX to SOI, then XLS, XLSX and PDF output), and each appends
 * DocumentConversionOption entries to the shared conversionOptions list. A null fileType lists
 * every supported pair, while a set fileType with a non-empty outputFormat keeps only that format.
 * The list is created empty in the constructor, and doTask throws a JREMException when no adder
 * matched.
 */
package com.obvivio.reportapi.engine.ess;

import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.engine.DocumentConversionOption;
import com.obvivio.reportapi.engine.GetDocumentConversionOptionsTaskBase;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GetDocumentConversionOptionsTask
	extends GetDocumentConversionOptionsTaskBase
{
	public GetDocumentConversionOptionsTask(
		IReportEngine _reportEngine)
	{
		super(_reportEngine);
		conversionOptions = new ArrayList<DocumentConversionOption>();
	}

	public void doTask() throws JREMException
	{
		// A second doTask on the same instance would append a second copy of every option; with
		// assertions disabled this check is skipped.
		assert(conversionOptions.isEmpty());

		addSOIConversionOptions();
		addXLSConversionOptions();
		addXLSXConversionOptions();
		addPDFConversionOptions();

		// Empty only when fileType is set and no adder matches; e.g. fileType VTF with
		// outputFormat SOI matches nothing, because SOI output is offered only from SOX.
		if (conversionOptions.isEmpty())
		{
			// fileType cannot be null here, because a null fileType always yields options.
			throw new JREMException(
				17003,
				fileType.toString(),
				ITask.taskTypeNames[12],
				locale);
		}
	}

	private void addSOIConversionOptions()
	{
		// SOX is the only source that converts to SOI, and a null fileType lists exactly this one
		// pair.
		if ((fileType == null) ||
			((fileType == FileType.SOX) &&
			outputFormatEmptyOrEqualTo(FileType.SOI)))
		{
			DocumentConversionOption option = new DocumentConversionOption();
			option.setFileType(FileType.SOX.toString());
			option.setOutputFormat(FileType.SOI.toString());
			option.setConversionOptions(Collections.EMPTY_LIST);
			conversionOptions.add(option);
		}
	}

	private void addXLSConversionOptions()
	{
		// With a null fileType this yields four options (SOX, SOI, VTF and VTX to XLS); with
		// fileType VTX and an empty outputFormat it yields the single option VTX to XLS.
		if ((fileType == null) ||
			(isESpreadsheetFileType(fileType) &&
			outputFormatEmptyOrEqualTo(FileType.XLS)))
		{
			// Conversion from SOI, SOX, VTF and VTX is supported
			List<FileType> sourceFileTypes = new ArrayList<FileType>();

			if (fileType == null)
			{
				sourceFileTypes.add(FileType.SOX);
				sourceFileTypes.add(FileType.SOI);
				sourceFileTypes.add(FileType.VTF);
				sourceFileTypes.add(FileType.VTX);
			}
			else
			{
				sourceFileTypes.add(fileType);
			}

			for (Iterator<FileType> it = sourceFileTypes.iterator(); it.hasNext();)
			{
				DocumentConversionOption option =
					new DocumentConversionOption();
				option.setFileType(it.next().toString());
				option.setOutputFormat(FileType.XLS.toString());
				option.setConversionOptions(Collections.EMPTY_LIST);
				conversionOptions.add(option);
			}
		}
	}

	/**
	 * Same rule and source list as the XLS adder, producing XLSX output.
	 */
	private void addXLSXConversionOptions()
	{
		if ((fileType == null) ||
			(isESpreadsheetFileType(fileType) &&
			outputFormatEmptyOrEqualTo(FileType.XLSX)))
		{
			// Conversion from SOI, SOX, VTF and VTX is supported
			List<FileType> sourceFileTypes = new ArrayList<FileType>();

			if (fileType == null)
			{
				sourceFileTypes.add(FileType.SOX);
				sourceFileTypes.add(FileType.SOI);
				sourceFileTypes.add(FileType.VTF);
				sourceFileTypes.add(FileType.VTX);
			}
			else
			{
				sourceFileTypes.add(fileType);
			}

			for (Iterator<FileType> it = sourceFileTypes.iterator(); it.hasNext();)
			{
				DocumentConversionOption option =
					new DocumentConversionOption();
				option.setFileType(it.next().toString());
				option.setOutputFormat(FileType.XLSX.toString());
				option.setConversionOptions(Collections.EMPTY_LIST);
				conversionOptions.add(option);
			}
		}
	}

	/**
	 * Same rule and source list as the XLS adder, producing PDF output.
	 */
	private void addPDFConversionOptions()
	{
		if ((fileType == null) ||
			(isESpreadsheetFileType(fileType) &&
			outputFormatEmptyOrEqualTo(FileType.PDF)))
		{
			// Conversion from SOI, SOX, VTF and VTX is supported
			List<FileType> sourceFileTypes = new ArrayList<FileType>();

			if (fileType == null)
			{
				sourceFileTypes.add(FileType.SOX);
				sourceFileTypes.add(FileType.SOI);
				sourceFileTypes.add(FileType.VTF);
				sourceFileTypes.add(FileType.VTX);
			}
			else
			{
				sourceFileTypes.add(fileType);
			}

			for (Iterator<FileType> it = sourceFileTypes.iterator(); it.hasNext();)
			{
				DocumentConversionOption option =
					new DocumentConversionOption();
				option.setFileType(it.next().toString());
				option.setOutputFormat(FileType.PDF.toString());
				option.setConversionOptions(Collections.EMPTY_LIST);
				conversionOptions.add(option);
			}
		}
	}

	/**
	 * A null or empty outputFormat means no restriction; otherwise the string is parsed with
	 * FileType.getFileType and compared by identity with the candidate format.
	 */
	private boolean outputFormatEmptyOrEqualTo(
		FileType _fileType)
	{
		return ((outputFormat == null) ||
			(outputFormat.length() == 0) ||
			(FileType.getFileType(outputFormat) == _fileType));
	}

	/**
	 * These four types are the only sources the XLS, XLSX and PDF adders accept.
	 */
	private static boolean isESpreadsheetFileType(
		FileType _fileType)
	{
		return ((_fileType == FileType.SOX) || (_fileType == FileType.SOI) ||
			(_fileType == FileType.VTF) || (_fileType == FileType.VTX));
	}
}
