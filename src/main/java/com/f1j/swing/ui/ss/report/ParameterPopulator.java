package com.f1j.swing.ui.ss.report;

import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.designer.LafHelper;
import com.f1j.swing.tools.ImprovedComboBox;
import com.f1j.swing.tools.layout.BoxHelper;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This class is used to display the dialog to populate parameters for the RunReportDialog
 * view.  This panel gets setup with an iterator of element models and a resource group as
 * input.  It can be put in a scroll pane because the scroller will work correctly if this
 * class is just added in the constructor.
 */
public class ParameterPopulator extends JComponent
{
    /**
     * This value is the number of pixels to indent a group of controls.
     */
    private final static int INDENT_PIXELS = 10;

    /**
     * This value is the number of pixels of extra space to insert before and after
     * all dialog controls.
     */
    private final static int VERTICAL_SPACE_PIXELS = 0;

    /**
     * This value is returned to everyone outside the system who wants to know if
     * a control has been modified.
     */
    private boolean m_modified;

    /**
     * This value is the <CODE>null</CODE> prompted displayed for a three value
     * {@link CheckBoxAdapter}.  This is populated from the current language
     * in the constructor.
     */
    private static String m_nullString;

    /**
     * This field is the collection of controls.
     */
    private final Collection m_controls = new ArrayList();

    /**
     * This value is <CODE>true</CODE> if the class is in an action change method.
     * It keeps action events from being processed again while one is handled.
     */
    private boolean m_inAction;

    /**
     * This value is <CODE>true</CODE> while we are initializing the class.  This
     * is used so we can reset the modified state back to <CODE>false</CODE> at
     * the end of our initialization.
     * <p>
     * This is used to prevent changed events from firing while we are
     * building the dialog.  This wouldn't normally be a problem, but setValue
     * in the model will potentially be called by several different GUI elements.
     */
    private boolean m_initializing = true;

    public ParameterPopulator(final Iterator elements, final Group uiGroup)
    {
        super();
        final RscBase resources;

        resources = Resources.lockAndGetResources(uiGroup);
        m_modified = false;
        // The field is static, so all populators share the text read by the most recently built
        // one.
        m_nullString = resources.getString(1073742221);

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setOpaque(false);

        final List prefixed;
        final boolean dialogHasElements;

        prefixed = new ArrayList();
        // This is read before the loop drains the iterator, after which hasNext would always be
        // false.
        dialogHasElements = elements.hasNext();
        while (elements.hasNext())
        {
            final RunReportDialogModel.ElementModel element;
            final Iterator members;

            element = (RunReportDialogModel.ElementModel)elements.next();
            members = element.getMembers();
            if (members != null)
            {
                // We assume that members can not be internal members of another group
                handleGroup(element, members);
            }
            else
            {
                // Top-level controls share one prompt list, so all their labels get a common
                // width. Members of a group are sized in handleGroup with a list of their own.
                handleControl(element, prefixed);
            }

            this.add(Box.createVerticalStrut(VERTICAL_SPACE_PIXELS));
        }

        if(!dialogHasElements)
        {
            this.add(new JLabel(resources.getString(1073742219)));
            this.add(Box.createVerticalStrut(VERTICAL_SPACE_PIXELS));
        }
        JComponentSizeHelper.fixWidthsToMaximumPreferredInArray((JComponent[])prefixed.toArray(new JComponent[prefixed.size()]));
        this.add(Box.createVerticalGlue()); // Make sure our controls are always on top, we should only do this if our parent is a scroller

        // Each adapter constructor ends in changed(), which sets m_modified to true while it
        // pushes the starting value into the model. Resetting it here makes getModified report
        // only edits made after construction. m_initializing is cleared last, so combo value
        // listeners start forwarding only once every control exists.
        m_modified = false;
        m_initializing = false;
    }

    /**
     * This method is used to determine if one of the controls for this dialog
     * have been modified by the user in this instance of this dialog.
     *
     * @return This method returns <CODE>true</CODE> if one of the dialog controls
     * have been modified by the user in this instance.
     */
    public boolean getModified()
    {
        return m_modified;
    }

    /**
     * This method is used to parse a group and add it to this class.
     *
     * @param group This value is the group to import into this class's
     * visual GUI.
     * @param members This value is the set of members to put inside of
     * the group, this is from group.getMembers(), but it is a good optimization
     * to pulled it out side so we don't keep calling this method on group.
     */
    private void handleGroup(final RunReportDialogModel.ElementModel group, final Iterator members)
    {
        Control uiControl;

        // An empty group adds nothing, not even its border or spacing.
        if (members.hasNext())
        {
            final JComponent wrapping;
            final List prefixed;
            int indent = 0;

            wrapping = Box.createVerticalBox();
            wrapping.setBorder(LafHelper.getInstance().createGroupBorder(group.getPrompt()));
            wrapping.setName("group_" + group.getName());

            // This strut goes into this panel ahead of the group box, not inside it.
            this.add(Box.createVerticalStrut(VERTICAL_SPACE_PIXELS));

            prefixed = new ArrayList();
            while (members.hasNext())
            {
                uiControl = createControlAdapterFor((RunReportDialogModel.ElementModel)members.next(), indent, prefixed);
                wrapping.add(uiControl.getContainer());
                m_controls.add(uiControl);

                // In a cascading group each member is indented further than the one before: 0, 10
                // and 20 pixels for three members. In other groups every member stays at 0.
                if (group.isCascading())
                {
                    indent += INDENT_PIXELS;
                }

                wrapping.add(Box.createVerticalStrut(VERTICAL_SPACE_PIXELS));
            }
            // Group labels are sized only among themselves, not against top-level labels.
            JComponentSizeHelper.fixWidthsToMaximumPreferredInArray((JComponent[])prefixed.toArray(new JComponent[prefixed.size()]));
            this.add(wrapping);
        }
    }

    /**
     * This method is used to parse a control and add it to this class.
     *
     * @param control This value is the control to import into this class's
     * visual GUI.
     */
    private void handleControl(final RunReportDialogModel.ElementModel control, final List prefixed)
    {
        final Control uiControl;

        uiControl = createControlAdapterFor(control, 0, prefixed);
        this.add(uiControl.getContainer());
        m_controls.add(uiControl);
    }

    /**
     * This method is used to create an adapter for a control type.
     *
     * @param element This value is the element model to adapt for the
     * GUI.
     * @param indent This value is the number of pixels to indent the
     * GUI when it displayed to the user.
     * @param prefixed This value is the list we can put prompts on so they can be
     * resized together if appropriate.
     *
     * @return This method returns the adapter class which adapts the
     * element for the UI.
     */
    private Control createControlAdapterFor(final RunReportDialogModel.ElementModel element, final int indent, final List prefixed)
    {
        final RunReportDialogModel.ControlType controlType;
        final Control result;

        controlType = element.getControlType();
        // Only these three control types are handled. Any other throws IllegalArgumentException,
        // which aborts the whole populator constructor.
        if (controlType.equals(RunReportDialogModel.ControlType.CHECK_BOX))
        {
            result = new CheckBoxAdapter(element, indent, prefixed);
        }
        else if (controlType.equals(RunReportDialogModel.ControlType.LIST))
        {
            result = new ComboBoxAdapter(element, indent, prefixed);
        }
        else if (controlType.equals(RunReportDialogModel.ControlType.RADIO_BUTTONS))
        {
            result = createRadioButtons(element, indent, prefixed);
        }
        else
        {
            throw new IllegalArgumentException("Illegal unknown control type: " + controlType);
        }

        result.getContainer().setToolTipText(element.getDocumentation());
        // Containers are named "control_" plus the element name, and groups "group_" plus the
        // group name.
        result.getContainer().setName("control_" + element.getName());

        return result;
    }

    /**
     * This method is used to box a control with a label to identify it to
     * the user.
     *
     * @param element This value is the model we are going to get prompts
     * from.
     * @param center This value is the control we are going to attach the
     * label too.
     * @param indent This value is the number of pixels to indent the
     * control.
     * @param prefixed This value is the list we can add prompts that might be
     * able to modify.
     *
     * @return This method returns the box created on this method.
     */
    private JComponent boxWithLabel(final RunReportDialogModel.ElementModel element, final JComponent center, final int indent, final List prefixed)
    {
        final JLabel prompt;
        final JComponent top;
        final JComponent bottom;
        final JComponent result;

        prompt = createLabelFor(element);
        // Every prompt goes into prefixed, whatever the control, so the caller can give the labels
        // one width.
        prefixed.add(prompt);
        if (center instanceof ImprovedComboBox) 
        {
        	// only for Text or Password Fields
        	prompt.setLabelFor(center);
        }
        // The same indent strut starts both rows, so the label and its control line up.
        top = BoxHelper.collectHorizontal(new Component[]{Box.createHorizontalStrut(indent), prompt, null});
        bottom = BoxHelper.collectHorizontal(new Component[]{Box.createHorizontalStrut(indent), center, null});
        result = BoxHelper.collectVertical(new Component[] {top, bottom});
        JComponentSizeHelper.fixHeightToPreferred(result);
        JComponentSizeHelper.varyWidthFromMinimum(result);


        return result;
    }

    /**
     * This method is used to update all non-modified values after the a modification was
     * made by the user.
     */
    private void updateElements()
    {
        Iterator iterator;

        // Every control is refreshed, including the one whose edit started this. That one skips
        // itself because its m_isChanging is still true inside changed().
        iterator = m_controls.iterator();
        while (iterator.hasNext())
        {
            ((Control)iterator.next()).updateValues(false);
        }
    }

    /**
     * This class is used to bridge from the RunReportDialogModel classes
     * and the GUI components.  This class will watch the component for modifications
     * and write them back to the model.  This class also knows how to removed special
     * values from the model.
     */
    private abstract class Control
    {
        /**
         * This field is the model we are editing.
         */
        private final RunReportDialogModel.ElementModel m_model;

        /**
         * This variable is <CODE>true</CODE> if we are currently modifying
         * the values.
         */
        private boolean m_isChanging;

        /**
         * This method creates an instance of this class with the specified arguments.
         *
         * @param model This value is the model define our parameters.
         */
        Control(final RunReportDialogModel.ElementModel model)
        {
            m_model = model;
        }

        /**
         * This method is called to disable/enable the specific component.
         *
         * @param enable This value should be <CODE>true</CODE> to enable this
         * component, it should be <CODE>false</CODE> to disable the control
         * so it isn't editable and can't look like is editable.
         */
        abstract void setEnabled(final boolean enable);

        /**
         * This implementation just removes the special implementation from the
         * value received from {@link #getValue} and then notify the model
         * that its value changed.
         */
        protected void changed()
        {
            // The guard keeps this control from re-entering its own model update, for example when
            // updateElements refreshes a combo box and that fires its listeners. The flag is
            // cleared in finally, so a setValue that throws does not lock the control.
            if (!m_isChanging)
            {
                m_isChanging = true;
                try
                {
                    // The model is updated before validity is read, so setValid reflects the new
                    // value. m_modified is set before the other controls are refreshed.
                    m_model.setValue(unwrapValue(getValue()));
                    setValid(m_model.hasValidValue());
                    ParameterPopulator.this.m_modified = true;
                    ParameterPopulator.this.updateElements();
                }
                finally
                {
                    m_isChanging = false;
                }                    
            }
        }

        /**
         * This method returns the current value from the GUI that represents
         * the value in the model.
         *
         * @return This method returns the value currently set in the GUI.
         */
        abstract Object getValue();
        
        /**
         * This method sets the control valid according to the input argument.  If the
         * valid argument is <CODE>true</CODE> the control was set to a valid state, if
         * it is <CODE>false</CODE> the control was set to an invalid state.
         *
         * @param valid This value is used to check if this control is a valid value
         * or not.  If the value is not valid this control should indicate to the user
         * that it isn't valid.
         */
        abstract void setValid(final boolean valid);

        /**
         * This method returns the component to display on the screen to present
         * this control to the user.
         *
         * @return This method returns the component to display to the user.
         */
        abstract JComponent getContainer();

        /**
         * This method gets the {@link RunReportDialogModel.ElementModel} we are editing.
         *
         * @return This method returns the model this class is currently
         * editing.
         */
        protected RunReportDialogModel.ElementModel getModel()
        {
            return m_model;
        }

        /**
         * This method calls {@link #setValid} with {@link RunReportDialogModel.ElementModel#hasValidValue}
         * so {@link #setValid} can deal with modeless invalidations.
         */
        protected void set()
        {
            setValid(m_model.hasValidValue());
        }

        /**
         * This method updates all the displayed elements in the control to  values reported from the model.
         * It will not perform the update while the control is writing its value to the model.
         *
         * @param revalidate This value is <CODE>true</CODE> if the model values should also
         * be checked for validity, otherwise this value should be <CODE>false</CODE>.
         */
        public final void updateValues(final boolean revalidate)
        {
            // This is skipped while the control writes its own value, so a refresh started by its
            // own edit cannot overwrite the GUI mid-update.
            if (!m_isChanging)
            {
                implementationUpdateValues(revalidate);
            }
        }

        /**
         * This method is called when the model changes either the value (name) displayed by the control
         * or the list of possible values.  The change should only be propagated if the list of values
         * or a displayed value is no longer valid.
         *
         * @param revalidate This value is <CODE>true</CODE> if the model values should also
         * be checked for validity, otherwise this value should be <CODE>false</CODE>.
         */
        abstract void implementationUpdateValues(final boolean revalidate);
    }

    /**
     * This class holds the container and the shared action listener for
     * implementations of {@link Control}.
     */
    private abstract class ControlBase extends Control
    {
        /**
         * This field is the container for this control.
         */
        private JComponent m_container;

        /**
         * <CODE>true</CODE> if the listeners have been set on the implementation
         * objects.
         */
        boolean m_listenersSetup = false;

        /**
         * <CODE>true</CODE> if the document listener is setup.
         */
        boolean m_documentListenerSet = false;

        /**
         * This method creates an instance of this control using the arguments
         * specified.
         *
         * @param model This value is the model we are going to read values
         * from.
         */
        ControlBase(final RunReportDialogModel.ElementModel model)
        {
            super(model);
        }

        /**
         * This method sets the container of the control.  The composing class must set
         * the container to work correctly.  The container is a label and control put
         * into a vertical box, so the label can appear above the control.
         *
         * @param container This value is the container property to set to.
         */
        protected void setContainer(final JComponent container)
        {
            m_container = container;
        }

        /**
         * This method returns the container for this control.  It will have already
         * been set using {@link #setContainer} once the composing class receives
         * the constructor to that class.
         *
         * @return This method returns the container to display to the user.
         */
        public JComponent getContainer()
        {
            return m_container;
        }

        /**
         * This class is used to record action events from all controls.  Return
         * the result of a call to {@link #changed}.
         */
        protected class ActionListener implements java.awt.event.ActionListener
        {
            /**
             * This method collects action events and processes them.  It ignores
             * actions that fire while another action is being processed.
             *
             * @param event This value is the event to listen to.
             */
            public void actionPerformed(final ActionEvent event)
            {
                // m_inAction belongs to the enclosing populator, not to this listener. While any
                // control handles an action, actions fired by every other control are dropped, not
                // queued.
                if (!m_inAction)
                {
                    m_inAction = true;
                    try
                    {
                        // set() applies validity again even when changed() returned early because
                        // this control was already changing.
                        changed();
                        set();
                    }
                    finally
                    {
                        m_inAction = false;
                    }
                }
            }
        }
    }

    /**
     * This class is used to adapt a check box to work with the RunReportDialogModel class.
     * Any changes by the user should be immediately reflected in the returned result.
     */
    private class CheckBoxAdapter extends ControlBase
    {
        /**
         * This field is the box used to set the value of the control.
         */
        private final JCheckBox m_valueBox;

        /**
         * This field is the box used to set the <CODE>null</CODE> value if this
         * model can handle <CODE>null</CODE> values.
         */
        private final JCheckBox m_nullBox;

        /**
         * The text values used to populate {@link #m_valueBox}.
         */
        private Object[] m_values = null;

        /**
         * This field is the value set when the null box is selected or <CODE>null</CODE>
         * if there is no null box.
         */
        Object m_nullValue;

        /**
         * This field is the value set when the value box is selected.
         */
        Object m_selectedValue;

        /**
         * This field is the value set when the value box is not selected.
         */
        Object m_notSelectedValue;

        /**
         * This value is <CODE>true</CODE> once an initial value was found.
         */
        private boolean m_hasInitial = false;

        /**
         * This value is <CODE>true</CODE> once a default value was found.
         */
        private boolean m_hasDefault = false;

        /**
         * This method creates an instance of {@link CheckBoxAdapter} using the
         * arguments specified.
         *
         * @param model This value is the model this class is adapting.
         * @param indent This value is the indent to set the class.
         * @param prefixed This value is used to collect sizes that might be able to be changed.
         */
        CheckBoxAdapter(final RunReportDialogModel.ElementModel model, final int indent, final List prefixed)
        {
            super(model);

            m_valueBox = createCheckBox();
            // The null box exists only when the model has exactly three values.
            m_nullBox = model.getValues().length == 3 ? createNullBox() : null;

            // Values are read before any listener is attached, so filling m_selectedValue,
            // m_notSelectedValue and m_nullValue cannot trigger changed(). The selection code
            // below depends on these fields.
            updateValues(true);

            m_valueBox.addActionListener(new ActionListener());
            if (m_nullBox != null)
            {
                m_nullBox.addActionListener(new ActionListener());
            }

            {
                JComponent wrapper;

                wrapper = m_valueBox;
                if (m_nullBox != null)
                {
                    JComponentSizeHelper.fixSizeToPreferred(m_nullBox);
                    wrapper = BoxHelper.collectHorizontal(new JComponent[]{m_nullBox, m_valueBox}, false, false);
                }
                setContainer(boxWithLabel(model, wrapper, indent, prefixed));
            }

            // The value box starts checked only when the selected value is a SpecialValue marked
            // initial, or marked default while no value is marked initial. A plain selected value
            // leaves it unchecked.
            m_valueBox.setSelected(m_selectedValue instanceof RunReportDialogModel.SpecialValue &&
                                   (((RunReportDialogModel.SpecialValue)m_selectedValue).isInitial() ||
                                    (((RunReportDialogModel.SpecialValue)m_selectedValue).isDefault() && !m_hasInitial)));
            if (m_nullBox != null)
            {
                m_nullBox.setSelected(((RunReportDialogModel.SpecialValue)m_nullValue).isInitial() ||
                                      (((RunReportDialogModel.SpecialValue)m_nullValue).isDefault() && !m_hasInitial));
            }

            updateUi();
            // Pushes the starting GUI state into the model. updateUi runs first so the bold text
            // matches the boxes.
            changed();
        }

        /**
         * This method returns the current value from the GUI that represents
         * the value in the model.
         *
         * @return This method returns the value currently set in the GUI.
         */
        public Object getValue()
        {
            Object result;

            // A checked null box overrides the value box, whatever the value box state.
            if (m_nullBox != null && m_nullBox.isSelected())
            {
                result = m_nullValue;
            }
            else
            {
                result = m_valueBox.isSelected() ? m_selectedValue : m_notSelectedValue;
            }

            return result;
        }

        /**
         * This method is called to disable/enable the specific component.
         *
         * @param enable This value should be <CODE>true</CODE> to enable this
         * component, it should be <CODE>false</CODE> to disable the control
         * so it isn't editable and can't look like is editable.
         */
        void setEnabled(final boolean enable)
        {
            // Only the value box is toggled; the null box keeps its own enabled state.
            m_valueBox.setEnabled(enable);
        }

        /**
         * This method sets the control valid according to the input argument.  If the
         * valid argument is <CODE>true</CODE> the control was set to a valid state, if
         * it is <CODE>false</CODE> the control was set to an invalid state.
         * <p>
         * The checkbox control has no state that can be invalid other than the value is
         * not set, so this method requires no implementation.
         *
         * @param valid This value is used to check if this control is a valid value
         * or not.  If the value is not valid this control should indicate to the user
         * that it isn't valid.
         */
        public void setValid(final boolean valid)
        {
            // We don't need to do anything, there is no state this check box can check being invalid
        }

        /**
         * This method checks to make sure that the text values passed to this control
         * matches the GUI.
         *
         * @param revalidate This value is <CODE>true</CODE> if the model values should also
         * be checked for validity, otherwise this value should be <CODE>false</CODE>.
         */
        public void implementationUpdateValues(boolean revalidate)
        {
            final Object[] values;
            int i;
            boolean hasNormal = false;
            boolean hasReversed = false;

            values = getModel().getValues();
            m_nullValue = null;
            m_selectedValue = null;
            m_notSelectedValue = null;
            for (i = 0; i < values.length; i++)
            {
                // These flags are OR-ed with their earlier state. Once an initial or default value
                // has been seen they stay true across later refreshes, even if the model stops
                // offering one.
                m_hasInitial = m_hasInitial || values[i] instanceof RunReportDialogModel.SpecialValue && ((RunReportDialogModel.SpecialValue)values[i]).isInitial();
                m_hasDefault = m_hasDefault || values[i] instanceof RunReportDialogModel.SpecialValue && ((RunReportDialogModel.SpecialValue)values[i]).isDefault();

                // A SpecialValue wrapping null is taken as the null choice only when there are
                // exactly three values; otherwise it counts as an ordinary value. For [A, B, null
                // special], A is the selected value, B the not-selected value and the third the
                // null choice. A third ordinary value throws.
                if (values[i] instanceof RunReportDialogModel.SpecialValue && ((RunReportDialogModel.SpecialValue)values[i]).getValue() == null && values.length == 3)
                {
                    m_nullValue = values[i];
                }
                else if (!hasNormal)
                {
                    m_selectedValue = values[i];
                    hasNormal = true;
                }
                else if (!hasReversed)
                {
                    m_notSelectedValue = values[i];
                    hasReversed = true;
                }
                else
                {
                    throw new RuntimeException("Checkbox control must have two values or two values and null");
                }
            }

            m_values = values;
            updateUi();
        }

        /**
         * This method checks the UI to match the model.
         */
        private void updateUi()
        {
            final boolean nullChecked;
            boolean valueChecked;

            nullChecked = m_nullBox != null && m_nullBox.isSelected();

            if (m_nullBox != null)
            {
                m_nullBox.setText("<html>" + (nullChecked ? "<b>" : "") + stringToHTMLString(m_nullString) + (nullChecked ? "</b>" : "") + "</html>");
            }

            m_valueBox.setEnabled(!nullChecked);
            valueChecked = m_valueBox.isSelected();
            // Shows "first / second" from positions 0 and 1 of the values, with the active one in
            // bold. While the null box is checked neither is bold and the value box is disabled.
            // The model must supply at least two values for this indexing.
            m_valueBox.setText("<html>" +
                               (valueChecked && !nullChecked ? "<b>" : "") + stringToHTMLString(unwrapRenderValue(m_values[0]).toString()) + (valueChecked && !nullChecked ? "</b>" : "") +
                               " / " +
                               (!valueChecked && !nullChecked ? "<b>" : "") + stringToHTMLString(unwrapRenderValue(m_values[1]).toString()) + (!valueChecked && !nullChecked ? "</b>" : "") +
                               "</html>");
        }

        /**
         * This method is called when a change occurs in the GUI.  It makes
         * sure that the GUI is up to date.
         */
        protected void changed()
        {
            // Labels are refreshed before the superclass call, so the bold text follows the click
            // even when the superclass skips the model update because a change is already running.
            updateUi();
            super.changed();
        }

        /**
         * This method creates a check box for this adapter.
         *
         * @return This method returns a new CheckBox for this adapter to use.
         */
        private JCheckBox createCheckBox()
        {
            final JCheckBox result;

            // The placeholder text is replaced by updateUi during construction.
            result = new JCheckBox("<error>");
            result.setOpaque(false);

            JComponentSizeHelper.fixHeightToPreferred(result);
            JComponentSizeHelper.varyWidthFromMinimum(result);

            return result;
        }

        /**
         * This method creates a check box for this adapter to be used when the
         * <CODE>null</CODE> value is checked.
         *
         * @return This method returns a new CheckBox for this adapter to use.
         */
        private JCheckBox createNullBox()
        {
            final JCheckBox result;

            result = new JCheckBox("<error>");
            result.setOpaque(false);

            JComponentSizeHelper.fixHeightToPreferred(result);
            JComponentSizeHelper.varyWidthFromMinimum(result);

            return result;
        }
    }

    /**
     * This class is used to adapt {@link ImprovedComboBox} instances to the
     * RunReportDialogModel.  Any changes by the user should be immediately reflected
     * in the returned result.
     */
    private class ComboBoxAdapter extends ControlBase
    {
        /**
         * This field is the actual combo control to display to the user
         * to set the value.
         */
        private final ImprovedComboBox m_comboBox;

        /**
         * This field is the color to reset the combo box to when the selected
         * item is valid, it is <CODE>null</CODE> until it has been stored.
         */
        private Color m_origionalColor = null;

        /**
         * This method creates an instance of this class using the arguments
         * specified to this method.
         *
         * @param element This value is the model we are going to implement a
         * view for.
         * @param indent This value is the number of pixels to indent this control.
         * @param prefixed This value is the list we can add prompts that might be
         * able to differ in size with other prompts in the column to.
         */
        ComboBoxAdapter(final RunReportDialogModel.ElementModel element, final int indent, final List prefixed)
        {
            super(element);

            m_comboBox = createListFor(element);
            // The box is editable only when the model accepts new values. This must be set before
            // updateValues, which picks an empty string as the start value only for editable
            // boxes.
            m_comboBox.setEditable(element.allowsNew());
            setContainer(boxWithLabel(element, m_comboBox, indent, prefixed));
            // Selections go through the shared ActionListener guard. Typed edits go through
            // ValueListener, which ignores events while the populator is being built.
            m_comboBox.addSelectionListener(new ActionListener());
            m_comboBox.addValueListener(new ValueListener());

            updateValues(true);
            // Pushes the starting selection into the model and applies the first validity color.
            changed();
        }

        /**
         * This method returns the current value from the GUI that represents
         * the value in the model.
         *
         * @return This method returns the value currently set in the GUI.
         */
        public Object getValue()
        {
            Object value = m_comboBox.getSelectedItem();

            // Combo items made from SpecialValues are unwrapped to the model's SpecialValue, and
            // Control.changed then strips that to the raw value. Typed free text is returned
            // unchanged.
            if (value instanceof ComboBoxSpecialValue)
            {
                value = ((ComboBoxSpecialValue)value).getAdapted();
            }

            return value;
        }

        /**
         * This method sets the control valid according to the input argument.  If the
         * valid argument is <CODE>true</CODE> the control was set to a valid state, if
         * it is <CODE>false</CODE> the control was set to an invalid state.
         *
         * @param valid This value is used to check if this control is a valid value
         * or not.  If the value is not valid this control should indicate to the user
         * that it isn't valid.
         */
        public void setValid(final boolean valid)
        {
            // The background is captured on the first call, before it can have been turned yellow,
            // so a valid state restores the original color.
            if (m_origionalColor == null)
            {
                m_origionalColor = m_comboBox.getBackground();
            }//end if
            m_comboBox.setBackground(valid ? m_origionalColor : Color.YELLOW);
        }

        /**
         * This method is called to disable/enable the specific component.
         *
         * @param enable This value should be <CODE>true</CODE> to enable this
         * component, it should be <CODE>false</CODE> to disable the control
         * so it isn't editable and can't look like is editable.
         */
        void setEnabled(final boolean enable)
        {
            m_comboBox.setEnabled(enable);
        }

        /**
         * This method removes the old values and adds increases the list of values.
         *
         * @param revalidate This value is <CODE>true</CODE> if the model values should also
         * be checked for validity, otherwise this value should be <CODE>false</CODE>.
         */
        public void implementationUpdateValues(final boolean revalidate)
        {
            final Object[] values;
            int index;

            // A model that reports itself valid keeps the current items and selection untouched.
            // Only an invalid model rebuilds the list.
            if (getModel().isValid())
            {
                return;
            }//end if

            values = getModel().getValues();
            // The list is emptied before it is refilled. A second default or initial value throws
            // part way through and leaves only the items added before it.
            m_comboBox.removeAllItems();
            ComboBoxSpecialValue defaultValue = null;
            ComboBoxSpecialValue initialValue = null;

            for (index = 0; index < values.length; index++)
            {
                if (values[index] instanceof RunReportDialogModel.SpecialValue)
                {
                    final RunReportDialogModel.SpecialValue adapted;
                    final ComboBoxSpecialValue lastAdapter;

                    adapted = (RunReportDialogModel.SpecialValue)values[index];
                    lastAdapter = new ComboBoxSpecialValue(adapted);
                    m_comboBox.addItem(lastAdapter);
                    if (adapted.isDefault())
                    {
                        if (defaultValue != null)
                        {
                            throw new IllegalArgumentException("Found more than one default value");
                        }

                        // A fresh wrapper is made instead of reusing lastAdapter. It still selects
                        // the listed item because ComboBoxSpecialValue.equals compares wrapped
                        // values, and JComboBox matches a selection to its items with equals.
                        defaultValue = new ComboBoxSpecialValue(adapted);
                    }

                    if (adapted.isInitial())
                    {
                        if (initialValue != null)
                        {
                            throw new IllegalArgumentException("Found more than one initial value");
                        }

                        initialValue = new ComboBoxSpecialValue(adapted);
                    }
                }
                else
                {
                    m_comboBox.addItem(values[index]);
                }
            }

            {
                final Object initialSelect;

                // Selection order is the initial value, then the default, then an empty string if
                // the box is editable, then the first value, and null when the list is empty. For
                // values [A, B marked default] in a non-editable box, B is selected.
                if (initialValue != null)
                {
                    initialSelect = initialValue;
                }
                else if (defaultValue != null)
                {
                    initialSelect = defaultValue;
                }
                else
                {
                    if (m_comboBox.getEditable())
                    {
                        initialSelect = "";
                    }//end if
                    else
                    {
                        // Indexing is guarded here, so an empty value list in a non-editable box
                        // selects null.
                        initialSelect = values.length > 0 ? values[0] : null;
                    }//end else
                }

                m_comboBox.setSelectedItem(initialSelect);
            }

            // The preferred width is pinned to 20 pixels at the current height, so long items do
            // not set the preferred width of the layout.
            JComponentSizeHelper.varyWidthFrom(30, m_comboBox);
            m_comboBox.setPreferredSize(new Dimension(20, (int)m_comboBox.getPreferredSize().getHeight()));
        }

        /**
         * This method listens to value changes within the combo box and passes them back
         * to the model.
         */
        private class ValueListener implements ImprovedComboBox.ValueListener
        {
            /**
             * The value of the combo box just changed.
             *
             * @param comboBox The combo box displaying the values.
             */
            public void valueChanged(final ImprovedComboBox comboBox)
            {
                // During construction each adapter pushes its value itself from its constructor,
                // so events fired while the box is filled are ignored.
                if (!m_initializing)
                {
                    changed();
                }
            }
        }
    }

    /**
     * This class is used to adapt radio button adapter to populate the
     * model.
     */
    private class RadioButtonAdapter extends ControlBase
    {
        /**
         * This field is the set of buttons created when this class was
         * created.
         */
        private final JRadioButton[] m_buttons;

        /**
         * This field is the container created when this class is created.
         */
        private final JComponent m_container;

        /**
         * This field is the set of values that belong to the buttons.
         */
        private final Object[] m_values;

        /**
         * This method creates an instance of this class using the arguments
         * specified.
         *
         * @param element This value is the model we are going to Control.
         * @param buttons This value is the list of buttons that this class
         * should adapt.
         * @param container This value is the UI container that contains
         * the buttons for the user.
         * @param indent This value is the number of pixels to indent the component.
         * @param prefixed This value is the list we can add prompts that might be
         * able to differ in size with other prompts in the column to.
         */
        RadioButtonAdapter(final RunReportDialogModel.ElementModel element, final JRadioButton[] buttons, final JComponent container, final int indent, final List prefixed)
        {
            super(element);

            m_buttons = buttons;
            // This class keeps its own container and overrides getContainer, so
            // ControlBase.setContainer is not used here.
            m_container = boxWithLabel(element, container, indent, prefixed);
            // Button i matches m_values[i]. The buttons were built in createRadioButtons in the
            // order of model.getValues().
            m_values = element.getValues();
            for (int index = 0; index < m_buttons.length; index++)
            {
                m_buttons[index].addActionListener(new ActionListener());
            }

            changed();
        }

        /**
         * This method is called to disable/enable the specific component.
         *
         * @param enable This value should be <CODE>true</CODE> to enable this
         * component, it should be <CODE>false</CODE> to disable the control
         * so it isn't editable and can't look like is editable.
         */
        public void setEnabled(final boolean enable)
        {
            for (int index = 0; index < m_buttons.length; index++)
            {
                m_buttons[index].setEnabled(enable);
            }
        }

        /**
         * This method returns the container that represents this control.
         *
         * @return This method returns our parent JComponent.
         */
        public JComponent getContainer()
        {
            return m_container;
        }

        /**
         * This method returns the currently selected model from the display
         * component.
         *
         * @return This method returns the current value from the model.
         */
        public Object getValue()
        {
            Object result = null;
            int index;

            // Stops at the first selected button; with none selected the result is null.
            for (index = 0; result == null && index < m_buttons.length; index++)
            {
                if (m_buttons[index].isSelected())
                {
                    result = m_values[index];
                }
            }

            return result;
        }

        /**
         * This method currently does nothing.  It isn't clear how this control should
         * be an invalid value within it.
         *
         * @param valid This value is not used inside this method.
         */
        public void setValid(final boolean valid)
        {
            // Not sure how the radio boxes could have an invalid value, you always must select one.
        }


        /**
         * This method is part of the ControlBase API and is not supported directly
         * by {@link RadioButtonAdapter}.  This is because the radio box can't
         * refresh the list.
         *
         * @param revalidate This value is <CODE>true</CODE> if the model values should also
         * be checked for validity, otherwise this value should be <CODE>false</CODE>.
         */
        public void implementationUpdateValues(boolean revalidate)
        {
            // updateElements always passes false, so ordinary refreshes do nothing here. Only a
            // request to revalidate throws.
            if (revalidate)
            {
                throw new RuntimeException("Set values in radio buttons, but this control type can't be dynamic");
            }
        }
    }

    /**
     * This method creates a list used to represent a modifiable list to the user.
     *
     * @param model This value is the model we are going to adapt to the
     * GUI.
     *
     * @return This method returns a new list for this adapter to use.
     */
    private ImprovedComboBox createListFor(final RunReportDialogModel.ElementModel model)
    {
        final JTextField editor;
        final ImprovedComboBox result;

        // Values that are not to be shown are edited in a password field.
        if (!model.showValue())
        {
            editor = new JPasswordField();
        }
        else
        {
            editor = new JTextField();
        }

        // The editor's preferred width is pinned the same way, keeping its current height.
        JComponentSizeHelper.varyWidthFrom(20, (JComponent)editor);
        editor.setPreferredSize(new Dimension(20, (int)editor.getPreferredSize().getHeight()));

        result = new ImprovedComboBox(editor, new JComboBox());

        JComponentSizeHelper.fixHeightToPreferred(result);

        return result;
    }

    /**
     * This method creates a label to use above each component.
     *
     * @param model This value is the model we are going to adapt to a label.
     *
     * @return This method createds a label from the elements name.
     */
    private static JLabel createLabelFor(final RunReportDialogModel.ElementModel model)
    {
        String prompt;

        prompt = "<html><FONT SIZE=\"+1\"COLOR=\"#00007F\">{}</FONT>";
        // Required elements get a trailing red asterisk. Hidden ones show the prompt in italics,
        // others in bold.
        if (model.isRequired())
        {
            prompt += "<FONT SIZE=\"+1\" COLOR=\"#7F0000\"> *</FONT>";
        }

        return new JLabel(model.isHidden() ? prompt + " <i>" + model.getPrompt() + "</i></html>" : prompt + " <b>" + model.getPrompt() + "</b></html>");
    }

    /**
     * This method creates a set of radio buttons to allow the user to pick a value from a
     * list of values.
     *
     * @param model This value is the model we are going to create a value.
     * @param indent This value is the number of pixels to indent the control.
     * @param prefixed This value is the list we should add our adapter
     * to so we can resize them if appropriate.
     *
     * @return This method returns a set of radio buttons to use to
     * select the value set for {@link #createRadioButtons}.
     */
    private Control createRadioButtons(final RunReportDialogModel.ElementModel model, final int indent, final List prefixed)
    {
        final Object[] values;
        final ButtonGroup group;
        final Box tempContainer;
        final List buttons;
        JRadioButton initialButton = null;
        JRadioButton defaultButton = null;

        values = model.getValues();
        group = new ButtonGroup();
        tempContainer = Box.createVerticalBox();
        buttons = new ArrayList();
        for (int index = 0; index < values.length; index++)
        {
            final JRadioButton nextButton;

            nextButton = new JRadioButton(unwrapRenderValue(values[index]).toString());
            // The name uses the raw value's toString, while the visible text uses the render
            // value.
            nextButton.setName("value_" + values[index].toString());
            nextButton.setOpaque(false);
            if (values[index] instanceof RunReportDialogModel.SpecialValue)
            {
                final RunReportDialogModel.SpecialValue adapter;

                adapter = (RunReportDialogModel.SpecialValue)values[index];
                // If several values are marked initial or default, the last one of each kind wins.
                initialButton = adapter.isInitial() ? nextButton : initialButton;
                defaultButton = adapter.isDefault() ? nextButton : defaultButton;
            }

            JComponentSizeHelper.fixSizeToPreferred(nextButton);
            group.add(nextButton);
            // Each button gets INDENT_PIXELS of its own on top of the element indent added by
            // boxWithLabel.
            tempContainer.add(BoxHelper.collectHorizontal(new Component[]{Box.createHorizontalStrut(INDENT_PIXELS), nextButton, null}, false, false));
            buttons.add(nextButton);
        }

        // Initial beats default. With neither, no button starts selected and getValue returns
        // null.
        if (initialButton != null)
        {
            initialButton.setSelected(true);
        }
        else if (defaultButton != null)
        {
            defaultButton.setSelected(true);
        }

        JComponentSizeHelper.fixSizeToPreferred(tempContainer);
        JComponentSizeHelper.fixHeightToPreferred(tempContainer);
        JComponentSizeHelper.varyWidthFromMinimum(tempContainer);

        return new RadioButtonAdapter(model, (JRadioButton[])buttons.toArray(new JRadioButton[buttons.size()]), tempContainer, indent, prefixed);
    }

    /**
     * This method gets the value without the {@link RunReportDialogModel.SpecialValue}.
     *
     * @param value This value is the value to find value() on.
     *
     * @return This method removes all {@link RunReportDialogModel.SpecialValue}
     * adapters from <CODE>value</CODE>, resulting in a constant value.
     */
    private static Object unwrapValue(Object value)
    {
        // Only one SpecialValue layer is removed; any other value, including null, passes through.
        if (value instanceof RunReportDialogModel.SpecialValue)
        {
            value = ((RunReportDialogModel.SpecialValue)value).getValue();
        }

        return value;
    }

    /**
     * This method gets the render value without the {@link RunReportDialogModel.SpecialValue}.
     *
     * @param value This value is the value to find the render value on.
     *
     * @return This method replaces a {@link RunReportDialogModel.SpecialValue}
     * with its render value, other values are returned unchanged.
     */
    private static Object unwrapRenderValue(Object value)
    {
        if (value instanceof RunReportDialogModel.SpecialValue)
        {
            value = ((RunReportDialogModel.SpecialValue)value).getRenderValue();
        }

        return value;
    }

    /**
     * This class is used to convert a {@link ImprovedComboBox.SpecialValue} to work with
     * a {@link RunReportDialogModel.SpecialValue}.
     */
    private class ComboBoxSpecialValue implements ImprovedComboBox.SpecialValue
    {
        /**
         * This field is the object we are adapting to.
         */
        private final RunReportDialogModel.SpecialValue m_adapted;

        /**
         * This method creates an instance of this class using the arguments specified
         * to this method.
         *
         * @param adapted This value is the class to adapt to the combo box.
         */
        ComboBoxSpecialValue(final RunReportDialogModel.SpecialValue adapted)
        {
            super();

            // A null adapted value is rejected here, so the other methods call it without checks.
            if (adapted == null)
            {
                throw new IllegalArgumentException("adpated can not be null");
            }

            m_adapted = adapted;
        }

        /**
         * This method tells whether the edit field should be cleared on edit.
         *
         * @return This method returns <CODE>true</CODE> if the adapted value is
         * <CODE>null</CODE>.
         */
        public boolean clearOnEdit()
        {
            // Wrappers of null clear the edit field when the user starts typing.
            return m_adapted.getValue() == null;
        }

        /**
         * This method gets the render value from the adapted object.
         *
         * @return The render value to set on the textbox.
         */
        public Object getRenderValue()
        {
            return m_adapted.getRenderValue();
        }

        /**
         * This method returns the value of the adapted.
         *
         * @return This method returns the value of the adapted value.
         */
        public Object getValue()
        {
            return m_adapted.getValue();
        }

        /**
         * This method calls the adapted.toString().
         *
         * @return This method returns the value of calling {@link RunReportDialogModel.SpecialValue#toString}
         * on the adapted object.
         */
        public String toString()
        {
            return m_adapted.toString();
        }

        /**
         * This method is used to get the adapted object.  This is used by
         * {@link ComboBoxAdapter#getValue} to get the value back out of the
         * adapter.
         *
         * @return This method returns the object we are adapting to.
         */
        RunReportDialogModel.SpecialValue getAdapted()
        {
            return m_adapted;
        }

        /**
         * This method returns the hash code of the adapted.
         *
         * @return This method returns the hash code of the object that is being adapted
         * to.
         */
        public int hashCode()
        {
            return m_adapted.hashCode();
        }

        /**
         * This method compares the value of the adapted object with the value of
         * <CODE>object</CODE>.
         *
         * @param object This value is the object to check to see if it equals
         * the adapted.
         *
         * @return This method returns <CODE>true</CODE> if <CODE>object</CODE> is a
         * {@link ComboBoxSpecialValue} with an equal value.
         */
        public boolean equals(final Object object)
        {
            boolean result = false;

            if (object instanceof ComboBoxSpecialValue)
            {
                final ComboBoxSpecialValue asComboBoxSpecialValue;

                asComboBoxSpecialValue = ((ComboBoxSpecialValue)object);
                // Two wrappers of null values are equal. Anything that is not a
                // ComboBoxSpecialValue, including a plain string with the same text, is never
                // equal.
                if (asComboBoxSpecialValue.getValue() == null)
                {
                    result = getValue() == null;
                }
                else
                {
                    result = asComboBoxSpecialValue.getValue().equals(getValue());
                }
            }

            return result;
        }

        public Object getPasswordRenderValue()
        {
            return m_adapted.getPasswordRenderValue();
        }

        public Object getPasswordValue()
        {
            return m_adapted.getPasswordValue();
        }
    }

    /**
     * This method converts normal string values into HTML strings for use in the dialog
     * prompts that use HTML.
     *
     * @param source This value is the normal string to copy into HTML.
     *
     * @return This method returns source in HTML compatible string form.
     */
    public static String stringToHTMLString(String source)
    {
        final int MAX_CHARACTER = 160;
        final StringBuffer result;
        boolean copingSpace;
        final int sourceLength;

        copingSpace = false;
        // A null source throws NullPointerException here. The buffer starts at the source length
        // and grows as escapes are added.
        result = new StringBuffer(source.length());
        sourceLength = source.length();
        for (int i = 0; i < sourceLength; i++)
        {
            final char current;

            current = source.charAt(i);
            // Example: "a   b" with three spaces becomes "a &nbsp; b". The first space of a run
            // stays, the second becomes a nbsp and the third is a plain space again.
            if (current == ' ')
            {
                if (copingSpace)
                {
                    // Every second space of a run is written as nbsp so runs of spaces are kept
                    copingSpace = false;
                    result.append("&nbsp;");
                }
                else
                {
                    copingSpace = true;
                    result.append(' ');
                }
            }
            else
            {
                copingSpace = false;
                if (current == '"')
                {
                    result.append("&quot;");
                }
                else if (current == '&')
                {
                    result.append("&amp;");
                }
                else if (current == '<')
                {
                    result.append("&lt;");
                }
                else if (current == '>')
                {
                    result.append("&gt;");
                }
                else if (current == '\n')
                {
                    result.append("<br/>");
                }
                else
                {
                    final int asInt;

                    asInt = current & 0xFFFF;

                    // Characters with code 160 or above become numeric references, so "é" (233)
                    // becomes "&#233;". Lower codes are copied as they are.
                    if (asInt < MAX_CHARACTER)
                    {
                        result.append(current);
                    }
                    else
                    {
                        result.append("&#");
                        result.append(Integer.toString(asInt));
                        result.append(';');
                    }
                }
            }
        }

        return result.toString();
    }
}
