/*
 * Paints a fixed icon at the given position and reports the icon's width and height as its size.
 * isVisible asks the section for hasGrantExpression on every call, so visibility follows the
 * section without rebuilding the adornment.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Size;

/**
 * Adornment for a section header to show whether it has a grant expression.
 */
class GrantExpressionAdornment implements Adornment {

    private final SectionImpl m_section;
    private final Icon m_icon;

    GrantExpressionAdornment(SectionImpl section, Icon icon) {

        assert(section != null && icon != null);

        m_section = section;
        m_icon = icon;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Size getSize() {
        return new Size(m_icon.getWidth(), m_icon.getHeight());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
        return m_section.hasGrantExpression();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint(DC dc, int x, int y) {
        dc.drawIcon(m_icon, x, y);
    }

}
