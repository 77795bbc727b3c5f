package com.f1j.ss;

/**
 * File recovery values.
 */
enum FileRecovery
{
	/**
	 * The only constant, so values() has exactly one element.
	 */
	BAD_GROUP_OBJECT_TYPE
}
