package com.f1j.ss;

import com.f1j.impl.paint.FormatHolder;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

import java.util.Arrays;

/**
 * The border part of a cell format: a style and a color for each edge, the inside lines of a
 * range and the two diagonals. An edge holds an empty border until one is set; setting one marks
 * its property defined and changed.
 *
 * The self type T lets copy and newInstance work with the concrete subclass.
 */
public abstract class BorderFormatImpl<T extends BorderFormatImpl<T, TAPI>, TAPI extends BorderFormat>
		extends com.f1j.impl.paint.OldFormatBaseImpl<T, TAPI> {

	/**
	 * The border properties, in the order of their positions.
	 */
	private static final BorderFormat.EProperty[] s_props = {
		BorderFormat.eBorderBottom,
		BorderFormat.eBorderDiagDown,
		BorderFormat.eBorderDiagUp,
		BorderFormat.eBorderInsideHoriz,
		BorderFormat.eBorderInsideVert,
		BorderFormat.eBorderLeft,
		BorderFormat.eBorderRight,
		BorderFormat.eBorderTop,
	};

	/**
	 * Indexed by the property's position.
	 */
	private final SingleBorder[] m_borders = new SingleBorder[s_props.length];

	/**
	 * Makes an empty copy of src; the borders are filled by copy.
	 */
	protected BorderFormatImpl(T src, CopyInfo ci) {
		super(src, ci);
		Arrays.fill(m_borders, SingleBorder.EMPTY_BORDER);
	}

	public BorderFormatImpl(FormatHolder container) {
		super(container);
		Arrays.fill(m_borders, SingleBorder.EMPTY_BORDER);
	}

	@Override
	public void init() {
		super.init();
		Arrays.fill(m_borders, SingleBorder.EMPTY_BORDER);
	}

	@Override
	public void copy(T src, CopyInfo ci) {
		System.arraycopy(((BorderFormatImpl) src).m_borders, 0, m_borders, 0, m_borders.length);
		super.copy(src, ci);
	}

	@Override
	public boolean equals(T other, CopyInfo ci) {
		return super.equals(other, ci) && Arrays.equals(m_borders, ((BorderFormatImpl) other).m_borders);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ Arrays.hashCode(m_borders);
	}

	@Override
	public void validateProperty(FormatBase.EProperty prop) throws InvalidArgumentException {
		// Only border properties are accepted here.
		if (!(prop instanceof BorderFormat.EProperty)) {
			throw new InvalidArgumentException();
		}
	}

	/**
	 * Every edge that impl defines replaces the edge of this format.
	 */
	public void combine(BorderFormatImpl impl) {
		if (impl.isDefined()) {
			for (BorderFormat.EProperty prop : s_props) {
				if (impl.isDefined(prop)) {
					setBorder(prop, impl.getBorder(prop));
				}
			}
		}
	}

	public SingleBorder getBorder(BorderFormat.EProperty prop) {
		return m_borders[prop.getPosition()];
	}

	public void setBorder(BorderFormat.EProperty prop, SingleBorder border) {
		m_borders[prop.getPosition()] = border != null ? border : SingleBorder.EMPTY_BORDER;
		setDefineProp(prop, true);
		setChangeProp(prop, true);
	}

	public BorderStyleImpl getStyle(BorderFormat.EProperty prop) {
		return getBorder(prop).getStyle();
	}

	/**
	 * Keeps the edge's color.
	 */
	public void setStyle(BorderFormat.EProperty prop, BorderStyleImpl style) {
		setStyleAndColor(prop, style, getBorderColor(prop));
	}

	public ColorImpl getBorderColor(BorderFormat.EProperty prop) {
		return getBorder(prop).getColor();
	}

	/**
	 * Keeps the edge's style.
	 */
	public void setBorderColor(BorderFormat.EProperty prop, ColorImpl color) {
		setStyleAndColor(prop, getStyle(prop), color);
	}

	/**
	 * A missing color becomes the automatic color.
	 */
	public void setStyleAndColor(BorderFormat.EProperty prop, BorderStyleImpl style, ColorImpl color) {
		setBorder(prop, new SingleBorder(style, color != null ? color : SingleBorder.automaticColor));
	}

	/**
	 * Replaces the RGB colors of the edges with their nearest palette entries, as the font and fill
	 * parts do. Palette and automatic colors are left as they are, and no flag changes.
	 */
	public void values2Indexes() {
		for (int i = 0; i < m_borders.length; i++) {
			ColorImpl color = m_borders[i].getColor();
			if (color != null && color != SingleBorder.automaticColor && !(color instanceof PaletteColorImpl))
				m_borders[i] = new SingleBorder(m_borders[i].getStyle(),
					new PaletteColorImpl(color.getNearestPaletteIndex(m_formatHolder, 64)));
		}
	}

	/**
	 * The edge goes back to an empty border and is no longer defined.
	 */
	public void clear(BorderFormat.EProperty prop) {
		m_borders[prop.getPosition()] = SingleBorder.EMPTY_BORDER;
		setDefineProp(prop, false);
		setChangeProp(prop, true);
	}

	public void clearAll() {
		for (BorderFormat.EProperty prop : s_props) {
			clear(prop);
		}
	}

	public static BorderFormatImpl<?, BorderFormat> fromAPI(BorderFormat api) {
		// Works only for facades made by this class. Any other BorderFormat implementation throws
		// ClassCastException.
		return api == null ? null : (BorderFormatImpl<?, BorderFormat>) ((BorderFormatImpl.API) api).getBorderFormatImpl();
	}

	/**
	 * The public facade. Colors are palette indexes or office colors there, styles the EStyle of
	 * the interface.
	 */
	protected class API extends com.f1j.impl.paint.OldFormatBaseImpl<T, TAPI>.API implements BorderFormat {
		protected API() {
			super();
		}

		BorderFormatImpl getBorderFormatImpl() {
			return BorderFormatImpl.this;
		}

		public void clearAll() {
			BorderFormatImpl.this.clearAll();
		}

		public void clear(BorderFormat.EProperty prop) {
			BorderFormatImpl.this.clear(prop);
		}

		/**
		 * Returns the palette index nearest to the edge's color; the automatic color gives 64.
		 */
		public int getColor(BorderFormat.EProperty prop) {
			return ColorImpl.getNearestPaletteIndex(BorderFormatImpl.this.getBorderColor(prop), BorderFormatImpl.this, 64);
		}

		public OfficeColor getBorderColor(BorderFormat.EProperty prop) {
			return BorderFormatImpl.this.getBorderColor(prop).getAPI(BorderFormatImpl.this);
		}

		public EStyle getStyle(BorderFormat.EProperty prop) {
			return BorderFormatImpl.this.getStyle(prop).getAPI();
		}

		public void setStyleAndColor(BorderFormat.EProperty prop, EStyle style, int color) {
			BorderFormatImpl.this.setStyleAndColor(prop, BorderStyleImpl.fromAPI(style), new PaletteColorImpl(color));
		}

		public void setStyle(BorderFormat.EProperty prop, EStyle style) {
			BorderFormatImpl.this.setStyle(prop, BorderStyleImpl.fromAPI(style));
		}

		public void setStyleAndColor(BorderFormat.EProperty prop, EStyle style, OfficeColor color) {
			BorderFormatImpl.this.setStyleAndColor(prop, BorderStyleImpl.fromAPI(style), ColorImpl.fromAPI(color));
		}

		public ColorPickerLayout getBorderColorPickerLayout() {
			PaletteColorPickerLayout cpl = new PaletteColorPickerLayout(getGroup(), BorderFormatImpl.this, SingleBorder.automaticColor, SingleBorder.automaticColor, false);
			return cpl.getAPI();
		}
	}

	/**
	 * Closes the generic recursion so the type can be used directly.
	 */
	public static class Final extends BorderFormatImpl<BorderFormatImpl.Final, BorderFormat> {

		public Final(FormatHolder container) {
			super(container);
		}

		protected Final(BorderFormatImpl.Final src, CopyInfo ci) {
			super(src, ci);
		}

		@Override
		public BorderFormatImpl.Final newInstance(CopyInfo ci) {
			return new BorderFormatImpl.Final(this, ci);
		}

		@Override
		protected BorderFormat createAPI() {
			return new API();
		}
	}
}
