/*
 * Self-typed marker for definitions copyable to and comparable with their own type.
 */
package com.f1j.impl.def;

import com.f1j.util.Copyable;

public interface Definition<T extends Definition<T>> extends Copyable<T,T>
{
}
