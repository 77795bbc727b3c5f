/*
 * Reads and writes the shared-string table. On read, each si is built by concatenating its t text,
 * whether direct or inside r runs, and for runs a font and a starting offset are collected per
 * run; the entry is then added to the given RWSharedStrings as plain or multi-font. A declared
 * uniqueCount must equal the number of si entries, and any mismatch raises InvalidFileException.
 * On write, sst carries count and uniqueCount, then one si per entry, with multi-font text split
 * into r elements at the stored positions; needsWrite skips the part unless count is positive.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.CharBuffer;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.NamespaceMap;

import java.util.ArrayList;

/**
 * Read and write objects representing the SpreadsheetML sharedStrings part.
 */
public class SharedStringsRW extends AbstractSmlRW<RWSharedStrings,RWSharedStrings, SharedStringsRW.Element, SharedStringsRW.Attribute>
{
	public enum Element 
	{
		sst, si, t, r, rPr;
	};

	public enum Attribute {count, uniqueCount};

	public static final NamespaceMap s_namespaceMap = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");

	public SharedStringsRW()
	{
		super(s_namespaceMap, SharedStringsRW.Element.class, SharedStringsRW.Attribute.class, Constants.CONTENT_SML_SHARED_STRINGS_XML);
	}

	@Override
	protected RWSharedStrings read(final RWSharedStrings sharedStrings, final ReaderDecorator<Element, Attribute> reader, final ReaderContext readerContext) throws Throwable
	{
		assert sharedStrings != null;

		int uniqueCount = -1;
		// Stays -1 when the attribute is absent, in which case the count checks below are
		// skipped.
		for(Attribute attribute : reader.attributes(Attribute.uniqueCount))
		{
			uniqueCount = reader.getInt();
		}
		
		for(Element child : reader.childElements(Element.si))
		{
			// The check runs before each add, so with uniqueCount 2 a third si is rejected as soon
			// as two entries are already present.
			if(uniqueCount >= 0 && sharedStrings.getUniqueCount() >= uniqueCount)
				throw new InvalidFileException();

			CharBuffer text = new CharBuffer();
			boolean isMultiFont = false;
			// Counts only characters from t inside r runs; text from a direct t child is appended
			// to text but does not move this offset.
			int charactersSeen = 0;
			ArrayList<RWFont> fonts = new ArrayList<RWFont>();
			ArrayList<Integer> positions = new ArrayList<Integer>();
			for(Element si_element : reader.childElements())
			{
				switch(si_element)
				{
				case t:
					text.append(reader.getText());
					break;
				case r:
					isMultiFont = true; // The run element guarantees this is a multi-font string
					boolean runHasFont = false;
					for(Element r_element : reader.childElements())
					{
						switch(r_element)
						{
						case rPr:
							// Each rPr reads a font into an object created by the shared-string
							// table and records the current offset as the start of this run.
							RWFont newFont = new FontRW(Constants.CONTENT_SML_SHARED_STRINGS_XML).read(sharedStrings.createRWFont(), readerContext.getSubContext());
							fonts.add(newFont);
							runHasFont = true;
							positions.add(charactersSeen);
							break;
						case t:

							// If a run has no rPr (it inherits the default font),
							// record a null font so the attribute run still starts at this run's position
							if (!runHasFont)
							{
								fonts.add(null);
								positions.add(charactersSeen);
								runHasFont = true;
							}

							String partialString = reader.getText();

							// Advanced after the start was recorded, so runs "ab" then "cde" get
							// positions 0 and 2.
							charactersSeen += partialString.length();
							text.append(partialString);
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
			}
			if(isMultiFont)
				sharedStrings.add(text, fonts, positions);
			else
				sharedStrings.add(text);
		}

		// The opposite bound: fewer si elements than the declared uniqueCount is also invalid.
		if(uniqueCount >= 0 && sharedStrings.getUniqueCount() < uniqueCount)
			throw new InvalidFileException();
		return sharedStrings;
	}

	@Override
	public boolean needsWrite(RWSharedStrings object, WriterContext context)
	{
		return object.getCount() > 0;
	}

	@Override
	protected void write(final RWSharedStrings object, final WriterDecorator<Element, Attribute> writer, final WriterContext context) throws Throwable
	{
		writer.startDocument(Element.sst);
		writer.writeAttribute(Attribute.count, object.getCount());
		writer.writeAttribute(Attribute.uniqueCount, object.getUniqueCount());
		for(RWSharedString string : object.getSharedStrings())
		{
			writer.startElement(Element.si);

			final CharBuffer buf = string.getBuf();
			if(buf != null)
			{
				if(string.isMultiFont())
				{
					final MFCharBuffer mfbuf = (MFCharBuffer) buf;

					int[] positions = string.getPositions();

					for(int i = 0; i < positions.length; i++)
					{
						writer.startElement(Element.r);

						// The run's font is looked up from its start position rather than from the
						// loop index.
						int runNumber = string.findIndexForPosition(positions[i]); 
						RWFont fontForRun = string.getFont(runNumber);

						// A run without a font is written without rPr, so it keeps the default font.
						if (fontForRun != null)
							new FontRW(Constants.CONTENT_SML_SHARED_STRINGS_XML).write(fontForRun, context.getSubContext());

						// Each run's text spans from its start to the next run's start, and the
						// last run goes to the end; positions {0, 2} over "abcde" give "ab" and
						// "cde".
						if(i+1 < positions.length)
							writer.writeElement(Element.t, mfbuf.substring(positions[i], positions[i+1]));
						else
							writer.writeElement(Element.t, mfbuf.substring(positions[i]));

						writer.finishElement();
					}
				}
				else
					writer.writeElement(Element.t, buf);

			}
			// Closes si even when the buffer is null, so such an entry is written as an empty si.
			writer.finishElement();
		}

		writer.finishDocument();
	}
}
