/*
 * Serialises one hyperlink per call into a hyperlink record (id 440), followed by a tooltip record
 * (id 2048) when the link has a tip, in the layout BifReader parses. write() emits the cell area
 * and a fixed 20-byte block, then picks flag bits and a body by link type. File targets go through
 * writeFile, which uses getLevel and getPath to turn leading parent-directory steps into a step
 * count. The static string helpers write either a length-prefixed, zero-terminated string or a
 * bare run of characters.
 */
package com.f1j.ss.hyperlink;

import com.f1j.ss.BifBookWriter;
import com.f1j.ss.TAreaConst;

/**
 * BifWriter
 *
 * Writes the Hyperlink and ToolTip data to a BIFF file.
 * 
 * See also BifReader, HyperlinkImpl.
 * 
 */
public class BifWriter {

	private final BifBookWriter m_writer;

    public BifWriter(BifBookWriter bifWriter) {
        m_writer = bifWriter;
     }

    /**
     * A negative count writes an int length that includes the terminator, then the characters,
     * then a zero unit; for "ab" the output is 3, 'a', 'b', 0. A positive count writes just that
     * many characters with no prefix or terminator, leaving the caller to write lengths.
     */
    private static void write16BitString(BifBookWriter bifWriter, String s, int nWchars) throws Exception {
    	boolean delim = nWchars<0;
    	if (nWchars<=0) {
    		nWchars = s.length();
    		bifWriter.putInt(nWchars+1); // include delim
    	}
        for (int ii = 0; ii<nWchars; ii++) {
        	bifWriter.putShort((short)s.charAt(ii));
        }
        if (delim) bifWriter.putShort((short) 0);
    }

    /**
     * Same layout with one byte per char; each char is cast to a byte, so only its low eight bits
     * are kept.
     */
    private static void write8BitString(BifBookWriter bifWriter, String s, int nBytes) throws Exception {
    	boolean delim = nBytes<0;
    	if (nBytes<=0) {
    		nBytes = s.length();
    		bifWriter.putInt(nBytes+1); // include delim
    	}
        for (int ii = 0; ii<nBytes; ii++) {
        	bifWriter.put((byte)s.charAt(ii));
        }
        if (delim) bifWriter.put((byte) 0);
    }

    private void write16BitString(BifBookWriter bifWriter, String s) throws Exception {
        write16BitString(bifWriter, s, -1);
    }

    private static void write8BitString(BifBookWriter bifWriter, String s) throws Exception {
        write8BitString(bifWriter, s, -1);
    }

    /**
     * Only types 4 and 2 are stripped. Leading segments of ".." plus the separator found at index
     * 2 are removed, so "..\..\a.xls" becomes "a.xls".
     */
    private static String getPath(int type, String s) {
    	// remove any return paths.
    	if (type==4 || type==2) {
    		int index = s.indexOf("..");
    		if (index==0) {
    			String prefix = ".."+s.charAt(2); 
    			s = s.substring(3);
    			index = s.indexOf(prefix);
   				while (index==0) {
    				s = s.substring(3);
    				index = s.indexOf(prefix);
    			}
    		}
    	}
    	return s;
    }

    /**
     * Counts the segments getPath removes, using the same loop: "..\..\a.xls" gives 2, which
     * BifReader turns back into two "..\" prefixes.
     */
    private static int getLevel(int type, String s) {
    	int nSteps = 0;
    	if (type==4 || type==2) {
    		int index = s.indexOf("..");
    		if (index==0) {
    			String prefix = ".."+s.charAt(2);
    			s = s.substring(3);
    			nSteps++;
    			index = s.indexOf(prefix);
   				while (index==0) {
    				s = s.substring(3);
    				nSteps++;
    				index = s.indexOf(prefix);
    			}
    		}
    	}
    	return nSteps;
    }

    private void writeFile(HyperlinkImpl hlink, String s, boolean absolutePath) throws Exception {
    	 
		// The four ints form the 16-byte class id; BifReader tests its first word, 0x303, to
		// choose the file branch.
		m_writer.putInt(0x303);
       	m_writer.putInt(0); // no field data
       	m_writer.putInt(0xc0); // file, path
    	m_writer.putInt(0x46000000);
    	// Absolute paths keep the full name with zero steps; relative ones store the step count
    	// and the stripped name, e.g. 2 and "a.xls".
    	if (absolutePath) {
       	    m_writer.putShort((short) 0); // nSteps
    	} else {
       	    m_writer.putShort((short) getLevel(hlink.getType(),s)); // nSteps
    		s = getPath(hlink.getType(),s);
    	}
    	write8BitString(m_writer, s);
       	// This word and the five zero ints make up the 24 bytes BifReader skips after the 8-bit
       	// name.
       	m_writer.putInt(0xdeadffff);
    	for (int ii=0; ii<5; ii++) {
    		m_writer.putInt(0); // oemData;
    	}

    		// path
    		int nchars = s.length();
    		// nameLen covers the 4-byte pathLen, the 2-byte charset word and the characters, so
    		// "a.xls" gives 16 with a pathLen of 10. BifReader only checks that nameLen is
    		// nonzero.
    		m_writer.putInt(6+nchars*2); // nameLen
    		m_writer.putInt(2*nchars); // pathLen in bytes
    		m_writer.putShort((short) 3); // charset unicode
    		// Written without prefix or terminator, since pathLen already gives the length.
    		write16BitString(m_writer, s, nchars);
   	}

    /**
     * Fixed 20 bytes written after the cell area of every hyperlink record; BifReader skips them
     * without reading them.
     */
    private static final byte byHyperData[] = new byte []{
   			(byte)0xd0, (byte)0xc9, (byte)0xea, 0x79, (byte)0xf9, (byte)0xba, (byte)0xce, 0x11, 
   			(byte)0x8c, (byte)0x82, 0x00, (byte)0xaa, 0x00, 0x4b, (byte)0xa9, 0x0b, 
   			0x02, 0x00, 0x00, 0x00
   	};


    /**
     * The flag bits written for each type are the ones BifReader decodes: 0x01 means a moniker
     * follows, 0x02 an absolute path, 0x08 a text mark, and 0x100 a plain path.
     */
    public void write(HyperlinkImpl hlink) throws Exception { 
        m_writer.start(440); // hyperlink record
        TAreaConst bounds = hlink.getBounds();
       	m_writer.putShort((short) bounds.getRow1());
       	m_writer.putShort((short) bounds.getRow2());
       	m_writer.putShort((short) bounds.getCol1());
       	m_writer.putShort((short) bounds.getCol2());
    	m_writer.put(byHyperData);
        switch (hlink.getType()) {
        case 0:
        	// label reference
        	String bookName;
        	bookName = HyperlinkImpl.getBookName(hlink.getLinkString());
        	// Without a book name the link is only a text mark; otherwise a file moniker for the
        	// book precedes the text after the first "]".
        	if (bookName==null) {
        		m_writer.putInt(0x08);
        		write16BitString(m_writer,hlink.getLinkString());
        	} else {
        		boolean absolutePath = !HyperlinkImpl.isRelativePath(hlink.getSheet(), bookName);
        		m_writer.putInt(0x08 | (absolutePath? 0x03 : 0x01));
        		writeFile(hlink, bookName, absolutePath);
        		write16BitString(m_writer,hlink.getLinkString().substring(hlink.getLinkString().indexOf("]") + 1));
        	}
        	break;
        	
        case 1:
        	// URL email
        	m_writer.putInt(0x03);
        	// The class id goes out as four ints; the reader compares only the first and skips the
        	// other 12 bytes.
        	m_writer.putInt(0x79eac9e0); // clsid
        	m_writer.putInt(0x11cebaf9);
        	m_writer.putInt(0xaa00828c);
        	m_writer.putInt(0x0ba94b00);
        	{
            	int nWchars = hlink.getLinkString().length();
        	    m_writer.putInt(2*(nWchars+1)); // wchar to bytes, add unicode zero-terminator
        	    write16BitString(m_writer, hlink.getLinkString(),nWchars);
            	// This terminator is counted in the byte length above, and BifReader stops reading
            	// at it.
            	m_writer.putShort((short) 0);
        	}
        	break;

        case 2:
        	// URL
        	m_writer.putInt(hlink.getType()==1? 0x03 : 0x01);
        	m_writer.putInt(0x79eac9e0); // clsid
        	m_writer.putInt(0x11cebaf9);
        	m_writer.putInt(0xaa00828c);
        	m_writer.putInt(0x0ba94b00);
        	{
            	int nWchars = hlink.getLinkString().length();
        	    m_writer.putInt(2*(nWchars+1)); // wchar to bytes, add unicode zero-terminator
                write16BitString(m_writer, hlink.getLinkString(),nWchars);
            	m_writer.putShort((short) 0);
        	}
        	break;
        	
         case 3:
         case 4:
        	 // check for bookMark reference
        	String bookmark = HyperlinkImpl.getBookMark(hlink.getLinkString());
        	// Bit 0x02 is added for type 3 so that the reader returns the same type; a bookmark
        	// adds 0x08 and follows the moniker as a delimited string.
        	if (bookmark==null) {
        		m_writer.putInt(0x01 | (hlink.getType()==3? 0x02 : 0));
        		writeFile(hlink, hlink.getLinkString(), hlink.getType()==3);
        	} else {
        		m_writer.putInt(0x09 | (hlink.getType()==3? 0x02 : 0));
        		writeFile(hlink, HyperlinkImpl.getFileName(hlink.getLinkString()), hlink.getType()==3);
        		write16BitString(m_writer, bookmark);
        	} 
        	break;
        	
        case 5:
        	// path
       		m_writer.putInt(0x103);
       		write16BitString(m_writer, hlink.getLinkString());
       		break;
        	
        	default:
    	}

        // Flushes the hyperlink record before the optional tooltip record, which BifReader matches
        // to this link by its area.
        m_writer.write();
        
        // add the tool tip.
        if (hlink.getToolTipString()!=null) {
        	// Tip characters are UTF-16 units ending in a zero unit with no length prefix; the
        	// reader loops until that zero.
        	m_writer.start(2048); // tooltip record
            m_writer.putShort((short) bounds.getRow1());
            m_writer.putShort((short) bounds.getRow2());
            m_writer.putShort((short) bounds.getCol1());
            m_writer.putShort((short) bounds.getCol2());
            for (int ii=0; ii<hlink.getToolTipString().length(); ii++) {
                m_writer.putShort((short) hlink.getToolTipString().charAt(ii));
            }
        	m_writer.putShort((short) 0);
            m_writer.write();
        }
    }
 }
