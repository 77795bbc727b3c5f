/*
 * Finds, for one cell of a matrix range, the innermost non-leaf row and column sections by walking
 * down from the range's root sections, and builds a report function text from them. The vertical
 * flag decides which section is the spin section (rows when vertical) and which is the context
 * section. invert flips the flag and carries the group over only when it was the spin section.
 * getReportFunction builds a command, parses it and unparses it in qualified form while holding
 * the group lock, and returns null if parsing fails.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.TCell;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.Group;

/**
 * Scripting selection on a cell of a matrix range; finds the innermost row
 * section and column section that contain the cell. A group section may be
 * specified; it is kept only if it contains the cell and lies in the area
 * matching the orientation.
 */

class ScriptSelection
{
	private final MatrixRangeImpl m_matrixRange;
	private final boolean m_vertical;
	private final SectionImpl m_groupSection;
	private final TCell m_cell;

	ScriptSelection(final MatrixRangeImpl range, final boolean isVertical, final SectionImpl suggestedGroupSection, final TCell cell)
	{
		assert range != null && cell != null;

		m_matrixRange = range;
		m_vertical = isVertical;
		m_cell = cell;
		// The group is checked once, here: it must contain the cell and lie in the row area
		// exactly when the selection is vertical.
		m_groupSection = isValidGroupSection(suggestedGroupSection) ? suggestedGroupSection : null;
	}

	private boolean isValidGroupSection(final SectionImpl section)
	{
		return (section != null) && (m_vertical == section.isInRowArea()) && (inSection(section));
	}

	boolean isVertical()
	{
		return m_vertical;
	}

	SectionImpl	getContextSection()
	{
		return isVertical() ? getColSection(false) : getRowSection(false);
	}

	SectionImpl getSpinSection()
	{
		return isVertical() ? getRowSection(false) : getColSection(false);
	}

	SectionImpl getGroupSection()
	{
		return m_groupSection;
	}

	TCell getCell()
	{
		return m_cell;
	}

	ScriptSelection invert()
	{
		// The old context section becomes the new spin section and is offered as the group. The
		// constructor checks it again against the new orientation.
		return new ScriptSelection(m_matrixRange, !m_vertical, (getGroupSection() == getSpinSection()) ? getContextSection() : null, m_cell);
	}

	String getReportFunction()
	{
		final StringBuilder txt = new StringBuilder();
		final CharBuffer contextName = (isVertical() ? getColSection(false) : getRowSection(false)).getFullName();
		final CharBuffer spinName = (isVertical() ? getRowSection(false) : getColSection(false)).getFullName();
		final CharBuffer groupName = (m_groupSection != null) ? m_groupSection.getFullName() : null;

		// Builds the text [sheet!range]:context:group:cells(spin), and the group part is left out
		// when there is no group.
		txt.append('[');
		txt.append(m_matrixRange.getSheet().getName());
		txt.append('!');
		txt.append(m_matrixRange.getName());
		txt.append(']');
		txt.append(':');
		txt.append(contextName);
		txt.append(':');

		if (groupName != null)
		{
			txt.append(groupName);
			txt.append(':');
		}

		txt.append("cells(");
		txt.append(spinName);
		txt.append(')');

		// parse the command text, then unparse it in qualified form
		final MatrixGroupImpl matrixGroup = m_matrixRange.getMatrixGroup();
		final ParseOnlyCallback callback = new ParseOnlyCallback();
		try
		{
			final Group group = matrixGroup.getGroup();
			// The lock covers both the parse and the unparse, and the finally block releases it
			// even when parsing throws.
			group.getLock();
			try
			{
				matrixGroup.parseCallbackCommands(txt.toString(), matrixGroup.getGroup().getBasicLocaleInfo(536870912), callback);
				return callback.getCommands().unparseQualified(m_matrixRange, matrixGroup.getGroup().getBasicLocaleInfo());
			}
			finally
			{
				group.releaseLock();
			}
		}
		catch (MatrixException e)
		{
			// After a failure is logged the method returns null, so callers must allow for a
			// missing function text.
			Debug.logException(e);
		}
		return null;
	}

	/**
	 * Get the associated row section.
	 */
	SectionImpl	getRowSection(final boolean isLeafOk)
	{
		SectionImpl parent = m_matrixRange.getRows();
		SectionImpl child;

		// The walk goes down while some child contains the cell. When isLeafOk is false it stops
		// above a leaf, so the result is the innermost non-leaf section, or the root if nothing
		// deeper fits.
		while (null != (child = getContainingChildSection(parent, isLeafOk)))
		{
			parent = child;
		}

		return parent;
	}

	/**
	 * Get the associated column section.
	 */
	SectionImpl	getColSection(final boolean isLeafOk)
	{
		SectionImpl parent = m_matrixRange.getColumns();
		SectionImpl child;

		while (null != (child = getContainingChildSection(parent, isLeafOk)))
		{
			parent = child;
		}

		return parent;
	}

	MatrixRangeImpl getMatrixRange()
	{
		return m_matrixRange;
	}

	private boolean inSection(final SectionImpl section)
	{
		// Row-area sections are tested against the cell's row and others against its column, with
		// both bounds inclusive.
		final int value = section.isInRowArea() ? m_cell.getRow() : m_cell.getCol();
		return section.getFirstRC() <= value && section.getLastRC() >= value;
	}

	private SectionImpl getContainingChildSection(final SectionImpl parent, final boolean isLeafOk)
	{
		for (int i = 0, n = parent.getChildCount(); i < n; i++)
		{
			final SectionImpl child = parent.getChild(i);
			if (inSection(child))
			{
				// Only the first child that contains the cell is considered, and a leaf returns
				// null when isLeafOk is false instead of trying later siblings.
				return (isLeafOk || !child.isLeaf()) ? child : null;
			}
		}

		return null;
	}
}
