/*
 * init zeroes the shared count; finish stores it as the result.
 */
package com.f1j.calc;

abstract class CountBaseListFunc extends ListArgsFunc {
  int m_nCount;

  void init() {
    m_nCount = 0;
  }

  void finish(Value val) {
    val.setValue(m_nCount);
  }
}
