package com.f1j.calc;

final class StdevVarListFunc extends NumberListArgsFunc {
	int	m_nSample;             // 0 for var(p) and stdev(p), 1 for var and stdev
	boolean	m_bVariance;           // true for var and varp, false for stdev and stdevp
	
	// current values
	int	m_nCount;                   // count of cells enumerated
	double m_nSum;                   // sum of cells enumerated
	double m_nSumSq;                 // sum of squares of cells enumerated

	//--------------------------------------------------------------------------
	StdevVarListFunc(boolean bSample, boolean bVariance) {
		m_nSample = bSample ? 1 : 0;
		m_bVariance = bVariance;
	}

	//--------------------------------------------------------------------------
	void init() {
		m_nCount = 0;
		m_nSum = 0.0;
		m_nSumSq = 0.0;
	}

	//--------------------------------------------------------------------------
	void enumerate(double nx) {
		m_nSum += nx;
		m_nSumSq += nx*nx;
		m_nCount++;
	}

	//--------------------------------------------------------------------------
	void finish(Value out) {
		// Needs more values than m_nSample: one for the population forms, two for the sample
		// forms, else error code 2. The variance is (n*Σx² - (Σx)²) / (n*(n - m_nSample)). For
		// sample values 1 and 3 that is (20-16)/(2*1) = 2.
		if (m_nCount > m_nSample) {
			// set the result as the variance first
			out.setValue((m_nCount*m_nSumSq - m_nSum*m_nSum) / (
				m_nCount*((double)m_nCount - m_nSample)));
			if (!m_bVariance) {
				// stdev(p) requested, take sqrt of var(p) result
				out.m_nNumber = Math.sqrt(out.m_nNumber);
			}
		} else {
			out.setError((short)2);
		}
	}
}
