/*
 * Holds one picture either as its own byte buffer or as a reference to a shared Texture, and
 * writes it out as an Escher record. Constructors normalise input first, turning GIF and, when
 * asked, DIB data into PNG and stripping a leading 14-byte BM header; init then stores the buffer,
 * computes a CRC32 and reads sizes through the format's InfoReader. When a texture is set, data,
 * GUIDs, CRC and hash come from it instead. compare, copy, newInstance and hashCode serve the copy
 * framework, and the Escher methods chain format index, record type, instance and body writer.
 */
package com.f1j.drawing;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.drawing.mvc.Adapter;
import com.f1j.image.PngEncoder;
import com.f1j.imagex.Constants;
import com.f1j.imagex.EFormat;
import com.f1j.imagex.InfoReader;
import com.f1j.impl.drawing.paint.ImageAdapter;
import com.f1j.nio.DynamicByteBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.GUID;
import com.f1j.util.Group;
import com.f1j.util.IndexObj;
import com.f1j.util.Mutable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class Image extends IndexObj implements Constants, EscherConstants {
    /**
     * Usage codes kept in m_eUsage; compare treats images with different usage as different.
     */
    public static final short eUsageDefault = 0;
    public static final short eUsageTexture = 1;
    EFormat m_eFormat;
    short m_eUsage;
    /**
     * Reference count: addRef increments it, isUsed tests it above zero, clear and clearRefCount
     * reset it, and copy takes the source's count as is.
     */
    int m_nRefs;
    /**
     * When set, getEscherInst sets the low bit of the instance and writeImageData writes the
     * primary GUID after the secondary one.
     */
    boolean m_bUIDPrimaryWithBlip;
    /**
     * Size in EMUs from the format's InfoReader in init; the pixel size below comes from the same
     * reader.
     */
    int m_nWidth, m_nHeight;
    int m_nWidthPixels, m_nHeightPixels;
    /**
     * Written as one byte by writeImageData for non-metafile formats; init stores the
     * constructor's value and initTexture takes the texture's index.
     */
    int m_nFillIndex;
    private String m_strName;
    private GUID m_uidPrimary = GUID.UNDEFINED;
    private GUID m_uidSecondary = GUID.UNDEFINED;
    /**
     * CRC32 of the image bytes from createCRCValue; equalsImageData uses it as a quick reject and
     * hashCode as the hash.
     */
    private long m_crcValue;
    
    private ByteBuffer m_imageBuf;
    
    /**
     * Created on the first getImageAdapter call and reused afterwards.
     */
    private ImageAdapter m_imageAdapter;
    
    private Texture m_texture;
    
    static final int kImageDataHeaderLength = 33;
    
    // ********************************************************************************************
    // Constructors
    // ********************************************************************************************

    Image(byte[] data, boolean bOldWPXSwap) {
        // A null array leaves the image in the state clear sets, with format eFormatError and both
        // GUIDs still GUID.UNDEFINED.
        if (data == null) {
            clear();
            return;
        }
        
        ByteBuffer buf = com.f1j.nio.Helpers.wrap(data);
        EFormat fmt = EFormat.getFormat(buf);
        
        if (fmt == eFormatGIF) {
            PngEncoder converter = new PngEncoder();
            // (short)0xFFFFFFFF is -1; a null result marks the conversion as failed, and the
            // format later becomes eFormatUnknown.
            byte[] pngData = converter.convert(data, 0, (short)0xFFFFFFFF );
            
            if (pngData == null)
                fmt = null;
            else {
                fmt = eFormatPNG;
                data = pngData;
                buf = com.f1j.nio.Helpers.wrap(data);
            }
        } else if (fmt == eFormatDIB) {
            // With bOldWPXSwap set, DIB data goes through the PNG encoder with argument 7 instead
            // of being kept as DIB.
            if (bOldWPXSwap) {
                PngEncoder converter = new PngEncoder();
                byte[] pngData = converter.convert(data, 0, (short)7);
                
                if (pngData == null)
                    fmt = null;
                else {
                    fmt = eFormatPNG;
                    data = pngData;
                    buf = com.f1j.nio.Helpers.wrap(data);
                }
            } else if (data.length > 14 && data[0] == 0x42 && data[1] == 0x4D) { // 'BM'
                // Remove DIB bitmap file header.
                byte[] array = new byte[data.length - 14];
                // Example: a 1014-byte array starting with 'BM' becomes a 1000-byte copy from
                // offset 14; an array of exactly 14 bytes is left as it is.
                System.arraycopy(data, 14, array, 0, array.length);
                data = array;
                
                buf = com.f1j.nio.Helpers.wrap(data);
            }
        }//end else if
        
        // A failed conversion arrives here as null; the image is then stored with fresh random
        // GUIDs, no name, zero references and fill index 0xff.
        if (fmt == null)
            fmt = eFormatUnknown;
        
        // Create image from scratch.
        init(buf, fmt, null, eUsageDefault, 0, GUID.createRandom(), GUID.createRandom(), false, 0xff);
    }//end Image(byte[], boolean)
    
    Image(byte[] data, EFormat fmt, String strName, short eUsage, int nRefCount, GUID uidPrimary,
            GUID uidSecondary, boolean bUIDPrimaryWithBlip, Group group, int nIndex) {
        // Only non-null data consults the group's Cache: the stock texture at nIndex is used when
        // its GUID equals uidPrimary, otherwise the cache is searched by uidPrimary.
        if (data != null) {
            Cache cache = Cache.getCache(group);
            
            Texture texture = cache.getStockTexture(nIndex);
            
            if (texture == null || !texture.getGUID().equals(uidPrimary))
                texture = cache.getTexture(uidPrimary);
            
            if(texture != null) {
                // A cached texture replaces the given bytes; strName, eUsage, uidSecondary and
                // bUIDPrimaryWithBlip are then not stored, and getName and both GUID getters
                // answer from the texture.
                initTexture(texture, fmt, nRefCount);
            }
        }

        // Reached when data is null or no texture matched; a null array gives a null buffer, a CRC
        // of 0 and, if the InfoReader call throws, a zero EMU size.
        if (!hasTexture()) {
            init(data == null ? null : com.f1j.nio.Helpers.wrap(data), fmt, strName, eUsage, nRefCount, uidPrimary,
                    uidSecondary, bUIDPrimaryWithBlip, nIndex);
        }
    }

    public Image(Texture texture) {
        // A texture-backed image starts as DIB with one reference and a null m_imageBuf, so
        // getImageBuf returns null; a null texture leaves every field at its default.
        initTexture(texture, eFormatDIB, 1);
    }
    
    /**
     * Left empty for newInstance, whose result copy then fills.
     */
    private Image() {
    }    
    
    public int addRef() {
        return ++m_nRefs;
    }//end addRef()
    
    public void clear() {
        // Resets to the error format with no data; GUIDs, pixel size, fill index and the texture
        // reference are kept, though the texture itself is cleared.
        m_eFormat = eFormatError;
        m_eUsage = eUsageDefault;
        m_nRefs = 0;
        m_strName = null;
        m_imageBuf = null;
        m_bUIDPrimaryWithBlip = false;
        m_nHeight = 0;
        m_nWidth = 0;
        m_crcValue = 0;
        
        if (hasTexture())
            m_texture.clear();
    }//end clear()
    

    public Mutable newInstance(CopyInfo copyInfo) {
        return new Image();
    }//end newInstance()
    

    public int compare(Const rhs, CopyInfo copyInfo) {
        Image image = (Image)rhs;

        // Returns only 0 or 1, so it tests equality, not order; two textured images compare by
        // texture GUID, and if only one has a texture, format, usage and buffer data decide.
        if (hasTexture() && image.hasTexture())
            return ((m_texture.m_guid.equals(image.m_texture.m_guid)) ? 0 : 1);
        else 
            if (m_eFormat != image.m_eFormat || m_eUsage != image.m_eUsage || !equalsImageData(image))
                return 1;
        return 0;
    }//end compare()
    

    public void copy(Const rhs, CopyInfo copyInfo) {
        Image image = (Image)rhs;

        
        m_eFormat = image.m_eFormat;
        m_eUsage = image.m_eUsage;
        m_nRefs = image.m_nRefs;
        m_uidPrimary = image.m_uidPrimary;
        m_uidSecondary = image.m_uidSecondary;
        m_bUIDPrimaryWithBlip = image.m_bUIDPrimaryWithBlip;
        m_strName = image.m_strName;
        m_nWidth = image.m_nWidth;
        m_nHeight = image.m_nHeight;
        m_nWidthPixels = image.m_nWidthPixels;
        m_nHeightPixels = image.m_nHeightPixels;
        m_crcValue = image.m_crcValue;
        m_nFillIndex = image.m_nFillIndex;
        
        // duplicate shares the source's bytes while giving this image its own position and limit.
        copyImageData(image.m_imageBuf);
        
        // The texture is shared by reference, and m_imageAdapter is not copied, so this image
        // builds its own on first use.
        m_texture = image.m_texture;
    }//end copy()

    public int hashCode() {
        // For untextured images this matches compare: equal data needs equal CRCs and so gives
        // equal hashes from the CRC's low 32 bits.
        if (hasTexture())
            return m_texture.hashCode();
        else
            return (int)m_crcValue;
    }//end hashCode()
    
    public ImageAdapter getImageAdapter(Adapter adapter) {
        // Only the first adapter passed in is used; later calls return the cached ImageAdapter
        // even for another adapter.
        if (m_imageAdapter == null) {
            m_imageAdapter = adapter.createImageAdapter(m_imageBuf, m_eFormat);
        }
        return m_imageAdapter;
    }
    public EFormat getFormat() {
        return m_eFormat;
    }//end getFormat()
    
    public byte[] getImageArray() {
        // array() returns the whole backing array, including any bytes before arrayOffset or past
        // the limit.
        if (hasTexture())
            return m_texture.m_data;
        else
            if (m_imageBuf != null)
                return m_imageBuf.array();
        
        return null;
    }//end getImageArray()
    
    public ByteBuffer getImageBuf() {
        return m_imageBuf;
    }
    
    public GUID getPrimaryGUID() {
        // Both GUID getters return the same texture GUID when a texture is set.
        if (hasTexture())
            return m_texture.m_guid;
        else
            return m_uidPrimary;
    }//end getPrimaryGUID()
    
    public GUID getSecondaryGUID() {
        if (hasTexture())
            return m_texture.m_guid;
        else 
            return m_uidSecondary;
    }//end getSecondaryGUID()
    
    public boolean isFormatError() {
        return (m_eFormat == eFormatError);
    }//end isFormatError()
    
    public boolean isFormatMetafile() {
        return isFormatMetafile(m_eFormat);
    }//end isFormatMetafile()
    
    public static final boolean isFormatMetafile(EFormat fmt) {
        // eFormatEMF, eFormatWMF and eFormatPICT, declared below, are the EFormatAbstractMetafile
        // instances.
        return fmt instanceof EFormatAbstractMetafile;
    }//end isFormatMetafile()
    
    public boolean isUsed() {
        return (m_nRefs > 0);
    }//end isUsed()
    
    public void clearRefCount() {
        m_nRefs = 0;
    }//end clearRefCount()
    
    /*--DOC------------------------------------------------------------------------------
    $Function: toString()
    $Attributes: Override
    $Return: A string representing this Image object.
    $Description:
    * Returns a string.
    -----------------------------------------------------------------------------DOC--*/
    public String toString() {
        // The detailed dump is built inside an assert expression, which Java evaluates only with
        // assertions enabled; otherwise the inherited string is returned.
        final IndirectValue<String> result = new IndirectValue<String>(super.toString());
        
        assert new Debug.AssertBlock() {
            protected void run() {
                StringBuilder buf = new StringBuilder(2000);
                
                // Size
                buf.append("IMAGE size=").append(m_imageBuf == null ? 0 : m_imageBuf.limit()).append("\r\n");
    
                // Format
                String fmt;
                // Known formats are matched by identity with the shared constants; any other falls
                // back to the format's own toString.
                if (m_eFormat == Image.eFormatError)
                    fmt = "eFormatError";
                else if(m_eFormat == Image.eFormatUnknown)
                    fmt = "eFormatUnknown";
                else if(m_eFormat == Image.eFormatEMF)
                    fmt = "eFormatEMF";
                else if(m_eFormat == Image.eFormatWMF)
                    fmt = "eFormatWMF";
                else if(m_eFormat == Image.eFormatPICT)
                    fmt = "eFormatPICT";
                else if(m_eFormat == Constants.eFormatJPG)
                    fmt = "eFormatJPG";
                else if(m_eFormat == Constants.eFormatPNG)
                    fmt = "eFormatPNG";
                else if(m_eFormat == Constants.eFormatDIB)
                    fmt = "eFormatDIB";
                else
                    fmt = (m_eFormat == null) ? "null" :  m_eFormat.toString();
    
                // Format
                buf.append("\tformat=").append(fmt).append("\r\n");
    
                // Ref Count
                buf.append("\trefcount=").append(m_nRefs).append("\r\n");
    
                // Usage
                buf.append("\tusage=").append(m_eUsage).append("\r\n");
    
                // Name
                buf.append("\tname=").append(m_strName).append("\r\n");
    
                // UID primary
                buf.append("\tguidPrimary=").append(m_uidPrimary).append("\r\n");
    
                // UID secondary
                buf.append("\tguidSecondary=").append(m_uidSecondary).append("\r\n");
    
                // withBlip
                buf.append("\tbUIDPrimaryWithBlip=").append(m_bUIDPrimaryWithBlip).append("\r\n");
    
                // CRC Value
                buf.append("\tCRCValue=").append(m_crcValue).append("\r\n");
    
                result.set(buf.toString());
            }
        }.result();
        return result.get();
    }    // end toString()
    
    // ********************************************************************************************
    // Package helpers
    // ********************************************************************************************

    String getName() {
        if (hasTexture())
            return null;
        else
            return m_strName;
    }//end getName()
    
    public Texture getTexture() {
        if (hasTexture())
            return m_texture;
        else
            return null;
    }//end getTexture()
    
    void initTexture(Texture texture, EFormat fmt, int nRefs) {
        // A null texture makes this a no-op, leaving format, references and CRC as they were.
        if(texture == null)
            return;
        
        m_texture = texture;
        m_eFormat = fmt;
        m_nRefs = nRefs;
        // Fill index and CRC come from the texture, so writeImageData and hashCode follow it.
        m_nFillIndex = texture.m_nIndex;
        
        createCRCValue();
    }//end initTexture()
    
    void setTexture(Texture texture) {
        // Replaces the texture without recomputing CRC, format or fill index.
        m_texture = texture;
    }//end setTexture()
    
    // ********************************************************************************************
    // Private helpers
    // ********************************************************************************************

    private boolean equalsImageData(Image image) {
        // The CRC is a cheap first test; ByteBuffer.equals then compares the remaining bytes, and
        // two null buffers count as equal.
        if(m_crcValue == image.m_crcValue) {
            if(m_imageBuf != null && image.m_imageBuf != null)
                return m_imageBuf.equals(image.m_imageBuf);
            else 
                return m_imageBuf == image.m_imageBuf;
        }
        return false;
    }
    
    private void copyImageData(ByteBuffer imageBuf) {
        if(imageBuf == null)
            m_imageBuf = null;
        else
            m_imageBuf = imageBuf.duplicate();
    }
    
    private void createCRCValue() {
        if(hasTexture()) {
            CRC32 crc32 = new CRC32();
            crc32.update(m_texture.m_data, 0, m_texture.m_data.length);
            m_crcValue = crc32.getValue();
        } else {
            if(m_imageBuf != null) {
                CRC32 crc32 = new CRC32();
                // Hashes limit bytes starting at arrayOffset; the buffer position is not taken
                // into account.
                crc32.update(m_imageBuf.array(), m_imageBuf.arrayOffset(), m_imageBuf.limit());
                m_crcValue = crc32.getValue();
            } else 
                m_crcValue = 0;
        }
    }
    
    public boolean hasTexture() {
        return m_texture != null;
    }    
    
    private void init(ByteBuffer buf, EFormat fmt, String strName, short nFlags, int nRefs,
            GUID uidPrimary, GUID uidSecondary, boolean withBlip, int indx) {
        // The buffer must be set before createCRCValue, which reads it; both constructors call
        // init only while no texture is set, so the CRC covers this buffer.
        m_imageBuf = buf;
        
        createCRCValue();
        
        m_eFormat = fmt;
        
        try {
            // Any failure while reading dimensions is logged through assertions and zeroes only
            // the EMU size; the pixel fields keep whatever the try had set.
            InfoReader inforeader = fmt.getInfoReader(buf);
            m_nWidth = inforeader.getEmuWidth();
            m_nHeight = inforeader.getEmuHeight();
            m_nWidthPixels = inforeader.getWidth();
            m_nHeightPixels = inforeader.getHeight();
        } catch (Exception e) {
            assert actraceSimple("Image.init() could not get InfoReader.");
            assert logException(e);
            m_nWidth = m_nHeight = 0;
        }
        
        m_strName = strName;
        m_eUsage = nFlags;
        m_nRefs = nRefs;
        
        m_uidPrimary = uidPrimary;
        m_uidSecondary = uidSecondary;
        m_bUIDPrimaryWithBlip = withBlip;
        m_nFillIndex = indx;
    }//end init()
    
    public static class EFormatAbstractMetafile extends EFormat {
        /**
         * All three metafile formats share this reader, which records the format instance it was
         * made for.
         */
        public InfoReader getInfoReader(ByteBuffer buf) {
            return new MetafileInfoReader(buf, this);
        }
    }
    
    public static class MetafileInfoReader implements InfoReader {
        ByteBuffer m_buf;
        EFormat m_eFormat;
        
        int m_nWidth, m_nHeight;//in EMUs
        
        static boolean isCompatibleImage(ByteBuffer buf) {
            // The caller's byte order is restored in finally, and any Throwable, such as a buffer
            // too short for the read at position plus 28, yields false.
            ByteOrder od = buf.order();
            
            try {
                buf.order(ByteOrder.LITTLE_ENDIAN);
                
                int offset = buf.getInt(buf.position() + 28);
                
                // Example: with 130 bytes remaining, the int at offset 28 must equal 100 (130 - 32
                // + 2).
                return (offset == buf.remaining() - 32 + 2);
            } catch (Throwable e) {
                return false;
            } finally {
                buf.order(od);
            }
        }//end isCompatibleImage()
        
        MetafileInfoReader(ByteBuffer buf, EFormat fmt) {
            // duplicate leaves the caller's position and byte order untouched; mark records the
            // start position of the copy.
            m_buf = buf.duplicate();
            m_buf.order(ByteOrder.LITTLE_ENDIAN);
            m_buf.mark();
            
            m_eFormat = fmt;
            
            // Width and height follow a 20-byte header.
            com.f1j.nio.Helpers.skip(m_buf, 20);
            
            m_nWidth = m_buf.getInt();
            
            m_nHeight = m_buf.getInt();
        }//end MetafileInfoReader()
        
        public EFormat getFormat() {
            return m_eFormat;
        }//end getFormat()
        
        public int getHeight() {
            // EMUs are scaled by 96/914400 and rounded by adding 0.5 before truncation: 914400
            // gives 96.5 and so 96, 4763 gives about 1.00004 and so 1.
            return (int)(m_nHeight * 96.0 /914400.0 + 0.5);//computed in pixels
        }//end getHeight()
        
        public int getWidth() {
            return (int)(m_nWidth * 96.0 / 914400.0 + 0.5);//computed in pixels
        }//end getWidth()
        
        public int getHorizRes() {
            // 9525 equals 914400/96, the same factor the pixel getters divide by.
            return 9525;
        }//end getHorizRes()
        
        public int getVertRes() {
            return 9525;
        }//end getVertRes()
        
        public int getEmuHeight() {
            return m_nHeight;
        }//end getEmuHeight()
        
        public int getEmuWidth() {
            return m_nWidth;
        }//end getEmuWidth()
    }//end MetafileInfoReader
    
    /**
     * Distinct instances compared by identity; eFormatError marks a cleared image, eFormatUnknown
     * data whose format was not found or could not be converted.
     */
    public static final EFormat eFormatEMF = new EFormatAbstractMetafile();
    public static final EFormat eFormatWMF = new EFormatAbstractMetafile();
    public static final EFormat eFormatPICT = new EFormatAbstractMetafile();
    public static final EFormat eFormatError = new EFormat();
    public static final EFormat eFormatUnknown = new EFormat();
    
    public int getEscherFormat() {
        // Searches s_imageFormats from the end and returns the index of the current format, or 1
        // when it is absent.
        int c = s_imageFormats.length;
        
        while(c-- > 0)
            if(s_imageFormats[c] == m_eFormat) {
                return c;
            }
        return 1;
    } //end getEscherFormat()
    
    public short getEscherRec(int imageFmt) {
        // Formats 1 to 7 give 0xf018 plus the format, e.g. 3 gives 0xf01b; any other value gives
        // 0xf018.
        switch(imageFmt) {
            case 1:
                return (short)0xf019;
            
            case 2:
                return (short)0xf01a;
            
            case 3:
                return (short)0xf01b;
            
            case 4:
                return (short)0xf01c;
            
            case 5:
                return (short)0xf01d;
            
            case 6:
                return (short)0xf01e;
            
            case 7:
                return (short)0xf01f;
        }
        return (short)0xf018;
    } //end getEscherRec()
    
    public short getEscherInst(int eEscherFmt) {
        short instance;
        
        switch(eEscherFmt) {
            case 1:
                instance = 0;
                break;
            
            case 2:
                instance = 980;
                break;
            
            case 3:
                instance = 534;
                break;
            
            case 4:
                instance = 1346;
                break;
            
            case 5:
                instance = 1130;
                break;
            
            case 6:
                instance = 1760;
                break;
            
            case 7:
                instance = 1960;
                break;
            
            default:
                instance = 0;
        }
        
        // Every table value is even, so this OR adds exactly 1; e.g. format 2 gives 980, or 981
        // with the flag.
        if(m_bUIDPrimaryWithBlip)
            instance |= 0x01;
        
        return instance;
    } //end getEscherInst()
    
    public void writeImageData(int escherFormat, ByteBuffer buf) {
        // Only formats 2 to 7 get a prefix: the secondary GUID, the primary one if flagged, then
        // the low 8 bits of the fill index unless the format is a metafile; the image bytes follow
        // in every case.
        switch(escherFormat) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                buf.put(getSecondaryGUID().getBytes());
                
                if(m_bUIDPrimaryWithBlip)
                    buf.put(getPrimaryGUID().getBytes());
                
                if(!isFormatMetafile())
                    buf.put((byte)m_nFillIndex);
                
                break;
            
            default:
        }
        
        buf.put(getImageArray());
    } //end writeImageData()
    
    public void writeImageData(int escherFormat, DynamicByteBuffer buffer) {
        // Writes the same layout as the ByteBuffer overload into a DynamicByteBuffer, so the two
        // must change together.
        switch(escherFormat) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                buffer.put(getSecondaryGUID().getBytes());
                
                if(m_bUIDPrimaryWithBlip)
                    buffer.put(getPrimaryGUID().getBytes());
                
                if(!isFormatMetafile())
                    buffer.put((byte)m_nFillIndex);
                
                break;
            
            default:
        }
        
        buffer.put(getImageArray());
    } //end writeImageData()
    
    public boolean isUIDPrimaryWithBlip() {
        return m_bUIDPrimaryWithBlip;
    }
    
    
    /**
     * Write pattern image to  the container in Escher docuemtn format
     * */
    
    public void writePatternImage(PropertyContainer container) {
        int format = getEscherFormat();
        short recType = getEscherRec(format);
        short instance = getEscherInst(format);
        // 8 counts the two shorts and the length int written below; e.g. 16-byte GUIDs, no primary
        // flag, a non-metafile and 100 image bytes give 8 + 16 + 1 + 100 = 125.
        int length = 8 + getSecondaryGUID().getBytes().length
                + (isUIDPrimaryWithBlip() ? getPrimaryGUID().getBytes().length : 0)
                + (isFormatMetafile() ? 0 : 1) + getImageArray().length;
        ByteBuffer buf = container.initByteBuffer((short)390, length);
        int bodyStart, bodyEnd;
        // The instance fills the top 12 bits of the first short, e.g. 981 becomes 15696.
        buf.putShort((short)(instance << 4));
        buf.putShort(recType);
        //jump to length of image dada
        bodyStart = buf.position();
        // Leaves four bytes for the body length, remembered at bodyStart and filled in once the
        // body size is known.
        com.f1j.nio.Helpers.skip(buf, 4); //skip
        bodyEnd = buf.position();
        // After the body is written, the absolute putInt stores the position minus bodyEnd, the
        // body alone without the 8 header bytes; in the example above 117.
        writeImageData(format, buf);
        //now put length of data to indicated position
        buf.putInt(bodyStart, buf.position() - bodyEnd);
        //write this buffer to property containrs
        container.putByteBufferDirect((short)390, buf);
    }
    
}
