/*
 * Holds the auto-format settings of one pivot range: a short type code, print options, a
 * grand-total alias and the rules engine matching that code. setType is the only place the engine
 * is chosen; it creates a fresh Classic, None, ReportN or TableN engine bound to this object and
 * stores it in m_current. Queries such as isIndented, wantTopSubtotals, getBlankLines and getRules
 * go to that engine, while field lookups go to the pivot range. newInstance and copy duplicate the
 * settings onto the destination copy of the pivot range, and each duplicate rebuilds its own
 * engine from the copied type.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.pivot.autoformats.Classic;
import com.f1j.ss.pivot.autoformats.HeadDefault;
import com.f1j.ss.pivot.autoformats.None;
import com.f1j.ss.pivot.autoformats.Report1;
import com.f1j.ss.pivot.autoformats.Report10;
import com.f1j.ss.pivot.autoformats.Report2;
import com.f1j.ss.pivot.autoformats.Report3;
import com.f1j.ss.pivot.autoformats.Report4;
import com.f1j.ss.pivot.autoformats.Report5;
import com.f1j.ss.pivot.autoformats.Report6;
import com.f1j.ss.pivot.autoformats.Report7;
import com.f1j.ss.pivot.autoformats.Report8;
import com.f1j.ss.pivot.autoformats.Report9;
import com.f1j.ss.pivot.autoformats.Table1;
import com.f1j.ss.pivot.autoformats.Table10;
import com.f1j.ss.pivot.autoformats.Table2;
import com.f1j.ss.pivot.autoformats.Table3;
import com.f1j.ss.pivot.autoformats.Table4;
import com.f1j.ss.pivot.autoformats.Table5;
import com.f1j.ss.pivot.autoformats.Table6;
import com.f1j.ss.pivot.autoformats.Table7;
import com.f1j.ss.pivot.autoformats.Table8;
import com.f1j.ss.pivot.autoformats.Table9;
import com.f1j.ss.pivot.autoformats.TailDefault;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

public class AutoFormat extends Obj
{
    /**
     * There are 22 codes, 0 through 21, matching the eFormat constants below, with eFormatNone as
     * the highest.
     */
    public static final int kNumFormats = 22;
    public static final short eFormatNoFormat = 0;
    public static final short eFormatReport1 = 1;
    public static final short eFormatReport2 = 2;
    public static final short eFormatReport3 = 3;
    public static final short eFormatReport4 = 4;
    public static final short eFormatReport5 = 5;
    public static final short eFormatReport6 = 6;
    public static final short eFormatReport7 = 7;
    public static final short eFormatReport8 = 8;
    public static final short eFormatReport9 = 9;
    public static final short eFormatReport10 = 10;
    public static final short eFormatTable1 = 11;
    public static final short eFormatTable2 = 12;
    public static final short eFormatTable3 = 13;
    public static final short eFormatTable4 = 14;
    public static final short eFormatTable5 = 15;
    public static final short eFormatTable6 = 16;
    public static final short eFormatTable7 = 17;
    public static final short eFormatTable8 = 18;
    public static final short eFormatTable9 = 19;
    public static final short eFormatTable10 = 20;
    public static final short eFormatNone = 21;
    /**
     * The Report and Table codes form two contiguous ranges, 1..10 and 11..20, which isReport and
     * isTable test by comparison, so a new code must not be inserted inside either range.
     */
    public static final int kFirstReport = eFormatReport1;
    public static final int kLastReport = eFormatReport10;
    public static final int kFirstTable = eFormatTable1;
    public static final int kLastTable = eFormatTable10;

    /**
     * Rules engine for the current type. Every setType replaces it with a new instance, so rules
     * added earlier through addRule are not carried over.
     */
    private AbstractAutoFormat m_current;
    private boolean m_isIndented;
    private boolean m_wantsPrintedTitles;
    private boolean m_repeatLabelsWhenPrinting;
    private short m_type;
    /**
     * setType makes this true only for eFormatNoFormat, but the four-argument constructor and copy
     * overwrite it after calling setType, so it can disagree with m_type.
     */
    private boolean m_isClassic;
    private String m_grandTotalAlias;
    private final PivotRangeImpl m_pivotRange;

    /**
     * Starts with classic defaults: labels repeat when printing, printed titles are off, and the
     * type is eFormatNoFormat with a Classic engine.
     */
    AutoFormat(PivotRangeImpl pivotRange)
    {
        m_pivotRange = pivotRange;
        m_isIndented = false;
        m_wantsPrintedTitles = false;
        m_repeatLabelsWhenPrinting = true;
        m_grandTotalAlias = null;

        setIsClassic();
    }

    AutoFormat(PivotRangeImpl pivotRange, boolean isClassic, short type, String grandTotalAlias)
    {
        // setType has to run before m_isClassic is assigned because setType overwrites the flag;
        // swapping these lines would lose the caller's isClassic.
        this(pivotRange);
        setType(type);
        m_isClassic = isClassic;
        m_grandTotalAlias = grandTotalAlias;
    }

    /**
     * Binds the new object to the destination copy of the pivot range; it carries only constructor
     * defaults until copy fills in the other fields.
     */
    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new AutoFormat((PivotRangeImpl)m_pivotRange.getDstCopy(copyInfo));
    }

    public void copy(Const other, CopyInfo copyInfo)
    {
        AutoFormat af = (AutoFormat)other;

        m_isIndented = af.m_isIndented;
        m_wantsPrintedTitles = af.m_wantsPrintedTitles;
        m_repeatLabelsWhenPrinting = af.m_repeatLabelsWhenPrinting;

        // Builds a new engine of the same type instead of sharing the source's engine. It must
        // come before the m_isClassic assignment, which it would otherwise overwrite.
        setType(af.m_type);

        m_isClassic = af.m_isClassic;
        m_grandTotalAlias = af.m_grandTotalAlias;

        super.copy(other,copyInfo);
    }

    public PivotRangeImpl getPivotRange()
    {
        return m_pivotRange;
    }

    public int getFieldCount()
    {
        return m_pivotRange.getFieldCount();
    }

    public FieldImpl getField(int index)
    {
        return m_pivotRange.getField(index);
    }

    /**
     * insertIndex is passed straight to the pivot range's getField with no range check here.
     */
    public boolean wantAutoShowForField(int insertIndex)
    {
        return m_pivotRange.getField(insertIndex).wantAutoShow();
    }

    /**
     * Indentation, top subtotals and blank lines come from the current rules engine, not from this
     * object's own fields.
     */
    boolean isIndented()
    {
        return m_current.isIndented();
    }

    boolean wantTopSubtotals()
    {
        return m_current.wantTopSubtotals();
    }

    AbstractAutoFormat.EBlankLines getBlankLines()
    {
        return m_current.getBlankLines();
    }

    void setWantsPrintedTitles(boolean wantsPrintedTitles)
    {
        m_wantsPrintedTitles = wantsPrintedTitles;
    }

    void setRepeatLabelsWhenPrinting(boolean repeatLabelsWhenPrinting)
    {
        m_repeatLabelsWhenPrinting = repeatLabelsWhenPrinting;
    }

    boolean wantsPrintedTitles()
    {
        return m_wantsPrintedTitles;
    }

    boolean repeatLabelsWhenPrinting()
    {
        return m_repeatLabelsWhenPrinting;
    }

    /**
     * A code outside 0..21 falls to the default branch and gets a Classic engine, but m_type keeps
     * the unrecognised value, so getType returns it and isTable and isReport judge it by range.
     * Example: setType(15) stores 15, clears m_isClassic and installs Table5.
     */
    void setType(short type)
    {
        m_type = type;

        m_isClassic = m_type == eFormatNoFormat;

        switch (m_type)
        {
            default:
            case eFormatNoFormat:
                m_current = getClassic();
                break;
            case eFormatReport1:
                m_current = getReport1();
                break;
            case eFormatReport2:
                m_current = getReport2();
                break;
            case eFormatReport3:
                m_current = getReport3();
                break;
            case eFormatReport4:
                m_current = getReport4();
                break;
            case eFormatReport5:
                m_current = getReport5();
                break;
            case eFormatReport6:
                m_current = getReport6();
                break;
            case eFormatReport7:
                m_current = getReport7();
                break;
            case eFormatReport8:
                m_current = getReport8();
                break;
            case eFormatReport9:
                m_current = getReport9();
                break;
            case eFormatReport10:
                m_current = getReport10();
                break;
            case eFormatTable1:
                m_current = getTable1();
                break;
            case eFormatTable2:
                m_current = getTable2();
                break;
            case eFormatTable3:
                m_current = getTable3();
                break;
            case eFormatTable4:
                m_current = getTable4();
                break;
            case eFormatTable5:
                m_current = getTable5();
                break;
            case eFormatTable6:
                m_current = getTable6();
                break;
            case eFormatTable7:
                m_current = getTable7();
                break;
            case eFormatTable8:
                m_current = getTable8();
                break;
            case eFormatTable9:
                m_current = getTable9();
                break;
            case eFormatTable10:
                m_current = getTable10();
                break;
            case eFormatNone:
                m_current = getNone();
                break;
        }
    }

    short getType()
    {
        return m_type;
    }

    /**
     * Resets the type to eFormatNoFormat, which sets m_isClassic to true and installs a new
     * Classic engine.
     */
    void setIsClassic()
    {
        setType(eFormatNoFormat);
    }

    public boolean isClassic()
    {
        return m_isClassic;
    }

    boolean isNoneType()
    {
        return m_type == eFormatNone;
    }

    /**
     * True for codes 11 through 20. eFormatNoFormat (0) and eFormatNone (21) are neither table nor
     * report.
     */
    boolean isTable()
    {
        return m_type  >= eFormatTable1 && m_type  <= eFormatTable10;
    }

    boolean isReport()
    {
        return m_type  >= eFormatReport1 && m_type  <= eFormatReport10;
    }

    void setGTAlias(String gt)
    {
        m_grandTotalAlias = gt;
    }

    String getGTAlias()
    {
        return m_grandTotalAlias;
    }

    /**
     * The rule goes to the engine installed by the last setType, and a later setType discards it.
     */
    void addRule(Rule rule_)
    {
        m_current.add(rule_);
    }

    RulesEngine getRules()
    {
        return m_current;
    }

    /**
     * Creates a new HeadDefault on each call, using the pivot range's merged-label and
     * classic-layout settings as they are at that moment.
     */
    RulesEngine getHeadDefaultRules()
    {
        return new HeadDefault(this, m_pivotRange.wantMergedLabels(), m_pivotRange.wantsClassicLayout());
    }

    /**
     * Also a new instance per call, unlike getRules, which returns the engine held in m_current.
     */
    RulesEngine getTailDefaultRules()
    {
        return new TailDefault(this);
    }
//    ****************************************  private methods  **************************************************

    private AbstractAutoFormat getClassic()
    {
        // Each factory below creates a new engine with this AutoFormat as its owner, which lets
        // the engine reach the pivot range and its fields through it.
        return new Classic(this);
    }

    private AbstractAutoFormat getNone()
    {
        return new None(this);
    }


    private AbstractAutoFormat getReport1()
    {
        return new Report1(this);
    }

    private AbstractAutoFormat getReport2()
    {
        return new Report2(this);
    }

    private AbstractAutoFormat getReport3()
    {
        return new Report3(this);
    }

    private AbstractAutoFormat getReport4()
    {
        return new Report4(this);
    }

    private AbstractAutoFormat getReport5()
    {
        return new Report5(this);
    }

    private AbstractAutoFormat getReport6()
    {
        return new Report6(this);
    }

    private AbstractAutoFormat getReport7()
    {
        return new Report7(this);
    }

    private AbstractAutoFormat getReport8()
    {
        return new Report8(this);
    }

    private AbstractAutoFormat getReport9()
    {
        return new Report9(this);
    }

    private AbstractAutoFormat getReport10()
    {
        return new Report10(this);
    }


    private AbstractAutoFormat getTable1()
    {
        return new Table1(this);
    }

    private AbstractAutoFormat getTable2()
    {
        return new Table2(this);
    }

    private AbstractAutoFormat getTable3()
    {
        return new Table3(this);
    }

    private AbstractAutoFormat getTable4()
    {
        return new Table4(this);
    }

    private AbstractAutoFormat getTable5()
    {
        return new Table5(this);
    }

    private AbstractAutoFormat getTable6()
    {
        return new Table6(this);
    }

    private AbstractAutoFormat getTable7()
    {
        return new Table7(this);
    }

    private AbstractAutoFormat getTable8()
    {
        return new Table8(this);
    }

    private AbstractAutoFormat getTable9()
    {
        return new Table9(this);
    }

    private AbstractAutoFormat getTable10()
    {
        return new Table10(this);
    }

}
