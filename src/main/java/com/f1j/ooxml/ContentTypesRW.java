/*
 * Reads and writes the package content-types XML part. Default elements map a file extension to a
 * content type, and Override elements map a part name to one; both are stored in a ContentTypes
 * object and written back from it. The AbstractRW base receives an XmlEngine.Default built from
 * the namespace map and the two enums, which name the elements and attributes the reader and
 * writer recognise. read collects entries from the root's child elements, and write emits every
 * default before every override.
 */
package com.f1j.ooxml;

import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

public class ContentTypesRW extends AbstractRW<ContentTypes,
    XMLReader<ContentTypesRW.Element,ContentTypesRW.Attribute>,
    ContentTypes,
    XMLWriter<ContentTypesRW.Element,ContentTypesRW.Attribute>,
    XmlEngine.Default<ContentTypesRW.Element,ContentTypesRW.Attribute>>
{
    public enum Element {
        Types, Override, Default
    }
    public enum Attribute {
        PartName, Extension, ContentType
    }

    public static final NamespaceMap s_namespaceMap = new NamespaceMap(
        "http://schemas.openxmlformats.org/package/2006/content-types"
    );

    public ContentTypesRW() {
        super(new XmlEngine.Default<Element,Attribute>(
            s_namespaceMap, Element.class, Attribute.class
        ));
    }


    @Override
    protected ContentTypes read(ContentTypes contentTypes,
            XMLReader<Element,Attribute>  reader,
            ReaderContext parts)
        throws Throwable
    {
        // A caller may pass an existing ContentTypes so that entries are added to it; null starts
        // an empty one.
        if (contentTypes == null)
            contentTypes = new ContentTypes();

        for (Element e : reader.childElements()) {
            // Child elements with no case here, such as a nested Types, are passed over by this
            // switch without effect.
            switch (e) {
            case Default:
                String extension = null;
                ContentType contentType = null;
                // Attributes other than Extension and ContentType are ignored, and a repeated
                // attribute keeps the last value read.
                for (Attribute a : reader.attributes()) {
                    switch (a) {
                    case Extension:
                        extension = reader.getText(); break;
                    case ContentType:
                        contentType = new ContentType(reader.getText());
                        break;
                    }
                }

                // Both attributes are required, and a Default lacking either one rejects the whole
                // file.
                if (extension == null || contentType == null)
                    throw new InvalidFileException();

                contentTypes.addDefault(extension, contentType);
                break;

            case Override:
                String partName = null;
                // Switch cases share one scope, so this reuses the variable declared under Default
                // and must assign it before the attribute loop.
                contentType = null;
                for (Attribute a : reader.attributes()) {
                    switch (a) {
                    case PartName:
                        partName = reader.getText(); break;
                    case ContentType:
                        contentType = new ContentType(reader.getText());
                        break;
                    }
                }

                if (partName == null || contentType == null)
                    throw new InvalidFileException();
                contentTypes.addOverride(partName, contentType);
                break;
            }
        }

        return contentTypes;
    }


    @Override
    protected void write(ContentTypes contentTypes,
            XMLWriter<Element,Attribute> writer,
            WriterContext output)
        throws Throwable
    {
        writer.startDocument(Element.Types);

        // Defaults are written first and overrides second, whatever order they had when read.
        for (ContentTypes.Default d : contentTypes.defaults()) {
            writer.startElement(Element.Default);
            writer.writeAttribute(Attribute.Extension, d.getExtension());
            writer.writeAttribute(Attribute.ContentType,
                d.getContentType().toString());
            writer.finishElement();
        }

        for (ContentTypes.Override o : contentTypes.overrides()) {
            writer.startElement(Element.Override);
            writer.writeAttribute(Attribute.PartName, o.getPartName());
            writer.writeAttribute(Attribute.ContentType,
                o.getContentType().toString());
            writer.finishElement();
        }

        writer.finishDocument();
    }

}
