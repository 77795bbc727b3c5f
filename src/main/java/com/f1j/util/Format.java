/*
 * Declares the formatting properties of a style object: short ids that name each property, the
 * code values that several properties take, and a getter and setter pair for each property. The
 * property ids run from 0 to 19 and from 34 to 40, and the code sets each restart near 0, so the
 * same number can be both a property id and a code. The ids are shorts, the same type as the
 * iProperty argument of isUsed, isUndefined and setUndefined. Integer colors and color indexes are
 * both exposed for the font, the pattern foreground and background, and the line.
 */
package com.f1j.util;

public interface Format 
{
    /**
     * The font property ids take 0 through 8 in order. The font character-set id is declared with
     * them but uses 19.
     */
    public static final short eFontName = 0;
    public static final short eFontSize = 1;
    public static final short eFontBold = 2;
    public static final short eFontItalic = 3;
    public static final short eFontUnderline = 4;
    public static final short eFontStrikeout = 5;
    public static final short eFontColor = 6;
    public static final short eFontOutline = 7;
    public static final short eFontShadow = 8;
    /**
     * This is the highest id in the low block and follows ePatternURL at 18; the next block starts
     * at 34.
     */
    public static final short eFontCharSet = 19;

    /**
     * The alignment, wrap and orientation property ids follow the font ids, at 9 through 12.
     */
    public static final short eHorizontalAlignment = 9;
    public static final short eVerticalAlignment = 10;
    public static final short eWordWrap = 11;
    public static final short eOrientation = 12;

    /**
     * The pattern property ids are 13 through 15, then 18 for the URL after the two value-format
     * ids at 16 and 17.
     */
    public static final short ePattern = 13;
    public static final short ePatternFG = 14;
    public static final short ePatternBG = 15;
    /**
     * This is one of the two ids marked as taking a String, matching getPatternURL and
     * setPatternURL.
     */
    public static final short ePatternURL = 18; // String

    /**
     * The String-valued format matches getValueFormat and setValueFormat. The type id at 17 takes
     * the eValueFormatType codes below.
     */
    public static final short eValueFormat = 16; // String
    public static final short eValueFormatType = 17;


    /**
     * These are declared out of numeric order. With the line ids that follow, they fill 34 through
     * 40, and no id here lies between 20 and 33.
     */
    public static final short eIndent = 40;
    public static final short eReadingOrder = 39;

    /**
     * The line ids and ePatternAuto take 34 through 38 and pair with isLineAuto, getLineColor,
     * getLineStyle, getLineWeight and isPatternAuto.
     */
    public static final short eLineAuto = 37;
    public static final short eLineColor = 35;
    public static final short eLineStyle = 34;
    public static final short eLineWeight = 36;
    public static final short ePatternAuto = 38;


    // Horizontal Alignment
    public static final short eHorizontalAlignmentGeneral = 0;
    /**
     * The horizontal alignment codes run from 0 for General up to 6. They share numbers with the
     * property ids and the vertical codes, so a bare short does not show which set it comes from.
     */
    public static final short eHorizontalAlignmentLeft = 1;
    public static final short eHorizontalAlignmentCenter = 2;
    public static final short eHorizontalAlignmentRight = 3;
    public static final short eHorizontalAlignmentFill = 4;
    public static final short eHorizontalAlignmentJustify = 5;
    public static final short eHorizontalAlignmentCenterAcrossCells = 6;

    // Vertical Alignment

    public static final short eVerticalAlignmentTop = 0;
    /**
     * The vertical alignment codes are 0 through 3 and are what getVerticalAlignment returns and
     * setVerticalAlignment takes.
     */
    public static final short eVerticalAlignmentCenter = 1;
    public static final short eVerticalAlignmentBottom = 2;
    public static final short eVerticalAlignmentJustify = 3;

    // Orientation

    public static final short eOrientationNone = 0;
    /**
     * The orientation codes are not contiguous. eOrientationNone is 0, and
     * eOrientationCounterClockwise is 0x5A, which is 90, while eOrientationClockwise is -90, so
     * the codes are not all positive.
     */
    public static final short eOrientationTopToBottom = 0x5B;
    public static final short eOrientationCounterClockwise = 0x5A;
    public static final short eOrientationClockwise = -90;
    public static final short eOrientationAuto = 0x5C;

    // Reading Order
    public static final short eReadingOrderContext = 0;
    /**
     * The reading order codes, 0 through 2, are the values of getReadingOrder and setReadingOrder.
     */
    public static final short eReadingOrderLeftToRight = 1;
    public static final short eReadingOrderRightToLeft = 2;

    // Line Style

    public static final short eLineNull = 0xFF;
    /**
     * The line styles are 1 through 9. eLineNull at 0xFF, which is 255, lies outside that range,
     * and no style here is 0.
     */
    public static final short eLineSolid = 0x01;
    public static final short eLineRoundDot = 0x02;
    public static final short eLineSquareDot = 0x03;
    public static final short eLineDash = 0x04;
    public static final short eLineDashDot = 0x05;
    public static final short eLineLongDash = 0x06;
    public static final short eLineLongDashDot = 0x07;
    public static final short eLineLongDashDotDot = 0x08;
    public static final short eLineDashDotDot = 0x09;

    // Pattern Styles
    public static final short ePatternNull = 0x00;
    /**
     * The pattern codes are declared out of numeric order. The wide diagonals at 0x22 and 0x23
     * come early, and 0x07 and 0x08 come later. Together they cover 0x00 to 0x59, and no constant
     * here has 0x32.
     */
    public static final short ePatternSolid = 0x01;
    public static final short ePattern50Percent = 0x02;
    public static final short ePattern70Percent = 0x03;
    public static final short ePattern25Percent = 0x04;
    public static final short ePatternDarkHorizontal = 0x05;
    public static final short ePatternDarkVertical = 0x06;
    public static final short ePatternWideDownwardDiagonal = 0x22;
    public static final short ePatternWideUpwardDiagonal = 0x23;
    public static final short ePatternSmallCheckerBoard = 0x09;
    public static final short ePatternTrellis = 0x0A;
    public static final short ePatternLightHorizontal = 0x0B;
    public static final short ePatternLightVertical = 0x0C;
    public static final short ePatternLightDownwardDiagonal = 0x0D;
    public static final short ePatternLightUpwardDiagonal = 0x0E;
    public static final short ePatternSmallGrid = 0x0F;
    public static final short ePattern30Percent = 0x10;
    public static final short ePattern20Percent = 0x11;
    public static final short ePattern10Percent = 0x12;
    public static final short ePattern5Percent = 0x13;
    public static final short ePattern40Percent = 0x14;
    public static final short ePattern60Percent = 0x15;
    public static final short ePattern75Percent = 0x16;
    public static final short ePattern80Percent = 0x17;
    public static final short ePattern90Percent = 0x18;
    public static final short ePatternLargeCheckerBoard = 0x19;
    public static final short ePatternLargeGrid = 0x1A;
    public static final short ePatternDottedGrid = 0x1B;
    public static final short ePatternHorizontalBrick = 0x1C;
    public static final short ePatternDiagonalBrick = 0x1D;
    public static final short ePatternNarrowVertical = 0x1E;
    public static final short ePatternNarrowHorizontal = 0x1F;
    public static final short ePatternDashedVertical = 0x20;
    public static final short ePatternDashedHorizontal = 0x21;

    /**
     * These fill the gap at 0x07 and 0x08, between eDarkVertical at 0x06 and the small
     * checkerboard at 0x09.
     */
    public static final short ePatternDarkDownwardDiagonal = 0x07;
    public static final short ePatternDarkUpwardDiagonal = 0x08;
    public static final short ePatternDashedDownwardDiagonal = 0x24;
    public static final short ePatternDashedUpwardDiagonal = 0x25;
    public static final short ePatternSolidDiamond = 0x26;
    public static final short ePatternOutlinedDiamond = 0x27;
    public static final short ePatternDottedDiamond = 0x28;
    public static final short ePatternLargeConfetti = 0x29;
    public static final short ePatternSmallConfetti = 0x2A;
    public static final short ePatternZigZag = 0x2B;
    public static final short ePatternDivot = 0x2C;
    public static final short ePatternWave = 0x2D;
    public static final short ePatternShingle = 0x2E;
    public static final short ePatternWeave = 0x2F;
    public static final short ePatternPlaid = 0x30;
    public static final short ePatternSphere = 0x31;
    public static final short ePatternHorzGradient = 0x33;
    public static final short ePatternVertGradient = 0x34;
    public static final short ePatternDiagGradient = 0x35;
    public static final short ePatternRevDiagGradient = 0x36;
    public static final short ePatternMidHorzGradient = 0x37;
    public static final short ePatternMidVertGradient = 0x38;
    public static final short ePatternMidDiagGradient = 0x39;
    public static final short ePatternMidRevDiagGradient = 0x3A;
    public static final short ePatternHorzVertGradient = 0x3B;
    public static final short ePatternVertHorzGradient = 0x3C;
    public static final short ePatternRevHorzVertGradient = 0x3D;
    public static final short ePatternRevVertHorzGradient = 0x3E;
    public static final short ePatternCenterGradient = 0x3F;
    public static final short ePatternMidGradient = 0x40;
    public static final short ePatternNewsPrint = 0x41;
    public static final short ePatternRecycledPaper = 0x42;
    public static final short ePatternParchment = 0x43;
    public static final short ePatternStationary = 0x44;
    public static final short ePatternGreenMarble = 0x45;
    public static final short ePatternWhiteMarble = 0x46;
    public static final short ePatternBrownMarble = 0x47;
    public static final short ePatternGranite = 0x48;
    public static final short ePatternBlueTissuePaper = 0x49;
    public static final short ePatternPinkTissuePaper = 0x4A;
    public static final short ePatternPurpleMesh = 0x4B;
    public static final short ePatternBouquet = 0x4C;
    public static final short ePatternPapyrus = 0x4D;
    public static final short ePatternCanvas = 0x4E;
    public static final short ePatternDenim = 0x4F;
    public static final short ePatternWovenMat = 0x50;
    public static final short ePatternWaterDroplets = 0x51;
    public static final short ePatternPaperBag = 0x52;
    public static final short ePatternFishFossil = 0x53;
    public static final short ePatternSand = 0x54;
    public static final short ePatternCork = 0x55;
    public static final short ePatternWalnut = 0x56;
    public static final short ePatternOak = 0x57;
    public static final short ePatternMediumWood = 0x58;
    public static final short ePatternName = 0x59;

    /**
     * The value format type codes, 0 through 8, are what getValueFormatType returns. This
     * interface declares a getter for the type but no setter.
     */
    public static final short eValueFormatTypeGeneral = 0;
    public static final short eValueFormatTypeNumber = 1;
    public static final short eValueFormatTypeCurrency = 2;
    public static final short eValueFormatTypeDate = 3;
    public static final short eValueFormatTypeDateTime = 4;
    public static final short eValueFormatTypePercent = 5;
    public static final short eValueFormatTypeFraction = 6;
    public static final short eValueFormatTypeScientific = 7;
    public static final short eValueFormatTypeString = 8;


    public void init();

    public java.lang.String getValueFormat();

    /**
     * This is the local form of the value format, paired with setValueFormatLocal.
     */
    public java.lang.String getValueFormatLocal();

    public short getValueFormatType();

    public Value getValueFormatSampleValue();

    public java.lang.String getFontName(); 

    public int getFontSize(); 

    /**
     * Font size has two views: an int from getFontSize and a double in points, each with its own
     * setter that can throw F1Exception.
     */
    public double getFontSizeInPoints(); 

    public boolean isFontBold(); 

    public boolean isFontItalic(); 

    public boolean isFontUnderline(); 

    public boolean isFontStrikeout(); 

    public int getFontColor(); 

    /**
     * An integer color and a color index are exposed for the font, the pattern foreground and
     * background, and the line.
     */
    public int getFontColorIndex(); 

    public boolean isFontOutline(); 

    public boolean isFontShadow(); 

    public short getHorizontalAlignment(); 

    public short getVerticalAlignment(); 

    public boolean isWordWrap(); 

    public short getOrientation(); 

    public short getPattern(); 

    public boolean isPatternAuto(); 

    public int getPatternFG(); 

    public int getPatternFGIndex(); 

    public int getPatternBG(); 

    public int getPatternBGIndex(); 

    public java.lang.String getPatternURL(); 

    public boolean isLineAuto(); 

    public short getLineStyle(); 

    public int getLineWeight(); 

    public int getLineColor(); 

    public int getLineColorIndex(); 

    public short getReadingOrder( ); 

    /**
     * Only some setters declare F1Exception: both value-format setters, the font-size setters, the
     * alignment, orientation, line style, line weight and reading-order setters, and setUndefined.
     * The boolean, color, index, name, pattern and URL setters declare none.
     */
    public void setValueFormat( java.lang.String szValueFormat ) throws F1Exception;

    public void setValueFormatLocal( java.lang.String szValueFormatLocal ) throws F1Exception;

    public void setFontName(java.lang.String szFontName); 

    public void setFontSize(int nFontSize) throws F1Exception; 

    public void setFontSizeInPoints(double nFontSize) throws F1Exception; 

    public void setFontBold(boolean bFontBold); 

    public void setFontItalic(boolean bFontItalic); 

    public void setFontUnderline(boolean bFontUL); 

    public void setFontStrikeout(boolean bFontStr); 

    public void setFontColor(int clrBrush); 

    public void setFontColorIndex(int clrIndex); 

    public void setFontOutline(boolean bFontOutline); 

    public void setFontShadow(boolean bFontShadow); 

    public void setHorizontalAlignment(short halign) throws F1Exception; 

    public void setVerticalAlignment(short valign) throws F1Exception; 

    public void setWordWrap(boolean bWrap); 

    public void setOrientation(short orientation) throws F1Exception; 

    public void setPattern(short pat); 

    public void setPatternAuto(boolean bAuto); 

    public void setPatternFG(int clrBrush); 

    public void setPatternFGIndex(int iColorIndex); 

    public void setPatternBG(int clrBrush); 

    public void setPatternBGIndex(int iColorIndex); 

    public void setPatternURL( java.lang.String szPatURL );

    /**
     * These take one of the short property ids above, and each may throw F1Exception.
     */
    public boolean isUsed( short iProperty ) throws F1Exception;

    public boolean isUndefined( short iProperty ) throws F1Exception;

    public void setUndefined( short iProperty, boolean bFlag ) throws F1Exception;

    public boolean isUndefinedAlwaysAllowed();

    public void setLineAuto(boolean bAuto); 

    public void setLineStyle(short ls) throws F1Exception; 

    public void setLineWeight(int lw ) throws F1Exception; 

    public void setLineColor( int value ); 

    public void setLineColorIndex( int iColorIndex ); 

    public void setReadingOrder( short readOrder ) throws F1Exception; 

    public void useAllFormats(); 

    /**
     * The return type is the same Group that FormatBase.getGroup returns, since both interfaces
     * are in this package.
     */
    public com.f1j.util.Group getGroup();
}
