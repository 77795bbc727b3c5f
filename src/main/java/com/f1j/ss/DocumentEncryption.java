/*
 * Lists the document encryption choices, each pairing a short legacy code with flag bits, and maps
 * codes back to constants; only EXCEL97 sets the strong-encryption bit.
 */
package com.f1j.ss;

/** Document encryption method
 */
public enum DocumentEncryption {
	AUTO     ((short) 0, 0),
	WEAK     ((short) 1, 0),
	EXCEL97  ((short) 2, 1),
	;

	private static final int kStrongEncryption = 1;

	private short m_oldEncryption;
	private final int m_flags;
	
	private DocumentEncryption( short oldEncryption, int flags ) {
		m_oldEncryption = oldEncryption;
		m_flags = flags;
	}
	
	public boolean isStrongEncryption() {
		return (m_flags & kStrongEncryption) != 0;
	}

	short getOldEncryption() {
		return m_oldEncryption;
	}
	
	/**
	 * Any code other than 1 or 2, such as 0 or 7, yields AUTO.
	 */
	static DocumentEncryption fromOldEncryption( short oldEncryption ) {
		switch( oldEncryption ) {
			case 1	: return WEAK;
			case 2	: return EXCEL97;
		}
		return AUTO;
	}
}
