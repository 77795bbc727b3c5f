/*
 * Counts only numbers: evaluated values count when checkNumber accepts them, group values when
 * isNumber holds.
 */
package com.f1j.calc;

import com.f1j.util.Group;

class CountListFunc extends CountBaseListFunc {
  void enumerate(Evaluator evaluator, Value val) {
    if (val.checkNumber(evaluator)) {
      m_nCount++;
    }
  }

  void enumerate(Group group, com.f1j.util.Value val) {
    if (val.isNumber()) {
      m_nCount++;
    }
  }
}
