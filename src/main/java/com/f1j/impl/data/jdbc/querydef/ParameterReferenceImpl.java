/*
 * Holds the description of one stored-procedure parameter (JDBC type, type name, precision, scale,
 * remarks, nullability, direction) and how it is bound: a literal value or an external parameter
 * for inputs, and a defined name for outputs. Two inner views, API and RW, forward to the same
 * outer instance, and fromAPI/fromRW cast a view back to that instance. Copying follows
 * CopyableImpl: newInstance copies the final fields through the protected constructor, then copy
 * fills in the mutable state. kill marks the reference dead so that inQueryDef answers false.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.jdbc.querydef.ParameterReference;
import com.f1j.data.jdbc.querydef.ProcedureReference;
import com.f1j.data.source.JDBC;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.Helpers;
import com.f1j.util.StringHelpers;

/**
 * Default implementation of {@link ParameterReference}.
 */
final class ParameterReferenceImpl extends CopyableImpl<ParameterReferenceImpl>
{
  // ======================================================================
  // Fields

  private boolean                m_dead         = false;

  /**
   * Each view is created once per instance, so getAPI and getRW always return the same object for
   * a given parameter.
   */
  private final API              m_api          = new API();
  private final RW               m_rw           = new RW();

  /**
   * These four values are fixed at construction, and the copy constructor carries them over
   * because copy() cannot assign final fields.
   */
  private final String           m_originalName;
  private final boolean          m_isResultSet;
  private final boolean          m_isReturn;
  private final int              m_index;

  /**
   * Set by setName from the display name, not taken as given; see setName and getDisplayName.
   */
  private String                 m_name;
  private short                  m_type;
  private int                    m_sqlType;
  private String                 m_typeName;
  private int                    m_precision;
  private int                    m_scale;
  private String                 m_remarks;
  private short                  m_nullable;
  private boolean                m_isOutput;
  private boolean                m_isInput;
  private String                 m_literalValue;
  private String                 m_externalParameterName;
  private String                 m_definedName;

  /**
   * Links to other objects of the query definition, which copy() and equals() resolve through the
   * CopyInfo rather than copying directly.
   */
  private ProcedureReferenceImpl m_procedure;
  private ExternalParameterImpl  m_externalParameter;
  private JDBC                   m_dataSource;
  private JDBCQueryDefImpl       m_queryDef;

  // ======================================================================
  // Construction

  static ParameterReferenceImpl fromAPI(ParameterReference api) throws ClassCastException
  {
    // Works only for views made by this class: any other ParameterReference implementation fails
    // the cast with ClassCastException. A null argument returns null.
    return api == null ? null : ((API) api).getImpl();
  }

  static ParameterReferenceImpl fromRW(RWParameterReference rw) throws ClassCastException
  {
    // Same contract as fromAPI, for the read-write view.
    return rw == null ? null : ((RW) rw).getImpl();
  }

  /**
   * dataSource must not be null, because its name is read to build the normalized parameter name.
   */
  public ParameterReferenceImpl(JDBCQueryDefImpl queryDef, String originalName, ProcedureReferenceImpl procedure, short type, int sqlType,
      String sqlTypeName, int sqlPrecision, int sqlScale, String sqlRemarks, short nullable, boolean isOutput, boolean isInput, boolean isResultSet,
      boolean isReturn, int index, JDBC dataSource, String nameWanted)
  {
    this.m_queryDef = queryDef;
    this.m_originalName = originalName;
    this.m_procedure = procedure;
    this.m_type = type;
    this.m_sqlType = sqlType;
    this.m_typeName = sqlTypeName;
    this.m_precision = sqlPrecision;
    this.m_scale = sqlScale;
    this.m_remarks = sqlRemarks;
    this.m_nullable = nullable;
    this.m_isOutput = isOutput;
    this.m_isInput = isInput;
    this.m_isResultSet = isResultSet;
    this.m_isReturn = isReturn;
    this.m_index = index;
    this.m_dataSource = dataSource;
    // Must run after the fields above are assigned, since getDisplayName reads m_originalName,
    // m_type and m_index.
    this.setName(dataSource.getName(), nameWanted);
  }

  // ======================================================================
  // CopyableImpl Overrides

  protected ParameterReferenceImpl(ParameterReferenceImpl src, CopyInfo info)
  {
    // Only the final fields are set here; the mutable fields stay at their defaults until copy()
    // runs on the new instance.
    super(src, info);
    m_originalName = src.m_originalName;
    m_isResultSet = src.m_isResultSet;
    m_isReturn = src.m_isReturn;
    m_index = src.m_index;
  }

  @Override
  public ParameterReferenceImpl newInstance(CopyInfo info)
  {
    return new ParameterReferenceImpl(this, info);
  }

  @Override
  public void copy(ParameterReferenceImpl src, CopyInfo info)
  {
    // Plain values are copied before super.copy; object links are copied after it.
    m_name = src.m_name;
    m_type = src.m_type;
    m_sqlType = src.m_sqlType;
    m_typeName = src.m_typeName;
    m_precision = src.m_precision;
    m_scale = src.m_scale;
    m_remarks = src.m_remarks;
    m_nullable = src.m_nullable;
    m_isOutput = src.m_isOutput;
    m_isInput = src.m_isInput;
    m_literalValue = src.m_literalValue;
    m_externalParameterName = src.m_externalParameterName;
    m_definedName = src.m_definedName;

    super.copy(src, info);

    // Each link is resolved through Helpers.getDstCopy with the same CopyInfo, which is also how
    // equals() checks links.
    m_procedure = Helpers.getDstCopy(src.m_procedure, info);
    m_externalParameter = Helpers.getDstCopy(src.m_externalParameter, info);
    m_dataSource = Helpers.getDstCopy(src.m_dataSource, info);
    m_queryDef = Helpers.getDstCopy(src.m_queryDef, info);
  }

  @Override
  public boolean equals(ParameterReferenceImpl rhs, CopyInfo info)
  {
    // Without a CopyInfo there is no mapping to compare through, so only the same object counts as
    // equal.
    if (null == info)
    {
      return this == rhs;
    }

    // Value fields are compared with null-aware equals. For the four links, this side's link is
    // resolved through getDstCopy and compared by identity with rhs's link. A copy is therefore
    // equal to its source only when its links are the mapped objects.
    return null != rhs

        && (m_originalName == null ? rhs.m_originalName == null : m_originalName.equals(rhs.m_originalName))
        && (m_isResultSet == rhs.m_isResultSet) && (m_isReturn == rhs.m_isReturn) && (m_index == rhs.m_index)

        && (m_name == null ? rhs.m_name == null : m_name.equals(rhs.m_name))
        && (m_type == rhs.m_type) && (m_sqlType == rhs.m_sqlType)
        && (m_typeName == null ? rhs.m_typeName == null : m_typeName.equals(rhs.m_typeName))
        && (m_precision == rhs.m_precision) && (m_scale == rhs.m_scale)
        && (m_remarks == null ? rhs.m_remarks == null : m_remarks.equals(rhs.m_remarks))
        && (m_nullable == rhs.m_nullable) && (m_isOutput == rhs.m_isOutput) && (m_isInput == rhs.m_isInput)
        && (m_literalValue == null ? rhs.m_literalValue == null : m_literalValue.equals(rhs.m_literalValue))
        && (m_externalParameterName == null ? rhs.m_externalParameterName == null : m_externalParameterName
            .equals(rhs.m_externalParameterName))
        && (m_definedName == null ? rhs.m_definedName == null : m_definedName.equals(rhs.m_definedName))

        && (Helpers.getDstCopy(m_procedure, info) == rhs.m_procedure)
        && (Helpers.getDstCopy(m_externalParameter, info) == rhs.m_externalParameter)
        && (Helpers.getDstCopy(m_dataSource, info) == rhs.m_dataSource)
        && (Helpers.getDstCopy(m_queryDef, info) == rhs.m_queryDef);
  }

  // ======================================================================
  // Private Methods

  private void setName(String dataSourceName, String nameWanted)
  {
    // A new generator is built on each call from the data source name and the requested name. The
    // stored name is whatever it produces from the display name.
    ParameterNameGeneratorImpl paramNameGen = new ParameterNameGeneratorImpl(dataSourceName, nameWanted);
    this.m_name = paramNameGen.getNormalizedName(this.getDisplayName());
  }

  // ======================================================================
  // Package Methods

  ParameterReference getAPI()
  {
    return m_api;
  }

  RWParameterReference getRW()
  {
    return m_rw;
  }

  String getOriginalName()
  {
    return m_originalName;
  }

  String getName()
  {
    return m_name;
  }

  String getDisplayName()
  {
    // The driver-reported name is used when it is not empty. Otherwise a name is made from the
    // one-based index: type 3 with m_index 0 gives "Return1", any other type with m_index 2 gives
    // "Parameter3". This test reads m_type, not m_isReturn.
    String displayName = m_originalName;
    if (StringHelpers.isNullOrEmpty(displayName))
    {
      String suffix = (getType() == 3 ? "Return" : "Parameter");

      // The parameter has no name, generate a name from the parameter index
      displayName = suffix + (m_index + 1);
    }
    return displayName;
  }

  private ProcedureReferenceImpl getProcedure()
  {
    return m_procedure;
  }

  private short getType()
  {
    return m_type;
  }

  /**
   * Type and both direction flags change together. m_name is not recomputed here, so the stored
   * name still comes from the type at construction.
   */
  void setType(short type, boolean isIn, boolean isOut)
  {
    m_type = type;
    m_isInput = isIn;
    m_isOutput = isOut;
  }

  int getSQLType()
  {
    return m_sqlType;
  }

  void setSQLType(int sqlType)
  {
    m_sqlType = sqlType;
  }

  String getSQLTypeName()
  {
    return m_typeName;
  }

  void setSQLTypeName(String typeName)
  {
    m_typeName = typeName;
  }

  int getSQLPrecision()
  {
    return m_precision;
  }

  void setSQLPrecision(int precision)
  {
    m_precision = precision;
  }

  int getSQLScale()
  {
    return m_scale;
  }

  void setSQLScale(int scale)
  {
    m_scale = scale;
  }

  String getSQLRemarks()
  {
    return m_remarks;
  }

  void setSQLRemarks(String remarks)
  {
    m_remarks = remarks;
  }

  short getNullable()
  {
    return m_nullable;
  }

  void setNullable(short nullable)
  {
    m_nullable = nullable;
  }

  boolean isOutput()
  {
    return m_isOutput;
  }

  boolean isInput()
  {
    return m_isInput;
  }

  boolean isResultSet()
  {
    return m_isResultSet;
  }

  boolean isReturn()
  {
    return m_isReturn;
  }

  // ======================================================================
  // Public Methods

  public String getLiteralValue()
  {
    return m_literalValue;
  }

  public void setLiteralValue(String value) throws IllegalArgumentException
  {
    // Only input parameters can be bound. A literal and an external parameter exclude each other,
    // so setting a literal clears both the external object and its name, even when value is null.
    if (!this.isInput())
    {
      // The numeric argument is a resource key passed to the query definition; it is used as it
      // stands.
      throw new IllegalArgumentException(m_queryDef.getResourceString(1073741847));
    }

    m_literalValue = value;
    m_externalParameter = null;
    m_externalParameterName = null;
  }

  String getExternalParameterName()
  {
    return m_externalParameterName;
  }

  void setExternalParameterName(String externalParameterName) throws IllegalArgumentException
  {
    if (!this.isInput())
    {
      throw new IllegalArgumentException(m_queryDef.getResourceString(1073741848));
    }

    // If already bound to an external parameter of the same name, the existing object is kept.
    // Otherwise only the name is stored, the object is dropped and the literal is cleared. For
    // example, a parameter bound to "X" given "X" is unchanged, while one given "Y" keeps only the
    // name "Y".
    if (m_externalParameter == null || !externalParameterName.equals(m_externalParameter.getName()))
    {
      m_externalParameter = null;
      m_externalParameterName = externalParameterName;
      m_literalValue = null;
    }
  }

  public ExternalParameterImpl getExternalParameter()
  {
    return m_externalParameter;
  }

  public void setExternalParameter(ExternalParameterImpl param) throws IllegalArgumentException
  {
    if (!isInput())
    {
      throw new IllegalArgumentException(m_queryDef.getResourceString(1073741848));
    }

    // Binds the object and copies its current name, so getExternalParameterName matches it until
    // the name is set again.
    m_externalParameter = param;
    m_externalParameterName = param.getName();
    m_literalValue = null;
  }
  
  // ======================================================================
  // Friend Methods

  void kill()
  {
    m_dead = true;
  }
  
  /**
   * Compares by identity with the owning query definition. A killed reference never belongs to any
   * query definition.
   */
  boolean inQueryDef(JDBCQueryDef queryDef)
  {
    return ! m_dead && queryDef == m_queryDef;
  }

  // ======================================================================
  // Get/Set Methods

  public String getDefinedName()
  {
    return m_definedName;
  }

  public void setDefinedName(String definedName) throws IllegalArgumentException
  {
    // Only output parameters take a defined name. An empty string is stored as null, so
    // getDefinedName never returns "".
    if (!isOutput())
    {
      throw new IllegalArgumentException(m_queryDef.getResourceString(1073741849));
    }

    if (null == definedName || definedName.length() == 0)
    {
      m_definedName = null;
    }
    else
    {
      m_definedName = definedName;
    }
  }

  // ======================================================================
  // RW

  private class RW implements RWParameterReference
  {
    /**
     * Returns the outer instance, which fromRW relies on to map a view back to its implementation.
     */
    private ParameterReferenceImpl getImpl()
    {
      return ParameterReferenceImpl.this;
    }

    public String getOriginalName()
    {
      return getImpl().getOriginalName();
    }

    public boolean isResultSet()
    {
      return getImpl().isResultSet();
    }

    public boolean isReturn()
    {
      return getImpl().isReturn();
    }

    public int getIndex()
    {
      // Reads the outer field directly, since the outer class has no index getter.
      return m_index;
    }

    public short getType()
    {
      return getImpl().getType();
    }

    public int getSQLType()
    {
      return getImpl().getSQLType();
    }

    public String getSQLTypeName()
    {
      return getImpl().getSQLTypeName();
    }

    public int getSQLPrecision()
    {
      return getImpl().getSQLPrecision();
    }

    public String getSQLRemarks()
    {
      return getImpl().getSQLRemarks();
    }

    public short getNullable()
    {
      return getImpl().getNullable();
    }

    public boolean isOutput()
    {
      return getImpl().isOutput();
    }

    public boolean isInput()
    {
      return getImpl().isInput();
    }

    public String getLiteralValue()
    {
      return getImpl().getLiteralValue();
    }

    /**
     * Unlike the outer setter, this does not check the direction. Only a non-null literal clears
     * the external object, and the external name is left unchanged.
     */
    public void setLiteralValue(String value)
    {
      m_literalValue = value;
      if (m_literalValue != null)
      {
        m_externalParameter = null;
      }
    }

    public String getExternalParameterName()
    {
      return m_externalParameterName;
    }

    /**
     * No direction check here. A non-empty name clears the literal, while null or "" leaves it.
     * The bound external object is not touched.
     */
    public void setExternalParameterName(String externalParameterName)
    {
      m_externalParameterName = externalParameterName;
      if (externalParameterName != null && externalParameterName.length() > 0)
      {
        m_literalValue = null;
      }
    }

    public String getDefinedName()
    {
      return m_definedName;
    }

    /**
     * Same empty-to-null rule as the outer setDefinedName, but without the output-only check.
     */
    public void setDefinedName(String definedName)
    {
      if (null == definedName || definedName.length() == 0)
      {
        m_definedName = null;
      }
      else
      {
        m_definedName = definedName;
      }
    }

    public int getSQLScale()
    {
      return getImpl().getSQLScale();
    }
  }

  // ======================================================================
  // API

  private class API implements ParameterReference
  {
    /**
     * Read-only public view. Each getter forwards to the outer instance, and no setter is offered.
     */
    private ParameterReferenceImpl getImpl()
    {
      return ParameterReferenceImpl.this;
    }

    public String getName()
    {
      return getImpl().getName();
    }

    public String getDisplayName()
    {
      return getImpl().getDisplayName();
    }

    public ProcedureReference getProcedure()
    {
      // Returns the procedure's own API view, so callers only ever see public interface types.
      return getImpl().getProcedure().getAPI();
    }

    public short getType()
    {
      return getImpl().getType();
    }

    public int getSQLType()
    {
      return getImpl().getSQLType();
    }

    public String getSQLTypeName()
    {
      return getImpl().getSQLTypeName();
    }

    public int getSQLPrecision()
    {
      return getImpl().getSQLPrecision();
    }

    public int getSQLScale()
    {
      return getImpl().getSQLScale();
    }

    public String getSQLRemarks()
    {
      return getImpl().getSQLRemarks();
    }

    public short getNullable()
    {
      return getImpl().getNullable();
    }

    public String getDefaultValue()
    {
      // No default value is kept for a parameter, so this always answers null.
      return null;
    }

    public boolean isOutput()
    {
      return getImpl().isOutput();
    }

    public boolean isInput()
    {
      return getImpl().isInput();
    }

    public boolean isResultSet()
    {
      return getImpl().isResultSet();
    }

    public boolean isReturn()
    {
      return getImpl().isReturn();
    }

    public String getLiteralValue()
    {
      return getImpl().getLiteralValue();
    }

    public ExternalParameter getExternalParameter()
    {
      // Converts the bound implementation to its public view. With no binding, or with only a name
      // stored, the result is null.
      ExternalParameterImpl p = getImpl().getExternalParameter();
      return p == null ? null : p.getAPI();
    }

    public String getDefinedName()
    {
      return getImpl().getDefinedName();
    }

    @Override
    public String toString()
    {
      // Uses the outer object's string form, so the view and the implementation print alike.
      return getImpl().toString();
    }
  }
}
