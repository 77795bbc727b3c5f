/*
 * Adapts an ODA 1 IRowSet to the OdaParameterRowSet interface by forwarding each call to the
 * wrapped row set. Cursor moves (absolute, previous, next), row management (add, clear, size,
 * isEmpty), typed setters by column index or name, and typed getters all pass straight through, so
 * position and values live in the wrapped object, not here. Each ODA 1 checked exception is
 * rethrown as Oda1ExceptionWrapper, except in close, which only logs it. Metadata comes back
 * wrapped in Oda1ResultSetMetaDataImpl, so callers of getMetaData get the OdaResultSetMetaData
 * interface rather than the ODA 1 type.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaParameterRowSet;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.oda.IRowSet;
import com.obvivio.util.Debug;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Wrapper around the ODA 1 IRowSet.
 */
public class Oda1ParameterRowSetImpl implements OdaParameterRowSet {
  /**
   * The only state, final and set once, so an adapter is bound to one row set for its whole life
   * and every method acts on the same cursor.
   */
  private final IRowSet m_rowSet;

  /* package */ Oda1ParameterRowSetImpl(IRowSet rowSet) {
    // No null check here; a null row set is accepted and only fails with NullPointerException on
    // the first forwarded call. Package-private, so only code in this package builds these
    // adapters.
    m_rowSet = rowSet;
  }

  public boolean absolute(int row) throws OdaException {
    try {
      // The row number is handed over unchanged; which numbers are valid and what a false result
      // means are decided by the wrapped row set.
      return m_rowSet.absolute(row);
    }
    catch (com.obvivio.oda.OdaException e) {
      // The caught ODA 1 exception is passed to the wrapper's constructor, so the caller receives
      // an Oda1ExceptionWrapper built from it.
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public boolean previous() throws OdaException {
    try {
      return m_rowSet.previous();
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public int add() throws OdaException {
    try {
      // The returned int comes straight from the wrapped row set; this adapter gives it no extra
      // meaning.
      return m_rowSet.add();
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void clear() throws OdaException {
    try {
      m_rowSet.clear();
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public boolean isEmpty() throws OdaException {
    try {
      return m_rowSet.isEmpty();
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public int size() throws OdaException {
    try {
      return m_rowSet.size();
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setInt(int index, int value) throws OdaException {
    try {
      // Each setter has an index overload and a column-name overload; both forward their arguments
      // as given, so resolving a name or checking an index range is left to the wrapped row set.
      m_rowSet.setInt(index, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setInt(String columnName, int value) throws OdaException {
    try {
      m_rowSet.setInt(columnName, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setDouble(int index, double value) throws OdaException {
    try {
      m_rowSet.setDouble(index, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setDouble(String columnName, double value) throws OdaException {
    try {
      m_rowSet.setDouble(columnName, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setBigDecimal(int index, BigDecimal value) throws OdaException {
    try {
      // BigDecimal and the java.sql date and time values, null included, are forwarded as
      // received; no conversion or copying happens in this adapter.
      m_rowSet.setBigDecimal(index, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setBigDecimal(String columnName, BigDecimal value) throws OdaException {
    try {
      m_rowSet.setBigDecimal(columnName, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setString(int index, String value) throws OdaException {
    try {
      m_rowSet.setString(index, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setString(String columnName, String value) throws OdaException {
    try {
      m_rowSet.setString(columnName, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setDate(int index, Date value) throws OdaException {
    try {
      m_rowSet.setDate(index, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setDate(String columnName, Date value) throws OdaException {
    try {
      m_rowSet.setDate(columnName, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setTime(int index, Time value) throws OdaException {
    try {
      m_rowSet.setTime(index, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setTime(String columnName, Time value) throws OdaException {
    try {
      m_rowSet.setTime(columnName, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setTimestamp(int index, Timestamp value) throws OdaException {
    try {
      m_rowSet.setTimestamp(index, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public void setTimestamp(String columnName, Timestamp value) throws OdaException {
    try {
      m_rowSet.setTimestamp(columnName, value);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public OdaResultSetMetaData getMetaData() throws OdaException {
    try {
      // A new Oda1ResultSetMetaDataImpl is built on every call, so two calls give two distinct
      // wrappers over whatever metadata the row set returns.
      return new Oda1ResultSetMetaDataImpl(m_rowSet.getMetaData());
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  /**
   * Declared without a throws clause, so callers can close in cleanup code without handling an
   * exception.
   */
  public void close() {
    try {
      m_rowSet.close();
    }
    catch (com.obvivio.oda.OdaException e) {
      // A failure to close is only logged through Debug.logException and then dropped; the caller
      // cannot tell that the close failed.
      Debug.logException(e);
    }
  }

  public boolean next() throws OdaException {
    try {
      return m_rowSet.next();
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public String getString(int column) throws OdaException {
    try {
      return m_rowSet.getString(column);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public int getInt(int column) throws OdaException {
    try {
      return m_rowSet.getInt(column);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public double getDouble(int column) throws OdaException {
    try {
      return m_rowSet.getDouble(column);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public BigDecimal getBigDecimal(int column) throws OdaException {
    try {
      return m_rowSet.getBigDecimal(column);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public Date getDate(int column) throws OdaException {
    try {
      return m_rowSet.getDate(column);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public Time getTime(int column) throws OdaException {
    try {
      return m_rowSet.getTime(column);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public Timestamp getTimestamp(int column) throws OdaException {
    try {
      return m_rowSet.getTimestamp(column);
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }

  public boolean wasNull() throws OdaException {
    try {
      // Keeps no flag of its own; the answer is whatever the wrapped row set reports at the moment
      // of the call.
      return m_rowSet.wasNull();
    }
    catch (com.obvivio.oda.OdaException e) {
      throw new Oda1ExceptionWrapper(e);
    }
  }
}
