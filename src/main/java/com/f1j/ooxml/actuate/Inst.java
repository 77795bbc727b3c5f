/*
 * Holds the identity and writer version of a report instance for InstRW: a new Inst gets a random
 * GUID and CURRENT_VERSION. The immutable Version class splits a version into major, minor, micro
 * and build integers.
 */
package com.f1j.ooxml.actuate;

import com.f1j.util.Disposable;
import com.f1j.util.GUID;

public class Inst implements Disposable {

	/**
	 * Built as 11.0.4 with build 119090; InstRW writes this as 11.0.4_119090 unless
	 * setWriterVersion has replaced it.
	 */
	public static final Version CURRENT_VERSION = new Version(getActuateMajorVersion(), 0, 4, 119090);
	
	private static int getActuateMajorVersion() {
		return 11;
	}
	
	private GUID m_guid	=	GUID.createRandom();
	
	private Version m_writerVersion	=	CURRENT_VERSION;
	

	public GUID getGUID() {
		return m_guid;
	}

	
	public void setGUID(GUID guid) {
		m_guid = guid;
	}


	public Version getWriterVersion() {
		return m_writerVersion;
	}


	public void setWriterVersion(Version writerVersion) {
		m_writerVersion = writerVersion;
	}


	@Override
	public void dispose() {
	}



	public static final class Version {
		
		private final int m_major;
		
		private final int m_minor;
		
		private final int m_micro;
		
		private final int m_build;
		
		
		public Version(int major, int minor, int micro, int build) {
			m_major = major;
			m_minor = minor;
			m_micro = micro;
			m_build = build;
		}


		public int getMajor() {
			return m_major;
		}


		public int getMinor() {
			return m_minor;
		}


		public int getMicro() {
			return m_micro;
		}


		public int getBuild() {
			return m_build;
		}
		
		
	}
}
