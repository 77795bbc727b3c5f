package com.obvivio.transientstore;

/**
 * Handler that a transient item tells of its events.
 */
public interface ITransientItemEventHandler
{
}
