package com.f1j.ss;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Options for saving a workbook as PDF: what to print and where the fonts to embed are found.
 * The whole workbook is printed and the fonts used are embedded.
 */
public class PDFOptions
{
   /**
    * Which sheets go into the PDF.
    */
   public enum PrintWhat
   {
      ActiveSheet,
      EntireWorkbook
   }

   private List<String> m_fontDirectories;

   public PDFOptions()
   {
   }

   public PrintWhat getPrintWhat()
   {
      return PrintWhat.EntireWorkbook;
   }

   public boolean getEmbedFonts()
   {
      return true;
   }

   /**
    * The encoding of each font, keyed by font name; null when every font takes the default
    * encoding.
    */
   public Map<String, String> getFontEncodings()
   {
      return null;
   }

   /**
    * The directories searched for fonts, or null to search the default directories.
    */
   public List<String> getFontDirectories()
   {
      return m_fontDirectories;
   }

   public void setFontDirectories(List<String> fontDirectories)
   {
      m_fontDirectories = fontDirectories;
   }

   /**
    * The font directories of the platform that exist on this machine.
    */
   public List<String> getDefaultFontDirectories()
   {
      List<String> dirs = new ArrayList<String>();
      String os = System.getProperty("os.name", "").toLowerCase();
      String home = System.getProperty("user.home", "");
      String[] candidates;
      if (os.startsWith("windows"))
      {
         String windir = System.getenv("WINDIR");
         candidates = new String[] { (windir != null ? windir : "C:\\Windows") + "\\Fonts" };
      }
      else if (os.startsWith("mac"))
      {
         candidates = new String[] { home + "/Library/Fonts", "/Library/Fonts", "/System/Library/Fonts" };
      }
      else
      {
         candidates = new String[] { home + "/.fonts", home + "/.local/share/fonts", "/usr/share/fonts",
            "/usr/local/share/fonts" };
      }
      for (String dir : candidates)
      {
         if (new File(dir).isDirectory())
            dirs.add(dir);
      }
      return dirs;
   }
}
