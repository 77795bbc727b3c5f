package com.obvivio.reportapi.engine;

import java.io.Serializable;

/**
 * The object presentation of a report data element
 * defines a instance which can be saved into a repository
 *  
 */
public class DataColumn implements Serializable 
{
	/**
	 * Fixed so that columns serialized into a repository still deserialize after recompiling.
	 * Changing it makes earlier saved instances unreadable.
	 */
	private static final long serialVersionUID = 636228753110506200L;
	private String name;
    private String alias;
    private int dataType;
    private String typeName;
    private String label;
    /**
     * With the no-argument constructor, visibility and allowExport start as false and every string
     * starts as null.
     */
    private boolean visibility;
    private boolean allowExport;
    
    /**
     * Default constructor
     */
    public DataColumn(  )
    {
    }

	/**
	 * 
	 * @param name 
	 * @param alias 
	 * @param dataType 
	 * @param typeName 
	 * @param description
	 * @param label 
	 * @param readOnly 
	 * @param visibility 
	 * @param allowExport 
	 */
    public DataColumn(  String name, 
		       			String alias, 
		  			    int dataType,
		  			    String typeName,
		  			    String description,
		  			    String label,
					    boolean readOnly,
					    boolean visibility,
					    boolean allowExport )
    {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
        this.typeName = typeName;
        this.label = label;
        this.visibility = visibility;
        this.allowExport = allowExport;
    }

    /**
     * @return The Column name
     */
    public String getName(  )
    {
        return name;
    }

    /**
     * @param name The Column name to set
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the Column alias
     */
    public String getAlias(  )
    {
        return this.alias;
    }

    /**
     * @param alias the Column alias to set
     */
    public void setAlias( String alias )
    {
        this.alias = alias;
    }

    /**
     * @return the Column DataType
     */
    public int getDataType(  )
    {
        return this.dataType;
    }

    /**
     * @param dataType the Column DataType to set
     */
    public void setDataType( int dataType )
    {
        this.dataType = dataType;
    }

    /**
     * @return the Column DataType name 
     */
    public String getTypeName(  )
    {
        return this.typeName;
    }

    /**
     * @param typeName the Column type name
     */
    public void setTypeName( String typeName )
    {
        this.typeName = typeName;
    }

    /**
     * @return the label of the Column
     */
    public String getLabel(  )
    {
        return this.label;
    }

    /**
     * @param label the label of the Column
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * @return true is the column is in visibility or 
     * false is not 
     */
    public boolean isVisibility(  )
    {
        return this.visibility;
    }

    /**
     * @param visibility the column visibility indicator
     */
    public void setVisibility( boolean visibility )
    {
        this.visibility = visibility;
    }

    /**
     * @return true if export is allowed on the column,
     * false if not
     */
    public boolean getAllowExport(  )
    {
        return this.allowExport;
    }

    /**
     * @param allowExport true if export is allowed on the column
     */
    public void setAllowExport( boolean allowExport )
    {
        this.allowExport = allowExport;
    }

    /**
     * @return a hash code consistent with equals
     */
    public synchronized int hashCode(  )
    {
        int result = 17;
        result = 31 * result + ( name == null ? 0 : name.hashCode() );
        result = 31 * result + ( alias == null ? 0 : alias.hashCode() );
        result = 31 * result + dataType;
        result = 31 * result + ( typeName == null ? 0 : typeName.hashCode() );
        result = 31 * result + ( label == null ? 0 : label.hashCode() );
        result = 31 * result + ( visibility ? 1 : 0 );
        result = 31 * result + ( allowExport ? 1 : 0 );
        return result;
    }

    /**
     * Compares this object with the passed in Object 
     * @return whether two objects are the same
     */
    public synchronized boolean equals( Object o )
    {
        // Any object that is not a DataColumn, including null, is never equal.
        if ( !( o instanceof DataColumn ) )
        {
            return false;
        }

        // This cast cannot fail because of the instanceof check above.
        DataColumn dref = ( DataColumn ) o;

        // Try a fast equals first.
        if ( o == null )
        {
            return false;
        }
        else if ( this == o )
        {
            return true;
        }
        else
        {
            // Every stored field takes part. Two null strings count as equal, while a null and a
            // non-null never do. For example, two columns that differ only in label are unequal.
            return (  ((name == null && dref.getName() == null) || 
			    (name != null && name.equals( dref.getName() )))
                    && ((alias == null && dref.getAlias() == null) ||
                     (alias != null && alias.equals( dref.getAlias() )))
                    && dataType == dref.getDataType()
                    && ((typeName == null && dref.getTypeName() == null)||
                     (typeName != null && typeName.equals( 
                    dref.getTypeName() )))
                    && ((label == null && dref.getLabel() == null)||
                     (label != null && label.equals( dref.getLabel() )))
                    && visibility == dref.isVisibility() 
                    && allowExport == dref.getAllowExport() );


        }
    }
}
