/*
 * Handles mouse input for choosing the script cell inside the selected matrix range, with the view
 * holding the current ScriptSelection. hit() accepts points over the matrix cells or any row or
 * column tab, and move() keeps the handle highlight in step with the pointer. down() acts on one
 * of three regions: a handle inverts the selection, a cell builds a new selection (first creating
 * parent sections through the decision listener if needed), and a tab changes the group section.
 * After any change, the selection's report function is passed to the controller's matrix
 * ModalHook.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.TCell;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.util.Debug;
import com.f1j.util.InvalidNameException;

/**
 * The mouser handles mouse events for the script selection of a matrix range.
 */
public class ScriptSelectionMouser extends Mouser
{
    /**
     * Owns the current script selection and does all hit testing, so every read and write of the
     * selection goes through it.
     */
    private final View m_view;
    /**
     * Name prefix for new row parent sections; getNewSectionName appends a counter to it.
     */
    private final String m_rowNameSeed;
    private final String m_colNameSeed;
    
    ScriptSelectionMouser(View view, Controller controller, short mouseState, com.f1j.ui.mvc.UIEvent.EContext context)
    {
        super(controller, mouseState, context);
        // Both name seeds are read once here, so later clicks do not need the resources.
        Resources res = Resources.lockAndGetResources(view.getGroup());
        m_rowNameSeed = res.getString(1073741856);
        m_colNameSeed = res.getString(1073741857);
        m_view = view;
    }
    
    @Override
    public boolean hit()
    {
        int x = getX();
        int y = getY();
        
        // Tabs count as hits so that a click on a tab reaches down(), which treats it as a
        // group-section change.
        return (m_view.hit(x, y) || getHitColumnTab(x, y) != null || getHitRowTab(x, y) != null);
    }

    @Override
    public boolean move()
    {
        // The highlight flag follows whether the pointer is over a handle; the painter uses it to
        // fill the handles yellow instead of green.
        m_view.setHighlightScriptSelectionHandles(m_view.hitHandle(getX(), getY()));
        return true;
    }

    @Override
    public boolean wantMovesWithMouseUp()
    {
        // Requests move events while no button is held, so hovering alone updates the handle
        // highlight.
        return true;
    }

    @Override
    public boolean down()
    {
        int x = getX();
        int y = getY();
        boolean dirty = false;
        assert(getController() instanceof Controller);
        com.f1j.mvc.ModalHook modalHook = ((Controller)getController()).getModalHook();
        // Only a matrix ModalHook can receive the script; any other hook, or none, makes the click
        // a no-op that returns false.
        ModalHook hook = (modalHook instanceof ModalHook) ? (ModalHook)modalHook : null;
        
        if (hook == null) // no matrix modal hook, leave gracefully
        {
            return false; 
        }
        // Handles are tested before cells, so a click on a handle that lies over a neighbouring
        // cell inverts the selection instead of picking that cell.
        if (m_view.hitHandle(x, y))
        {
            ScriptSelection selection = m_view.getScriptSelection();
            m_view.setScriptSelection(selection.invert());
            dirty = true;
            m_view.setHighlightScriptSelectionHandles(false);
        }
        else if (m_view.hit(x, y))  // change the cell...
        {
            TCell hitCell = m_view.getHitMatrixCell(x, y);
            if (hitCell != null)
            {
                ScriptSelection oldSelection = m_view.getScriptSelection();
                // With no earlier selection the new one is vertical and has no group section;
                // otherwise orientation and group section carry over and only the cell changes.
                ScriptSelection selection = (oldSelection == null) ? 
                                            new ScriptSelection(m_view.getSelectedMatrixRange(), true, null, hitCell) :
                                            new ScriptSelection(m_view.getSelectedMatrixRange(), oldSelection.isVertical(), oldSelection.getGroupSection(), hitCell );
                // If section creation fails, the view keeps its old selection and dirty stays
                // false, so the hook is not updated.
                if (hasNecessarySections(selection)) // the sections needed by the new selection exist or were created
                {
                    // On the first pick in a grouped hook, the new selection's spin section
                    // becomes its group section.
                    if (oldSelection == null && hook.isGrouped()) //if nothing is already selected and we are grouped then by default the spin section is the group section
                    {
                        selection = new ScriptSelection(m_view.getSelectedMatrixRange(), selection.isVertical(), selection.getSpinSection(), hitCell);
                    }
                    m_view.setScriptSelection(selection);
                    dirty = true;
                }
            }
        }
        else   // change the section
        {
            ScriptSelection selection = m_view.getScriptSelection();
            if (selection != null) 
            {
                SectionImpl section = getGroupSection(selection.isVertical(), x, y);
                // getGroupSection returns null for a miss or a root tab, so such a click clears a
                // previously set group section.
                if (selection.getGroupSection()!=section)
                {
                   m_view.setScriptSelection(new ScriptSelection(m_view.getSelectedMatrixRange(), selection.isVertical(), section, selection.getCell()) );
                   dirty = true;
                } 
            }         
        }
        
        if (dirty)
        {
            // The hook is updated only when the selection changed; the returned dirty flag reports
            // the same thing to the caller.
            hook.setMatrixScript(m_view.getScriptSelection().getReportFunction());
        }
        
        return dirty; 
    }
  

    /**
    * If the row or column section of the selection spans more than one row or column,
    * asks the decision listener whether parent sections should be created for them and
    * creates them. Returns false if creating a section failed.
    */
    private boolean hasNecessarySections(ScriptSelection selection)
    {
        boolean rowSectionCreateNeeded = (selection.getRowSection(false).getSize() > 1);
        boolean colSectionCreateNeeded = (selection.getColSection(false).getSize() > 1);
        
        boolean createSections = true;

        if (rowSectionCreateNeeded || colSectionCreateNeeded)
        {
            DecisionListener dListener = getDecisionListener();
            assert(dListener != null);
            
            SectionImpl rowSelection = (rowSectionCreateNeeded) ? selection.getRowSection(true) : null;
            SectionImpl colSelection = (colSectionCreateNeeded) ? selection.getColSection(true) : null;
            // The listener gets a proposed name for each section that needs a parent and null for
            // the other; names come from getNewSectionName.
            DecisionListener.CreateSectionsResult createSectionsResult = dListener.onSectionCreate( (rowSectionCreateNeeded) ? getNewSectionName(rowSelection, m_rowNameSeed) : null, 
                                                                                                   (colSectionCreateNeeded) ? getNewSectionName(colSelection, m_colNameSeed) : null );
            assert( createSectionsResult != null && createSectionsResult.isContinueOperation() == createSectionsResult.isCreateSections() );
            // If the listener declines, createSections stays true, so the method still returns
            // true and down() applies the selection without creating sections.
            if (createSectionsResult.isContinueOperation() && createSectionsResult.isCreateSections()) //continuing and yes we allow sections to be created...
            {
                SectionImpl modifiedRowSelection = null;
                if (rowSectionCreateNeeded)
                {
                    try
                    {
                        // The created row parent is kept so that it can be removed again if the
                        // column step fails. This way rows and columns get parents together or not
                        // at all.
                        modifiedRowSelection = selection.getRowSection(true).createParent(createSectionsResult.getRowSectionName());
                    }
                    catch (InvalidNameException ine)
                    {
                        getErrorListener().onException(ine);
                        createSections = false;
                    }
                }
                
                // Column creation is skipped once the row step has failed.
                if (colSectionCreateNeeded && createSections) //if the row section couldn't be created we can't do the column creation either...
                {
                    try
                    {
                        selection.getColSection(true).createParent(createSectionsResult.getColSectionName());
                    }
                    catch (InvalidNameException ine)
                    {
                        if (modifiedRowSelection != null) //row section was created but then the column section caused an exception
                        {
                            try
                            {
                                // Rolls back the row parent created just above, then reports the
                                // column error like any other failure.
                                modifiedRowSelection.removeSection(true);
                            }
                            catch (DuplicateNameException dne)
                            {
                                assert(false): "Should be impossible to have a naming problem here because we just created this section";
                                Debug.printStackTrace(dne);
                            }
                        }
                        getErrorListener().onException(ine);
                        createSections = false;
                    }
                }
            }
        }
        return createSections;
    }
    
    
    private DecisionListener getDecisionListener()
    {
        DecisionListener dListener = getSSView().getBook().getMatrixGroupImpl().getDecisionListener(); 
        assert( dListener != null);
        return dListener;
    }
    
    private ErrorListener getErrorListener()
    {
        ErrorListener errorListener = getSSView().getBook().getMatrixGroupImpl().getErrorListener(); 
        assert( errorListener != null);
        return errorListener;
    }

  
    private String getNewSectionName(SectionImpl section, String seed)
    {
        assert( section != null && seed != null );
        SectionImpl parentSection = section.getParent();
        assert( parentSection != null );
        // Tries seed1 up to seed499 against the parent's children; if seed1 and seed2 exist, seed3
        // is returned. If all of them are taken, the bare seed is returned, and it may also
        // collide.
        for (int i = 1; i < 500; i++)
        {
            String maybeName = seed + i;
            if (parentSection.getChild(maybeName) == null)
            {
                return maybeName;
            }
        }
        return seed; //returning something unique over 500 iterations is ridiculous, but we have to return _something_
    }

  

    private Tab getHitRowTab(int x, int y)
    {
        return m_view.getHitRowTab(x, y);
    }

    private Tab getHitColumnTab(int x, int y)
    {
        return m_view.getHitColumnTab(x, y); 
    }
    
    private SectionImpl getGroupSection(boolean isVertical, int x, int y)
    {
        Tab hitTab = (isVertical) ? getHitRowTab(x, y) : getHitColumnTab(x, y);
        // A root section's tab counts the same as no tab.
        return (hitTab != null && !hitTab.getSection().isRoot() ) ? hitTab.getSection() : null;
    }

}
