/*
 * Combines two inherited sets of constants under one name for this package's readers and writers.
 */
package com.f1j.ooxml.actuate.essml;

public interface Constants extends com.f1j.ooxml.actuate.Constants, com.f1j.ooxml.office.sml.Constants {

}
