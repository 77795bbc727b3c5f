/*
 * Stores an integer rectangle as its left, top, right and bottom edges and converts to and from
 * the width-based Rectangle and LRect. Point tests treat right and bottom as outside, while
 * rectangle containment accepts matching edges. intersect and union change this object in place;
 * overloads that take a leading rectangle copy it in first.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * Rectangle.
 */
public class Rect extends Obj {

  public int    top;
  public int    left;
  public int    right;
  public int    bottom;

  public Rect() {
  }

  public Rect(Rect rc) {
    left = rc.left;
    top = rc.top;
    right = rc.right;
    bottom = rc.bottom;
  }

  public Rect(Rectangle r) {
    set(r);
  }

  public Rect(int l, int t, int r, int b) {
    left = l;
    top = t;
    right = r;
    bottom = b;
  }
  
  /**
   * Sets no coordinates itself; copy(Const, CopyInfo) casts the source to Rect and fills them.
   */
  protected Rect(Rect src, CopyInfo copyInfo)
  {
    super(src, copyInfo);
  }
  
  public Mutable newInstance(CopyInfo copyInfo)
  {
    return new Rect(this, copyInfo);
  }		

  /**
   * Edges may coincide, so a rectangle equal to this one counts as contained.
   */
  public boolean contains(int l, int t, int r, int b) {
    return
        l >= left && r <= right &&
        t >= top  && b <= bottom;
  }

  public boolean contains(Rect rc) {
    return
        rc.left  >= left  && rc.right  <= right &&
        rc.top   >= top   && rc.bottom <= bottom;
  }

  /**
   * Half-open test: for (0,0,10,10), x of 9 is inside and x of 10 is not.
   */
  public boolean contains(int x, int y) {
    return x >= left && x < right && y >= top && y < bottom;
  }

  public void copy(Rect rc) {
    left = rc.left;
    top = rc.top;
    right = rc.right;
    bottom = rc.bottom;
  }

  public void copy(Rectangle rc) {
    left = rc.x;
    top = rc.y;
    right = rc.right();
    bottom = rc.bottom();
  }
  
  public void copy(Const src, CopyInfo copyInfo)
  {
    copy((Rect) src);
  }	
  
  /**
   * Each edge is narrowed by a plain cast, so a value outside the int range keeps only its low 32
   * bits.
   */
  public void copy(LRect l) {
    left = (int) l.left;
    top = (int) l.top;
    right = (int) l.right;
    bottom = (int) l.bottom;
  }

  /**
   * Unlike copy(LRect), it passes each edge through a max or min against an int limit before the
   * cast.
   */
  public void truncate(LRect l) {
    left = (int) com.f1j.math.Math.max(l.left, (long) Integer.MIN_VALUE);
    top = (int) com.f1j.math.Math.max(l.top, (long) Integer.MIN_VALUE);
    right = (int) com.f1j.math.Math.min(l.right, (long) Integer.MAX_VALUE);
    bottom = (int) com.f1j.math.Math.min(l.bottom, (long) Integer.MAX_VALUE);
  }

  public boolean equals(Rect rc) {
    return
        left == rc.left &&
        top == rc.top &&
        right == rc.right &&
        bottom == rc.bottom;
  }

  public boolean equals(LRect r) {
    return
        left == r.left &&
        top == r.top &&
        right == r.right &&
        bottom == r.bottom;
  }

  public boolean equals(int l, int t, int r, int b) {
    return
        l == left &&
        t == top &&
        r == right &&
        b == bottom;
  }

  public int getHeight() {
    return bottom - top;
  }

  public int getWidth() {
    return right - left;
  }

  public void inflate(int dx, int dy) {
    left -= dx;
    right += dx;
    top -= dy;
    bottom += dy;
  }

  public boolean intersect(Rect r1, int l, int t, int r, int b) {
    copy(r1);
    return intersect(l, t, r, b);
  }

  public boolean intersect(Rect rt) {
    return intersect(rt.left, rt.top, rt.right, rt.bottom);
  }

  public boolean intersect(Rect r1, Rect r2) {
    copy(r1);
    return intersect(r2.left, r2.top, r2.right, r2.bottom);
  }

  /**
   * set this to the region of intersection; return false if it is empty
   */
  public boolean intersect(int l, int t, int r, int b) {
    // Each edge moves inward only, keeping the tighter bound. Example: (0,0,10,10) intersected
    // with (20,0,30,10) sets left to 20 while right stays 10. The crossover check then drops left
    // to 10, so the width is 0 and false is returned.
    if (l > left)
      left = l;
    if (r < right)
      right = r;
    if (t > top)
      top = t;
    if (b < bottom)
      bottom = b;
    // check for crossovers
    if (left > right)
      left = right;
    if (top > bottom)
      top = bottom;
    // return true if a useful (non-empty) intersection
    return left < right && top < bottom;
  }

  /**
   * Same condition as overlaps, so rectangles that only share an edge do not intersect.
   */
  public boolean intersects(int l, int t, int r, int b) {
    return (l < right) && (t < bottom) && (r > left) && (b > top);
  }

  @Override
  public boolean isEmpty() {
    return (left >= right) || (top >= bottom);
  }
  
  /**
   * Differs from isEmpty: (5,5,5,5) is empty but not all zero.
   */
  public boolean isZeroValues() {
    return (left==0 && right==0 && top==0 && bottom==0);
  }
  
  public void offset(int dx, int dy) {
    left += dx;
    right += dx;
    top += dy;
    bottom += dy;
  }

  public boolean overlaps(int l, int t, int r, int b) {
    return l < right && t < bottom && left < r && top < b;
  }

  public boolean ptInRect(Point p) {
    return (p.x >= left) && (p.x < right) &&
        (p.y >= top) && (p.y < bottom);
  }

  public boolean ptInRect(int x, int y) {
    return (x >= left) && (x < right) &&
        (y >= top) && (y < bottom);
  }

  public void set(int l, int t, int r, int b) {
    left = l;
    top = t;
    right = r;
    bottom = b;
  }

  /**
   * Turns width and height into exclusive right and bottom edges: x of 2 with width 3 gives right
   * 5.
   */
  public void set(Rectangle r) {
    left = r.x;
    top = r.y;
    right = r.x + r.width;
    bottom = r.y + r.height;
  }

  @Override
  public String toString() {
	final IndirectValue<String> result = new IndirectValue<>(super.toString());
	// The block runs only when Java assertions are enabled, so the coordinates are added only
	// then. Otherwise the inherited text is returned.
	assert  new Debug.AssertBlock() { protected void run() 
	{
		result.set(result.get() + "(" +
			left + "," + top + ")-(" + right + "," + bottom + ")");
	}}.result();
	return result.get();  
  }

  /**
   * set this to be the union of r1 and the rectangle given
   */
  public void union(Rect r1, int l, int t, int r, int b) {
    copy(r1);
    union(l, t, r, b);
  }

  public void union(Rect rc) {
    union(rc.left, rc.top, rc.right, rc.bottom);
  }

  public void union(Rect r1, Rect r2) {
    copy(r1);
    union(r2.left, r2.top, r2.right, r2.bottom);
  }

  /**
   * Edges only grow outward, and an empty rectangle is not skipped: clear() then union(5,5,10,10)
   * gives (0,0,10,10).
   */
  public void union(int l, int t, int r, int b) {
    if (l < left)
      left = l;
    if (r > right)
      right = r;
    if (t < top)
      top = t;
    if (b > bottom)
      bottom = b;
  }
  
  /**
   * Afterwards both isEmpty and isZeroValues return true.
   */
  public void clear()
  {
		bottom = 0;
		right = 0;
		top = 0;
		left = 0;
  }
}
