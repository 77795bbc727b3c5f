package com.f1j.ss;

import com.f1j.drawing.ClientTextbox;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.Rect;
import com.f1j.ui.drawing.MFTextArea;
import com.f1j.ui.mvc.Component;

/**
 * The state of editing the text of a drawing textbox in place: the textbox and the multi-font
 * text area laid over it in the view, which keeps this as its edit while it lasts. One textbox is
 * edited at a time; starting another ends the current edit and keeps its text.
 */
class TextboxEditInfo implements EditInfo {
    private final Controller m_controller;
    private ClientTextbox m_textbox;
    private MFTextArea m_textArea;

    TextboxEditInfo(Controller controller) {
        m_controller = controller;
    }

    void startEdit(ClientTextbox textbox, Rect r) {
        endEdit(true);
        View view = m_controller.m_view;
        MFTextArea textArea = ((com.f1j.drawing.mvc.Adapter) view.getAdapter()).createMultiFontTextArea(m_controller, 0, true);
        // An adapter that cannot edit text in place gives no text area, and the textbox is not
        // edited.
        if (textArea == null)
            return;
        m_textbox = textbox;
        m_textArea = textArea;
        textArea.set(textbox.getMFText());
        textArea.setScale(m_controller.getSheetViewInfo().getScale());
        view.add(textArea.getNativeComponent(), true, 3);
        view.setEditInfo(this);
        setEditorBounds(r);
        textArea.setVisible(true);
        textArea.requestFocus();
    }

    /**
     * Ends the edit, if any; the text goes into the textbox when bAccept.
     */
    void endEdit(boolean bAccept) {
        MFTextArea textArea = m_textArea;
        if (textArea == null)
            return;
        ClientTextbox textbox = m_textbox;
        m_textArea = null;
        m_textbox = null;
        // Focus is read before the text area is removed.
        boolean bHadFocus = textArea.isFocus();
        View view = m_controller.m_view;
        view.setEditInfo(null);
        view.remove(textArea.getNativeComponent(), true);
        if (bAccept) {
            MFText text = textbox.getMFText();
            textArea.get(text);
            // The runs take the book's own fonts, which the files written refer to by index.
            MFTextRuns runs = text.getRuns();
            for (int i = 0; i < runs.getNumFonts(); i++)
                runs.setFont(i, view.getBook().newFont(runs.getFont(i)));
            ((ClientTextboxImpl) textbox).fireTextChanged();
            view.getBook().modified(true);
        }
        textArea.destroy();
        if (bHadFocus)
            view.requestFocus();
    }

    public boolean isCellEdit() {
        return false;
    }

    public MFTextArea getMFTextArea() {
        return m_textArea;
    }

    boolean isEditing(ClientTextbox textbox) {
        return m_textArea != null && m_textbox == textbox;
    }

    boolean isEditing(Component comp) {
        return m_textArea != null && m_textArea.getNativeComponent() == comp;
    }

    void setEditorBounds(Rect r) {
        if (m_textArea != null)
            m_textArea.setBounds(r.left, r.top, r.right - r.left, r.bottom - r.top);
    }
}
