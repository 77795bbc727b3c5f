/*
 * Collects shared license constants and static accessors that read the build values from
 * ServerVersion. LicenseInfo compares licenses with the base release, base service pack and
 * official flag. It also falls back to STRING_NO_DATE, EXPIRATION_DATE_UNSET and the
 * not-applicable text when values are missing.
 */
package com.obvivio.common.license;

public class Licenserelated 
{
	/** copyright */
	public static final String COPYRIGHT = "Copyright \u00a9 2009-2013 Sample Vendor Inc.";
	
	public static int GetMajorRelease()
	{
		return ServerVersion.AC_MAJOR_RELEASE;
	}

	public static int GetServicepack()
	{
		return ServerVersion.AC_SERVICE_PACK;
	}
	
	/**
	 * LicenseInfo's checks use this and the two base accessors below, not GetMajorRelease or
	 * GetServicepack, which return the running build's own release.
	 */
	static boolean IsOfficial()
	{
		return ServerVersion.AC_IS_OFFICIAL;
	}

	static int GetBaseLicenseMajorRelease()
	{
		return ServerVersion.AC_BASE_LICENSE_MAJOR_RELEASE;
	}
	
	static int GetBaseLicenseServicePack()
	{
		return ServerVersion.AC_BASE_LICENSE_SERVICE_PACK;
	}

    public static String STRING_NO_DATE = "NONE";
    public static String STRING_DAYS_TILL_EXPIRATION_NOT_APPLICABLE = "NOT APPLICABLE";
    /**
     * Integer.MAX_VALUE marks an unset expiration date, so it compares as far in the future
     * against any cutoff.
     */
    public static int EXPIRATION_DATE_UNSET = Integer.MAX_VALUE;

    public static String FILETYPE_RPTDESIGN = "RPTDESIGN";
    public static String FILETYPE_RPTDOCUMENT = "RPTDOCUMENT";
    public static String FILETYPE_BIZDESIGN = "BIZDESIGN";
    public static String FILETYPE_BIZDOC = "BIZDOCUMENT";
    
    public static String STRING_WATERMARK = "(Watermarked)";
    public static String STRING_WATERMARK_TYPE_USAGE = "Usage";
    public static String STRING_WATERMARK_TYPE_RENEWAL = "Renewal";   
}
