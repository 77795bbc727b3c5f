/*
 * Holds localized strings for a fixed set of integer resource ids and hands out one Resources
 * instance per UI locale. Each id is 0x40000000 plus a running offset, and getResourceData turns
 * an id into a slot of s_data through getRscIndex; the s_data entries follow the constants in the
 * same order. getResources looks for an instance in the caller's Group first, then in the static
 * s_cache under that cache's monitor. Only then does it build one through s_uiClassGroup, falling
 * back to a plain Resources if that throws. Anything found or built outside the group is passed to
 * the group, and lockAndGetResources runs this same lookup while holding the group's lock.
 */
package com.f1j.util;

/**
 *  An instance of this class contains the localized resource strings.
 */
public class Resources
        extends RscBase
        implements RscBase.UIClassGroup
{
    //{{DECLARE_CONTROLS([RSID])
    public static final int rscIllegalArgumentException = 0x40000000;
    /**
     * Values climb by exactly one from the 0x40000000 base, so offset 1 here lines up with the
     * second entry of s_data and the second entry of s_baseRscNames; the shown tables keep every
     * constant's offset and its string position in step.
     */
    public static final int rscIllegalArgumentStringTooLong = 0x40000001;
    public static final int rscInvalidNumberFormatException = 0x40000002;
    public static final int rscAccessDeniedException = 0x40000003;
    public static final int rscSelectionException = 0x40000004;
    public static final int rscInvalidFileException = 0x40000005;
    public static final int rscInvalidOperationException = 0x40000006;
    public static final int rscIllegalStateException = 0x40000007;
    public static final int rscDeletedObjectException = 0x40000008;
    public static final int rscInvalidDefinedNameException = 0x40000009;
    /**
     * Hex digits continue past 9 as a to f, so 0x4000000a is offset 10, the eleventh entry in
     * s_data; renumbering a constant without moving its strings would pair it with a neighbour's
     * entry.
     */
    public static final int rscContainsUnsupportedFeatures = 0x4000000a;
    /**
     * Worked example of the layout: 0x4000000b minus the base is 11, and position 11 of s_data is
     * the slot commented rscErrorNone, counting from rscIllegalArgumentException at position 0.
     */
    public static final int rscErrorNone = 0x4000000b;
    public static final int rscErrorGeneral = 0x4000000c;
    public static final int rscErrorBadArgument = 0x4000000d;
    public static final int rscErrorNoMemory = 0x4000000e;
    public static final int rscErrorBadFormula = 0x4000000f;
    public static final int rscErrorBufTooShort = 0x40000010;
    public static final int rscErrorNotFound = 0x40000011;
    public static final int rscErrorBadRC = 0x40000012;
    public static final int rscErrorBadHSS = 0x40000013;
    public static final int rscErrorTooManyHSS = 0x40000014;
    public static final int rscErrorNoWorkbook = 0x40000015;
    public static final int rscErrorUnableToOpenFile = 0x40000016;
    public static final int rscErrorInvalidFile = 0x40000017;
    public static final int rscErrorInsertShiftOffWorkbook = 0x40000018;
    public static final int rscErrorOnlyOneRange = 0x40000019;
    public static final int rscErrorNothingToPaste = 0x4000001a;
    public static final int rscErrorBadNumberFormat = 0x4000001b;
    public static final int rscErrorTooManyFonts = 0x4000001c;
    public static final int rscErrorTooManySelectedRanges = 0x4000001d;
    public static final int rscErrorUnableToWriteFile = 0x4000001e;
    /**
     * 0x4000001f is offset 31, and the next constant, 0x40000020, is offset 32; the step stays one
     * across the hex carry, which keeps this group contiguous with the string tables.
     */
    public static final int rscErrorNoTransaction = 0x4000001f;
    public static final int rscErrorNothingToPrint = 0x40000020;
    public static final int rscErrorPrintMarginsDontFit = 0x40000021;
    /**
     * 0x40000022 is offset 34, the same example getResourceData's lookup is traced with below.
     */
    public static final int rscErrorCancel = 0x40000022;
    public static final int rscErrorUnableToInitializePrinter = 0x40000023;
    public static final int rscHeadlessError = 0x40000024;
    public static final int rscErrorStringTooLong = 0x40000025;
    public static final int rscErrorFormulaTooLong = 0x40000026;
    public static final int rscErrorUnableToOpenClipboard = 0x40000027;
    public static final int rscErrorPastWouldOverflowSheet = 0x40000028;
    public static final int rscErrorLockedCellsCannotBeModified = 0x40000029;
    public static final int rscErrorLockedDocumentCannotBeModified = 0x4000002a;
    public static final int rscErrorInvalidName = 0x4000002b;
    public static final int rscErrorCantDeleteNameInUse = 0x4000002c;
    public static final int rscErrorUnableToFindName = 0x4000002d;
    public static final int rscErrorNoWindow = 0x4000002e;
    public static final int rscErrorSelection = 0x4000002f;
    public static final int rscErrorTooManyObjects = 0x40000030;
    public static final int rscErrorInvalidObjectType = 0x40000031;
    public static final int rscErrorObjectNotFound = 0x40000032;
    public static final int rscErrorInvalidRequest = 0x40000033;
    public static final int rscErrorBadValidationRule = 0x40000034;
    public static final int rscErrorBadInputMask = 0x40000035;
    public static final int rscErrorValidationFailed = 0x40000036;
    public static final int rscErrorNoOdbcConnection = 0x40000037;
    public static final int rscErrorUnableToLoadOdbc = 0x40000038;
    public static final int rscErrorUnsupportedFeature = 0x40000039;
    /**
     * Offset 0x3a is 58; constants in this error group are not sorted by name, so new ids go at
     * the end of the list, not at an alphabetical position, to leave existing values and string
     * positions unchanged.
     */
    public static final int rscErrorArrayOverflow = 0x4000003a;
    public static final int rscErrorMustHaveLock = 0x4000003b;
    public static final int rscErrorUnsupportedSqlType = 0x4000003c;
    public static final int rscErrorPartialArrayFormulaCannotBeModified = 0x4000003d;
    public static final int rscErrorDuplicateSheetName = 0x4000003e;
    public static final int rscErrorCannotUndo = 0x4000003f;
    public static final int rscErrorCannotRedo = 0x40000040;
    public static final int rscErrorPartialMergedCellCannotBeModified = 0x40000041;
    public static final int rscErrorCannotUpdateRegistry = 0x40000042;
    public static final int rscErrorCannotDeleteLastVisibleSheet = 0x40000043;
    public static final int rscErrorCannotHideLastVisibleSheet = 0x40000044;
    public static final int rscErrorDuplicateName = 0x40000045;
    public static final int rscErrorDP_XSLTProcessorNotFound = 0x40000046;
    public static final int rscErrorDP_DataTypeNotSupport = 0x40000047;
    public static final int rscErrorDP_BadCellFormattingMode = 0x40000048;
    public static final int rscErrorDP_XSLTDocumentInvalid = 0x40000049;
    public static final int rscErrorCannotPerformOperationOnMergedCells = 0x4000004a;
    public static final int rscErrorCannotPerformOperationOnArrayEnteredCells = 0x4000004b;
    public static final int rscErrorInvalidPassword = 0x4000004c;
    public static final int rscErrorFileFormatNotSecure = 0x4000004d;
    public static final int rscErrorEncryptionSchemeUnavailable = 0x4000004e;
    public static final int rscErrorTooManyColorsForGIF = 0x4000004f;
    public static final int rscErrorNotAvailableInSafeMode = 0x40000050;
    public static final int rscErrorPossibleDataLoss = 0x40000051;
    public static final int rscErrorUnsupportedEncryptionAlgorithm = 0x40000052;
    public static final int rscErrorCannotPerformOnProtectedSheet = 0x40000053;
    public static final int rscErrorInvalidParameterType = 0x40000054;
    public static final int rscErrorInvalidValueForParameterType = 0x40000055;
    public static final int rscErrorCannotSetDataInChartDatasource = 0x40000056;
    public static final int rscErrorXMLParserNotFound = 0x40000057;
    public static final int rscErrorNotAllQueriesExecuted = 0x40000058;
    public static final int rscErrorCannotModifyParameter = 0x40000059;
    /**
     * 0x4000005a is offset 90, so the string for this id is the ninety-first entry of s_data.
     */
    public static final int rscErrorIndexOutOfBounds = 0x4000005a;
    public static final int rscErrorTooManyItems = 0x4000005b;
    public static final int rscErrorInvalidFieldName = 0x4000005c;
    public static final int rscErrorInvalidItemName = 0x4000005d;
    public static final int rscErrorEndingLessThanStart = 0x4000005e;
    public static final int rscErrorIncrementLEZero = 0x4000005f;
    public static final int rscErrorFreezePanesConflict = 0x40000060;
    public static final int rscErrorPaneNotVisible = 0x40000061;
    public static final int rscErrorObjectNotVisible = 0x40000062;
    public static final int rscErrorInvalidOperationForObject = 0x40000063;
    public static final int rscErrorMustUngroup = 0x40000064;
    public static final int rscErrorNotImplemented = 0x40000065;
    public static final int rscAdvancedFilterBadExtractRange = 0x40000066;
    public static final int rscAdvancedFilterOnlyCopyToActiveSheet = 0x40000067;
    public static final int rscErrorQueryCancelled = 0x40000068;
    public static final int rscErrorCreatingVTF = 0x40000069;
    public static final int rscErrorDataPlugInGeneral = 0x4000006a;
    public static final int rscErrorDataPlugInDuplicateName = 0x4000006b;
    public static final int rscErrorDataPlugInFileNotFound = 0x4000006c;
    public static final int rscErrorDataPlugInNetworkConnection = 0x4000006d;
    public static final int rscErrorDataPlugInQueryCreation = 0x4000006e;
    public static final int rscErrorUnableToLoadCallback = 0x4000006f;
    public static final int rscErrorAmbiguousSQLColRef = 0x40000070;
    public static final int rscErrorReportRangeBoundary = 0x40000071;
    public static final int rscErrorReportRangeOverlap = 0x40000072;
    public static final int rscErrorCannotPerformInReportPreview = 0x40000073;
    public static final int rscErrorQueryReturnsNothing = 0x40000074;
    public static final int rscCannotGenerateRSML = 0x40000075;
    public static final int rscErrorCannotModifyParameterProperty = 0x40000076;
    /**
     * Offset 0x77 is 119; the rscMsg ids follow straight on from the error ids with no gap, so the
     * offset sequence has no reserved ranges that could absorb an insertion.
     */
    public static final int rscMsgStartReport = 0x40000077;
    public static final int rscMsgLogFile = 0x40000078;
    public static final int rscMsgXMLParseError = 0x40000079;
    public static final int rscMsgXMLParseFatal = 0x4000007a;
    public static final int rscMsgXMLParseWarning = 0x4000007b;
    public static final int rscMsgXSLParseError = 0x4000007c;
    public static final int rscMsgXSLParseFatal = 0x4000007d;
    public static final int rscMsgXSLParseWarning = 0x4000007e;
    public static final int rscMsgXMLNoValidation = 0x4000007f;
    public static final int rscMsgXMLNoSchema = 0x40000080;
    /**
     * The code page ids start at offset 0x81, that is 129, and run without gaps to
     * rscCodePageUTF16BE at 0x92, eighteen ids in all.
     */
    public static final int rscCodePageEastEurope = 0x40000081;
    public static final int rscCodePageCyrillic = 0x40000082;
    public static final int rscCodePageLatin = 0x40000083;
    public static final int rscCodePageGreek = 0x40000084;
    public static final int rscCodePageTurkish = 0x40000085;
    public static final int rscCodePageHebrew = 0x40000086;
    public static final int rscCodePageArabic = 0x40000087;
    public static final int rscCodePageBaltic = 0x40000088;
    public static final int rscCodePageVietnamese = 0x40000089;
    public static final int rscCodePageJohab = 0x4000008a;
    public static final int rscCodePageThai = 0x4000008b;
    public static final int rscCodePageJapanese = 0x4000008c;
    public static final int rscCodePageChineseSimplified = 0x4000008d;
    public static final int rscCodePageKorean = 0x4000008e;
    public static final int rscCodePageChineseTraditional = 0x4000008f;
    /**
     * 0x40000090 is offset 144; the two code page ids after it continue the sequence at 145 and
     * 146.
     */
    public static final int rscCodePageUTF8 = 0x40000090;
    public static final int rscCodePageUTF16LE = 0x40000091;
    public static final int rscCodePageUTF16BE = 0x40000092;
    /**
     * The language ids come in pairs from offset 0x93 (147) to 0xdc (220), thirty-seven pairs in
     * all; in this range each plain language id is odd and its Enabled partner is the next even
     * value.
     */
    public static final int rscLanguageArabic = 0x40000093;
    /**
     * The Enabled id is always its language's id plus one, e.g. 0x40000093 and 0x40000094, so
     * inserting a new language in the middle of this run would shift every later constant by two
     * and needs the same two-entry insertion in both string tables.
     */
    public static final int rscLanguageArabicEnabled = 0x40000094;
    public static final int rscLanguageBasque = 0x40000095;
    public static final int rscLanguageBasqueEnabled = 0x40000096;
    public static final int rscLanguageBrazPort = 0x40000097;
    public static final int rscLanguageBrazPortEnabled = 0x40000098;
    public static final int rscLanguageBulgarian = 0x40000099;
    public static final int rscLanguageBulgarianEnabled = 0x4000009a;
    public static final int rscLanguageCroatian = 0x4000009b;
    public static final int rscLanguageCroatianEnabled = 0x4000009c;
    public static final int rscLanguageCzech = 0x4000009d;
    public static final int rscLanguageCzechEnabled = 0x4000009e;
    public static final int rscLanguageDanish = 0x4000009f;
    public static final int rscLanguageDanishEnabled = 0x400000a0;
    public static final int rscLanguageDutch = 0x400000a1;
    public static final int rscLanguageDutchEnabled = 0x400000a2;
    /**
     * Worked pair: rscLanguageEnglish is offset 0xa3, that is 163, and rscLanguageEnglishEnabled
     * on the next line is 164.
     */
    public static final int rscLanguageEnglish = 0x400000a3;
    public static final int rscLanguageEnglishEnabled = 0x400000a4;
    public static final int rscLanguageEstonian = 0x400000a5;
    public static final int rscLanguageEstonianEnabled = 0x400000a6;
    public static final int rscLanguageFinnish = 0x400000a7;
    public static final int rscLanguageFinnishEnabled = 0x400000a8;
    public static final int rscLanguageFrench = 0x400000a9;
    public static final int rscLanguageFrenchEnabled = 0x400000aa;
    public static final int rscLanguageGerman = 0x400000ab;
    public static final int rscLanguageGermanEnabled = 0x400000ac;
    public static final int rscLanguageGreek = 0x400000ad;
    public static final int rscLanguageGreekEnabled = 0x400000ae;
    public static final int rscLanguageHebrew = 0x400000af;
    public static final int rscLanguageHebrewEnabled = 0x400000b0;
    public static final int rscLanguageHungarian = 0x400000b1;
    public static final int rscLanguageHungarianEnabled = 0x400000b2;
    /**
     * The list is only roughly alphabetical; the order that matters is the numeric one, which
     * these values and the table positions share.
     */
    public static final int rscLanguageIberPort = 0x400000b3;
    public static final int rscLanguageIberPortEnabled = 0x400000b4;
    public static final int rscLanguageIndic = 0x400000b5;
    public static final int rscLanguageIndicEnabled = 0x400000b6;
    public static final int rscLanguageItalian = 0x400000b7;
    public static final int rscLanguageItalianEnabled = 0x400000b8;
    public static final int rscLanguageJapanese = 0x400000b9;
    public static final int rscLanguageJapaneseEnabled = 0x400000ba;
    public static final int rscLanguageKorean = 0x400000bb;
    public static final int rscLanguageKoreanEnabled = 0x400000bc;
    public static final int rscLanguageLatvian = 0x400000bd;
    public static final int rscLanguageLatvianEnabled = 0x400000be;
    public static final int rscLanguageLithuanian = 0x400000bf;
    public static final int rscLanguageLithuanianEnabled = 0x400000c0;
    public static final int rscLanguageNorwegian = 0x400000c1;
    public static final int rscLanguageNorwegianEnabled = 0x400000c2;
    public static final int rscLanguagePolish = 0x400000c3;
    public static final int rscLanguagePolishEnabled = 0x400000c4;
    public static final int rscLanguageRomanian = 0x400000c5;
    public static final int rscLanguageRomanianEnabled = 0x400000c6;
    public static final int rscLanguageRussian = 0x400000c7;
    public static final int rscLanguageRussianEnabled = 0x400000c8;
    public static final int rscLanguageSerbian = 0x400000c9;
    public static final int rscLanguageSerbianEnabled = 0x400000ca;
    public static final int rscLanguageSimpChin = 0x400000cb;
    public static final int rscLanguageSimpChinEnabled = 0x400000cc;
    public static final int rscLanguageSlovak = 0x400000cd;
    public static final int rscLanguageSlovakEnabled = 0x400000ce;
    public static final int rscLanguageSlovenian = 0x400000cf;
    public static final int rscLanguageSlovenianEnabled = 0x400000d0;
    public static final int rscLanguageSpanish = 0x400000d1;
    public static final int rscLanguageSpanishEnabled = 0x400000d2;
    public static final int rscLanguageSwedish = 0x400000d3;
    public static final int rscLanguageSwedishEnabled = 0x400000d4;
    public static final int rscLanguageThai = 0x400000d5;
    public static final int rscLanguageThaiEnabled = 0x400000d6;
    public static final int rscLanguageTradChin = 0x400000d7;
    public static final int rscLanguageTradChinEnabled = 0x400000d8;
    public static final int rscLanguageTurkish = 0x400000d9;
    public static final int rscLanguageTurkishEnabled = 0x400000da;
    /**
     * The last language pair: 0xdb is offset 219 and its Enabled partner 0xdc is 220.
     */
    public static final int rscLanguageVietnamese = 0x400000db;
    public static final int rscLanguageVietnameseEnabled = 0x400000dc;
    /**
     * Offset 0xdd is 221, directly after the final language pair.
     */
    public static final int rscValueErrorFormula = 0x400000dd;
    public static final int rscValueError = 0x400000de;
    /**
     * Offset 0xdf is 223; its string sits two entries from the end of s_data.
     */
    public static final int rscMainTitle = 0x400000df;
    /**
     * The highest id, offset 0xe0, that is 224, so s_data runs from position 0 to 224; a new id
     * takes 0x400000e1 and needs a name appended to s_baseRscNames and a string appended to s_data
     * at the same position.
     */
    public static final int rscMainTitleChart = 0x400000e0;
    //}}

    ///////////////////////////////////////////////////////////////////////
    // protected members
    ///////////////////////////////////////////////////////////////////////

    /** Resource names */
    protected static final String[] s_baseRscNames = {
        //{{STRING_TABLE([RSID])
        "rscIllegalArgumentException",
        "rscIllegalArgumentStringTooLong",
        "rscInvalidNumberFormatException",
        "rscAccessDeniedException",
        "rscSelectionException",
        "rscInvalidFileException",
        "rscInvalidOperationException",
        "rscIllegalStateException",
        "rscDeletedObjectException",
        "rscInvalidDefinedNameException",
        "rscContainsUnsupportedFeatures",
        "rscErrorNone",
        "rscErrorGeneral",
        "rscErrorBadArgument",
        "rscErrorNoMemory",
        "rscErrorBadFormula",
        "rscErrorBufTooShort",
        "rscErrorNotFound",
        "",
        "",
        "rscErrorTooManyHSS",
        "rscErrorNoWorkbook",
        "rscErrorUnableToOpenFile",
        "rscErrorInvalidFile",
        "rscErrorInsertShiftOffWorkbook",
        "rscErrorOnlyOneRange",
        "rscErrorNothingToPaste",
        "rscErrorBadNumberFormat",
        "rscErrorTooManyFonts",
        "rscErrorTooManySelectedRanges",
        "rscErrorUnableToWriteFile",
        "rscErrorNoTransaction",
        "rscErrorNothingToPrint",
        "rscErrorPrintMarginsDontFit",
        "rscErrorCancel",
        "rscErrorUnableToInitializePrinter",
        "rscHeadlessError",
        "rscErrorStringTooLong",
        "rscErrorFormulaTooLong",
        "rscErrorUnableToOpenClipboard",
        "rscErrorPastWouldOverflowSheet",
        "rscErrorLockedCellsCannotBeModified",
        "rscErrorLockedDocumentCannotBeModified",
        "rscErrorInvalidName",
        "rscErrorCantDeleteNameInUse",
        "rscErrorUnableToFindName",
        "rscErrorNoWindow",
        "rscErrorSelection",
        "rscErrorTooManyObjects",
        "rscErrorInvalidObjectType",
        "rscErrorObjectNotFound",
        "rscErrorInvalidRequest",
        "rscErrorBadValidationRule",
        "rscErrorBadInputMask",
        "rscErrorValidationFailed",
        "rscErrorNoOdbcConnection",
        "rscErrorUnableToLoadOdbc",
        "rscErrorUnsupportedFeature",
        "rscErrorArrayOverflow",
        "rscErrorMustHaveLock",
        "rscErrorUnsupportedSqlType",
        "rscErrorPartialArrayFormulaCannotBeModified",
        "rscErrorDuplicateSheetName",
        "rscErrorCannotUndo",
        "rscErrorCannotRedo",
        "rscErrorPartialMergedCellCannotBeModified",
        "rscErrorCannotUpdateRegistry",
        "rscErrorCannotDeleteLastVisibleSheet",
        "rscErrorCannotHideLastVisibleSheet",
        "rscErrorDuplicateName",
        "rscErrorDP_XSLTProcessorNotFound",
        "rscErrorDP_DataTypeNotSupport",
        "rscErrorDP_BadCellFormattingMode",
        "rscErrorDP_XSLTDocumentInvalid",
        "rscErrorCannotPerformOperationOnMergedCells",
        "rscErrorCannotPerformOperationOnArrayEnteredCells",
        "rscErrorInvalidPassword",
        "rscErrorFileFormatNotSecure",
        "rscErrorEncryptionSchemeUnavailable",
        "rscErrorTooManyColorsForGIF",
        "rscErrorNotAvailableInSafeMode",
        "rscErrorPossibleDataLoss",
        "rscErrorUnsupportedEncryptionAlgorithm",
        "rscErrorCannotPerformOnProtectedSheet",
        "rscErrorInvalidParameterType",
        "rscErrorInvalidValueForParameterType",
        "rscErrorCannotSetDataInChartDatasource",
        "rscErrorXMLParserNotFound",
        "rscErrorNotAllQueriesExecuted",
        "rscErrorCannotModifyParameter",
        "rscErrorIndexOutOfBounds",
        "rscErrorTooManyItems",
        "rscErrorInvalidFieldName",
        "rscErrorInvalidItemName",
        "rscErrorEndingLessThanStart",
        "rscErrorIncrementLEZero",
        "rscErrorFreezePanesConflict",
        "rscErrorPaneNotVisible",
        "rscErrorObjectNotVisible",
        "rscErrorInvalidOperationForObject",
        "rscErrorMustUngroup",
        "rscErrorNotImplemented",
        "rscAdvancedFilterBadExtractRange",
        "rscAdvancedFilterOnlyCopyToActiveSheet",
        "rscErrorQueryCancelled",
        "rscErrorCreatingVTF",
        "rscErrorDataPlugInGeneral",
        "rscErrorDataPlugInDuplicateName",
        "rscErrorDataPlugInFileNotFound",
        "rscErrorDataPlugInNetworkConnection",
        "rscErrorDataPlugInQueryCreation",
        "rscErrorUnableToLoadCallback",
        "rscErrorAmbiguousSQLColRef",
        "rscErrorReportRangeBoundary",
        "rscErrorReportRangeOverlap",
        "rscErrorCannotPerformInReportPreview",
        "rscErrorQueryReturnsNothing",
        "rscCannotGenerateRSML",
        "rscErrorCannotModifyParameterProperty",
        "rscMsgStartReport",
        "rscMsgLogFile",
        "rscMsgXMLParseError",
        "rscMsgXMLParseFatal",
        "rscMsgXMLParseWarning",
        "rscMsgXSLParseError",
        "rscMsgXSLParseFatal",
        "rscMsgXSLParseWarning",
        "rscMsgXMLNoValidation",
        "",
        "rscCodePageEastEurope",
        "rscCodePageCyrillic",
        "rscCodePageLatin",
        "rscCodePageGreek",
        "rscCodePageTurkish",
        "rscCodePageHebrew",
        "rscCodePageArabic",
        "rscCodePageBaltic",
        "rscCodePageVietnamese",
        "rscCodePageJohab",
        "rscCodePageThai",
        "rscCodePageJapanese",
        "rscCodePageChineseSimplified",
        "rscCodePageKorean",
        "rscCodePageChineseTraditional",
        "rscCodePageUTF8",
        "",
        "",
        "rscLanguageArabic",
        "rscLanguageArabicEnabled",
        "rscLanguageBasque",
        "rscLanguageBasqueEnabled",
        "rscLanguageBrazPort",
        "rscLanguageBrazPortEnabled",
        "rscLanguageBulgarian",
        "rscLanguageBulgarianEnabled",
        "rscLanguageCroatian",
        "rscLanguageCroatianEnabled",
        "rscLanguageCzech",
        "rscLanguageCzechEnabled",
        "rscLanguageDanish",
        "rscLanguageDanishEnabled",
        "rscLanguageDutch",
        "rscLanguageDutchEnabled",
        "rscLanguageEnglish",
        "rscLanguageEnglishEnabled",
        "rscLanguageEstonian",
        "rscLanguageEstonianEnabled",
        "rscLanguageFinnish",
        "rscLanguageFinnishEnabled",
        "rscLanguageFrench",
        "rscLanguageFrenchEnabled",
        "rscLanguageGerman",
        "rscLanguageGermanEnabled",
        "rscLanguageGreek",
        "rscLanguageGreekEnabled",
        "rscLanguageHebrew",
        "rscLanguageHebrewEnabled",
        "rscLanguageHungarian",
        "rscLanguageHungarianEnabled",
        "rscLanguageIberPort",
        "rscLanguageIberPortEnabled",
        "rscLanguageIndic",
        "rscLanguageIndicEnabled",
        "rscLanguageItalian",
        "rscLanguageItalianEnabled",
        "rscLanguageJapanese",
        "rscLanguageJapaneseEnabled",
        "rscLanguageKorean",
        "rscLanguageKoreanEnabled",
        "rscLanguageLatvian",
        "rscLanguageLatvianEnabled",
        "rscLanguageLithuanian",
        "rscLanguageLithuanianEnabled",
        "rscLanguageNorwegian",
        "rscLanguageNorwegianEnabled",
        "rscLanguagePolish",
        "rscLanguagePolishEnabled",
        "rscLanguageRomanian",
        "rscLanguageRomanianEnabled",
        "rscLanguageRussian",
        "rscLanguageRussianEnabled",
        "rscLanguageSerbian",
        "rscLanguageSerbianEnabled",
        "rscLanguageSimpChin",
        "rscLanguageSimpChinEnabled",
        "rscLanguageSlovak",
        "rscLanguageSlovakEnabled",
        "rscLanguageSlovenian",
        "rscLanguageSlovenianEnabled",
        "rscLanguageSpanish",
        "rscLanguageSpanishEnabled",
        "rscLanguageSwedish",
        "rscLanguageSwedishEnabled",
        "rscLanguageThai",
        "rscLanguageThaiEnabled",
        "rscLanguageTradChin",
        "rscLanguageTradChinEnabled",
        "rscLanguageTurkish",
        "rscLanguageTurkishEnabled",
        "rscLanguageVietnamese",
        "rscLanguageVietnameseEnabled",
        "rscValueErrorFormula",
        "rscValueError",
        "rscMainTitle",
        "rscMainTitleChart",
        //}}
    };

    /** Control names */
    protected static final String[] s_baseCtlNames = {
        //{{STRING_TABLE([CTLID])
        //}}
    };

    /** Strings */
    private static final String[] s_data = {
        //{{STRING_TABLE([RSID])
        /* rscIllegalArgumentException */
        "",
        /* rscIllegalArgumentStringTooLong */
        "",
        /* rscInvalidNumberFormatException */
        "",
        /* rscAccessDeniedException */
        "",
        /* rscSelectionException */
        "",
        /* rscInvalidFileException */
        "",
        /* rscInvalidOperationException */
        "",
        /* rscIllegalStateException */
        "",
        /* rscDeletedObjectException */
        "",
        /* rscInvalidDefinedNameException */
        "",
        /* rscContainsUnsupportedFeatures */
        "",
        /* rscErrorNone */
        "",
        /* rscErrorGeneral */
        "",
        /* rscErrorBadArgument */
        "",
        /* rscErrorNoMemory */
        "",
        /* rscErrorBadFormula */
        "",
        /* rscErrorBufTooShort */
        "",
        /* rscErrorNotFound */
        "",
        /* rscErrorBadRC */
        "",
        /* rscErrorBadHSS */
        "",
        /* rscErrorTooManyHSS */
        "",
        /* rscErrorNoWorkbook */
        "",
        /* rscErrorUnableToOpenFile */
        "",
        /* rscErrorInvalidFile */
        "",
        /* rscErrorInsertShiftOffWorkbook */
        "",
        /* rscErrorOnlyOneRange */
        "",
        /* rscErrorNothingToPaste */
        "",
        /* rscErrorBadNumberFormat */
        "",
        /* rscErrorTooManyFonts */
        "",
        /* rscErrorTooManySelectedRanges */
        "",
        /* rscErrorUnableToWriteFile */
        "",
        /* rscErrorNoTransaction */
        "",
        /* rscErrorNothingToPrint */
        "",
        /* rscErrorPrintMarginsDontFit */
        "",
        /* rscErrorCancel */
        "",
        /* rscErrorUnableToInitializePrinter */
        "",
        /* rscHeadlessError */
        "",
        /* rscErrorStringTooLong */
        "",
        /* rscErrorFormulaTooLong */
        "",
        /* rscErrorUnableToOpenClipboard */
        "",
        /* rscErrorPastWouldOverflowSheet */
        "",
        /* rscErrorLockedCellsCannotBeModified */
        "",
        /* rscErrorLockedDocumentCannotBeModified */
        "",
        /* rscErrorInvalidName */
        "",
        /* rscErrorCantDeleteNameInUse */
        "",
        /* rscErrorUnableToFindName */
        "",
        /* rscErrorNoWindow */
        "",
        /* rscErrorSelection */
        "",
        /* rscErrorTooManyObjects */
        "",
        /* rscErrorInvalidObjectType */
        "",
        /* rscErrorObjectNotFound */
        "",
        /* rscErrorInvalidRequest */
        "",
        /* rscErrorBadValidationRule */
        "",
        /* rscErrorBadInputMask */
        "",
        /* rscErrorValidationFailed */
        "",
        /* rscErrorNoOdbcConnection */
        "",
        /* rscErrorUnableToLoadOdbc */
        "",
        /* rscErrorUnsupportedFeature */
        "",
        /* rscErrorArrayOverflow */
        "",
        /* rscErrorMustHaveLock */
        "",
        /* rscErrorUnsupportedSqlType */
        "",
        /* rscErrorPartialArrayFormulaCannotBeModified */
        "",
        /* rscErrorDuplicateSheetName */
        "",
        /* rscErrorCannotUndo */
        "",
        /* rscErrorCannotRedo */
        "",
        /* rscErrorPartialMergedCellCannotBeModified */
        "",
        /* rscErrorCannotUpdateRegistry */
        "",
        /* rscErrorCannotDeleteLastVisibleSheet */
        "",
        /* rscErrorCannotHideLastVisibleSheet */
        "",
        /* rscErrorDuplicateName */
        "",
        /* rscErrorDP_XSLTProcessorNotFound */
        "",
        /* rscErrorDP_DataTypeNotSupport */
        "",
        /* rscErrorDP_BadCellFormattingMode */
        "",
        /* rscErrorDP_XSLTDocumentInvalid */
        "",
        /* rscErrorCannotPerformOperationOnMergedCells */
        "",
        /* rscErrorCannotPerformOperationOnArrayEnteredCells */
        "",
        /* rscErrorInvalidPassword */
        "",
        /* rscErrorFileFormatNotSecure */
        "",
        /* rscErrorEncryptionSchemeUnavailable */
        "",
        /* rscErrorTooManyColorsForGIF */
        "",
        /* rscErrorNotAvailableInSafeMode */
        "",
        /* rscErrorPossibleDataLoss */
        "",
        /* rscErrorUnsupportedEncryptionAlgorithm */
        "",
        /* rscErrorCannotPerformOnProtectedSheet */
        "",
        /* rscErrorInvalidParameterType */
        "",
        /* rscErrorInvalidValueForParameterType */
        "",
        /* rscErrorCannotSetDataInChartDatasource */
        "",
        /* rscErrorXMLParserNotFound */
        "",
        /* rscErrorNotAllQueriesExecuted */
        "",
        /* rscErrorCannotModifyParameter */
        "",
        /* rscErrorIndexOutOfBounds */
        "",
        /* rscErrorTooManyItems */
        "",
        /* rscErrorInvalidFieldName */
        "",
        /* rscErrorInvalidItemName */
        "",
        /* rscErrorEndingLessThanStart */
        "",
        /* rscErrorIncrementLEZero */
        "",
        /* rscErrorFreezePanesConflict */
        "",
        /* rscErrorPaneNotVisible */
        "",
        /* rscErrorObjectNotVisible */
        "",
        /* rscErrorInvalidOperationForObject */
        "",
        /* rscErrorMustUngroup */
        "",
        /* rscErrorNotImplemented */
        "",
        /* rscAdvancedFilterBadExtractRange */
        "",
        /* rscAdvancedFilterOnlyCopyToActiveSheet */
        "",
        /* rscErrorQueryCancelled */
        "",
        /* rscErrorCreatingVTF */
        "",
        /* rscErrorDataPlugInGeneral */
        "",
        /* rscErrorDataPlugInDuplicateName */
        "",
        /* rscErrorDataPlugInFileNotFound */
        "",
        /* rscErrorDataPlugInNetworkConnection */
        "",
        /* rscErrorDataPlugInQueryCreation */
        "",
        /* rscErrorUnableToLoadCallback */
        "",
        /* rscErrorAmbiguousSQLColRef */
        "",
        /* rscErrorReportRangeBoundary */
        "",
        /* rscErrorReportRangeOverlap */
        "",
        /* rscErrorCannotPerformInReportPreview */
        "",
        /* rscErrorQueryReturnsNothing */
        "",
        /* rscCannotGenerateRSML */
        "",
        /* rscErrorCannotModifyParameterProperty */
        "",
        /* rscMsgStartReport */
        "",
        /* rscMsgLogFile */
        "",
        /* rscMsgXMLParseError */
        "",
        /* rscMsgXMLParseFatal */
        "",
        /* rscMsgXMLParseWarning */
        "",
        /* rscMsgXSLParseError */
        "",
        /* rscMsgXSLParseFatal */
        "",
        /* rscMsgXSLParseWarning */
        "",
        /* rscMsgXMLNoValidation */
        "",
        /* rscMsgXMLNoSchema */
        "",
        /* rscCodePageEastEurope */
        "",
        /* rscCodePageCyrillic */
        "",
        /* rscCodePageLatin */
        "",
        /* rscCodePageGreek */
        "",
        /* rscCodePageTurkish */
        "",
        /* rscCodePageHebrew */
        "",
        /* rscCodePageArabic */
        "",
        /* rscCodePageBaltic */
        "",
        /* rscCodePageVietnamese */
        "",
        /* rscCodePageJohab */
        "",
        /* rscCodePageThai */
        "",
        /* rscCodePageJapanese */
        "",
        /* rscCodePageChineseSimplified */
        "",
        /* rscCodePageKorean */
        "",
        /* rscCodePageChineseTraditional */
        "",
        /* rscCodePageUTF8 */
        "",
        /* rscCodePageUTF16LE */
        "",
        /* rscCodePageUTF16BE */
        "",
        /* rscLanguageArabic */
        "",
        /* rscLanguageArabicEnabled */
        "",
        /* rscLanguageBasque */
        "",
        /* rscLanguageBasqueEnabled */
        "",
        /* rscLanguageBrazPort */
        "",
        /* rscLanguageBrazPortEnabled */
        "",
        /* rscLanguageBulgarian */
        "",
        /* rscLanguageBulgarianEnabled */
        "",
        /* rscLanguageCroatian */
        "",
        /* rscLanguageCroatianEnabled */
        "",
        /* rscLanguageCzech */
        "",
        /* rscLanguageCzechEnabled */
        "",
        /* rscLanguageDanish */
        "",
        /* rscLanguageDanishEnabled */
        "",
        /* rscLanguageDutch */
        "",
        /* rscLanguageDutchEnabled */
        "",
        /* rscLanguageEnglish */
        "",
        /* rscLanguageEnglishEnabled */
        "",
        /* rscLanguageEstonian */
        "",
        /* rscLanguageEstonianEnabled */
        "",
        /* rscLanguageFinnish */
        "",
        /* rscLanguageFinnishEnabled */
        "",
        /* rscLanguageFrench */
        "",
        /* rscLanguageFrenchEnabled */
        "",
        /* rscLanguageGerman */
        "",
        /* rscLanguageGermanEnabled */
        "",
        /* rscLanguageGreek */
        "",
        /* rscLanguageGreekEnabled */
        "",
        /* rscLanguageHebrew */
        "",
        /* rscLanguageHebrewEnabled */
        "",
        /* rscLanguageHungarian */
        "",
        /* rscLanguageHungarianEnabled */
        "",
        /* rscLanguageIberPort */
        "",
        /* rscLanguageIberPortEnabled */
        "",
        /* rscLanguageIndic */
        "",
        /* rscLanguageIndicEnabled */
        "",
        /* rscLanguageItalian */
        "",
        /* rscLanguageItalianEnabled */
        "",
        /* rscLanguageJapanese */
        "",
        /* rscLanguageJapaneseEnabled */
        "",
        /* rscLanguageKorean */
        "",
        /* rscLanguageKoreanEnabled */
        "",
        /* rscLanguageLatvian */
        "",
        /* rscLanguageLatvianEnabled */
        "",
        /* rscLanguageLithuanian */
        "",
        /* rscLanguageLithuanianEnabled */
        "",
        /* rscLanguageNorwegian */
        "",
        /* rscLanguageNorwegianEnabled */
        "",
        /* rscLanguagePolish */
        "",
        /* rscLanguagePolishEnabled */
        "",
        /* rscLanguageRomanian */
        "",
        /* rscLanguageRomanianEnabled */
        "",
        /* rscLanguageRussian */
        "",
        /* rscLanguageRussianEnabled */
        "",
        /* rscLanguageSerbian */
        "",
        /* rscLanguageSerbianEnabled */
        "",
        /* rscLanguageSimpChin */
        "",
        /* rscLanguageSimpChinEnabled */
        "",
        /* rscLanguageSlovak */
        "",
        /* rscLanguageSlovakEnabled */
        "",
        /* rscLanguageSlovenian */
        "",
        /* rscLanguageSlovenianEnabled */
        "",
        /* rscLanguageSpanish */
        "",
        /* rscLanguageSpanishEnabled */
        "",
        /* rscLanguageSwedish */
        "",
        /* rscLanguageSwedishEnabled */
        "",
        /* rscLanguageThai */
        "",
        /* rscLanguageThaiEnabled */
        "",
        /* rscLanguageTradChin */
        "",
        /* rscLanguageTradChinEnabled */
        "",
        /* rscLanguageTurkish */
        "",
        /* rscLanguageTurkishEnabled */
        "",
        /* rscLanguageVietnamese */
        "",
        /* rscLanguageVietnameseEnabled */
        "",
        /* rscValueErrorFormula */
        "",
        /* rscValueError */
        "",
        /* rscMainTitle */
        "",
        /* rscMainTitleChart */
        "",
        //}}
    };

    /**
     *  Find the resource string for the id, or null if it is not in this table.
     */
    @Override
    public String getResourceData(int nId)
    {
        // The base handed to getRscIndex equals the value of the first constant,
        // rscIllegalArgumentException, from which the whole table is laid out; for rscErrorCancel
        // (0x40000022) the matching s_data slot is position 34, the one commented rscErrorCancel.
        int nIndex = getRscIndex(nId, 0x40000000);

        // A negative index is how getRscIndex reports an id this table does not hold; checking
        // first keeps s_data from being indexed with it, which in Java would throw
        // ArrayIndexOutOfBoundsException.
        if (nIndex < 0)
        {
            // Every entry in s_data is a non-null String literal, so a null result can only come
            // from this branch and callers can use it to tell an unknown id from a known one.
            return null;
        }
        // The slot read is the one commented with the id's constant name; for rscMainTitle
        // (0x400000df) that is position 223.
        return s_data[nIndex];
    }

    ///////////////////////////////////////////////////////////////////////
    // private members
    ///////////////////////////////////////////////////////////////////////

    /**  object type */
    private static int s_nObjType = getNextObjType();

    /** the Resource objects */
    private static LocaleObjCache s_cache = new LocaleObjCache(4);

    /**
     * Resources constructor
     */
    public Resources()
    {
        // s_nObjType is taken once from getNextObjType when the class initializes and is shared by
        // every instance; getResources passes the same value as the type key to grp.getLocaleObj.
        super(s_nObjType);
    }

    /**
     *  Returns the resource object for the group UI locale.
     */
    public static Resources getResources(Group grp)
    {
        // A null group is allowed: it selects locale 0, which the two-argument overload replaces
        // with Locale.getDefault(), and the group lookup and addLocaleObj are then skipped.
        // Otherwise the group's getUILocale value is passed as is, so a group reporting 0 also
        // gets the default locale.
        return getResources(grp, grp == null ? 0 : grp.getUILocale());
    }

    /**
     *  Returns the resource object.
     */
    public static Resources getResources(Group grp, int nLCID)
    {
        // Zero is the only value treated as no locale; it is replaced before any lookup so the
        // group lookup, the s_cache lookup and the new instance's m_lcidUI all use the same
        // resolved id.
        if (nLCID == 0) { nLCID = Locale.getDefault(); }

        // Each path below replaces this null before the return: a group hit, a cache hit, a newly
        // built instance or the fallback instance.
        Resources res = null;

        // The group is asked first, keyed by s_nObjType, the constant 0 and the locale; the same 0
        // is used for the s_cache lookup, and the cast further down expects that objects stored
        // under this type key are Resources, as every object this method adds is.
        LocaleObj obj = (grp == null)
                        ? null
                        : grp.getLocaleObj(s_nObjType, 0, nLCID);

        // not in the group
        if (obj == null)
        {
            // find in the locale cache
            synchronized (s_cache)
            {
                // Every access to s_cache in this class happens inside this synchronized block, so
                // the get, a possible construction and the add form one step, and two threads
                // asking for the same uncached locale cannot both build and add an instance.
                obj = s_cache.get(0, nLCID);

                // Reaching this branch means neither the group nor the cache holds this locale; it
                // is the only place a new Resources is made.
                if (obj == null)
                {
                    try
                    {
                        // s_uiClassGroup is not declared in this class, so it comes from RscBase
                        // or the implemented RscBase.UIClassGroup; it builds an instance for
                        // Resources.class and the resolved locale, and the cast requires that
                        // instance to be a Resources.
                        res = (Resources) s_uiClassGroup.createLocalizedInstance(Resources.class, nLCID);
                    }
                    catch (Throwable t)
                    {
                        // Catching Throwable covers errors as well as exceptions, including a
                        // ClassCastException from the cast above, so a failed localized build
                        // still yields an instance: a plain Resources that reads this class's own
                        // s_data.
                        res = new Resources();
                    }

                    // Set in both the built and the fallback case, and before the add, so the
                    // instance already carries the resolved locale when it enters s_cache, where
                    // other threads can reach it once the monitor is released.
                    res.m_lcidUI = nLCID;

                    // Added under the same monitor as the get that missed, so a later request for
                    // this locale from any thread reaches the else branch instead of building
                    // again.
                    s_cache.add(res);
                }
                else
                {
                    // A cache hit reuses the shared instance; the cast holds because s_cache is
                    // private and the only thing this class adds to it is a Resources.
                    res = ((Resources)obj);
                }
            }

            // Runs after the synchronized block, for both a cache hit and a new instance, so the
            // group is updated without holding the s_cache monitor; a null group, as from the
            // one-argument overload with no group, skips this.
            if (grp != null)
            {
                // The same instance that sits in s_cache is passed to the group, so the group and
                // the cache share one object for this locale instead of each holding its own.
                grp.addLocaleObj(res);
            }
        }
        else
        {
            // Group hit: s_cache and its monitor are not touched at all on this path.
            res = (Resources)obj;
        }

        // res has been assigned on every path that reaches this return.
        return res;
    }

    /**
     *  Returns the resource object for the group UI locale.
     */
    public static Resources lockAndGetResources(Group grp)
    {
        // grp must be non-null here, unlike in getResources, because getLock is called on it
        // first; the lock is taken before the try so that releaseLock in the finally runs only
        // once the lock has been acquired.
        grp.getLock();

        try
        {
            // The group's UI locale is read while the lock is held; a value of 0 still falls back
            // to the default locale inside getResources.
            return getResources(grp, grp.getUILocale());
        }
        finally
        {
            // Runs whether getResources returns normally or throws, so this call does not leave
            // the group locked.
            grp.releaseLock();
        }
    }

    /**
     *  Returns the resource object for the locale.
     */
    public static Resources lockAndGetResources(Group grp, int nLocale)
    {
        // Same pattern as the one-argument overload, but the caller picks the locale; grp must
        // still be non-null since getLock is called on it.
        grp.getLock();

        try
        {
            // nLocale goes through unchanged, so 0 again means Locale.getDefault(); the group
            // lookup and addLocaleObj inside getResources both run while this call holds the
            // group's lock, while s_cache stays guarded by its own monitor.
            return getResources(grp, nLocale);
        }
        finally
        {
            // Paired with the getLock above, once per call, on both the return and the exception
            // path.
            grp.releaseLock();
        }
    }
}
