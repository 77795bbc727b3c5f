/*
 * Defines bit-indexed format properties: each EProperty takes a position below 64 and a one-bit
 * long mask, for example position 3 gives mask 8.
 */
package com.f1j.util;

public interface FormatBase 
{
    public abstract static class EProperty extends F1Enum
    {
        public EProperty()
        {
            assert( m_nPos < 64 );
        }
        public EProperty( short iValue )
        {
            super( iValue );
            assert( m_nPos < 64 );
        }
        public final long getMask()
        {
            return s_lMasks[ m_nPos ];
        }
        public abstract int getNextPosition();
        public final int getPosition() { return m_nPos; }

        /**
         * The initializer calls the abstract getNextPosition before any subclass constructor or
         * field initializer runs, so the implementation cannot rely on subclass fields.
         */
        private final int m_nPos = getNextPosition();

        private static long[] s_lMasks = null;
        static
        {
            // Built once as 64 single-bit masks, from 1 up to the sign bit.
            s_lMasks = new long[ 64 ];
            long lMask = 1;
            for( int iMask = 0; iMask < s_lMasks.length; ++iMask )
            {
                s_lMasks[ iMask ] = lMask;
                lMask <<= 1;
            }
        }
    }

    boolean isDefined();
    boolean isUsed();
    boolean isUndefined();

    boolean isUndefined( EProperty p );
    boolean isUsed( EProperty p );
    void setUndefined( EProperty p ) throws InvalidArgumentException;

    void undefineAll();
    void useAll();

    Group getGroup();
}
