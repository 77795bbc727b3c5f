/*
 * Holds a query definition's name on top of the shared definition base. The name takes part in
 * copying and comparison, and a real rename marks the definition modified. API forwards public
 * name calls to the enclosing instance, while RW only adds the query marker interface.
 */
package com.f1j.impl.data.query;

import com.f1j.impl.def.DefinitionImpl;
import com.f1j.util.CopyInfo;

public abstract class DataQueryDefImpl<T extends DataQueryDefImpl<T>> extends DefinitionImpl<T> implements DataQueryDef<T>
{
   private String m_name;
   
   protected DataQueryDefImpl(String name, boolean hasCustomProperties)
   {
      super(hasCustomProperties);
      m_name = name;
   }
   
   protected DataQueryDefImpl(T src, CopyInfo copyInfo)
   {
      super(src, copyInfo);
   }
   
   @Override
   public void sharedCopy(T src, CopyInfo copyInfo)
   {
      // Copies the name before the base copies custom properties and the modified flag.
      m_name = ((DataQueryDefImpl<?>) src).m_name;
      super.sharedCopy(src, copyInfo);
   }
   
   @Override
   public boolean equals(T src, CopyInfo copyInfo)
   {
      return super.equals(src, copyInfo) &&
             ((m_name == null) ? ((DataQueryDefImpl<?>) src).m_name == null : m_name.equals(((DataQueryDefImpl<?>) src).m_name));
   }
   
   public String getName()
   {
      return m_name;
   }
   
   protected boolean setName(String name)
   {
      // Returns false and leaves the modified flag alone when the name is unchanged, e.g. "q1" to
      // "q1" or null to null; "q1" to null counts as a change.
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
   
   protected class RW extends DefinitionImpl.RW implements RWDataQueryDef
   {      
   }
   
   protected abstract class API extends DefinitionImpl.API implements com.f1j.data.query.DataQueryDef
   {
      @Override
      public String getName()
      {
         return DataQueryDefImpl.this.getName();
      }

      @Override
      public void setName(String name)
      {
         DataQueryDefImpl.this.setName(name);
      }
   }
}
