/*
 * Builds and caches, per format and UI locale pair, the tokens that number and date format codes
 * are written with, together with the comparison operators, color names and the sets of characters
 * that count as special. The constructor fills every token either from localized resources or from
 * built-in defaults, then calls initSpecialChars, which reads those tokens to build the two
 * special-character buffers. getFormatSymbols is the entry point: it looks first in the caller's
 * Group, then in a shared static cache, and only constructs a new instance when both miss.
 */
package com.f1j.util;

public class FormatSymbols extends LocaleObj
{
  /**
   * Builds two character sets from tokens that must already be assigned, so it may only run after
   * every token field is set. m_cbSpecialChars ends up holding the structural characters plus the
   * number characters. m_cbSpecialCharsDateTime holds the structural characters plus the date and
   * time characters.
   */
  protected void initSpecialChars(BasicLocaleInfo bli)
  {
    m_cbSpecialChars= new CharBuffer();
    m_cbSpecialChars.append(m_ctLBracket);
    m_cbSpecialChars.append(m_ctString);
    m_cbSpecialChars.append(m_ctFill);
    m_cbSpecialChars.append(m_ctSkip);
    m_cbSpecialChars.append(bli.m_ctUserEscape);
    // Only the first character of a multi-character token such as the general keyword goes into
    // the set.
    m_cbSpecialChars.append(m_stGeneral.m_chars[0]);
    m_cbSpecialChars.append(m_ctSeparator);

    // The copy is taken at this point, before any number character is appended, so the date-time
    // set shares only the structural characters appended so far.
    m_cbSpecialCharsDateTime= new CharBuffer(m_cbSpecialChars);
    m_cbSpecialCharsDateTime.append(bli.m_ctDateSeparator);
    m_cbSpecialCharsDateTime.append(bli.m_ctTimeSeparator);
    m_cbSpecialCharsDateTime.append(bli.m_stAMPM.m_chars[0]);
    // The English AM/PM first character is added beside the localized one, so both forms are
    // treated as special whatever the locale.
    m_cbSpecialCharsDateTime.append(m_stEnglishAMPM.m_chars[0]);
    m_cbSpecialCharsDateTime.append(m_ctHour);
    m_cbSpecialCharsDateTime.append(m_ctMinute);
    m_cbSpecialCharsDateTime.append(m_ctSecond);
    m_cbSpecialCharsDateTime.append(m_ctYear);
    m_cbSpecialCharsDateTime.append(m_ctMonth);
    m_cbSpecialCharsDateTime.append(m_ctDay);
    // Each optional calendar token is skipped when its character is U+FFFD, so a locale can leave
    // one undefined without adding that character to the set.
    if (m_ctEraName.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctEraName);
    if (m_ctEraYear.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctEraYear);
    if (m_ctFarEastDay.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctFarEastDay);
    if (m_ctThaiMonth.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctThaiMonth);
    if (m_ctThaiDay.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctThaiDay);
    if (m_ctThaiYear.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctThaiYear);
    if (m_ctThaiHour.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctThaiHour);
    if (m_ctThaiMinute.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctThaiMinute);
    if (m_ctThaiSecond.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctThaiSecond);
    if (m_ctBhuddistYear.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctBhuddistYear);

    // These land only in m_cbSpecialChars, because the date-time buffer was already copied off.
    m_cbSpecialChars.append(m_ctDigit);
    m_cbSpecialChars.append(m_ctDigitIfNeeded);
    m_cbSpecialChars.append(m_ctDigitOrSpace);
    m_cbSpecialChars.append(m_ctPercent);
    m_cbSpecialChars.append(m_ctScientific);
    m_cbSpecialChars.append(m_ctFraction);
    m_cbSpecialChars.append(m_ctText);
    m_cbSpecialChars.append(bli.m_ctDecimalSeparator);
    m_cbSpecialChars.append(bli.m_ctThousandsSeparator);
    m_cbSpecialChars.append(bli.m_stCurrencySymbol.m_chars[0]);

    // Unlike the number characters above, the Thai digits token is appended to the date-time set,
    // not to m_cbSpecialChars.
    if (m_ctThaiDigits.m_ch != '\ufffd')
      m_cbSpecialCharsDateTime.append(m_ctThaiDigits);
  }

  protected
  FormatSymbols(Group group, BasicLocaleInfo bli)
  {
    // The object type and both locale ids passed here are what the Group and cache lookups in
    // getFormatSymbols match on.
    super(s_nObjType, bli.m_lcidFormat, bli.m_lcidUI);

    // The two-character operators come before their one-character prefixes, so a scan in array
    // order finds "<=" before "<".
    m_formatOps[0]= new StringToken(group, "<=");
    m_formatOps[1]= new StringToken(group, ">=");
    m_formatOps[2]= new StringToken(group, "<>");
    m_formatOps[3]= new StringToken(group, "<");
    m_formatOps[4]= new StringToken(group, "=");
    m_formatOps[5]= new StringToken(group, ">");

    m_stEnglishAMPM= new StringToken(group, "AM/PM");
    m_stEnglishAP= new StringToken(group, "A/P");

    // Resource loading is tried only for a UI locale that Locale recognizes; any other locale goes
    // straight to the defaults.
    if (Locale.isKnownRegionalLocale(bli.m_lcidUI))
    {
      // Any Throwable in this block, even after some tokens were assigned, falls through to the
      // defaults below, which overwrite every field and then build the sets.
      try
      {
        com.f1j.util.pvt.Resources r=
          com.f1j.util.pvt.Resources.getResources(group, bli.m_lcidUI);

        m_ctDigit = r.getCharToken(group, 1073741827);
        m_ctDigitIfNeeded = r.getCharToken(group, 1073741828);
        m_ctDigitOrSpace = r.getCharToken(group, 1073741829);
        m_ctScientific = r.getCharToken(group, 1073741830);
        m_ctPercent = r.getCharToken(group, 1073741831);
        m_ctFraction = r.getCharToken(group, 1073741832);
        m_ctString = r.getCharToken(group, 1073741834);
        m_ctText = r.getCharToken(group, 1073741835);
        m_ctFill = r.getCharToken(group, 1073741836);
        m_ctSkip = r.getCharToken(group, 1073741837);
        m_ctLBracket = r.getCharToken(group, 1073741838);
        m_ctRBracket = r.getCharToken(group, 1073741839);
        m_ctYear = r.getCharToken(group, 1073741840);
        m_ctMonth = r.getCharToken(group, 1073741841);
        m_ctDay = r.getCharToken(group, 1073741842);
        m_ctHour = r.getCharToken(group, 1073741843);
        m_ctMinute = r.getCharToken(group, 1073741844);
        m_ctSecond = r.getCharToken(group, 1073741845);
        m_ctEraName= r.getCharToken(group, 1073741846);
        m_ctEraYear= r.getCharToken(group, 1073741847);
        m_ctFarEastDay= r.getCharToken(group, 1073741848);
        m_ctThaiMonth = r.getCharToken(group, 1073741851);
        m_ctThaiDay = r.getCharToken(group, 1073741852);
        m_ctThaiYear = r.getCharToken(group, 1073741853);
        m_ctThaiHour = r.getCharToken(group, 1073741854);
        m_ctThaiMinute = r.getCharToken(group, 1073741855);
        m_ctThaiSecond = r.getCharToken(group, 1073741856);
        m_ctBhuddistYear = r.getCharToken(group, 1073741850);
        m_ctThaiDigits = r.getCharToken(group, 1073741849);
        m_stGeneral = r.getStringToken(group, 1073741859);
        m_colors[0] = r.getStringToken(group, 1073741860);
        m_colors[1] = r.getStringToken(group, 1073741861);
        m_colors[2] = r.getStringToken(group, 1073741862);
        m_colors[3] = r.getStringToken(group, 1073741863);
        m_colors[4] = r.getStringToken(group, 1073741864);
        m_colors[5] = r.getStringToken(group, 1073741865);
        m_colors[6] = r.getStringToken(group, 1073741866);
        m_colors[7] = r.getStringToken(group, 1073741867);
        m_colors[8] = r.getStringToken(group, 1073741868);
        m_ctSeparator = r.getCharToken(group, 1073741869);

        initSpecialChars(bli);
        // Returning here keeps the defaults from replacing the localized tokens.
        return;
      }
      catch (Throwable t)
      {
      }
    }

    // Built-in defaults when no localized resources could be used
    m_ctDigit = new CharToken(group, '0');
    m_ctDigitIfNeeded = new CharToken(group, '#');
    m_ctDigitOrSpace = new CharToken(group, '?');
    m_ctScientific = new CharToken(group, 'E');
    m_ctPercent = new CharToken(group, '%');
    m_ctFraction = new CharToken(group, '/');
    m_ctString = new CharToken(group, '"');
    m_ctText = new CharToken(group, '@');
    m_ctFill = new CharToken(group, '*');
    m_ctSkip = new CharToken(group, '_');
    m_ctLBracket = new CharToken(group, '[');
    m_ctRBracket = new CharToken(group, ']');
    m_ctYear = new CharToken(group, 'y');
    m_ctMonth = new CharToken(group, 'm');
    m_ctDay = new CharToken(group, 'd');
    m_ctHour = new CharToken(group, 'h');
    // Month and minute share 'm' in the defaults, so 'm' is appended twice to the date-time set.
    m_ctMinute = new CharToken(group, 'm');
    m_ctSecond = new CharToken(group, 's');
    m_ctEraName= new CharToken(group, 'g');
    m_ctEraYear= new CharToken(group, 'e');
    m_ctFarEastDay= new CharToken(group, 'a');
    m_ctThaiMonth = new CharToken(group, 'ด');
    m_ctThaiDay = new CharToken(group, 'ว');
    m_ctThaiYear = new CharToken(group, 'ป');
    m_ctThaiHour = new CharToken(group, 'ช');
    m_ctThaiMinute = new CharToken(group, 'น');
    m_ctThaiSecond = new CharToken(group, 'ท');
    m_ctBhuddistYear = new CharToken(group, 'b');
    m_ctThaiDigits = new CharToken(group, 't');
    m_stGeneral = new StringToken(group, "General");
    m_colors[0] = new StringToken(group, "Black");
    m_colors[1] = new StringToken(group, "Blue");
    m_colors[2] = new StringToken(group, "Cyan");
    m_colors[3] = new StringToken(group, "Green");
    m_colors[4] = new StringToken(group, "Magenta");
    m_colors[5] = new StringToken(group, "Red");
    m_colors[6] = new StringToken(group, "White");
    m_colors[7] = new StringToken(group, "Yellow");
    // Slot 8 holds the generic color keyword after the eight named colors in slots 0 to 7.
    m_colors[8] = new StringToken(group, "Color");
    m_ctSeparator = new CharToken(group, ';');

    // Needed on this path too, since the character sets are built only from tokens already in
    // place.
    initSpecialChars(bli);
  }

  public static FormatSymbols
  getFormatSymbols(Group group, BasicLocaleInfo bli)
  {
    FormatSymbols fs= null;

    // A null group skips the group lookup and goes straight to the shared cache.
    LocaleObj lo=
      group == null ? null :
        group.getLocaleObj(s_nObjType, bli.m_lcidFormat, bli.m_lcidUI);
    if (lo != null)
    {
      fs= (FormatSymbols)lo;
    }
    else
    {
      // The check and the add happen under one lock, so two threads asking for the same locale
      // pair don't each construct and cache an instance.
      synchronized (s_cache)
      {
        lo= s_cache.get(bli.m_lcidFormat, bli.m_lcidUI);
        if (lo == null)
        {
          fs= new FormatSymbols(group, bli);
          s_cache.add(fs);
        }
        else
        {
          fs= (FormatSymbols)lo;
        }
      }

      // Registering in the group lets the next call with the same group return without taking the
      // cache lock.
      if (group != null)
        group.addLocaleObj(fs);
    }

    return fs;
  }

  /**
   * A type id obtained once per class, so lookups in a Group tell these objects apart from other
   * LocaleObj kinds with the same locale ids.
   */
  private static int s_nObjType= LocaleObj.getNextObjType();
  private static LocaleObjCache s_cache= new LocaleObjCache(4);

  public CharToken m_ctDigit;
  public CharToken m_ctDigitIfNeeded;
  public CharToken m_ctDigitOrSpace;
  public CharToken m_ctScientific;
  public CharToken m_ctPercent;
  public CharToken m_ctFraction;
  public CharToken m_ctString;
  public CharToken m_ctText;
  public CharToken m_ctFill;
  public CharToken m_ctSkip;
  public CharToken m_ctLBracket;
  public CharToken m_ctRBracket;
  public CharToken m_ctYear;
  public CharToken m_ctMonth;
  public CharToken m_ctDay;
  public CharToken m_ctHour;
  public CharToken m_ctMinute;
  public CharToken m_ctSecond;
  public CharToken m_ctEraName;
  public CharToken m_ctEraYear;
  public CharToken m_ctFarEastDay;
  public CharToken m_ctThaiMonth;
  public CharToken m_ctThaiDay;
  public CharToken m_ctThaiYear;
  public CharToken m_ctThaiHour;
  public CharToken m_ctThaiMinute;
  public CharToken m_ctThaiSecond;
  public CharToken m_ctBhuddistYear;
  public CharToken m_ctThaiDigits;

  public StringToken m_stGeneral;
  /**
   * Indexed by the order set in the constructor; both paths fill all nine slots.
   */
  public StringToken m_colors[]= new StringToken[9];
  public StringToken m_formatOps[]= new StringToken[6];

  public CharToken m_ctSeparator;

  /**
   * Filled only by initSpecialChars.
   */
  public CharBuffer m_cbSpecialChars;
  public CharBuffer m_cbSpecialCharsDateTime;

  public StringToken m_stEnglishAMPM;
  public StringToken m_stEnglishAP;

} // class FormatSymbols
