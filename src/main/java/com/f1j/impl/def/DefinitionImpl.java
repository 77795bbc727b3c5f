/*
 * Keeps an optional string map of custom properties and a modified flag that subclasses raise on
 * any real change. Custom property calls throw when the map was never created, so whether a
 * definition supports them is fixed at construction. Copies duplicate the map and flag, and
 * comparisons include both. API forwards public calls to these methods, and RW hands the map
 * itself to collaborators.
 */
package com.f1j.impl.def;

import com.f1j.util.CopyInfo;
import com.f1j.util.ShareableImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common class for all definition. It contains the custom properties and dirty checking functionality.
 *
 * The Read Write(RW) interface is for object that want to access other definitions.
 * The API class is implemented so that public interface would receive this object.
 * 
 */
public abstract class DefinitionImpl<T extends DefinitionImpl<T>> extends ShareableImpl<T> implements Definition<T>
{
   private HashMap<String,String> m_customProperties;
   private boolean m_modified = false;

   protected DefinitionImpl(boolean hasCustomProperty)
   {
      // Null here, not empty, marks custom properties as unsupported; validateCustomPropCall
      // relies on it.
      m_customProperties = hasCustomProperty ? new HashMap<String, String>() : null;
   }

   protected DefinitionImpl(T src, CopyInfo copyInfo)
   {
      super(src, copyInfo);
   }
  
   @Override
   public void sharedCopy(T src, CopyInfo copyInfo)
   {
      if(((DefinitionImpl<?>) src).m_customProperties != null)
      {
         // A new map keeps later edits on either copy from showing in the other; keys and values
         // are immutable strings and can be shared.
         m_customProperties = new HashMap<String, String>();
         m_customProperties.putAll(((DefinitionImpl<?>) src).m_customProperties);
      }
      else
      {
         m_customProperties = null;
      }
      
      m_modified = ((DefinitionImpl<?>) src).m_modified;
      super.sharedCopy(src, copyInfo);
   }
   
   @Override
   public boolean equals(T src, CopyInfo copyInfo)
   {
      // The modified flag counts, so identical properties still compare unequal when only one side
      // was changed.
      return (m_customProperties == null ? ((DefinitionImpl<?>) src).m_customProperties == null : m_customProperties.equals(((DefinitionImpl<?>) src).m_customProperties)) &&
             m_modified == ((DefinitionImpl<?>) src).m_modified;
   }
   
   protected boolean isModified()
   {
      return m_modified;
   }
  
   protected void setModified(boolean modified)
   {
      m_modified = modified;
   }
   
   protected boolean setCustomProperty(String key, String value) throws UnsupportedOperationException, NullPointerException
   {
      validateCustomPropCall(key);

      boolean changed = false;
      if(value == null)
      {
         // A null value removes the key and reports a change only if the key was present.
         changed = m_customProperties.remove(key) != null;
      }
      else
      {
         // put returns the previous value, so storing "x" over "x" reports no change and leaves
         // the modified flag untouched, while a new key yields null and counts as a change.
         changed = !value.equals(m_customProperties.put(key, value));
      }
      
      if(changed)
      {
         setModified(true);
      }
      return changed;
   }

   protected String getCustomProperty(String key, String defaultValue) throws UnsupportedOperationException, NullPointerException
   {
      validateCustomPropCall(key);
      
      return m_customProperties.containsKey(key) ? m_customProperties.get(key) : defaultValue;
   }

   protected Properties getCustomProperties(String filterExpr)
   {
      validateCustomPropCall(filterExpr);
      
      Properties props = new Properties();
      
      if(m_customProperties != null)
      {
         // The pattern must match the whole key, so "db\\..*" selects "db.user" but not
         // "x.db.user"; the result is a fresh Properties copy.
         Pattern p = Pattern.compile(filterExpr);
         
         for(Object obj : m_customProperties.keySet())
         {
            String key = obj.toString();
            Matcher m = p.matcher(key);
            if(m.matches())
            {
               props.put(key, m_customProperties.get(key));
            }
         }
      }
      
      return props;
   }

   protected Iterator getCustomPropertyKeys()
   {
      // Returns null, not an empty iterator, when custom properties are unsupported, and skips
      // validation.
      return m_customProperties != null ? m_customProperties.keySet().iterator() : null;
   }
   
   private void validateCustomPropCall(String key) throws UnsupportedOperationException, NullPointerException
   {
      // The unsupported check runs before the null check, so a null key on a definition without
      // properties throws UnsupportedOperationException.
      if(m_customProperties == null)
      {
         throw new UnsupportedOperationException();
      }
      
      if(key == null)
      {
         throw new NullPointerException();
      }
   }

   protected class RW implements RWDefinition
   {

      @Override
      public HashMap<String, String> getCustomProperties()
      {
         // Returns the live map; edits through it bypass the modified flag.
         return m_customProperties;
      }

      @Override
      public void setCustomProperties(HashMap<String, String> customProperty)
      {
         // Replaces the map without marking the definition modified; passing null makes custom
         // property calls throw UnsupportedOperationException.
         m_customProperties = customProperty;
      }
   }
   
   protected class API implements com.f1j.def.Definition
   {

      @Override
      public boolean isModified()
      {
         return DefinitionImpl.this.isModified();
      }

      @Override
      public void setCustomProperty(String key, String value) throws UnsupportedOperationException, NullPointerException
      {
         DefinitionImpl.this.setCustomProperty(key, value);
      }

      @Override
      public String getCustomProperty(String key, String defaultValue) throws UnsupportedOperationException, NullPointerException
      {
         return DefinitionImpl.this.getCustomProperty(key, defaultValue);
      }

      @Override
      public Properties getCustomProperties(String filterExpr)
      {
         return DefinitionImpl.this.getCustomProperties(filterExpr);
      }
      
   }
}
