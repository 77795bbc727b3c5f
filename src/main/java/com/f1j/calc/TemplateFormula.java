package com.f1j.calc;

import com.f1j.ss.CalcFormula;
import com.f1j.ss.CopyInfo;
import com.f1j.util.Array;

/**
 * Master formula that can be resolved against the <code>CalcEngine</code> of another book.
 */
public class TemplateFormula extends Formula {

	//-------------------------------------------------------------------------------------
	/**
	 * Create a copy of a master formula for a new <code>CalcEngine</code>
	 */
	public TemplateFormula(CalcEngine dstCalcEngine, Formula srcFormula) {
		// A fresh CopyInfo is used when the caller gives none.
		this(dstCalcEngine, srcFormula, new CopyInfo());
	}

	//-------------------------------------------------------------------------------------
	/**
	 * Create a copy of a master formula for a new <code>CalcEngine</code>
	 */
	public TemplateFormula(CalcEngine dstCalcEngine, Formula srcFormula, CopyInfo copyInfo) {
		// Copies the source formula, then binds the copy to the destination engine.
		copy(srcFormula, copyInfo);
		m_calcEngine = dstCalcEngine;
	}

	//-------------------------------------------------------------------------------------
	protected int setFlags(int iFlags) {
		// Adds flag 0x20000000 to whatever flags the superclass sets.
		m_iFlags = super.setFlags(iFlags) | 0x20000000;
		return m_iFlags;
	}

	//-------------------------------------------------------------------------------------
	Formula cloneFormula(CopyInfo copyInfo) {
		// When resolving data extensions, the pooled resolvable instance is returned instead of a
		// new template.
		if (copyInfo.isResolvingDataExtensions())
			// return instance that resolves to the CalcEngine of the destination book
			return (Formula)getResolvableInstance(copyInfo);
		return new TemplateFormula(m_calcEngine, this, copyInfo);
	}

	//-------------------------------------------------------------------------------------
	public CalcFormula getResolvableInstance(CopyInfo copyInfo) {
		assert copyInfo == null || copyInfo.isResolvingDataExtensions();
		CalcEngine calcEngine;
		// Rebuilds when there is no instance yet or when it has any bit of 0x80020000 set.
		// Otherwise the cached instance is reused.
		if (m_resolvableInstance == null || (m_resolvableInstance.m_iFlags & 0x80020000) != 0) {
			if (copyInfo == null)
				calcEngine = m_calcEngine;
			else
				calcEngine = (CalcEngine)copyInfo.getDstBook().getCalcEngine();
			Formula newFormula = super.cloneFormula(copyInfo == null ? new CopyInfo() : copyInfo);
			newFormula.m_iFlags |= 0x40000000;
			// If the pool already holds an equal formula, the new copy's hash and tokens are
			// cleared and the pooled formula is used.
			Formula pooledFormula = calcEngine.getFormula(newFormula);
			if (pooledFormula != newFormula) {
				newFormula.m_iHash = 0;
				newFormula.m_firstToken = null;
			}
			// register the pooled formula with every shared VRef it references
			Token t = pooledFormula.m_firstToken;
			while (t != null) {
				// Tokens with base 2464 carry a SharedVRef. The pooled formula is added to its
				// list once.
				if (getTokenBase(t.m_eToken) == 2464) {
					SharedVRef vref = ((TokenVRef)t).m_vref;
					if (vref.m_formulas == null)
						vref.m_formulas = new Array(Formula.class);
					if (!vref.m_formulas.contains(pooledFormula))
						vref.m_formulas.add(pooledFormula);
				}
				t = t.m_next;
			}
			// Cached, so later calls return the same pooled formula until the flag check above
			// forces a rebuild.
			m_resolvableInstance = pooledFormula;
		}
		return m_resolvableInstance;
	}

	//=====================================================================================
	// members
	//=====================================================================================
	final CalcEngine m_calcEngine;
	Formula m_resolvableInstance;

}
