/*
 * Reads and writes the instance properties part, a properties root holding a guid and a version
 * group whose writer child carries the writer version as text. prepareForRead supplies or clears
 * an Inst, and read dispatches the guid and version children. readVersion and readVersionValue
 * turn the writer text back into an Inst.Version. writeVersion formats major.minor.micro_build,
 * the form that readVersionValue parses first.
 */
package com.f1j.ooxml.actuate;

import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.XmlEngine;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

public class InstRW extends AbstractRW<Inst,
										XMLReader<InstRW.Element, InstRW.Attribute>, Inst,
										XMLWriter<InstRW.Element, InstRW.Attribute>, 
										XmlEngine.Default<InstRW.Element, InstRW.Attribute>> {

	public enum Element {
		properties,
		guid,
		version,
		writer
	}
	
	public enum Attribute {
		
	}
	
	public static final NamespaceMap s_namespaceMap = new NamespaceMap(Constants.NAMESPACE_AC_COMMON)
														.add("ess", Constants.NAMESPACE_ESS);


	public InstRW() {
		
		super(new XmlEngine.Default<Element, Attribute>(s_namespaceMap, Element.class, Attribute.class),
				Constants.CONTENT_AC_INSTANCE_PROPERTIES);
	}
	

	@Override
	protected Inst prepareForRead(Inst inst, ReaderContext context) throws Throwable {
		
		if (inst == null) {
			inst = new Inst();
		}	
		// Clears the random GUID a new Inst is created with, so the GUID comes only from the
		// part's guid element; the writer version is not reset and keeps its prior value when
		// there is no writer element.
		inst.setGUID(null);
		
		return inst;
	}


	@Override
	protected Inst read(Inst inst, XMLReader<Element, Attribute> xml, ReaderContext context) throws Throwable {
		
		for (Element child : xml.childElements()) {
			switch (child) {
				case guid: inst.setGUID(xml.getGUID()); break;
				case version: readVersion(inst, xml); break;	
			}	
		}
		
		return inst;
	}
	
	
	private void readVersion(Inst inst, XMLReader<Element, Attribute> xml) throws XMLException {
		
		for (Element child : xml.childElements()) {
			switch (child) {
				case writer: inst.setWriterVersion(readVersionValue(xml));
				break;
			}	
		}
	}
	
	
	/**
	 * Splits at the first two dots and then at an underscore: 11.0.4_119090 gives 11, 0, 4,
	 * 119090, while 11.0.4 takes the else branch and gives build 0. Text with fewer than two dots
	 * makes substring throw StringIndexOutOfBoundsException, and non-digit parts make
	 * Integer.valueOf throw NumberFormatException; both are unchecked.
	 */
	private Inst.Version readVersionValue(XMLReader<Element, Attribute> xml) throws XMLException {
		
		int major, minor, micro, build;
		String versionString = xml.getText();
		
		major = Integer.valueOf(versionString.substring(0, versionString.indexOf('.')));
		
		versionString = versionString.substring(versionString.indexOf('.')+1);
		minor = Integer.valueOf(versionString.substring(0, versionString.indexOf('.')));
		
		versionString = versionString.substring(versionString.indexOf('.')+1);
		
		if (versionString.indexOf('_') >= 0) {
			micro = Integer.valueOf(versionString.substring(0, versionString.indexOf('_')));
			build = Integer.valueOf(versionString.substring(versionString.indexOf('_')+1));
		} 
		else {
			// With no dot left, indexOf gives -1, so the +1 makes the whole remainder the micro
			// part.
			micro = Integer.valueOf(versionString.substring(versionString.indexOf('.')+1));
			build = 0;	
		}
		
		return new Inst.Version(major, minor, micro, build);
	}


	@Override
	protected void write(Inst inst, XMLWriter<Element, Attribute> xml, WriterContext context)
																	throws Throwable {

		xml.startDocument(Element.properties);
		xml.writeElement(Element.guid, inst.getGUID());
		
		xml.startElement(Element.version);
		writeVersion(Element.writer, inst.getWriterVersion(), xml);
		xml.finishElement();
		
		xml.finishDocument();		
	}

	
	private void writeVersion(Element element, Inst.Version version, XMLWriter<Element, Attribute> xml) 
																					throws XMLException {
				
		// The leading empty string forces string concatenation, so the '.' char is appended as
		// text rather than added numerically to getMajor.
		xml.writeElement(element, "" + version.getMajor() + '.' 
									 + version.getMinor() + '.' 
									 + version.getMicro() + '_'
									 + version.getBuild());
	}	
}
