package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * defines the data structure of a document converstion option 
 *  
 */
public class DocumentConversionOption
{
    /**
     * Stays null until setConversionOptions runs, so getConversionOptions can return null.
     */
    protected List conversionOptions = null;
    protected String fileType = null;
    protected String outputFormat = null;
    /**
     * This default applies only to the no-argument constructor. The other constructors overwrite
     * it, even with null.
     */
    protected String mimeType = "application/octet-stream";
    /**
     * No constructor sets displayName. It changes only through setDisplayName.
     */
    protected String displayName = null;
    protected String fileExtension = null;
    
    /**
     * Constructor with default value.
     */
    public DocumentConversionOption()
    {
    }

    /**
     * Constructor
     * @param fileType the file type
     * @param outputFormat the output format
     * @param mimeType the mime type
     */
    public DocumentConversionOption (String fileType, 
    								 String outputFormat, 
    								 String mimeType)
    {
		// The three-argument form leaves fileExtension null.
		this( fileType, outputFormat, mimeType, null );
    }
    /**
     * Constructor
     * @param fileType the file type
     * @param outputFormat the output format
     * @param mimeType the mime type
     * @param fileExtension the file extension
     */
    public DocumentConversionOption (String fileType, 
    								 String outputFormat, 
    								 String mimeType,
    								 String fileExtension )
    {
		this.fileType 		= fileType;
		this.outputFormat 	= outputFormat;
		this.mimeType		= mimeType;
		this.fileExtension = fileExtension;
    }

    /**
     * set the file type
     * @param fileType the file type to set
     */
    public void setFileType( String fileType ) 
    {
        this.fileType = fileType;
    }

    /**
     * get the file type
     * @return the file type
     */
    public String getFileType(  ) 
    {
        return this.fileType;
    }

    /**
     * set output format
     * @param outputFormat output format to set
     */
    public void setOutputFormat( String outputFormat ) 
    {
        this.outputFormat = outputFormat;
    }

    /**
     * get the output format
     * @return the output format
     */
    public String getOutPutformat( ) 
    {
        return this.outputFormat;
    }

    /**
     * set mime type
     * @param mimeType the mime type to set
     */
    public void setMimeType( String mimeType ) 
    {
        this.mimeType = mimeType;
    }

    /**
     * get the mime type
     * @return the mime type
     */
    public String getMimeType( ) 
    {
        return this.mimeType;
    }

    /**
     * @return the file extension.
     */
    
    public String getFileExtension()
    {
		return fileExtension;
    }

    /**
     * set the file extension.
     */    
    public void setFileExtension(String fileExtension)
    {
		this.fileExtension = fileExtension;
    }

    /**
     * set the conversion options
     * @param conversionOptions the conversion Options to set
     */ 
    public void setConversionOptions(final List conversionOptions) 
    {
    	// copy the given list
        this.conversionOptions = new ArrayList();
        // The list is copied, so later changes to the caller's list do not affect this option. A
        // null argument throws NullPointerException after the field has already been replaced by
        // an empty list.
        this.conversionOptions.addAll( conversionOptions );
    }    
    
     
    /**
     * return a list of DocumentConversionParametersImpl
     * @return a list of DocumentConversionParametersImpl
     */
    public List getConversionOptions(  ) 
    {
        // Returns the internal list, so a caller that edits it changes this option.
        return this.conversionOptions;
    }
    
    /**
     * get the display name
     * @return the display name
     */
    public String getDisplayName( ) 
    {
        return this.displayName;
    }

    /**
     * set display name
     * @param displayName to set
     */
    public void setDisplayName( String displayName ) 
    {
        this.displayName = displayName;
    }

}
