package com.f1j.ooxml;

import com.f1j.ooxml.actuate.Inst;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

/**
 * The application properties part of an Office package. Only the writer's version is written,
 * and nothing is taken from the part when it is read.
 */
public class AppRW extends AbstractRW<Inst,
    XMLReader<AppRW.Element, AppRW.Attribute>,
    Inst,
    XMLWriter<AppRW.Element, AppRW.Attribute>,
    XmlEngine.Default<AppRW.Element, AppRW.Attribute>>
{
    public enum Element {
        Properties, AppVersion
    }

    public enum Attribute {
    }

    public static final NamespaceMap s_namespaceMap = new NamespaceMap(
        "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties"
    );

    public AppRW() {
        super(new XmlEngine.Default<Element, Attribute>(s_namespaceMap, Element.class, Attribute.class),
            Constants.CONTENT_APP_XML);
    }

    @Override
    protected Inst read(Inst inst, XMLReader<Element, Attribute> reader, ReaderContext context)
        throws Throwable
    {
        return inst;
    }

    @Override
    protected void write(Inst inst, XMLWriter<Element, Attribute> writer, WriterContext context)
        throws Throwable
    {
        // AppVersion takes the form major.minor with four digits of minor, e.g. "11.0000".
        final Inst.Version version = inst.getWriterVersion();
        final String minor = "000" + version.getMinor();
        writer.startDocument(Element.Properties);
        writer.writeElement(Element.AppVersion,
            version.getMajor() + "." + minor.substring(minor.length() - 4));
        writer.finishDocument();
    }
}
