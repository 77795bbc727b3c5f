package com.f1j.swing.engine.ss;

import java.io.File;

/**
 *  What JBook asks of the Designer: to show a book in a designer window, to read a linked book
 *  and to name the directory files are read from. The Designer's DesignerImpl implements it;
 *  DesignerLauncher loads that class by name, so the engine does not depend on the Designer.
 */
public interface Designer
{
	public void newDesignerChildWindow( JBook book );

	/**
	 *  Reads the named file into a JBook of the Designer and returns it, or null when none is read.
	 */
	public JBook readBook( JBook jbook, String filename );

	/**
	 *  The directory the Designer reads files from, or null when it has none.
	 */
	public File getCurrentDirectory();
}
