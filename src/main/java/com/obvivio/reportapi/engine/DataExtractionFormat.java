package com.obvivio.reportapi.engine;

/**
 * defines the data extraction output format 
 *  
 */
public class DataExtractionFormat
{
    /**
     * Stays null until it is set, because the no-argument constructor does not assign it.
     */
    protected String outputFormat = null;
    /**
     * This default applies only to the no-argument constructor. The two-argument constructor
     * stores whatever it is given, even null.
     */
    protected String mimeType = "application/octet-stream";
    
    /**
     * Constructor with default value
     */
    public DataExtractionFormat()
    {
    }

    /**
     * Constructor 
     */
    public DataExtractionFormat (String outputFormat, String mimeType)
    {
		this.outputFormat 	= outputFormat;
		this.mimeType		= mimeType;
    }

    /**
     * set the output format
     * @param outputFormat the output format
     */
    public void setOutputFormat( String outputFormat ) 
    {
        this.outputFormat = outputFormat;
    }

    /**
     * get the output format
     * @return the output format
     */
    public String getOutputformat( ) 
    {
        return this.outputFormat;
    }

    /**
     * set the mime type
     * @param mimeType the mine type to set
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
}
