/*
 * Maps a Design to and from the design properties part. read walks the root's children, handing
 * security to readSecurity and ess_originatingLocale to readEssNativeLocale, and each of those
 * copies known grandchildren into the Design. write emits the same two groups and leaves out any
 * null setting. Unlike InstRW and DataCacheRW, this reader resets nothing first, so a setting
 * absent from the part keeps the value the given Design already held.
 */
package com.f1j.ooxml.actuate;

import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.XmlEngine;
import com.f1j.ss.DocumentEncryption;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

public class DesignRW extends AbstractRW<Design,
										XMLReader<DesignRW.Element, DesignRW.Attribute>, Design,
										XMLWriter<DesignRW.Element, DesignRW.Attribute>, 
										XmlEngine.Default<DesignRW.Element, DesignRW.Attribute>> {

	public enum Element {
		properties,
				
		security,
		openPassword,
		modifyPassword,
		ess_encryption,
		ess_originatingLocale,
		ess_ui,
		ess_format
	}
	
	public enum Attribute {
		
	}
	
	public static final NamespaceMap s_namespaceMap = new NamespaceMap(Constants.NAMESPACE_AC_COMMON)
														.add("ess", Constants.NAMESPACE_ESS);


	public DesignRW() {
		
		super(new XmlEngine.Default<Element, Attribute>(s_namespaceMap, Element.class, Attribute.class),
				Constants.CONTENT_AC_DESIGN_PROPERTIES);
	}


	@Override
	protected Design read(Design design, XMLReader<Element, Attribute> xml,
			ReaderContext context) throws Throwable {

		// A null target is replaced by a fresh Design, so its field defaults stand for any setting
		// the part omits.
		if (design == null) {
			design = new Design();
		}	
		// Children not handled by the switch are ignored.
		for (Element child : xml.childElements()) {
			
			switch (child) {
			case security:
				readSecurity(design, xml);
				break;
			case ess_originatingLocale:
				readEssNativeLocale(design, xml);
				break;	
			}	
		}
		return design;	
	}

	
	private void readSecurity(Design design, XMLReader<Element, Attribute> xml) throws Throwable {

		for (Element child : xml.childElements()) {
				
			switch (child) {
			case openPassword:			
				design.setOpenPassword(xml.getText());
				break;
			case modifyPassword:	
				design.setModifyPassword(xml.getText());
				break;
			case ess_encryption:
				// The text is passed to DocumentEncryption.valueOf, so it has to be a name that
				// method accepts, such as AUTO.
				design.setEssEncryption(DocumentEncryption.valueOf(xml.getText()));
				break;
			}
		}	
	}

	
	private void readEssNativeLocale(Design design, XMLReader<Element, Attribute> xml) throws Throwable {

		for (Element child : xml.childElements()) {

			switch (child) {
			case ess_ui:			
				// The int from getInt is boxed into the Integer field, so a locale that was read
				// is never null.
				design.setEssUILocale(xml.getInt());
				break;				
			case ess_format:			
				design.setEssFormatLocale(xml.getInt());
				break;					
			}
		}	
	}



	@Override
	protected void write(Design design, XMLWriter<Element, Attribute> xml, WriterContext context) throws Throwable {

		xml.startDocument(Element.properties);
		
		// The security group opened here is closed by the finishElement below; each child inside
		// it is written only for a non-null value.
		xml.startProvisionalElement(Element.security);
		
		if (design.getOpenPassword() != null) {
			xml.writeElement(Element.openPassword, design.getOpenPassword());
		}
		
		if (design.getModifyPassword() != null) {
			xml.writeElement(Element.modifyPassword, design.getModifyPassword());
		}
		
		if (design.getEssEncryption() != null) {
			xml.writeElement(Element.ess_encryption, design.getEssEncryption());
		}
		
		xml.finishElement();
		
		
		// Each locale is unboxed with intValue only after its null check, which keeps a null
		// locale from throwing here.
		xml.startProvisionalElement(Element.ess_originatingLocale);
		
		if (design.getEssUILocale() != null) {
			xml.writeElement(Element.ess_ui, design.getEssUILocale().intValue());
		}
		
		if (design.getEssFormatLocale() != null) {
			xml.writeElement(Element.ess_format, design.getEssFormatLocale().intValue());
		}
		
		xml.finishElement();
		
		xml.finishDocument();
	}



}
