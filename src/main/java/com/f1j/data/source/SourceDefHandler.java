package com.f1j.data.source;

import com.f1j.util.F1Exception;

/**
 * Makes the definitions of the data sources of one type, and reads and sets the definition of a
 * data source of that type.
 */
public interface SourceDefHandler
{
   /**
    * Returns a new definition of this handler's type under the given name.
    */
   public DataSourceDef createDataSourceDef(String name);

   /**
    * Returns the definition of the given data source.
    */
   public DataSourceDef getDataSourceDef(Source source);

   /**
    * Gives the data source the definition.
    */
   public void setDataSourceDef(Source source, DataSourceDef def) throws F1Exception;
}
