package com.f1j.ss;

/**
 * This class contains common xml tag names.
 */
public class XmlTagNames {
    /**
     * Tag name for a Code element
     */
    public static final String CODE = "code";
    /**
     * Tag name for a version element
     */
    public static final String VERSION = "version";

    /**
     * Tag name for the class element
     */
    public final static String CLASS = "class";

    /**
     * Tag name for the method element
     */
    public final static String METHOD = "method";

    /**
     * Tag name for the parameter element
     */
    public final static String PARAMETER = "parameter";

    /**
     * Tag name for the name element
     */
    public final static String NAME = "name";

    /**
     * Tag name for the methods element
     */
    public final static String METHODS = "methods";
    /**
     * Tag name for the parameters element
     */
    public final static String PARAMETERS = "parameters";
    /**
     * Tag name for the Factory element
     */
    public final static String FACTORY = "factory";
    /**
     * Tag name for the Owner element
     */
    public final static String OWNER = "owner";
}
