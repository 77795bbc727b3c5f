package com.obvivio.reportapi.enginemanager;

/**
 * A change of the server configuration that the engines are told of.
 */
public class ConfigurationChange
{
}
