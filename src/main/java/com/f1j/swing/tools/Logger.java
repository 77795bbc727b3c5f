/*
 * Subclass of com.obvivio.util.Logger that adds no members.
 */
package com.f1j.swing.tools;

public class Logger extends com.obvivio.util.Logger
  {
  }
