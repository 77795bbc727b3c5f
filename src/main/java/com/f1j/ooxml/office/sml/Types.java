/*
 * SpreadsheetML simple-type enumerations used by the readers and writers, with constant names
 * spelled like their XML values. Values that are Java keywords get a leading underscore, and
 * @PublishName holds their XML spelling.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.util.enums.IntentionalOrder;
import com.f1j.util.enums.PublishName;

class Types
{
	@IntentionalOrder
	public enum ST_CalcMode
	{
		manual, auto, autoNoTable;
	}
	
	public enum ST_Visibility
	{
		hidden, veryHidden, visible;
	}
	
	@IntentionalOrder
	public enum ST_SheetState
	{
		visible, hidden, veryHidden;
	}
	
  public enum ST_CellType {b,e,inlineStr,n,s,str}; 
	

	public enum ST_CellFormulaType 
  {
		array, dataTable, normal, shared;
	};

	@IntentionalOrder
	public enum ST_PatternType
	{
		darkDown, darkGray, darkGrid, darkHorizontal, darkTrellis, darkUp, darkVertical, gray0625, gray125, lightDown, lightGray, 
		lightGrid, lightHorizontal, lightTrellis, lightUp, lightVertical, mediumGray, none, solid;
	}

  public enum ST_EditAs {absolute, oneCell, twoCell};

	@IntentionalOrder(ordinalBase=1)
	public enum ST_ConditionalFormattingOperator
	{
		between, notBetween, equal, notEqual, greaterThan, lessThan, greaterThanOrEqual, lessThanOrEqual, beginsWith, containsText, endsWith, notContains;
	}

	@IntentionalOrder(ordinalBase=1)
	public enum ST_CfType
	{
		cellIs, expression, aboveAverage, beginsWith, colorScale, containsBlanks, containsErrors, containsText, dataBar, duplicateValues, endsWith, iconSet,
		notContainsBlanks, notContainsErrors, notContainsText, timePeriod, top10, uniqueValues;
	}

	@IntentionalOrder
	public enum ST_Pane
	{
		bottomRight, topRight, bottomLeft, topLeft;		
	}

  public enum ST_PaneState {frozen, frozenSplit, split};

	@IntentionalOrder(ordinalBase=1)
	public enum ST_FilterOperator
	{
		lessThan, equal, lessThanOrEqual, greaterThan, notEqual, greaterThanOrEqual;		
	}

	public enum ST_PageOrder { downThenOver, overThenDown };
	/**
	 * The underscore is needed because default is a Java keyword.
	 */
	public enum ST_Orientation { @PublishName("default") _default, landscape, portrait };
	
  /**
   * none comes first and is the default style in SingleBorderRW, where these constants are paired
   * with BorderStyleImpl through a two-way map.
   */
  @IntentionalOrder
	public enum ST_BorderStyle { none, thin, medium, dashed, dotted, thick, @PublishName("double") _double, hair, mediumDashed, dashDot, mediumDashDot, dashDotDot, mediumDashDotDot, slantDashDot };

  @IntentionalOrder
	public enum ST_UnderlineValues
	{
		none,
		single,
		/**
		 * double is a Java keyword, so the constant is _double and this annotation holds the XML
		 * spelling.
		 */
		@PublishName("double")
		_double,
		singleAccounting,
		doubleAccounting
	}

	@IntentionalOrder
	public enum ST_FontScheme
	{
		major, minor, none
	}
	
	@IntentionalOrder
	public enum ST_HorizontalAlignment
	{
		general, left, center, right, fill, justify, centerContinuous, distributed;
	}

	@IntentionalOrder
	public enum ST_VerticalAlignment
	{
		top, center, bottom, justify, distributed
	}
}
