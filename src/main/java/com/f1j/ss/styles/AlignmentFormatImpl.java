/*
 * Holds a cell's alignment settings (horizontal and vertical alignment, indent, orientation, word
 * wrap, merged cells and text direction) as raw short, int and boolean codes. The inner API class
 * exposes them to callers as enums and checked ints, converting through the static two-way maps
 * and delegating every call to the outer instance. Each setter also marks its property as defined
 * through setDefineProp, while the batch set() writes a field only where checkDefineProp allows
 * it. equals, hashCode and copy extend the base versions with all seven fields. Final is the
 * concrete subclass that builds the API view, and fromAPI goes back from a view to its
 * implementation.
 */
package com.f1j.ss.styles;

import com.f1j.ss.BookIterator;
import com.f1j.ss.Range;
import com.f1j.ss.RangeImpl;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;
import com.f1j.util.FormatBaseImpl;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.TwoWayEnumAndArrayMap;
import com.f1j.util.TwoWayMap;

public abstract class AlignmentFormatImpl<T extends AlignmentFormatImpl<T, TAPI>, TAPI extends AlignmentFormat> extends FormatBaseImpl<T, TAPI> {
	/**
	 * Stored horizontal codes are array positions, so GENERAL is 0, CENTER is 2 and DISTRIBUTED is
	 * 7; the reversed map below turns a stored code back into the enum.
	 */
	private static TwoWayMap<HorizontalAlignment, Integer> s_horizontalAPI2Impl =
			new TwoWayEnumAndArrayMap<>(
					new HorizontalAlignment[]{HorizontalAlignment.GENERAL, HorizontalAlignment.LEFT, HorizontalAlignment.CENTER, HorizontalAlignment.RIGHT, HorizontalAlignment.FILL, HorizontalAlignment.JUSTIFY, HorizontalAlignment.CENTER_ACROSS_SELECTION, HorizontalAlignment.DISTRIBUTED},
					new Integer[]{0, 1, 2, 3, 4, 5, 6, 7});
	private static TwoWayMap<Integer, HorizontalAlignment> s_horizontalImpl2API = s_horizontalAPI2Impl.reverse();

	/**
	 * Vertical codes run from TOP as 0 to DISTRIBUTED as 4, again by array position.
	 */
	private static TwoWayMap<VerticalAlignment, Integer> s_verticalAPI2Impl =
			new TwoWayEnumAndArrayMap<>(
					new VerticalAlignment[]{VerticalAlignment.TOP, VerticalAlignment.CENTER, VerticalAlignment.BOTTOM, VerticalAlignment.JUSTIFY, VerticalAlignment.DISTRIBUTED},
					new Integer[]{0, 1, 2, 3, 4});
	private static TwoWayMap<Integer, VerticalAlignment> s_verticalImpl2API = s_verticalAPI2Impl.reverse();

	/**
	 * Text direction codes: CONTEXT is 0, LEFT_TO_RIGHT is 1, RIGHT_TO_LEFT is 2.
	 */
	private static TwoWayMap<TextDirection, Integer> s_textDirectionAPI2Impl =
			new TwoWayEnumAndArrayMap<>(
					new TextDirection[]{TextDirection.CONTEXT, TextDirection.LEFT_TO_RIGHT, TextDirection.RIGHT_TO_LEFT},
					new Integer[]{0, 1, 2});
	private static TwoWayMap<Integer, TextDirection> s_textDirectionImpl2API = s_textDirectionAPI2Impl.reverse();

	// cell horizontal alignment
	private short m_horizontal;

	// number of characters to indent Text displayed in a cell
	private int m_indent;

	// vertical alignment of Text in a cell
	private short m_vertical;

	// text orientation in degrees; 91 means vertical text
	private short m_orientation;

	private boolean m_isWordWrap;

	private boolean m_isMergeCells;

	// text direction
	private short m_textDirection;

	protected AlignmentFormatImpl (FormatHolder formatHolder) {
		super(formatHolder);
	}

	protected AlignmentFormatImpl (T alignmentFormatImpl, CopyInfo copyInfo) {
		super(alignmentFormatImpl, copyInfo);
	}

	/**
	 * The casts to the raw type are needed because private fields cannot be reached through the
	 * type variable T; base state is compared first and then each of the seven alignment fields.
	 */
	@Override
	public boolean equals (T alignmentFormatImpl, CopyInfo copyInfo) {
		return super.equals(alignmentFormatImpl, copyInfo) &&
			m_horizontal == ((AlignmentFormatImpl) alignmentFormatImpl).m_horizontal &&
			m_indent == ((AlignmentFormatImpl) alignmentFormatImpl).m_indent &&
			m_vertical == ((AlignmentFormatImpl) alignmentFormatImpl).m_vertical &&
			m_orientation == ((AlignmentFormatImpl) alignmentFormatImpl).m_orientation &&
			m_isWordWrap == ((AlignmentFormatImpl) alignmentFormatImpl).m_isWordWrap &&
			m_isMergeCells == ((AlignmentFormatImpl) alignmentFormatImpl).m_isMergeCells &&
			m_textDirection == ((AlignmentFormatImpl) alignmentFormatImpl).m_textDirection;
	}

	@Override
	public int hashCode () {
		// Sums the base hash with every field, booleans counted as integers, so two formats whose
		// fields are all equal produce the same value.
		return super.hashCode() + m_horizontal + m_indent + m_vertical + m_orientation + Helpers.getInteger(m_isWordWrap) + Helpers.getInteger(m_isMergeCells) + m_textDirection;
	}

	/**
	 * The base copy runs first, then all seven alignment fields are taken from the source.
	 */
	@Override
	public void copy (T alignmentFormatImpl, CopyInfo copyInfo) {
		super.copy(alignmentFormatImpl, copyInfo);

		m_horizontal = ((AlignmentFormatImpl) alignmentFormatImpl).m_horizontal;
		m_indent = ((AlignmentFormatImpl) alignmentFormatImpl).m_indent;
		m_vertical = ((AlignmentFormatImpl) alignmentFormatImpl).m_vertical;
		m_orientation = ((AlignmentFormatImpl) alignmentFormatImpl).m_orientation;
		m_isWordWrap = ((AlignmentFormatImpl) alignmentFormatImpl).m_isWordWrap;
		m_isMergeCells = ((AlignmentFormatImpl) alignmentFormatImpl).m_isMergeCells;
		m_textDirection = ((AlignmentFormatImpl) alignmentFormatImpl).m_textDirection;
	}

	/**
	 * Rejects with InvalidArgumentException any property that is not an AlignmentFormat.EProperty.
	 */
	@Override
	public void validateProperty (FormatBase.EProperty property) throws InvalidArgumentException {
		if (!(property instanceof AlignmentFormat.EProperty))
			throw new InvalidArgumentException();
	}

	/**
	 * Each field is overwritten only when checkDefineProp approves, given the property, the
	 * current value, the new value and saveDefinedProps.
	 */
	public void set (short horizontal, short vertical, short orientation, boolean isWordWrap, short textDirection, boolean isMergeCells, int indent, boolean saveDefinedProps) {
		if (checkDefineProp(AlignmentFormat.eHorizontalAlignment, m_horizontal, horizontal, saveDefinedProps))
			m_horizontal = horizontal;
		if (checkDefineProp(AlignmentFormat.eVerticalAlignment, m_vertical, vertical, saveDefinedProps))
			m_vertical = vertical;
		// Orientation is governed by two properties, eOrientation and eVerticalText. A new value
		// of 91 means vertical text, so the eOrientation flag is then cleared, matching what
		// setOrientation does.
		if (checkDefineAnyProp(new AlignmentFormat.EProperty[]{AlignmentFormat.eOrientation, AlignmentFormat.eVerticalText}, m_orientation, orientation, saveDefinedProps)) {
			m_orientation = orientation;
			if (orientation == 91)
				setDefineProp(AlignmentFormat.eOrientation, false);
		}
		if (checkDefineProp(AlignmentFormat.eWordWrap, m_isWordWrap, isWordWrap, saveDefinedProps))
			m_isWordWrap = isWordWrap;
		if (checkDefineProp(AlignmentFormat.eTextDirection, m_textDirection, textDirection, saveDefinedProps))
			m_textDirection = textDirection;
		if (checkDefineProp(AlignmentFormat.eMergeCells, m_isMergeCells, isMergeCells, saveDefinedProps))
			m_isMergeCells = isMergeCells;
		if (checkDefineProp(AlignmentFormat.eIndent, m_indent, indent, saveDefinedProps))
			m_indent = indent;
	}

	public short getHorizontal () {
		return m_horizontal;
	}

	/**
	 * These setters store the raw value with no range check and mark the property defined; range
	 * checks are done in the API class.
	 */
	public void setHorizontal (short horizontal) {
		m_horizontal = horizontal;
		setDefineProp(AlignmentFormat.eHorizontalAlignment, true);
	}

	public short getVertical () {
		return m_vertical;
	}

	public void setVertical (short vertical) {
		m_vertical = vertical;
		setDefineProp(AlignmentFormat.eVerticalAlignment, true);
	}

	public short getOrientation () {
		return m_orientation;
	}

	/**
	 * eOrientation is defined only for a real angle. For example, 45 marks both eOrientation and
	 * eVerticalText, while 91 clears eOrientation and marks only eVerticalText.
	 */
	public void setOrientation (short orientation) {
		m_orientation = orientation;
		setDefineProp(AlignmentFormat.eOrientation, orientation != 91);
		setDefineProp(AlignmentFormat.eVerticalText, true);
	}

	public boolean isWordWrap () {
		return m_isWordWrap;
	}

	public void setWordWrap (boolean isWrap) {
		m_isWordWrap = isWrap;
		setDefineProp(AlignmentFormat.eWordWrap, true);
	}

	public short getTextDirection () {
		return m_textDirection;
	}

	public void setTextDirection (short textDirection) {
		m_textDirection = textDirection;
		setDefineProp(AlignmentFormat.eTextDirection, true);
	}

	public boolean isMergeCells () {
		return m_isMergeCells;
	}

	public void setMergeCells (boolean mergeCells) {
		m_isMergeCells = mergeCells;
		setDefineProp(AlignmentFormat.eMergeCells, true);
	}

	public int getIndent () {
		return m_indent;
	}

	public void setIndent (int indent) {
		m_indent = indent;
		setDefineProp(AlignmentFormat.eIndent, true);
	}

	/**
	 * <p>
	 * Checks whether applying this format to the provided Range would lose data.
	 * This is the case when the format is used, defines merged cells and has them
	 * turned on, and some cell other than the top-left cell of an area of the
	 * range is not empty.
	 * </p>
	 * 
	 * @param range the area to be affected
	 * @return true if the range would lose data
	 */
	public boolean wouldMergedCellsLoseData (RangeImpl range) {
		// Only a used format that defines merging and has it switched on can lose data; every
		// other case falls through to false.
		if (isUsed() && isDefineProp(AlignmentFormat.eMergeCells) && isMergeCells()) {
			for (SheetImpl sheet : range.getSheets()) {
				for (TAreaConst tac : range.getAreas()) {
					// Walks the cells of each area on each sheet of the range and returns at the
					// first non-empty cell that is not the area's top-left corner. For an area of
					// rows 2 to 4 and columns 1 to 3, a value at (2,1) alone is kept, but a value
					// at (3,1) gives true.
					BookIterator bi = new BookIterator(sheet, tac.getRow1(), tac.getCol1(), tac.getRow2(), tac.getCol2());
					if (bi.getFirst()) {
						do {
							if (!bi.m_cell.isEmpty()) {
								if (bi.m_nRow != tac.getRow1() || bi.m_nCol != tac.getCol1())
									return true;
							}
						} while (bi.getNext());
					}
				}
			}
		}
		return false;
	}

	/**
	 * A live view over the outer instance: every setter goes through the outer setters, so it also
	 * updates the defined-property flags.
	 */
	protected class API extends FormatBaseImpl<T, TAPI>.API implements AlignmentFormat {
		protected API () {
			super();
		}

		AlignmentFormatImpl getAlignmentFormatImpl () {
			return AlignmentFormatImpl.this;
		}

		@Override
		public HorizontalAlignment getHorizontalAlignemnt () {
			// Masking with 0xFFFF widens the short without its sign, so a stored -1 is looked up
			// as 65535 rather than -1. The assert checks that the stored code has an enum in the
			// map.
			assert s_horizontalImpl2API.get(0xFFFF & getHorizontal()) != null;
			return s_horizontalImpl2API.get(0xFFFF & getHorizontal());
		}

		@Override
		public void setHorizontalAlignment (HorizontalAlignment horizontal) {
			// Converts the enum to its code, so LEFT is stored as 1, and setHorizontal then marks
			// the property defined.
			setHorizontal(s_horizontalAPI2Impl.get(horizontal).shortValue());
		}

		@Override
		public int getIndent () {
			return AlignmentFormatImpl.this.getIndent();
		}

		@Override
		public void setIndent (int indent) {
			// Only indents from 0 to 15 are accepted; anything else throws before the field
			// changes.
			if (indent < 0 || indent > 15)
				throw new IllegalArgumentException();
			AlignmentFormatImpl.this.setIndent(indent);
		}

		@Override
		public VerticalAlignment getVerticalAlignment () {
			assert s_verticalImpl2API.get(0XFFFF & getVertical()) != null;
			return s_verticalImpl2API.get(0XFFFF & getVertical());
		}

		@Override
		public void setVerticalAlignment (VerticalAlignment vertical) {
			setVertical(s_verticalAPI2Impl.get(vertical).shortValue());
		}

		@Override
		public int getOrientation () {
			short orientation = AlignmentFormatImpl.this.getOrientation();
			// Vertical text is stored as 91 but reported as 90, so callers only ever see angles
			// between -90 and 90.
			return orientation == 91 ? 90 : orientation;
		}

		@Override
		public void setOrientation (int orientation) {
			// Because of this bound, 91 cannot be stored through this method; vertical text is
			// only set through setVerticalText.
			if (orientation < -90 || orientation > 90)
				throw new IllegalArgumentException();
			AlignmentFormatImpl.this.setOrientation((short)orientation);
		}

		@Override
		public boolean isVerticalText () {
			return AlignmentFormatImpl.this.getOrientation() == 91;
		}

		@Override
		public void setVerticalText (boolean isVerticalText) {
			short orientation = AlignmentFormatImpl.this.getOrientation();
			// True stores 91. False keeps the current angle unless it is 91, in which case it
			// resets to 0: an angle of 30 stays 30, and 91 becomes 0. In both cases eVerticalText
			// ends up defined.
			AlignmentFormatImpl.this.setOrientation(isVerticalText ? 91 : (orientation == 91 ? 0 : orientation));
		}

		@Override
		public boolean isWordWrap () {
			return AlignmentFormatImpl.this.isWordWrap();
		}

		@Override
		public void setWordWrap (boolean wordWrap) {
			AlignmentFormatImpl.this.setWordWrap(wordWrap);
		}

		@Override
		public boolean isMergeCells () {
			return AlignmentFormatImpl.this.isMergeCells();
		}

		@Override
		public void setMergeCells (boolean mergeCells) {
			AlignmentFormatImpl.this.setMergeCells(mergeCells);
		}

		@Override
		public TextDirection getTextDirection () {
			assert s_textDirectionImpl2API.get(0XFFFF & AlignmentFormatImpl.this.getTextDirection()) != null;
			return s_textDirectionImpl2API.get(0XFFFF & AlignmentFormatImpl.this.getTextDirection());
		}

		@Override
		public void setTextDirection (TextDirection direction) {
			AlignmentFormatImpl.this.setTextDirection(s_textDirectionAPI2Impl.get(direction).shortValue());
		}

		@Override
		public boolean wouldMergedCellsLoseData (Range range) {
			// Converts the public Range to its implementation before delegating to the outer
			// check.
			return AlignmentFormatImpl.this.wouldMergedCellsLoseData(RangeImpl.fromAPI(range));
		}
	}

	/**
	 * Concrete form that closes the self-typed generic parameters; newInstance clones through the
	 * copy constructor, and createAPI binds a new view to this instance.
	 */
	public final static class Final extends AlignmentFormatImpl<Final, AlignmentFormat> {
		public Final (FormatHolder formatHolder) {
			super(formatHolder);
		}

		protected Final (Final alignmentFormatImpl, CopyInfo copyInfo) {
			super(alignmentFormatImpl, copyInfo);
		}

		@Override
		public Final newInstance (CopyInfo copyInfo) {
			return new Final(this, copyInfo);
		}

		@Override
		protected AlignmentFormat createAPI () {
			return new API();
		}
	}

	/**
	 * Works only for views made by createAPI; any other AlignmentFormat fails the cast with a
	 * ClassCastException.
	 */
	public static AlignmentFormatImpl<?, AlignmentFormat> fromAPI (AlignmentFormat format) {
		return ((AlignmentFormatImpl.API)format).getAlignmentFormatImpl();
	}
}
