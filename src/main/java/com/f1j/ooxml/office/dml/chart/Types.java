/*
 * Enumerations of DrawingML chart simple-type values, one nested enum per schema type, in a
 * package-private class so only this package can reach them. Only ST_DispBlanksAs and ST_LegendPos
 * are marked IntentionalOrder, and both list their constants out of string order; every other enum
 * here is alphabetical. ST_PageSetupOrientation uses PublishName because default is a Java
 * keyword.
 */
package com.f1j.ooxml.office.dml.chart;

import com.f1j.util.enums.IntentionalOrder;
import com.f1j.util.enums.PublishName;

class Types {
    // ORDER IMPORTANT FOR MAPPINGS
    @IntentionalOrder
    public static enum ST_DispBlanksAs {
        /**
         * gap, zero and span hold ordinals 0, 1 and 2; sorting them alphabetically would swap span
         * and zero.
         */
        gap,
        zero,
        span
    }

    public static enum ST_LayoutMode {
        edge,
        factor
    }

    // ORDER IMPORTANT FOR MAPPINGS
	@IntentionalOrder
    public static enum ST_LegendPos {
    	/**
    	 * The order is b 0, tr 1, t 2, r 3, l 4; moving tr next to t or sorting the list would
    	 * change these ordinals.
    	 */
    	b,
    	tr,
    	t,
    	r,
    	l
    }

    public static enum ST_BarDir {
        bar,
        col
    }

    public static enum ST_BarGrouping {
        clustered,
        percentStacked,
        stacked,
        standard
    }

    public static enum ST_DLblPos {
    	b,
    	bestFit,
    	ctr,
    	inBase,
    	inEnd,
    	l,
    	outEnd,
    	r,
    	t
    }

    public static enum ST_Orientation {
        maxMin,
        minMax
    }

    public static enum ST_AxPos {
        b,
        l,
        r,
        t
    }

    public static enum ST_Crosses {
        autoZero,
        max,
        min
    }

    public static enum ST_TickMark {
        cross,
        in,
        none,
        out
    }

    public static enum ST_TickLblPos {
        high,
        low,
        nextTo,
        none
    }

    public static enum ST_CrossBetween {
        between,
        midCat
    }

    public static enum ST_TimeUnit {
        days,
        months,
        years
    }

    public static enum ST_ErrBarType {
        both,
        minus,
        plus
    }

    public static enum ST_ErrDir {
        x,
        y
    }

    public static enum ST_ErrValType {
        cust,
        fixedVal,
        percentage,
        stdDev,
        stdErr
    }

    public static enum ST_TrendlineType {
        exp,
        linear,
        log,
        movingAvg,
        poly,
        power
    }

    public static enum ST_MarkerStyle {
        circle,
        dash,
        diamond,
        dot,
        none,
        picture,
        plus,
        square,
        star,
        triangle,
        x       
    }

    public static enum
    ST_Grouping {
        percentStacked, 
        stacked,
        standard
    }

    public static enum ST_Shape {
        box,
        cone,
        coneToMax,
        cylinder,
        pyramid,
        pyramidToMax
    }

    public static enum
    ST_OfPieType {
        bar,
        pie
    }

    public static enum ST_SplitType {
        auto,
        cust,
        percent,
        pos,
        val
    }

    public static enum ST_ScatterStyle {
        line,
        lineMarker,
        marker,
        none,
        smooth,
        smoothMarker
    }

    public static enum ST_PageSetupOrientation {
        /**
         * default is a reserved word, so the identifier carries an underscore and PublishName
         * gives the published token default.
         */
        @PublishName(value="default") _default,
        landscape,
        portrait
    }

    public static enum ST_LayoutTarget {
        inner,
        outer
    }
}
