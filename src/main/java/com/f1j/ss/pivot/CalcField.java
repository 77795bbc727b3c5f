/*
 * A cache field defined by a formula rather than by source data: construction marks it calculated
 * and sets its data, area and date flags, and copying duplicates the formula through the copy
 * info. It reports no base or derived items.
 */
package com.f1j.ss.pivot;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;

public class CalcField extends CacheField
{
	private Formula.Field m_formula;

	// Ctors

	CalcField(CalcField src, CopyInfo ci)
	{
		super(src, ci);
	}

	CalcField(CacheImpl parent)
	{
		super(parent);
		setDataFollowsField(true);
		setHasAreaRestrictions(true);
		setHasDoubleButNoDate(true);
		setAllItemsAreDates(false);
		setIsCalculatedField(true);
	}

	// Mutable

	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new CalcField(this, ci);
	}

	public void sharedCopy(Const src, CopyInfo ci)
	{
		CalcField srcField = (CalcField)src;

		// Base
		super.sharedCopy(src, ci);

		// { Formula.Field m_formula }
		m_formula = Helpers.getDstCopy(srcField.m_formula, ci);
	}

	Formula.Field getFormula()
	{
		return m_formula;
	}

	void setFormula(Formula.Field field)
	{
		m_formula = field;
	}

	// Package-private

	CacheItem getBaseItem(int baseItemIdx)
	{
		// With no base or derived items, these lookups always return null and both counts are
		// zero.
		return null;
	}

	CacheItem getBaseRecord(int baseItemIdx)
	{
		return null;
	}

	int getNumBaseItems()
	{
		return 0;
	}

	CacheItem getDerivedItem(int derItemIdx)
	{
		return null;
	}

	CacheItem getDerivedRecord(int derItemIdx)
	{
		return null;
	}

	int getNumDerivedItems()
	{
		return 0;
	}
}
