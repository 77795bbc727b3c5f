/*
 * Reads and writes the style sheet's native extension, which holds a list of validation rules (a
 * formula and a message for each) and the palette mode. read and write act only for native
 * documents; for other types read returns the target untouched and write emits nothing. On read,
 * rules are numbered by their position, which is how EssFormatRW's stored indexes resolve to them.
 * On write, each rule's formula is unparsed with the same locale info that read uses to parse it.
 * Palette mode maps a themed boolean to setPaletteToThemed or setPaletteToLegacy.
 */
package com.f1j.ooxml.actuate.essml;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.AbstractSmlRW;
import com.f1j.ooxml.office.sml.ReaderDecorator;
import com.f1j.ooxml.office.sml.WriterDecorator;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.RWBook;
import com.f1j.ss.RWFormula;
import com.f1j.ss.RWValidationRule;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.InvalidFileException;
import com.f1j.util.RWSetBuilder;
import com.f1j.util.StringParser;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

public class EssStylesRW extends AbstractSmlRW<RWStyleSheet, RWStyleSheet, EssStylesRW.Element, EssStylesRW.Attribute> {

     public static final NamespaceMap s_namespaceMap = new NamespaceMap()
               .add("ess", "http://schemas.obvivio.com/espreadsheet/10/main");

     public enum Element {
          ext,
          ess_validationRules,
          ess_validationRule,
          ess_properties,
          ess_paletteMode
     }

     public enum Attribute {
          uri,
          formula,
          message,
          themed
     }

     public EssStylesRW() {
          super(s_namespaceMap, Element.class, Attribute.class);
     }

     /**
      * Unlike EssFormatRW, this returns the target even for documents that are not native.
      */
     @Override protected RWStyleSheet read(RWStyleSheet target, ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable {
          assert (target != null);
          if (context.getPackageRW().getDocumentType().isNative()) {
               // skip ext elements that belong to another namespace
               extLoop:
               for (Element e : reader.childElements(Element.ext)) {
                    assert (e == Element.ext);
                    for (Attribute a : reader.attributes(Attribute.uri)) {
                         assert (a == Attribute.uri);
                         // A uri naming another namespace skips the whole ext element. An ext
                         // without a uri attribute is read.
                         if (!reader.getText().equals("http://schemas.obvivio.com/espreadsheet/10/main")) {
                              continue extLoop;
                         }
                    }
                    // Child elements other than the two cases are ignored.
                    for (Element child : reader.childElements()) {
                         switch (child) {
                              case ess_validationRules:
                                   readValidationRules(target, reader);
                                   break;
                              case ess_properties:
                                   readProperties(target, reader);
                                   break;
                         }
                    }
               }
          }
          return target;
     }

     /**
      * Rule indexes start at 0 and follow element order. Each rule is created with its index and
      * then stored at that same index, so the third ess_validationRule becomes rule 2.
      */
     private void readValidationRules(RWStyleSheet target, ReaderDecorator<Element, Attribute> reader) throws XMLException, InvalidFileException {
          RWSetBuilder validationRuleBuilder = target.getValidationRuleBuilder();
          RWBook book = target.getBook();
          // The same argument is passed in writeValidationRules, so formulas parse with the locale
          // info they were unparsed with.
          BasicLocaleInfo bli = book.getGroup().getBasicLocaleInfo(1073741828);
          int ruleIdx = 0;
          for (Element e : reader.childElements(Element.ess_validationRule)) {
               assert (e == Element.ess_validationRule);
               RWValidationRule vr = target.createValidationRule(ruleIdx);
               for (Attribute a : reader.attributes()) {
                    switch (a) {
                         case formula:
                              // The formula text goes into the inherited m_tmpBuf, and a string
                              // parser is obtained from the book's group.
                              reader.getText(m_tmpBuf);
                              StringParser sp = book.getGroup().getStringParser(m_tmpBuf);
                              try {
                                   vr.setFormula(book.parseFormula(sp, bli));
                              } catch (InvalidArgumentException e1) {
                                   // A formula that fails to parse makes the whole file invalid
                                   // instead of skipping the rule.
                                   throw new InvalidFileException(e1);
                              } finally {
                                   // The parser goes back to the group whether or not parsing
                                   // succeeded.
                                   book.getGroup().release(sp);
                              }
                              break;
                         case message:
                              vr.setMessage(reader.getText());
                              break;
                    }
               }
               // The rule is stored even when it had no formula or message attributes.
               validationRuleBuilder.set(ruleIdx++, vr);
          }
     }

     /**
      * Only the themed attribute of ess_paletteMode is read. If the attribute is absent, the
      * palette setting is left as it was.
      */
     private void readProperties(RWStyleSheet target, ReaderDecorator<Element, Attribute> reader) throws InvalidFileException, XMLException {
          for (Element e : reader.childElements()) {
               switch (e) {
                    case ess_paletteMode:
                         for (Attribute a : reader.attributes()) {
                              if (a == Attribute.themed) {
                                   if (reader.getBoolean()) {
                                        target.setPaletteToThemed();
                                   } else {
                                        target.setPaletteToLegacy();
                                   }
                              }
                         }
                         break;
               }
          }
     }

     @Override protected void write(RWStyleSheet src, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable {
          if (context.getPackageRW().getDocumentType().isNative()) {
               writer.startElement(Element.ext, s_namespaceMap);
               writer.writeAttribute(Attribute.uri, "http://schemas.obvivio.com/espreadsheet/10/main");
               writeValidationRules(src, writer);
               writeProperties(src, writer);
               writer.finishElement();
          }
     }

     private void writeValidationRules(RWStyleSheet src, WriterDecorator<Element, Attribute> writer) throws XMLException {
          RWBook book = src.getBook();
          BasicLocaleInfo bli = book.getGroup().getBasicLocaleInfo(1073741828);
          writer.startProvisionalElement(Element.ess_validationRules);
          // The reader assigns indexes by position, so the order of this iteration decides each
          // rule's index when the file is loaded again.
          for (RWValidationRule vr : src.getValidationRuleIndexer()) {
               writer.startElement(Element.ess_validationRule);
               RWFormula formula = vr.getFormula(book);
               if (formula != null) {
                    // The formula attribute is written only when the rule has a formula, and it is
                    // unparsed with the locale info read uses.
                    writer.writeAttribute(Attribute.formula, book.unparseFormula(formula, bli));
               }
               String message = vr.getMessage();
               if (message != null) {
                    writer.writeAttribute(Attribute.message, message);
               }
               writer.finishElement();
          }
          writer.finishElement();
     }

     private void writeProperties(RWStyleSheet src, WriterDecorator<Element, Attribute> writer) throws XMLException {
          writer.startProvisionalElement(Element.ess_properties);
          writer.startProvisionalElement(Element.ess_paletteMode);
          writer.writeAttribute(Attribute.themed, src.isThemedPalette(), false);
          writer.finishElement();
          writer.finishElement();
     }
}
