/*
 * Draws the row or column script group icon for one section of a view, and shows it only while the
 * view's script selection uses that section as its group section.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Size;

class ScriptGroupingAdornment implements Adornment
{
	private final View m_view;
	private final SectionImpl m_section;

	ScriptGroupingAdornment(final View view, final SectionImpl section)
	{
		assert view != null && section != null;
		m_view = view;
		m_section = section;
	}

	// --- Adornment overrides ------------------------------------------------

	public Size getSize()
	{
		final Icon icon = getIcon();
		return new Size(icon.getWidth(), icon.getHeight());
	}

	public boolean isVisible()
	{
		final ScriptSelection scriptSelection = m_view.getScriptSelection();
		return scriptSelection != null && m_section == scriptSelection.getGroupSection();
	}

	public void paint(final DC dc, final int x, final int y)
	{
		dc.drawIcon(getIcon(), x, y);
	}

	// --- helpers ------------------------------------------------------------

	private Icon getIcon()
	{
		// Row-area sections get the row icon and all other sections get the column icon, so
		// getSize and paint always agree.
		return (m_section.isInRowArea()) ? m_view.getRowScriptGroupIcon() : m_view.getColumnScriptGroupIcon();
	}
}
