/*
 * Builds a Panel on the Swing event thread, and init blocks the caller until that finishes,
 * reporting a failure in the constructor as an InvocationTargetException; invokeAndWait must not
 * be called from the event thread itself.
 */
package com.f1j.swing.common;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class SwingInitializer implements Runnable
{
   public void run()
   {
	   @SuppressWarnings("unused")
      Panel p = new Panel(); // don't need reference
   }

   public static void init() throws InterruptedException, InvocationTargetException
	{
      SwingUtilities.invokeAndWait(new SwingInitializer());
   }
}
