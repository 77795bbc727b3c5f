/*
 * Holds the design attributes of one Oda 1.x parameter, such as name, mode, types, prompts, static
 * values and sub parameters. A caller fills a Builder through its setters and then calls
 * buildOdaParameterData, which hands the builder to the private constructor to copy every field
 * into final fields. Getters return the stored values, with a null control type read back as TEXT
 * and null static value or sub parameter lists read back as empty lists.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.design.InputParameter;
import com.obvivio.util.DataType;
import com.obvivio.util.NameValue;
import com.obvivio.util.NativeDataType;
import com.obvivio.util.UnmodifiableList;
import com.obvivio.util.UnmodifiableNameValue;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances are only made through Builder.buildOdaParameterData because the constructor is
 * private, and every field is fixed at that point.
 */
public class Oda1ParamImpl implements Oda1Param
{
	/**
	 * Mutable collector of parameter attributes; name and mode are fixed at construction, and
	 * everything else keeps its default until a setter runs. One builder can produce several
	 * instances, each taking the builder's field values at the time of the build call.
	 */
	public static class Builder
	{
		/**
		 * m_type and m_typeName are only set together by setType; if setType is never called both
		 * stay null.
		 */
		private DataType m_type;
		private String m_typeName;
		private final String m_name;
		/**
		 * Defaults to NO_NULLS; setNullable can only pick NULLABLE or NO_NULLS, never UNKNOWN.
		 */
		private Nullable m_nullable = Nullable.NO_NULLS;
		private final Mode m_mode;
		private String m_odaAdhocQueryColumnName;
		private String m_odaDynamicValueListDataSet;
		private String m_odaDynamicValueListSql;
		/**
		 * Defaults to STRING, and setOdaAdhocQueryColumnType keeps it non-null.
		 */
		private DataType m_odaAdhocQueryColumnType = DataType.STRING;
		private boolean m_isRequired;
		private String m_displayName;
		private String m_description;
		private String m_group;
		private boolean m_password;
		private boolean m_hidden;
		private String m_defaultValue;
		private boolean m_isDynamicValueList;
		/**
		 * Stays null until setStaticValues gets a non-null list; getSelectList turns null into an
		 * empty list.
		 */
		private UnmodifiableList<UnmodifiableNameValue> m_staticValues;
		/**
		 * Defaults to TEXT, but setControlType can store null; getControlType then falls back to
		 * TEXT as well.
		 */
		private InputParameter.ControlType m_controlType = InputParameter.ControlType.TEXT;
		/**
		 * Created by the first addSubParameter call, so null means no sub parameters were added.
		 */
		private List<Oda1Param> m_subParameters;
		private NativeDataType m_nativeDataType;

		/**
		 * Construct a Builder
		 *
		 * @param p_name name of parameter
		 * @param p_mode mode of parameter
		 */
		public Builder(String p_name, Mode p_mode)
		{
			m_name = p_name;
			m_mode = p_mode;
		}

		public void setDynamicValueList(boolean p_val)
		{
			this.m_isDynamicValueList = p_val;
		}

		public void setOdaDynamicValueListDataSet(String p_dataSet)
		{
			this.m_odaDynamicValueListDataSet = p_dataSet;
		}

		public void setRequired(boolean p_val)
		{
			this.m_isRequired = p_val;
		}

		public void setNullable(boolean p_val)
		{
			// True gives NULLABLE and false gives NO_NULLS.
			this.m_nullable = p_val ? Nullable.NULLABLE : Nullable.NO_NULLS;
		}

		public void setOdaAdhocQueryColumnName(String p_name)
		{
			this.m_odaAdhocQueryColumnName = StringHelpers.toNullIfPossible(p_name);
		}

		public void setOdaAdhocQueryColumnType(DataType p_type)
		{
			// A null type falls back to STRING, the same default the field starts with.
			this.m_odaAdhocQueryColumnType = p_type == null ? DataType.STRING : p_type;
		}

		public void setOdaDynamicValueListSQL(String p_sql)
		{
			this.m_odaDynamicValueListSql = StringHelpers.toNullIfPossible(p_sql);
		}

		/**
		 * @param p_val type of parameter
		 */
		public void setType(DataType p_val)
		{
			this.m_type = p_val;
			// The type name is derived from the DataType here, so p_val must not be null or
			// getOda1Type throws NullPointerException.
			this.m_typeName = p_val.getOda1Type();
		}

		/**
		 * @param p_val display name of parameter
		 */
		public void setDisplayName(String p_val)
		{
			this.m_displayName = p_val;
		}

		/**
		 * @param p_val text prompt for parameter
		 */
		public void setDescription(String p_val)
		{
			this.m_description = p_val;
		}

		/**
		 * @param p_val parameter grouping
		 */
		public void setGroup(String p_val)
		{
			this.m_group = p_val;
		}

		/**
		 * @param p_val true if parameter should be masked
		 */
		public void setPassword(boolean p_val)
		{
			this.m_password = p_val;
		}

		/**
		 * @param p_val true if parameter is hidden
		 */
		public void setHidden(boolean p_val)
		{
			this.m_hidden = p_val;
		}

		/**
		 * @param p_val default parameter value
		 */
		public void setDefaultValue(String p_val)
		{
			this.m_defaultValue = p_val;
		}

		/**
		 * @param p_selectList list of static name value pairs
		 */
		public void setStaticValues(List<? extends NameValue> p_selectList)
		{
			// A null list is ignored and leaves any earlier static values in place rather than
			// clearing them.
			if(p_selectList != null)
			{
				// Each pair is copied into a new UnmodifiableNameValue, so later changes to the
				// caller's list do not reach this builder.
				List<UnmodifiableNameValue> copy = new ArrayList<UnmodifiableNameValue>(p_selectList.size());
				for(NameValue pair : p_selectList)
				{
					copy.add(new UnmodifiableNameValue(pair.getName(), pair.getValue()));
				}
				// Assigning a fresh list, rather than changing the old one, means an instance
				// built earlier keeps the static values it was built with.
				m_staticValues = new UnmodifiableList<UnmodifiableNameValue>(copy);
			}
		}

		/**
		 * @param p_controlType describes how this parameter should be edited when it is first
		 * displayed in the Parameters dialog (e.g. text box, combo box, etc.)
		 */
		public void setControlType(InputParameter.ControlType p_controlType)
		{
			this.m_controlType = p_controlType;
		}

		/**
		 * Add a sub parameter
		 *
		 * @param p_subParam a sub parameter
		 */
		public void addSubParameter(Oda1Param p_subParam)
		{
			if(m_subParameters == null)
			{
				m_subParameters = new ArrayList<Oda1Param>();
			}
			// Sub parameters keep insertion order; duplicates and nulls are added as given.
			m_subParameters.add(p_subParam);
		}

		/**
		 * Set native data type
		 *
		 * @param p_dataType native data type
		 */
		public void setNativeDataType(NativeDataType p_dataType)
		{
			this.m_nativeDataType = p_dataType;
		}

		public Oda1ParamImpl buildOdaParameterData()
		{
			return new Oda1ParamImpl(this);
		}
	}

	private final DataType m_type;
	private final String m_typeName;
	private final String m_name;
	private final Nullable m_nullable;
	private final Mode m_mode;
	private final String m_odaAdhocQueryColumnName;
	private final DataType m_odaAdhocQueryColumnType;
	private final boolean m_required;
	private final String m_displayName;
	private final String m_description;
	private final String m_group;
	private final boolean m_password;
	private final boolean m_hidden;
	private final String m_defaultValue;
	private final String m_odaDynamicValueListDataSet;
	private final String m_odaDynamicValueListSql;
	private final boolean m_isDynamicValueList;
	private final UnmodifiableList<UnmodifiableNameValue> m_staticValues;
	private final InputParameter.ControlType m_controlType;
	private final UnmodifiableList<Oda1Param> m_subParameters;
	private final NativeDataType m_nativeDataType;

	private Oda1ParamImpl(Builder p_builder)
	{
		this.m_name = p_builder.m_name;
		this.m_type = p_builder.m_type;
		this.m_typeName = p_builder.m_typeName;
		this.m_nullable = p_builder.m_nullable;
		this.m_mode = p_builder.m_mode;
		this.m_odaAdhocQueryColumnName = p_builder.m_odaAdhocQueryColumnName;
		this.m_odaDynamicValueListSql = p_builder.m_odaDynamicValueListSql;
		this.m_odaAdhocQueryColumnType = p_builder.m_odaAdhocQueryColumnType;
		this.m_required = p_builder.m_isRequired;
		this.m_displayName = p_builder.m_displayName;
		this.m_description = p_builder.m_description;
		this.m_group = p_builder.m_group;
		this.m_password = p_builder.m_password;
		this.m_hidden = p_builder.m_hidden;
		this.m_defaultValue = p_builder.m_defaultValue;
		this.m_isDynamicValueList = p_builder.m_isDynamicValueList;
		this.m_odaDynamicValueListDataSet = p_builder.m_odaDynamicValueListDataSet;
		this.m_staticValues = p_builder.m_staticValues;
		this.m_controlType = p_builder.m_controlType;
		// A null builder list stays null here; getSubParameterCount and getSubParameters treat
		// null as zero and as an empty list.
		this.m_subParameters = p_builder.m_subParameters != null ? new UnmodifiableList<Oda1Param>(p_builder.m_subParameters) : null;
		this.m_nativeDataType = p_builder.m_nativeDataType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return m_name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAdhocQueryColumnName()
	{
		return m_odaAdhocQueryColumnName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataType getAdhocQueryColumnType()
	{
		return m_odaAdhocQueryColumnType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDynamicValueDataSet()
	{
		return this.m_odaDynamicValueListDataSet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDynamicValueListSQL()
	{
		return m_odaDynamicValueListSql;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Mode getMode()
	{
		return m_mode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Nullable getNullable()
	{
		return m_nullable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataType getDataType()
	{
		return m_type;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTypeName()
	{
		return m_typeName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRequired()
	{
		return m_required;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayName()
	{
		return m_displayName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getGroup()
	{
		return m_group;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPassword()
	{
		return m_password;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isHidden()
	{
		return m_hidden;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputParameter.ControlType getControlType()
	{
		// A null control type, possible through setControlType(null), reads back as TEXT.
		return m_controlType != null ? m_controlType : InputParameter.ControlType.TEXT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<NameValue> getSelectList()
	{
		// Returns a new ArrayList on each call, so callers may change the result without touching
		// the stored values; with no static values set it is empty, never null.
		return m_staticValues != null ? new ArrayList<NameValue>(m_staticValues) : new ArrayList<NameValue>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSubParameterCount()
	{
		// Example: after three addSubParameter calls on the builder this is 3; with none it is 0.
		return m_subParameters != null ? m_subParameters.size() : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Oda1Param> getSubParameters()
	{
		// Returns a new ArrayList each time, empty when no sub parameters were added, keeping the
		// never-null rule of the interface.
		return m_subParameters != null ? new ArrayList<Oda1Param>(m_subParameters) : new ArrayList<Oda1Param>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDynamicValueListEnabled()
	{
		return m_isDynamicValueList;
	}

	@Override
	public NativeDataType getNativeDataType()
	{
		return m_nativeDataType;
	}
}
