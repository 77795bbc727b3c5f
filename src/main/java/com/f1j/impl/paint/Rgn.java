package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * <b>For internal implementation use only.</b><p>
 * 
 * Rgn defines an area of a drawing surface.  It was inspired by the Win32 API HRGN regions.
 * @see com.f1j.impl.paint.Rect
 */
public class Rgn extends Obj
{
	/**
	 * Holds m_nRects rectangles sorted into horizontal bands from top to bottom. A band is a run
	 * of rects sharing one top and bottom, ordered left to right without overlapping. Slots past
	 * m_nRects keep their Rect objects for reuse.
	 */
	private Rect[] m_rects = new Rect[1];
	private int m_nRects;

	/**
	 * Scratch objects shared by every instance. m_intersectRect and m_intersectRgn are only
	 * touched while holding the lock on m_intersectRgn, and m_xorRgn only under its own lock.
	 */
	private static final Rect m_intersectRect = new Rect();
	private static final Rgn m_intersectRgn = new Rgn();
	private static final Rgn m_xorRgn = new Rgn();

	/** region is composed of many rectangles */
	public static final int eComplexRegion = 0;
	/** error */
	public static final int eError = 1;
	/** region is empty */
	public static final int eNullRegion = 2;
	/** region is a simple one rectangle region */
	public static final int eSimpleRegion = 3;

	public Rgn()
	{
		m_rects[0] = new Rect();
	}

	// for Mutable interface
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new Rgn();
	}

	/**
	 * Add another region by adding each of its rectangles to this region.
	 *
	 * @param region The region to merge with this region.
	 */
	public void add(Rgn region)
	{
		for (int i = 0; i < region.m_nRects; i++)
		{
			Rect r = region.m_rects[i];
			add(r.left, r.top, r.right, r.bottom, false);
		}
		this.coallesce();
	}

	/**
	 * Combines rect into the region.
	 *
	 * @param left x-coordinate of left most point of new rect
	 * @param top y-coordinate of top most point of new rect
	 * @param right x-coordinate of the right plus 1 (l ... r-1)
	 * @param bottom y-coordinate of the bottom plus 1 (l .. b-1)
	 */
	public void add(int left, int top, int right, int bottom)
	{
		add(left, top, right, bottom, true);
	}

	/**
	 * Combines rect into the region.
	 *
	 * @param r rectangle to be added.
	 */
	public void add(Rect r)
	{
		add(r.left, r.top, r.right, r.bottom, true);
	}

	/**
	 * Keeps the Rect objects in the array for reuse.
	 */
	public void clear()
	{
		m_nRects = 0;
	}

	public void copy(Const src, CopyInfo copyInfo)
	{
		// Throws ClassCastException unless src is a Rgn.
		copy((Rgn) src);
	}

	/**
	 * Copies the contents of another region into this region.
	 *
	 * @param rgn Region from which to copy.
	 */
	public void copy(Rgn rgn)
	{
		// setSize only grows the array, so this region's own Rect objects are filled by value and
		// never shared with rgn.
		setSize(rgn.m_nRects);

		int index = rgn.m_nRects;
		while (index-- > 0)
			m_rects[index].copy(rgn.m_rects[index]);
	}

	/**
	 * Return the number of rectangles in this region.
	 */
	public int getNrRects()
	{
		return m_nRects;
	}

	/**
	 * Gets the rectangle at the specified index.
	 *
	 * @param index Index of rectangle to get.
	 * @return The requested rectangle.
	 */
	public Rect getRect(int index)
	{
		return m_rects[index];
	}

	/**
	 * Return the smallest rectangle that covers the region.
	 * @param r filled in with the values of the covering rectangle
	 * @return eComplexRegion, eNullRegion, or eSimpleRegion
	 */
	public int getRgnBox(Rect r)
	{
		if (m_nRects == 0)
		{
			r.set(0, 0, 0, 0);
		}
		else
		{
			r.copy(m_rects[0]); // initialize
			// Bands are sorted top to bottom, so the first rect has the least top and the last has
			// the greatest bottom. Only left and right need the scan.
			r.bottom = m_rects[m_nRects - 1].bottom; // saves going through loop just to check

			for (int i = 1; i < m_nRects; i++)
			{
				Rect rect = m_rects[i];
				if (rect.left < r.left)
					r.left = rect.left;
				if (rect.right > r.right)
					r.right = rect.right;
			}
		}
		return getRgnType();
	}

	/**
	 * Get the type of this region.
	 * @return eComplexRegion, eNullRegion, or eSimpleRegion
	 */
	public int getRgnType()
	{
		return (m_nRects == 1) ? eSimpleRegion :
					(m_nRects > 1)  ? eComplexRegion :
                    			eNullRegion;
	}

	/**
	 * @param r rectangle to be intersected with this region.
	 */
	public void intersect(Rect r)
	{
		intersect(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * return the intersection of this region with another
	 * @param region region to intersect this one with.
	 */
	public void intersect(Rgn region)
	{
		// Intersecting with an empty region empties this one.
		if (region.m_nRects == 0)
		{
			setSize(0);
		}
		else
		{
			// The shared scratch region makes this block serialize intersections across all
			// regions.
			synchronized (m_intersectRgn)
			{
				m_intersectRgn.setSize(0);

				int thisIndex = 0;
			    int regionIndex;

				// Rects are in band order, so these two values bound the other region vertically.
				int regionTop = region.m_rects[0].top; // Save for later
				int regionBottom = region.m_rects[region.m_nRects - 1].bottom;

				/* Skip any rectangles that lie wholly above the region. */
				for (; thisIndex < m_nRects && m_rects[thisIndex].bottom <= regionTop; thisIndex++)
					;

				// Stops at the first rect starting at or below the other region's bottom, since
				// later ones start lower still.
				rectLoop:
				for (; thisIndex < m_nRects && m_rects[thisIndex].top < regionBottom; thisIndex++)
				{
					Rect rect2 = null;
					Rect firstRect = null;
					int rectCount = 0;
					m_intersectRect.copy(m_rects[thisIndex]);

					regionIndex = 0;
					while ((regionIndex < region.m_nRects)
							&& ((rect2 = region.m_rects[regionIndex]).top < m_intersectRect.bottom))
					{
						/*
						 * Rect2 could intersect this rectangle.
						 */
						if ((rect2.bottom > m_intersectRect.top) // intersects this rect
								&& (rect2.left  < m_intersectRect.right)
								&& (rect2.right > m_intersectRect.left))
						{
							// Rects of one region never overlap, so if one covers this rect no
							// other can add to it, and the whole rect is kept.
							if (rect2.contains(m_intersectRect)) // covers this rectangle
							{
								// if rect2 fully covers this rect then the intersection is this rect
								m_intersectRgn.append(m_intersectRect);
								continue rectLoop;
							}

							// some part of this rectangle lies inside rect2 so we have to intersect
							// one or more rectangles
							if (rectCount == 0)
								firstRect = rect2;

							rectCount++;
						}

						regionIndex++;
					}

					// m_intersectRect is a copy, so clipping it leaves this region's rects
					// untouched until the final copy.
					if (rectCount <= 1)
					{
						// the most common case they only have to clip one rectangle
						if (rectCount == 1 && m_intersectRect.intersect(firstRect))
							m_intersectRgn.append(m_intersectRect);
					}
					else
					{
						// here we have to add multiple rectangles by intersecting
						// with each rectangle of the other region
						for (int j = 0; j < region.m_nRects; j++)
						{
							// Each pass starts again from the original rect and the j-th rect, not
							// from the previous result.
							if (m_intersectRect.intersect(m_rects[thisIndex], region.m_rects[j]))
								m_intersectRgn.append(m_intersectRect);
						}
					}
				}

				// Results collect in the scratch region because appending into this one would
				// disturb the rects still being read.
				copy(m_intersectRgn);
			}
		}
		coallesce();
	}

	/**
	 * Intersects this region with a bounding rectangle.
	 *
	 * @param left x-coordinate of left most point of new rect
	 * @param top y-coordinate of top most point of new rect
	 * @param right x-coordinate of the right plus 1 (l ... r-1)
	 * @param bottom y-coordinate of the bottom plus 1 (l .. b-1)
	 */
	public void intersect(int left, int top, int right, int bottom)
	{
		int destIndex = 0;

		// An empty or inverted clip rectangle leaves destIndex at 0 and so empties the region.
		if (left < right && top < bottom)
		{
			for (int srcIndex = 0; srcIndex < m_nRects; srcIndex++)
			{
				Rect rect = m_rects[srcIndex];
				if (rect.intersect(left, top, right, bottom))
				{
					// Survivors are compacted forward by value, so each slot keeps its own Rect
					// object.
					if (destIndex < srcIndex)
					    m_rects[destIndex].copy(rect);
					destIndex++;
				}
			}
		}
		m_nRects = destIndex;
		this.coallesce();
	}

	/**
	 * return true if the region is empty
	 */
	public boolean isEmpty()
	{
		return m_nRects == 0;
	}

	/**
	 * move the region by the given amounts
	 * @param xDel amount to move along x-axis
	 * @param yDel amount to move along y-axis
	 */
	public void offset(int xDel, int yDel)
	{
		for (int i = 0; i < m_nRects; i++)
			m_rects[i].offset(xDel, yDel);
	}

	/**
	 * Return true if a rectangle overlaps any part of this region.
	 *
	 * @param left x-coordinate of left most point of new rect.
	 * @param top y-coordinate of top most point of new rect.
	 * @param right x-coordinate of the right plus 1 (l ... r-1).
	 * @param bottom y-coordinate of the bottom plus 1 (l .. b-1).
	 */
	public boolean overlaps(int left, int top, int right, int bottom)
	{
		for (int i = 0; i < m_nRects; i++)
			if (m_rects[i].overlaps(left, top, right, bottom))
				return true;

		return false;
	}

	/**
	 * Returns true if the region intersects the given rectangle.
	 *
	 * @param left x-coordinate of left most point of new rect.
	 * @param top y-coordinate of top most point of new rect.
	 * @param right x-coordinate of the right plus 1 (l ... r-1).
	 * @param bottom y-coordinate of the bottom plus 1 (l .. b-1).
	 */
	public boolean intersects(int left, int top, int right, int bottom)
	{
		for (int i = 0; i < m_nRects; i++)
			if (m_rects[i].intersects(left, top, right, bottom))
				return true;

		return false;
	}

	/**
	 * set rectangle region to the rect given
	 * @param r rectangle to create rgn from, copies data, does not save r.
	 */
	public void setRectRgn(Rect r)
	{
		// An empty or inverted rectangle gives an empty region rather than a one-rect region.
		if (r.left < r.right && r.top < r.bottom)
		{
			setSize(1);
			m_rects[0].copy(r);
		}
		else
			setSize(0);
	}

	/**
	 * Set the rectangle.
	 *
	 * @param left The leftmost edge of the rectangle.
	 * @param top The topmost edge of the rectangle.
	 * @param right The rightmost edge of the rectangle.
	 * @param bottom The bottommost edge of the rectangle.
	 */
	public void setRectRgn(int left, int top, int right, int bottom)
	{
		if (left < right && top < bottom)
		{
			setSize(1);
			m_rects[0].set(left, top, right, bottom);
		}
		else
			setSize(0);
	}

	/**
	 * Subtract the rectangle given from this region.
	 *
	 * @param left x-coordinate of left most point of new rect
	 * @param top y-coordinate of top most point of new rect
	 * @param right x-coordinate of the right plus 1 (l ... r-1)
	 * @param bottom y-coordinate of the bottom plus 1 (l .. b-1)
	 */
	public void subtract(int left, int top, int right, int bottom)
	{
		subtract(left, top, right, bottom, true);
	}

	/**
	 * Subtracts the other region from this region.
	 *
	 * @param rgn Region from which to subtract.
	 */
	public void subtract(Rgn rgn)
	{
		for (int i = 0; i < rgn.m_nRects; i++)
		{
			Rect r = rgn.m_rects[i];
			subtract(r.left, r.top, r.right, r.bottom, false);
		}
	    this.coallesce();
	}

	/**
	 * Subtract the rectangle given from this region.
	 *
	 * @param r rectangle to remove from this region.
	 */
	public void subtract(Rect r)
	{
		subtract(r.left, r.top, r.right, r.bottom, true);
	}


	public String toString()
	{
		// IndirectValue lets the anonymous block set the result, since the block can only read
		// final locals. The rect list is added only when assertions are enabled; otherwise this
		// returns super.toString().
		final IndirectValue result = new IndirectValue(super.toString());

		assert new Debug.AssertBlock()
		{
			protected void run()
			{
				String tempstr = "Rgn - " + m_nRects + " rectangles";

				for (int i = 0; i < m_nRects; i++)
		            tempstr += "\n    " + i + ": " + m_rects[i].toString();

				result.set(result.get() + tempstr);
			}
		}.result();
		return (String) result.get();
	}

	/**
	 * Checks, when assertions are enabled, that the region is correctly coallesced:
	 * no two rectangles of a band overlap or touch, no bands overlap and no rectangle
	 * is empty. Always returns true so that it can be used inside an assert.
	 * @see #coallesce
	 */
	public boolean verifyCoallesce()
	{
		assert new Debug.AssertBlock()
		{
			protected void run()
			{
		boolean horzOverlap = false;
				boolean vertOverlap = false;
				boolean adjacentRects = false;
				boolean emptyRect = false;

		Rect rect;
				for (int curRect = 0; curRect < m_nRects; )
		        {
					// get first rectangle from each horizontal band
					int rectLimit = 1;
					rect = m_rects[curRect];

					while (curRect + rectLimit < m_nRects)
		            {
						if (rect.top != m_rects[curRect + rectLimit].top)
				break;

						if (rect.bottom != m_rects[curRect + rectLimit].bottom)
				break;

						int lastRect = curRect + rectLimit;
						// Touching rects in one band should already have been merged by add.
						if (m_rects[lastRect - 1].right == m_rects[lastRect].left)
			adjacentRects = true; // adjacent rectangles
                		else if (m_rects[lastRect - 1].right > m_rects[lastRect].left)
			horzOverlap = true; // 2 rects in same band overlap
			            rectLimit++;
					}

					// The next band must start at or below this band's bottom.
					if ((curRect + rectLimit < m_nRects)
							&& (rect.bottom > m_rects[curRect + rectLimit].top))
					{
						vertOverlap = true;
		            }
		            curRect += rectLimit;
		        }

		        for (int curRect = 0; curRect < m_nRects; curRect++)
		        {
					if (m_rects[curRect].isEmpty()) // sanity check on rectangles, should not occur
		                emptyRect = true;
				}
		        assert !(horzOverlap | vertOverlap | adjacentRects | emptyRect);
				}
			}.result();

		return true;
	}

	/**
	 * Compute the exclusive OR of this region with another.
	 *
	 * @param rgn Another region.
	 */
	public void xor(Rgn rgn)
	{
		// Computes (this union rgn) minus (this intersect rgn). The intersection is taken on a
		// copy before add changes this region. This locks m_xorRgn first and then, inside
		// intersect, m_intersectRgn.
		synchronized (m_xorRgn)
		{
			m_xorRgn.copy(this);

			m_xorRgn.intersect(rgn);
			this.add(rgn);
			this.subtract(m_xorRgn);
		}
	}

	/**
	 * Sets the size of this region to the given number of rectangles.
	 *
	 * @param size New size of this region.
	 */
    private void setSize(int size)
	{
		int oldSize = m_rects.length;
		// Never shrinks the array, and new slots get fresh Rects so every slot below length is
		// non-null. For example, length 4 and size 6 fills slots 4 and 5.
		if (size > oldSize)
		{
			Rect[] rec = new Rect[size];
			System.arraycopy(m_rects, 0, rec, 0, oldSize);
			while (oldSize < size)
			    rec[oldSize++] = new Rect();
			m_rects = rec;
		}
		m_nRects = size;
	}

	/**
	 * append a rectangle to the end of this region;
	 * if the rectangle lies above the bottom of the last band without belonging
	 * to that band, an add operation is done instead.
	 * @param r rectangle to add to this region
	 */
	private void append(Rect r)
	{
		assert !r.isEmpty();

		if (m_nRects > 0)
		{
	    	Rect rect = m_rects[ m_nRects - 1];
			// A rect starting above the last band's bottom but not matching that band would break
			// the band order, so it goes through the general add.
			if ((rect.bottom > r.top) && (rect.top != r.top || rect.bottom != r.bottom))
			{
				// not below the region nor in its last band, so it is a simple add operation
				add(r.left, r.top, r.right, r.bottom, false);
				return;
	        }
		}
		setSize(m_nRects + 1);
		m_rects[m_nRects - 1].set(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Merges one rectangle into the bands. For example, region (0,0,10,10) plus (5,5,20,20) first
	 * splits the band at 5 into (0,0,10,5) and (0,5,10,10). It then widens the second to
	 * (0,5,20,10) and appends the remainder (5,10,20,20) on a second pass. With doCoallesce false
	 * the caller must coallesce afterwards.
	 */
	protected void add(int left, int top, int right, int bottom, boolean doCoallesce)
	{
		// Empty or inverted rectangles add nothing.
		if (left >= right || top >= bottom)
			return;

		int savedBottom = 0;
		int savedTop = 0;

		boolean doSaved = false;
		int k = 0;
		bandLoop:
		while (true)
		{
			if (k == m_nRects)
			{
				// past the last band, the rect goes on the end
				setSize(k + 1);
				m_rects[k].set(left, top, right, bottom);
				break;
			}

			Rect rect = m_rects[k];
			if (rect.bottom <= top)
			{
				k++;
	            continue; // nothing to do yet
			}

			// Bands are sorted, so a band starting at or below bottom means no later band overlaps
			// either.
			if (rect.top >= bottom)
			{
				// looks like we found a place to leave the rect; there is no intersection w/
				// this one or any others.
				insert(left, top, right, bottom, k); // inserts in order
				break; //done
			}

			int curCount = countBandSize(k);

			// The band starts above the new rect. If one of its rects already spans left to right,
			// only the part below the band remains. Otherwise the band is split at top and k moves
			// to the lower half.
			if (rect.top < top)
			{
				// if the new rect is completely inside a rectangle of the band then
				// that part of it is ignored
				for (int i = 0; i < curCount; i++)
			    {
					Rect rect2 = m_rects[k + i];
					if ((rect2.left <= left) && (rect2.right >= right))
					{
						top = rect2.bottom;

						if (top >= bottom)
							break bandLoop; // the whole rect is already covered

						k += curCount;
						continue bandLoop;
					}
				}

				// split the band at the new top
				duplicateBand(k, curCount, top);
				k += curCount;
			}
			else
			{
				// The slice above the band touches no other band, since earlier bands end at or
				// before top.
				if (top < rect.top)
				{
					// above the band, just stick a simple new box in there
					insert(left, top, right, rect.top, k);
					k++;
					top = rect.top;
	            }
			}

			doSaved = false;
			// The band is split or the rect trimmed so band k spans exactly top to bottom, as the
			// assert requires.
			if (m_rects[k].bottom > bottom)
			{
				// split the band at the new bottom
				duplicateBand(k, curCount, bottom);
			}
			else
			{
				if (bottom > m_rects[k].bottom)
				{
					// handle the part inside this band now and the rest on the next pass
					savedBottom = bottom;
					savedTop = m_rects[k].bottom;
					bottom = savedTop;
					doSaved = true;
	            }
			}

			assert m_rects[k].top == top && m_rects[k].bottom == bottom;

			Rect rect2;
			int j = 0;
			while (true)
			{
				// scan the band to find where the rectangle goes
				rect2 = m_rects[k + j];

				// right == left counts as touching, so adjacent rects merge instead of sitting
				// side by side.
				if (rect2.right >= left)
				{
					if (rect2.left > right)
					{
						// completely left of this rect
						insert(left, top, right, bottom, k + j); // inserts in order
						// The band grew by one rect; k++ keeps k += curCount landing on the next
						// band.
						k++;
		            }
		            else
		            {
						if (left < rect2.left)
						    rect2.left = left;

						if (right > rect2.right)
						{
							rect2.right = right;
							// absorb the following rects of the band that now touch this one
							for (; ++j < curCount && m_rects[k + j].left <= rect2.right; j--, curCount--)
	                    	{
					    		if (m_rects[k + j].right > rect2.right)
					        			rect2.right = m_rects[k + j].right;

								delete(k + j);
							}
		                }
		            }
		      		break;
			    }

				if (++j >= curCount)
				{
					// right of every rect in the band
					insert(left, top, right, bottom, k + curCount);
					k++;
					break;
				}
			}

			k += curCount;

			// doSaved means part of the rect lies below this band and needs another pass.
			if (!doSaved)
				break;

			top = savedTop;
	    	bottom = savedBottom;
		}

		if (doCoallesce)
	    	this.coallesce();
	}

	protected void subtract(int left, int top, int right, int bottom, boolean doCoallesce)
	{
		if (left >= right || top >= bottom)
		    return;

		Rect rect;
		// k always indexes the first rect of a band.
		for (int k = 0; k < m_nRects; )
	    {
			rect = m_rects[k];
			int b = rect.bottom;
			int t = rect.top;
			if (t >= bottom)
	            break; // all remaining bands are below
			int curCount = countBandSize(k);

			if (b <= top)
			{
				// just skip over this band, its not of interest
	            k += curCount;
				continue;
	        }

			// split the band at top and bottom before changing it
			boolean isBoxed = false;
		    for (int j = 0; j < curCount; j++)
			{
				rect = m_rects[k + j];
				if (rect.left >= right)
				    break; //stop once past it

				if (rect.right <= left)
					continue;

				// The band is split only once, at the first overlapping rect, so only the rows
				// between top and bottom change. Indexes shift after the split at top, hence the
				// re-fetch.
				if (!isBoxed)
		    	{
					isBoxed = true;
					if (t < top)
					{
						duplicateBand(k, curCount, top);
						k += curCount;
						rect = m_rects[k + j];
            		}

					if (b > bottom)
					{
						duplicateBand(k, curCount, bottom);
					}
					// Later bands start at or below this bottom, so they are not split again at
					// the old top.
					top = rect.bottom;
				}

				// A cut covering the rect's left edge moves that edge to right. A cut strictly
				// inside splits the rect in two, and no other rect in the band can overlap it, so
				// the scan ends.
				if (left <= rect.left)
					rect.left = right;
				else if (right < rect.right)
				{
		    		// the rectangle is split in two
					insert(rect, k + j); //same rectangle but stuffing in a copy for now
					rect = m_rects[k + j];
					rect.right = left;
					rect = m_rects[k + j + 1];
					rect.left = right;
					curCount++;
		            break;
	        	}
	        	else rect.right = left; // just chip a part off

				// j-- re-examines the slot that now holds the next rect.
				if (rect.left >= rect.right)
				{
		    		delete(k + j); // it is empty
					curCount--;
					if (curCount == 0)
			    		break;

			    	j--; // need to recount with a new item
				}
		    }
			k += curCount;
	    }
		if (doCoallesce)
	    	this.coallesce();
	}


	/* Merges vertically adjacent bands that hold identical rectangles.
	 */
	protected void coallesce()
	{
		// Zero or one rect is already coallesced.
		if (m_nRects <= 1)
		{
			assert this.verifyCoallesce();
	    	return; // easy to coallesce nothing
		}

		int k = 0;
		int curCount = countBandSize(k);

		int nextCount;
		int nextBandIndex;
		while (k + curCount < m_nRects)
	    {
			// find next band
			nextBandIndex = k + curCount;
			nextCount = countBandSize(nextBandIndex);
			// Bands merge only when they touch vertically and hold the same columns. For example,
			// (0,0,5,2) and (0,2,5,4) become (0,0,5,4).
			if (curCount == nextCount && m_rects[k].bottom == m_rects[nextBandIndex].top)
			{
				// bands have the same "count" and they are top and bottom adjacent

				int i;
				for (i = 0; i < curCount && m_rects[k + i].left == m_rects[nextBandIndex + i].left
                                     && m_rects[k + i].right == m_rects[nextBandIndex + i].right; i++)
		    	;

                if (i == curCount)
				{
					// coallesce the two bands into one
					for (i--; i >= 0; i--)
						m_rects[k + i].bottom = m_rects[nextBandIndex + i].bottom;

					delete(k + curCount, curCount);
					// k stays put so the merged band is also compared with the band after it. A
					// stack of identical bands collapses into one.
					continue;
		    	}
			}
			k += curCount;
			curCount = nextCount;
	    }
		assert this.verifyCoallesce();
	}

	/*
	 * allocates a new rectangle inserting a new rectangle before the rect at "pos".
	 * @param pos index where the rect should be before hand
	 */
	private void insert(int left, int top, int right, int bottom, int pos)
	{
		assert (left < right && top < bottom);

		setSize(m_nRects + 1);

		// The spare Rect from the end slot is moved to pos and the rest shift down one. When pos
		// is the last index, the new slot is already in place.
		if ((pos + 1) < m_nRects)
		{
			// move end of array down
			Rect rect = m_rects[m_nRects - 1]; // take END rectangle and move down

			System.arraycopy(m_rects, pos, m_rects, pos + 1, m_nRects - pos - 1);
			m_rects[pos] = rect; // insert it
		}

		// set it to the new "inserted" rect
		m_rects[pos].set(left, top, right, bottom);
	}

	// convenience function
	private final void insert(Rect bq, int pos)
	{
		this.insert(bq.left, bq.top, bq.right, bq.bottom, pos);
	}

	/*
	 * Takes rect at pos and moves to end of array and then entire array is copied up enough
	 * to remove old rect (now at end).
	 * @param pos index of rect to removed
	 */
	private void delete(int pos)
	{
		// The removed Rect is parked past m_nRects for reuse, so no object is lost or held twice.
		if (pos + 1 < m_nRects)
		{
			Rect rect = m_rects[pos]; // bring out the rect

			// move the array back up
			System.arraycopy(m_rects, pos + 1, m_rects, pos, m_nRects - pos - 1);
			m_rects[m_nRects - 1] = rect; // reuse the removed rect at the end
		}
		m_nRects--;
	}

	/*
	 * erase a number of rectangles starting with a rect at "pos".
	 * @param pos index of rect to delete
	 * @param count number of rectangles to remove
	 */
	private void delete(int pos, int count)
	{
		if (count == 1)
    		{
			delete(pos);
			return;
		}

		int curPos;
		// basically the erasing is a bulk array copy
		int posRect = pos + count;
		// Copies values instead of moving objects, leaving the removed Rect objects past m_nRects.
		for (curPos = pos; posRect < m_nRects; curPos++, posRect++)
			m_rects[curPos].copy(m_rects[posRect]);

		m_nRects -= count;
    }

	/*
	 * Returns the number of rectangles in the band starting at baseIndex.
	 */
	private int countBandSize(int baseIndex)
	{
		// A band is the run of consecutive rects sharing a top. baseIndex must be below m_nRects,
		// and the result is at least 1.
		int thisLimit = baseIndex + 1;
		for (int thisTop = m_rects[baseIndex].top; thisLimit < m_nRects && thisTop == m_rects[thisLimit].top; thisLimit++)
			;
		return thisLimit - baseIndex;
	}

	// splits the band starting at baseIndex into two bands at newTop
	private void duplicateBand(int baseIndex, int width, int newTop)
	{
		// Grows by width, then moves the spare Rects from the end to just after the band, shifting
		// later bands down. When the band is last they are already there.
		setSize(m_nRects + width);

		// make room for the copy of the band right after it
		if (m_nRects > (baseIndex + width * 2))
		{
			Rect[] rec = new Rect[width];
			System.arraycopy(m_rects, m_nRects - width, rec, 0, width);
			System.arraycopy(m_rects, baseIndex + width, m_rects, baseIndex + width * 2,
							m_nRects - (baseIndex + width * 2));
			System.arraycopy(rec, 0, m_rects, baseIndex + width, width);
		}

		// The upper copy ends at newTop and the lower starts there. For example, a band from 0 to
		// 10 split at 4 gives bands 0-4 and 4-10. newTop must lie strictly inside the band, or one
		// copy is empty.
		for (int w = 0; w < width; w++)
		{
			Rect desRect = m_rects[baseIndex + w];
			Rect srcRect = m_rects[baseIndex + width + w];

			srcRect.copy(desRect);

			srcRect.top = newTop;
			desRect.bottom = newTop;
		}
	}
}
