package com.f1j.data;

/**
 * Constants of the data package that its data queries share.
 */
public interface Constants
{
}
