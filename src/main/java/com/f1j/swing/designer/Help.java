/*
 * Opens product help in an external program. showHelp first settles on a browser, using the saved
 * preference or asking getBrowser to choose one. It then picks a source from the machine's base
 * help location. The value "local" means finding index.html on disk, through the saved path, then
 * the working directory's help/docs folder, then a user prompt, and saving the result. Any other
 * non-empty value is used as a URL prefix, and an empty one falls back to the built-in online
 * base. openInBrowser finally launches the browser with that address.
 */
package com.f1j.swing.designer;

import com.obvivio.util.Debug;
import com.f1j.ss.Files;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.OptionPane;
import com.f1j.util.Group;
import com.f1j.util.JNIMethods;
import com.f1j.util.OsUtils;
import com.f1j.util.StringHelpers;

import java.io.File;

import javax.swing.JOptionPane;

class Help
{
	private static final String INTRO_PAGE = "index.html";
	private static final String DEFAULT_HELP_DIR = "help";
	private static final String DEFAULT_DOCS_DIR = "docs";
	
	private static final String LOCAL_HELP = "local";
	
	private static final String getDefaultBaseURL()
	{
		return new StringBuilder("http://www.docs.example/documentation/R11")
		.append("SP4")
		.toString();
	}
	
	public static void showHelp(Group group)
	{
		Resources rsc = Resources.lockAndGetResources(group);
		
		//Now we should see if the OS specific stuff is not set yet.
		Preferences prefs = DesignFrame.getPreferences();
		String browser = prefs.getBrowser();
		// getBrowser does not store the Windows default in preferences, so on Windows each call
		// comes back through here.
		if (StringHelpers.isNullOrEmpty(browser) || !Files.exists(browser))
		{
			browser = getBrowser( browser, group, rsc);
		}
		
		String helpURI;
		String fileURL;
		
		// Nothing opens when the browser string is null or empty, for example when the prompt is
		// cancelled and nothing was stored.
		if( StringHelpers.isNotNullOrEmpty( browser ) ) {
			
			//finding the base help location
			helpURI = JNIMethods.getLocalMachineBaseHelpLocation();
	
			if( StringHelpers.isNotNullOrEmpty(helpURI) )
			{
				File file;
				
				// The comparison ignores case, so "LOCAL" also selects on-disk help.
				if( LOCAL_HELP.equalsIgnoreCase(helpURI) )
				{
					String helpFileName = prefs.getHelpFilePath();
					// A saved directory such as /opt/h is tried as /opt/h/index.html, and null
					// comes back if that file does not exist.
					helpFileName = checkHelpLocation( helpFileName );
					if( helpFileName == null )
					{
						//check for the help files in the following location
						// <current directory>/help/docs/
						fileURL = new StringBuffer( System.getProperty("user.dir") )
						.append( File.separatorChar )
						.append( DEFAULT_HELP_DIR )
						.append( File.separatorChar )
						.append( DEFAULT_DOCS_DIR )
						.toString();
						
						helpFileName = checkHelpLocation( fileURL );
					}

					if( helpFileName == null )
					{
						//Asking for the Help file location
						String answer = OptionPane.showInputDialog(
								Designer.getInstance().getDesignFrameIndexFromOldest(0),
								rsc.getString(1073741975),
								group.getApplicationName(),
								JOptionPane.QUESTION_MESSAGE
						);

						// A cancelled prompt returns null, which leaves helpFileName null so
						// nothing is opened.
						if( answer != null )
							helpFileName = checkHelpLocation( answer );
					}
					
					if( helpFileName != null )
					{
						// The full index.html path is stored, so next time checkHelpLocation
						// accepts it unchanged.
						prefs.setHelpFilePath(helpFileName);
						file = new File(helpFileName);
						// The system document opener is tried first, and the browser only if that
						// reports failure.
						if(!JNIMethods.openDocument(file))
							openInBrowser(browser, "file://"+helpFileName);
					}
					
				}
				else
				{
					// The resource string is appended directly, so helpURI must already end with
					// any separator it needs.
					String introdoc = Resources.getResources(group).getString(1073742429);
					openInBrowser( browser, helpURI + introdoc );
				}

			}
			// No base help location: use the default online help
			else
			{
				String introdoc = Resources.getResources(group).getString(1073742429);
				openInBrowser( browser, getDefaultBaseURL() + introdoc );
			}
		}
	}
	
	private static String getBrowser( String browser, Group group, Resources rsc )
	{
		// On Windows a fixed helper command is returned without prompting or saving. Elsewhere a
		// cancelled prompt returns the browser argument unchanged.
		if( OsUtils.isWindows() ) {
			browser = "HyperlinkHelper";
		}
		else {
			
			String answer = OptionPane.showInputDialog(
					Designer.getInstance().getDesignFrameIndexFromOldest(0),
					rsc.getString(1073741974),
					group.getApplicationName(),
					JOptionPane.QUESTION_MESSAGE
			);

			if( answer != null ) {
				browser = answer;
				DesignFrame.getPreferences().setBrowser(answer);
			}
		}
		
		return browser;
	}
	
	
	private static String checkHelpLocation( String path ) {

		String helpLocation = null;
		
		if( !StringHelpers.isNullOrEmpty(path) )
		{
			// For example, "docs" becomes "docs" + separator + "index.html", while a path already
			// ending in index.html is checked as given.
			if( !path.endsWith(INTRO_PAGE) )
			{
				path = new StringBuffer(path).append(File.separatorChar)
				.append(INTRO_PAGE)
				.toString();
			}
			
			helpLocation = Files.exists(path) ? path : null;
		}
		
		return helpLocation;
	}
	
	private static void openInBrowser( String browser, String url )
	{
		// Browser and URL go to exec as separate arguments, so a path containing spaces stays
		// one argument.
		Runtime runTime;
		try
		{
			runTime = Runtime.getRuntime();
			if(runTime != null){
				runTime.exec(new String[] { browser, url });
			}
		}
		catch( Exception e )
		{
			// The log call sits inside an assert, so exceptions are recorded only when assertions
			// are enabled.
			assert Debug.logException(e);
		}
	}
}
