/*
 * Fills a modal dialog's labels with version details. The first line shows the fixed build string
 * when it is not empty, or else the first line of the application's version text. The second shows
 * the rest of that text, and the third shows the running Java version and vendor.
 */
package com.f1j.swing.designer;

import com.f1j.util.Obj;

public class AboutDlg extends Dialog
{
	AboutDlg(
		DesignFrame		designFrame)
	{
		super(designFrame, true, 1073741967);
	}

	public void init()
	{
		String text;
		DesignFrame		designFrame = getDesignFrame();
		String          groupName   = designFrame.getGroup().getApplicationName();
		
		text =
			Obj.getVersionNumberString(groupName);

		if (BUILD_VERSION_STRING.length() > 0)
			getLabel(1073872903).setText(BUILD_VERSION_STRING);
		else
			getLabel(1073872903).setText(text.substring(0, text.indexOf("\n")));

		// Needs a newline in the version text; the +2 skips the newline and one more character, so
		// "A\nXrest" gives "rest".
		getLabel(1073872904).setText(text.substring(text.indexOf("\n") + 2));

		// If reading the system properties fails, the label shows the exception text in the same
		// format instead.
		try
		{
			text = 
				getResources().formatString(
					1073741968, 
					System.getProperty("java.version")+' '+System.getProperty("java.vendor"));
		}
		catch (Throwable e)
		{
			text =
				getResources().formatString(
					1073741968, 
					e.toString());
		}

		getLabel(1073872905).setText(text);
	}
	
	private static final String BUILD_VERSION_STRING = "Actuate BIRT iHub 3.1.1 (Build 231A150710)";

	public static String getBuildVersionString()
	{
		return BUILD_VERSION_STRING;
	}
}
