/*
 * Holds only a GUID identifying a data cache, null until set; dispose releases nothing.
 */
package com.f1j.ooxml.actuate;

import com.f1j.util.Disposable;
import com.f1j.util.GUID;

public class DataCache implements Disposable {

	private GUID m_guid	=	null;
	

	public GUID getGUID() {
		return m_guid;
	}

	
	public void setGUID(GUID guid) {
		m_guid = guid;
	}
	

	@Override
	public void dispose() {
	}

}
