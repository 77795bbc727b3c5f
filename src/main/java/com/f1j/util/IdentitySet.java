package com.f1j.util;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A collection that contains no duplicate elements. More formally, sets contain
 * no pair of elements e1 and e2 such that e1.equals(e2). As implied by its name,
 * this interface models the mathematical set abstraction.
 *
 * This interface differs from the general Set in that is based on instance identity,
 * not the semantic definition of equality.
 *
 */


    public class IdentitySet  <E>
        implements Set<E> {

    /**
     * public constructor
     */
    public IdentitySet(){
        // The map's values are all the single s_cookie sentinel; only the keys matter, and they
        // are compared by identity (==), not equals().
        m_map = new IdentityHashMap<E, Object>();
    };

    /**
     * returns the number of elements stored in this set
     */
    public int size() {
        return m_map.size();
    }
      /**
     * @return true if this set contains no elements.
     */
    public boolean isEmpty() {
        return m_map.isEmpty();
    }

    public boolean contains(Object o){
        return m_map.containsKey( o );
    }
    
    public Iterator<E> iterator(){
        return m_map.keySet().iterator();
    }
    
    public Object[] toArray(){
        return m_map.keySet().toArray();
    }
    
    public <T>T[] toArray(T[] a){
        return m_map.keySet().toArray( a );
    }

    public boolean add(E o){
        // put returns the previous value: null when o was absent, s_cookie when present. So this
        // is true only when o is new.
        return m_map.put( o, s_cookie  ) != s_cookie;
    }
    
    public boolean remove(Object o){
        // remove returns s_cookie only when o was a key, so this is false for absent elements,
        // including elements that are merely equal() to a member.
        return m_map.remove(o)== s_cookie;
    }
    
    public boolean addAll(Collection<? extends E> c) {
      boolean result = false;
      for (E element : c) {
        // |= keeps adding the remaining elements after the first true result.
        result |= add(element);
      }
      return result;
    }

    public void clear(){
      m_map.clear();  
    }

      /**
     * 
     * @param c the set     containing elements to be 
     * removed from this set
     * @return true if this set changed as result of this call.
     * @exception NullPointerException if c is null. 
     * @see #remove(Object)
     * @see #contains(Object)
     */
    public boolean removeAll(Collection<?> c){
    boolean result = false;

    for (Object element : c) {
      result |= remove(element);
    }
    return result;  
  }

    public boolean retainAll(Collection<?> c){
         // create identity based set
        IdentityHashMap<Object,Object> map = new IdentityHashMap<Object,Object>();
        // put collection elements in map
        for (Object o : c){
            map.put( o, s_cookie );
        }
        // remove all elements from this m_map not in argument
        boolean result = false;
        Iterator it = m_map.keySet().iterator();
        while (it.hasNext()){
            Object next = it.next();
            if (! map.containsKey( next )){
                // Removal must go through the iterator; removing from m_map directly would break
                // the iteration.
                it.remove();
                result = true;
            }
        }
        return result;
    }

      /**
     * 
     * @param c
     * @return true if this Set contains all of the elements of c
     */
    public boolean containsAll(Collection<?> c){
        for (Object element : c) {
            if (! m_map.containsKey(element)){
                return false;
            }
        }
        return true;
    }
     
    private final IdentityHashMap<E,Object> m_map;
    /**
     * One shared instance for all sets, so comparing against it with == is enough to tell a
     * present key from an absent one.
     */
    private static final Object s_cookie = new Object();

}
