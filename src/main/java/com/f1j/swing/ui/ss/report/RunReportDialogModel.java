package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Collections;
import com.obvivio.util.UniqueList;
import com.f1j.data.DataCacheStatus;
import com.f1j.data.Preferences;
import com.f1j.ss.BookModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameter.EControlType;
import com.f1j.ss.report.ReportParameter.EType;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * This is the model of the Run Report dialog.
 */
public class RunReportDialogModel
    implements RunReportDialog.Model
{

	/**
	 * This provides an interface to abstract different utilities that are
	 * associated with each form of the run report dialog.
	 */
	public interface ElementModel
	{

		/**
		 * Tests whether the supplied list of values can have values added to it
		 * @return true if values can be added to the list otherwise false
		 */
		public boolean allowsNew();

		/**
		 * Enumerated type definition of the types of control recognized by this
		 * codebase.  There are three such types of controls.
		 * @return the value of the type
		 */
		public RunReportDialogModel.ControlType getControlType();

		/**
		 * Enumerated type definition of the types of values recognized by this
		 * codebase.  There are three such types of values.
		 * @return the value of the type
		 * @throws F1Exception In case of errors
		 */
		public RunReportDialogModel.ValueType getValueType()
		    throws F1Exception;

		/**
		 * Returns the documentation that is written about this field.
		 * @return the documentation - might be null
		 */
		public String getDocumentation();

		/**
		 * Allows the extraction of a readable string that will identify this
		 * element.
		 * @return the identification of the element.
		 */
		public String getPrompt();

		/**
		 * If this item is a group, it returns an iterator by each of its
		 * members.  If it is not, then the iterator shall be null.
		 * @return the iterator or null
		 */
		public Iterator getMembers();

		public String getName();

		public Object getValue();

		public void invalidate();

		/**
		 * Get the current state of the flag indicating whether or not the
		 * values for this element are valid.
		 * This may or may not have any meaning for the current instance.
		 * @return state of the validity of the element.
		 */
		public boolean isValid();

		/**
		 * Accessor of the current values associated with this item.  If this
		 * value is a group model then this value will return null.
		 * @return the values
		 */
		public Object[] getValues();

		/**
		 * Fetches this element's validity.
		 * @return tells whether or not this has a valid value
		 */
		public boolean hasValidValue();

		/**
		 * Returns whether this particular element is cascading or not.
		 * @return returns whether or not this particular element has a
		 * cascading attribute
		 */
		public boolean isCascading();

		/**
		 * Gets the value of whether or not this attribute is required or not.
		 * Allowing either a blank or a null value causes this to return
		 * false.
		 * @return the required flag
		 */
		public boolean isRequired();

		/**
		 * Returns whether or not this particular element is hidden.
		 * @return returns whether or not this is hidden
		 */
		public boolean isHidden();

		/**
		 * Gives a hint as to whether or not the value should be shown.
		 * @return whether or not this is shown.
		 */
		public boolean showValue();

		/**
		 * Sets the new value of this element.
		 * @param value the value associated with this.
		 */
		public void setValue( Object value );

		/**
		 * Erase the value of this impl
		 */
		public void clearValue();

		/**
		 * Pass the model of the group that contains the receiver
		 */
		public void setGroup( ElementModel group );

		/**
		 * Retrieve the model of the group that contains the receiver
		 */
		public ElementModel getGroup();

		/**
		 * Generic entry point if the element model has reason to believe that
		 * one of related members have changed.
		 * @param changed the class that has changed
		 */
		public void onChange( ElementModel changed );
	}

	/**
	 * Returns the logger, creating it on first use.
	 * @return the logger
	 */
	public static Logger getLogger()
	{
		// Created on the first call, and the same instance is returned afterwards.
		return s_logger == null ? (s_logger = new Logger()) : s_logger;
	}

	public static Logger s_logger;

	// Sorts the system parameters by their prompts
	private static final Comparator s_systemParameterComparator =
	    new ControlImplComparator();

	// The list of all elements created by this element model instance.
	private final List m_allControlElements = new ArrayList();

	// The list of system elements that has been manually constructed
	private final Collection m_systemElements =
	    new TreeSet( s_systemParameterComparator );

	// The model for getting access to the parameters for the book for this
	// instance of the dialog
	private final BookModel m_model;

	// If this is true then the given model allows for cached result sets.
	// If this is false, then the given model does not support cached result
	// sets.
	private final boolean m_allowCachingChoice;

	// If this is true then cache data is currently available.
	private final boolean m_cacheIsCurrent;

	// State that holds onto whether or not the user actually chose to use
	// any cached results
	private boolean m_alwaysRefresh;

	// If this is false then cleanUp rolls the values back.
	private boolean m_saved = false;

	// This is the error description for cases where null values are not allowed
	private final String m_nullError;

	// This is the error description for cases where blank values are not allowed
	private final String m_blankError;

	/**
	 * Constructs a new dialog model.
	 * @param model the book model whose report parameter collection will be
	 * used as the source of run time parameters
	 * @param allowCachingChoice is true if caching can be allowed. Setting this value
	 * will allow the UI to prompt the user to possibly use cache.
	 * @param cacheIsCurrent is true if there is a current cached query
	 * available.
	 */
	public RunReportDialogModel( final BookModel model
	                           , final boolean allowCachingChoice
	                           , final boolean cacheIsCurrent
	    )
	{
		m_model = model;
		m_allowCachingChoice = allowCachingChoice;
		m_cacheIsCurrent = cacheIsCurrent;


		// Default the alwaysRefresh value
		setAlwaysRefresh( !Preferences.Factory.getPreferences( m_model.getBook()
		                                                              .getGroup()
		                                                     )
		                                      .isCacheQuery()
		);

		// System parameters are wrapped once at construction. Later changes to the parameter
		// collection do not reach this set.
		populateSystemList( m_model );

		final RscBase rsc = Resources.lockAndGetResources( m_model.getBook()
		                                                          .getGroup()
		                                                 );

		// Set the error Strings from the localized resources
		m_nullError= rsc.getString(  1073742215
		                          );
		m_blankError = rsc.getString(  1073742216
		                            );
	}

	/**
	 * Returns true if caching of data source is allowed and alwaysRefresh() is
	 * true
	 * @return true if caching is allowed but the queries are always refreshed.
	 */
	private boolean cachingAllowedButNotBeingUsed()
	{
		return allowCachingChoice() && alwaysRefresh();
	}

	/**
	 * Answers the question as to whether or not we need to refresh the
	 * queries.
	 * @return whether or not to refresh.
	 */
	public boolean needToRefreshQueries()
	{
		// Queries must be refreshed when caching is not offered at all, or when the user chose to
		// refresh.
		return !allowCachingChoice() || alwaysRefresh();
	}

	/**
	 * Initializes the cache if caching is allowed but not being used.
	 */
	public void prepareCache()
	{
		// initCaching runs only when caching is offered and the user chose to refresh anyway.
		if( cachingAllowedButNotBeingUsed() )
		{
			m_model.getDataSourceCollection().initCaching();
		}
	}

	// see RunReportDialog.Model.getCacheStatus
	public DataCacheStatus.CacheStatus getCacheStatus() throws F1Exception
	{
		return m_model.getDataSourceCollection()
		              .getDataCacheStatus()
		              .getCacheStatus();
	}

	// L---------------------------------------------------------------
	// RunReportDialog Implementation
	// L---------------------------------------------------------------
	public Iterator getRunTimeParameterElements()
	{
		return new DisplayModelToElementIterator(
		    m_model.getReportParameterCollection()
		           .getParameterDisplayModel()
		           .runTimeIterator() );
	}

	public Iterator getSystemParameterElements()
	{
		return m_systemElements.iterator();
	}

	public Iterator getViewTimeParameterElements()
	{
		return new DisplayModelToElementIterator(
		    m_model.getReportParameterCollection()
		           .getParameterDisplayModel()
		           .viewTimeIterator() );
	}

	/** Returns if the user specified the query should be run again. */
	private boolean alwaysRefresh()
	{
		return m_alwaysRefresh;
	}

	public void setAlwaysRefresh( final boolean refresh )
	{
		m_alwaysRefresh = refresh;
	}

	public Iterator getErrors()
	{
		return new ErrorsIterator( m_allControlElements.iterator() );
	}

	/**
	 * Saves the caching choice to the preferences for this book and the
	 * values of all the control elements.
	 */
	public void save()
	{
		// Set first, so a later cleanUp does not roll back what is saved here.
		m_saved = true;
		// The stored preference is the inverse of alwaysRefresh. Refreshing means not using the
		// cached query.
		Preferences.Factory.getPreferences( m_model.getBook()
		                                           .getGroup() )
		                   .setCacheQuery( !alwaysRefresh() );

		// Each value was already written by setValue, and this writes it again together with its
		// display text.
		final Iterator elements = getControlElements();

		while( elements.hasNext() )
		{
			((ControlImpl) elements.next()).saveValue();
		}
	}

	public boolean wasSaved()
	{
		return m_saved;
	}

	/**
	 * This deems as a convenient point to erase all the evidence of experiments
	 * gone from moments ago.  If there was no purpose for the creation of the
	 * control elements created (ie the user cancelled), then it needs to have
	 * no bearing on the current model itself.
	 */
	public void cleanUp()
	{
		// Without a save every wrapped parameter returns to the value it had when its wrapper was
		// built, or is cleared if it had none.
		if( !wasSaved() )
		{
			final Iterator elements = getControlElements();

			while( elements.hasNext() )
			{
				((ControlImpl) elements.next()).rollBack();
			}
		}
	}

	/**
	 * Resets the caching of the data sources.
	 */
	public void invalidateParameterDependants()
	{
		m_model.getDataSourceCollection().initCaching();
	}

	public boolean allowCachingChoice()
	{
		return m_allowCachingChoice;
	}

	public boolean cacheIsCurrent()
	{
		return m_cacheIsCurrent;
	}

	private Iterator getControlElements()
	{
		return m_allControlElements.iterator();
	}

	/**
	 * This creates the collection of items that refer to the system parameters
	 * that are neither output nor hidden.
	 * @param model the model by which to obtain the parameters from
	 */
	private void populateSystemList( final BookModel model )
	{
		final Iterator parameters = model.getReportParameterCollection()
		                                 .iterator();

		while( parameters.hasNext() )
		{
			final ReportParameter parameter =
			    (ReportParameter) parameters.next();

			// Only parameters that are system parameters and neither output nor hidden are listed.
			// These wrappers never enter m_allControlElements, so save, cleanUp and getErrors skip
			// them.
			if( !parameter.isOutput() && !parameter.isHidden() &&
			    parameter.isSystem() )
			{
				final ControlImpl control = new ControlImpl( parameter );
				// The set is ordered by prompt ignoring case. A second parameter whose prompt
				// matches an earlier one apart from case is not added.
				m_systemElements.add( control );
			}
		}
	}


	/**
	 * This class is used for comparing the prompts of two ControlImpls
	 * used in order to do alphabetical sorting.
	 */
	private static class ControlImplComparator implements Comparator
	{
		/**
		 * @return the same as the case insensitive comparison of the prompts.
		 * See java.lang.String.compareToIgnoreCase for details
		 */
		public int compare( final Object arg0,final Object arg1 )
		{
			// These asserts only run with assertions enabled. Otherwise a wrong type fails at the
			// cast below.
			assert arg0 instanceof ControlImpl:
			    "First object should be a ControlImpl";

			assert arg1 instanceof ControlImpl:
			    "Second object should be a ControlImpl";

			return( ((ControlImpl) arg0).getPrompt() )
			    .compareToIgnoreCase( ((ControlImpl) arg1).getPrompt() );
		}
	}

	/**
	 * This class is used as a definition of various control types that this
	 * module can handle.
	 */
	public static final class ControlType
	{
		public static final ControlType CHECK_BOX = new ControlType( "check box" );
		public static final ControlType LIST = new ControlType( "list" );
		public static final ControlType RADIO_BUTTONS =
		    new ControlType( "number field" );

		private final String m_asString;

		private ControlType( String string )
		{
			m_asString = string;
		}

		public String toString()
		{
			return m_asString;
		}
	}

	/**
	 * This class is used as a definition of types of values that this module
	 * currently can support.
	 */
	public static final class ValueType
	{
		public static final ValueType FLOAT = new ValueType( "float" );
		public static final ValueType INTEGER = new ValueType( "integer" );
		public static final ValueType STRING = new ValueType( "string" );

		private final String m_asString;

		private ValueType( String string )
		{
			m_asString = string;
		}

		public String toString()
		{
			return m_asString;
		}
	}

	/**
	 * A selection value that is marked as the default value, the initial
	 * value, or that stands for a null value.
	 */
	public static class SpecialValue
	{
		private final boolean m_isDefault;
		private final boolean m_isInitial;
		private final Object m_value;
		private final String m_defaultString;
		private final String m_nullString;

		/**
		 * Instantiates a new instance of a special value.
		 * @param value the value given by the string
		 * @param isDefault whether or not the value is the default or not
		 * @param isInitial whether or not this is the value it was initially
		 * constructed with
		 * @param group the group used for getting the rsc object
		 */
		public SpecialValue( final Object value
		                   , final boolean isDefault
		                   , final boolean isInitial
		                   , final Group group
		    )
		{
			m_value = value;
			m_isDefault = isDefault;
			m_isInitial = isInitial;

			final RscBase rsc = Resources.lockAndGetResources( group );

			// Fetch the strings that we will be using throughout this object's
			// lifetime
			m_defaultString =
			    rsc.getString( 1073742220 );
			m_nullString =
			    rsc.getString( 1073742221 );
		}

		public Object getValue()
		{
			return m_value;
		}

		public boolean isDefault()
		{
			return m_isDefault;
		}

		public boolean isInitial()
		{
			return m_isInitial;
		}

		public Object getRenderValue()
		{
			final Object text = m_value != null ? m_value : m_nullString;

			// The default marker follows a single space, for example "5" becomes "5 " plus the
			// default text.
			return text + (m_isDefault ?  " " + m_defaultString: "");
		}

		public Object getPasswordRenderValue()
		{
			String nullText= null;

			if( m_value != null )
			{
				// One '*' per character of the value. For example "abc" renders as "***", and the
				// default marker follows when this is the default. A null value shows the null
				// text unmasked.
				final char[] nulls = new char[ m_value.toString().length() ];

				Arrays.fill( nulls, '*' );
				nullText = String.copyValueOf( nulls );
			}
			else
			{
				nullText = m_nullString;
			}

			return nullText + (m_isDefault ? " " + m_defaultString : "");
		}

		/**
		 * Returns the same text that is rendered except that this will not
		 * return any indications that this value happens to be a default value.
		 */
		public String toString()
		{
			return m_value != null ? m_value.toString() : m_nullString;
		}

		public String getPasswordValue()
		{
			// Unlike toString, a null value gives an empty string here, not the null text.
			return m_value != null ? m_value.toString() : "";
		}

		public int hashCode()
		{
			// The hash is the hash of the wrapped value, so a SpecialValue and its raw value fall
			// in the same bucket.
			return m_value != null ? m_value.hashCode() : super.hashCode();
		}

		/**
		 * Tells if the arg passed has the same value as this.
		 * @param arg the arg to check
		 */
		public boolean equals( final Object arg )
		{
			boolean result = false;

            if( m_value == null )
            {
                // A null-valued SpecialValue equals null and any other null-valued SpecialValue.
                result = arg == null ||
                         (arg instanceof SpecialValue &&
                         ((SpecialValue) arg).getValue() == null);
            }
            else
            {
                // The comparison also matches a raw value, so a SpecialValue equals the bare
                // object it wraps. It does not work the other way round.
                result =
                  (arg instanceof SpecialValue &&
                   m_value.equals( ((SpecialValue) arg).getValue() )) ||
                  m_value.equals( arg );
            }

			return result;
		}
	}

	/**
	 * Wraps a report parameter as an element of the dialog.
	 */
	private class ControlImpl
	    implements ElementModel
	{

		/**
		 * The parameter from which this impl is wrapping
		 */
		private final ReportParameter m_parameter;

		/**
		 * The value that this has received
		 */
		private Object m_value = null;

		/**
		 * Contains the displayValue that was given to this parameter
		 */
		private String m_displayValue = null;

		/**
		 * Keeps track of whether or not the wrapped parameter initially had a
		 * value
		 */
		private final boolean m_startedWithValue;

		/**
		 * Keeps track of whether or not there was a value available
		 */
		private boolean m_hasValue;

		/**
		 * Keeps track of the original value so that it can be restored by
		 * rollBack
		 */
		private final Object m_originalValue;

		/**
		 * This is a map between the display values and their actual values
		 */
		private final Map m_displayToValueMap = new HashMap();

		/**
		 * This is a map between the value values and their display values
		 */
		private final Map m_valueToDisplayMap = new HashMap();

		/**
		 * This collection is used to store all of the display values
		 */
		private final Collection m_displayValuesList;

		/**
		 * This is invalid reason text that may be optionally set as a result
		 * of a call to hasValidValue.
		 */
		private String m_invalidReason = null;

		/**
		 * Keeps a record whether or not the member values we have are valid,
		 * this is used as a simple minded cache mechanism.
		 */
		private boolean m_validValues;

		/**
		 * Keeps the group of which this belongs to
		 */
		private ElementModel m_group;

		/**
		 * Constructs a new control for the parameter.
		 * @param parameter the parameter for which this class is wrapping
		 */
		public ControlImpl( final ReportParameter parameter )
		{
			m_parameter = parameter;
			m_startedWithValue = m_parameter.isValueSet();
			m_hasValue = m_startedWithValue;
			m_originalValue =
			    m_startedWithValue ? m_parameter.getFormattedValueLocal(): null;
			m_value = m_originalValue;

			if( m_parameter.allowsDisplayValues() )
			{
				m_displayValue = m_parameter.getCurrentDisplayValue();
			}

			// A sorted set orders entries by their text through toString. Otherwise a UniqueList
			// is used.
			m_displayValuesList = m_parameter.getSelListSort()
			                      ? new TreeSet( new StringComparator() )
			                      : new UniqueList();
			// The display value is read before the list is built, so the rebuild can mark the
			// matching entry. A rebuild here may already call setValue. No group is set yet at
			// that point, so no cascade follows.
			updateListAndMap();
		}

		/**
		 * see RunReportDialogModel.ElementModel.getControlType
		 */
		public ControlType getControlType()
		{
			final EControlType controlType = m_parameter.getControlType();

			final ControlType type;

			if( controlType.equals( EControlType.ECheckBox ) )
			{
				type = ControlType.CHECK_BOX;
			}
			else if( controlType.equals( EControlType.EComboBox ) )
			{
				type = ControlType.LIST;
			}
			else if( controlType.equals( EControlType.EEditableComboBox ) )
			{
				type = ControlType.LIST;
			}
			else if( controlType.equals( EControlType.ERadioButtons ) )
			{
				type = ControlType.RADIO_BUTTONS;
			}
			else if( controlType.equals( EControlType.ETextField ) )
			{
				// A text field and both combo box kinds all map to LIST. allowsNew tells the
				// editable ones apart.
				type = ControlType.LIST;
			}
			else
			{
				// Any control type not listed above makes this throw instead of returning null.
				throw new RuntimeException(   "Uknown parameter control type: "
				                            + controlType );
			}
			return type;
		}

		/**
		 * @return whether or not this allows for custom values.
		 */
		public boolean allowsNew()
		{
			boolean result;

			final EControlType controlType = m_parameter.getControlType();

			if( controlType.equals( EControlType.EEditableComboBox ) )
			{
				result = true;
			}
			else if( controlType.equals( EControlType.ETextField ) )
			{
				result = true;
			}
			else
			{
				result = false;
			}

			return result;
		}

		/**
		 * see RunReportDialogModel.ElementModel.getValueType
		 */
		public ValueType getValueType()
		    throws F1Exception
		{
			final EType type = m_parameter.getType();

			final ValueType valueType;

			if( m_parameter.isAdHoc() )
			{
				// Ad hoc parameters are always entered as strings
				valueType = ValueType.STRING;
			}
			else if( type.equals( EType.EString ) )
			{
				valueType = ValueType.STRING;
			}
			else if( type.equals( EType.EInteger ) )
			{
				valueType = ValueType.INTEGER;
			}
			else if( type.equals( EType.EDouble ) )
			{
				valueType = ValueType.FLOAT;
			}
			else if( type.equals( EType.EDate ) )
			{
				valueType = ValueType.STRING;
			}
			else if( type.equals( EType.ETime ) )
			{
				valueType = ValueType.STRING;
			}
			else if( type.equals( EType.ETimeStamp ) )
			{
				valueType = ValueType.STRING;
			}
			else if( type.equals( EType.ECurrency ) )
			{
				// Currency and decimal are entered as floats. Dates, times, booleans and formulas
				// are entered as strings.
				valueType = ValueType.FLOAT;
			}
			else if( type.equals( EType.EBoolean ) )
			{
				valueType = ValueType.STRING;
			}
			else if( type.equals( EType.EDecimal ) )
			{
				valueType = ValueType.FLOAT;
			}
			else if( type.equals( EType.EFormula ) )
			{
				valueType = ValueType.STRING;
			}
			else
			{
				throw new RuntimeException(
				    "Unknown parameter type: " + type );
			}

			return valueType;
		}

		/**
		 * see RunReportDialogModel.ElementModel.getDocumentation
		 */
		public String getDocumentation()
		{
			return m_parameter.getDescription();
		}

		/**
		 * see RunReportDialogModel.ElementModel.getPrompt
		 */
		public String getPrompt()
		{
			String displayName = m_parameter.getDisplayName();

			if( displayName == null )
			{
				displayName = m_parameter.getName();
			}

			return displayName;
		}

		/**
		 * see RunReportDialogModel.ElementModel.getMembers.
		 * This returns null since it is not a group.
		 */
		public Iterator getMembers()
		{
			return null;
		}

		public String getName()
		{
			// Unlike getPrompt there is no fallback to the parameter name, so this may return
			// null.
			return m_parameter.getDisplayName();
		}


		/**
		 * @return the value associated with this control
		 */
		public Object getValue()
		{
			// for the case where this fetch is before the values are ever fetched.
			getValues();

			// Read only after getValues, because a rebuild of the list may fall back to the
			// default or the first entry through setValue and so change m_value.
			return m_value;
		}

		public void invalidate()
		{
			m_validValues = false;

			try
			{
				// Clearing the parameter value leaves getValueEx null, so the next rebuild of a
				// dynamic list falls back to the default or the first entry.
				m_parameter.clearValue();
			}
			catch( F1Exception e )
			{
				e.printStackTrace();
			}
		}

		public boolean isValid()
		{
			return m_validValues ;
		}

		/**
		 * @return all the objects in this parameter
		 */
		public Object[] getValues()
		{
			// Only a dynamic list is fetched again once it has been invalidated
			if( !isValid() && m_parameter.getUseDynamicSelList() )
			{
				// recalculate the new values so that other imposed on parameters
				// can affect the values.
				updateListAndMap();
			}

			// A static list is never rebuilt, yet it is still marked valid here.
			m_validValues = true;

			return m_displayValuesList.toArray();
		}

		/**
		 * see RunReportDialogModel.ElementModel.hasValidValue
		 */
		public boolean hasValidValue()
		{
			// With no value this returns false and leaves m_invalidReason as it was. Null is
			// tested before blank, and only a non-empty value reaches the type validation.
			boolean hasValue = m_hasValue;

			// we check the values of only those that currently have a value
			if( m_hasValue )
			{
				if( m_value == null )
				{
					hasValue = m_parameter.getAllowNullValue();
					m_invalidReason = hasValue ? null : m_nullError;
				}
				else if( m_value.toString().length() == 0 )
				{
					hasValue = m_parameter.getAllowBlankValue();
					m_invalidReason = hasValue ? null : m_blankError;
				}
				else
				{
					try
					{
						// Any exception from validation counts as invalid, and its message becomes
						// the reason shown by getErrors.
						ReportParameter.Value.validate( m_parameter.getBookImpl()
						                              , m_parameter.getType()
						                              , m_value.toString()
						                              , m_parameter.isAdHoc()
						                              , m_parameter.getName()
						                              , m_parameter.getDisplayName()
						                              );

						hasValue = true;
					}
					catch( Exception e )
					{
						hasValue = false;
						m_invalidReason = e.getMessage();
					}
				}

			}

			return hasValue;
		}

		public String getInvalidReason()
		{
			return m_invalidReason;
		}

		/**
		 * see RunReportDialogModel.ElementModel.isCascading
		 */
		public boolean isCascading()
		{
			return false;
		}

		/**
		 * see RunReportDialogModel.ElementModel.isRequired
		 */
		public boolean isRequired()
		{
			// Required only when neither null nor blank is allowed. Allowing either one makes it
			// optional.
			return !m_parameter.getAllowNullValue()
			       && !m_parameter.getAllowBlankValue();
		}

		/**
		 * see RunReportDialogModel.ElementModel.isHidden
		 */
		public boolean isHidden()
		{
			return m_parameter.isHidden();
		}

		/**
		 * Sets the new value associated with the internal parameter. A display
		 * value is mapped to its actual value before it is saved.
		 * @param value
		 */
		public void setValue( final Object value )
		{
			m_displayValue = null;

			Object lvalue = value;

			if( lvalue != null )
			{
				// A display text is turned back into its underlying value. Any other input is kept
				// as the value, and its display text is looked up in the reverse map.
				Object realValue = m_displayToValueMap.get( lvalue );

				if( realValue != null )
				{
					m_displayValue = value.toString();
					lvalue = realValue;
				}
				else
				{
					m_displayValue = (String) m_valueToDisplayMap.get( lvalue );

					if( m_displayValue == null )
					{
						m_displayValue = null;
					}
				}
			}
			else
			{
				m_displayValue = null;
			}

			m_value = lvalue;

			m_hasValue = true;

			// The value is written to the parameter at once, not at save time, so only rollBack
			// from cleanUp can undo it.
			saveValue();

			// For a member of a cascading group this invalidates every member listed after this
			// one.
			updateRelated();
		}

		/**
		 * Tells the group containing this element that there has been a
		 * change to the value set.
		 */
		private void updateRelated()
		{
			final ElementModel group = getGroup();

			if( group != null )
			{
				group.onChange( this );
			}
		}

		/**
		 * Called to reset this instance's value to the initially
		 * fetched value when this class was first constructed.
		 */
		private void rollBack()
		{
			try
			{
				// Restores the formatted value captured in the constructor. A parameter that
				// started without a value is cleared instead.
				if( m_startedWithValue )
				{
					m_parameter.setValueLocalEx(
					    m_originalValue != null ? m_originalValue.toString()
					                            : null );
				}
				else
				{
					m_parameter.clearValue();
				}
			}
			catch( Exception e )
			{
				// The exception is logged only when assertions are enabled.
				assert RunReportDialogModel.getLogger().logException(e);
			}
		}

		/**
		 * Saves the current parameter value with whatever value type this
		 * actually has.
		 */
		private void saveValue()
		{
			try
			{
				// Nothing is written while the element has no value, for example after clearValue.
				if( m_hasValue )
				{
					m_parameter.setValueLocalEx(
					    m_value != null ? m_value.toString() : null );
				}
			}
			catch( F1Exception e )
			{
				assert RunReportDialogModel.getLogger().logException(e);
				return;
			}
			catch( Exception e )
			{
				assert RunReportDialogModel.getLogger().logException(e);
				return;
			}

			// The display value goes to the parameter only for parameters that allow display
			// values.
			if( m_parameter.allowsDisplayValues() && m_hasValue )
			{
				m_parameter.setCurrentDisplayValue( m_displayValue );
			}
		}

		public boolean showValue()
		{
			return !m_parameter.isPassword();
		}

		/**
		 * see RunReportDialogModel.ElementModel.clearValue
		 */
		public void clearValue()
		{
			// m_value is left as it was. With m_hasValue false it is neither saved nor validated.
			m_hasValue = false;

			try
			{
				m_parameter.clearValue();
			}
			catch( F1Exception e )
			{
				// Unlike invalidate, a failure to clear is raised to the caller here.
				throw new RuntimeException( "Could not clear parameter value", e );
			}
		}

		/**
		 * Set the model of the group that contains the receiver
		 */
		public void setGroup( final ElementModel group )
		{
			m_group = group;
		}

		/**
		 * Get the model of the group that contains the receiver
		 */
		public ElementModel getGroup()
		{
			return m_group;
		}

		/**
		 * A single control ignores changes of related members.
		 * @param changed the class that has changed
		 */
		public void onChange( final ElementModel changed )
		{
			// no op
		}

		/**
		 * Private helper method used to generate the list definition
		 */
		private void updateListAndMap()
		{
			m_displayToValueMap.clear();
			m_valueToDisplayMap.clear();
			m_displayValuesList.clear();

			final boolean hasDefaultValue = m_parameter.isDefaultValueSet();
			String defaultString = null;

			// Get the default value as a string
			if( hasDefaultValue )
			{
				final String tempString =
				    m_parameter.allowsDisplayValues() ?
				    m_parameter.getDefaultDisplayValue() :
				    m_parameter.getFormattedDefaultValueLocal();

				// An empty default display text falls back to the formatted default. For the
				// current value below only a null display text falls back, so an empty display
				// text is kept.
				defaultString = StringHelpers.isNotNullOrEmpty( tempString )
				                ? tempString
				                : m_parameter.getFormattedDefaultValueLocal();
			}

			String currentString = null;
			final boolean hasCurrentValue = m_parameter.isValueSet();
			// Try to get the current value that is set
			if( hasCurrentValue )
			{
				final String tempString =
				    m_parameter.allowsDisplayValues() ?
				    m_parameter.getCurrentDisplayValue() :
				    m_parameter.getFormattedValueLocal();

				currentString = tempString != null ? tempString
				                : m_parameter.getFormattedValueLocal();
			}

			// These flags record whether any listed entry was marked as the current value or the
			// default. They decide below whether those values must be appended separately. The
			// form "!found ? x : true" is the same as "found || x".
			boolean foundDefault = false;
			boolean foundValue = false;
			String firstDisplayText = null;

			// Special case for handling boolean (check box) values
			if(    m_parameter.getType() == ReportParameter.EType.EBoolean
                && m_parameter.getControlType() == EControlType.ECheckBox
              )
			{
				// Hard Code The True and False values of
				// 0 for False and 1 for True
				m_displayToValueMap.put( "false", "0" );
				// The maps translate between the shown texts "true" and "false" and the stored
				// values "1" and "0".
				m_valueToDisplayMap.put( "0",  "false" );
				m_displayToValueMap.put( "true", "1" );
				m_valueToDisplayMap.put( "1", "true" );

				// Tests if one of the values are the same as either the
				// default value or the current value
				if(  ("1".equals( defaultString ) && hasDefaultValue )
				  || ("1".equals( currentString ) && hasCurrentValue )
				  )
				{
					// The check box list always holds "true" then "false". Either one becomes a
					// SpecialValue when it matches the default or the current value.
					m_displayValuesList.add(
					    new SpecialValue(   "true"
					                      , "1".equals( defaultString ) &&
					                        hasDefaultValue
					                      , "1".equals( currentString ) &&
					                        hasCurrentValue
				                          , m_model.getBook().getGroup()
	                    ));

					foundDefault = "1".equals( defaultString ) &&
					               hasDefaultValue;
					foundValue  ="1".equals( currentString ) && hasCurrentValue;
				}
				else
				{
					m_displayValuesList.add( "true" );
				}

				if(  ("0".equals( defaultString ) && hasDefaultValue )
				  || ("0".equals( currentString ) && hasCurrentValue )
				  )
				{
					m_displayValuesList.add(
					    new SpecialValue(   "false"
					                      , "0".equals( defaultString ) &&
					                        hasDefaultValue
					                      , "0".equals( currentString ) &&
					                        hasCurrentValue
					                      , m_model.getBook().getGroup()
	                    ) );

					foundDefault = !foundDefault? "0".equals( defaultString ) &&
					                              hasDefaultValue: true;
					foundValue = !foundValue ? "0".equals( currentString ) &&
					                           hasCurrentValue: true;
				}
				else
				{
					m_displayValuesList.add( "false" );
				}
			}
			// Otherwise, the parameter is either dynamic or static and has
			// an values in it.
			else if( m_parameter.usesSelectionList() )
			{
				Iterator it;

				int maxLimit = 0;
				boolean hasLimit = false;

				try
				{
					it = m_parameter.getUseDynamicSelList()
					   ? m_parameter.getDynamicSelListIterator()
					   : m_parameter.getStaticSelListIterator();
				}
				catch( Exception e )
				{
					throw new RuntimeException(
					    "Could not get values for parameter: " +
					    m_parameter.getName() );
				}

				// Only a dynamic list has a limit; a limit of zero means that
				// all the values are listed.
				maxLimit =
				    m_parameter.getUseDynamicSelList()
				    ? m_parameter.getDynamicSelListLimit()
				    : 0;

				// A static list always counts as unlimited.
				hasLimit = maxLimit > 0;

				int limit = 0;

				// A limit of zero means no limit. Only entries that the list actually accepts
				// count toward it, so a dynamic list with limit 3 that yields "a", "a", "b", "c"
				// shows "a", "b" and "c".
				while( it.hasNext() && (!hasLimit || limit < maxLimit) )
				{
					final ReportParameter.ValueDisplayText thisItem =
					    (ReportParameter.ValueDisplayText) it.next();
					String displayText = thisItem.getDisplayText();

					if( displayText == null )
					{
						displayText = thisItem.getFormattedValue();
					}

					// currentString may be a display text, so it is compared with the display text
					// of the entry, not with its value.
					boolean isThisValue = hasCurrentValue && displayText.equals( currentString );
					boolean isThisDefault = false;

					// The default checking always is evaluated here between
					// the two conditions where the value is either non-float/
					// date/time/currency or the other
					if( hasDefaultValue )
					{
						// For numeric, date and time types the formatted text of an entry may
						// differ from the default text even when the value is the same. For
						// example, a default of 1.5 and an entry shown as "1.50" are matched as
						// numbers instead. The comparison is an exact double equality.
						if(   m_parameter.getType() != ReportParameter.EType.EDouble
	                       && m_parameter.getType() != ReportParameter.EType.ECurrency
	                       && m_parameter.getType() != ReportParameter.EType.ETime
		                   && m_parameter.getType() != ReportParameter.EType.EDate
		                   && m_parameter.getType() != ReportParameter.EType.ETimeStamp
						  )
						{
							isThisDefault = displayText.equals( defaultString );
						}
						else
						{
			                // Tries to get a proper default value
							try
			                {
				                final double defaultNumber =
				                    m_parameter.getDefaultValueNumber();

								final double realNumber = thisItem.getNumber ();

								isThisDefault = defaultNumber == realNumber;
			                }
			                catch( F1Exception e )
			                {
			                    assert false:
			                        "If the parameter is a float parameter, "
			                      + "at this point, we should always have a valid"
			                      + " number";

			                    isThisDefault = false;
			                }
						}
				    }

					final Object value;

					if( isThisValue || isThisDefault )
					{
						foundDefault = foundDefault
						             ? true
						             : isThisDefault;
						foundValue = foundValue ? true : isThisValue;

						value = new SpecialValue(
						    displayText
						  , isThisDefault
						  , isThisValue
						  , m_model.getBook().getGroup()
	                      );
					}
					else
					{
						value = displayText;
					}

					// The list rejects a duplicate, and a rejected item is not put into either
					// map. In the sorted set a SpecialValue and a plain String with the same text
					// compare equal, so only the first of them is kept.
					if( m_displayValuesList.add( value ) )
					{
						limit++;

						m_displayToValueMap.put( displayText, thisItem.getValue() );
						m_valueToDisplayMap.put( thisItem.getValue(), displayText );

						if( firstDisplayText == null )
						{
						    firstDisplayText = displayText;
						}
					}
				}
			}

			// Tests if we allow the value to be the nulls
			if( m_parameter.getAllowNullValue() )
			{
				// The null entry is added whenever nulls are allowed, even when the parameter has
				// no default.
				final boolean isDefault = null == m_parameter.getFormattedDefaultValueLocal();
				final boolean isValue = hasCurrentValue && m_parameter.getFormattedValueLocal() == null;

				m_displayValuesList.add( new SpecialValue( null
				                                        , isDefault
				                                        , isValue
				                                        , m_model.getBook().getGroup()
                                        ));

				foundDefault = !foundDefault ? isDefault : true;
				foundValue = !foundValue ? isValue : true;
			}

			// A current value that matched no listed entry is appended and mapped to itself. A
			// blank current value is appended only for String parameters. For an Integer parameter
			// a current value of "" is skipped.
			if(   hasCurrentValue
               && !foundValue
			   && currentString != null
               && (m_parameter.getType() == ReportParameter.EType.EString
	                || currentString.length() != 0 )
              )
			{
			    final boolean isDefault = currentString.equals( defaultString ) &&
                                          hasDefaultValue;

				m_displayToValueMap.put( currentString, currentString );
				m_valueToDisplayMap.put( currentString, currentString );

				m_displayValuesList.add(new SpecialValue( currentString
	                                                   , isDefault
	                                                   , true
	                                                   , m_model.getBook().getGroup()
                                       ));
				foundDefault = !foundDefault ? isDefault : true;
			}
			// Otherwise, if the parameter has no value, fall back to the
			// default value or the first listed value
			else if( m_parameter.getValueEx() == null )
			{
				if( hasDefaultValue )
				{
				// setValue writes the fallback to the parameter and notifies the group. Display
				// texts already placed in the maps resolve to their values. The default appended
				// further below is not in the map yet, so a default that is not in the list is
				// stored as its own text.
				setValue( defaultString );
				}
				else if( firstDisplayText != null )
				{
				    setValue( firstDisplayText );
				}
			}

			// The default is appended last, and only if no earlier entry was marked as the
			// default. The same blank rule applies as for the current value.
			if(   hasDefaultValue
               && !foundDefault
               && defaultString != null
               && (m_parameter.getType() == ReportParameter.EType.EString
	                || defaultString.length() != 0 )
              )
			{
				m_displayToValueMap.put( defaultString, defaultString );
				m_valueToDisplayMap.put( defaultString, defaultString );

				m_displayValuesList.add( new SpecialValue( defaultString
	                                                    , true
	                                                    , false
	                                                    , m_model.getBook().getGroup()
                                        ) );
			}
		}
	}

	/**
	 * This class is the model that can represent a full, drawable description
	 * of a group. This is used in the case where the group element has a
	 * ParameterGroup as its object instead of a ReportParameter.
	 */
	private class GroupImpl implements ElementModel
	{
		private final ParameterGroup m_group;
		private final Collection m_members= new ArrayList();

		/**
		 * Constructs a new instance of an impl for a group.
		 */
		GroupImpl( final ParameterGroup group )
		{
			m_group = group;
		}

        public boolean allowsNew()
        {
            return false;
        }

        public ControlType getControlType()
        {
            return null;
        }

        public ValueType getValueType()
        {
            return null;
        }

        public String getDocumentation()
        {
            return null;
        }

        public String getPrompt()
        {
            String displayName = m_group.getDisplayName();

            if( displayName == null )
            {
                return m_group.getName();
            }

            return displayName;
        }

		/**
		 * This method should be called precisely once after constructing an
		 * instance of this class to populate the members;
		 */
		private void addMembers()
		{
			// Must run only once, because each call appends the members again. Member wrappers
			// also enter m_allControlElements through the nested iterator.
			Collections.addAll(
			    m_members
			  , new DisplayModelToElementIterator( m_group.listIterator() )
              );

			Iterator members = getMembers();

			while( members.hasNext() )
			{
				ElementModel member = (ElementModel) members.next();

				// The back-reference lets a member's setValue reach onChange of this group.
				member.setGroup( this );
			}
		}

		public Iterator getMembers()
        {
            return m_members.iterator();
        }

		public String getName()
		{
			return m_group.getName();
		}

		public Object getValue()
		{
			return null;
		}

		public void invalidate()
		{
		}

		public boolean isValid()
		{
			return false;
		}

		public Object[] getValues()
		{
			return null;
		}

		public boolean hasValidValue()
		{
			return false;
		}

		public boolean isCascading()
		{
			return m_group.getCascading();
		}

		public boolean isRequired()
		{
			// A group always reports itself as required and never as valid, and it has no values.
			return true;
		}

		public boolean isHidden()
		{
			return false;
		}

		public void setValue( Object o )
		{
			// no op
		}

		public boolean showValue()
		{
			return true;
		}

		public void clearValue()
		{
		}

		public void setGroup( ElementModel group )
		{
		}

		public ElementModel getGroup()
		{
			return null;
		}

		/**
		 * If the group is cascading, this invalidates every member that
		 * follows the changed member in the group.
		 */
		public void onChange( final ElementModel changed )
		{
			if( isCascading() )
			{
				Iterator members = getMembers();
				boolean invalidateFollowing = false;

				while( members.hasNext() )
				{
					ElementModel model = (ElementModel) members.next();

					if( invalidateFollowing )
					{
						model.invalidate();
					}
					else
					{
						// Members are matched by identity. Only members after the changed one are
						// invalidated, and if the changed element is not a member nothing is
						// invalidated.
						invalidateFollowing =  changed == model;
					}
				}
			}
		}

	}

	/**
	 * This class represents the implementation of an Iterator that takes
	 * in an input iterator which should only return either an instance of
	 * com.f1j.ss.report.ReportParameter or com.f1j.ss.report.ParameterGroup.
	 * It will return an instance of GroupImpl or ControlImpl depending on
	 * what the supplied object was.  This is used for constructing an entire
	 * hierarchy of one given group.
	 */
	private class DisplayModelToElementIterator implements Iterator
	{
		private final Iterator m_displayModel;
		private Object m_next = null;

		/**
		 * Constructs a new iterator.
		 * @param iterator the display model iterator to wrap
		 */
		DisplayModelToElementIterator( final Iterator iterator )
		{
			m_displayModel = iterator;
			// Caching ahead means the first wrapper is built during construction, before any call
			// to next.
			cacheNext();
		}

		/**
		 * see java.util.Iterator.remove
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * see java.util.Iterator.hasNext
		 */
		public boolean hasNext()
		{
			return m_next != null;
		}

		/**
		 * see java.util.Iterator.next
		 */
		public Object next()
		{
			Object next = m_next;

			cacheNext();

			return next;
		}

		private void cacheNext()
		{
			m_next = null;

			Object next = null;

			boolean done = false;

			// Null entries from the display model are skipped, so hasNext can rely on a non-null
			// m_next.
			while( !done && next == null )
			{
				if( m_displayModel.hasNext() )
				{
					next = m_displayModel.next();
				}
				else
				{
					done = true;
					next = null;
				}
			}

			if( next != null )
			{
				if( next instanceof ReportParameter )
				{
					m_next = new RunReportDialogModel.ControlImpl( (ReportParameter) next );
					// Every wrapper this iterator builds is appended here, including those built
					// for group members. Each fresh iteration builds new wrappers for the same
					// parameters, so save, cleanUp and getErrors act on every wrapper ever
					// iterated.
					m_allControlElements.add( m_next );
				}
				else if( next instanceof ParameterGroup )
				{
					GroupImpl group = new GroupImpl( (ParameterGroup) next );
					// Members are built as soon as the group is reached, before the group is
					// returned.
					group.addMembers();
					m_next = group;
				}
				else
				{
					throw new IllegalStateException(   "Unknown type in "
												     + "parameter display model: "
												     + next.getClass() );
				}
			}
		}
	}

	/**
	 * This class is used in order to inform the user of all of the error msgs
	 * currently held in the members of a list.
	 */
	private class ErrorsIterator implements Iterator
	{
		/**
		 * The next instance to consider returning
		 */
		String m_next = null;

		/**
		 * the iterator instance whose next calls are delegated to
		 */
		private final Iterator m_wrapped;

		ErrorsIterator( final Iterator wrapped )
		{
			m_wrapped = wrapped;
			queueNext();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		public boolean hasNext()
		{
			return m_next != null;
		}

		public Object next()
		{
			String next = m_next;
			queueNext();
			return next;
		}

		/**
		 * Tests for the existence of a next instance from wrapping next
		 */
		private void queueNext()
		{
			m_next = null;

			while( m_next == null && m_wrapped.hasNext() )
			{
				// The cast holds because m_allControlElements only ever receives ControlImpl
				// instances. Groups are never added to it.
				final ControlImpl impl = (ControlImpl) m_wrapped.next();

				if( !impl.hasValidValue() )
				{
					// Calling hasValidValue also sets the reason that is read here. Entries have
					// the form "prompt: reason".
					m_next = impl.getPrompt() + ": " + impl.getInvalidReason();
				}
			}
		}

	}

	/**
	 * Instances of this class are here to do comparisons using the traditional
	 * string evaluations of equality.
	 */
	private class StringComparator implements Comparator
	{

		/**
		 * @param o1 this object will be passed to the to string message
		 * @param o2 this object will be passed to its to string message
		 * @return the comparison of the string forms of o1 and o2
		 */
		public int compare( final Object o1, final Object o2 )
		{
			// Values are ordered by their string forms. A SpecialValue compares by its value text,
			// or by the null text when it has no value.
			return o1.toString().compareTo( o2.toString() );
		}

	}

}
