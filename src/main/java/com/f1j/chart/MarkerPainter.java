/*
 * Paints chart markers onto a DC and works out their bounding rectangles. Callers size a rectangle
 * around a center point with the static size methods, then pass that rectangle to draw, which
 * picks the shape from a numeric style code and sets fill and pen through selectColors. For auto
 * markers, both steps take style, colors and size from Helpers, based on the series color. One
 * Polygon is reused by the triangle and diamond cases, so each such call overwrites the previous
 * points.
 */
package com.f1j.chart;

import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.ColorImpl;

public class MarkerPainter {
	private Polygon	m_polygon = new Polygon();

	public MarkerPainter() {
	}

	public void draw(DC dc, Marker marker, Rectangle rect, int iColor) {
		// Auto markers ignore the marker's stored style and colors and derive them from iColor.
		draw(dc, rect, marker.m_bAuto ? Helpers.getMarkerAutoStyle(iColor) : marker.m_sStyle,
				marker.m_bAuto ? Helpers.getMarkerAutoForeground(iColor) : marker.m_iForeground,
				marker.m_bAuto ? Helpers.getMarkerAutoBackground(iColor) : marker.m_iBackground);
	}

	/**
	 *	Lower level draw
	 */
	public void draw(DC dc, Rectangle rect, short sStyle, int iForeground, int iBackground) {
		switch (sStyle) {
		case 0: // none
		default:
			break;

		case 1: // square
			selectColors(dc, iForeground, iBackground);
			dc.rectangle(rect);
			break;

		case 3: // triangle
		case 10: // down triangle
			selectColors(dc, iForeground, iBackground);
			m_polygon.npoints = 3;
			m_polygon.xpoints[0] = rect.midX();
			m_polygon.xpoints[1] = rect.x;
			m_polygon.xpoints[2] = rect.right();
			// Style 3 puts the apex at the top edge and the base at the bottom; style 10 flips it.
			m_polygon.ypoints[0] = sStyle == 3 ? rect.y : rect.bottom();
			m_polygon.ypoints[1] = m_polygon.ypoints[2] = sStyle == 3 ? (rect.y + rect.height) : rect.y;
			dc.polygon(m_polygon);
			break;

		case 2: // diamond
			selectColors(dc, iForeground, iBackground);
			m_polygon.npoints = 4;
			m_polygon.xpoints[0] = m_polygon.xpoints[2] = rect.midX();
			m_polygon.xpoints[1] = rect.x;
			m_polygon.xpoints[3] = rect.right();
			m_polygon.ypoints[0] = rect.y;
			m_polygon.ypoints[1] = m_polygon.ypoints[3] = rect.midY();
			m_polygon.ypoints[2] = rect.bottom();
			dc.polygon(m_polygon);
			break;

		case 4: // X
		case 9: // plus
		case 5: // star
			selectColors(dc, iForeground, iBackground);
			// The square is filled first with no outline, then the colors are selected again so
			// the pen is back for the strokes.
			dc.setNullPen();
			dc.rectangle(rect);
			selectColors(dc, iForeground, iBackground);
			int iInsetTopLeft = dc.draw2DeviceX(1);
			int iInsetBottomRight = dc.draw2DeviceY(2);
			// X (4) draws both diagonals, plus (9) the vertical and horizontal strokes, and star
			// (5) both diagonals and the vertical. Strokes are inset by 1 drawing unit at the top
			// left and by 2 at the bottom right.
			if (sStyle != 9) {
				dc.drawLine(rect.x + iInsetTopLeft, rect.y + iInsetTopLeft, rect.right() - iInsetBottomRight, rect.bottom() - iInsetBottomRight);
				dc.drawLine(rect.x + iInsetTopLeft, rect.bottom() - iInsetBottomRight, rect.right() - iInsetBottomRight, rect.y + iInsetTopLeft);
			}
			if (sStyle != 4) {
				dc.drawLine(rect.midX(), rect.y + iInsetTopLeft, rect.midX(), rect.bottom() - iInsetBottomRight);
				if (sStyle != 5) {
					dc.drawLine(rect.x + iInsetTopLeft, rect.midY(), rect.right() - iInsetBottomRight, rect.midY());
				}
			}
			break;

		case 11: // Dow Jones open
			// The bar styles 11, 6 and 7 have no outline and are filled with the foreground color.
			selectColors(dc, -1, iForeground);
			// Uses the left part of the rectangle, with width right minus midX.
			dc.rectangle(rect.x, rect.y, rect.right() - rect.midX(), rect.height);
			break;

		case 6: // Dow Jones close
			selectColors(dc, -1, iForeground);
			dc.rectangle(rect.midX(), rect.y, rect.right() - rect.midX(), rect.height);
			break;

		case 7: // standard deviation
			selectColors(dc, -1, iForeground);
			dc.rectangle(rect);
			break;

		case 8: // circle
			selectColors(dc, iForeground, iBackground);
			dc.oval(rect.x, rect.y, rect.width, rect.height);
			break;

		}
	}

	static public void size(DC dc, Marker marker, Rectangle rect, int iColor, int iCenterX, int iCenterY, int iMaxPixel) {
		size(dc, rect, marker.m_bAuto ? Helpers.getMarkerAutoStyle(iColor) : marker.m_sStyle,
				marker.m_bAuto ? Helpers.getMarkerAutoSize() : marker.m_iSize, iCenterX, iCenterY, iMaxPixel);
	}

	/**
	 *	Lower level size
	 */
	static public void size(DC dc, Rectangle rect, short sStyle, int iSize, int iCenterX, int iCenterY, int iMaxPixel) {
		if (sStyle == 0) {
			// Marker is not displayed
			sizeEmpty(rect, iCenterX, iCenterY);
		} else {
			// convert iSize to drawing units
			iSize = dc.twips2DrawX(iSize);
			// if iMaxPixel != -1, limit marker size to iMaxPixel
			if (iMaxPixel != -1) {
				// An iMaxPixel of -1 means no limit; otherwise the smaller of the two sizes in
				// drawing units is kept.
				iSize = Math.min(dc.device2DrawX(iMaxPixel), iSize);
			}
			// make iSize odd (or even for diamond and triangle styles)
			switch (sStyle) {
			case 2:
			case 3:
			case 10:
				// Diamond and triangles round down to even and the other styles up to odd, so 7
				// becomes 6 for a diamond and 6 becomes 7 for a square.
				iSize &= ~1;
				break;

			default:
				iSize |= 1;
				break;
			}

			// convert iSize to device coordinates
			int iWidth = dc.draw2DeviceX(iSize);
			int iHeight;

			switch (sStyle) {
			case 6:
			case 11:
			case 7:
				// make height 10% of the size
				iHeight = dc.draw2DeviceX(Math.max((iSize * 10 / 100) | 1, 3));
				break;

			default:
				iHeight = iWidth;
				break;
			}

			rect.setBounds(dc.getLeftFromCenter(iCenterX, iWidth, false),
					dc.getTopFromCenter(iCenterY, iHeight, false), iWidth, iHeight);
		}
	}

	static public void sizeEmpty(Rectangle rect, int iCenterX, int iCenterY) {
		rect.setBounds(iCenterX, iCenterY, 0, 0);
	}

	private void selectColors(DC dc, int iForeground, int iBackground) {
		// A value of -1 means no fill or no pen; a fill index goes through
		// ColorImpl.createCompatiblePaletteColor.
		if (iBackground == -1) {
			dc.setNullFill();
		} else {
			dc.setFill(ColorImpl.createCompatiblePaletteColor(iBackground));
		}
		if (iForeground == -1) {
			dc.setNullPen();
		} else {
			dc.setPen(15, iForeground);
		}
	}

}
