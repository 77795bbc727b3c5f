package com.f1j.ui.mvc;

/**
 * An editable text of a view, such as the cell editor or the edit bar. Its listeners are told of
 * the changes of its text and selection; a text area synced to another one follows it.
 */
public interface TextArea extends Component
{
	public String getText();

	/**
	 * Sets the text, unless it is the text already, so that an unchanged text tells no listener.
	 */
	public void setCheckedText(String text);

	public int indexOf(char ch);

	public int getSelectionStart();

	public int getSelectionEnd();

	public void setCaretPosition(int pos);

	public boolean isFocus();

	public void select(int startPos, int endPos);

	public void replaceSelection(String str);

	public void addListener(TextAreaListener listener);

	public void removeListener(TextAreaListener listener);

	/**
	 * Makes this text area follow another one, or no other if null.
	 */
	public void syncTo(TextArea textArea);

	/**
	 * Whether the view's controller gets the mouse events over the text area.
	 */
	public boolean wantsMouseEvents();
}
