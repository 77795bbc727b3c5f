package com.f1j.ss;

import com.f1j.util.Group;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Encrypts and decrypts the records of a file that has an open password. The key stream depends
 * on the position of each byte in the stream, so a record can be processed on its own once
 * nextRecord has told where it lies.
 *
 * <p>Two schemes are known, by m_eCipher:</p>
 * <ul>
 * <li>1, weak: each byte is XORed with one of 16 bytes made from the password, chosen by its
 * position. The FILEPASS record holds the type 0 (BIFF 8 only), a key word and the password hash
 * of EncryptPassword, which tells whether a password is right.</li>
 * <li>2, Excel 97: RC4 with a 128-bit key made with MD5 from the password and a random salt, and
 * a new key for every 1024 bytes of the stream. The FILEPASS record holds the type 1, the version
 * 1.1, the salt, and a random verifier with its MD5 hash, both encrypted with the key of block
 * 0.</li>
 * </ul>
 */
public class BifCipher implements Cloneable
{
    private static final int kBlockSize = 1024;
    private static final int kWeakFilePassSize = 6;
    private static final int kWeakBiff5FilePassSize = 4;
    private static final int kRC4FilePassSize = 54;

    /** The password that a writer protects a book with when it has no open password of its own. */
    private static final String kDefaultPassword = "VelvetSweatshop";

    /** 1 for the weak scheme, 2 for RC4. */
    short m_eCipher;
    /** The password that opens the file. */
    String m_strPassword;

    private final Group m_group;
    private final int m_nBiffVersion;
    /** Where the stream that the cipher works on begins; reset goes back there. */
    private final int m_nStartPosition;

    // weak scheme
    private short m_nKey;
    private short m_nVerifier;
    private byte[] m_xor;

    // RC4 scheme
    private byte[] m_salt;
    private byte[] m_verifier;
    private byte[] m_verifierHash;
    private byte[] m_baseKey;
    private byte[] m_state;
    private int m_i;
    private int m_j;
    private int m_nBlock = -1;

    /** The position in the stream of the next byte to process. */
    private long m_nPosition;

    /**
     * Reads the FILEPASS data at nOffset in buf and finds the password: the default one, or else
     * the one that the callback gives. A wrong or missing password is refused.
     *
     * @param nPosition where the data of the record lies in the stream
     */
    BifCipher(Group group, int nPosition, byte[] buf, int nOffset, int nLength,
        DocumentOpenCallback callback, DocumentType documentType)
        throws Exception
    {
        m_group = group;
        m_nStartPosition = nPosition;
        m_nBiffVersion = documentType.isNative() || documentType.isExcelSpreadsheet()
            ? documentType.getBiffVersion() : 8;
        int nType = nLength >= 2 && m_nBiffVersion >= 8 ? getWord(buf, nOffset) : 0;
        if (nType == 1 && nLength >= kRC4FilePassSize) {
            m_eCipher = 2;
            m_salt = copy(buf, nOffset + 6, 16);
            m_verifier = copy(buf, nOffset + 22, 16);
            m_verifierHash = copy(buf, nOffset + 38, 16);
        } else if (nType == 0) {
            int nStart = m_nBiffVersion >= 8 ? nOffset + 2 : nOffset;
            if (nStart + 4 > nOffset + nLength)
                throw new InvalidFileException();
            m_eCipher = 1;
            m_nKey = (short) getWord(buf, nStart);
            m_nVerifier = (short) getWord(buf, nStart + 2);
        } else {
            throw new InvalidFileException();
        }

        String password = kDefaultPassword;
        if (!isPassword(password)) {
            DocumentOpenCallback.Password submitted = new DocumentOpenCallback.Password() {
                void testPassword(String strPassword) throws AccessDeniedException
                {
                    if (strPassword == null || !isPassword(strPassword))
                        Bif.throwInvalidPassword();
                }
            };
            callback.getOpenPassword("", submitted);
            password = submitted.getPassword();
            if (password == null)
                Bif.throwInvalidPassword();
        }
        setPassword(password);
        reset();
    }

    /**
     * Makes a cipher for writing, with a new salt and verifier.
     *
     * @param eEncryption 1 for the weak scheme, 2 for RC4; files before BIFF 8 always get the
     *        weak one
     * @param nPosition where the stream that is encrypted begins
     */
    BifCipher(Group group, int nBiffVersion, short eEncryption, int nPosition, String password)
        throws Exception
    {
        m_group = group;
        m_nBiffVersion = nBiffVersion;
        m_nStartPosition = nPosition;
        m_eCipher = nBiffVersion >= 8 && eEncryption == 2 ? (short) 2 : (short) 1;
        if (m_eCipher == 2) {
            SecureRandom random = new SecureRandom();
            m_salt = new byte[16];
            random.nextBytes(m_salt);
            byte[] verifier = new byte[16];
            random.nextBytes(verifier);
            m_baseKey = makeBaseKey(password, m_salt);
            m_nPosition = 0;
            m_verifier = verifier.clone();
            m_verifierHash = md5().digest(verifier);
            crypt(m_verifier, 0, 16);
            crypt(m_verifierHash, 0, 16);
        } else {
            m_nVerifier = EncryptPassword.encryptPassword(password, true, group);
            m_nKey = makeWeakKey(password);
        }
        setPassword(password);
        reset();
    }

    private boolean isPassword(String password)
    {
        try {
            if (m_eCipher == 1)
                return EncryptPassword.encryptPassword(password, true, m_group) == m_nVerifier;
            m_baseKey = makeBaseKey(password, m_salt);
            m_nBlock = -1;
            m_nPosition = 0;
            byte[] verifier = copy(m_verifier, 0, 16);
            byte[] hash = copy(m_verifierHash, 0, 16);
            crypt(verifier, 0, 16);
            crypt(hash, 0, 16);
            return MessageDigest.isEqual(md5().digest(verifier), hash);
        } catch (Exception e) {
            return false;
        }
    }

    private void setPassword(String password)
        throws Exception
    {
        m_strPassword = password;
        if (m_eCipher == 1)
            m_xor = makeXorArray(password, m_nKey);
        else
            m_baseKey = makeBaseKey(password, m_salt);
    }

    /** Goes back to the start of the stream. */
    void reset()
    {
        m_nBlock = -1;
        m_nPosition = m_nStartPosition;
    }

    public Object clone()
    {
        try {
            BifCipher r = (BifCipher) super.clone();
            if (m_state != null)
                r.m_state = m_state.clone();
            return r;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * The size of the FILEPASS data that getFILEPASS writes.
     */
    int getSizeOfFILEPASS()
    {
        if (m_eCipher == 2)
            return kRC4FilePassSize;
        return m_nBiffVersion >= 8 ? kWeakFilePassSize : kWeakBiff5FilePassSize;
    }

    /**
     * Writes the FILEPASS data at nOffset in buf and returns its size.
     */
    int getFILEPASS(byte[] buf, int nOffset)
    {
        int n = nOffset;
        if (m_eCipher == 2) {
            n = putWord(buf, n, 1);
            n = putWord(buf, n, 1);
            n = putWord(buf, n, 1);
            System.arraycopy(m_salt, 0, buf, n, 16);
            System.arraycopy(m_verifier, 0, buf, n + 16, 16);
            System.arraycopy(m_verifierHash, 0, buf, n + 32, 16);
            n += 48;
        } else {
            if (m_nBiffVersion >= 8)
                n = putWord(buf, n, 0);
            n = putWord(buf, n, m_nKey);
            n = putWord(buf, n, m_nVerifier);
        }
        return n - nOffset;
    }

    /**
     * Tells where the next bytes lie: nLength bytes of data that follow the 4-byte header of a
     * record at nPosition. The streams that encrypt everything they carry call it with the
     * position of the bytes themselves; the same shift applies when they are read back, so the
     * key stream matches.
     */
    public void nextRecord(long nPosition, int nLength)
    {
        m_nPosition = nPosition + 4;
    }

    /** Passes over bytes that are stored as they are. */
    void cycle(int nLength)
    {
        m_nPosition += nLength;
    }

    public void encrypt(byte[] buf, int nStart, int nEnd)
    {
        crypt(buf, nStart, nEnd);
    }

    public void decrypt(byte[] buf, int nStart, int nEnd)
    {
        crypt(buf, nStart, nEnd);
    }

    /** Both schemes XOR the data with the key stream, so encrypting and decrypting are one. */
    private void crypt(byte[] buf, int nStart, int nEnd)
    {
        if (m_eCipher == 1) {
            for (int i = nStart; i < nEnd; i++)
                buf[i] ^= m_xor[(int) (m_nPosition++ & 15)];
            return;
        }
        for (int i = nStart; i < nEnd; i++) {
            seek(m_nPosition);
            buf[i] ^= nextByte();
            m_nPosition++;
        }
    }

    /**
     * Brings the RC4 state to a position: a new key at the start of each block, then the bytes of
     * the block before it are passed over.
     */
    private void seek(long nPosition)
    {
        int nBlock = (int) (nPosition / kBlockSize);
        int nOffset = (int) (nPosition % kBlockSize);
        if (nBlock != m_nBlock || nOffset < m_nBlockOffset) {
            setBlock(nBlock);
        }
        while (m_nBlockOffset < nOffset)
            nextByte();
    }

    /** How far into its block the RC4 state is. */
    private int m_nBlockOffset;

    private void setBlock(int nBlock)
    {
        MessageDigest md5 = md5();
        md5.update(m_baseKey);
        md5.update((byte) nBlock);
        md5.update((byte) (nBlock >>> 8));
        md5.update((byte) (nBlock >>> 16));
        md5.update((byte) (nBlock >>> 24));
        byte[] key = md5.digest();
        if (m_state == null)
            m_state = new byte[256];
        for (int i = 0; i < 256; i++)
            m_state[i] = (byte) i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + m_state[i] + key[i % key.length]) & 0xFF;
            byte t = m_state[i];
            m_state[i] = m_state[j];
            m_state[j] = t;
        }
        m_i = m_j = 0;
        m_nBlock = nBlock;
        m_nBlockOffset = 0;
    }

    private byte nextByte()
    {
        m_i = (m_i + 1) & 0xFF;
        m_j = (m_j + m_state[m_i]) & 0xFF;
        byte t = m_state[m_i];
        m_state[m_i] = m_state[m_j];
        m_state[m_j] = t;
        m_nBlockOffset++;
        return m_state[(m_state[m_i] + m_state[m_j]) & 0xFF];
    }

    /**
     * The 40 bits from which the key of each block is made: the MD5 hash of the password, cut to
     * 5 bytes and repeated 16 times with the salt, hashed again and cut to 5 bytes.
     */
    private static byte[] makeBaseKey(String password, byte[] salt)
        throws UnsupportedEncodingException
    {
        MessageDigest md5 = md5();
        byte[] hash = md5.digest(password.getBytes("UTF-16LE"));
        for (int i = 0; i < 16; i++) {
            md5.update(hash, 0, 5);
            md5.update(salt);
        }
        return copy(md5.digest(), 0, 5);
    }

    /** The key word of the weak scheme, a hash of the password other than its verifier. */
    private static short makeWeakKey(String password)
    {
        int key = 0;
        for (int i = 0; i < password.length(); i++)
            key = (((key << 3) | (key >>> 13)) & 0xFFFF) ^ password.charAt(i);
        return (short) key;
    }

    /**
     * The 16 bytes of the weak scheme: the password repeated to 16 bytes, each byte XORed with a
     * byte of the key and rotated left by 2.
     */
    private static byte[] makeXorArray(String password, short nKey)
    {
        byte[] r = new byte[16];
        int len = password.length();
        for (int i = 0; i < 16; i++) {
            int b = (len == 0 ? 0 : password.charAt(i % len)) ^ ((i & 1) == 0 ? nKey : nKey >> 8);
            b &= 0xFF;
            r[i] = (byte) ((b << 2) | (b >>> 6));
        }
        return r;
    }

    private static MessageDigest md5()
    {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(e.toString());
        }
    }

    private static byte[] copy(byte[] buf, int nOffset, int nLength)
    {
        byte[] r = new byte[nLength];
        System.arraycopy(buf, nOffset, r, 0, nLength);
        return r;
    }

    private static int getWord(byte[] buf, int nOffset)
    {
        return (buf[nOffset] & 0xFF) | ((buf[nOffset + 1] & 0xFF) << 8);
    }

    private static int putWord(byte[] buf, int nOffset, int nValue)
    {
        buf[nOffset] = (byte) nValue;
        buf[nOffset + 1] = (byte) (nValue >>> 8);
        return nOffset + 2;
    }
}
