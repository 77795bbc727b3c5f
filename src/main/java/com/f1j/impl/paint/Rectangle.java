package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

public class Rectangle extends Obj
{
	public int x, y, width, height;
	
	public Rectangle()
	{
		super();
		setBounds(0, 0, 0, 0);
	}
	
	public Rectangle(int x, int y, int width, int height)
	{
		super();
		setBounds(x, y, width, height);
	}
	
	public Rectangle(Rectangle copyCat)
	{
		super();
		setBounds(copyCat);
	}
	
	protected Rectangle(Rectangle src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
	}
	
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new Rectangle(this, copyInfo);
	}	
	
	public void add(Rectangle addMe)
	{
		int newLeft = Math.min(x, addMe.x);
		int newRight = Math.max(x + width, addMe.x + addMe.width);
		int newTop = Math.min(y, addMe.y);
		int newBottom = Math.max(y + height, addMe.y + addMe.height);
		
		x = newLeft;
		y = newTop;
		width = newRight - newLeft;
		height = newBottom - newTop;
	}
	
	public final int bottom()
	{
		return y + height;
	}
	
	public boolean contains(int xPoint, int yPoint)
	{
		return (xPoint >= x &&
			xPoint - x < width &&
			yPoint >= y &&
			yPoint - y < height);
	}
	
	public boolean contains(Rectangle rc)
	{
		return (rc.x >= x &&
			rc.right() <= right() &&
			rc.y >= y &&
			rc.bottom() <= bottom());
	}
	
	public boolean containsMidPointOfRect(Rectangle whoseMidColumn)
	{
		return contains(whoseMidColumn.midX(), whoseMidColumn.midY());
	}
	
	public void copy(Const src, CopyInfo copyInfo)
	{
		copy((Rectangle) src);
	}	
	public void copy(Rectangle src)
	{
		setBounds(src);
	}
	
	public Polygon createPolygon()
	{
		Polygon result = new Polygon();
		result.set(this);
		return result;
	}
	
	public boolean equals(Rectangle otherRect)
	{
		return (x == otherRect.x &&
			y == otherRect.y &&
			width == otherRect.width &&
			height == otherRect.height);
	}
	
	/**
	 * aspectSize is the current size of the cells+TORs, which is a Point
	 * Returns aspect ratio. Changes aspectSize to smallest dimensions 
	 * with same aspect ratio. Same values might be returned.
	 */
	public static int getAspectDimensions(Point aspectSize, int newWidth, int newHeight)
	{
		int cellsTorsWidth = aspectSize.x;
		int cellsTorsHeight = aspectSize.y;
		//We dont want to scale if dimensions havent changed.
		if ((cellsTorsWidth == newWidth) && (cellsTorsHeight == newHeight))
		{
			return 100;
		}
		double aspectPrecise = (double)newWidth / (double)newHeight;
		int idealCellsWidth = (int)((aspectPrecise * cellsTorsHeight) + 0.5);
		if ((idealCellsWidth - 1) == cellsTorsWidth)
		{
			//If rounding pushed the ideal width one past the current width,
			//reduce it by 1.
			idealCellsWidth--;
		}
		
		int idealCellsHeight = (int)((cellsTorsWidth / aspectPrecise) + 0.5);
		if ((idealCellsHeight - 1) == cellsTorsHeight)
		{
			idealCellsHeight--;
		}
		int excessWidth = cellsTorsWidth - idealCellsWidth;
		int excessHeight = cellsTorsHeight - idealCellsHeight;
		double scale = 1.0;
		
		if ((excessWidth >= 0) && ((excessHeight < 0) || (excessWidth <= excessHeight)))
		{
			scale = ((double)idealCellsWidth / (double)newWidth);
			idealCellsHeight = (int)((newHeight * scale) + 0.5);
			//Rounding may give a height larger than the available one;
			//if so, keep the height inside the bounds.
			if (idealCellsHeight > cellsTorsHeight)
			{
				idealCellsHeight = cellsTorsHeight;
				//choose scale based on the height.
				scale = ((double)idealCellsHeight / (double)newHeight);
			}
		}
		else
		{
			scale = (double)idealCellsHeight / newHeight;
			idealCellsWidth = (int)((newWidth * scale) + 0.5);
			if (idealCellsWidth > cellsTorsWidth)
			{
				idealCellsWidth = cellsTorsWidth;
				scale = ((double)idealCellsWidth / (double)newWidth);
			}
		}
		
		aspectSize.x = idealCellsWidth;
		aspectSize.y = idealCellsHeight;
			
		return (int)((scale * 100.0) + 0.5);		
	}
	
	/**
	 * Only the bounds of the Rectangle arguments are considered.
	 * @param rectangle - the other rectangle
	 * @return the distance between the two rectangles in the x direction, or -1 if the boundaries overlap.
	 */
	public int getXDistanceFromRectangle(Rectangle rectangle)
	{
		int result = -1;
		if (rectangle.x > right()) 
		{
			result = rectangle.x - right();
		}
		else if (x > rectangle.right())
		{
			result = x - rectangle.right();
		}
		
		return result;
	}

	/**
	 * @return the distance between the two rectangles in the y direction, or -1 if the boundaries overlap.
	 */
	public int getYDistanceFromRectangle(Rectangle rectangle)
	{
		int result = -1;
		if (rectangle.y > bottom()) 
		{
			result = rectangle.y - bottom();
		}
		else if (y > rectangle.bottom())
		{
			result = y - rectangle.bottom();
		}
		
		return result;
	}
	
	public void grow(int growWidthBy, int  growHeightBy)
	{
		x -= growWidthBy;
		y -= growHeightBy;
		width += (growWidthBy * 2);
		height += (growHeightBy * 2);
	}
	
	public int halfWidth()
	{
		return width / 2;
	}
	
	public int halfHeight()
	{
		return height / 2;
	}
	
	public int quarterWidth()
	{
		return width / 4;
	}
	
	public int quarterHeight()
	{
		return height / 4;
	}
	
	public boolean intersection(Rectangle other)
	{
		int l = Math.max(x, other.x);
		int r = Math.min(right(), other.right());
		int t = Math.max(y, other.y);
		int b = Math.min(bottom(), other.bottom());
		
		//In case the caller wants to check empty space
		setBounds(l, t, r - l, b - t);
		
		return (width > 0 && height > 0);
	}

	public void inset(Rect insets)
	{
		moveX(insets.left);
		moveY(insets.top);
		width -= insets.right;
		height -= insets.bottom;
	}
	
	public boolean intersects(Rectangle intersectMe)
	{
		return intersects(intersectMe.x, intersectMe.y, intersectMe.width, intersectMe.height);
	}
	
	public boolean intersects(int ox, int oy, int ow, int oh)
	{
		return (
			ox + ow > x &&
			oy + oh > y &&
			ox < right() &&
			oy < bottom());
	}
	
	public boolean isEmpty()
	{
		return (width <= 0 || height <= 0);
	}
	
	public final int midX()
	{
		return x + halfWidth();
	}
	
	public final int midY()
	{
		return y + halfHeight();
	}
	
	public void moveX(int moveXBy)
	{
		x += moveXBy;
		width -= moveXBy;
	}
	
	public void moveY(int moveYBy)
	{
		y += moveYBy;
		height -= moveYBy;
	}
	
	/**
	 * The first pixel that is not in the rectangle.
	 */
	public final int right()
	{
		return x + width;
	}
	
	public void set(Rect absoluteRect)
	{
		setBounds(absoluteRect.left, absoluteRect.top, absoluteRect.getWidth(), absoluteRect.getHeight());
	}
	
	public void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}	
	public void setBounds(Rectangle toFillUp)
	{
		setBounds(toFillUp.x, toFillUp.y, toFillUp.width, toFillUp.height);
	}

	public void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public void setSize(int newWidth, int newHeight)
	{
		this.width = newWidth;
		this.height = newHeight;
	}
	
	/**
	 * Setting the top, left, bottom, right changes the width or height.
	 */
	public void setTop(int candidateTop)
	{
		moveY(candidateTop - y);
	}
	
	public void setLeft(int candidateLeft)
	{
		moveX(candidateLeft - x);
	}

	public void setBottom(int candidateBottom)
	{
		height = candidateBottom - y;
	}
	
	public void setRight(int candidateRight)
	{
		width = candidateRight - x;
	}
	
	public void translate(int translateXBy, int translateYBy)
	{
		x += translateXBy;
		y += translateYBy;
	}
	
	public String toString()
	{
		final IndirectValue<String> result = new IndirectValue<>(super.toString());
		assert  new Debug.AssertBlock() { protected void run() 
		{
			result.set(result.get() + "" +
				x + "" + y + "," +
				"width=" + width + "," +
				"height=" + height + "]");
		}}.result();
		return result.get();
	}
	
	public void clear()
	{
		height = 0;
		width = 0;
		y = 0;
		x = 0;
	}
}
