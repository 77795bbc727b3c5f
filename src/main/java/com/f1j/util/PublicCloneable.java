package com.f1j.util;

/**
 * An object whose clone method is public, so that it can be cloned through this type.
 */
public interface PublicCloneable extends Cloneable
{
    Object clone() throws CloneNotSupportedException;
}
