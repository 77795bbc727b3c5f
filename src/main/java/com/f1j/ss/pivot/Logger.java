/*
 * Gives the pivot package its own Logger, which adds nothing to the spreadsheet Logger.
 */
package com.f1j.ss.pivot;

public class Logger extends com.f1j.ss.Logger {
}
