/*
 * Reads and writes the pivotArea element of a pivot part, moving its attributes and its list of
 * field references between XML and an RWPivotArea. Reading first fills the area with default
 * values, then overwrites each attribute that is present, then turns every reference child into an
 * RWReference with its selection flag, item count, subtotal bits and cache indexes. Writing
 * mirrors this, passing the same defaults for the attributes. The inner SubtotalFlag class packs
 * the twelve subtotal attributes into bits 1 to 12 of one int on reading and unpacks them on
 * writing.
 */
package com.f1j.ooxml.office.sml.pivot;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.AbstractSmlRW;
import com.f1j.ooxml.office.sml.ReaderDecorator;
import com.f1j.ooxml.office.sml.WriterDecorator;
import com.f1j.ss.TArea;
import com.f1j.ss.pivot.RWPivotArea;
import com.f1j.ss.pivot.RWReference;
import com.f1j.util.InvalidFileException;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.XMLException;

import java.io.IOException;

public class PivotAreaRW
    extends AbstractSmlRW<RWPivotArea, RWPivotArea, PivotAreaRW.Element, PivotAreaRW.Attribute>
{
    /**
     * Constants name the XML elements handled here; references wraps the reference children, and
     * each reference wraps its x children.
     */
    public enum Element
    {
        pivotArea,
        references,
        reference,
        x
    }

    /**
     * Attribute names shared by pivotArea, reference and x; count is read on both references and
     * reference, and the subtotal names are read only on reference.
     */
    public enum Attribute
    {
        axis,
        cacheIndex,
        collapsedLevelsAreSubtotals,
        count,
        dataOnly,
        defaultSubtotal,
        sumSubtotal,
        countASubtotal,
        avgSubtotal,
        maxSubtotal,
        minSubtotal,
        productSubtotal,
        countSubtotal,
        stdDevSubtotal,
        stdDevPSubtotal,
        varSubtotal,
        varPSubtotal,
        field,
        fieldPosition,
        grandCol,
        grandRow,
        labelOnly,
        offset,
        outline,
        selected,
        type,
        v
    }


    /**    Set defaults for undefined attributes of PivotArea. */
    private void init(RWPivotArea area, ReaderContext context)
    {
        // These values are what an absent attribute means on reading; writeAttributes passes the
        // matching values as defaults, so a change here has to be made there too.
        area.setType(context.getEnumAdapter(Types.ST_PivotAreaType.normal)
                .getPublishedOrdinal());
        area.setIsDataOnly(true);
        area.setIsLabelOnly(false);
        area.setIsRowGrandTotal(false);
        area.setIsColumnGrandTotal(false);
        area.setIsCacheIndex(false);
        area.setIsOutline(true);
        area.setCollapsedLevelsAreSubtotals(false);
        // axisNone is marked @UnpublishName in Types, and writeAttributes writes axis only when it
        // has a published name, so a missing axis attribute and this default line up.
        area.setAxis(context.getEnumAdapter(Types.ST_Axis.axisNone).getPublishedOrdinal());
    }


    // CONSTRUCT:
    public PivotAreaRW()
    {
        // No namespace map is passed, and write opens pivotArea with startElement rather than
        // startDocument.
        super(null, Element.class, Attribute.class);
    }


    /**
     * Copies the pivotArea attributes onto the area; attributes the switch does not list, such as
     * count or v, are passed over.
     */
    private void readAttributes(RWPivotArea area, ReaderDecorator<Element, Attribute> decorator,
            ReaderContext context) throws InvalidFileException, XMLException, IOException
    {
        // Init must first be called!
        init(area, context);

        // Each present attribute overwrites the default init set just above; running init after
        // this loop instead would discard every value read.
        for(Attribute attribute : decorator.attributes())
        {
            switch(attribute)
            {
            case field:
                area.setField(decorator.getInt());
                break;
            case type:
                area.setType(
                        decorator.getEnumAdapter(Types.ST_PivotAreaType.class).getPublishedOrdinal());
                break;
            case dataOnly:
                area.setIsDataOnly(decorator.getBoolean());
                break;
            case labelOnly:
                area.setIsLabelOnly(decorator.getBoolean());
                break;
            case grandRow:
                area.setIsRowGrandTotal(decorator.getBoolean());
                break;
            case grandCol:
                area.setIsColumnGrandTotal(decorator.getBoolean());
                break;
            case cacheIndex:
                area.setIsCacheIndex(decorator.getBoolean());
                break;
            case outline:
                area.setIsOutline(decorator.getBoolean());
                break;
            case offset:
                area.setOffset(decorator.getArea(new TArea()));
                break;
            case collapsedLevelsAreSubtotals:
                area.setCollapsedLevelsAreSubtotals(decorator.getBoolean());
                break;
            case axis:
                area.setAxis(decorator.getEnumAdapter(Types.ST_Axis.class).getPublishedOrdinal());
                break;
            case fieldPosition:
                area.setFieldPosition(decorator.getInt());
                break;
            }
        }
    }


    /**
     * Reads the references element: its count attribute is required, and each reference child
     * becomes an RWReference added to the area in document order.
     */
    private void readReferences(RWPivotArea area, ReaderDecorator<Element, Attribute> decorator)
            throws InvalidFileException, XMLException, IOException
    {
        // Read the expected number of references.
        int expectedCount = -1;
        for(Attribute attribute : decorator.attributes(Attribute.count))
            expectedCount = decorator.getInt();
        // A missing count attribute leaves -1 and rejects the file even when reference children
        // follow; a negative count is rejected the same way.
        if(expectedCount < 0)
            throw new InvalidFileException();
        
        // One SubtotalFlag is reused for all reference children and cleared at the start of each,
        // so bits never carry over from one reference to the next.
        SubtotalFlag subtotalFlags = new SubtotalFlag(0);
        for(Element element : decorator.childElements(Element.reference))
        {
            assert element != null;
            // field and itemIndexCount stay -1 when their attributes are absent, and selected
            // starts true, the same default writeReferences passes when writing it.
            int field = -1;
            int itemIndexCount = -1;
            boolean isSelected = true;
            subtotalFlags.clear();
            for(Attribute attribute : decorator.attributes())
            {
                switch(attribute)
                {
                case field:
                    field = decorator.getInt();
                    break;
                case count:
                    itemIndexCount = decorator.getInt();
                    break;
                case selected:
                    isSelected = decorator.getBoolean();
                    break;
                case defaultSubtotal:
                    // Each subtotal attribute sets its own bit only when it reads as 1; for
                    // example defaultSubtotal=1 and sumSubtotal=1 set bits 1 and 2, giving 2 | 4 =
                    // 6.
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 1);
                    break;
                case sumSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 2);
                    break;
                case countASubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 3);
                    break;
                case avgSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 4);
                    break;
                case maxSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 5);
                    break;
                case minSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 6);
                    break;
                case productSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 7);
                    break;
                case countSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 8);
                    break;
                case stdDevSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 9);
                    break;
                case stdDevPSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 10);
                    break;
                case varSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 11);
                    break;
                case varPSubtotal:
                    subtotalFlags.applyFlag(decorator.getInt(), (short) 12);
                    break;
                }
            }
            RWReference reference = area.addReference(field, isSelected);
            reference.setItemIndexCount(itemIndexCount);
            // With no subtotal bit set the value is 0 and is stored as 1, which is bit 0;
            // writeApplyFlags tests only bits 1 to 12, so such a reference is written back with no
            // subtotal attributes.
            int subtotalValue = subtotalFlags.getValue();
            if(subtotalValue == 0)
                subtotalValue = 1;
            reference.setApplyFlags(subtotalValue);

            // Each x child hands its v value to setCacheIndex in document order; an x without v
            // passes nothing.
            for(Element x : decorator.childElements(Element.x))
            {
                for(Attribute attribute : decorator.attributes(Attribute.v))
                    reference.setCacheIndex(decorator.getInt());
            }
            // With assertions enabled, the count attribute must match what getItemIndexCount
            // reports after the x children are read, and after the loop the references count must
            // match the references the area holds.
            assert itemIndexCount == reference.getItemIndexCount();
        }

        assert expectedCount == area.getReferenceCount();
    }
    
    /**
     * Holds subtotal choices as bits of one int, bit n for subtotal n, from 1 for default through
     * 12 for varP in the order of the Attribute constants; readReferences and writeApplyFlags use
     * the same pairing.
     */
    private class SubtotalFlag
    {
        public SubtotalFlag(int initialFlag)
        {
            m_subtotalFlag = initialFlag;
        }
        
        /**
         * Sets bit flag only when enabled is exactly 1; 0 or any other value leaves the bits as
         * they are and never clears one already set.
         */
        public void applyFlag(int enabled, short flag)
        {
            if(enabled == 1)
                m_subtotalFlag |= 1 << flag;            
        }
        
        public int getValue()
        {
            return m_subtotalFlag;
        }
        
        public void clear()
        {
            m_subtotalFlag = 0;
        }
        
        /**
         * True when bit flag is set; for a stored value of 6, flags 1 and 2 apply and the others
         * do not.
         */
        public boolean appliesTo(short flag)
        {
            return (m_subtotalFlag & (1 << flag)) != 0;
        }
       
        private int m_subtotalFlag;
    }

    /**
     * Reads the attributes before any child, then hands only a references child to readReferences;
     * any other child element is passed over.
     */
    @Override
    protected RWPivotArea read(RWPivotArea area, ReaderDecorator<Element, Attribute> decorator,
            ReaderContext context) throws Throwable
    {
        readAttributes(area, decorator, context);

        for(Element element : decorator.childElements())
        {
            switch(element)
            {
            case references:
                readReferences(area, decorator);
                break;
            }
        }

        return area;
    }


    @Override
    protected void write(RWPivotArea area, WriterDecorator<Element, Attribute> decorator,
            WriterContext context) throws Throwable
    {
        // Attributes go out before references because they belong to the pivotArea start tag and
        // must come before any child element.
        decorator.startElement(Element.pivotArea);

        writeAttributes(area, decorator, context);
        writeReferences(area, decorator);

        decorator.finishElement();
    }


    /**
     * Where init gives a default, that value is passed as the third argument; dataOnly and
     * fieldPosition get none and are always written.
     */
    private void writeAttributes(RWPivotArea area,
            WriterDecorator<Element, Attribute> decorator, WriterContext context)
            throws IOException, XMLException
    {
        int field = area.getField();
        // A negative field writes no field attribute at all.
        if(field >= 0)
            decorator.writeAttribute(Attribute.field, field, -1);
        EnumAdapter type = context.getEnumAdapter(Types.ST_PivotAreaType.class, area.getType());
        // type is written only when it differs from normal, the value init assumes when the
        // attribute is absent.
        if(type.getEnumValue() != Types.ST_PivotAreaType.normal)
            decorator.writeAttribute(Attribute.type, type);
        decorator.writeAttribute(Attribute.dataOnly, area.isDataOnly());
        decorator.writeAttribute(Attribute.labelOnly, area.isLabelOnly(), false);
        decorator.writeAttribute(Attribute.grandRow, area.isRowGrandTotal(), false);
        decorator.writeAttribute(Attribute.grandCol, area.isColumnGrandTotal(), false);
        decorator.writeAttribute(Attribute.cacheIndex, area.isCacheIndex(), false);
        decorator.writeAttribute(Attribute.outline, area.isOutline(), true);
        decorator.writeAttribute(Attribute.offset, area.getOffset(), null);
        decorator.writeAttribute(Attribute.collapsedLevelsAreSubtotals, area.collapsedLevelsAreSubtotals(), false);
        EnumAdapter axis = context.getEnumAdapter(Types.ST_Axis.class, area.getAxis());
        if(axis.hasPublishedName())
            decorator.writeAttribute(Attribute.axis, axis);
        decorator.writeAttribute(Attribute.fieldPosition, area.getFieldPosition());
    }


    private void writeReferences(RWPivotArea area,
            WriterDecorator<Element, Attribute> decorator) throws IOException, XMLException
    {
        int referenceCount = area.getReferenceCount();
        // An area with no references gets no references element, so reading it back never reaches
        // readReferences.
        if(referenceCount > 0)
        {
            decorator.startElement(Element.references);
            decorator.writeAttribute(Attribute.count, referenceCount);
            for(int r = 0; r < referenceCount; ++r)
            {
                decorator.startElement(Element.reference);
                RWReference reference = area.getReference(r);

                int field = reference.getField();
                // A negative field is written as this fixed string instead of as the number
                // itself.
                if(field < 0)
                    decorator.writeAttribute(Attribute.field, "4294967294");
                else
                    decorator.writeAttribute(Attribute.field, field);

                int itemIndexCount = reference.getItemIndexCount();
                // count is always written and bounds the loop below, so one x child is emitted per
                // item index, each with the value from getCacheIndex.
                decorator.writeAttribute(Attribute.count, itemIndexCount);

                writeApplyFlags(reference.getApplyFlags(), decorator);                
                
                decorator.writeAttribute(Attribute.selected, reference.isSelected(), true);

                for(int x = 0; x < itemIndexCount; ++x)
                {
                    decorator.startElement(Element.x);
                    decorator.writeAttribute(Attribute.v, reference.getCacheIndex(x));
                    decorator.finishElement();
                }
                decorator.finishElement();
            }
            decorator.finishElement();
        }
    }

    /**
     * Rebuilds a SubtotalFlag from the stored int and writes a true attribute for each of bits 1
     * to 12 that is set; a stored 6 writes defaultSubtotal and sumSubtotal, and a stored 1 writes
     * nothing.
     */
    private void writeApplyFlags(int applyFlags, WriterDecorator<Element, Attribute> decorator)
        throws XMLException
    {
        // Local helper that pairs the rebuilt flags with the decorator so each bit test and
        // attribute write is one call.
        class ApplyFlagWriter
        {
            private final SubtotalFlag m_subtotalFlag;
            private final WriterDecorator<Element, Attribute> m_writer;
            
            public ApplyFlagWriter(SubtotalFlag subtotalFlag, WriterDecorator<Element, Attribute> writer)
            {
                m_subtotalFlag = subtotalFlag;
                m_writer = writer;
            }
            
            public void writeIfApplies(short flag, Attribute attribute) throws XMLException
            {
                if(m_subtotalFlag.appliesTo(flag) )
                m_writer.writeAttribute(attribute, true);
            }
        }
        ApplyFlagWriter writer = new ApplyFlagWriter(new SubtotalFlag(applyFlags), decorator);
        writer.writeIfApplies((short) 1, Attribute.defaultSubtotal);
        writer.writeIfApplies((short) 2, Attribute.sumSubtotal);
        writer.writeIfApplies((short) 3, Attribute.countASubtotal);
        writer.writeIfApplies((short) 4, Attribute.avgSubtotal);
        writer.writeIfApplies((short) 5, Attribute.maxSubtotal);
        writer.writeIfApplies((short) 6, Attribute.minSubtotal);
        writer.writeIfApplies((short) 7, Attribute.productSubtotal);
        writer.writeIfApplies((short) 8, Attribute.countSubtotal);
        writer.writeIfApplies((short) 9, Attribute.stdDevSubtotal);
        writer.writeIfApplies((short) 10, Attribute.stdDevPSubtotal);
        writer.writeIfApplies((short) 11, Attribute.varSubtotal);
        writer.writeIfApplies((short) 12, Attribute.varPSubtotal);
    }
}
