package com.f1j.data;

import com.f1j.util.F1Exception;

/**
 * Thrown when the settings of a data source being edited can't be used: the driver gives no
 * connection properties, or a parameter the driver template requires has no value. The
 * driver class or the parameter is the message's argument.
 */
public class DataSourceEditingException extends F1Exception
{
  /** no connection properties can be had for the driver */
  public static final F1Exception.EType NO_PROPERTIES_FOR_DRIVER = new F1Exception.EType(
      Resources.class, Resources.rscNoPropertiesForDriver);
  /** a parameter the database template requires has no value */
  public static final F1Exception.EType MISSING_REQUIRED_PARAMETER_FOR_DATABASE_TEMPLATE = new F1Exception.EType(
      Resources.class, Resources.rscMissingTemplateParameter);

  public DataSourceEditingException(F1Exception.EType eCode, String arg)
  {
    super(eCode, new String[] { arg });
  }
}
