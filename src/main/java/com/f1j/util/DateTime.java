/*
 * Converts between a spreadsheet-style serial number and a set of public calendar fields. The
 * whole part of the number counts days, with day 1 being year 1900, month 1, day 1, and the
 * fraction is the time of day. The numberTo* methods set m_nNumber and fill the fields through
 * n2dt, while dateToNumber, timeToNumber and dateTimeToNumber go the other way, so the number or
 * the fields must be set before the matching call. Text goes through stringToDateTime, which
 * splits the input into tokens using the locale's separators and token strings, matches them
 * against the locale's input formats and fills the fields; dateTimeToNumber then gives the number.
 * Further methods produce JDBC escapes, XML timestamps, epoch milliseconds and locale-formatted
 * strings, and the static converters share scratch objects that they use only while holding a
 * lock.
 */
package com.f1j.util;

import com.f1j.util.datetime.InputFormat;
import com.f1j.util.datetime.InputToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime {

    /**
     * Indexed by month number 1 to 12, so the month needs no subtraction; the leading 0 means
     * month 0 yields 0 days.
     */
    private static final byte[] m_bDaysInMonth = { 
        0,31,28,31,30,31,30,31,31,30,31,30,31 };
    /**
     * Entry m is the number of days before month m+1 in a common year, so entry month-1 is the
     * offset of that month's first day; the leap day is added separately wherever the month is
     * past February.
     */
    private static final short[] m_nCumDaysInMonth = {
        0,31,59,90,120,151,181,212,243,273,304,334,365 };
    
    // Half of a millisecond;
    private static final double m_nHalfMilliSecond = (1.0/(24*60*60*1000))/2;
    private static final double m_nHalfSecond = (1.0/(24*60*60))/2;
    
    /**
     * Month and day are 1-based, and the weekday runs 1 to 7, with serial day 1 as weekday 1.
     */
    public short m_nMonth;
    public short m_nDay;
    public short m_nWeekday;
    public short m_nQuarter;
    public short m_nYear;
    /**
     * Year within the era chosen by n2dt, or the era year read by the parser before an era code
     * turns it into m_nYear.
     */
    public short m_nEraYear;
    public short m_nBhuddistYear;
    public String m_strShortEraName;
    public String m_strMediumEraName;
    public String m_strLongEraName;
    
    public short m_nHour;
    public short m_n12Hour; // 12 hour version of hour.
    public short m_nMinute;
    public short m_nSecond;
    /**
     * After numberToTime or numberToDateTime this counts units of 10^-precision seconds, so with
     * precision 2 a value of 25 means 0.25 s; the parser and setTime store true milliseconds here.
     */
    public short m_nMilliSecond;
    
    /**
     * The whole part counts days, where year 1900, month 1, day 1 is 1 as dateToNumber computes
     * it; the fraction is the time of day, so 0.5 is noon.
     */
    public double m_nNumber;
    
    /**
     * Token codes and their values from tokenize, sized by checkParseWorkspace and read by
     * evaluateFromFormat from a format's offset.
     */
    private int[] m_parseTokens;
    private double[] m_parseValues;
    private int m_parseLength;
    /**
     * Set when any token carries the date bit 0x4000 or the time bit 0x8000; parse uses them to
     * choose between a single-format and a split search.
     */
    private boolean m_parseIsDate;
    private boolean m_parseIsTime;
    /**
     * Union of InputFormat.getBitFlags over all tokens, compared with each format's own flags.
     */
    private int m_parseBitFlags;
    
    
    public DateTime(){
    }
    
    public DateTime(double number){
        m_nNumber = number;
    }

    /**
     * Splits m_nNumber into whole days and milliseconds, rounds them to the requested precision,
     * then fills the date fields, the time fields or both; every numberTo* method ends here.
     */
    private boolean n2dt(BasicLocaleInfo b, boolean getDate, boolean getTime, 
            int precision){
        // An out-of-range number returns false before any field is written, so the fields keep
        // their old values.
        if((getDate && !isValidDate()) || (getTime && !isValidTime()))
            return(false);

        // Precision 1 to 3 keeps tenths, hundredths or thousandths of a second; any other value
        // rounds to whole seconds.
        int nMilliSecMask = 1000;
        
        switch(precision){
        case 1:
            nMilliSecMask = 100;
            break;
        case 2:
            nMilliSecMask = 10;
            break;
        case 3:
            nMilliSecMask = 1;
            break;
        default:
            nMilliSecMask = 1000;
        }
            
        int nDay      = (int)m_nNumber;
        // Adding 0.5 before truncating rounds to the nearest millisecond: a fraction of 0.25
        // becomes 21600000.
        int nMilliTime = (int)(((m_nNumber - nDay)*24*60*60*1000) + 0.5);
        int nLeftOver   = nMilliTime%1000;
        int nDateTime = nMilliTime - nLeftOver;

        // With precision 2 and 996 ms left over, (996+5)/10 = 100 equals the denominator 100, so
        // the next lines carry a whole second and leave 0.
        int nMilliRounded = (nLeftOver + nMilliSecMask/2) / nMilliSecMask;
        int nMilliDenom = 1000/nMilliSecMask;

        if (nMilliRounded >= nMilliDenom){
            nDateTime += 1000;
            nMilliRounded -= nMilliDenom;
        }
        // The carry can reach midnight: 23:59:59.600 at precision 0 rounds to 00:00:00 of the next
        // day.
        if(nDateTime >= 24*60*60*1000){
            // Rounded up to the next day.
            nDateTime -= 24*60*60*1000;
            nDay++;
        }
            
        if(getDate) {
            int nCentury, nOffBy4, nYear, nQuadYear;
            boolean bLeap;
            
            // Day 1 gives weekday 1 and day 8 gives 1 again; for day 0 the Java remainder is -1,
            // giving 0, which the next line turns into 7.
            m_nWeekday = (short)(1 + (nDay-1)%7);
            if (m_nWeekday <= 0)
                m_nWeekday = (short)(7 - m_nWeekday);
            
            // Day 36526 is the first day of year 2000 under dateToNumber, so later days derive the
            // century from 146097 days per 400 years.
            nCentury = 19;
            if (nDay > 36525)
                nCentury = 20 + ((nDay-36526)*4)/146097;
            
            // Rebases nDay so that day 1 starts the century: 36525 days for the 1900s, 36524 for
            // each later century, plus one for each passed century divisible by 4 via
            // (nCentury-17)/4; for century 21 that is 36525+36524+1 = 73050.
            if(nCentury > 19)
                nDay -= 36525 + (nCentury-20)*36524 + (nCentury-17)/4;
                
            // In a leap century year 00 has 366 days, so one day is removed before dividing by
            // 1461 days per four years; day 366 of the 1900s still gives year 0, and day 367 gives
            // year 1.
            nQuadYear = ((nDay - (isLeapCentury(nCentury) ? 1 : 0))*4)/1461;
            nYear = nCentury*100 + nQuadYear;
                
                    m_nYear = (short)nYear;
                
            nYear = nQuadYear;
            // Counts the leap years among years 4 to nYear-1 of the century; nYear 5 gives 1, for
            // year 4.
            nQuadYear = (nYear > 0 ? nYear-1 : 0)/4;
                    
            // Leaves nDay as the day of the year by removing year 00 (365, plus one in a leap
            // century) and each later full year with its leap days.
            if(nYear > 0)
                    nDay -= 365+(isLeapCentury(nCentury) ? 1 : 0) + (nYear-1)*365 + nQuadYear;
                
            m_nMonth = 1;
            nOffBy4 = 0;
            bLeap = isLeapYear(m_nYear);
            // Advances until nDay fits within the month's cumulative total, counting the leap day
            // from February on. With nDay 60 in a leap year it stops at month 2 with offset 31,
            // giving day 29.
            while(nDay > (m_nCumDaysInMonth[m_nMonth] + (m_nMonth >= 2 && bLeap ? 1 : 0))){
                m_nMonth++;
                nOffBy4 = m_nCumDaysInMonth[m_nMonth-1] + (bLeap && m_nMonth >= 3 ? 1 : 0);
            }
            m_nDay = (short)(nDay - nOffBy4);
            
            // Months 1 to 3 give quarter 1, and 10 to 12 give quarter 4.
            m_nQuarter = (short)(1 + (m_nMonth-1)/3);
            
            // Set up eras
            switch(b == null ? 0 : b.m_eDateTimeType){
            case 6: // Republic of China era
	            // Years before 1912 count backwards, so 1911 is year 1 before the era and 1912 is
	            // year 1 of it.
	            if(m_nYear < 1912){
	            	m_nEraYear = (short)(1912 - m_nYear);
	            	m_strMediumEraName = "\u6C11\u570B\u524D";
	            	m_strShortEraName = "\u6C11\u570B\u524D";
	            	m_strLongEraName = "\u4E2D\u83EF\u6C11\u570B\u524D";
	            }else{
	            	m_nEraYear = (short)(m_nYear - 1911);
	            	m_strMediumEraName = "\u6C11\u570B";
	            	m_strShortEraName = "\u6C11\u570B";
	            	m_strLongEraName = "\u4E2D\u83EF\u6C11\u570B";
	            }
	            break;
            case 8: // Japanese era
                {
                    int nEra = 0;
                	
	        		// The day numbers are sorted newest first, so the first one not above
	        		// m_nNumber picks the era; the final 0.0 ends the search for any non-negative
	        		// number.
	        		while(m_japaneseEraVals[nEra] > m_nNumber)
	        			nEra++;
	
	        		// The era's starting calendar year counts as era year 1.
	        		m_nEraYear = (short)(m_nYear - m_japaneseEraYears[nEra] + 1);
		            m_strShortEraName = m_japaneseShortEras[nEra];
		            m_strMediumEraName = m_japaneseMediumEras[nEra];
		            m_strLongEraName = m_japaneseLongEras[nEra];
                }
                break;
            default:
            	// Other calendar types keep the Gregorian year and empty era names.
            	m_nEraYear = m_nYear;
            	m_strShortEraName = "";
            	m_strMediumEraName = "";
            	m_strLongEraName = "";
            }
            
            m_nBhuddistYear = (short)(m_nYear + 543);
        }
        if(getTime){
            m_nMilliSecond = (short)nMilliRounded;
            m_nHour = (short)(nDateTime/(60*60*1000));
            // Hour 0 becomes 12, hours 13 to 23 become 1 to 11, and hours 1 to 12 stay as they
            // are.
            m_n12Hour = (short)(m_nHour == 0 ? 12 : 
                                m_nHour > 12 ? m_nHour - 12 : m_nHour);
            m_nMinute = (short)((nDateTime/(60*1000))%60);
            m_nSecond = (short)((nDateTime/1000)%60);
        }
        return(true);
    }
    
    public boolean numberToDate(BasicLocaleInfo b, int precision){
        return(n2dt(b,true,false, precision));
    }
    
    public boolean numberToDate(int precision){
        return(n2dt(null,true,false, precision));
    }
    
    /**
     * Builds m_nNumber from the year, month and day fields, normalising them in place, and returns
     * whether the result is in range. The day is not checked against the month, so day 31 of month
     * 2 in 2001 yields day of year 62, which is day 3 of month 3.
     */
    public boolean dateToNumber(){
        int nExtra;
        
        // Years 0 to 99 are read as 1900 to 1999 before the range check.
        m_nYear = fixYear(m_nYear);
        if(m_nYear < 1900 || m_nYear > 9999)
            return(false);
        
        // Months outside 1 to 12 carry into the year: month 14 of 2000 becomes month 2 of 2001,
        // and month 0 becomes month 12 of the year before.
        while(m_nMonth > 12){
        	m_nYear++;
        	if(m_nYear > 9999)
        		return(false);
        	m_nMonth -= 12;
        }
        while(m_nMonth < 1){
        	m_nYear--;
        	if(m_nYear < 1900)
        		return(false);
        	m_nMonth += 12;
        }
        
        // (m_nYear-1897)/4 treats every fourth year from 1900 as leap, so nExtra removes the later
        // century years not divisible by 400. For 2101 it gives 1 - 0 = 1; for 2100 it gives 0,
        // since that year's own leap day depends on isLeapYear.
        nExtra = (m_nYear > 2001 ? 
                  (m_nYear-2001)/100 - (m_nYear-2001)/400 : 0); 
        
        // Worked examples: year 1900, month 1, day 1 gives 0 + 0 - 0 + 0 + 0 + 1 = 1, and year
        // 2000, month 1, day 1 gives 36500 + 25 + 1 = 36526.
        m_nNumber = (m_nYear-1900)*365 + (m_nYear-1897)/4 - nExtra +
        			m_nCumDaysInMonth[m_nMonth-1] +
        			(isLeapYear(m_nYear) && m_nMonth > 2 ? 1 : 0) + m_nDay;
        
        return(isValidDate());
    }
    
    /**
     * Reads the fields already filled: a valid number with a fractional part gives a {ts} escape,
     * a whole one gives a {d} escape, and an out-of-range number also gives {ts}.
     */
    public String dateToJDBCEscape() {
        return isValidDate()?(hasValidTimeComponent(m_nNumber) ? getJDBCTimeStampString() : getJDBCDateString()):getJDBCTimeStampString();
    }
    
    /**
     * Formats the fields as yyyy-MM-dd, with fixYear turning a two-digit year into 19xx.
     */
    private String getDateString() {
        CharBuffer s = new CharBuffer();
        appendFixedLengthInt2String(s,fixYear(m_nYear),4);
        s.append('-');
        appendFixedLengthInt2String(s,m_nMonth,2);
        s.append('-');
        appendFixedLengthInt2String(s,m_nDay,2);
        return s.toString();
    }

    public String getJDBCDateString() {
        return "{d '"+getDateString()+"'}";
    }
    
    /**
     * Only the date fields are filled, so any time fraction is dropped.
     */
    public static String getJDBCDateString(double num) {
        DateTime d = new DateTime(num);
        d.numberToDate(0);
        return d.getJDBCDateString();
    }
    private String getTimeString() {
        CharBuffer s = new CharBuffer();
        appendFixedLengthInt2String(s,m_nHour,2);
        s.append(':');
        appendFixedLengthInt2String(s,m_nMinute,2);
        s.append(':');
        appendFixedLengthInt2String(s,m_nSecond,2);
        return s.toString();
    }

    public String getJDBCTimeString() {
        return "{t '"+getTimeString()+"'}";
    }

    /**
     * Only the time fields are filled, so the whole-day part has no effect.
     */
    public static String getJDBCTimeString(double num) {
        DateTime d = new DateTime(num);
        d.numberToTime(0);
        return d.getJDBCTimeString();
    }

    public String getJDBCTimeStampString() {
        return "{ts '"+getDateString()+" "+getTimeString()+"'}";
    }
    
    public static String getJDBCTimeStampString(double num) {
        DateTime d = new DateTime(num);
        d.numberToDateTime(0);
        return d.getJDBCTimeStampString();
    }
    

    /**
     * Left-pads v with zeros to len characters, so 7 with len 2 gives 07; a value longer than len
     * keeps its first three characters.
     */
    private void appendFixedLengthInt2String(CharBuffer s, int v, int len) {
        String strV = String.valueOf(v);
        int alen = strV.length();
        if (alen==len) {
            s.append(strV);
        }
        else if (alen>len) {
            s.append(strV.substring(0,3));
        }
        else {
            for (int i=alen;i<len;i++) s.append('0');
            s.append(strV);
        }
    }


    public boolean numberToTime(int precision){
        return(n2dt(null,false,true, precision));
    }

    /**
     * Converts the time fields to a day fraction: 6:00:00.000 is 21600000 ms, or 0.25. With
     * onlyTime false the fraction is added to m_nNumber, which dateToNumber must set first. Hours
     * above 23 are not rejected and spill into later days.
     */
    public boolean timeToNumber(boolean onlyTime){
        // A negative field fails before m_nNumber changes.
        if(m_nHour < 0 || m_nMinute < 0 || m_nSecond < 0 || m_nMilliSecond < 0)
            return(false);
        
        double tempNum = m_nHour;
        tempNum = tempNum*60+m_nMinute;
        tempNum = tempNum*60+m_nSecond;
        tempNum = tempNum*1000+m_nMilliSecond;
        final double nMSInDay = (24.0*60.0*60.0*1000);
        double nRetNum = (tempNum)/nMSInDay;
        if(!onlyTime)
            nRetNum += m_nNumber;
        // m_nNumber is replaced only once the combined value is in range, so a failure leaves it
        // as it was.
        if(!isValidTime(nRetNum))
            return(false);
        m_nNumber = nRetNum;    
        return(true);
    }
    
    /**
     * Delegates to getDateTime, so the time fields are filled as well.
     */
    public void getDate(Group g){
        getDateTime(g);
    }
    
    public void getTime(Group g){
        getDateTime(g);
    }
    
    /**
     * Fills the fields from the current local time through the group's shared g.tmpDate; m_nNumber
     * is not changed, and neither are m_nWeekday or m_nQuarter.
     */
    public void getDateTime(Group g){
        Date d = g.tmpDate;
        long ms = System.currentTimeMillis();
        d.setTime(ms);
        m_nMonth = (short)(1 + d.getMonth());
        m_nDay = (short)d.getDate();
        m_nYear = (short)(1900 + d.getYear());
        m_nHour = (short)d.getHours();
        m_n12Hour = (short)(m_nHour == 0 ? 12 : 
                            m_nHour > 12 ? m_nHour - 12 : m_nHour);
        m_nMinute = (short)d.getMinutes();
        m_nSecond = (short)d.getSeconds();
        m_nMilliSecond = (short)(ms % 1000);
    }
    
    public boolean numberToDateTime(BasicLocaleInfo b, int precision){
        return(n2dt(b,true,true, precision));
    }

    public boolean numberToDateTime(int precision){
        return(numberToDateTime(null, precision));
    }
    
    public boolean dateTimeToNumber(){
        // Month, day and year all at 0, as the single-format branch of parse leaves them for a
        // time-only string, means a time with no date, so the number becomes just the day
        // fraction.
        boolean bTimeOnly = (m_nMonth == 0 && m_nDay == 0 && m_nYear == 0);
        // Otherwise dateToNumber must succeed first, and timeToNumber adds the time of day to its
        // result; the date number stays written even if the time step fails.
        return((bTimeOnly || dateToNumber()) && timeToNumber(bTimeOnly));
    }
    
    /**
     * Parses with the group's extended locale; this fills the fields but not m_nNumber, so callers
     * follow with dateTimeToNumber, as createDateTime does.
     */
    public boolean stringToDateTime(Group g, StringParser sp, short[] pnType){
        return(stringToDateTime(g,sp,pnType,g.getExtendedLocaleInfo()));
    }
        
    /**
     * SimpleDateFormat keeps mutable state, so each use of this shared instance below locks it;
     * the pattern has no zone, so text is read and written in the default time zone.
     */
    private static SimpleDateFormat s_xmlDateFormat = 
    						new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
    								java.util.Locale.US);
    
    /**
     * Any exception, a parse failure included, returns false; on success setDate fills both the
     * fields and m_nNumber.
     */
    public boolean xmlTimeToDateTime(String str){
    	try{
    		synchronized(s_xmlDateFormat){
    			setDate(s_xmlDateFormat.parse(str));
    		}
    	}catch(Throwable e){
    		return(false);
    	}
    	return(true);
    }
    
    
    /**
     * numberToMillis rounds to whole seconds before this formats the value.
     */
    public static String getXmlTimeString(double d){
    	String str;
    	synchronized(s_xmlDateFormat){
    		str = s_xmlDateFormat.format(new Date(numberToMillis(d)));
    	}
    	return(str);
    }

    public boolean stringToDateTime(Group g, StringParser sp, short[] pnType,
                                    ExtendedLocaleInfo b){
        // Tokenizing consumes the parser's input, so the start position is saved and put back
        // whenever tokenizing or matching fails.
        int nPosSaved = sp.m_nNext;
        boolean bRet = true;
        
        bRet = tokenize(sp,b);  // first tokenize the entire incoming string
        if (bRet) bRet = parse(g,pnType,b); // if that works try to parse it
        if (!bRet) sp.m_nNext = nPosSaved; // failed restore the string position
        return(bRet);
    }

    /**
     * Sizes the token arrays for the longest date format plus the longest time format plus one,
     * enough for a split date-time match; the arrays are reused and never shrink.
     */
    private void checkParseWorkspace(ConstArray formats) {
        int nAlphaTokens = 0;
        int nDateTimeTokens = 0;
        for(int i = 0;i < formats.getSize();i++){
            InputFormat format = (InputFormat)formats.getObject(i);
            if(format.isDateFormat())
                nAlphaTokens = Math.max(nAlphaTokens,format.getLength());
            else
                nDateTimeTokens = Math.max(nDateTimeTokens,format.getLength());
        }
        if(m_parseTokens == null || m_parseTokens.length < (nAlphaTokens + nDateTimeTokens + 1)){
            m_parseTokens = new int[nAlphaTokens+nDateTimeTokens+1];
            m_parseValues = new double[nAlphaTokens+nDateTimeTokens+1];
        }
        assert(m_parseTokens.length == m_parseValues.length);
    }
    
    // Tokenize the input.
    // Keep track of if we have any date/time tokens.
    // Bit 0x4000 marks a date token, bit 0x8000 a time token.
    private boolean tokenize(StringParser sp, ExtendedLocaleInfo b){
        // Resets all per-parse state, since the arrays and flags are reused between calls.
        checkParseWorkspace(b.m_dateTimeInputFormats);
        m_parseIsDate = false;
        m_parseIsTime = false;
        m_parseBitFlags = 0;
        m_parseLength = 0;
        // 255 has no time bit, so a number at the start never takes a fraction.
        int nPrevToken = 255;

        sp.clipWhiteSpace();

        while(!sp.atEnd()){
            // A string with more tokens than the workspace holds can match no format, so
            // tokenizing stops with failure.
            if(m_parseLength == m_parseTokens.length)
                return(false);

            int nCurPos = sp.m_nNext;

            // The locale's own separators are tried before the fixed ones; 16390 carries the date
            // bit 0x4000 and 32778 the time bit 0x8000.
            if(sp.clipChar(b.m_ctDateSeparator) ||
               sp.clipChar((short)'/') ||
               sp.clipChar((short)'-'))
                m_parseTokens[m_parseLength] = 16390; // date separator
            else if(sp.clipChar(b.m_ctTimeSeparator) || sp.clipChar((short)':'))
                m_parseTokens[m_parseLength] = 32778; // time separator
            else if(sp.clipInt()){
                m_parseTokens[m_parseLength] = 0; // number
                m_parseValues[m_parseLength] = sp.m_nInt;

                // Check for decimal value immediatly after an int.
                if(((nPrevToken & 0x8000) != 0) &&
                   (sp.getWeightFromOffset(1) == b.m_ctDecimalSeparator.m_nWeight) &&
                   sp.m_wt.isDigit(sp.getWeightFromOffset(2))){
                    // Try to pick up a fractional part.
                    int nPosSaved = sp.m_nNext;
                    // Rewinds to the start of the integer to read it again as a double, and
                    // restores the position after the integer if that fails.
                    sp.m_nNext = nCurPos;
                    if(sp.clipDouble(b.m_ctDecimalSeparator))
                        m_parseValues[m_parseLength] = sp.m_nDouble;
                    else
                        sp.m_nNext = nPosSaved;
                }
            }else if(sp.clipChar((short)','))
                m_parseTokens[m_parseLength] = 7; // comma
            else if(sp.clipChar((short)'.'))
                m_parseTokens[m_parseLength] = 8; // period
            else{
                boolean bFound = false;
                // Locale tokens such as month names, era codes and AM/PM are tried in list order,
                // and the first match wins; text that matches none of them fails the whole
                // tokenize.
                for(int i = 0;!bFound && i < b.m_dateTimeInputTokens.getSize();i++){
                    InputToken token = b.m_dateTimeInputTokens.getObject(i);
                    if(sp.clipString(token.getStringToken())){
                        m_parseTokens[m_parseLength] = token.getType();
                        m_parseValues[m_parseLength] = token.getValue();
                        bFound = true;
                    }
                }
                if(!bFound)
                    return(false);
            }
            nPrevToken = m_parseTokens[m_parseLength];
            m_parseLength++;
            // Flags build up over all tokens so that parse can rule out formats by bit set before
            // evaluating them.
            m_parseIsDate |= ((m_parseTokens[m_parseLength-1] &
                              0x4000) != 0);
            m_parseIsTime |= ((m_parseTokens[m_parseLength-1] &
                              0x8000) != 0);
            m_parseBitFlags |= InputFormat.getBitFlags(m_parseTokens[m_parseLength-1]); 

            sp.clipWhiteSpace();
        }
        return(true);
    }
    
    /**
     * Fills fields from the tokens starting at nOffset according to one format and returns whether
     * every token fits. A date format writes only the date fields and a time format only the time
     * fields, which lets parse combine two formats.
     */
    private boolean evaluateFromFormat(Group g, InputFormat format, int nOffset){
        assert(format.getLength() <= (m_parseLength-nOffset));
        int nAmPm = -1;
        int nEra = -1;
        
        if(format.isDateFormat()){
            assert(!format.isTimeFormat());
            // Defaults; a year of -1 means no year was given.
            m_nDay = 1;
            m_nMonth = 1;
            m_nYear = -1;
        }else{
            assert(format.isTimeFormat());
            m_nMilliSecond = 0;
            m_nSecond = 0;
            m_nMinute = 0;
            m_n12Hour = 0;
            m_nHour = 0;
        }
        
        for(int i = 0;i < format.getLength();i++){
            int nCurToken = m_parseTokens[nOffset+i];
            int nRequestedToken = format.getToken(i);
            double nRequestedValue = m_parseValues[nOffset+i];
            
            // Only seconds may carry a fraction.
            if(nRequestedValue != (int)nRequestedValue &&
               nRequestedToken != 2048)
                return(false);
            
            if(nCurToken != nRequestedToken){ // if equal the rest is easy
            	// A plain number may fill a numeric field of the format.
            	if(nCurToken == 0 && (nRequestedToken & 0xff) == 0){
            		switch(nRequestedToken){
            		case 256: // day
                        // Day 0 passes here but fails at the end unless the year is 1900.
                        if(nRequestedValue < 0 || nRequestedValue > 31)
                            return(false);
                        m_nDay = (short)nRequestedValue;
            			break;
            		case 512: // month number
                        if(nRequestedValue < 1 || nRequestedValue > 12)
                            return(false);
                        m_nMonth = (short)nRequestedValue;
                        break;
                    case 768: // year, two or four digits
                        // The date defaults set the day to 1, so this fires only when an earlier
                        // day token gave 0.
                        if(m_nDay == 0 && nRequestedValue != 1900)
                        	// Don't set the year if we didn't see a day previously
                        	// unless the year is 1900 (the default date when all
                        	// that is supplied is a time.
                            return(false);
                        // Two-digit years pivot at 30: 29 becomes 2029, 30 becomes 1930, and
                        // values from 100 to 1899 are rejected.
                        if(nRequestedValue < 30)
                        	m_nYear = (short)(nRequestedValue+2000);
                        else if(nRequestedValue < 100)
                        	m_nYear = (short)(nRequestedValue+1900);
                        else if(nRequestedValue < 1900 || 
                        		nRequestedValue > 9999)
                            return(false);
                        else
                            m_nYear = (short)nRequestedValue;
                        break;
                    case 1024: // four digit year
                        if(nRequestedValue < 1900 || nRequestedValue > 9999)
                            return(false);
                        m_nYear = (short)nRequestedValue;
                        break;
                    case 1280: // era year
                        if(nRequestedValue > Short.MAX_VALUE)
                            return(false);
                        m_nEraYear = (short)nRequestedValue;
                        break;
                    case 1536: // 24 hour
                        if(nRequestedValue < 0 || nRequestedValue > 23)
                            return(false);
                        m_nHour = (short)nRequestedValue;
                        break;
                    case 1792: // minute
                        if(nRequestedValue < 0 || nRequestedValue > 59)
                            return(false);
                        m_nMinute = (short)nRequestedValue;
                        break;
                    case 2048: // second
                        if(nRequestedValue < 0 || nRequestedValue >= 60)
                            return(false);
                        m_nSecond = (short)nRequestedValue;
                        // The fraction becomes milliseconds, truncated: 15.5 gives second 15 and
                        // 500 ms.
                        m_nMilliSecond = (short)((nRequestedValue - (int)nRequestedValue)*1000.0);
                        break;
                    default:
                        return(false);
            		}
            		// A filled numeric slot skips the exact-match handling below.
            		continue;
            	}
                return(false);
            }

        	// Month names and era codes carry their value from the locale token list; separators
        	// that matched need no action.
        	switch(nRequestedToken){
            case 16385: // month name
                m_nMonth = (short)nRequestedValue;
                break;
            case 16386: // era code
                nEra = (int)nRequestedValue;
                break;
            case 32777: // AM/PM
                nAmPm = (int)nRequestedValue;
                break;
            }
        }

        // With AM/PM the hour must be 1 to 12: 12 AM becomes 0, 3 PM becomes 15, and 12 PM stays
        // 12.
        if(nAmPm >= 0){
            if(m_nHour < 1 || m_nHour > 12)
                return(false);
            m_n12Hour = m_nHour;
            if(nAmPm == 0){// AM
                if (m_nHour == 12)
                    m_nHour = 0;
            }else{ // PM
                assert(nAmPm == 1);
                if (m_nHour < 12)
                    m_nHour += 12;
            }
        }else if(m_nHour == 0)
            m_n12Hour = 12;
        else if(m_nHour > 12)
            m_n12Hour = (short)(m_nHour - 12);
        else
            m_n12Hour = m_nHour;
            
        if(format.isDateFormat()){
            if(nEra >= 0){
                // The era code's value indexes the era start years, so era year 1 maps to the
                // era's start year; results outside 1900 to 9999 fail.
                m_nYear = (short)(m_nEraYear + m_japaneseEraYears[nEra] - 1);
                if(m_nYear < 1900 || m_nYear > 9999)
                    return(false);
            }else if(m_nYear < 0){
                // If we didn't see the year, default to the current year.
                Date d = g.tmpDate;
                // Uses the group's shared Date to read the current local year.
                d.setTime(System.currentTimeMillis());
                m_nYear = (short)(1900 + d.getYear());
            }
            // A day beyond the month's length fails, such as 30 in month 2; day 0 passes only with
            // year 1900.
            if((m_nDay == 0 && m_nYear != 1900) ||
               m_nDay > getDaysInMonth())
                return(false);
        }
        return(true);
    }
    
    /**
     * A string with only date tokens or only time tokens needs one locale format that matches
     * exactly. A string with both needs a date format and a time format whose lengths and flags
     * together cover every token. pnType receives the matched format index, or 22 for a split
     * match.
     */
    private boolean parse(Group g, short[] pnType, ExtendedLocaleInfo b){
        boolean bRet = false;

        // If we have no date or time tokens, don't bother to scan the formats.
        if(!m_parseIsDate && !m_parseIsTime)
            return(false);
        
        if(m_parseIsDate && m_parseIsTime){
        	// Handle the case with a date and time split into two sections
            for(int i = 0;!bRet && i < b.m_dateTimeInputFormats.getSize();i++){
                InputFormat tempFormat = b.m_dateTimeInputFormats.getObject(i);
                int nTempBitFlags = tempFormat.getBitFlags();
                int nTempFormatLen = tempFormat.getLength();
                boolean bSplitDateTimeFormat = tempFormat.isDateFormat();

        		// First quick pass is to make sure this format is a possibility.
                if((nTempBitFlags & m_parseBitFlags) != nTempBitFlags || 
                   nTempFormatLen >= m_parseLength)
                    continue;
                
                // Try to evaluate this format.
                if(!evaluateFromFormat(g,tempFormat,0))
                    continue;

                // Look through the other formats for the matching second part.
                for(int j = 0;!bRet && j < b.m_dateTimeInputFormats.getSize();j++){
                    // Skip ourselves.
                    if(i == j)
                        continue;
                    InputFormat formatToCheck = b.m_dateTimeInputFormats.getObject(j);

                    // Look for a split format where this format joins with our date format.
                    if(bSplitDateTimeFormat == formatToCheck.isTimeFormat() && 
                        ((nTempBitFlags | formatToCheck.getBitFlags()) == m_parseBitFlags) &&
                        ((nTempFormatLen + formatToCheck.getLength()) == m_parseLength) &&
                        evaluateFromFormat(g,formatToCheck,nTempFormatLen)){
                        assert(tempFormat.isTimeFormat() == formatToCheck.isDateFormat());
                        assert(tempFormat.isTimeFormat() != formatToCheck.isTimeFormat());
                        // 22 is the same format index that getString uses for values with a time
                        // part.
                        if(pnType != null) pnType[0] = 22;
                        bRet = true;
                        break;
                    }
                }
            }            
        }else{
        	// Either a date or a time, look for a format that matches both the
        	// tokens and the lengths.
            m_nMilliSecond = 0;
            m_nSecond = 0;
            m_nMinute = 0;
            m_n12Hour = 0;
            m_nHour = 0;
            m_nYear = 0;
            m_nDay = 0;
            m_nMonth = 0;
            for(int i = 0;!bRet && i < b.m_dateTimeInputFormats.getSize();i++){
                InputFormat tempFormat = b.m_dateTimeInputFormats.getObject(i);
                // First make sure it's date or time (no mixing).
                if(m_parseIsDate != tempFormat.isDateFormat() ||
                       ((m_parseBitFlags != tempFormat.getBitFlags()) ||
                        (m_parseLength != tempFormat.getLength())) || 
                       !evaluateFromFormat(g,tempFormat,0))
                    continue;
                assert(m_parseIsTime == tempFormat.isTimeFormat());
                if(pnType != null) pnType[0] = tempFormat.getFormatIndex();
                bRet = true;
            }
        }
        
        return(bRet);
    }
    
    /**
     * Years 0 to 99 become 1900 to 1999, so 5 gives 1905; other values, negative ones included,
     * are only narrowed to short.
     */
    public static short fixYear(int nYear){
        short nYearRet;

        if(nYear >= 0 && nYear <= 99)
            nYearRet = (short)(1900+nYear);
        else
            nYearRet = (short)(nYear);
        return(nYearRet);
    }

    /**
     * nMonth indexes m_bDaysInMonth directly, so it must be 0 to 12; February gives 29 whenever
     * isLeapYear does, 1900 included.
     */
    public static short getDaysInMonth(int nMonth, int nYear){
        short nRetVal;
        switch(nMonth){
        case 2: // February
            nRetVal = ((short)(isLeapYear(nYear) ? 29 : m_bDaysInMonth[nMonth]));
            break;
        default:
            nRetVal = m_bDaysInMonth[nMonth];
        }
        return(nRetVal);
    }

    /**
     * Sums the quarter's three months: quarter 1 of a leap year gives 31 + 29 + 31 = 91.
     */
    public static short getDaysInQuarter(int nQuarter, int nYear){
        short nDays = 0;
        int nMonth = getFirstMonthOfQuarter(nQuarter);
        
        for(int i = nMonth;i <= nMonth+2;i++)
            nDays += getDaysInMonth(i,nYear);
        return(nDays);
    }

    public static short getDaysInYear(int nYear){
        return((short)(isLeapYear(nYear) ? 366 : 365));
    }

    /**
     * Sums nNumYears consecutive years starting at nFirstYear; a count of zero or less gives 0.
     */
    public static int getDaysInYears(int nFirstYear, int nNumYears){
        int nDays = 0;
        for(int i = 0;i < nNumYears;i++)
            nDays += getDaysInYear(nFirstYear+i);
        return(nDays);
    }

    public static short getFirstMonthOfQuarter(int nQuarter){
        return((short)((nQuarter-1)*3+1));
    }

    public short getDaysInMonth(){
        return(getDaysInMonth(m_nMonth,m_nYear));
    }

    public short getDaysInQuarter(){
        return(getDaysInQuarter(m_nQuarter,m_nYear));
    }

    public short getDaysInYear(){
        return(getDaysInYear(m_nYear));
    }

    public int getDaysInYears(int nNumYears){
        return(getDaysInYears(m_nYear, nNumYears));
    }
    
    /**
     * Day 1 of month 3 in a leap year gives 59 + 1 + 1 = 61.
     */
    public int getDayOfYear(){
        return(m_nCumDaysInMonth[m_nMonth-1]+m_nDay+
               ((m_nMonth >= 3 && isLeapYear(m_nYear)) ? 1 : 0));
    }
    
    public short getFirstMonthOfQuarter(){
        return(getFirstMonthOfQuarter(m_nQuarter));
    }

    public static boolean hasValidDateComponent(double nDateTime){
        return(isValidDate(nDateTime));
    }

    // Returns true if the value has a date part that can be displayed.
    public static boolean hasDisplayableDateComponent(double nDateTime){
        // Excludes day-0 values, which hold only a time, although isValidDate accepts them.
        return(nDateTime >= 1.0 && nDateTime < 2958466.0);
    }

    public static boolean hasValidTimeComponent(double nDateTime){
        // Requires a fractional part, so a whole number such as 2.0 has no time component.
        return(isValidTime(nDateTime) && Math.floor(nDateTime) < nDateTime);
    }
    
    /**
     * Uses the whole days of m_nNumber and m_nHour, so the time fields must already be filled: 1.5
     * after numberToDateTime gives 24 + 12 = 36.
     */
    public int getTotalHours(){
        return((int)m_nNumber*24+m_nHour);
    }
    
    public int getTotalMinutes(){
        return(getTotalHours()*60+m_nMinute);
    }
    
    public double getTotalSeconds(){
        return((double)getTotalMinutes()*60+m_nSecond);
    }
    
    /**
     * A century here is the year divided by 100; its year 00 is leap when that number is divisible
     * by 4, such as 20, and also for 19, matching isLeapYear's treatment of 1900.
     */
    private static boolean isLeapCentury(int nCentury){
        return(nCentury%4 == 0 || nCentury == 19);
    }
    
    /**
     * Applies the Gregorian rule, with a bit mask testing divisibility by 4, and also counts 1900
     * as leap, which makes serial day 60 day 29 of month 2 in 1900.
     */
    public static boolean isLeapYear(int nYear){
        return((nYear & 3) == 0 && 
               ((nYear%100) != 0 || nYear%400 == 0 || nYear == 1900));
    }
    
    /**
     * Dates and times share these bounds, so a time check on a full date-time number accepts any
     * value in range.
     */
    public static boolean isValidDate(double nDateTime){
        return(nDateTime >= 0 && nDateTime < 2958466.0);
    }

    public boolean isValidDate(){
        return(isValidDate(m_nNumber));
    }

    public boolean isValidTime(){
        return(isValidTime(m_nNumber));
    }
    
    public static boolean isValidTime(double nDateTime){
        return(nDateTime >= 0 && nDateTime < 2958466.0);
    }
    
    /**
     * Reads m_nWeekday as set by a date conversion; weekdays 1 and 7 count as the weekend.
     */
    public boolean isWeekend(){
        switch(m_nWeekday){
        case 1:
        case 7:
            return(true);
        default:
            return(false);
        }
    }
    
    public static long numberToMillis(double memberNumber){
        return(numberToMillis(memberNumber,null));
    }

    /**
     * Converts through calendar fields at whole-second precision into a default-zone Calendar, so
     * the result is local time with milliseconds of 0.
     */
    public static long numberToMillis(double memberNumber, BasicLocaleInfo b){
    	DateTime v = new DateTime(memberNumber);  	
    	v.numberToDateTime(b,0);
    	Calendar c = Calendar.getInstance();
    	c.set(v.m_nYear,v.m_nMonth-1,v.m_nDay,v.m_nHour,v.m_nMinute,v.m_nSecond);
    	c.set(Calendar.MILLISECOND, 0);
    	return(c.getTime().getTime());
    }

    public boolean numberToDate(BasicLocaleInfo b, double nNum, int precision){
        m_nNumber = nNum;
        return(numberToDate(b, precision));
    }

    public boolean numberToDate(double nNum, int precision){
        m_nNumber = nNum;
        return(numberToDate(null, precision));
    }
    
    public boolean numberToTime(double nNum, int precision){
        m_nNumber = nNum;
        return(numberToTime(precision));
    }
    
    public boolean numberToDateTime(BasicLocaleInfo b, double nNum, int nPrecision){
        m_nNumber = nNum;
        return(numberToDateTime(b, nPrecision));
    }

    public boolean numberToDateTime(double nNum, int nPrecision){
        m_nNumber = nNum;
        return(numberToDateTime(null, nPrecision));
    }
    
    public void setDate(int nMonth, int nDay, int nYear){
        m_nMonth = (short)nMonth;
        m_nDay = (short)nDay;
        m_nYear = (short)nYear;
    }
    
    public void setTime(int nHour, int nMinute, int nSecond, int nMilliSecond){
        m_nHour = (short)nHour;
        m_nMinute = (short)nMinute;
        m_nSecond = (short)nSecond;
        m_nMilliSecond = (short)nMilliSecond;
    }

    // Constants for the Japanese eras: first day number, start year and names.
    private static final double m_japaneseEraVals[] = {
    	   32516.0
    	,  9856.0
    	,  4595.0
        // 0 so the search always stops at the last era.
    	,  0.0
    };
    
    /**
     * Start year of each era, in the same newest-first order as the day numbers, used by both n2dt
     * and evaluateFromFormat.
     */
    private static final short m_japaneseEraYears[] = { 
		  1989
		, 1926
		, 1912
		, 1868
	};
    
    /**
     * The name arrays share the same index order, so one era index picks all three names.
     */
    private static final String m_japaneseShortEras[] = {
    	  "H"
        , "S"
        , "T"
        , "M"
    };

    private static final String m_japaneseMediumEras[] = {
    	  "\u5E73"
    	, "\u662D"
        , "\u5927"
        , "\u660E"
    };

    private static final String m_japaneseLongEras[] = {
    	  "\u5E73\u6210"
    	, "\u662D\u548C"
        , "\u5927\u6B63"
        , "\u660E\u6CBB"
    };
    
    /**
     * Scratch objects shared by every caller of getExcelTime; they are used only while holding the
     * lock on s_calendar, which setDate also takes.
     */
    private static DateTime s_dateTime = new DateTime();
    private static Date s_date = new Date();
    private static Calendar s_calendar = Calendar.getInstance();
    
    /**
     * Copies a Date's default-zone fields into this instance, milliseconds included, and converts
     * them to m_nNumber.
     */
    private void setDate(Date date){
    	synchronized(s_calendar){
	        // Because m_nNumber is cleared first, when the year is rejected the fallback below
	        // leaves only the time of day in it.
	        m_nNumber = 0.0;
	    	s_calendar.setTime(date);
	    	setDate(s_calendar.get(Calendar.MONTH)+1,
	                s_calendar.get(Calendar.DAY_OF_MONTH),
                    s_calendar.get(Calendar.YEAR));
	    	setTime(s_calendar.get(Calendar.HOUR_OF_DAY),
	                s_calendar.get(Calendar.MINUTE),
                    s_calendar.get(Calendar.SECOND),
                    s_calendar.get(Calendar.MILLISECOND));
	    	if(!dateTimeToNumber())
	    		timeToNumber(s_calendar.get(Calendar.MONTH) == 0 &&
		                s_calendar.get(Calendar.DAY_OF_WEEK) == 0 &&
                        s_calendar.get(Calendar.YEAR) == 0);
    	}
    }
    
    /**
     * Converts milliseconds since the epoch to a serial number in the default time zone. The
     * shared static objects are reused, so the call locks s_calendar.
     */
    public static double getExcelTime(long millis){
    	synchronized(s_calendar){
    		s_date.setTime(millis);
		    s_dateTime.m_nNumber = 0.0;
		    s_calendar.setTime(s_date);
		    s_dateTime.setDate(s_calendar.get(Calendar.MONTH)+1,
		                s_calendar.get(Calendar.DAY_OF_MONTH),
                        s_calendar.get(Calendar.YEAR));
	    	s_dateTime.setTime(s_calendar.get(Calendar.HOUR_OF_DAY),
	                s_calendar.get(Calendar.MINUTE),
                        s_calendar.get(Calendar.SECOND),
                        s_calendar.get(Calendar.MILLISECOND));
    		if(!s_dateTime.dateTimeToNumber())
    			s_dateTime.timeToNumber(s_calendar.get(Calendar.MONTH) == 0 &&
    		                s_calendar.get(Calendar.DAY_OF_WEEK) == 0 &&
                            s_calendar.get(Calendar.YEAR) == 0);
    		return(s_dateTime.m_nNumber);
    	}
	}
    
    public static double getCurrentExcelTime(){
    	return(getExcelTime(new Date().getTime()));
    }
    
    /**
     * Created together on the first getString call and reused afterwards, so checking m_val alone
     * is enough.
     */
    private Value m_val = null;
    private ValueFormat m_valFormat = null;
    private FormatBuffer m_bufFormat = null;

    /**
     * numberToDate refreshes only the date fields, but the formatting reads m_nNumber, so the time
     * part is still formatted.
     */
    public String getString(double dateTime, Group group, int iFmtIdx) {
        numberToDate(dateTime, 0);
        return getString(group, iFmtIdx);
    }

    public String getString(double dateTime, Group group) {
        numberToDate(dateTime, 0);
        return getString(group);
    }

    /**
     * Formats m_nNumber with the locale's value format at fmtIdx while holding the group lock. It
     * returns null for an out-of-range number or a format string that fails to parse, and the
     * finally block releases the lock on those early returns too.
     */
    public String getString(Group group, int fmtIdx) {
        String sRet = null;
        group.getLock();
        try {
            if(!isValidDate())
                return(null);
                
            if (m_val == null) {
                m_val = new Value();
                m_valFormat = new ValueFormat();
                m_bufFormat = new FormatBuffer();
            }
    
            ExtendedLocaleInfo exLocale = group.getExtendedLocaleInfo();
            StringParser sp =
                    group.getStringParser(exLocale.m_valueFormats[fmtIdx]);
            if(!m_valFormat.parse(group, sp, null, 
                          Locale.getBasicLocaleInfo(group, 1610612736)))
                return(null);
    
            m_val.setValue(m_nNumber);
            m_valFormat.format(group, m_val, m_bufFormat);
            
            sRet = m_bufFormat.toString();
        }
        finally {
            group.releaseLock();
        }
        return(sRet);
    }

    public String getString(Group group) {
        // Date and time format if there is a time part, else date only.
        String sRet = getString(group,
                          (m_nNumber - (long)m_nNumber) > 0.0
                          ? 22
                          : 14);
        return sRet;
    }

    /**
     * Tries the text first as a locale date or time string, then as a plain number such as
     * 36526.5. It returns null when neither works or the number is out of range; NaN parses as a
     * number but fails the range check.
     */
    public static final DateTime createDateTime(Group group, String sValue)
    {
        // The lock is taken before the try, so the finally releases it on every path after this
        // point.
        group.getLock();
        DateTime valTime = null;
        StringParser sp = null;

        try {
            sp = group.getStringParser(sValue);
            DateTime tempTime = new DateTime();
            if(!tempTime.stringToDateTime(group, sp, null) 
               || !tempTime.dateTimeToNumber()) {
                try {
                    double dvalue = Double.valueOf(sValue).doubleValue();
                    // Only the date fields are filled from the number, while m_nNumber keeps the
                    // full value, fraction included.
                    if(!tempTime.numberToDate(group.getBasicLocaleInfo(), 
                                              dvalue, 0))
                        return(null);
                }
                catch(NumberFormatException e) {
                    return(null);
                }
            }
            valTime = tempTime;
        }
        finally {
            // The parser is handed back to the group only if one was obtained.
            if (sp!=null) group.release(sp);
            group.releaseLock();
        }
        return valTime;
    }
}
