/*
 * Adapts a Java2D Graphics2D to the drawing device-context interface for Swing. Fill and outline
 * calls first check the current brush or pen. They then push it onto the Graphics2D through
 * updateBrush or updatePen, which use the adapter's brush and pen caches, and then draw. Text
 * either goes straight to drawChars or, when complex formatting applies, goes through the base
 * class's text-model drawing. init must run before any drawing: it binds the owner component and
 * graphics, the resolution, the group's font cache, the transform and the serif and sans-serif
 * fallback names for the UI locale. setFnt later resolves font names against per-locale name lists
 * kept in a shared static cache, and setXORMode and setPaintMode switch modes as a pair, saving
 * and restoring the brush.
 */
package com.f1j.swing.common;

import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.paint.AbstractBrush;
import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.PreferencesImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.StringArray;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Paint;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

// DC: Device Context

public class DC extends com.f1j.impl.drawing.paint.DC
{
	public void copyArea( int x, int y, int width, int height, int dx, int dy )
	{
		m_g2.copyArea( x, y, width, height, dx, dy );
	}

	/**
	 * Builds a DC over a 1x1 RGB offscreen image, sharing this DC's owner, adapter and group.
	 * Passing true makes the new DC dispose that image's Graphics2D in its own dispose. Returns
	 * null only when createGraphics yields null.
	 */
	public com.f1j.impl.paint.DC createBufferedImageDC()
	{
		DC result = null;

		BufferedImage bi = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB );
		Graphics2D g2 = bi.createGraphics();

		if ( g2 != null )
		{
			result = new DC();
			result.init( m_cmpOwner, g2, m_Adapter, true, m_Adapter.getGroup() );
		}
		return result;
	}

	/**
	 * Base-class state is released first, then the owner is dropped. The Graphics2D is disposed
	 * only when init was told this DC owns it; a borrowed one is left to its caller. A second call
	 * skips the Graphics2D step because m_g2 is already null.
	 */
	public void dispose()
	{
		super.dispose();

		m_cmpOwner = null;

		if ( m_g2 != null )
		{
			if ( m_bDisposeOfGraphics )
			{
				m_g2.dispose();
			}
			m_g2 = null;
		}
	}

	/**
	 * Draws a run of characters with its baseline at y. The rich path is taken only when bit 4 of
	 * m_iFlags is set, m_nFinalRendering is zero and getComplexFormatting reports nonzero
	 * formatting. In that case the run is copied to the scratch buffer and drawn inside a box
	 * whose top is y minus the ascent; for example y=100, ascent 12 and height 15 give top 88 and
	 * bottom 103. Otherwise the text colour is applied and drawChars draws the run directly.
	 */
	public void drawText( char[] text, int offset, int length, int x, int y )
	{
		long effects = 0;
		long formatting;

		// formatting is assigned only after the first two tests pass, so it is read only inside
		// this branch.
		if ( ((m_iFlags & 4) != 0) && m_nFinalRendering == 0 && (formatting = getComplexFormatting( text, offset, length )) != 0 )
		{
			m_cbTmp.init( text, offset, length );
			FontMetrics fm = m_g2.getFontMetrics();
			int top = (y - fm.getAscent());

			m_rectTmp.set( x, top, x + fm.charsWidth( m_cbTmp.getChars(), 0, length ), top + fm.getHeight() );

			drawText( m_cbTmp, m_rectTmp, formatting | 1L | 0x10L | 0x80L );
		}
		else
		{
			updateTextColor();
			m_g2.drawChars( text, offset, length, x, y );
		}
	}

	/**
	 * Makes the same rich-or-plain choice as the unrotated overload, for text turned about (x, y).
	 * On the rich path the angle becomes whole degrees for the text model, e.g. PI/2 gives 90. The
	 * model is then drawn twice, first with 0xa00 added to the flags and then with the plain
	 * flags. On the plain path the transform is saved, translated to (x, y) and rotated, the
	 * unrotated overload draws at the origin, and the saved transform is put back so later drawing
	 * is unaffected.
	 */
	public void drawText( char[] text, int offset, int length, int x, int y, double radians_clockwise )
	{
		long effects = 0;
		long formatting;

		if ( ((m_iFlags & 4) != 0) && m_nFinalRendering == 0 && (formatting = getComplexFormatting( text, offset, length )) != 0 )
		{
			m_cbTmp.init( text, offset, length );
			m_rectTmp.set( x, y, x, y );

			m_tmpModel.setCharBuffer( m_cbTmp );
			m_tmpModel.setOrientationValue( (int) ((180.0D * radians_clockwise) / Math.PI) );

			formatting |= 1L | 0x10L | 0x80L;
			drawText( m_tmpModel, m_rectTmp, 0xa00L | formatting );
			drawText( m_tmpModel, m_rectTmp, formatting );
		}
		else
		{
			AffineTransform af = new AffineTransform( m_g2.getTransform() );
			AffineTransform transform = new AffineTransform();

			transform.setToTranslation( x, y );
			m_g2.transform( transform );
			transform.setToRotation( radians_clockwise );
			m_g2.transform( transform );
			drawText( text, offset, length, 0, 0 );
			m_g2.setTransform( af );
		}
	}

	/**
	 * Does nothing with a hollow brush. The brush cache gets the shape's full box, so any paint
	 * that depends on bounds is built for it. The arc is passed one pixel narrower and shorter
	 * than requested, as in fillOval.
	 */
	public void fillArc( int left, int top, int width, int height, int start_angle_deg, int sweep_angle_deg )
	{
		if ( !m_curBrush.isHollow() )
		{
			updateBrush( left, top, left + width, top + height );
			m_g2.fillArc( left, top, width - 1, height - 1, start_angle_deg, sweep_angle_deg );
		}
	}

	/**
	 * The Arc2D is created on first use and then reused by this method and framePieSlice on every
	 * call. No one-pixel reduction is applied on this double-precision path.
	 */
	public void fillPieSlice( double left, double top, double width, double height, double start_angle_deg, double sweep_angle_deg )
	{
		if ( !m_curBrush.isHollow() )
		{
			if ( m_arc2D == null )
			{
				m_arc2D = new Arc2D.Double();
			}
			updateBrush( left, top, left + width, top + height );
			m_arc2D.setArc( left, top, width, height, start_angle_deg, sweep_angle_deg, Arc2D.PIE );
			m_g2.fill( m_arc2D );
		}
	}

	public void fillOval( int left, int top, int width, int height )
	{
		if ( !m_curBrush.isHollow() )
		{
			updateBrush( left, top, left + width, top + height );
			m_g2.fillOval( left, top, width - 1, height - 1 );
		}
	}

	/**
	 * The brush box is the polygon's bounding rectangle, converted to right and bottom edges.
	 */
	public void fillPolygon( Polygon polygon )
	{
		if ( !m_curBrush.isHollow() )
		{
			Rectangle bounds = polygon.getBounds();

			updateBrush( bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height );
			m_g2.fillPolygon( polygon.xpoints, polygon.ypoints, polygon.npoints );
		}
	}

	/**
	 * Fills nPt points read from x and y starting at offset. A positive offset copies the points
	 * into the scratch arrays and recurses with offset 0, because Graphics2D.fillPolygon reads
	 * from index 0. The scratch arrays are grown to twice nPt when too short, and m_tmpX and
	 * m_tmpY are always allocated together at the same length. With offset 0 one pass finds the
	 * bounding box, e.g. (2,5), (8,1), (4,9) give left 2, top 1, right 8, bottom 9, and that box
	 * sizes the brush.
	 */
	public void fillPolygon( int[] x, int[] y, int offset, int nPt )
	{
		if ( !m_curBrush.isHollow() )
		{
			if ( offset > 0 )
			{
				if ( m_tmpX == null || m_tmpX.length < nPt )
				{
					m_tmpX = new int[nPt * 2];
					m_tmpY = new int[nPt * 2];
				}
				System.arraycopy( x, offset, m_tmpX, 0, nPt );
				System.arraycopy( y, offset, m_tmpY, 0, nPt );
				fillPolygon( m_tmpX, m_tmpY, 0, nPt );
			}
			else
			{
				int left  = x[offset];
				int top   = y[offset];
				int right = left;
				int bottom = top;

				for ( int i = 1 ; i < nPt ; i++ )
				{
					int x_ = x[offset + i];
					int y_ = y[offset + i];

					left = Math.min( left, x_ );
					right = Math.max( right, x_ );
					top = Math.min( top, y_ );
					bottom = Math.max( bottom, y_ );
				}
				updateBrush( left, top, right, bottom );
				m_g2.fillPolygon( x, y, nPt );
			}
		}
	}

	/**
	 * In XOR mode the rectangle is filled even with a hollow brush, using the paint already on the
	 * Graphics2D. Outside XOR mode a hollow brush draws nothing.
	 */
	public void fillRect( int left, int top, int width, int height )
	{
		boolean bFill = !m_curBrush.isHollow();

		if ( bFill )
		{
			updateBrush( left, top, left + width, top + height );
		}
		if ( m_bInXORMode || bFill )
		{
			m_g2.fillRect( left, top, width, height );
		}
	}

	/**
	 * Fills the box between two corners, which may come in either order. A named-texture brush
	 * with at least one positive tile count scales the texture so that cols tiles span the width
	 * and rows tiles span the height. A missing count borrows the other axis's scale, so tiles
	 * keep their aspect, and the count is rounded up to cover the box. Any other brush falls back
	 * to fillRect on the corners put in order.
	 */
	public void fillRect( int left, int top, int right, int bottom, int cols, int rows )
	{
		if ( m_curBrush.isNamedTexture() && (cols > 0 || rows > 0) )
		{
			assert m_curBrush instanceof Brush : "The current brush is not a paint.Brush";
			Brush tex = (Brush) m_curBrush;

			int width = Math.abs( right - left );
			int height = Math.abs( bottom - top );

			int iWidthByTiles = m_iWidthLast;
			int iHeightByTiles = m_iHeightLast;

			// The texture's pixel size and image are kept across calls and reloaded only when the
			// texture name changes; m_iWidthLast and m_iHeightLast hold the size for
			// m_strLastImage.
			if ( m_strLastImage == null || !m_strLastImage.equals( tex.getTextureName() ) )
			{
				// The cast expects the brush cache to return a TexturePaint for a named texture;
				// its image supplies the tile's pixel size.
				TexturePaint paint = (TexturePaint) (getSwingAdapter().getBrushCache().getPaint( this, tex, left, top, right, bottom ));
				BufferedImage bi = paint.getImage();

				m_strLastImage = tex.getTextureName();

				m_iWidthLast = iWidthByTiles = bi.getWidth();
				m_iHeightLast = iHeightByTiles = bi.getHeight();

				Toolkit toolkit = Toolkit.getDefaultToolkit();
				// The image drawn per tile is loaded by the Toolkit from the texture name,
				// separately from the TexturePaint. Toolkit images may load asynchronously, and
				// the owner component is passed as observer when drawing them.
				m_imgLast = toolkit.getImage( tex.getTextureName() );
			}

			// Example: width 200, height 90, a 50x30 texture, cols 2 and rows 0. Then xfactor =
			// 200/(2*50) = 2.0. yfactor starts at 1.0 and then takes 2.0, and rows = ceil(90/60) =
			// 2, so each tile is drawn 100x60.
			double xfactor = (cols > 0) ? (double) width / (cols * iWidthByTiles) : 1.0;
			double yfactor = (rows > 0) ? (double) height / (rows * iHeightByTiles) : 1.0;

			// At most one count is non-positive here, since the branch needs one to be positive,
			// so the borrowed factor always comes from a real count.
			if ( cols <= 0 )
			{
				xfactor = yfactor;
				// Adding 0.99999999999 before truncating rounds up, so a partial tile at the edge
				// is still drawn; 1.5 becomes 2.
				cols = (int) (width / (iWidthByTiles * xfactor) + 0.99999999999D);
			}
			if ( rows <= 0 )
			{
				yfactor = xfactor;
				rows = (int) (height / (iHeightByTiles * yfactor) + 0.99999999999D);
			}

			int w = (int) (iWidthByTiles * xfactor + 0.5D);
			int h = (int) (iHeightByTiles * yfactor + 0.5D);

			// The clip is pushed and then narrowed to the ordered box, so overhanging edge tiles
			// are cut off; restoreClipArea below pops it.
			saveClipArea();

			setClipRect( Math.min( left, right ), Math.min( top, bottom ), width, height );

			int i, x;
			int x0;
			int dx;

			// When the corners run right to left, tiling starts one tile left of left and steps
			// leftward. For example left 200, right 0 and w 100 give tiles at 100 and 0, covering
			// the box; the vertical axis works the same way.
			if ( left > right )
			{
				x0 = left - w;
				dx = -w;
			}
			else
			{
				x0 = left;
				dx = w;
			}
			int y0;
			int dy;

			if ( top > bottom )
			{
				y0 = top - h;
				dy = -h;
			}
			else
			{
				y0 = top;
				dy = h;
			}
			int j, y;
			int y1;

			y1 = y0;
			x = x0;

			// Columns form the outer loop and each one restarts at the first row's y.
			for ( i = 0 ; i < cols ; i++ )
			{
				y = y1;
				for ( j = 0 ; j < rows ; j++ )
				{
					m_g2.drawImage( m_imgLast, x, y, w, h, m_cmpOwner );
					y += dy;
				}
				x += dx;
			}

			restoreClipArea();
		}
		else
		{
			// Fill the rectangle as usual:
			if ( left > right )
			{
				int tmp = left;
				left = right;
				right = tmp;
			}
			if ( top > bottom )
			{
				int tmp = top;
				top = bottom;
				bottom = tmp;
			}
			// Swapping the corners keeps the width and height passed to fillRect non-negative.
			fillRect( left, top, right - left, bottom - top );
		}
	}

	/**
	 * This is the outline counterpart of fillArc. It is skipped for a null pen, and updatePen sets
	 * colour and stroke before drawing.
	 */
	public void frameArc( int left, int top, int width, int height, int start_angle_deg, int sweep_angle_deg )
	{
		if ( !m_curPen.isNull() )
		{
			updatePen();
			m_g2.drawArc( left, top, width - 1, height - 1, start_angle_deg, sweep_angle_deg );
		}
	}

	public void frameOval( int left, int top, int width, int height )
	{
		if ( !m_curPen.isNull() )
		{
			updatePen();
			m_g2.drawOval( left, top, width - 1, height - 1 );
		}
	}

	public void framePieSlice( double left, double top, double width, double height, double start_angle_deg, double sweep_angle_deg )
	{
		if ( !m_curPen.isNull() )
		{
			if ( m_arc2D == null )
			{
				m_arc2D = new Arc2D.Double();
			}
			updatePen();
			m_arc2D.setArc( left, top, width, height, start_angle_deg, sweep_angle_deg, Arc2D.PIE );
			m_g2.draw( m_arc2D );
		}
	}

	/**
	 * An outline needs no bounds for the pen, so the polygon is drawn as given.
	 */
	public void framePolygon( Polygon polygon )
	{
		if ( !m_curPen.isNull() )
		{
			updatePen();
			m_g2.drawPolygon( polygon.xpoints, polygon.ypoints, polygon.npoints );
		}
	}

	/**
	 * updatePen returns the pen width. drawRect covers width+1 by height+1 pixels, so with an odd
	 * width such as 1 or 3 the reduction keeps the outline within the requested size.
	 */
	public void frameRect( int left, int top, int width, int height )
	{
		if ( !m_curPen.isNull() )
		{
			// Shrink the outline by one pixel for odd pen widths
			if ( updatePen() % 2 != 0 )
			{
				width--;
				height--;
			}
			m_g2.drawRect( left, top, width, height );
		}
	}

	/**
	 * Maps the antialiasing hint to 1 for on, 0 for off and 2 for default or unset;
	 * setAntialiasing takes the same codes.
	 */
	public short getAntialiasing()
	{
		Object hint = m_g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
		if ( hint == RenderingHints.VALUE_ANTIALIAS_ON )
		{
			return 1;
		}
		if ( hint == RenderingHints.VALUE_ANTIALIAS_OFF )
		{
			return 0;
		}
		assert hint == null || hint == RenderingHints.VALUE_ANTIALIAS_DEFAULT;

		return 2;
	}

	/**
	 * Copies the clip into one reused Rectangle, so each call returns the same object with new
	 * values. With no clip set, a box running from -32000 to 32000 on both axes is reported.
	 */
	public Rectangle getClipBounds()
	{
		java.awt.Rectangle clip = m_g2.getClipBounds();

		if ( clip != null )
		{
			m_rctClipBounds.x = clip.x;
			m_rctClipBounds.y = clip.y;
			m_rctClipBounds.width = clip.width;
			m_rctClipBounds.height = clip.height;
		}
		else
		{
			m_rctClipBounds.x = m_rctClipBounds.y = -32000;
			m_rctClipBounds.width = m_rctClipBounds.height = 64000;
		}
		return m_rctClipBounds;
	}

	/**
	 * Resolves the brush for a 32x32 box, which leaves that paint set on the Graphics2D. Only a
	 * TexturePaint yields pixels; any other paint gives null. Pixels are returned as row-major RGB
	 * ints sized from the anchor rectangle rounded to whole pixels. If the image size differs from
	 * the anchor, it is copied unscaled onto a new anchor-sized canvas at the top-left, so a
	 * larger anchor leaves black padding and a smaller one crops.
	 */
	public int[] getCurrentBrushBytes()
	{
		int[] ret = null;
		updateBrush( 0, 0, 32, 32 );
		if ( m_g2.getPaint() instanceof TexturePaint )
		{
			TexturePaint texturePaint = (TexturePaint) m_g2.getPaint();
			Rectangle2D rect_sz = texturePaint.getAnchorRect();
			int cols = (int) (rect_sz.getWidth() + 0.5D);
			int rows = (int) (rect_sz.getHeight() + 0.5D);

			BufferedImage bi = texturePaint.getImage();

			if ( cols != bi.getWidth() || rows != bi.getHeight() )
			{
				// Re-create the size of the image:
				BufferedImage newImage = new BufferedImage( cols, rows, BufferedImage.TYPE_INT_RGB );
				Graphics g = newImage.getGraphics();
				g.drawImage( bi, 0, 0, null );
				g.dispose();
				bi = newImage;
			}
			ret = new int[cols * rows];
			// i runs across all rows, so pixel (x, y) lands at index y*cols+x.
			for ( int i = 0, y = 0 ; y < rows ; y++ )
			{
				for ( int x = 0 ; x < cols ; x++ )
				{
					ret[i++] = bi.getRGB( x, y );
				}
			}
		}
		return ret;
	}

	/**
	 * Resolves the brush as getCurrentBrushBytes does and returns the rounded anchor width, or -1
	 * when the paint is not a texture.
	 */
	public int getCurrentBrushWidth()
	{
		int ret = -1;
		updateBrush( 0, 0, 32, 32 );
		if ( m_g2.getPaint() instanceof TexturePaint )
		{
			TexturePaint texturePaint = (TexturePaint) m_g2.getPaint();
			Rectangle2D rect_sz = texturePaint.getAnchorRect();

			ret = (int) (rect_sz.getWidth() + 0.5D);
		}
		return ret;
	}

	/**
	 * Like getCurrentBrushWidth, but returns the rounded anchor height.
	 */
	public int getCurrentBrushHeight()
	{
		int ret = -1;
		updateBrush( 0, 0, 32, 32 );
		if ( m_g2.getPaint() instanceof TexturePaint )
		{
			TexturePaint texturePaint = (TexturePaint) m_g2.getPaint();
			Rectangle2D rect_sz = texturePaint.getAnchorRect();

			ret = (int) (rect_sz.getHeight() + 0.5D);
		}
		return ret;
	}

	public FontMetrics getFontMetrics()
	{
		return m_fontMetrics;
	}

	public Object getGraphics()
	{
		return m_g2;
	}

	public float getOpacity()
	{
		return m_fOpacity;
	}

	/**
	 * Asks the component's toolkit, or the default one when cmp is null, for its resolution. The
	 * method returns 96 when no toolkit is found or the environment is headless.
	 */
	public static int getScreenResolution( Component cmp )
	{
		Toolkit toolkit = (cmp == null) ? Toolkit.getDefaultToolkit() : cmp.getToolkit();
		if ( toolkit != null )
		{
			try
			{
				return toolkit.getScreenResolution();
			}
			catch ( HeadlessException e )
			{
				return 96;
			}
		}
		return 96;
	}

	public static int getScreenResolution()
	{
		return getScreenResolution( null );
	}

	public Adapter getSwingAdapter()
	{
		return (Adapter) m_Adapter;
	}

	/**
	 * The ascent, descent and height come from values cached by setFnt, so they describe the last
	 * font set.
	 */
	public int getTextAscent()
	{
		return m_iFontAscent;
	}

	public int getLeading()
	{
		return m_fontMetrics.getLeading();
	}

	public int getTextDescent()
	{
		return m_iFontDescent;
	}

	/**
	 * The result is max ascent plus max descent plus the metrics' leading.
	 */
	public int getTextHeight()
	{
		return m_iFontHeight + m_fontMetrics.getLeading();
	}

	/**
	 * Measures the 52 letters and halves the per-26 width with rounding. A total of 520 gives
	 * 520/26 = 20, then (20+1)/2 = 10, which is the per-letter average rounded half up.
	 */
	public int getAverageCharWidth()
	{
		int iResult = 0;
		String strAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

		iResult = m_fontMetrics.stringWidth( strAlphabet );
		iResult = (iResult / 26 + 1) / 2;

		return iResult;
	}

	public int getTextWidth( char c )
	{
		return m_fontMetrics.charWidth( c );
	}

	public int getTextWidth( String c )
	{
		return m_fontMetrics.stringWidth( c );
	}

	public int getTextWidth( char[] chars, int start, int end )
	{
		return m_fontMetrics.charsWidth( chars, start, end );
	}

	/**
	 * Width of text turned a quarter turn, for rotation codes 3 (+PI/2) and 2 (-PI/2). Other
	 * codes, or a font entry marked 0, use plain metrics; the third argument is passed as a length
	 * to both charsWidth and append. An m_iRotatedWidth of -1 means untested: the test string is
	 * measured both ways once and 0 or 1 is stored in font-cache entry 0, so later calls skip the
	 * test. Only entry 0 is consulted.
	 */
	public int getTextWidthWithRotation( char[] chars, int start, int end, int rotation )
	{
		int iRotatedWidth = m_cache.m_fntCache[0].m_iRotatedWidth;

		if ( iRotatedWidth == 0 || (rotation != 3 && rotation != 2) )
		{
			return getTextWidth( chars, start, end );
		}

		double radians = (rotation == 3) ? (Math.PI / 2) : -(Math.PI / 2);

		if ( iRotatedWidth == -1 )
		{
			if ( getTextWidth( m_strTestWidth ) >= getTextWidth( m_strTestWidth, radians ) )
			{
				m_cache.m_fntCache[0].m_iRotatedWidth = 0;
				return getTextWidth( chars, start, end );
			}
			else
			{
				m_cache.m_fntCache[0].m_iRotatedWidth = 1;
			}
		}

		if ( m_sbWidth == null )
		{
			m_sbWidth = new StringBuffer();
		}
		else
		{
			m_sbWidth.setLength( 0 );
		}
		m_sbWidth.append( chars, start, end );

		return getTextWidth( m_sbWidth.toString(), radians );
	}

	public com.f1j.impl.paint.Transform getTransform()
	{
		return m_curTransform;
	}

	/**
	 * Stores the screen resolution in the group's preferences only when nothing has set them yet,
	 * so an earlier setting wins. The same value is used for x and y.
	 */
	public static void initResolution( Component cmp, Group group )
	{
		PreferencesImpl prefs = PreferencesImpl.getPreferences( group );
		if ( !prefs.hasBeenSet() )
		{
			int resolution = getScreenResolution( cmp );
			prefs.setScreenResolution( resolution, resolution );
		}
	}

	/**
	 * Casts the owner to Component and g2 to Graphics2D, so both must be those types. A
	 * PrintGraphics marks the DC as printing and clips it to the page size. The resolution is read
	 * after initResolution, so a fresh group gets the screen value. The group's font cache is
	 * bound and the Graphics2D's current transform is wrapped as this DC's transform.
	 */
	public void init( Object cmpOwner, Object g2, com.f1j.mvc.Adapter a, boolean bDisposeOfGraphics, Group group )
	{
		super.init( cmpOwner, g2, a, bDisposeOfGraphics, group );

		initResolution( (Component) cmpOwner, group );

		m_cmpOwner = (Component) cmpOwner;
		m_g2 = (Graphics2D) g2;
		setPrinting( m_g2 instanceof PrintGraphics );

		if ( isPrinting() )
		{
			PrintGraphics pg = (PrintGraphics) m_g2;
			PrintJob job = pg.getPrintJob();
			Dimension d = job.getPageDimension();
			m_g2.setClip( 0, 0, d.width, d.height );
		}
		setPixelRes( PreferencesImpl.getPreferences( group ).getScreenResolutionX(),
				PreferencesImpl.getPreferences( group ).getScreenResolutionY() );
		m_cache = Cache.getCache( group );

		getSwingAdapter().initColors();
		setTransform( new Transform( m_g2.getTransform() ) );
		setTextRotate( true );

		int iLocale = group.getUILocale();

		// Fallback names are recomputed only when the UI locale changed or one of the four names
		// is still null. Since they start null, the first init always computes them.
		if ( iLocale != m_iLastLocale || !(m_strSerif != null && m_strSerifTheOneToUse != null && m_strSansSerif != null && m_strSansSerifTheOneToUse != null) )
		{
			updateFontNames( group.getJavaUILocale() );
			m_iLastLocale = iLocale;

			// For each family, entry 0 of the locale list is the name that findFontName maps to a
			// fallback. The first of entries 0 to n-2 found installed is used, or else the last
			// entry; a list [A, B, C] with only B installed picks B, and with none installed picks
			// C. Without a list, the logical names Serif and SansSerif are used.
			String[] afcName = Locale.getDocFontListSerif( iLocale );

			m_strSerif = "Serif";
			m_strSerifTheOneToUse = m_strSerif;
			if ( afcName != null && afcName.length > 0 )
			{
				m_strSerif = afcName[0];
				// start to find the best serif name:
				m_strSerifTheOneToUse = afcName[afcName.length - 1];
				for ( int i = 0 ; i < afcName.length - 1 ; i++ )
				{
					if ( m_saFontNames.find( afcName[i] ) >= 0 )
					{
						m_strSerifTheOneToUse = afcName[i];
						break;
					}
				}
			}

			afcName = Locale.getDocFontListSansSerif( iLocale );
			m_strSansSerif = "SansSerif";
			m_strSansSerifTheOneToUse = m_strSansSerif;
			if ( afcName != null && afcName.length > 0 )
			{
				m_strSansSerif = afcName[0];
				// start to find the best "sans serif" name:
				m_strSansSerifTheOneToUse = afcName[afcName.length - 1];
				for ( int i = 0 ; i < afcName.length - 1 ; i++ )
				{
					if ( m_saFontNames.find( afcName[i] ) >= 0 )
					{
						m_strSansSerifTheOneToUse = afcName[i];
						break;
					}
				}
			}
		}
	}

	/**
	 * Line and polyline follow the pen pattern: skip for a null pen, apply colour and stroke
	 * through updatePen, then draw.
	 */
	public void line( int left, int top, int right, int bottom )
	{
		if ( !m_curPen.isNull() )
		{
			updatePen();
			m_g2.drawLine( left, top, right, bottom );
		}
	}

	public void polyLine( int[] x, int[] y, int nPt )
	{
		if ( !m_curPen.isNull() )
		{
			updatePen();
			m_g2.drawPolyline( x, y, nPt );
		}
	}

	/**
	 * saveClipArea and restoreClipArea form a stack of clip shapes in m_shapes, which has eight
	 * slots. Each save is matched by one restore in reverse order. A restore clears its slot, so
	 * the popped Shape is no longer held.
	 */
	public void restoreClipArea()
	{
		m_g2.setClip( m_shapes[--m_iNumShapes] );
		m_shapes[m_iNumShapes] = null;
	}

	public void saveClipArea()
	{
		m_shapes[m_iNumShapes++] = m_g2.getClip();
	}

	/**
	 * Returns the previous code so a caller can restore it, and writes the hint only when the code
	 * changes. Any value other than 0 or 1 selects the default hint.
	 */
	public short setAntialiasing( short value )
	{
		short ret = getAntialiasing();
		if ( ret != value )
		{
			switch ( value )
			{
				case 0:
					m_g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
					break;
				case 1:
					m_g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
					break;
				default:
					assert value == 2;
					m_g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT );
					break;
			}
		}
		return ret;
	}

	/**
	 * clipRect intersects with the current clip, so this only shrinks it; widening again needs
	 * saveClipArea and restoreClipArea.
	 */
	public void setClipRect( int left, int top, int width, int height )
	{
		m_g2.clipRect( left, top, width, height );
	}

	/**
	 * Ignored in XOR mode, so the black set by setXORModeBasic stays in force. The palette colour
	 * is applied only when it differs from the current paint, checked by identity and then equals.
	 */
	public void setColor( int iIndex )
	{
		if ( !m_bInXORMode && m_Adapter != null )
		{
			Color c = getSwingAdapter().getColor( iIndex );

			Paint p = m_g2.getPaint();
			if ( p != c && !(c.equals( p )) )
			{
				setColor( c );
			}
		}
	}

	/**
	 * Turns the font into a pixel height for the given scale and resolution and takes the Font and
	 * metrics from the cache. It then stores max ascent and max descent, which getTextAscent,
	 * getTextDescent and getTextHeight report.
	 */
	public void setFnt( AbstractFont font, int scale, int resolution )
	{
		int height = getFontHeight( font, scale, resolution );

		CachedFont cf = getCachedFont( font, height );

		m_g2.setFont( cf.m_font );
		m_fontMetrics = cf.m_fontMetrics;
		m_iFontAscent = m_fontMetrics.getMaxAscent();
		m_iFontDescent = m_fontMetrics.getMaxDescent();
		m_iFontHeight = m_iFontAscent + m_iFontDescent;
	}

	/**
	 * The new opacity is stored even in XOR mode, where it is applied only when setPaintMode
	 * restores the composite. The old value is returned. The composite cache is indexed by 100*f
	 * truncated, so 0.5 uses slot 50.
	 */
	public float setOpacity( float fOpacity )
	{
		float result = m_fOpacity;
		m_fOpacity = fOpacity;

		if ( !m_bInXORMode )
		{
			// Not in XOR mode, set the opacity to new value:
			m_g2.setComposite( getCachedComposite( m_fOpacity ) );
			m_g2.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED );
		}
		return result;
	}

	/**
	 * Leaves XOR mode and, if setXORMode saved a brush, puts it back once. The flag is cleared
	 * first, so repeat calls only reset the composite.
	 */
	public void setPaintMode()
	{
		setPaintModeBasic();

		if ( m_bResetBrush )
		{
			m_bResetBrush = false;
			setFill( (AbstractBrush) m_brsReset );
		}
	}

	/**
	 * Returns the previous transform for restoring. The argument is cast to this package's
	 * Transform, whose m_at is applied to the Graphics2D.
	 */
	public com.f1j.impl.paint.Transform setTransform( com.f1j.impl.paint.Transform rotation )
	{
		Transform old = m_curTransform;

		m_curTransform = (Transform) rotation;
		m_g2.setTransform( (m_curTransform == null) ? null : m_curTransform.m_at );

		return old;
	}

	/**
	 * Saves a copy of the brush for setPaintMode, then switches to XOR against white with black as
	 * colour. A named texture is replaced by pattern 1 in black and white. Any other brush keeps
	 * its pattern with black and its own pattern colour.
	 */
	public void setXORMode()
	{
		if ( m_brsReset == null )
		{
			m_brsReset = new Brush();
		}
		m_brsReset.copy( m_curBrush );
		m_bResetBrush = true;
		setXORModeBasic();

		if ( m_brsReset.isNamedTexture() )
		{
			setFill( 1, UIColor.black, UIColor.white );
		}
		else
		{
			setFill( m_brsReset.getPattern(), UIColor.black, m_brsReset.getPatternColor() );
		}
	}

	// Private

	private String findFontName( String strFontName )
	{
		// Resolves a requested family to an installed name. An exact match in the locale list wins
		// first. Next, the locale's serif or sans-serif name maps to its chosen fallback. After
		// that comes the first list entry where either upper-cased name contains the other, so a
		// request for Foo with Foo Bold listed returns Foo Bold. Null, empty or unmatched names
		// give the sans-serif fallback.
		if ( strFontName != null && strFontName.length() > 0 )
		{
			if ( m_saFontNames.find( strFontName ) >= 0 )
			{
				return strFontName;
			}
			else
			{
				if ( strFontName.equalsIgnoreCase( m_strSansSerif ) )
				{
					return m_strSansSerifTheOneToUse;
				}
				if ( strFontName.equalsIgnoreCase( m_strSerif ) )
				{
					return m_strSerifTheOneToUse;
				}
				// search by contains method:
				String strFNU = strFontName.toUpperCase();
				String strFNUS;
				for ( int i = 0 ; i < m_saFontNames.getSize() ; i++ )
				{
					strFNUS = m_saFontNames.getString( i ).toUpperCase();
					if ( strFNUS.indexOf( strFNU ) >= 0 || strFNU.indexOf( strFNUS ) >= 0 )
					{
						return m_saFontNames.getString( i );
					}
				}
			}
		}
		return m_strSansSerifTheOneToUse;
	}

	/**
	 * The scratch one-bit image is reused while it is at least the requested size; otherwise it is
	 * replaced. The returned image may therefore be larger than asked, and the caller touches only
	 * the requested area.
	 */
	private BufferedImage getBufferedImage( int width, int height )
	{
		if ( m_bufferedImage == null || (m_bufferedImage.getWidth() < width) || (m_bufferedImage.getHeight() < height) )
		{
			// Scratch image for measuring rotated text
			m_bufferedImage = new BufferedImage( width, height, BufferedImage.TYPE_BYTE_BINARY );
		}
		return m_bufferedImage;
	}

	private Composite getCachedComposite( float f )
	{
		int i = (int) (100 * f);
		Composite result = m_cachedComposites[i];

		if ( result == null )
		{
			result = m_cachedComposites[i] = AlphaComposite.getInstance( AlphaComposite.SRC_OVER, f );
		}
		return result;
	}

	/**
	 * Maps the font to an installed family through findFontName. When the name changed, style
	 * words lost in the change become flags: a request for Foo Bold resolved to Foo gets bold set,
	 * because BOLD appears only in the requested name, and ITALIC works the same way. The cache
	 * then supplies the font for that name, pixel height and style.
	 */
	private CachedFont getCachedFont( AbstractFont font, int height )
	{
		assert font.getName() != null;
		String strNewFontName = findFontName( font.getName() );

		boolean bBold;
		boolean bItalic;

		bBold = font.isBold();
		bItalic = font.isItalic();

		if ( (!bBold || !bItalic) && strNewFontName != font.getName() && !strNewFontName.equals( font.getName() ) )
		{
			// Try to find out the bold/italic property of the font from the font name:

			String strNewFontNameUpperCase = strNewFontName.toUpperCase();
			String strFontNameUpperCase = font.getName().toUpperCase();

			if ( !bBold && strFontNameUpperCase.indexOf( "BOLD" ) >= 0 && strNewFontNameUpperCase.indexOf( "BOLD" ) < 0 )
			{
				bBold = true;
			}
			if ( !bItalic && strFontNameUpperCase.indexOf( "ITALIC" ) >= 0 && strNewFontNameUpperCase.indexOf( "ITALIC" ) < 0 )
			{
				bItalic = true;
			}
		}
		assert strNewFontName.equals( font.getName() ) || Debug.actraceSimple( "The font " + font.getName() + " is not found using " + strNewFontName );

		return m_cache.getCachedFont( strNewFontName, height, bBold, bItalic );
	}

	/**
	 * Measures text turned a quarter turn by drawing it black on white into a scratch image h1
	 * wide (font height) and h2 tall (plain width plus height), then scanning rows for ink. For
	 * positive radians the text runs downward after a shift right by the descent, and the scan
	 * climbs from the bottom, returning one past the lowest inked row. Only rows past the plain
	 * width are scanned, so that result never falls below stringWidth. For negative radians the
	 * text runs upward from the bottom after a shift by the ascent, and the scan from the top
	 * returns the distance from the first inked row to the bottom. With no ink found, the plain
	 * width is returned.
	 */
	private int getTextWidth( String str, double radians )
	{
		// Get the image width and the image height:
		FontMetrics fm = m_g2.getFontMetrics();
		int result = fm.stringWidth( str );
		int h1 = fm.getHeight();
		int h2 = result + h1;

		BufferedImage bi = getBufferedImage( h1, h2 );

		Graphics2D g = (Graphics2D) bi.getGraphics();
		g.setColor( Color.white );
		g.fillRect( 0, 0, h1, h2 );

		g.setColor( Color.black );
		g.setFont( m_g2.getFont() );

		AffineTransform orig = g.getTransform();
		AffineTransform tran = new AffineTransform();
		int x0 = 0;
		int y0 = 0;
		if ( radians > 0.0D )
		{
			y0 += fm.getDescent();
		}
		else
		{
			y0 += fm.getAscent();
			x0 = h2;
		}
		tran.setToTranslation( y0, x0 );
		g.transform( tran );
		tran.setToRotation( radians );
		g.transform( tran );
		g.drawString( str, 0, 0 );
		g.setTransform( orig );
		g.dispose();

		if ( radians > 0.0D )
		{
			for ( int y = h2 - 1 ; y > result ; y-- )
			{
				for ( int x = 0 ; x < h1 ; x++ )
				{
					if ( (bi.getRGB( x, y ) & 0xffffff) == 0 )
					{
						return (y + 1);
					}
				}
			}
		}
		else
		{
			for ( int y = 0 ; y < result ; y++ )
			{
				for ( int x = 0 ; x < h1 ; x++ )
				{
					if ( (bi.getRGB( x, y ) & 0xffffff) == 0 )
					{
						return (h2 - y);
					}
				}
			}
		}
		return result;
	}

	private void setColor( Color c )
	{
		m_g2.setColor( c );
	}

	/**
	 * setComposite replaces the XOR composite, so this both restores opacity and ends XOR drawing.
	 */
	private void setPaintModeBasic()
	{
		m_g2.setComposite( getCachedComposite( m_fOpacity ) );
		m_bInXORMode = false;
	}

	/**
	 * With black as the colour and white as the XOR colour, drawing turns black pixels white and
	 * white pixels black, and drawing the same shape twice restores the original.
	 */
	private void setXORModeBasic()
	{
		m_g2.setXORMode( Color.white );
		setColor( Color.black );
		m_bInXORMode = true;
	}

	// Inner classes
	private static class FontNames
	{
		/**
		 * Pairs a locale with the font names gathered for it. getFonts answers only for an equal
		 * locale and returns null otherwise, so the static lookup can scan entries for a match.
		 */
		final java.util.Locale m_locale;
		final StringArray m_saFonts;

		FontNames( java.util.Locale locale, StringArray saFonts )
		{
			m_locale = locale;
			m_saFonts = saFonts;
		}

		StringArray getFonts( java.util.Locale other )
		{
			return (other == m_locale || other.equals( m_locale )) ? m_saFonts : null;
		}
	}

	// Data members
	private Component m_cmpOwner;
	/**
	 * Every drawing call goes through this Graphics2D; init sets it and dispose clears it.
	 */
	private Graphics2D m_g2;
	private Cache m_cache;
	private Transform m_curTransform;
	private boolean m_bInXORMode;
	private boolean m_bResetBrush;

	/**
	 * Pixel size of the texture named m_strLastImage, kept between tiled fills.
	 */
	private int m_iWidthLast;
	private int m_iHeightLast;

	/**
	 * Number of clip shapes currently pushed in m_shapes.
	 */
	private int m_iNumShapes;

	private float m_fOpacity = 1.0F;

	private String m_strLastImage = null;
	private StringBuffer m_sbWidth;

	/**
	 * Measured plain and rotated once per font to decide whether rotated widths need rendering.
	 */
	private static String m_strTestWidth = "AaBbCcDdEeFfGgHhIiJjKkLlMnOoPpQqRrTtWwXxYyZz";
	private Brush m_brsReset;

	private Arc2D.Double m_arc2D;
	private java.awt.Image m_imgLast;

	/**
	 * Scratch objects reused by drawText and getClipBounds; each call overwrites their contents.
	 */
	private MFText m_tmpModel = new MFText();
	private Rectangle m_rctClipBounds = new Rectangle();
	private CharBuffer m_cbTmp = new CharBuffer();
	private Rect m_rectTmp = new Rect();

	private Shape[] m_shapes = new Shape[8];
	/**
	 * One slot per whole percent of opacity, 0 through 100, filled on first use.
	 */
	private Composite[] m_cachedComposites = new Composite[101];

	private BufferedImage m_bufferedImage;

	Point2D.Double m_point = new Point2D.Double();

	private int[] m_tmpX;
	private int[] m_tmpY;

	private int m_iFontAscent;
	private int m_iFontDescent;
	private int m_iFontHeight;
	private FontMetrics m_fontMetrics;

	private int m_iLastLocale = -1;
	private String m_strSerif = null;
	private String m_strSerifTheOneToUse = null;
	private String m_strSansSerif = null;
	private String m_strSansSerifTheOneToUse = null;
	private StringArray m_saFontNames = null;

	/**
	 * One font-name list per locale seen, shared by all instances and guarded by synchronizing on
	 * the list itself.
	 */
	private static final ArrayList<FontNames> s_lstFonts = new ArrayList<FontNames>();

	// Methods
	private static StringArray getFonts( java.util.Locale locale )
	{
		// Scans newest first for a list matching the locale; otherwise builds one from the local
		// graphics environment and caches it. For each family it adds the listed name plus a
		// 12-point plain Font's face and family names, in the default locale and in English, so
		// both localized and English spellings can match.
		synchronized ( s_lstFonts )
		{
			for ( int i = s_lstFonts.size() - 1 ; i >= 0 ; i-- )
			{
				StringArray result = (s_lstFonts.get( i )).getFonts( locale );

				if ( result != null )
				{
					return result;
				}
			}

			StringArray fonts = new StringArray( null, true, true, false );

			GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
			String[] astrFontName = env.getAvailableFontFamilyNames( locale );

			for ( int j = 0 ; j < astrFontName.length ; j++ )
			{
				String s = astrFontName[j];
				if ( s != null && s.length() > 0 )
				{
					fonts.add( s );
					Font f = new Font( s, Font.PLAIN, 12 );
					fonts.add( f.getFontName() );
					fonts.add( f.getFamily() );
					fonts.add( f.getFontName( java.util.Locale.ENGLISH ) );
					fonts.add( f.getFamily( java.util.Locale.ENGLISH ) );
				}
			}
			s_lstFonts.add( new FontNames( locale, fonts ) );
			return fonts;
		}
	}

	private void updateFontNames( java.util.Locale locale )
	{
		m_saFontNames = getFonts( locale );
	}

	/**
	 * Asks the brush cache for a Paint fitted to the box and sets it only when it is a different
	 * object, comparing by identity.
	 */
	private void updateBrush( double left, double top, double right, double bottom )
	{
		Paint clr = getSwingAdapter().getBrushCache().getPaint( this, m_curBrush, left, top, right, bottom );

		if ( m_g2.getPaint() != clr )
		{
			m_g2.setPaint( clr );
		}
	}

	/**
	 * Applies the pen colour and its cached Stroke, then returns the pen width for callers such as
	 * frameRect. Callers check first that the pen is not null.
	 */
	private int updatePen()
	{
		assert !m_curPen.isNull();
		setColor( m_curPen.getColor() );

		Stroke stroke = getSwingAdapter().getPenCache().getStroke( this, m_curPen );
		if ( m_g2.getStroke() != stroke )
		{
			m_g2.setStroke( stroke );
		}
		return getSwingAdapter().getPenCache().getPenWidth( this, m_curPen );
	}

	private void updateTextColor()
	{
		// m_textColor is converted to an AWT colour using the palette source before drawChars uses
		// it.
		setColor( m_textColor.getAWTColor( getPaletteSource() ) );
	}

	/**
	 * The shape is filled with its origin at the rect's top-left, with the brush sized to the
	 * whole rect. The transform is restored in finally, so it comes back even if fill throws.
	 */
	public void fillShape( com.f1j.impl.drawing.paint.ShapeAdapter shape, Rect rect )
	{
		if ( !m_curBrush.isHollow() )
		{
			updateBrush( rect.left, rect.top, rect.right, rect.bottom );
			AffineTransform transform = m_g2.getTransform();
			m_g2.translate( rect.left, rect.top );
			try
			{
				m_g2.fill( ((ShapeAdapter) shape).m_shape );
			}
			finally
			{
				m_g2.setTransform( transform );
			}
		}
	}

	/**
	 * This is the outline counterpart of fillShape, with the same translate-and-restore rule.
	 */
	public void drawShape( com.f1j.impl.drawing.paint.ShapeAdapter shape, Rect rect )
	{
		if ( !m_curPen.isNull() )
		{
			updatePen();
			AffineTransform transform = m_g2.getTransform();
			m_g2.translate( rect.left, rect.top );
			try
			{
				Shape shapeObject = ((ShapeAdapter) shape).m_shape;
				m_g2.draw( shapeObject );
			}
			finally
			{
				m_g2.setTransform( transform );
			}
		}
	}

	/**
	 * A valid image is scaled into the rect. Otherwise a white box with a black X is drawn, inset
	 * by a tenth of the size on each side, and the colour is left black. For example, a 100x50
	 * rect gives insets of 10 and 5.
	 */
	public void drawImage( com.f1j.impl.drawing.paint.ImageAdapter img, Rect rect )
	{
		ImageAdapter adapt = (ImageAdapter) img;

		if ( adapt.isValidImage() )
		{
			m_g2.drawImage( adapt.getAWTImage(), rect.left, rect.top, rect.getWidth(), rect.getHeight(), null );
		}
		else
		{

			setColor( Color.white );
			m_g2.fillRect( rect.left, rect.top, rect.getWidth(), rect.getHeight() );
			setColor( Color.black );

			int dx = rect.getWidth() * 10 / 100;
			int dy = rect.getHeight() * 10 / 100;

			m_g2.drawLine( rect.left + dx, rect.top + dy, rect.right - dx, rect.bottom - dy );
			m_g2.drawLine( rect.left + dx, rect.bottom - dy, rect.right - dx, rect.top + dy );

		}
	}

	/**
	 * The argument must be this package's Image; it is scaled into the rect with no observer.
	 */
	@Override
	public void drawImage( com.f1j.impl.paint.Image img, Rect rect )
	{
		java.awt.Image savedImage = ((Image) img).getImage();
		m_g2.drawImage( savedImage, rect.left, rect.top, rect.getWidth(), rect.getHeight(), null );
	}

	/**
	 * RscImageFactory turns the bytes into an AWT image, which is scaled into the rect.
	 */
	@Override
	public void drawImage( byte[] img, Rect rect )
	{
		java.awt.Image savedImage;
		savedImage = RscImageFactory.getImage( img );

		m_g2.drawImage( savedImage, rect.left, rect.top, rect.getWidth(), rect.getHeight(), null );
	}

	public void drawIcon( Icon icon, int x, int y )
	{
		IconAdapter iconAdapter = (IconAdapter) icon;
		Adapter adapter = (Adapter) m_Adapter;
		// The adapter's container is passed as the component the Swing Icon paints for.
		iconAdapter.getIcon().paintIcon( adapter.getContainer(), m_g2, x, y );
	}

	public void clip( int[] x, int[] y, int points )
	{
		// Intersects the clip with the polygon made of the first points vertices. Like setClipRect
		// it only shrinks the clip, so pair it with saveClipArea and restoreClipArea.
		m_g2.clip( new java.awt.Polygon( x, y, points ) );
	}

}
