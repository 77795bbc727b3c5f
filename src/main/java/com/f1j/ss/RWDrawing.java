package com.f1j.ss;

import com.f1j.impl.paint.Rect;

/**
 * Extends the drawing reader/writer interface with two conversions between a client anchor's
 * offsets and internal EMU offsets. Both conversions take the shape's width and height from the
 * given bounds, so the size stays the same while the anchor's row and column shift.
 */
public interface RWDrawing extends com.f1j.drawing.RWDrawing {
	/**
	 * Converts an offset specified in a particular {@code ClientAnchorImpl} to an internal offset,
	 * taking into account the columnWidth/rowHeight of the byCell reference point <sup>(if any)</sup>.
	 * <p>
	 * When converting, a Rect (for height/width) is provided so that the shape size is not
	 * modified during the conversion. As the column/row are adjusted to accommodate the internal
	 * offsets, the user's desired shape dimensions are maintained.
	 *
	 * @param anchor client anchor specifying object's dimensions ({@link ClientAnchorImpl})
	 * @param bounds inherent rectangle ({@link Rect})
	 */
	void convertShapeOffsetsToEmus(ClientAnchorImpl anchor, Rect bounds);

	/**
	 * Converts a {@code ClientAnchorImpl}'s internal offsets to offsets taking into account the columnWidth/rowHeight
	 * of the byCell reference point <sup>(if any)</sup>.
	 * <p>
	 * When converting, a Rect (for height/width) is provided so that the shape size is not
	 * modified during the conversion. As the column/row are adjusted to accommodate the new
	 * offsets, the user's desired shape dimensions are maintained.
	 *
	 * @param anchor client anchor specifying object's dimensions ({@link ClientAnchorImpl})
	 * @param bounds inherent rectangle ({@link Rect})
	 */
	void convertShapeOffsetsFromEmus(ClientAnchorImpl anchor, Rect bounds);
}
