/*
 * Supplies the MatrixScript engine's localized message strings, looked up by integer resource ID.
 * Callers get an instance through getResources or one of the lockAndGetResources variants. These
 * first check the Group's own locale objects, then a cache shared across groups and guarded by its
 * own monitor, and build and cache a localized instance only when both miss. getResourceData then
 * turns an ID into a slot of s_data. The ID constants, s_baseRscNames and s_data line up by offset
 * from the base 0x40000000, so all three must be changed together.
 */
package com.f1j.ss.matrixscript;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/*
 * This class stores the resource strings for the MatrixScript Engine.
 */
public class Resources extends RscBase implements RscBase.UIClassGroup {
  /**
   * Passes the type number allocated once during class initialization, so instances built here
   * carry the same object type that getResources passes to the Group lookup.
   */
  public Resources() {
    super(s_nObjType);
  }

  /**
   * A null group gives locale 0, which the two-argument overload replaces with the default locale.
   * A non-null group's UI locale is passed through as it is, and if that is 0 it is also replaced
   * by the default.
   */
  public static Resources getResources(Group g) {
    return getResources(g, (g == null) ? 0 : g.getUILocale());
  }

  /**
   * Lookup order is the group's own locale objects first, then the shared cache, then a newly
   * created instance. Whatever the first two steps do not already hold for the group is registered
   * with it before returning.
   */
  public static Resources getResources(Group g, int lcidUI) {
    // Zero means no locale was chosen. Substituting the default here means the group lookup and
    // the cache both see a real locale: a null group from the one-argument form ends up keyed by
    // Locale.getDefault().
    if (lcidUI == 0) {
      lcidUI = Locale.getDefault();
    }
    Resources r = null;
    // This is the fast path: a group that already holds an object of this type for the locale
    // returns it without taking the shared cache lock. A null group skips straight to the cache.
    LocaleObj lo = g == null ? null : g.getLocaleObj(s_nObjType, 0, lcidUI);
    if (lo == null) {
      // The cache lookup and the add happen under one monitor. If two threads miss for the same
      // locale at the same moment, the second finds the first one's instance instead of creating
      // and adding another.
      synchronized (s_cache) {
        lo = s_cache.get(0, lcidUI);
        if (lo == null) {
          try {
            // Asks the UI class group for a locale-specific instance of this class for lcidUI. The
            // result is cast to Resources, so whatever it returns must be this class or a
            // subclass.
            r = (Resources) s_uiClassGroup.createLocalizedInstance(
                Resources.class, lcidUI);
          } catch (Throwable t) {
            // Any Throwable, errors as well as exceptions, falls back to the base instance. A
            // failure to build a localized instance therefore does not reach the caller, who still
            // gets resources for the requested locale.
            r = new Resources();
          }
          // The locale is stamped before the instance enters the cache, which later calls search
          // by this same locale.
          r.m_lcidUI = lcidUI;
          s_cache.add(r);
        } else {
          // The cast holds because s_cache is private and the only objects this class ever adds to
          // it are Resources instances.
          r = (Resources) lo;
        }
      }
      // Registration happens for both a new instance and a cache hit, so the next call from this
      // group takes the fast path. It runs after the cache monitor has been released.
      if (g != null) {
        g.addLocaleObj(r);
      }
    } else {
      r = (Resources) lo;
    }
    return r;
  }

  /**
   * Requires a non-null group, because its lock is taken before anything else. The group lock
   * covers the whole lookup, including the addLocaleObj registration, and the finally block
   * releases it even when the lookup throws.
   */
  public static Resources lockAndGetResources(Group g) {
    g.getLock();
    try {
      return getResources(g, g.getUILocale());
    } finally {
      g.releaseLock();
    }
  }

  /**
   * Works like the one-argument form, but with the caller's locale instead of the group's. Passing
   * 0 still resolves to the default locale.
   */
  public static Resources lockAndGetResources(Group g, int lcidUI) {
    g.getLock();
    try {
      return getResources(g, lcidUI);
    } finally {
      g.releaseLock();
    }
  }

  /**
   * Returns the string stored for a resource ID, or null when the ID is not recognized.
   */
  @Override
  public String getResourceData(int id) {
    // The index comes from getRscIndex, which is given the same base that every constant below is
    // offset from. A negative result means the ID does not belong to this table. s_data has 181
    // slots, matching offsets 0 through 180, so rscYouCantEscapeAlone at offset 180 maps to the
    // last slot.
    int i = getRscIndex(id, 0x40000000);
    return i < 0 ? null : s_data[i];
  }

  /**
   * Resource IDs are consecutive offsets from this base. A new ID must take the next free offset
   * and get entries at the same position in both s_baseRscNames and s_data, or later IDs would
   * read the wrong strings. This first block runs through offset 25 and covers template, sheet,
   * chart and section errors.
   */
  public static final int rscMatrixScript = 0x40000000;
  public static final int rscCantRetrieveResultSet = 0x40000000 + 1;
  public static final int rscCantCreateInstanceSheet = 0x40000000 + 2;
  public static final int rscErrorInTemplateSheet = 0x40000000 + 3;
  public static final int rscNoQueryResult = 0x40000000 + 4;
  public static final int rscNoDataSheetName = 0x40000000 + 5;
  public static final int rscNoSheetWithName = 0x40000000 + 6;
  public static final int rscNoChartWithName = 0x40000000 + 7;
  public static final int rscInvalidChartFormula = 0x40000000 + 8;
  public static final int rscSetEntryFailed = 0x40000000 + 9;
  public static final int rscTemplate = 0x40000000 + 10;
  public static final int rscCantFindColumnMarker = 0x40000000 + 11;
  public static final int rscCantFindRowMarker = 0x40000000 + 12;
  public static final int rscInvalidDataQueryEntry = 0x40000000 + 13;
  public static final int rscCantParseOrigin = 0x40000000 + 14;
  public static final int rscInvalidXAxisEntry = 0x40000000 + 15;
  public static final int rscInvalidYAxisEntry = 0x40000000 + 16;
  public static final int rscAxisMissingMarker = 0x40000000 + 17;
  public static final int rscInvalidFormula = 0x40000000 + 18;
  public static final int rscDuplicateSectionName = 0x40000000 + 19;
  public static final int rscCantCreateSubsection = 0x40000000 + 20;
  public static final int rscSectionNotDefined = 0x40000000 + 21;
  public static final int rscItemNotInSection = 0x40000000 + 22;
  public static final int rscInvalidTemplateName = 0x40000000 + 23;
  public static final int rscNonContiguousTemplateSheet = 0x40000000 + 24;
  public static final int rscF1Exception = 0x40000000 + 25;

  /**
   * Offsets 26 through 54 cover sheet-command parsing, merged and template cells, the node tree,
   * and result-set and query errors.
   */
  public static final int rscCantParseSheetCommands = 0x40000000 + 26;
  public static final int rscOutputSheet = 0x40000000 + 27;
  public static final int rscInvalidOriginCommand = 0x40000000 + 28;
  /**
   * rscNoData and rscNoDataSet, at offsets 29 and 30, have empty entries in s_baseRscNames. They
   * therefore have no lookup name, although s_data still reserves a slot for each.
   */
  public static final int rscNoData = 0x40000000 + 29;
  public static final int rscNoDataSet = 0x40000000 + 30;
  public static final int rscInvalidXAxisCommand = 0x40000000 + 31;
  public static final int rscInvalidYAxisCommand = 0x40000000 + 32;
  public static final int rscInvalidMergedCell = 0x40000000 + 33;
  public static final int rscInvalidTemplateCell = 0x40000000 + 34;
  public static final int rscCantMergeCells = 0x40000000 + 35;
  public static final int rscAboutToClearWrongSheet = 0x40000000 + 36;
  public static final int rscErrorBuildingSheet = 0x40000000 + 37;
  public static final int rscCantInsertOutputSheetNode = 0x40000000 + 38;
  /**
   * rscNode, at offset 39, also has an empty name entry but keeps its slot in s_data.
   */
  public static final int rscNode = 0x40000000 + 39;
  public static final int rscInvalidSectionName = 0x40000000 + 40;
  public static final int rscInvalidSectionItem = 0x40000000 + 41;
  public static final int rscEmptySectionPath = 0x40000000 + 42;
  public static final int rscNonContiguousSection = 0x40000000 + 43;
  public static final int rscNoDataSpecified = 0x40000000 + 44;
  public static final int rscInvalidDataSet = 0x40000000 + 45;
  public static final int rscCantInsertNode = 0x40000000 + 46;
  public static final int rscRootIsOrphan = 0x40000000 + 47;
  public static final int rscInvalidNodeTree = 0x40000000 + 48;
  public static final int rscResultSet = 0x40000000 + 49;
  public static final int rscInvalidColumnIndex = 0x40000000 + 50;
  public static final int rscInvalidColumn = 0x40000000 + 51;
  public static final int rscUnknownSQLType = 0x40000000 + 52;
  public static final int rscQueryOpenFailed = 0x40000000 + 53;
  public static final int rscQueryCloseFailed = 0x40000000 + 54;

  /**
   * Offsets 55 through 100 cover evaluation errors: invalid functions, user functions and macros,
   * boolean, comparison and math operators, and context changes tied to origin, axis and output
   * cells.
   */
  public static final int rscInvoker = 0x40000000 + 55;
  public static final int rscCantGetOutputForToken = 0x40000000 + 56;
  public static final int rscCantEvaluate = 0x40000000 + 57;
  public static final int rscInvalidFunction = 0x40000000 + 58;
  public static final int rscFunctionError = 0x40000000 + 59;
  public static final int rscUserFunctionError = 0x40000000 + 60;
  public static final int rscUserFunctionAccessError = 0x40000000 + 61;
  public static final int rscUserFunctionStaticError = 0x40000000 + 62;
  public static final int rscMacroParams = 0x40000000 + 63;
  public static final int rscInvalidList = 0x40000000 + 64;
  public static final int rscMissingConcatOp = 0x40000000 + 65;
  public static final int rscCantGenerateTextForValue = 0x40000000 + 66;
  public static final int rscExpectedBoolean = 0x40000000 + 67;
  public static final int rscInvalidBooleanOperand = 0x40000000 + 68;
  public static final int rscInvalidBooleanOperator = 0x40000000 + 69;
  public static final int rscExpectedComparisonOperator = 0x40000000 + 70;
  public static final int rscCantChangeContext = 0x40000000 + 71;
  public static final int rscCantAccessParent = 0x40000000 + 72;
  public static final int rscInvalidAxisContext = 0x40000000 + 73;
  public static final int rscInvalidContext = 0x40000000 + 74;
  public static final int rscExpectedMathOperator = 0x40000000 + 75;
  public static final int rscExpectedMathOperand = 0x40000000 + 76;
  /**
   * rscDivideByZero sits at offset 77, which is 0x4D, matching the 0x4000004D slot in the name
   * table.
   */
  public static final int rscDivideByZero = 0x40000000 + 77;
  public static final int rscInvalidMathOperation = 0x40000000 + 78;
  public static final int rscExpectedUnaryOperator = 0x40000000 + 79;
  public static final int rscInvalidNotOperand = 0x40000000 + 80;
  public static final int rscInvalidNegativeOperand = 0x40000000 + 81;
  public static final int rscInvalidPositiveOperand = 0x40000000 + 82;
  public static final int rscInvalidUnaryOperator = 0x40000000 + 83;
  public static final int rscOriginCellOnly = 0x40000000 + 84;
  public static final int rscAxisCellOnly = 0x40000000 + 85;
  public static final int rscOutputCellOnly = 0x40000000 + 86;
  public static final int rscNotAllowedInOutputCell = 0x40000000 + 87;
  public static final int rscNotAllowedInAxisCell = 0x40000000 + 88;
  public static final int rscNotAllowedInOriginCell = 0x40000000 + 89;
  public static final int rscUnexpectedContext = 0x40000000 + 90;
  public static final int rscDuplicateFunctionName = 0x40000000 + 91;
  public static final int rscCantFindClass = 0x40000000 + 92;
  public static final int rscCantFindMethod = 0x40000000 + 93;
  public static final int rscMacroHasFunctionName = 0x40000000 + 94;
  public static final int rscMacroHasUserFunctionName = 0x40000000 + 95;
  public static final int rscInvalidMacroParams = 0x40000000 + 96;
  public static final int rscInvalidSpreadsheetFormula = 0x40000000 + 97;
  public static final int rscMacroError = 0x40000000 + 98;
  public static final int rscILikeText = 0x40000000 + 99;
  public static final int rscBadSpreadsheetNumberEntry = 0x40000000 + 100;

  /**
   * Offsets 101 through 113 cover row, column and data-field errors. rscRow at offset 101 has an
   * empty name entry.
   */
  public static final int rscRow = 0x40000000 + 101;
  public static final int rscColumnIndexOutOfRange = 0x40000000 + 102;
  public static final int rscInvalidColumnType = 0x40000000 + 103;
  /**
   * rscData, at offset 104, has an empty name entry as well.
   */
  public static final int rscData = 0x40000000 + 104;
  public static final int rscCantFilterNotBoolean = 0x40000000 + 105;
  public static final int rscDataDoesNotExist = 0x40000000 + 106;
  public static final int rscDuplicateField = 0x40000000 + 107;
  public static final int rscInvalidFieldType = 0x40000000 + 108;
  public static final int rscUnknownFieldType = 0x40000000 + 109;
  public static final int rscCantSetIndex = 0x40000000 + 110;
  public static final int rscNoDistinctionExpressions = 0x40000000 + 111;
  public static final int rscNoSortExpressions = 0x40000000 + 112;
  public static final int rscInconsistentType = 0x40000000 + 113;

  /**
   * Offsets 114 through 157 cover function parameter checks, such as required counts, minimum and
   * maximum counts, and which parameter must be an ID, text, number or boolean.
   */
  public static final int rscFunctions = 0x40000000 + 114;
  public static final int rscMessage = 0x40000000 + 115;
  public static final int rscMissingParams = 0x40000000 + 116;
  public static final int rscNeed0Params = 0x40000000 + 117;
  public static final int rscNeed1Param = 0x40000000 + 118;
  public static final int rscNeed2Params = 0x40000000 + 119;
  public static final int rscNeed3Params = 0x40000000 + 120;
  public static final int rscNeed4Params = 0x40000000 + 121;
  public static final int rscAtLeast1Param = 0x40000000 + 122;
  public static final int rscAtLeast2Params = 0x40000000 + 123;
  public static final int rscAtLeast3Params = 0x40000000 + 124;
  public static final int rscNoMoreThan1Param = 0x40000000 + 125;
  public static final int rscNoMoreThan2Params = 0x40000000 + 126;
  public static final int rscNoMoreThan3Params = 0x40000000 + 127;
  public static final int rscNoMoreThan4Params = 0x40000000 + 128;
  public static final int rscDataFirstParamMustBeID = 0x40000000 + 129;
  public static final int rscFieldFirstParamMustBeID = 0x40000000 + 130;
  public static final int rscSectionFirstParamMustBeID = 0x40000000 + 131;
  public static final int rscSectionSecondParamMustBeID = 0x40000000 + 132;
  public static final int rscFunctionFirstParamMustBeID = 0x40000000 + 133;
  public static final int rscFunctionSecondParamText = 0x40000000 + 134;
  public static final int rscFunctionThirdParamText = 0x40000000 + 135;
  public static final int rscMacroFirstParamBad = 0x40000000 + 136;
  public static final int rscIDIsReservedWord = 0x40000000 + 137;
  public static final int rscNoPeriodsAllowed = 0x40000000 + 138;
  public static final int rscDuplicateIDName = 0x40000000 + 139;
  public static final int rscConnNameParamText = 0x40000000 + 140;
  public static final int rscQueryNameParamText = 0x40000000 + 141;
  public static final int rscSingleBoolean = 0x40000000 + 142;
  public static final int rscNeedNumberForDate = 0x40000000 + 143;
  public static final int rscNeedTextParam = 0x40000000 + 144;
  public static final int rscNeedNumberParam = 0x40000000 + 145;
  public static final int rscFirstParamBoolean = 0x40000000 + 146;
  public static final int rscFirstParamTextNumOrBool = 0x40000000 + 147;
  public static final int rscCantConvertText2Num = 0x40000000 + 148;
  public static final int rscNoMoreInfo = 0x40000000 + 149;
  public static final int rscDefinedNameMustBeText = 0x40000000 + 150;
  public static final int rscNeedColumnIDParam = 0x40000000 + 151;
  /**
   * rscBadColumn, at offset 152, has an empty name entry.
   */
  public static final int rscBadColumn = 0x40000000 + 152;
  public static final int rscMissingQueryNameParam = 0x40000000 + 153;
  public static final int rscDataRequiredIsBoolean = 0x40000000 + 154;
  public static final int rscFunctionDeprecated = 0x40000000 + 155;
  public static final int rscBadValueType = 0x40000000 + 156;
  /**
   * rscBadDateText, at offset 157, has an empty name entry. It closes the function-parameter block
   * before the parser messages start.
   */
  public static final int rscBadDateText = 0x40000000 + 157;

  /**
   * Offsets 158 through 180 cover parser messages about missing expressions, unbalanced
   * parentheses, brackets, braces and quotes, bad literals and unexpected characters. Offset 180
   * (0xB4) is the last entry in both parallel arrays, so a new ID goes after it.
   */
  public static final int rscParser = 0x40000000 + 158;
  public static final int rscGeneral = 0x40000000 + 159;
  public static final int rscBooleanOpMissingExpression = 0x40000000 + 160;
  public static final int rscComparisonOpMissingExpr = 0x40000000 + 161;
  public static final int rscConcatOpMissingExpr = 0x40000000 + 162;
  public static final int rscMathOpMissingExpr = 0x40000000 + 163;
  public static final int rscMissingExprAfterOpenParen = 0x40000000 + 164;
  public static final int rscMissingClosingParen = 0x40000000 + 165;
  public static final int rscUnexpectedClosingParen = 0x40000000 + 166;
  public static final int rscUnexpectedClosingBrace = 0x40000000 + 167;
  public static final int rscMissingExpression = 0x40000000 + 168;
  public static final int rscMissingCommentTerminator = 0x40000000 + 169;
  public static final int rscUnexpectedEndingPeriod = 0x40000000 + 170;
  public static final int rscFunctionMissingClosingParen = 0x40000000 + 171;
  public static final int rscEmptyIdentifier = 0x40000000 + 172;
  public static final int rscMissingClosingBracket = 0x40000000 + 173;
  public static final int rscIDMissingClosingBracket = 0x40000000 + 174;
  public static final int rscInvalidNumericLiteral = 0x40000000 + 175;
  public static final int rscMissingClosingDoubleQuote = 0x40000000 + 176;
  public static final int rscMissingClosingSingleQuote = 0x40000000 + 177;
  public static final int rscMissingClosingBrace = 0x40000000 + 178;
  public static final int rscUnexpectedCharacter = 0x40000000 + 179;
  public static final int rscYouCantEscapeAlone = 0x40000000 + 180;

  // Indexed by ID offset; an empty entry has no lookup name
  protected static final String[] s_baseRscNames = {
      "rscMatrixScript", // 0x40000000
      "rscCantRetrieveResultSet", // 0x40000001
      "rscCantCreateInstanceSheet", // 0x40000002
      "rscErrorInTemplateSheet", // 0x40000003
      "rscNoQueryResult", // 0x40000004
      "rscNoDataSheetName", // 0x40000005
      "rscNoSheetWithName", // 0x40000006
      "rscNoChartWithName", // 0x40000007
      "rscInvalidChartFormula", // 0x40000008
      "rscSetEntryFailed", // 0x40000009
      "rscTemplate", // 0x4000000A
      "rscCantFindColumnMarker", // 0x4000000B
      "rscCantFindRowMarker", // 0x4000000C
      "rscInvalidDataQueryEntry", // 0x4000000D
      "rscCantParseOrigin", // 0x4000000E
      "rscInvalidXAxisEntry", // 0x4000000F
      "rscInvalidYAxisEntry", // 0x40000010
      "rscAxisMissingMarker", // 0x40000011
      "rscInvalidFormula", // 0x40000012
      "rscDuplicateSectionName", // 0x40000013
      "rscCantCreateSubsection", // 0x40000014
      "rscSectionNotDefined", // 0x40000015
      "rscItemNotInSection", // 0x40000016
      "rscInvalidTemplateName", // 0x40000017
      "rscNonContiguousTemplateSheet", // 0x40000018
      "rscF1Exception", // 0x40000019
      "rscCantParseSheetCommands", // 0x4000001A
      "rscOutputSheet", // 0x4000001B
      "rscInvalidOriginCommand", // 0x4000001C
      "", // 0x4000001D
      "", // 0x4000001E
      "rscInvalidXAxisCommand", // 0x4000001F
      "rscInvalidYAxisCommand", // 0x40000020
      "rscInvalidMergedCell", // 0x40000021
      "rscInvalidTemplateCell", // 0x40000022
      "rscCantMergeCells", // 0x40000023
      "rscAboutToClearWrongSheet", // 0x40000024
      "rscErrorBuildingSheet", // 0x40000025
      "rscCantInsertOutputSheetNode", // 0x40000026
      "", // 0x40000027
      "rscInvalidSectionName", // 0x40000028
      "rscInvalidSectionItem", // 0x40000029
      "rscEmptySectionPath", // 0x4000002A
      "rscNonContiguousSection", // 0x4000002B
      "rscNoDataSpecified", // 0x4000002C
      "rscInvalidDataSet", // 0x4000002D
      "rscCantInsertNode", // 0x4000002E
      "rscRootIsOrphan", // 0x4000002F
      "rscInvalidNodeTree", // 0x40000030
      "rscResultSet", // 0x40000031
      "rscInvalidColumnIndex", // 0x40000032
      "rscInvalidColumn", // 0x40000033
      "rscUnknownSQLType", // 0x40000034
      "rscQueryOpenFailed", // 0x40000035
      "rscQueryCloseFailed", // 0x40000036
      "rscInvoker", // 0x40000037
      "rscCantGetOutputForToken", // 0x40000038
      "rscCantEvaluate", // 0x40000039
      "rscInvalidFunction", // 0x4000003A
      "rscFunctionError", // 0x4000003B
      "rscUserFunctionError", // 0x4000003C
      "rscUserFunctionAccessError", // 0x4000003D
      "rscUserFunctionStaticError", // 0x4000003E
      "rscMacroParams", // 0x4000003F
      "rscInvalidList", // 0x40000040
      "rscMissingConcatOp", // 0x40000041
      "rscCantGenerateTextForValue", // 0x40000042
      "rscExpectedBoolean", // 0x40000043
      "rscInvalidBooleanOperand", // 0x40000044
      "rscInvalidBooleanOperator", // 0x40000045
      "rscExpectedComparisonOperator", // 0x40000046
      "rscCantChangeContext", // 0x40000047
      "rscCantAccessParent", // 0x40000048
      "rscInvalidAxisContext", // 0x40000049
      "rscInvalidContext", // 0x4000004A
      "rscExpectedMathOperator", // 0x4000004B
      "rscExpectedMathOperand", // 0x4000004C
      "rscDivideByZero", // 0x4000004D
      "rscInvalidMathOperation", // 0x4000004E
      "rscExpectedUnaryOperator", // 0x4000004F
      "rscInvalidNotOperand", // 0x40000050
      "rscInvalidNegativeOperand", // 0x40000051
      "rscInvalidPositiveOperand", // 0x40000052
      "rscInvalidUnaryOperator", // 0x40000053
      "rscOriginCellOnly", // 0x40000054
      "rscAxisCellOnly", // 0x40000055
      "rscOutputCellOnly", // 0x40000056
      "rscNotAllowedInOutputCell", // 0x40000057
      "rscNotAllowedInAxisCell", // 0x40000058
      "rscNotAllowedInOriginCell", // 0x40000059
      "rscUnexpectedContext", // 0x4000005A
      "rscDuplicateFunctionName", // 0x4000005B
      "rscCantFindClass", // 0x4000005C
      "rscCantFindMethod", // 0x4000005D
      "rscMacroHasFunctionName", // 0x4000005E
      "rscMacroHasUserFunctionName", // 0x4000005F
      "rscInvalidMacroParams", // 0x40000060
      "rscInvalidSpreadsheetFormula", // 0x40000061
      "rscMacroError", // 0x40000062
      "rscILikeText", // 0x40000063
      "rscBadSpreadsheetNumberEntry", // 0x40000064
      "", // 0x40000065
      "rscColumnIndexOutOfRange", // 0x40000066
      "rscInvalidColumnType", // 0x40000067
      "", // 0x40000068
      "rscCantFilterNotBoolean", // 0x40000069
      "rscDataDoesNotExist", // 0x4000006A
      "rscDuplicateField", // 0x4000006B
      "rscInvalidFieldType", // 0x4000006C
      "rscUnknownFieldType", // 0x4000006D
      "rscCantSetIndex", // 0x4000006E
      "rscNoDistinctionExpressions", // 0x4000006F
      "rscNoSortExpressions", // 0x40000070
      "rscInconsistentType", // 0x40000071
      "rscFunctions", // 0x40000072
      "rscMessage", // 0x40000073
      "rscMissingParams", // 0x40000074
      "rscNeed0Params", // 0x40000075
      "rscNeed1Param", // 0x40000076
      "rscNeed2Params", // 0x40000077
      "rscNeed3Params", // 0x40000078
      "rscNeed4Params", // 0x40000079
      "rscAtLeast1Param", // 0x4000007A
      "rscAtLeast2Params", // 0x4000007B
      "rscAtLeast3Params", // 0x4000007C
      "rscNoMoreThan1Param", // 0x4000007D
      "rscNoMoreThan2Params", // 0x4000007E
      "rscNoMoreThan3Params", // 0x4000007F
      "rscNoMoreThan4Params", // 0x40000080
      "rscDataFirstParamMustBeID", // 0x40000081
      "rscFieldFirstParamMustBeID", // 0x40000082
      "rscSectionFirstParamMustBeID", // 0x40000083
      "rscSectionSecondParamMustBeID", // 0x40000084
      "rscFunctionFirstParamMustBeID", // 0x40000085
      "rscFunctionSecondParamText", // 0x40000086
      "rscFunctionThirdParamText", // 0x40000087
      "rscMacroFirstParamBad", // 0x40000088
      "rscIDIsReservedWord", // 0x40000089
      "rscNoPeriodsAllowed", // 0x4000008A
      "rscDuplicateIDName", // 0x4000008B
      "rscConnNameParamText", // 0x4000008C
      "rscQueryNameParamText", // 0x4000008D
      "rscSingleBoolean", // 0x4000008E
      "rscNeedNumberForDate", // 0x4000008F
      "rscNeedTextParam", // 0x40000090
      "rscNeedNumberParam", // 0x40000091
      "rscFirstParamBoolean", // 0x40000092
      "rscFirstParamTextNumOrBool", // 0x40000093
      "rscCantConvertText2Num", // 0x40000094
      "rscNoMoreInfo", // 0x40000095
      "rscDefinedNameMustBeText", // 0x40000096
      "rscNeedColumnIDParam", // 0x40000097
      "", // 0x40000098
      "rscMissingQueryNameParam", // 0x40000099
      "rscDataRequiredIsBoolean", // 0x4000009A
      "rscFunctionDeprecated", // 0x4000009B
      "rscBadValueType", // 0x4000009C
      "", // 0x4000009D
      "rscParser", // 0x4000009E
      "rscGeneral", // 0x4000009F
      "rscBooleanOpMissingExpression", // 0x400000A0
      "rscComparisonOpMissingExpr", // 0x400000A1
      "rscConcatOpMissingExpr", // 0x400000A2
      "rscMathOpMissingExpr", // 0x400000A3
      "rscMissingExprAfterOpenParen", // 0x400000A4
      "rscMissingClosingParen", // 0x400000A5
      "rscUnexpectedClosingParen", // 0x400000A6
      "rscUnexpectedClosingBrace", // 0x400000A7
      "rscMissingExpression", // 0x400000A8
      "rscMissingCommentTerminator", // 0x400000A9
      "rscUnexpectedEndingPeriod", // 0x400000AA
      "rscFunctionMissingClosingParen", // 0x400000AB
      "rscEmptyIdentifier", // 0x400000AC
      "rscMissingClosingBracket", // 0x400000AD
      "rscIDMissingClosingBracket", // 0x400000AE
      "rscInvalidNumericLiteral", // 0x400000AF
      "rscMissingClosingDoubleQuote", // 0x400000B0
      "rscMissingClosingSingleQuote", // 0x400000B1
      "rscMissingClosingBrace", // 0x400000B2
      "rscUnexpectedCharacter", // 0x400000B3
      "rscYouCantEscapeAlone" // 0x400000B4
  };

  /**
   * This array has no entries, so this resource group defines no control names.
   */
  protected static final String[] s_baseCtlNames = {};

  // One entry per resource ID, in the same order as s_baseRscNames
  private static final String[] s_data = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      ""
  };

  /**
   * Allocated once when the class initializes, before any constructor can run. The same number is
   * used by the constructor and by the Group lookup in getResources, so group-held objects of this
   * class can be told apart from those of other resource classes.
   */
  private static int s_nObjType = getNextObjType();

  /**
   * Shared by every group in the process, and read and written only inside the synchronized block
   * in getResources. Instances stay here once added, so each locale is built at most once unless a
   * group already supplied one.
   */
  private static LocaleObjCache s_cache = new LocaleObjCache(4);
}
