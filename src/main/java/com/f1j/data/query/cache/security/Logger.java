/*
 * Logger type for the security cache package, adding nothing to the cache Logger it extends.
 */
package com.f1j.data.query.cache.security;

public class Logger
extends com.f1j.data.query.cache.Logger
{
}
