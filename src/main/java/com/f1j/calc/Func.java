package com.f1j.calc;

import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.StringToken;

import java.util.ArrayList;

/**
 * A worksheet function: its number in the file formats, its name, the number and operand class
 * of its arguments and of its result, and the way it is evaluated.
 *
 * Built-in functions are kept in m_funcs by function number. Most of them are evaluated by the
 * tokens themselves (TokenFuncBasic and TokenFuncVarBasic, m_bBasicFunc); a subclass constructed
 * with a function number takes the number over and evaluates it in one of the evaluate overloads.
 * Add-in functions have number 255 and are found by name.
 */
public class Func {
    /** Built-in functions by function number, which takes 15 bits in the file formats. */
    public static final Func[] m_funcs = new Func[0x8000];

    /** Add-in functions, in the order they registered. */
    private static final ArrayList<Func> s_addins = new ArrayList<Func>();

    public short m_eFuncNum;
    public char[] m_nameUS;
    public int m_nIDLocal;
    public int m_nMinArgs;
    public int m_nMaxArgs;
    public boolean m_bIsVarArgs;
    public boolean m_bBasicFunc;
    /** Operand class of the result: 32 reference, 64 value, 96 array. */
    public short m_eReturnType = 64;
    /** Token type of the result (see Token.eTokenType...). */
    public short m_eTokenType;
    /** Standard number format of the result, -1 for none. */
    public short m_nAutoValFormat;
    /** Set for functions that can't be used in a pivot range's formulas. */
    public boolean m_bNotInPivotRange;
    public int m_eWriteFlags;
    public int m_eWriteDeleteFlags;
    int m_eFormulaFlags;

    // Argument classes, one character an argument; the last one stands for all that follow.
    // V value, R reference, A array, L reference list that is aggregated, M array that is
    // aggregated, N reference that must be given as a reference, S value that may be an array.
    private String m_args = "V";

    // Column order: number, name, minimum and maximum argument count, result class (V, R or A),
    // argument classes, flags (v volatile, s subtotal, h hyperlink, p not in pivot ranges) and the
    // standard number format of the result.
    private static final String[] s_table = {
        "0|COUNT|0|30|V|L||", "1|IF|2|3|V|V||", "2|ISNA|1|1|V|V||", "3|ISERROR|1|1|V|V||",
        "4|SUM|0|30|V|L||", "5|AVERAGE|1|30|V|L||", "6|MIN|1|30|V|L||", "7|MAX|1|30|V|L||",
        "8|ROW|0|1|V|R||", "9|COLUMN|0|1|V|R||", "10|NA|0|0|V|V||", "11|NPV|2|30|V|VL||7",
        "12|STDEV|1|30|V|L||", "13|DOLLAR|1|2|V|V||", "14|FIXED|1|3|V|V||", "15|SIN|1|1|V|V||",
        "16|COS|1|1|V|V||", "17|TAN|1|1|V|V||", "18|ATAN|1|1|V|V||", "19|PI|0|0|V|V||",
        "20|SQRT|1|1|V|V||", "21|EXP|1|1|V|V||", "22|LN|1|1|V|V||", "23|LOG10|1|1|V|V||",
        "24|ABS|1|1|V|V||", "25|INT|1|1|V|V||", "26|SIGN|1|1|V|V||", "27|ROUND|2|2|V|V||",
        "28|LOOKUP|2|3|V|VR||", "29|INDEX|2|4|R|RV||", "30|REPT|2|2|V|V||", "31|MID|3|3|V|V||",
        "32|LEN|1|1|V|V||", "33|VALUE|1|1|V|V||", "34|TRUE|0|0|V|V||", "35|FALSE|0|0|V|V||",
        "36|AND|1|30|V|L||", "37|OR|1|30|V|L||", "38|NOT|1|1|V|V||", "39|MOD|2|2|V|V||",
        "40|DCOUNT|3|3|V|RRR||", "41|DSUM|3|3|V|RRR||", "42|DAVERAGE|3|3|V|RRR||",
        "43|DMIN|3|3|V|RRR||", "44|DMAX|3|3|V|RRR||", "45|DSTDEV|3|3|V|RRR||", "46|VAR|1|30|V|L||",
        "47|DVAR|3|3|V|RRR||", "48|TEXT|2|2|V|V||", "49|LINEST|1|4|A|AAV||", "50|TREND|1|4|A|AAAV||",
        "51|LOGEST|1|4|A|AAV||", "52|GROWTH|1|4|A|AAAV||", "56|PV|3|5|V|V||7", "57|FV|3|5|V|V||7",
        "58|NPER|3|5|V|V||", "59|PMT|3|5|V|V||7", "60|RATE|3|6|V|V||10", "61|MIRR|3|3|V|LV||10",
        "62|IRR|1|2|V|LV||10", "63|RAND|0|0|V|V|v|", "64|MATCH|2|3|V|VRR||", "65|DATE|3|3|V|V||14",
        "66|TIME|3|3|V|V||18", "67|DAY|1|1|V|V||", "68|MONTH|1|1|V|V||", "69|YEAR|1|1|V|V||",
        "70|WEEKDAY|1|2|V|V||", "71|HOUR|1|1|V|V||", "72|MINUTE|1|1|V|V||", "73|SECOND|1|1|V|V||",
        "74|NOW|0|0|V|V|v|22", "75|AREAS|1|1|V|N||", "76|ROWS|1|1|V|R||", "77|COLUMNS|1|1|V|R||",
        "78|OFFSET|3|5|R|NV|vp|", "82|SEARCH|2|3|V|V||", "83|TRANSPOSE|1|1|A|A||",
        "86|TYPE|1|1|V|V||", "97|ATAN2|2|2|V|V||", "98|ASIN|1|1|V|V||", "99|ACOS|1|1|V|V||",
        "100|CHOOSE|2|30|R|VR||", "101|HLOOKUP|3|4|V|VRRV||", "102|VLOOKUP|3|4|V|VRRV||",
        "105|ISREF|1|1|V|R||", "109|LOG|1|2|V|V||", "111|CHAR|1|1|V|V||", "112|LOWER|1|1|V|V||",
        "113|UPPER|1|1|V|V||", "114|PROPER|1|1|V|V||", "115|LEFT|1|2|V|V||", "116|RIGHT|1|2|V|V||",
        "117|EXACT|2|2|V|V||", "118|TRIM|1|1|V|V||", "119|REPLACE|4|4|V|V||",
        "120|SUBSTITUTE|3|4|V|V||", "121|CODE|1|1|V|V||", "124|FIND|2|3|V|V||",
        "125|CELL|1|2|V|VN|vp|", "126|ISERR|1|1|V|V||", "127|ISTEXT|1|1|V|V||",
        "128|ISNUMBER|1|1|V|V||", "129|ISBLANK|1|1|V|V||", "130|T|1|1|V|R||", "131|N|1|1|V|R||",
        "140|DATEVALUE|1|1|V|V||", "141|TIMEVALUE|1|1|V|V||", "142|SLN|3|3|V|V||7",
        "143|SYD|4|4|V|V||7", "144|DDB|4|5|V|V||7", "148|INDIRECT|1|2|R|V|vp|",
        "162|CLEAN|1|1|V|V||", "163|MDETERM|1|1|V|A||", "164|MINVERSE|1|1|A|A||",
        "165|MMULT|2|2|A|A||", "167|IPMT|4|6|V|V||7", "168|PPMT|4|6|V|V||7", "169|COUNTA|0|30|V|L||",
        "183|PRODUCT|0|30|V|L||", "184|FACT|1|1|V|V||", "189|DPRODUCT|3|3|V|RRR||",
        "190|ISNONTEXT|1|1|V|V||", "193|STDEVP|1|30|V|L||", "194|VARP|1|30|V|L||",
        "195|DSTDEVP|3|3|V|RRR||", "196|DVARP|3|3|V|RRR||", "197|TRUNC|1|2|V|V||",
        "198|ISLOGICAL|1|1|V|V||", "199|DCOUNTA|3|3|V|RRR||", "204|USDOLLAR|1|2|V|V||",
        "205|FINDB|2|3|V|V||", "206|SEARCHB|2|3|V|V||", "207|REPLACEB|4|4|V|V||",
        "208|LEFTB|1|2|V|V||", "209|RIGHTB|1|2|V|V||", "210|MIDB|3|3|V|V||", "211|LENB|1|1|V|V||",
        "212|ROUNDUP|2|2|V|V||", "213|ROUNDDOWN|2|2|V|V||", "214|ASC|1|1|V|V||",
        "215|DBCS|1|1|V|V||", "216|RANK|2|3|V|VRV||", "219|ADDRESS|2|5|V|V||",
        "220|DAYS360|2|3|V|V||", "221|TODAY|0|0|V|V|v|14", "222|VDB|5|7|V|V||7",
        "227|MEDIAN|1|30|V|L||", "228|SUMPRODUCT|1|30|V|M||", "229|SINH|1|1|V|V||",
        "230|COSH|1|1|V|V||", "231|TANH|1|1|V|V||", "232|ASINH|1|1|V|V||", "233|ACOSH|1|1|V|V||",
        "234|ATANH|1|1|V|V||", "235|DGET|3|3|V|RRR||", "244|INFO|1|1|V|V|vp|", "247|DB|4|5|V|V||7",
        "252|FREQUENCY|2|2|A|R||", "255||0|30|V|R||", "261|ERROR.TYPE|1|1|V|V||",
        "267|REGISTER.ID|2|3|V|V||", "269|AVEDEV|1|30|V|L||", "270|BETADIST|3|5|V|V||",
        "271|GAMMALN|1|1|V|V||", "272|BETAINV|3|5|V|V||", "273|BINOMDIST|4|4|V|V||",
        "274|CHIDIST|2|2|V|V||", "275|CHIINV|2|2|V|V||", "276|COMBIN|2|2|V|V||",
        "277|CONFIDENCE|3|3|V|V||", "278|CRITBINOM|3|3|V|V||", "279|EVEN|1|1|V|V||",
        "280|EXPONDIST|3|3|V|V||", "281|FDIST|3|3|V|V||", "282|FINV|3|3|V|V||",
        "283|FISHER|1|1|V|V||", "284|FISHERINV|1|1|V|V||", "285|FLOOR|2|2|V|V||",
        "286|GAMMADIST|4|4|V|V||", "287|GAMMAINV|3|3|V|V||", "288|CEILING|2|2|V|V||",
        "289|HYPGEOMDIST|4|4|V|V||", "290|LOGNORMDIST|3|3|V|V||", "291|LOGINV|3|3|V|V||",
        "292|NEGBINOMDIST|3|3|V|V||", "293|NORMDIST|4|4|V|V||", "294|NORMSDIST|1|1|V|V||",
        "295|NORMINV|3|3|V|V||", "296|NORMSINV|1|1|V|V||", "297|STANDARDIZE|3|3|V|V||",
        "298|ODD|1|1|V|V||", "299|PERMUT|2|2|V|V||", "300|POISSON|3|3|V|V||", "301|TDIST|3|3|V|V||",
        "302|WEIBULL|4|4|V|V||", "303|SUMXMY2|2|2|V|A||", "304|SUMX2MY2|2|2|V|A||",
        "305|SUMX2PY2|2|2|V|A||", "306|CHITEST|2|2|V|A||", "307|CORREL|2|2|V|A||",
        "308|COVAR|2|2|V|A||", "309|FORECAST|3|3|V|VA||", "310|FTEST|2|2|V|A||",
        "311|INTERCEPT|2|2|V|A||", "312|PEARSON|2|2|V|A||", "313|RSQ|2|2|V|A||",
        "314|STEYX|2|2|V|A||", "315|SLOPE|2|2|V|A||", "316|TTEST|4|4|V|AAV||",
        "317|PROB|3|4|V|AAV||", "318|DEVSQ|1|30|V|L||", "319|GEOMEAN|1|30|V|L||",
        "320|HARMEAN|1|30|V|L||", "321|SUMSQ|0|30|V|L||", "322|KURT|1|30|V|L||",
        "323|SKEW|1|30|V|L||", "324|ZTEST|2|3|V|RV||", "325|LARGE|2|2|V|RV||",
        "326|SMALL|2|2|V|RV||", "327|QUARTILE|2|2|V|RV||", "328|PERCENTILE|2|2|V|RV||",
        "329|PERCENTRANK|2|3|V|RV||", "330|MODE|1|30|V|M||", "331|TRIMMEAN|2|2|V|RV||",
        "332|TINV|2|2|V|V||", "336|CONCATENATE|0|30|V|V||", "337|POWER|2|2|V|V||",
        "342|RADIANS|1|1|V|V||", "343|DEGREES|1|1|V|V||", "344|SUBTOTAL|2|30|V|VL|s|",
        "345|SUMIF|2|3|V|NVR||", "346|COUNTIF|2|2|V|NV||", "347|COUNTBLANK|1|1|V|N||",
        "350|ISPMT|4|4|V|V||", "351|DATEDIF|3|3|V|V||", "352|DATESTRING|1|1|V|V||",
        "353|NUMBERSTRING|2|2|V|V||", "354|ROMAN|1|2|V|V||", "358|GETPIVOTDATA|2|30|V|VRV||",
        "359|HYPERLINK|1|2|V|V|h|", "360|PHONETIC|1|1|V|R||", "361|AVERAGEA|1|30|V|L||",
        "362|MAXA|1|30|V|L||", "363|MINA|1|30|V|L||", "364|STDEVPA|1|30|V|L||",
        "365|VARPA|1|30|V|L||", "366|STDEVA|1|30|V|L||", "367|VARA|1|30|V|L||"
    };

    static {
        for (int i = 0; i < s_table.length; i++) {
            String[] f = s_table[i].split("\\|", -1);
            int num = Integer.parseInt(f[0]);
            int min = Integer.parseInt(f[2]);
            int max = Integer.parseInt(f[3]);
            short fmt = f[7].length() == 0 ? (short) -1 : Short.parseShort(f[7]);
            Func func = new Func(f[1], 0x40000000 + num, min != max || num == 255, num, min, max, fmt);
            func.m_bBasicFunc = true;
            func.m_args = f[5];
            switch (f[4].charAt(0)) {
                case 'R':
                    func.m_eReturnType = 32;
                    func.m_eTokenType = Token.eTokenTypeRange;
                    break;
                case 'A':
                    func.m_eReturnType = 96;
                    func.m_eTokenType = Token.eTokenTypeArray;
                    break;
            }
            String flags = f[6];
            if (flags.indexOf('v') >= 0)
                func.m_eFormulaFlags |= Formula.kAlwaysCalc;
            if (flags.indexOf('s') >= 0)
                func.m_eFormulaFlags |= Formula.kSubtotal;
            if (flags.indexOf('h') >= 0)
                func.m_eFormulaFlags |= Formula.kHyperlink;
            func.m_bNotInPivotRange = flags.indexOf('p') >= 0;
        }

        // the functions that evaluate themselves take their numbers over
        new MiscFuncs();
        new DBFuncs();
        // the list functions keep their state in each evaluator
        short[] listFuncs = { 366, 364, 367, 365, 318, 323, 326, 303, 304, 305, 307, 308, 312, 313, 314, 315,
                269, 322, 319, 320, 252, 330, 324, 361, 362, 363, 311, 309, 306, 227, 216, 329, 331 };
        for (int i = 0; i < listFuncs.length; i++)
            new EvaluatorFunc(listFuncs[i]);

        // the add-ins that come with the engine
        new EuroconvertFunc();
    }

    /**
     * A function that is not registered, such as the list functions the engine keeps or an
     * add-in class whose constructor registers its functions.
     */
    protected Func() {
        m_nAutoValFormat = -1;
    }

    /**
     * Takes over the built-in function number iFuncNum from its table entry, with the entry's
     * name and arguments; the new function evaluates itself.
     */
    protected Func(short iFuncNum) {
        takeOver(iFuncNum);
    }

    /**
     * Registers a function: a built-in one under its number, an add-in (number 255) by its name.
     */
    public Func(String name, int nIDLocal, boolean bIsVarArgs, int iFuncNum, int nMinArgs, int nMaxArgs,
            short nAutoValFormat) {
        m_nameUS = name.toCharArray();
        m_nIDLocal = nIDLocal;
        m_bIsVarArgs = bIsVarArgs;
        m_eFuncNum = (short) iFuncNum;
        m_nMinArgs = nMinArgs;
        m_nMaxArgs = nMaxArgs;
        m_nAutoValFormat = nAutoValFormat;
        if (iFuncNum == 255 && name.length() > 0) {
            synchronized (s_addins) {
                s_addins.add(this);
            }
        } else if (iFuncNum >= 0 && iFuncNum < m_funcs.length) {
            m_funcs[iFuncNum] = this;
        }
    }

    private void takeOver(int iFuncNum) {
        Func entry = m_funcs[iFuncNum];
        m_eFuncNum = entry.m_eFuncNum;
        m_nameUS = entry.m_nameUS;
        m_nIDLocal = entry.m_nIDLocal;
        m_nMinArgs = entry.m_nMinArgs;
        m_nMaxArgs = entry.m_nMaxArgs;
        m_bIsVarArgs = entry.m_bIsVarArgs;
        m_eReturnType = entry.m_eReturnType;
        m_eTokenType = entry.m_eTokenType;
        m_nAutoValFormat = entry.m_nAutoValFormat;
        m_bNotInPivotRange = entry.m_bNotInPivotRange;
        m_eFormulaFlags = entry.m_eFormulaFlags;
        m_args = entry.m_args;
        m_bBasicFunc = false;
        m_funcs[iFuncNum] = this;
    }

    public static Func getFunc(int iFuncNum) {
        return iFuncNum >= 0 && iFuncNum < m_funcs.length ? m_funcs[iFuncNum] : null;
    }

    /**
     * Finds a registered add-in by its name, ignoring case; the name may be the US one or the one
     * in the language of fl.
     */
    public static Func findAddin(FuncLists fl, String name, Group group) {
        StringToken token = new StringToken(group, name);
        synchronized (s_addins) {
            for (int i = 0; i < s_addins.size(); i++) {
                Func func = s_addins.get(i);
                if (token.equalsWeights(new StringToken(group, func.m_nameUS).m_weights)
                        || (fl != null && token.equalsWeights(new StringToken(group, fl.getName(func)).m_weights)))
                    return func;
            }
        }
        return null;
    }

    /**
     * The add-in called by that name in a formula, or null.
     */
    public static Func getAddin(FuncLists fl, String name, Group group) {
        return findAddin(fl, name, group);
    }

    public final short getFuncNum() {
        return m_eFuncNum;
    }

    public int getFormulaFlags() {
        return m_eFormulaFlags;
    }

    public int getWriteFlags() {
        return m_eWriteFlags;
    }

    public int getWriteDeleteFlags() {
        return m_eWriteDeleteFlags;
    }

    public short getReturnType() {
        return m_eReturnType;
    }

    /**
     * Makes every argument a reference argument.
     */
    void setAllRefArgs() {
        m_args = "R";
    }

    // the class character of the 1-based argument iArg
    private char getArg(int iArg) {
        return m_args.charAt(Math.min(iArg, m_args.length()) - 1);
    }

    /**
     * The operand class the 1-based argument iArg is parsed to: 32, 64 or 96.
     */
    public short getArgType(int iArg) {
        switch (getArg(iArg)) {
            case 'R':
            case 'L':
            case 'N':
                return 32;
            case 'A':
            case 'M':
                return 96;
        }
        return 64;
    }

    public boolean getSpecial(int iArg) {
        return getArg(iArg) == 'S';
    }

    /**
     * True for an argument whose values are aggregated, as in SUM, rather than taken one at a
     * time.
     */
    public boolean getAggregate(int iArg) {
        char c = getArg(iArg);
        return c == 'L' || c == 'M';
    }

    public boolean isAnyAggregateArg() {
        return m_args.indexOf('L') >= 0 || m_args.indexOf('M') >= 0;
    }

    public boolean getNeedsReference(int iArg) {
        return getArg(iArg) == 'N';
    }

    /**
     * The name in the unparser's language.
     */
    char[] getName(Unparser unparser) {
        if (m_eFuncNum == 255)
            return m_nameUS;
        FuncLists fl = FuncLists.getFuncLists(unparser.m_calcEngine.m_group, unparser.m_bli.m_lcidUI);
        return fl.getName(this);
    }

    /**
     * Replaces the nArgs texts on top of the unparser's stack, which ends at iBuf, with the call
     * and returns the index of the slot that holds it. A call through a name (function 255) has
     * the name as its first argument.
     */
    public int unparse(Unparser unparser, int nArgs, int iBuf) {
        CharBuffer[] bufs = unparser.m_bufs;
        int iFirst = iBuf - nArgs + 1;
        CharBuffer out;
        int iArg = iFirst;
        if (m_eFuncNum == 255 && nArgs > 0) {
            out = bufs[iFirst];
            iArg++;
        } else {
            out = new CharBuffer();
            out.append(getName(unparser));
        }
        out.append('(');
        for (int i = iArg; i <= iBuf; i++) {
            if (i > iArg)
                out.append(unparser.m_chListSep);
            out.append(bufs[i]);
        }
        out.append(')');
        if (nArgs == 0) {
            bufs[++iBuf].copy(out);
            return iBuf;
        }
        if (out != bufs[iFirst])
            bufs[iFirst].copy(out);
        return iFirst;
    }

    /**
     * Evaluates a call with the function's fixed argument count.
     */
    public void evaluate(Evaluator evaluator) {
        evaluate(evaluator, m_nMinArgs);
    }

    /**
     * Evaluates a call whose nArgs arguments are on top of the evaluator's stack, leaving the
     * result in the slot of the first one. An add-in is called with the first argument on top
     * instead, which also takes its result.
     */
    public void evaluate(Evaluator evaluator, int nArgs) {
        Value[] values = evaluator.m_vals;
        if (m_eFuncNum == 255) {
            evaluator.m_val.setError((short) 8);
            return;
        }
        int base = evaluator.m_val.m_nVal - (nArgs - 1);
        if (nArgs == 0) {
            // the result gets a slot of its own
            evaluator.incVal();
            base = evaluator.m_val.m_nVal;
        }
        if (m_bIsVarArgs)
            evaluate(evaluator, values, base, nArgs);
        else
            evaluate(evaluator, values, base);
        evaluator.m_val = values[base];
    }

    /**
     * Evaluates a call with the fixed argument count; the arguments start at values[base], which
     * takes the result.
     */
    public void evaluate(Evaluator evaluator, Value[] values, int base) {
        evaluate(evaluator, values, base, m_nMinArgs);
    }

    /**
     * Evaluates a call with count arguments starting at values[base], which takes the result. A
     * function that doesn't evaluate itself has no result (error 8).
     */
    public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
        values[base].setError((short) 8);
    }

    public String toString() {
        return new String(m_nameUS);
    }

    /**
     * A function whose evaluation needs state while the arguments are enumerated. Each evaluator
     * makes its own instance on first use, so that evaluators can run at the same time.
     */
    private static final class EvaluatorFunc extends Func {
        EvaluatorFunc(short iFuncNum) {
            super(iFuncNum);
        }

        public void evaluate(Evaluator evaluator, Value[] values, int base) {
            getFunc(evaluator).evaluate(evaluator, values, base);
        }

        public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
            getFunc(evaluator).evaluate(evaluator, values, base, count);
        }

        private Func getFunc(Evaluator ev) {
            switch (m_eFuncNum) {
                case 366:
                    return ev.m_stdevAFunc != null ? ev.m_stdevAFunc : (ev.m_stdevAFunc = new StdevAListArgsFunc());
                case 364:
                    return ev.m_stdevPAFunc != null ? ev.m_stdevPAFunc : (ev.m_stdevPAFunc = new StdevPAListArgsFunc());
                case 367:
                    return ev.m_varAFunc != null ? ev.m_varAFunc : (ev.m_varAFunc = new VarAListArgsFunc());
                case 365:
                    return ev.m_varPAFunc != null ? ev.m_varPAFunc : (ev.m_varPAFunc = new VarPAListArgsFunc());
                case 318:
                    return ev.m_devsqFunc != null ? ev.m_devsqFunc : (ev.m_devsqFunc = new DevSqListFunc());
                case 323:
                    return ev.m_skewFunc != null ? ev.m_skewFunc : (ev.m_skewFunc = new SkewListFunc());
                case 326:
                    return ev.m_smallFunc != null ? ev.m_smallFunc : (ev.m_smallFunc = new SmallListFunc());
                case 303:
                    return ev.m_sumxmy2Func != null ? ev.m_sumxmy2Func : (ev.m_sumxmy2Func = new Sumxmy2ListArgsFunc());
                case 304:
                    return ev.m_sumx2my2Func != null ? ev.m_sumx2my2Func : (ev.m_sumx2my2Func = new Sumx2my2ListArgsFunc());
                case 305:
                    return ev.m_sumx2py2Func != null ? ev.m_sumx2py2Func : (ev.m_sumx2py2Func = new Sumx2py2ListArgsFunc());
                case 308:
                    return ev.m_covarFunc != null ? ev.m_covarFunc : (ev.m_covarFunc = new CovarListArgsFunc());
                case 313:
                    return ev.m_rsqFunc != null ? ev.m_rsqFunc : (ev.m_rsqFunc = new RsqListArgsFunc());
                case 314:
                    return ev.m_steyxFunc != null ? ev.m_steyxFunc : (ev.m_steyxFunc = new SteyxListArgsFunc());
                case 315:
                    return ev.m_slopeFunc != null ? ev.m_slopeFunc : (ev.m_slopeFunc = new SlopeListArgsFunc());
                case 269:
                    return ev.m_avedevFunc != null ? ev.m_avedevFunc : (ev.m_avedevFunc = new AvedevListFunc());
                case 322:
                    return ev.m_kurtFunc != null ? ev.m_kurtFunc : (ev.m_kurtFunc = new KurtListFunc());
                case 319:
                    return ev.m_geomeanFunc != null ? ev.m_geomeanFunc : (ev.m_geomeanFunc = new MeanListFunc(true));
                case 320:
                    return ev.m_harmeanFunc != null ? ev.m_harmeanFunc : (ev.m_harmeanFunc = new MeanListFunc(false));
                case 252:
                    return ev.m_frequencyFunc != null ? ev.m_frequencyFunc : (ev.m_frequencyFunc = new FrequencyListFunc());
                case 330:
                    return ev.m_modeVectorFunc != null ? ev.m_modeVectorFunc : (ev.m_modeVectorFunc = new ModeListArgsFunc());
                case 324:
                    return ev.m_ztestFunc != null ? ev.m_ztestFunc : (ev.m_ztestFunc = new ZtestListFunc());
                case 361:
                    return ev.m_averageAFunc != null ? ev.m_averageAFunc : (ev.m_averageAFunc = new AListArgsFunc(AListArgsFunc.eAverage));
                case 362:
                    return ev.m_maxAFunc != null ? ev.m_maxAFunc : (ev.m_maxAFunc = new AListArgsFunc(AListArgsFunc.eMax));
                case 363:
                    return ev.m_minAFunc != null ? ev.m_minAFunc : (ev.m_minAFunc = new AListArgsFunc(AListArgsFunc.eMin));
                case 311:
                    return ev.m_interceptFunc != null ? ev.m_interceptFunc : (ev.m_interceptFunc = new InterceptListArgsFunc());
                case 309:
                    return ev.m_forecastFunc != null ? ev.m_forecastFunc : (ev.m_forecastFunc = new ForecastListArgsFunc());
                case 306:
                    return ev.m_chitestFunc != null ? ev.m_chitestFunc : (ev.m_chitestFunc = new ChitestListArgsFunc());
                case 227: // MEDIAN, RANK, PERCENTRANK and TRIMMEAN share the vector of numbers
                case 216:
                case 329:
                case 331:
                    if (ev.m_vectorFunc == null)
                        ev.m_vectorFunc = new VectorListFunc();
                    ev.m_vectorFunc.m_eFuncNum = m_eFuncNum;
                    ev.m_vectorFunc.m_nMinArgs = m_nMinArgs;
                    return ev.m_vectorFunc;
                default: // 307 and 312, CORREL and PEARSON
                    return ev.m_pearsonFunc != null ? ev.m_pearsonFunc : (ev.m_pearsonFunc = new PearsonListArgsFunc());
            }
        }
    }
}
