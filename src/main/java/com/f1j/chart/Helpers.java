/*
 * Central store of chart constants and static checks. Public fields hold property defaults,
 * inclusive Min/Max ranges, enumeration codes and default palette indices. The check methods
 * return whether a value lies in an allowed range, and each Bounds variant passes the value and
 * its range to Math.bound instead. For 3D charts the elevation and rotation ranges depend on the
 * chart type: get3DElevationLimit and get3DRotationLimit supply them, and a rotation range may
 * wrap through 0. Automatic series styling cycles the series index through private tables of
 * marker styles and palette indices, and initLimit and getCheckedLimit seed and finish running
 * minimum or maximum values.
 */
package com.f1j.chart;

import com.obvivio.util.Debug;
import com.f1j.mvc.MouseConstants;

public class Helpers extends com.f1j.util.Helpers implements Constants, MouseConstants {
    /**
     * Each debug switch here is the literal false except s_bDebugDrawFramework, which takes its
     * value from Debug.s_bIsDebugging.
     */
    public static final boolean s_bDebugImageMap = false;
    public static final boolean s_bDebugFrameRect = false;
    public static final boolean s_bDebugJavaCharts = false;
    public static final boolean s_bDebugTruePerspective = false;
    public static final boolean s_bDebugDrawFramework = Debug.s_bIsDebugging;
    /**
     * Defaults for unset properties; each 3D default lies inside its k3D Min/Max range below, e.g.
     * depth ratio 100 within 20..2000 and rotation 20 within the 0..44 part of the wrapping range.
     */
    public static final int kDefault3DDepthRatio = 100;
    public static final int kDefault3DDistance = 30;
    public static final int kDefault3DElevation = 15;
    public static final int kDefault3DHeightRatio = 100;
    public static final int kDefault3DNumSides = 4;
    public static final int kDefault3DRotation = 20;
    public static final int kDefault3DTopRatio = 100;
    public static final int kDefault3DZGapRatio = 100;
    public static final int kDefaultAxisLengthRatio = 1;
    public static final int kDefaultBarGapRatio = 0;
    public static final int kDefaultTimeUnitInterval = 1;
    public static final int kDefaultBOPSplitPosition = 2;
    public static final int kDefaultBOPSplitPercent = 33;
    public static final int kDefaultBOPSplitValue = 0;
    public static final int kDefaultBOPSizePercent = 75;
    public static final int kDefaultBOPGapRatio = 100;
    public static final int kDefaultBubbleSize = 100;
    public static final int kDefaultCategoryFrequency = 1;
    public static final int kDefaultDoughnutHole = 50;
    /**
     * kDefaultDPExplosion is -1, which equals kDPExplosionMin, so the default still passes
     * checkDataPointExplosion.
     */
    public static final int kDefaultDPExplosion = -1;
    public static final int kDefaultFixedPieWidth = -1;
    public static final int kDefaultFontColorIndex = -1;
    public static final int kDefaultFontHeight = -1;
    public static final int kDefaultMarkerSize = 100;
    public static final int kDefaultMaxPieShrinkPercent = 35;
    public static final int kDefaultPenWeight = 0;
    public static final int kDefaultPlotExplosion = 0;
    public static final int kDefaultReduceFontHeight = -1;
    public static final int kDefaultScaleIntersection = 0;
    public static final int kDefaultScaleCatIntersection = 1;
    public static final int kDefaultStartAngle = 0;
    public static final int kDefaultTeeTopSize = 100;
    public static final int kDefaultTrendLineForecast = 0;
    public static final int kDefaultTrendLineOrder = 2;
    public static final int kDefaultTrendLinePeriod = 2;
    public static final int kDefaultXGapRatio = 100;
    public static final int kDefaultYAxisCount = 1;
    public static final int kDefaultYAxisIndex = 0;
    public static final float kDefaultOpacity = 1.0F;
    public static final int kExcel2007DefaultLineColor = 0;
    public static final int kExcel2007DefaultMajorGridLineColor = 8421504;
    public static final int kExcel2007DefaultMinorGridLineColor = 12632256;
    public static final int kExcel2007DefaultAxisLineColor = 8421504;
    public static final int kExcel2007DefaultChartLineColor = 8421504;
    public static final int kExcel2007DefaultLineWidth = 15;
    /**
     * Inclusive Min/Max pairs. Most check methods below repeat these numbers as literals rather
     * than reading the constants, so editing a pair here leaves the matching check unchanged; both
     * must be changed together.
     */
    public static final int k3DDepthRatioMin = 20;
    public static final int k3DDepthRatioMax = 2000;
    public static final int k3DDistanceMin = 0;
    public static final int k3DDistanceMax = 100;
    public static final int k3DHeightRatioMin = 5;
    public static final int k3DHeightRatioMax = 500;
    public static final int k3DZGapRatioMin = 0;
    public static final int k3DZGapRatioMax = 500;
    public static final int k3DNumSidesMin = 2;
    public static final int k3DNumSidesMax = 360;
    public static final int k3DTopRatioMin = 1;
    public static final int k3DTopRatioMax = 100;
    public static final int kAxisLengthRatioMin = 1;
    public static final int kAxisLengthRatioMax = 100;
    public static final int kCategoryFrequencyMin = 1;
    public static final int kCategoryFrequencyMax = 31999;
    public static final int kTimeUnitIntervalMin = 1;
    public static final int kTimeUnitIntervalMax = 31999;
    public static final int kBOPSplitPositionMin = 0;
    public static final int kBOPSplitPositionMax = 32000;
    public static final int kBOPSplitPercentMin = 0;
    public static final int kBOPSplitPercentMax = 100;
    public static final int kBOPSizePercentMin = 5;
    public static final int kBOPSizePercentMax = 200;
    public static final int kBOPGapRatioMin = 0;
    public static final int kBOPGapRatioMax = 200;
    public static final int kStartAngleMin = 0;
    public static final int kStartAngleMax = 360;
    public static final int kBarGapRatioMin = -100;
    public static final int kBarGapRatioMax = 100;
    public static final int kBubbleSizeMin = 0;
    public static final int kBubbleSizeMax = 300;
    public static final int kDPExplosionMin = -1;
    public static final int kDPExplosionMax = 32767;
    public static final int kDoughnutHoleMin = 10;
    public static final int kDoughnutHoleMax = 90;
    public static final int kMarkerSizeTwipsMin = 40;
    public static final int kMarkerSizeTwipsMax = 1440;
    public static final int kOrientationMin = -90;
    public static final int kOrientationMax = 92;
    public static final int kPenWeightTwipsMin = 0;
    public static final int kPenWeightTwipsMax = 1440;
    public static final int kPrintScaleMin = 10;
    public static final int kPrintScaleMax = 400;
    public static final int kPlotExplosionMin = 0;
    public static final int kPlotExplosionMax = 1000;
    public static final int kTrendLineForecastMin = 0;
    public static final int kTrendLineOrderMin = 2;
    public static final int kTrendLineOrderMax = 6;
    public static final int kTrendLinePeriodMin = 2;
    /**
     * Integer.MAX_VALUE leaves the trend line period with no practical upper limit.
     */
    public static final int kTrendLinePeriodMax = Integer.MAX_VALUE;
    public static final int kValueScaleDivsMin = 1;
    public static final int kValueScaleDivsMax = 500;
    public static final int kViewScaleMin = 10;
    public static final int kViewScaleMax = 400;
    public static final int kYAxisCountMin = 1;
    public static final int kYAxisCountMax = 100;
    public static final int kYAxisIndexMin = 0;
    public static final int kYAxisIndexMax = 99;
    public static final int kXGapRatioMin = 0;
    public static final int kXGapRatioMax = 500;
    public static final int kMaxPieShrinkPercentMin = 0;
    public static final int kMaxPieShrinkPercentMax = 100;
    public static final int kMaxSeriesSimulated = 100;
    public static final int kMaxDataPointsPerSeriesSimulated = 100;
    public static final int kMaxSeries = 255;
    public static final int kMaxDataPointsPerSeries2D = 32000;
    public static final int kMaxDataPointsPerSeries3D = 4000;
    public static final int kMaxDataPointsTotal = 256000;
    public static final int kMaxTextCharacters = 255;
    public static final short kValueScaleMinAutoDivs = 1;
    public static final short kValueScaleMaxAutoDivs = 10;
    public static final short kModelUnits4000 = 4000;
    public static final short kModelUnits1000 = 1000;
    /**
     * Codes within each e-prefixed group run consecutively from 0. checkMarkerStyle accepts 0..11,
     * covering every eMarker code, while checkDataLabelPosition stops at 9, so
     * eDataLabelPositionMoved (10) and eDataLabelPositionStacked (11) fail that check.
     */
    public static final short eLegendTypeSeries = 0;
    public static final short eLegendTypeDataPoint = 1;
    public static final short eLegendTypeSurface = 2;
    public static final short eLegendTypeTrendLine = 3;
    public static final short eLegendTypeAxisLine = 4;
    public static final short ePivotFieldCategory = 0;
    public static final short ePivotFieldData = 1;
    public static final short ePivotFieldPage = 2;
    public static final short ePivotFieldSeries = 3;
    public static final short eDataValidateNone = 0;
    public static final short eDataValidateValid = 1;
    public static final short eDataValidateOverMax = 2;
    public static final short eMarkerNone = 0;
    public static final short eMarkerSquare = 1;
    public static final short eMarkerDiamond = 2;
    public static final short eMarkerTriangle = 3;
    public static final short eMarkerX = 4;
    public static final short eMarkerStar = 5;
    public static final short eMarkerDowJonesClose = 6;
    public static final short eMarkerStdDeviation = 7;
    public static final short eMarkerCircle = 8;
    public static final short eMarkerPlus = 9;
    public static final short eMarkerDownTriangle = 10;
    public static final short eMarkerDowJonesOpen = 11;
    public static final short eDataLabelPositionDefault = 0;
    public static final short eDataLabelPositionOutside = 1;
    public static final short eDataLabelPositionInside = 2;
    public static final short eDataLabelPositionCenter = 3;
    public static final short eDataLabelPositionAxis = 4;
    public static final short eDataLabelPositionAbove = 5;
    public static final short eDataLabelPositionBelow = 6;
    public static final short eDataLabelPositionLeft = 7;
    public static final short eDataLabelPositionRight = 8;
    public static final short eDataLabelPositionAuto = 9;
    public static final short eDataLabelPositionMoved = 10;
    public static final short eDataLabelPositionStacked = 11;
    public static final int kSelectionDefaultIndex = -1;
    /**
     * Mask values are distinct bits (1, 2, 4), so several can be ORed into one int and each tested
     * with &.
     */
    static final int eUpdateGUIMaskCheckSelection = 1;
    static final int eUpdateGUIMaskPaintSelection = 2;
    static final int eUpdateGUIMaskFromCheckEvent = 4;
    static final int kLegendItemMaxWeight = 45;
    static final short kSelectionHandleOffset = 2;
    static final short kSelectionHandleSize = 5;
    static final short eSelectionModeAPI = 0;
    static final short eSelectionModeTips = 1;
    static final short eSelectionModeGUI = 2;
    /**
     * Private ranges that get3DElevationLimit and get3DRotationLimit repeat as literals. In the
     * RightAngle pair Min is above Max, which marks a range that wraps through 0: 315..360, then
     * 0..44.
     */
    private static final int k3DPieElevationMin = 10;
    private static final int k3DPieElevationMax = 80;
    private static final int k3DAxesElevationMin = -90;
    private static final int k3DAxesElevationMax = 90;
    private static final int k3DAxesRotationRightAngleMin = 315;
    private static final int k3DAxesRotationRightAngleMax = 44;
    private static final int k3DAxesRotationMin = 0;
    private static final int k3DAxesRotationMax = 360;
    private static final int k3DBarRotationMin = 0;
    private static final int k3DBarRotationMax = 44;
    public static final int kDownBarsAutoForeColor = 64;
    public static final int kDownBarsAutoBackColor = 65;
    public static final int kFloorAutoForeColor = 23;
    public static final int kFloorAutoBackColor = 9;
    public static final int kPlotDefaultForeColor = 22;
    public static final int kPlotDefaultBackColor = 8;
    public static final int kPlotDefaultLineColor = 23;
    public static final int kPlotDefaultLineWeight = 15;
    public static final int kPivotFieldLineColor = 12;
    public static final int kPivotFieldFontColor = 23;
    public static final int kPivotFieldLineWeight = 30;
    /**
     * -1 is the value getMarkerAutoBackground returns for marker styles that get no fill color.
     */
    public static final int kMarkerNoColor = -1;
    public static final int kAxisLineAutoLineWidth = 15;
    public static final int kAxisLineAutoLineColor = 64;
    public static final int kTrendLineAutoLineWidth = 30;
    public static final int kTrendLineAutoLineColor = 64;
    public static final int kSeriesAutoLineWidth = 15;
    public static final int kSeriesAutoBackColor = 9;

    /**
     * All members are static, so an instance carries no state.
     */
    public Helpers() {
    }

    public static boolean checkAxisLengthRatio(int ratio) {
        return ratio >= 1 && ratio <= 100;
    }

    /**
     * Both arguments must pass: a time unit in 0..7 and an interval in 1..31999. One bad value
     * fails the pair.
     */
    public static boolean checkTimeUnitAndInterval(short timeUnit, int interval) {
        return timeUnit >= 0 && timeUnit <= 7 && interval >= 1 && interval <= 31999;
    }

    public static boolean checkCategoryScaleValue(int value) {
        return value >= 1 && value <= 31999;
    }

    public static boolean checkChartType(short chartType) {
        return chartType >= 0 && chartType <= 10;
    }

    public static boolean checkChartWizard(int flags) {
        return flags >= 0 && flags <= 268435455;
    }

    public static boolean checkEmptyValuesType(short type) {
        return type >= 0 && type <= 2;
    }

    public static boolean checkErrorBarType(short type) {
        return type >= 1 && type <= 4;
    }

    public static boolean checkErrorBarSource(short source) {
        return source >= 1 && source <= 3;
    }

    /**
     * Upper and lower bounds are both 0, so only file type 0 is accepted.
     */
    public static boolean checkFileType(short fileType) {
        return fileType >= 0 && fileType <= 0;
    }

    public static boolean checkHorizontalAlignment(short alignment) {
        return alignment >= 1 && alignment <= 7;
    }

    public static boolean checkVerticalAlignment(short alignment) {
        return alignment >= 0 && alignment <= 4;
    }

    /**
     * Accepts 0..9 except 7, so 6 and 8 pass while 7 fails.
     */
    public static boolean checkLegendPlacement(short placement) {
        return placement >= 0 && placement <= 9 && placement != 7;
    }

    public static boolean checkBarGapRatio(int ratio) {
        return ratio >= -100 && ratio <= 100;
    }

    public static boolean checkBOPSplitType(short splitType) {
        return splitType >= 0 && splitType <= 3;
    }

    public static boolean checkBOPSplitPosition(int position) {
        return position >= 0 && position <= 32000;
    }

    public static boolean checkBOPSplitPercent(int percent) {
        return percent >= 0 && percent <= 100;
    }

    public static boolean checkBOPSizePercent(int percent) {
        return percent >= 5 && percent <= 200;
    }

    public static boolean checkBOPGapRatio(int ratio) {
        return ratio >= 0 && ratio <= 200;
    }

    public static boolean checkBubbleSize(int size) {
        return size >= 0 && size <= 300;
    }

    public static boolean checkDataLabelPosition(short position) {
        return position >= 0 && position <= 9;
    }

    public static boolean checkDataLabelType(int type) {
        return type >= 0 && type <= 31;
    }

    public static boolean checkDataPointExplosion(int explosion) {
        return explosion >= -1 && explosion <= 32767;
    }

    public static boolean checkDepthRatio(int ratio) {
        return ratio >= 20 && ratio <= 2000;
    }

    public static boolean checkDistance(int distance) {
        return distance >= 0 && distance <= 100;
    }

    /**
     * Unlike checkDistance, this returns a number: the distance and the limits 0 and 100 go to
     * Math.bound.
     */
    public static int checkDistanceBounds(int distance) {
        return com.f1j.math.Math.bound(0, distance, 100);
    }

    public static boolean checkDoughnutPercent(int percent) {
        return percent >= 10 && percent <= 90;
    }

    /**
     * Limits come from get3DElevationLimit for the given chart type. For example, chart type 6
     * allows 10..80, so elevation 5 fails there but passes for a type using -90..90.
     */
    public static boolean checkElevation(int elevation, short chartType) {
        return elevation >= get3DElevationLimit(true, chartType) && elevation <= get3DElevationLimit(false, chartType);
    }

    /**
     * Same type-dependent limits as checkElevation, handed to Math.bound instead of compared.
     */
    public static int checkElevationBounds(int elevation, short chartType) {
        return com.f1j.math.Math.bound(get3DElevationLimit(true, chartType), elevation, get3DElevationLimit(false, chartType));
    }

    public static boolean checkExplosion(int explosion) {
        return explosion >= 0 && explosion <= 1000;
    }

    public static boolean checkHeightRatio(int ratio) {
        return ratio >= 5 && ratio <= 500;
    }

    public static int checkHeightRatioBounds(int ratio) {
        return com.f1j.math.Math.bound(5, ratio, 500);
    }

    public static boolean checkLineWeight(int weight) {
        return weight >= 0 && weight <= 1440;
    }

    public static boolean checkMarkerSize(int size) {
        return size >= 40 && size <= 1440;
    }

    public static boolean checkMarkerStyle(short style) {
        return style >= 0 && style <= 11;
    }

    public static boolean checkNumSides(int numSides) {
        return numSides >= 2 && numSides <= 360;
    }

    public static boolean checkPrintScale(int scale) {
        return scale >= 10 && scale <= 400;
    }

    public static boolean checkPrintSize(int size) {
        return size >= 1 && size <= 3;
    }

    /**
     * When min > max the range wraps, so two intervals are accepted. For example, with the default
     * limits 315 and 44, rotation 350 passes (315..360), 30 passes (0..44) and 100 fails both.
     */
    public static boolean checkRotation(int rotation, short chartType, boolean freeRotation) {
        int min = get3DRotationLimit(true, chartType, freeRotation);
        int max = get3DRotationLimit(false, chartType, freeRotation);
        if (min > max) {
            // the allowed range wraps around 360 degrees
            return rotation >= min && rotation <= 360 || rotation >= 0 && rotation <= max;
        } else {
            return rotation >= min && rotation <= max;
        }
    }

    /**
     * Chooses which end of a wrapping range to bound toward: rotations 0..180 use 0..max and
     * everything else uses min..360. With limits 315 and 44, rotation 100 is passed to bound with
     * 0..44 and rotation 200 with 315..360. Negative or above-360 inputs take the second branch.
     */
    public static int checkRotationBounds(int rotation, short chartType, boolean freeRotation) {
        int min = get3DRotationLimit(true, chartType, freeRotation);
        int max = get3DRotationLimit(false, chartType, freeRotation);
        int bounded;
        if (min > max) {
            // 180 splits the gap between max and min, so values past max go toward max and values
            // below min go toward min.
            if (rotation >= 0 && rotation <= 180) {
                bounded = com.f1j.math.Math.bound(0, rotation, max);
            } else {
                bounded = com.f1j.math.Math.bound(min, rotation, 360);
            }
        } else {
            bounded = com.f1j.math.Math.bound(min, rotation, max);
        }

        return bounded;
    }

    public static boolean checkScaleType(short scaleType) {
        return scaleType >= 0 && scaleType <= 2;
    }

    public static boolean checkSelectionType(short selectionType) {
        return selectionType >= 0 && selectionType <= 23;
    }

    public static boolean checkSeriesYAxisIndex(int index) {
        return index >= 0 && index <= 99;
    }

    public static boolean checkStartAngle(int angle) {
        return angle >= 0 && angle <= 360;
    }

    public static boolean checkOrientation(int orientation) {
        return orientation >= -90 && orientation <= 92;
    }

    public static boolean checkTickLabelPosition(short position) {
        return position >= 0 && position <= 3;
    }

    public static boolean checkTickStyle(short style) {
        return style >= 0 && style <= 3;
    }

    public static boolean checkTopRatio(int ratio) {
        return ratio >= 1 && ratio <= 100;
    }

    /**
     * Only a lower limit is checked; NaN fails, because any comparison with NaN is false.
     */
    public static boolean checkTrendLineForecast(double forecast) {
        return forecast >= (double)0.0F;
    }

    public static boolean checkTrendLineOrder(int order) {
        return order >= 2 && order <= 6;
    }

    public static boolean checkTrendLineType(short type) {
        // -1 is accepted alongside 0..4.
        return type >= -1 && type <= 4;
    }

    public static boolean checkValidCombinationType(short type) {
        // Equivalent to the range 0..3.
        return type == 0 || type == 1 || type == 2 || type == 3;
    }

    public static boolean checkValueScaleDivisions(int divisions) {
        return divisions >= 1 && divisions <= 500;
    }

    public static boolean checkViewScale(int scale) {
        return scale >= 10 && scale <= 400;
    }

    public static boolean checkXGapRatio(int ratio) {
        return ratio >= 0 && ratio <= 500;
    }

    public static boolean checkZGapRatio(int ratio) {
        return ratio >= 0 && ratio <= 500;
    }

    public static boolean checkYAxisCount(int count) {
        return count >= 1 && count <= 100;
    }

    /**
     * Type 4 reuses its own rotation limits (0..44), type 6 has 10..80, matching the private
     * k3DPieElevation constants, and every other type gets -90..90.
     */
    public static int get3DElevationLimit(boolean min, short chartType) {
        int limit;
        switch (chartType) {
            case 4:
                // freeRotation is passed as false here, but get3DRotationLimit ignores it for type
                // 4 anyway.
                limit = get3DRotationLimit(min, chartType, false);
                break;
            case 6:
                limit = min ? 10 : 80;
                break;
            default:
                limit = min ? -90 : 90;
        }

        return limit;
    }

    /**
     * freeRotation only matters in the default branch. Types 4 (0..44) and 6 (0..360) have fixed
     * ranges, while other types get 0..360 when free or the wrapping 315..44 range when not.
     */
    public static int get3DRotationLimit(boolean min, short chartType, boolean freeRotation) {
        int limit;
        switch (chartType) {
            case 4:
                limit = min ? 0 : 44;
                break;
            case 6:
                limit = min ? 0 : 360;
                break;
            default:
                if (freeRotation) {
                    limit = min ? 0 : 360;
                } else {
                    // min (315) > max (44) signals a wrapping range to checkRotation and
                    // checkRotationBounds.
                    limit = min ? 315 : 44;
                }
        }

        return limit;
    }

    /**
     * Marker styles 4, 5 and 9 (eMarkerX, eMarkerStar, eMarkerPlus) get -1 (kMarkerNoColor) as
     * background, and the rest use the series line color. For example, series 3 maps to style 4
     * and gets -1, and series 0 maps to style 2 and gets line color entry 0.
     */
    public static int getMarkerAutoBackground(int seriesIndex) {
        int background;
        switch (getMarkerAutoStyle(seriesIndex)) {
            case 4:
            case 5:
            case 9:
                background = -1;
                break;
            default:
                background = getSeriesAutoPaletteIndex(seriesIndex, true);
        }

        return background;
    }

    public static int getMarkerAutoForeground(int seriesIndex) {
        return getSeriesAutoPaletteIndex(seriesIndex, true);
    }

    public static int getMarkerAutoSize() {
        return 100;
    }

    /**
     * The series index cycles through the 9-entry style table: series 9 repeats series 0 and
     * series 10 gets style 1. A negative index gives a negative remainder, and the array access
     * then throws.
     */
    public static short getMarkerAutoStyle(int seriesIndex) {
        return (short)kMarkerAutoStyles[seriesIndex % kMarkerAutoStyles.length];
    }

    public static LineStyle getSeriesAutoLineStyle(int seriesIndex) {
        LineStyle style = new LineStyle();
        // The width argument 15 equals kSeriesAutoLineWidth, and the color comes from the line
        // table, not the fore table.
        style.set(1, getSeriesAutoPaletteIndex(seriesIndex, true), 15, true);
        return style;
    }

    /**
     * The two tables differ in length (56 fore, 55 line), so they wrap at different points: series
     * 56 gets fore entry 0 but line entry 1. seriesIndex must be non-negative or the array access
     * throws.
     */
    public static int getSeriesAutoPaletteIndex(int seriesIndex, boolean line) {
        byte[] colors = line ? kSeriesAutoLineColor : kSeriesAutoForeColor;
        return colors[seriesIndex % colors.length];
    }

    public static short getCursor(int index) {
        // No range check is made: index must be 0..7 or the array access throws.
        return kCursors[index];
    }

    /**
     * Either infinity becomes 0, so a limit still at its initLimit seed yields 0; NaN is not
     * infinite and passes through unchanged. The trace call only runs when assertions are enabled.
     */
    public static double getCheckedLimit(double limit) {
        if (Double.isInfinite(limit)) {
            assert Debug.actraceSimple("Helpers.getCheckLimit() setting to 0.");

            limit = (double)0.0F;
        }

        return limit;
    }

    public static double initLimit(boolean min) {
        // Seed for a running minimum (positive infinity) or maximum (negative infinity): any
        // finite value compared against it replaces it.
        return min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    }

    /**
     * Cycles through eMarker codes 1..9 in a fixed order; eMarkerNone, eMarkerDownTriangle and
     * eMarkerDowJonesOpen never appear.
     */
    private static final byte[] kMarkerAutoStyles = new byte[]{2, 1, 3, 4, 5, 8, 9, 6, 7};
    private static final byte[] kSeriesAutoForeColor = new byte[]{24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    private static final byte[] kSeriesAutoLineColor = new byte[]{32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    /**
     * Eight entries, indexed directly by getCursor.
     */
    private static final short[] kCursors = new short[]{8, 1, 2, 7, 3, 6, 5, 4};
}
