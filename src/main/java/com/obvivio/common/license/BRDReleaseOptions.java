/*
 * Two-row option table for BRDSystemLicense. Each instance fills the shared static Options array
 * with name/value pairs that BaseReleaseOptions searches.
 */
package com.obvivio.common.license;

public class BRDReleaseOptions extends BaseReleaseOptions
{

    // List valid options here
    public static int I_OPTION_BIRTREPORT = 0;
    public static int I_OPTION_BIRTINTERACTIVEVIEWER = 1;
    /**
     * I_OPTION_NONE (2) has no row in the table, so GetOptionAsString(2, ...) returns "ERROR".
     */
    public static int I_OPTION_NONE = 2;
    
    // Put your options in the table
    private static OptionTable[] Options = new OptionTable[2];

    public BRDReleaseOptions()
    {
        Options[0] = new OptionTable();
        Options[0].stringvalue = "BIRTReport";
        Options[0].enumvalue = I_OPTION_BIRTREPORT;
        Options[0].isdropped = false;

        Options[1] = new OptionTable();
        Options[1].stringvalue = "BIRTInteractiveViewer";
        Options[1].enumvalue = I_OPTION_BIRTINTERACTIVEVIEWER;
        Options[1].isdropped = false;
    }

    @Override
    public int getNumOptions()
    {
        return Options.length;
    }

    @Override
    OptionTable getOption(int index)
    {
        return Options[index];
    }

}
