/*
 * Stores a number format as a parsed ValueFormat plus an optional sample Value, and exposes it to
 * callers through the NumberFormat interface via the inner API class. Text patterns enter through
 * setCustomFormat and setCustomFormatLocal, which lock the owning Group, parse with
 * setValueFormat(String, BasicLocaleInfo) and store the result; the matching getters unparse it
 * back under the same lock. Storing or clearing the ValueFormat flips the eFormat and eType
 * defined-flags inherited from OldFormatBaseImpl, and add, set and combine consult those flags to
 * decide whether an incoming format replaces this one. Final is the concrete subclass that creates
 * copies and the API adapter.
 */
package com.f1j.util;

import com.obvivio.util.IndirectValue;

public abstract class NumberFormatImpl<T extends NumberFormatImpl<T, TAPI>, TAPI extends NumberFormat>
        extends OldFormatBaseImpl<T, TAPI> {

    /**
     * Parsed format; null stands for General in getFormatType, and getValueFormat writes nothing
     * for it.
     */
    private ValueFormat m_valFormat;
    /**
     * Sample value for callers; in this class it is only stored and returned, never used when
     * formatting.
     */
    private Value m_sampleValue;

    protected NumberFormatImpl(T numberFormatImpl, CopyInfo copier) {
        super(numberFormatImpl, copier);
    }

    public NumberFormatImpl(FormatHolder formatHolder) {
        super(formatHolder);
    }

    public String getCustomFormat() {
        // Takes the group's lock around the unparse; the constant passed to getBasicLocaleInfo is
        // what separates this from getCustomFormatLocal, which uses the no-argument form.
        Group group = m_formatHolder.getGroup();
        group.getLock();
        String sResult = getValueFormat(group.getBasicLocaleInfo(536870912));
        group.releaseLock();
        return sResult;
    }

    public String getCustomFormatLocal() {
        Group group = m_formatHolder.getGroup();
        group.getLock();
        String sResult = getValueFormat(group.getBasicLocaleInfo());
        group.releaseLock();
        return sResult;
    }

    /**
     * Returns 0 whatever format is stored; the preset and style getters below likewise return 0,
     * null or a fixed constant without reading m_valFormat.
     */
    public int getDecimalPlaces() {
        return 0;
    }

    /**
     * A null format reports eGeneral without calling getEFormat; otherwise the stored type code is
     * mapped, so a code of 5 gives ePercentage.
     */
    public NumberFormat.EFormat getFormatType() throws F1Exception
    {
        return m_valFormat == null ? NumberFormat.eGeneral : getEFormat(m_valFormat.getType());
    }

    public NumberFormat.EFraction getFractionFormat() {
        return NumberFormat.eFractionOneDigit;
    }

    public NumberFormat.ENegative getNegativeStyle() {
        return NumberFormat.eNegativeMinus;
    }

    public String[] getPresetCurrencyLocales() {
        return null;
    }

    public int getPresetDateFormat() {
        return 0;
    }

    public String[] getPresetDateFormatSamples() {
        return null;
    }

    public String[] getPresetDateFormatSamples(int val) {
        return null;
    }

    public int getPresetLocale() {
        return 0;
    }

    public int getPresetLocaleIndex(java.util.Locale locale) {
        return 0;
    }

    public String[] getPresetLocales() {
        return null;
    }

    public int getPresetSpecialFormat() {
        return 0;
    }

    public String[] getPresetSpecialFormatSamples() {
        return null;
    }

    public String[] getPresetSpecialFormatSamples(int val) {
        return null;
    }

    public int getPresetTimeFormat() {
        return 0;
    }

    public String[] getPresetTimeFormatSamples() {
        return null;
    }

    public String[] getPresetTimeFormatSamples(int val) {
        return null;
    }

    /**
     * These setters have empty bodies, so calling them leaves m_valFormat and the defined flags as
     * they were; only the custom-format paths change the stored format.
     */
    public void setAccountingFormat(int decimalPlaces) {
    }

    public void setAccountingFormat(int decimalPlaces, int locale) {
    }

    public void setCurrencyFormat(int decimalPlaces, NumberFormat.ENegative negativeStyle) {
    }

    public void setCurrencyFormat(int decimalPlaces, NumberFormat.ENegative negativeStyle, int locale) {
    }

    /**
     * Null is rejected before the lock is taken; the finally block releases the lock even when
     * setValueFormat throws for a pattern it cannot parse.
     */
    public void setCustomFormat(String format) throws F1NumberFormatException {
        if (format == null) {
            throw new F1NumberFormatException();
        }
        Group group = m_formatHolder.getGroup();
        group.getLock();
        try {
            setValueFormat(format, group.getBasicLocaleInfo(536870912));
        } finally {
            group.releaseLock();
        }
    }

    /**
     * Same flow as setCustomFormat, except that parsing uses the group's no-argument
     * BasicLocaleInfo.
     */
    public void setCustomFormatLocal(String format) throws F1NumberFormatException {
        Group group = m_formatHolder.getGroup();

        group.getLock();
        try {
            setValueFormat(format, group.getBasicLocaleInfo());
        } finally {
            group.releaseLock();
        }

    }

    public void setFixedFormat(int decimalPlaces, NumberFormat.ENegative negativeStyle, boolean thousands) {
    }

    public void setFractionFormat(NumberFormat.EFraction fractionType) {
    }

    public void setGeneralFormat() {
    }

    public void setPercentFormat(int decimalPlaces) {
    }

    public void setPresetDateFormat(int format) {
    }

    public void setPresetDateFormat(int format, int locale) {
    }

    public void setPresetSpecialFormat(int format) {
    }

    public void setPresetSpecialFormat(int format, int locale) {
    }

    public void setPresetTimeFormat(int format) {
    }

    public void setPresetTimeFormat(int format, int locale) {
    }

    public void setScientificFormat(int decimalPlaces) {
    }

    public void setTextFormat() {
    }

    /**
     * Merges an incoming format: when this format uses eFormat, the field is kept and eFormat
     * stays defined only if it already was and the incoming object is the very one stored;
     * otherwise the incoming format is stored and both flags follow its nullness. For example,
     * with format A defined, add(B) clears the defined flag while add(A) keeps it.
     */
    public void add(ValueFormat valFormat) {
        if (isUseProp(NumberFormat.eFormat)) {
            setDefineProp(NumberFormat.eFormat, isDefineProp(NumberFormat.eFormat) && m_valFormat == valFormat);
        } else {
            setValueFormat(valFormat);
        }
    }

    /**
     * Unparses into a fresh CharBuffer using the given locale info; with no stored format nothing
     * is written before the buffer is converted.
     */
    public String getValueFormat(BasicLocaleInfo locInfo) {
        CharBuffer cb = new CharBuffer();
        if (m_valFormat != null) {
            m_valFormat.unparse(m_formatHolder.getGroup(), locInfo, cb);
        }
        return (cb.toString());
    }

    public ValueFormat getValueFormatObject() {
        return m_valFormat;
    }

    public Value getValueFormatSampleValue() {
        return m_sampleValue;
    }

    /**
     * Keeps eFormat and eType defined exactly when a format is present; setValueFormatObject sets
     * the field without touching these flags.
     */
    public void setValueFormat(ValueFormat valFormat) {
        m_valFormat = valFormat;
        setDefineProp(NumberFormat.eFormat, valFormat != null);
        setDefineProp(NumberFormat.eType, valFormat != null);
    }

    /**
     * Replaces the format only when checkDefineAnyProp approves for both properties given the old
     * value, the new value and bForce; the sample value is replaced in every case.
     */
    public void set(ValueFormat valFormat, Value sampleValue, boolean bForce) {
        if (checkDefineAnyProp(new NumberFormat.EProperty[]{NumberFormat.eFormat, NumberFormat.eType},
                m_valFormat, valFormat, bForce)) {
            m_valFormat = valFormat;
        }
        m_sampleValue = sampleValue;
    }

    /**
     * Parses into a new ValueFormat with a StringParser borrowed from the group, releasing the
     * parser on both branches before storing or throwing; a failed parse leaves the current format
     * in place. The one-element int array passed to parse is not read afterwards.
     */
    public void setValueFormat(String pattern, BasicLocaleInfo locInfo) throws F1NumberFormatException {
        ValueFormat vf = new ValueFormat();

        Group group = m_formatHolder.getGroup();
        StringParser strParser = group.getStringParser(pattern);
        if (vf.parse(group, strParser, new int[1], locInfo)) {
            group.release(strParser);
            setValueFormat(vf);
        } else {
            group.release(strParser);
            throw new F1NumberFormatException();
        }
    }

    /**
     * Assigns the field alone, so the defined flags can disagree with it afterwards, unlike
     * setValueFormat.
     */
    public void setValueFormatObject(ValueFormat valFormat) {
        m_valFormat = valFormat;
    }

    public void setValueFormatSampleValue(Value sampleValue) {
        m_sampleValue = sampleValue;
    }

    /**
     * The extra lines are built inside an assert block, so they are appended only when assertions
     * are enabled and otherwise just the superclass text is returned; IndirectValue lets the
     * anonymous class replace the string held by a final local.
     */
    public String toString() {
        final IndirectValue<String> STRING = new IndirectValue<>(super.toString());
        assert new com.obvivio.util.Debug.AssertBlock() {
            @Override
            protected void run() {
                try {
                    STRING.set(STRING.get() + " "
                            + "ValueFormat: "
                            + isUseProp(NumberFormat.eFormat) + " "
                            + isDefineProp(NumberFormat.eFormat) + " "
                            + m_valFormat + "\n");

                    // -1 marks an absent format; otherwise the category's short code is printed.
                    STRING.set(STRING.get() + "ValueFormatType: "
                            + isUseProp(NumberFormat.eType) + " "
                            + isDefineProp(NumberFormat.eType) + " "
                            + (m_valFormat == null ? -1 : (int) getFormatType().getValue()) + "\n" + "\n");
                } catch (F1Exception x) {
                    // getFormatType can throw for an unmapped type code; the exception is handed
                    // to the debug logger instead of escaping toString.
                    Debug.logExceptionAndAssert(x);
                }
            }
        }.result();
        return STRING.get();
    }

    /**
     * Accepts only NumberFormat property keys; any other FormatBase.EProperty is rejected with
     * InvalidArgumentException.
     */
    @Override
    public void validateProperty(FormatBase.EProperty prop) throws InvalidArgumentException {
        if (!(prop instanceof NumberFormat.EProperty)) {
            throw new InvalidArgumentException();
        }
    }

    /**
     * Maps codes 0 through 8 to the matching constants; any other code fails the assert when
     * assertions are on and then throws InvalidArgumentException, which getFormatType lets
     * propagate.
     */
    protected NumberFormat.EFormat getEFormat(short _eFormat) throws InvalidArgumentException {
        switch (_eFormat) {
        case 0:
            return NumberFormat.eGeneral;
        case 1:
            return NumberFormat.eNumber;
        case 2:
            return NumberFormat.eCurrency;
        case 3:
            return NumberFormat.eDate;
        case 4:
            return NumberFormat.eTime;
        case 5:
            return NumberFormat.ePercentage;
        case 6:
            return NumberFormat.eFraction;
        case 7:
            return NumberFormat.eScientific;
        case 8:
            return NumberFormat.eText;
        default:
            assert false : "Bad Number Format: " + _eFormat;
            throw new InvalidArgumentException();
        }
    }

    @Override
    public void copy(T source, CopyInfo copier) {
        // Assigns the source's ValueFormat reference, so both objects share one ValueFormat, then
        // lets the superclass copy its own state.
        m_valFormat = ((NumberFormatImpl) source).m_valFormat;
        super.copy(source, copier);
    }

    /**
     * Takes nfi's format only when nfi has eFormat defined, going through setValueFormat so the
     * flags follow; otherwise this format is left unchanged.
     */
    public void combine(NumberFormatImpl nfi) {
        if (nfi.isDefined(NumberFormat.eFormat)) {
            setValueFormat(nfi.m_valFormat);
        }
    }

    @Override
    public boolean equals(T rhs, CopyInfo copier) {
        // Equal when the superclass state matches and the formats are the same object (both null
        // included) or compare equal under the copier.
        return super.equals(rhs, copier) &&
                (m_valFormat == ((NumberFormatImpl) rhs).m_valFormat
                        || m_valFormat != null && m_valFormat.equals(((NumberFormatImpl) rhs).m_valFormat, copier));
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ Helpers.hashCode(m_valFormat);
    }

    /**
     * Unwraps an API adapter to its implementation; null maps to null, and a NumberFormat that is
     * not an API instance fails the cast with ClassCastException.
     */
    public static NumberFormatImpl<?, NumberFormat> fromAPI(NumberFormat formatAPI) {
        return formatAPI == null ? null : ((NumberFormatImpl.API) formatAPI).getNumberFormatImpl();
    }

    /**
     * Adapter handed out as the NumberFormat view; every method forwards to the enclosing
     * instance, so adapter and implementation share one state.
     */
    protected class API extends FormatBaseImpl.API implements NumberFormat {
        NumberFormatImpl getNumberFormatImpl() {
            return NumberFormatImpl.this;
        }

        public String getCustomFormat() { return NumberFormatImpl.this.getCustomFormat(); }
        public String getCustomFormatLocal() { return NumberFormatImpl.this.getCustomFormatLocal(); }
        public int getDecimalPlaces() { return NumberFormatImpl.this.getDecimalPlaces(); }
        public EFormat getFormatType() throws F1Exception { return NumberFormatImpl.this.getFormatType(); }
        public EFraction getFractionFormat() { return NumberFormatImpl.this.getFractionFormat(); }
        public ENegative getNegativeStyle() { return NumberFormatImpl.this.getNegativeStyle(); }
        public String[] getPresetCurrencyLocales() { return NumberFormatImpl.this.getPresetCurrencyLocales(); }
        public int getPresetDateFormat() { return NumberFormatImpl.this.getPresetDateFormat(); }
        public String[] getPresetDateFormatSamples() { return NumberFormatImpl.this.getPresetDateFormatSamples(); }
        public String[] getPresetDateFormatSamples(int val) { return NumberFormatImpl.this.getPresetDateFormatSamples(val); }
        public int getPresetLocale() { return NumberFormatImpl.this.getPresetLocale(); }
        public int getPresetLocaleIndex(java.util.Locale locale) { return NumberFormatImpl.this.getPresetLocaleIndex(locale); }
        public String[] getPresetLocales() { return NumberFormatImpl.this.getPresetLocales(); }
        public int getPresetSpecialFormat() { return NumberFormatImpl.this.getPresetSpecialFormat(); }
        public String[] getPresetSpecialFormatSamples() { return NumberFormatImpl.this.getPresetSpecialFormatSamples(); }
        public String[] getPresetSpecialFormatSamples(int val) { return NumberFormatImpl.this.getPresetSpecialFormatSamples(val); }
        public int getPresetTimeFormat() { return NumberFormatImpl.this.getPresetTimeFormat(); }
        public String[] getPresetTimeFormatSamples() { return NumberFormatImpl.this.getPresetTimeFormatSamples(); }
        public String[] getPresetTimeFormatSamples(int val) { return NumberFormatImpl.this.getPresetTimeFormatSamples(val); }
        public Value getValueFormatSampleValue() { return NumberFormatImpl.this.getValueFormatSampleValue(); }
        public void setValueFormatSampleValue(Value sampleValue) { NumberFormatImpl.this.setValueFormatSampleValue(sampleValue); }
        public void setAccountingFormat(int decimalPlaces) { NumberFormatImpl.this.setAccountingFormat(decimalPlaces); }
        public void setAccountingFormat(int decimalPlaces, int locale) { NumberFormatImpl.this.setAccountingFormat(decimalPlaces, locale); }
        public void setCurrencyFormat(int decimalPlaces, ENegative negativeStyle) { NumberFormatImpl.this.setCurrencyFormat(decimalPlaces, negativeStyle); }
        public void setCurrencyFormat(int decimalPlaces, ENegative negativeStyle, int locale) { NumberFormatImpl.this.setCurrencyFormat(decimalPlaces, negativeStyle, locale); }
        public void setCustomFormat(String format) throws F1NumberFormatException, F1Exception { NumberFormatImpl.this.setCustomFormat(format); }
        public void setCustomFormatLocal(String format) throws F1NumberFormatException, F1Exception { NumberFormatImpl.this.setCustomFormatLocal(format); }
        public void setFixedFormat(int decimalPlaces, ENegative negativeStyle, boolean thousands) { NumberFormatImpl.this.setFixedFormat(decimalPlaces, negativeStyle, thousands); }
        public void setFractionFormat(EFraction fractionType) { NumberFormatImpl.this.setFractionFormat(fractionType); }
        public void setGeneralFormat() { NumberFormatImpl.this.setGeneralFormat(); }
        public void setPercentFormat(int decimalPlaces) { NumberFormatImpl.this.setPercentFormat(decimalPlaces); }
        public void setPresetDateFormat(int format) { NumberFormatImpl.this.setPresetDateFormat(format); }
        public void setPresetDateFormat(int format, int locale) { NumberFormatImpl.this.setPresetDateFormat(format, locale); }
        public void setPresetSpecialFormat(int format) { NumberFormatImpl.this.setPresetSpecialFormat(format); }
        public void setPresetSpecialFormat(int format, int locale) { NumberFormatImpl.this.setPresetSpecialFormat(format, locale); }
        public void setPresetTimeFormat(int format) { NumberFormatImpl.this.setPresetTimeFormat(format); }
        public void setPresetTimeFormat(int format, int locale) { NumberFormatImpl.this.setPresetTimeFormat(format, locale); }
        public void setScientificFormat(int decimalPlaces) { NumberFormatImpl.this.setScientificFormat(decimalPlaces); }
        public void setTextFormat() { NumberFormatImpl.this.setTextFormat(); }
    }

    /**
     * Concrete leaf type: newInstance copies through the protected constructor and createAPI
     * returns a new API bound to this instance.
     */
    public static class Final extends NumberFormatImpl<Final, NumberFormat> {

        public Final(FormatHolder formatHolder) {
            super(formatHolder);
        }

        protected Final(Final source, CopyInfo copier) {
            super(source, copier);
        }

        @Override
        public Final newInstance(CopyInfo copier) {
            return new Final(this, copier);
        }

        protected NumberFormat createAPI() {
            return new API();
        }
    }
}
