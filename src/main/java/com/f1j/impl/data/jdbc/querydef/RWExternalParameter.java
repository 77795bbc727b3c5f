/*
 * Declares an empty interface, so implementing it requires no methods at all.
 */
package com.f1j.impl.data.jdbc.querydef;

public interface RWExternalParameter {

}
