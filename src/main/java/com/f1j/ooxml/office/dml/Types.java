/*
 * Enumerations of simple-type values from the DrawingML main namespace, one nested enum per schema
 * type, in a package-private class so only code in this package can name them. Each constant's
 * identifier is the value token; where the token can't be a Java identifier, or differs from it, a
 * PublishName annotation gives the published token. The enums marked IntentionalOrder keep a fixed
 * declaration order, and some of them are not alphabetical, so sorting them would change their
 * ordinals. The unmarked enums list their tokens in string order.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.util.enums.IntentionalOrder;
import com.f1j.util.enums.PublishName;

/**
 * Types relating to the schema in the a namespace
 * http://schemas.openxmlformats.org/drawingml/2006/main
 */
class Types {
    // ORDER IMPORTANT FOR MAPPINGS
    @IntentionalOrder
    public enum ST_BlackWhiteMode {
        /**
         * clr holds ordinal 0 and hidden holds 10; inserting a constant anywhere but the end
         * shifts the ordinal of every constant after it.
         */
        clr,
        auto,
        gray,
        ltGray,               
        invGray,               
        blackGray,            
        blackWhite,           
        grayWhite,
        black,
        white,
        hidden
    }

    // ORDER IMPORTANT FOR MAPPINGS
    @IntentionalOrder
    public enum ST_PresetColorVal {
        /**
         * Preset names run from aliceBlue at ordinal 0 to yellowGreen at ordinal 139, so new names
         * belong at the end to leave every existing ordinal where it is.
         */
        aliceBlue,
        antiqueWhite,
        aqua,
        aquamarine,
        azure,
        beige,
        bisque,
        black,
        blanchedAlmond,
        blue,
        blueViolet,
        brown,
        burlyWood,
        cadetBlue,
        chartreuse,
        chocolate,
        coral,
        cornflowerBlue,
        cornsilk,
        crimson,
        cyan,
        deepPink,
        deepSkyBlue,
        dimGray,
        dkBlue,
        dkCyan,
        dkGoldenrod,
        dkGray,
        dkGreen,
        dkKhaki,
        dkMagenta,
        dkOliveGreen,
        dkOrange,
        dkOrchid,
        dkRed,
        dkSalmon,
        dkSeaGreen,
        dkSlateBlue,
        dkSlateGray,
        dkTurquoise,
        dkViolet,
        dodgerBlue,
        firebrick,
        floralWhite,
        forestGreen,
        fuchsia,
        gainsboro,
        ghostWhite,
        gold,
        goldenrod,
        gray,
        green,
        greenYellow,
        honeydew,
        hotPink,
        indianRed,
        indigo,
        ivory,
        khaki,
        lavender,
        lavenderBlush,
        lawnGreen,
        lemonChiffon,
        lime,
        limeGreen,
        linen,
        ltBlue,
        ltCoral,
        ltCyan,
        ltGoldenrodYellow,
        ltGray,
        ltGreen,
        ltPink,
        ltSalmon,
        ltSeaGreen,
        ltSkyBlue,
        ltSlateGray,
        ltSteelBlue,
        ltYellow,
        magenta,
        maroon,
        medAquamarine,
        medBlue,
        medOrchid,
        medPurple,
        medSeaGreen,
        /**
         * This constant is published under the token medSlateBlue rather than its own identifier,
         * and its position gives it ordinal 86, which moving it would change.
         */
        @PublishName(value = "medSlateBlue") medSlateGreen,
        medSpringGreen,
        medTurquoise,
        medVioletRed,
        midnightBlue,
        mintCream,
        mistyRose,
        moccasin,
        navajoWhite,
        navy,
        oldLace,
        olive,
        oliveDrab,
        orange,
        orangeRed,
        orchid,
        paleGoldenrod,
        paleGreen,
        paleTurquoise,
        paleVioletRed,
        papayaWhip,
        peachPuff,
        peru,
        pink,
        plum,
        powderBlue,
        purple,
        red,
        rosyBrown,
        royalBlue,
        saddleBrown,
        salmon,
        sandyBrown,
        seaGreen,
        seaShell,
        sienna,
        silver,
        skyBlue,
        slateBlue,
        slateGray,
        snow,
        springGreen,
        steelBlue,
        tan,
        teal,
        thistle,
        tomato,
        turquoise,
        violet,
        wheat,
        white,
        whiteSmoke,
        yellow,
        yellowGreen
    }

    // ORDER IMPORTANT FOR MAPPINGS
    @IntentionalOrder
    public enum ST_SchemeColorVal {
        /**
         * Seventeen scheme slots, with ordinals from 0 for accent1 to 16 for tx2.
         */
        accent1,
        accent2,
        accent3,
        accent4,
        accent5,
        accent6,
        bg1,
        bg2,
        dk1,
        dk2,
        folHlink,
        hlink,
        lt1,
        lt2,
        phClr,
        tx1,
        tx2
    }

    // ORDER IMPORTANT FOR MAPPINGS
    @IntentionalOrder
    public enum ST_SystemColorVal {
        /**
         * A Java identifier can't begin with a digit, so the two 3d tokens use a leading
         * underscore and PublishName supplies the real token; they hold ordinals 0 and 1.
         */
        @PublishName(value = "3dDkShadow") _3dDkShadow,
        @PublishName(value = "3dLight") _3dLight,
        activeBorder,
        activeCaption,
        appWorkspace,
        background,
        btnFace,
        btnHighlight,
        btnShadow,
        btnText,
        captionText,
        gradientActiveCaption,
        gradientInactiveCaption,
        grayText,
        highlight,
        highlightText,
        hotLight,
        inactiveBorder,
        inactiveCaption,
        inactiveCaptionText,
        infoBk,
        infoText,
        menu,
        menuBar,
        menuHighlight,
        menuText,
        scrollBar,
        window,
        windowFrame,
        windowText
    }

    /**
     * From here through ST_RectAlignment the enums carry no IntentionalOrder mark and list their
     * tokens in string order.
     */
    public enum ST_TextAnchoringType {
        b,
        ctr,
        dist,
        just,
        t
    }

    public enum ST_TextAlignType {
        ctr,
        dist,
        just,
        justLow,
        l,
        r,
        thaiDist
    }

    public enum ST_TextVerticalType {
        eaVert,
        horz,
        mongolianVert,
        vert,
        vert270,
        wordArtVert,
        wordArtVertRtl
    }

    public enum ST_TextUnderlineType {
        dash,
        dashHeavy,
        dashLong,
        dashLongHeavy,
        dbl,
        dotDash,
        dotDashHeavy,
        dotDotDash,
        dotDotDashHeavy,
        dotted,
        dottedHeavy,
        heavy,
        none,
        sng,
        wavy,
        wavyDbl,
        wavyHeavy,
        words       
    }

    public enum ST_TextStrikeType {
        dblStrike,
        noStrike,
        sngStrike   
    }

    public enum ST_PresetLineDashVal {
        dash,         
        dashDot,         
        dot,             
        lgDash,          
        lgDashDot,       
        lgDashDotDot,    
        solid,           
        sysDash,         
        sysDashDot,      
        sysDashDotDot,   
        sysDot           
    }

    public enum ST_PresetPatternVal {    
        cross,
        dashDnDiag,
        dashHorz,
        dashUpDiag,
        dashVert,
        diagBrick,
        diagCross,
        divot,
        dkDnDiag,
        dkHorz,
        dkUpDiag,
        dkVert,
        dnDiag,
        dotDmnd,
        dotGrid,
        horz,
        horzBrick,
        lgCheck,
        lgConfetti,
        lgGrid,
        ltDnDiag,
        ltHorz,
        ltUpDiag,
        ltVert,
        narHorz,
        narVert,
        openDmnd,
        pct10,
        pct20,
        pct25,
        pct30,
        pct40,
        /**
         * pct5 comes after pct40 and before pct50 because the tokens follow string order, not
         * numeric order.
         */
        pct5,
        pct50,
        pct60,
        pct70,
        pct75,
        pct80,
        pct90,
        plaid,
        shingle,
        smCheck,
        smConfetti,
        smGrid,
        solidDmnd,
        sphere,
        trellis,
        upDiag,
        vert,
        wave,
        wdDnDiag,
        wdUpDiag,
        weave,
        zigZag
    }

    public enum ST_RectAlignment {
        b,
        bl,
        br,
        ctr,
        l,
        r,
        t,
        tl,
        tr
    }

    @IntentionalOrder
    public enum ST_ShapeType {
        rect,
        ellipse,
        line
    }
}
