/*
 * Identifies a style either as a built-in style, optionally with an outline level, or as a
 * free-form name, and serves as a key in a ShareableMap. The built-in constructors fetch the
 * display name through the Resources instance for the given group, while the name constructor
 * keeps the text as given. Equality and hashing compare built-ins by reference and names
 * case-insensitively. Read-write wrappers from getRWStyle expose the same data and lead back to
 * their owner through fromRWStyle.
 */
package com.f1j.ss.styles;

import com.f1j.ss.styles.pvt.Resources;
import com.f1j.util.Group;
import com.f1j.util.RWBase;
import com.f1j.util.ShareableMap;
import com.f1j.util.ShareableMapKey;

/**
 * Style class.
 */
public final class StyleImpl implements ShareableMapKey<StyleImpl> {

    /**
     * Null for named styles; equals and hashCode branch on this.
     */
    private final BuiltInStyleImpl m_builtInStyle;
    /**
     * Counted by equals and hashCode only when the built-in style has levels.
     */
    private final int m_level;
    private final String m_name;

    /** Constructor given Built-in Style and Level */
    public StyleImpl(Group src, BuiltInStyleImpl builtInStyle, int level) {
        m_builtInStyle = builtInStyle;
        m_level = level;
        // For built-in styles the name comes from resources for the group's UI locale rather than
        // from the caller.
        m_name = Resources.getResources(src).getString(builtInStyle.getNameID());
    }

    /**
     * Constructor given only Built-in Style
     */
    public StyleImpl(Group src, BuiltInStyleImpl builtInStyle) {
        this(src,builtInStyle,0);
        // Checked only after construction and only when assertions are enabled.
        assert !builtInStyle.hasLevels();
    }

    /**
     * Constructor given a style name
     */
    public StyleImpl(String name) {
        m_builtInStyle = null;
        m_level = 0;
        m_name = name;
    }

    public boolean isBuiltInStyle() {
        return m_builtInStyle != null;
    }

    public BuiltInStyleImpl getBuiltInStyle() {
        return m_builtInStyle;
    }

    /**
     * Return the Level, or 0 if it's not relevant.
     */
    public int getLevel() {
        return m_level;
    }

    public String getName() {
        return m_name;
    }

    public boolean equals(Object o) {
        // The exact class test, with the class being final, keeps equality symmetric.
        if ((o==null) || (o.getClass() != StyleImpl.class)) return false;
        StyleImpl s = (StyleImpl) o;
        // For example, named styles "Total" and "TOTAL" are equal, and two level-1 and level-2
        // instances of one built-in style are equal unless it has levels.
        return m_builtInStyle==null ? s.m_builtInStyle==null && m_name.equalsIgnoreCase(s.m_name)
                :
                m_builtInStyle==s.m_builtInStyle && ( !m_builtInStyle.hasLevels() || m_level==s.m_level);
    }

    public int hashCode() {
        // Matches equals: named styles hash their upper-cased name, and the level is added only
        // for built-ins with levels.
        return m_builtInStyle==null
            ? m_name.toUpperCase(java.util.Locale.ROOT).hashCode()
            : m_builtInStyle.hashCode() + (m_builtInStyle.hasLevels()?m_level:0);
    }

    public StyleImpl makeUniqueCopy(ShareableMap<StyleImpl,?> map) {
        // Calling this always throws.
        throw new UnsupportedOperationException();
    }

    public static StyleImpl fromRWStyle(RWStyle style) {
        // Throws ClassCastException for an RWStyle not made by getRWStyle.
        RWStyleImpl style2 = (RWStyleImpl) style;
        return style2.getStyle();
    }

    public RWStyle getRWStyle(RWBase parent) {
        // Each call creates a new wrapper bound to this instance.
        return this.new RWStyleImpl(parent);
    }

    /**
     * Read-write view that delegates every getter to the enclosing style.
     */
    private class RWStyleImpl extends RWBase implements RWStyle {
        RWStyleImpl(RWBase parent) {
            super(parent);
        }
        private StyleImpl getStyle() {
            return StyleImpl.this;
        }
		public BuiltInStyleImpl getBuiltInStyle() {
			return StyleImpl.this.getBuiltInStyle();
		}
		public String getName() {
			return StyleImpl.this.getName();
		}

		public BuiltInStyleImpl getBuiltinStyle() {
			// Yields the same value as getBuiltInStyle, which is null for named styles.
			return StyleImpl.this.getBuiltInStyle()!=null ? StyleImpl.this.getBuiltInStyle() : null;
		}

		/**
		 * Returns 0 for named styles and for built-ins built without a level.
		 */
		public int getOutlineLevel() {
			return StyleImpl.this.getLevel();
		}

    }
}
