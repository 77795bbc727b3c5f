package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.CharBuffer;

/**
 * The delegate of a value axis: its scale gets as many divisions as labels fit along the axis,
 * and each label takes the size of its text.
 */
public class ValueAxisInfoDelegate extends AxisInfoDelegate {

    public ValueAxisInfoDelegate(AxisInfoBase axisInfoBase) {
        super(axisInfoBase);
    }

    /**
     * The scale starts with as many divisions as lines of label text fit along the axis, each with
     * the gap labels keep; while its labels still come closer than that gap, it takes fewer.
     */
    @Override
    void scaleForLayout(DC dc) {
        Scale scale = getScale();
        Painter painter = getPainter();

        final int minLabelGap = (m_axisInfoBase.m_bVerticalForTickLabels) ? painter.m_iY36 : painter.m_iX144;
        int axisLen = Math.max(0, m_axisInfoBase.getLength2D());
        int lineHeight = dc.twips2DeviceY(m_axisInfoBase.getFontHeight());

        int maxDivisions = Math.max(1, axisLen / Math.max(1, lineHeight + minLabelGap));
        while (true) {
            scale.scaleLinear(maxDivisions);
            scale.updateValues();
            if (maxDivisions == 1) {
                break;
            }

            initAndLayoutLabels(dc);
            if (m_axisInfoBase.getMainAxisLabelLevelInfo().getMinLabelGap() >= minLabelGap) {
                break;
            }
            // the scale may have taken fewer divisions than it was allowed
            maxDivisions = Math.max(1, Math.min(maxDivisions, scale.getMajorDivisionsForLayout()) - 1);
        }
    }

    /**
     * Value labels keep their orientation and do not wrap.
     */
    @Override
    void initTextStyleInfo(TextStyleInfo textStyleInfo) {
        MFTextStyle textStyle = textStyleInfo.getMFTextStyle();
        long drawFlags;

        if (textStyle.getOrientationType() != 0) {
            drawFlags = 8192L;
        } else if (m_axisInfoBase.m_bVerticalForTickLabels) {
            drawFlags = 33554432L;
        } else {
            drawFlags = 32768L;
        }

        textStyle.setWordWrap(false);
        textStyle.setTopLineAdjustment(textStyle.isOrientationRightAngle());
        textStyleInfo.setFlags(drawFlags, false);
    }

    /**
     * A label keeps its own size, up to half the plot across the axis.
     */
    @Override
    void sizeLabelMax(Rectangle cbr, Rectangle labelRect, int iOnX, int iMajorStep) {
        if (m_axisInfoBase.m_bVerticalForTickLabels) {
            cbr.width = Math.min(labelRect.width, getPlotInfo().halfWidth());
            cbr.height = labelRect.height;
        } else {
            cbr.width = labelRect.width;
            cbr.height = Math.min(labelRect.height, getPlotInfo().halfHeight());
        }

        // Never hand out an empty box.
        cbr.width = Math.max(1, cbr.width);
        cbr.height = Math.max(1, cbr.height);
    }

    /**
     * The text is measured in half the plot's width and a quarter of its height.
     */
    @Override
    void getLabelSize(DC dc, Rectangle labelSize, int iOnX, int iMajorStep, TextStyleInfo textStyleInfo,
            CharBuffer labelText) {
        labelSize.width = getPlotInfo().halfWidth();
        labelSize.height = getPlotInfo().quarterHeight();

        textStyleInfo.size(dc, labelSize, labelText, false);
    }

    @Override
    String getSelectedTip() {
        return getPainter().getRscString(1073741847);
    }
}
