/*
 * Mutable build values read by Licenserelated: this build is release 23, service pack 1 and
 * official, and accepts release 23 licenses from service pack 0 upward.
 */
package com.obvivio.common.license;

public class ServerVersion {
	public static int AC_MAJOR_RELEASE = 23;
	public static int AC_SERVICE_PACK = 1;
	public static boolean AC_IS_OFFICIAL = true;
	public static int AC_BASE_LICENSE_MAJOR_RELEASE = 23;
	public static int AC_BASE_LICENSE_SERVICE_PACK = 0;
}
