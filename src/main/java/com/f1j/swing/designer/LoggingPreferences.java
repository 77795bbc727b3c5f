/*
 * Configures java.util.logging for the designer from a properties file in a per-user directory,
 * falling back to built-in defaults. The constructor can create that directory and its logs
 * folder, fills the property set with defaults, and then runs initLogManager. initLogManager loads
 * the file if present and feeds either the file or the defaults to the LogManager. The file and
 * console handler levels live in the same property set, so the setters change both the live
 * handlers and what write later saves. updateLevels sets the com.obvivio and com.f1j logger levels
 * to the more verbose handler level, unless the loaded configuration set them.
 */
package com.f1j.swing.designer;

import com.obvivio.util.AcProperties;
import com.obvivio.util.Debug;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class LoggingPreferences
{

   public LoggingPreferences(boolean createDirectories)
   {
      // Stays null when directories are not requested or when creating them throws. A null path
      // makes initLogManager skip the file and makes write do nothing.
      String path = null;
      if(createDirectories)
      {
         /*
          * Even if we can't create the path and the file needed, we'll still try
          * and run/show.
          */
         try
         {
            String userHomeDir = System.getProperty("user.home");
            path = userHomeDir + System.getProperty("file.separator") + F1J_LOGGING_DIR;
            File file = new File(path);
            // mkdir returns false without throwing when the directory already exists, so later
            // runs carry on normally.
            file.mkdir();
            String logsPath = path + System.getProperty("file.separator") + "logs";
            file = new File(logsPath);
            file.mkdir();
         }
         catch(Throwable t)
         {
            path = null;
            Debug.logException(t);
         }
      }
      m_path = path;
      setDefaults();
      initLogManager();
   }
   
   private void setDefaults()
   {
      m_props.clear();
      m_props.setString(kHandlers,"java.util.logging.FileHandler, java.util.logging.ConsoleHandler");
      m_props.setString(kLevel, "INFO");
      
      // %h expands to the user's home and %u to a number that keeps concurrent processes apart, so
      // log files land in the logs folder the constructor creates. The size limit is 10,000,000
      // bytes, with a single file.
      m_props.setString(kFileHandlerPattern, "%h/.f1j/logs/%u.log");
      m_props.setInteger(kFileHandlerLimit, 10000000);
      m_props.setInteger(kFileHandlerCount, 1);
      m_props.setString(kFileHandlerLevel, "INFO");
      m_props.setString(kFileHandlerFormatter, "com.obvivio.util.SimpleFormatter");
      
      m_props.setString(kConsoleHandlerLevel, "WARNING");
      m_props.setString(kConsoleHandlerFormatter, "com.obvivio.util.SimpleFormatter");
   }

   private void initLogManager()
   {
      try
      {
         /*
          * Try loading from our properties file. If that fails then load the defaults.
          */
         BufferedInputStream bis = null;
         boolean propertiesLoaded = false;
         try
         {
            if (m_path != null)
            {
               try
               {
                  bis = new BufferedInputStream(new FileInputStream(new File(m_path, LOGGING_PROPERTIES_FILENAME)));
                  // Marking with the largest read limit lets the same stream be read twice: once
                  // into m_props, then, after reset, into the LogManager.
                  bis.mark(Integer.MAX_VALUE);
                  // Clearing before the load means a read that fails partway leaves m_props
                  // incomplete; the IOException path restores the defaults.
                  m_props.clear();
                  m_props.load(bis);
                  bis.reset();
                  LogManager.getLogManager().readConfiguration(bis);
                  propertiesLoaded = true;
               }
               catch (IOException ioe)
               {
                  /*
                   * Go on. There's just no such file yet. We will load defaults
                   * later.
                   */
                  setDefaults();
               }
            }
         }
         finally
         {
            if (bis != null)
            {
               bis.close();
            }
         }
         if (!propertiesLoaded)
         {
            // Without a file, the default properties are serialized into memory and handed to
            // readConfiguration, which only accepts a stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            m_props.store(baos, null);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            LogManager.getLogManager().readConfiguration(bais);
            baos.close();
            bais.close();
         }
         /*
          * Determine if any of the loggig levels are set in the preferences
          * file. If not, then set them.
          */
         m_actuateLoggerLevelSetInFile = java.util.logging.Logger.getLogger("com.obvivio").getLevel() != null;
         // A logger's level is non-null only when set explicitly, so these flags record whether
         // the configuration just read named levels for the com.obvivio and com.f1j loggers.
         m_f1jLoggerLevelSetInFile = java.util.logging.Logger.getLogger("com.f1j").getLevel() != null;
         updateLevels();
      }
      catch (Throwable t)
      {
         Debug.logException(t);
      }
   }
   
   /**
    * Saves the current property set, including level changes made through the setters, to the
    * per-user file. It does nothing when there is no path or when the properties set keepUserEdits
    * to true.
    */
   void write()
   {
      FileOutputStream fos = null;
      try
      {
         try
         {
            if (m_path != null && writeable())
            {
               fos = new FileOutputStream(new File(m_path, LOGGING_PROPERTIES_FILENAME));
               m_props.store(fos, null);
            }
         }
         finally
         {
            if (fos != null)
            {
               fos.close();
            }
         }
      }
      catch (Throwable t)
      {
         Debug.logException(t);
      }
   }
   
   boolean writeable()
   {
      // Case-insensitive: only the value true blocks writing.
      return !("true".equalsIgnoreCase(m_props.getProperty(F1J_PREFERENCES_KEEPUSEREDITS_KEY)));
   }
   
   public String getFileLoggingLevel()
   {
      return m_props.getString(kFileHandlerLevel);
   }
   
   /**
    * The new level takes effect at once on each FileHandler attached to the root logger, where the
    * handlers property installs them, and is also recorded for write.
    */
   public void setFileLoggingLevel(String name)
   {
      m_props.setString(kFileHandlerLevel, name);
      Handler[] handlers = java.util.logging.Logger.getLogger("").getHandlers();
      for (int i = 0; i < handlers.length; i++)
      {
         if (handlers[i] instanceof FileHandler)
         {
            handlers[i].setLevel(getLevel(name));
         }
      }
      updateLevels();
   }
   
   public String getConsoleLoggingLevel()
   {
      return m_props.getString(kConsoleHandlerLevel);
   }

   /**
    * Same as setFileLoggingLevel, but for console handlers.
    */
   public void setConsoleLoggingLevel(String name)
   {
      m_props.setString(kConsoleHandlerLevel, name);
      Handler[] handlers = java.util.logging.Logger.getLogger("").getHandlers();
      for (int i = 0; i < handlers.length; i++)
      {
         if (handlers[i] instanceof ConsoleHandler)
         {
            handlers[i].setLevel(getLevel(name));
         }
      }
      updateLevels();
   }
   
   private void updateLevels()
   {
      // Picks the more verbose handler level, the one with the smaller intValue: file INFO (800)
      // and console WARNING (900) give INFO. Only loggers whose level the configuration left unset
      // receive it.
      if (m_actuateLoggerLevelSetInFile && m_f1jLoggerLevelSetInFile)
      {
         /*
          * Leave the levels as set in the file.
          */
      }
      else
      {
         /*
          * Set the levels to be the level of the handler receiving the most
          * voluminous output. Note that this will not lower the level of
          * messages passing to the output. It just lowers the threshold for Logger.isLoggable().
          */
         Level level = getLevel(getFileLoggingLevel());
         Level consoleLevel = getLevel(getConsoleLoggingLevel());
         if (consoleLevel.intValue() < level.intValue())
         {
            level = consoleLevel;
         }
         if (!m_actuateLoggerLevelSetInFile)
         {
            java.util.logging.Logger.getLogger("com.obvivio").setLevel(level);
         }
         if (!m_f1jLoggerLevelSetInFile)
         {
            java.util.logging.Logger.getLogger("com.f1j").setLevel(level);
         }
      }
   }
   
   /*
    * Convert a logging level string to a Level object such as Level.FINER.
    */
   private Level getLevel(String name)
   {
      if ("ALL".equalsIgnoreCase(name))
      {
         return Level.ALL;
      }
      if ("SEVERE".equalsIgnoreCase(name))
      {
         return Level.SEVERE;
      }
      if ("WARNING".equalsIgnoreCase(name))
      {
         return Level.WARNING;
      }
      if ("INFO".equalsIgnoreCase(name))
      {
         return Level.INFO;
      }
      if ("CONFIG".equalsIgnoreCase(name))
      {
         return Level.CONFIG;
      }
      if ("FINE".equalsIgnoreCase(name))
      {
         return Level.FINE;
      }
      if ("FINER".equalsIgnoreCase(name))
      {
         return Level.FINER;
      }
      if ("FINEST".equalsIgnoreCase(name))
      {
         return Level.FINEST;
      }
      if ("OFF".equalsIgnoreCase(name))
      {
         return Level.OFF;
      }
      // Any unrecognized name, including null, falls through to INFO.
      return Level.INFO;
   }
   
   private static final String kHandlers = "handlers";
   private static final String kLevel = ".level";
   
   private static final String kFileHandlerPattern = "java.util.logging.FileHandler.pattern";
   private static final String kFileHandlerLimit = "java.util.logging.FileHandler.limit";
   private static final String kFileHandlerCount = "java.util.logging.FileHandler.count";
   private static final String kFileHandlerFormatter = "java.util.logging.FileHandler.formatter";
   private static final String kFileHandlerLevel = "java.util.logging.FileHandler.level";
   private static final String kConsoleHandlerLevel = "java.util.logging.ConsoleHandler.level";
   private static final String kConsoleHandlerFormatter = "java.util.logging.ConsoleHandler.formatter";
   
   private static final String F1J_LOGGING_DIR = ".f1j";
   /**
    * When this property is true, write leaves the file untouched.
    */
   private static final String F1J_PREFERENCES_KEEPUSEREDITS_KEY = "keepUserEdits";
   private static final String LOGGING_PROPERTIES_FILENAME = "f1j.logging.properties";

   private final String m_path;
   private boolean m_actuateLoggerLevelSetInFile;
   private boolean m_f1jLoggerLevelSetInFile;
   
   /**
    * Package-visible. It serves both as the LogManager input and as the content that write saves.
    */
   AcProperties m_props = new AcProperties();
}
