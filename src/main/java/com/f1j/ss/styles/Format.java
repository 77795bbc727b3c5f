/*
 * Stores the formatting of a cell or a style as six property groups: value format with validation
 * rule and input mask, font, alignment, border, fill and protection. Each group has an "applied"
 * flag in PropertyManager. An applied group uses its own values, while an unapplied one is read
 * from the parent format, so a cell format shows its style's settings until it overrides them.
 * Single-value setters compare against the value actually in effect and call apply only on a
 * change; apply first copies the inherited values into the local group, so the override starts
 * from what was shown. Equality and hashing consider only applied groups, plus the defining style
 * and three flags, and the hash can be cached while the format sits in a hashed set. RWFormatImpl
 * is a thin adapter that converts RW types and forwards every call to the enclosing Format.
 */
package com.f1j.ss.styles;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Helpers;
import com.f1j.ss.RWValidationRule;
import com.f1j.ss.ValidationRule;
import com.f1j.util.CloneableShareableConst;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.RWBase;
import com.f1j.util.RWValueFormat;
import com.f1j.util.Reader;
import com.f1j.util.ShareableMapValue;
import com.f1j.util.ShareableSetElement;
import com.f1j.util.ValueFormat;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A shareable element keyed by its StyleImpl (see getKey); sharedNewInstance and sharedCopy let
 * the shareable base create copies and fill them.
 */
public class Format
extends ShareableSetElement<Format>
implements Serializable, ShareableMapValue<StyleImpl, Format>,
		   CloneableShareableConst<Format, Format>
{

    /**
     * These Class objects are the keys into the PropertyManager's IdentityHashMap; identity lookup
     * is enough because each class has a single Class object.
     */
    private static final Class<FormatProperties>     FORMAT     = com.f1j.ss.styles.Format.FormatProperties.class;
    private static final Class<FontProperties>       FONT       = com.f1j.ss.styles.Format.FontProperties.class;
    private static final Class<AlignmentProperties>  ALIGNMENT  = com.f1j.ss.styles.Format.AlignmentProperties.class;
    private static final Class<BorderProperties>     BORDER     = com.f1j.ss.styles.Format.BorderProperties.class;
    private static final Class<FillProperties>       FILL       = com.f1j.ss.styles.Format.FillProperties.class;
    private static final Class<ProtectionProperties> PROTECTION = com.f1j.ss.styles.Format.ProtectionProperties.class;

    /**
     * This class serves as a repository for "properties"--
     *   a collection of individual property types that deal with 
     *   particular groups of properties--values, alignment info, border info, etc.
     * 
     * Implementations of this class must have a no-arg constructor
     * 
     */
    private static abstract class Properties<T extends Properties<T>>
    extends CopyableImpl<T>
    {
        /**
         * The init method sets properties to their default values.
         */
        abstract void init(StyleSheetImpl styleSheet);
        /**
         * Some properties may contain families of other 
         * shareables. These properties must implement the hitIndexer method 
         * to set the hitIndexer flag for its members.
         */
        void hitIndexer() {};
        
    }

    /**
     * Groups the value format, the validation rule and the input mask index so that they are
     * applied, inherited and compared as one unit.
     */
    private static final class FormatProperties
    extends Properties<FormatProperties>
    {
	    /**
	     * init does not set this field, so a fresh group keeps the Java default of 0 until set,
	     * copy or a setter writes it.
	     */
	    short           m_inputMaskIndex;
	    
	    ValueFormat m_valueFormat;
	    ValidationRule	m_validationRule;

	    FormatProperties() {
	        super();
	    }
    	
	    /**
	     * Defaults are standard value format 0 of the style sheet and the book's default
	     * validation rule.
	     */
	    void init(StyleSheetImpl styleSheet) {
	        m_valueFormat   = styleSheet.getStandardValueFormat(0);
	        m_validationRule = styleSheet.getBook().getDefaultValidationRule();
	    }
	    
	    void set(ValueFormat valueFormat, ValidationRule validationRule, short inputMaskIndex) {
	        m_valueFormat = valueFormat;
	        m_validationRule = validationRule;
	        m_inputMaskIndex = inputMaskIndex;
	    }
	    
	    @Override
        public void copy(FormatProperties src, CopyInfo copyInfo) {
	        // The mask index is a plain value and is copied directly; the value format goes
	        // through getDstCopyIfCopyInfo so it can be mapped into the destination.
	        m_inputMaskIndex = src.m_inputMaskIndex;
	        super.copy(src, copyInfo);
	        m_valueFormat   = Helpers.getDstCopyIfCopyInfo(src.m_valueFormat, copyInfo);
	        
	        m_validationRule = src.m_validationRule;
	        // The rule is shared by reference when it is null, when copyInfo is null, or when the
	        // copy stays within one book; only a copy between books maps it into the destination
	        // book's rule collection.
	        if(src.m_validationRule != null && copyInfo != null) {
	            com.f1j.ss.CopyInfo ciSS = com.f1j.ss.CopyInfo.getCopyInfo(copyInfo, null);
	            if(ciSS.isCopyBetweenBooks()) {
	                m_validationRule = ciSS.getDstBook().m_validationRules.getCopy(ciSS.getSrcBook().m_validationRules, m_validationRule, ciSS); 
	            }
	        }
	    }
	    
	    @Override
        public boolean equals(FormatProperties that, CopyInfo copyInfo) {
	        return  Helpers.equals(m_valueFormat, that.m_valueFormat) &&
	        		Helpers.equals(m_validationRule, that.m_validationRule, copyInfo) &&
	        		m_inputMaskIndex == that.m_inputMaskIndex;
	    }
	    
	    @Override
        public int hashCode() { 
	        // Only the mask index is hashed, which stays consistent with equals because equal
	        // groups share the same index; mask 3 hashes to 3 whatever format or rule is set.
	        return 0 + m_inputMaskIndex;
	    }
	    
	    @Override
        public void hitIndexer() {
	        // Marks the referenced value format and validation rule as used so that indexing keeps
	        // them.
	        Helpers.hitIndexer(m_valueFormat);
	        if(m_validationRule != null) {
	        	m_validationRule.setUsedIndexFlag();
	        }
	    }
    }
    
    private static final class FontProperties
    extends Properties<FontProperties>
    {
  
	    Font m_font;

	    FontProperties() {
	        super();
	    }
	    
	    void init(StyleSheetImpl styleSheet) {
	        // New fonts start from the style sheet's default font.
	        m_font        = styleSheet.getDefaultFont();
	    }
	    
	    void set(Font font) {
	        m_font = font;
	    }
	    
	    
	    @Override
        public void copy(FontProperties src, CopyInfo copyInfo) {
	        super.copy(src, copyInfo);
	        // The font reference is mapped through copyInfo when one is given and is otherwise
	        // taken as is.
	        m_font    = Helpers.getDstCopyIfCopyInfo(src.m_font,    copyInfo);
	    }
	    
	    @Override
        public boolean equals(FontProperties that, CopyInfo copyInfo) {
	        return  Helpers.equals(m_font, that.m_font);
	    }
	    
	    @Override
        public int hashCode() { 
	        return Helpers.hashCode(m_font);
        }
	    
	    @Override
        public void hitIndexer() {
	        Helpers.hitIndexer(m_font);
	    }
  
    }
    
    private static final class AlignmentProperties
    extends Properties<AlignmentProperties>
    {
	    boolean m_isWrap;
	    short   m_horizontal;
	    int     m_indent;
	    short   m_vertical;
	    short   m_orientation;
	    boolean m_isMergeCells;
	    short   m_readingOrder;

	    AlignmentProperties() {
	        super();
	    }
	    
	    /**
	     * Every alignment field starts at zero or false except the vertical alignment, which
	     * starts at 2.
	     */
	    void init(StyleSheetImpl styleSheet) {
	        m_isWrap        = false;
	        m_horizontal    = 0;
	        m_indent        = 0;
	        m_vertical      = 2;
	        m_orientation   = 0;
	        m_isMergeCells  = false;
	        m_readingOrder  = 0;
	    }
	    
	    /**
	     * The parameter order starts with isWrap, while Format.setAlignment starts with horizontal
	     * and reorders its arguments before calling this.
	     */
	    void set(boolean isWrap, short horizontal, int indent, short vertical, short orientation, boolean isMergeCells, short readingOrder) {
	        m_isWrap       = isWrap;
	        m_horizontal   = horizontal;
	        m_indent       = indent;
	        m_vertical     = vertical;
	        m_orientation  = orientation;
	        m_isMergeCells = isMergeCells;
	        m_readingOrder = readingOrder;
	    }
	    
	    @Override
        public void copy(AlignmentProperties src, CopyInfo copyInfo) {
	        // All seven fields are plain values, so each is copied directly before the base copy
	        // runs.
	        m_isWrap       = src.m_isWrap;
	        m_horizontal   = src.m_horizontal;
	        m_indent       = src.m_indent;
	        m_vertical     = src.m_vertical;
	        m_orientation  = src.m_orientation;
	        m_isMergeCells = src.m_isMergeCells;
	        m_readingOrder = src.m_readingOrder;

	        super.copy(src, copyInfo);
	    }
	    
	    @Override
        public boolean equals(AlignmentProperties that, CopyInfo copyInfo) {
	        return  m_isWrap         == that.m_isWrap         &&
	                m_horizontal     == that.m_horizontal     && 
	                m_indent         == that.m_indent         && 
	                m_vertical       == that.m_vertical       && 
	                m_orientation    == that.m_orientation    && 
	                m_isMergeCells   == that.m_isMergeCells   && 
	                m_readingOrder   == that.m_readingOrder   
	        ;
	    }
	    
	    @Override
        public int hashCode() { 
	        // Sums every field, with the booleans converted by Helpers.getInteger; for example
	        // horizontal 1, indent 2, vertical 2 and the rest zero give 5 plus the converted
	        // values of the two false flags.
	        return  Helpers.getInteger(m_isWrap)  + 
            m_horizontal               + 
            m_indent                   +
            m_vertical                 +
            m_orientation              + 
            Helpers.getInteger(m_isMergeCells)   +
            m_readingOrder    
            ;
	    }
    }
    
    private static final class BorderProperties
    extends Properties<BorderProperties>
    {
	    Border	m_border;

	    BorderProperties() {
	        super();
	    }
	    
	    void init(StyleSheetImpl styleSheet) {
	        // New groups use the style sheet's shared empty border.
	        m_border      = styleSheet.getEmptyBorder();
	    }
	    
	    void set(Border border) {
	        m_border = border;
	    }
	    
	    
	    @Override
        public void copy(BorderProperties src, CopyInfo copyInfo) {
	        super.copy(src, copyInfo);
	        // The border is mapped through copyInfo like the font and fill references.
	        m_border = Helpers.getDstCopyIfCopyInfo(src.m_border,    copyInfo);
	    }
	    
	    @Override
        public boolean equals(BorderProperties that, CopyInfo copyInfo) {
	        return  Helpers.equals(m_border, that.m_border);
	    }
	    
	    @Override
        public int hashCode() { 
	        return Helpers.hashCode(m_border);
	    }
	    
	    @Override
        public void hitIndexer() {
	        Helpers.hitIndexer(m_border);
	    }
    }
    
    private static final class FillProperties
    extends Properties<FillProperties>
    {
		Fill	m_fill;	    

	    FillProperties() {
	        super();
	    }

	    void init(StyleSheetImpl styleSheet) {
	        // New groups use the style sheet's shared empty fill.
	        m_fill = styleSheet.getEmptyFill();
	    }
	    
	    void set(Fill fill) {
	        m_fill = fill;
	    }
	    
	    
	    @Override
        public void copy(FillProperties src, CopyInfo copyInfo) {
	        super.copy(src, copyInfo);
	        m_fill = Helpers.getDstCopyIfCopyInfo(src.m_fill,    copyInfo);
	    }
	    
	    @Override
        public boolean equals(FillProperties that, CopyInfo copyInfo) {
	        return  Helpers.equals(m_fill, that.m_fill);
	    }
	    
	    @Override
        public int hashCode() { 
            return Helpers.hashCode(m_fill);
	    }
	    
	    @Override
        public void hitIndexer() {
	        Helpers.hitIndexer(m_fill);
	    }
	    
    }
    
    private static final class ProtectionProperties
    extends Properties<ProtectionProperties>
    {

	    boolean m_isLocked;
	    boolean m_isHidden;

	    ProtectionProperties() {
	        super();
	    }
	    
	    void init(StyleSheetImpl styleSheet) {
	        // New protection defaults to locked and not hidden, so cells are locked unless this is
	        // changed.
	        m_isLocked = true;
	        m_isHidden = false;
	    }
	    
	    void set(boolean isLocked, boolean isHidden) {
	        m_isLocked = isLocked;
	        m_isHidden = isHidden;
	    }
	    
	    @Override
        public void copy(ProtectionProperties src, CopyInfo copyInfo) {
	        m_isLocked = src.m_isLocked;
	        m_isHidden = src.m_isHidden;
	        super.copy(src,copyInfo);
	    }
	    
	    @Override
        public boolean equals(ProtectionProperties that, CopyInfo copyInfo) {
	        return  m_isLocked == that.m_isLocked &&
	                m_isHidden == that.m_isHidden ;
	    }
	    
	    @Override
        public int hashCode() { 
	        // The hash is the sum of the converted flags, so locked-not-hidden and
	        // hidden-not-locked hash the same; equals still tells them apart.
	        return  Helpers.getInteger(m_isLocked) + 
                        Helpers.getInteger(m_isHidden);
	    }
    }
    
    /**
     * PropertyManager is used to consolidate common methods associated with a collection of property
     * objects.
     * 
     *
     */
    private class PropertyManager
    extends CopyableImpl<PropertyManager>
    {
     
        /**
         * Pairs one group instance with its applied flag; when the flag is true this format's own
         * values override the parent's.
         */
        private class ManagedProperties {
            
            Properties m_properties;
            boolean    m_isApplied = false;
            
            /**
             * The constructor stores the given group instance and flag as they are passed.
             */
            ManagedProperties(Properties properties, boolean isApplied) {
                m_properties = properties;
                m_isApplied  = isApplied;
            }
            
        }
        
        /**
         * Holds one entry per group class; the field initializer of m_properties fills in all six.
         */
        private final Map<Class<? extends Properties>, ManagedProperties> m_map = 
            new IdentityHashMap<Class<? extends Properties>, ManagedProperties>();
      
        /**
         * Rethrows unchecked throwables unchanged and wraps checked ones in
         * UndeclaredThrowableException; it never returns normally, and the Error return type lets
         * callers write "throw rethrow(t)".
         */
        private Error rethrow(Throwable t) {
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new UndeclaredThrowableException(t);
            }
        }

        /**
         * Registers a new, not applied instance of the given properties class.
         *
         *
         * @param <P>
         * @param propertiesClass
         */
        <P extends Properties> PropertyManager add(Class<P> propertiesClass) {
            // Creates the group reflectively through its no-arg constructor, which is why every
            // Properties subclass needs one; its fields keep Java defaults until init runs.
            try {
                ManagedProperties p = 
                    new ManagedProperties(propertiesClass.newInstance(), false);
                // Adding the same class again replaces the earlier entry, and returning this
                // allows the chained calls in the field initializer.
                m_map.put(propertiesClass, p);
                return this;
            } 
    		catch (Throwable t) {
    			throw rethrow(t);
    		}
        }
        
        public void copy(PropertyManager that, CopyInfo copyInfo) {
            // The map is rebuilt with fresh group instances, so this manager never shares a group
            // object with the source; the applied flags are carried over unchanged.
            m_map.clear();
            for(ManagedProperties mpThat: that.m_map.values()) {
                Properties propertiesCp;
                try {
                    propertiesCp = mpThat.m_properties.getClass().newInstance();
                }
                catch(Throwable t) {
                	throw rethrow(t);
		}
                propertiesCp.copy(mpThat.m_properties, copyInfo);
                m_map.put(mpThat.m_properties.getClass(),
                         new ManagedProperties(propertiesCp, mpThat.m_isApplied));
            }
        }
        
        public boolean equals(PropertyManager that, CopyInfo copyInfo) {
            // Maps of different size cannot match; otherwise each group of this manager is looked
            // up by class in the other one.
            if (m_map.size() != that.m_map.size()) {
                return false;
            } else {
                Iterator<ManagedProperties> iThis = this.m_map.values().iterator();
                while (iThis.hasNext()) {
                    ManagedProperties mpThis = iThis.next();
                    Class<? extends Properties> key = mpThis.m_properties.getClass();
                    ManagedProperties mpThat = that.m_map.get(key);
                    if(mpThat == null) {
                        return false;
                    }
                    // The flags must agree, and values are compared only for applied groups; two
                    // formats whose FONT groups are both unapplied but hold different stale fonts
                    // still compare equal.
                    if (mpThis.m_isApplied != mpThat.m_isApplied 
                            || (mpThis.m_isApplied && !mpThis.m_properties.equals(mpThat.m_properties, copyInfo))) {
                        return false;
                    }
                }
                return true;
            }
        }
        
        public int hashCode() {
            int hashCode = 0;
            Iterator<ManagedProperties> iThis = this.m_map.values().iterator();
            while (iThis.hasNext()) {
                ManagedProperties mp = iThis.next();
                // XOR makes the result independent of the iteration order of the IdentityHashMap.
                // Only applied groups' values are hashed, matching equals.
                hashCode ^= ((mp.m_isApplied ? mp.m_properties.hashCode() : 0) + Helpers.getInteger(mp.m_isApplied));
            }
            return hashCode;
        }
        
        /**
         * Runs init on every group whatever its applied flag, so it resets values a caller may
         * have set before.
         */
        void init(StyleSheetImpl styleSheet) {
            Iterator<ManagedProperties> i = m_map.values().iterator();
            while(i.hasNext()) {
                ManagedProperties managed = i.next();
                managed.m_properties.init(styleSheet);
            }
        }
        
        /** 
         * call the hitIndexer() method for each property 
         */
        void hitIndexer() {
            Iterator<ManagedProperties> i = m_map.values().iterator();
            while(i.hasNext()) {
                ManagedProperties managed = i.next();
                managed.m_properties.hitIndexer();
            }
        }
        
        <P extends Properties<P>> P get(Class<P> propertiesClass){
            // Returns the group in effect: if it is unapplied and a parent exists, the lookup
            // recurses into the parent. The result may therefore belong to another format, so
            // callers only read it and write through apply. A class that was never added causes a
            // NullPointerException here.
            ManagedProperties p = m_map.get(propertiesClass);
            return (P)((!p.m_isApplied && Format.this.m_parentFormat != null) ?
                   Format.this.m_parentFormat.m_properties.get(propertiesClass) :
                   p.m_properties); 
        }
        
        <P extends Properties<P>> 
        P setAppliedAndGetDirectly(Class<P> propertiesClass, boolean isApplied) {
            // Unlike setApplied, this sets the flag without copying inherited values, because the
            // callers overwrite every field of the group through set straight away.
            ManagedProperties p = m_map.get(propertiesClass);
            p.m_isApplied = isApplied;
            //private - use direct dereference.
            return (P)(p.m_properties); 
        }
        
        boolean isApplied(Class<? extends Properties> propertiesClass) {
            // Reads only the local flag, without looking at the parent.
            ManagedProperties p = m_map.get(propertiesClass);
            return p.m_isApplied;
        }
        
        /** 
		 *  This method is used to check the applied value for all Properties.
         */
        boolean isApplyAll() {
            // True only if all six groups are applied; needsInit uses this to find a normal style
            // format that is not fully set up.
            for (ManagedProperties managed : m_map.values()) {
                if (!managed.m_isApplied) {
                    return false;
                }
            }
            return true;
        }
        
        <P extends Properties<P>> P apply(Class<P> propertiesClass){
            // Marks the group applied, copying inherited values in first if it was unapplied, and
            // returns the local instance for direct writes.
            ManagedProperties p = m_map.get(propertiesClass);
            setApplied(propertiesClass, p, true);
            return (P)(p.m_properties);
        }

        void setApplied(Class<? extends Properties> propertiesClass, boolean isUsed){
            setApplied(propertiesClass, m_map.get(propertiesClass), isUsed);
        }
       
        /**
         * A group switching from unapplied to applied, with a parent present, first receives a
         * copy of the parent's effective group. This way applying never changes what is shown:
         * with a parent font F and a stale local font X, apply(FONT) makes the local font F and
         * the caller then changes it. Switching off only clears the flag and leaves the local
         * values in place, ignored by get.
         */
        private void setApplied(Class<? extends Properties> propertiesClass, ManagedProperties p, boolean isUsed){
            assert(p.m_properties.getClass() == propertiesClass);
            if(isUsed && 
                    !p.m_isApplied && 
                    Format.this.m_parentFormat != null) {
                // The parent's get may itself resolve to a grandparent, so the values copied are
                // whatever the parent shows.
                p.m_properties.copy(Format.this.m_parentFormat.m_properties.get(propertiesClass), null);
            }
            p.m_isApplied = isUsed;
        }
        
        void applyAll() {
            // Each group goes through setApplied, so unapplied groups copy in inherited values
            // before being marked applied.
            Iterator<ManagedProperties> i = m_map.values().iterator();
            while(i.hasNext()) {
                ManagedProperties mp = i.next();
                setApplied(mp.m_properties.getClass(), mp, true);
            }
        }
        
        void applyNone() {
            // The local values stay in place but get ignores them as long as a parent is set.
            Iterator<ManagedProperties> i = m_map.values().iterator();
            while(i.hasNext()) {
                ManagedProperties mp = i.next();
                setApplied(mp.m_properties.getClass(), mp, false);
            }
        }
        
        /**
		 * Copies every applied property of the incoming PropertyManager into
		 * this one and marks it applied.
		 */
        void combine(PropertyManager that) {
            // Groups that are unapplied in the other manager are skipped and keep this format's
            // current state; the parent copy is not done first because copy overwrites the group
            // at once.
            Iterator<ManagedProperties> i = that.m_map.values().iterator();
            while(i.hasNext()) {
                ManagedProperties mpThat = i.next();
                Class propertiesClass = mpThat.m_properties.getClass();
                if (mpThat.m_isApplied) {
                    assert(m_map.containsKey(propertiesClass));
                    setAppliedAndGetDirectly(propertiesClass, true).copy(mpThat.m_properties, null);
                }
            }
        }
    }
    
    /**
     * Reader/writer view of the enclosing Format: setters convert RW types with the from*
     * factories and getters wrap the effective values through get*RW* methods owned by this
     * adapter.
     */
    private class RWFormatImpl extends RWBase implements RWFormat
    {
    
        // parent format index kept while reading
        private int m_parentFormatId = 0;
        
        /**
         * The adapter is created with an RWBase owner when formats are written and with a Reader
         * when they are read.
         */
        RWFormatImpl(RWBase owner) {
            super(owner);
        }
        
        RWFormatImpl(Reader reader) {
            super(reader);
        }

        public int getIndex() {
            // The index is the shareable indexer index of the enclosing format.
            return Format.this.getIndexerIndex();
        }
        
        private Format getFormat() {
            return Format.this;
        }

        public void setBorder(RWBorder border, boolean useBorder) {
            Format.this.setBorder(Border.fromRWBorder(border), useBorder);
        }
        
        public void setFill(RWFill fill, boolean useFill) {
            Format.this.setFill(Fill.fromRWFill(fill), useFill);
        }

        public void setFont(RWFont font, boolean useFont) {
            Format.this.setFont(Font.fromRWFont(font), useFont);
        }

        public void setValueFormat(RWValueFormat valueFormat, RWValidationRule validationRule, boolean useValueFormat) {
            // This path always resets the input mask index to 0.
            Format.this.setValueFormat(ValueFormat.fromRWValueFormat(valueFormat), ValidationRule.fromRWValidationRule(validationRule), (short)0, useValueFormat);
        }
        
        public void setIsPivotButton(boolean isPivotButton) {
            setIsPivotRangeButton(isPivotButton);
        }
        
        public void setQuotePrefix(boolean quotePrefix) {
            set123Prefix(quotePrefix);
        }
        
        @Override
        public void setValidationRule(RWValidationRule validationRule) {
            Format.this.setValidationRule(ValidationRule.fromRWValidationRule(validationRule));
        }
        
        @Override
        public RWValidationRule getValidationRule() {
            // Wraps the effective validation rule, which may be inherited from the parent.
            return Format.this.getValidationRule().getRWValidationRule(this);
        }
        
        public RWValueFormat getValueFormat() {
            return Format.this.getValueFormat().getRWValueFormat(this);
        }
        
        public RWFont getFont() {
            return Format.this.getFont().getRWFont(this);
        }
        
        public RWFill getFill() {
            return Format.this.getFill().getRWFill(this);
        }

        public RWBorder getBorder() {
            return Format.this.getBorder().getRWBorder(this);
        }

        public boolean isQuotePrefix() {
            return is123Prefix();
        }
        
        public boolean isPivotButton() {
            return isPivotRangeButton();
        }
        
        public boolean isUseValueFormat() {
            // The use* getters map to isCustom*, which read only the local flags; Format's own
            // isUse* methods also require a parent and can give a different answer.
            return isCustomFormat();
        }
        
        public boolean isUseFont() {
            return isCustomFont();
        }
        
        public boolean isUseFill() {
            return isCustomFill();
        }
        
        public boolean isUseBorder() {
            return isCustomBorder();
        }
        
        public boolean isUseAlignment() {
            return isCustomAlignment();
        }
        
        public boolean isUseProtection() {
            return isCustomProtection();
        }

        public RWStyle getStyle() {
            StyleImpl style = Format.this.getStyle();
            // Null when the enclosing format is a cell format with no style of its own.
            return style != null ? style.getRWStyle(this) : null;
        }

        public void setStyle(RWStyle style) {
            Format.this.setStyle(StyleImpl.fromRWStyle(style));
        }

        public void setParentFormat(RWFormat parentFormat) {
            // A null parent stays null; otherwise the RW handle is unwrapped to its Format.
            Format mbfParentFormat = parentFormat == null ? null : com.f1j.ss.styles.Format.fromRWFormat(parentFormat);
            Format.this.setParentFormat(mbfParentFormat);
        }

        public boolean isStyle() {
            return Format.this.isStyle();
        }
        
        public void setAlignment(short horizontal, int indent, boolean wrap, short vertical, short orientation, boolean mergeCells, short readingOrder, boolean useAlignAndWrap) {
            Format.this.setAlignment(horizontal, indent, wrap, vertical, orientation, mergeCells, readingOrder, useAlignAndWrap);
        }

        public int getHorizontalAlignment() {
            return Format.this.getHorizontalAlignment();
        }

        public int getVerticalAlignment() {
            return Format.this.getVerticalAlignment();
        }

        public int getOrientation() {
            return Format.this.getOrientation();
        }

        public boolean isWrap() {
            return Format.this.isWrap();
        }

        public int getIndent() {
            return Format.this.getIndent();
        }

        public int getReadingOrder() {
            return Format.this.getReadingOrder();
        }

        public void setProtection(boolean isLocked, boolean isHidden, boolean isUseProtection) {
            Format.this.setProtection(isLocked, isHidden, isUseProtection);
        }

        public boolean isLocked() {
            return Format.this.isLocked();
        }

        public boolean isHidden() {
            return Format.this.isHidden();
        }
        
        public void setIsCustomBuiltin(boolean isCustomBuiltin) {
            // The custom-builtin flag is written straight into the enclosing format and takes part
            // in equals and the hash code.
            Format.this.m_isCustomBuiltin = isCustomBuiltin;
        }
        
        public boolean isCustomBuiltin() {
            return Format.this.m_isCustomBuiltin;
        }
        
        public void setHorizontal(short horizontal) {
            Format.this.setHorizontalAlignment(horizontal);
        }

        public void setIndent(int indent) {
            Format.this.setIndent(indent);
        }

        public void setReadingOrder(int readingOrder) {
            // The cast to short wraps values outside the short range.
            Format.this.setReadingOrder((short)readingOrder);
        }

        public void setTextRotation(int orientation) {
            // Text rotation is stored as the alignment orientation.
            Format.this.setOrientation((short)orientation);
        }
        
        public void setVertical(short vertical) {
            Format.this.setVerticalAlignment(vertical);
        }
        
        public void setWrap(boolean wrap) {
            Format.this.setWrap(wrap);
        }

        public void setHidden(boolean hidden) {
            Format.this.setHidden(hidden);
        }

        public void setLocked(boolean locked) {
            Format.this.setLocked(locked);
        }

        public boolean isStyleHidden() {
            return Format.this.m_isStyleHidden;
        }

        public void setIsStyleHidden(boolean isStyleHidden) {
            Format.this.m_isStyleHidden = isStyleHidden;
        }

        public int getParentFormatIndex() {
            // Returns the index stored by setParentFormatIndex, not one derived from the actual
            // parent format.
            return m_parentFormatId;
        }

        public void setParentFormatIndex(int idx) {
            m_parentFormatId = idx;
        }

        public RWFormat getParentFormat() {
            Format parentFormat = Format.this.getParentFormat();
            // The parent is wrapped in an adapter that has this adapter as its owner.
            return parentFormat == null ? null : parentFormat.getRWFormat(this);
        }
    }

    /**
     * These three flags are outside the property groups, so they are never inherited and are
     * always compared directly in equals.
     */
    private boolean        m_b123Prefix;
    private boolean        m_isPivotRangeButton;
    private boolean        m_isCustomBuiltin;
    
    /**
     * Two independent marker flags that callers set and clear; they take no part in equals,
     * hashing or copying.
     */
    private boolean        m_bHit;
    private boolean        m_bHit2;
    
    /**
     * The source for unapplied groups. assertValid shows the hierarchy: a cell format's parent is
     * a style format, a non-normal style's parent is the normal style, and the normal style has no
     * parent.
     */
    private Format      m_parentFormat;
    private boolean        m_isStyleHidden = false;
    /**
     * The followed-hyperlink, merged and unlocked formats are derived caches; sharedCopy clears
     * them so a copy never reuses the source's caches.
     */
    private Format      m_hyperlinkFollowedFormat;
    private StyleImpl    	m_style;
    private Format      m_mergedFormat;
    private Format      m_unlockedFormat;
    
    /**
     * All six groups exist from construction and start unapplied, holding Java defaults until
     * init.
     */
    private final PropertyManager m_properties = 
        new PropertyManager().add(FORMAT ).add(FONT ).add(ALIGNMENT ).
        add(BORDER ).add(FILL ).add(PROTECTION );
    /**
     * Zero means no cached hash; setStaticHashCode fills it.
     */
    private int            m_iStaticHashCode = 0;

    /**
     * Leaves the style, the parent and all groups unset, for the shareable copy machinery and
     * createUninitializedNormalStyleFormat.
     */
    public Format() {
    }
    
    protected Format(Format that, CopyInfo copyInfo){
        super(that, copyInfo);
    }
    
    public Format(StyleImpl style, Format parentFormat){
        // Builds a non-normal style format whose parent must be the normal style; the hidden flag
        // of a built-in style is copied at construction.
        assert(parentFormat.isStyle());
        assert(parentFormat.getStyle().getBuiltInStyle() == BuiltInStyleImpl.NORMAL);
        m_style = style;
        if(m_style.getBuiltInStyle() != null) {
            m_isStyleHidden = m_style.getBuiltInStyle().isHidden();
        }
        setParentFormat(parentFormat);
    }
    
    public Format(Format parentFormat){
        // Builds a cell format (no style of its own) that inherits from the given style format.
        assert(parentFormat.isStyle());
        setParentFormat(parentFormat);
    }
    
    public static Format createUninitializedNormalStyleFormat(StyleSheetImpl styleSheet) {
        // The result has a normal style, no parent and no initialized or applied groups, so
        // needsInit returns true for it.
        Format format = new Format();
        format.m_style = new StyleImpl(styleSheet.getGroup(), BuiltInStyleImpl.NORMAL);
        return format;
    }
    
    @Override
	protected Format sharedNewInstance(CopyInfo copyInfo) {
        // Delegates to the copy constructor, which hands the source and copyInfo to the shareable
        // base.
        return new Format(this, copyInfo);
    }
    
    void init(StyleSheetImpl styleSheet) {
        // Sets every group to its defaults from the style sheet without changing the applied
        // flags.
        m_properties.init(styleSheet);
    }
    
    private StyleImpl getDefiningStyle() {
       // A cell format reports its parent's style, which relies on a cell format always having a
       // parent.
       return m_style == null ?
              m_parentFormat.m_style :
              m_style;
    }
    
    public boolean equals(Format that, CopyInfo copyInfo){
        // Comparing defining styles makes two cell formats under different styles unequal even
        // with the same applied groups. The parent reference is not compared directly, and the hit
        // flags and caches are ignored.
        return that != null &&
               (this.getDefiningStyle().equals(that.getDefiningStyle())) && 
               this.m_b123Prefix         == that.m_b123Prefix       &&
               this.m_isPivotRangeButton == that.m_isPivotRangeButton &&
               this.m_properties.equals(that.m_properties, copyInfo) &&
               this.m_isCustomBuiltin    == that.m_isCustomBuiltin;
    }
    
    public void setStaticHashCode(boolean isStatic) {
    	// A cached hash stays fixed until cleared with false. If calcHashCode happens to return 0,
    	// nothing is cached and every hashCode call recomputes.
    	if(isStatic){
            if(m_iStaticHashCode == 0) {
                m_iStaticHashCode = calcHashCode();
            }
    	}
    	else{
            m_iStaticHashCode = 0;
        }
    }
    
    private int calcHashCode() {
        // The style hash and the group hash are combined by XOR, and the three converted flags are
        // added to the result.
        return  (getDefiningStyle().hashCode() ^ m_properties.hashCode()) +
                  Helpers.getInteger(m_b123Prefix         ) + 
                  Helpers.getInteger(m_isPivotRangeButton ) +
                  Helpers.getInteger(m_isCustomBuiltin    );
    }
    
    @Override
	public int hashCode() {
        // With assertions on, a format changed while its hash is cached trips this check.
        assert(m_iStaticHashCode == 0 || m_iStaticHashCode == calcHashCode());
        return (m_iStaticHashCode == 0 ? calcHashCode() : m_iStaticHashCode);
    }
	
	@Override
    protected void sharedCopy(Format that, CopyInfo ci) {
        // The derived caches are reset first because they point at formats derived from the
        // source, not from this copy.
        m_hyperlinkFollowedFormat = null;
        m_mergedFormat = null;
        m_unlockedFormat = null;

    	m_style               = that.m_style;
        m_b123Prefix          = that.m_b123Prefix;
        m_isPivotRangeButton  = that.m_isPivotRangeButton;
        m_properties.copy(that.m_properties, ci);
        m_isCustomBuiltin     = that.m_isCustomBuiltin;

        super.sharedCopy(that, ci);
        
        // The parent is assigned after the base copy and is mapped through copyInfo when one is
        // present.
        m_parentFormat        = Helpers.getDstCopyIfCopyInfo(that.m_parentFormat, ci);
    }
    
	public boolean needsInit() {
        // True only for a normal style format that still has at least one unapplied group.
        return m_style != null &&
               m_style.getBuiltInStyle() == BuiltInStyleImpl.NORMAL && 
               !m_properties.isApplyAll();
    }
	
    // ===================================================
    // Style
    // ===================================================

    public void setStyle(StyleImpl style){
        // A format that has a parent may only receive a non-normal style, and that parent must
        // then be the normal style format.
        assert(m_parentFormat == null ||
               (style.getBuiltInStyle() != BuiltInStyleImpl.NORMAL &&
               m_parentFormat.getStyle().getBuiltInStyle() == BuiltInStyleImpl.NORMAL));
        m_style = style;
    }
    
    public StyleImpl getStyle(){
        return m_style;
    }

    public boolean isStyle(){
        return m_style != null;
    }

    // ===================================================
    // Parent Format
    // ===================================================

    public void setParentFormat(Format parentFormat){
        m_parentFormat = parentFormat;
    }

    public Format getParentFormat(){
        return m_parentFormat;
    }

    // ===================================================
    // Flags
    // ===================================================

    public boolean isUseFormat(){
        // Always false without a parent, even if the flag is set; isCustomFormat reads the flag
        // alone.
        return m_parentFormat != null && m_properties.isApplied(FORMAT);
    }

    public void setUseFormat(boolean valueFormat){
        // Turning this on copies the parent's current values into the group first, through
        // setApplied.
        m_properties.setApplied(FORMAT, valueFormat);
    }

    public boolean isUseFont(){
        return m_parentFormat != null && m_properties.isApplied(FONT);
    }

    public void setUseFont(boolean font){
        m_properties.setApplied(FONT, font);
    }

    public boolean isUseAlignmentAndWrap(){
        return m_parentFormat != null && m_properties.isApplied(ALIGNMENT);
    }

    public void setUseAlignmentAndWrap(boolean alignment){
        m_properties.setApplied(ALIGNMENT, alignment);
    }

    public boolean isUseBorder(){
        return m_parentFormat != null && m_properties.isApplied(BORDER);
    }

    public void setUseBorder(boolean border){
        m_properties.setApplied(BORDER, border);
    }

    public boolean isUseFill(){
        return m_parentFormat != null && m_properties.isApplied(FILL);
    }

    public void setUseFill(boolean fill){
        m_properties.setApplied(FILL, fill);
    }

    public boolean isUseLockedAndHidden(){
        return m_parentFormat != null && m_properties.isApplied(PROTECTION);
    }

    public void setUseLockedAndHidden(boolean lockedAndHidden){
        m_properties.setApplied(PROTECTION, lockedAndHidden);
    }

    // ===================================================
    // get protection info
    // ===================================================

    public boolean isLocked(){
        // Reads the effective value, which may come from the parent.
        return m_properties.get(PROTECTION).m_isLocked;
    }

    public void setLocked(boolean locked){
        // The group is applied only when the value differs from the effective one. Setting locked
        // to true under a locked parent therefore leaves PROTECTION inherited.
        if(locked != m_properties.get(PROTECTION).m_isLocked){
        	m_properties.apply(PROTECTION).m_isLocked = locked;
        }
    }

    public boolean isHidden(){
        return m_properties.get(PROTECTION).m_isHidden;
    }

    public void setHidden(boolean hidden){
    	if(hidden != m_properties.get(PROTECTION).m_isHidden){
    		m_properties.apply(PROTECTION).m_isHidden = hidden;
    	}
    }

    // ===================================================
    // format info
    // ===================================================

    public ValueFormat getValueFormat(){
        // The getters that follow all read effective values through get, so unapplied groups
        // report the parent's values.
        return m_properties.get(FORMAT).m_valueFormat;
    }
    
    public Fill getFill(){
        return m_properties.get(FILL).m_fill;
    }

    public Font getFont(){
        return m_properties.get(FONT).m_font;
    }

    public Border getBorder(){
        return m_properties.get(BORDER).m_border;
    }

    // ===================================================
    // Text Wrap
    // ===================================================

    public boolean isWrap(){
        return m_properties.get(ALIGNMENT).m_isWrap;
    }

    public void setWrap(boolean wrap){
    	// Like every single-value setter here, this detaches the group from the parent only on an
    	// actual change.
    	if(wrap != m_properties.get(ALIGNMENT).m_isWrap){
    		m_properties.apply(ALIGNMENT).m_isWrap = wrap;
    	}
    }
    
    public boolean isMergedCell(){
        return m_properties.get(ALIGNMENT).m_isMergeCells;
    }
    
    public void setMergedCell(boolean isMergedCell){
    	if(isMergedCell != m_properties.get(ALIGNMENT).m_isMergeCells){
    		m_properties.apply(ALIGNMENT).m_isMergeCells = isMergedCell;
    	}
    }

    // ===================================================
    // Text Orientation and Alignment
    // ===================================================

    public short getOrientation(){
        return m_properties.get(ALIGNMENT).m_orientation;
    }

    public void setOrientation(short orientation){
    	if(orientation != m_properties.get(ALIGNMENT).m_orientation){
    		m_properties.apply(ALIGNMENT).m_orientation = orientation;
    	}
    }

    public short getHorizontalAlignment(){
        return m_properties.get(ALIGNMENT).m_horizontal;
    }

    public int getIndent(){
        return m_properties.get(ALIGNMENT).m_indent;
    }

    public short getVerticalAlignment(){
        return m_properties.get(ALIGNMENT).m_vertical;
    }

    public void setVerticalAlignment(short vertical){
    	if(vertical != m_properties.get(ALIGNMENT).m_vertical){
    		m_properties.apply(ALIGNMENT).m_vertical = vertical;
    	}
    }

    // ===================================================
    // index
    // ===================================================

    // recursive -- returns true after first found
    public boolean hitIndexer(){
    	// The base call reports whether this format was already marked as hit; if so, the format
    	// and what it references are not walked again.
    	if(super.hitIndexer()){
    		return true;
    	}
    	
        // Marks the values referenced by every group, applied or not, and then the
        // followed-hyperlink format and the parent chain.
        m_properties.hitIndexer();
        // Skipping a self reference prevents endless recursion when a format is its own
        // followed-hyperlink format.
        if(m_hyperlinkFollowedFormat != null && m_hyperlinkFollowedFormat != this) {
        	m_hyperlinkFollowedFormat.hitIndexer();
        }
    	if(m_parentFormat != null){
            m_parentFormat.hitIndexer();
        }
    	return false;
    }
    
    public void useAll(){
        // Every unapplied group first copies in what it inherits, so the visible values do not
        // change.
        m_properties.applyAll();
    }

    public void useNone(){
        m_properties.applyNone();
    }
    
    public void setValueFormat(ValueFormat valueFormat, ValidationRule validationRule, short inputMaskIndex, boolean useValueFormat) {
        // The flag is set directly without an inherited copy and all three fields are then
        // overwritten; with useValueFormat false, the stored values are ignored while a parent
        // exists.
        m_properties.setAppliedAndGetDirectly(FORMAT, useValueFormat).set(valueFormat, validationRule, inputMaskIndex);
    }
    
    public void setFont(Font font, boolean useFont) {
        m_properties.setAppliedAndGetDirectly(FONT, useFont).set(font);
    }    
    
    public void setAlignment(short horizontal, int indent, boolean isWrap, short vertical, short orientation, boolean isMergeCells, short readingOrder, boolean useAlignAndWrap) {
        // Reorders the arguments into AlignmentProperties.set's order, which starts with isWrap.
        m_properties.setAppliedAndGetDirectly(ALIGNMENT, useAlignAndWrap).set(isWrap, horizontal, indent, vertical, orientation, isMergeCells, readingOrder);
    }
    
    public void setBorder(Border border, boolean useBorder) {
        m_properties.setAppliedAndGetDirectly(BORDER, useBorder).set(border);
    }
    
    public void setFill(Fill fill, boolean useFill) {
        m_properties.setAppliedAndGetDirectly(FILL, useFill).set(fill);
    }

    public void setProtection(boolean isLocked, boolean isHidden, boolean isUseProtection) {
        m_properties.setAppliedAndGetDirectly(PROTECTION, isUseProtection).set(isLocked, isHidden);
    }
    
    public short getHorizontalAlignmentAdjustedForOrientation() {
        AlignmentProperties ap = m_properties.get(ALIGNMENT);
        short nHor = ap.m_horizontal;
        short nOrientation = ap.m_orientation;
        
        // Adjusts only when horizontal is 0 and the text is rotated. Orientation 91 gives 2, a
        // negative orientation gives 3, and any other value gives 1; for example, horizontal 0
        // with orientation 45 returns 1.
        if(nHor == 0 && nOrientation != 0)
        {
            if(nOrientation == 91)
            {
                nHor = 2;
            }
            else if(nOrientation<0)
            {
                // Text is going down. Push to the right.
                nHor = 3;
            }
            else
                // Text is going up. Push to left.
                nHor = 1;
        }
        return nHor;
    }

    public boolean doesTextFlowRight()
    {
        AlignmentProperties ap = m_properties.get(ALIGNMENT);
        // Requires wrap off and orientation 0, with horizontal at most 2 or exactly 6; horizontal
        // 3 gives false.
        if(ap.m_isWrap == false && 
                ap.m_orientation == 0 && (ap.m_horizontal <= 2 ||
                        ap.m_horizontal == 6))
        {
            return true;
        }
        return false;
    }

    public boolean doesTextFlowLeft()
    {
        AlignmentProperties ap = m_properties.get(ALIGNMENT);
        // Horizontal 2, 3 or 6 qualify, so 2 and 6 count as flowing both left and right.
        if(ap.m_isWrap == false && 
                ap.m_orientation == 0 && 
                (ap.m_horizontal == 2   ||
                ap.m_horizontal == 3  ||
                ap.m_horizontal == 6))
        {
            return true;
        }
        return false;
    }

	public void add(Format format) {
        // Overwrites this format's groups with every applied group of the given format and marks
        // them applied.
        this.m_properties.combine(format.m_properties);
	}

	public void setFont(Font font) {
		// The check uses reference comparison, so an equal but distinct font object still applies
		// the group.
		if(font != m_properties.get(FONT).m_font) {
			m_properties.apply(FONT).m_font = font;
		}
	}

	public void setHorizontalAlignment(short horizontal) {
		if(horizontal != m_properties.get(ALIGNMENT).m_horizontal) {
			AlignmentProperties ap = m_properties.apply(ALIGNMENT);
			ap.m_horizontal = horizontal;
			// Any horizontal value other than 1 or 3 clears the indent; setting 2 with indent 4
			// leaves indent 0.
			if(horizontal != 1 && horizontal != 3) {
				ap.m_indent = 0;
			}
	   	}
	}

	public void setIndent(int indent) {
		if(indent != m_properties.get(ALIGNMENT).m_indent) {
			AlignmentProperties ap = m_properties.apply(ALIGNMENT);
			ap.m_indent = indent;
			// A nonzero indent with horizontal not 1 or 3 forces horizontal to 1; an indent of 0
			// leaves the horizontal value as it is.
			if(indent != 0 && ap.m_horizontal != 1 && ap.m_horizontal != 3) {
				ap.m_horizontal = 1;
			}
		}
	}

	public void setValidationRule(ValidationRule validationRule) {
	    // Reference comparison, as in the other object setters.
	    if (validationRule != m_properties.get(FORMAT).m_validationRule) {
	        m_properties.apply(FORMAT).m_validationRule = validationRule;
	    }
	}

	public void setInputMaskIndex(int inputMaskIndex) {
        // The comparison uses int but the stored value is cast to short: 65536 differs from a
        // stored 0, so the group is applied and 0 is stored.
        if (inputMaskIndex != m_properties.get(FORMAT).m_inputMaskIndex) {
            m_properties.apply(FORMAT).m_inputMaskIndex = (short)inputMaskIndex;
        }
	}

	public void setFill(Fill fill) {
		if(fill != m_properties.get(FILL).m_fill) {
			m_properties.apply(FILL).m_fill = fill;
		}
	}

	public void setBorder(Border border) {
		if(border != m_properties.get(BORDER).m_border) {
			m_properties.apply(BORDER).m_border = border;
		}
	}

	public void setValueFormat(ValueFormat valueFormat) {
		if(valueFormat != m_properties.get(FORMAT).m_valueFormat) {
			m_properties.apply(FORMAT).m_valueFormat = valueFormat;
		}
	}

	public boolean hasValidationRule() {
        // Reads the formula field of the effective rule.
        return getValidationRule().m_formula != null;
	}

	public ValidationRule getValidationRule() {
		return m_properties.get(FORMAT).m_validationRule;
	}

	public void clearHit() {
		m_bHit = false;
	}
	
	public final boolean isHit(){
		return m_bHit;
	}
	
	public void setHit(){
		m_bHit = true;
	}

	public void clearHit2() {
		m_bHit2 = false;
	}
	
	public final boolean isHit2(){
		return m_bHit2;
	}
	
	public void setHit2(){
		m_bHit2 = true;
	}

	public boolean is123Prefix() {
		return m_b123Prefix;
	}

	public void set123Prefix(boolean b123Prefix) {
		this.m_b123Prefix = b123Prefix;
	}

	public void setHyperlinkFollowedFormat(Format hyperlinkFollowedFormat) {
		this.m_hyperlinkFollowedFormat = hyperlinkFollowedFormat;
	}

	public Format getHyperlinkFollowedFormat() {
		return m_hyperlinkFollowedFormat;
	}

	public short getReadingOrder() {
		return m_properties.get(ALIGNMENT).m_readingOrder;
	}

	public void setReadingOrder(short readingOrder) {
    	if(readingOrder != m_properties.get(ALIGNMENT).m_readingOrder){
    		m_properties.apply(ALIGNMENT).m_readingOrder = readingOrder;
    	}
		
	}

	public void setIsPivotRangeButton(boolean isPivotButton) {
		this.m_isPivotRangeButton = isPivotButton;
	}

	public boolean isPivotRangeButton() {
		return m_isPivotRangeButton;
	}

	public Format getMergedFormat(BookImpl book, boolean isMergeCells) {
        // The precondition is that this format is owned by the book's cell format set, because the
        // derived format is interned in that same set.
        assert(book.getStyleSheetImpl().getCellFormatSet().isOwnerOf(this));
        // While this format is in the set its merge flag is fixed, so any request that gets past
        // this check asks for the opposite value, and a single cache field is enough.
        if(m_properties.get(ALIGNMENT).m_isMergeCells == isMergeCells) {
        	return this;
        }
        if(m_mergedFormat != null) {
        	assert(m_mergedFormat.m_properties.get(ALIGNMENT).m_isMergeCells == isMergeCells);
        	return m_mergedFormat;
        }
        // The clone changes only the merge flag and is then interned; addIfNew may return an
        // existing equal format, and that is what gets cached.
        m_mergedFormat = clone(book.getNullCopyInfo());
        m_mergedFormat.setMergedCell(isMergeCells);
        m_mergedFormat = book.getStyleSheetImpl().getCellFormatSet().addIfNew(m_mergedFormat);
		return m_mergedFormat;
	}

	public Format getUnlockedFormat(BookImpl book) {
		assert(book.getStyleSheetImpl().getCellFormatSet().isOwnerOf(this));
		// The cache is checked before the lock state; for an unlocked format the cache stays empty
		// and the format returns itself.
		if(m_unlockedFormat != null) {
			return m_unlockedFormat;
		}
        if(!m_properties.get(PROTECTION).m_isLocked) {
        	return this;
        }
        m_unlockedFormat = clone(book.getNullCopyInfo());
        // The clone's effective lock state is locked, so setLocked(false) applies PROTECTION on
        // the clone and keeps the inherited hidden flag.
        m_unlockedFormat.setLocked(false);
        m_unlockedFormat = book.getStyleSheetImpl().getCellFormatSet().addIfNew(m_unlockedFormat);
		return m_unlockedFormat;
	}

	public int getInputMaskIndex() {
	    return m_properties.get(FORMAT).m_inputMaskIndex;
	}
	
    public boolean assertValid() {
        // Checks the style hierarchy recursively up the parents; it returns the base result so it
        // can be used inside assert.
        if(m_style == null) {
            assert(m_parentFormat != null &&
                   m_parentFormat.isStyle());
        }
        else if(m_style.getBuiltInStyle() == BuiltInStyleImpl.NORMAL) {
            assert(m_parentFormat == null);
        }
        else {
            assert(m_parentFormat != null &&
                   m_parentFormat.isStyle() &&
                   m_parentFormat.getStyle().getBuiltInStyle() == BuiltInStyleImpl.NORMAL);
        }
        if(m_parentFormat != null) {
            assert(m_parentFormat.assertValid());
        }
        return super.assertValid();
    }
    
    @Override
	public StyleImpl getKey() {
        // The style is the key, which is null for cell formats.
        return m_style;
    }

	public boolean isCustomFormat() {
		// These isCustom* methods read the local applied flag alone, whether or not a parent
		// exists.
		return m_properties.isApplied(FORMAT);
	}
	
	public boolean isCustomFont() {
		return m_properties.isApplied(FONT);
	}
	
	public boolean isCustomAlignment() {
		return m_properties.isApplied(ALIGNMENT);
	}

	public boolean isCustomBorder() {
		return m_properties.isApplied(BORDER);
	}

	public boolean isCustomFill() {
		return m_properties.isApplied(FILL);
	}

	public boolean isCustomProtection() {
		return m_properties.isApplied(PROTECTION);
	}

	public static Format fromRWFormat(RWFormat rwFormat) {
        // The cast means only handles made by getRWFormat are accepted; any other RWFormat
        // implementation throws ClassCastException.
        return ((RWFormatImpl)rwFormat).getFormat();
    }
    
    public RWFormat getRWFormat(RWBase owner) {
        // Each call creates a new adapter; the adapters hold no format state apart from the parent
        // index used while reading.
        return new RWFormatImpl(owner);
    }
    
    public RWFormat getRWFormat(Reader reader) {
        return new RWFormatImpl(reader);
    }
}
