package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.OldFormatBaseImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;

/**
 * Holds list box and combo box properties. put copies them from a control and marks them defined;
 * get applies only the defined ones back to a control.
 */
public abstract class FormControlFormatImpl<T extends FormControlFormatImpl<T,TAPI>,TAPI extends FormControlFormat> extends OldFormatBaseImpl<T,TAPI>
{
    /**
     * Accepted drop-down line counts run from 0 to 30000 inclusive; setNumDropDownLines rejects
     * anything outside that range.
     */
    private static final int kMinDropDownLines = 0;
    private static final int kMaxDropDownLines = 30000;

    private CalcFormula m_inputRange;
    private CalcFormula m_cellLink;
    private int m_numDropDownLines;
    private boolean m_3DShading;
    private FormControlFormat.ESelectionType m_selectionType;
    private final SheetImpl m_sheet;

    public FormControlFormatImpl(ShapeFormatImpl format)
    {
        super(format);
        // The sheet comes from the owning shape format; parse and unparse resolve formulas against
        // its book.
        m_sheet = format.m_sheet;
    }

    /** Return a copy of this format. */
    public T newInstance(CopyInfo ci)
    {
        // Always throws, so this format cannot be duplicated through newInstance.
        throw new UnsupportedOperationException();
    }

    /** Copy the data in src to this format object. */
    public void copy(T src, CopyInfo ci)
    {
        // Always throws, so this format cannot be copied through copy.
        throw new UnsupportedOperationException();
    }

    /** Initializes this format object to the default formatting state. */
    public void init()
    {
        // Defaults: no input range, no cell link, 8 drop-down lines, no 3D shading, single
        // selection.
        super.init();

        m_inputRange = null;
        m_cellLink = null;
        m_numDropDownLines = 8;
        m_3DShading = false;
        m_selectionType = FormControlFormat.eSelectionTypeSingle;
    }

    /** Returns the InputRange string. */
    public String getInputRange()
    {
        // A null formula gives a null string, never an empty one.
        return unparse(m_inputRange, false);
    }

    /** Returns the InputRange in localized form. */
    public String getInputRangeLocal()
    {
        return unparse(m_inputRange, true);
    }

    /** Returns the InputRange formula. */
    public CalcFormula getInputRangeFormula()
    {
        return m_inputRange;
    }

    /** Returns the CellLink string. */
    public String getCellLink()
    {
        return unparse(m_cellLink, false);
    }

    /** Returns the CelLink in localized form. */
    public String getCellLinkLocal()
    {
        return unparse(m_cellLink, true);
    }

    /** Returns the CellLink formula. */
    public CalcFormula getCellLinkFormula()
    {
        return m_cellLink;
    }

    /** Return the number of drop down lines. */
    public int getNumDropDownLines()
    {
        return m_numDropDownLines;
    }

    /** Returns true, if the 3D shading is enabled. */
    public boolean is3DShading()
    {
        return m_3DShading;
    }

    /** Returns the selection type. */
    public FormControlFormat.ESelectionType getSelectionType()
    {
        return m_selectionType;
    }

    /** Sets the input range. */
    public void setInputRange(String range) throws InvalidArgumentException
    {setInputRangeFormula(parse(range, false));}

    /** Sets the input range. The string should be in the
     *  local format. */
    public void setInputRangeLocal(String range) throws InvalidArgumentException
    {setInputRangeFormula(parse(range, true));}

    /** Sets the input range formula. */
    public void setInputRangeFormula(CalcFormula range)
    {
        // Marks the property defined even when range is null. setInputRange(null) parses to null,
        // and get() then pushes that null to the model.
        setDefineProp(FormControlFormat.eInputRange, true);
        m_inputRange = range;
    }

    /** Sets the cell link. */
    public void setCellLink(String link) throws InvalidArgumentException
    {setCellLinkFormula(parse(link, false));}

    /** Sets the cell link. The string should be in the
     *  local format. */
    public void setCellLinkLocal(String link) throws InvalidArgumentException
    {setCellLinkFormula(parse(link, true));}

    /** Sets the cell link formula. */
    public void setCellLinkFormula(CalcFormula link)
    {
        // As with the input range, a null link is still marked defined and is applied by get().
        setDefineProp(FormControlFormat.eCellLink, true);
        m_cellLink = link;
    }

    /** Sets the number of drop down lines. */
    public void setNumDropDownLines(int numDropDownLines)
            throws InvalidArgumentException
    {
        // Checked before the define flag is set, so a rejected value leaves both the flag and the
        // stored count unchanged.
        if (numDropDownLines < kMinDropDownLines || numDropDownLines > kMaxDropDownLines)
            throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
        setDefineProp(FormControlFormat.eDropDownLines, true);
        m_numDropDownLines = numDropDownLines;
    }

    /** Turns 3D shading on or off. */
    public void set3DShading(boolean shading)
    {
        setDefineProp(FormControlFormat.e3DShading, true);
        m_3DShading = shading;
    }

    /** Sets the selection type. */
    public void setSelectionType(FormControlFormat.ESelectionType selectionType)
    {
        setDefineProp(FormControlFormat.eSelectionType, true);
        m_selectionType = selectionType;
    }

    private String unparse(CalcFormula formula, boolean localized)
    {
        // Returns null for a null formula. Otherwise it unparses with the same locale choice and
        // arguments that parse uses, so parsed strings come back in the same form.
        String s = null;
        if (formula != null)
        {
            BasicLocaleInfo lci;
            if (localized)
                lci = getGroup().getBasicLocaleInfo();
            else
                lci = getGroup().getBasicLocaleInfo(536870912);
            s = m_sheet.m_book.getCalcEngine().unparse(
                    formula, m_sheet.m_book, m_sheet, 0, 0, lci).toString();
        }
        return s;
    }

    private CalcFormula parse(String s, boolean localized)
            throws InvalidArgumentException
    {
        // A null string yields a null formula without calling the calc engine, and so clears the
        // property.
        CalcFormula formula = null;
        if (s != null)
        {
            BasicLocaleInfo lci;
            if (localized)
                lci = getGroup().getBasicLocaleInfo();
            else
                lci = getGroup().getBasicLocaleInfo(536870912);
            formula = m_sheet.m_book.getCalcEngine().parse(
                    s, m_sheet.m_book, m_sheet, 0, 0,
                    3, null, lci);
        }
        return formula;
    }

    public void validateProperty(FormatBase.EProperty id) throws com.f1j.util.InvalidArgumentException
    {
        // Only FormControlFormat properties are accepted; any other identifier throws.
        if (!(id instanceof FormControlFormat.EProperty))
            throw new com.f1j.util.InvalidArgumentException();
    }
    
	/**
	 * Applies the defined format attributes of this object to the control.
	 */
	public void get(FormControlImpl ctrl)
	{
		// Combo boxes receive drop-down lines but not a selection type; list boxes receive the
		// reverse.
		if (ctrl instanceof FormControlComboBox)
		{
			FormControlComboBox.Model model = (FormControlComboBox.Model)ctrl.getModel();
			// One try block covers all setters: if one throws, the remaining properties are not
			// applied, and the failure is logged rather than propagated.
			try
			{
				if (isDefineProp(FormControlFormat.eInputRange))
					model.setRange(m_inputRange);
				
				if (isDefineProp(FormControlFormat.eCellLink))
					model.setCellLink(m_cellLink, true);
				
				// setMaxLines fires onMaxLinesChanged, so a combo box view updates its drop-down
				// count at its next layout.
				if (isDefineProp(FormControlFormat.eDropDownLines))
					model.setMaxLines(m_numDropDownLines);
				
				if (isDefineProp(FormControlFormat.e3DShading))
					model.setUse3dShading(m_3DShading);
			}
			catch (F1Exception x)
			{
				Debug.logExceptionAndAssert(x);
			}
		}
		else if(ctrl instanceof FormControlListBox)
		{
			FormControlListBox.Model model = (FormControlListBox.Model)ctrl.getModel();
			try
			{
				if (isDefineProp(FormControlFormat.eInputRange))
					model.setRange(m_inputRange);
				
				if (isDefineProp(FormControlFormat.eCellLink))
					model.setCellLink(m_cellLink, true);
				
				// Types are compared by identity; a value that is not one of the three constants
				// is ignored.
				if(isDefineProp(FormControlFormat.eSelectionType)) {
					if(m_selectionType == FormControlFormat.eSelectionTypeSingle){
						model.setSelectionType(FormControlListBoxModel.SelectionType.oneSelectedItem);
					}
					else if(m_selectionType == FormControlFormat.eSelectionTypeMulti){
						model.setSelectionType(FormControlListBoxModel.SelectionType.multipleSelectionsByClicking);
					}
					else if(m_selectionType == FormControlFormat.eSelectionTypeExtend){
						model.setSelectionType(FormControlListBoxModel.SelectionType.multipleSelectionsByControlClicking);
					}	
				}

				if (isDefineProp(FormControlFormat.e3DShading))
					model.setUse3dShading(m_3DShading);
			}
			catch (F1Exception x)
			{
				Debug.logExceptionAndAssert(x);
			}	
		}
	}


	/**
	 * Gets the format values from the shape and sets the format attributes of
	 * this object.
	 */
	public void put(FormControlImpl ctrl)
	{
		if (ctrl instanceof FormControlComboBox)
		{
			FormControlComboBox.Model model = (FormControlComboBox.Model)ctrl.getModel();
			// Every property that applies is marked defined, so a later get writes each one back,
			// including a null range or link.
			setDefineProp(FormControlFormat.eInputRange, true);
			setDefineProp(FormControlFormat.eCellLink, true);
			setDefineProp(FormControlFormat.eDropDownLines, true);
			setDefineProp(FormControlFormat.e3DShading, true);
			
			m_inputRange = model.getRangeFormula();
			m_cellLink = model.getCellLinkFormula();
			m_numDropDownLines = model.getMaxLines();
			m_3DShading = model.getUse3dShading();
		}
		else if( ctrl instanceof FormControlListBox)
		{
			FormControlListBox.Model model = (FormControlListBox.Model)ctrl.getModel();
			setDefineProp(FormControlFormat.eInputRange, true);
			setDefineProp(FormControlFormat.eCellLink, true);
			setDefineProp(FormControlFormat.eSelectionType, true);
			setDefineProp(FormControlFormat.e3DShading, true);
			
			m_inputRange = model.getRangeFormula();
			m_cellLink = model.getCellLinkFormula();
			// There is no default branch; any other selection type leaves m_selectionType as it
			// was.
			switch( model.getSelectionType()){
				case oneSelectedItem: 
					m_selectionType = FormControlFormat.eSelectionTypeSingle;
					break;
				case multipleSelectionsByClicking:
					m_selectionType = FormControlFormat.eSelectionTypeMulti;
					break;
				case multipleSelectionsByControlClicking:
					m_selectionType = FormControlFormat.eSelectionTypeExtend;
					break;
			}
			m_3DShading = model.getUse3dShading();			
		}
	}


	/**
	 * Public facade. The string setters replace any InvalidArgumentException with one coded
	 * eInvalidReference. setNumDropDownLines passes its out-of-bounds error through unchanged.
	 */
	protected class API extends OldFormatBaseImpl<T,TAPI>.API implements FormControlFormat
    {
        protected API()
        {}

        FormControlFormatImpl getFormControlFormatImpl()
        {
            return FormControlFormatImpl.this;
        }

        /** Returns the InputRange string. */
        public String getInputRange()
        {
            return FormControlFormatImpl.this.getInputRange();
        }

        /** Returns the InputRange in localized form. */
        public String getInputRangeLocal()
        {
            return FormControlFormatImpl.this.getInputRangeLocal();
        }

        /** Returns the CellLink string. */
        public String getCellLink()
        {
            return FormControlFormatImpl.this.getCellLink();
        }

        /** Returns the CelLink in localized form. */
        public String getCellLinkLocal()
        {
            return FormControlFormatImpl.this.getCellLinkLocal();
        }

        /** Return the number of drop down lines. */
        public int getNumDropDownLines()
        {
            return FormControlFormatImpl.this.getNumDropDownLines();
        }

        /** Returns true, if the 3D shading is enabled. */
        public boolean is3DShading()
        {
            return FormControlFormatImpl.this.is3DShading();
        }

        /** Returns the selection type. */
        public FormControlFormat.ESelectionType getSelectionType()
        {
            return FormControlFormatImpl.this.getSelectionType();
        }

        /** Sets the input range. */
        public void setInputRange(String range) throws InvalidArgumentException
        {
            // The original exception code is discarded; callers only see eInvalidReference.
            try
            {   FormControlFormatImpl.this.setInputRange(range);
            } catch (InvalidArgumentException x)
            {   throw new InvalidArgumentException(InvalidArgumentException.eInvalidReference);
            }
        }

        /** Sets the input range. The string should be in the local format. */
        public void setInputRangeLocal(String range) throws InvalidArgumentException
        {
            try
            {   FormControlFormatImpl.this.setInputRangeLocal(range);
            } catch (InvalidArgumentException x)
            {   throw new InvalidArgumentException(InvalidArgumentException.eInvalidReference);
            }
        }

        /** Sets the cell link. */
        public void setCellLink(String link) throws InvalidArgumentException
        {
            try
            {   FormControlFormatImpl.this.setCellLink(link);
            } catch (InvalidArgumentException x)
            {   throw new InvalidArgumentException(InvalidArgumentException.eInvalidReference);
            }
        }

        /** Sets the cell link. The string should be in the local format. */
        public void setCellLinkLocal(String link) throws InvalidArgumentException
        {
            try
            {   FormControlFormatImpl.this.setCellLinkLocal(link);
            } catch (InvalidArgumentException x)
            {   throw new InvalidArgumentException(InvalidArgumentException.eInvalidReference);
            }
        }

        /** Sets the number of drop down lines. */
        public void setNumDropDownLines(int numDropDownLines) throws InvalidArgumentException
        {FormControlFormatImpl.this.setNumDropDownLines(numDropDownLines);}

        /** Turns 3D shading on or off. */
        public void set3DShading(boolean shading)
        {FormControlFormatImpl.this.set3DShading(shading);}

        /** Sets the selection type. */
        public void setSelectionType(FormControlFormat.ESelectionType selectionType)
        {FormControlFormatImpl.this.setSelectionType(selectionType);}
    }

    /**
     * Concrete format type that binds the generic parameters to itself.
     */
    public static class Final extends FormControlFormatImpl<Final,FormControlFormat>
    {
        public Final(ShapeFormatImpl format)
        {super(format);}
        
        protected FormControlFormat createAPI()
        {return new API();}
    }

    public static FormControlFormatImpl<?,FormControlFormat> fromAPI(FormControlFormat api)
    {
        // Null gives null. Any FormControlFormat not created by this class fails the cast with
        // ClassCastException.
        return (api == null) ? null : ((FormControlFormatImpl.API)api).getFormControlFormatImpl();
    }

}
