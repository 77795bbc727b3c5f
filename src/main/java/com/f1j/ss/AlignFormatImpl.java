package com.f1j.ss;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;

public abstract class AlignFormatImpl<T extends AlignFormatImpl<T, TAPI>, TAPI extends AlignFormat> extends
		com.f1j.impl.drawing.paint.AlignFormatImpl<T, TAPI> {

	private boolean m_bMergeCells;
	/** Indent value of the cell or range. */
	private int m_indent;

	/**
	 * Construct a new {@link AlignFormatImpl} as a copy of the specified source.
	 * 
	 * @param source Source format.
	 * @param info Copy information.
	 */
	protected AlignFormatImpl(final T source, final com.f1j.util.CopyInfo info) {
		super(source, info);
	}

	public AlignFormatImpl(final FormatHolder formatHolder) {
		super(formatHolder);
	}

	/**
	 * Initialize this format for a new style.
	 */
	@Override
	public void init() {
		super.init();
		// Runs after super.init, so general alignment is in place whatever super.init leaves in
		// m_horz.
		m_horz = AlignFormat.eHorizontalGeneral;
	}

	/**
	 * Copy the contents of this format from the specified source.
	 */
	@Override
	public void copy(final T source, final com.f1j.util.CopyInfo info) {
		// Fields are read directly from the source, so a copy triggers none of the setters' define
		// flags or indent and alignment adjustments.
		m_bMergeCells = ((AlignFormatImpl) source).m_bMergeCells;
		m_indent = ((AlignFormatImpl) source).m_indent;
		super.copy(source, info);
	}

	public boolean isMergeCells() {
		return m_bMergeCells;
	}

	public void setMergeCells(final boolean bVal) {
		m_bMergeCells = bVal;
		// The property is marked defined even for false, so an explicit false still overrides
		// during combine.
		setDefineProp(AlignFormat.eMergeCells, true);
	}

	public int getIndent() {
		return m_indent;
	}

	/**
	 * Set the indent value, clamped to the range 0 to 250. A non-zero indent forces a defined horizontal alignment other than left or right to
	 * left.
	 * @param val Indent value.
	 */
	public void setIndent(final int val) {
		// Clamped to 0..250; for example -3 becomes 0 and 300 becomes 250.
		m_indent = Math.max(0, Math.min(val, 250));

		setDefineProp(AlignFormat.eIndent, true);

		// Only a defined alignment is adjusted, and any value other than left or right becomes
		// left. This cannot loop, because setting left never clears the indent.
		if (m_indent != 0 && isDefineProp(AlignFormat.eHorizontalAlignment)) {
			if (!(m_horz == AlignFormat.eHorizontalLeft || m_horz == AlignFormat.eHorizontalRight)) {
				setHorizontalAlignment(AlignFormat.eHorizontalLeft);
			}
		}
	}

	/**
	 * Set the horizontal alignment. Any alignment other than left or right clears a defined indent.
	 * @param val Horizontal alignment.
	 */
	@Override
	public void setHorizontalAlignment(final com.f1j.paint.AlignFormat.EHorizontal val) {
		super.setHorizontalAlignment(val);

		// Clearing goes through setIndent(0), which stops there because the indent is then zero
		// and the alignment is left alone.
		if (!(val == AlignFormat.eHorizontalLeft || val == AlignFormat.eHorizontalRight)) {
			if (isDefineProp(AlignFormat.eIndent) && m_indent != 0) {
				setIndent(0);
			}
		}
	}

	/**
	 * Returns the string representation of this {@link AlignFormat} object.
	 * @return String representation of this {@link AlignFormat} object.
	 */
	@Override
	public String toString() {
		final IndirectValue<String> result = new IndirectValue<String>(super.toString());
		// With assertions disabled this block is not evaluated, and only the superclass text is
		// returned.
		assert new Debug.AssertBlock() {

			@Override
			protected void run() {
				String resultStr = result.get() + "\nmergeCells=" + isMergeCells();

				if (AlignFormatImpl.this.isUndefined(AlignFormat.eMergeCells)) {
					resultStr += "\n isUndefined(eMergeCells)=true";
				}

				resultStr += "\nindent=" + getIndent();

				if (AlignFormatImpl.this.isUndefined(AlignFormat.eIndent)) {
					resultStr += "\n isUndefined(eIndent)=true";
				}

				result.set(resultStr);
			}

		}.result();

		return result.get();
	}

	/**
	 * Validate the property; align format properties rejected by the superclass are accepted.
	 */
	@Override
	public void validateProperty(final FormatBase.EProperty prop) throws com.f1j.util.InvalidArgumentException {
		try {
			super.validateProperty(prop);
		} catch (final com.f1j.util.InvalidArgumentException e) {
			// An align format property is accepted despite the superclass rejection; for any other
			// property the exception is rethrown.
			if (!(prop instanceof com.f1j.paint.AlignFormat.EProperty)) {
				throw e;
			}
		}
	}

	@Override
	public com.f1j.paint.AlignFormat.EHorizontal getEHorizontal(final short val) throws F1Exception {
		// Codes 0, 4 and 6 are resolved here. Every other code, and any F1Exception it raises, is
		// left to the superclass.
		switch (val) {
		case 0:
			return AlignFormat.eHorizontalGeneral;

		case 4:
			return AlignFormat.eHorizontalFill;

		case 6:
			return AlignFormat.eHorizontalCenterAcrossCells;

		default:
			return super.getEHorizontal(val);
		}
	}

	@Override
	public void combine(final com.f1j.impl.paint.AlignFormatImpl combineWith) {
		super.combine(combineWith);

		// super.combine runs first, so a non-zero indent taken below can still turn a defined
		// alignment other than left or right into left. Each property is taken only when the other
		// format defines it, and it goes through the setters so clamping applies.
		if (combineWith.isDefined() && combineWith instanceof AlignFormatImpl) {
			final AlignFormatImpl cwPF = (AlignFormatImpl) combineWith;

			if (cwPF.isDefined(AlignFormat.eIndent)) {
				setIndent(cwPF.getIndent());
			}

			if (cwPF.isDefined(AlignFormat.eMergeCells)) {
				setMergeCells(cwPF.isMergeCells());
			}
		}
	}

	public static AlignFormatImpl<?, AlignFormat> fromAPI(final AlignFormat alignFormat) {
		if (alignFormat == null) {
			return null;
		}

		// A non-null argument must be the wrapper created by this class; anything else makes the
		// cast throw ClassCastException.
		return ((AlignFormatImpl.API) alignFormat).getAlignFormatImpl();
	}

	/**
	 * Wrapper for the {@code AlignFormat} interface.
	 */
	protected class API extends com.f1j.impl.drawing.paint.AlignFormatImpl.API implements com.f1j.ss.AlignFormat {

		protected API() {
			// No state.
		}

		AlignFormatImpl getAlignFormatImpl() {
			return AlignFormatImpl.this;
		}
		
		public boolean isMergeCells() {
			return AlignFormatImpl.this.isMergeCells();
		}

		public void setMergeCells(final boolean b) {
			AlignFormatImpl.this.setMergeCells(b);
		}

		public int getIndent() {
			return AlignFormatImpl.this.getIndent();
		}

		public void setIndent(final int indent) {
			AlignFormatImpl.this.setIndent(indent);
		}
	}
	
	/**
	 * Concrete implementation of {@link AlignFormatImpl}.
	 */
	public static class Final extends AlignFormatImpl<AlignFormatImpl.Final, AlignFormat> {

		public Final(final FormatHolder formatHolder) {
			super(formatHolder);
		}

		protected Final(final AlignFormatImpl.Final source, final com.f1j.util.CopyInfo info) {
			super(source, info);
		}

		@Override
		public AlignFormatImpl.Final newInstance(final com.f1j.util.CopyInfo info) {
			return new AlignFormatImpl.Final(this, info);
		}

		@Override
		protected AlignFormat createAPI() {
			return new AlignFormatImpl.API();
		}
	}
}
