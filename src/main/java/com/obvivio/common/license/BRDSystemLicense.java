/*
 * SystemLicense specialization that supplies the BRDReleaseOptions table together with the info
 * tag name and type name strings for this license kind.
 */
package com.obvivio.common.license;

public class BRDSystemLicense extends SystemLicense
{

    /**
     * constructor
     */
    public BRDSystemLicense()
    {
        super(new BRDReleaseOptions());
    }
    
    @Override
    public String GetInfoTagName()
    {
        return "BIRTReportDesignerInfo";
    }

    @Override
    public String getTypeName()
    {
        return "BIRTReportDesigner.SystemLicense";
    }
}
