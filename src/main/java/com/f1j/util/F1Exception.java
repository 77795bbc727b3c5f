package com.f1j.util;

/**
 * The base of the product's checked exceptions. An exception carries a short error number (0 to
 * 107, the numbers that errorNumberToText knows) and may carry an EType, which names the
 * resource class and resource id of its message, and arguments for that message.
 */
public class F1Exception extends Exception {

  /** The error number used when none is given. */
  private static final short kGeneral = 1;

  /** The highest error number that has a message. */
  private static final short kLastError = 107;

  /**
   * Names one kind of error: the resource class that holds its message, the message's id in that
   * class and the error number that getError() reports for it.
   */
  public static class EType {

    private final Class m_rscClass;
    private final int m_rscId;
    private final short m_error;

    public EType(final Class rscClass, final int rscId) {
      this(rscClass, rscId, kGeneral);
    }

    public EType(final Class rscClass, final int rscId, final short error) {
      m_rscClass = rscClass;
      m_rscId = rscId;
      m_error = error;
    }

    public short getError() {
      return m_error;
    }

    /**
     * Looks the message up with the group this thread has locked, if any. The arguments, when
     * there are some, fill the message's %1, %2 ... places.
     */
    String getMessage(final boolean localized, final String[] args) {
      String text = localized ? Group.getLocalizedString(m_rscClass, m_rscId)
                              : Group.getString(m_rscClass, m_rscId);
      if (text != null && args != null && args.length > 0) {
        text = RscBase.formatString(text, args);
      }
      return text;
    }
  }

  /** The value given does not suit the parameter's type. */
  public static final EType eInvalidValueForParameterType = new EType(Resources.class,
      Resources.rscErrorInvalidValueForParameterType, (short) 73);

  private final short m_error;
  private final EType m_type;
  private final String[] m_args;

  public F1Exception() {
    this(kGeneral);
  }

  public F1Exception(final short error) {
    super();
    m_error = error;
    m_type = null;
    m_args = null;
  }

  public F1Exception(final short error, final Throwable cause) {
    this(error);
    initCause(cause);
  }

  public F1Exception(final short error, final String message, final Throwable cause) {
    super(message, cause);
    m_error = error;
    m_type = null;
    m_args = null;
  }

  public F1Exception(final short error, final String message) {
    this(error, message, null);
  }

  /**
   * Wraps cause. A cause that is an F1Exception lends its error number and type.
   */
  public F1Exception(final Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
    if (cause instanceof F1Exception) {
      final F1Exception f1 = (F1Exception) cause;
      m_error = f1.m_error;
      m_type = f1.m_type;
      m_args = f1.m_args;
    } else {
      m_error = kGeneral;
      m_type = null;
      m_args = null;
    }
  }

  public F1Exception(final String message) {
    super(message);
    m_error = kGeneral;
    m_type = null;
    m_args = null;
  }

  public F1Exception(final EType type) {
    this(type, null, null);
  }

  public F1Exception(final EType type, final String[] args) {
    this(type, null, args);
  }

  public F1Exception(final EType type, final Throwable cause) {
    this(type, cause, null);
  }

  public F1Exception(final EType type, final Throwable cause, final String[] args) {
    super();
    m_type = type;
    m_error = type == null ? kGeneral : type.getError();
    m_args = args;
    if (cause != null) {
      initCause(cause);
    }
  }

  /**
   * Returns the error number, one of those that errorNumberToText turns into text.
   */
  public short getError() {
    return m_error;
  }

  /**
   * Returns the kind of error, or null when the exception was made from an error number alone.
   */
  public EType getType() {
    return m_type;
  }

  /**
   * Returns what lies behind the error, which is the message of its cause, or null if it has
   * none.
   */
  public String getDescription() {
    final Throwable cause = getCause();
    return cause == null ? null : cause.getLocalizedMessage();
  }

  public String getMessage() {
    return getMessage(false);
  }

  public String getLocalizedMessage() {
    return getMessage(true);
  }

  /**
   * A message given to the constructor wins; else the type's message, else the error number's.
   */
  private String getMessage(final boolean localized) {
    final String message = super.getMessage();
    if (message != null) {
      return message;
    }
    if (m_type != null) {
      return m_type.getMessage(localized, m_args);
    }
    return localized ? Group.getLocalizedString(Resources.class, getResourceId(m_error))
                     : Group.getString(Resources.class, getResourceId(m_error));
  }

  /**
   * Returns the text of an error number in the given locale of the group.
   */
  public static String getMessage(final short error, final Group group, final int locale) {
    return Resources.getResources(group, locale).getString(getResourceId(error));
  }

  /**
   * Maps an error number to its message in Resources. The messages follow the numbers in order
   * from rscErrorNone, but the headless message, which is the last number, stands among the
   * printer messages. Numbers out of range give the general message.
   */
  private static int getResourceId(final short error) {
    if (error < 0 || error > kLastError) {
      return Resources.rscErrorGeneral;
    }
    if (error == kLastError) {
      return Resources.rscHeadlessError;
    }
    final int headless = Resources.rscHeadlessError - Resources.rscErrorNone;
    return Resources.rscErrorNone + (error < headless ? error : error + 1);
  }

  /**
   * Throws t as an F1Exception: an F1Exception as it is, anything else wrapped.
   */
  public static void throwF1Exception(final Throwable t) throws F1Exception {
    if (t instanceof F1Exception) {
      throw (F1Exception) t;
    }
    throw new F1Exception(t);
  }
}
