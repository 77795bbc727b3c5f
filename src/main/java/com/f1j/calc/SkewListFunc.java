package com.f1j.calc;

/**
 * class for skewness function
 */
class SkewListFunc extends NumberListArgsFunc
{

   int    m_nCount;

   double m_nSumX;

   double m_nSumX2;

   double m_nStd;

   double m_nSum3;

   boolean m_bPass2;

   double m_nMean;

   SkewListFunc()
   {
   }

   /**
    * Walks the argument list twice: first for count, sum and sum of squares, then for the sum of
    * cubed standardized deviations. The second pass is skipped when the first left an error.
    */
   public void evaluate(Evaluator eval, Value[] value, int sArg, int cArgs)
   {
      // we have two passes, we calc Mean and Std in
      // first pass and then Sum3 in second pass.

      m_bPass2 = false;
      eval.evaluateListArgsFunc(this, cArgs, sArg);

      if (!value[sArg].isError())
      {
         // second pass
         eval.evaluateListArgsFunc(this, cArgs, sArg);
      }
   }

   void init()
   {
      // Only the first pass resets, so the second keeps the count, mean and standard deviation.
      if (!m_bPass2)
      {
         m_nCount = 0;
         m_nSumX = 0;
         m_nSumX2 = 0;
         m_nSum3 = 0;
      }
   }

   void enumerate(double nNum)
   {
      // With zero deviation, the second pass falls into the else branch and keeps adding to the
      // sums; finish then reports the error anyway.
      if (m_bPass2 && m_nStd != 0.0)
      {
         double temp = (nNum - m_nMean) / m_nStd;

         m_nSum3 += temp * temp * temp;
      }
      else
      {
         m_nSumX += nNum;
         m_nSumX2 += nNum * nNum;
         m_nCount++;
      }
   }

   void finish(Value result)
   {
      // Fewer than three values sets the error on the first pass, which also skips the second.
      if (!m_bPass2 && m_nCount > 2)
      {
         // prepare vars for second pass

         m_nMean = m_nSumX / m_nCount;
         // Sample standard deviation: for 1,2,3,6 the sums are 12 and 50, giving
         // sqrt((4*50-144)/(4*3)) = sqrt(56/12), about 2.16.
         m_nStd = Math.sqrt((m_nCount * m_nSumX2 - m_nSumX * m_nSumX)
               / ((double) m_nCount * (m_nCount - 1.0)));

         m_bPass2 = true;
      }
      else if (m_nCount > 2 && m_nStd != 0.0)
      {
         result.setValue((m_nCount * m_nSum3) / ((m_nCount - 1.0) * (m_nCount - 2.0)));
      }
      else
      {
         result.setError((short) 2);
      }
   }

} // class SkewListFunc
