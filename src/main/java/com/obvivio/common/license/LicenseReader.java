/*
 * Loads a license document for one product type and rejects it unless the signature, release,
 * official-build and expiration checks all pass. Both ReadLicense overloads build a new
 * LicenseFile, parse UTF-8 text into it from a file or stream, store it in the static inputFile
 * and then run read. main is a command-line entry that maps a flag to a type code and prints any
 * failure. All state is static, so each call replaces the previous file and concurrent callers
 * share it.
 */
package com.obvivio.common.license;

import com.obvivio.common.localization.LocalizedException;

import java.io.InputStream;

/**
 * Reads a license file and checks that it is valid.
 */
public class LicenseReader {
	
	public static String m_licenseFileName;
	public static String m_outputFileName;
	public static boolean m_deleteFile;
	
	/**
	 * read takes the license from this field rather than from a parameter, so a ReadLicense
	 * overload must assign it first.
	 */
	public static LicenseFile inputFile;
	
	// productType is one of LicenseFile.Type
	public static void ReadLicense(int productType, String licFileName) throws LocalizedException {
		inputFile = new LicenseFile(productType);
        m_licenseFileName = new String(licFileName);

		inputFile.readFromUnicodeFile(m_licenseFileName, "UTF-8");	
			
	read(productType);
	}
	
	/**
	 * This overload leaves m_licenseFileName unchanged; licFileName goes only to the parser.
	 */
	public static void ReadLicense(int productType, String licFileName, InputStream stream) throws LocalizedException {
		inputFile = new LicenseFile(productType);
		inputFile.readFromUnicodeStream(stream, licFileName, "UTF-8");	
		
	read(productType);
	}
	/**
	 * Throws an exception if the license is not valid.
	 * @param productType
	 * @throws LocalizedException
	 */
	private static void read(int productType) throws LocalizedException {
		SystemLicense sysLicense = inputFile.GetSystemLicense();			
		LicenseInfo licenseinfo = sysLicense.GetLicenseInfo();			
	    licenseinfo.releaseOptions.getOption(6);
		
	    // The whole document is printed to standard output before any check runs, so a rejected
	    // license is still shown.
	    System.out.println(inputFile.toString());
	    
	    // The checks run as signature, then release and official compatibility, then expiration,
	    // and the first failure throws. An unset expiration date returns Integer.MAX_VALUE and
	    // passes the last check.
	    if (!sysLicense.TestSignature()) {
	    	throw new LocalizedException("Invalid license file signature.");
	    }
	    if (!licenseinfo.IsLicenseRecentEnough() || !licenseinfo.IsLicenseCompatibleWithOfficial()) {
	    	throw new LocalizedException("License is not recent enough or not compatible with official version");
	    }
	    if (licenseinfo.GetDaysTillExpiration() < 0) {
	    	throw new LocalizedException("License has expired");
	    }
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			errorExit();
		}

		String filename = args[0];
		String type = args[1];

		// -IPORTAL maps to code 1 (Type.AJC), -ESS to 2 and -IHUB to 4; any other flag exits
		// first, so the default of 1 is only a placeholder, and no flag selects BRD.
		int productType = 1;

		if (type.equalsIgnoreCase("-IPORTAL")) {
			productType = 1;
		} else if (type.equalsIgnoreCase("-ESS")) {
			productType = 2;
		} else if (type.equalsIgnoreCase("-IHUB")) {
			productType = 4;
		} else {
			errorExit();
		}

		// Failures are printed rather than rethrown, so main returns normally even for an invalid
		// license.
		try{
			ReadLicense(productType, filename);
		} catch(LocalizedException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private static void errorExit() {
		System.out.println("Usage: <prog> <absolute path to licensefile> -IHUB/-IPORTAL/-ESS");
		System.exit(1);
	}
}
