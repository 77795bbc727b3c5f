package com.f1j.util;

/**
 * A message of a job for the user: its kind and its text. Kind 0 starts a report, 1 names a log
 * file, 3 to 5 are the error, fatal error and warning of the XML parser, 6 to 8 those of the XSL
 * transformer, 9 and 10 say that a document was not validated and that it has no schema.
 */
public class Message
{
    /**
     * The resource id of the heading of each kind, indexed by kind. Kind 2 is not used and
     * shares the heading of kind 1.
     */
    public static final int[] rscIDs = {
        Resources.rscMsgStartReport,
        Resources.rscMsgLogFile,
        Resources.rscMsgLogFile,
        Resources.rscMsgXMLParseError,
        Resources.rscMsgXMLParseFatal,
        Resources.rscMsgXMLParseWarning,
        Resources.rscMsgXSLParseError,
        Resources.rscMsgXSLParseFatal,
        Resources.rscMsgXSLParseWarning,
        Resources.rscMsgXMLNoValidation,
        Resources.rscMsgXMLNoSchema
    };

    private final short m_type;
    private String m_string;

    public Message(short type, String string)
    {
        m_type = type;
        m_string = string;
    }

    public short getType()
    {
        return m_type;
    }

    public String getString()
    {
        return m_string;
    }

    public void setString(String string)
    {
        m_string = string;
    }
}
