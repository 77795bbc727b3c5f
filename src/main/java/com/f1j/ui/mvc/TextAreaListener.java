package com.f1j.ui.mvc;

/**
 * Told of the changes of the text areas it listens to, and of right clicks on them.
 */
public interface TextAreaListener extends com.f1j.mvc.TextAreaListener
{
	/**
	 * The text or the selection of source changed; what changed is given by nChange, and the
	 * parameters depend on it.
	 */
	public void update(TextArea source, int nChange, int nParm1, int nParm2);
}
