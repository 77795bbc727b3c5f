/*
 * Defines the XML enumeration licenseType with five integer codes, 0 through 4, each paired with
 * the text form used in the document. LicenseInfo holds one as its LicenseType attribute.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLBasicEnum;

public class LicenseType extends XMLBasicEnum
{
    /**
     * These codes are public static but not final, so each new LicenseType builds its option table
     * from whatever values they hold at construction time.
     */
    public static int LICENSE_TYPE_NAMED_USER = 0;
    public static int LICENSE_TYPE_CPU_BASED = 1;
    public static int LICENSE_TYPE_PLATFORM_BASED = 2;
    public static int LICENSE_TYPE_WORK_UNIT = 3;
    public static int LICENSE_TYPE_DATAOUTCAPACITY = 4;

    public  LicenseType()
    {
        super("licenseType",
                new Option[]
                           {
                             new Option(LICENSE_TYPE_NAMED_USER, "NamedUser"),
                             new Option(LICENSE_TYPE_CPU_BASED, "CPUBased"),
                             new Option(LICENSE_TYPE_PLATFORM_BASED, "Platform"),
                             new Option(LICENSE_TYPE_WORK_UNIT, "WorkUnit"),
                             new Option(LICENSE_TYPE_DATAOUTCAPACITY, "DataOutCapacity"),
                           });

    }
    
    /**
     * Builds the option table first through this(), so setValue runs against all five options.
     */
    public LicenseType(Integer iValue)
    {
        this();
        setValue(iValue);
    }


}
