/*
 * Reads a zipped VTF package into a spreadsheet document. create() runs read(), which first
 * indexes the zip entries by file extension through init. read() then loads an optional
 * .properties entry as data-pipe override properties and extracts the .vts entry, or the .xls
 * entry when there is no .vts. Those bytes are read into a new book whose working file points back
 * into the zip collection. Connection overrides are applied, the document is kept for
 * getVTSDocument, and parameter attributes are updated from the .rop entry. read() logs and
 * swallows every failure, so create returns an object whose document may be null.
 */
package com.obvivio.reportapi.engine.ess;

import com.obvivio.io.NamedStreamCollection;
import com.obvivio.io.ZipFileStreamCollection;
import com.obvivio.util.Logger;
import com.f1j.data.MergeProperties;
import com.f1j.io.ARL;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.Document;
import com.f1j.ss.ReadParams;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.F1Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class VtfFile
{
  static private final Logger logger = Logger.getPackageLogger(VtfFile.class);

  /**
   * Never throws; on failure, getVTSDocument returns null.
   */
  public static VtfFile create(InputStream inStream)
  {
    VtfFile vtfFile = new VtfFile();
    vtfFile.read(inStream);

    return vtfFile;
  }

  /**
   * Zip entries by name; null until init runs.
   */
  private NamedStreamCollection m_streams;

  /**
   * Entry names found by suffix; each is null when no entry matches, and the stream getters below
   * then return null.
   */
  private String m_vts;
  private String m_xls;
  private String m_rop;
  private String m_guid;
  private String m_properties;
  private Document m_vtsDocument;

  private VtfFile()
  {
    super();
  }

  /**
   * Suffixes are matched case-sensitively, so "a.VTS" is not found. Each name lands in at most one
   * field, and a later entry with the same suffix replaces an earlier one.
   */
  public void init( InputStream inStream) throws IOException
  {
    m_streams = ZipFileStreamCollection.getNamedStreamCollection( inStream);

    // minimal vtf file initialization.
    String names[] = m_streams.getNames();
    String name;

    for (int j = 0; j < names.length; j++)
    {
      name = names[j];
      if(name.endsWith(".vts"))
        m_vts = name;
      else if(name.endsWith(".xls"))
        m_xls = name;
      else if(name.endsWith(".rop"))
        m_rop = name;
      else if(name.endsWith(".guid"))
        m_guid = name;
      else if(name.endsWith(".properties"))
        m_properties = name; // allows user to modify connections in the VTF
    }
  }

  public NamedStreamCollection getStreamCollection()
  {
    return m_streams;
  }

  /**
   * Opens any entry by name, including ones init did not classify.
   */
  public InputStream get(String name) throws IOException
  {
    return m_streams.getJavaInputStream(name);
  }

  public String getVTSName()
  {
    return m_vts;
  }

  public String getXLSName()
  {
    return m_xls;
  }

  public String getROPName()
  {
    return m_rop;
  }

  public String getGUIDName()
  {
    return m_guid;
  }

  public String getPropertiesName()
  {
    return m_properties;
  }

  public InputStream getVTS() throws IOException
  {
    return m_vts==null ? null: m_streams.getJavaInputStream(m_vts);
  }

  public InputStream getXLS() throws IOException
  {
    return m_xls==null ? null: m_streams.getJavaInputStream(m_xls);
  }

  public InputStream getROP() throws IOException
  {
    return m_rop==null ? null: m_streams.getJavaInputStream(m_rop);
  }

  public InputStream getGUID() throws IOException
  {
    return m_guid==null ? null: m_streams.getJavaInputStream(m_guid);
  }
  public InputStream getProperties() throws IOException
  {
    return m_properties==null ? null: m_streams.getJavaInputStream(m_properties);
  }

  private void read(InputStream stream)
  {
    logger.fine("Enter VtfFile.read()");

    try
    {
      // Created before extraction because getExecutableContents sets the working file on this
      // model's book.
      BookModel model = new BookModelImpl();

      // read vtf zip file and create stream collection.
      this.init(stream);

      // support connections property file.
      ReadParams params = new ReadParams();
      // Must run before the book read, since the properties travel inside params.
      loadProperties(params);

      byte[] bytes = getExecutableContents(model);
      // Neither a .vts nor an .xls entry: the exception is caught below and only logged.
      if(bytes==null)
      {
        logger.warning("No template file");
        throw new FileNotFoundException();
      }

      ((BookModelImpl)model.getBookModelImpl()).read(
              new ByteArrayInputStream(bytes),
              ((BookImpl)model.getBook()).getWorkingFile(),
               params);

      // The override log is only written out at fine level.
      String overrideLog[] = MergeProperties.doConnectionsOverride( model.getBook());
      if(logger.isFine()){
        if (overrideLog == null) {
          logger.fine("Connections Override log is null.");
        } else if (overrideLog.length == 0) {
          logger.fine("Connections Override log is empty.");
        } else {
          for (int i = 0; i < overrideLog.length; i++) {
            logger.fine(overrideLog[i]);
          }
        }
      }



      // Set only after a successful read; any earlier failure leaves it null.
      m_vtsDocument = model.getBook().getDocument();
      // If there is a rop file, use its information to add parameter attributes for validation.
      updateParametersFromROP( model.getBook().getReportParameterCollection());
    }
    catch (Throwable t)
    {
      // Failures are not rethrown, and fields set before the failure keep their values.
      logger.logException(t);
    }
    finally
    {
      logger.fine("Exit VtfFile.read()");
    }
  }

  /**
   * Update ReportParameterCollection with information from ROP file.
   */
  private void updateParametersFromROP( ReportParameterCollection paraCol)
  {
    try{
      // A single try wraps the loop, so an exception on one parameter leaves the remaining ones
      // unchanged.
      ReportParameter paras[] = paraCol.get();
      ROPFile ropFile = new ROPFile( getROP());
      for(int i=0; i<paras.length; i++){
        ReportParameter para = paras[i];
        // Parameters with no ROP entry keep their attributes from the template.
        ROPParameter ropPara = ropFile.findParameter( para.getName());
        // not every parameter define in VTS (file) is defined in ROP (external file).
        if( ropPara != null){
          // Struct and table parameters are matched component by component, by name, inside the
          // ROP parameter; other types are matched directly.
          if( para.getType() == ReportParameter.EType.EStruct){ // update each struct component.
            int count = para.getStructCount();
            for( int j=0; j<count; j++){
              ReportParameter comp = para.getStructParameter(j);
              updateParameterFromROP( comp, ropPara.findParameter( comp.getName()));
            }
          }
          else if( para.getType() == ReportParameter.EType.ETable){ // update each table component.
            int count = para.getTableColumnCount();
            for( int j=0; j<count; j++){
              ReportParameter comp = para.getTableParameter(j);
              updateParameterFromROP( comp, ropPara.findParameter( comp.getName()));
            }
          }
          else{
            updateParameterFromROP( para, ropPara);
          }
        }
      }
    }
    catch( Throwable x)
    {
      logger.logException( x);
    }
  }

  private void updateParameterFromROP( ReportParameter para, ROPParameter ropPara)
          throws F1Exception
  {
    // A required ROP parameter disallows both null and blank; for example, required=true gives
    // allowNull=false and allowBlank=false.
    if( ropPara != null){
      // update ReportParameter attributes with values from ROP file.
      para.setAllowNullValue( !ropPara.isRequired());
      para.setAllowBlankValue( !ropPara.isRequired());
      boolean newHideValue = ropPara.isHidden();

      para.setHidden(newHideValue);

      // setPassword exactly opposite of setEcho
      para.setPassword( ! ropPara.isEcho());
    }
  }

  /**
   * No .properties entry leaves readParams untouched.
   */
  private void loadProperties(ReadParams readParams) throws IOException
  {
    InputStream in = getProperties();
    if(in!=null){
      Properties properties = new Properties();
      properties.load(in);
      readParams.setDataPipesOverrideProperties(properties);
      logger.fine("Reading VTF properties: "+getPropertiesName());
    }
  }

  /**
   * Prefer primary VTS file unless not present then use secondary XLS
   * file.
   */
  private byte[] getExecutableContents( BookModel model) throws IOException
  {
    InputStream in = null; // use this to determine that either VTS or XLS is found.
    BookImpl book =(BookImpl)(model).getBook();

    // VTS before XLS
    for( int i=0; i<2; i++)
    {
      boolean isvts=(i==0) ? true : false;

      in= isvts?getVTS():getXLS();
      if(in!=null)
      {
        String fileName;
        fileName = isvts? getVTSName(): getXLSName();
        logger.fine("trying to extract: '"+fileName+"' from "+toString());
        // Points the book's working file at the chosen entry inside the zip stream collection.
        book.setWorkingFile( ARL.getStreamCollectionARL(
              getStreamCollection(),ARL.getARL(fileName)));
        logger.fine("working file: "+book.getWorkingFile().toString());
        if(isvts){
          logger.fine("Extracted vts file: "+fileName);}
        else
        {
          logger.fine("Extracted xls file: "+fileName);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        inputStreamToOutputStream(in, baos);
        return baos.toByteArray();
      }

    }
    return null;
  }

  private void inputStreamToOutputStream(InputStream in, OutputStream out)
      throws IOException
  {
    // Copies in 16 KB chunks until read returns -1, then flushes; the input stream is left open.
    byte[] buffer = new byte[16 * 1024]; // 16K buffer size should be enough
    int byteCount = in.read(buffer);
    while (byteCount != -1)
    {
      out.write(buffer, 0, byteCount);
      byteCount = in.read(buffer);
    }
    out.flush();
  }

  /**
   * Package-private; null when read failed before the document was stored.
   */
  Document getVTSDocument()
  {
    return m_vtsDocument;
  }

}
