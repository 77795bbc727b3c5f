package com.f1j.swing.tools;

/**
 * A control of a dialog the user types a value in, such as a number field; each control reads
 * the value as its own kind.
 */
public interface TextControl
{
}
