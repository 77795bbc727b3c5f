/*
 * SystemLicense specialization that supplies the empty ESSReleaseOptions table together with the
 * info tag name and type name strings for this license kind.
 */
package com.obvivio.common.license;

public class ESSSystemLicense extends SystemLicense
{

    /**
     * constructor
     */
    public ESSSystemLicense()
    {
        super(new ESSReleaseOptions());
    }
    
    @Override
    public String GetInfoTagName()
    {
        return "eSpreadsheetEngineLicenseInfo";
    }

    @Override
    public String getTypeName()
    {
        return "ess.SystemLicense";
    }

}
