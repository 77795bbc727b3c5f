/*
 * Chart version of an image map element. It defines shared EElementType instances for the parts of
 * a chart, and addChild(EElementType) creates chart ImageMapElement children, so the
 * isXMLSupported override below also applies to elements added that way.
 */
package com.f1j.chart;

public class ImageMapElement extends com.f1j.impl.paint.ImageMapElement {
    public static final EElementType eChartMapElement = new EElementType("chartmap");
    public static final EElementType eChartElement = new EElementType("chart");
    public static final EElementType ePlotElement = new EElementType("plot");
    public static final EElementType eLegendElement = new EElementType("legend");
    public static final EElementType eLegendItemElement = new EElementType("legenditem");
    public static final EElementType eTitleElement = new EElementType("title");
    public static final EElementType eSeriesElement = new EElementType("series");
    public static final EElementType eDataPointElement = new EElementType("datapoint");
    public static final EElementType eAxesAreaElement = new EElementType("axes");
    public static final EElementType ePieElement = new EElementType("pie");
    public static final String eCenterValue = "center";
    public static final String eRadiusValue = "radius";

    public ImageMapElement(EElementType type) {
        super(type);
    }

    @Override
    public com.f1j.impl.paint.ImageMapElement addChild(EElementType type) {
        // Wraps the type in this subclass before delegating, so a child built from a type gets
        // chart behavior.
        return this.addChild(new ImageMapElement(type));
    }

    @Override
    public boolean isXMLSupported() {
        EElementType type = this.getType();
        // Comparison is by reference, so only the shared eAxesAreaElement and ePieElement
        // instances are excluded, not new instances with the same name.
        return type != eAxesAreaElement && type != ePieElement;
    }
}
