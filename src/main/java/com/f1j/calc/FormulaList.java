/*
 * Interns Formula objects in a chained hash table using hashCode and equals, linking entries
 * through each formula's m_next, so get returns a stored equal formula or stores the key. Sizes
 * track a 60 to 90 percent load, are odd after a resize and never under 16. Formulas flagged
 * unused are dropped by compact and skipped by setNewUsedIndexes.
 */
package com.f1j.calc;

public class FormulaList {
	
	FormulaList() {
		m_iSize = 16; // default: 16
		m_formulas = new Formula[m_iSize];
		m_iMinThreshhold = getMinThreshhold(m_iSize);
		m_iMaxThreshhold = getMaxThreshhold(m_iSize);
	}
	
	/**
	 * Example for 16 buckets: 16 * 60 / 100 - 9 = 0 and 16 * 90 / 100 = 14, so the default table
	 * never shrinks and grows once the count reaches 14.
	 */
	final static int getMinThreshhold(int iSize) {
		return iSize * kMinLoadFactor / 100 - 9;
	}
	
	final static int getMaxThreshhold(int iSize) {
		return iSize * kMaxLoadFactor / 100;
	}
	
	/**
	 * Unlinks formulas flagged unused from every bucket, then shrinks the table when the count
	 * falls below the minimum threshold.
	 */
	void compact() {
		Formula fPrev, f;
		for (int i = m_iSize; i-- > 0;) {
			fPrev = null;
			f = m_formulas[i];
			if (f != null) {
				do {
					if (f.isUnusedIndexFlag()) {
						m_iCount--;
						if (fPrev == null)
							m_formulas[i] = f.m_next;
						else
							fPrev.m_next = f.m_next;
					} else {
						fPrev = f;
					}
					f = f.m_next;
				} while (f != null);
			}
		}
		if (m_iCount < m_iMinThreshhold)
			rebuild();
	}
	
	Formula get(Formula keyF) {
		// Masking the sign bit keeps the index non-negative for negative hash codes.
		int index = (keyF.hashCode() & 0x7fffffff) % m_iSize;
		Formula fList = m_formulas[index];
		Formula f = fList;
		while (f != null) {
			if (f.equals(keyF))
				return f;
			f = f.m_next;
		}
		// A miss stores keyF at the head of its bucket; growth is checked only when that bucket
		// already held entries.
		m_formulas[index] = keyF;
		keyF.m_next = fList;
		m_iCount++;
		if (m_iCount >= m_iMaxThreshhold && fList != null)
			rebuild();
		return keyF;
	}
	
	int getCount() {
		return m_iCount;
	}
	
	/**
	 * Picks a size giving 90 percent load below the minimum or 60 percent above the maximum, made
	 * odd by | 1 and at least 16. Example: 15 entries in 16 buckets exceed 14, giving 15 * 100 /
	 * 60 | 1 = 25 with thresholds 6 and 22.
	 */
	void rebuild() {
		int iNewSize = m_iSize;
		if (m_iCount < m_iMinThreshhold)
			iNewSize = m_iCount * 100 / kMaxLoadFactor | 1;
		else if (m_iCount > m_iMaxThreshhold)
			iNewSize = m_iCount * 100 / kMinLoadFactor | 1;
		if (iNewSize < 16) // default: 16
			iNewSize = 16;
		if (iNewSize != m_iSize) {
			Formula tmpFormulas[] = new Formula[iNewSize];
			int i = m_iSize;
			do {
				if (i-- <= 0)
					break;
				Formula fNext;
				for (Formula f = m_formulas[i]; f != null; f = fNext) {
					fNext = f.m_next;
					int iNewIndex = (f.hashCode() & 0x7fffffff) % iNewSize;
					f.m_next = tmpFormulas[iNewIndex];
					tmpFormulas[iNewIndex] = f;
				}
			} while (true);
			m_formulas = tmpFormulas;
			m_iSize = iNewSize;
			m_iMinThreshhold = getMinThreshhold(m_iSize);
			m_iMaxThreshhold = getMaxThreshhold(m_iSize);
		}
	}
	
	/**
	 * Matches by identity, not equals, so only the stored object itself is removed.
	 */
	boolean remove(Formula keyF) {
		int i = (keyF.hashCode() & 0x7fffffff) % m_iSize;
		Formula fPrev = null, f = m_formulas[i];
		do {
			if (f == null)
				break;
			if (f == keyF) {
				m_iCount--;
				if (fPrev == null)
					m_formulas[i] = keyF.m_next;
				else
					fPrev.m_next = keyF.m_next;
				return true;
			}
			fPrev = f;
			f = f.m_next;
		} while (true);
		return false;
	}
	
	void setNewIndexToUnused() {
		Formula f;
		for (int i = m_formulas.length; i-- > 0;)
			for (f = m_formulas[i]; f != null; f = f.m_next)
				f.setUnusedIndexFlag();

	}
	
	/**
	 * Numbers formulas not flagged unused from 0 in bucket order and returns their count.
	 */
	int setNewUsedIndexes() {
		int iNewIndex = 0;
		int iSz = m_iSize;
		for (int i = 0; i < iSz; i++) {
			Formula ff = m_formulas[i];
			while (ff != null) {
				if (!ff.isUnusedIndexFlag())
					ff.setLegacyNewIndex(iNewIndex++);
				ff = ff.m_next;
			}
		}
		return iNewIndex;
	}
	
	protected void checkHit() {
		int i = m_formulas.length;
		do {
			Formula fNext;
			if (i-- <= 0)
				break;
			for (Formula fPrev = m_formulas[i]; fPrev != null; fPrev = fNext) {
				fPrev.checkHit();
				fNext = fPrev.m_next;
			}

		} while (true);
	}
	
	static final int kDefaultSize = 16;
	static final int kMinLoadFactor = 60;
	static final int kMaxLoadFactor = 90;
	int m_iSize;
	int m_iCount;
	int m_iMinThreshhold;
	int m_iMaxThreshhold;
	Formula m_formulas[];
}
