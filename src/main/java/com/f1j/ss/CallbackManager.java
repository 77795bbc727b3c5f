package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Calls the callbacks registered with a book.
 */
public interface CallbackManager
{
    public String getCallbackName();

    public String getDirectory();

    /**
     * @param name the call-back class name; the matrixscript class is rejected
     * @throws F1Exception if the class is not a valid call-back
     */
    public void setCallbackName(String name) throws F1Exception;

    public void setDirectory(String strDirectory);
}
