/*
 * Reads and writes a cell format's extension element, which holds the index of the format's
 * validation rule. On read, only native documents are handled. An ext element is processed unless
 * its uri attribute names a different namespace, and the rule index is resolved through the style
 * sheet's validation-rule builder. On write for native documents, an ext element is always
 * emitted, carrying the rule index only when a rule exists. For other document types, a non-blank
 * rule marks the package as having lost data.
 */
package com.f1j.ooxml.actuate.essml;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.AbstractSmlRW;
import com.f1j.ooxml.office.sml.ReaderDecorator;
import com.f1j.ooxml.office.sml.WriterDecorator;
import com.f1j.ss.RWValidationRule;
import com.f1j.ss.styles.RWFormat;
import com.f1j.util.xml.NamespaceMap;

public class EssFormatRW extends AbstractSmlRW<RWEssFormat, RWFormat, EssFormatRW.Element, EssFormatRW.Attribute> {

     /**
      * The same prefix and namespace are declared by EssStylesRW, whose rule list these indexes
      * point into.
      */
     public static final NamespaceMap s_namespaceMap = new NamespaceMap()
               .add("ess", "http://schemas.obvivio.com/espreadsheet/10/main");

     public enum Element {
          ext,
          ess_validationRule
     }

     public enum Attribute {
          uri
     }

     public EssFormatRW() {
          super(s_namespaceMap, Element.class, Attribute.class);
     }

     @Override protected RWEssFormat read(RWEssFormat target,
                                          ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable {
          assert (target != null);
          if (context.getPackageRW().getDocumentType().isNative()) {
               // skip ext elements that belong to another namespace
               extLoop:
               for (Element e : reader.childElements(Element.ext)) {
                    assert (e == Element.ext);
                    // If a uri attribute names a different namespace, continue extLoop skips the
                    // whole ext element. An ext with no uri attribute is still processed.
                    for (Attribute a : reader.attributes(Attribute.uri)) {
                         assert (a == Attribute.uri);
                         if (!reader.getText().equals("http://schemas.obvivio.com/espreadsheet/10/main")) {
                              continue extLoop;
                         }
                    }
                    for (Element child : reader.childElements()) {
                         switch (child) {
                              case ess_validationRule:
                                   // Looks up the stored index in the validation-rule builder,
                                   // which EssStylesRW.readValidationRules fills by position.
                                   target.m_validationRule = target.m_styleSheet.getValidationRuleBuilder().get(reader.getInt());
                                   break;
                         }
                    }
               }
          } else {
               // For documents that are not native, null is returned instead of the target.
               target = null;
          }
          return target;
     }

     @Override protected void write(RWFormat src, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable {
          RWValidationRule rule = src.getValidationRule();
          if (context.getPackageRW().getDocumentType().isNative()) {
               // The ext wrapper is written even when the format has no rule.
               writer.startElement(Element.ext, s_namespaceMap);
               writer.writeAttribute(Attribute.uri, "http://schemas.obvivio.com/espreadsheet/10/main");
               if (rule != null) {
                    writer.writeElement(Element.ess_validationRule, rule.getIndex());
               }
               writer.finishElement();
          } else {
               // A blank rule is dropped without setting the lost-data flag.
               if (rule != null && !rule.isBlank()) {
                    context.getPackageRW().setLostData();
               }
          }
     }
}
