package com.f1j.ss.report.functions;

import java.util.Iterator;

public interface ReportFunctionsGroup {
   /** Changes the name of an existing macro.
    *  @param originalName the name of the macro to rename
    *  @param newName the new macro name 
    *  @throws InvalidArgumentException if <code>newName</code> is an invalid macro name,
    * or the macro with the name <code>originalName</code> does not exist
    */
    void renameMacro (String originalName, String newName) throws InvalidArgumentException;

   /** Creates and adds a macro.
    * @param name macro name
    * @param macroDefinition macro expression
    * @return <code>macro</code> the interface to the newly created macro
    * @throws InvalidArgumentException if the <code>name</code> 
    * is an invalid macro name.
    * @throws DuplicateNameException if there is already a macro with the same name
    */
    Macro addMacro( String name, String macroDefinition ) throws InvalidArgumentException, DuplicateNameException;

   /** Normally removes a macro, if it exists, and creates a new macro.  This method
    * is a simultaneous <code>removeMacro</code> and <code>addMacro</code>.
    * @param oldName macro name to remove, if it exists
    * @param newName macro name
    * @param macroDefinition macro expression
    * @return <code>macro</code> the interface to the newly created macro
    * @throws InvalidArgumentException if the <code>newName</code> is an invalid macro name.    
    */
    Macro replaceMacro( String oldName, String newName, String macroDefinition ) throws InvalidArgumentException, DuplicateNameException;

   /** Creates a macro if it does not exist or replaces a macro if it does exist.  This method 
    * is like <code>addMacro()</code>, except it succeeds if the macro already exists 
    * by replacing the existing macro.
    * @param name macro name 
    * @param macroDefinition macro expression
    * @return <code>macro</code> the interface to the newly created macro    
    * @throws InvalidArgumentException if <code>name</code> is an invalid macro name.   
    */
    Macro setMacro( String name, String macroDefinition ) throws InvalidArgumentException;

   /** Normally changes the definition, but not the name, of an existing 
    * macro.  If the macro does not exist, a macro with the input name is created.
    * @param originalName existing macro name whose definition changes
    * @param macroDefinition macro expression
    * @return <code>macro</code> the interface to the newly created or changed macro.
    * @throws InvalidArgumentException If <code>originalName</code> is an invalid macro name.    
    */
    Macro changeMacroDefinition( String originalName, String macroDefinition ) throws InvalidArgumentException;

   /** Returns an iterator for this list of macro items.
    * @return iterator of <code>macro</code> objects
    */
	Iterator getMacroIterator();

	/** Returns this macro interface if exists.
	 * @return <code>macro</code> the interface to the macro
    * @param name macro name if exists.
	 */
	Macro getMacro(String name);

	/** Removes and returns this macro interface if exists.
	 * @return <code>Macro</code> the interface to the removed macro
    * @param name macro name if exists.
	 */
	Macro removeMacro(String name);
   
}
