package com.f1j.data.source;

import com.f1j.impl.data.file.sourcedef.FileDefHandlerImpl;
import com.f1j.impl.data.jdbc.sourcedef.JDBCDefHandlerImpl;

/**
 * Hands out the definition handler of each type of data source that has one: 0 (JDBC) and 2
 * (data file).
 */
public class SourceDefHandlerFactory
{
   private static final SourceDefHandlerFactory s_instance = new SourceDefHandlerFactory();

   private final SourceDefHandler m_jdbcHandler = new JDBCDefHandlerImpl();
   private final SourceDefHandler m_fileHandler = new FileDefHandlerImpl();

   private SourceDefHandlerFactory()
   {
   }

   public static SourceDefHandlerFactory getInstance()
   {
      return s_instance;
   }

   /**
    * Returns the handler of the given data source type, or null for a type that has none.
    */
   public SourceDefHandler getSourceHandler(short type)
   {
      switch (type)
      {
         case 0:
            return m_jdbcHandler;
         case 2:
            return m_fileHandler;
         default:
            return null;
      }
   }
}
