package com.f1j.swing.tools;

import java.io.File;

/**
 * A file chooser filter that accepts directories and files whose extension
 * matches one of a set of extensions.
 */
public class FileFilter extends javax.swing.filechooser.FileFilter
{

  /**
   * Stored as passed, without a copy. A null array fails at the length read in the constructor.
   */
  private String m_extensions[];
  private String m_description;
  private short m_sType;
  private Object m_type;

  /**
   * @see javax.swing.filechooser.FileFilter#accept(File)
   */
  public boolean accept(File f)
  {
    // A null file is rejected. Directories are always accepted, whatever the extensions, so the
    // chooser can still move between folders.
    boolean accept = false;

    if (f != null)
      if (f.isDirectory())
        accept = true;
      else
        accept = match(getExtension(f));

    return accept;
  }

  /**
   * Same as calling this(extension, description, (short) 0).
   * 
   * @param extension -
   *          see this(String[], String, short)
   * @param description -
   *          see this(String[], String, short)
   */
  public FileFilter(String extension, String description)
  {
    this(extension, description, (short) 0);
  }

  /**
   * Same as calling this(extensions, description, (short) 0).
   * 
   * @param extentions -
   *          see this(String[], String, short)
   * @param description -
   *          see this(String[], String, short)
   */
  public FileFilter(String[] extensions, String description)
  {
    this(extensions, description, (short) 0);
  }

  /**
   * Same as calling this(new String[] { extension }, description, sType).
   * 
   * @param extension -
   *          see this(String[], String, short)
   * @param description -
   *          see this(String[], String, short)
   */
  public FileFilter(String extension, String description, short sType)
  {
    this(new String[] { extension }, description, sType);
  }

  /**
   * Same as calling this(extensions, description, sType, null).
   * 
   * @param extensions -
   *          see this(String[], String, short, Object)
   * @param description -
   *          see this(String[], String, short, Object)
   * @param sType -
   *          see this(String[], String, short, Object)
   */
  public FileFilter(String[] extensions, String description, short sType)
  {
    this(extensions, description, sType, null);
  }


  /**
   * Same as calling this(new String[] { extension }, description, type).
   * 
   * @param extension -
   *          see this(String[], String, short)
   * @param description -
   *          see this(String[], String, short)
   * @param type -
   *          see this(String[], String, short)
   */
  public FileFilter(String extension, String description, Object type)
  {
    this(new String[] { extension }, description, type);
  }


  /**
   * Same as calling this(extensions, description, (short) 0, type).
   * 
   * @param extensions
   * @param description
   * @param type  -
   *          see this(String[], String, short)
   */
  public FileFilter(String[] extensions, String description, Object type)
  {
    this(extensions, description, (short) 0, type);
  }


  /**
   * Constructor. This filtering mechanism works for named extensions (such as
   * "doc", "txt", etc). The description is appended with the extensions
   * listed, ex.:
   * <p>
   *  <em>"(*.txt; *.java)"</em>
   * <p/>
   * 
   * @param extensions -
   *          an array of extensions to match (designate one extension by passing
   *          an array with a single element). An element containing only the
   *          character '*' matches every file, including extensionless ones.
   *          Do not include a '.' delimiter.
   * @param description -
   *          A description of the filter.
   * @param sType -
   *          a short type code stored with this filter.
   * @param type - 
   *          an object associated with this FileFilter.
   *          see m_type.
   */
  private FileFilter (String[] extensions, String description, short sType, Object type)
  {
    // The description is built once here, so later changes to the caller's array affect matching
    // but not the description.
    m_extensions = extensions;
    int len = m_extensions.length;
    if (len > 0)
    {
      // For example, description "Text" with {"txt", "java"} becomes "Text (*.txt; *.java)". An
      // empty array leaves the description unchanged.
      String tmp = description + " (";
      for (int i = 0; i < len; i++)
      {	
        tmp += "*." + m_extensions[i];
        // The separator goes only between entries, never after the last one.
        if (i < len -1)
          tmp += "; ";
      }
      tmp += ")";
      description = tmp;
    }
    m_description = description;
    m_sType = sType;
    m_type = type;
  }

  /**
   * Returns the description of this filter, including the list of extensions.
   * 
   * @see javax.swing.filechooser.FileFilter#getDescription()
   */
  public String getDescription()
  {
    return m_description;
  }

  /**
   * Returns the extension at the given index with a preceding '.' delimiter.
   * 
   * @param i
   *          the number of the extension to return.
   * @return a String, the ith extension preceded by '.'.
   */
  public String getExtension(int i)
  {
    // An index outside 0..getExtensionCount()-1 throws ArrayIndexOutOfBoundsException.
    return "." + m_extensions[i];
  }

  /**
   * Returns the number of extensions (type of files) supported by this filter.
   * 
   * @return an int, the number of supported extensions.
   */
  public int getExtensionCount()
  {
    return m_extensions.length;
  }

  /**
   * Get the short stored with this filter. The +short+
   * type was the previous means of storing information about
   * the filter set. Now, +m_type+ is used. An assertion
   * will fail if the type +m_type+ has been set.
   * 
   * @return a short, the type code of this filter.
   * 
   * @see m_type .
   */
  public short getType()
  {
    // This filter must not have been constructed with an object.
    assert m_type == null;
    // With assertions disabled, a filter built with an object returns its short code, which is
    // always 0 for the object constructors.
    return m_sType;
  }
  
  /**
   * Get the object stored in this filter. This is how
   * you can store a type with this filter.
   * 
   * @return null or the set object.
   * @see getType .
   */
  public Object getTypeObj()
  {
    return m_type;
  }

  /**
   * Returns true if the extension string matches one of the extentions
   * handled by this class.
   * 
   * @param extension
   *          an extension or null for extensionless files;
   *          the extension, if != null, should be passed in in the form
   *          "ext..." without a preceeding '.' delimiter.
   */
  private boolean match(String extension)
  {
    boolean match = false;
    boolean hasExtension = extension != null;
    
    // A "*" entry matches even a null (extensionless) name. Other entries never match null.
    for (int i = 0; i < m_extensions.length; ++i)
    {
      String curExt = m_extensions[i];
      if (curExt.equals("*") || (hasExtension && curExt.equalsIgnoreCase(extension)))
      {
        match = true;
        break;
      }
    }
    return match;
  }

  /**
   * Returns the lower-case extension of the file represented by the passed in
   * File or null for extensionless files.
   * 
   * @param f
   *          a File from which to strip the extension
   * @return a String, either the extension string without the preceeding '.'
   *         delimiter or null
   */
  private String getExtension(File f)
  {
    String extension = null;
    String s = f.getName();
    int i = s.lastIndexOf('.');

    // i > 0 treats a name that only starts with a dot, such as ".profile", as extensionless. i <
    // length-1 does the same for a trailing dot, such as "name.". For example, "Report.TXT" gives
    // "txt" and "a.tar.gz" gives "gz".
    if (i > 0 && i < s.length() - 1)
      extension = s.substring(i + 1).toLowerCase();

    return extension;
  }
}
