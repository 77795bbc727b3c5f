package com.f1j.xml.dom;

/**
 * An element. Attribute values other than strings are written in their plain Java form, e.g.
 * "true", "12" or "0.5".
 */
public interface Element extends Node
{
	void setAttribute(String name, String value);

	void setAttribute(String name, int value);

	void setAttribute(String name, boolean value);

	void setAttribute(String name, double value);
}
