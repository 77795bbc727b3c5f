/*
 * Holds the five edges of a cell border (top, left, bottom, right and one diagonal) plus two
 * diagonal-direction flags, and paints the four straight edges onto a DC. As a ShareableSetElement
 * it is copied through sharedNewInstance and sharedCopy, and compared by equals and hashCode over
 * the same seven fields. draw chooses which edges to paint; drawHorizontal and drawVertical each
 * call drawSetup to load the fill pattern and colors into the DC, then fill rectangles sized in
 * pixels per point, lengthening an edge's ends when the neighbouring edge is wide. RWBorderImpl
 * exposes the same getters and setters and writes straight through to its enclosing Border.
 */
package com.f1j.ss.styles;

import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.Helpers;
import com.f1j.util.CloneableShareableConst;
import com.f1j.util.CopyInfo;
import com.f1j.util.RWBase;
import com.f1j.util.ShareableSetElement;

import java.io.Serializable;

public class Border extends ShareableSetElement<Border>
									implements Serializable, CloneableShareableConst<Border, Border> {
	/**
	 * Each side starts as SingleBorder.EMPTY_BORDER, so a new Border paints nothing and
	 * isAnythingToDraw returns false.
	 */
	private SingleBorder m_bottom = SingleBorder.EMPTY_BORDER;
	private SingleBorder m_left = SingleBorder.EMPTY_BORDER;
	private SingleBorder m_right = SingleBorder.EMPTY_BORDER;
	private SingleBorder m_top = SingleBorder.EMPTY_BORDER;
	private SingleBorder m_diagonal = SingleBorder.EMPTY_BORDER;
	/**
	 * Diagonal direction flags; they count in equals and hashCode, but draw paints no diagonal.
	 */
	private boolean m_diagonalUp;
	private boolean m_diagonalDown;
		
	public Border() {
	}

	/**
	 * Copy constructor reached through sharedNewInstance; it passes the source only to the
	 * superclass and copies no side itself, sharedCopy is what copies them.
	 */
	protected Border(Border osrc, CopyInfo copyInfo) {
		super(osrc, copyInfo);
	}

	@Override
	protected Border sharedNewInstance(CopyInfo copyInfo) {
		return new Border(this, copyInfo);
	}

	@Override
	protected void sharedCopy(Border src, CopyInfo copyInfo) {
		// Copies SingleBorder references, not new instances, so source and copy point at the same
		// edge objects; the superclass copy runs last.
		m_left = src.m_left;
		m_top = src.m_top;
		m_right = src.m_right;
		m_bottom = src.m_bottom;
		m_diagonal = src.m_diagonal;
		m_diagonalUp = src.m_diagonalUp;
		m_diagonalDown = src.m_diagonalDown;
		super.sharedCopy(src, copyInfo);
	}

	@Override
	public boolean equals(Border other, CopyInfo ignored) {
		// The CopyInfo argument is not read; two borders are equal only when all five sides and
		// both flags match.
		return m_top.equals(other.m_top) &&
		m_left.equals(other.m_left)	&&
		m_bottom.equals(other.m_bottom) &&
		m_right.equals(other.m_right) &&
		m_diagonal.equals(other.m_diagonal) &&
		m_diagonalUp == other.m_diagonalUp &&
		m_diagonalDown == other.m_diagonalDown;
	}

	@Override
	public int hashCode() {
		// XOR of the five side hashes plus the integer form of each diagonal flag, over the same
		// fields as equals so equal borders hash alike; because XOR ignores order, swapping two
		// sides leaves the hash unchanged.
		return
			(m_top.hashCode() ^
			m_left.hashCode() ^
			m_bottom.hashCode() ^
			m_right.hashCode() ^
			m_diagonal.hashCode()) + Helpers.getInteger(m_diagonalUp) + Helpers.getInteger(m_diagonalDown);
	}

	public void setTop(SingleBorder top) {
		m_top = top;
	}

	public void setLeft(SingleBorder left) {
		m_left = left;
	}
	
	public void setBottom(SingleBorder bottom) {
		m_bottom = bottom;
	}
	
	public void setRight(SingleBorder right) {
		m_right = right;
	}

	public void setDiagonal(SingleBorder diag) {
		m_diagonal = diag;
	}

	public SingleBorder getBottom() {
		return m_bottom;
	}

	public SingleBorder getLeft() {
		return m_left;
	}

	public SingleBorder getRight() {
		return m_right;
	}

	public SingleBorder getTop() {
		return m_top;
	}

	public SingleBorder getDiagonal() {
		return m_diagonal;
	}

	public boolean isDiagonalUp() {
		return m_diagonalUp;
	}

	public void setDiagonalUp(boolean diagonalUp) {
		m_diagonalUp = diagonalUp;
	}

	public boolean isDiagonalDown() {
		return m_diagonalDown;
	}

	public void setDiagonalDown(boolean diagonalDown) {
		m_diagonalDown = diagonalDown;
	}

	/**
	 * Paints top, left, right, bottom in that order; left and right depend on the caller's flags
	 * as well as their style, top and bottom only on their style.
	 */
	public void draw(DC dc, int x1, int y1, int x2, int y2, boolean hasLeftBorder, boolean hasRightBorder) {
		// Shifts the start corner one pixel up and left; x2 and y2 are used unchanged for the
		// right and bottom edges.
		x1--; y1--;
		
		if (!m_top.isEmptyBorder()) drawHorizontal(dc, true, y1, x1, x2, m_top);
		if (hasLeftBorder && !m_left.isEmptyBorder()) drawVertical(dc, true, x1, y1, y2, m_left);
		if (hasRightBorder && !m_right.isEmptyBorder()) drawVertical(dc, false, x2, y1, y2, m_right);
		if (!m_bottom.isEmptyBorder()) drawHorizontal(dc, false, y2, x1, x2, m_bottom);
		
	}

	public void drawHorizontal(DC dc, boolean top, int locY, int lowX, int highX, SingleBorder sb) {
		drawSetup(dc, sb, false);
	
		int ppp_x = dc.getPixelsPerPointX(); 
		int ppp_y = dc.getPixelsPerPointY();
		int x1 = lowX;
		int x2 = highX;
		int width = x2-x1+ppp_x;
		// Example with ppp_x 2, a half point of 1 pixel, lowX 10 and highX 20: width is 20-10+2 =
		// 12 and startX is 10-2+1+(2-1)/2 = 9, the integer division dropping the half pixel.
		int startX = x1-ppp_x+1+(ppp_x-dc.getPixelsPerHalfPointX())/2;
		int startY = locY-ppp_y+1+(ppp_y-dc.getPixelsPerHalfPointY())/2;
		
		switch (sb.getStyle()) {
			case NONE:
			break;
			case HAIR:
			 	// One pixel row from startX up to highX, independent of the point size.
			 	dc.patCopy(startX, startY, x2-startX, 1);
				break;
			case DOTTED:
			case DASHED:
			case DASH_DOT:
			case DASH_DOT_DOT:
			case SLANTED_DASH_DOT:
			case THIN:
				dc.patCopy(startX, startY, width, ppp_y);
				break;
			case MEDIUM_DASHED:
			case MEDIUM_DASH_DOT:
			case MEDIUM_DASH_DOT_DOT:
			case MEDIUM: {
				// A MEDIUM edge is stretched one point left when the left side is also MEDIUM; the
				// right end is not extended. It is two points tall, starting one point above
				// startY.
				int dxl = m_left.getStyle() == BorderStyleImpl.MEDIUM ? ppp_x : 0;

				dc.patCopy(startX-dxl, startY-ppp_y, width+dxl, 2*ppp_y);
				break;
			}
			case THICK: {
				// THICK is three points tall and grows by one point at each end whose neighbouring
				// side isWide.
				int dxl = isWide(m_left.getStyle())?ppp_x:0;
				int dxr = isWide(m_right.getStyle())?ppp_x:0;

				dc.patCopy(startX-dxl, startY-ppp_y, width+dxl+dxr, 3*ppp_y);
				break;
			}
			case DOUBLE: {
				int dxl = isWide(m_left.getStyle())?dc.getPixelsPerPointX():0;
				int dxr = isWide(m_right.getStyle())?dc.getPixelsPerPointX():0;
				// Two one-point lines one point either side of startY; dy flips sign for a bottom
				// edge so the first, full-length line is always the outer one and the second,
				// shortened by dxl and dxr, the inner one.
				int dy = top?ppp_y:-ppp_y;

				dc.patCopy(startX-dxl, startY-dy, width+dxl+dxr, ppp_y);
				dc.patCopy(startX+dxl, startY+dy, width-dxl-dxr, ppp_y);
				// Paints the row between the two lines in the window color so the gap shows blank
				// rather than whatever lay beneath.
				dc.fillWithColor(startX, startY, width, ppp_y, UIColor.window);
				break;
			}
		}
	}

	/**
	 * Loads the pattern id, the edge color and the window background into the DC ahead of every
	 * patCopy; without it the rectangles would use whatever fill was set last. Styles not listed
	 * keep the solid fill, and the directional styles pick one of two ids by the vertical flag.
	 */
	public void drawSetup(DC dc, SingleBorder sb, boolean vertical) {
		// Fill pattern id passed to the DC; 1 is a solid fill.
		int kind = 1;
		ColorImpl pc = sb.getColor();
		ColorImpl bc = UIColor.window;

		switch (sb.getStyle()) {
			case DASHED:	
			case MEDIUM_DASHED:
				kind = vertical?5:6;
				break;
			case DOTTED:
				kind = vertical?31:30;
				break;
			case SLANTED_DASH_DOT:
				kind = vertical?34:35;
				break;
			case HAIR:
				// Hair lines get the solid fill above 120 logical pixels on x, and pattern 2 at or
				// below it.
				kind = dc.getLogPixelsX() > 120?1:2;
				break;
		}
		dc.setFill(kind, pc, bc);
	}

	public void drawVertical(DC dc, boolean left, int locX, int lowY, int highY, SingleBorder sb) {
		drawSetup(dc, sb, true);

		int ppp_x = dc.getPixelsPerPointX(), ppp_y = dc.getPixelsPerPointY();
		int y1 = lowY, y2 = highY;
		// Unlike drawHorizontal, the length adds one pixel rather than one point.
		int height = y2-y1+1;
		int startX = locX-ppp_x+1+(ppp_x-dc.getPixelsPerHalfPointX())/2;
		int startY = y1-ppp_y+1+(ppp_y-dc.getPixelsPerHalfPointY())/2;
	
		switch (sb.getStyle()) {
			case NONE:
				break;
			case MEDIUM_DASHED:
			case MEDIUM_DASH_DOT:
			case MEDIUM_DASH_DOT_DOT:
			case MEDIUM : {
				// MEDIUM vertical edges are two points wide, starting one point left of startX,
				// and one point taller than the span, with no check of neighbours.
				dc.patCopy(startX-ppp_x, startY-ppp_y, 2*ppp_x, height+ppp_y);
				break;
			}
			case HAIR : {
				// One pixel wide, running from startY down to highY.
				dc.patCopy(startX, startY, 1, y2-startY);
				break;
			}
			case DOTTED:
			case DASHED:
			case DASH_DOT:
			case DASH_DOT_DOT:
			case SLANTED_DASH_DOT:
			case THIN: {
				dc.patCopy(startX, startY, ppp_x, height);
				break;
			}
			case THICK: {
				// dyb follows the top side and dyt the bottom; a wide neighbour lengthens the
				// THICK line by one point at that end, with startY moved up by dyb to match.
				int dyb = isWide(m_top.getStyle())?ppp_y:0;
				int dyt = isWide(m_bottom.getStyle())?ppp_y:0;

				dc.patCopy(startX-ppp_x, startY-dyb, 3*ppp_x, height+dyb+dyt);
				break;
			}
			case DOUBLE: {
				int dyb = isWide(m_top.getStyle())?ppp_y:0;
				int dyt = isWide(m_bottom.getStyle())?ppp_y:0;
				// dx flips for a right edge so the first, full-length line is outer and the
				// second, starting dyb lower and shortened by dyb and dyt, inner; fillWithColor
				// then blanks the column between them.
				int dx = left?ppp_x:-ppp_x;

				dc.patCopy(startX-dx, startY-dyb, ppp_x, height+dyb+dyt);
				dc.patCopy(startX+dx, startY+dyb, ppp_x, height-dyb-dyt);
				dc.fillWithColor(startX, startY, ppp_x, height, UIColor.window);
				break;
			}
		}
	}

	/**
	 * True when any of the five sides, diagonal included, is non-empty; the diagonal flags are not
	 * checked.
	 */
	public boolean isAnythingToDraw() {
		return
			!m_top.isEmptyBorder() ||
			!m_left.isEmptyBorder() ||
			!m_right.isEmptyBorder() ||
			!	m_bottom.isEmptyBorder() ||
			!m_diagonal.isEmptyBorder();
	}

	/**
	 * Wraps each style and color pair in a new SingleBorder and hands them to the other set; note
	 * the order left, top, right, bottom, diagonal.
	 */
	public void set(BorderStyleImpl left,
			BorderStyleImpl top,
			BorderStyleImpl right,
			BorderStyleImpl bottom,
			BorderStyleImpl diagonal,
			ColorImpl leftColor,
			ColorImpl topColor,
			ColorImpl rightColor,
			ColorImpl bottomColor,
			ColorImpl diagonalColor,
			boolean diagonalUp,
			boolean diagonalDown) {
		set(new SingleBorder(left, leftColor),
				new SingleBorder(top, topColor),
				new SingleBorder(right, rightColor),
				new SingleBorder(bottom, bottomColor),
				new SingleBorder(diagonal, diagonalColor),
				diagonalUp,
				diagonalDown);
	}

	public void set(SingleBorder left,
			SingleBorder top,
			SingleBorder right,
			SingleBorder bottom,
			SingleBorder diagonal,
			boolean diagonalUp,
			boolean diagonalDown) {
		m_left = left;
		m_top = top;
		m_right = right;
		m_bottom = bottom;
		m_diagonal = diagonal;
		m_diagonalUp = diagonalUp;
		m_diagonalDown = diagonalDown;
	}
	
	/**
	 * Wide neighbours make drawHorizontal and drawVertical lengthen THICK and DOUBLE lines by one
	 * point at that end.
	 */
	public static boolean isWide(BorderStyleImpl style) {
		return (style == BorderStyleImpl.THICK || style == BorderStyleImpl.DOUBLE);
	}
	
	/**
	 * Returns a new wrapper on each call; every write through it changes this Border directly.
	 */
	public RWBorder getRWBorder(RWBase base) {
		return new RWBorderImpl(base);
	}

	/**
	 * Works only for wrappers made by getRWBorder; any other RWBorder makes the cast throw
	 * ClassCastException.
	 */
	public static Border fromRWBorder(RWBorder border) {
		return ((RWBorderImpl)border).getBorder();
	}	
	
	/**
	 * An inner class, so each wrapper stays bound to the Border that made it; getBorder lets
	 * fromRWBorder recover that Border.
	 */
	private class RWBorderImpl extends RWBase implements RWBorder {
		RWBorderImpl(RWBase base) {
			super(base);
		}
		
		private Border getBorder() {
			return Border.this;
		}
		
		public int getIndex() {
			return Border.this.getIndexerIndex();
		}

		public SingleBorder getBottom() {
			return Border.this.getBottom();
		}
		
		public void setBottom(SingleBorder bottom) {
			Border.this.setBottom(bottom);
		}

		public SingleBorder getDiagonal() {
			return Border.this.getDiagonal();
		}
		
		public void setDiagonal(SingleBorder diagonal) {
			Border.this.setDiagonal(diagonal);
		}

		public SingleBorder getLeft() {
			return Border.this.getLeft();
		}
		
		public void setLeft(SingleBorder left) {
			Border.this.setLeft(left);
		}

		public SingleBorder getRight() {
			return Border.this.getRight();
		}
		
		public void setRight(SingleBorder right) {
			Border.this.setRight(right);
		}

		public SingleBorder getTop() {
			return Border.this.getTop();
		}
		
		public void setTop(SingleBorder top) {
			Border.this.setTop(top);
		}
	
		public boolean isDiagonalDown() {
			return Border.this.isDiagonalDown();
		}
		
		public void setDiagonalDown(boolean diagonalDown) {
			Border.this.setDiagonalDown(diagonalDown);
		}

		public boolean isDiagonalUp() {
			return Border.this.isDiagonalUp();
		}
		
		public void setDiagonalUp(boolean diagonalUp) {
			Border.this.setDiagonalUp(diagonalUp);
		}
	}
}
