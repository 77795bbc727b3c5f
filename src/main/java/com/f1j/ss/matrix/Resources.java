/*
 * Maps a fixed set of int resource ids to parallel tables and hands out one `Resources` object per
 * UI locale. Each public constant has a name entry in `s_baseRscNames` and a data entry in
 * `s_data` at the same position, and `getResourceData` reads `s_data` through the index that
 * `getRscIndex` derives from an id. `getResources` resolves a locale id in three steps: the
 * group's own locale objects, then the process-wide `s_cache` under its monitor, then a new
 * localized instance. A new instance is stored in the shared cache and then attached to the group,
 * so later calls for that group and locale take the first path. The `lockAndGetResources` variants
 * run the same lookup while holding the group's lock.
 */
package com.f1j.ss.matrix;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/**
 * Localized resource strings used by the matrix package, cached per UI locale.
 */
public class Resources extends RscBase implements RscBase.UIClassGroup {

  /* Resource Names used in this Group. */
  public static final int rscDefaultName = 0x40000000;
  /**
   * Each id from here to the end of the list is exactly one greater than the one before it. An
   * id's distance from rscDefaultName therefore equals its position in s_baseRscNames and s_data.
   * For example, rscRows is 0x40000001, one above rscDefaultName, so it sits at position 1 in both
   * arrays.
   */
  public static final int rscRows = 0x40000001;
  /**
   * The position rule holds here too: rscColumns is 0x40000002 and is the third entry of each
   * table. Its name string, "rscColumns", is at index 2 of s_baseRscNames.
   */
  public static final int rscColumns = 0x40000002;
  public static final int rscDefaultSectionName = 0x40000003;
  public static final int rscDetailName = 0x40000004;
  public static final int rscTitleName = 0x40000005;
  public static final int rscRangeName = 0x40000006;
  /**
   * The ico-prefixed ids are not numbered separately from the rsc ids. They take the next values
   * in the same run, so they occupy the same tables and go through the same getResourceData
   * lookup.
   */
  public static final int icoSectionLock = 0x40000007;
  public static final int icoRowScriptGroup = 0x40000008;
  public static final int icoColScriptGroup = 0x40000009;
  /**
   * Message ids for duplicate and invalid entries continue the run without a gap, at positions 10
   * onward, as 0x4000000A minus 0x40000000 gives 10.
   */
  public static final int rscDuplicateName = 0x4000000A;
  public static final int rscDuplicateMacro = 0x4000000B;
  public static final int rscInvalidName = 0x4000000C;
  public static final int rscMatrixRangesOverlap = 0x4000000D;
  public static final int rscInvalidDataSet = 0x4000000E;
  public static final int rscPartialChange = 0x4000000F;
  public static final int rscInvalidFieldName = 0x40000010;
  public static final int rscDuplicateFieldName = 0x40000011;
  public static final int rscDuplicateSectionName = 0x40000012;
  public static final int rscDuplicateSectionFromDelete = 0x40000013;
  public static final int rscInvalidFieldExpression = 0x40000014;
  public static final int rscInvalidSectionName = 0x40000015;
  public static final int rscCollidesWithDataSet = 0x40000016;
  public static final int rscMergedCellsCollide = 0x40000017;
  public static final int rscNoMultipleSections = 0x40000018;
  public static final int rscNoRootSections = 0x40000019;
  public static final int rscNoLeafSections = 0x4000001A;
  public static final int rscRequiresMatrixSelection = 0x4000001B;
  public static final int rscInvalidMacroTemplate = 0x4000001C;
  public static final int rscRequiresNonLeafSection = 0x4000001D;
  public static final int rscCollidesWithReservedWord = 0x4000001E;
  public static final int rscOverlapAnotherDataRange = 0x4000001F;
  public static final int rscCharRowSectionNameSeed = 0x40000020; // Used to build a row section name
  public static final int rscCharColSectionNameSeed = 0x40000021; // Used to build a column section name
  /**
   * The two seed constants just above carry their own notes. This id resumes the plain run at
   * position 0x22, which is 34.
   */
  public static final int rscInvalidOrCorruptDataSet = 0x40000022;
  public static final int rscSectionNotDefined = 0x40000023;
  public static final int rscSingleExpressionExpected = 0x40000024;
  public static final int rscCantFindColumnMarker = 0x40000025;
  public static final int rscCantFindRowMarker = 0x40000026;
  public static final int rscCantParseOrigin = 0x40000027;
  public static final int rscInvalidDataQueryEntry = 0x40000028;
  public static final int rscInvalidMacroDeclaration = 0x40000029;
  public static final int rscNoQueryResult = 0x4000002A;
  public static final int rscNoDataSheetName = 0x4000002B;
  public static final int rscCantRetrieveResultSet = 0x4000002C;
  public static final int rscNoData = 0x4000002D;
  public static final int rscNoDataSet = 0x4000002E;
  public static final int rscNoDefaultDataSet = 0x4000002F;
  /**
   * Declarations split across two lines still hold the next consecutive value. Only the formatting
   * differs, and the value on the continuation line is what counts.
   */
  public static final int rscUnknownMacro =
      0x40000030;
  public static final int rscMatrixRangeNotFound =
      0x40000031;
  public static final int rscCallbackMissingRangeContext =
      0x40000032;
  public static final int rscCantUseMacroInCalcedField =
      0x40000033;
  public static final int rscSectionCommandError =
      0x40000034;
  public static final int rscBadGrantExpression =
      0x40000035;
  /**
   * The run continues unchanged into the next block of ids. rscParser at 0x40000036 is position 54
   * of both tables.
   */
  public static final int rscParser = 0x40000036;
  public static final int rscGeneral = 0x40000037;
  public static final int rscBooleanOpMissingExpression = 0x40000038;
  public static final int rscComparisonOpMissingExpr = 0x40000039;
  public static final int rscConcatOpMissingExpr = 0x4000003A;
  public static final int rscMathOpMissingExpr = 0x4000003B;
  public static final int rscMissingExprAfterOpenParen = 0x4000003C;
  public static final int rscMissingClosingParen = 0x4000003D;
  public static final int rscUnexpectedClosingParen = 0x4000003E;
  public static final int rscUnexpectedClosingBrace = 0x4000003F;
  public static final int rscMissingExpression = 0x40000040;
  public static final int rscMissingCommentTerminator = 0x40000041;
  public static final int rscUnexpectedEndingPeriod = 0x40000042;
  public static final int rscFunctionMissingClosingParen = 0x40000043;
  public static final int rscEmptyIdentifier = 0x40000044;
  public static final int rscMissingClosingBracket = 0x40000045;
  public static final int rscIDMissingClosingBracket = 0x40000046;
  public static final int rscInvalidNumericLiteral = 0x40000047;
  public static final int rscMissingClosingDoubleQuote = 0x40000048;
  public static final int rscMissingClosingSingleQuote = 0x40000049;
  public static final int rscMissingClosingBrace = 0x4000004A;
  public static final int rscUnexpectedCharacter = 0x4000004B;
  public static final int rscYouCantEscapeAlone =
      0x4000004C;
  public static final int rscExpectingIdentifier = 0x4000004D;
  public static final int rscExpectingJavaCallAfterPeriod = 0x4000004E;
  public static final int rscMustBeMethodOrField = 0x4000004F;
  public static final int rscPrimitivesHaveNoMembers = 0x40000050;
  public static final int rscExpectingJavaMember = 0x40000051;
  public static final int rscUnexpectedCharacterListChar = 0x40000052;
  public static final int rscWrongDecimalCharacter = 0x40000053;
  public static final int rscJavaClassOrConstructorBad = 0x40000054;
  public static final int rscJavaClassNotFound = 0x40000055;
  public static final int rscInvalidStaticOverloads = 0x40000056;
  public static final int rscJavaMethodNotFound = 0x40000057;
  public static final int rscJavaConstructorNotFound = 0x40000058;
  public static final int rscCantFindMemberVariable = 0x40000059;
  public static final int rscCannotConvertJavaType = 0x4000005A;
  public static final int rscCannotConvertToCollection = 0x4000005B;
  public static final int rscErrorCreatingCollection = 0x4000005C;
  public static final int rscCannotConvertToArray = 0x4000005D;
  public static final int rscErrorCreatingArray = 0x4000005E;
  public static final int rscCannotConvertTypes = 0x4000005F;
  public static final int rscNoSuitableMethod = 0x40000060;
  public static final int rscNoSuitableConstructor = 0x40000061;
  public static final int rscErrorPreparingToCall = 0x40000062;
  public static final int rscExceptionInUserFunction = 0x40000063;
  public static final int rscErrorInstantiatingObject = 0x40000064;
  public static final int rscArrayFieldsNotAccessible =
      0x40000065;
  public static final int rscFieldDoesNotExist = 0x40000066;
  public static final int rscDataSetDoesNotExist = 0x40000067;
  public static final int rscDataSetOrSectionDoesNotExist =
      0x40000068;
  public static final int rscParameterDoesNotExist = 0x40000069;
  public static final int rscTokensNotComparable = 0x4000006A;
  public static final int rscExpectingText = 0x4000006B;
  public static final int rscExpectingNumber = 0x4000006C;
  public static final int rscExpectingBoolean = 0x4000006D;
  public static final int rscUseAmpersandToConcatenate = 0x4000006E;
  public static final int rscCantReferenceOtherRange = 0x4000006F;
  public static final int rscExpectingNumberFoundList = 0x40000070;
  /**
   * The typ-prefixed ids are part of the same consecutive run as the messages around them.
   * typNumber at 0x40000071 is position 113, and the run carries on with rscResultSet right after
   * the typ ids.
   */
  public static final int typNumber = 0x40000071;
  public static final int typText = 0x40000072;
  public static final int typBoolean = 0x40000073;
  public static final int typList = 0x40000074;
  public static final int typEmpty = 0x40000075;
  public static final int rscResultSet = 0x40000076;
  public static final int rscInvalidColumnIndex = 0x40000077;
  public static final int rscInvalidColumn = 0x40000078;
  public static final int rscUnknownSQLType = 0x40000079;
  public static final int rscQueryOpenFailed = 0x4000007A;
  public static final int rscQueryCloseFailed = 0x4000007B;
  public static final int rscCalculatedFieldError =
      0x4000007C;
  public static final int rscResultSetNotUsed = 0x4000007D;
  /**
   * rscRow is 0x4000007E, so its entries are at position 126 of the name and data arrays.
   */
  public static final int rscRow = 0x4000007E;
  public static final int rscColumnIndexOutOfRange = 0x4000007F;
  public static final int rscInvalidColumnType = 0x40000080;
  public static final int rscCantParseSheetCommands = 0x40000081;
  public static final int rscCantInsertOutputSheetNode = 0x40000082;
  public static final int rscErrorBuildingSheet = 0x40000083;
  public static final int rscAboutToClearWrongSheet = 0x40000084;
  public static final int rscCantCreateInstanceSheet =
      0x40000085;
  public static final int rscNonContiguousChildSheet = 0x40000086;
  public static final int rscCantSetRowHeight = 0x40000087;
  public static final int rscCantSetColWidth = 0x40000088;
  public static final int rscErrorInSheetCommands = 0x40000089;
  public static final int rscInvalidSheetName = 0x4000008A;
  public static final int rscCantLockSheetCells = 0x4000008B;
  /**
   * Function-parameter ids start here and still follow the one-step rule. rscFunctions is position
   * 0x8C, which is 140.
   */
  public static final int rscFunctions = 0x4000008C;
  public static final int rscMessage = 0x4000008D;
  public static final int rscMissingParams = 0x4000008E;
  public static final int rscNeed0Params = 0x4000008F;
  public static final int rscNeed1Param = 0x40000090;
  public static final int rscNeed2Params = 0x40000091;
  public static final int rscNeed3Params = 0x40000092;
  public static final int rscNeed4Params = 0x40000093;
  public static final int rscAtLeast1Param = 0x40000094;
  public static final int rscAtLeast2Params = 0x40000095;
  public static final int rscAtLeast3Params = 0x40000096;
  public static final int rscNoMoreThan1Param = 0x40000097;
  public static final int rscNoMoreThan2Params = 0x40000098;
  public static final int rscNoMoreThan3Params = 0x40000099;
  public static final int rscNoMoreThan4Params = 0x4000009A;
  public static final int rscTooManyParams = 0x4000009B;
  public static final int rscDataFirstParamMustBeID = 0x4000009C;
  public static final int rscFieldFirstParamMustBeID = 0x4000009D;
  public static final int rscSectionFirstParamMustBeID = 0x4000009E;
  public static final int rscFunctionFirstParamMustBeID = 0x4000009F;
  public static final int rscFunctionSecondParamText = 0x400000A0;
  public static final int rscFunctionThirdParamText = 0x400000A1;
  public static final int rscMacroFirstParamBad =
      0x400000A2;
  public static final int rscIDIsReservedWord = 0x400000A3;
  public static final int rscNoPeriodsAllowed = 0x400000A4;
  public static final int rscDuplicateIDName = 0x400000A5;
  public static final int rscConnNameParamText = 0x400000A6;
  public static final int rscQueryNameParamText = 0x400000A7;
  public static final int rscSingleBoolean = 0x400000A8;
  public static final int rscNeedNumberForDate =
      0x400000A9;
  public static final int rscNeedTextParam =
      0x400000AA;
  public static final int rscNeedNumberParam = 0x400000AB;
  public static final int rscFirstParamBoolean = 0x400000AC;
  public static final int rscFirstParamTextNumOrBool = 0x400000AD;
  public static final int rscCantConvertText2Num = 0x400000AE;
  /**
   * Ids between the parameter messages and the context messages are not grouped by any value gap.
   * They differ from their neighbours only by one.
   */
  public static final int rscNoMoreInfo = 0x400000AF;
  public static final int rscDefinedNameMustBeText = 0x400000B0;
  public static final int rscNeedColumnIDParam = 0x400000B1;
  public static final int rscExpectingNumberField = 0x400000B2;
  public static final int rscMissingQueryNameParam = 0x400000B3;
  public static final int rscDataRequiredIsBoolean = 0x400000B4;
  public static final int rscFunctionDeprecated = 0x400000B5;
  public static final int rscExpectingNumberValue = 0x400000B6;
  public static final int rscBadDateText = 0x400000B7;
  public static final int rscSectionDoesNotExist = 0x400000B8;
  public static final int rscSheetCommandOnly = 0x400000B9;
  public static final int rscSectionCommandOnly = 0x400000BA;
  public static final int rscOutputCellOnly = 0x400000BB;
  public static final int rscNotAllowedInOutputCell = 0x400000BC;
  public static final int rscNotAllowedInSection = 0x400000BD;
  public static final int rscNotAllowedInSheet = 0x400000BE;
  public static final int rscNotAllowedInGrantExpression = 0x400000BF;
  public static final int rscNotAllowedInSecurityExpr = 0x400000C0;
  public static final int rscNotAllowedInSheetSecExpr = 0x400000C1;
  public static final int rscNotAllowedInCurrentContext = 0x400000C2;
  public static final int rscUnexpectedContext = 0x400000C3;
  public static final int rscMacroValidationError =
      0x400000C4;
  public static final int rscInvalidValueFormat =
      0x400000C5;
  public static final int rscBadHyperlinkType = 0x400000C6;
  public static final int rscBadHyperlink = 0x400000C7;
  public static final int rscExpectedHexadecimalTextValue = 0x400000C8;
  public static final int rscExpectedListOfThreeNumbers = 0x400000C9;
  public static final int rscSortExpressionNotAllowed = 0x400000CA;
  public static final int rscInvalidLanguageId = 0x400000CB;
  public static final int rscInvalidCountryId = 0x400000CC;
  public static final int rscBooleanValueExpected = 0x400000CD;
  public static final int rscInvoker = 0x400000CE;
  public static final int rscCantGetOutputForToken = 0x400000CF;
  public static final int rscCantEvaluate = 0x400000D0;
  public static final int rscInvalidFunction = 0x400000D1;
  public static final int rscFunctionError = 0x400000D2;
  public static final int rscUserFunctionError = 0x400000D3;
  public static final int rscUserFunctionAccessError = 0x400000D4;
  public static final int rscUserFunctionStaticError = 0x400000D5;
  public static final int rscMacroParams =
      0x400000D6;
  public static final int rscInvalidList =
      0x400000D7;
  public static final int rscMissingConcatOp = 0x400000D8;
  public static final int rscCantGenerateTextForValue = 0x400000D9;
  public static final int rscExpectedBoolean = 0x400000DA;
  public static final int rscInvalidBooleanOperand = 0x400000DB;
  public static final int rscInvalidBooleanOperator = 0x400000DC;
  public static final int rscExpectedComparisonOperator = 0x400000DD;
  /**
   * Context and operator ids keep the same one-step spacing. rscCantChangeContext at 0x400000DE is
   * position 222.
   */
  public static final int rscCantChangeContext = 0x400000DE;
  public static final int rscCantAccessParent = 0x400000DF;
  public static final int rscInvalidAxisContext = 0x400000E0;
  public static final int rscInvalidContext = 0x400000E1;
  public static final int rscExpectedMathOperator = 0x400000E2;
  public static final int rscExpectedMathOperand = 0x400000E3;
  public static final int rscDivideByZero = 0x400000E4;
  public static final int rscInvalidMathOperation = 0x400000E5;
  public static final int rscExpectedUnaryOperator = 0x400000E6;
  public static final int rscInvalidNotOperand = 0x400000E7;
  public static final int rscInvalidNegativeOperand = 0x400000E8;
  public static final int rscInvalidPositiveOperand = 0x400000E9;
  public static final int rscInvalidUnaryOperator = 0x400000EA;
  public static final int rscDuplicateFunctionName = 0x400000EB;
  public static final int rscCantFindClass = 0x400000EC;
  public static final int rscCantFindMethod = 0x400000ED;
  public static final int rscMacroHasFunctionName =
      0x400000EE;
  public static final int rscMacroHasUserFunctionName = 0x400000EF;
  public static final int rscInvalidMacroParams = 0x400000F0;
  public static final int rscInvalidSpreadsheetFormula = 0x400000F1;
  public static final int rscMacroError = 0x400000F2;
  public static final int rscILikeText = 0x400000F3;
  public static final int rscBadSpreadsheetNumberEntry = 0x400000F4;
  public static final int rscBadGrantExpressionField =
      0x400000F5;
  public static final int rscNoSheetWithName = 0x400000F6;
  public static final int rscNoChartWithName = 0x400000F7;
  public static final int rscInvalidChartFormula = 0x400000F8;
  public static final int rscSetEntryFailed = 0x400000F9;
  public static final int rscErrorGettingParameterValue = 0x400000FA;
  public static final int rscBadFieldName = 0x400000FB;
  public static final int rscRootHasNoParent = 0x400000FC;
  public static final int rscRootSheetHasNoParent = 0x400000FD;
  public static final int rscTwoParents = 0x400000FE;
  /**
   * The run crosses from 0x400000FF to 0x40000100 without a break. Position 255 is
   * rscInvalidDefinedName and position 256 is rscNoChartSheet.
   */
  public static final int rscInvalidDefinedName = 0x400000FF;
  public static final int rscNoChartSheet =
      0x40000100;
  public static final int rscErrorInGrantExpression = 0x40000101;
  public static final int rscExpressionListUseAggregate = 0x40000102;
  public static final int rscDataRangeContextNotSet = 0x40000103;
  public static final int rscData = 0x40000104;
  public static final int rscCantFilterNotBoolean = 0x40000105;
  public static final int rscDataDoesNotExist =
      0x40000106;
  public static final int rscDuplicateField = 0x40000107;
  public static final int rscInvalidFieldType = 0x40000108;
  public static final int rscUnknownFieldType =
      0x40000109;
  public static final int rscCantSetIndex = 0x4000010A;
  public static final int rscNoDistinctionExpressions = 0x4000010B;
  public static final int rscNoSortExpressions = 0x4000010C;
  public static final int rscInconsistentType =
      0x4000010D;
  public static final int rscInvalidXAxisCommand =
      0x4000010E;
  public static final int rscInvalidYAxisCommand = 0x4000010F;
  public static final int rscErrorBuildingRange = 0x40000110;
  public static final int rscInvalidCellCommand = 0x40000111;
  public static final int rscInvalidMergedCell = 0x40000112;
  public static final int rscErrorClearingRangeArea =
      0x40000113;
  public static final int rscErrorResizingRangeArea =
      0x40000114;
  public static final int rscErrorCopyingRangeArea =
      0x40000115;
  public static final int rscCantSetOutline = 0x40000116;
  public static final int rscCantMergeCells = 0x40000117;
  public static final int rscCantLockCells = 0x40000118;
  /**
   * This is the last id, at position 0x119, which is 281, so each table holds 282 entries. A new
   * id has to take the next value and get an entry appended at the same position in both
   * s_baseRscNames and s_data. Otherwise every later position would fall out of step with its
   * constant.
   */
  public static final int rscNeedLengthOneSelections =
      0x40000119;

  // localization bundle data+keys
  protected static final String[] s_baseRscNames = new String[]{"rscDefaultName"
      /* 0x40000000 */,""
      /* 0x40000001 */,"rscColumns"
      /* 0x40000002 */,"rscDefaultSectionName"
      /* 0x40000003 */,"rscDetailName"
      /* 0x40000004 */,"rscTitleName"
      /* 0x40000005 */,"rscRangeName"
      /* 0x40000006 */,"icoSectionLock"
      /* 0x40000007 */,"icoRowScriptGroup"
      /* 0x40000008 */,"icoColScriptGroup"
      /* 0x40000009 */,"rscDuplicateName"
      /* 0x4000000A */,"rscDuplicateMacro"
      /* 0x4000000B */,"rscInvalidName"
      /* 0x4000000C */,"rscMatrixRangesOverlap"
      /* 0x4000000D */,"rscInvalidDataSet"
      /* 0x4000000E */,"rscPartialChange"
      /* 0x4000000F */,"rscInvalidFieldName"
      /* 0x40000010 */,"rscDuplicateFieldName"
      /* 0x40000011 */,"rscDuplicateSectionName"
      /* 0x40000012 */,"rscDuplicateSectionFromDelete"
      /* 0x40000013 */,"rscInvalidFieldExpression"
      /* 0x40000014 */,"rscInvalidSectionName"
      /* 0x40000015 */,"rscCollidesWithDataSet"
      /* 0x40000016 */,"rscMergedCellsCollide"
      /* 0x40000017 */,"rscNoMultipleSections"
      /* 0x40000018 */,"rscNoRootSections"
      /* 0x40000019 */,"rscNoLeafSections"
      /* 0x4000001A */,"rscRequiresMatrixSelection"
      /* 0x4000001B */,"rscInvalidMacroTemplate"
      /* 0x4000001C */,"rscRequiresNonLeafSection"
      /* 0x4000001D */,"rscCollidesWithReservedWord"
      /* 0x4000001E */,"rscOverlapAnotherDataRange"
      /* 0x4000001F */,"rscCharRowSectionNameSeed"
      /* 0x40000020 */,"rscCharColSectionNameSeed"
      /* 0x40000021 */,"rscInvalidOrCorruptDataSet"
      /* 0x40000022 */,"rscSectionNotDefined"
      /* 0x40000023 */,"rscSingleExpressionExpected"
      /* 0x40000024 */,"rscCantFindColumnMarker"
      /* 0x40000025 */,"rscCantFindRowMarker"
      /* 0x40000026 */,"rscCantParseOrigin"
      /* 0x40000027 */,"rscInvalidDataQueryEntry"
      /* 0x40000028 */,"rscInvalidMacroDeclaration"
      /* 0x40000029 */,"rscNoQueryResult"
      /* 0x4000002A */,"rscNoDataSheetName"
      /* 0x4000002B */,"rscCantRetrieveResultSet"
      /* 0x4000002C */,""
      /* 0x4000002D */,""
      /* 0x4000002E */,"rscNoDefaultDataSet"
      /* 0x4000002F */,"rscUnknownMacro"
      /* 0x40000030 */,"rscMatrixRangeNotFound"
      /* 0x40000031 */,"rscCallbackMissingRangeContext"
      /* 0x40000032 */,"rscCantUseMacroInCalcedField"
      /* 0x40000033 */,"rscSectionCommandError"
      /* 0x40000034 */,"rscBadGrantExpression"
      /* 0x40000035 */,"rscParser"
      /* 0x40000036 */,"rscGeneral"
      /* 0x40000037 */,"rscBooleanOpMissingExpression"
      /* 0x40000038 */,"rscComparisonOpMissingExpr"
      /* 0x40000039 */,"rscConcatOpMissingExpr"
      /* 0x4000003A */,"rscMathOpMissingExpr"
      /* 0x4000003B */,"rscMissingExprAfterOpenParen"
      /* 0x4000003C */,"rscMissingClosingParen"
      /* 0x4000003D */,"rscUnexpectedClosingParen"
      /* 0x4000003E */,"rscUnexpectedClosingBrace"
      /* 0x4000003F */,"rscMissingExpression"
      /* 0x40000040 */,"rscMissingCommentTerminator"
      /* 0x40000041 */,"rscUnexpectedEndingPeriod"
      /* 0x40000042 */,"rscFunctionMissingClosingParen"
      /* 0x40000043 */,"rscEmptyIdentifier"
      /* 0x40000044 */,"rscMissingClosingBracket"
      /* 0x40000045 */,"rscIDMissingClosingBracket"
      /* 0x40000046 */,"rscInvalidNumericLiteral"
      /* 0x40000047 */,"rscMissingClosingDoubleQuote"
      /* 0x40000048 */,"rscMissingClosingSingleQuote"
      /* 0x40000049 */,"rscMissingClosingBrace"
      /* 0x4000004A */,"rscUnexpectedCharacter"
      /* 0x4000004B */,"rscYouCantEscapeAlone"
      /* 0x4000004C */,"rscExpectingIdentifier"
      /* 0x4000004D */,"rscExpectingJavaCallAfterPeriod"
      /* 0x4000004E */,"rscMustBeMethodOrField"
      /* 0x4000004F */,"rscPrimitivesHaveNoMembers"
      /* 0x40000050 */,"rscExpectingJavaMember"
      /* 0x40000051 */,"rscUnexpectedCharacterListChar"
      /* 0x40000052 */,"rscWrongDecimalCharacter"
      /* 0x40000053 */,"rscJavaClassOrConstructorBad"
      /* 0x40000054 */,"rscJavaClassNotFound"
      /* 0x40000055 */,"rscInvalidStaticOverloads"
      /* 0x40000056 */,"rscJavaMethodNotFound"
      /* 0x40000057 */,"rscJavaConstructorNotFound"
      /* 0x40000058 */,"rscCantFindMemberVariable"
      /* 0x40000059 */,"rscCannotConvertJavaType"
      /* 0x4000005A */,"rscCannotConvertToCollection"
      /* 0x4000005B */,"rscErrorCreatingCollection"
      /* 0x4000005C */,"rscCannotConvertToArray"
      /* 0x4000005D */,"rscErrorCreatingArray"
      /* 0x4000005E */,"rscCannotConvertTypes"
      /* 0x4000005F */,"rscNoSuitableMethod"
      /* 0x40000060 */,"rscNoSuitableConstructor"
      /* 0x40000061 */,"rscErrorPreparingToCall"
      /* 0x40000062 */,"rscExceptionInUserFunction"
      /* 0x40000063 */,"rscErrorInstantiatingObject"
      /* 0x40000064 */,"rscArrayFieldsNotAccessible"
      /* 0x40000065 */,"rscFieldDoesNotExist"
      /* 0x40000066 */,"rscDataSetDoesNotExist"
      /* 0x40000067 */,"rscDataSetOrSectionDoesNotExist"
      /* 0x40000068 */,"rscParameterDoesNotExist"
      /* 0x40000069 */,"rscTokensNotComparable"
      /* 0x4000006A */,"rscExpectingText"
      /* 0x4000006B */,"rscExpectingNumber"
      /* 0x4000006C */,"rscExpectingBoolean"
      /* 0x4000006D */,"rscUseAmpersandToConcatenate"
      /* 0x4000006E */,"rscCantReferenceOtherRange"
      /* 0x4000006F */,"rscExpectingNumberFoundList"
      /* 0x40000070 */,"typNumber"
      /* 0x40000071 */,""
      /* 0x40000072 */,"typBoolean"
      /* 0x40000073 */,""
      /* 0x40000074 */,"typEmpty"
      /* 0x40000075 */,"rscResultSet"
      /* 0x40000076 */,"rscInvalidColumnIndex"
      /* 0x40000077 */,"rscInvalidColumn"
      /* 0x40000078 */,"rscUnknownSQLType"
      /* 0x40000079 */,"rscQueryOpenFailed"
      /* 0x4000007A */,"rscQueryCloseFailed"
      /* 0x4000007B */,"rscCalculatedFieldError"
      /* 0x4000007C */,"rscResultSetNotUsed"
      /* 0x4000007D */,""
      /* 0x4000007E */,"rscColumnIndexOutOfRange"
      /* 0x4000007F */,"rscInvalidColumnType"
      /* 0x40000080 */,"rscCantParseSheetCommands"
      /* 0x40000081 */,"rscCantInsertOutputSheetNode"
      /* 0x40000082 */,"rscErrorBuildingSheet"
      /* 0x40000083 */,"rscAboutToClearWrongSheet"
      /* 0x40000084 */,"rscCantCreateInstanceSheet"
      /* 0x40000085 */,"rscNonContiguousChildSheet"
      /* 0x40000086 */,"rscCantSetRowHeight"
      /* 0x40000087 */,"rscCantSetColWidth"
      /* 0x40000088 */,"rscErrorInSheetCommands"
      /* 0x40000089 */,"rscInvalidSheetName"
      /* 0x4000008A */,"rscCantLockSheetCells"
      /* 0x4000008B */,"rscFunctions"
      /* 0x4000008C */,"rscMessage"
      /* 0x4000008D */,"rscMissingParams"
      /* 0x4000008E */,"rscNeed0Params"
      /* 0x4000008F */,"rscNeed1Param"
      /* 0x40000090 */,"rscNeed2Params"
      /* 0x40000091 */,"rscNeed3Params"
      /* 0x40000092 */,"rscNeed4Params"
      /* 0x40000093 */,"rscAtLeast1Param"
      /* 0x40000094 */,"rscAtLeast2Params"
      /* 0x40000095 */,"rscAtLeast3Params"
      /* 0x40000096 */,"rscNoMoreThan1Param"
      /* 0x40000097 */,"rscNoMoreThan2Params"
      /* 0x40000098 */,"rscNoMoreThan3Params"
      /* 0x40000099 */,"rscNoMoreThan4Params"
      /* 0x4000009A */,"rscTooManyParams"
      /* 0x4000009B */,"rscDataFirstParamMustBeID"
      /* 0x4000009C */,"rscFieldFirstParamMustBeID"
      /* 0x4000009D */,"rscSectionFirstParamMustBeID"
      /* 0x4000009E */,"rscFunctionFirstParamMustBeID"
      /* 0x4000009F */,"rscFunctionSecondParamText"
      /* 0x400000A0 */,"rscFunctionThirdParamText"
      /* 0x400000A1 */,"rscMacroFirstParamBad"
      /* 0x400000A2 */,"rscIDIsReservedWord"
      /* 0x400000A3 */,"rscNoPeriodsAllowed"
      /* 0x400000A4 */,"rscDuplicateIDName"
      /* 0x400000A5 */,"rscConnNameParamText"
      /* 0x400000A6 */,"rscQueryNameParamText"
      /* 0x400000A7 */,"rscSingleBoolean"
      /* 0x400000A8 */,"rscNeedNumberForDate"
      /* 0x400000A9 */,"rscNeedTextParam"
      /* 0x400000AA */,"rscNeedNumberParam"
      /* 0x400000AB */,"rscFirstParamBoolean"
      /* 0x400000AC */,"rscFirstParamTextNumOrBool"
      /* 0x400000AD */,"rscCantConvertText2Num"
      /* 0x400000AE */,"rscNoMoreInfo"
      /* 0x400000AF */,"rscDefinedNameMustBeText"
      /* 0x400000B0 */,"rscNeedColumnIDParam"
      /* 0x400000B1 */,"rscExpectingNumberField"
      /* 0x400000B2 */,"rscMissingQueryNameParam"
      /* 0x400000B3 */,"rscDataRequiredIsBoolean"
      /* 0x400000B4 */,"rscFunctionDeprecated"
      /* 0x400000B5 */,"rscExpectingNumberValue"
      /* 0x400000B6 */,""
      /* 0x400000B7 */,"rscSectionDoesNotExist"
      /* 0x400000B8 */,"rscSheetCommandOnly"
      /* 0x400000B9 */,"rscSectionCommandOnly"
      /* 0x400000BA */,"rscOutputCellOnly"
      /* 0x400000BB */,"rscNotAllowedInOutputCell"
      /* 0x400000BC */,"rscNotAllowedInSection"
      /* 0x400000BD */,"rscNotAllowedInSheet"
      /* 0x400000BE */,"rscNotAllowedInGrantExpression"
      /* 0x400000BF */,"rscNotAllowedInSecurityExpr"
      /* 0x400000C0 */,"rscNotAllowedInSheetSecExpr"
      /* 0x400000C1 */,"rscNotAllowedInCurrentContext"
      /* 0x400000C2 */,"rscUnexpectedContext"
      /* 0x400000C3 */,"rscMacroValidationError"
      /* 0x400000C4 */,"rscInvalidValueFormat"
      /* 0x400000C5 */,"rscBadHyperlinkType"
      /* 0x400000C6 */,"rscBadHyperlink"
      /* 0x400000C7 */,"rscExpectedHexadecimalTextValue"
      /* 0x400000C8 */,"rscExpectedListOfThreeNumbers"
      /* 0x400000C9 */,"rscSortExpressionNotAllowed"
      /* 0x400000CA */,"rscInvalidLanguageId"
      /* 0x400000CB */,"rscInvalidCountryId"
      /* 0x400000CC */,"rscBooleanValueExpected"
      /* 0x400000CD */,"rscInvoker"
      /* 0x400000CE */,"rscCantGetOutputForToken"
      /* 0x400000CF */,"rscCantEvaluate"
      /* 0x400000D0 */,"rscInvalidFunction"
      /* 0x400000D1 */,"rscFunctionError"
      /* 0x400000D2 */,"rscUserFunctionError"
      /* 0x400000D3 */,"rscUserFunctionAccessError"
      /* 0x400000D4 */,"rscUserFunctionStaticError"
      /* 0x400000D5 */,"rscMacroParams"
      /* 0x400000D6 */,"rscInvalidList"
      /* 0x400000D7 */,"rscMissingConcatOp"
      /* 0x400000D8 */,"rscCantGenerateTextForValue"
      /* 0x400000D9 */,"rscExpectedBoolean"
      /* 0x400000DA */,"rscInvalidBooleanOperand"
      /* 0x400000DB */,"rscInvalidBooleanOperator"
      /* 0x400000DC */,"rscExpectedComparisonOperator"
      /* 0x400000DD */,"rscCantChangeContext"
      /* 0x400000DE */,"rscCantAccessParent"
      /* 0x400000DF */,"rscInvalidAxisContext"
      /* 0x400000E0 */,"rscInvalidContext"
      /* 0x400000E1 */,"rscExpectedMathOperator"
      /* 0x400000E2 */,"rscExpectedMathOperand"
      /* 0x400000E3 */,"rscDivideByZero"
      /* 0x400000E4 */,"rscInvalidMathOperation"
      /* 0x400000E5 */,"rscExpectedUnaryOperator"
      /* 0x400000E6 */,"rscInvalidNotOperand"
      /* 0x400000E7 */,"rscInvalidNegativeOperand"
      /* 0x400000E8 */,"rscInvalidPositiveOperand"
      /* 0x400000E9 */,"rscInvalidUnaryOperator"
      /* 0x400000EA */,"rscDuplicateFunctionName"
      /* 0x400000EB */,"rscCantFindClass"
      /* 0x400000EC */,"rscCantFindMethod"
      /* 0x400000ED */,"rscMacroHasFunctionName"
      /* 0x400000EE */,"rscMacroHasUserFunctionName"
      /* 0x400000EF */,"rscInvalidMacroParams"
      /* 0x400000F0 */,"rscInvalidSpreadsheetFormula"
      /* 0x400000F1 */,"rscMacroError"
      /* 0x400000F2 */,"rscILikeText"
      /* 0x400000F3 */,"rscBadSpreadsheetNumberEntry"
      /* 0x400000F4 */,"rscBadGrantExpressionField"
      /* 0x400000F5 */,"rscNoSheetWithName"
      /* 0x400000F6 */,"rscNoChartWithName"
      /* 0x400000F7 */,"rscInvalidChartFormula"
      /* 0x400000F8 */,"rscSetEntryFailed"
      /* 0x400000F9 */,"rscErrorGettingParameterValue"
      /* 0x400000FA */,"rscBadFieldName"
      /* 0x400000FB */,"rscRootHasNoParent"
      /* 0x400000FC */,"rscRootSheetHasNoParent"
      /* 0x400000FD */,"rscTwoParents"
      /* 0x400000FE */,"rscInvalidDefinedName"
      /* 0x400000FF */,"rscNoChartSheet"
      /* 0x40000100 */,"rscErrorInGrantExpression"
      /* 0x40000101 */,"rscExpressionListUseAggregate"
      /* 0x40000102 */,"rscDataRangeContextNotSet"
      /* 0x40000103 */,""
      /* 0x40000104 */,"rscCantFilterNotBoolean"
      /* 0x40000105 */,"rscDataDoesNotExist"
      /* 0x40000106 */,"rscDuplicateField"
      /* 0x40000107 */,"rscInvalidFieldType"
      /* 0x40000108 */,"rscUnknownFieldType"
      /* 0x40000109 */,"rscCantSetIndex"
      /* 0x4000010A */,"rscNoDistinctionExpressions"
      /* 0x4000010B */,"rscNoSortExpressions"
      /* 0x4000010C */,"rscInconsistentType"
      /* 0x4000010D */,"rscInvalidXAxisCommand"
      /* 0x4000010E */,"rscInvalidYAxisCommand"
      /* 0x4000010F */,"rscErrorBuildingRange"
      /* 0x40000110 */,"rscInvalidCellCommand"
      /* 0x40000111 */,"rscInvalidMergedCell"
      /* 0x40000112 */,"rscErrorClearingRangeArea"
      /* 0x40000113 */,"rscErrorResizingRangeArea"
      /* 0x40000114 */,"rscErrorCopyingRangeArea"
      /* 0x40000115 */,"rscCantSetOutline"
      /* 0x40000116 */,"rscCantMergeCells"
      /* 0x40000117 */,"rscCantLockCells"
      /* 0x40000118 */,"rscNeedLengthOneSelections"
      /* 0x40000119 */};

  /**
   * Control-name table for this group, with no entries. It contrasts with the resource-name table
   * just above it, which has one string per id. In that table each trailing hex marker labels the
   * string written before it, so the string for 0x40000000 comes first and the marker after it
   * introduces the entry for 0x40000001.
   */
  protected static final String[] s_baseCtlNames = new String[]{
  };


  /**
   * Per-id data, with one entry per constant in the same order as the name table, 282 in all. Here
   * each hex marker precedes the entry it labels. The array is private, so callers reach it only
   * through getResourceData, and an entry added here must line up with the constant and name at
   * the same position.
   */
  private static final String[] s_data = new String[]{
      /* 0x40000000 */ "", 
      /* 0x40000001 */ "", 
      /* 0x40000002 */ "", 
      /* 0x40000003 */ "",
      /* 0x40000004 */ "", 
      /* 0x40000005 */ "", 
      /* 0x40000006 */ "", 
      /* 0x40000007 */ "",
      /* 0x40000008 */ "", 
      /* 0x40000009 */ "", 
      /* 0x4000000A */ "", 
      /* 0x4000000B */ "", 
      /* 0x4000000C */ "",
      /* 0x4000000D */ "", 
      /* 0x4000000E */ "", 
      /* 0x4000000F */ "",
      /* 0x40000010 */ "", 
      /* 0x40000011 */ "", 
      /* 0x40000012 */ "",
      /* 0x40000013 */ "", 
      /* 0x40000014 */ "", 
      /* 0x40000015 */ "",
      /* 0x40000016 */ "", 
      /* 0x40000017 */ "", 
      /* 0x40000018 */ "",
      /* 0x40000019 */ "", 
      /* 0x4000001A */ "", 
      /* 0x4000001B */ "",
      /* 0x4000001C */ "", 
      /* 0x4000001D */ "", 
      /* 0x4000001E */ "",
      /* 0x4000001F */ "", 
      /* 0x40000020 */ "", 
      /* 0x40000021 */ "",
      /* 0x40000022 */ "", 
      /* 0x40000023 */ "", 
      /* 0x40000024 */ "",
      /* 0x40000025 */ "", 
      /* 0x40000026 */ "", 
      /* 0x40000027 */ "",
      /* 0x40000028 */ "", 
      /* 0x40000029 */ "", 
      /* 0x4000002A */ "",
      /* 0x4000002B */ "", 
      /* 0x4000002C */ "", 
      /* 0x4000002D */ "",
      /* 0x4000002E */ "", 
      /* 0x4000002F */ "", 
      /* 0x40000030 */ "",
      /* 0x40000031 */ "", 
      /* 0x40000032 */ "", 
      /* 0x40000033 */ "",
      /* 0x40000034 */ "", 
      /* 0x40000035 */ "", 
      /* 0x40000036 */ "",
      /* 0x40000037 */ "", 
      /* 0x40000038 */ "", 
      /* 0x40000039 */ "",
      /* 0x4000003A */ "", 
      /* 0x4000003B */ "", 
      /* 0x4000003C */ "",
      /* 0x4000003D */ "", 
      /* 0x4000003E */ "", 
      /* 0x4000003F */ "",
      /* 0x40000040 */ "", 
      /* 0x40000041 */ "", 
      /* 0x40000042 */ "",
      /* 0x40000043 */ "", 
      /* 0x40000044 */ "", 
      /* 0x40000045 */ "",
      /* 0x40000046 */ "", 
      /* 0x40000047 */ "", 
      /* 0x40000048 */ "",
      /* 0x40000049 */ "", 
      /* 0x4000004A */ "", 
      /* 0x4000004B */ "",
      /* 0x4000004C */ "", 
      /* 0x4000004D */ "", 
      /* 0x4000004E */ "",
      /* 0x4000004F */ "", 
      /* 0x40000050 */ "", 
      /* 0x40000051 */ "",
      /* 0x40000052 */ "", 
      /* 0x40000053 */ "", 
      /* 0x40000054 */ "",
      /* 0x40000055 */ "", 
      /* 0x40000056 */ "", 
      /* 0x40000057 */ "",
      /* 0x40000058 */ "", 
      /* 0x40000059 */ "", 
      /* 0x4000005A */ "",
      /* 0x4000005B */ "", 
      /* 0x4000005C */ "", 
      /* 0x4000005D */ "",
      /* 0x4000005E */ "", 
      /* 0x4000005F */ "", 
      /* 0x40000060 */ "",
      /* 0x40000061 */ "", 
      /* 0x40000062 */ "", 
      /* 0x40000063 */ "",
      /* 0x40000064 */ "", 
      /* 0x40000065 */ "", 
      /* 0x40000066 */ "",
      /* 0x40000067 */ "", 
      /* 0x40000068 */ "", 
      /* 0x40000069 */ "",
      /* 0x4000006A */ "", 
      /* 0x4000006B */ "", 
      /* 0x4000006C */ "",
      /* 0x4000006D */ "", 
      /* 0x4000006E */ "", 
      /* 0x4000006F */ "",
      /* 0x40000070 */ "", 
      /* 0x40000071 */ "", 
      /* 0x40000072 */ "",
      /* 0x40000073 */ "", 
      /* 0x40000074 */ "", 
      /* 0x40000075 */ "",
      /* 0x40000076 */ "", 
      /* 0x40000077 */ "", 
      /* 0x40000078 */ "",
      /* 0x40000079 */ "", 
      /* 0x4000007A */ "", 
      /* 0x4000007B */ "",
      /* 0x4000007C */ "", 
      /* 0x4000007D */ "", 
      /* 0x4000007E */ "",
      /* 0x4000007F */ "", 
      /* 0x40000080 */ "", 
      /* 0x40000081 */ "",
      /* 0x40000082 */ "", 
      /* 0x40000083 */ "", 
      /* 0x40000084 */ "",
      /* 0x40000085 */ "", 
      /* 0x40000086 */ "", 
      /* 0x40000087 */ "",
      /* 0x40000088 */ "", 
      /* 0x40000089 */ "", 
      /* 0x4000008A */ "",
      /* 0x4000008B */ "", 
      /* 0x4000008C */ "", 
      /* 0x4000008D */ "",
      /* 0x4000008E */ "", 
      /* 0x4000008F */ "", 
      /* 0x40000090 */ "",
      /* 0x40000091 */ "", 
      /* 0x40000092 */ "", 
      /* 0x40000093 */ "",
      /* 0x40000094 */ "", 
      /* 0x40000095 */ "", 
      /* 0x40000096 */ "",
      /* 0x40000097 */ "", 
      /* 0x40000098 */ "", 
      /* 0x40000099 */ "",
      /* 0x4000009A */ "", 
      /* 0x4000009B */ "", 
      /* 0x4000009C */ "",
      /* 0x4000009D */ "", 
      /* 0x4000009E */ "", 
      /* 0x4000009F */ "",
      /* 0x400000A0 */ "", 
      /* 0x400000A1 */ "", 
      /* 0x400000A2 */ "",
      /* 0x400000A3 */ "", 
      /* 0x400000A4 */ "", 
      /* 0x400000A5 */ "",
      /* 0x400000A6 */ "",
      /* 0x400000A7 */ "", 
      /* 0x400000A8 */ "", 
      /* 0x400000A9 */ "",
      /* 0x400000AA */ "", 
      /* 0x400000AB */ "", 
      /* 0x400000AC */ "",
      /* 0x400000AD */ "", 
      /* 0x400000AE */ "", 
      /* 0x400000AF */ "",
      /* 0x400000B0 */ "", 
      /* 0x400000B1 */ "", 
      /* 0x400000B2 */ "",
      /* 0x400000B3 */ "", 
      /* 0x400000B4 */ "", 
      /* 0x400000B5 */ "",
      /* 0x400000B6 */ "",
      /* 0x400000B7 */ "", 
      /* 0x400000B8 */ "", 
      /* 0x400000B9 */ "",
      /* 0x400000BA */ "", 
      /* 0x400000BB */ "", 
      /* 0x400000BC */ "",
      /* 0x400000BD */ "", 
      /* 0x400000BE */ "", 
      /* 0x400000BF */ "",
      /* 0x400000C0 */ "", 
      /* 0x400000C1 */ "", 
      /* 0x400000C2 */ "",
      /* 0x400000C3 */ "", 
      /* 0x400000C4 */ "", 
      /* 0x400000C5 */ "",
      /* 0x400000C6 */ "", 
      /* 0x400000C7 */ "", 
      /* 0x400000C8 */ "",
      /* 0x400000C9 */ "", 
      /* 0x400000CA */ "",
      /* 0x400000CB */ "", 
      /* 0x400000CC */ "", 
      /* 0x400000CD */ "",
      /* 0x400000CE */ "", 
      /* 0x400000CF */ "", 
      /* 0x400000D0 */ "",
      /* 0x400000D1 */ "", 
      /* 0x400000D2 */ "", 
      /* 0x400000D3 */ "",
      /* 0x400000D4 */ "", 
      /* 0x400000D5 */ "", 
      /* 0x400000D6 */ "",
      /* 0x400000D7 */ "", 
      /* 0x400000D8 */ "", 
      /* 0x400000D9 */ "",
      /* 0x400000DA */ "", 
      /* 0x400000DB */ "", 
      /* 0x400000DC */ "",
      /* 0x400000DD */ "", 
      /* 0x400000DE */ "", 
      /* 0x400000DF */ "",
      /* 0x400000E0 */ "", 
      /* 0x400000E1 */ "", 
      /* 0x400000E2 */ "",
      /* 0x400000E3 */ "", 
      /* 0x400000E4 */ "", 
      /* 0x400000E5 */ "",
      /* 0x400000E6 */ "", 
      /* 0x400000E7 */ "", 
      /* 0x400000E8 */ "",
      /* 0x400000E9 */ "", 
      /* 0x400000EA */ "",
      /* 0x400000EB */ "", 
      /* 0x400000EC */ "", 
      /* 0x400000ED */ "",
      /* 0x400000EE */ "", 
      /* 0x400000EF */ "", 
      /* 0x400000F0 */ "",
      /* 0x400000F1 */ "", 
      /* 0x400000F2 */ "", 
      /* 0x400000F3 */ "",
      /* 0x400000F4 */ "", 
      /* 0x400000F5 */ "", 
      /* 0x400000F6 */ "",
      /* 0x400000F7 */ "", 
      /* 0x400000F8 */ "", 
      /* 0x400000F9 */ "",
      /* 0x400000FA */ "", 
      /* 0x400000FB */ "", 
      /* 0x400000FC */ "",
      /* 0x400000FD */ "", 
      /* 0x400000FE */ "", 
      /* 0x400000FF */ "",
      /* 0x40000100 */ "", 
      /* 0x40000101 */ "", 
      /* 0x40000102 */ "",
      /* 0x40000103 */ "", 
      /* 0x40000104 */ "", 
      /* 0x40000105 */ "",
      /* 0x40000106 */ "", 
      /* 0x40000107 */ "", 
      /* 0x40000108 */ "",
      /* 0x40000109 */ "", 
      /* 0x4000010A */ "", 
      /* 0x4000010B */ "",
      /* 0x4000010C */ "", 
      /* 0x4000010D */ "", 
      /* 0x4000010E */ "",
      /* 0x4000010F */ "", 
      /* 0x40000110 */ "", 
      /* 0x40000111 */ "",
      /* 0x40000112 */ "", 
      /* 0x40000113 */ "", 
      /* 0x40000114 */ "",
      /* 0x40000115 */ "", 
      /* 0x40000116 */ "", 
      /* 0x40000117 */ "",
      /* 0x40000118 */ "", 
      /* 0x40000119 */ "",};

  /**
   * Returns the data entry for an id by translating the id into an array position relative to
   * rscDefaultName, the first constant of this group.
   */
  @Override
  public String getResourceData(int id) {
    // getRscIndex receives both the requested id and the group's base id, and the result is used
    // directly as a position in s_data. The index must therefore fall between 0 and 281 whenever
    // it is not negative; a larger index would throw ArrayIndexOutOfBoundsException on the next
    // line.
    int nRscIndex = getRscIndex(id, rscDefaultName);
    // A negative index means the id is not served by this table, and the method answers null
    // instead of throwing. Callers must handle a null result.
    return nRscIndex < 0 ? null : s_data[nRscIndex];
  }

  /**
   * The object-type number is drawn once, when the class is initialized, and is shared by every
   * instance. It is passed to the superclass constructor and used as the key when asking a group
   * for its locale objects, so both uses agree on the same value.
   */
  private static int s_nObjType = RscBase.getNextObjType();
  /**
   * Process-wide cache of instances, shared across groups and keyed by UI locale id in the lookups
   * below. Every read and every add goes through a block synchronized on this object.
   */
  private static LocaleObjCache s_cache = new LocaleObjCache(4);

  /**
   * Public no-argument constructor. getResources falls back to it when the localized instance
   * cannot be created, and that instance keeps the shared object-type number.
   */
  public Resources() {
    super (s_nObjType);
  }

  /**
   * Convenience overload that takes the UI locale from the group. With a null group it passes 0,
   * which the two-argument form replaces with the default locale, so a null group still gets a
   * result and is simply not given the object.
   */
  public static Resources getResources(Group grp) 
  {
    return getResources(grp, grp == null ? 0 : grp.getUILocale());
  }
  
  // searches application-wide cache for resources with specified lcid
  // then books the resources for the local group
  public static Resources getResources(Group grp, int lcidUI) {
    // A locale id of 0 means no explicit choice. It is replaced by the default before any lookup,
    // so cache keys never use 0 as a locale.
    if (lcidUI == 0) {
      lcidUI = Locale.getDefault();
    }
    // The initial null is overwritten on every path through the method.
    LocaleObj lobj = null;
    Resources res;

    // First lookup is the group's own locale objects for this type and locale. This read happens
    // without the cache monitor, so a group that already holds the object never contends for the
    // shared cache.
    lobj = grp == null ? null : grp.getLocaleObj(s_nObjType, 0, lcidUI);
    // Only a miss in the group, or a null group, reaches the shared cache.
    if (lobj == null) {
      // The check and the creation happen under one monitor. Two threads asking for the same new
      // locale therefore cannot both build and add an instance: the second one finds the first
      // one's entry.
      synchronized (s_cache) {
        // Second lookup is the process-wide cache, using the same locale id and 0 as the first
        // argument, matching the group lookup above.
        lobj = s_cache.get(0, lcidUI);
        if (lobj == null) {
          try {
            // Builds a locale-specific instance through the ui-class-group helper inherited from
            // the superclass, passing this class and the resolved locale id. The result is cast to
            // Resources.
            res = (Resources) s_uiClassGroup.createLocalizedInstance(Resources.class, lcidUI);
          } catch (Throwable e) {
            // Catching Throwable means any failure during localized creation, including an Error,
            // still produces a usable plain instance, so the method does not throw for that
            // reason.
            res = new Resources();
          }
          // The locale id is recorded on the object before it enters the cache, because add
          // receives only the object. This applies to both the localized and the fallback
          // instance.
          res.m_lcidUI = lcidUI;
          // The new instance is added while the monitor is still held, so the next thread through
          // the block sees it on its own cache lookup.
          s_cache.add(res);
        } else {
          // Cache hit: the stored object is reused and nothing new is created or added to the
          // cache.
          res = (Resources) lobj;
        }
      }
      // The group is updated after the monitor is released and in both branches, whether the
      // object was new or taken from the cache. The group's next call for this locale then
      // succeeds at the first lookup. A null group skips this step.
      if (grp != null) {
        // addLocaleObj is not inside the cache monitor. Callers that share a group across threads
        // can use lockAndGetResources to hold the group's lock around the whole lookup.
        grp.addLocaleObj(res);
      }
    } else {
      // Group hit: the object the group already holds is returned as it is, and the shared cache
      // is not touched.
      res = (Resources) lobj;
    }
    // The result is never null on normal return, because every branch assigns res from the group,
    // the cache, localized creation or the fallback constructor.
    return res;
  }
  
  // holds the group's lock while looking up its resources
  public static Resources lockAndGetResources(Group grp)
  {
    // The lock is taken before the try block. If getLock itself throws, releaseLock is not called
    // for a lock that was never obtained. The group must be non-null here, since it is
    // dereferenced at once, unlike getResources, which accepts null.
    grp.getLock();
    // The group's UI locale is read after the lock is held, so the locale used and the group's
    // locale-object update both happen within one lock span.
    try {
      return getResources(grp, grp.getUILocale());
    } finally {
      // Releasing in finally keeps the group's lock from staying held if the lookup throws.
      grp.releaseLock();
    }
  }
  
  /**
   * Same as the one-argument form, but with the caller choosing the locale id. A value of 0 still
   * resolves to the default inside getResources.
   */
  public static Resources lockAndGetResources(Group grp, int lcidUI)
  {
    // Acquire-then-try ordering matches the one-argument form: the lock is obtained first, and the
    // finally below releases it whether the lookup returns or throws.
    grp.getLock();
    try {
      return getResources(grp, lcidUI);
    } finally {
      grp.releaseLock();
    }
  }
}
