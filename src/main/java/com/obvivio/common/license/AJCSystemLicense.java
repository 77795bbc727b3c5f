/*
 * SystemLicense specialization that supplies the AJCReleaseOptions table together with the info
 * tag name and type name strings for this license kind.
 */
package com.obvivio.common.license;

public class AJCSystemLicense extends SystemLicense
{

    /**
     * constructor
     */
    public AJCSystemLicense()
    {
        super(new AJCReleaseOptions());
    }

    @Override
    public String GetInfoTagName()
    {
        return "ActuateJavaComponentInfo";
    }

    @Override
    public String getTypeName()
    {
        return "ActuateJavaComponent.SystemLicense";
    }

}
