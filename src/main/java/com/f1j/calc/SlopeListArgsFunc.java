/*
 * Accumulates sums of x, y, x squared and x times y over the (y, x) pairs fed to enumerate. finish
 * derives the least-squares slope m_nB and intercept m_nA from these sums, and evaluate then
 * replaces a non-error m_value1 with the slope.
 */
package com.f1j.calc;

class SlopeListArgsFunc 
   extends PWNumberListArgsFunc
{
   SlopeListArgsFunc() {
   }


   public void evaluate(Evaluator evaluator, Value[] values, int nArgCount)  {


      super.evaluate(evaluator, values, nArgCount);

      if (!m_value1.isError()) {
         m_value1.setValue(m_nB);
      }
   }
   

   void init() {
      m_nSumX = 0;
      m_nSumY = 0;
      m_nSumX2 = 0;
      m_nSumXY = 0;
   }

   void enumerate(double nKnY, double nKnX)
   {
         m_nSumX += nKnX;
         m_nSumY += nKnY;
         m_nSumX2 += nKnX * nKnX;
         m_nSumXY += nKnY * nKnX;
   }


   void finish(Value result)  {

      if (result.isError() == false) {

         // Needs at least two pairs and a non-zero n·Σx²−(Σx)², which fails when all x are equal.
         // For x=1,2,3 and y=2,4,6: n=3, Σx=6, Σy=12, Σx²=14, Σxy=28. The denominator is 42−36=6,
         // the numerator 84−72=12, so B=2 and A=4−2·2=0.
         if (m_cellsProcessed > 1 &&
             m_cellsProcessed * m_nSumX2 != m_nSumX * m_nSumX) {

            m_nMeanX  = m_nSumX / m_cellsProcessed;
            m_nMeanY  = m_nSumY / m_cellsProcessed;
            m_nB = ((m_cellsProcessed * m_nSumXY 
                    - m_nSumX * m_nSumY) / (m_cellsProcessed * m_nSumX2 - m_nSumX * m_nSumX));
            m_nA = (m_nMeanY - m_nB * m_nMeanX);
         }
         else {

            result.setError((short) 2);
         }
      }
   }


   double m_nSumX;
   double m_nSumY;
   double m_nSumX2;
   double m_nSumXY;
   double m_nMeanX;
   double m_nMeanY;
   double m_nB;
   double m_nA;
}
