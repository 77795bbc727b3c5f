package com.f1j.ss;

import com.f1j.office.CompatibilityMode;

import java.io.File;

/**
 * Identifies a supported document type.  Besides describing the format
 * and capabilities of a document, a document type identifies the output
 * format of a {@link DocumentWriter}.  Different document types can
 * actually share the same actual format as long as they identify different
 * capabilities.
 */
public enum DocumentType
{
    // The order of the declarations has an effect on the behavior of a few operations.
    // For example, the order is significant to {@link #appendFileExtension(File)}.
    
    /**
     * Open XML workbook,
     * which is a design document.
     */
    OPEN_XML_WORKBOOK(
        (short) 19,
        ".xlsx",
        DocumentType.kSpreadsheet | DocumentType.kSupportsPasswordProtection | DocumentType.kExcel
            | DocumentType.kPreferredOldFileTypeMatch | DocumentType.kOpenXML,
        DocumentRole.DESIGN,
        CompatibilityMode.OFFICE_2007, // XLSX
        DocumentType.ACTUATE_0),

    /*
     * Open XML View Format
     */
    OPEN_XML_REPORT_VIEW(
        (short) 19,
        ".xlsx",
        DocumentType.kSpreadsheet | DocumentType.kSupportsPasswordProtection | DocumentType.kExcel
            | DocumentType.kOpenXML,
        DocumentRole.VIEW,
        CompatibilityMode.OFFICE_2007, // XLSX
        DocumentType.ACTUATE_0),

    /*
     * Open XML Macro Enabled View Format
     */
    OPEN_XML_MACRO_ENABLED_REPORT_VIEW(
        (short) 19,
        ".xlsm",
        DocumentType.kSpreadsheet | DocumentType.kSupportsPasswordProtection | DocumentType.kExcel
            | DocumentType.kOpenXML,
        DocumentRole.VIEW,
        CompatibilityMode.OFFICE_2007, // XLSX
        DocumentType.ACTUATE_0),

    /** Microsoft Excel workbook, 97 and later */
    EXCEL_97_WORKBOOK(
        (short) 11,
        ".xls",
        DocumentType.kSpreadsheet | DocumentType.kSupportsPasswordProtection | DocumentType.kExcel
            | DocumentType.kBiff8 | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.OFFICE_97, // XLS
        DocumentType.ACTUATE_0),
        
    /**
     * Microsoft Excel 97 and later document format for view role.
     */
    EXCEL_97_REPORT_VIEW(
        (short) 11,
        ".xls",
        DocumentType.kSpreadsheet | DocumentType.kSupportsPasswordProtection | DocumentType.kExcel
            | DocumentType.kBiff8,
        DocumentRole.VIEW,
        CompatibilityMode.OFFICE_97, // XLS
        DocumentType.ACTUATE_0),
    
    /**
     * Standard Actuate version 9 workbook, document format for design role.
     */
    ACTUATE_9_WORKBOOK(
        (short) 18,
        ".sod",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kActuate9OrLater
            | DocumentType.kSupportsPasswordProtection | DocumentType.kBiff8 | DocumentType.kReadOnly
            | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // SOD
        DocumentType.ACTUATE_9),
    
    /** 
     * Standard Actuate version 9 document format for executable role.
     */
    ACTUATE_9_REPORT_EXECUTABLE(
        (short) 18,
        ".sox",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kActuate9OrLater
            | DocumentType.kSupportsPasswordProtection | DocumentType.kBiff8 | DocumentType.kReadOnly,
        DocumentRole.EXECUTABLE,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // SOX
        DocumentType.ACTUATE_9),
    
    /**
     * Standard Actuate version 9 document format for instance role.
     */
    ACTUATE_9_REPORT_INSTANCE(
        (short) 18,
        ".soi",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kActuate9OrLater
            | DocumentType.kSupportsPasswordProtection | DocumentType.kBiff8 | DocumentType.kReadOnly,
        DocumentRole.INSTANCE,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // SOI
        DocumentType.ACTUATE_9),

    /**
     * Standard Actuate version 9 document format for view role.
     */
    ACTUATE_9_REPORT_VIEW(
        (short) 18,
        ".sov",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kActuate9OrLater
            | DocumentType.kSupportsPasswordProtection | DocumentType.kBiff8 | DocumentType.kReadOnly,
        DocumentRole.VIEW,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // SOV
        DocumentType.ACTUATE_9),

    /**
     * Standard Actuate version 10 workbook, document format for design role.
     */
    ACTUATE_10_WORKBOOK(
        (short) 20,
        ".sod",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kActuate9OrLater
            | DocumentType.kSupportsPasswordProtection | DocumentType.kBiff8
            | DocumentType.kPreferredOldFileTypeMatch | DocumentType.kOpenXML,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // SOD
        DocumentType.ACTUATE_10),

    /**
     * Standard Actuate version 10 document format for executable role.
     */
    ACTUATE_10_REPORT_EXECUTABLE(
        (short) 20,
        ".sox",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kActuate9OrLater
            | DocumentType.kSupportsPasswordProtection | DocumentType.kBiff8 | DocumentType.kOpenXML,
        DocumentRole.EXECUTABLE,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // SOX
        DocumentType.ACTUATE_10),

    /**
     * Standard Actuate version 10 document format for instance role.
     */
    ACTUATE_10_REPORT_INSTANCE(
        (short) 20,
        ".soi",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kActuate9OrLater
            | DocumentType.kSupportsPasswordProtection | DocumentType.kBiff8 | DocumentType.kOpenXML,
        DocumentRole.INSTANCE,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // SOI
        DocumentType.ACTUATE_10),

    /**
     * Standard Actuate version 10 document format for view role.
     */
    ACTUATE_10_REPORT_VIEW(
        (short) 20,
        ".sov",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kActuate9OrLater
            | DocumentType.kSupportsPasswordProtection | DocumentType.kBiff8 | DocumentType.kOpenXML,
        DocumentRole.VIEW,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // SOV
        DocumentType.ACTUATE_10),

    /** Tab-delimited text document format */
    TABBED_TEXT(
        (short) 3,
        ".txt",
        DocumentType.kPlainText | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // TXT
        DocumentType.ACTUATE_0),
    
    /** Text document format without formulas */
    TABBED_TEXT_VALUES_ONLY(
        (short) 6,
        ".txt",
        DocumentType.kPlainText | DocumentType.kValuesOnly | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // TXT
        DocumentType.ACTUATE_0),
    
    /** 
     * Unicode text document format.
     */
    UNICODE_TEXT(
        (short) 15,
        ".txt",
        DocumentType.kPlainText | DocumentType.kUnicodeText | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // Not used because {@link #isWriteOnly()} is {@code false}.
        DocumentType.ACTUATE_0),

    /** 
     * Unicode text document format without formulas.
     */
    UNICODE_TEXT_VALUES_ONLY(
        (short) 16,
        ".txt",
        DocumentType.kPlainText | DocumentType.kUnicodeText | DocumentType.kValuesOnly
            | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // Not used because {@link #isWriteOnly()} is {@code false}.
        DocumentType.ACTUATE_0),

    /** Adobe Portable Document Format.  Writing is only supported for output. */
    PDF(
        (short) -1, // no old file type
        ".pdf",
        DocumentType.kWriteOnly | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION,
        DocumentType.ACTUATE_0),

    /** Adobe Portable Document Format view for a report. */
    PDF_REPORT_VIEW(
        (short) -1, // no old file type
        ".pdf",
        DocumentType.kWriteOnly,
        DocumentRole.VIEW,
        CompatibilityMode.ACTUATE_CURRENT_VERSION,
        DocumentType.ACTUATE_0),

    /**
     * HTML document format. */
    HTML(
        (short) -1, // no old file type
        new String[]{".htm", ".html"},
        DocumentType.kWriteOnly | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION,
        DocumentType.ACTUATE_0),
    
    /** 
     * HTML document format, data only. */
    HTML_DATA_ONLY(
        (short) -1, // no old file type
        new String[]{".htm", ".html"},
        DocumentType.kWriteOnly | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION,
        DocumentType.ACTUATE_0),
        
    /**
     * Microsoft Excel workbook, 5.0 format
     * (writing is NOT supported)
     */
    EXCEL_5_WORKBOOK(
        (short) 4,
        ".xls",
        DocumentType.kSpreadsheet | DocumentType.kSupportsPasswordProtection | DocumentType.kExcel
            | DocumentType.kReadOnly | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.VIEW,
        CompatibilityMode.OFFICE_97, // Not used because {@link #isWriteOnly()} is {@code false}.
        DocumentType.ACTUATE_0),
    
    /** eSpreadsheet 11 workbooks */
    ESPREADSHEET_11_WORKBOOK(
        (short) 17,
        ".vts",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kSupportsPasswordProtection
            | DocumentType.kBiff8 | DocumentType.kReadOnly | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // Not used because {@link #isWriteOnly()} is {@code false}.
        DocumentType.ACTUATE_8),

    /** Formula One 7 workbooks */
    FORMULA_ONE_7_WORKBOOK(
        (short) 13,
        ".vts",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kSupportsPasswordProtection
            | DocumentType.kBiff8 | DocumentType.kReadOnly | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // Not used because {@link #isWriteOnly()} is {@code false}.
        DocumentType.ACTUATE_7),

    /** Formula One 6 workbooks */
    FORMULA_ONE_6_WORKBOOK(
        (short) 12,
        ".vts",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kBiff8 | DocumentType.kReadOnly
            | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // Not used because {@link #isWriteOnly()} is {@code false}.
        DocumentType.ACTUATE_6),

    /** Formula One 3 workbooks */
    FORMULA_ONE_3_WORKBOOK(
        (short) 5,
        ".vts",
        DocumentType.kNative | DocumentType.kSpreadsheet | DocumentType.kReadOnly
            | DocumentType.kPreferredOldFileTypeMatch,
        DocumentRole.DESIGN,
        CompatibilityMode.ACTUATE_CURRENT_VERSION, // Not used because {@link #isWriteOnly()} is {@code false}.
        DocumentType.ACTUATE_5);

    /** Use this to select the default document format for writing. */
    public static final DocumentType CURRENT_FORMAT = ACTUATE_10_WORKBOOK;

    /**
     * Kept equal to ACTUATE_10, the version of CURRENT_FORMAT.
     */
    static final double CURRENT_ACTUATE_VERSION = 10.0;

    /**
     * Every type without the Actuate 9 flag must have a version below ACTUATE_9; non-Actuate
     * formats use ACTUATE_0. isActuate9OrLater asserts the flag and the version agree.
     */
    static final double ACTUATE_10 = 10.0,
                        ACTUATE_9 = 9.0,
                        ACTUATE_8 = 8.0,
                        ACTUATE_7 = 7.0,
                        ACTUATE_6 = 6.0,
                        ACTUATE_5 = 5.0,
                        ACTUATE_0 = 0.0;

    /**
     * Distinct bits combined with OR in each declaration. kPreferredOldFileTypeMatch only decides
     * which type fromOldFileType returns when several share an old file type.
     */
    private static final int kNative                    = 0x0001,
                             kSpreadsheet               = 0x0002,
                             kActuate9OrLater           = 0x0004,
                             kSupportsPasswordProtection = 0x0008,
                             kExcel                     = 0x0010,
                             kBiff8                     = 0x0020,
                             kPlainText                 = 0x0040,
                             kUnicodeText               = 0x0080,
                             kValuesOnly                = 0x0100,
                             kReadOnly                  = 0x0200,
                             kWriteOnly                 = 0x0400,
                             kPreferredOldFileTypeMatch = 0x0800,
                             //means document format is an OpenXML file
                             kOpenXML                   = 0x1000; 

    /**
     * Several types share a value, e.g. 19 for all three Open XML types; -1 marks formats without
     * one.
     */
    private final short  m_oldFileType;
    /**
     * Element 0 is the extension returned by getExtension and appended by appendFileExtension, so
     * every type needs at least one.
     */
    private final String m_extensions[];
    private final int      m_flags;
    private final DocumentRole m_documentRole;
    private final CompatibilityMode m_compatibilityMode;
    private final double m_actuateVersion;

    /**
     * Returns the extension (with leading period) that 
     * identifies this type of file.
     */
    public String getExtension()
    {
        // For HTML and HTML_DATA_ONLY this is ".htm", never ".html".
        return m_extensions[0];
    }
    
    /**
     * Returns a DocumentType object matching a given file extension
     * or <code>null</code> if no match found.
     */
    static DocumentType fromExtension(String extension)
    {
        // Case-sensitive exact match, and the first type in declaration order wins. ".sod" gives
        // ACTUATE_9_WORKBOOK, ".vts" gives ESPREADSHEET_11_WORKBOOK, ".txt" gives TABBED_TEXT, and
        // ".XLSX" gives null. A null extension throws NullPointerException.
        for(DocumentType type : values())
        {
            for(int i = 0; i < type.m_extensions.length; i++)
            {
                if(extension.equals(type.m_extensions[i])) return type;
            }
        }
        return null;
    }
    
    /**
     * Appends extension associated with this document type to the
     * passed file name.  The first known document extension found at
     * the end of the file name is removed before appending.
     */
    public File appendFileExtension(File file)
    {
        if(file == null) return null;
        
        String fileName = file.getPath();
        // Only the match is case-insensitive; the kept part of the path retains its case. For
        // example, ACTUATE_10_WORKBOOK turns "Sales.XLSX" into "Sales.sod".
        String lowerFileName = fileName.toLowerCase();
        
        // iterate through every type      
        search:
        for(DocumentType type : values())
        {
            // check every extension
            for(int i = 0; i < type.m_extensions.length; i++)
            {
                // if found, first remove it
                if(lowerFileName.endsWith(type.m_extensions[i].toLowerCase()))
                {
                    // Cuts the matched extension's length from the original path, e.g. "page.html"
                    // loses 5 characters before ".htm" is added.
                    fileName = fileName.substring
                        (0, fileName.length() - type.m_extensions[i].length());
                    // Leaves both loops, so at most one extension is removed: "a.txt.xls" becomes
                    // "a.txt" plus the new extension.
                    break search;
                }
            }
        }
        
        // add the default extension for the current type
        fileName += m_extensions[0];
        // A path with no known extension only gains one: "notes" becomes "notes.sod".
        return new File(fileName);
    }
    

    /**
     * Returns {@code true} if the document format supports spreadsheet {@link Page}s.
     */
    public boolean isSpreadsheet()
    {
        return (m_flags & kSpreadsheet) != 0;
    }

    /**
     * Returns {@code true} if the document format is a spreadsheet
     * other than {@link #CURRENT_FORMAT}.
     */
    public boolean isForeignSpreadsheet()
    {
        // Compares by identity, so ACTUATE_9_WORKBOOK and ACTUATE_10_REPORT_VIEW both count as
        // foreign.
        return isSpreadsheet() && this != CURRENT_FORMAT;
    }

    /**
     * Returns {@code true} if the document format is Actuate version 9 or later.
     */
    public boolean isActuate9OrLater()
    {
        boolean bActuate9OrLater = (m_flags & kActuate9OrLater) != 0;
        // Checked only when assertions are enabled. ESPREADSHEET_11_WORKBOOK, at version 8 and
        // without the flag, satisfies it.
        assert getActuateVersion() >= ACTUATE_9 == bActuate9OrLater;
        return bActuate9OrLater;
    }

    /**
     * Returns the version of the file format.  The version must be zero
     * for all non-Actuate documents.
     */
    double getActuateVersion()
    {
        return m_actuateVersion;
    }
    
    /**
     * Return compatibility mode for the document format.
     * A compatibility mode is a list of properties of
     * the document format.
     */
    public CompatibilityMode getCompatibilityMode()
    {
        return m_compatibilityMode;
    }

    /**
     * Returns the default role for this file type.
     */
    public DocumentRole getDocumentRole()
    {
        return m_documentRole;
    }
    /**
     * Returns true if the document format supports password protection.
     */
    public boolean supportsPasswordProtection()
    {
        return (m_flags & kSupportsPasswordProtection) != 0;
    }

    /**
     * Returns true if this is a native document format as opposed to a
     * non-native document format.
     */
    public boolean isNative()
    {
        return (m_flags & kNative) != 0;
    }
    
    /**
     * Returns true if this is Office Open XML file format
     */
    public boolean isOpenXML()
    {
        return (m_flags & kOpenXML) != 0;
    }

    /** Returns true if the document format is a Microsoft Excel spreadsheet format. */
    public boolean isExcelSpreadsheet()
    {
        return isSpreadsheet() && (m_flags & kExcel) != 0 ;
    }

    /** Returns true if the document format is a BIFF8 Excel spreadsheet format. */
    public boolean isExcel97Spreadsheet()
    {
    	// isExcelSpreadsheet is tested first so the assertion in getBiffVersion is never reached
    	// for non-Excel types.
    	return isExcelSpreadsheet() && (getBiffVersion() ==8);
    }

    /**
     * Set on the Actuate 9 types and older formats, but not on the Actuate 10 types.
     */
    public boolean isReadOnly()
    {
        return (m_flags & kReadOnly) != 0;
    }

	/**
     * Returns true if the document format is write-only: it's not useful to 
     * read in to the Workbook object -- it's just useful as output and the
     * contents of the Workbook object should be preserved
     */
    public boolean isWriteOnly()
    {
        return (m_flags & kWriteOnly) != 0;
    }

    /** Returns the BIFF version for a given document format.  Assumes an Excel spreadsheet or native format. */
    int getBiffVersion()
    {
        assert isExcelSpreadsheet() || isNative();
        // Any Excel or native type without kBiff8 reports 5, e.g. EXCEL_5_WORKBOOK and
        // FORMULA_ONE_3_WORKBOOK.
        return ((m_flags & kBiff8) != 0 ? 8 : 5);
    }

    /**
     * Returns the enum value for a given document format
     */
    int getVersionFlagBit()
    {
        // The same number as getOldFileType, so PDF and HTML types return -1.
        return getOldFileType();
    }

    /** Returns true if the document format is plain-text: tab delimited. */
    boolean isPlainText()
    {
        return (m_flags & kPlainText) != 0;
    }

    /** Returns true if the document format is Unicode text. */
    boolean isUnicodeText()
    {
        return (m_flags & kUnicodeText) != 0;
    }

    /** Returns true if the document format is values only. */
    boolean isValuesOnly()
    {
        return (m_flags & kValuesOnly) != 0;
    }

    /*
     * Implementation details.
     */

    DocumentType(short nOldFileType,
                   String extension,
                   int nFlags,
                   DocumentRole documentRole,
                   CompatibilityMode compatibilityMode,
                   double nActuateVersion)
    {
        // Wraps the single extension so both constructors store an array.
        this(nOldFileType, new String[]{extension}, nFlags, documentRole, compatibilityMode, nActuateVersion);
    }
    
    DocumentType(short nOldFileType,
                   String extensions[],
                   int nFlags,
                   DocumentRole documentRole,
                   CompatibilityMode compatibilityMode,
                   double nActuateVersion)
    {
        m_oldFileType = nOldFileType;
        m_extensions = extensions;
        m_flags = nFlags;
        m_documentRole = documentRole;
        m_compatibilityMode = compatibilityMode;
        m_actuateVersion = nActuateVersion;
    }

    short getOldFileType()
    {
        return m_oldFileType;
    }

    /**
     * Returns null when nothing matches. The first matching type is kept unless a later match
     * carries the preferred flag, so the last preferred match wins. 18 gives ACTUATE_9_WORKBOOK,
     * 20 gives ACTUATE_10_WORKBOOK, and -1 gives HTML_DATA_ONLY, replacing PDF and HTML.
     */
    static DocumentType fromOldFileType(short nOldFileType)
    {
        DocumentType documentType = null;

        for (DocumentType f : DocumentType.values())
            if ((f.getOldFileType() == nOldFileType)
                && (documentType == null || (f.m_flags & kPreferredOldFileTypeMatch) != 0))
                documentType = f;

        return documentType;
    }
}
