/*
 * Adapts an ODA 1 IResultSet to the OdaResultSet interface: next moves the wrapped cursor, the
 * typed getters read columns by number, and wasNull and getMetaData report on the same wrapped
 * object. Each method forwards its arguments unchanged and turns the ODA 1 OdaException into
 * Oda1ExceptionWrapper; close instead logs the failure and returns normally.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.oda.OdaResultSet;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.oda.IResultSet;
import com.obvivio.oda.OdaException;
import com.obvivio.util.Debug;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Wrapper around the ODA 1 IResultSet.
 */
public class Oda1ResultSetImpl implements OdaResultSet {
  /**
   * Final single delegate; the adapter holds no cursor or cache, so every read reflects the
   * wrapped result set's current row.
   */
  private final IResultSet m_resultSet;

  /**
   * Public, unlike the package-private constructors of the other two adapters, so code outside
   * this package can wrap an ODA 1 result set directly. No null check is made.
   */
  public Oda1ResultSetImpl(IResultSet resultSet) {
    m_resultSet = resultSet;
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#getMetaData()
   */
  public OdaResultSetMetaData getMetaData() throws Oda1ExceptionWrapper {
    try {
      // Each call allocates a fresh metadata wrapper around what the wrapped result set returns.
      return new Oda1ResultSetMetaDataImpl(m_resultSet.getMetaData());
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#close()
   */
  public void close() {
    try {
      m_resultSet.close();
    }
    catch (OdaException e) {
      // Logged and dropped, so close can be called unconditionally during cleanup; the caller gets
      // no signal that it failed.
      Debug.logException(e);
    }
    
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#next()
   */
  public boolean next() throws Oda1ExceptionWrapper {
    try {
      return m_resultSet.next();
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#getString(int)
   */
  public String getString(int column) throws Oda1ExceptionWrapper {
    try {
      // The column number is passed through unchanged; its base and valid range are decided by the
      // wrapped result set.
      return m_resultSet.getString(column);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#getInt(int)
   */
  public int getInt(int column) throws Oda1ExceptionWrapper {
    try {
      return m_resultSet.getInt(column);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#getDouble(int)
   */
  public double getDouble(int column) throws Oda1ExceptionWrapper {
    try {
      return m_resultSet.getDouble(column);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#getBigDecimal(int)
   */
  public BigDecimal getBigDecimal(int column) throws Oda1ExceptionWrapper {
    try {
      return m_resultSet.getBigDecimal(column);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#getDate(int)
   */
  public Date getDate(int column) throws Oda1ExceptionWrapper {
    try {
      return m_resultSet.getDate(column);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#getTime(int)
   */
  public Time getTime(int column) throws Oda1ExceptionWrapper {
    try {
      return m_resultSet.getTime(column);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#getTimestamp(int)
   */
  public Timestamp getTimestamp(int column) throws Oda1ExceptionWrapper {
    try {
      return m_resultSet.getTimestamp(column);
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /* (non-Javadoc)
   * @see com.obvivio.data.oda.OdaResultSet#wasNull()
   */
  public boolean wasNull() throws Oda1ExceptionWrapper {
    try {
      return m_resultSet.wasNull();
    }
    catch (OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }
}
