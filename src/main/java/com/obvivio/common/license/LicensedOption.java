/*
 * Represents one LicensedOption element: a name, a user count, an optional volume count and a
 * platform flag, each bound to an XML attribute in register. LicenseInfo keeps these in its
 * LicensedOptions array and finds one by comparing GetOptionName with a release-specific name,
 * ignoring case.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLBoolean;
import com.obvivio.common.xml.datatype.XMLComplexType;
import com.obvivio.common.xml.datatype.XMLExtendedUnsignedInt;
import com.obvivio.common.xml.datatype.XMLString;

public class LicensedOption extends XMLComplexType
{

    /**
     * LicenseInfo passes this tag to its LicensedOptions array as the element name for entries.
     */
    public final static String        LICENSED_OPTION_ELEMENT_TAGNAME = "LicensedOption";

    public XMLString m_optionName;
    public XMLExtendedUnsignedInt m_users;
    public XMLExtendedUnsignedInt m_volumes;
    public XMLBoolean m_platform;

    public  LicensedOption()
    {
        m_optionName = new XMLString();
        m_users = new XMLExtendedUnsignedInt();
        m_volumes = new XMLExtendedUnsignedInt();
        m_platform = new XMLBoolean();
    }

    @Override
    protected void register()
    {
        // Name and Users are registered with 0, and Volumes and Platform with 1. IsVolumeSet lets
        // callers tell an absent Volumes attribute from one that was given.
        registerAttribute("Name", m_optionName, 0);
        registerAttribute("Users", m_users, 0);
        registerAttribute("Volumes", m_volumes, 1);
        registerAttribute("Platform", m_platform, 1);
    }

    public void SetOptionName(String szName)
    {
        m_optionName.setValueAsString(szName);
    }

    /**
     * LicenseInfo.GetOption compares this string form against the resolved option name without
     * regard to case.
     */
    public String GetOptionName()
    {
        return m_optionName.getValueAsString();
    }

    public void SetUsers(Integer iUsers)
    {
        m_users.SetValue(iUsers);
    }

    public Integer GetUsers()
    {
        return m_users.GetValue();
    }

    public String GetUsersAsString()
    {
        return m_users.getValueAsString();
    }

    public void SetVolumes(Integer iVolumes)
    {
        m_volumes.SetValue(iVolumes);
    }

    public Integer GetVolumes()
    {
        return m_volumes.GetValue();
    }

    public boolean IsVolumeSet()
    {
        return m_volumes.isSet();
    }

    public String GetVolumesAsString()
    {
        return m_volumes.getValueAsString();
    }

    /**
     * No setter exists for Platform; its value comes from the public field or the registered
     * attribute.
     */
    public Boolean GetPlatform()
    {
        return m_platform.getValue();
    }

    @Override
    public String getTypeName() { return "LicensedOption"; }
}
