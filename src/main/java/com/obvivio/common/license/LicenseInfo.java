/*
 * Holds the terms of one license as XML-bound values and answers the checks made on them. The
 * constructor creates an empty wrapper for every attribute plus an array of LicensedOption
 * elements, register binds each to its XML name, and the query methods read those wrappers. Option
 * lookups go through the BaseReleaseOptions passed in: it turns an option number and this
 * license's major release into a name, which is then matched against the LicensedOptions array.
 * Release, official-build and expiration checks compare the stored values with the build values
 * that Licenserelated exposes.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLBasicArray;
import com.obvivio.common.xml.datatype.XMLBoolean;
import com.obvivio.common.xml.datatype.XMLComplexType;
import com.obvivio.common.xml.datatype.XMLElementArray;
import com.obvivio.common.xml.datatype.XMLExtendedDate;
import com.obvivio.common.xml.datatype.XMLExtendedUnsignedInt;
import com.obvivio.common.xml.datatype.XMLString;
import com.obvivio.common.xml.datatype.XMLUnsignedInt;
import com.obvivio.common.xml.schema.QName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class LicenseInfo extends XMLComplexType
{
    public LicenseType m_licenseType;
    public Mode m_mode;
    public XMLUnsignedInt m_licenseID;
    public XMLExtendedUnsignedInt m_CPULimit;
    public XMLExtendedDate m_expirationDate;
    public XMLUnsignedInt m_majorRelease;
    public XMLUnsignedInt m_servicePack;
    public XMLBoolean m_isOfficial;
    public XMLBoolean m_isDevelopment;
    public XMLBoolean m_isNodeLocked;
    public XMLString m_productType;
    public XMLElementArray m_licensedOptions;
    /**
     * Maps option numbers to names for a major release; it is not registered in register, so its
     * value comes only from the constructor argument.
     */
    public BaseReleaseOptions releaseOptions;

    public XMLUnsignedInt m_nodeLockedGracePeriod;
    public XMLUnsignedInt m_trialPeriod;
    public XMLString m_usageType;
    public XMLString m_machineId;
    public XMLExtendedDate m_renewalDate;
    public XMLString m_renewalWatermarkText;
    public XMLString m_nodeLockType;

    public XMLUnsignedInt m_DashboardsWorkUnits;
    public XMLUnsignedInt m_BIRTOnlineWorkUnits;
    public XMLUnsignedInt m_ReportStudioWorkUnits;
    public XMLUnsignedInt m_BIRTFactoryWorkUnits;
    public XMLUnsignedInt m_InteractiveCrosstabsWorkUnits;
    public XMLUnsignedInt m_BIRTSpreadsheetOnlineWorkUnits;
    public XMLUnsignedInt m_BIRTSpreadsheetFactoryWorkUnits;
    
    public static int LicenseFormatError = 0;


    public LicenseInfo(BaseReleaseOptions releaseOptions) 
    {
        m_licenseType = new LicenseType();
        m_mode = new Mode();
        m_licenseID = new XMLUnsignedInt();
        m_CPULimit = new XMLExtendedUnsignedInt();
        m_expirationDate = new XMLExtendedDate();
        m_majorRelease = new XMLUnsignedInt();
        m_servicePack = new XMLUnsignedInt();
        m_isOfficial = new XMLBoolean();
        m_isDevelopment = new XMLBoolean();
        m_isNodeLocked = new XMLBoolean();
        m_productType = new XMLString();
        // The array is named LicensedOptions and is given LicensedOption as the class and element
        // tag for its entries; GetOption and GetLicenseOptionTerms search it.
        m_licensedOptions = new XMLBasicArray("LicensedOptions", 
                                              		LicensedOption.class, 
                                              		new QName(LicensedOption.LICENSED_OPTION_ELEMENT_TAGNAME));
        m_nodeLockedGracePeriod = new XMLUnsignedInt();
        m_trialPeriod = new XMLUnsignedInt();
        m_usageType = new XMLString();
        m_machineId = new XMLString();
        m_renewalDate = new XMLExtendedDate();
        m_renewalWatermarkText = new XMLString();
        m_nodeLockType = new XMLString();
        m_DashboardsWorkUnits = new XMLUnsignedInt();
        m_BIRTOnlineWorkUnits = new XMLUnsignedInt();
        m_ReportStudioWorkUnits = new XMLUnsignedInt();
        m_BIRTFactoryWorkUnits = new XMLUnsignedInt();
        m_InteractiveCrosstabsWorkUnits = new XMLUnsignedInt();
        m_BIRTSpreadsheetOnlineWorkUnits = new XMLUnsignedInt();
        m_BIRTSpreadsheetFactoryWorkUnits = new XMLUnsignedInt();
        this.releaseOptions = releaseOptions;
    }
    
    @Override
    protected void register() 
    {
        // The third argument is 0 for type, ID, CPU limit, major release, service pack, official
        // and development flags and the option array, and 1 for all the rest. Expiration date,
        // usage type, node-lock type, renewal date and watermark text, all in the 1 group, are
        // read through isSet checks in this class.
        registerAttribute("LicenseType", m_licenseType, 0);
        registerAttribute("Mode", m_mode, 1);
        registerAttribute("LicenseID", m_licenseID, 0);
        registerAttribute("CPULimit", m_CPULimit, 0);
        registerAttribute("ExpirationDate", m_expirationDate, 1);
        registerAttribute("MajorRelease", m_majorRelease, 0);
        registerAttribute("ServicePack", m_servicePack, 0);
        registerAttribute("IsOfficial", m_isOfficial, 0);
        registerAttribute("IsNodeLocked", m_isNodeLocked, 1);
        registerAttribute("IsDevelopment", m_isDevelopment, 0);
        registerAttribute("ProductType", m_productType, 1);
        registerArray("LicensedOptions", m_licensedOptions, 0);
        registerAttribute("NodeLockViolationGracePeriod", m_nodeLockedGracePeriod, 1);
        registerAttribute("TrialPeriod", m_trialPeriod, 1);
        registerAttribute("UsageType", m_usageType, 1);
        registerAttribute("MachineId", m_machineId, 1);
        registerAttribute("RenewalDate", m_renewalDate, 1);
        registerAttribute("RenewalWatermarkText", m_renewalWatermarkText, 1);
        registerAttribute("NodeLockType", m_nodeLockType, 1);
        registerAttribute("DashboardsWorkUnits", m_DashboardsWorkUnits, 1);
        registerAttribute("BIRTOnlineWorkUnits", m_BIRTOnlineWorkUnits, 1);
        registerAttribute("ReportStudioWorkUnits", m_ReportStudioWorkUnits, 1);
        registerAttribute("BIRTFactoryWorkUnits", m_BIRTFactoryWorkUnits, 1);
        registerAttribute("InteractiveCrosstabsWorkUnits", m_InteractiveCrosstabsWorkUnits, 1);
        registerAttribute("BIRTSpreadsheetOnlineWorkUnits", m_BIRTSpreadsheetOnlineWorkUnits, 1);
        registerAttribute("BIRTSpreadsheetFactoryWorkUnits", m_BIRTSpreadsheetFactoryWorkUnits, 1);
    }
    
    /**
     * Resolves eOptionID to a name for this license's major release, then returns the first
     * LicensedOption whose name matches it ignoring case, or null when none does. A resolved name
     * of ERROR, in any case, returns null before the array is scanned. With duplicate names, the
     * earlier entry wins.
     */
    LicensedOption GetOption(int eOptionID)
    {
        String szOptionName = releaseOptions.GetOptionAsString(eOptionID, m_majorRelease.getValue());
        
        if (szOptionName.equalsIgnoreCase("ERROR"))
        {
            return null;
        }
        
           
		for(Iterator it = m_licensedOptions.iterator(); it.hasNext();)
		{
			LicensedOption lo = (LicensedOption)it.next();
			if (lo.GetOptionName().equalsIgnoreCase(szOptionName))
			{
				return lo;
			}
		}
		
		return null;
    }

    /**
     * Splits every option number from 0 to getNumOptions() minus one across two caller-supplied
     * lists, appending without clearing. Licensed options go into lo and the names of unlicensed
     * ones into terms, so each number lands in exactly one list. A name that resolves to ERROR
     * makes GetOption return null, so that string is added to terms.
     */
    public void GetLicenseOptionTerms(ArrayList lo, ArrayList terms)
    {
        for (int i=0; i < releaseOptions.getNumOptions(); ++i)
        {
            String szOptionName = releaseOptions.GetOptionAsString(i,m_majorRelease.getValue());
            LicensedOption option = GetOption(i);
            
            if (option != null)
            {
                lo.add(option);
            }
            else
            {
                terms.add(new String(szOptionName));
            }
        }
    }
    
    /**
     * Requires an exact major-release match and a service pack no lower than the base value. With
     * ServerVersion's base of 23 and 0, a license of 23 SP 0 or 23 SP 2 passes, while 22 or 24
     * fails whatever its service pack.
     */
    public boolean IsLicenseRecentEnough()
    {
        if (m_majorRelease.getValue().intValue() != Licenserelated.GetBaseLicenseMajorRelease())
        {
            return false;
        }

        if (m_servicePack.getValue().intValue() < Licenserelated.GetBaseLicenseServicePack())
        {
            return false;
        }

        return true;
    }
    
    /**
     * An official license always passes; a non-official one passes only when this build is not
     * official. With AC_IS_OFFICIAL true, only licenses whose IsOfficial value is true pass.
     */
    public boolean IsLicenseCompatibleWithOfficial()
    {
        if (m_isOfficial.getValue())
            return true;
        
        if (!Licenserelated.IsOfficial())
            return true;

        return false;
    }
    
    /**
     * @return The number of days till expiration, < 0 means already expired
     */
    public int GetDaysTillExpiration()
    {
        Date todayDate = new Date(); 
        
        // An unset date returns EXPIRATION_DATE_UNSET, which is Integer.MAX_VALUE, so a check for
        // values below 0 treats it as not expired; GetDaysTillExpirationAsString turns it into the
        // not-applicable text.
        if(!m_expirationDate.isSet())
        {
            return Licenserelated.EXPIRATION_DATE_UNSET;
        }
        
        GregorianCalendar gcToday = new GregorianCalendar();
        gcToday.clear();
        gcToday.setTime(todayDate);
        // Rebuilding today from year, month and day with zero hours, minutes and seconds removes
        // the time of day from the count; both calendars use the default time zone.
        gcToday.set(gcToday.get(Calendar.YEAR), gcToday.get(Calendar.MONTH), gcToday.get(Calendar.DAY_OF_MONTH),0,0,0);
        
        GregorianCalendar gcExpire = new GregorianCalendar();
        gcExpire.clear();
        gcExpire.setTime(m_expirationDate.getValue());
        
        long diffMS = gcExpire.getTimeInMillis() - gcToday.getTimeInMillis();
        // Integer division by the 86,400,000 ms in a day truncates toward zero, and one is then
        // subtracted. An expiration at midnight two days after today gives 172,800,000 ms,
        // 172,800,966 / 86,400,000 = 2, and a return of 1. An expiration at today's midnight gives
        // 0 and returns -1, as does yesterday's midnight, because -86,399,034 also truncates to 0.
        long diffDay = (diffMS + 966L) / (1000*60*60*24);
        
        int diff = (int) diffDay - 1;
        
        return diff;

    }

    public String GetExpirationDateAsString()
    {
        // Starts from STRING_NO_DATE, NONE, and keeps it when no expiration date is set.
        String szDate = Licenserelated.STRING_NO_DATE;
        if(m_expirationDate.isSet())
        {
            szDate = m_expirationDate.getValueAsString();
        }
        return szDate;
    }

    public String GetDaysTillExpirationAsString()
    {
        int iDays = GetDaysTillExpiration();
        if(iDays == Licenserelated.EXPIRATION_DATE_UNSET)
        {
            return Licenserelated.STRING_DAYS_TILL_EXPIRATION_NOT_APPLICABLE;
        }

        return new Integer(iDays).toString();
    }
    
    public String GetSystemCPULimitAsString()
    {
        return m_CPULimit.getValueAsString();
    }
    
    public boolean IsOptionEnabled(int eOptionID)
    {
        return (GetOption(eOptionID) != null);
    }
    
    /**
     * The setters in this class are package-private, so only code in this package can change the
     * stored terms through them.
     */
    void SetLicenseType(Integer iLicenseType)
    {
        m_licenseType.setValue(iLicenseType);
    }
    
    LicenseType GetLicenseType()
    {
        return m_licenseType;
    }

    String GetLicenseTypeAsString()
    {
        return m_licenseType.getValueAsString();
    }
    
    void SetMode(Integer iMode)
    {
        m_mode.setValue(iMode);
    }

    Mode GetMode()
    {
        return m_mode;
    }

    String GetModeAsString()
    {
        return m_mode.getValueAsString();
    }
    
    void SetLicenseID(Integer iID)
    {
        m_licenseID.SetValue(iID);
    }
    
    public Integer GetLicenseID()
    {
        return m_licenseID.getValue();
    }
    
    void SetCPULimit(Integer iLimit)
    {
        m_CPULimit.SetValue(iLimit);
    }
    
    public Integer GetCPULimit()
    {
        return m_CPULimit.GetValue();
    }
    
    /**
     * Replaces the wrapper object instead of setting its value, so the passed instance becomes the
     * one GetDaysTillExpiration and the date string methods read.
     */
    void SetExpirationDate(XMLExtendedDate expirationDate)
    {
        m_expirationDate = expirationDate;
    }
    
    XMLExtendedDate GetExpirationDate()
    {
        return m_expirationDate;
    }
    
    void SetMajorRelease(Integer iMajor)
    {
        m_majorRelease.SetValue(iMajor);
    }
    
    public Integer GetMajorRelease()
    {
        return m_majorRelease.getValue();
    }
    
    void SetServicePack(Integer iSP)
    {
        m_servicePack.SetValue(iSP);
    }
    
    Integer GetServicePack()
    {
        return m_servicePack.getValue();
    }
    
    void SetIsOfficial(Boolean bOfficial)
    {
        m_isOfficial.setValue(bOfficial);
    }
    
    Boolean GetIsOfficial()
    {
        return m_isOfficial.getValue();
    }
    
    void SetIsNodeLocke(Boolean bNodeLocked)
    {
        m_isNodeLocked.setValue(bNodeLocked);
    }
    
    public Boolean GetIsNodeLocked()
    {
        return m_isNodeLocked.getValue();
    }

    void SetIsDevelopment(Boolean bDevelopment)
    {
        m_isDevelopment.setValue(bDevelopment);
    }

    Boolean GetIsDevelopment()
    {
        return m_isDevelopment.getValue();
    }
    
    void SetProductType(String szProductType)
    {
        m_productType.setValueAsString(szProductType);
    }
    
    String GetProductType()
    {
        return m_productType.getValue();
    }
    
    void SetMachineId(String szMachineId)
    {
    	m_machineId.setValueAsString(szMachineId);
    }
    
    public String GetMachineId()
    {
    	return m_machineId.getValue();
    }
    
    XMLElementArray GetLicensedOptions()
    {
        return m_licensedOptions;
    }

    @Override
    public String getTypeName() { return "LicenseInfo"; }

    public Integer getNodeLockedGracePeriod()
    {
        return m_nodeLockedGracePeriod.getValue();
    }

    public void   setNodeLockedGracePeriod(Integer i)
    {
        m_nodeLockedGracePeriod.SetValue(i);
    }

    /**
     * An unset usage type reads as an empty string, and an unset node-lock type below reads as
     * Fixed, so callers get these defaults without checking isSet themselves.
     */
    public String GetUsageType()
    {
        return m_usageType.isSet() ? m_usageType.getValue() : new String("");
    }

    public String GetNodeLockType()
    {
        return m_nodeLockType.isSet() ? m_nodeLockType.getValue() : new String("Fixed");
    }

    XMLExtendedDate GetRenewalDate()
    {
        return m_renewalDate;
    }

    public String GetRenewalDateAsString()
    {
        // As with the expiration date, an unset renewal date reads as STRING_NO_DATE.
        String szDate = Licenserelated.STRING_NO_DATE;
        if(m_renewalDate.isSet())
        {
            szDate = m_renewalDate.getValueAsString();
        }
        return szDate;
    }

    public String GetRenewalWatermarkText()
    {
        // An unset watermark text reads as an empty string.
        return m_renewalWatermarkText.isSet() ? m_renewalWatermarkText.getValue() : new String("");
    }

}
