/*
 * Adds reading and writing of the accounting underline style to the shared drawing font format.
 * These calls are exposed through an inner API object that implements the spreadsheet FontFormat
 * interface, and fromAPI maps such an object back to its owner. The self-typed parameters keep
 * copy and API types exact in subclasses, and Final closes them for direct use.
 */
package com.f1j.ss;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.util.CopyInfo;

public abstract class FontFormatImpl<T extends FontFormatImpl<T, TAPI>, TAPI extends FontFormat>
		extends com.f1j.impl.drawing.paint.FontFormatImpl<T, TAPI> {

	protected FontFormatImpl(T src, CopyInfo ci) {
		super(src, ci);
	}

	public FontFormatImpl(FormatHolder container) {
		super(container);
	}

	@Override
	public void copy(T src, CopyInfo ci) {
		super.copy(src, ci);
	}


	public boolean isAccountingUnderline() {
		return getUnderline().isAccounting();
	}

	/**
	 * Reads the current underline, takes its accounting or plain variant from setAccounting and
	 * stores it back.
	 */
	public void setAccountingUnderline(boolean value) {
		com.f1j.paint.FontFormat.EUnderline ul = getUnderline();
		ul = setAccounting(ul, value);
		setUnderline(ul);
	}

	protected class API extends com.f1j.impl.drawing.paint.FontFormatImpl<T, TAPI>.API implements FontFormat {
		protected API() {
			super();
		}

		FontFormatImpl getFontFormatImpl() {
			return FontFormatImpl.this;
		}

		public boolean isAccountingUnderline() {
			return FontFormatImpl.this.isAccountingUnderline();
		}

		public void setAccountingUnderline(boolean value) {
			FontFormatImpl.this.setAccountingUnderline(value);
		}
	}

	/**
	 * A non-null argument must be an API object created by this class, or the cast throws
	 * ClassCastException.
	 */
	public static FontFormatImpl<?, FontFormat> fromAPI(FontFormat api) {
		return api == null ? null : (FontFormatImpl<?, FontFormat>) ((FontFormatImpl.API) api).getFontFormatImpl();
	}

	public static class Final extends FontFormatImpl<FontFormatImpl.Final, FontFormat> {

		public Final(FormatHolder container) {
			super(container);
		}

		protected Final(FontFormatImpl.Final src, CopyInfo ci) {
			super(src, ci);
		}

		@Override
		public FontFormatImpl.Final newInstance(CopyInfo ci) {
			return new FontFormatImpl.Final(this, ci);
		}

		/**
		 * Each API object is bound to the Final instance that created it.
		 */
		@Override
		protected FontFormat createAPI() {
			return new API();
		}
	}
}
