/*
 * Routes macro-editor commands: the undo, redo and clipboard ids go to the MacroEditor, and the
 * save and close ids go to the owning design and to Designer. updateCommandUI asks the editor on
 * every call, so updateCommandUIInfo has nothing to gather.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.CommandUI;
import com.f1j.util.Debug;

import java.awt.Component;

public class CommandMacro extends CommandBase{

    public CommandMacro(MacroEditor doc) {
        super(doc);
        m_macroEditor = doc;
    }

    /**
     * Any Exception from a handler is shown as a message and the id still counts as processed;
     * Errors propagate to the caller.
     */
    boolean onCommand(int id, int modifiers, Component source) throws Throwable {
        boolean processed = true;
        try {
            switch(id) {
            case 1073742053:
                m_macroEditor.undo();
                break;

            case 1073742054:
                m_macroEditor.redo();
                break;

            case 1073742055:
                m_macroEditor.cut();
                break;

            case 1073742056:
                m_macroEditor.copy();
                break;

            case 1073742057:
                m_macroEditor.paste();
                break;

            case 1073742039:
                // The two save ids differ only in the int passed to save.
                getDesign().save(0);
                break;

            case 1073742040:
                getDesign().save(1);
                break;

            case 1073742038:
                Designer.getInstance().closeDesign(getDesign().getDesignEditor(), false);
                break;

            default:
                processed = false;
            }
        } catch(Exception e) {
            assert Debug.dumpException(e);
            getDesign().showMessage(e.getMessage());
        }
        return processed;
    }

    /**
     * Returns true for every handled id, enabled or not; only the undo, redo and clipboard ids
     * depend on the editor's state.
     */
    boolean updateCommandUI(CommandUI cui, Component component) {
        boolean processed = true;
        try {
            switch(cui.m_nID) {
            case 1073742053:
                cui.m_bEnabled = m_macroEditor.canUndo();
                break;

            case 1073742054:
                cui.m_bEnabled = m_macroEditor.canRedo();
                break;

            case 1073742055:
                cui.m_bEnabled = m_macroEditor.canCut();
                break;

            case 1073742056:
                cui.m_bEnabled = m_macroEditor.canCopy();
                break;

            case 1073742057:
                cui.m_bEnabled = m_macroEditor.canPaste();
                break;

            case 1073742039:
            case 1073742040:
            case 1073742038:
                cui.m_bEnabled = true;
                break;

            default:
                processed = false;
            }
        } catch (Exception e) {
            assert Debug.dumpException(e);
            getDesign().showMessage(e.getMessage());
        }
        
        return processed;

    }

    /**
     * Left empty because updateCommandUI queries the editor directly.
     */
    void updateCommandUIInfo() throws Throwable {
        
    }

    /**
     * The same editor passed to the base constructor, kept with its MacroEditor type for the
     * editing calls.
     */
    MacroEditor m_macroEditor;

}
