package com.f1j.addin;

/**
 * What an add-in function sees of the formula that calls it: its arguments, and the slot for its
 * result. Arguments must be read before the result is set.
 */
public interface FuncContext
{
    /**
     * Returns the argument at the given index, counted from 0.
     */
    Value getArgument(int index);

    /**
     * Returns the number of arguments the function was called with.
     */
    int getArgumentCount();

    void setReturnValue(boolean value);

    void setReturnValue(double value);

    /**
     * Sets an error code as the result.
     */
    void setReturnValue(short error);

    void setReturnValue(String text);

    void setReturnValue(StringBuffer buffer);
}
