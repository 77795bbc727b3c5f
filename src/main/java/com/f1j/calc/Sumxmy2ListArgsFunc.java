/*
 * Adds (x-y) squared for each x/y pair the pairwise base class passes to enumerate; finish writes
 * the total unless out already holds an error.
 */
package com.f1j.calc;

class Sumxmy2ListArgsFunc extends PWNumberListArgsFunc {

	double m_nSum;

	//------------------------------------------------------------------------------------
	void init() {
		m_nSum = 0.0;
	}

	//------------------------------------------------------------------------------------
    void enumerate(double nx, double ny) {
		// Example: x=3, y=5 adds (-2)*(-2) = 4.
		m_nSum += (nx-ny)*(nx-ny);
    }

	//------------------------------------------------------------------------------------
	void finish(Value out) {
		if (!out.isError())
			out.setValue(m_nSum);
	}

}
