/*
 * Placeholder reader and writer for print settings in a worksheet part, using the spreadsheet main
 * namespace with r bound to relationships. Reading returns null without consuming anything, and
 * writing only opens a document whose root element is root.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ss.RWPrintInfo;
import com.f1j.util.xml.NamespaceMap;

public class PrintInfoRW extends AbstractSmlRW<RWPrintInfo, RWPrintInfo, PrintInfoRW.Element, PrintInfoRW.Attribute>
{
	public static final NamespaceMap s_namespaceMap = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main")
			.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
	
	public enum Element
	{
		root
	}
	
	public enum Attribute
	{}
	
	public PrintInfoRW()
	{
		super(s_namespaceMap, PrintInfoRW.Element.class, PrintInfoRW.Attribute.class, Constants.CONTENT_SML_WORKSHEET_XML);
	}

	@Override
	protected RWPrintInfo read(RWPrintInfo printInfo, ReaderDecorator<Element, Attribute> reader, ReaderContext readerContext)
			throws Throwable
	{
		return null;
	}

	@Override
	protected void write(RWPrintInfo printInfo, WriterDecorator<Element, Attribute> root, final WriterContext writerContext)
			throws Throwable
	{
		// Opens the document but writes no print data or closing call.
		root.startDocument(Element.root);
	}
}
