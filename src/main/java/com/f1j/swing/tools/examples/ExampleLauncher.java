/*
 * Shows two example dialogs one after the other. Each is modal, so show() blocks until one of its
 * callbacks hides it, and then the dialog is disposed. An exception at any point is printed and
 * the remaining steps in the try block are skipped. The launcher then exits the JVM with status 0.
 */
package com.f1j.swing.tools.examples;

import javax.swing.JDialog;

public class ExampleLauncher
{
    public static void main(String[] args)
    {
        try
        {
            System.out.println("Creating Box Example");
            final JDialog boxExampleDialog =
                new BoxExampleDialog();
            
            // Modality has to be set before show() is called for show() to block until the dialog
            // is hidden.
            boxExampleDialog.setModal(true);
            
            boxExampleDialog.show();
            
            // The dialog was only hidden by its callback, so dispose releases its native window
            // resources here.
            boxExampleDialog.dispose();
            
            System.out.println("Closed Box Example");

            System.out.println("Creating StringGridBag Example");
            final JDialog stringGridBagExampleDialog =
                new StringGridBagExampleDialog();
            
            stringGridBagExampleDialog.setModal(true);
            
            stringGridBagExampleDialog.show();
            
            stringGridBagExampleDialog.dispose();
            
            System.out.println("Closed StringGridBag Example");
        } 
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        // The explicit exit ends the process even while the Swing event thread is still alive.
        System.exit(0);
    }
}
