/*
 * Gives this package a Logger type that adds nothing to the base Logger it extends.
 */
package com.f1j.swing.ui.ss.report;

public class Logger extends com.obvivio.util.Logger
{
}
