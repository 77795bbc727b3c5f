package com.f1j.ss.matrix;

/**
 * 
 * Asked whether section creation is wanted. The method onSectionCreate
 * returns whether the operation should continue and whether sections should
 * be created.
 * 
 * 
 */
public interface DecisionListener {

	/**
	 * This method is called to determine if creation of sections is desired.
	 * 
	 * @param rowSection
	 *            The row section to be created
	 * @param colSection
	 *            The col section to be created
	 * @return The result of the decision to create sections
	 */
	CreateSectionsResult onSectionCreate(String rowSection, String colSection);

	/**
	 * Immutable answer from onSectionCreate. All four values are fixed at construction, and the
	 * section names are returned separately from the proposed ones.
	 */
	final class CreateSectionsResult {

		private final boolean m_continueOperation;
		private final boolean m_createSections;
		private final String m_rowSectionName;
		private final String m_colSectionName;

		/**
		 * @param continueOperation
		 *            true if we should continue with the operation
		 * @param createSections
		 *            true if we should create sections
		 * @param rowSectionName
		 *            the name of the row section to be created
		 * @param colSectionName
		 *            the name of the col section to be created
		 */
		public CreateSectionsResult(boolean continueOperation, boolean createSections, String rowSectionName,
				String colSectionName) {
			// No checks are made. Names may be null, and createSections may be true while
			// continueOperation is false.
			m_continueOperation = continueOperation;
			m_createSections = createSections;
			m_rowSectionName = rowSectionName;
			m_colSectionName = colSectionName;
		}

		/**
		 * true if we should continue with the operation
		 * 
		 * @return true if we should continue with the operation
		 */
		public boolean isContinueOperation() {
			return m_continueOperation;
		}

		/**
		 * true if we should create sections
		 * 
		 * @return true if we should create sections
		 */
		public boolean isCreateSections() {
			return m_createSections;
		}

		/**
		 * getRowSectionName
		 * 
		 * @return The name of the row section to be created
		 */
		public String getRowSectionName() {
			return m_rowSectionName;
		}

		/**
		 * getColSectionName
		 * 
		 * @return The name of the col section to be created
		 */
		public String getColSectionName() {
			return m_colSectionName;
		}
	}
}
