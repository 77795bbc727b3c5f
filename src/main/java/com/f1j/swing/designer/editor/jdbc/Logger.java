package com.f1j.swing.designer.editor.jdbc;

/**
 * Declares no members; behaves as com.obvivio.util.Logger.
 */
public class Logger extends com.obvivio.util.Logger {
}
