/*
 * Reads and writes the chart reference inside a SpreadsheetML drawing graphic, where the chart
 * element carries only an r_id naming a related part that holds the chart itself. Reading resolves
 * that id through the reader context and hands the part to a ChartRW built from the chart's
 * palette source. Writing registers the chart as a related part and writes the id that the context
 * returns. Both directions obtain the chart from the graphic's makeChart.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.chart.RWChart;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.dml.AbstractDmlRW;
import com.f1j.ooxml.office.dml.chart.ChartRW;
import com.f1j.ss.RWChartGraphic;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.NamespaceMap;

/**
 * Reader/writer for SpreadsheetML chart graphics, which are DrawingML drawings plus chart reference.
 */
public class ChartGraphicRW extends AbstractDmlRW<RWChartGraphic, RWChartGraphic, ChartGraphicRW.Element, ChartGraphicRW.Attribute> {
    /**
     * Enumeration of all SpreadsheetML chart elements.
     */
    public enum Element {
            c_chart
    }

    /**
     * Enumeration of all SpreadsheetML chart attributes.
     */
    public enum Attribute {
        r_id
    }

    /**
     * The c and r prefixes match the leading parts of the Element and Attribute constant names.
     */
    public static final NamespaceMap s_namespaceMap;

    static {
        s_namespaceMap = new NamespaceMap()
            .add( "c", "http://schemas.openxmlformats.org/drawingml/2006/chart" )
            .add( "r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
    }

    ///////////////     Construction    ///////////////

    public ChartGraphicRW() {
        super( s_namespaceMap, Element.class, Attribute.class );
    }

    ///////////////     Reading    ///////////////

    @Override
    protected RWChartGraphic read(RWChartGraphic graphic, com.f1j.ooxml.office.dml.ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable {
        assert graphic != null;
        // Child elements other than c_chart fall through the switch and are skipped.
        for( Element element : reader.childElements() ) {
            switch( element ) {
                case c_chart:
                    RWChart chart = graphic.makeChart();
                    // Each chart element gets a fresh ChartRW built from that chart's palette
                    // source.
                    ChartRW chartRW = new ChartRW( chart.getPaletteSource() );
                    String chartId = null;
                    for( Attribute attr : reader.attributes() ) {
                        switch( attr ) {
                            case r_id:              
                                chartId = reader.getText();
                                break;
                            default:                // Ignore unsupported/unknown attributes
                                break;
                        }
                    }
                    // A chart element without r_id can't be resolved to its part, so the file is
                    // rejected.
                    if( null == chartId )
                        throw new InvalidFileException();
                    chartRW.read( chart, context.getRelatedContext( chartId ) );
                    break;
            }
        }
        return graphic;
    }

    ///////////////     Writing    ///////////////

    @Override
    protected void write(RWChartGraphic graphic, com.f1j.ooxml.office.dml.WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable {
        RWChart chart = graphic.makeChart();
        ChartRW rw = new ChartRW( chart.getPaletteSource() );
        // Construct the chart relationship and write its id.
        writer.startElement( Element.c_chart, s_namespaceMap );
        // The target path is built from the graphic's chart number, so number 3 gives
        // ../charts/chart3.xml; the returned id is the relationship id written as r_id next.
        String id = context.addRelatedWrite( rw, chart, Constants.RELATIONSHIP_CHART, "../charts/chart" + graphic.getChartNumber() + ".xml" );  //$NON-NLS-1$  //$NON-NLS-2$
        writer.writeAttribute( Attribute.r_id, id );
        // Finish the chart element.
        writer.finishElement();
    }
}
