package com.f1j.ss;

import com.f1j.mvc.Adapter;

public class FormControlListBoxView extends FormControlView
{
    /**
     * Creates a <code>FormControlListBoxView</code> for a particular form control.
     *
     * @param parent is the parent view of this view.
     */
    public FormControlListBoxView(View parent, Adapter controller)
    {
        super(parent, controller);
    }

    /**
     * The fc argument is ignored; every control shown by this view gets a list box view.
     */
    @Override
    protected com.f1j.mvc.View createView(FormControlImpl fc)
    {
        return new FormControlListBox.View(this);
    }
}
