/*
 * Singleton indexer that stamps each element with its position in the container as a cookie,
 * rather than matching elements through hit.
 */
package com.f1j.util;

/**
 * Use this to track objects using object identity.
 */
public class IdentityIndexer extends Indexer
{
	private static final IdentityIndexer m_instance = new IdentityIndexer();
	
	private IdentityIndexer(){}
	
	public static IdentityIndexer getInstance(){ return m_instance; }
	
	protected boolean hit(AbstractIndexable p){ throw new UnsupportedOperationException(); }

	protected <C extends IndexedContainer<C,E>, E extends AbstractIndexable<E>>
		void startIndexing(C list)
	{
		assert list.getIndexer() == this;
		
		// Cookies follow iteration order, so three elements get 0, 1 and 2.
		int i = 0;
		for(E p : list.getIndexedCollection())
			p.getIndexableManipulator().setCookie(i++);
	}
}
