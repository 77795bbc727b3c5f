package com.obvivio.reportapi.engine.ess;

import com.f1j.ss.Document;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

/**
 * A Document subclass used as a "prototype" from which copies are made.
 * The number of copies in use is tracked, and the Prototype is only
 * released by destroy() once no copies are in use.
 */

public class Prototype extends Document
{
    private static final java.util.logging.Logger s_logger =
    	java.util.logging.Logger.getLogger(Prototype.class.getName());

    /**
     * Construct and open the Prototype Document.
     *
     * @param parent
     * 		     the Group that is the initial <B>parent</B> of <B>this</B>
     * 			 document.
     * @param sourcePath
     *     		 the File containing the prototype document.
     * @param openCallback       the DocumentOpenCallback used when opening
     * 			 the document.
     *
     * @throws IOException
     * 			 if an initialization failure occurs
     * @throws F1Exception
     * 			 if an initialization failure occurs
     *
     * @category Constructors
     */

    public Prototype(Group parent, File sourcePath, DocumentOpenCallback openCallback)
    throws IOException, F1Exception
    {
        super(parent, sourcePath, true, openCallback);
    }

    /**
     * Create a copy of this prototype to use for creating a new Document.
     *
     * @see Document#getCopy(Group)
     * @throws F1Exception
     */
     public Document getCopy() throws F1Exception
    {
    	// Copies are created with a null parent group.
    	Document document = super.getCopy( null );
    	// Every getCopy must be matched by exactly one release, or destroy never frees the
    	// prototype.
    	m_usedCount++;
    	return document;
    }

     // Marks a copy obtained from getCopy() as no longer in use.
     public void release( Document document )
     {
     	// Lowers the count by one whatever document is passed, so call it once per copy.
     	m_usedCount--;
     }

    /**
     * Releases this prototype if no copies are in use.
     *
     * @return true if the prototype was released
     */
    public boolean destroy()
    {
    	boolean result = false;
     	// Uses <= 0 so that a count driven below zero by extra releases still allows destruction.
     	if( m_usedCount <= 0 )
     	{
     		try
    		{
				release();
				result = true;
			}
    		catch (IOException exception)
    		{
				final String name = this.getClass().getName();
				s_logger.logp(Level.SEVERE, name, "destroy", exception.getMessage()); //$NON-NLS-1$
			}
     	}
     	return result;
    }

     private int m_usedCount = 0;
}
