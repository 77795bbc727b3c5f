package com.f1j.se;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digests, computed by the platform's MessageDigest.
 */
public class MD5
{
    /** bytes of a digest */
    public static final int kDigestLength = 16;

    private final MessageDigest m_digest;

    public MD5()
    {
        try
        {
            m_digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must supply MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the length of a buffer that holds a message of nLength bytes together with the
     * padding MD5 adds to it: a whole number of 64-byte blocks with room for the 0x80 marker and
     * the 8-byte length.
     */
    public static int getArrayLen(int nLength)
    {
        return ((nLength + 8) / 64 + 1) * 64;
    }

    /**
     * Returns the digest of the first nLength bytes of data. It is written into result when that
     * is given, else into a new array.
     */
    public synchronized byte[] getMD5(byte[] result, byte[] data, int nLength)
    {
        m_digest.reset();
        m_digest.update(data, 0, nLength);
        byte[] digest = m_digest.digest();
        if (result == null)
            return digest;
        System.arraycopy(digest, 0, result, 0, kDigestLength);
        return result;
    }
}
