/*
 * Holds an image in one of three layouts and converts between them. True-colour images keep one
 * packed ARGB int per pixel in m_iImage. Colour-table images keep one palette index byte per pixel
 * in m_bImage, with parallel red, green, blue and optional alpha arrays. Grayscale images keep one
 * byte per pixel, or, with alpha, an int holding gray in bits 0-7 and alpha in bits 16-23. shrink
 * picks a smaller layout that reproduces the pixels, using addRGB and findRGB over a sorted colour
 * set, and bloat expands any layout back to true colour.
 */
package com.f1j.image;

/**
 * Generic Bitmap Representation
 */
public class GenericBitmap
{
	/**
	 * Colour-type codes for m_nColorType; they decide which pixel array and palette fields are in
	 * use.
	 */
	public static final int kTrueColor = 0;
	public static final int kColorTable = 1;
	public static final int kGrayscale = 2;
	
	public int m_nColorType = kTrueColor;
	public boolean m_bHasAlpha;
	public int m_nWidth;
	public int m_nHeight;
	public int[] m_iImage;
	public byte[] m_bImage;
    public int m_nBitsPerPixel;
	public byte[] m_red, m_green, m_blue;
	public byte[] m_alpha;
	public boolean m_bHasTransparent;
	/**
	 * Read only when m_bHasTransparent is set: a pixel value in true colour, a gray level in
	 * grayscale, a palette index in colour-table images.
	 */
	public int m_nTransparent;
	
	public GenericBitmap( int nWidth, int nHeight, boolean bHasAlpha, int[] iImage )
	{
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_bHasAlpha = bHasAlpha;
		m_iImage = iImage;
	}
	
	public GenericBitmap( int nWidth, int nHeight, boolean bHasAlpha )
	{
		this( nWidth, nHeight, bHasAlpha, new int[ nHeight * nWidth ] );
	}
	
	public GenericBitmap( int nWidth, int nHeight, int nTransparent, int[] iImage )
	{
		this( nWidth, nHeight, false, iImage );
		m_bHasTransparent = true;
		m_nTransparent = nTransparent;
	}
	
	public GenericBitmap( int nWidth, int nHeight, int nTransparent )
	{
		this( nWidth, nHeight, nTransparent, new int[ nHeight * nWidth ] );
	}
	
	public GenericBitmap( int nWidth, int nHeight, int nBitsPerPixel, boolean bHasAlpha )
	{
		m_nColorType = kGrayscale;
		assert( nBitsPerPixel == 1 || nBitsPerPixel == 2 || nBitsPerPixel == 4 || nBitsPerPixel == 8 );
		assert( !bHasAlpha || nBitsPerPixel == 8 );
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_nBitsPerPixel = nBitsPerPixel;
		m_bHasAlpha = bHasAlpha;
		// With alpha, pixels are ints with gray in the low byte and alpha in bits 16-23, the
		// layout shrink writes and bloat reads; otherwise one byte per pixel.
		if( bHasAlpha )
			m_iImage = new int[ nHeight * nWidth ];
		else
			m_bImage = new byte[ nHeight * nWidth ];
		// Builds a linear gray ramp, and 255/(nColors-1) divides exactly for 1, 2, 4 and 8 bits;
		// for example, 2 bits gives 0, 85, 170, 255.
		int nColors = 1 << m_nBitsPerPixel; 
		m_red = new byte[ nColors ];
		m_green = new byte[ nColors ];
		m_blue = new byte[ nColors ];
		for( int i=0; i<nColors; i++ )
			m_red[i] = m_green[i] = m_blue[i] = (byte) (255/(nColors-1) * i);
	}

	public GenericBitmap( int nWidth, int nHeight, int nBitsPerPixel, int nTransparent )
	{
		this( nWidth, nHeight, nBitsPerPixel, false );
		m_bHasTransparent = true;
		m_nTransparent = nTransparent;
	}
	
	public GenericBitmap( int nWidth, int nHeight, int nBitsPerPixel, byte[] red, byte[] green, byte[] blue, byte[] alpha, byte[] bImage )
	{
		m_nColorType = kColorTable;
		assert( nBitsPerPixel == 1 || nBitsPerPixel == 2 || nBitsPerPixel == 4 || nBitsPerPixel == 8 );
		assert( red.length == green.length );
		assert( red.length == blue.length );
		assert( alpha == null || red.length == alpha.length );
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_nBitsPerPixel = nBitsPerPixel;
		m_red = red;
		m_green = green;
		m_blue = blue;
		m_alpha = alpha;
		// Alpha presence follows the alpha table, so passing null gives an alpha-free palette.
		m_bHasAlpha = m_alpha != null;
		m_bImage = bImage;
	}

	public GenericBitmap( int nWidth, int nHeight, int nBitsPerPixel, byte[] red, byte[] green, byte[] blue, byte[] alpha )
	{
		this( nWidth, nHeight, nBitsPerPixel, red, green, blue, alpha, new byte[nWidth*nHeight] );
	}
	
	public GenericBitmap( int nWidth, int nHeight, int nBitsPerPixel, byte[] red, byte[] green, byte[] blue, int nTransparent, byte[] bImage )
	{
		// A transparent index takes the place of the alpha table, and none of these constructors
		// sets both.
		this( nWidth, nHeight, nBitsPerPixel, red, green, blue, null, bImage );
		m_bHasTransparent = true;
		m_nTransparent = nTransparent;
	}
	
	public GenericBitmap( int nWidth, int nHeight, int nBitsPerPixel, byte[] red, byte[] green, byte[] blue, int nTransparent )
	{
		this( nWidth, nHeight, nBitsPerPixel, red, green, blue, nTransparent, new byte[nWidth*nHeight] );
	}
	
	/**
	 * Reallocates the palette to nSize entries and copies the first min(nSize, old length).
	 * Growing leaves the new entries zero, and m_bImage indices are not touched.
	 */
	public void setPaletteSize( int nSize )
	{
		byte[] red = new byte[nSize];
		byte[] green = new byte[nSize];
		byte[] blue = new byte[nSize];
		byte[] alpha = m_bHasAlpha ? new byte[nSize] : null;
		
		if( nSize > m_red.length )
			nSize = m_red.length;
		
		System.arraycopy( m_red, 0, red, 0, nSize );
		System.arraycopy( m_green, 0, green, 0, nSize );
		System.arraycopy( m_blue, 0, blue, 0, nSize );
		if( m_bHasAlpha )
			System.arraycopy( m_alpha, 0, alpha, 0, nSize );
		m_red = red;
		m_green = green;
		m_blue = blue;
		m_alpha = alpha;
	}
	
	/**
	 * Binary search over the first nSize entries, which addRGB keeps sorted as signed ints; the
	 * found index doubles as the palette index.
	 */
	private int findRGB( int[] iOptimalImage, int nSize, int iRGB )
	{
		int low = 0;
		int high = nSize - 1;
		int i = -1;

		while( low <= high ) 
		{
			i = (low + high) / 2;
		  if ( iOptimalImage[i] == iRGB )
		    return i;
		  if ( iRGB < iOptimalImage[i] )
		    high = i - 1;
		  else
		    low = i + 1;
		}

		assert( false );
		return -1;
	}

	/**
	 * Last colour added or found, so runs of equal pixels skip the search; the empty-set case sets
	 * it, so it is always in the set.
	 */
	private int m_iLastRGB = -1;
	
	/**
	 * Inserts iRGB into the sorted set in the first nSize slots and returns the new size; a
	 * duplicate leaves the size unchanged. The array needs room for nSize+1 entries.
	 */
	private int addRGB( int[] iOptimalImage, int nSize, int iRGB )
	{
		int low = 0;
		int high = nSize - 1;
		int i = -1;

		if( nSize == 0 )
		{
			iOptimalImage[0] = iRGB;
			m_iLastRGB = iRGB;
			return 1;
		}
		
		if( m_iLastRGB == iRGB )
			return nSize;
		
		while( low <= high ) 
		{
			i = (low + high) / 2;
		  if ( iOptimalImage[i] == iRGB )
		  {
			  m_iLastRGB = iRGB;
			  return nSize;
		  }
		  if ( iRGB < iOptimalImage[i] )
		    high = i - 1;
		  else
		    low = i + 1;
		}

		m_iLastRGB = iRGB;
		// The loop ends with low above high, so i is low, the insertion point. Example: for set 3,
		// 7, 9 and value 8, the search ends with low 2, shifts 9 right and returns 4 for 3, 7, 8,
		// 9.
		i = (high >= low) ? high : low;
		for( int j=nSize; j>i; j-- )
			iOptimalImage[j] = iOptimalImage[j-1];
		iOptimalImage[i] = iRGB;
		return nSize+1;
	}
	
	/**
	 * Returns a more compact equivalent bitmap, or this when none applies; the result may share
	 * pixel and palette arrays with this one.
	 */
	public GenericBitmap shrink()
	{
		GenericBitmap ret = this;
		switch( m_nColorType )
		{
		case kTrueColor:
			// 257 slots let addRGB hold one colour past the 256-entry palette limit, which is how
			// overflow is noticed.
			int[] iOptimalImage = new int[257];
			int nSize = 0;
			boolean bGreyscale = true;
			// Without alpha this starts false, so a 257th colour returns this at once.
			boolean bOpaque = m_bHasAlpha;
			for( int i=m_iImage.length; i-->0; )
			{
				int rgb = m_iImage[i];
				if( nSize <= 256 )
				{
					nSize = addRGB( iOptimalImage, nSize, rgb );
					// At this point bOpaque reflects only the pixels scanned before this one.
					if( nSize > 256 && bOpaque == false )
						return this;
				}
				// Gray means the blue, green and red bytes are equal, with alpha ignored.
				bGreyscale &= ( (rgb & 0xff)==((rgb >>> 8) & 0xff) && (rgb & 0xff)==((rgb >>> 16) & 0xff) );
				bOpaque &= (rgb & 0xff000000) == 0xff000000;
			}

			if( nSize > 256 && bOpaque == false && bGreyscale == false )
				break;
			
			// Alpha is kept only if some pixel is not fully opaque.
			boolean bHasAlpha = m_bHasAlpha && bOpaque == false;
			
			if( bGreyscale )
			{
				// The transparent colour carries over, as its low byte, only when it is itself
				// gray.
				if( !m_bHasTransparent || (m_nTransparent & 0xFF)!=((m_nTransparent >>> 8) & 0xff) || (m_nTransparent & 0xff)!=((m_nTransparent >>> 16) & 0xff) )
					ret = new GenericBitmap( m_nWidth, m_nHeight, 8, bHasAlpha );
				else
					ret = new GenericBitmap( m_nWidth, m_nHeight, 8, m_nTransparent & 0xFF );
				if( bHasAlpha )
					for( int i=m_iImage.length; i-->0; )
					{
						int iRGB = m_iImage[i];
						// Keeps gray in bits 0-7 and moves alpha from bits 24-31 to 16-23.
						ret.m_iImage[i] = (iRGB&0xff) | ((iRGB & 0xff000000) >>> 8);
					}
				else
					for( int i=m_iImage.length; i-->0; )
						ret.m_bImage[i] = (byte) m_iImage[i];
				
				break;
			}
			
			if( nSize <= 256 )
			{
				// Up to 2 colours gives 1 bit, up to 16 gives 4, otherwise 8; for example, 10
				// colours give 4 bits, and 2 bits is never chosen.
				int nBits = nSize <= 2 ? 1 : ( nSize <= 16 ? 4 : 8 );
				byte[] red = new byte[nSize];
				byte[] green = new byte[nSize];
				byte[] blue = new byte[nSize];
				byte[] alpha = bHasAlpha ? new byte[nSize] : null;
				for( int i=nSize; i-->0; )
				{
					red[i] = (byte) (iOptimalImage[i] >> 16);
					green[i] = (byte) (iOptimalImage[i] >> 8);
					blue[i] = (byte) (iOptimalImage[i]);
					if( bHasAlpha )
						alpha[i] = (byte) (iOptimalImage[i] >> 24);
				}

				// The palette is the sorted set, so a colour's index is its pixel byte. If the
				// transparent colour is found, the transparent-index form is used and the alpha
				// table is dropped.
				int nTransparent = m_bHasTransparent ? findRGB( iOptimalImage, nSize, m_nTransparent ) : -1;
				if( !m_bHasTransparent || nTransparent<0 )
					ret = new GenericBitmap( m_nWidth, m_nHeight, nBits, red, green, blue, alpha );
				else
					ret = new GenericBitmap( m_nWidth, m_nHeight, nBits, red, green, blue, nTransparent );
				for( int i=m_iImage.length; i-->0; )
					ret.m_bImage[i] = (byte) findRGB( iOptimalImage, nSize, m_iImage[i] );
			}
			else
			{
				// Too many colours for a palette, but fully opaque: drop the alpha flag
				assert( bOpaque );
				ret = new GenericBitmap( m_nWidth, m_nHeight, false );
				// The result shares this pixel array rather than a copy.
				ret.m_iImage = m_iImage;
				return ret;
			}
			break;
		case kColorTable:
			// Drop alpha information, if it is not used
			if( m_bHasAlpha == false )
				break;
			
			// Marks the referenced palette entries, and the scan stops once all have been seen.
			boolean[] tab = new boolean[ m_red.length ];
			int nCount = 0;
			// Check indices
			for( int i=m_bImage.length; i-->0 && nCount < tab.length; )
				if( tab[ m_bImage[i] & 0xff ] == false )
				{
					tab[ m_bImage[i] & 0xff ] = true;
					nCount++;
				}
			bOpaque = m_bHasAlpha;
			if( bOpaque )
			{
				for( int i=tab.length; i-->0 && bOpaque; )
					if( tab[ i ] == false )
						continue;
					else
						bOpaque &= (m_alpha[i] & 0xff)==0xff;
			}
			// If every referenced entry has alpha 0xff, the result drops alpha but shares this
			// palette and pixel arrays; unreferenced entries do not count.
			if( bOpaque )
			{
				ret = new GenericBitmap( m_nWidth, m_nHeight, m_nBitsPerPixel, m_red, m_green, m_blue, null );
				ret.m_bImage = m_bImage; 
			}
			break;
		case kGrayscale:
			// Checks the top byte of each int pixel; if all are 0xff, each low byte is copied into
			// a same-depth byte-per-pixel grayscale bitmap.
			if( m_bHasAlpha == true )
			{
				bOpaque = true;
				for( int i=m_iImage.length; i-->0 && bOpaque; )
					bOpaque &= (m_iImage[ i ] & 0xff000000)==0xff000000;
				if( bOpaque )
				{
					ret = new GenericBitmap( m_nWidth, m_nHeight, m_nBitsPerPixel, false );
					for( int i=m_iImage.length; i-->0; )
						ret.m_bImage[i] = (byte) m_iImage[i];
				}
			}
			break;
		}

		return ret;
	}
	
	/**
	 * Builds a new true-colour bitmap with the same alpha flag; true-colour input is returned as
	 * is.
	 */
	public GenericBitmap bloat()
	{
		if( m_nColorType == GenericBitmap.kTrueColor )
			return this;
		
		GenericBitmap ret = new GenericBitmap( m_nWidth, m_nHeight, m_bHasAlpha );
		
		if( m_nColorType == kColorTable )
		{
			for( int i=m_bImage.length; i-->0; )
			{
				int ndx = m_bImage[ i ] & 0xff;
				// Looks up each index in the palette; without an alpha table the top byte stays
				// zero.
				ret.m_iImage[ i ] = ((m_red[ ndx ] & 0xff) << 16) | ((m_green[ ndx ] & 0xff) << 8) | (m_blue[ ndx ] & 0xff);
				if( m_bHasAlpha )
					ret.m_iImage[ i ] |= ((m_alpha[ ndx ] & 0xff) << 24);
			}
		}
		else
		{
			assert( m_nColorType == GenericBitmap.kGrayscale );
			if( m_bHasAlpha )
			{
				for( int i=m_iImage.length; i-->0; )
				{
					// Moves alpha from bits 16-23 to 24-31 and copies gray into R, G and B; for
					// example, 0x00C00080 becomes 0xC0808080.
					ret.m_iImage[ i ] = (m_iImage[i] & 0xff0000) << 8;
					int iRGB = m_iImage[i] & 0xff;
					ret.m_iImage[ i ] |= iRGB | (iRGB << 8) | (iRGB << 16);
				}
			}
			else
				for( int i=m_bImage.length; i-->0; )
				{
					// The stored byte goes into all three channels, and the alpha byte stays zero.
					int iRGB = m_bImage[i] & 0xff;
					ret.m_iImage[ i ] = iRGB | (iRGB << 8) | (iRGB << 16);
				}
		}
		return ret;
	}
}
