package com.f1j.data.source;

import com.f1j.util.F1Exception;

import java.util.EventListener;

/**
 * Is told when the connection settings of a data source change, so that what was read through
 * the old settings can be dropped.
 */
public interface SourceChangeListener extends EventListener
{
    public void onSourceChanged() throws F1Exception;
}
