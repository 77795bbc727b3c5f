/*
 * Holds a screen resolution for each axis, 96 on each by default, and records whether it has ever
 * been set. Instances come from a factory keyed by group. Outside callers reach them through an
 * API object that is built on first request and takes the lock around every read and write.
 */
package com.f1j.impl.paint;

import com.f1j.util.Group;
import com.f1j.util.GroupLocal;
import com.f1j.util.LockableImpl;

	public class PreferencesImpl
			extends LockableImpl
	{
	   
		private int  m_iXDPI = 96;
		private int  m_iYDPI = 96;
		/**
		 * Becomes true on the first setScreenResolution call and is never reset, even when the
		 * values set equal the defaults.
		 */
		private boolean m_bHasBeenSet = false;
	
		private  PreferencesImpl(Group group)
		{
			super(group);
		}
	
		/**
		 * initialValue builds a new instance for the group it is handed, and getPreferences reads
		 * through this factory.
		 */
		private static GroupLocal s_factory = new GroupLocal()
			{
				protected Object initialValue(Group parent)
				{
					return new PreferencesImpl(parent);
				}
			};
	
		public static PreferencesImpl getPreferences(Group parent)
		{
			return (PreferencesImpl )s_factory.get(parent);
		}
	
		// getters and setters
		public int getScreenResolutionX()
		{
			return m_iXDPI;
		}
		
		public int getScreenResolutionY()
		{
			return m_iYDPI;
		}
		
		public void setScreenResolution(int nXScreenPel, int nYScreenPel)
		{
			m_iXDPI = nXScreenPel;
			m_iYDPI = nYScreenPel;
			m_bHasBeenSet = true;
		}
			
		public boolean hasBeenSet()
		{
			return m_bHasBeenSet;
		}
		
		// API
		private class API extends LockableImpl.API
				implements Preferences
		{
			private PreferencesImpl getImpl()
			{
				return PreferencesImpl.this;
			}
	
			public int getScreenResolutionX()
			{
				getLock();
				// Releasing in finally frees the lock even if the wrapped call throws.
				try
				{
					return getImpl().getScreenResolutionX();
				}
				finally
				{
					releaseLock();
				}
			}
	
			public int getScreenResolutionY()
			{
				getLock();
				try
				{
					return getImpl().getScreenResolutionY();
				}
				finally
				{
					releaseLock();
				}
			}
	
			public void setScreenResolution(int nXScreenPel, int nYScreenPel)
			{
				getLock();
				try
				{
					getImpl().setScreenResolution(nXScreenPel, nYScreenPel);
				}
				finally
				{
					releaseLock();
				}
			}
		}
		private API m_api;

		public  Preferences getAPI()
		{
			if (m_api == null)
				m_api = new API();
			return m_api;
		}
	}
