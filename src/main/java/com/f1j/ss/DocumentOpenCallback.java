package com.f1j.ss;

import com.f1j.util.CodePageConstants;
import com.f1j.util.Group;
import com.f1j.util.RecoverableFileException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 *  Callback class for supplying initialisation data when opening a document
 *  and for receiving notifications while it is read.
 *
 *  <p>Initialisation data is provided either through the setters of this class
 *  or by overriding the corresponding methods.</p>
 */
public class DocumentOpenCallback implements CodePageConstants
{
    /** Bit in <var>obsoleteFlags</var> of {@link #notifyObsoleteData(int,boolean)}
     *  indicating an obsolete document type.
     */
    public static final int OBSOLETE_DOCUMENT_TYPE = 0x0001;

    /** Bit in <var>obsoleteFlags</var> of {@link #notifyObsoleteData(int,boolean)}
     *  indicating an obsolete data range.
     */
    public static final int OBSOLETE_DATA_RANGE = 0x0002;

    /** Bit in <var>obsoleteFlags</var> of {@link #notifyObsoleteData(int,boolean)}
     *  indicating obsolete metadata.
     */
    public static final int OBSOLETE_METADATA = 0x0004;

    /**
     * Zero until setCodePage is called.
     */
    private int              m_nCodePage = 0;
    private String           m_strOpenPassword = null;
    private String           m_strModifyPassword = null;
    private InputStream      m_cacheStream = null;
	private RecoverableFileException m_recoverableFileException = null;

	/**
     *  Returns the code page set with {@link #setCodePage(int)}.
     */
    public int getCodePage() throws DocumentCancelException
    {
    	return m_nCodePage;
    }

    public InputStream getCacheStream() throws IOException
    {
    	return m_cacheStream;
    }

    /**
     * Runs the overridable getOpenPassword with a Password whose test accepts anything, so
     * whatever the override submits is returned, or null if nothing is submitted. The file name
     * passed here is empty.
     */
    public final String getOpenPassword() throws DocumentCancelException
    {
    	Password password = new Password() {
    		void testPassword(String candidate) {}
    	};
    	getOpenPassword( "", password );
    	return password.getPassword();
    }

    /** Method to be overridden to supply the password for opening the document.
     * Implementations submit the password through the given Password.
     */
    protected void getOpenPassword( String strFilename, Password password ) throws DocumentCancelException
    {
    	try {
			// A null password means none was supplied, and submitPassword is skipped.
			if ( m_strOpenPassword != null ) password.submitPassword( m_strOpenPassword );
		} catch (AccessDeniedException e) {
			// Password rejected; it stays unset
		}
    }

    /**
     * Same scheme as getOpenPassword: the accept-all test means the submitted password is
     * returned, or null if none is submitted.
     */
    public final String getModifyPassword() throws DocumentCancelException
    {
    	Password password = new Password() {
    		void testPassword(String candidate) {}
    	};
    	getModifyPassword( "", password );
    	return password.getPassword();
    }

    /** Method to be overridden to supply the password for modifying the document.
     * Implementations submit the password through the given Password.
     */
    protected void getModifyPassword( String strFilename, Password password ) throws DocumentCancelException
    {
    	try {
			if ( m_strModifyPassword != null ) password.submitPassword( m_strModifyPassword );
		} catch (AccessDeniedException e) {
			// Password rejected; it stays unset
		}
    }

    /** Method to be overridden if the document is locked for editing.
     */
    protected void notifyLockedForEditing( String strUser ) throws DocumentCancelException {
    }

    /** Method to be overridden if the document can only be read.
     */
    protected void notifyReadOnly() throws DocumentCancelException {
    }

    /** Method to be overridden if the document is detected to contain obsolete data.
     *  <var>obsoleteFlags</var> is a combination of {@link #OBSOLETE_DOCUMENT_TYPE},
     *  {@link #OBSOLETE_DATA_RANGE} and {@link #OBSOLETE_METADATA}.
     */
    protected void notifyObsoleteData( int obsoleteFlags, boolean pointInTime ) throws DocumentCancelException {
    }

    protected void notifyUnsupportedFeatures( EUnsupportedFeature[] unsupportedFeatures, boolean entireFile ) throws DocumentCancelException {
    }

    protected void notifyGUID( String strGUID ) throws DocumentCancelException {
    }

    protected void notifyDataCacheGUID( String strDataCacheGUID ) throws DocumentCancelException {
    }

    protected void notifyGroup( Group group ) throws DocumentCancelException {
    }

    /**
     * Returning null applies no modifier; a DocumentModifier can mark the document read-only.
     */
    protected DocumentModifier notifyFinished( DocumentType documentType ) throws DocumentCancelException {
	    return null;
    }

    /**
     * Package-private defaults. DocumentOpenCallbackPvt re-declares the query-cache hooks as
     * protected so subclasses elsewhere can override them.
     */
    boolean isReadQueryCache() {
    	return false;
    }

    boolean attachToExistingCache() {
    	return false;
    }

    String getDataPipesOverrideFile() {
    	return null;
    }

    Properties getDataPipesOverrideProperties() {
    	return null;
    }

	public RecoverableFileException getRecoverableFileException() {
		return m_recoverableFileException;
	}

	/**
	 * Setters return this so calls can be chained.
	 */
	public final DocumentOpenCallback setRecoverableFileException( RecoverableFileException recoverableFileException )
	{
		m_recoverableFileException = recoverableFileException;
		return this;
	}

	protected boolean useExistingCache()
	{
		return false;
	}

	protected boolean needNewDataCacheGUID( DocumentType documentType )
	{
		return false;
	}

	public final DocumentOpenCallback setCodePage( final int nCodePage )
	{
		m_nCodePage = nCodePage;
		return this;
	}

	public final DocumentOpenCallback setCacheStream( final InputStream cacheStream )
	{
		m_cacheStream = cacheStream;
		return this;
	}

	public final DocumentOpenCallback setOpenPassword( final String strOpenPassword )
	{
		m_strOpenPassword = strOpenPassword;
		return this;
	}

	public final DocumentOpenCallback setModifyPassword( final String strModifyPassword )
	{
		m_strModifyPassword = strModifyPassword;
		return this;
	}

	public static abstract class Password {

		private String m_strPassword = null;

		/**
		 * The constructor and testPassword are package-private, so only classes in com.f1j.ss can
		 * create Password subclasses.
		 */
		Password(){
		}

		final String getPassword() {
			return m_strPassword;
		}

		/**
		 * The test runs first. If it throws AccessDeniedException, the stored password is left
		 * unchanged, so only accepted passwords are kept.
		 */
		public final void submitPassword( String strPassword ) throws AccessDeniedException {
			testPassword( strPassword );
			m_strPassword = strPassword;
		}

		abstract void testPassword( String strPassword ) throws AccessDeniedException;

	}

}
