/*
 * Builds a matched Ok and Cancel button pair for a JDialog and connects it to caller-supplied
 * callbacks. createRightAligned creates both buttons with labels read from the resource group. It
 * sizes them alike and places them in a horizontal strip pushed to the right. It makes Ok the root
 * pane's default button, so Enter fires it, and routes Escape and the window close box to the
 * cancel callback. The factory itself never hides or disposes the dialog, so closing is left
 * entirely to the callbacks.
 */
package com.f1j.swing.tools.donebuttons;

import com.f1j.stdgui.tools.Resources;
import com.f1j.swing.tools.layout.BoxHelper;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Creates set of Ok and Cancel buttons.
 * Use Ok and Cancel callbacks and forget.
 */
public class OkCancelFactory
{
    // These are not i18n names
    public static final String OK_COMPONENT_NAME = "OK";
    /**
     * The button captions come from resources and can change, but these names are set on the
     * buttons with setName and stay fixed whatever the caption text is.
     */
    public static final String CANCEL_COMPONENT_NAME = "CANCEL";

    /**
     * Creates a right aligned strip with Ok and Cancel buttons and binds
     * Enter, Escape and the window close button of the dialog to the callbacks.
     */
    static public JComponent createRightAligned(
        JDialog dialog,
        OkCallback okCallback,
        CancelCallback cancelCallback,
        Group resources,
        boolean make_preferred_width)
    {
        // The array order matters to the steps below: index 0 is Ok and index 1 is Cancel.
        JButton[] buttons =
            OkCancelFactory.createButtons(okCallback, cancelCallback, resources);

        JComponent buttonsStrip = OkCancelFactory.boxButtons(buttons, make_preferred_width);

        // Once Ok is the root pane's default button, pressing Enter in the dialog clicks it, which
        // reaches okCallback.oked() through its action listener.
        OkCancelFactory.setupEnter(dialog, buttons[0]);

        // The binding is made on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape works
        // whichever child component has focus.
        OkCancelFactory.setupEscape(dialog, cancelCallback);

        // After this call the close box only calls cancelled(), and the dialog stays open unless
        // that callback closes it.
        OkCancelFactory.setupXButton(dialog,cancelCallback);

        return buttonsStrip;
    }

    /**
     * Both buttons get the larger preferred width and height of the pair, so Ok and Cancel come
     * out the same size whatever their caption lengths.
     */
    private static JComponent boxButtons(JComponent[] buttons, boolean make_pref_width)
    {
        JComponentSizeHelper.fixWidthsToMaximumPreferredInArray(buttons);
        JComponentSizeHelper.fixHeightsToMaximumPreferredInArray(buttons);

        // leading null pushes the buttons to the right
        JComponent buttonsStrip =
            BoxHelper.collectHorizontal(
                new JComponent[]{null, buttons[0], buttons[1] },
                false, false);
        // The strip keeps its preferred height, so a vertical box layout gives it no extra height,
        // while its width may grow to fill the row.
        JComponentSizeHelper.fixHeightToPreferred(buttonsStrip);
        JComponentSizeHelper.varyWidthFromPreferred(buttonsStrip);
        return buttonsStrip;
    }

    private static void setupXButton(JDialog dialog, CancelCallback cancelCallback)
    {
        // Without DO_NOTHING_ON_CLOSE a JDialog hides itself by default when the close box is
        // pressed, which would happen on top of whatever the callback does.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new CloseDialogListener(cancelCallback));
    }

    /**
     * Allocate Ok and Cancel buttons
     */
    private static JButton[] createButtons
        (OkCallback okCallback, 
         CancelCallback cancelCallback, 
         Group resources)
    {
        // The two captions are fetched from this resource set by numeric id.
        RscBase rscBase =
            com.f1j.stdgui.tools.Resources.lockAndGetResources(resources);

        String okContent = rscBase.getString(1073741831);
        String cancelContent = rscBase.getString(1073741832);

        JButton okButton = new JButton(okContent);
        okButton.setName(OK_COMPONENT_NAME);
        JButton cancelButton = new JButton(cancelContent);
        cancelButton.setName(CANCEL_COMPONENT_NAME);

        // Each click is forwarded to the matching callback through a one-field listener class
        // defined below.
        okButton.addActionListener(new OkActionListener(okCallback));
        cancelButton.addActionListener(new CancelActionListener(cancelCallback));

        JButton[] buttonsArray = new JButton[]{
            okButton, cancelButton
        };
        return buttonsArray;
    }

    private static void setupEscape(
        JDialog dialog,
        CancelCallback cancelCallback)
    {
        //next lines create escape command for dialog
        KeyStroke escapeButton = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        //bind escape key in the dialog's input and action maps
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(escapeButton, "ESCAPE");
        // The "ESCAPE" string links the input map entry to this action, so both puts must use the
        // same key.
        dialog.getRootPane().getActionMap().put("ESCAPE", new EscapeHandler(cancelCallback));
    }

    private static void setupEnter(JDialog dialog, JButton button)
    {
        dialog.getRootPane().setDefaultButton(button);
    }

    /**
     * Extends WindowAdapter so that every window event except windowClosing keeps the empty
     * default handler.
     */
    private static class CloseDialogListener extends WindowAdapter
    {
        private final CancelCallback m_callback;

        CloseDialogListener(CancelCallback callback)
        {
            m_callback = callback;
        }
        public void windowClosing(WindowEvent e) {
            m_callback.cancelled();
        }
    }

    /**
     * Extends AbstractAction because ActionMap entries must be Action objects, not plain
     * listeners.
     */
    private static class EscapeHandler extends AbstractAction
    {
        private final CancelCallback m_callback;

        EscapeHandler(CancelCallback callback)
        {
            m_callback = callback;
        }
        public void actionPerformed(ActionEvent e) {
            m_callback.cancelled();
        }
    }

    /**
     * Forwards a Cancel button click to cancelled(), the same callback that Escape and the close
     * box use.
     */
    private static class CancelActionListener implements ActionListener
    {
        private final CancelCallback m_callback;

        CancelActionListener(CancelCallback callback)
        {
            m_callback = callback;
        }
        public void actionPerformed(ActionEvent e) {
            m_callback.cancelled();
        }
    }
    /**
     * Forwards an Ok button click, or an Enter press through the default button, to oked().
     */
    private static class OkActionListener implements ActionListener
    {
        private final OkCallback m_callback;

        OkActionListener(OkCallback callback)
        {
            m_callback = callback;
        }
        public void actionPerformed(ActionEvent e) {
            m_callback.oked();
        }
    }
}
