/*
 * Wraps the generic reader so that all text taken from elements or attributes is unescaped as
 * ST_Xstring, and adds parsers for A1-style cell and area references. The parsers share a scratch
 * buffer and a cursor: each public parse refills the buffer from the current text, resets the
 * cursor and then advances it through the column letters, row digits and colon. Input left over at
 * the end, or a missing part where one is required, raises InvalidFileException.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.ss.AbstractCellList;
import com.f1j.ss.TArea;
import com.f1j.ss.TCell;
import com.f1j.util.CharBuffer;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLReader;

import java.util.ArrayList;

public class ReaderDecorator<Element extends Enum, Attribute extends Enum> extends com.f1j.ooxml.office.ReaderDecorator<Element, Attribute>
{
	/**
	 * Scratch text and cursor shared by every reference parser; their contents are only valid
	 * during one parse.
	 */
	private final CharBuffer m_tmpBuf = new CharBuffer();
	private int m_tmpPos = 0;
	private final ST_XstringHandler m_ST_XHandler = new ST_XstringHandler();

	protected ReaderDecorator(XMLReader<Element, Attribute> reader)
	{
		super(reader);
	}

	@SuppressWarnings("unchecked")
	static <Element extends Enum, Attribute extends Enum> ReaderDecorator<Element, Attribute> decorateReader(
			XMLReader<Element, Attribute> reader)
	{
		// Reuses an existing decorator, since wrapping one again would unescape the same text
		// twice.
		return reader instanceof ReaderDecorator ? (ReaderDecorator)reader : new ReaderDecorator<>(reader);
	}
	
	//These ensure that we always handle the ST_Xstring correctly.
	@Override
	public String getText() throws XMLException
	{
		// Every string path goes through the unescaper, so callers such as ExternalBookRW always
		// see unescaped names.
		return m_ST_XHandler.unescapeString(super.getText());
	}

	@Override
	public void getText(CharBuffer buf) throws XMLException
	{
		super.getText(buf);
		m_ST_XHandler.unescapeCharBuffer(buf);
	}
	
    @Override
	public String getText(Attribute att) throws XMLException, InvalidFileException
	{
		return m_ST_XHandler.unescapeString(super.getText(att));
	}
  
	//Geometry 
	private boolean parseColPart(AbstractCellList cl, int at)
	{
		// Reads letters as bijective base 26, case-insensitively: "AB" gives 1*26+2 = 28, stored
		// as column 27.
		int col = 0;
		final int start = m_tmpPos;
		while (m_tmpPos < m_tmpBuf.length())
		{
			final char c = m_tmpBuf.charAt(m_tmpPos);
			if (c >= 'A' && c <= 'Z')
			{
				col = col*26 + (c-'A') + 1;
				++m_tmpPos;
			}
			else if (c >= 'a' && c <= 'z')
			{
				col = col*26 + (c-'a') + 1;
				++m_tmpPos;
			}
			else
			{
				break;
			}
		}
		// If no letters were read, the column is stored as -1 and false tells the caller that the
		// part is absent.
		cl.setCol(at, col - 1);
		return (m_tmpPos > start);
	}

	private boolean parseRowPart(AbstractCellList cl, int at)
	{
		int row = 0;
		final int start = m_tmpPos;
		while (m_tmpPos < m_tmpBuf.length())
		{
			final char c = m_tmpBuf.charAt(m_tmpPos);
			if (c > '9' || c < '0')
				break;
			// Accumulates decimal digits, e.g. "12" gives 12, stored as row 11; with no digits the
			// row becomes -1.
			row = row*10 + (c-'0');
			++m_tmpPos;
		}
		cl.setRow(at, row - 1);
		return (m_tmpPos > start);
	}
	
 //--- Geometry
    
    //Parse a cell
    public final TCell getCell(TCell cl) throws XMLException, InvalidFileException
    {
        if (cl == null)
            cl = new TCell();
        getText(m_tmpBuf);
        m_tmpPos = 0;
        // A cell needs both parts, e.g. "B3" gives column 1, row 2, while "B", "3" or "B3x" are
        // rejected.
        if (!parseColPart(cl, 0))
        	throw new InvalidFileException();
        if (!parseRowPart(cl, 0))
        	throw new InvalidFileException();
        if (m_tmpPos < m_tmpBuf.length())
        	throw new InvalidFileException();
        return cl;
    }
   	
    //Parse list of areas
   	public final TArea[] getAreas() throws XMLException, InvalidFileException
   	{
   		getText(m_tmpBuf);
   		m_tmpPos = 0;
   		ArrayList<TArea> list = new ArrayList<>();
   		// Space-separated areas, e.g. "A1:B2 C3", become one TArea each.
   		while (m_tmpPos < m_tmpBuf.length())
   		{
   			if (m_tmpBuf.charAt(m_tmpPos) == ' ')
   				++m_tmpPos;
   			TArea a = new TArea();
   			getAreaInternal(a);
   			list.add(a);
   		}
   		TArea[] o = new TArea[list.size()];
   		list.toArray(o);
   		return o;
   	}
   	
   	//Parse an area
   	public final TArea getArea(TArea cl) throws XMLException, InvalidFileException 
   	{
   		// Resetting the cursor first matters because the parse continues from wherever the
   		// previous parse left it.
   		m_tmpPos = 0;
   		cl = getAreaInternal(cl);
   		if (m_tmpPos < m_tmpBuf.length())
   			throw new InvalidFileException();
   		return cl;
   	}
   	
    private TArea getAreaInternal(TArea cl) throws InvalidFileException, XMLException
   	{
        if (cl == null)
            cl = new TArea();
        getText(m_tmpBuf);
        boolean gotCol, gotRow;
        gotCol = parseColPart(cl, 0);
        gotRow = parseRowPart(cl, 0);
        // A colon means a range follows; otherwise the text must be a single complete cell.
        if (m_tmpPos < m_tmpBuf.length())
        {
            if (m_tmpBuf.charAt(m_tmpPos) == ':')
            {
            	// A colon with nothing before it cannot start a range.
            	if (!gotRow && !gotCol)
            		throw new InvalidFileException();
                ++m_tmpPos;
                if (gotCol)
                {
                	if (!parseColPart(cl, 1))
                        throw new InvalidFileException();
                }
                else
                {
                	// Whole-row range such as "2:5": columns span all 16384 columns, indices 0 to
                	// 16383.
                	cl.setCols(0, 16384 - 1);
                }
                if (gotRow)
                {
                	if (!parseRowPart(cl, 1))
                		throw new InvalidFileException();
                }
                else
                {
                	// Whole-column range such as "A:C": rows span all 1048576 rows, overwriting
                	// the -1 left by the empty row part.
                	cl.setRows(0, 1048576 - 1);
                }
            }
            else
            {
            	if (!gotRow || !gotCol)
            		throw new InvalidFileException();
                // Just a single cell!
                cl.setRow2(cl.getRow1());
                cl.setCol2(cl.getCol1());
            }
        }
        else
        {
        	// A lone reference must be a full cell, which becomes a one-cell area.
        	if (!gotRow || !gotCol)
        		throw new InvalidFileException();
            cl.setRow2(cl.getRow1());
            cl.setCol2(cl.getCol1());
        }
        return cl;
   		
   	}
}
