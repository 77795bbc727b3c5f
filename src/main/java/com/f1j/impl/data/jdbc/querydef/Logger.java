/*
 * Subclasses the shared com.f1j.Logger without adding any members.
 */
package com.f1j.impl.data.jdbc.querydef;

public class Logger extends com.f1j.Logger
{
}
