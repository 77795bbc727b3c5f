package com.obvivio.data.oda3;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Locates the Eclipse platform that ODA 3 drivers run in when no server platform is named.
 */
class EclipseRuntime {

	/**
	 * @return the "eclipse" folder beside the folder or jar these classes were loaded from. It need
	 *         not exist.
	 */
	static File getEclipseDirectory( ) {
		File base = new File( System.getProperty( "user.dir" ) ); //$NON-NLS-1$
		CodeSource source = EclipseRuntime.class.getProtectionDomain( ).getCodeSource( );
		if ( source != null && source.getLocation( ) != null ) {
			try {
				base = new File( source.getLocation( ).toURI( ) ).getParentFile( );
			} catch ( URISyntaxException e ) {
				// keep the working directory
			}
		}
		return new File( base, "eclipse" ); //$NON-NLS-1$
	}
}
