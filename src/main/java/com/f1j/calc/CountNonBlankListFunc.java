/*
 * Counts non-blank values; every evaluated value is counted.
 */
package com.f1j.calc;

import com.f1j.util.Group;

public class CountNonBlankListFunc extends CountBaseListFunc {
  void enumerate(Evaluator evaluator, Value val) {
    m_nCount++;
  }

  void enumerate(Group group, com.f1j.util.Value val) {
    // An empty value or zero-length text is treated as blank.
    if (!val.isEmpty() && !(val.isText() && (val.getCharBuffer(group).length() == 0))) {
      m_nCount++;
    }
  }
}
