/*
 * Option table for AJCSystemLicense. The constructor fills a shared static array of seven
 * OptionTable rows. Each row pairs the option name that BaseReleaseOptions.GetOptionAsEnum matches
 * with the int that GetOptionAsString maps back to that name. The two overrides expose the array
 * to those base-class scans.
 */
package com.obvivio.common.license;

public class AJCReleaseOptions extends BaseReleaseOptions
{

    // List valid options here
    public static int I_OPTION_SPREAD = 0;
    public static int I_OPTION_BIRTREPORT = 1;
    public static int I_OPTION_BIRTINTERACTIVEVIEWER = 2;
    public static int I_OPTION_REPORTSTUDIO = 3;
    public static int I_OPTION_DEVELOPMENTKIT = 4;
    public static int I_OPTION_INTERACTIVECROSSTABS = 5;
    public static int I_OPTION_ACCESSIBLEPDF = 6;
    /**
     * I_OPTION_NONE (7) has no row in the table, so GetOptionAsString(7, ...) finds no match and
     * returns "ERROR".
     */
    public static int I_OPTION_NONE = 7;

    // Put your options in the table
    private static OptionTable[] Options = new OptionTable[7];

    /**
     * Options is static, so every new instance rewrites the same seven shared rows with identical
     * values; every row is marked as not dropped.
     */
    public AJCReleaseOptions()
    {
        Options[0] = new OptionTable();
        Options[0].stringvalue = "Spread";
        Options[0].enumvalue = I_OPTION_SPREAD;
        Options[0].isdropped = false;

        Options[1] = new OptionTable();
        Options[1].stringvalue = "BIRTReport";
        Options[1].enumvalue = I_OPTION_BIRTREPORT;
        Options[1].isdropped = false;

        Options[2] = new OptionTable();
        Options[2].stringvalue = "BIRTInteractiveViewer";
        Options[2].enumvalue = I_OPTION_BIRTINTERACTIVEVIEWER;
        Options[2].isdropped = false;

        Options[3] = new OptionTable();
        Options[3].stringvalue = "ReportStudio";
        Options[3].enumvalue = I_OPTION_REPORTSTUDIO;
        Options[3].isdropped = false;

        // Name lookup for this row matches the text DeploymentKit, and the value 4 maps back to
        // that same text.
        Options[4] = new OptionTable();
        Options[4].stringvalue = "DeploymentKit";
        Options[4].enumvalue = I_OPTION_DEVELOPMENTKIT;
        Options[4].isdropped = false;

        Options[5] = new OptionTable();
        Options[5].stringvalue = "InteractiveCrosstabs";
        Options[5].enumvalue = I_OPTION_INTERACTIVECROSSTABS;
        Options[5].isdropped = false;

        Options[6] = new OptionTable();
        Options[6].stringvalue = "AccessiblePDF";
        Options[6].enumvalue = I_OPTION_ACCESSIBLEPDF;
        Options[6].isdropped = false;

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
