/*
 * Computes the sum of squared deviations from the mean over a list of numbers, making two passes
 * over the same arguments. The first pass sums and counts to find the mean; the second adds the
 * squared distances from it. init, enumerate and finish read m_bPass2 to tell which pass is
 * running, and the first pass's finish is what turns it on.
 */
package com.f1j.calc;

class DevSqListFunc
  extends NumberListArgsFunc
{
  int m_nCount;
  double m_nSum;
  boolean m_bPass2;
  double m_nMean;
  
  public void evaluate(Evaluator evaluator, Value[] values, int index, int count)
  {
    this.m_bPass2 = false;
    evaluator.evaluateListArgsFunc(this, count, index);
    // The second pass runs only if the first left no error in the result slot; an empty list sets
    // error code 2 in the first finish.
    if (!values[index].isError()) {
      evaluator.evaluateListArgsFunc(this, count, index);
    }
  }
  
  void init()
  {
    // The count is kept across passes so that the second finish can tell an empty list apart from
    // a result.
    if (!this.m_bPass2)
    {
      this.m_nCount = 0;
      this.m_nSum = 0.0D;
    }
  }
  
  void enumerate(double number)
  {
    if (this.m_bPass2)
    {
      double deviation = number - this.m_nMean;
      this.m_nSum += deviation * deviation;
    }
    else
    {
      this.m_nSum += number;
      this.m_nCount += 1;
    }
  }
  
  void finish(Value value)
  {
    if ((this.m_bPass2) || (this.m_nCount == 0))
    {
      if (this.m_nCount != 0) {
        value.setValue(this.m_nSum);
      } else {
        value.setError((short)2);
      }
    }
    else
    {
      // For example, 1, 2 and 6 give a mean of 3, and the second pass then sums 4 + 1 + 9 = 14.
      this.m_nMean = (this.m_nSum / this.m_nCount);
      this.m_bPass2 = true;
      this.m_nSum = 0.0D;
    }
  }
}
