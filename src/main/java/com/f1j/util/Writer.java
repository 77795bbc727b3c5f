package com.f1j.util;

/**
 * What the objects being written see of the writer of a document.
 */
public interface Writer
{
}
