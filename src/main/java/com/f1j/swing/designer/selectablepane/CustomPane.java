package com.f1j.swing.designer.selectablepane;

import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;

/**
 * A pane that has the option to contain a component at the top (e.g. Tab or Menu). The component will
 * be placed at the top and the pane of the document will be placed underneath.
 *
 */
public class CustomPane
    implements Pane
{
    /** Should return the component that will select which document to show */
    public interface Selector
    {
        /**
         * Shows the option at selected and returns the option now shown, which may be null.
         */
        Option updateOptions(Collection /*<Option>*/options, int selected);

        void setOptionPickedCallback(Pane.OptionPickedCallback callback);

        /** Handles the selection control for the pane */
        JComponent getControl();
    }
    
    private final Selector m_selector;
    private final Box m_documentPane = new Box(BoxLayout.Y_AXIS);
    private Option m_current = null;
    String m_currentName;
    JComponent m_component = Box.createVerticalBox();

    /**
     * Creates the pane with the selector's control placed above the document pane.
     */
    public CustomPane(Selector opSelector)
    {
        m_selector = opSelector;
        // The selector's control sits above the document pane in a vertical box.
        m_component.add(m_selector.getControl());
        m_component.add(m_documentPane);
    }

    public void updateOptions(Collection/*<Option>*/ options, int selected)
    {
        try
        {
            Option option = m_selector.updateOptions(options, selected);
            // The document pane is swapped only when the shown option changes. Option.equals
            // compares panes by identity, so a new Option wrapping the same pane leaves it in
            // place.
            if ( m_current == null && option != null || m_current != null && !m_current.equals(option) )
            {
                if (m_current != null)
                {
                    m_documentPane.remove(m_current.getPane());
                }
                m_current = option;
                if (m_current != null)
                {
                    m_documentPane.add(m_current.getPane());
                    // Focus moves to the newly shown pane.
                    m_current.getPane().requestFocus();
                }
            }
        }
        finally
        {
            // Revalidate and repaint run even if the selector throws.
            m_component.revalidate();
            m_component.repaint();
        }
    }

    public void setOptionPickedCallback(final Pane.OptionPickedCallback callback)
    {
        m_selector.setOptionPickedCallback(callback);
    }

    public JComponent getComponent()
    {
        return m_component;
    }
}
