/*
 * Rebuilds a book's data objects while a binary spreadsheet file is loaded, one record at a time.
 * read dispatches each data record id to a private method that decodes the record's fields in
 * their stored order and attaches the result to the book: ODA parameters and their input and
 * output bindings, data ranges, data queries, indexes, calculated fields, sort and group models,
 * and cached data. Ids it does not handle go to the nested query-definition reader. Sort and group
 * records share the three current-model fields, so they must come in order: a grouping model
 * before its group records, each group or sorting model before its sort records, and a sorting
 * model before the index that takes it. onBookFinished runs after all records to load caches and
 * finish the query and source collections.
 */
package com.f1j.data;

import com.obvivio.data.design.InputParameter;
import com.obvivio.data.oda.OdaParam;
import com.obvivio.data.oda1.Oda1Param;
import com.obvivio.data.oda1.Oda1ParamImpl;
import com.obvivio.data.oda1.Oda1ParameterImpl;
import com.obvivio.data.oda3.Oda3ParamImpl;
import com.obvivio.util.DataType;
import com.obvivio.util.Debug;
import com.obvivio.util.NativeDataType;
import com.obvivio.util.OrderedProperties;
import com.obvivio.util.PropertiesHelper;
import com.obvivio.util.UnmodifiableNameValue;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.RSML;
import com.f1j.data.query.AbstractOdaDataSet;
import com.f1j.data.query.CacheReader;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.ESortType;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoImpl;
import com.f1j.data.query.IndexImpl;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.Oda3DataSet;
import com.f1j.data.query.Oda3ParameterImpl;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.query.OdaParameter;
import com.f1j.data.query.QueryInputLiteralImpl;
import com.f1j.data.query.QueryInputRPImpl;
import com.f1j.data.query.QueryOutputDefNameImpl;
import com.f1j.data.query.QueryOutputRPImpl;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.query.SortingModelInfoImpl;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifRecords;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DefinedName;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentRole;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.ss.report.ResultSetModel;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BifReader implements com.f1j.ss.BifReader.SubReader, BifRecords, com.f1j.io.Constants
{

   /**
    * Creates the query-definition sub-reader on the same BifBookReader, so both decode from one
    * stream position, and wraps it in SubReaders so that read can pass on any record id it does
    * not handle.
    */
   public BifReader(BookImpl book, BifBookReader reader, int bifVersion)
   {
      m_book = book;
      m_reader = reader;
      m_bifVersion = bifVersion;
      m_queryDefReader = new com.f1j.impl.data.jdbc.querydef.BifReader(m_reader);

      com.f1j.ss.BifReader.SubReader[] readers = new com.f1j.ss.BifReader.SubReader[] {m_queryDefReader};
      m_subReaders = new com.f1j.ss.BifReader.SubReaders(readers);
   }


   public com.f1j.impl.data.jdbc.querydef.BifReader getQueryDefReader()
   {
      return m_queryDefReader;
   }



   public BifBookReader getReader()
   {
      return m_reader;
   }


   protected BookImpl getBook()
   {
      return m_book;
   }

   /**
    * Files whose BIF version is below 8 get false at once, with no bytes consumed. Otherwise a
    * known id is decoded here and reports true, while any other id is passed to the sub-readers,
    * whose answer is returned.
    */
   public boolean read(int recId) throws Exception
   {
      // Only the data range cases use the sheet; it is the sheet the reader is positioned on when
      // the record arrives.
      SheetImpl sheet = getReader().getSheet();
         
      boolean read = true;

      if (m_bifVersion < 8)
         return false;

      switch (recId)
      {
         case 61873: // report parameter definition, ODA1.0
            readOda1Parameter();
            break;         
         case 61874:
            readQueryParamOutputDefinedName();
            break;         
         case 61875:
            readQueryParamInputLiteral();
            break;         
         case 61876:
            readQueryParamOutputReportParam();
            break;
         case 61877:
            readQueryParamInputReportParam();
            break;
         case 61878: // report parameter definition, ODA3.0
            readOda3Parameter();
            break;         
         case 61881:
            readIndex();
            break;
         case 63430:
            readCalculatedField();
            break;
         case 63438:
            readDataCache();
            break;
         case 63444:
            readSortInfo();
            break;
         case 63445:
            readSortingModelInfo();
            break;
         case 63446:
            readGroupInfo();
            break;
         case 63447:
            readGroupingModelInfo();
            break;
         case 63449:
            ResultSetModel.readGroupIndices(m_reader);
            break;
         case 63452:
            // Record ids 63452 and 63479 share one decoder and differ only in the data range type
            // passed to the factory; type 0 also raises deprecated data flag 2.
            readDataRange(1, sheet);
            break;
         case 63478:
            readDataRangeXslt(sheet);
            break;
         case 63479:
            readDataRange(0, sheet);
            break;
         case 63481:
            readDataQuery();
            break;
         default:
            read = m_subReaders.read(recId);
            break;
      }

      return read;
   }

   /**
    * Loads saved query caches only when the open callback asks to use the existing cache and the
    * document is opened as executable. Queries refreshed only at view time are skipped. The first
    * failing cache read stops the loop and is rethrown as an F1Exception, so finishRead is not
    * reached in that case.
    */
   public void onBookFinished() throws F1Exception
   {
      if (DocumentHelper.useExistingCache(m_reader.getDocumentOpenCallback()) && 
          m_reader.getDocumentRole() == DocumentRole.EXECUTABLE)
      {
         java.util.Iterator i = getBook().getDataQueryMasterCollection().iterator();
         while(i.hasNext())
         {
            DataQueryImpl dq = (DataQueryImpl)i.next();
            
            if(!dq.onlyRefreshedAtViewTime())
            {
               try
               {
                  dq.readCache(m_reader);
               }
               catch(Exception ex)
               {
                  throw new F1Exception(ex);
               }
            }
         }
      }
      
      // The collections are finished after every cache has been read; the source collection is
      // told whether the document is an instance and whether existing caches are to be used.
      getBook().getDataQueryMasterCollection().finishRead();
      getBook().getDataSourceCollectionImpl().finishRead(DocumentHelper.isInstance(getBook().getDocument()));
      getBook().getDataSourceCollectionImpl().setUseExistingCache(DocumentHelper.useExistingCache(getReader().getDocumentOpenCallback()));
   }

   /**
    * The pending sorting model is applied as the grouping model's detail sort each time this is
    * called. When no grouping model record has been read, the result is null.
    */
   public GroupingModelInfo getGroupingModelInfo()
   {
      if (m_currentGroupingModelInfo != null && m_currentSortingModelInfo != null)
         m_currentGroupingModelInfo.applyDetailSortingModelInfo(m_currentSortingModelInfo);

      return m_currentGroupingModelInfo;
   }

   public BifBookReader getBifBookReader()
   {
      return m_reader;
   }

   /////////////////////////////////////////////////////////////////
   //  private methods
   /////////////////////////////////////////////////////////////////

   private void readOda3Parameter() throws Exception
   {
      // Fields are read in the fixed record order whether or not the data set exists, so the
      // stream stays aligned. Bit 0 of the flags means optional here: flags 0 gives isRequired
      // true. This is the reverse of readOda1ParamDef, where bit 0 set means required.
      int flags = m_reader.getInt();
      boolean isRequired = ((flags & 0x1) == 0);
      String dataSetName = m_reader.getString();
      short position = m_reader.getShort();
      String name = m_reader.getString();
      OdaParam.Mode mode = OdaParam.Mode.getModeFromInt(m_reader.getByte());
      int nativeType = m_reader.getInt();
      String nativeTypeName = m_reader.getString();
      int maxLength = m_reader.getInt();
      int precision = m_reader.getInt();
      OdaParam.Nullable isNullable = OdaParam.Nullable.getNullableFromInt(m_reader.getByte());
      OrderedProperties props = new OrderedProperties();
      PropertiesHelper.readProperties(m_reader, props);

      // A parameter that names a data set not yet in the master collection is dropped without
      // error.
      Oda3DataSet dataSet = (Oda3DataSet) m_book.getDataQueryMasterCollection().find(dataSetName);
      if (dataSet != null)
      {
         dataSet.addParameter(new Oda3ParameterImpl(new Oda3ParamImpl(
                                                    position, name, mode, nativeType, nativeTypeName, maxLength, precision, isNullable),
                                                    props, null, null, isRequired));
      }
   }

   private void readOda1Parameter() throws Exception
   {
      // Reads the outer flags, data set name and mode, then decodes the full parameter definition
      // with readOda1ParamDef within the branch where the data set was found.
      int flags = m_reader.getInt();
      boolean isRequired = ((flags & 0x1) == 0);
      String dataSetName = m_reader.getString();
      OdaParam.Mode mode = OdaParam.Mode.getModeFromInt(m_reader.getByte());

      OdaDataSet dataSet = (OdaDataSet) m_book.getDataQueryMasterCollection().find(dataSetName);
      if (dataSet != null)
      {
         dataSet.addParameter(new Oda1ParameterImpl(readOda1ParamDef(mode), null, null, isRequired));
      }
   }

   /**
    * Decodes one ODA 1 parameter definition into a builder. The flag bits are 0x1 required, 0x2
    * password, 0x4 hidden and 0x8 dynamic value list, so flags 0x5 gives a required, hidden
    * parameter. The data type comes from an SQL type code plus a type name, while the ad hoc
    * column type is built with an empty name. A trailing int greater than zero means one nested
    * definition follows; it is read by recursion with the same mode and added as a sub-parameter.
    */
   private Oda1Param readOda1ParamDef(OdaParam.Mode mode) throws Exception
   {
      int flags = m_reader.getInt();
      String name = m_reader.getString();
      Oda1ParamImpl.Builder builder = new Oda1ParamImpl.Builder(name, mode);
      builder.setRequired((flags & 0x1) > 0);
      builder.setPassword((flags & 0x2) > 0);
      builder.setHidden((flags & 0x4) > 0);
      builder.setDynamicValueList((flags & 0x8) > 0);
      builder.setType(DataType.getDataTypeFromSQLType(m_reader.getInt(), m_reader.getString()));
      builder.setNullable(OdaParam.Nullable.getNullableFromInt(m_reader.getByte()) == OdaParam.Nullable.NULLABLE);
      builder.setOdaAdhocQueryColumnName(m_reader.getString());
      builder.setOdaAdhocQueryColumnType(DataType.getDataTypeFromSQLType(m_reader.getInt(), ""));
      builder.setDisplayName(m_reader.getString());
      builder.setDescription(m_reader.getString());
      builder.setGroup(m_reader.getString());
      builder.setDefaultValue(m_reader.getString());
      builder.setOdaDynamicValueListDataSet(m_reader.getString());
      builder.setOdaDynamicValueListSQL(m_reader.getString());
      // Static values are stored as display name and value pairs; a count of zero or less reads no
      // pairs and leaves the builder's static values unset.
      int staticValueCount = m_reader.getInt();
      if (staticValueCount > 0)
      {
         List values = new ArrayList<>();
         for (int i = 0; i < staticValueCount; ++i)
         {
            String staticValueDisplayName = m_reader.getString();
            String staticValue = m_reader.getString();
            values.add(new UnmodifiableNameValue(staticValueDisplayName, staticValue));
         }
         builder.setStaticValues(values);
      }
      builder.setControlType(InputParameter.ControlType.get(m_reader.getString()));
      String nativeTypeName = m_reader.getString();
      // Native type length and format are present only when the native type name is non-empty, so
      // an empty name must skip both reads.
      if (nativeTypeName.length() > 0)
      {
         int nativeTypeLength = m_reader.getInt();
         String nativeTypeFormat = m_reader.getString();
         builder.setNativeDataType(new NativeDataType(nativeTypeName, nativeTypeLength, nativeTypeFormat));
      }
      if (m_reader.getInt() > 0)
      {
         Oda1Param odaParameterData = readOda1ParamDef(mode);
         builder.addSubParameter(odaParameterData);
      }
      return builder.buildOdaParameterData();
   }

   /**
    * Binds a report parameter as the input of a data set parameter. If the data set, the parameter
    * or the report parameter is not found, the record is consumed and nothing changes, so report
    * parameters and data set parameters must already be loaded when this record arrives.
    */
   private void readQueryParamInputReportParam() throws Exception
   {
      m_reader.getInt(); // flags
      String dataSetName = m_reader.getString();
      String paramName = m_reader.getString();
      String rpName = m_reader.getString();


      AbstractOdaDataSet dataSet = (AbstractOdaDataSet)m_book.getDataQueryMasterCollection().find(dataSetName);
      if (dataSet != null)
      {
         OdaParameter param = dataSet.findParameter(paramName);
         if (param != null)
         {
            ReportParameter rp = m_book.getReportParameterCollection(false).findParameter(rpName);
            if (rp != null)
            {
               QueryInputRPImpl rpImpl = new QueryInputRPImpl(ReportParameterImpl.fromAPI(rp));
               rp.addQueryAssociation(dataSet); // this establishes the link back from the ReportParameter to the AbstractOdaDataSet
               param.setInput(rpImpl);
            }
         }
      }
   }

   /**
    * The literal is built from the stored value and a type code narrowed to short before any
    * lookup. The instanceof test means a missing query or one that is not an ODA data set simply
    * leaves the literal unused.
    */
   private void readQueryParamInputLiteral() throws Exception
   {
      m_reader.getInt(); // flags
      String dataSetName = m_reader.getString();
      String paramName = m_reader.getString();
      int paramType = m_reader.getInt();
      String value = m_reader.getString();
      QueryInputLiteralImpl literal = new QueryInputLiteralImpl(m_book.getGroup(), value, ReportParameter.EType.getType((short)paramType));

      DataQuery query = m_book.getDataQueryMasterCollection().find(dataSetName);
      if (query instanceof AbstractOdaDataSet)
      {
         OdaParameter param = ((AbstractOdaDataSet)query).findParameter(paramName);
         if (param != null)
            param.setInput(literal);
      }
   }

   /**
    * Mirrors readQueryParamInputReportParam but sets the report parameter as the parameter's
    * output. It also records the data set on the report parameter and is silently skipped when any
    * lookup fails.
    */
   private void readQueryParamOutputReportParam() throws Exception
   {
      m_reader.getInt(); // flags
      String dataSetName = m_reader.getString();
      String paramName = m_reader.getString();
      String rpName = m_reader.getString();


      AbstractOdaDataSet dataSet = (AbstractOdaDataSet)m_book.getDataQueryMasterCollection().find(dataSetName);
      if (dataSet != null)
      {
         OdaParameter param = dataSet.findParameter(paramName);
         if (param != null)
         {
            ReportParameter rp = m_book.getReportParameterCollection(false).findParameter(rpName);
            if (rp != null)
            {
               QueryOutputRPImpl rpImpl = new QueryOutputRPImpl(ReportParameterImpl.fromAPI(rp));
               rp.addQueryAssociation(dataSet); // this establishes the link back from the ReportParameter to the AbstractOdaDataSet
               param.setOutput(rpImpl);
            }
         }
      }
   }

   /**
    * Makes a named range in the book the output target of a data set parameter, storing the range
    * name together with the book.
    */
   private void readQueryParamOutputDefinedName() throws Exception
   {
      m_reader.getInt(); // flags
      String dataSetName = m_reader.getString();
      String paramName = m_reader.getString();
      String rangeName = m_reader.getString();


      AbstractOdaDataSet dataSet = (AbstractOdaDataSet)m_book.getDataQueryMasterCollection().find(dataSetName);
      if (dataSet != null)
      {
         OdaParameter param = dataSet.findParameter(paramName);
         if (param != null)
         {
            QueryOutputDefNameImpl qodn = new QueryOutputDefNameImpl(rangeName, m_book);
            param.setOutput(qodn);
         }
      }
   }

   /**
    * Data range records are refused when the document is being designed; loading then stops with
    * an unsupported-features error.
    */
   private void checkIsDesigning(Document document) throws InvalidFileException
   {
      if (DocumentHelper.isDesigning(document))
         throw new InvalidFileException(InvalidFileException.eContainsUnsupportedFeatures);
   }

   /**
    * Creates a data range of the given type from the record, then skips its remaining bytes.
    * Defined names on this sheet saved with the range's numeric index as their data range name are
    * repointed to the new range's name. For example, if the collection now holds 3 names, the
    * index is 2, so a defined name on this sheet whose data range is "2" is renamed to docName.
    */
   private void readDataRange(int type, SheetImpl sheet) throws IOException, F1Exception
   {
      checkIsDesigning(sheet.getBookImpl().getDocument());
      DataRangeCollection c = sheet.getDataRangeCollection();
      DataRange doc = c.factory(this, type);
      String docName = doc.getName();

      // until we have full parse of datarange records, need to skip rest of the record
      m_reader.skip(m_reader.bytesLeft());

      // The new range is taken to be the last entry of the collection; its zero-based index is the
      // count minus one.
      int idx = c.getNames().length -1; // (index added would be zero based)
      String name = Integer.toString(idx);


      // locate sheet range name for this sheet and fix the name        
      for (int i = 0; i < m_book.getDefinedNameCount(); i++)
      {
         DefinedName n = m_book.getDefinedName(i);          
         String rangeName = n.getDataRange();
         if (sheet == n.m_sheet && name.equals(rangeName))
            n.setDataRange(docName);
      }

      if (type == 0)
      {
         m_reader.setDeprecatedDataFlag(2);
      }
   }

   /**
    * Flag bit 0 clear means the stored text is a document path, otherwise inline document XML. Bit
    * 0x10 marks an Excel schema, setting source type 3. Bit 0x20 stores the text as a
    * length-prefixed UTF-8 byte block instead of a reader string. The text is read even when no
    * range of that name exists, and the rest of the record is then skipped.
    */
   private void readDataRangeXslt(SheetImpl sheet) throws InvalidFileException, IOException
   {
      checkIsDesigning(sheet.getBookImpl().getDocument());
      short flags = m_reader.getShort();
      boolean isDocumentPath = (flags & 1) == 0;
      boolean isExcelSchema = (flags & 0x10) != 0;
      boolean isRecord60Format = (flags & 0x20) != 0;
      String docName = m_reader.readString();
      String docXml;
      if (!isRecord60Format)
      {
         docXml = m_reader.readString();
      }
      else
      {
         int length = m_reader.getInt();
         byte[] chars = readByteArray(length);
         docXml = new String(chars, "UTF-8");
      }

      DataRange dr = sheet.getDataRangeCollection().find(docName);
      if (dr != null)
      {
         XSLTDocument xslt = dr.getXSLTDocument();
         if (isDocumentPath)
            xslt.setDocumentPath(docXml);
         else
            xslt.setDocument(docXml);
         if (isExcelSchema)
            xslt.setSourceType((short) 3);
      }
      
      // until we have full parse of datarange records, need to skip rest of the record
      m_reader.skip(m_reader.bytesLeft());
   }

   /**
    * Constructing the grouping model reader clears the current group and sorting model, so later
    * sort records belong to this new model.
    */
   private void readGroupingModelInfo() throws InvalidFileException, IOException
   {
      m_currentGroupingModelInfo = new GroupingModelInfoReader();
      m_currentGroupingModelInfo.read();
   }

   /**
    * A group record with no grouping model before it makes the file corrupt. Creating the group
    * clears the current sorting model, so the next sort record is routed to this group.
    */
   private void readGroupInfo() throws InvalidFileException, IOException
   {
      if (m_currentGroupingModelInfo == null)
         BifBookReader.throwCorruptFile(); 

      m_currentGroupInfo = new GroupInfoReader();
      m_currentGroupInfo.read();
   }

   private void readSortingModelInfo() throws InvalidFileException, IOException
   {
      m_currentSortingModelInfo = new SortingModelInfoReader();
      m_currentSortingModelInfo.read();
   }

   /**
    * Exactly one of the current group or the current sorting model must be set, because the sort
    * record is attached to whichever one is present; both or neither makes the file corrupt.
    */
   private void readSortInfo() throws InvalidFileException, IOException
   {
      if ( m_currentGroupInfo == null && m_currentSortingModelInfo == null ||
           m_currentGroupInfo != null  && m_currentSortingModelInfo != null )
      {
         BifBookReader.throwCorruptFile(); 
      }

      SortInfoReader sortInfo = new SortInfoReader();
      sortInfo.read();
   }

   /**
    * The leading string is read and discarded. The next int selects the cache format: 0 and 1
    * carry no cache and return, 3 embeds the bytes in this record and the records after it, and 2
    * takes them from the reader's separate data cache stream. The chosen stream is handed to
    * CacheReader with the document's cache roots.
    */
   private void readDataCache() throws InvalidFileException, IOException
   {
      m_reader.readString();
      InputStream is;
      switch (m_reader.getInt())
      {
      case 0:
      case 1:
         return;
      
      case 3:
         // the cache data runs on across continuation records
         is = new InputStream() 
         {
            // Returns -1 when the current record has no bytes left and the next record id is not
            // 60. Otherwise the byte is masked with 0xff so stored values range from 0 to 255 and
            // never collide with -1. Any failure is rethrown as IOException, as InputStream
            // requires.
            public int read() throws IOException 
            {
               try
               {
                  if (m_reader.bytesLeft() == 0 && m_reader.peekRecord() != 60)
                     return -1;
                  return (((int)m_reader.getByte()) & 0xff);
               }
               catch (Exception e)
               {
                  assert Debug.logException(e);
                  throw new IOException(e.getMessage());
               }            
            }
         };
         break;
         
      case 2:
         is = m_reader.getDataCacheStream();
         break;

      default:
         assert false : "Unexpected data cache stream type";
         is = null;
         break;
      }
      CacheReader.readDataCache(is, ApplicationContext.getCacheInfoRoot(m_book.getDocument()), ApplicationContext.getCacheRoot(m_book.getDocument()));
   }

   /**
    * Decodes a data query and its handler settings from a fixed sequence of fields. The shared
    * flag bits are 0x8000 multi-char delimiters, 0x4000 9x-format query, 0x2000 definition set,
    * 0x100 has priority, 0x40 pre-executed, 0x20 treat consecutive delimiters as one, 0x10000 ad
    * hoc JDBC query, 0x20000 JDBC state info present, and bits 1 to 3 the handler type. Fields are
    * always read up to the source id, so the record can be skipped cleanly when the source or
    * handler is unknown.
    */
   private void readDataQuery() throws Exception
   {
      // bifs older than 12.2 may be incompatible
      if (m_reader.getF1Version() < Bif.kF1ReadVersion12_2)
         getReader().setDeprecatedDataFlag(4);

      int sharedFlags = m_reader.getInt();
      boolean multiCharDelimiters = ((sharedFlags & 0x8000) != 0);
      boolean is9xQuery = ((sharedFlags & 0x4000) != 0);            
      boolean preExecuted = ((sharedFlags & 0x40) != 0);
      boolean definitionSet = ((sharedFlags & 0x2000) != 0);
      // The refresh index is a single byte; 0xFF is mapped to -1 when it is applied.
      int refreshIndex = m_reader.get();
      m_reader.getInt();
      short codePage = m_reader.getShort();
      int startRow = m_reader.getInt();
      // A start row of 0 or less is raised to 1.
      if (startRow < 1)
         startRow = 1;

      // Files before version 11 carry no row limit, so -1 is passed on as the line limit.
      int numRows = -1;         
      if (m_reader.getF1Version() >= Bif.kF1ReadVersion11)
      {
         numRows = m_reader.getInt();
      }

      char txtQualifier = 0;
      String delimiters;
      // Without the multi-char flag the delimiter is a single character stored as a short, and the
      // text qualifier stays 0.
      if (!multiCharDelimiters)
      {
         StringBuffer sb = new StringBuffer(1);
         sb.append((char)m_reader.getShort());
         delimiters = sb.toString();
      }
      else
      {
         txtQualifier = (char)m_reader.getShort();
         delimiters = m_reader.readString();
      }

      // fixed-position text data positions
      int numDataPositions = m_reader.getInt();
      // Positions are always present in the record, even for handlers that ignore them, so they
      // must be read to keep later fields aligned.
      int[] dataPositions = readIntArray(numDataPositions);

      // column meta properties
      int[] columnDataFormat = new int[0];
      String[] columnName = new String[0];
      // Column formats and names are stored only with the multi-char flag. Otherwise both stay
      // empty.
      if (multiCharDelimiters)
      {
         int numColumnDataFormat = m_reader.getInt();
         columnDataFormat = readIntArray(numColumnDataFormat);

         int numColumnNames = m_reader.getInt();
         columnName = readStringArray(numColumnNames);
      }

      // starting 12.0 queries carry a name index, before that the query name itself
      NameSpace.Name extName = (m_reader.getF1Version() >= Bif.kF1ReadVersion12) ? m_book.getDataQueryNameSpace().get(m_reader.getInt()) : null;
      String name = (m_reader.getF1Version() >= Bif.kF1ReadVersion12) ? null : m_reader.readString();
      // a redundant saved query name precedes the grant expression, eat that here
      String grantExpr = null;
      if (m_reader.getF1Version() >= Bif.kF1ReadVersion12)
      {
         m_reader.readString();
         grantExpr = m_reader.readString();
      }

      // The source id is trimmed before it is looked up in the data source collection.
      String sid = m_reader.readString();
      sid = sid.trim();

      short priority = -1;
      if (is9xQuery)
         priority = m_reader.getShort();
      
      // For example, sharedFlags 0x0108 gives handler type (0x8 & 0xe) >> 1 = 4, positional text,
      // and also sets the has-priority bit.
      int handlerType = (sharedFlags & 0x000e) >> 1;
      boolean treatConsicutiveDelimitersAsOne = (sharedFlags & 0x0020) != 0;
      
      SourceImpl sourceImpl = getBook().getDataSourceCollectionImpl().find(sid);
      if (sourceImpl == null || !(Handler.isValidType(handlerType))) // unknown source or invalid handler
      {
         m_reader.skip(m_reader.bytesLeft());
         return;
      }

      DataQueryImpl dq = null; 
      
      try
      {
         // A namespace reference creates the query in the master collection; an old-style name
         // creates it in the source's own query collection.
         dq = (extName != null) ?
              (DataQueryImpl)m_book.getDataQueryMasterCollection().factory(sourceImpl, extName) :
              (DataQueryImpl)sourceImpl.getDataQueryCollection().factory(name);
         
         if (extName != null && m_book.hasReportFunctionsGroup())
         {
            m_book.getMatrixGroupImpl().invalidateResultSets();
         }
      }
      catch (F1Exception ex)
      {
         // query and source names collide, generate a non dup name
         if (ex.getError() == 57)
         {
            name = sourceImpl.createQueryName(name);
            name = getBook().getDataQueryMasterCollection().getNonDuplicateName(name, null);
            dq = (DataQueryImpl)sourceImpl.getDataQueryCollection().factory(name);
         }
         // the name is not valid, generate a non dup name
         else if (ex.getType() == InvalidNameException.eDataSetNameInvalid) 
         {
            boolean isNameReference = (extName != null);
            name = isNameReference ? extName.getName().trim() : sourceImpl.createQueryName(name.trim());
            name = getBook().getDataQueryMasterCollection().getNonDuplicateName(name, null);
            dq = (DataQueryImpl)sourceImpl.getDataQueryCollection().factory(name);
            if (isNameReference)
               extName.set(name, m_reader);
         }
         else
            throw ex;
      }

      // Priority is applied only when bit 0x100 is set, and values outside 1 to 1000 become 500.
      // For example 0 or 1500 become 500 and 250 stays. A non-9x query keeps -1 here and so always
      // gets 500 when the bit is set.
      boolean hasPriority = (sharedFlags & 0x0100) > 0;
      if (hasPriority)
      {
         // priority can be between 1 & 1000, otherwise use 500
         if (priority < 1 || priority > 1000)
            priority = 500;
         dq.setPriority(priority);
      }
      dq.setViewTimeDirect(preExecuted);

      dq.setRefreshIndex(refreshIndex == 0xFF ? -1 : refreshIndex);
      // Files before version 12 have no grant expression, so the lookup gets null.
      GrantExpressionImpl gei = getBook().getDataSourceCollectionImpl().getDataCache().getGrantExpressions().find(grantExpr);
      if (gei != null)
         dq.setGrantExpression(gei.getShareableName());

      // The handler type must be set before getDataHandler is used, since the casts below depend
      // on the handler it creates.
      dq.setDataHandlerTypeImpl(handlerType);
      dq.getDataHandler().setCodePage(codePage);
      dq.setIs9xQueryOrLater(is9xQuery);
            
      // Only handler types 2, 4 and 5 receive settings from this record. The RSML handler takes
      // the delimiters string as its file path.
      switch (handlerType)
      {
         case 2: // delimited text
         {
            DelimitedText dh = (DelimitedText)dq.getDataHandler();
            dh.setDelimiters(delimiters);
            dh.setStartRow(startRow);
            dh.setLineLimit(numRows);
            dh.setTreatConsecutiveDelimitersAsOne(treatConsicutiveDelimitersAsOne);
            dh.setTextQualifier(txtQualifier);
            // Column names and formats are non-empty only when the multi-char flag was set, so
            // older delimited and positional queries keep their handler defaults.
            for (int i = 0; i < columnName.length; i++)
               dh.setColumnName(i, columnName[i]);
            for (int i = 0; i < columnDataFormat.length; i++)
               dh.setColumnDataFormat(i, columnDataFormat[i]);
            // File queries resynchronise their column mapper after the handler's columns have been
            // changed.
            if(dq instanceof FileQuery)
               ((FileQuery)dq).syncMapperWithHandler();
            break;
         }
         case 4: // positional text
         {
            PositionalText dh = (PositionalText)dq.getDataHandler();
            dh.setDataPositions(dataPositions);
            dh.setStartRow(startRow);
            dh.setLineLimit(numRows);
            for (int i = 0; i < columnName.length; i++)
               dh.setColumnName(i, columnName[i]);
            for (int i = 0; i < columnDataFormat.length; i++)
               dh.setColumnDataFormat(i, columnDataFormat[i]);
            if(dq instanceof FileQuery)
               ((FileQuery)dq).syncMapperWithHandler();
            break;
         }
         case 5: // RSML
         {
            ((RSML)dq.getDataHandler()).setFilePath(delimiters);
            break;
         }
      }

      // Non-9x queries carry JDBC settings only for source type 0: a fetch size, the SQL text and
      // optionally state info. 9x queries decode the rest of their definition through the query's
      // own read method, given this reader and the flags.
      if (!is9xQuery) 
      {
         switch (sourceImpl.getType())
         {
            case 0: // JDBC
               boolean isAdhocQuery = (sharedFlags & 0x010000) != 0;
               short fetchSize = m_reader.getShort();
               String query = m_reader.readString();
               JdbcQuery jdbc = (JdbcQuery)dq;
               jdbc.setFetchSize(fetchSize);
               jdbc.setQuery(query, isAdhocQuery, false, false);
               if ((sharedFlags & 0x20000) != 0)
                  jdbc.readStateInfo(m_reader);
               jdbc.initGroupingModelInfoModifier();
               break;
            default:
               break;
         }
      }
      else
      {
         dq.read(this, definitionSet, sharedFlags);
      }

      // Any bytes not consumed above are skipped, so the next record starts at the right position.
      m_reader.skip(m_reader.bytesLeft());
   }

   /**
    * Adds a named index to the query and gives it the pending sorting model, if one was read
    * before this record. The pending model is then cleared so it cannot reach a later index or the
    * grouping model.
    */
   private void readIndex() throws Exception
   {     
      m_reader.getInt(); // flags
		String indexName = m_reader.readString();
		String queryName = m_reader.readString();
		DataQueryImpl dataQuery = (DataQueryImpl)m_book.getDataQueryMasterCollection().find(queryName);
  
      IndexImpl index = IndexImpl.fromAPI(dataQuery.addIndex(indexName));
		if (m_currentSortingModelInfo != null)
			index.getSortingModelInfo().add(m_currentSortingModelInfo);
      m_currentSortingModelInfo = null;      
   }

    /**
     * Reads the field name, a query namespace index and the expression, then adds the calculated
     * field to that query using the book group's locale info. For files saved by versions 12 and
     * 12.1 only, the query is then marked modified and its cache cleared.
     */
    public static void readCalculatedField(BifBookReader reader, BookImpl book) throws Exception
    {
        String name = reader.readString();
        NameSpace.Name n = book.getDataQueryNameSpace().get(reader.getInt());
	    DataQueryImpl dq = book.getDataQueryMasterCollection().find(n);
	    
        BasicLocaleInfo info = book.getGroup().getBasicLocaleInfo(1073741824);
        String expr = reader.readString();
        dq.getCalculatedFields().addField(name, expr, info);        

        // files from these versions need the query's data cache cleared after adding calculated fields
        if ( reader.getF1Version() == Bif.kF1ReadVersion12 ||
             reader.getF1Version() == Bif.kF1ReadVersion12_1 )
        {
           dq.setModifiedAndClearCache(false);        
        }
    }
   
    private void readCalculatedField() throws Exception
    {
        readCalculatedField(m_reader, m_book);
    }

   /**
    * Capacity starts at min(count, 1024) and doubles when full, with the size computed in long and
    * capped at count, so a damaged count cannot force a huge allocation before data is read. For
    * count 3000 the size goes 1024, 2048, 3000. A negative count makes the file corrupt; 0 returns
    * an empty array.
    */
   private int[] readIntArray(int count) throws InvalidFileException, IOException
   {
      if (count < 0)
         BifBookReader.throwCorruptFile();
      int[] values = new int[Math.min(count, 1024)];
      for (int i = 0; i < count; i++)
      {
         if (i == values.length)
            values = Arrays.copyOf(values, (int)Math.min(count, 2L * i));
         values[i] = m_reader.getInt();
      }
      return values;
   }

   /**
    * Uses the same growth rule as readIntArray, with reader strings as elements.
    */
   private String[] readStringArray(int count) throws InvalidFileException, IOException
   {
      if (count < 0)
         BifBookReader.throwCorruptFile();
      String[] values = new String[Math.min(count, 1024)];
      for (int i = 0; i < count; i++)
      {
         if (i == values.length)
            values = Arrays.copyOf(values, (int)Math.min(count, 2L * i));
         values[i] = m_reader.readString();
      }
      return values;
   }

   /**
    * Starts with a buffer of at most 8192 bytes and, on each pass, fills all of its free space
    * before growing it. For length 20000: 8192 bytes are read, the buffer grows to 16384, 8192
    * more are read, it grows to 20000, and the last 3616 are read.
    */
   private byte[] readByteArray(int length) throws InvalidFileException, IOException
   {
      if (length < 0)
         BifBookReader.throwCorruptFile();
      byte[] bytes = new byte[Math.min(length, 8192)];
      int read = 0;
      while (read < length)
      {
         if (read == bytes.length)
            bytes = Arrays.copyOf(bytes, (int)Math.min(length, 2L * read));
         int n = bytes.length - read;
         m_reader.get(bytes, read, n);
         read += n;
      }
      return bytes;
   }

   /////////////////////////////////////////////////////////////////
   //  Inner classes
   /////////////////////////////////////////////////////////////////

   private class GroupInfoReader extends GroupingModelInfoImpl.GroupInfoImpl
   {
      /**
       * Holds a name error raised in setSortInfo, which cannot throw it directly; SortInfoReader
       * checks it and rethrows it as InvalidFileException.
       */
      private Exception m_exception;

      private GroupInfoReader()
      {
         m_currentSortingModelInfo = null;
      }

      public void read() throws InvalidFileException, IOException
      {
         m_reader.getWord(); // flags

         setName(m_reader.readString());

         setKeyName(m_reader.readString());
      }

      /**
       * A group is added to the current grouping model only when its sort info arrives, so a group
       * record with no following sort record never joins the model.
       */
      public void setSortInfo(SortingModelInfo.SortInfo sortInfo)
      {
         super.setSortInfo(sortInfo);
      
         try
         {
            m_currentGroupingModelInfo.add(this);
         }
         catch (com.f1j.util.InvalidNameException e)
         {
            assert com.f1j.util.Debug.dumpDebugInfo(e, "Invalid group name."); // should never happen
            m_exception = e;            
         }
      }
   }

   /**
    * Starting a grouping model clears the current group and sorting model.
    */
   private class GroupingModelInfoReader extends GroupingModelInfoImpl
   {
      private GroupingModelInfoReader()
      {
         m_currentGroupInfo = null;
         m_currentSortingModelInfo = null;
      }

      public void read() throws InvalidFileException, IOException
      {
         m_reader.getWord(); // flags
      }
   }

   /**
    * Creating a sorting model clears the current group, so sort records go to this model.
    */
   private class SortingModelInfoReader extends SortingModelInfoImpl
   {
      private SortingModelInfoReader()
      {
         m_currentGroupInfo = null;
      }

      public void read() throws InvalidFileException, IOException
      {
         m_reader.getWord(); // flags
      }

      /**
       * Copying is not supported for this reader model; both copy operations throw
       * UnsupportedOperationException.
       */
      public Mutable newInstance(CopyInfo copyInfo)
      {
         throw new UnsupportedOperationException();
      }

      public void copy(Const object, CopyInfo copyInfo)
      {
         throw new UnsupportedOperationException();
      }

   }

   
   private class SortInfoReader extends SortingModelInfoImpl.SortInfoImpl
   {
      /**
       * After reading the key and sort type, the sort is handed to the current group, which adds
       * the group to the grouping model, or else added to the current sorting model. readSortInfo
       * has already checked that exactly one of the two is present.
       */
      public void read() throws InvalidFileException, IOException
      {
         m_reader.getWord(); // flags

         setKey(m_reader.readString());

         int sortType = m_reader.getShort();
         setSortType(ESortType.getSortType((short)sortType));         

         if (m_currentGroupInfo != null)
         {
            m_currentGroupInfo.setSortInfo(this);
            
            if (m_currentGroupInfo.m_exception != null)
               throw new InvalidFileException(m_currentGroupInfo.m_exception);
         }
         else
         {
            m_currentSortingModelInfo.add(this);
         }
      }
   }


   /////////////////////////////////////////////////////////////////
   //  Fields
   /////////////////////////////////////////////////////////////////
   private BookImpl m_book;
   private BifBookReader m_reader;
   /**
    * The grouping model currently being built; it is returned, with the pending sort applied, by
    * getGroupingModelInfo.
    */
   private GroupingModelInfoReader m_currentGroupingModelInfo;
   private GroupInfoReader m_currentGroupInfo;
   /**
    * The pending sorting model; readIndex clears it once it has been used.
    */
   private SortingModelInfoReader m_currentSortingModelInfo;
   private final com.f1j.impl.data.jdbc.querydef.BifReader m_queryDefReader;
   private com.f1j.ss.BifReader.SubReaders  m_subReaders;
   /**
    * Version passed by the caller; read ignores every record when it is below 8.
    */
   private int m_bifVersion;
}
