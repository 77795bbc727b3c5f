/*
 * List-backed shareable collection that passes the java.util.List methods straight to a wrapped
 * list. Its copy methods walk elements under a CopyInfo. sharedCopy rebuilds the contents from the
 * source, reusing destination copies already registered for elements. shallowCopy takes those
 * registered copies by reference. CollectionHelper supplies deep and direct copying, equality,
 * comparison, lookup, shrinking and disposal. clear resets both the inherited state and the list,
 * and each copy path begins with it.
 */
package com.f1j.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class ShareableListImpl<T extends ShareableListImpl<T,E>,E extends Shareable<E,E,E>>
   extends ShareableImpl<T> implements ShareableList<T,E> {
  /**
   * Every size, access and mutation method reads or writes this list, and subList views share its
   * storage.
   */
  private final List<E> m_collection;

  @Override
  public void preallocateForCopy(T src, CopyInfo ci) {    
    clear();
    // The instances returned by newInstance are not stored, so this list is empty afterwards.
    for(E e:src) e.newInstance(ci);
  }                                            
                                                    
  @Override
  protected void sharedCopy(T src, CopyInfo ci) {
    clear();
    for(E e:src) {
      // Each element either reuses its registered destination copy, filled from the element, or is
      // cloned when there is none or the copy is the element itself. For example, source [a, b]
      // with a registered as a2 and b unregistered gives [a2 updated from a, clone of b].
      E that = e.getDstCopy(ci);
      if (that == null || that == e)
        add(e.clone(ci));
      else {
        that.copy(e,ci);
        add(that);        
      }
    }
  }

  @Override
  public void shallowCopy(T src, CopyInfo ci) {
    clear();
    // An element with no registered copy contributes whatever getDstCopy returns, so the result
    // may hold nulls.
    for(E e: src) add(e.getDstCopy(ci));
  }

  @Override
  public T shallowClone(CopyInfo ci) {
    // A new instance is made under ci and then filled by reference from this list.
    T that = newInstance(ci);
    that.shallowCopy((T)this,ci);
    return that;
  }

  
  
  @Override
  public void clear() {
    // The inherited state is cleared first, then the backing list.
    super.clear();
    m_collection.clear();    
  }                                    
  
// *** Constructor Support ***  
  
  protected ShareableListImpl(List<E> collection) {
    m_collection = collection;
  }
  
  protected ShareableListImpl(T that, CopyInfo ci) {
    super(that, ci);
    // The new backing list comes from CollectionHelper based on the source's list; the super call
    // registers this as the source's destination copy when ci is non-null.
    m_collection = CollectionHelper.newInstance(((ShareableListImpl<T,E>)that).m_collection, ci);
  }
  
  @Override @SuppressWarnings("unchecked")
  protected T sharedNewInstance(CopyInfo ci) {
    // The copy constructor is used, so the inherited constructor registers the new list as a
    // destination copy.
    return (T)new ShareableListImpl<T,E>((T)this, ci);
  }
  
  @Override
  public T deepNewInstance(CopyInfo ci) {
    return CollectionHelper.deepNewInstance(this, ci);
  }

  // *** Shrink support ***
  
  public void shrink() {
    super.shrink();
    CollectionHelper.shrink(m_collection);
  }

  protected void sharedDispose() {
    super.dispose();
    CollectionHelper.dispose(m_collection);
  }
  
  @Override
  public void directCopy(T src, CopyInfo ci) {
    CollectionHelper.directCopy(src, this, ci);        
  }

  @Override
  public T directClone(CopyInfo ci) {
    return CollectionHelper.directClone(this, ci);
  }
    

  @Override
  public void deepClear() {
    // The inherited state is cleared, then CollectionHelper clears the elements deeply.
    super.clear();
    CollectionHelper.deepClear(m_collection);
  }
  
 
  // *** Shareable interface implementation support ***                   
  
  @Override
  public boolean contains(E e, CopyInfo ci) {
    return CollectionHelper.contains(this, e,ci);
  }  
    
  // *** Collection interface implementation ***
  
  @Override
  public int size() {
    return m_collection.size();
  }
  @Override
  public boolean isEmpty() {
    return m_collection.isEmpty();    
  }
  @Override
  public boolean contains(Object o) {
    return m_collection.contains(o);
  }
  @Override
  public Iterator<E> iterator() {
    return m_collection.iterator();
  }
  @Override
  public Object[] toArray() {
    return m_collection.toArray();     
  }
  @Override
  public <T> T[] toArray(T[] a) {
    return m_collection.toArray(a);
  }
  @Override
  public boolean add(E e) {
    return m_collection.add(e);
  }
  @Override
  public boolean remove(Object o) {
    return m_collection.remove(o);
  }
  @Override
  public boolean containsAll(Collection<?> c) {
    return m_collection.containsAll(c);
  }
  @Override
  public boolean addAll(Collection<? extends E> c) {
    return m_collection.addAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return m_collection.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return m_collection.retainAll(c);
  }
       
  // *** Object ***
  
  @Override
  public boolean equals(T that, CopyInfo ci) {
    return CollectionHelper.equals(this, that, ci);
  }
  
  public int hashCode() {
    // The hash comes from the backing list alone, not from inherited state.
    return m_collection.hashCode();
  }

  // *** Comparable Support ***
  
  @Override
  public boolean containsRef(E e) {
    return CollectionHelper.containsRef(this,e);
  }  
  
  public int compare(T that, CollateInfo ci) {
    // The inherited comparison decides first; the elements break a tie only when it returns 0.
    int r = super.compare(that,ci);
    if (r == 0) r = CollectionHelper.compare(this, that, ci);
    return r;
  }  
  
 // **** ShareableList support ***

  @Override
  public int indexOf(E e, CopyInfo ci) {
    return CollectionHelper.indexOf(this, e, ci);
  }  
  
// *** List Implementation ***
  
  @Override
  public boolean addAll(int index, Collection<? extends E> c) {
    return m_collection.addAll(index, c);
  }
  @Override
  public E get(int index) {
    return m_collection.get(index);
  }
  @Override
  public E set(int index, E element) {
    return m_collection.set(index, element);
  }
  @Override
  public void add(int index, E element) {
    m_collection.add(index, element);
  }
  @Override
  public E remove(int index) {
    return m_collection.remove(index);
  }
  @Override
  public int indexOf(Object o) {
    return m_collection.indexOf(o);
  }
  @Override
  public int lastIndexOf(Object o) {
    return m_collection.lastIndexOf(o);
  }
  @Override
  public ListIterator<E> listIterator() {
    return m_collection.listIterator();
  }
  @Override
  public ListIterator<E> listIterator(int index) {
    return m_collection.listIterator(index);
  }
  @Override
  public List<E> subList(int fromIndex, int toIndex) {
    // The result wraps a view of the backing list, so changes to it write through. The list
    // constructor registers no copy.
    return new ShareableListImpl<T,E>(m_collection.subList(
                                             fromIndex, toIndex));
  }

  // CopyableList implementation 
  
  @Override
  public E growAndSet(int index, E e) {
    // The list is padded with nulls up to the index, then the slot is set. For example, with size
    // 2 and index 4, nulls go in at 2, 3 and 4, then slot 4 is set and null is returned. A
    // negative index skips the loop and fails in set.
    while(index >= m_collection.size())
        m_collection.add(null);
    return m_collection.set(index,e);
  }

}
