/*
 * Concrete license built from iHubReleaseOptions whose info element is named Info.
 */
package com.obvivio.common.license;

public class iHubSystemLicense extends SystemLicense
{
	public iHubSystemLicense()
	{
		super( new iHubReleaseOptions() );
	}

	public String GetInfoTagName(){ return "Info"; }

	public String getTypeName() { return "BIRTiHub.SystemLicense"; }

}
