/*
 * Turns the Pearson sums into population covariance, (sumXY - sumX*sumY/n)/n; X=(1,3), Y=(2,4)
 * gives 1.
 */
package com.f1j.calc;

class CovarListArgsFunc extends PearsonListArgsFunc {
  void finish(Value val) {
    if (!val.isError()) {
      // With no cells processed, error 2 is set rather than dividing by zero.
      if (m_cellsProcessed <= 0) {
        val.setError((short) 2);
      }
      else {
        val.setValue((m_nSumXY - m_nSumX * m_nSumY / m_cellsProcessed) / m_cellsProcessed);
      }
    }
  }
}
