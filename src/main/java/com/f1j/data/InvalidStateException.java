/*
 * Data-package subclass of the utility InvalidStateException with codes for a missing ODA data
 * source builder response, use of the ODBC bridge, an uninitialized data cache, a missing ODA
 * source and a closed result set.
 */
package com.f1j.data;

import com.f1j.util.F1Exception;

public class InvalidStateException extends com.f1j.util.InvalidStateException {

  public InvalidStateException(F1Exception.EType eCode) {
    super(eCode);
  }

  /**
   * Keeps the underlying Throwable as the cause with the code.
   */
  public InvalidStateException(F1Exception.EType eCode, Throwable e) {
    super(eCode, e);
  }

  public final static F1Exception.EType eNoOdaDataSourceBuilderResponse = new F1Exception.EType(
      Resources.class, 0x4000002B);
  public final static F1Exception.EType eUsingODBCBridge = new F1Exception.EType(
      Resources.class, 0x4000002C);
  public final static F1Exception.EType eDataCacheNotInitialized = new F1Exception.EType(
      Resources.class, 0x4000002D);
  public final static F1Exception.EType eResultSetClosed = new F1Exception.EType(
      Resources.class, 0x4000002F);
  public final static F1Exception.EType eOdaSourceMissing = new F1Exception.EType(
      Resources.class, 0x4000002E);

}
