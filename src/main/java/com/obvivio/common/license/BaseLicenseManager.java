/*
 * Holds process-wide license state in static fields and fills it by reading and validating license
 * data. The Initialize overloads build a LicenseFile from a path or a stream and hand it to
 * ValidateFile. ValidateFile rejects invalid, outdated, expired, node-mismatched or CPU-over-limit
 * licenses by storing an ActuLicenseException and throwing it. On success it rebuilds the option
 * lists and copies the license terms into the statics through CheckBaseInfo. The public static
 * getters then answer validity, mode, watermark and option questions from whatever the last
 * Initialize call left behind.
 */
package com.obvivio.common.license;

import com.obvivio.common.localization.LocalizedException;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

public class BaseLicenseManager
{
    /**
     * Sentinel for "no CPU limit". GetLicenseTermsToLog prints "unlimited" when CPULimit equals
     * it, and ValidateFile skips the processor check for the same value.
     */
    public static int UNLIMITED_VALUE = Integer.MAX_VALUE;

    /**
     * These boxed terms stay null until CheckBaseInfo copies them from a license that passed every
     * check, so readers must allow for null before then.
     */
    public static Integer MajorRelease = null;
    public static Integer ServicePack = null;
    public static Date ExpirationDate = null;
    public static Integer licenseId = null;
    public static Boolean IsDevelopment = null;
    public static LicenseType type = null;
    public static String usageType = null;
    public static Integer CPULimit = null;
    public static Mode modeType = null;
    public static Date renewalDate = null;
    public static String renewalWatermarkText = null;
    public static String watermarkType = null;
    public static Boolean isNodeLocked = null;
    public static String nodeLockType = null;
    /**
     * Set in ValidateFile right after the basic validity check, so it is updated even when a later
     * check rejects the license.
     */
    protected static boolean officialReleaseLicense = false;    // if the current
                                                                // license is
                                                                // an official
                                                                // release
                                                                // license
    protected static int licenseFileType = -1;    // licenseFileType
    /**
     * Both lists are cleared and refilled by ValidateFile only after every check passes, so a
     * rejected license leaves the previous lists in place.
     */
    protected static ArrayList supportedOptions = new ArrayList(); // holds list
                                                                   // of
                                                                   // LicensedOption
                                                                   // objects
    protected static ArrayList nonsupportedOptions = new ArrayList(); // holds list
                                                                      // of strings
                                                                      // of
                                                                      // non-supported
                                                                      // licensed
                                                                      // options

    protected static ActuLicenseException licenseException = null;

    /**
     * Receives one warning per failed Initialize, carrying the localized message of the caught
     * exception.
     */
    private static Logger logger = Logger.getLogger(BaseLicenseManager.class.getName());

    /**
     * Reflects the outcome of the latest Initialize call; it is false before any call.
     */
    private static boolean isValid = false;        // if the current license is
                                                   // valid

    protected static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Common initializer
     * 
     * @param licenseFileType
     *            The type of the license file.
     * @param fileName
     *            The file to read.
     * @return The license info, or null if the license could not be validated.
     */
    protected static synchronized LicenseInfo Initialize(int licenseFileType, String fileName)
    {
        // Path-based initializer; this overload does not touch the static licenseFileType. Both
        // caught exception types end the same way: isValid becomes false, a warning is logged, and
        // null is returned.
        LicenseFile file = new LicenseFile(licenseFileType);
        LicenseInfo info = null;

        try
        {
            file.readFromUnicodeFile(fileName, "UTF-8");
            info = ValidateFile(file);
            // ValidateFile already sets isValid on success; on any throw this line is skipped and
            // the catch blocks reset it to false.
            isValid = true;
        }
        catch (LocalizedException e)
        {
            isValid = false;
            logger.warning(e.getLocalizedMessage());
        }
        catch (ActuLicenseException e)
        {
            isValid = false;
            logger.warning(e.getLocalizedMessage());
        }
        
        return info;
    }

    protected static synchronized void Initialize()
    {
        // Forgives only a stored "file not found" error (code 23007). For example, after a stream
        // Initialize with null data, this call marks the license valid and clears the stored
        // error. Any other stored error is left untouched.
        if (licenseException != null)
        {
            if (licenseException.getErrorCode() == ActuLicenseException.LICENSE_ERROR_FILENOTFOUND)
            {
                isValid = true;
                licenseException = null;
            }
        }
    }

    /**
     * Common initializer
     * 
     * @param licenseFileType
     *            The type of the license file
     * @param licenseData
     *            The content of the license file
     * @param strKey
     *            The key used to read the license data
     * @return The license info, or null if the license could not be validated
     */
    protected static synchronized LicenseInfo Initialize(int licenseFileType, InputStream licenseData,
            String strKey)
    {
        // Recorded before reading, so the checks inside ValidateFile see the type of this stream.
        BaseLicenseManager.licenseFileType = licenseFileType;

        LicenseFile file = new LicenseFile(licenseFileType);
        LicenseInfo info = null;

        try
        {
            // A null stream is reported as a missing file. The exception is stored for the
            // no-argument Initialize to find, then caught just below, so this call returns null
            // with isValid false.
            if (licenseData == null)
            {
                licenseException = new ActuLicenseException(ActuLicenseException.LICENSE_ERROR_FILENOTFOUND, null);

                throw licenseException;
            }
            else
            {
                // strKey is handed to the reader as the key for decoding the data, which is read
                // as UTF-8.
                file.readFromUnicodeStream(licenseData, strKey, "UTF-8");
            }
            
            info = ValidateFile(file);
            isValid = true;
        }
        catch (LocalizedException e)
        {
            isValid = false;
            logger.warning(e.getLocalizedMessage());
        }
        catch (ActuLicenseException e)
        {
            isValid = false;
            logger.warning(e.getLocalizedMessage());
        }

        return info;
    }

    @SuppressWarnings("squid:S3776") // a complexity of 12 allowed
    private static LicenseInfo ValidateFile(LicenseFile file) throws ActuLicenseException
    {
        // Checks run in a fixed order: license validity, recency and compatibility, expiration,
        // node lock, then CPU count. Each failure sets isValid false where shown, stores the
        // exception in licenseException and throws it to the Initialize caller. Only when all
        // checks pass are the option lists and static terms replaced.
        SystemLicense license = file.GetSystemLicense();

        LicenseInfo info = license.GetLicenseInfo();

        if (!license.IsValidLicense())
        {
            isValid = false;

            licenseException = new ActuLicenseException(ActuLicenseException.LICENSE_ERROR_INVALID_FILE, null); // message
                                                                                                                // to
                                                                                                                // be
                                                                                                                // localized
                                                                                                                // based
                                                                                                                // on
                                                                                                                // code

            throw licenseException;
        }

        // Are we automatically licensed or explicitly licensed?
        officialReleaseLicense = info.m_isOfficial.getValue();

        // Check if the license is recent enough and compatible with the official license
        if (!info.IsLicenseRecentEnough() || !info.IsLicenseCompatibleWithOfficial())
        {
            // Reached when the license is too old or does not fit the official license; the same
            // "invalid file" code (23002) is used as for an unreadable license.
            isValid = false;

            licenseException = new ActuLicenseException(ActuLicenseException.LICENSE_ERROR_INVALID_FILE, null); // message
                                                                                                                // to
                                                                                                                // be
                                                                                                                // localized
                                                                                                                // based
                                                                                                                // on
                                                                                                                // code

            throw licenseException;
        }

        // A negative day count means the expiration date has passed; zero days still passes. The
        // expiration date is recorded even though the license is then rejected.
        if (info.GetDaysTillExpiration() < 0)
        {
            if (info.m_expirationDate.isSet())
            {
                ExpirationDate = info.m_expirationDate.getValue();
            }

            isValid = false;

            licenseException = new ActuLicenseException(ActuLicenseException.LICENSE_ERROR_EXPIRED, null); // message
                                                                                        // to
                                                                                        // be
                                                                                        // localized
                                                                                        // based
                                                                                        // on
                                                                                        // code

            // since a expired license is invalid, there is no need to logger
            // print more info
            throw licenseException;
        }

        // only perform node lock if uses file
        if (licenseFileType == 1)
        {
            // Node locking is checked only when the flag is present and true; a null flag skips
            // the check.
            if (info.GetIsNodeLocked() != null)
            {
                if (info.GetIsNodeLocked())
                {
                    // The license machine id must match the local host name or the canonical host
                    // name, ignoring case; for example an id of "BUILD01" matches a host
                    // "build01". Only when both comparisons fail is the license rejected.
                    String CompanyName = info.GetMachineId();
                    String HostName = null;
                    String CannonicalHostName = null;

                    try
                    {
                        // If the local host cannot be resolved, the license is treated as a
                        // node-lock failure, and the catch in Initialize then sets isValid false.
                        InetAddress localAddress = InetAddress.getLocalHost();
                        HostName = localAddress.getHostName();
                        CannonicalHostName = localAddress.getCanonicalHostName();
                    }
                    catch (Exception permitted)
                    {
                        licenseException = new ActuLicenseException(ActuLicenseException.LICENSE_ERROR_NODE_LOCKED, null); // message
                                                                                                            // to
                                                                                                            // be
                                                                                                            // localized
                                                                                                            // based
                                                                                                            // on
                                                                                                            // code

                        throw licenseException;
                    }

                    if (!CompanyName.equalsIgnoreCase(HostName))
                    {
                        if (!CompanyName.equalsIgnoreCase(CannonicalHostName))
                        {
                            isValid = false;

                            licenseException = new ActuLicenseException(ActuLicenseException.LICENSE_ERROR_NODE_LOCKED, // message
                                                                                            // to
                                                                                            // be
                                                                                            // localized
                                                                                            // based
                                                                                            // on
                                                                                            // code
                                    null);

                            throw licenseException;
                        }
                    }
                }
            }

        }

        if(licenseFileType == 1)
        {
            int testCPULimit = info.GetCPULimit();
            // Integer.MAX_VALUE means unlimited and skips the count. Example: a limit of 4 on a
            // machine reporting 8 processors fails with code 23004, while exactly 4 processors
            // passes.
            if (testCPULimit != Integer.MAX_VALUE)
            {
                int numprocessors = Runtime.getRuntime().availableProcessors();

                if (numprocessors > testCPULimit)
                {
                    isValid = false;

                    licenseException = new ActuLicenseException(ActuLicenseException.LICENSE_ERROR_CPU_LIMIT_EXCEEDED, // message
                                                                                                            // to
                                                                                                            // be
                                                                                                            // localized
                                                                                                            // based
                                                                                                            // on
                                                                                                            // code
                            null);

                    throw licenseException;
                }
            }
        }

        // Every check has passed at this point; the rest of the method only rebuilds state.
        isValid = true;

        // Each list is cleared under its own monitor and then refilled by GetLicenseOptionTerms:
        // LicensedOption objects go into the supported list, names into the non-supported list.
        synchronized (supportedOptions)
        {
            supportedOptions.clear();
        }

        synchronized (nonsupportedOptions)
        {
            nonsupportedOptions.clear();

        }

        info.GetLicenseOptionTerms(supportedOptions, nonsupportedOptions);

        // Runs last, so the static terms always describe the license whose options were just
        // loaded.
        CheckBaseInfo(info);

        return info;
    }

    /**
     * Copies the base info of the license into the static fields.
     * 
     * @param info
     */
    private static void CheckBaseInfo(LicenseInfo info)
    {
        // Scalar terms are overwritten on every successful validation. Expiration and renewal
        // values are copied only when the license sets them, so an earlier license's dates and
        // watermark text survive when the new one has none.
        CPULimit = info.m_CPULimit.GetValue();

        IsDevelopment = info.m_isDevelopment.getValue();
        type = info.m_licenseType;
        MajorRelease = info.m_majorRelease.getValue();
        ServicePack = info.m_servicePack.getValue();
        modeType = info.m_mode;
        usageType = info.GetUsageType();
        licenseId = info.m_licenseID.getValue();
        isNodeLocked = info.m_isNodeLocked.getValue();
        nodeLockType = info.GetNodeLockType();

        if (info.m_expirationDate.isSet())
        {
            ExpirationDate = info.m_expirationDate.getValue();
        }

        if (info.m_renewalDate.isSet())
        {
            renewalDate = info.m_renewalDate.getValue();
            renewalWatermarkText = info.GetRenewalWatermarkText();
        }

    }

    /**
     * Returns the flag left by the last Initialize call or by the no-argument override.
     */
    public static boolean checkIsValid()
    {
        return isValid;
    }
    
    
    /**
     * check if it is official release license
     * @return boolean
     */
    public static boolean CheckIfOfficial()
    {
        return officialReleaseLicense;
    }

    /**
     * Requires modeType, which CheckBaseInfo fills; an unset mode counts as not express.
     */
    public static boolean isExpressMode()
    {
        boolean isExpress = false;
        if (modeType.isSet())
        {
            if (modeType.getValue().intValue() == Mode.MODE_TYPE_EXPRESS)
            {
                isExpress = true;
            }
        }

        return isExpress;
    }

    /**
     * Unlike the express and workgroup checks, an unset mode counts as enterprise.
     */
    public static boolean isEnterpriseMode()
    {
        boolean isEnterprise = false;
        if (modeType.isSet())
        {
            if (modeType.getValue().intValue() == Mode.MODE_TYPE_ENTERPRISE)
            {
                isEnterprise = true;
            }
        }
        else
        {
            isEnterprise = true;
        }

        return isEnterprise;
    }

    /**
     * An unset mode counts as not workgroup.
     */
    public static boolean isWorkgroupMode()
    {
        boolean isWorkgroup = false;
        if (modeType.isSet())
        {
            if (modeType.getValue().intValue() == Mode.MODE_TYPE_WORKGROUP)
            {
                isWorkgroup = true;
            }
        }

        return isWorkgroup;
    }

    // List of all supported options
    public static ArrayList getSupportedOptions()
    {
        // Returns a new list, so callers cannot change the shared list; the LicensedOption
        // elements themselves are shared.
        return new ArrayList(supportedOptions);
    }

    public static ArrayList getNonSupportedOptions()
    {
        // Returns a new list of option names, so callers cannot change the shared list.
        return new ArrayList(nonsupportedOptions);
    }

    public static String GetUsageType()
    {
        return usageType;
    }

    public static Boolean GetIsNodeLocked()
    {
        // A missing flag is reported as not locked.
        if (isNodeLocked != null)
        {
            return isNodeLocked;
        }
        else
        {
            return Boolean.FALSE;
        }
    }

    public static String GetNodeLockType()
    {
        return nodeLockType;
    }

    /**
     * The renewal watermark takes precedence over the usage watermark. As a side effect this sets
     * currentWatermarkText and watermarkType, which GetWatermarkText and GetWatermarkType return.
     * Call it before those getters; when no watermark applies, they keep earlier values.
     */
    public static boolean GetApplyWatermark()
    {

        boolean applyWatermark = false;
        if (renewalDate != null)
        {
            // check if it is time for the renewal period to start yet
            Date currentDate = new Date();

            // A difference of zero or less means the renewal date is now or already past.
            if (renewalDate.getTime() - currentDate.getTime() <= 0)
            {
                applyWatermark = true;
                currentWatermarkText = renewalWatermarkText;
                watermarkType = Licenserelated.STRING_WATERMARK_TYPE_RENEWAL;
            }
        }

        if (!applyWatermark)
        {
            // parse the identification string, if the substring contains
            // "Watermark", return true
            if (usageType != null)
            {
                // The text before the watermark marker, trimmed, becomes the watermark text. For
                // example, if usageType is "Trial Copy " followed by the marker starting at index
                // 11, the watermark text is "Trial Copy".
                int index = usageType.indexOf(Licenserelated.STRING_WATERMARK);

                if (index != -1)
                {
                    applyWatermark = true;
                    currentWatermarkText = usageType.substring(0, index).trim();
                    watermarkType = Licenserelated.STRING_WATERMARK_TYPE_USAGE;
                }
            }
        }

        return applyWatermark;

    }

    /**
     * Written only by GetApplyWatermark; null until it first finds a watermark.
     */
    static private String currentWatermarkText = null;

    public static String GetWatermarkText()
    {
        return currentWatermarkText;
    }

    public static String GetWatermarkType()
    {
        return watermarkType;
    }

    /**
     * Builds a multi-line summary of the terms copied by CheckBaseInfo, with lines separated by
     * NEWLINE. An invalid license yields only the single sentence below.
     */
    @SuppressWarnings("squid:S135")
    protected static String GetLicenseTermsToLog()
    {
        String licenseTerms = "";

        if (!isValid)
        {
            licenseTerms = "License is invalid.";
        }
        else
        {
            licenseTerms += "License Type: " + type.getValueAsString() + NEWLINE;
            licenseTerms += "Usage Type: " + usageType + NEWLINE;
            licenseTerms += "License ID: " + licenseId.toString() + NEWLINE;
            licenseTerms += "IsDevelopment: " + IsDevelopment.toString() + NEWLINE;
            // The node lock type is printed only when the license is node locked.
            if (isNodeLocked != null && isNodeLocked)
            {
                licenseTerms += "IsNodeLocked: " + isNodeLocked.toString() + NEWLINE;
                licenseTerms += "Node Lock Type is : " + nodeLockType.toString() + NEWLINE;
            }
            else
            {
                licenseTerms += "IsNodeLocked: false" + NEWLINE;
            }
            // The unlimited sentinel is printed as a word instead of the raw maximum int.
            if (CPULimit.equals(new Integer(BaseLicenseManager.UNLIMITED_VALUE)))
            {
                licenseTerms += "CPU Limit: " + "unlimited" + NEWLINE;
            }
            else
            {
                licenseTerms += "CPU Limit: " + CPULimit.toString() + NEWLINE;
            }
            licenseTerms += "Major Release: " + MajorRelease.toString() + NEWLINE;
            licenseTerms += "ServicePack: " + ServicePack.toString() + NEWLINE;
            licenseTerms += "Mode: " + modeType.getValueAsString() + NEWLINE;
            // The expiration and renewal sections appear only when those dates were copied from a
            // license.
            if (ExpirationDate != null)
            {
                licenseTerms += "Expiration Date: " + ExpirationDate.toString() + NEWLINE;
            }
            licenseTerms += NEWLINE;
            if (renewalDate != null)
            {
                licenseTerms += "Renewal Date: " + renewalDate.toString() + NEWLINE;
                licenseTerms += "Renewal Watermark Text: " + renewalWatermarkText + NEWLINE;
            }
            licenseTerms += NEWLINE;
            licenseTerms += "Supported Options: ";
            // Option names are listed on one line, each followed by a space.
            for (Iterator iter = supportedOptions.iterator(); iter.hasNext();)
            {
                LicensedOption option = (LicensedOption) iter.next();

                licenseTerms += option.GetOptionName() + " ";
            }
            licenseTerms += NEWLINE;
            licenseTerms += "Non-Supported Options: ";
            for (Iterator iter = nonsupportedOptions.iterator(); iter.hasNext();)
            {
                String name = (String) iter.next();

                licenseTerms += name + " ";
            }

        }

        return licenseTerms;
    }    
    
    /**
     * Constructor of BaseLicenseManager, this class is for utility class only
     * 
     */
    protected BaseLicenseManager()
    {
        // This class is for utility only
    }

       
}
