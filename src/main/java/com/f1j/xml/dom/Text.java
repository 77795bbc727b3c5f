package com.f1j.xml.dom;

/**
 * A text node.
 */
public interface Text extends Node
{
}
