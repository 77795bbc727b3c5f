package com.obvivio.data.design;

import com.obvivio.util.DataType;
import com.obvivio.util.NameValue;
import com.obvivio.util.NameValuePair;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InputParameter extends OdaNamedObject
{
	/**
	 * Type-safe set of control kinds. Each constant registers itself under its lower-cased value,
	 * so get() matches names in any case.
	 */
	public static final class ControlType
	{
		/**
		 * This map must stay declared above the constants. Static fields initialize in text order,
		 * and each constructor puts itself into this map, so moving the constants higher would
		 * throw NullPointerException.
		 */
		private static final Hashtable m_name2enumobj = new Hashtable();
		private final String m_value;
		private ControlType( String value )
		{
			m_value = value;
			m_name2enumobj.put( m_value.toLowerCase(), this );
		}
		public String getValue()
		{
			return m_value;
		}
		/**
		 * Returns null for a name that matches no constant. The value must not be null.
		 */
		public static ControlType get( String value )
		{
			return (ControlType) m_name2enumobj.get( value.toLowerCase() );
		}
		public static final ControlType RADIO_BUTTON	= new ControlType( "ControlRadioButton" );
		public static final ControlType LIST			= new ControlType( "ControlList" );
		public static final ControlType EDITABLE_LIST	= new ControlType( "ControlListAllowNew" );
		public static final ControlType CHECKBOX		= new ControlType( "ControlCheckBox" );
		public static final ControlType TEXT			= new ControlType( "ControlTextBox" );
	}
	private String m_group;
	private DataType m_dataType;
	private boolean m_required;
	private boolean m_pwd;
	private boolean m_hidden;
	private List<NameValuePair> m_selectList;
	private ControlType m_ctlType;
	private String m_defaultValue;
	private DynamicCondition m_dynamicCondition;
	private DynamicValueList m_dynamicValueList;
	/**
	 * Picks the XML element names (field or parameter) and whether a group is read. It is fixed
	 * for the object's life.
	 */
	private final boolean m_field;	
	/**
	 * Holds nested InputParameter fields. fromXml fills it only for table or struct types.
	 */
	private List m_recordDefinition = new LinkedList();
	
	/**
	 * Constructs an InputParameter instance that represents a parameter item;
	 * otherwise, a field instance if field is true.
	 * To set the data type of this instance, use setType().
	 */
	public InputParameter( boolean field )
	{
		m_field = field; 
	}
	
	/**
	 * XML instantiating constructor; the instance is always read as a parameter.
	 */
	public InputParameter( Element xml )
	{
		this( xml, false );
	}
	
	/**
	 * XML instantiating constructor. 
	 */
	private InputParameter( Element xml, boolean isField )
	{
		m_field = isField;
		fromXml( xml );
	}
	
	public void fromXml( Element xml )
	{
		// Runs first so that reading into the same object again replaces nested fields rather than
		// appending to them. The dynamic condition and value list are not reset by clear(), but
		// they are always reassigned at the end.
		clear();
		super.fromXml( xml );
		XPathEvaluator xpe = new XPathEvaluator( xml );
		// Fields never carry a group; only parameters read one.
		m_group = m_field ? null : xpe.evalStringElementValueExpr( "Group" );
		m_dataType = DataType.getDataTypeFromOda1Element( xpe.evalStringExpr( "DataType" ) );
		m_required = xpe.evalBooleanExpr( "IsRequired" );
		m_pwd = xpe.evalBooleanExpr( "IsPassword" );
		m_hidden = xpe.evalBooleanExpr( "IsHidden" );
		m_selectList = xpe.evalNameValuePairs( "SelectNameValueList" );
		// Parameters read "ControlType" and fields read "FieldControlType". An unrecognized value
		// leaves the control type null.
		m_ctlType = ControlType.get( xpe.evalStringExpr( getControlTypeElementName() ) );
		m_defaultValue = xpe.evalStringElementValueExpr( "DefaultValue" );
		if ( m_dataType.isTable() || m_dataType.isStruct() )
		{
			for ( Iterator i = xpe.evalNodeIterator( "RecordDefinition/InputFieldDefinition" ); i.hasNext(); )
			{
				// Nested entries are built as fields, so they read and write the field element
				// names recursively.
				m_recordDefinition.add( new InputParameter( (Element) i.next(), true ) );
			}
		}
		
		// dynamic condition
		Element elm = xpe.evalElementExpr( "DynamicCondition" );
		m_dynamicCondition = elm == null ? null : new DynamicCondition( elm );
		
		// dynamic value list
		elm = xpe.evalElementExpr( "DynamicValueList" );
		m_dynamicValueList = elm == null ? null : new DynamicValueList( elm );		
	}

	/**
	 * Builds one root element, InputParameterDefinition or InputFieldDefinition, under a fragment.
	 * Optional parts are written only when set.
	 */
	public DocumentFragment toXml( org.w3c.dom.Document pubdoc )
	{
		Document doc = new Document( pubdoc );
		DocumentFragment retval = doc.createDocumentFragment();
		Element root = doc.createElement( getRootElementName() );
		retval.appendChild(root);
		root.appendChild( super.toXml( doc ) );
		// A null or empty group is left out entirely.
		if ( m_group != null && m_group.length() > 0 )
		{
			root.appendChild( doc.createElement( "Group", m_group ) );
		}
		// Uses getDataType(), so an unset type is written as STRING.
		root.appendChild( doc.createElement( "DataType", getDataType().getOda1Type() ) );

		// optional default value
		if ( m_defaultValue != null )
		{
			root.appendChild( doc.createElement( "DefaultValue", m_defaultValue ) );
		}

		// required
		root.appendChild( doc.createElement( "IsRequired", isRequired() ) );

		// password
		root.appendChild( doc.createElement( "IsPassword", isPassword() ) );

		// hidden
		root.appendChild( doc.createElement( "IsHidden", isHidden() ) );

		// select list
		if ( m_selectList != null && m_selectList.size() > 0 )
		{
			root.appendChild( doc.createElement( "SelectNameValueList", m_selectList ) );
		}

		ControlType ct = getControlType();
		// control type
		if ( ct != null )
		{
			root.appendChild( doc.createElement( getControlTypeElementName(), ct.getValue() ) );
		}
		// RecordDefinition is written for every table or struct type, even with no fields.
		if ( getDataType().isTable() || getDataType().isStruct() )
		{
			Element elmRecord = doc.createElement( "RecordDefinition" );
			root.appendChild( elmRecord );
			for ( Iterator i = getFieldIterator(); i.hasNext(); )
			{
				// fromXml reads nested entries only from RecordDefinition/InputFieldDefinition.
				// Fields added with addField should therefore be created with field set to true to
				// read back.
				elmRecord.appendChild( ( (InputParameter) i.next() ).toXml( pubdoc ) );
			}
		}
		// dynamic condition
		if ( m_dynamicCondition != null )
		{
			root.appendChild( m_dynamicCondition.toXml( doc ) );				
		}
		// dynamic value list
		if ( m_dynamicValueList != null )
		{
			root.appendChild( m_dynamicValueList.toXml( doc ) );
		}
		return retval;
	}

	public String getGroup()
	{
		return m_group;
	}

	/**
	 * Returns the data type of this object, or STRING if none is set.
	 */
	public DataType getDataType()
	{
		return m_dataType != null ? m_dataType : DataType.STRING;
	}
	
	/**
	 * A parameter is adhoc exactly when it has a dynamic condition.
	 */
	public boolean isAdhocParameter()
	{
		return m_dynamicCondition != null;
	}

	/**
	 * Returns the adhoc column identifier if this input parameter is an adhoc parameter; 
	 * otherwise, a null. 
	 */
	public String getAdhocQueryColumnName()
	{
		return isAdhocParameter() ? m_dynamicCondition.getIdentifier() : null;
	}

	/**
	 * Returns the column type as a native type code if this input parameter is an adhoc parameter; otherwise, a null.
	 */
	public Integer getAdhocQueryColumnType()
	{
		return isAdhocParameter() ? m_dynamicCondition.getIdentifierNativeTypeCode() : null;
	}

	public boolean isDynamicValueList()
	{
		return m_dynamicValueList != null;
	}
	
	public boolean isDynamicValueListEnabled()
	{
		// False when there is no dynamic value list.
		return isDynamicValueList() ? m_dynamicValueList.m_bEnabled : false;
	}
	
	public String getDynamicValueListQueryText()
	{
		return isDynamicValueList() ? m_dynamicValueList.m_strSQL : null;
	}
	
	public boolean isRequired()
	{
		return m_required;
	}

	public boolean isPassword()
	{
		return m_pwd;
	}

	public boolean isHidden()
	{
		return m_hidden;
	}

	public List<NameValuePair> getSelectList()
	{
		// Returns a shallow copy, so changes to the returned list do not reach this object.
		// Returns null when there is no list.
		return m_selectList != null ? new ArrayList<NameValuePair>( m_selectList ) : null;
	}

	public ControlType getControlType()
	{
		return m_ctlType;
	}

	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	/**
	 * Iterates the live field list; removing through it removes the field from this object.
	 */
	public Iterator getFieldIterator()
	{
		return m_recordDefinition.iterator();
	}

	public int getFieldCount()
	{
		return m_recordDefinition.size();
	}

	private String getControlTypeElementName()
	{
		// Gives "FieldControlType" for a field and "ControlType" for a parameter.
		return (m_field ? "Field" : "") + "ControlType";
	}

	private String getRootElementName()
	{
		// Gives "InputFieldDefinition" for a field and "InputParameterDefinition" for a parameter.
		return "Input" + (m_field ? "Field" : "Parameter") + "Definition";
	}
	
	private void clear()
	{
		m_group = null;
		m_dataType = null;
		m_required = false;
		m_pwd = false;
		m_hidden = false;
		m_selectList = null;
		m_ctlType = null;
		m_defaultValue = null;
		m_recordDefinition.clear();
	}
	
	/**
	 * Sets the data type of this instance.
	 * 
	 * @param type
	 */
	public void setType( DataType type )
	{
		m_dataType = type;
	}
	
	/**
	 * Adds a field into the fields list of this parameter.
	 */
	public void addField( InputParameter field )
	{
		m_recordDefinition.add( field );
	}
	
	/**
	 * Returns a copy with its own field list, which holds copies of this object's fields.
	 */
	public Object clone()
	{
		InputParameter copy = (InputParameter) super.clone();
		copy.m_recordDefinition = new LinkedList();
		for ( Iterator i = getFieldIterator(); i.hasNext(); )
			copy.m_recordDefinition.add( ( (InputParameter) i.next() ).clone() );
		return copy;
	}

	/**
	 * Sets the group of this instance to the specified value.
	 * 
	 * @param group name of the group.
	 */
	public void setGroup( String group )
	{
		m_group = group;
	}

	/**
	 * Sets the required option value of this instance.  
	 * 
	 * @param required true if value is required
	 */
	public void setRequired( boolean required )
	{
		m_required = required;
	}
	
	/**
	 * Sets the password option value of this instance.
	 * 
	 * @param pwd true if value is password.
	 */
	public void setPassword( boolean pwd )
	{
		m_pwd = pwd;
	}
	
	/**
	 * Sets the hidden option value of this instance.
	 * 
	 * @param hidden true if value is hidden.
	 */
	public void setHidden( boolean hidden )
	{
		m_hidden = hidden;
	}
	
	/**
	 * Sets the default value of this instance.
	 * 
	 * @param dv default value of this instance.
	 */
	public void setDefaultValue( String dv )
	{
		m_defaultValue = dv;
	}

	/**
	 * Sets the pairs of name and value.
	 * @param list of NameValue pairs
	 *        if list is null or empty, no select list
	 */
	public void setSelectList( List<NameValue> list )
	{
		// A null or empty list both store null, so toXml then writes no SelectNameValueList.
		if ( list != null && list.size() > 0 )
		{
			m_selectList = new ArrayList<NameValuePair>();
			for ( NameValue nv : list )
			{
				m_selectList.add( new NameValuePair( nv.getName(), nv.getValue() ) );
			}
		}
		else
		{
			m_selectList = null;
		}
	}
	
	/**
	 * Sets the type of control.
	 */
	public void setControlType( ControlType selectedControlType )
	{
		m_ctlType = selectedControlType;
	}
	
	/**
	 * @param enabled whether the dynamic value list is enabled
	 * @param queryText SQL query text; null removes the dynamic value list
	 */
	public void setDynamicValueList( boolean enabled, String queryText )
	{
		// Blank query text is kept as given here. Only the XML constructor turns blank text into
		// no query.
		m_dynamicValueList = queryText == null ? null : new DynamicValueList( enabled, queryText );
	}
	
	/**
	 * @param identifier column identifier; null removes the adhoc column
	 * @param nativeTypeCode native type code of the column
	 */
	public void setAdhocQueryColumn( String identifier, Integer nativeTypeCode )
	{
		m_dynamicCondition = identifier == null ? null : new DynamicCondition( identifier, nativeTypeCode );
	}

	
	/**
	 * Column identifier and native type code of an adhoc parameter.
	 */
	public static class DynamicCondition
	{
		private final String m_identifier;
		private final Integer m_nativeTypeCode;
		
		public DynamicCondition( String identifier, Integer nativeTypeCode )
		{
			m_identifier = identifier;
			m_nativeTypeCode = nativeTypeCode;
		}
		
		private DynamicCondition( Element xml )
		{
			XPathEvaluator xpe = new XPathEvaluator( xml );
			m_identifier = xpe.evalStringExpr( "Identifier" );
			// Text that is not a number makes Integer.valueOf throw NumberFormatException, which
			// is not caught here or in fromXml.
			m_nativeTypeCode = Integer.valueOf( xpe.evalStringElementValueExpr( "IdentifierNativeTypeCode" ) );
		}
		
		private DocumentFragment toXml( org.w3c.dom.Document pubdoc )
		{
			final DocumentFragment retval = pubdoc.createDocumentFragment();
			final Node root = pubdoc.createElement( "DynamicCondition" );
			retval.appendChild( root );
			final Node elmId = pubdoc.createElement( "Identifier" );
			elmId.appendChild( pubdoc.createTextNode( getIdentifier() ) );
			root.appendChild( elmId );
			final Node elmType = pubdoc.createElement( "IdentifierNativeTypeCode" );
			root.appendChild( elmType );
			elmType.appendChild( pubdoc.createTextNode( getIdentifierNativeTypeCode().toString() ) );
			return retval;
		}
		
		private String getIdentifier()
		{
			return m_identifier;
		}
		
		private Integer getIdentifierNativeTypeCode()
		{
			return m_nativeTypeCode;
		}		
	}
	
	private static class DynamicValueList
	{
		private final boolean m_bEnabled;
		private final String m_strSQL;
		
		private DynamicValueList( boolean bEnabled, String strSQL )
		{
			m_bEnabled = bEnabled;
			m_strSQL = strSQL;
		}

		private DynamicValueList( Element elm )
		{
			final XPathEvaluator xpe = new XPathEvaluator( elm );
			boolean bEnabled = xpe.evalBooleanExpr( "IsEnabled" );
			String strSQL = xpe.evalStringExpr( "QueryText" );
			// blank query text counts as no query; a list without a query is disabled
			if ( strSQL != null && strSQL.trim().length() < 1 )
			{
				strSQL = null;
			}
			// For example, "   " becomes null, and the list is then stored as disabled whatever
			// IsEnabled said.
			if ( strSQL == null )
				bEnabled = false;
			m_bEnabled = bEnabled;
			m_strSQL = strSQL;
		}

		
		private DocumentFragment toXml( org.w3c.dom.Document document )
		{
			final DocumentFragment frag = document.createDocumentFragment();
			final Element root = document.createElement( "DynamicValueList" );
			frag.appendChild( root );
			Element elm = document.createElement( "IsEnabled" );
			elm.appendChild( document.createTextNode( m_bEnabled ? "true" : "false" ) );
			root.appendChild( elm );
			elm = document.createElement( "QueryText" );
			root.appendChild( elm );
			// A null query is written as empty text. The XML constructor reads that back as null,
			// so it stays disabled.
			elm.appendChild( document.createTextNode( m_strSQL == null ? "" : m_strSQL));
			return frag;
		}						
	}
}
