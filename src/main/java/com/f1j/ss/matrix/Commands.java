/*
 * Holds a list of matrix commands in two forms: a parsed token list and its text. Either form can
 * be rebuilt from the other. The list may be null, meaning only the text is current; sync() parses
 * the text on the next access that needs tokens. Each change to the list unparses it back into
 * m_source, so the text always follows the latest list. Copies and undo rollbacks keep only text
 * and clear the list, which defers parsing. The validateXxx methods each build a context-specific
 * ValidationInfo and run it over the parsed list.
 */
package com.f1j.ss.matrix;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;

public class Commands extends Obj {

	private final MatrixGroupImpl m_matrixGroup;

	/**
	 * Parsed form of the commands. Null means it must be rebuilt from m_source by sync() before
	 * use.
	 */
	private Token.TokenList m_commandList;
	private ValidationInfo m_validationInfo;

	/**
	 * Text form, kept in step with the list after every change. It starts empty, so a fresh object
	 * syncs to whatever "" parses to.
	 */
	private String m_source = "";
	// commands saved for an undo rollback
	private String m_undoCommands;

	Commands(MatrixGroupImpl matrixGroup) {

		m_matrixGroup = matrixGroup;
	}

	Commands(MatrixGroupImpl matrixGroup, String source, BasicLocaleInfo localeInfo) throws MatrixException {

		m_matrixGroup = matrixGroup;
		parse(source, localeInfo);
		// The stored text is the unparsed list in the group's fixed locale, not the caller's text.
		// Two sources written in different locales therefore end up with the same m_source.
		m_source = unparse(getGroup().getBasicLocaleInfo(536870912));
	}

	protected Commands(Commands src, CopyInfo cpi) {
		super(src, cpi);
		// Only the group reference is mapped here. The command text and validation info come from
		// copy(), which the copy framework calls afterwards.
		m_matrixGroup = Helpers.getDstCopy(src.m_matrixGroup, cpi);
	}

	@Override
	public Mutable newInstance(CopyInfo cpi) {
		return new Commands(this, cpi);
	}

	@Override
	public void copy(Const src, CopyInfo cpi) {
		Commands c = (Commands) src;

		if (c.m_validationInfo != null) {
			m_validationInfo = ValidationInfo.createValidationInfoForCommandsCopy();
			m_validationInfo.copy(c.m_validationInfo, cpi);
			// An undo save stores the source's text aside in m_undoCommands and leaves this
			// object's list untouched. A rollback restores that saved text as m_source and clears
			// the list so the next access reparses it. Any other copy takes the source's current
			// text.
			if (cpi.isUndoSave()) {
				m_undoCommands = c.unparse(c.getGroup().getBasicLocaleInfo(536870912));
			} else if (cpi.isUndoRollback()) {
				m_source = c.m_undoCommands;
				m_commandList = null;
			} else {
				m_source = c.unparse(c.getGroup().getBasicLocaleInfo(536870912));
				m_commandList = null;
			}
		} else {
			m_validationInfo = null;
			if (cpi.isUndoSave()) {
				// In this branch the locale info comes from this object's group rather than from
				// the source's group.
				m_undoCommands = c.unparse(getGroup().getBasicLocaleInfo(536870912));
			} else if (cpi.isUndoRollback()) {
				m_source = c.m_undoCommands;
				m_commandList = null;
			} else {
				m_source = c.unparse(getGroup().getBasicLocaleInfo(536870912));
				m_commandList = null;
			}
		}
		super.copy(src, cpi);
	}

	private Group getGroup() {

		return m_matrixGroup.getBook().getGroup();
	}

	/**
	 * Creates an independent copy of this commands object.
	 * 
	 * @return Copy of this command object
	 */
	Commands copy() {

		Commands clone = new Commands(m_matrixGroup);

		clone.m_source = this.m_source;

		// getCommandList() syncs first, so the clone receives a parsed list even when this object
		// only held text.
		Token.TokenList list = getCommandList();
		if (list != null) {
			clone.m_commandList = (Token.TokenList) list.copy();
		}
		return clone;
	}

	void append(Token.TokenList list) {

		// sync() must run before addAll because m_commandList may still be null when only text is
		// held.
		sync();
		m_commandList.addAll(list);
		m_source = unparse(getGroup().getBasicLocaleInfo(536870912));
	}

	protected void set(Token.TokenList value) {

		m_commandList = value;
		m_source = unparse(getGroup().getBasicLocaleInfo(536870912));
	}

	void parse(String commands, BasicLocaleInfo bli) throws MatrixException {

		try {
			// A MatrixException is rethrown with its message localized through the group's
			// resources. Any other Throwable is wrapped using only its message, so callers only
			// ever see MatrixException.
			m_commandList = m_matrixGroup.getParser().parse(commands, bli);
			m_source = unparse(getGroup().getBasicLocaleInfo(536870912));
		} catch (MatrixException exc) {
			String str = exc.getMessage(Resources.getResources(getGroup()));
			throw new MatrixException(str);
		} catch (Throwable exc) {
			throw new MatrixException(exc.getMessage());
		}
	}

	/**
	 * Gets commands as a TokenList.
	 * 
	 * @return a TokenList
	 */
	Token.TokenList getCommandList() {

		sync();
		return m_commandList;
	}

	/**
	 * Un-parses the commands into a String, one command per line.
	 * 
	 * @param bli
	 *            the locale info used for un-parsing
	 * @return a String
	 */
	public String unparse(BasicLocaleInfo bli) {

		return unparse(bli, "\n");
	}

	public String unparse(BasicLocaleInfo bli, String terminator) {

		return unparse(getGroup(), bli, terminator);
	}

	private String unparse(Group group, BasicLocaleInfo bli, String terminator) {

		sync();
		// Commands are joined with the terminator between them and none after the last. For
		// example, commands A and B with "\n" give "A\nB"; an empty list gives "".
		StringBuffer sb = new StringBuffer();
		int maxIndex = m_commandList.size();
		for (int i = 0; i < maxIndex; i++) {
			if (i > 0) {
				sb.append(terminator);
			}
			sb.append(m_commandList.get(i).unparse(group, bli));
		}
		return sb.toString();
	}

	public String unparseQualified(MatrixRangeImpl range, BasicLocaleInfo bli) {

		assert range != null;
		Token.Identifier id = new Token.Identifier(range.getSheet().getNameSpaceName(), range.getNameSpaceName());
		// The result takes the form "<qualified sheet and range identifier>:<commands>", with
		// commands separated by newlines.
		return id.unparse(getGroup(), bli) + ":" + unparse(bli);
	}

	public boolean equals(Commands object) {

		// Both sides are synced so the comparison is always between parsed lists. hashCode() does
		// the same, so equal objects hash alike.
		sync();
		object.sync();
		return m_commandList.equals(object.m_commandList);
	}

	@Override
	public boolean equals(Object object) {

		return this == object ? true : ((object instanceof Commands) ? equals((Commands) object) : false);
	}

	@Override
	public int hashCode() {

		sync();
		return m_commandList.hashCode();
	}

	@Override
	public String toString() {

		// This avoids triggering a parse: the text is shown while the list is unparsed.
		return m_commandList == null ? m_source : m_commandList.toString();
	}

	private void sync() {

		if (m_commandList == null) {
			assert m_source != null;
			try {
				// If parsing fails, an empty list is installed so callers never see null. With
				// assertions enabled the failure raises an AssertionError; otherwise it is only
				// logged.
				parse(m_source, getGroup().getBasicLocaleInfo(536870912));
			} catch (MatrixException exc) {
				m_commandList = new Token.TokenList();

				assert false : "assertion: failure in Commands sync()," + exc.getMessage();

				Debug.logException(exc);
			}
		}
	}

	void validate(ValidationInfo vInfo) throws MatrixException {

		try {
			getCommandList().validate(vInfo);
			// The validation info is kept only after validation succeeds. A failure leaves the
			// previous info in place.
			m_validationInfo = vInfo;
		} catch (MatrixException exc) {
			throw exc;
		} catch (Throwable exc) {
			throw new MatrixException(exc);
		}
	}

	Commands validateCalculatedFieldCommands(NameSpace.Name thisName) throws MatrixException {

		// Each validateXxx variant returns this, so validation can be chained onto construction or
		// parsing.
		validate(ValidationInfo.createCalculatedFieldValidationInfo(m_matrixGroup, thisName));
		return this;
	}

	Commands validateSheetCommands(SheetInfo sInfo) throws MatrixException {

		validate(ValidationInfo.createSheetValidationInfo(sInfo));
		return this;
	}

	Commands validateSectionCommands(SectionImpl.Root sec) throws MatrixException {

		validate(ValidationInfo.createSectionValidationInfo(sec));
		return this;
	}

	Commands validateCellCommands(MatrixRangeImpl range) throws MatrixException {

		validate(ValidationInfo.createCellValidationInfo(range));
		return this;
	}

	Commands validateCallbackCommands(MatrixGroupImpl mgi) throws MatrixException {

		validate(ValidationInfo.createCallbackValidationInfo(mgi, null));
		return this;
	}
}
