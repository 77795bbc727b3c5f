/*
 * Callback for a right click in a text area, at x, y.
 */
package com.f1j.mvc;

public interface TextAreaListener
{
	void rightClick(int x, int y);
}
