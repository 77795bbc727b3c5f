package com.f1j.swing;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The Swing dialog the product's dialogs are built on.
 */
public class Dialog extends JDialog
{
	public static final long serialVersionUID = 1L;

	public Dialog(Frame owner, String title, boolean bModal)
	{
		super(owner, title, bModal);
	}
}
