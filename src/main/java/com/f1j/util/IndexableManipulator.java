package com.f1j.util;

/**
 * This interface separates the owner and cookie setters from AbstractIndexable; IndexableImpl
 * returns itself as its manipulator.
 */
interface IndexableManipulator<T extends AbstractIndexable<T> >
{

    public void setOwner( IndexedContainer<? extends IndexedContainer,T> owner );

    /** sets arbitrary data on a indexable object
     *
     * @param cookie an arbitrary data item used by its class
     *        to find its connection to the pooled object.
     *
     * @return the old cookie value
     */
    public int setCookie( int cookie );

    /** gets arbitrary data from a indexable object
     *
     * @return a Cookie, an arbitrary data item used by its class
     *        to find its connection to the pooled object.
     */
    public int getCookie();
}
