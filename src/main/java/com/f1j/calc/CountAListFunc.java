/*
 * Counts arguments: every evaluated value counts, but a group value counts only when not empty.
 */
package com.f1j.calc;

import com.f1j.util.Group;

class CountAListFunc extends CountBaseListFunc {
  void enumerate(Evaluator evaluator, Value val) {
    m_nCount++;
  }

  void enumerate(Group group, com.f1j.util.Value val) {
    if (!val.isEmpty()) {
      m_nCount++;
    }
  }
}
