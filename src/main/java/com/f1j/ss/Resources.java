package com.f1j.ss;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.UIClassGroup
{
  public static final int rscCorruptFile = 0x40000000;
  public static final int rscUnexpectedEOF = 0x40000001;
  public static final int rscUnsupportedExcelFeature = 0x40000002;
  public static final int rscUnableToWriteFileFmtToStrm = 0x40000003;
  public static final int rscUnableToOverwrite = 0x40000004;
  public static final int rscUnsupportedOldFileFormat = 0x40000005;
  public static final int rscUnableToReadBook = 0x40000006;
  public static final int rscUnlocatedError = 0x40000007;
  public static final int rscUnlocatedErrorNoSource = 0x40000008;
  public static final int rscUnsupportedConditionType = 0x40000009;
  public static final int rscUnrecognizedFormula = 0x4000000A;
  public static final int rscDuplicateSheetName = 0x4000000B;
  public static final int rscDuplicateCodeName = 0x4000000C;
  public static final int rscFreezePanesConflict = 0x4000000D;
  public static final int rscLockedCells = 0x4000000E;
  public static final int rscSheetIsProtected = 0x4000000F;
  public static final int rscPartialMergedCell = 0x40000010;
  public static final int rscPartialArrayFormula = 0x40000011;
  public static final int rscNoMultipleSheets = 0x40000012;
  public static final int rscBadRC = 0x40000013;
  public static final int rscInsertShiftOffWorkbook = 0x40000014;
  public static final int rscOnlyOneArea = 0x40000015;
  public static final int rscPasteOverflowsSheet = 0x40000016;
  public static final int rscBadExtractRange = 0x40000017;
  public static final int rscReportPreviewException = 0x40000018;
  public static final int rscBookIsProtected = 0x40000019;
  public static final int rscBadFormula = 0x4000001A;
  public static final int rscValidationFailed = 0x4000001B;
  public static final int rscOnlyOneCell = 0x4000001C;
  public static final int rscLastSheet = 0x4000001D;
  public static final int rscCopyPasteOverlap = 0x4000001E;
  public static final int rscArgumentOutOfBounds = 0x4000001F;
  public static final int rscIllegalRange = 0x40000020;
  public static final int rscDuplicateObjectName = 0x40000021;
  public static final int rscErrorInvalidObjectType = 0x40000022;
  public static final int rscNoFormulaWithValidationRule = 0x40000023;
  public static final int rscValidationRuleFailed = 0x40000024;
  public static final int rscBadValidationRule = 0x40000025;
  public static final int rscInvalidSheetName = 0x40000026;
  public static final int rscInvalidCodeName = 0x40000027;
  public static final int rscNoSingleRowColumnSource = 0x40000028;
  public static final int rscMissingRowFieldName = 0x40000029;
  public static final int rscMissingColumnFieldName = 0x4000002A;
  public static final int rscInvalidSourceReference = 0x4000002B;
  public static final int rscMatrixScriptError = 0x4000002C;
  public static final int rscBadOrMissingExcelTemplate = 0x4000002D;
  public static final int rscOdaNotConfigured = 0x4000002E;
  public static final int rscSheetsMustBeAdjacent = 0x4000002F;
  public static final int rscCannotDeleteLastSheet = 0x40000030;
  public static final int rscInvalidReference = 0x40000031;
  public static final int rscAutoFillItems1 = 0x40000032;
  public static final int rscAutoFillItems2 = 0x40000033;
  public static final int rscAutoFillItems3 = 0x40000034;
  public static final int rscAutoFillItems4 = 0x40000035;
  public static final int rscAutoFillItems5 = 0x40000036;
  public static final int rscAutoFillItems6 = 0x40000037;
  public static final int rscAutoFillItems7 = 0x40000038;
  public static final int rscAutoFillItems8 = 0x40000039;
  public static final int rscAutoFillItems9 = 0x4000003A;
  public static final int rscAutoFillItems10 = 0x4000003B;
  public static final int rscAutoFillItems11 = 0x4000003C;
  public static final int rscAutoFillItems12 = 0x4000003D;
  public static final int rscUnsupportedSheetType = 0x4000003E;
  public static final int rscUnsupportedVBModule = 0x4000003F;
  public static final int rscUnsupportedMacroSheet = 0x40000040;
  public static final int rscHiddenFormat = 0x40000041;
  public static final int rscCaptionHeaderText = 0x40000042;
  public static final int rscConfirmClearSelectedCells = 0x40000043;
  public static final int rscCaptionClearSelectedCells = 0x40000044;
  public static final int rscConfirmClearSelectedObjects = 0x40000045;
  public static final int rscCaptionClearSelectedObjects = 0x40000046;
  public static final int rscCaptionCellText = 0x40000047;
  public static final int rscCopyFormatsOverlappingRanges = 0x40000048;
  public static final int rscCopyingFormatsNewCells = 0x40000049;
  public static final int rscCaptionFormatPainter = 0x4000004A;
  public static final int rscSheetNamePrompt = 0x4000004B;
  public static final int rscMoveSheet = 0x4000004C;
  public static final int rscCopySheet = 0x4000004D;
  public static final int rscInsertWorksheet = 0x4000004E;
  public static final int rscRenameSheet = 0x4000004F;
  public static final int rscNoScriptOnRootSection = 0x40000050;
  public static final int rscNoScriptOnLeafSection = 0x40000051;
  public static final int rscNoScriptOnMultipleSections = 0x40000052;
  public static final int rscNoSectionSelected = 0x40000053;
  public static final int rscAutoFilterAll = 0x40000054;
  public static final int rscAutoFilterTop10 = 0x40000055;
  public static final int rscAutoFilterCustom = 0x40000056;
  public static final int rscAutoFilterBlanks = 0x40000057;
  public static final int rscAutoFilterNonBlanks = 0x40000058;
  public static final int rscObjButtonText = 0x40000059;
  public static final int rscObjCheckBoxText = 0x4000005A;
  public static final int rscObjRadioButtonText = 0x4000005B;
  public static final int rscDefaultPrintHeader = 0x4000005C;
  public static final int rscDefaultPrintFooter = 0x4000005D;
  public static final int rscUndoEdit = 0x4000005E;
  public static final int rscUndoEntry = 0x4000005F;
  public static final int rscUndoArrayFormulaEntry = 0x40000060;
  public static final int rscUndoRowHeight = 0x40000061;
  public static final int rscUndoColumnWidth = 0x40000062;
  public static final int rscUndoFillRange = 0x40000063;
  public static final int rscUndoFillDown = 0x40000064;
  public static final int rscUndoFillRight = 0x40000065;
  public static final int rscUndoCopyRange = 0x40000066;
  public static final int rscUndoMoveRange = 0x40000067;
  public static final int rscUndoClearRange = 0x40000068;
  public static final int rscUndoFormatCells = 0x40000069;
  public static final int rscUndoCreateObject = 0x4000006A;
  public static final int rscUndoEditObject = 0x4000006B;
  public static final int rscUndoDeleteObject = 0x4000006C;
  public static final int rscUndoEditSection = 0x4000006D;
  public static final int rscEditCut = 0x4000006E;
  public static final int rscEditCopy = 0x4000006F;
  public static final int rscEditPaste = 0x40000070;
  public static final int rscEditPasteSpecial = 0x40000071;
  public static final int rscRange = 0x40000072;
  public static final int rscHeader = 0x40000073;
  public static final int rscDetail = 0x40000074;
  public static final int rscFooter = 0x40000075;
  public static final int rscRow = 0x40000076;
  public static final int rscParameter = 0x40000077;
  public static final int rscStandardColors = 0x40000078;
  public static final int rscChartFills = 0x40000079;
  public static final int rscChartLines = 0x4000007A;
  public static final int rscDummySeriesNameSeed = 0x4000007B;
  public static final int rscDummyCategorySeed = 0x4000007C;

  protected static final String [] s_baseRscNames =
  {
    /* 0x40000000 */ "rscCorruptFile",
    /* 0x40000001 */ "rscUnexpectedEOF",
    /* 0x40000002 */ "rscUnsupportedExcelFeature",
    /* 0x40000003 */ "",
    /* 0x40000004 */ "rscUnableToOverwrite",
    /* 0x40000005 */ "rscUnsupportedOldFileFormat",
    /* 0x40000006 */ "rscUnableToReadBook",
    /* 0x40000007 */ "rscUnlocatedError",
    /* 0x40000008 */ "rscUnlocatedErrorNoSource",
    /* 0x40000009 */ "rscUnsupportedConditionType",
    /* 0x4000000A */ "rscUnrecognizedFormula",
    /* 0x4000000B */ "rscDuplicateSheetName",
    /* 0x4000000C */ "rscDuplicateCodeName",
    /* 0x4000000D */ "rscFreezePanesConflict",
    /* 0x4000000E */ "rscLockedCells",
    /* 0x4000000F */ "rscSheetIsProtected",
    /* 0x40000010 */ "rscPartialMergedCell",
    /* 0x40000011 */ "rscPartialArrayFormula",
    /* 0x40000012 */ "rscNoMultipleSheets",
    /* 0x40000013 */ "", // *** Unused ***
    /* 0x40000014 */ "rscInsertShiftOffWorkbook",
    /* 0x40000015 */ "rscOnlyOneArea",
    /* 0x40000016 */ "rscPasteOverflowsSheet",
    /* 0x40000017 */ "rscBadExtractRange",
    /* 0x40000018 */ "rscReportPreviewException",
    /* 0x40000019 */ "rscBookIsProtected",
    /* 0x4000001A */ "", // *** Unused ***
    /* 0x4000001B */ "rscValidationFailed",
    /* 0x4000001C */ "rscOnlyOneCell",
    /* 0x4000001D */ "rscLastSheet",
    /* 0x4000001E */ "rscCopyPasteOverlap",
    /* 0x4000001F */ "rscArgumentOutOfBounds",
    /* 0x40000020 */ "rscIllegalRange",
    /* 0x40000021 */ "rscDuplicateObjectName",
    /* 0x40000022 */ "rscErrorInvalidObjectType",
    /* 0x40000023 */ "rscNoFormulaWithValidationRule",
    /* 0x40000024 */ "rscValidationRuleFailed",
    /* 0x40000025 */ "rscBadValidationRule",
    /* 0x40000026 */ "rscInvalidSheetName",
    /* 0x40000027 */ "rscInvalidCodeName",
    /* 0x40000028 */ "rscNoSingleRowColumnSource",
    /* 0x40000029 */ "rscMissingRowFieldName",
    /* 0x4000002A */ "rscMissingColumnFieldName",
    /* 0x4000002B */ "rscInvalidSourceReference",
    /* 0x4000002C */ "rscMatrixScriptError",
    /* 0x4000002D */ "rscBadOrMissingExcelTemplate",
    /* 0x4000002E */ "rscOdaNotConfigured",
    /* 0x4000002F */ "rscSheetsMustBeAdjacent",
    /* 0x40000030 */ "rscCannotDeleteLastSheet",
    /* 0x40000031 */ "rscInvalidReference",
    /* 0x40000032 */ "rscAutoFillItems1",
    /* 0x40000033 */ "rscAutoFillItems2",
    /* 0x40000034 */ "rscAutoFillItems3",
    /* 0x40000035 */ "rscAutoFillItems4",
    /* 0x40000036 */ "rscAutoFillItems5",
    /* 0x40000037 */ "rscAutoFillItems6",
    /* 0x40000038 */ "rscAutoFillItems7",
    /* 0x40000039 */ "rscAutoFillItems8",
    /* 0x4000003A */ "rscAutoFillItems9",
    /* 0x4000003B */ "rscAutoFillItems10",
    /* 0x4000003C */ "rscAutoFillItems11",
    /* 0x4000003D */ "rscAutoFillItems12",
    /* 0x4000003E */ "rscUnsupportedSheetType",
    /* 0x4000003F */ "rscUnsupportedVBModule",
    /* 0x40000040 */ "rscUnsupportedMacroSheet",
    /* 0x40000041 */ "rscHiddenFormat",
    /* 0x40000042 */ "rscCaptionHeaderText",
    /* 0x40000043 */ "rscConfirmClearSelectedCells",
    /* 0x40000044 */ "rscCaptionClearSelectedCells",
    /* 0x40000045 */ "rscConfirmClearSelectedObjects",
    /* 0x40000046 */ "rscCaptionClearSelectedObjects",
    /* 0x40000047 */ "rscCaptionCellText",
    /* 0x40000048 */ "rscCopyFormatsOverlappingRanges",
    /* 0x40000049 */ "rscCopyingFormatsNewCells",
    /* 0x4000004A */ "rscCaptionFormatPainter",
    /* 0x4000004B */ "rscSheetNamePrompt",
    /* 0x4000004C */ "rscMoveSheet",
    /* 0x4000004D */ "rscCopySheet",
    /* 0x4000004E */ "rscInsertWorksheet",
    /* 0x4000004F */ "rscRenameSheet",
    /* 0x40000050 */ "rscNoScriptOnRootSection",
    /* 0x40000051 */ "rscNoScriptOnLeafSection",
    /* 0x40000052 */ "rscNoScriptOnMultipleSections",
    /* 0x40000053 */ "rscNoSectionSelected",
    /* 0x40000054 */ "rscAutoFilterAll",
    /* 0x40000055 */ "rscAutoFilterTop10",
    /* 0x40000056 */ "rscAutoFilterCustom",
    /* 0x40000057 */ "rscAutoFilterBlanks",
    /* 0x40000058 */ "rscAutoFilterNonBlanks",
    /* 0x40000059 */ "rscObjButtonText",
    /* 0x4000005A */ "rscObjCheckBoxText",
    /* 0x4000005B */ "rscObjRadioButtonText",
    /* 0x4000005C */ "rscDefaultPrintHeader",
    /* 0x4000005D */ "rscDefaultPrintFooter",
    /* 0x4000005E */ "rscUndoEdit",
    /* 0x4000005F */ "rscUndoEntry",
    /* 0x40000060 */ "rscUndoArrayFormulaEntry",
    /* 0x40000061 */ "rscUndoRowHeight",
    /* 0x40000062 */ "rscUndoColumnWidth",
    /* 0x40000063 */ "rscUndoFillRange",
    /* 0x40000064 */ "rscUndoFillDown",
    /* 0x40000065 */ "rscUndoFillRight",
    /* 0x40000066 */ "rscUndoCopyRange",
    /* 0x40000067 */ "rscUndoMoveRange",
    /* 0x40000068 */ "rscUndoClearRange",
    /* 0x40000069 */ "rscUndoFormatCells",
    /* 0x4000006A */ "rscUndoCreateObject",
    /* 0x4000006B */ "rscUndoEditObject",
    /* 0x4000006C */ "rscUndoDeleteObject",
    /* 0x4000006D */ "rscUndoEditSection",
    /* 0x4000006E */ "",
    /* 0x4000006F */ "rscEditCopy",
    /* 0x40000070 */ "rscEditPaste",
    /* 0x40000071 */ "rscEditPasteSpecial",
    /* 0x40000072 */ "rscRange",
    /* 0x40000073 */ "rscHeader",
    /* 0x40000074 */ "rscDetail",
    /* 0x40000075 */ "rscFooter",
    /* 0x40000076 */ "",
    /* 0x40000077 */ "rscParameter",
    /* 0x40000078 */ "rscStandardColors",
    /* 0x40000079 */ "rscChartFills",
    /* 0x4000007A */ "rscChartLines",
    /* 0x4000007B */ "rscDummySeriesNameSeed",
    /* 0x4000007C */ "rscDummyCategorySeed"
  };

  protected static final String [] s_baseCtlNames = new String []
  {
  };

  private static final String [] s_data = new String []
  {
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
    /* 0x4000007C */ ""
  };

  @Override
public String getResourceData(int rc)
  {
    int idx = this.getRscIndex(rc, 0x40000000);
    return (idx < 0) ? null : s_data[idx];
  }

//------------------------------------------------------------------------------------------------

  private static int s_nObjType = getNextObjType();
  private static LocaleObjCache s_cache = new LocaleObjCache(4);

  public Resources()
  {
    super(s_nObjType);
  }

  /**
   * Get a Resources object for the specified Group and the UI Locale id registered for the Group
   *
   * @param [in] pGroup Group for whom to get Resources object
   *
   * @return Resources object with a locale matching the locale registered as the UI Locale
   *         with Workbook or WorkbookGroup group
   */
  public static Resources getResources(Group pGroup)
  {
    return getResources(pGroup, (pGroup == null) ? 0 : pGroup.getUILocale());
  }
  /**
   * Get a Resources object for the specified Group and UI Locale id.
   * If pGroup != null the retrieved resources will also be cached on the group.
   *
   * @param [in] pGroup Group for whom to get Resources object, pass null for no Group
   * @param [in] nUILocale UI Locale id for which to retrieve the corresponding Resources object
   *
   * @return Resources object with requested locale
   */
  public static Resources getResources(Group pGroup, int nUILocale)
  {
    if (nUILocale == 0) nUILocale = Locale.getDefault();
    LocaleObj obj = null;
    Resources rsc = null;

    obj = (pGroup == null) ? null : pGroup.getLocaleObj(s_nObjType, 0, nUILocale);
    if (obj == null)
    {
      synchronized (s_cache)
      {
        obj = s_cache.get(0, nUILocale);
        if (obj == null)
        {
          try
          {
            rsc = (Resources)
              s_uiClassGroup.createLocalizedInstance(com.f1j.ss.Resources.class, nUILocale);
          }
          catch (Throwable ex)
          {
            rsc = new Resources();
          }
          rsc.m_lcidUI = nUILocale;
          s_cache.add(rsc);
        }
        else
        {
          rsc = (Resources)obj;
        }
      }
      if (pGroup != null) pGroup.addLocaleObj(rsc);
    }
    else
    {
      rsc = (Resources)obj;
    }
    return rsc;
  }
  /**
   * Lock the group and get a Resources object for the specified Group and the UI Locale id registered for the Group
   *
   * @param [in] pGroup Group for whom to get Resources object
   *
   * @return Resources object with a locale matching the locale registered as the UI Locale
   *         with Workbook or WorkbookGroup group
   */
  public static Resources lockAndGetResources(Group pGroup)
  {
    Resources res = null;

    pGroup.getLock();
    try
    {
      res = getResources(pGroup, pGroup.getUILocale());
    }
    finally
    {
      pGroup.releaseLock();
    }
    return res;
  }
  /**
   * Lock the group and get a Resources object for the specified Group and UI Locale id.
   * The retrieved resources will also be cached on the group.
   *
   * @param [in] pGroup Group for whom to get Resources object
   * @param [in] nUILocale UI Locale id for which to retrieve the corresponding Resources object
   *
   * @return Resources object with requested locale
   */
  public static Resources lockAndGetResources(Group pGroup, int nUILocale)
  {
    Resources res = null;

    pGroup.getLock();
    try
    {
      res = getResources(pGroup, nUILocale);
    }
    finally
    {
      pGroup.releaseLock();
    }
    return res;
  }
}
