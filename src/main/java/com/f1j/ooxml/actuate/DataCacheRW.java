/*
 * Reads and writes the data cache properties part, a properties root with a single guid child, to
 * and from a DataCache. prepareForRead supplies a DataCache when none is given and clears its
 * GUID, and read fills the GUID from the guid element. write emits the same two-level shape, so a
 * written GUID reads back unchanged.
 */
package com.f1j.ooxml.actuate;

import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.XmlEngine;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

public class DataCacheRW extends AbstractRW<DataCache,
										XMLReader<DataCacheRW.Element, DataCacheRW.Attribute>, DataCache,
										XMLWriter<DataCacheRW.Element, DataCacheRW.Attribute>, 
										XmlEngine.Default<DataCacheRW.Element, DataCacheRW.Attribute>> {

	public enum Element {
		properties,
		guid,
	}
	
	public enum Attribute {
		
	}
	
	/**
	 * Shared by the engine built in the constructor; it maps the default namespace to the common
	 * one and the ess prefix to the ess one.
	 */
	public static final NamespaceMap s_namespaceMap = new NamespaceMap(Constants.NAMESPACE_AC_COMMON)
														.add("ess", Constants.NAMESPACE_ESS);


	public DataCacheRW() {
		
		super(new XmlEngine.Default<Element, Attribute>(s_namespaceMap, Element.class, Attribute.class),
				Constants.CONTENT_AC_DATACACHE_PROPERTIES);
	}


	@Override
	protected DataCache prepareForRead(DataCache dataCache, ReaderContext context) throws Throwable {

		if (dataCache == null) {
			dataCache = new DataCache();
		}
		// Clearing first means a part without a guid element leaves a null GUID instead of one
		// kept from earlier use.
		dataCache.setGUID(null);
		return dataCache;
	}


	@Override
	protected DataCache read(DataCache dataCache, XMLReader<Element, Attribute> xml,
			ReaderContext context) throws Throwable {

		// Children other than guid match no case and are ignored; if guid repeats, the last value
		// is kept.
		for (Element child : xml.childElements()) {
			switch (child) {
			
				case guid:
					dataCache.setGUID(xml.getGUID());
					break;
			}	
		}
		return dataCache;	
	}
	
	
	@Override
	protected void write(DataCache dataCache, XMLWriter<Element, Attribute> xml, WriterContext context)
																			throws Throwable {

		xml.startDocument(Element.properties);
		xml.writeElement(Element.guid, dataCache.getGUID());
		xml.finishElement();
		xml.finishDocument();		
	}


}
