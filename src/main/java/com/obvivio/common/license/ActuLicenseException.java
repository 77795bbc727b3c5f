package com.obvivio.common.license;

import com.obvivio.common.localization.ActuLocalizedException;

import java.util.Locale;

/**
 * ActuateRS license specific exceptions
 * 
 */
public class ActuLicenseException extends com.obvivio.common.localization.ActuLocalizedException
{

    private static final long serialVersionUID = 1L;

    private static final String msgResource = "com.obvivio.common.license.resources.Messages";

    // NOTE: ErrorCodes must match the localized Messages.properties entries

    // ErrorCode numbering system: error numbers in range
    // 23000-23999; allows 1000 errors
    static final int ERROR_CODE_BASE = 23000;

    public static final int NO_ERROR = ERROR_CODE_BASE; // 23000 no error
    public static final int LICENSE_ERROR_INVALID_OPTION = ERROR_CODE_BASE + 1; // 23001
    public static final int LICENSE_ERROR_INVALID_FILE = ERROR_CODE_BASE + 2; // 23002
    public static final int LICENSE_ERROR_EXPIRED = ERROR_CODE_BASE + 3; // 23003
    public static final int LICENSE_ERROR_CPU_LIMIT_EXCEEDED = ERROR_CODE_BASE + 4; // 23004
    public static final int LICENSE_ERROR_NODE_LOCKED = ERROR_CODE_BASE + 5; // 23005
    public static final int LICENSE_ERROR_COMMON = ERROR_CODE_BASE + 6; // 23006
    public static final int LICENSE_ERROR_FILENOTFOUND = ERROR_CODE_BASE + 7; // 23007

    // indexed by error code minus ERROR_CODE_BASE
    private static final ErrorItem[] errorMsgMap = new ErrorItem[] {

            new ErrorItem(NO_ERROR, "reportService.no.error"),
            new ErrorItem(LICENSE_ERROR_INVALID_OPTION, "license.error.invalid.option"),
            new ErrorItem(LICENSE_ERROR_INVALID_FILE, "license.error.invalid.file"),
            new ErrorItem(LICENSE_ERROR_EXPIRED, "license.error.expired"),
            new ErrorItem(LICENSE_ERROR_CPU_LIMIT_EXCEEDED, "license.error.cpu.limit.exceeded"),
            new ErrorItem(LICENSE_ERROR_NODE_LOCKED, "license.error.node.locked"),
            new ErrorItem(LICENSE_ERROR_COMMON, "license.error.common"),
            new ErrorItem(LICENSE_ERROR_FILENOTFOUND, "license.error.filenotfound")

    };

    // Constructor for error message code only
    public ActuLicenseException(int errorCode)
    {
        super(errorCode, null);
    }

    // Constructor for error message code along with message, Throwable and Locale
    public ActuLicenseException(int errorCode, String msg, Throwable t, java.util.Locale locale)
    {
        super(errorCode, msg, t, locale);
    }

    // Constructor for error message code along with messages, Throwable and Locale
    public ActuLicenseException(int errorCode, String msg, String detailMsg, Throwable t, java.util.Locale locale)
    {
        super(errorCode, msg, detailMsg, t, locale);
    }

    // Constructor for error message code along with Throwable and Locale
    public ActuLicenseException(int errorCode, Throwable t, java.util.Locale locale)
    {
        super(errorCode, t, locale);
    }

    // Constructor for error message code along with user provided message and
    // Locale
    public ActuLicenseException(int errorCode, String msg, java.util.Locale locale)
    {
        super(errorCode, msg, locale);
    }

    // Constructor for error message code along with user provided message insets
    // and Locale
    public ActuLicenseException(int errorCode, String msg1, String msg2, java.util.Locale locale)
    {
        super(errorCode, msg1, msg2, locale);
    }

    // Constructor for error message code along with Locale
    public ActuLicenseException(int errorCode, java.util.Locale locale)
    {
        super(errorCode, locale);
    }

    @Override
    protected String getMsgResource()
    {
        return msgResource;
    }

    @Override
    protected String getMsgId()
    {
        return errorMsgMap[getErrorCode() - ERROR_CODE_BASE].getErrorMsg();
    }

    @Override
    public String getLocalizedMessage()
    {
        return super.getLocalizedMessage();
    }
}
