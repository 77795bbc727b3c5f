package com.obvivio.transientstore;

/**
 * A transient folder where a task or an engine keeps its temporary files.
 */
public interface IWorkspace extends ITransientItem
{
}
