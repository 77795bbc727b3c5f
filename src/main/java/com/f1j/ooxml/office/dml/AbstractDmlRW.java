/*
 * Base for DrawingML readers and writers. Each constructor builds a DmlEngine from the namespace
 * aliases and the element and attribute enum classes, then hands it to AbstractRW. Subclasses only
 * declare their enums and implement the read and write steps.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.ContentType;
import com.f1j.util.Disposable;
import com.f1j.util.xml.NamespaceMap;

public abstract class AbstractDmlRW<RT extends Disposable, WT extends Disposable, Element extends Enum, Attribute extends Enum> extends AbstractRW<RT, ReaderDecorator<Element, Attribute>, WT, WriterDecorator<Element, Attribute>, DmlEngine<Element, Attribute>> {
    protected AbstractDmlRW(NamespaceMap defaultNamespaceAliases, Class<Element> ElementClass, Class<Attribute> AttributeClass) {
        super(new DmlEngine<Element, Attribute>(defaultNamespaceAliases, ElementClass, AttributeClass));
    }

    /**
     * Same engine setup as above, but also passes a content type on to AbstractRW.
     */
    protected AbstractDmlRW(NamespaceMap defaultNamespaceAliases, Class<Element> ElementClass, Class<Attribute> AttributeClass, ContentType contentType) {
        super(new DmlEngine<Element, Attribute>(defaultNamespaceAliases, ElementClass, AttributeClass), contentType);
    }
}
