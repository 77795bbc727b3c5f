package com.f1j.ss;

/** Role in which a document exists. Each role is a combination of flags telling
 * whether the document stores resources, stores a cache and remembers its locale.
 */
public enum DocumentRole {
	/**
	 * Flags: DESIGN 2 stores the cache only; EXECUTABLE 5 stores resources and remembers locale;
	 * INSTANCE 7 does all three; VIEW 0 does none.
	 */
	DESIGN     ( 2),
	EXECUTABLE ( 5),
	INSTANCE   ( 7),
	VIEW       ( 0),
	;

	private static final int kStoresResources = 1;
	private static final int kStoresCache     = 2;
	private static final int kRemembersLocale = 4;

	private final int m_flags;
	
	private DocumentRole( int flags ) {
		m_flags = flags;
	}
	
	boolean storesResources() {
		return (m_flags & kStoresResources) != 0;
	}
	
	boolean storesCache() {
		return (m_flags & kStoresCache) != 0;
	}
	
	boolean remembersLocale() {
		return (m_flags & kRemembersLocale) != 0;
	}

    public String toString() {
        return this == DESIGN ? "DESIGN" :
               this == EXECUTABLE ? "EXECUTABLE" :
               this == INSTANCE ? "INSTANCE" :
               this == VIEW ? "VIEW" :
               "!!! UNKNOWN !!!";
    }

}
