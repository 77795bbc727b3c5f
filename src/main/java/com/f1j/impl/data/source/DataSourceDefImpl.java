/*
 * Stores a data source definition's name on the shared definition base. The name is copied and
 * compared along with the base state, and a rename that changes it marks the definition modified.
 * The API inner class forwards public name calls.
 */
package com.f1j.impl.data.source;

import com.f1j.impl.def.DefinitionImpl;
import com.f1j.util.CopyInfo;

public class DataSourceDefImpl<T extends DataSourceDefImpl<T>> extends DefinitionImpl<T> implements DataSourceDef<T>
{
   private String m_name;
   
   protected DataSourceDefImpl(String name)
   {
      // Source definitions are built without a custom property map, so custom property calls on
      // them throw UnsupportedOperationException.
      super(false);
      m_name = name;
   }
   
   protected DataSourceDefImpl(T src, CopyInfo copyInfo)
   {
      super(src, copyInfo);
   }
   
   @Override
   public void sharedCopy(T src, CopyInfo copyInfo)
   {
      m_name = ((DataSourceDefImpl<?>) src).m_name;
      super.sharedCopy(src, copyInfo);
   }
   
   @Override
   public boolean equals(T src, CopyInfo copyInfo)
   {
      return super.equals(src, copyInfo) &&
             ((m_name == null) ? ((DataSourceDefImpl<?>) src).m_name == null : m_name.equals(((DataSourceDefImpl<?>) src).m_name));
   }
   
   public String getName()
   {
      return m_name;
   }
   
   public boolean setName(String name)
   {
      // Unchanged names, both null or equal strings, return false and leave the modified flag
      // alone.
      boolean falseNull = (m_name == null) && (name == null);
      boolean falseSame = (name != null) && name.equals(m_name);
      if(falseNull || falseSame)
      {
         return false;
      }
      
      m_name = name;
      setModified(true);
      return true;
   }
   
   protected abstract class API extends DefinitionImpl.API implements com.f1j.data.source.DataSourceDef
   {
      @Override
      public String getName()
      {
         return DataSourceDefImpl.this.getName();
      }

      @Override
      public void setName(String name)
      {
         // The public setter drops the change result.
         DataSourceDefImpl.this.setName(name);
      }
   }
}
