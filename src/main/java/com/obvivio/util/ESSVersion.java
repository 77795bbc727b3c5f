package com.obvivio.util;

/**
 * Contains current ESS version numbers.
 *
 */
public class ESSVersion { 
    // Product version numbers (i.e. major.minor.micro.build)
    public static final int majorVersion        = 14;
    /**
     * Read together as major.minor.micro.build, i.e. 14.0.4.119090.
     */
    public static final int minorVersion        =  0;
    public static final int microVersion        =  4;

    public static final int build               = 119090;

    //above is Actuate version and below is Actuate ESS version
    public static final int actuateMajorVersion = 11;
}
