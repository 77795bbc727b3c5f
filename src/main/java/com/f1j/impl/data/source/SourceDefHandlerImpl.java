/*
 * Handler bound to one source type at construction, creating named definitions of that type
 * through the shared factory.
 */
package com.f1j.impl.data.source;

import com.f1j.data.source.SourceDefHandler;

public abstract class SourceDefHandlerImpl implements SourceDefHandler
{
   private final int m_type;
   
   public SourceDefHandlerImpl(int type)
   {
      m_type = type;
   }
   
   @Override
   public com.f1j.data.source.DataSourceDef createDataSourceDef(String name)
   {
      return SourceDefFactory.getInstance().createSourceDef(name, m_type);
   }
}
