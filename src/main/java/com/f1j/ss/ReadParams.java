package com.f1j.ss;

import java.util.Properties;

/**
 * Parameters controlling how a workbook is read.
 */
public class ReadParams
{
   private Properties m_dataPipesOverrideProperties;

   public ReadParams()
   {
   }

   /**
    * Properties that override the data connection settings of the book read. They must be set
    * before the read to take effect.
    */
   public void setDataPipesOverrideProperties(Properties properties)
   {
      m_dataPipesOverrideProperties = properties;
   }

   /**
    * The callback that hands these parameters to the document reader.
    */
   DocumentOpenCallback getDocumentOpenCallback()
   {
      return new Callback();
   }

   private final class Callback extends DocumentOpenCallback
   {
      @Override
      Properties getDataPipesOverrideProperties()
      {
         return m_dataPipesOverrideProperties;
      }
   }
}
