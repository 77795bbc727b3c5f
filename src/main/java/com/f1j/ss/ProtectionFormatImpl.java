package com.f1j.ss;

import com.f1j.impl.paint.FormatHolder;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * The protection part of a format: whether cells are locked and their formulas hidden, and for
 * a shape whether its text is locked. Cells are locked and not hidden until set otherwise. A
 * shape format has no hidden flag; a cell format has no text lock.
 *
 * The self type T lets copy and newInstance work with the concrete subclass.
 */
public abstract class ProtectionFormatImpl<T extends ProtectionFormatImpl<T, TAPI>, TAPI extends ProtectionFormat>
		extends com.f1j.impl.paint.OldFormatBaseImpl<T, TAPI> {

	private final boolean m_bShapeFormat;
	private boolean m_bLocked = true;
	private boolean m_bHidden;
	private boolean m_bLockText = true;

	protected ProtectionFormatImpl(T src, CopyInfo ci) {
		super(src, ci);
		m_bShapeFormat = ((ProtectionFormatImpl) src).m_bShapeFormat;
	}

	public ProtectionFormatImpl(FormatHolder container, boolean bShapeFormat) {
		super(container);
		m_bShapeFormat = bShapeFormat;
	}

	@Override
	public void init() {
		super.init();
		m_bLocked = true;
		m_bHidden = false;
		m_bLockText = true;
	}

	@Override
	public void copy(T src, CopyInfo ci) {
		ProtectionFormatImpl source = (ProtectionFormatImpl) src;
		m_bLocked = source.m_bLocked;
		m_bHidden = source.m_bHidden;
		m_bLockText = source.m_bLockText;
		super.copy(src, ci);
	}

	@Override
	public boolean equals(T other, CopyInfo ci) {
		ProtectionFormatImpl that = (ProtectionFormatImpl) other;
		return super.equals(other, ci) && m_bLocked == that.m_bLocked && m_bHidden == that.m_bHidden
				&& m_bLockText == that.m_bLockText;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ (m_bLocked ? 1 : 0) ^ (m_bHidden ? 2 : 0) ^ (m_bLockText ? 4 : 0);
	}

	@Override
	public void validateProperty(FormatBase.EProperty prop) throws InvalidArgumentException {
		// Only protection properties are accepted here, and each kind of format has its own.
		if (!(prop instanceof ProtectionFormat.EProperty)
				|| prop == (m_bShapeFormat ? ProtectionFormat.eHidden : ProtectionFormat.eLockText)) {
			throw new InvalidArgumentException();
		}
	}

	/**
	 * Every flag that impl defines replaces the flag of this format.
	 */
	public void combine(ProtectionFormatImpl impl) {
		if (impl.isDefined()) {
			if (impl.isDefined(ProtectionFormat.eLocked)) {
				setLocked(impl.isLocked());
			}
			if (impl.isDefined(ProtectionFormat.eHidden)) {
				setHidden(impl.isHidden());
			}
			if (impl.isDefined(ProtectionFormat.eLockText)) {
				setLockText(impl.isLockText());
			}
		}
	}

	/**
	 * Takes the hidden and locked flags of one more cell: each stays defined only while all cells
	 * agree, unless bForce.
	 */
	public void set(boolean bHidden, boolean bLocked, boolean bForce) {
		if (checkDefineProp(ProtectionFormat.eHidden, Boolean.valueOf(m_bHidden), Boolean.valueOf(bHidden), bForce))
			m_bHidden = bHidden;
		if (checkDefineProp(ProtectionFormat.eLocked, Boolean.valueOf(m_bLocked), Boolean.valueOf(bLocked), bForce))
			m_bLocked = bLocked;
	}

	public boolean isShapeFormat() {
		return m_bShapeFormat;
	}

	public boolean isLocked() {
		return m_bLocked;
	}

	public void setLocked(boolean bLocked) {
		m_bLocked = bLocked;
		setDefineProp(ProtectionFormat.eLocked, true);
		setChangeProp(ProtectionFormat.eLocked, true);
	}

	public boolean isHidden() {
		return m_bHidden;
	}

	public void setHidden(boolean bHidden) {
		m_bHidden = bHidden;
		setDefineProp(ProtectionFormat.eHidden, true);
		setChangeProp(ProtectionFormat.eHidden, true);
	}

	public boolean isLockText() {
		return m_bLockText;
	}

	public void setLockText(boolean bLockText) {
		m_bLockText = bLockText;
		setDefineProp(ProtectionFormat.eLockText, true);
		setChangeProp(ProtectionFormat.eLockText, true);
	}

	@Override
	public String toString() {
		return "locked=" + m_bLocked + (m_bShapeFormat ? " lockText=" + m_bLockText : " hidden=" + m_bHidden);
	}

	/**
	 * The public facade. Setting the flag that the kind of format does not have is refused.
	 */
	protected class API extends com.f1j.impl.paint.OldFormatBaseImpl<T, TAPI>.API implements ProtectionFormat {
		protected API() {
			super();
		}

		public boolean isLocked() {
			return ProtectionFormatImpl.this.isLocked();
		}

		public boolean isHidden() {
			return ProtectionFormatImpl.this.isHidden();
		}

		public boolean isLockText() {
			return ProtectionFormatImpl.this.isLockText();
		}

		public void setLocked(boolean value) {
			ProtectionFormatImpl.this.setLocked(value);
		}

		public void setHidden(boolean value) throws InvalidArgumentException, F1Exception {
			if (m_bShapeFormat) {
				throw new InvalidArgumentException();
			}
			ProtectionFormatImpl.this.setHidden(value);
		}

		public void setLockText(boolean value) throws InvalidArgumentException, F1Exception {
			if (!m_bShapeFormat) {
				throw new InvalidArgumentException();
			}
			ProtectionFormatImpl.this.setLockText(value);
		}
	}

	/**
	 * Closes the generic recursion so the type can be used directly.
	 */
	public static class Final extends ProtectionFormatImpl<ProtectionFormatImpl.Final, ProtectionFormat> {

		public Final(FormatHolder container, boolean bShapeFormat) {
			super(container, bShapeFormat);
		}

		protected Final(ProtectionFormatImpl.Final src, CopyInfo ci) {
			super(src, ci);
		}

		@Override
		public ProtectionFormatImpl.Final newInstance(CopyInfo ci) {
			return new ProtectionFormatImpl.Final(this, ci);
		}

		@Override
		protected ProtectionFormat createAPI() {
			return new API();
		}
	}
}
