/*
 * Handles one externalLink part: the document root is written here, and the single externalBook
 * inside it is delegated to ExternalBookRW through a sub-context. It holds the workbook that
 * depends on the external books, which setDependantBook must supply before any read. It also keeps
 * the external books in the order they were read, and getBook later looks them up by one-based
 * index.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ss.RWBook;
import com.f1j.ss.RWExternalBook;
import com.f1j.util.xml.NamespaceMap;

import java.util.ArrayList;
import java.util.List;

public class ExternalLinkRW extends AbstractSmlRW<RWExternalBook, RWExternalBook, ExternalLinkRW.Element, ExternalLinkRW.Attribute> 
{

	public enum Element { externalLink }
	
	public enum Attribute {} 
	
	public static final NamespaceMap s_namespaceMap =  new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");

	/**
	 * Created with this instance, so the book reader can reach the dependant workbook and the book
	 * list.
	 */
	private final ExternalBookRW m_externalBookRW = new ExternalBookRW(this);
		
	/**
	 * Stays null until setDependantBook is called; ExternalBookRW.read calls addExternalBook on
	 * it.
	 */
	private RWBook m_dependantBook;
	
	private final List<RWExternalBook> m_externalBooks = new ArrayList<>();
	
	public ExternalLinkRW()
	{
		super(s_namespaceMap, Element.class, Attribute.class, Constants.CONTENT_SML_EXTERNAL_LINK_XML);		
	}
	
	void setDependantBook(RWBook workBook)
	{
		m_dependantBook = workBook;
	}
	
	RWBook getDependantBook()
	{
		return m_dependantBook;
	}
	
	/**
	 * Index 0 means the current workbook, so external books start at 1: index 1 returns the first
	 * book added.
	 */
	RWExternalBook getBook(int externalBookIndex)
	{
		assert externalBookIndex > 0 : "An index of 0 indicates the current book and should have been handled elsewhere";
		return m_externalBooks.get(externalBookIndex - 1);
	}
	
	void add(RWExternalBook externalBook)
	{
		m_externalBooks.add(externalBook);	
	}

	@Override
	protected RWExternalBook read(RWExternalBook book, ReaderDecorator<Element, Attribute> reader, final ReaderContext readerContext)
			throws Throwable
	{
		// The sub-context lets the book reader walk the children of the externalLink element.
		return m_externalBookRW.read(book, readerContext.getSubContext());
	}

	@Override
	protected void write(RWExternalBook book, WriterDecorator<Element, Attribute> root, final WriterContext writerContext) throws Throwable
	{
		root.startDocument(Element.externalLink);
		m_externalBookRW.write(book, writerContext.getSubContext());
		root.finishDocument();
	}
}
