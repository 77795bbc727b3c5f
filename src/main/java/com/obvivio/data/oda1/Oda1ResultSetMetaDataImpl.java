/*
 * Adapts ODA 1 IResultSetMetaData to OdaResultSetMetaData, forwarding the column count and each
 * column's name, label, type code, type name, display length, precision, scale and nullability
 * from the wrapped object. Each ODA 1 OdaException is rethrown as Oda1ExceptionWrapper, and
 * results come back unchanged.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.oda.IResultSetMetaData;
import com.obvivio.oda.OdaException;

/**
 * Wrapper around the ODA 1 IResultSetMetaData.
 */
public class Oda1ResultSetMetaDataImpl implements OdaResultSetMetaData {
  /**
   * Final delegate that every query forwards to; nothing is cached, so each call asks the wrapped
   * metadata again.
   */
  private final IResultSetMetaData m_md;

  /* package */ Oda1ResultSetMetaDataImpl(IResultSetMetaData md) {
    // Package-private; the row set and result set adapters in this package create instances in
    // their getMetaData methods.
    m_md = md;
  }

  public int getColumnCount() throws Oda1ExceptionWrapper {
    try {
      return m_md.getColumnCount();
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public String getColumnName(int columnNumber)
    throws Oda1ExceptionWrapper {
    try {
      return m_md.getColumnName(columnNumber);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public String getColumnLabel(int columnNumber)
    throws Oda1ExceptionWrapper {
    try {
      return m_md.getColumnLabel(columnNumber);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public int getColumnType(int columnNumber) throws Oda1ExceptionWrapper {
    try {
      // The integer type code is returned as is; no mapping between ODA 1 codes and any other
      // scheme is done here.
      return m_md.getColumnType(columnNumber);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }
  
  public String getColumnTypeName(int columnNumber)
    throws Oda1ExceptionWrapper {
    try {
      return m_md.getColumnTypeName(columnNumber);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }
  
  public int getColumnDisplayLength(int columnNumber)
    throws Oda1ExceptionWrapper {
    try {
      return m_md.getColumnDisplayLength(columnNumber);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public int getPrecision(int columnNumber) throws Oda1ExceptionWrapper {
    try {
      return m_md.getPrecision(columnNumber);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public int getScale(int columnNumber) throws Oda1ExceptionWrapper {
    try {
      return m_md.getScale(columnNumber);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public int isNullable(int columnNumber) throws Oda1ExceptionWrapper {
    try {
      // Returns the wrapped metadata's int nullability code unchanged rather than a boolean, so
      // callers must interpret those codes themselves.
      return m_md.isNullable(columnNumber);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }
}
