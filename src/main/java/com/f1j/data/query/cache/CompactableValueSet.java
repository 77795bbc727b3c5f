/*
 * Gathers ValueHandles in a TreeValueSet while populating, then onEnd copies them in iteration
 * order into a ChunkArray whose chunk the subclass picks from the final size, and discards the
 * tree. Assertions require put only before onEnd, and iterator only after onEnd or init, which
 * builds the array straight from given keys.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.ChunkArray;
import com.obvivio.util.Debug;

import java.util.Iterator;

public abstract class CompactableValueSet implements ValueSet {

    private TreeValueSet m_populatingSet;
    private ChunkArray m_array;
    
    CompactableValueSet(ChunkArray.Chunk chunk) {
        m_populatingSet = new TreeValueSet(chunk);
    }
    
    public void onEnd() {
        assert m_array == null;
        assert m_populatingSet != null;

        m_array = new ChunkArray(getCompactingChunk(m_populatingSet.getSize()));

        for (Iterator i = m_populatingSet.iterator(); i.hasNext();) {
            ValueHandle handle = (ValueHandle)i.next(); 
            try {
                m_array.add(handle);
            } catch (ChunkArray.Chunk.OverflowException e) {
                assert Debug.logException(e);
            }
        }
        
        m_populatingSet = null;
    }

    protected abstract ChunkArray.Chunk getCompactingChunk(int size);

    public ValueHandle put(ValueHandle key) {
        assert m_array == null;
        return m_populatingSet.put(key);
    }

    protected void init(Iterator keys) {
        m_populatingSet = null;
        m_array = new ChunkArray(keys);
    }

    public Iterator iterator() {
        assert m_populatingSet == null;
        return m_array.iterator();
    }

}
