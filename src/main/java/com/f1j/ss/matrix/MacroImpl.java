package com.f1j.ss.matrix;

import com.f1j.ss.report.functions.DuplicateNameException;
import com.f1j.ss.report.functions.Macro;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Mutable;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;
import com.f1j.util.StringToken;

/**
 * A macro held both as source text (declaration and definition) and in parsed form. sync() builds
 * the parsed definition from source on demand, and replace() rewrites the source from the parsed
 * form.
 */
public class MacroImpl extends Obj {
    // defining macro elements
    private MacroSet m_macroSet;
    private String m_declarationSource;
    private String m_definitionSource;
    // the parsed version
    private Token.MacroDeclaration m_declaration;
    private Token.TokenList m_definitionTokens;
    // this is the Functions.Macro implementation of this object
    private Functions.MacroDefinition m_macroDefinition;
    /**
     * Created on the first getAPI call and reused after that.
     */
    private transient API m_api;

    ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
    MacroImpl(String declarationSource, String definitionSource) {
        // Both sources must be non-null. Only the text is set here; there is no set, declaration
        // or tokens until register or replace runs.
        assert declarationSource != null && definitionSource != null : "assertion: bad macro";
        m_declarationSource = declarationSource;
        m_definitionSource = definitionSource;
    }

    public Mutable newInstance(CopyInfo info) {
        return new MacroImpl(this, info);
    }

    /**
     * A registered source is copied by unparsing its tokens and parsing them again in the copy's
     * own group, so no token objects are shared. The copy's definition tokens stay null, so sync()
     * parses them on first use. An unregistered source is copied as text only.
     */
    private MacroImpl(MacroImpl src, CopyInfo info) {
        super(src, info);
        if (src.m_declaration != null) {
            // Makes sure the source macro has definition tokens before they are unparsed.
            src.sync();
            assert src.m_definitionTokens != null : "assertion: null definition for macro";
            // This must come before getGroup() below, which reads m_macroSet.
            m_macroSet = Helpers.getDstCopy(src.m_macroSet, info);
            // we need to replace with a latest unparsed defs
            BasicLocaleInfo li = getGroup().getBasicLocaleInfo(536870912);
            m_declarationSource = src.unparseDeclaration(li);
            m_definitionSource = src.unparseDefinition(li);
            // reparse
            try {
                m_declaration = m_macroSet.getMatrixGroup().getParser().
                        parseMacroTemplate(m_declarationSource, li);
            } catch (MatrixException ex) {
                // A parse failure only trips the assertion; with assertions off, m_declaration
                // stays null.
                assert false : "assertion: failure to copy MacroImpl";
            }
            // re-create the definition
            m_macroDefinition = m_macroSet.getMatrixGroup().getFunctions().createMacroDefinition(this);
        } else {
            //this is a shallow copy, leave the definition as is
            m_declarationSource = src.m_declarationSource;
            m_definitionSource = src.m_definitionSource;
        }
    }

    ////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////
    protected void replace(MacroSet macroSet, MacroImpl srcMacro, BasicLocaleInfo blInfo)
            throws MatrixException, DuplicateNameException {
        // Parses the declaration and checks the name, frees srcMacro's name, claims the new name,
        // then puts this macro in srcMacro's slot or appends it.
        NameSpace.Name newName;
        // the given srcMacro is the one which needs to be updated
        m_macroSet = macroSet;
        m_declaration = m_macroSet.getMatrixGroup().getParser().
                parseMacroTemplate(m_declarationSource, blInfo);
        // A bad name throws here, before the namespace or the set has changed.
        checkName(m_declaration.getName().getTokenizedName());
        // look first in macro name space for a "conflict"
        NameSpace nameSpace = m_macroSet.getMacroNameSpace();
        Name oldName = null;
        if (srcMacro != null) {
            oldName = srcMacro.getSharedName();
            assert (oldName instanceof NameSpace.Name) : "assertion: macro name not in namespace";
        }
        // A replacement that keeps the same name finds its own old name here, which is not
        // reported as a duplicate.
        newName = nameSpace.find(m_declaration.getName().getTokenizedName());
        if (newName != null && newName != oldName) {
            // Thrown before this macro is added to the set.
            throw new DuplicateNameException(DuplicateNameException.eDuplicateMacroName);
        }
        if (oldName != null)
            nameSpace.remove((NameSpace.Name) oldName);
        try {
            newName = nameSpace.add(m_declaration.getName().getTokenizedName());
        } catch (InvalidNameException ex) {
            assert false : "assertion: why was macro name invalid?";
        }
        // put this macro in place of the old one, if we are replacing another
        int index = -1;
        if (srcMacro != null) {
            // Keeps srcMacro's place in the list; if srcMacro is not in the set, this macro is
            // appended instead.
            index = m_macroSet.find(srcMacro);
            if (index >= 0)
                m_macroSet.setObject(index, this);
            else
                m_macroSet.add(this);
        } else {
            m_macroSet.add(this);
        }
        // now assign the new name
        m_declaration.setName(newName);
        // now re-parse the definition
        if (blInfo.m_lcidUI != 1073741824) {
            try {
                m_definitionTokens = m_macroSet.getMatrixGroup().getParser()
                        .parse(m_definitionSource, blInfo);
            } catch (MatrixException ex) {
                // Undoes the name and set entries made above so the failed macro is not left
                // registered, restores any replaced macro, then rethrows. An empty list is stored
                // so the tokens are not null.
                m_definitionTokens = new Token.TokenList();
                nameSpace.remove(newName);
                if (oldName != null)
                    ((NameSpace.Name) oldName).revert();
                if (index >= 0)
                    m_macroSet.setObject(index, srcMacro);
                else
                    m_macroSet.remove(this);
                throw ex;
            }
        }
        // update to make sure all are parsed and linked.
        BasicLocaleInfo li = getGroup().getBasicLocaleInfo(536870912);
        // Rewrites the stored source from the parsed form, using the same locale info as the copy
        // constructor.
        m_declarationSource = unparseDeclaration(li);
        if (blInfo.m_lcidUI != 1073741824)
            m_definitionSource = unparseDefinition(li);
        // create the Functions.Macro implementation of this
        m_macroDefinition = m_macroSet.getMatrixGroup().getFunctions().createMacroDefinition(this);
    }

    /**
     * Register a new or modified macro. This will make sure that the macro name does not
     * already exist for other macros or functions used.
     */
    protected void register(MacroSet macroSet, BasicLocaleInfo blInfo)
            throws MatrixException, DuplicateNameException {
        replace(macroSet, null, blInfo);
    }

    /**
     * Remove a registered macro. This will not remove the declaration and definitional source,
     * so it can be re-registered.
     */
    protected void unregister() {
        assert m_macroSet != null : "assertion: macro never registered";
        // remove from macro name space
        Name name = getSharedName();
        assert (name instanceof NameSpace.Name) : "assertion: macro name not in namespace";
        // The name is removed before the set entry. Both expect an earlier register or replace.
        m_macroSet.getMacroNameSpace().remove((NameSpace.Name) name);
        // remove from macro set
        m_macroSet.remove(this);
    }

    ////////////////////////////////////////////////////////////////
// Parsing and Unparsing
////////////////////////////////////////////////////////////////

    /**
     * replace the current definition, this replaces the current parsed
     * definition tokens
     */
    protected void changeDefinition(String definition, BasicLocaleInfo blInfo) throws MatrixException {
        // A parse error throws before either field changes, so the old definition stays intact.
        assert (m_macroSet != null) : "assertion: macro never registered";
        // assign new definition
        m_definitionTokens =
                m_macroSet.getMatrixGroup().getParser()
                        .parse(definition, blInfo);
        // update unparsed source
        m_definitionSource = unparseDefinition(getGroup().getBasicLocaleInfo(536870912));
    }

    /**
     * Needs m_macroSet, so it only works after register, replace or a deep copy.
     */
    private Group getGroup() {
        return m_macroSet.getMatrixGroup().getBook().getGroup();
    }

    /**
     * @return parsed macro declaration
     */
    protected Token.MacroDeclaration getDeclarationToken() {
        assert (m_declaration != null) : "assertion: macro was never registered";
        return m_declaration;
    }

    /**
     * @return parsed macro definition tokens
     */
    protected Token.TokenList getDefinitionTokens() {
        sync();
        assert (m_definitionTokens != null) : "assertion: macro was never registered";
        return m_definitionTokens;
    }

    /**
     * @return the Functions.Macro implementation of this definition
     */
    protected Functions.MacroDefinition getMacroDefinition() {
        assert (m_macroSet != null) : "assertion: macro never registered";
        // Created on demand; replace and the copy constructor also set it.
        if (m_macroDefinition == null) {
            m_macroDefinition = m_macroSet.getMatrixGroup().getFunctions().createMacroDefinition(this);
        }
        return m_macroDefinition;
    }

    /**
     * @return shared name shared by the shared namespace
     */
    public Name getSharedName() {
        assert (m_declaration != null) : "assertion: macro never registered/parsed";
        return m_declaration.getName();
    }

    ////////////////////////////////////////////////////////////////
// Name Checks
////////////////////////////////////////////////////////////////

    /**
     * Make sure the name is not already used as a function name
     * and does not use illegal characters.
     */
    private void checkName(StringToken name) throws MatrixException {
        // Rules: the name is non-empty, starts with a letter or '_', continues with letters,
        // digits, '_' or '.', does not end in '.', and is not a function name. For example "a.b_1"
        // passes, while "1a", "a." and "a-b" fail.
        if (name.length() == 0) {
            throw new MatrixException(new InvalidNameException());
        }
        char ch;
        String namestr = name.toString();
        ch = namestr.charAt(0);
        if (!Character.isLetter(ch) && ch != '_') {
            throw new MatrixException(new InvalidNameException());
        }
        for (int i = 1; i < namestr.length(); i++) {
            ch = namestr.charAt(i);
            if (!(Character.isLetterOrDigit(ch) || ch == '_' || ch == '.')) {
                throw new MatrixException(new InvalidNameException());
            }
        }
        // cannot end with '.'
        if (ch == '.') {
            throw new MatrixException(new InvalidNameException());
        }
        // Checked last, so a malformed name fails as invalid before the function-name lookup.
        if (m_macroSet.getMatrixGroup().getParser().isFunctionNameUsed(name)) {
            throw new MatrixException(1073742062, namestr);
        }
    }

    ////////////////////////////////////////////////////////////////
// Renaming
////////////////////////////////////////////////////////////////

    /**
     * change name, just change textual representation.
     */
    protected void rename(String newName) throws MatrixException {
        // Renaming to exactly the same text does nothing. A name that differs only in case, such
        // as "Sum1" to "SUM1", skips the duplicate lookup.
        try {
            Name oldName = getSharedName();
            // no need to check if renaming to itself
            if (oldName.getName().equals(newName))
                return;
            StringToken nameToken = new StringToken(getGroup(), newName);
            checkName(nameToken);
            if (!oldName.getName().equalsIgnoreCase(newName) &&
                    m_macroSet.getMacroNameSpace().find(nameToken) != null) {
                throw new DuplicateNameException(DuplicateNameException.eDuplicateMacroName);
            }
            // replace declaration name
            m_declaration.rename(newName);
        } catch (InvalidNameException ex) {
            throw new MatrixException(ex);
        }
    }

    ////////////////////////////////////////////////////////////////
// Protected methods
////////////////////////////////////////////////////////////////

    /**
     * Sync the parsed and unparsed versions of this macro
     */
    private void sync() {
        // Fills the tokens only when they are null; once set, they are never rebuilt here.
        if (m_definitionTokens != null)
            return;
        try {
            // Parses with different locale info from the info replace uses to write the source.
            BasicLocaleInfo li = getGroup().getBasicLocaleInfo(1073741824);
            m_definitionTokens = m_macroSet.getMatrixGroup().getParser()
                    .parse(m_definitionSource, li);
        } catch (MatrixException ex) {
            // On failure an empty list is stored, so callers get a non-null list and the parse is
            // not retried.
            m_definitionTokens = new Token.TokenList();
            assert false : "assertion: bad macro sync";
        }
    }

    /**
     * Unparse the declaration
     */
    protected String unparseDeclaration(BasicLocaleInfo li) {
        assert (m_declaration != null) : "assertion: macro never registered/parsed";
        return m_declaration.unparse(getGroup(), li);
    }

    /**
     * Unparse the definition, one line per definition token
     */
    protected String unparseDefinition(BasicLocaleInfo li) {
        sync();
        assert (m_definitionTokens != null) : "assertion: macro never registered/parsed";
        StringBuffer buf = new StringBuffer();
        // Tokens are joined by "\n" with no trailing newline: tokens A and B give "A\nB", and no
        // tokens give an empty string.
        int size = m_definitionTokens.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) buf.append("\n");
            buf.append(m_definitionTokens.get(i).unparse(getGroup(), li));
        }
        return buf.toString();
    }

    /**
     * unparse using localeinfo
     */
    protected String unparseDeclaration() {
        assert (m_macroSet != null) : "assertion: macro never registered";
        // Uses the group's default locale info, unlike the internal calls, which pass specific
        // info.
        return unparseDeclaration(getGroup().getBasicLocaleInfo());
    }

    /**
     * unparse using localeinfo
     */
    protected String unparseDefinition() {
        assert (m_macroSet != null) : "assertion: macro never registered";
        return unparseDefinition(getGroup().getBasicLocaleInfo());
    }


    //////////////////////////////////////////////////////////
// Implements the com.f1j.ss.report.functions.Macro API
/////////////////////////////////////////////////////////
    public Macro getAPI() {
        if (m_api == null)
            m_api = new API();
        return m_api;
    }

    /**
     * Simple API for MacroImpl. This simplifies the API for the user
     */
    protected class API implements Macro {
        /**
         * Every API getter takes the book lock and releases it in finally, so an exception while
         * unparsing still frees the lock.
         */
        public final void getLock() {
            m_macroSet.getMatrixGroup().getBook().getLock();
        }

        public final void releaseLock() {
            m_macroSet.getMatrixGroup().getBook().releaseLock();
        }

        private MacroImpl getMacroImpl() {
            return MacroImpl.this;
        }

        public String getName() {
            getLock();
            try {
                return getMacroImpl().getSharedName().getName();
            } finally {
                releaseLock();
            }
        }

        public String getDeclaration() {
            getLock();
            try {
                return getMacroImpl().unparseDeclaration();
            } finally {
                releaseLock();
            }
        }

        public String getExpression() {
            getLock();
            try {
                return getMacroImpl().unparseDefinition();
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * return MacroImpl assuming it is an API
     */
    public static MacroImpl fromAPI(Macro macro) {
        // Only works for Macro objects made by getAPI; any other Macro implementation throws
        // ClassCastException.
        return ((API) macro).getMacroImpl();
    }

}
