/*
 * Parses hyperlink and tooltip records of BIFF version 8 or later into hyperlinks on the sheet
 * that the book reader currently reports. The book reader passes each record id to read(int). Id
 * 440 is decoded by read(HyperlinkImpl), using the string helpers, into a type, a cell area and a
 * link string, and the link is then added to the sheet. Id 2048 attaches a tip to the one
 * hyperlink already covering the tip's area, so tooltip records have to arrive after the hyperlink
 * records they refer to.
 */
package com.f1j.ss.hyperlink;

import com.obvivio.util.Debug;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifRecords;
import com.f1j.ss.BookImpl;
import com.f1j.ss.SheetImpl;
import com.f1j.util.F1Exception;

import java.io.File;

/**
 * BifReader
 * 
 * Reads the Hyperlink and ToolTip records from a BIFF file and adds the
 * hyperlinks to their sheet.
 * 
 * See also BifWriter, HyperlinkImpl.
 * 
 * Implements BifReader.SubReader so the book reader can hand it the
 * hyperlink and tooltip records.
 * 
 */

public class BifReader implements com.f1j.ss.BifReader.SubReader, BifRecords {
	private final BookImpl m_book;
	private final BifBookReader m_reader;
	private final int m_bifVersion;
	
	public BifReader(BookImpl _book, BifBookReader readerOwner, int clsVersion) {
		m_book = _book;
		m_reader = readerOwner;
		m_bifVersion = clsVersion;
	}

	// BifReader.Subreader interface...

	public void onBookFinished() throws F1Exception {
		// does nothing.
	}

	/**
	 * Returns true only for ids 440 and 2048 on version 8 or later; any other id, or an older
	 * version, reads nothing and returns false.
	 */
	public boolean read(int clsid) throws Exception {
	    SheetImpl sheet = m_reader.getSheet();
		if (m_bifVersion < 8) {
			return false;
		}
		boolean pinch = true;
		switch (clsid) {
		case 440: // hyperlink record
			read(sheet);
			break;

		case 2048: // tooltip record
			readToolTip(sheet);
			break;
			
		default:
			pinch = false;
			break;
		}
        return pinch;
	}

	/* Hyperlink */

	private HyperlinkImpl read(SheetImpl sheet) throws Exception {
		HyperlinkImpl hlink = new HyperlinkImpl(sheet);
		boolean success = read(hlink);
		// Only a link that was typed successfully is added; otherwise, if parsing had already set
		// an anchor, that area is removed from the link again.
		if (success) {
			sheet.addHyperlink(hlink);
			assert hlink.getAnchor()!=null;
		} else if (hlink.getAnchor()!=null) {
			hlink.remove(hlink.getBounds());
		}
		return hlink;
	}

	private void readToolTip(SheetImpl sheet) throws Exception {
		// Older F1 files carry two extra bytes before the area.
		if (m_reader.isF1BeforeVersion11()) {
			m_reader.skip(2);
		}
		int row1 = m_reader.getWord();
		int row2 = m_reader.getWord(); 
		int col1 = m_reader.getWord();
		int col2 = m_reader.getWord();
		char ch = (char) m_reader.getWord();
		StringBuffer sb = new StringBuffer();
		// Tip text is UTF-16 units up to a zero unit, with no length prefix, matching what
		// BifWriter emits.
		while (ch != '\0' /* EOL */) {
			sb.append(ch);
			ch = (char) m_reader.getWord();
		}
		String tipText = sb.toString();
		if (tipText != null && tipText.length()>0) {
			// The lookup expects exactly one hyperlink covering this area, so its hyperlink record
			// must already have been read; an empty tip leaves the link unchanged.
			HyperlinkList links = sheet.getHyperlinks(row1, col1, row2, col2);
			assert links!=null && links.getHyperlinkCount() == 1;
			links.getHyperlink(0).setToolTip(tipText);
		}
	}

	/**
	 * A negative count means the length is read as an int and a trailing zero unit follows; a
	 * positive count is used as given. Reading stops early at a zero unit, which then serves as
	 * the delimiter: for "ab" the writer stores count 3, so 'a', 'b' and the zero are consumed and
	 * skip(2) is never reached.
	 */
	private String read16BitString(int nwchars) throws Exception {
		boolean delim = nwchars<0;
		if (nwchars<=0) nwchars = m_reader.getInt();
		char ch;
		StringBuffer sb = new StringBuffer();
		for (int n=0; n<nwchars; n++) {
			ch = (char) m_reader.getWord();
			if (ch=='\0') return sb.toString();
			sb.append(ch);
		}
		if (delim) m_reader.skip(2);
		return sb.toString();
	}

	/**
	 * Same scheme with single bytes; each value from get() is cast straight to a char, and the
	 * trailing delimiter is one byte.
	 */
	private String read8BitString(int nchars) throws Exception {
		boolean delim = nchars<0;
		if (nchars<=0) nchars = m_reader.getInt();
		char ch;
		StringBuffer sb = new StringBuffer();
		for (int n=0; n<nchars; n++) {
			ch = (char) m_reader.get();
			if (ch=='\0') return sb.toString();
			sb.append(ch);
		}
		if (delim) m_reader.skip(1);
		return sb.toString();
	}

	private boolean read(HyperlinkImpl h) throws Exception {
		int row1, row2, col1, col2;
		row1 = m_reader.getWord();
		row2 = m_reader.getWord(); 
		col1 = m_reader.getWord();
		col2 = m_reader.getWord();

		// Skips the fixed 20-byte block that BifWriter emits after the area.
		m_reader.skip(20);

		int flags;
		flags = m_reader.getInt();
		
		// Bits 0x14 mark a delimited description string; it is read to keep the stream position,
		// but the link's tip is reset to null below and only a tooltip record sets it.
		String quickTip = (flags & 0x14)!=0 ? read16BitString(-1) : null;
		String out = null;
		int scheme = -1;
		
		// Bit 0x100 is tested first, so the writer's 0x103 is read as a plain path (type 5) even
		// though 0x01 is also set.
		if ((flags & 0x100) != 0) { /* normal file */
			out = read16BitString(-1);
			out = HyperlinkImpl.replace(out,"\\", File.separator);
			out = HyperlinkImpl.replace(out,"/", File.separator);
			scheme = 5;
		} else if ((flags & 0x01) != 0) { 
	
			// Only the first four bytes of the 16-byte class id are compared; each branch skips
			// the remaining 12.
			long clsid = ((long) m_reader.getInt()) & 0xffffffffL;
			if (clsid == 0x00000303) {
				
				// Bit 0x02 marks an absolute path: set gives type 3, clear gives relative type 4.
				scheme = (flags & 0x02)==0 ? 4 : 3;
				
				m_reader.skip(12);
				int nSteps = m_reader.getWord();
				// Layout follows writeFile: step count, delimited 8-bit name, then 24 bytes (the
				// 0xdeadffff word and five zero ints) before the Unicode part.
				String fileName = read8BitString(-1);
				m_reader.skip(24);
				// A nonzero size means a Unicode name follows; its byte length is halved into a
				// char count, and the 2-byte charset word before it is skipped.
				if (m_reader.getInt()!=0) {
					int nchars = m_reader.getInt() / 2;
					m_reader.skip(2);
					String unicodeFileName = read16BitString(nchars);
					if (unicodeFileName!=null && unicodeFileName.length()>0) {
						fileName = unicodeFileName;
					}
				}
				// Each parent step becomes a "..\" prefix, e.g. 2 steps and "a.xls" give
				// "..\..\a.xls", before separators are converted to the platform's.
				if (nSteps>0) {
					String prefix = "";
					while (nSteps>0) {
						--nSteps;
						prefix+="..\\";
					}
					fileName = prefix+fileName;
				}
				out = fileName;
				out = HyperlinkImpl.replace(out,"\\", File.separator);
				out = HyperlinkImpl.replace(out,"/", File.separator);
				
			} else if (clsid == 0x79EAC9E0) {
				
				// URL moniker: bit 0x02 set gives type 1, clear gives type 2. The byte length
				// counts the zero terminator, so 2*(n+1) bytes yield n+1 chars and the read stops
				// on the zero.
				scheme = (flags & 0x02)==0 ? 2 : 1;
				
				m_reader.skip(12);
				int nchars = m_reader.getInt() / 2;
				String unicodeFileName = read16BitString(nchars);
				unicodeFileName = HyperlinkImpl.replace(unicodeFileName,"\\","/");
				unicodeFileName = HyperlinkImpl.replace(unicodeFileName,File.separator,"/");
				out = unicodeFileName;

			} else {
				assert Debug.actrace("Unknown HLINK");
			}
		}

		// Bit 0x08 adds a text mark: alone it becomes a type-0 link, while after a file or URL it
		// is appended after "#".
		if ((flags & 0x08)!=0) {
			if (out==null) {
				scheme = 0;
				out = read16BitString(-1);
			} else {
				out = out + "#" + read16BitString(-1);
			}
		}
		
		h.add(row1, col1, row2, col2);
		h.setType(scheme);
		h.setLinkString(out);
		h.setToolTip(null);
		
		// Scheme stays -1 when no branch matched, for instance an unknown class id without bit
		// 0x08, and such a link is reported as failed.
		return h.getType() != -1;
	}}
