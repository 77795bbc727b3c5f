package com.f1j.ss.matrix;

import com.f1j.ss.report.functions.DuplicateNameException;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.NameSpace;
import com.f1j.util.SharedObj;
import com.f1j.util.StringHelpers;

import java.util.Iterator;

/**
 * Stores macros for the Matrix.
 * Used to encapsulate the work needed to maintain the list of macros
 * and a macro name space (for this group's macros).
 */
public class MacroSet extends SharedObj
{

	/**
	 * Keeps the macro list and the macro namespace in step; MacroImpl's register, replace and
	 * unregister update both.
	 */
	private final MatrixGroupImpl m_matrixGroup;
    private final NameSpace m_macroNameSpace;
    private final Array<MacroImpl> m_macros;

    ///////////////////////////////////////////////////////////
    //              C/TOR
    ///////////////////////////////////////////////////////////
	public MacroSet(MatrixGroupImpl matrixGroup)
    {
    	m_macros = new Array<MacroImpl>(MacroImpl.class);
		m_matrixGroup = matrixGroup;
		m_macroNameSpace = new NameSpace(m_matrixGroup.getBook().getGroup());
	}
	//////////////////////////////////////////////////////////
    // Implementation
	//////////////////////////////////////////////////////////
    public void sharedCopy(Const source, CopyInfo info)
    {
    	// Any source other than a MacroSet throws ClassCastException.
    	MacroSet macroSet = (MacroSet)source;
        // copy macro name space
        m_macroNameSpace.copy(macroSet.m_macroNameSpace, info);
        // copy the macros
        m_macros.copy(macroSet.m_macros, info);
    }

	//////////////////////////////////////////////////////////
	//      Public Accessors for this Class
	//////////////////////////////////////////////////////////
	/**
	 * @return shared name tokenizer for macro names
	 */
	protected NameSpace getMacroNameSpace()
    {
		return m_macroNameSpace;
    }
	//////////////////////////////////////////////////////////
    //       Documented Macro methods
	//////////////////////////////////////////////////////////
    MacroImpl addMacro(String declaration, String definition, BasicLocaleInfo blInfo)
        throws DuplicateNameException, MatrixException
    {
        MacroImpl macro= new MacroImpl(declaration, definition);
        // A duplicate or invalid name throws before the macro is added to this set.
        macro.register(this, blInfo);
        return macro;
    }

    MacroImpl replaceMacro(String name, String newDecl,
        String newDef, BasicLocaleInfo blInfo)
        throws DuplicateNameException, MatrixException
    {
        // Lookup ignores case. If no macro matches, or the parameter count differs, a new macro is
        // added and the old one stays. With the same count, the old macro is updated in place and
        // returned.
        MacroImpl oldMacro = findMacro(name, false);
        // if no macro of that name exists, just add a new one
        if (oldMacro == null)
        {
            return addMacro(newDecl, newDef, blInfo);
        }
        // get the parameters of both the old and new macros
        Token.MacroDeclaration newDeclaration =
            getMatrixGroup().getParser().parseMacroTemplate(newDecl, blInfo);
        Token.MacroDeclaration oldDeclaration = oldMacro.getDeclarationToken();
        // If the macro has changed signature (number of parameters) then
        // add it as a new macro
        if (newDeclaration.getParms().size() !=
                oldDeclaration.getParms().size())
        {
            return addMacro(newDecl, newDef, blInfo);
        }
        // Same signature - update definition
        oldMacro.changeDefinition(newDef, blInfo);
        // Rename last; the names may differ in case only.
        oldMacro.rename(newDeclaration.getName().getLastKnownName());
        // Parameters are taken from the new declaration only after the definition change and the
        // rename have both succeeded.
        oldDeclaration.setParms(newDeclaration.getParms());
        return oldMacro;
    }

	void renameMacro(String oldName, String newName)
		throws MatrixException
	{
		MacroImpl macro = findMacro(oldName, false);
		// An unknown name is ignored, and formulas are only invalidated when a macro was renamed.
		if (macro != null)
		{
			macro.rename(newName);
            // invalidate formulas
            getMatrixGroup().getBook().invalidate(1);
		}
	}

    /**
     * This can be used to 'set' and register a new macro by setting the
     * original macro to null
     */
    MacroImpl setMacro(String newMacroDecl, String newMacroDef, MacroImpl oldMacro,
            BasicLocaleInfo blInfo)
        throws MatrixException
    {
        MacroImpl newMacro =
            new MacroImpl(newMacroDecl, newMacroDef);
        try
        {
            // replace frees oldMacro's name before its duplicate check, so reusing that name does
            // not raise DuplicateNameException.
            if (oldMacro != null)
            {
                newMacro.replace(this, oldMacro, blInfo);
            } else
            {
                newMacro.register(this, blInfo);
            }
        } catch (DuplicateNameException ex)
        {
            assert(false) : "There should not be a duplicate name since " +
                "it is explicitly checked for and avoided in this case";
        }

        return newMacro;
    }

	MacroImpl changeMacroDefinition(
		String name,
		String newDefinition,
        BasicLocaleInfo blInfo) throws MatrixException
	{
		MacroImpl macro = findMacro(name, false);
		if (macro == null)
		{
			// An unknown name throws rather than adding a macro, unlike replaceMacro.
			throw new MatrixException(
				1073741872, name);
		}
		macro.changeDefinition(newDefinition, blInfo);
        return macro;
    }

	/**
	 * Finds a macro by name, ignoring case; unregisters it if remove is true.
	 */
	protected MacroImpl findMacro(String name, boolean remove)
	{
        // A null or empty name returns null without scanning. Matching ignores case and returns
        // the first hit.
        if (StringHelpers.isNotNullOrEmpty(name))
        {
            for (MacroImpl macro : m_macros)
            {
                if (macro.getSharedName()
                        .getTokenizedName().toString()
                        .equalsIgnoreCase(name))
                {
                    if (remove)
                    {
                        // This removes the macro from m_macros during the for-each; the method
                        // returns at once, so the loop never advances past the removal.
                        macro.unregister();
                    }
                    return macro;
                }
            }
        }
		return null;
	}
	//////////////////////////////////////////////////////////
	//          Non-documented accessor methods
	//////////////////////////////////////////////////////////

    int find(MacroImpl macroImpl)
    {
        return m_macros.find(macroImpl);
    }

    void setObject(int index, MacroImpl macro)
    {
        m_macros.setObject(index, macro);
    }

    void add(MacroImpl macro)
    {
        m_macros.add(macro);
    }

    void remove(MacroImpl macro)
    {
        m_macros.remove(macro);
    }

    int getSize()
    {
        return m_macros.getSize();
    }

    MacroImpl getMacro(int index)
    {
        return m_macros.getObject(index);
    }

    Array getMacros()
    {
        // Returns the live list itself; changes made through it do not touch the namespace.
        return m_macros;
    }

    Iterator iterator()
    {
		return m_macros.iterator();
	}

    MatrixGroupImpl getMatrixGroup()
    {
        return m_matrixGroup;
    }


}
