/*
 * Builds the context for validating expressions: the static factories fill in a context code, the
 * matrix group and, depending on the caller, a matrix range or section tree. Where a data set
 * applies, they resolve the result set by the data set's shareable name and mark it referenced.
 * Field lookups then go through that result set. Macros checked during one validation are recorded
 * in a shared set so that each is validated once.
 */
package com.f1j.ss.matrix;

import com.f1j.data.SharedDataSet;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;

import java.util.HashSet;

/**
 *	Holds the context used for validation. 
 */
class ValidationInfo extends Obj
{
	private MatrixGroupImpl 	m_matrixGroup;
	private short				m_context;
	private ResultSet			m_resultSet;
	private MatrixRangeImpl		m_matrixRange;
	private SectionImpl			m_sectionTree;
	private HashSet<String>		m_validatedMacros;
	
	private ValidationInfo() 
	{
		m_validatedMacros = new HashSet<String>();
	}

	/**
	 * Copies the references and shares the same macro set instance, so a macro recorded through a
	 * copy from withResultSet also counts as validated in the source.
	 */
	private ValidationInfo(ValidationInfo src) {
		m_context = src.m_context;
		m_matrixGroup = src.m_matrixGroup;
		m_resultSet = src.m_resultSet;
		m_matrixRange = src.m_matrixRange;
		m_sectionTree = src.m_sectionTree;
		m_validatedMacros = src.m_validatedMacros;
	}

	@Override
	public void copy(Const other, CopyInfo copyInfo)
	{
		ValidationInfo src = (ValidationInfo) other;
		m_context = src.m_context;
		// The context is assigned before super.copy; the four object references are then mapped to
		// their destination copies through copyInfo.
		super.copy(src, copyInfo);
		m_matrixGroup = Helpers.getDstCopy(src.m_matrixGroup, copyInfo);
		m_resultSet = Helpers.getDstCopy(src.m_resultSet, copyInfo);
		m_matrixRange = Helpers.getDstCopy(src.m_matrixRange, copyInfo);
		m_sectionTree = Helpers.getDstCopy(src.m_sectionTree, copyInfo);
	}
	
	static ValidationInfo createSectionValidationInfo(final SectionImpl sectionTree) {
		ValidationInfo validationInfo = new ValidationInfo();
		validationInfo.m_sectionTree = sectionTree;
		validationInfo.m_context = 4;
		validationInfo.m_matrixRange = sectionTree.getMatrixRange();
		validationInfo.m_matrixGroup = validationInfo.m_matrixRange.getMatrixGroup();
		// With no default data set, m_resultSet stays null, and later field lookups through
		// getFieldNameForValidation throw.
		SharedDataSet dataSet = validationInfo.m_matrixRange.getDefaultDataSet(true);
		
		if (dataSet != null) {
			validationInfo.m_resultSet = validationInfo.m_matrixGroup.getResultSet(dataSet.getShareableName());
			
			if (validationInfo.m_resultSet != null) {
				validationInfo.m_resultSet.setReferenced();
			}
		}
		
		return validationInfo;
	}

	static ValidationInfo createSectionSecurityValidationInfo(final SectionImpl sectionTree) {
		// Reuses the section factory and only overrides the context code, so the range, group and
		// result set are the same as for plain section validation.
		ValidationInfo validationInfo = createSectionValidationInfo(sectionTree);
		validationInfo.m_context = 16;
		return validationInfo;
	}

	static ValidationInfo createSheetValidationInfo(final SheetInfo info) {
		ValidationInfo validationInfo = new ValidationInfo();
		validationInfo.m_context = 2;
		validationInfo.m_matrixGroup = ((BookImpl) info.getSheet().getBook()).getMatrixGroupImpl();
		
		// The sheet's own default data set takes precedence; the book's default is used only when
		// the sheet has none.
		SharedDataSet dataSet = info.getSheet().getSharedDefaultDataSet();
		
		if (dataSet == null) {
			dataSet = validationInfo.m_matrixGroup.getBook().getSharedDefaultDataSet();
		}

		if (dataSet != null) {
			validationInfo.m_resultSet = validationInfo.m_matrixGroup.getResultSet(dataSet.getShareableName());
		
			if (validationInfo.m_resultSet != null) {
				validationInfo.m_resultSet.setReferenced();
			}
		}
		
		return validationInfo;
	}

	static ValidationInfo createSheetSecurityValidationInfo(final SheetInfo info) {
		ValidationInfo validationInfo = createSheetValidationInfo(info);
		validationInfo.m_context = 32;
		return validationInfo;
	}	
	
	static ValidationInfo createCellValidationInfo(final MatrixRangeImpl matrixRange) {
		ValidationInfo validationInfo = new ValidationInfo();
		validationInfo.m_context = 8;
		validationInfo.m_matrixRange = matrixRange;
		validationInfo.m_matrixGroup = matrixRange.getMatrixGroup();
		
		SharedDataSet dataSet = matrixRange.getDefaultDataSet(true);
		
		if (dataSet != null) {
			validationInfo.m_resultSet = validationInfo.m_matrixGroup.getResultSet(dataSet.getShareableName());
			
			if (validationInfo.m_resultSet != null) {
				validationInfo.m_resultSet.setReferenced();
			}
		}
		
		return validationInfo;
	}
	
	/**
	 * Resolves the result set directly by name rather than through a default data set, and does
	 * not call setReferenced on it.
	 */
	static ValidationInfo createCalculatedFieldValidationInfo(final MatrixGroupImpl matrixGroup, final NameSpace.Name name) {
		ValidationInfo validationInfo = new ValidationInfo();
		validationInfo.m_context = 1;
		validationInfo.m_matrixGroup = matrixGroup;
		validationInfo.m_resultSet = validationInfo.m_matrixGroup.getResultSet(name);
		
		return validationInfo;
	}
	
	static ValidationInfo createCallbackValidationInfo(final MatrixGroupImpl matrixGroup, final MatrixRangeImpl matrixRange) {
		ValidationInfo validationInfo = new ValidationInfo();
		validationInfo.m_context = 64;
		validationInfo.m_matrixGroup = matrixGroup;
		validationInfo.m_matrixRange = matrixRange;
		
		// Uses the book's default data set even when a matrix range is given, not the range's own.
		SharedDataSet dataSet = validationInfo.m_matrixGroup.getBook().getSharedDefaultDataSet();
		
		if (dataSet != null) {
			validationInfo.m_resultSet = validationInfo.m_matrixGroup.getResultSet(dataSet.getShareableName());
		
			if (validationInfo.m_resultSet != null) {
				validationInfo.m_resultSet.setReferenced();
			}
		}
		
		return validationInfo;
	}	

	static ValidationInfo createValidationInfoForCommandsCopy() {
		// All references are null and the context is zero; only the macro set is allocated.
		return new ValidationInfo();		
	}
	
	MatrixGroupImpl getMatrixGroup() {
		return m_matrixGroup;
	}

	short getContext() {
		return m_context;
	}	
	
	ValidationInfo withResultSet ( final ResultSet resultSet) {
		// The derived info keeps this info's context, group, range and section, and replaces only
		// the result set.
		ValidationInfo validationInfo = new ValidationInfo(this);
		validationInfo.m_resultSet = resultSet;
		// A null resultSet throws NullPointerException here.
		validationInfo.m_resultSet.setReferenced();
		return validationInfo;
	}
	
	/**
	 * Get the field name for use in a validation expression
	 * @param field field name for lookup
	 * @return Name of field.
	 * @throws MatrixException If field lookup fails.
	 */
	Name getFieldNameForValidation(final String field) throws MatrixException
	{
		if ( m_resultSet == null ) {
			// Without a result set, no field can be resolved, so every lookup fails with the field
			// name in the exception.
			throw new MatrixException(1073742075, field);
		} else {
			// Lookup goes through ResultSet.findField, so an unknown field is handled by that
			// method.
			return m_resultSet.findField(field).getName();
		}
	}
	
	/**
	 * Is a specific matrix range associated with this validation
	 * @return {@code true} if matrix range is available, false otherwise.
	 */
	boolean hasMatrixRange() {
		return m_matrixRange != null;
	}
	
	/**
	 * Get the matrix range associated with this validation
	 * @return The matrix range
	 */
	MatrixRangeImpl getMatrixRange() {
		// The assertion only runs with assertions enabled; otherwise a null range is returned.
		// Callers can check hasMatrixRange first.
		assert m_matrixRange != null : "assertion: the range is not accessible for validation";
		return m_matrixRange;
	}

	SectionImpl getSectionTree() {
		// Only infos built by the section factories set m_sectionTree.
		assert m_sectionTree != null : "assertion: the section information is not accessible for validation";
		return m_sectionTree;
	}	

	boolean macroHasBeenValidated(final String macro) {
		
		// Names are compared lower-cased with the default locale. For example, "Total" and then
		// "TOTAL" give false on the first call and true on the second.
		String lowerCaseMacro = macro.toLowerCase();
		
		if (m_validatedMacros.contains(lowerCaseMacro)) {
			return true;
		}
		
		// Recording happens as a side effect of the query, so the first call for a name returns
		// false and marks it.
		m_validatedMacros.add(lowerCaseMacro);
		
		return false;
	}
}
