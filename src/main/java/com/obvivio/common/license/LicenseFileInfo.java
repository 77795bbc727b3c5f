/*
 * Pairs an XMLID attribute with a LicenseInfo child element, both bound to XML in register. Each
 * setter calls set() on this object and then on the member it changed.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLComplexType;
import com.obvivio.common.xml.datatype.XMLString;

public class LicenseFileInfo extends XMLComplexType 
{	
	public XMLString m_XMLID;
	public LicenseInfo m_licenseInfo;
	
	public LicenseFileInfo(BaseReleaseOptions releaseOptions)
	{
		m_XMLID = new XMLString();
        m_licenseInfo = new LicenseInfo(releaseOptions);		
	}
    	
	@Override
	protected void register() 
	{
		registerAttribute("XMLID", m_XMLID, 0);
		registerChildElement("LicenseInfo", m_licenseInfo, 0);    	
	}

	
	public LicenseInfo GetLicenseInfo()
	{
		return m_licenseInfo;		
	}
	
	/**
	 * Replaces the held child object instead of copying into it, so the caller's instance becomes
	 * the one this object holds; a null info fails with NullPointerException at its set() call.
	 */
	public void SetLicenseInfo(LicenseInfo info)
	{
		set();
		m_licenseInfo = info;
		m_licenseInfo.set();
	}

	public void SetXMLID(String sID)
    {
        set();
        m_XMLID.setValueAsString(sID);
        m_XMLID.set();
    }
	
	public String GetXMLID()
	{
		return m_XMLID.getValue();        
	}
	
	@Override
	public String getTypeName() {
		return "LicenseFileInfo";
	}
}
