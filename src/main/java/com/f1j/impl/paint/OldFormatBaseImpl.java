package com.f1j.impl.paint;

import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;

/**
 * Class that defines the properties for formats.  Excel XF
 * records are an example.
 */
public abstract class OldFormatBaseImpl<T extends OldFormatBaseImpl<T, TAPI>, TAPI extends FormatBase> 
        extends com.f1j.util.OldFormatBaseImpl<T, TAPI> implements PaletteSource {
	
	/**
   	 * Allow subclasses to pass in their formatHolder because they
   	 * are the ones that will internally hold it with it's subclass 
   	 * of formatHolder
   	 */
	protected final FormatHolder m_formatHolder;		

	/**
	 * The holder is resolved through getDstCopy with the same CopyInfo that is passed to the
	 * superclass copy constructor.
	 */
	protected OldFormatBaseImpl(T impl, CopyInfo info) {
		super(impl, info);
		m_formatHolder = com.f1j.util.Helpers.getDstCopy(impl.m_formatHolder, info);
	}
	
	public OldFormatBaseImpl(FormatHolder formatHolder) {
	  super(formatHolder);
	  m_formatHolder = formatHolder;
	}
	
    @Override
	public void copy(T src, CopyInfo info) {
	  super.copy(src, info);
	}

	/**
	 * Get the RGB color for an index in the palette.
	 */
	 public final int getRGB(int index) {
	   // All palette lookups go through the holder, so formats sharing a holder see the same
	   // colors.
	   return m_formatHolder.getPalette().getRGB(index);
	 }

	 /**
	  * Get the closest palette index for a color
	  * Use getRGB to get the color of this index from the palette.
	  * @param rgb RGB color value to find.
	  * @param iMetric matching technique
	  * @return index of the closest matching color.
	  */
	 public final int getNearestPaletteIndex(int rgb, int iMetric) {
	   return m_formatHolder.getPalette().getNearestPaletteIndex(rgb, iMetric);
	 }
	 
	 @Override
	 public final PaletteImpl getPalette() {
	   return m_formatHolder.getPalette();
	 }

	 public static OldFormatBaseImpl<?, FormatBase> fromAPI(final FormatBase api)
	 {
	     // Null maps to null. Any other argument must be an OldFormatBaseImpl.API, or the cast
	     // throws ClassCastException.
	     return (api == null) ? null : ((OldFormatBaseImpl.API)api).getOldFormatBaseImpl();
	 }

	 protected class API extends com.f1j.util.FormatBaseImpl.API
	 {
	     protected API()
	     {
	         super();
	     }

	     OldFormatBaseImpl getOldFormatBaseImpl()
	     {
	         // API is an inner class, so this returns the enclosing format instance.
	         return OldFormatBaseImpl.this;
	     }
	 }
}
