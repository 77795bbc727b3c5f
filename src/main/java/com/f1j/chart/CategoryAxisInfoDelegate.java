/*
 * Computes category-axis geometry for AxisInfoDelegate. It converts category positions to pixels
 * along the axis segment, chooses a label step so the labels keep a minimum gap, picks text flags
 * by orientation, and sizes label boxes. scaleForLayout repeats scaling and label layout until the
 * gap fits. During that loop it may raise m_mustDropLabelsToFit, which sizeLabelMax reads to give
 * each label its largest box.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Segment;
import com.f1j.util.CharBuffer;

public class CategoryAxisInfoDelegate extends AxisInfoDelegate {
    /**
     * True only inside scaleForLayout after the first failed fit; it is reset in the finally
     * block.
     */
    private boolean m_mustDropLabelsToFit = false;

    public CategoryAxisInfoDelegate(AxisInfoBase axisInfoBase) {
        super(axisInfoBase);
    }

    @Override
    int adjustInsetsForVertical(int iSize) {
        // Category axes add no vertical inset, whatever the size.
        return 0;
    }

    int getLengthOfDivisions2D(double dOnX, int step) {
        // The absolute value keeps lengths positive on reversed axes, where positions decrease.
        return Math.abs(getPointOfDivision2D(dOnX + step) - getPointOfDivision2D(dOnX));
    }

    int getPointOfDivision2D(double dOnX) {
        Segment segAxis = getSegment();

        int majorDivisions = getScale().getMajorDivisionsForLayout();
        // Rounded to the nearest pixel; for example, length 500 and 4 divisions put category 1 at
        // (500 + 2)/4 = 125.
        int iPos = (int) ((dOnX*m_axisInfoBase.getLength2D() + majorDivisions/2)/majorDivisions);

        if (m_axisInfoBase.m_bVerticalForTickLabels) {
            int iTop = segAxis.y1;
            int iBottom = segAxis.y2;

            // A vertical axis counts up from the bottom unless reversed; a horizontal axis counts
            // from the left unless reversed.
            return (m_axisInfoBase.m_bReversed) ? iTop + iPos : iBottom - iPos;
        } else {
            int iLeft = segAxis.x1;
            int iRight = segAxis.x2;

            return (m_axisInfoBase.m_bReversed) ? iRight - iPos : iLeft + iPos;
        }
    }

    @Override
    void scaleForLayout(DC dc) {
        Scale scale = getScale();
        Painter painter = getPainter();

        final int minLabelGap = (m_axisInfoBase.m_bVerticalForTickLabels) ? painter.m_iY36 : painter.m_iX144;

        int step = 1;
        // Estimates a starting step from how many gaps of minLabelGap fit on the axis. For
        // example, 100 labels on 1000 pixels with a gap of 144 give 1000/144 + 1 = 7 slots, so the
        // step is ceil(100/7) = 15, bounded to 1..31999.
        if (scale.doOptimizeLabelFrequency()) {
            scale.scaleLinear(step);

            int axisLen = Math.max(0, m_axisInfoBase.getLength2D());
            int labelCount = scale.getLabelCountForLayout();

            step = com.f1j.math.Math.bound(1, (int) Math.ceil(labelCount / (double) (axisLen / minLabelGap + 1)), 31999);
        }

        boolean first = true;
        try {
            // The loop ends only when the labels meet the minimum gap. The first failure retries
            // at the same step with the largest label boxes; every later failure widens the step
            // by one.
            while (true) {
                scale.scaleLinear(step);
                scale.updateValues();

                initAndLayoutLabels(dc);

                int labelGap = m_axisInfoBase.getMainAxisLabelLevelInfo().getMinLabelGap();

                if (labelGap >= minLabelGap) {
                    break;
                } else if (first) {
                    // Consider that the label specifiers are creating a bundle of labels at
                    // the designated intervals and see if they will fit.
                    first = false;
                    m_mustDropLabelsToFit = true;
                } else {
                    step++;
                }
            } // while forever
        } finally {
            // The flag is reset even if scaling or label layout throws, so later sizing is not
            // affected.
            m_mustDropLabelsToFit = false;
        }
    }

    @Override
    void initTextStyleInfo(TextStyleInfo textStyleInfo) {
        MFTextStyle textStyle = textStyleInfo.getMFTextStyle();

        int orientationType = textStyle.getOrientationType();
        long drawFlags;
        boolean autoRotate = true;

        // Orientation types 1 to 3 share one set of flags; any type outside 0 to 3 also turns auto
        // rotation off.
        if (m_axisInfoBase.m_bVerticalForTickLabels) {
            switch (orientationType) {
                case 0:
                    drawFlags = 33554432L;
                    break;

                case 1:
                case 2:
                case 3:
                    drawFlags = 8192L;
                    break;

                default:
                    drawFlags = 8192L;
                    autoRotate = false;
                    break;
                }
        } else {
            switch (orientationType) {
                case 0:
                    drawFlags = 32768L;
                    break;

                case 1:
                case 2:
                case 3:
                    drawFlags = 16777216L;
                    break;

                default:
                    drawFlags = 8192L;
                    autoRotate = false;
                    break;
                }
            }

        boolean rightAngleOrientation = textStyle.isOrientationRightAngle();
        // Non-right-angle text never wraps; right-angle text wraps only when auto word wrap is on,
        // and otherwise keeps its current setting.
        if (!rightAngleOrientation || m_axisInfoBase.getLabels().isAutoWordWrap()) {
            textStyle.setWordWrap(rightAngleOrientation);
        }

        textStyle.setTopLineAdjustment(rightAngleOrientation);
        textStyleInfo.setFlags(drawFlags, autoRotate);
    }

    @Override
    void sizeLabelMax(Rectangle cbr, Rectangle labelRect, int iOnX, int iMajorStep) {
        int dimension = getLengthOfDivisions2D(iOnX, iMajorStep);

        int width;
        int height;

        if (m_axisInfoBase.m_bVerticalForTickLabels) {
            // A vertical-axis label is one division tall. Its width is half the plot when labels
            // must drop or overflow the division; otherwise it is clamped between a quarter and
            // half the plot. For example, a 50-pixel label with quarter 100 and half 200 gets 100.
            if (m_mustDropLabelsToFit || labelRect.height > dimension) {
                width = getPlotInfo().halfWidth();
            } else {
                width = Math.min(Math.max(labelRect.width, getPlotInfo().quarterWidth()), getPlotInfo().halfWidth());
            }
            height = dimension;
        } else {
            width = dimension;
            if (m_mustDropLabelsToFit || labelRect.width > dimension) {
                height = getPlotInfo().halfHeight();
            } else {
                height = Math.min(Math.max(labelRect.height, getPlotInfo().quarterHeight()), getPlotInfo().halfHeight());
            }
        }

        // The box is never smaller than 1 by 1, even for empty divisions or plots.
        cbr.width = Math.max(1, width);
        cbr.height = Math.max(1, height);
    }

    @Override
    void getLabelSize(DC dc, Rectangle labelSize, int iOnX, int iMajorStep, TextStyleInfo textStyleInfo,
            CharBuffer labelText) {
        // Labels are measured in a box that is one division long along the axis and a quarter of
        // the plot across it.
        labelSize.width = (m_axisInfoBase.m_bVerticalForTickLabels) ? getPlotInfo().quarterWidth()
            : getLengthOfDivisions2D(iOnX, iMajorStep);

        labelSize.height = (m_axisInfoBase.m_bVerticalForTickLabels) ? getLengthOfDivisions2D(iOnX, iMajorStep)
            : getPlotInfo().quarterHeight();

        textStyleInfo.size(dc, labelSize, labelText, false);
    }

    @Override
    String getSelectedTip() {
        int strNumber;

        Scale scale = getScale();
        // The tooltip resource depends only on the scale type: 0, 3, or any other.
        switch (scale.getType())
            {
            case 0:
                strNumber = 1073741846;
                break;

            case 3:
                strNumber = 1073741848;
                break;

            default:
                strNumber = 1073741849;
                break;
            }

        return getPainter().getRscString(strNumber);
    }
}
