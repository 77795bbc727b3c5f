/*
 * Computes the standard error of the predicted y over paired values, from running counts and sums
 * kept by the Pearson base class.
 */
package com.f1j.calc;

class SteyxListArgsFunc extends PearsonListArgsFunc {
	// Parameters: 2 range1 range2
	// Return: double

	//-------------------------------------------------------------------------------------
    void finish(Value out) {

    	if(!out.isError()) {
            // With m_cellsProcessed at most 2 the result is error 2, because n(n-2) in the divisor
            // would be 0 or negative; an error already in out is kept.
            if(m_cellsProcessed<=2) {
                out.setError( (short)2 );
            }
            else { 
                double XYYX = m_cellsProcessed*m_nSumXY - m_nSumX*m_nSumY;
                double R2 = XYYX*XYYX/(m_cellsProcessed*m_nSumX2 - m_nSumX*m_nSumX);
                double SSY = m_cellsProcessed* m_nSumY2 - m_nSumY*m_nSumY;
                double SSE = SSY-R2;
                out.setValue( Math.sqrt(1.0/((m_cellsProcessed*(m_cellsProcessed-2))) * SSE) );
            }
    	}
    }

}
