/*
 * Maps symbolic integer IDs for the matrix UI's commands, strings and dialog controls to names and
 * resource data, and hands out one shared Resources instance per UI locale. Resource IDs form one
 * block starting at 0x40000000 and control IDs a second block starting at 0x40020000, and the name
 * and data arrays are read by position within those blocks. getResources first asks the Group for
 * an instance already tied to it, then a static per-locale cache, and only then creates a
 * localized instance, caches it and ties it to the group. The lockAndGetResources variants run
 * that same lookup while holding the group's lock.
 */
package com.f1j.stdgui.ui.ss.matrix;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/**
	A resource wrapper class. This resource class maps a set of resources,
	either commands or controls, to symbolic integer IDs which are more
	meaningful than plain numbers.
*/
public class Resources extends RscBase implements RscBase.UIClassGroup {

	/**
	 * Resource IDs run consecutively from 0x40000000, and each one's offset from that base is its
	 * position in s_baseRscNames and s_data. For example, cmdFilter is 0x40000009, so its name
	 * sits at position 9 of s_baseRscNames. A new ID must therefore be appended at the next
	 * offset, with a matching entry added to both arrays, or every later position shifts.
	 */
	public static final int strCreateDataRange = 0x40000000;
	public static final int cmdMatrix1 = 0x40000001;
	public static final int cmdMatrix2 = 0x40000002;
	public static final int rscRangeContextMenu = 0x40000003;
	public static final int rscRangeContextMenuText = 0x40000004;
	public static final int cmdEditCommands = 0x40000005;
	public static final int cmdDelete = 0x40000006;
	public static final int cmdRenameSection = 0x40000007;
	public static final int cmdCreateSection = 0x40000008;
	public static final int cmdFilter = 0x40000009;
	public static final int cmdGroup = 0x4000000a;
	public static final int cmdSecurity = 0x4000000b;
	public static final int cmdSecurityNone = 0x4000000c;
	public static final int cmdSecurityList = 0x4000000d;
	public static final int cmdInsertRCBefore = 0x4000000e;
	public static final int cmdInsertRCAfter = 0x4000000f;
	public static final int cmdBorders = 0x40000010;
	public static final int cmdMergeCells = 0x40000011;
	public static final int rscAreaContextMenu = 0x40000012;
	public static final int rscAreaContextMenuText = 0x40000013;
	public static final int cmdInsertRowBefore = 0x40000014;
	public static final int cmdInsertRowAfter = 0x40000015;
	public static final int cmdInsertColumnBefore = 0x40000016;
	public static final int cmdInsertColumnAfter = 0x40000017;
	public static final int cmdDeleteSection = 0x40000018;
	public static final int cmdDeleteDataRange = 0x40000019;
	public static final int rscFormatMatrixRangeBorders = 0x4000001a;
	public static final int strUndoSecurity = 0x4000001b;
	public static final int rscAliasDlg = 0x4000001c;
	public static final int rscErrorAliasNameRequired = 0x4000001d;
	public static final int rscErrorDuplicateAliasName = 0x4000001e;
	public static final int rscCalculatedFieldDlg = 0x4000001f;
	public static final int rscErrorCFNameRequired = 0x40000020;
	public static final int rscErrorCFSyntax = 0x40000021;
	public static final int rscWizard = 0x40000022;
	public static final int rscWizardStep1 = 0x40000023;
	public static final int rscWizardStep3 = 0x40000024;
	public static final int rscRRWSortTypes = 0x40000025;
	public static final int rscRRWSortHeadings = 0x40000026;
	public static final int rscWizardStep4 = 0x40000027;
	public static final int rscWizardStep5 = 0x40000028;
	public static final int rscRRWSubtotalsHeadings = 0x40000029;
	public static final int rscRRWSubtotalsFormulas = 0x4000002a;
	public static final int imgRRWLayoutTab = 0x4000002b;
	public static final int rscWizardStep6 = 0x4000002c;
	public static final int imgRRWStyleCompact = 0x4000002d;
	public static final int rscWizardStep7 = 0x4000002e;
	public static final int rscNoItemsSelected = 0x4000002f;
	public static final int rscSectionNameDlg = 0x40000030;
	public static final int rscCreateSection = 0x40000031;
	public static final int rscSection = 0x40000032;
	public static final int rscSectionPrefix = 0x40000033;
	public static final int rscSelectAndGroupDlg = 0x40000034;
	public static final int rscInvalidParenthesis = 0x40000035;
	public static final int rscDefaultDataSet = 0x40000036;
	public static final int rscGroupTab = 0x40000037;
	public static final int rscSGSortTypes = 0x40000038;
	public static final int rscSGSortHeadings = 0x40000039;
	public static final int rscNone = 0x4000003a;
	public static final int rscSetSheetNameToGroup = 0x4000003b;
	public static final int rscSheetNameSection = 0x4000003c;
	public static final int rscCondition = 0x4000003d;
	public static final int inInstNumber = 0x4000003e;
	public static final int inInstDate = 0x4000003f;
	public static final int rscUnmodified = 0x40000040;
	public static final int rscTrim = 0x40000041;
	public static final int rscUpper = 0x40000042;
	public static final int rscLower = 0x40000043;
	public static final int rscQuarter = 0x40000044;
	public static final int rscYear = 0x40000045;
	public static final int rscMonth = 0x40000046;
	public static final int rscDay = 0x40000047;
	public static final int rscHour = 0x40000048;
	public static final int rscMinute = 0x40000049;
	public static final int rscSecond = 0x4000004a;
	public static final int rscHelpYear = 0x4000004b;
	public static final int rscHelpMonth = 0x4000004c;
	public static final int rscHelpDay = 0x4000004d;
	public static final int rscHelpIn = 0x4000004e;
	public static final int rscFilterTab = 0x4000004f;
	public static final int rscAscending = 0x40000050;
	public static final int rscDescending = 0x40000051;
	public static final int rscUnsorted = 0x40000052;
	public static final int rscAddOperator = 0x40000053;
	public static final int rscOrOperator = 0x40000054;
	public static final int rscEqualsCondition = 0x40000055;
	public static final int rscGreaterCondition = 0x40000056;
	public static final int rscGreaterOrEqualCondition = 0x40000057;
	public static final int rscInCondition = 0x40000058;
	public static final int rscLessCondition = 0x40000059;
	public static final int rscLessOrEqualCondition = 0x4000005a;
	public static final int rscNotEqualCondition = 0x4000005b;
	public static final int rscSubtotalDlg = 0x4000005c;
	public static final int rscSumDlgTitle = 0x4000005d;
	public static final int rscSubtotalFunctions = 0x4000005e;
	public static final int rscInsertCommandDlg = 0x4000005f;
	public static final int rscOptionsDlg = 0x40000060;
	public static final int rscPropertiesDlg = 0x40000061;
	/**
	 * The last resource ID has offset 0x62, which is 98, so the resource block covers positions 0
	 * through 98.
	 */
	public static final int rscCreateSizeOneSection = 0x40000062;

	/**
	 * Names are listed in the same order as the resource ID constants above, so the array is
	 * positional rather than keyed. Reordering an entry here silently changes which name belongs
	 * to which ID.
	 */
	protected static final String[] s_baseRscNames = {
			"strCreateDataRange", "cmdMatrix1", "cmdMatrix2", "rscRangeContextMenu", "rscRangeContextMenuText",
			"cmdEditCommands", "cmdDelete", "cmdRenameSection", "cmdCreateSection", "cmdFilter", "cmdGroup",
			"cmdSecurity", "cmdSecurityNone", "cmdSecurityList", "cmdInsertRCBefore", "cmdInsertRCAfter", "cmdBorders",
			"cmdMergeCells", "rscAreaContextMenu", "rscAreaContextMenuText", "cmdInsertRowBefore", "cmdInsertRowAfter",
			"cmdInsertColumnBefore", "cmdInsertColumnAfter", "cmdDeleteSection", "cmdDeleteDataRange",
			"rscFormatMatrixRangeBorders", "strUndoSecurity", "", "rscErrorAliasNameRequired",
			"rscErrorDuplicateAliasName", "rscCalculatedFieldDlg", "rscErrorCFNameRequired", "rscErrorCFSyntax",
			"rscWizard", "rscWizardStep1", "rscWizardStep3", "rscRRWSortTypes", "rscRRWSortHeadings", "rscWizardStep4",
			"rscWizardStep5", "rscRRWSubtotalsHeadings", "rscRRWSubtotalsFormulas", "imgRRWLayoutTab", "rscWizardStep6",
			"imgRRWStyleCompact", "rscWizardStep7", "rscNoItemsSelected", "rscSectionNameDlg", "rscCreateSection",
			"rscSection", "rscSectionPrefix", "rscSelectAndGroupDlg", "rscInvalidParenthesis", "rscDefaultDataSet",
			"rscGroupTab", "rscSGSortTypes", "rscSGSortHeadings", "", "rscSetSheetNameToGroup", "rscSheetNameSection",
			"rscCondition", "inInstNumber", "inInstDate", "rscUnmodified", "", "rscUpper", "rscLower", "rscQuarter",
			"", "rscMonth", "", "", "rscMinute", "rscSecond", "rscHelpYear", "rscHelpMonth", "rscHelpDay", "",
			"rscFilterTab", "rscAscending", "rscDescending", "rscUnsorted", "rscAddOperator", "rscOrOperator",
			"rscEqualsCondition", "rscGreaterCondition", "rscGreaterOrEqualCondition", "rscInCondition",
			"rscLessCondition", "rscLessOrEqualCondition", "rscNotEqualCondition", "", "", "rscSubtotalFunctions",
			"rscInsertCommandDlg", "", "rscPropertiesDlg", "rscCreateSizeOneSection"
	};
	
	/**
	 * Control IDs start a separate block at 0x40020000, so they can never collide with the
	 * resource block above. They also number from offset 0, which means a control ID and a
	 * resource ID can share an offset without clashing.
	 */
	public static final int lblName = 0x40020000;
	public static final int txtName = 0x40020001;
	public static final int ctlCmdPanel = 0x40020002;
	public static final int ctlOk = 0x40020003;
	public static final int ctlCancel = 0x40020004;
	public static final int lblExpression = 0x40020005;
	public static final int txtExpression = 0x40020006;
	public static final int ctlDataSetFrame = 0x40020007;
	public static final int rdbDefault = 0x40020008;
	public static final int rdbSpecify = 0x40020009;
	public static final int cbxDataSet = 0x4002000a;
	public static final int frmSort = 0x4002000b;
	public static final int tabSort = 0x4002000c;
	public static final int ctlLine = 0x4002000d;
	public static final int frmField = 0x4002000e;
	public static final int ctlChooser = 0x4002000f;
	public static final int frmSubtotal = 0x40020010;
	public static final int tabSummary = 0x40020011;
	public static final int rdbDetail = 0x40020012;
	public static final int rdbSummary = 0x40020013;
	public static final int frmLayout = 0x40020014;
	public static final int lblPreview = 0x40020015;
	public static final int imgLayout = 0x40020016;
	public static final int lblLayout = 0x40020017;
	public static final int lstLayout = 0x40020018;
	public static final int frmStyle = 0x40020019;
	public static final int imgStyle = 0x4002001a;
	public static final int lblStyle = 0x4002001b;
	public static final int lstStyle = 0x4002001c;
	public static final int ctlTopPanel = 0x4002001d;
	public static final int ctlBottomPanel = 0x4002001e;
	public static final int ctlOK = 0x4002001f;
	public static final int ctlOuterPanel = 0x40020020;
	public static final int ctlTabPane = 0x40020021;
	public static final int ctlDataSet = 0x40020022;
	public static final int lblDataSet = 0x40020023;
	public static final int cboDataSet = 0x40020024;
	public static final int ctlCommands = 0x40020025;
	public static final int ctlSampleFilter = 0x40020026;
	public static final int ctlSampleGroup = 0x40020027;
	public static final int ctlSampleSheet = 0x40020028;
	public static final int frmGroupSort = 0x40020029;
	public static final int frmGroup = 0x4002002a;
	public static final int frmDetail = 0x4002002b;
	public static final int lblField = 0x4002002c;
	public static final int cboField = 0x4002002d;
	public static final int lblGroupType = 0x4002002e;
	public static final int cboInterval = 0x4002002f;
	public static final int lblSortType = 0x40020030;
	public static final int cboSortType = 0x40020031;
	public static final int lblSortOnGroup = 0x40020032;
	public static final int chkSortOnGroup = 0x40020033;
	public static final int lblSortField = 0x40020034;
	public static final int cboSortField = 0x40020035;
	public static final int chkDetail = 0x40020036;
	public static final int chkSortDetail = 0x40020037;
	public static final int topPanel = 0x40020038;
	public static final int cboModifier = 0x40020039;
	public static final int lblOperator = 0x4002003a;
	public static final int cboOperator = 0x4002003b;
	public static final int chkIsScript = 0x4002003c;
	public static final int lblValue = 0x4002003d;
	public static final int txtValue = 0x4002003e;
	public static final int pnlHelp = 0x4002003f;
	public static final int lblHelp = 0x40020040;
	public static final int chkNull = 0x40020041;
	public static final int chkNot = 0x40020042;
	public static final int frmCommands = 0x40020043;
	public static final int lblCommands = 0x40020044;
	public static final int frmFilter = 0x40020045;
	public static final int pnlBogus = 0x40020046;
	public static final int tabFilters = 0x40020047;
	public static final int pnlSidePanel = 0x40020048;
	public static final int btnAdd = 0x40020049;
	public static final int btnModify = 0x4002004a;
	public static final int btnDelete = 0x4002004b;
	public static final int pnlBogusDude = 0x4002004c;
	public static final int btnUpArrow = 0x4002004d;
	public static final int btnDownArrow = 0x4002004e;
	public static final int pnlMoreBogus = 0x4002004f;
	public static final int btnNot = 0x40020050;
	public static final int btnLeftParn = 0x40020051;
	public static final int btnRightParn = 0x40020052;
	public static final int lblFunctions = 0x40020053;
	public static final int comboFunctions = 0x40020054;
	public static final int frameSection = 0x40020055;
	public static final int rboRows = 0x40020056;
	public static final int rboCols = 0x40020057;
	public static final int lblSections = 0x40020058;
	public static final int comboSections = 0x40020059;
	public static final int ctlMiddlePanel = 0x4002005a;
	public static final int ctlSample = 0x4002005b;
	public static final int lstFunctions = 0x4002005c;
	public static final int ctlDataSetPanel = 0x4002005d;
	public static final int lblDataSets = 0x4002005e;
	public static final int lstDataSets = 0x4002005f;
	public static final int lblFields = 0x40020060;
	public static final int lstFields = 0x40020061;
	public static final int pnlInterval = 0x40020062;
	public static final int lblInterval = 0x40020063;
	public static final int cbxConvertNullNumbersToZero = 0x40020064;
	public static final int lblRangeName = 0x40020065;
	public static final int txtRangeName = 0x40020066;
	public static final int lblDialogTextRow = 0x40020067;
	public static final int lblDialogTextCol = 0x40020068;
	public static final int lblDialogTextBoth = 0x40020069;
	public static final int middlePanel = 0x4002006a;
	public static final int lblRowSection = 0x4002006b;
	public static final int txtRowSection = 0x4002006c;
	public static final int lblColSection = 0x4002006d;
	public static final int txtColSection = 0x4002006e;
	/**
	 * buttonPanel has offset 0x6f, which is 111, making it the last control and the last entry in
	 * s_baseCtlNames.
	 */
	public static final int buttonPanel = 0x4002006f;

	/**
	 * Control names are positional in the same way as s_baseRscNames, but against the 0x40020000
	 * control block. For example, txtName is 0x40020001 and sits at position 1.
	 */
	protected static final String[] s_baseCtlNames = {
			"", "txtName", "ctlCmdPanel", "", "ctlCancel", "lblExpression", "txtExpression", "ctlDataSetFrame",
			"rdbDefault", "rdbSpecify", "cbxDataSet", "", "tabSort", "", "frmField", "ctlChooser", "frmSubtotal",
			"tabSummary", "rdbDetail", "rdbSummary", "frmLayout", "lblPreview", "imgLayout", "lblLayout", "lstLayout",
			"frmStyle", "imgStyle", "lblStyle", "lstStyle", "ctlTopPanel", "ctlBottomPanel", "", "ctlOuterPanel",
			"ctlTabPane", "ctlDataSet", "lblDataSet", "cboDataSet", "ctlCommands", "ctlSampleFilter", "ctlSampleGroup",
			"ctlSampleSheet", "frmGroupSort", "frmGroup", "frmDetail", "lblField", "cboField", "lblGroupType",
			"cboInterval", "lblSortType", "cboSortType", "lblSortOnGroup", "chkSortOnGroup", "lblSortField",
			"cboSortField", "chkDetail", "chkSortDetail", "topPanel", "cboModifier", "lblOperator", "cboOperator", "",
			"lblValue", "txtValue", "", "", "", "", "frmCommands", "lblCommands", "frmFilter", "pnlBogus", "tabFilters",
			"pnlSidePanel", "btnAdd", "btnModify", "btnDelete", "pnlBogusDude", "btnUpArrow", "btnDownArrow",
			"pnlMoreBogus", "btnNot", "btnLeftParn", "btnRightParn", "lblFunctions", "comboFunctions", "frameSection",
			"", "", "lblSections", "comboSections", "ctlMiddlePanel", "ctlSample", "lstFunctions", "ctlDataSetPanel",
			"lblDataSets", "lstDataSets", "lblFields", "lstFields", "pnlInterval", "lblInterval",
			"cbxConvertNullNumbersToZero", "lblRangeName", "txtRangeName", "lblDialogTextRow", "lblDialogTextCol",
			"lblDialogTextBoth", "middlePanel", "lblRowSection", "txtRowSection", "lblColSection", "txtColSection",
			"buttonPanel"
	};

	/**
		Returns the resource data associated with this object and the resource
		ID.
		@param resourceId  the resource ID 
	*/
	public String getResourceData(int resourceId) {
		// Only the resource block's base 0x40000000 is passed to getRscIndex from RscBase, so this
		// method reads s_data for resource-block IDs. A negative index signals that the ID has no
		// slot here.
		int rscIndex = getRscIndex(resourceId, 0x40000000);
		// The negative check must come before the array read, or a failed lookup would throw
		// instead of returning null. The cmd positions 1–2 and 5–17 of s_data hold null, so IDs
		// such as cmdMatrix1 or cmdMergeCells also yield null, just as an unknown ID does.
		return rscIndex < 0 ? null : s_data[rscIndex];
	}

	// --- Resource data --------------------------------------------------
	private static final String[] s_data = {
			"", null, null, "", "", null, null, null, null, null, null, null, null, null, null, null, null, null, "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
	};

	/**
	 * The object-type key is fetched once when the class loads. It is passed to the superclass by
	 * every constructor and used as the lookup key in grp.getLocaleObj. Because of this, instances
	 * created and tied to a group here are found again by the same key on later calls.
	 */
	private static int s_nObjType = getNextObjType();

	// The cache.
	private static LocaleObjCache s_cache = new LocaleObjCache(4);

	/**
		Creates an instance of this class.
	*/
	public Resources() {
		// Tagging every instance with s_nObjType is what lets a Group recognise it as this
		// resource type when getResources later calls getLocaleObj.
		super(s_nObjType);
	}

	/**
		Returns a Resources instance for the given group.
		@param grp	A Group instance.
		@return a resource instance.
	*/
	public static Resources getResources(Group grp) {
		// A null group has no UI locale, so 0 is passed, and the two-argument overload turns 0
		// into the default locale.
		return getResources(grp, ((grp == null) ? 0 : grp.getUILocale()));
	}

	/**
		Returns a Resources instance for the given group.
		@param grp	A Group instance.
		@param lcidUI	An LCID identifier.
		@return a resource instance.
	*/
	public static Resources getResources(Group grp, int lcidUI) {
		// An LCID of 0 means the current default. It is resolved before any lookup so that the
		// group and the cache are both queried under a real locale, never under 0.
		if (lcidUI == 0) {
			lcidUI = Locale.getDefault();
		}

		// The group is checked first because an instance already tied to it can be returned
		// without touching the shared cache or its lock. With no group, this step is skipped and
		// the cache is used directly.
		LocaleObj localeObj = (grp == null) ? null : grp.getLocaleObj(s_nObjType, 0, lcidUI);
		Resources rsc = null;
		// Reaching this branch means the group has no instance for this locale, or there is no
		// group at all, so the shared cache is consulted next.
		if (localeObj == null) {
			// First, check for cached instance.
			synchronized (s_cache) {

				// The lookup, the creation and the add all happen while holding the s_cache
				// monitor. That keeps the check-then-create step atomic, so two threads asking for
				// the same locale cannot both build and cache an instance.
				localeObj = s_cache.get(0, lcidUI);
				if (localeObj == null) {
					try {
						// Asks the UI class group inherited from RscBase for a locale-specific
						// instance of this class for lcidUI.
						rsc = (Resources) s_uiClassGroup.createLocalizedInstance(Resources.class, lcidUI);
					} catch (Throwable ex) {
						// Any Throwable from localized creation, errors included, falls back to
						// the plain base Resources. As a result, a locale without its own instance
						// still gets a working object instead of a failure.
						rsc = new Resources();
					}

					// The locale is stored on the instance before it is cached. add receives only
					// the instance, while a later get asks by locale, so this field has to be set
					// first.
					rsc.m_lcidUI = lcidUI;
					// The cache was built with the argument 4, and the new instance becomes the
					// shared one for this locale on subsequent calls.
					s_cache.add(rsc);
				} else {
					// Else, it must be the cached instance, so return it.
					rsc = (Resources) localeObj;
				}
			}
			// Tying the instance to the group happens outside the cache lock. Once tied, the next
			// call for the same group and locale is answered at the getLocaleObj step without
			// entering the synchronized block.
			if (grp != null) {
				// Tie the new instance to the group.
				grp.addLocaleObj(rsc);
			}
		} else {
			// Already tied to the group, so just return instance.
			rsc = (Resources) localeObj;
		}
		// The instance returned comes from one of three sources: the group, the cache, or the
		// fresh creation above.
		return rsc;
	}

	/**
		Returns the resources instance associated with the group and locks the group.
		@param  grp  The group to get with associated resources
		@return Resources
	*/
	public static Resources lockAndGetResources(Group grp) {
		// Unlike getResources, this method calls methods on grp directly, so a null group throws
		// NullPointerException here.
		grp.getLock();
		try {
			// The group's own UI locale is used, and a value of 0 is still mapped to the default
			// inside getResources.
			return getResources(grp, grp.getUILocale());
		} finally {
			// The lock is released in finally, so it is freed even when getResources throws. A
			// lock left held would block later callers that take the same lock.
			grp.releaseLock();
		}
	}

	/**
		Returns the resources instance associated with the group and locks the group.
		@param  grp   The group to get with associated resources
		@param  lcidUI  The language Id or 0 for current default.
		@return Resources
	*/
	public static Resources lockAndGetResources(Group grp, int lcidUI) {
		// Locking first means the group lookup and the addLocaleObj tie happen under the group's
		// lock. This overload also requires a non-null grp.
		grp.getLock();
		try {
			// A value of 0 for lcidUI is resolved to the default locale inside getResources. The
			// group's own locale is not consulted here.
			return getResources(grp, lcidUI);
		} finally {
			// The group lock is released on every exit path, including an exception thrown inside
			// getResources.
			grp.releaseLock();
		}
	}

}
