package com.f1j.swing.ui.ss.matrix;

import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.Section;
import com.f1j.ss.datarange.SectionSet;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import javax.swing.JTextField;

/**
 * 
 * Controller for Section Name Dlg
 *
 */
public class SectionNameDlg extends Dialog {

	/**
	 * Exactly one of m_section and m_sectionSet is non-null, depending on the constructor used;
	 * set() branches on this.
	 */
	private final Section m_section;
	private final SectionSet m_sectionSet;
	private final DataRange m_matrix;
	
	private JTextField m_edtName;
	private String m_name;

	/**
	 * Used to edit the name of an existing Section.
	 * @param jBook The owner book, or its parent.
	 * @param matrix The owner DataRange.
	 * @param section The Section for which the name is to be edited.
	 */
	public SectionNameDlg(JBook jBook, DataRange matrix, Section section) {
		super(jBook, jBook, true, 1073741872);

		m_matrix = matrix;
		m_section = section;
		m_sectionSet = null;

		m_name = m_section.getName();
	}

	/**
	 * Used when a Section is being created over a SectionSet.
	 * @param jBook The owner book, or its parent.
	 * @param matrix The owner DataRange.
	 * @param sectionSet The SectionSet selected.
	 */
	public SectionNameDlg(JBook jBook, DataRange matrix, SectionSet sectionSet) {
		super(jBook, jBook, true, 1073741872);

		m_matrix = matrix;
		m_section = null;
		m_sectionSet = sectionSet;

		final String baseName = getResources().getString(1073741874);
		// The proposed name must be free under the parent of the selected set.
		m_name = getUniqueName(m_sectionSet.getParent(), baseName);
	}

	/**
	 * Tries basename1, basename2 and so on, returning the first name that no sibling uses. Under a
	 * root, the name must also be free under the other area's root.
	 */
	private String getUniqueName(Section parent, String basename) {
		// Keep bumping i until we don't find a name clash.
		String name = null;
		for (int i = 1;; ++i) {
			// We don't want to find an existing name.
			boolean ok = true;
			name = basename + i;
			try {
				// Find existing sibling with this name.
				ok &= parent.getChild(name) == null;
				// If we are a root, check other root.
				if (ok && parent.isRoot()) {
					Section otherRoot = parent.isInRowArea() ? m_matrix.getColumnRootSection() : m_matrix.getRowRootSection();
					ok &= otherRoot.getChild(name) == null;
				}
			} catch (F1Exception e) {
				// If the lookup fails, that number is skipped and the next one is tried.
				assert (false) : "How'd we get a bad name?";
				continue;
			}
			if (ok)
				break;
		}
		return name;
	}

    @Override
    protected void initLayout() {
    	super.initLayout();

    	m_edtName = getJTextField(1073872897);
    	
    	// Only the create case gets a different title.
    	if (m_section == null)
			setTitle(getResources().getString(1073741873));
	}

	@Override
	public void init() throws Throwable {
		super.init();

		m_edtName.setText(m_name);
	}

	@Override
	public void set() throws Throwable {
		super.set();
		
		// The typed text is used as is.
		m_name = m_edtName.getText();
		
		new UndoableEditWrapper(createUndoableMatrixRangeEdit(getTitle())) {			
        	@Override
			protected void doUndoableEdit() throws F1Exception{
        		if (m_section != null)
        			m_section.setName(m_name);
        		else
        			m_sectionSet.createParent(m_name);
			}
		}.invoke();
	}

}
