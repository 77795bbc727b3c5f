package com.f1j.swing.designer.selectablepane;

import java.util.Collection;

import javax.swing.JComponent;

public interface Pane
{
    /**
     * The pane will be updated with the options available. The one at selected should be shown.
     */
    void updateOptions(Collection/*<Option>*/ options, int selected);
    /**
     * The callback receives the option the user picks. Updates made through updateOptions do not
     * trigger it.
     */
    void setOptionPickedCallback(OptionPickedCallback callback);
    /** @return The container to place this pane in */
    JComponent getComponent();

    public interface OptionPickedCallback
    {
        /** Should instantly show the new view */
        void optionPicked(Option op);
    }
}
