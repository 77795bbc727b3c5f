package com.f1j.chart;

/**
 * The style of a data label: its own text, or the automatic text built from the point.
 */
public interface DataLabelStyle {

    String getText();

    /**
     * Returns true if the label shows the automatic text.
     */
    boolean isAutoText();

    /**
     * Sets the text that the label shows instead of its automatic text; with bAuto, the label
     * goes back to its automatic text.
     */
    void setText(String text, boolean bAuto);

    void setType(short type);
}
