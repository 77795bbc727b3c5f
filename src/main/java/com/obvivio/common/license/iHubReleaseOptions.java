/*
 * Fills a table of seven named release options, each pairing a name string with its index constant
 * and marked as not dropped. Because count walks from 0 to 6 in the same order as the constants,
 * each entry sits at the index equal to its enumvalue.
 */
package com.obvivio.common.license;

public class iHubReleaseOptions extends BaseReleaseOptions
{
	public iHubReleaseOptions()
	{
		super();
		int count = 0;

		Options[count] = new OptionTable();
		Options[count].stringvalue = "BIRTReport";
		Options[count].enumvalue = I_OPTION_BIRTREPORT;
		Options[count].isdropped = false;
		count++;

		Options[count] = new OptionTable();
		Options[count].stringvalue = "BIRTInteractiveViewer";
		Options[count].enumvalue = I_OPTION_BIRTINTERACTIVEVIEWER;
		Options[count].isdropped = false;
		count++;

		Options[count] = new OptionTable();
		Options[count].stringvalue = "ReportStudio";
		Options[count].enumvalue = I_OPTION_REPORTSTUDIO;
		Options[count].isdropped = false;
		count++;

		Options[count] = new OptionTable();
		Options[count].stringvalue = "BIRTPageSecure";
		Options[count].enumvalue = I_OPTION_PAGESECURE;
		Options[count].isdropped = false;
		count++;

		Options[count] = new OptionTable();
		Options[count].stringvalue = "Dashboards";
		Options[count].enumvalue = I_OPTION_DASHBOARDS;
		Options[count].isdropped = false;
		count++;

		Options[count] = new OptionTable();
		Options[count].stringvalue = "InteractiveCrosstabs";
		Options[count].enumvalue = I_OPTION_INTERACTIVECROSSTABS;
		Options[count].isdropped = false;
		count++;

		Options[count] = new OptionTable();
		Options[count].stringvalue = "MultiApp";
		Options[count].enumvalue = I_OPTION_MULTIAPP;
		Options[count].isdropped = false;
		count++;
		
	}

	public int getNumOptions()
	{
		return Options.length;
	}

	public static int I_OPTION_BIRTREPORT = 0;
	public static int I_OPTION_BIRTINTERACTIVEVIEWER = 1;
	public static int I_OPTION_REPORTSTUDIO = 2;
	public static int I_OPTION_PAGESECURE = 3;
	public static int I_OPTION_DASHBOARDS = 4;
	public static int I_OPTION_INTERACTIVECROSSTABS = 5;
	public static int I_OPTION_MULTIAPP = 6;
	/**
	 * This equals the table length, so it marks no entry and is not a valid index for getOption.
	 */
	public static int I_OPTION_NONE = 7;

	/**
	 * The table is static, so every constructor call refills these same seven slots; until one
	 * runs, they hold null.
	 */
	private static OptionTable Options[] = new OptionTable[7];
	
	/**
	 * Takes an index from 0 to 6; for example I_OPTION_PAGESECURE, which is 3, returns the entry
	 * whose enumvalue is 3.
	 */
	OptionTable
	getOption( int elem )
	{
		return Options[elem];
	}

}
