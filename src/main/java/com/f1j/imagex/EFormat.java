package com.f1j.imagex;

import com.f1j.image.Decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image format. The raster formats stand in Constants; other formats, such as the metafiles,
 * are made by subclasses that read their own header. A format made with the public constructor
 * has no info reader.
 */
public class EFormat {
    /**
     * The format's code in Decoder, or eFormatUnknown.
     */
    private final short m_nDecoderFormat;
    private final String m_strName;

    public EFormat() {
        this(Decoder.eFormatUnknown, null);
    }

    EFormat(short nDecoderFormat, String strName) {
        m_nDecoderFormat = nDecoderFormat;
        m_strName = strName;
    }

    /**
     * Tells the raster format from the first bytes at the buffer's position. Returns null when
     * they are none of GIF, JPEG, PNG or DIB.
     */
    public static EFormat getFormat(ByteBuffer buf) {
        if (buf == null)
            return null;
        byte[] data = new byte[buf.remaining()];
        buf.duplicate().get(data);
        switch (Decoder.getFormat(data, 0)) {
        case Decoder.eFormatGIF:
            return Constants.eFormatGIF;
        case Decoder.eFormatJPEG:
            return Constants.eFormatJPG;
        case Decoder.eFormatPNG:
            return Constants.eFormatPNG;
        case Decoder.eFormatDIB:
            return Constants.eFormatDIB;
        }
        return null;
    }

    /**
     * Reads the size and resolution from the image's header. Throws IllegalStateException for a
     * format without a reader, and a runtime exception for a header that is cut short.
     */
    public InfoReader getInfoReader(ByteBuffer buf) {
        if (m_nDecoderFormat == Decoder.eFormatUnknown)
            throw new IllegalStateException("no info reader for " + this);
        return new RasterInfoReader(buf, this);
    }

    short getDecoderFormat() {
        return m_nDecoderFormat;
    }

    public String toString() {
        return m_strName == null ? super.toString() : m_strName;
    }

    /**
     * Header reader of the raster formats.
     */
    static class RasterInfoReader implements InfoReader {
        /**
         * EMUs per pixel at 96 pixels per inch.
         */
        static final int kDefaultRes = 9525;

        private final EFormat m_eFormat;
        private int m_nWidth, m_nHeight;
        private int m_nHorizRes = kDefaultRes, m_nVertRes = kDefaultRes;

        RasterInfoReader(ByteBuffer buffer, EFormat fmt) {
            m_eFormat = fmt;
            // A duplicate keeps the caller's position and byte order.
            ByteBuffer buf = buffer.duplicate();
            buf = buf.slice();
            switch (fmt.getDecoderFormat()) {
            case Decoder.eFormatPNG:
                readPNG(buf);
                break;
            case Decoder.eFormatGIF:
                buf.order(ByteOrder.LITTLE_ENDIAN);
                m_nWidth = buf.getShort(6) & 0xffff;
                m_nHeight = buf.getShort(8) & 0xffff;
                break;
            case Decoder.eFormatDIB:
                readDIB(buf);
                break;
            case Decoder.eFormatJPEG:
                readJPEG(buf);
                break;
            }
        }

        private void readPNG(ByteBuffer buf) {
            buf.order(ByteOrder.BIG_ENDIAN);
            m_nWidth = buf.getInt(16);
            m_nHeight = buf.getInt(20);
            // Look for the physical pixel size chunk before the image data.
            int pos = 8;
            while (pos + 8 <= buf.limit()) {
                int len = buf.getInt(pos);
                int type = buf.getInt(pos + 4);
                if (type == 0x70485973 && len >= 9) { // pHYs
                    // unit 1 is the meter
                    if (buf.get(pos + 16) == 1) {
                        m_nHorizRes = emusPerPixel(buf.getInt(pos + 8));
                        m_nVertRes = emusPerPixel(buf.getInt(pos + 12));
                    }
                    break;
                }
                if (type == 0x49444154 || len < 0) // IDAT
                    break;
                pos += 12 + len;
            }
        }

        private void readDIB(ByteBuffer buf) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int pos = buf.get(0) == 'B' && buf.get(1) == 'M' ? 14 : 0;
            if (buf.getInt(pos) == 12) {
                m_nWidth = buf.getShort(pos + 4) & 0xffff;
                m_nHeight = buf.getShort(pos + 6) & 0xffff;
            } else {
                m_nWidth = buf.getInt(pos + 4);
                // A negative height marks a top down DIB.
                m_nHeight = Math.abs(buf.getInt(pos + 8));
                m_nHorizRes = emusPerPixel(buf.getInt(pos + 24));
                m_nVertRes = emusPerPixel(buf.getInt(pos + 28));
            }
        }

        private void readJPEG(ByteBuffer buf) {
            buf.order(ByteOrder.BIG_ENDIAN);
            int pos = 2;
            while (pos + 4 <= buf.limit()) {
                if ((buf.get(pos) & 0xff) != 0xff) {
                    pos++;
                    continue;
                }
                int marker = buf.get(pos + 1) & 0xff;
                if (marker == 0xff) {
                    pos++;
                    continue;
                }
                int len = buf.getShort(pos + 2) & 0xffff;
                if (marker == 0xe0 && len >= 14 && buf.get(pos + 4) == 'J' && buf.get(pos + 5) == 'F') {
                    // JFIF density: unit 1 is dots per inch, 2 dots per centimeter
                    int unit = buf.get(pos + 11);
                    int x = buf.getShort(pos + 12) & 0xffff;
                    int y = buf.getShort(pos + 14) & 0xffff;
                    if (unit == 1 && x > 0 && y > 0) {
                        m_nHorizRes = 914400 / x;
                        m_nVertRes = 914400 / y;
                    } else if (unit == 2 && x > 0 && y > 0) {
                        m_nHorizRes = 360000 / x;
                        m_nVertRes = 360000 / y;
                    }
                }
                // start of frame markers, but for DHT, JPG and DAC
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    m_nHeight = buf.getShort(pos + 5) & 0xffff;
                    m_nWidth = buf.getShort(pos + 7) & 0xffff;
                    return;
                }
                pos += 2 + len;
            }
            throw new IllegalStateException("no JPEG frame header");
        }

        /**
         * Converts pixels per meter to EMUs per pixel; 0 means unknown and gives 96 per inch.
         */
        private static int emusPerPixel(int pixelsPerMeter) {
            return pixelsPerMeter <= 0 ? kDefaultRes : (int) (36000000L / pixelsPerMeter);
        }

        public EFormat getFormat() {
            return m_eFormat;
        }

        public int getHeight() {
            return m_nHeight;
        }

        public int getWidth() {
            return m_nWidth;
        }

        public int getHorizRes() {
            return m_nHorizRes;
        }

        public int getVertRes() {
            return m_nVertRes;
        }

        public int getEmuHeight() {
            return m_nHeight * m_nVertRes;
        }

        public int getEmuWidth() {
            return m_nWidth * m_nHorizRes;
        }
    }
}
