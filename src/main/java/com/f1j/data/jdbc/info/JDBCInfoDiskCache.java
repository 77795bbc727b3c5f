/*
 * Stores JDBC metadata as UTF-8 text files under a per-URL directory in the user's home, so the
 * abstract cache can reuse it. The metadata covers connection properties, identifier-quoting
 * rules, and the lists of catalogs, schemas, packages, tables, procedures, columns and parameters.
 * initCache resolves that directory once, and the private get*Directory helpers build a nested
 * tree below it (catalog, then schema, then package or table, then procedure), creating each level
 * on demand. Each collection is one file with one encoded record per line, read through a Decoder
 * and written through an Encoder by two shared helpers. Writes append, so a level is reset only
 * when a cacheRefresh deletes its subtree.
 */
package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supplies the cacheRefresh, getCache* and putCache* methods on top of JDBCInfoAbstractCache; the
 * I/O exceptions caught here are logged rather than thrown, so a caller sees a null result or a
 * skipped write.
 */
final class JDBCInfoDiskCache extends JDBCInfoAbstractCache {

    /**
     * Shared by all instances for the warnings and swallowed exceptions of every cache operation.
     */
    private static final com.f1j.data.jdbc.Logger s_logger = new com.f1j.data.jdbc.Logger();

    /**
     * initCache joins these names into the path user.home/.f1j/jdbc.cache/<scrubbed URL>.
     */
    private static final String F1J_USER_DIR_NAME = ".f1j";
    private static final String CACHE_DIRECTORY_NAME = "jdbc.cache";

    /**
     * Both files sit directly in the URL directory: key=value property lines, and the eight-line
     * quoting record.
     */
    private static final String PROPERTIES_FILENAME = "jdbc.properties";
    private static final String QUOTEINFO_FILENAME = "quoteinfo";

    /**
     * Each *_FILENAME is a collection file inside its parent's directory, and each *_PREFIX begins
     * an object's subdirectory name. For example, catalog SALES gets the directory cat.SALES and
     * lists its schemas in cat.SALES/schemas.
     */
    private static final String CATALOGS_FILENAME = "catalogs";
    private static final String CATALOG_PREFIX = "cat.";
    private static final String SCHEMAS_FILENAME = "schemas";
    private static final String SCHEMA_PREFIX = "sch.";
    private static final String PACKAGES_FILENAME = "packages";
    private static final String PACKAGE_PREFIX = "pkg.";
    private static final String TABLES_FILENAME = "tables";
    private static final String TABLE_PREFIX = "tbl.";
    private static final String PROCS_FILENAME = "procs";
    private static final String PROC_PREFIX = "prc.";
    private static final String COLUMNS_FILENAME = "columns";
    private static final String PARAMETERS_FILENAME = "params";
    
    /**
     * Zero-length typed arrays given to ArrayList.toArray so that results come back with the right
     * array type.
     */
    private static final CatalogInfo[] EMPTY_CATALOGS = new CatalogInfo[0];
    private static final SchemaInfo[] EMPTY_SCHEMAS = new SchemaInfo[0];
    private static final PackageInfo[] EMPTY_PACKAGES = new PackageInfo[0];
    private static final TableInfo[] EMPTY_TABLES = new TableInfo[0];
    private static final ProcedureInfo[] EMPTY_PROCS = new ProcedureInfo[0];
    private static final ColumnInfo[] EMPTY_COLUMNS = new ColumnInfo[0];
    private static final ParameterInfo[] EMPTY_PARAMS = new ParameterInfo[0];

    /**
     * Cache root for this connection's URL. Null means initialization failed, and getRootDirectory
     * then throws, so every nested directory lookup fails.
     */
    private File m_urlDirectory;

    /**
     * super runs first, then initCache resolves or disables the disk directory.
     */
    public JDBCInfoDiskCache(JDBCInfo jdbcInfo) {
        super(jdbcInfo);
        initCache(jdbcInfo);
    }

    /**
     * Deletes the whole URL directory; the next lookup recreates it empty through
     * getRootDirectory. On an uninitialized cache, the IOException is only logged.
     */
    protected void cacheRefresh() {
        try { deleteDirectory(getRootDirectory()); } catch (IOException ex) {
            s_logger.logException(ex);
        }
    }


    /**
     * getCatalogDirectory creates the directory if it is missing, so the deletion always has a
     * directory to list; this removes the schemas file and everything nested below it.
     */
    protected void cacheRefresh(CatalogInfo catInfo) {
        try { deleteDirectory(getCatalogDirectory(catInfo)); } catch (IOException ex) {
            s_logger.logException(ex);
        }
    }
    

    /**
     * Removes the table's directory, which holds its columns file.
     */
    protected void cacheRefresh(TableInfo tblInfo) {
        try { deleteDirectory(getTableDirectory(tblInfo)); } catch (IOException ex) {
            s_logger.logException(ex);
        }
    }


    /**
     * Removes the schema's packages and tables files together with every package and table
     * directory below them.
     */
    protected void cacheRefresh(SchemaInfo schInfo) {
        try { deleteDirectory(getSchemaDirectory(schInfo)); } catch (IOException ex) {
            s_logger.logException(ex);
        }
    }


    /**
     * Removes the package's procs file and all its procedure directories.
     */
    protected void cacheRefresh(PackageInfo pkgInfo) {
        try { deleteDirectory(getPackageDirectory(pkgInfo)); } catch (IOException ex) {
            s_logger.logException(ex);
        }
    }

    /**
     * Removes the procedure's directory, which holds its params file for this overload version.
     */
    protected void cacheRefresh(ProcedureInfo procInfo) {
        try { deleteDirectory(getProcedureDirectory(procInfo)); } catch (IOException ex) {
            s_logger.logException(ex);
        }
    }

    /**
     * Scans jdbc.properties and returns the value of the first line whose key matches, decoded
     * with unMergeLines. Because puts append, the first stored value for a key wins until a
     * refresh deletes the file. A missing file is a silent null; other read errors are logged and
     * also give null.
     */
    protected String getCacheString(String key) {
        BufferedReader reader = null;
        String value = null;
        try {
            reader = getReader(getPropertiesFile());
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (key.equals(getKey(line))) {
                    value = StringHelpers.unMergeLines(getValue(line));
                    break;
                }
            }
        } catch (IOException ioEx) {
            if (!(ioEx instanceof FileNotFoundException)) {
                s_logger.logException(ioEx);
            }
        } finally {
            safeClose(reader);
        }
        return value;
    }

    /**
     * Appends one key=value line instead of rewriting the file. The value goes through mergeLines,
     * which getCacheString reverses with unMergeLines. The key must be word characters only, or
     * getKey will never match it on read.
     */
    protected void putCacheString(String key, String value) {
        BufferedWriter writer = null;
        try {
            writer = getWriter(getPropertiesFile());
            writer.write(key + "=" + StringHelpers.mergeLines(value));
            writer.newLine();
            writer.flush();
        } catch (IOException ioEx) {
            s_logger.logException(ioEx);
        } finally {
            safeClose(writer);
        }
    }

    /**
     * Stored text that is not numeric counts as a miss: "12" gives 12, "12a" gives null.
     */
    protected Integer getCacheInt(String key) {
        String value = getCacheString(key);
        Integer number = null;
        if (value != null) {
            try { number = Integer.valueOf(value);
            } catch (NumberFormatException nfEx) { number = null; }
        }
        return number;
    }

    /**
     * Stored as decimal text so that getCacheInt can parse it with Integer.valueOf.
     */
    protected void putCacheInt(String key, Integer value) {
        putCacheString(key, value.toString());
    }
    
    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so stored text such as "yes"
     * reads back as false; a missing key stays null.
     */
    protected Boolean getCacheBoolean(String key) {
        String value = getCacheString(key);
        Boolean bool = null;
        if (value != null) {
            bool = Boolean.valueOf(value);
        }
        return bool;
    }

    protected void putCacheBoolean(String key, Boolean value) {
        putCacheString(key, value.toString());
    }


    /**
     * An empty split result is returned as null, the same as a missing key.
     */
    protected String[] getCacheStringArray(String key) {
        String value = getCacheString(key);
        String[] strs = null;
        if (value != null) {
            strs = StringHelpers.splitWithEscape(value, ',', '\\', true);
            if (strs.length == 0) { strs = null; }
        }
        return strs;
    }

    /**
     * Joined with the same separator and escape character that getCacheStringArray splits on.
     */
    protected void putCacheStringArray(String key, String[] value) {
        putCacheString(key, StringHelpers.joinWithEscape(value, ',', '\\'));
    }


    /**
     * Reads the eight lines in the order putCacheQuoteInfo writes them: start quote, four quoting
     * flags, extra keywords, then the prefix and suffix pair lines. A missing file returns null
     * without logging.
     */
    protected SQLQuoteInfo getCacheQuoteInfo() {
        SQLQuoteInfo qInfo = null;
        BufferedReader reader = null;
        try {
            reader = getReader(getQuoteInfoFile());
            HashMap prefixMap;
            HashMap suffixMap;
            String startQuote = reader.readLine();
            Boolean mixedCase = Boolean.valueOf(reader.readLine());
            Boolean lowerCase = Boolean.valueOf(reader.readLine());
            Boolean digitPrefix = Boolean.valueOf(reader.readLine());
            Boolean allIdentifiers = Boolean.valueOf(reader.readLine());
            String sqlKeywords = reader.readLine();
            
            // A pair line looks like "k1,v1,k2,v2,". split drops trailing empty fields, and the
            // loop takes two elements per step while at least two remain. For example, "1,',2,x,"
            // gives {1=', 2=x}, with keys and values read back as strings. An empty final value
            // leaves an odd count, and the unpaired key is ignored.
            String[] prefixArr = reader.readLine().split(",");
            prefixMap = new HashMap();
            for (int i = 0; i < prefixArr.length-1;) {
                prefixMap.put(prefixArr[i++], prefixArr[i++]);
            }

            // Same pair format and parsing as the prefix line.
            String[] suffixArr = reader.readLine().split(",");
            suffixMap = new HashMap();
            for (int i = 0; i < suffixArr.length-1;) {
                suffixMap.put(suffixArr[i++], suffixArr[i++]);
            }
            qInfo = new SQLQuoteInfo(startQuote, mixedCase.booleanValue(), lowerCase.booleanValue(), digitPrefix.booleanValue(), allIdentifiers.booleanValue(), sqlKeywords, prefixMap, suffixMap);
        } catch (IOException ioEx) {
            if (!(ioEx instanceof FileNotFoundException)) {
                s_logger.logException(ioEx);
            }
        } finally {
            safeClose(reader);
        }
        return qInfo;
    }


    /**
     * Each field goes on its own line in the order getCacheQuoteInfo reads them back; the writer
     * appends to any existing file.
     */
    protected void putCacheQuoteInfo(SQLQuoteInfo qInfo) {
        BufferedWriter writer = null;
        try {
            writer = getWriter(getQuoteInfoFile());
            writer.write(qInfo.getStartQuote());
            writer.newLine();
            writer.write(Boolean.valueOf(qInfo.isQuoteMixedCase()).toString());
            writer.newLine();
            writer.write(Boolean.valueOf(qInfo.isQuoteLowerCase()).toString());
            writer.newLine();
            writer.write(Boolean.valueOf(qInfo.isQuoteIfDigitPrefix()).toString());
            writer.newLine();
            writer.write(Boolean.valueOf(qInfo.isQuoteAllIdentifiers()).toString());
            writer.newLine();
            writer.write(qInfo.getExtraSQLKeywords());
            writer.newLine();
            // Prefix Map
            HashMap prefixMap = qInfo.getAllLiteralPrefixes();
            Set intKeys = prefixMap.keySet();
            Iterator intIterator = intKeys.iterator();
            while (intIterator.hasNext()) {
                Integer count = (Integer) intIterator.next();
                writer.write(count.toString());
                writer.write(',');
                Object prefix = prefixMap.get(count);
                writer.write(prefix!= null ? (String) prefix : "");
                writer.write(',');
            }
            writer.newLine();

            // Suffix Map
            HashMap suffixMap = qInfo.getAllLiteralSuffixes();
            // The suffix line reuses the prefix map's key set and looks each key up in the suffix
            // map. It therefore writes one pair per prefix key, and suffix keys missing from the
            // prefix map are not written. No line break follows this last line.
            intIterator = intKeys.iterator();
            while (intIterator.hasNext()) {
                Integer count = (Integer) intIterator.next();
                writer.write(count.toString());
                writer.write(',');
                Object suffix = suffixMap.get(count);
                writer.write(suffix != null ? (String) suffix : "");
                writer.write(',');
            }
            writer.flush();
        } catch (IOException ioEx) {
            s_logger.logException(ioEx);
        } finally {
            safeClose(writer);
        }
    }


    /**
     * Each catalog line is a bare name. A null from the helper passes through as null (nothing
     * cached), while an existing empty file gives an empty array.
     */
    protected CatalogInfo[] getCacheCatalogs() {
        ArrayList catList = getCacheCollection(getCatalogsFile(),
            new Decoder() {
                    public Object decodeObject(String value) {
                        return new CatalogInfoImpl(value);
                    }
            }
        );
        return catList == null ? null : (CatalogInfo[])catList.toArray(EMPTY_CATALOGS);
    }
    

    /**
     * Appends one catalog name per line to the catalogs file in the URL directory.
     */
    protected void putCacheCatalogs(CatalogInfo[] catalogs) {
        putCacheCollection(getCatalogsFile(), catalogs,
            new Encoder() {
                    public String encodeObject(Object obj) {
                        return ((CatalogInfo)obj).getName();
                    }
            }
        );
    }

    
    protected SchemaInfo[] getCacheSchemas(CatalogInfo catInfo) {
        // The final copy lets the anonymous Decoder refer to the argument; each decoded schema
        // gets this catalog as its parent.
        final CatalogInfo $catInfo = catInfo;
        ArrayList schList = getCacheCollection(getSchemasFile(catInfo),
            new Decoder() {
                    public Object decodeObject(String value) {
                        return new SchemaInfoImpl($catInfo, value);
                    }
            }
        );
        return schList == null ? null : (SchemaInfo[])schList.toArray(EMPTY_SCHEMAS);
    }


    /**
     * Resolving the schemas file creates the catalog directory first if needed.
     */
    protected void putCacheSchemas(CatalogInfo catInfo, SchemaInfo[] schemas) {
        putCacheCollection(getSchemasFile(catInfo), schemas,
            new Encoder() {
                    public String encodeObject(Object obj) {
                        return ((SchemaInfo)obj).getName();
                    }
            }
        );
    }

    
    protected PackageInfo[] getCachePackages(SchemaInfo schInfo) {
        // Each decoded package gets this schema as its parent.
        final SchemaInfo $schInfo = schInfo;
        ArrayList pkgList = getCacheCollection(getPackagesFile(schInfo),
            new Decoder() {
                    public Object decodeObject(String value) {
                        return new PackageInfoImpl($schInfo, value);
                    }
            }
        );
        return pkgList == null ? null : (PackageInfo[])pkgList.toArray(EMPTY_PACKAGES);
    }


    protected void putCachePackages(SchemaInfo schInfo, PackageInfo[] packages) {
        putCacheCollection(getPackagesFile(schInfo), packages,
            new Encoder() {
                    public String encodeObject(Object obj) {
                        return ((PackageInfo)obj).getName();
                    }
            }
        );
    }


    /**
     * Each line must split into exactly three fields (name, type, remarks) as putCacheTables
     * writes them. Any other count makes the decoder return null, which discards the whole list.
     */
    protected TableInfo[] getCacheTables(SchemaInfo schInfo) {
        final SchemaInfo $schInfo = schInfo;
        ArrayList tblList = getCacheCollection(getTablesFile(schInfo),
            new Decoder() {
                    public Object decodeObject(String value) {
                        TableInfoImpl ret = null;
                        String[] lineArr = StringHelpers.splitWithEscape(value, ',', '\\', true);
                        if (lineArr != null && lineArr.length == 3)  {
                            ret = new TableInfoImpl($schInfo, lineArr[0], lineArr[1], lineArr[2]);
                        }
                        return ret;
                    }
            }
        );
        return tblList == null ? null : (TableInfo[])tblList.toArray(EMPTY_TABLES);
    }


    /**
     * Joined with the same separator and escape character the decoder splits on.
     */
    protected void putCacheTables(SchemaInfo schInfo, TableInfo[] tables) {
        putCacheCollection(getTablesFile(schInfo), tables,
            new Encoder() {
                    public String encodeObject(Object obj) {
                        TableInfo tInf = (TableInfo)obj;
                        return StringHelpers.joinWithEscape(
                            new String[] {tInf.getName(), tInf.getType(), tInf.getRemarks()}, ',', '\\'
                        );
                    }
            }
        );
    }


    /**
     * Needs exactly seven fields, with SQL type, precision and scale parsed as ints. A wrong count
     * or a NumberFormatException gives null, which rejects the entire columns file.
     */
    protected ColumnInfo[] getCacheColumns(TableInfo tblInfo) {
        final TableInfo $tblInfo = tblInfo;
        ArrayList colList = getCacheCollection(getColumnsFile(tblInfo),
            new Decoder() {
                    public Object decodeObject(String value) {
                        ColumnInfoImpl ret = null;
                        String[] lineArr = StringHelpers.splitWithEscape(value, ',', '\\', true);
                        if (lineArr != null && lineArr.length == 7)  {
                            try {
                                ret = new ColumnInfoImpl(
                                    $tblInfo, lineArr[0],
                                    Integer.parseInt(lineArr[1]), lineArr[2],
                                    Integer.parseInt(lineArr[3]), Integer.parseInt(lineArr[4]),
                                    lineArr[5], Boolean.valueOf(lineArr[6])
                                );
                            } catch (NumberFormatException nfEx) { ret = null; }
                        }
                        return ret;
                    }
            }
        );
        return colList == null ? null : (ColumnInfo[])colList.toArray(EMPTY_COLUMNS);
    }


    /**
     * The field order must match the decoder's indexes: name, SQL type, type name, precision,
     * scale, remarks, primary-key flag.
     */
    protected void putCacheColumns(TableInfo tblInfo, ColumnInfo[] columns) {
        putCacheCollection(getColumnsFile(tblInfo), columns,
            new Encoder() {
                    public String encodeObject(Object obj) {
                        ColumnInfo col = (ColumnInfo)obj;
                        return StringHelpers.joinWithEscape(
                            new String[] { 
                                col.getName(),
                                Integer.toString(col.getSQLType()),
                                col.getSQLTypeName(),
                                Integer.toString(col.getSQLPrecision()),
                                Integer.toString(col.getSQLScale()),
                                col.getRemarks(),
                                Boolean.toString(col.isPrimaryKey())
                            }, ',', '\\'
                        );
                    }
            }
        );
    }

    
    /**
     * Layout is name, remarks, type (short), overload version, zero or more parameter-type fields,
     * and the return-type flag last.
     */
    protected ProcedureInfo[] getCacheProcedures(PackageInfo pkgInfo) {
        final PackageInfo $pkgInfo = pkgInfo;
        ArrayList procList = getCacheCollection(getProceduresFile(pkgInfo), 
            new Decoder() {
                public Object decodeObject(String value) {
                    ProcedureInfoImpl ret = null;
                    String[] lineArr = StringHelpers.splitWithEscape(value, ',', '\\', true);
                    if (lineArr != null && lineArr.length >= 5)  {
                        try {
                            ArrayList typesList = new ArrayList();
                            // Types run from index 4 up to, but not including, the last field.
                            // With 6 fields the list holds field 4 only; with exactly 5 it is
                            // empty and field 4 is the flag.
                            for (int i = 4; i < lineArr.length-1; i++) {
                                typesList.add(lineArr[i]);
                            }
                            ret = new ProcedureInfoImpl(
                                $pkgInfo, lineArr[0],
                                lineArr[1], Short.parseShort(lineArr[2]), 
                                Integer.parseInt(lineArr[3]), typesList,
                                Boolean.valueOf(lineArr[lineArr.length - 1]).booleanValue()
                            );
                        } catch (NumberFormatException nfEx) { ret = null; }
                    }
                    return ret;
                }
            }
        );
        return procList == null ? null : (ProcedureInfo[])procList.toArray(EMPTY_PROCS);
    }

    
    /**
     * The parameter types go in as one field from getParameterTypesAsString, between the overload
     * version and the flag. The cast means every procedure stored must be a ProcedureInfoImpl.
     */
    protected void putCacheProcedures(PackageInfo pkgInfo, ProcedureInfo[] procedures) {
        putCacheCollection(getProceduresFile(pkgInfo), procedures,
            new Encoder() {
                    public String encodeObject(Object obj) {
                        ProcedureInfo proc = (ProcedureInfo)obj;
                        return StringHelpers.joinWithEscape(
                            new String[] { 
                                proc.getName(),
                                proc.getRemarks(),
                                Short.toString(proc.getType()),
                                Integer.toString(proc.getOverloadVersion()),
                                ((ProcedureInfoImpl)proc).getParameterTypesAsString(),
                                Boolean.toString(proc.hasReturnType())
                            }, ',', '\\'
                        );
                    }
            }
        );
    }


    /**
     * Needs exactly eight fields; the last constructor argument is always false because it is not
     * stored.
     */
    protected ParameterInfo[] getCacheParameters(ProcedureInfo procInfo)
    {
        final ProcedureInfo $procInfo = procInfo;
        ArrayList parList = getCacheCollection(getParametersFile(procInfo), 
            new Decoder() {
                public Object decodeObject(String value) {
                    ParameterInfoImpl ret = null;
                    String[] lineArr = StringHelpers.splitWithEscape(value, ',', '\\', true);
                    if (lineArr != null && lineArr.length == 8)  {
                        try {
                            ret = new ParameterInfoImpl(
                                $procInfo, lineArr[0], 
                                Short.parseShort(lineArr[1]), Integer.parseInt(lineArr[2]), 
                                lineArr[3], Integer.parseInt(lineArr[4]), 
                                Integer.parseInt(lineArr[5]), Short.parseShort(lineArr[6]), 
                                lineArr[7], false
                            );
                        } catch (NumberFormatException nfEx) { ret = null; }
                    }
                    return ret;
                }
            }
        );
        return parList == null ? null : (ParameterInfo[])parList.toArray(EMPTY_PARAMS);
    }


    /**
     * The field order must match the decoder: name, parameter type, SQL type, type name,
     * precision, scale, nullable, remarks.
     */
    protected void putCacheParameters(ProcedureInfo procInfo, ParameterInfo[] parameters)
    {
        putCacheCollection(getParametersFile(procInfo), parameters,
            new Encoder() {
                    public String encodeObject(Object obj) {
                        ParameterInfo par = (ParameterInfo)obj;
                        return StringHelpers.joinWithEscape(
                            new String[] { 
                                par.getName(),
                                Short.toString(par.getType()),
                                Integer.toString(par.getSQLType()),
                                par.getSQLTypeName(),
                                Integer.toString(par.getSQLPrecision()),
                                Integer.toString(par.getSQLScale()),
                                Short.toString(par.getNullable()),
                                par.getRemarks()
                            }, ',', '\\'
                        );
                    }
            }
        );
    }

    /**
     * Creates each level one at a time, parents first, because createOrCheckDirectory uses mkdir,
     * which needs an existing parent. Any failure, including a missing home directory or any
     * Throwable, logs a warning and leaves m_urlDirectory null instead of failing construction.
     */
    private void initCache(JDBCInfo jdbcInfo) {
    
        try {
            File homeDir = new File(System.getProperty("user.home"));
            File f1jDir = new File(homeDir, F1J_USER_DIR_NAME);
            File cacheDir = new File(f1jDir, CACHE_DIRECTORY_NAME);
            // Assigned before the home check, so each failure path below must reset it to null.
            m_urlDirectory = new File(cacheDir, scrubURL(jdbcInfo.getURL()));
            if (!homeDir.exists() || !homeDir.isDirectory()) {
                s_logger.warning("Cannot initialize JDBC disk cache; user directory does not exist");
                m_urlDirectory = null;
                return;
            }
            createOrCheckDirectory(f1jDir);
            createOrCheckDirectory(cacheDir);
            createOrCheckDirectory(m_urlDirectory);
        } catch (Throwable thrown) {
            s_logger.warning("Cannot initialize JDBC disk cache; unexpected exception");
            s_logger.logException(thrown);
            m_urlDirectory = null;
        }
    }
    
    /**
     * Returns dir after making sure it exists as a directory. mkdir does not create parents, so
     * the get*Directory chain always resolves parent levels first. A plain file at the path raises
     * IOException.
     */
    private File createOrCheckDirectory(File dir) throws IOException {
        if (!dir.exists() && !dir.mkdir()) {
            throw new IOException("Cannot initialize JDBC disk cache: could not create " + dir.getPath() + " directory");
        }
        if (!dir.isDirectory()) {
            throw new IOException("Cannot initialize JDBC disk cache; " + dir.getPath() + " is not a directory");
        }
        return dir;
    }
     
    /**
     * The key is the run of word characters before the first '='. For example, "maxLen=30" gives
     * maxLen, while "max.len=30" or a line without '=' gives null.
     */
    private String getKey(String line) {
        String key = null;
        Matcher tokenMatcher = Pattern.compile("(\\A\\w+)=.*").matcher(line);
        if (tokenMatcher.matches()) {
            key = tokenMatcher.group(1);
        }
        return key;
    }
    
    /**
     * \w cannot match '=', so group 1 stops at the first '=' and the value is everything after it:
     * "a=b=c" gives "b=c".
     */
    private String getValue(String line) {
        String value = null;
        Matcher tokenMatcher = Pattern.compile("(\\A\\w+)=(.*)").matcher(line);
        
        if (tokenMatcher.matches()) {
            value = tokenMatcher.group(2);
        }
        return value;
    }
    
    /**
     * Keeps letters, digits and _ . ; - =, maps : \ / to '-' and anything else to 'X'. For
     * example, "jdbc:odbc:sales" becomes "jdbc-odbc-sales", and "a@b" becomes "aXb". URLs that
     * differ only in mapped characters share one directory.
     */
    private String scrubURL(String url) {
        StringBuffer scrubbedURL = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char chr = url.charAt(i);
            if (Character.isLetterOrDigit(chr) || chr == '_' || chr == '.' || chr == ';' || chr == '-' || chr == '=') {
                scrubbedURL.append(chr);
            } else if (chr == ':' || chr == '\\' || chr == '/') {
                scrubbedURL.append("-");
            } else {
                scrubbedURL.append("X");
            }
        }
        return scrubbedURL.toString();
    }
    
    /**
     * A null file returns null. A missing file also returns null, because list is created only
     * after the reader opens, while an empty file returns an empty list. A line that decodes to
     * null logs a warning and rejects the whole collection, with finally still closing the reader.
     * Other read errors are logged and return the entries read so far.
     */
    private ArrayList getCacheCollection(File file, Decoder decoder) {
        assert decoder != null;
        if (file == null) { return null; }
        BufferedReader reader = null;
        ArrayList list = null;
        try {
            reader = getReader(file);
            list = new ArrayList();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Object obj = decoder.decodeObject(line);
                if (obj == null) {
                    s_logger.warning("Bad cache line in " + file.getPath() + ": " + line);
                    return null;
                }
                list.add(obj);
            }
        } catch (IOException ioEx) {
            if (!(ioEx instanceof FileNotFoundException)) {
                s_logger.logException(ioEx);
            }
        } finally {
            safeClose(reader);
        }
        return list;
    }
    
    /**
     * Appends one encoded line per object. A null file (uninitialized cache) is skipped silently,
     * and a second put without a refresh adds the entries again.
     */
    private void putCacheCollection(File file, Object[] objs, Encoder encoder) {
        assert encoder != null;
        assert objs != null;
        if (file == null) { return; }
        BufferedWriter writer = null;
        try {
            writer = getWriter(file);
            for (int i = 0; i < objs.length; i++) {
                writer.write(encoder.encodeObject(objs[i]));
                writer.newLine();
            }
            writer.flush();
        } catch (IOException ioEx) {
            s_logger.logException(ioEx);
        } finally {
            safeClose(writer);
        }
    }
    
    /**
     * Recreates the URL directory if a refresh deleted it. It throws when the cache is
     * uninitialized, so every nested directory and file lookup fails too.
     */
    private File getRootDirectory() throws IOException {
        if (m_urlDirectory == null) {
            throw new IOException("Cache not initialized; working in non-cached mode");
        } 
        return createOrCheckDirectory(m_urlDirectory);
    }
    
    /**
     * Each level calls its parent's getter, so resolving a table directory checks or creates root,
     * catalog, schema and table, in that order.
     */
    private File getCatalogDirectory(CatalogInfo catInfo) throws IOException {
        return createOrCheckDirectory(new File(getRootDirectory(), CATALOG_PREFIX + scrubName(catInfo.getName())));
    }
    
    private File getSchemaDirectory(SchemaInfo schInfo) throws IOException {
        return createOrCheckDirectory(new File(getCatalogDirectory(schInfo.getCatalog()), SCHEMA_PREFIX + scrubName(schInfo.getName())));
    }
    
    private File getPackageDirectory(PackageInfo pkgInfo) throws IOException {
        return createOrCheckDirectory(new File(getSchemaDirectory(pkgInfo.getSchema()), PACKAGE_PREFIX + scrubName(pkgInfo.getName())));
    }

    private File getTableDirectory(TableInfo tblInfo) throws IOException {
        return createOrCheckDirectory(new File(getSchemaDirectory(tblInfo.getSchema()), TABLE_PREFIX + scrubName(tblInfo.getName())));
    }

    /**
     * Replaces path separators so that a name stays one path segment, e.g. "a/b" becomes "a%2Fb".
     * Null stays null, and concatenation then gives a segment such as "cat.null".
     */
    private String scrubName(String name) {
        return name == null ? null : name.replace("/", "%2F").replace("\\", "%5C");
    }

    /**
     * The overload version is appended right after the name: procedure P, version 2 gives prc.P2.
     */
    private File getProcedureDirectory(ProcedureInfo procInfo) throws IOException {
        return createOrCheckDirectory(new File(getPackageDirectory(procInfo.getPackage()), PROC_PREFIX + scrubName(procInfo.getName()) + procInfo.getOverloadVersion()));
    }

    /**
     * Each file getter turns the IOException from directory lookup into null, which the collection
     * helpers treat as no cache. Resolving a file creates the parent directories even when only
     * reading.
     */
    private File getPropertiesFile() {
        try { return new File(getRootDirectory(), PROPERTIES_FILENAME); } catch (IOException ioEx) { return null; }
    }

    private File getQuoteInfoFile() {
        try { return new File(getRootDirectory(), QUOTEINFO_FILENAME); } catch (IOException ioEx) { return null; }
    }

    private File getCatalogsFile() {
        try { return new File(getRootDirectory(), CATALOGS_FILENAME); } catch (IOException ioEx) { return null; }
    }

    private File getSchemasFile(CatalogInfo catInfo) {
        try { return new File(getCatalogDirectory(catInfo), SCHEMAS_FILENAME); } catch (IOException ioEx) { return null; }
    }

    private File getPackagesFile(SchemaInfo schInfo) {
        try { return new File(getSchemaDirectory(schInfo), PACKAGES_FILENAME); } catch (IOException ioEx) { return null; }
    }

    private File getTablesFile(SchemaInfo schInfo) {
        try { return new File(getSchemaDirectory(schInfo), TABLES_FILENAME); } catch (IOException ioEx) { return null; }
    }

    private File getProceduresFile(PackageInfo pkgInfo) {
        try { return new File(getPackageDirectory(pkgInfo), PROCS_FILENAME); } catch (IOException ioEx) { return null; }
    }

    private File getColumnsFile(TableInfo tblInfo) {
        try { return new File(getTableDirectory(tblInfo), COLUMNS_FILENAME); } catch (IOException ioEx) { return null; }
    }

    private File getParametersFile(ProcedureInfo procInfo) {
        try { return new File(getProcedureDirectory(procInfo), PARAMETERS_FILENAME); } catch (IOException ioEx) { return null; }
    }

    /**
     * Reads as UTF-8 to match getWriter.
     */
    private BufferedReader getReader(File file) throws FileNotFoundException, UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }
    
    /**
     * The true flag opens the file in append mode, so each put adds to existing content rather
     * than replacing it.
     */
    private BufferedWriter getWriter(File file) throws FileNotFoundException, UnsupportedEncodingException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
    }
    
    /**
     * A failure on close is logged, so it never masks the outcome of the read or write.
     */
    private void safeClose(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ioEx) {
                s_logger.logException(ioEx);
            }
        }
    }

    private void safeClose(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ioEx) {
                s_logger.logException(ioEx);
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. It stops at the
     * first failure and returns false, leaving the rest in place; the cacheRefresh callers ignore
     * the result.
     */
    private boolean deleteDirectory(File dir) {
        File[] dirContents = dir.listFiles();
        for (int i = 0; i < dirContents.length; i++) {                                
            if (dirContents[i].isDirectory()) {
                if (!deleteDirectory(dirContents[i])) {
                    return false;
                }
            } else if (!dirContents[i].delete()) {
                return false;
            }
        }        
        return dir.delete();
    }

    /**
     * Turns one object into the text of one line. The line is read back with readLine, so it must
     * contain no line terminator.
     */
    private interface Encoder {
        String encodeObject(Object obj);
    }

    /**
     * Returns null for a malformed line, which makes getCacheCollection discard the whole file's
     * result.
     */
    private interface Decoder {
        Object decodeObject(String s);
    }

}
