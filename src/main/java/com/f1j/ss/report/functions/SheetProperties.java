package com.f1j.ss.report.functions;

import com.f1j.data.GrantExpression;
import com.f1j.ss.Sheet;

public interface SheetProperties
{

/**
 * 
 * Returns the command string of the sheet.
 */
String getCommands();

/**
 * 
 * Sets the command string of the sheet.
 * @param commands Command string. 
 */
void setCommands(String commands);

/**
 * 
 * Returns whether the given section is hidden when there are no results.
 * @param sectionName Layout section name.
 * @see #setHidesSectionsWhenNoResults(String,boolean)
 */
boolean hidesSectionsWhenNoResults(String sectionName);

/**
 * 
 * Tests the validity of a parent sheet.
 * Use in conjunction with <code>setParentSheet</code>. 
 * @see #setParentSheet(Sheet)
 */
boolean isValidParentSheet(Sheet parentSheet);

/**
 * 
 * Specifies whether the given section is hidden when there are no results.
 * @param sectionName Layout section name.
 * @param hideSection true to hide the section when there are no results.
 * @see #hidesSectionsWhenNoResults(String)
 */
void setHidesSectionsWhenNoResults(String sectionName, boolean hideSection) throws InvalidArgumentException;

/**
 * 
 * Specifies the parent sheet of this sheet.
 * @param parentSheet parent sheet
 * @throws com.f1j.ss.InvalidArgumentException if the parent sheet is not valid
 * @see #isValidParentSheet(Sheet)
 */
void setParentSheet(Sheet parentSheet) 
	throws com.f1j.ss.InvalidArgumentException;

/**
 * 
 * Returns the parent sheet of this sheet.
 * @see #setParentSheet(Sheet)
 */
Sheet getParentSheet();

/**
 * 
 * Sets a grant expression for this sheet object.
 * @param grantExpr grant expression.
 */
void setGrantExpression(GrantExpression grantExpr);

/**
 * 
 * Returns the grant expression of this sheet object.
 * @see #setGrantExpression(GrantExpression)
 */
GrantExpression getGrantExpression();

}
