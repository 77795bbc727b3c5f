/*
 * Reads and writes a package relationships part, turning the Id, Type, Target and TargetMode
 * attributes of each Relationship element into a Relationship keyed by ID, and back again. The
 * directory above the part's _rels folder, taken from the context path, is the base for all
 * internal targets: they are canonicalized against it on read and relativized against it on write.
 * External targets pass through unchanged. Writing also registers the default content type for the
 * rels extension with the package writer.
 */
package com.f1j.ooxml.pkg;

import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.PackageRW;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.RelationshipType;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.XmlEngine;
import com.f1j.ooxml.office.Constants;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RelationshipsRW extends AbstractRW<DisposableWrapper<Map<String, Relationship>>, XMLReader<RelationshipsRW.Element, RelationshipsRW.Attribute>, DisposableWrapper<Collection<Relationship>>, XMLWriter<RelationshipsRW.Element, RelationshipsRW.Attribute>, XmlEngine.Default<RelationshipsRW.Element, RelationshipsRW.Attribute>>
{
    //
    //  Element enumeration
    //
    public enum Element
    {
        Relationships,
        Relationship;
    }

    //
    //  Attribute enumeration
    //
    public enum Attribute
    {
        Id,
        Type,
        Target,
        TargetMode;
    }

    //
    //  namespaceMap referenced by engine
    //
    public static final NamespaceMap s_namespaceMap = new NamespaceMap("http://schemas.openxmlformats.org/package/2006/relationships");

    //
    //  ctor
    //
    public RelationshipsRW()
    {
        super(new XmlEngine.Default<Element, Attribute>(s_namespaceMap, Element.class, Attribute.class));
    }

    //
    //  read override
    //
    @Override
    protected DisposableWrapper<Map<String, Relationship>> read(DisposableWrapper<Map<String, Relationship>> wrapper, XMLReader<Element, Attribute> reader, ReaderContext context) throws Throwable
    {
        // A caller may pass an existing wrapper to add to; otherwise a fresh HashMap is used. An
        // ID already in the map is replaced by the later entry.
        if (wrapper == null)
            wrapper = new DisposableWrapper<Map<String, Relationship>>(new HashMap<String, Relationship>());

        //
        //  determine root, then load relationships
        //
        final String path = context.getPath();

        // The root runs up to and including the slash before _rels. For
        // /xl/_rels/workbook.xml.rels, indexOf returns 3, giving /xl/. For /_rels/.rels it gives
        // /. If /_rels/ is absent, indexOf is -1 and the root is the empty string.
        final String rootPath = path.substring(0, path.indexOf("/_rels/") + 1);

        for (final Element element : reader.childElements(Element.Relationship))
        {
            assert element == Element.Relationship;

            //
            //  load the relationship ID, type and target
            //
            String id = null;
            RelationshipType type = null;
            String target = null;
            boolean isExternal = false;

            // Attributes may arrive in any order, and each one overwrites its local variable.
            // TargetMode stays internal when the attribute is absent.
            for (final Attribute attribute : reader.attributes())
            {
                switch (attribute)
                {
                    case Id:
                    {
                        id = reader.getText();
                        break;
                    }
                    case Type:
                    {
                        type = new RelationshipType(reader.getText());
                        break;
                    }
                    case Target:
                    {
                        target = reader.getText();
                        break;
                    }
                    case TargetMode:
                    {
                        // Only the External value marks the target as external; Internal leaves
                        // the flag false.
                        isExternal = reader.getEnumAdapter(Types.ST_TargetMode.class).getEnumValue() == Types.ST_TargetMode.External;
                        break;
                    }
                }
            }

            // Id, Type and Target are all required. A relationship missing any of them makes the
            // whole part invalid rather than being skipped.
            if (id == null || type == null || target == null)
                throw new InvalidFileException();

            //
            //  if the relationship points to a local file, calculate a canonicalized target path
            //
            final String canonicalTarget = (isExternal? target : PackageRW.canonicalize(rootPath, target));

            //
            //  add the relationship to the map
            //
            wrapper.value.put(id, new Relationship(id, type, canonicalTarget, isExternal));
        }

        // The map holds internal targets as canonical package paths, which write later turns back
        // into paths relative to the same root.
        return wrapper;
    }

    //
    //  write override
    //
    @Override
    protected void write(DisposableWrapper<Collection<Relationship>> wrapper, XMLWriter<Element, Attribute> writer, WriterContext context) throws Throwable
    {
        // Callers must not pass an empty collection; this is checked only when assertions are
        // enabled.
        assert wrapper.value.size() > 0;

        //
        //  set content type
        //
        final String path = context.getPath();

        // The rels content type is registered on every write. The root below is derived exactly as
        // in read, so relativize works from the same base that canonicalize used.
        context.getPackageRW().addDefaultContentType("rels", Constants.CONTENT_PKG_RELATIONSHIPS_XML);

        //
        //  get package root path (for relative path calculations)
        //
        final String rootPath = path.substring(0, path.indexOf("/_rels/") + 1);

        //
        //  write the document
        //
        writer.startDocument(Element.Relationships);

        //
        //  write each relationship
        //
        for (final Relationship relationship : wrapper.value)
        {
            writer.startElement(Element.Relationship);

            final boolean isExternal = relationship.hasExternalTarget();

            writer.writeAttribute(Attribute.Id, relationship.getID());
            writer.writeAttribute(Attribute.Type, relationship.getType().toString());
            // Internal targets are converted back to root-relative paths by PackageRW.relativize,
            // and external ones are written as stored. TargetMode is then emitted only for
            // external targets, because an omitted attribute reads back as internal.
            writer.writeAttribute(Attribute.Target, isExternal? relationship.getTarget() : PackageRW.relativize(rootPath, relationship.getTarget()));

            //
            //  target mode is internal unless external specified
            //
            if (isExternal)
                writer.writeAttribute(Attribute.TargetMode, Types.ST_TargetMode.External);

            // Each Relationship element is closed before the next one starts, so the output is a
            // flat list in collection iteration order.
            writer.finishElement();
        }

        writer.finishDocument();
    }
}
