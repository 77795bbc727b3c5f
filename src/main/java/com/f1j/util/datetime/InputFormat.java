package com.f1j.util.datetime;

import com.f1j.util.Const;
import com.f1j.util.ObjConst;

/**
 * This class represents an input format used when parsing date and time
 * values.<br>
 * A pattern string is split into tokens, and the resulting format is
 * classified as either a date format or a time format depending on the
 * tokens it contains.<br>
 * <br>
 * date-related tokens: <br>
 * <ul compact>
 * <li>month name ([Month])</li>
 * <li>era name (G)</li>
 * <li>month, day and year labels ([M], [D], [Y])</li>
 * <li>Hangul month, day and year labels ([MH], [DH], [YH])</li>
 * <li>'/' character</li>
 * </ul>
 * <br>
 * time-related tokens:
 * <ul compact>
 * <li>'am'/'pm' ([am/pm])</li>
 * <li>hour, minute and second labels ([h], [m], [s])</li>
 * <li>':' character</li>
 * </ul>
 * <br>
 * Instances of the class {@link InputFormat} are {@link ObjConst} objects and
 * can be compared by their token chains.
 */
public class InputFormat extends ObjConst {
  /**
   * Represents a mask for the format's primary tokens. These tokens are made
   * up of the masks listed here.
   */
  public static final int primaryTokenMask = 0xFF;

  /** Represents a mask for a format token. */
  public static final int fullTokenMask = 0x3FFF;

  /** Represents a marker for a time-related format token. */
  public static final int timeTokenMarker = 0x8000;

  /** Represents a marker for a date-related format token. */
  public static final int dateTokenMarker = 0x4000;

  /** Represents a number token. */
  public static final int number = 0;

  /** Represents a month's name token. */
  public static final int monthName = 1 | dateTokenMarker;

  /** Represents an era's name token. */
  public static final int eraName = 2 | dateTokenMarker;

  /** Represents an ASCII month label token. */
  public static final int monthLabel = 3 | dateTokenMarker;

  /** Represents an ASCII day label token. */
  public static final int dayLabel = 4 | dateTokenMarker;

  /** Represents an ASCII year label token. */
  public static final int yearLabel = 5 | dateTokenMarker;

  /** Represents a date separator token (ASCII slash). */
  public static final int dateSeparator = 6 | dateTokenMarker;

  /** Represents a comma token. */
  public static final int comma = 7;

  /** Represents a dot token. */
  public static final int period = 8;

  /** Represents an 'am'/'pm' label token. */
  public static final int ampm = 9 | timeTokenMarker;

  /** Represents a time separator token (ASCII colon). */
  public static final int timeSeparator = 10 | timeTokenMarker;

  /** Represents an ASCII hour label token. */
  public static final int hourLabel = 11 | timeTokenMarker;

  /** Represents an ASCII minute label token. */
  public static final int minuteLabel = 12 | timeTokenMarker;

  /** Represents an ASCII second label token. */
  public static final int secondLabel = 13 | timeTokenMarker;

  /** Represents a native Hangul month label token. */
  public static final int monthLabelHangul = 14 | dateTokenMarker;

  /** Represents a native Hangul day label token. */
  public static final int dayLabelHangul = 15 | dateTokenMarker;

  /** Represents a native Hangul year label token. */
  public static final int yearLabelHangul = 16 | dateTokenMarker;

  /** Represents the day token. */
  public static final int day = 1 << 8;

  /** Represents the month token. */
  public static final int month = 2 << 8;

  /** Represents the year token. */
  public static final int year = 3 << 8;

  /** Represents the four-digit year token. */
  public static final int year4Digit = 4 << 8;

  /** Represents the era year token. */
  public static final int eraYear = 5 << 8;

  /** Represents the hour token. */
  public static final int hour = 6 << 8;

  /** Represents the minute token. */
  public static final int minute = 7 << 8;

  /** Represents the second token. */
  public static final int second = 8 << 8;

  /**
   * Token codes in pattern order. The array is sized to the pattern length because every token
   * consumes at least one character; only the first m_length slots are filled.
   */
  private final int            m_tokens[];
  /** Represents the format's length. */
  private final int            m_length;
  /** Contains Bit flags for each distinct format token. */
  private final int            m_bitFlags;
  /** Index into the pattern table. */
  private final short          m_formatIndex;
  /** Identifies whether this format contains a time-related token. */
  private final boolean        m_isTimeFormat;
  /** Identifies whether this format contains a date-related token. */
  private final boolean        m_isDateFormat;

  /**
   * Retrieves the bit flags associated with the specified format token.
   * 
   * @param inToken
   *          the format token to retrieve bit flags for.
   * @return the queried bit flags.
   */
  public static int getBitFlags(int inToken) {
    // Only the low byte picks the bit. For example monthName (0x4001) gives 1 << 1 = 2, and
    // yearLabelHangul gives 1 << 16. The numeric tokens day through second have a zero low byte,
    // so like number they all give bit 0.
    return (1 << (inToken & primaryTokenMask));
  }

  /*
   * Returns the bit flags for the represented format.
   */
  public int getBitFlags() {
    return m_bitFlags;
  }

  /*
   * Returns the length of the represented format.
   */
  public int getLength() {
    return m_length;
  }

  /*
   * Retrieves a single format token at the given token index.
   */
  public int getToken(int pos) {
    return m_tokens[pos];
  }

  /*
   * Identifies whether this format contains a time-related token.
   */
  public boolean isTimeFormat() {
    return m_isTimeFormat;
  }

  /*
   * Identifies whether this format contains a date-related token.
   */
  public boolean isDateFormat() {
    return m_isDateFormat;
  }

  /*
   * Returns the index into the pattern table from which the represented format
   * has been derived.
   */
  public short getFormatIndex() {
    return m_formatIndex;
  }

  /**
   * Constructs an object that represents one of the input formats of the given
   * formatter. Slashes are treated as date separators.
   * 
   * @param formatExpr
   *          source expression to derive the represented input format from.
   * @param formatIndex
   *          index into the pattern table.
   */
  public InputFormat(String formatExpr, short formatIndex) {
    this(formatExpr, formatIndex, false);
  }

  /**
   * Constructs an object that represents one of the input formats of the given
   * formatter.
   * 
   * @param formatExpr
   *          source expression to derive the represented input format from.
   * @param formatIndex
   *          index into the pattern table.
   * @param treatAsPeriod
   *          If this flag is set, slashes are treated as a period. Otherwise,
   *          they are treated as date separators.
   */
  public InputFormat(String formatExpr, short formatIndex, boolean treatAsPeriod) {
    // Splits the pattern into tokens, skipping spaces between them, and records the merged bit
    // flags and whether a date or a time token occurred. Every non-space character must begin one
    // of the tokens below.
    int retIndex;
    TinyParser parser;
    int token;
    int mergedBitFlags = 0;
    boolean isTimeFormat = false;
    boolean isDateFormat = false;

    m_formatIndex = formatIndex;

    // Initialize analysis variables.
    m_tokens = new int[formatExpr.length()];
    retIndex = 0;
    parser = new TinyParser(formatExpr);

    // Traverse the token chain.
    while (!(parser.clipSpace().atEnd())) {
      // Identify the next token.
      token = 0;
      // The bracketed labels all begin with '[', so testing single characters first never consumes
      // part of a label. "[M]" cannot match the start of "[Month]" or "[MH]" because it needs ']'
      // in third place. With treatAsPeriod a slash becomes period, which has no date marker and so
      // no longer makes the format a date format.
      if (parser.clip('/')) {
        // Handle the date separator.
        token = treatAsPeriod ? period : dateSeparator;
      } else if (parser.clip(':')) {
        // Handle the time separator.
        token = timeSeparator;
      } else if (parser.clip('M')) {
        // Handle the numeric month token.
        token = month;
      } else if (parser.clip('D')) {
        // Parse the day token.
        token = day;
      } else if (parser.clip('Y')) {
        // Handle the year token.
        token = year;
      } else if (parser.clip('E')) {
        // Detect the era year.
        token = eraYear;
      } else if (parser.clip('G')) {
        // Handle the era name.
        token = eraName;
      } else if (parser.clip('h')) {
        // Handle hours.
        token = hour;
      } else if (parser.clip('m')) {
        // Handle minutes.
        token = minute;
      } else if (parser.clip('s')) {
        // Handle seconds.
        token = second;
      } else if (parser.clip(',')) {
        // Parse commas.
        token = comma;
      } else if (parser.clip('.')) {
        // Parse periods.
        token = period;
      } else if (parser.clip("[YYYY]")) {
        // 4-digit format.
        token = year4Digit;
      } else if (parser.clip("[Month]")) {
        // Parse month names.
        token = monthName;
      } else if (parser.clip("[M]")) {
        // Handle a generic month label.
        token = monthLabel;
      } else if (parser.clip("[D]")) {
        // Handle a generic day label.
        token = dayLabel;
      } else if (parser.clip("[Y]")) {
        // Handle a generic year label.
        token = yearLabel;
      } else if (parser.clip("[am/pm]")) {
        // Handle the 'am'/'pm' label.
        token = ampm | timeTokenMarker;
      } else if (parser.clip("[h]")) {
        // Handle a generic hour label.
        token = hourLabel;
      } else if (parser.clip("[m]")) {
        // Handle a generic minute label.
        token = minuteLabel;
      } else if (parser.clip("[s]")) {
        // Handle a generic second label.
        token = secondLabel;
      } else if (parser.clip("[MH]")) {
        // Handle a Hangul month label.
        token = monthLabelHangul;
      } else if (parser.clip("[DH]")) {
        // Handle a Hangul day label.
        token = dayLabelHangul;
      } else if (parser.clip("[YH]")) {
        // Handle a Hangul year label.
        token = yearLabelHangul;
      }

      // Reaching here with token 0 means the pattern held a character that starts no known token.
      assert (token != 0);

      m_tokens[retIndex++] = token;
      mergedBitFlags |= getBitFlags(token);
      // The marker bits, not the bit flags, decide the classification; numbers, commas and periods
      // count as neither.
      isTimeFormat |= ((token & timeTokenMarker) != 0);
      isDateFormat |= ((token & dateTokenMarker) != 0);
    }

    m_length = retIndex;
    m_bitFlags = mergedBitFlags;
    m_isTimeFormat = isTimeFormat;
    m_isDateFormat = isDateFormat;

    // A format must hold date tokens or time tokens, never both and never neither. For example
    // "M/D/Y" is a date format only through its slashes, while "M D Y" has no marked token and
    // fails this check.
    assert (m_isTimeFormat ^ m_isDateFormat);
  }

  /*
   * Compares the content of this object's internal token chain with that of the
   * "src" object.
   */
  public int compare(Const src) {
    // Orders longer token chains first. Chains of equal length are ordered by their first
    // differing token, compared without the marker bits. The argument must be an InputFormat.
    InputFormat fmt = (InputFormat) src;
    int i, result;

    // Start comparing token counts.  Sort in descending order.
    result = fmt.m_length - m_length;

    // Compare the token chains.
    for (i = 0; (result == 0) && (i < m_length); i++) {
      // fullTokenMask drops the date and time markers, so tokens compare by their number and label
      // codes alone.
      result = (m_tokens[i] & fullTokenMask)
        - (fmt.m_tokens[i] & fullTokenMask);
    }

    return result;
  }

  /**
   * The class {@link TinyParser} assists in identifying format tokens within a
   * character chain.
   */
  private static class TinyParser {
    /** Character chain processing object. */
    private final String  m_string;    // 0 <= m_pos <= m_string.length
    /** The current reading position of the given string. */
    private int m_pos;

    /**
     * Constructs an object on the basis of a given character chain. Set the
     * reading position to the first character of the string.
     * 
     * @param s
     *          character chain to be different from <tt>null</tt>.
     */
    TinyParser(String s) {
      m_string = s;
      m_pos = 0;
    }

    /**
     * Look for arbitrary many consecutive spaces at the current reading
     * position, starting at this position, and advance the reading position if
     * necessary.
     * 
     * @return this object containing an identical reading position if no spaces
     *         are found.
     */
    TinyParser clipSpace() {
      // Only the ASCII space is skipped; tabs and other whitespace are left for the token checks.
      while (m_pos < m_string.length() && m_string.charAt(m_pos) == ' ') {
        m_pos++;
      }
      return this;
    }

    /**
     * Look for the specified character sequence at the current reading
     * position. Advance the current reading position if the sequence is found.
     * 
     * @param s
     *          character sequence to look for.
     * @return <tt>true</tt> if the sequence can be found at the current reading
     *         position.
     */
    boolean clip(String s) {
      // startsWith with an offset returns false when too few characters remain, so no separate
      // bounds check is needed.
      if (m_string.startsWith(s, m_pos)) {
        m_pos += s.length();
        return true;
      }
      return false;
    }

    /**
     * Look for the specified character at the current reading position. Advance
     * the reading position if the character is found.
     * 
     * @param c
     *          character to look for.
     * @return <tt>true</tt> if the given character is found.
     */
    boolean clip(char c) {
      // The bounds check keeps charAt from throwing at the end of the string.
      if (m_pos < m_string.length() && m_string.charAt(m_pos) == c) {
        m_pos++;
        return true;
      }
      return false;
    }

    /**
     * Tests if this character IO object's reading position has reached the end
     * of the given character sequence.
     * 
     * @return <tt>true</tt> if no characters are left to be read.
     */
    boolean atEnd() {
      return (m_pos >= m_string.length());
    }
  }
}
