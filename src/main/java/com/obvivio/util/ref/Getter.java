package com.obvivio.util.ref;

/**
 * A reference that is read anew at each call, so the value it gives may change between calls.
 */
public interface Getter
{
    /**
     * @return the value the reference holds at the time of the call
     */
    public Object get();
}
