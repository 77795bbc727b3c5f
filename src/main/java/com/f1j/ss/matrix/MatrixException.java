/*
 * MatrixException carries either a plain message or a resource id with up to three substitution
 * strings, and builds its text only when read, from a Resources table. getMessage and
 * getLocalizedMessage obtain that table by locking a Group, then delegate to
 * getMessage(Resources). That method formats the resource string and appends the cause's message,
 * recursing into nested MatrixExceptions. toString returns the same text as getMessage.
 */
package com.f1j.ss.matrix;

import com.f1j.util.F1Exception;
import com.f1j.util.Group;

public class MatrixException extends F1Exception
{

  /**
   * Marks an absent resource id. If m_resId keeps it, getMessage(Resources) returns the plain
   * message passed to F1Exception; if m_resId1 keeps it, the resource lookup for the first slot is
   * skipped.
   */
  private static final int kNoResId = -1;

  private int m_resId = kNoResId;
  private int m_resId1 = kNoResId;
  private String m_str1 = "";
  private String m_str2 = "";
  private String m_str3 = "";

  MatrixException(String message)
  {
    super(message);
  }

  MatrixException(Throwable t, String message)
  {
    super((short) 1, message, t);
  }

  MatrixException(Throwable t)
  {
    super((short) 1, t);
  }

  MatrixException(int resId)
  {
    this(resId, "", "", "");
  }

  MatrixException(int resId, String str1)
  {
    this(resId, str1, "", "");
  }

  MatrixException(int resId, int resId1)
  {
    this(resId, resId1, "", "");
  }

  MatrixException(int resId, String str1, String str2)
  {
    this(resId, str1, str2, "");
  }

  MatrixException(int resId, int resId1, String str1)
  {
    this(resId, resId1, str1, "");
  }

  MatrixException(int resId, String str1, String str2, String str3)
  {
    this(null, resId, str1, str2, str3);
  }

  MatrixException(int resId, int resId1, String str1, String str2)
  {
    this(null, resId, resId1, str1, str2);
  }

  MatrixException(Throwable t, int resId)
  {
    this(t, resId, "", "", "");
  }

  MatrixException(Throwable t, int resId, String str1)
  {
    this(t, resId, str1, "", "");
  }

  MatrixException(Throwable t, int resId, String str1, String str2)
  {
    this(t, resId, str1, str2, "");
  }

  MatrixException(Throwable t, int resId, String str1, String str2, String str3)
  {
    super((short) 1);
    initCause(t);
    m_resId = resId;
    // Null arguments become the literal "<null>", so a formatted slot still shows something.
    m_str1 = (str1 == null) ? "<null>" : str1;
    m_str2 = (str2 == null) ? "<null>" : str2;
    m_str3 = (str3 == null) ? "<null>" : str3;
  }

  MatrixException(Throwable t, int resId, int resId1, String str1, String str2)
  {
    super((short) 1);
    initCause(t);
    m_resId = resId;
    m_resId1 = resId1;
    // m_str1 stays empty because getMessage fills it from resId1, so the caller's strings shift to
    // the second and third slots. For example, MatrixException(5, 7, "a") formats id 5 with (text
    // of id 7, "a", "").
    m_str2 = (str1 == null) ? "<null>" : str1;
    m_str3 = (str2 == null) ? "<null>" : str2;
  }

  /**
   * Returns a localized message for the exception.
   */
  @Override 
  public String getMessage()
  {
    return getMessage(Resources.lockAndGetResources(new Group()));
  }

  /**
   * Returns a localized message for the exception.
   */
  @Override 
  public String getLocalizedMessage()
  {
    // use the Group already locked by this thread if there is one, otherwise
    // create a new group and lock it
    Group group = Group.findAvailable(false);
    // With no locked group on this thread, a new Group is created and locked through
    // lockAndGetResources.
    if ((group == null) || (!group.hasLock()))
    {
      return getMessage(Resources.lockAndGetResources(new Group()));
    }

    return getMessage(Resources.getResources(group));
  }

  /**
   * Returns a localized message for the exception.
   */
  public String getMessage(Resources resources)
  {
    if (m_resId == kNoResId)
      return super.getMessage();

    // The first slot is looked up again, and overwritten, on every call.
    if (m_resId1 >= 0)
      m_str1 = resources.getString(m_resId1);

    StringBuffer buff = new StringBuffer();
    String msg = resources.formatString(m_resId, m_str1, m_str2, m_str3);
    buff.append(msg);

    // if we have a cause, append its message to provide as much info to the
    // user as possible.
    Throwable cause = getCause();
    if (cause != null)
    {
      buff.append("\n");
      if (cause instanceof MatrixException)
      {
        // A nested MatrixException is formatted with the same resources, so the whole chain uses
        // one table.
        buff.append(((MatrixException) cause).getMessage(resources));
      } else
      {
        boolean thirdPartyException = false;
        final String externalExceptionPkgPrefix = "com";
        // A cause whose package name starts with "com" contributes only its message; any other
        // cause contributes its toString, which includes its class name.
        Package pkg = cause.getClass().getPackage();
        if (pkg.getName().startsWith(externalExceptionPkgPrefix))
        {
          thirdPartyException = true;
        }

        if (thirdPartyException)
        {
          buff.append(cause.getMessage());
        } else
        {
          buff.append(cause.toString());
        }
      }
    }
    return buff.toString();
  }

  /**
   * Returns a localized message for the exception.
   */
  @Override 
  public String toString()
  {
    return getMessage();
  }

}
