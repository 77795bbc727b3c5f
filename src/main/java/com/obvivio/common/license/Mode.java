/*
 * Defines the XML enumeration modeType with four codes, 1 through 4, each paired with its text
 * form; unlike LicenseType, it has no 0 code. LicenseInfo holds one as its Mode attribute.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLBasicEnum;

public class Mode extends XMLBasicEnum
{
    public static int MODE_TYPE_WORKGROUP = 1;
    public static int MODE_TYPE_ENTERPRISE = 2;
    public static int MODE_TYPE_EXPRESS = 3;
    public static int MODE_TYPE_PROFESSIONAL = 4;

    public Mode()
    {
        super("modeType",
            new Option[]
                       {
                         new Option(MODE_TYPE_WORKGROUP, "Workgroup"),
                         new Option(MODE_TYPE_ENTERPRISE, "Enterprise"),
                         new Option(MODE_TYPE_EXPRESS, "Express"),
                         new Option(MODE_TYPE_PROFESSIONAL, "Professional"),
                       });
    }

    public Mode(Integer iValue)
    {
        this();
        setValue(iValue);
    }

}
