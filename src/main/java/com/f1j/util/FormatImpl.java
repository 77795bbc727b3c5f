/*
 * Abstract shareable format that declares per-property use and define operations keyed by short
 * ids, plus font, brush and alignment queries, for subclasses to implement. Every value-format
 * method here works by delegating to the NumberFormatImpl that the subclass returns from
 * getNumberFormat, so that object must be available before any of them are called. PatternTypeMap
 * is a shared, case-insensitive table from fill pattern names to integer codes.
 */
package com.f1j.util;

import com.obvivio.util.IndirectValue;

public abstract class FormatImpl<T extends FormatImpl<T>> extends ShareableImpl<T> implements Format{
    protected FormatImpl(FormatImpl<T> src, CopyInfo ci){
        super(src, ci);
    }
    protected FormatImpl() {
      super();
    }

    public abstract boolean isAnythingUsed();
    public abstract boolean isAnythingDefined();
    protected abstract boolean setUseProp(
        short nProp,
        boolean bIsUse
    ) throws InvalidArgumentException;
    public abstract void setUsed(
        short eProp,
        boolean set
    ) throws InvalidArgumentException;
    public abstract boolean isUseProp(short nProp);
    public abstract boolean setDefineProp(
        short nProp,
        boolean bIsDef
    ) throws InvalidArgumentException;
    public abstract void setDefined(
        short eProp,
        boolean set
    ) throws InvalidArgumentException;
    public abstract boolean isDefineProp(short nProp);
    public abstract boolean isDefined(short eProp);
    public abstract void setUndefinedAlwaysAllowed(boolean undefinedAlwaysAllowed);
    public abstract void setAllDefined(boolean set);
    public abstract void setAllUsed(boolean set);
    public abstract int getFontCharSet();

    public String getValueFormat() {
        return getNumberFormat().getCustomFormat();
    }

    public String getValueFormatLocal() {
        return getNumberFormat().getCustomFormatLocal();
    }

    public short getValueFormatType() {
        try {
            // A failure to read the type is reported as 0; it is logged only when assertions are
            // enabled.
            return getNumberFormat().getFormatType().getValue();
        } catch (F1Exception e) {
            assert Debug.logExceptionAndAssert(e);
            return 0;
        }
    }

    public abstract void setFontCharSet(int charSet);

    public void setValueFormat(String format) throws F1Exception {
        getNumberFormat().setCustomFormat(format);
    }

    public void setValueFormatLocal(String format) throws F1Exception {
        try {
            // Any exception, including unchecked ones, is wrapped in F1Exception, unlike
            // setValueFormat(String), which lets F1Exception through unchanged.
            getNumberFormat().setCustomFormatLocal(format);
        } catch (Exception ex) {
            throw new F1Exception(ex);
        }
    }

    public void setValueFormat(
        String format,
        BasicLocaleInfo bli
    ) throws F1NumberFormatException {
        getNumberFormat().setValueFormat(format, bli);
    }

    public void setValueFormat(ValueFormat valueFormat) {
        getNumberFormat().setValueFormat(valueFormat);
    }

    public ValueFormat getValueFormatObject() {
        return getNumberFormat().getValueFormatObject();
    }

    public void setValueFormatObject(ValueFormat valueFormat){
        getNumberFormat().setValueFormatObject(valueFormat);
    }

    public Value getValueFormatSampleValue() {
        return getNumberFormat().getValueFormatSampleValue();
    }

    public void setValueFormatSampleValue(Value sampleValue) {
        this.getNumberFormat().setValueFormatSampleValue(sampleValue);
    }

    public abstract void values2Indexes();
    public abstract boolean isFontUsed();
    public abstract boolean isFontDefined();
    public abstract boolean isBrushUsed();
    public abstract boolean isBrushDefined();

    public boolean isValueFormatUsed() {
        return getNumberFormat().isUsed();
    }

    /**
     * checks if the value format is defined
     * @return true if the value format is defined
     */
    public boolean isValueFormatDefined() {
        return getNumberFormat().isDefined();
    }

    /**
     * adds the given number format to this format
     * @param nf the number format to add
     */
    public void addValueFormat(ValueFormat nf) {
        getNumberFormat().add(nf);
    }

    protected abstract NumberFormatImpl getNumberFormat();


    public abstract void setAlignment(
        short horizontal,
        short vertical,
        short rotation,
        boolean wrap,
        short indentLevel
    ) throws F1Exception;
    public abstract void addAlignment(
        short horizontal,
        short vertical,
        short rotation,
        boolean wrap,
        short indentLevel
    ) throws F1Exception;
    public abstract boolean isAlignmentUsed();
    public abstract boolean isAlignmentDefined();


    public String toString(){
        // The string lives in an IndirectValue because the anonymous block can only capture a
        // final local. The block runs inside an assert, so the number format text is appended only
        // when assertions are enabled.
        final IndirectValue<String> result = new IndirectValue<String>(super.toString());
        assert (new com.obvivio.util.Debug.AssertBlock(){
            protected void run(){
                result.set(result.get() + " " + getNumberFormat().toString() + "\n");
            }
        }.result());
        return result.get();
    }
    /**
     * copies sharable data from the given Format to this format
     * @param src the format to copy from
     */
    protected void sharedCopy(T src, com.f1j.util.CopyInfo copyInfo) {
        // Adds nothing beyond the superclass shared copy.
        super.sharedCopy(src, copyInfo);
    }

    /**
     * combines the number format of this format with the given one
     * @param other the format to combine this format with
     */
    public void combine(T other) throws F1Exception {
        // combine number format
        getNumberFormat().combine(other.getNumberFormat());
     }

    /**
     * At this level every pair of formats compares equal and every hash is 0, unless a subclass
     * overrides these methods.
     */
    public boolean equals(T other, CopyInfo copyInfo){
        return true;  //see derived classes
    }
    public int hashCode(){
        return 0;  //see derived classes
    }
    public static class PatternTypeMap extends String2IntMap{
        /**
         * invalidValue reports this code for an invalid pattern name.
         */
        public static final int INVALID_PATTERN = -1;

        public PatternTypeMap() {
            put("none", 0);
            put("solid", 1);
            // Codes do not follow the order of the names, for example gray75 is 3 and gray50 is 2.
            put("gray75", 3);
            put("gray50", 2);
            put("gray25", 4);
            put("gray125", 17);
            put("gray0625", 18);
            put("horzstripe", 5);
            put("thinhorzstripe", 11);
            put("vertstripe", 6);
            put("thinvertstripe", 12);
            put("diagstripe", 8);
            put("thindiagstripe", 14);
            put("reversediagstripe", 7);
            put("thinreversediagstripe", 13);
            put("diagcross", 9);
            put("thindiagcross", 16);
            put("thickdiagcross", 10);
            put("thinhorizcross", 15);
        }

        @Override
        public final int invalidValue() {
            return INVALID_PATTERN;
        }
        @Override
        public final boolean isCaseSensitive() {
            // Returning false marks pattern names as case-insensitive.
            return false;
        }
        public static PatternTypeMap getInstance(){
            return s_theOne;
        }
        /**
         * One table built when the class is initialized; getInstance returns this same object each
         * time.
         */
        private static final PatternTypeMap s_theOne = new PatternTypeMap();
    }
}
