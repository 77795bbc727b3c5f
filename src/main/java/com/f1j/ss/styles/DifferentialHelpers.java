/*
 * Translates between DifferentialProperty border keys and BorderFormat edge properties in both
 * directions, through two static maps built once at class load.
 */
package com.f1j.ss.styles;

import com.f1j.ss.BorderFormat;
import com.f1j.util.TwoWayEnumMap;
import com.f1j.util.TwoWayMap;

public class DifferentialHelpers {

	/**
	 * Pairs by position, so BORDER_VERTICAL maps to eBorderInsideVert and BORDER_HORIZONTAL to
	 * eBorderInsideHoriz; both arrays must keep the same length and order.
	 */
	final private static TwoWayMap<DifferentialProperty, BorderFormat.EProperty>
		s_prop2Border = new TwoWayEnumMap<DifferentialProperty, BorderFormat.EProperty>(
			new DifferentialProperty[] {
				DifferentialProperty.BORDER_TOP,
				DifferentialProperty.BORDER_BOTTOM,
				DifferentialProperty.BORDER_LEFT,
				DifferentialProperty.BORDER_RIGHT,
				DifferentialProperty.BORDER_VERTICAL,
				DifferentialProperty.BORDER_HORIZONTAL,
			},
			new BorderFormat.EProperty[] {
				BorderFormat.eBorderTop,
				BorderFormat.eBorderBottom,
				BorderFormat.eBorderLeft,
				BorderFormat.eBorderRight,
				BorderFormat.eBorderInsideVert,
				BorderFormat.eBorderInsideHoriz
			});

	/**
	 * The diagonals are added only on the border-to-key side, both onto BORDER_DIAGONAL, so
	 * border2Prop is many-to-one there.
	 */
	final private static TwoWayMap<BorderFormat.EProperty, DifferentialProperty>
		s_border2Prop = s_prop2Border.reverse().add(
			new BorderFormat.EProperty[] {BorderFormat.eBorderDiagUp,
										  BorderFormat.eBorderDiagDown},
			DifferentialProperty.BORDER_DIAGONAL);

	public DifferentialHelpers() {
	}

	public static BorderFormat.EProperty prop2Border(DifferentialProperty dp) {
		return s_prop2Border.get(dp);
	}

	public static DifferentialProperty border2Prop(BorderFormat.EProperty ep) {
		return s_border2Prop.get(ep);
	}
}
