package com.f1j.chart;

import com.f1j.drawing.ClientController;
import com.f1j.drawing.ClientTextbox;
import com.f1j.impl.paint.Rect;
import com.f1j.mvc.TextAreaListener;
import com.f1j.ui.drawing.MFTextArea;

/**
 * The controller of a chart view. It hands the view's events to the mousers of the chart and of
 * the shapes on it, and edits the text of a textbox on the chart in place: a multi-font text area
 * laid over the textbox, one textbox at a time.
 */
public class Controller extends com.f1j.mvc.Controller implements ClientController, TextAreaListener
{
    private final View m_chartView;
    private ControllerSourceAdapter m_controllerSource;
    private ClientTextbox m_textbox;
    private MFTextArea m_textArea;

    public Controller(View view)
    {
        super(view);
        m_chartView = view;
    }

    public void setControllerSource(ControllerSourceAdapter controllerSource)
    {
        m_controllerSource = controllerSource;
    }

    /**
     * The controller of the shapes on the chart, which asks this one to edit their text.
     */
    public com.f1j.drawing.Controller createDrawingController(com.f1j.drawing.View drawingView)
    {
        return new com.f1j.drawing.Controller(this, drawingView);
    }

    // ---------------------------------------------------------------- textbox editing

    /**
     * Ends the current edit, keeping its text, and lays a text area with the textbox's text over
     * r. An adapter that cannot edit text in place gives no text area; the textbox is then not
     * edited.
     */
    public void startEditTextbox(ClientTextbox textbox, Rect r)
    {
        endEditTextbox(true);
        MFTextArea textArea = ((com.f1j.drawing.mvc.Adapter) m_chartView.getAdapter())
            .createMultiFontTextArea(this, 0, true);
        if (textArea == null)
            return;
        m_textbox = textbox;
        m_textArea = textArea;
        textArea.set(textbox.getMFText());
        textArea.setScale(m_chartView.getPainter().getScale());
        m_chartView.add(textArea.getNativeComponent(), true, 3);
        setEditTextboxBounds(r);
        textArea.setVisible(true);
        textArea.requestFocus();
    }

    public boolean isEditTextbox(ClientTextbox textbox)
    {
        return m_textArea != null && m_textbox == textbox;
    }

    public void setEditTextboxBounds(Rect r)
    {
        if (m_textArea != null)
            m_textArea.setBounds(r.left, r.top, r.right - r.left, r.bottom - r.top);
    }

    /**
     * Ends the edit, if any; the text goes into the textbox when bAccept, and the chart is told.
     */
    public void endEditTextbox(boolean bAccept)
    {
        MFTextArea textArea = m_textArea;
        if (textArea == null)
            return;
        ClientTextbox textbox = m_textbox;
        m_textArea = null;
        m_textbox = null;
        // Focus is read before the text area is removed.
        boolean bHadFocus = textArea.isFocus();
        m_chartView.remove(textArea.getNativeComponent(), true);
        if (bAccept)
        {
            textArea.get(textbox.getMFText());
            m_chartView.getChart().getModelSource().modified();
        }
        textArea.destroy();
        if (bHadFocus)
            m_chartView.requestFocus();
    }

    public MFTextArea getEditTextboxArea()
    {
        return m_textArea;
    }

    /**
     * The text area of the edit keeps the focus it gets.
     */
    public boolean focusGained(com.f1j.ui.mvc.Component comp)
    {
        return m_textArea != null && m_textArea.getNativeComponent() == comp;
    }

    /**
     * A right click in the text area is left to the text area.
     */
    public void rightClick(int x, int y)
    {
    }
}
