/*
 * Reads and writes the externalBook element of a spreadsheet external link part. Reading takes the
 * r:id attribute and the sheet names and resolves the id to an external path through the reader
 * context. The book is then named from that path, handed to the dependant workbook owned by
 * ExternalLinkRW, and registered back with that ExternalLinkRW. Writing registers the book's path
 * as an external relationship and emits the returned id followed by the sheet names, so the same
 * r:id and sheetNames shape round-trips.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ss.RWBook;
import com.f1j.ss.RWExternalBook;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExternalBookRW extends AbstractSmlRW<RWExternalBook, RWExternalBook, ExternalBookRW.Element, ExternalBookRW.Attribute>
{

	public enum Element
	{
		externalBook, sheetName, sheetNames, sheetData, sheetDataSet
	}

	public enum Attribute
	{
		r_id, val, sheetId
	}

	/**
	 * Assigned in the static block at the end of the class; binds the prefix r to the
	 * relationships namespace that the r_id attribute is written in.
	 */
	private static final NamespaceMap s_namespaceMap;

	/**
	 * Owning link reader/writer; it supplies the dependant workbook and collects each book read
	 * here.
	 */
	private final ExternalLinkRW m_externalLinkRW;

	public ExternalBookRW(ExternalLinkRW externalLinkRW)
	{
		super(s_namespaceMap, Element.class, Attribute.class);
		m_externalLinkRW = externalLinkRW;
	}

	private RWBook getDependantBook()
	{
		return m_externalLinkRW.getDependantBook();
	}

	@Override
	protected RWExternalBook read(RWExternalBook book, ReaderDecorator<Element, Attribute> reader,
			final ReaderContext readerContext) throws Throwable
	{
		assert book != null;

		// Every externalBook child is handled in turn, and only the book from the last pass is
		// returned.
		for (Element e : reader.childElements(Element.externalBook))
		{
			assert e == Element.externalBook;
			String id = null;
			for (Attribute a : reader.attributes(Attribute.r_id))
			{
				assert a == Attribute.r_id;
				id = reader.getText();
			}

			// A book without a relationship id cannot be located, so the file is rejected as
			// invalid.
			if (id == null)
				throw new InvalidFileException();

			List<String> sheetNames = readSheetNames(reader);
			
			// The id only names a relationship; the actual location comes from the part's
			// relationships, and an unknown id is treated as an invalid file.
			String externalPath = readerContext.getRelatedExternalPath(id);
			if (externalPath == null)
				throw new InvalidFileException();
			
			book.setName(readerContext.fixupExternalPath(externalPath));
			book.addSheets(sheetNames);

			// Add External Book to current book
			book = getDependantBook().addExternalBook(book);
			// The instance returned by addExternalBook is the one stored, so later one-based
			// lookups in ExternalLinkRW.getBook see the workbook's own copy.
			m_externalLinkRW.add(book);
		}
		return book;
	}

	private List<String> readSheetNames(ReaderDecorator<Element, Attribute> reader) throws InvalidFileException,
			XMLException, IOException
	{
		List<String> sheetNames = new ArrayList<>();
		// With no sheetNames element the list stays empty; sheet names keep document order.
		for (Element e : reader.childElements(Element.sheetNames))
		{
			assert e == Element.sheetNames;
			for (Element niceE : reader.childElements(Element.sheetName))
			{
				assert niceE == Element.sheetName;
				String sheetName = readSheetName(reader);
				sheetNames.add(sheetName);
			}

		}
		return sheetNames;
	}

	private String readSheetName(ReaderDecorator<Element, Attribute> reader) throws InvalidFileException, XMLException,
			IOException
	{
		String sheetName = null;
		for (Attribute a : reader.attributes(Attribute.val))
		{
			assert a == Attribute.val;
			sheetName = reader.getText();
		}
		// Each sheetName must carry a val attribute; a missing one makes the file invalid rather
		// than adding a null name.
		if (sheetName == null)
			throw new InvalidFileException();
		return sheetName;
	}

	private void writeSheetNames(RWExternalBook book, WriterDecorator<Element, Attribute> root) throws IOException,
			XMLException
	{
		root.startElement(Element.sheetNames);
		// Sheets are written in index order, so reading them back rebuilds the same order.
		for (int i = 0, sheetCount = book.getSheetCount(); i < sheetCount; i++)
		{
			final String sheetName = book.getSheet(i);
			root.startElement(Element.sheetName);
			root.writeAttribute(Attribute.val, sheetName);
			root.finishElement();
		}
		root.finishElement();
	}

	@Override
	protected void write(RWExternalBook book, WriterDecorator<Element, Attribute> root, final WriterContext writerContext)
			throws Throwable
	{
		root.startElement(Element.externalBook);
		File bookFile = new File(book.getName());
		String uri = bookFile.isAbsolute() ? "file://" + bookFile.toURI().toURL().getPath() : book.getName();
				
		// The relationship id returned by the writer context is what the read side later resolves
		// back to this path.
		String rid = writerContext.addRelatedExternalPath(book, Constants.RELATIONSHIP_EXTERNAL_LINK_PATH, uri);
		root.writeAttribute(Attribute.r_id, rid);
		writeSheetNames(book, root);
		root.finishElement();
	}

	/**
	 * Built once per class load and shared by every instance.
	 */
	static
	{
		s_namespaceMap = new NamespaceMap().add("r",
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
	}

}
