package com.f1j.ss;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Callback class for supplying user-defined file save options. Client
 * applications override only the methods they need; a save can be cancelled
 * by throwing a {@link DocumentCancelException}.
 */
public class DocumentSaveCallback
{
  private final BookView m_bookView;

  public DocumentSaveCallback()
  {
    this((BookView)null);
  }

  public DocumentSaveCallback(ViewContainer viewContainer)
  {
    // A null container yields a null book view rather than failing.
    this(viewContainer==null ? (BookView)null : viewContainer.getBookView());
  }

  public DocumentSaveCallback(BookView bookView)
  {
    m_bookView = bookView;
  }

   /**
    * A notification indicating whether the requested file exists or not.
    * The default implementation cancels the save when the file exists, by
    * throwing a {@link DocumentCancelException}.
    *
    * @param fileExists {@code true} if the file exists
    */
  protected void fileExists(
      boolean            fileExists
  ) throws DocumentCancelException
  {
    // Overwriting an existing file is refused by default. Override to allow replacing it.
    if (fileExists)
    {
      throw new DocumentCancelException();
    }
  }

  /** Indicate that the file format does not support data in this document.
    */
  protected void foreignFileFormatLosesData() throws DocumentCancelException
  {
  }

  /** Method to be overridden to provide a specific sheet to save.
    */
  public Sheet getSheet()
  {
    return null;
  }

  public BookView getBookView() {
    return m_bookView;
  }

  public OutputStream getCacheStream() throws IOException
  {
    return null;
  }

  protected void notifyGUID( String strGUID )
  {
  }

  /**
   * Defaults to true, so the query cache is written unless this is overridden.
   */
  protected boolean isWriteQueryCache()
  {
    return true;
  }

  public PDFOptions getPDFOptions()
  {
    // Returns a new PDFOptions on every call, so changes to one returned object are not seen by
    // later calls.
    return new PDFOptions();
  }

  /**
   * Method to overridden at determine whether executable parameters should not be saved.
   * @return true iff parameters should not be saved.
   */
  boolean isStripParameters()
  {
	  return false;
  }

  /** Method to determine whether the save should fail if there is no valid Excel template.
   * @return true iff the save should fail for a lack of valid Excel template.
   */
  boolean isFailIfNoExcelTemplate()
  {
	  return false;
  }

}
