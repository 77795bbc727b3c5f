package com.f1j.impl.paint;

import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;

/**
 * Base of formats that use the palette of their format holder.
 */
public abstract class FormatBaseImpl<T extends FormatBaseImpl<T, TAPI>, TAPI extends FormatBase> 
      extends com.f1j.util.FormatBaseImpl<T, TAPI> 
      implements PaletteSource {

   /**
    * Set once per instance. The palette is fetched through it on each call and never cached, so
    * formats see the holder's current palette.
    */
   protected final FormatHolder m_formatHolder;

   //---------------------------------------------------------

   protected FormatBaseImpl(T source, CopyInfo info) {
      super(source, info);
      // The copy's holder comes from Helpers.getDstCopy with the same CopyInfo, not straight from
      // the source's field.
      m_formatHolder = com.f1j.util.Helpers.getDstCopy(source.m_formatHolder, info);
   }
   
   public FormatBaseImpl(FormatHolder formatHolder) {
      super(formatHolder);
      m_formatHolder = formatHolder;
   }

   //---------------------------------------------------------

   /**
    * {@inheritDoc}
    * 
    * <p>Copies the given FormatBaseImpl into this one.
    */
   @Override
   public void copy(T source, CopyInfo info) {
   	// Only delegates. m_formatHolder is final, so a copy keeps the holder chosen at construction.
   	super.copy(source, info);
   }

   //---------------------------------------------------------
   
   /**
    * Looks up the red, green, and blue color values for the color index in this format's color palette.
    *
    * @param index
    * @return int
    */
   public final int getRGB(int index) {
      // Every call goes through the holder's current palette.
      return m_formatHolder.getPalette().getRGB(index);
   }

   /**
    * Gets the nearest palette index of the specified color.
    *
    * @param rgb
    * @param index
    * @return the palette index found by the palette
    */
   public final int getNearestPaletteIndex(int rgb, int index) {
      return m_formatHolder.getPalette().getNearestPaletteIndex(rgb, index);
   }
   
   //------------------------------------------------------------------

   @Override
   public final PaletteImpl getPalette()
   {
       return m_formatHolder.getPalette();
   }

    //---------------------------------------------------------
    /**
     * Convert a FormatBase object to FormatBaseImpl and returns it.
     * 
     * @param formatBase
     *            an FormatBase object; or {@code null}
     * @return the FormatBaseImpl object of the given FormatBase object; or {@code null}
     */
    public static FormatBaseImpl<?, FormatBase> fromAPI(FormatBase formatBase) {
        // Null maps to null. Any other argument must be an API object of this class, or the cast
        // throws ClassCastException.
        return formatBase == null ? null : ((FormatBaseImpl.API)formatBase).getFormatBaseImpl();
    }
    
    protected class API extends com.f1j.util.FormatBaseImpl<T, TAPI>.API {
        protected API() {
        }
        
        FormatBaseImpl getFormatBaseImpl() {
            return FormatBaseImpl.this;
        }
    }
}
