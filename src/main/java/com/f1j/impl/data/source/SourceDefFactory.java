/*
 * Maps a numeric source type to a new definition's public API through a single shared instance.
 */
package com.f1j.impl.data.source;

import com.f1j.impl.data.file.sourcedef.FileSourceDefImpl;
import com.f1j.impl.data.jdbc.sourcedef.JDBCSourceDefImpl;

public class SourceDefFactory
{
   private static SourceDefFactory s_instance = new SourceDefFactory();
   
   private SourceDefFactory()
   {}
   
   public static SourceDefFactory getInstance()
   {
      return s_instance;
   }
   
   public com.f1j.data.source.DataSourceDef createSourceDef(String name, int type)
   {
      com.f1j.data.source.DataSourceDef retVal = null;
      switch(type)
      {
         case 0:
            // Type 0 builds a JDBC definition, type 2 a file-based one.
            retVal = new JDBCSourceDefImpl(name).getAPI();
            break;
         case 2:
            retVal = new FileSourceDefImpl(name).getAPI(); 
            break;
         // Other types trip the assertion when assertions are enabled and otherwise yield null.
         default:
            assert false: "Unsupported data source type for creating a definition";
      }
      return retVal;
   }
}
