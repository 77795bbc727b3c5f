package com.f1j.util.datetime;

import com.f1j.util.Const;
import com.f1j.util.ObjConst;
import com.f1j.util.StringToken;
import com.f1j.util.WeightTableBase;

/**
 * This class represents an input token used when parsing date and time
 * values.<br>
 * Instances of the {@link InputToken} class pair a string surrogate with a
 * token type and a value.
 * 
 */
public class InputToken extends ObjConst {
  /**
   * Set once in the constructor; the string token is kept by reference, not copied.
   */
  private final StringToken m_token;
  private final int         m_type;
  private final int         m_value;

  /**
   * Constructs a {@link InputToken} object.
   * 
   * @param token
   *          A string token representing the content of the {@link InputToken}
   *          .
   * @param type
   *          The token type as specified by the constants defined in the
   *          {@link InputFormat} class.
   * @param value
   *          A value associated with this token.
   */
  public InputToken(StringToken token, int type, int value) {
    m_token = token;
    m_type = type;
    m_value = value;
  }

  /**
   * Constructs a {@link InputToken} object.
   * 
   * @param table
   *          the weight table used to build the string token.
   * @param inString
   *          the text of the string token.
   * @param type
   *          The token type.
   * @param value
   *          A value associated with this token.
   */
  public InputToken(WeightTableBase table, String inString, int type, int value)
  {
    this(new StringToken(table, inString), type, value);
  }

  /**
   * Compares two InputToken objects according to the length of their string
   * surrogates.
   * 
   * @param o
   *          This parameter is cast to an <code>InputToken</code> object.
   * @return A negative integer, zero, or a positive integer as this
   *         <code>InputToken</code> is longer than, as long as, or shorter
   *         than the <code>InputToken</code> specified as a method parameter.
   */
  public int compare(Const o) {
    // Sorts tokens with more weights first. A token with 5 weights against one with 3 gives 3 - 5
    // = -2, so the longer one comes first. The argument must be an InputToken.
    return ((InputToken) o).m_token.m_weights.length - m_token.m_weights.length;
  }

  /**
   * Returns the string surrogate represented by the {@link InputToken} object.
   * 
   * @return The string surrogate provided to the <code>InputToken</code>
   *         constructor.
   */
  public StringToken getStringToken() {
    return m_token;
  }

  /**
   * Returns the type associated with the {@link InputToken} object.
   * 
   * @return The type set in the constructor of the
   *         {@link InputToken}.
   */
  public int getType() {
    return m_type;
  }

  /**
   * Returns the value associated with the {@link InputToken} object.
   * 
   * @return The value set in the <code>InputToken</code> constructor.
   */
  public int getValue() {
    return m_value;
  }
}
